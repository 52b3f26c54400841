/*
 * Holds a Bluetooth device's name, address, bond state and signal strength, copied either from an
 * Android BluetoothDevice or from another DeviceBean. Name and address live in reusable
 * StringBuffers that each setter clears with setLength(0) before appending, so one bean can be
 * refilled in place, and the getters return fresh String snapshots.
 */
package gardazo.voicemodem;

import android.bluetooth.BluetoothDevice;

public class DeviceBean {
    private StringBuffer name = new StringBuffer();
    private StringBuffer address = new StringBuffer();
    private int bondState;
    private int rssi;
 
    public DeviceBean() {

    }
    
    public DeviceBean(String name, String address,int bondState,int rssi) {
    	this.name.append(name);
    	this.address.append(address);
    	this.bondState = bondState;
    	this.rssi = rssi;
    }
    
    /**
     * 设置DeviceBean,用于BluetoothDevice的复制
     * @return true:已设置;false:null值不设置
     */
    public boolean setDeviceBean(BluetoothDevice mBtDevice){
    	boolean isDeviceBean =false;
    	if(mBtDevice!=null){
    		isDeviceBean=true;
    		// Clearing first makes this a replace rather than an append; without it, copying names
    		// "A" then "B" would leave "AB". If getName() returns null, StringBuffer.append writes
    		// the text "null".
    		name.setLength(0);
        	address.setLength(0);
        	name.append(mBtDevice.getName());
        	address.append(mBtDevice.getAddress());
        	bondState = mBtDevice.getBondState();
        	// Copying from a BluetoothDevice sets rssi to 0, while the DeviceBean overload below
        	// copies the source's rssi.
        	rssi = 0;
    		
    	}
    	return isDeviceBean;
    }
    /**
     * 设置DeviceBean,用于DeviceBean的复制
     * @return true:已设置;false:null值不设置
     */
    public boolean setDeviceBean(DeviceBean mDevice){
    	boolean isDeviceBean =false;
    	if(mDevice!=null){
    		isDeviceBean=true;
    		name.setLength(0);
        	address.setLength(0);
        	name.append(mDevice.getName());
        	address.append(mDevice.getAddress());
        	bondState = mDevice.getBondState();
        	rssi = mDevice.getRssi();
    		
    	}
    	return isDeviceBean;
    }
    
    public String getName() {
        return name.toString();
    }
 
    public void setName(String name) {
    	this.name.setLength(0);
        this.name.append(name);
    }
 
    public String getAddress() {
        return address.toString();
    }
 
    public void setAddress(String address) {
        this.address.setLength(0);
        this.address.append(address);
    }
 
    public int getBondState() {
        return bondState;
    }
 
    public void setBondState(int bondState) {
        this.bondState = bondState;
    }

	public int getRssi() {
		return rssi;
	}
	
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

    
}
