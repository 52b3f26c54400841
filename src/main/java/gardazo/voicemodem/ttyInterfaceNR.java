/*
 * Single shared access point to native serial functions loaded from a JNI library at class
 * initialization: open with a rate, write, read, close.
 */
package gardazo.voicemodem;

public class ttyInterfaceNR {

	static
	{
		System.loadLibrary("ttyRWdSpreadIPOSNRJni");
	}
	
	public native int ttyopen (String name,int rate);
    public native int ttyclose(int fd);
    public native int ttywrite(int fd,byte[] data);
    public native byte[] ttyRead(int fd);
    
	private static ttyInterfaceNR g_ttyInterface 		= null;
    private ttyInterfaceNR(){
    	
    }
    
    /**
     * Created on the first call and reused by later calls.
     */
    public static ttyInterfaceNR DS_tty_getDevice(){
    	if(g_ttyInterface == null){
    		g_ttyInterface = new ttyInterfaceNR();
    	}
    	
    	return g_ttyInterface;
    }

}
