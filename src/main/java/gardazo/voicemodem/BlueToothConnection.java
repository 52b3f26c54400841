package gardazo.voicemodem;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * The classic Bluetooth link that POSBluetooth drives: the adapter, its broadcasts, and one RFCOMM
 * connection on the serial-port service. getState is 0 when idle, 2 while connecting and 3 when
 * connected.
 */
public class BlueToothConnection {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int STATE_NONE = 0;
	private static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private static BlueToothConnection instance = null;
	private final Context context;
	private final BluetoothAdapter adapter;
	private onPOSListener listener;
	private boolean listening = false;
	private volatile int state = STATE_NONE;
	private String address;
	private BluetoothSocket socket;

	private BlueToothConnection(Context context, BluetoothAdapter adapter) {
		this.context = context;
		this.adapter = adapter;
	}

	/**
	 * One shared instance; null where the phone has no Bluetooth adapter.
	 */
	public static synchronized BlueToothConnection getInstance(Context context) {
		if (instance == null) {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null)
				return null;
			instance = new BlueToothConnection(context, adapter);
		}
		return instance;
	}

	public void setListener(onPOSListener listener) {
		this.listener = listener;
	}

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			if (listener == null)
				return;
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				DeviceBean bean = new DeviceBean();
				bean.setDeviceBean((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
				bean.setRssi(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
				listener.onFoundBluetooth(bean);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (s == BluetoothAdapter.STATE_TURNING_ON)
					listener.onState(CardReader.STATE_TURNING_ON);
				else if (s == BluetoothAdapter.STATE_ON)
					listener.onState(CardReader.STATE_ON);
				else if (s == BluetoothAdapter.STATE_TURNING_OFF)
					listener.onState(CardReader.STATE_TURNING_OFF);
				else if (s == BluetoothAdapter.STATE_OFF)
					listener.onState(CardReader.STATE_OFF);
				else
					listener.onState(CardReader.STATE_UNKNOW);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				listener.onState(CardReader.DISCOVERY_STARTED);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				listener.onState(CardReader.DISCOVERY_FINISHED);
			}
		}
	};

	/**
	 * Turns the adapter on and starts listening for its broadcasts.
	 */
	public boolean open() {
		boolean on = adapter.isEnabled() || adapter.enable();
		if (!listening) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(receiver, filter);
			listening = true;
		}
		return on;
	}

	/**
	 * Stops listening; false when it was not listening.
	 */
	public boolean close() {
		if (!listening)
			return false;
		context.unregisterReceiver(receiver);
		listening = false;
		return true;
	}

	public boolean isEnabled() {
		return adapter.isEnabled();
	}

	public boolean startDiscovery() {
		return adapter.startDiscovery();
	}

	public boolean isDiscovering() {
		return adapter.isDiscovering();
	}

	public boolean cancelDiscovery() {
		return adapter.cancelDiscovery();
	}

	public ArrayList<DeviceBean> getBondedDevices() {
		ArrayList<DeviceBean> devices = new ArrayList<DeviceBean>();
		for (BluetoothDevice d : adapter.getBondedDevices()) {
			DeviceBean bean = new DeviceBean();
			bean.setDeviceBean(d);
			devices.add(bean);
		}
		return devices;
	}

	public int getState() {
		return state;
	}

	/**
	 * Connects to the first bonded device.
	 */
	public void connect() {
		Iterator<BluetoothDevice> bonded = adapter.getBondedDevices().iterator();
		if (bonded.hasNext())
			connect(bonded.next().getAddress());
		else
			failed();
	}

	/**
	 * Opens an RFCOMM socket to the device off the caller's thread; nothing while connected or
	 * connecting to the same address.
	 */
	public synchronized void connect(final String addr) {
		if (state != STATE_NONE && addr.equals(address))
			return;
		stop();
		address = addr;
		state = STATE_CONNECTING;
		final BluetoothDevice device = adapter.getRemoteDevice(addr);
		new Thread("bluetooth connect") {
			@Override
			public void run() {
				try {
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					adapter.cancelDiscovery();
					s.connect();
					socket = s;
					state = STATE_CONNECTED;
					Tip.i("connected to " + addr);
				} catch (IOException e) {
					Tip.w("connect failed: " + e);
					failed();
				}
			}
		}.start();
	}

	private void failed() {
		stop();
		if (listener != null)
			listener.onError(CardReader.FAILURE);
	}

	public void write(byte[] b) {
		if (state != STATE_CONNECTED)
			return;
		try {
			socket.getOutputStream().write(b);
		} catch (IOException e) {
			Tip.w("write failed: " + e);
			failed();
		}
	}

	/**
	 * The bytes that have come in, read until no more arrive; empty when none.
	 */
	public byte[] receiveFrame() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		if (state != STATE_CONNECTED)
			return frame.toByteArray();
		try {
			InputStream in = socket.getInputStream();
			int n;
			while ((n = in.available()) > 0) {
				byte[] b = new byte[n];
				frame.write(b, 0, in.read(b));
				POS.sleep_ms(500);
			}
		} catch (IOException e) {
			Tip.w("read failed: " + e);
			failed();
		}
		return frame.toByteArray();
	}

	/**
	 * Closes the connection.
	 */
	public synchronized void stop() {
		state = STATE_NONE;
		address = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	/**
	 * Also stops listening, and lets the next getInstance build anew.
	 */
	public void finish() {
		stop();
		close();
		synchronized (BlueToothConnection.class) {
			instance = null;
		}
	}
}
