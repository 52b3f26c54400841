/*
 * Defines the request/reply protocol for a card reader link, plus default transport hooks that
 * subclasses replace. A request is a CommandDownlink passed through sendCommand, sendPacket and
 * write; a reply comes back through read, Packet and receiveCommand, which the timeout and retry
 * loops poll. receiveCommand stores each valid reply's version in protocolVer and sets
 * CRC_error_in_uplink, which the retry loops read to decide whether to resend. The version, UID,
 * sleep and security methods return early while protocolVer is 0, and the interruptable variants
 * stop with POSInterrupt once isRunning goes false.
 */
package gardazo.voicemodem;

import java.util.ArrayList;

public class POS {
	protected byte protocolVer = 1;
	protected boolean isRunning = false;
	private boolean CRC_error_in_uplink;
	private String evelope_id = "";
	private int evelope_progress = 0;
	private boolean need_quit = false;
	private boolean waiting_pos=false;
	public void start(){
	}
	
	public void shutDown(){
	}
	
	public void setCS(int i){
		
	}
	
	public void setCS(String model){
		
	}
	
	public void reset(){	
	}
	
	public void exit(){
		
	}	
	
	/**
	 * The default transport yields an empty array, which receiveCommand treats as no packet yet,
	 * so polling on the base class ends only by timeout.
	 */
	public byte[] read(){
		byte[] b = new byte[0];
		return b;
	}
	
	public void set_peer_address(String addr){
	}
	
	public void write(byte[] msgArr){
	}
	
	public void setULpara(byte w0, byte w1, byte w2, byte d0, byte d1, byte d2){
	}
	
	public void setDebugMode(int f) {
	}
	
	public void setListener(onPOSListener mBtl) {
	}
	
	/**
	 * Hide Bluetooth device when initialization
	 * @return true:initialization successfully false:fail
	 */
	public boolean open() {
		return false;
	}
	
	/**
	 * Reclaim resources
	 * @return true:Resources has been successfully reclaimed false:Resources was not successfully reclaimed
	 */
	public boolean close() {
		return false;
	}
	
	/**
	 * Whether Bluetooth device is turned on
	 * @return true:open false:close
	 */
	public boolean isEnabled() {
		return false;
	}
	
	/**
	 * Start scanning Bluetooth devices
	 * @return true:scanning start false:scan not start
	 */
	public boolean startDiscovery() {
		return false;
	}
	
	/**
	 * Is scanning Bluetooth devices
	 * @return true:scanning false:not scanning
	 */
	public boolean isDiscovering() {
		return false;
	}
	
	/**
	 * Get on paired with the device
	 * @return bonded device list mDeviceList;DeviceBean:Name,Address
	 */
	public ArrayList<DeviceBean> getBondedDevices() {
		ArrayList<DeviceBean> mDevices= new ArrayList<DeviceBean>();
		return mDevices;
	}
	
