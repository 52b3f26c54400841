/*
 * Callbacks reporting a found Bluetooth device, state changes and error codes.
 */
package gardazo.voicemodem;

public interface onPOSListener {
	
    public void onFoundBluetooth(DeviceBean bt);
	
	public void onState(int state);
	
	public void onError(int code);
	
}
