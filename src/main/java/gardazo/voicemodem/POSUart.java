/*
 * Drives a serial-port POS link as a single shared instance. start switches on 5V power through a
 * sysfs file, waits, then opens a tty at 115200 baud and keeps the handle in a static field. read
 * gathers a frame by polling the port until the buffer stops growing, and write opens the port
 * first if it is closed. exit closes the handle and cuts the power, so start must run again before
 * more I/O.
 */
package gardazo.voicemodem;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class POSUart extends POS {

	private static POSUart posUart = null;
	/**
	 * A value of -1 means closed and any value of 0 or more is an open tty handle; isConnected,
	 * read, write and exit all decide on this shared static.
	 */
	private static int posUart_Handle = -1;
	private ByteArrayOutputStream mUARTbuffer;
    /**
     * Selects which device path start opens; it is never changed here, so the non-emulator path is
     * used.
     */
    private static int IS_EMULATOR = 0;//1:emulator 

	private POSUart() {
		mUARTbuffer = new ByteArrayOutputStream();
	}

	public static POSUart getInstance() {
		// Created lazily on the first call; later calls return the same object and its buffer.
		if (posUart == null)
			posUart = new POSUart();
		return posUart;
	}

	// 打开5v供电
	private int DS_Z8_PowerOn() {
		String path = "/sys/power/vbus_acc";
		// Any IOException is swallowed and 0 is always returned, so callers cannot tell if power
		// came on.
		try {
			FileWriter fileWriter = new FileWriter(path);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			bufferedWriter.write("enable");
			bufferedWriter.close();

		} catch (IOException e) {
		}
		return 0;
	}

	// 关闭5V供电
	private int DS_Z8_PowerOff() {
		String path = "/sys/power/vbus_acc";
		try {
			FileWriter fileWriter = new FileWriter(path);
			BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

			bufferedWriter.write("disable");
			bufferedWriter.close();

		} catch (IOException e) {
		}
		return 0;
	}
	@Override
	public void start() {
		// Already open: returns without powering on or reopening again.
		if(posUart_Handle >= 0)
		{
			return;
		}

		DS_Z8_PowerOn();
		sleep(1);
		isRunning=true;
		if (IS_EMULATOR != 1) {
			//串口设备文件以及串口波特率
			posUart_Handle = ttyInterfaceNR.DS_tty_getDevice().ttyopen(
					"/dev/s3c2410_serial2", 115200);
		}
		else {
			posUart_Handle = ttyInterfaceNR.DS_tty_getDevice().ttyopen("/dev/ttyS2",115200);
		}
		// On failure the handle stays negative, so isConnected is false and the next write retries
		// start.
		if (posUart_Handle < 0) {
			Tip.w("Open UART failed !!! ");
			
		}
	}

	@Override
	public void shutDown() {
		exit();
	}

	@Override
	public void exit() {
		if(posUart_Handle== -1)
		{
			return;
		}
		ttyInterfaceNR.DS_tty_getDevice().ttyclose(posUart_Handle);
        // Reset before power-off so that isConnected reports closed at once.
        posUart_Handle = -1;
		DS_Z8_PowerOff();
	}

	@Override
	public byte [] read() {
		// Never returns null: an empty array when the port is closed or nothing arrived.
		byte []b=new byte[0];
		if (!this.isConnected()) {
			Tip.d("UART not connected!");
			return b;
		}
		b= receiveFrame();
		if (b.length > 0) {
			Tip.i("READ: " + util.byteArray2Hex(b));
		}else{
			Tip.i("UART read frame failed");			
		}
		return b;
	}

	/**
	 * Buffer size seen at the last check inside receiveFrame; set back to 0 after every frame so
	 * the next call starts fresh.
	 */
	private int last_available_chars = 0;
	private byte[] received_chars = new byte[0];

	public int available() {
		return mUARTbuffer.size();
	}

	/*
	 * read a frame from UART, reading until no more bytes arrive
	 */
	public byte[] receiveFrame() {
		// Worked example: the first read gives 6 bytes (6 vs 0, so it loops), after 500 ms 4 more
		// arrive (10 vs 6, loops again), and the next read adds none (10 vs 10), so 10 bytes are
		// returned. If the first read is empty, the loop is skipped and an empty array comes back.
		byte[] b = ttyInterfaceNR.DS_tty_getDevice().ttyRead(posUart_Handle);
		if (b != null && b.length >0)
			try {
				mUARTbuffer.write(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		int available_chars = available();
		while (last_available_chars!=available_chars)
		{	
			last_available_chars = available_chars; 
			
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			b = ttyInterfaceNR.DS_tty_getDevice().ttyRead(posUart_Handle);
			if (b != null && b.length>0)
				try {
					mUARTbuffer.write(b);
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			available_chars = available();
		}
		// Copied out before reset so the next frame does not include these bytes.
		received_chars = mUARTbuffer.toByteArray();  
		mUARTbuffer.reset();  
		last_available_chars=0;
		
		return received_chars;
	}

	public boolean isConnected() {
		if (posUart_Handle >= 0)
			return true;
		return false;
	}

	/*
	 * command to power off device
	 */
	@Override
	public void powerOff() {
		CommandDownlink dc = new CommandDownlink(10, 3,
				10, 0);
		sendCommand(dc);

	}
	/*
	 * write bytes to device
	 */
	@Override
	public void write(byte[] msgArr) {
		// If the port still fails to open, msgArr is dropped without an error.
		sleep(1);
		if (!this.isConnected()) {
			Tip.d("UART not connected! connecting...");
			this.start();
		}
		if (posUart_Handle >= 0) {
			ttyInterfaceNR.DS_tty_getDevice().ttywrite(posUart_Handle, msgArr);
		}
	}

}
