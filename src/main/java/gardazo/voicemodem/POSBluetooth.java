/*
 * Routes POS traffic over one shared Bluetooth connection: a lazily created singleton wraps
 * BlueToothConnection and passes discovery, pairing, open and close calls straight to it. start
 * connects, to peer_address when one is set, then polls the connection state once a second. read
 * returns nothing while disconnected, and write reconnects and resends once when the link has
 * dropped.
 */
package gardazo.voicemodem;

import android.content.Context;

import java.util.ArrayList;

public class POSBluetooth extends POS {
	private static BlueToothConnection btc = null;
	private static POSBluetooth posBluetooth = null;
	private String peer_address=null;
	
	private POSBluetooth() {
	}

	public static POSBluetooth getInstance(Context mContext) {
		// If BlueToothConnection.getInstance returns null, null is returned and the singleton
		// stays unset, so a later call tries again; a created instance therefore always has a
		// non-null btc.
		if (posBluetooth == null) {
			btc = BlueToothConnection.getInstance(mContext);
			if(btc!=null)
				posBluetooth = new POSBluetooth();
			else
				return null;
		}
		return posBluetooth;
	}

	public void setListener(onPOSListener mBtl){
		btc.setListener(mBtl);
	}
	
	public boolean open(){
		return btc.open();
	}
	public boolean isEnabled(){
		return btc.isEnabled();
	}
	
	public boolean close(){
		return btc.close();
	}
	public boolean startDiscovery(){
		return btc.startDiscovery();
	}
	public boolean isDiscovering(){
		return btc.isDiscovering();
	}
	public ArrayList<DeviceBean> getBondedDevices(){
		return btc.getBondedDevices();
	}
	public boolean cancelDiscovery(){
		return btc.cancelDiscovery();
	}
	public void start(){
		isRunning = true;
		if(btc!=null){
			if (peer_address==null)
				btc.connect();
			else
				btc.connect(peer_address);
			isRunning=true;
			// wait up to 15 seconds for the connected state
			for(int i=0;i<15;i++){
				if (btc.getState()==BlueToothConnection.STATE_CONNECTED){
					Tip.i("BT Connected");
					return;
				}
				POS.sleep(1);
			}
			Tip.w("BT Connection Failed");
		}else Tip.w("BT not open");
	}
	public void set_peer_address(String addr){
		peer_address = addr;
	}
	public void shutDown(){
		isRunning=false;
		POS.sleep(1);
	}
	public void exit(){
		if (btc!=null){
			btc.stop();
			btc.finish();
		}
	}
	
	public byte[] read(){
		byte[] b = new byte[0];
		if(!isConnected()){
			Tip.d("Bluetooth not connected!");
			return b;
		}
		b = btc.receiveFrame();
		if(b.length>0)
			Tip.i("READ: " + util.byteArray2Hex(b));
		return b;
	}
	public boolean isConnected(){
		if (btc.getState() == BlueToothConnection.STATE_CONNECTED)
			return true;
		return false;
	}
	@Override
	public void powerOff(){
		// Sends power-off command 0x0a/0x03 without waiting for a reply.
		CommandDownlink dc = new CommandDownlink(0x0a,0x03,10,0);
		sendCommand(dc);
	}
	public void write(byte[] msgArr){
		btc.write(msgArr);
		// After each write it waits one second and checks the state. If disconnected, start()
		// reconnects, waiting up to about 15 s, and the same bytes are written again.
		POS.sleep(1);
		if(!isConnected()){
			Tip.d("Bluetooth not connected! connecting...");
			start();
			btc.write(msgArr);
		}
	}
}