	/**
	 * Stop scanning Bluetooth devices
	 * @return true:Scan has been stopped false:Scan no stop
	 */
	public boolean cancelDiscovery() {
		return false;
	}
	/**
	 * Sends command 0x0a/0x01 and waits with two attempts of up to 5 s. It returns the reply
	 * payload decoded as text with the platform default charset, "TIMEOUT" when nothing arrives,
	 * or "UNKNOWN" for protocol version 0 or a reply to another command.
	 */
	public String getPOSVersion(){
		String back="UNKNOWN";
		
		if (protocolVer == 0)
			return back;
		
		CommandDownlink dc = new CommandDownlink(0x0a,0x01,10,0);
		sendCommand(dc);
		CommandUplink uc = receiveCommandwithRetry(2,5);
		if (uc == null){
			back = "TIMEOUT";
			return back;
		}
		else if (uc.command() == 0x0a && uc.subCommand()==0x01){
			back = new String(uc.getBytes(0, uc.length()));
			Tip.d("getPOSVersion string:"+back);
		}
		else
		{
			Tip.d("getPOSVersion error");
			back = "UNKNOWN";
			return back;
		}
		return back;
	}
	//PosCPU1 Version
	public String getPOSCPU1Version(){
		String back="UNKNOWN";
		
		if (protocolVer == 0)
			return back;
		
		// Same exchange as getPOSVersion with sub-command 0x02, but a matching reply with a
		// nonzero result yields "NOSUBCMD" instead of its payload.
		CommandDownlink dc = new CommandDownlink(0x0a,0x02,10,0);
		sendCommand(dc);
		CommandUplink uc = receiveCommandwithRetry(2,5);
		if (uc == null){
			back = "TIMEOUT";
			return back;
		}
		else if (uc.command() == 0x0a && uc.subCommand()==0x02){
			if(uc.result()!=0){
				back = "NOSUBCMD";
				return back ;
			}
			
			back = new String(uc.getBytes(0, uc.length()));
			Tip.d("getPOSCPU1Version string:"+back);
		}
		else
		{
			Tip.d("getPOSCPU1Version error");
			back = "UNKNOWN";
			return back;
		}
		return back;
	}
	public String getUID(){
		String back="UNKNOWN";
		
		if (protocolVer == 0)
			return back;
		
		CommandDownlink dc = new CommandDownlink(0x0a,0x00,10,0);
		sendCommand(dc);
		CommandUplink uc = receiveCommandwithRetry(2,5);
		if (uc == null){
			back = "TIMEOUT";
			return back;
		}
		else if (uc.command() == 0x0a && uc.subCommand()==0x00){
			// The UID payload is hex-encoded by util.byteArray2Hex rather than decoded as text.
			back = util.byteArray2Hex(uc.getBytes(0, uc.length()));
			Tip.d("getUID string:"+back);
		}
		else
		{
			Tip.d("getUID error");
			back = "UNKNOWN";
			return back;
		}
		return back;
	}
	public int setSleepTime(int time){
		
		// Returns FAILURE when commands are unsupported or the reply does not match, TIMEOUT on
		// timeout, and SUCCESS on success.
		int ret = CardReader.FAILURE;
		
		if (protocolVer == 0)
			return ret;	
		
		byte[] paras = util.IntToHex(time);
		byte[] paras2 = new byte[2];
		// The sleep time always goes out as exactly two bytes: a one-byte encoding is left-padded
		// with 0x00, so 0x3C becomes 00 3C, and a longer encoding keeps only its first two bytes.
		if(paras.length==1){
			paras2[0]=0x00;
			paras2[1]=paras[0];
		}else{
			paras2[0]=paras[0];
			paras2[1]=paras[1];
		}
		Tip.d("time hex:"+util.byteArray2Hex(paras2));
		CommandDownlink dc = new CommandDownlink(0x09,0x11,10,paras2);
		sendCommand(dc);
		CommandUplink uc = receiveCommandwithRetry(2,5);
		if (uc == null){
			ret = CardReader.TIMEOUT;
			return ret;
		}
		else if (uc.command() == 0x09 && uc.subCommand()==0x11 && uc.result()==0){
			// The condition already required result 0, so a matching reply returns 0.
			ret = uc.result();
		}
		else
		{
			Tip.d("setSleepTime 0911 error");
			return ret;
		}
		return ret;	
	}
	private int sendOneSecurityPacket(String cmd){
		int ret = CardReader.FAILURE;
		
		// The packet is built from its hex text as command 0x0d/0x04, and the reply gets one 16 s
		// wait (0x10), because a retry count of 1 never enters the resend loop.
		CommandDownlink dc = new CommandDownlink(0x0d,0x04,60,util.hex2byte(cmd));
		sendCommand(dc);
		CommandUplink uc = receiveCommandwithRetry(0x01,0x10);
		if (uc == null){
			Tip.d("doSecurityCommandOneStep 0d04 time out");
			return CardReader.TIMEOUT;
		}
		else if (uc.command() == 0x0d && uc.subCommand()==0x04 && uc.result()==0){
			ret = CardReader.SUCCESS;
		}
		return ret;
	}
	public int doSigIn(String cmdBytes){		
		int ret= CardReader.FAILURE;
		
		if (protocolVer == 0)
			return ret;	
		
		CommandDownlink dc = new CommandDownlink(0x0d,0x0f,60,util.hex2byte(cmdBytes));
		CommandUplink uc = null;
		sendCommand(dc);

		uc = receiveCommandwithRetry(0x01,0x10);

		if (uc == null){
			Tip.d("doSecurityCommand 0d00 time out");
			return CardReader.TIMEOUT;
		}
		else if (uc.command() == 0x0d && uc.subCommand()==0x0f && uc.result()==0){
		}
		else
		{
			Tip.d("doSecurityCommand 0d00 error");
			return ret;
		}
		return CardReader.SUCCESS;
	}
	public int doSecurityCommand(byte[] cmdBytes){		
		int ret=CardReader.FAILURE;
		int plen = cmdBytes.length;
		
		if (protocolVer == 0)
			return ret;
		
		int pos = 0;
		
		// The length must be a multiple of 256, so 256 bytes pass and 200 fail. An empty array
		// also passes, skips the loop and goes straight to the final 0x0d/0x01 step.
		if(plen%256 != 0){
			Tip.d("doSecurityCommand cmd len error");
			return ret;
		}
		int offset = 0;
		byte[] paras = new byte[130];
		// send the command in 128-byte chunks, each prefixed with its offset in 16-byte units
		while (plen > 0){
			// For 256 bytes the loop runs twice, with offset 0 for bytes 0–127 and offset 8
			// (128/16) for bytes 128–255, written into the first two parameter bytes.
			offset=pos/16;
			if (util.IntToHex(offset).length>1){
				paras[0]=util.IntToHex(offset)[0];
				paras[1]=util.IntToHex(offset)[1];
			}
			else{
				paras[0]=0;
				paras[1]=util.IntToHex(offset)[0];
			}
			
			for(int i=0;i<128;i++){
				paras[2+i]=cmdBytes[pos++];
				plen--;
			}
			
			CommandDownlink dc = new CommandDownlink(0x0d,0x00,60,paras);
			CommandUplink uc = null;
			sendCommand(dc);
			// The first chunk gets a single 16 s wait and later chunks a single 4 s wait; a
			// timeout or a mismatched reply abandons the remaining chunks.
			if(offset == 0)
				uc = receiveCommandwithRetry(0x01,0x10);
			else 
				uc = receiveCommandwithRetry(0x01,0x04);

			if (uc == null){
				Tip.d("doSecurityCommand 0d00 time out");
				return CardReader.TIMEOUT;
			}
			else if (uc.command() == 0x0d && uc.subCommand()==0x00 && uc.result()==0){}
			else
			{
				Tip.d("doSecurityCommand 0d00 error");
				return ret;
			}
		}
		// After all chunks, command 0x0d/0x01 with no parameters closes the sequence, and SUCCESS
		// comes back only if its reply matches with result 0.
		CommandDownlink dc = new CommandDownlink(0x0d,0x01,30,0);
		sendCommand(dc);
		CommandUplink uc = receiveCommandwithRetry(0x01,0x04);

		if (uc == null){
			Tip.d("doSecurityCommand 0d01 time out");
			return CardReader.TIMEOUT;
		}
		else if (uc.command() == 0x0d && uc.subCommand()==0x01 && uc.result()==0){
			ret = uc.result();
		}
		else
		{
			Tip.d("doSecurityCommand 0d00 error");
			return ret;
		}
		return CardReader.SUCCESS;	
	}
	public int doSecurityCommandOneStep(String cmd){	
		// Unlike the other command methods, version 0 reports SUCCESS here without sending
		// anything.
		if (protocolVer == 0)
			return CardReader.SUCCESS;
		
		return sendOneSecurityPacket(cmd);
	}
	
