package gardazo.voicemodem;

import android.util.Log;

import java.util.ArrayList;

/**
 * the class for codec string and byte between Voice wave
 *
 */
public class Codec {
	private static ArrayList<Byte> inBuf = new ArrayList<Byte>();
	/**
	 * Zero-length array used only as a monitor, so feeding samples in and reading a message out
	 * never overlap in the native code. encode does not take it.
	 */
	private byte[] buf_lock = new byte[0];

	
	/* library for jni */
	static {
		// Runs once when the class loads. A load failure is rethrown, so the class fails to
		// initialise rather than failing later on the first native call.
		try {
		    System.loadLibrary("falgo-jni");
		} catch (Throwable e) {
		    Log.e("JNI", e.toString());
		    throw new RuntimeException(e);
		}
	}
	
	/*build up related*/
    public native byte[] java_readMessage();
    public native byte[] java_get_byte_array(int index);

    /** 
     * Debug info print to Log.
     * @param p 0, no info; 2, debug info
     */
    public native void java_set_debug(int p);
    public native void java_set_mode(int p);
    
    /*set sensibility for Receiving*/
    public native void java_set_sensibility(int p);
    
    /* set the wave's parameter , the parameter must be float item and must be four item,the first one is the index for set*/
    public native void java_set_wave_para(int index, int p1, float p2, float p3, float p4, float p5);
    
    /*set the algorithm para ,the para must be like this : int head_err0 = 13;
      int valley0 = 50, int valley1 = 160, int m0 = 7, int m1 = 20
      * the index;the first;the second;the third;the four.
	*/
    public native void java_set_algo_para(int index, int p1, int p2, int p3, int p4);
    
    /*
	// abstraction of the anti-distortion parameters 
	// p[0,1,2,3] center freq for 4 carriers  Hz
	// p[4]		ortho_alpha   < 1, between level0 and level1
	// p[5]		dist_ratio_0  0 or 1 for PSK, > 0 for force interpolation weight
	// p[6]		dist_ratio_1  0 or 1 for PSK, > 0 for force interpolation weight
	// p[7]		power_amp   
	*/
    public native void java_set_psk_para(int index, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9, int p10);

    /*set the freq ; index: 0func and filter ; 1 TX  2 RX*/
  	public native void java_set_freq(int index, int p1);
    
	public native void java_init_encode();
  	public native void java_reset();
    public native void java_train();
    public native byte[] java_encode(byte[] msg);
    public native byte[] java_new_encode(byte[] msg);
    public native void java_dataIn(byte buf[]);

    /**
     * constructor
     * set the debug mode to 1;set the fsk mode
     */
    public Codec() {
    	this.java_init_encode();
    	this.java_set_debug(1);
    	this.java_set_mode(CardReader.FSKMODE);
    }
    
    public void setDebugMode(int f) {
    	this.java_set_debug(f);
    }

    public void setMode(int m)
    {
        this.java_set_mode(m);
    }
    
    public void reset() {
		this.java_reset();
	};
	
    public void dataIn(byte[] tmpBuf) {
    	synchronized(buf_lock) {
    		this.java_dataIn(tmpBuf);
    	}
    }
    private void sychronized(byte[] buf_lock2) {
	}

	/**
     * encode the string to byte ,and change to send byte
     * @param msgArr
     * @return
     */
	public byte[] encode(byte[] msgArr) {
		return this.java_encode(msgArr);
	}
	
	public byte[] readMessage() {
		synchronized(buf_lock) {
			return this.java_readMessage();
		}
	}
}