	public void powerOff(){
	}
	
	public byte getProtocolVersion(){		
		return protocolVer;
	}
	
	public static void sleep(int sec){
		try{
			Thread.sleep(1000*sec);
		} catch (InterruptedException e) {}		
	}
	public void sleep_ms_interruptable(int msec) throws POSInterrupt{
		// Sleeps in 100 ms slices and checks isRunning before each one. The remainder is dropped,
		// so 250 sleeps 200 ms and anything under 100 returns at once; thread interrupts are
		// swallowed and do not end the wait.
		int times = msec/100;
		while(times>0){
			if (!isRunning)		throw new POSInterrupt();
			try{
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			times--;
		}
	}
	public static void sleep_ms(int msec){
		try{
			Thread.sleep(msec);
		} catch (InterruptedException e) {}
	}
	
	// send Packet out
	public void sendPacket(Packet p){
		p.buildMAC();
		p.buildCRC();
		sendRawPacket(p);
	}
	// send original Packet
	private void sendRawPacket(Packet p) {
		byte[] b = p.getBytes();
		write(b);		
	}
	
	// receive Packet
	public Packet receivePacket(){
		byte[] b = read();
		Packet p = new Packet(b);
		return p;
	}
	
     public void sendCommand(CommandDownlink dc){
		sendPacket(dc.getPacket());
	}
     public CommandUplink receiveCommand(){
    	 Packet p = receivePacket();
    	 // An empty frame means nothing has arrived and yields null, which the timeout loops keep
    	 // polling on. A frame that fails validation yields an empty command instead and sets
    	 // CRC_error_in_uplink, so the retry loops resend.
    	 if (p.len()==0){
    		 return null;
    	 }
    	 if (p.isValid()){
    	 	CommandUplink uc = new CommandUplink(p);
    	 	protocolVer = uc.version();
    	 	CRC_error_in_uplink = false;
    	 	return uc;
    	 }else{
    		 Tip.d("receiveCommand creating new fake command ");
    		 CommandUplink uc = CommandUplink.emptyCommand();
    		 CRC_error_in_uplink = true;
    		 return uc;
    	}
    }
	public CommandUplink receiveCommandwithTimeout(int timeout){
		int tried=0;
		CommandUplink uc=receiveCommand();
		// The limit counts 100 ms polls: 5 seconds gives 50, so after the first read the loop
		// polls until tried exceeds 50, about 5.1 s in all. A reply found inside the loop is
		// followed by a 300 ms pause, but one returned by the first read is not.
		timeout = timeout*10;  // change timescale of timeout value from seconds to sub-second
		while (uc == null){
			if(need_quit)	return uc;
			sleep_ms(100);
			uc = receiveCommand();
			if (uc!=null) {
				sleep_ms(300);
				break;
			}
			tried++;
			if(tried>timeout){
				Tip.w("Receive time out");
				break;
			}
		}

		return uc;
	}		

	public CommandUplink receiveCommandwithTimeout_interruptable(int timeout) throws POSInterrupt{
		int tried=0;
		CommandUplink uc=receiveCommand();
		timeout = timeout*10;  // change timescale of timeout value from seconds to sub-second
		// Unlike the plain version, an empty command from a failed check also keeps this loop
		// waiting, and each sleep throws POSInterrupt once isRunning is false.
		while (uc == null || uc.isEmpty()){
			if(need_quit) {
				Tip.d("need quit exit");

				return uc;
			}
			sleep_ms_interruptable(100);
			uc = receiveCommand();
			if (uc!=null && !uc.isEmpty()) {
				Tip.d("got response");
				sleep_ms_interruptable(300);
				break;
			}
			tried++;
			if(tried>timeout){
				Tip.w("Receive time out");
				break;
			}
		}

		return uc;
	}		

	public CommandUplink receiveCommandwithRetry(int retry, int timeout_sec){
		int tried = 0;
		CommandUplink uc= receiveCommandwithTimeout(timeout_sec);
		// retry counts total receive attempts. With retry 2 there is one resend round, which sends
		// command 0x09/0x09 and waits a further 4 s; with retry 1 nothing is resent. A null result
		// leaves CRC_error_in_uplink as the last received frame set it.
		while ((CRC_error_in_uplink || uc == null) && tried<retry-1) 
		{
			tried++;
			CommandDownlink dc = new CommandDownlink(0x09,0x09,10,0);
			sendCommand(dc);
			uc = receiveCommandwithTimeout(4);
		}
		return uc;
	}
	public CommandUplink receiveCommandwithRetry_interruptable(int retry, int timeout_sec) throws POSInterrupt{
		int tried = 0;
		CommandUplink uc= receiveCommandwithTimeout_interruptable(timeout_sec);
		while ((CRC_error_in_uplink || uc == null) && tried<retry-1) 
		{
			tried++;
			CommandDownlink dc = new CommandDownlink(0x09,0x09,10,0);
			sendCommand(dc);
			uc = receiveCommandwithTimeout_interruptable(4);
		}
		return uc;
	}
	
}
