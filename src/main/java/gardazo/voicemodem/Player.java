/*
 * Plays byte buffers through an AudioTrack on a dedicated HandlerThread. start() builds the track,
 * starts the worker and binds a handler to its looper; play() posts each buffer to that handler,
 * which plays, writes and stops the track for one buffer at a time while holding the Player lock.
 * stop() takes the same lock to release the track and quit the worker's looper. Buffers passed to
 * play() before start() are dropped because no handler exists yet, and debug mode also saves each
 * played buffer to a timestamped file.
 */
package gardazo.voicemodem;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

public class Player {

    AudioTrack audioTrack;
    int playBufSize;
    PlayThread  worker;
    public Handler mHandler;
    private boolean debug;

    public Player()
    {
    	Tip.d(" creating Player");
    }

    
    public void play(final byte[] msg)
    {
    	
       //notify worker thread 
        Message m = new Message();
 	    // The array is queued by reference, so the caller should not change it until the worker
 	    // has written it.
 	    m.obj = msg;
 	    if(mHandler!=null)
 	    	mHandler.sendMessage(m);
 	    Tip.d("Sent data to worker ");
    }
    
    
    public void setDebugMode(boolean mode)
    {
    	debug = mode;
    }
    
    
    /**
     * Acts only while a track exists, so a second call, or a call before start(), does nothing.
     * Waits for a buffer that the worker is writing, so the track is never released under it.
     */
    public synchronized void stop(){
    	
    	
    	if(audioTrack != null)
    	{
	    	audioTrack.release();
	        audioTrack = null;
        //interrupt worker thread the easy way
	       worker.getLooper().quit();
	       Tip.d("Player worker is being stopped");
    	}
	   
       
    }


    
    
    public void start(int sampleRateInHz, int channelConfig, int audioFormat,float playerVolumeSize){

    	// The stream buffer is twice the platform minimum, and the track gets ten of those: a
    	// minimum of 1024 bytes gives 2048 here and a 20480-byte track buffer.
    	playBufSize= AudioTrack.getMinBufferSize(sampleRateInHz,
                channelConfig, audioFormat) * 2;
    	audioTrack  = new AudioTrack(AudioManager.STREAM_MUSIC,
        		sampleRateInHz, channelConfig, audioFormat,
        		playBufSize * 10, AudioTrack.MODE_STREAM);
    	
    	worker = new PlayThread();
    	worker.start();
    	
    	// getLooper() waits until the worker thread has prepared its looper, so the handler is
    	// bound to the worker and every message runs there in order.
    	mHandler = new PlayHandler(worker.getLooper());
    }

    
    class PlayThread extends HandlerThread
    {
    	public PlayThread()
    	{
    		super("voice play thread");
    		Tip.d(" creating Player worker");
    	}
    	
        @Override
		public void run() {
			super.run();
		}
    }
    
    
    
    class PlayHandler extends Handler
    {
    	
    	public PlayHandler(Looper lp)
    	{
    		super(lp);
    	}
    	
    	@Override
        public void handleMessage(Message msg) {
    		
    		byte[] b = (byte[])msg.obj;
    		
    		//play data, unless stop() has released the track
    		synchronized(Player.this) {
    		if(audioTrack == null)
    			return;
    		// Each buffer restarts the track with play() and ends with stop(), so buffers are
    		// played as separate bursts rather than one continuous stream.
    		audioTrack.play();
		    audioTrack.write(b, 0, b.length);
		    if(audioTrack != null)
		    	audioTrack.stop();
    		}
		    Tip.d(b.length +" bytes sent to device");
		    
		    
		    // Logging runs after the lock is released, so file writes never delay stop().
		    if(debug)
		    	this.logData(b);
    	}
    	
    	
    	private void logData(byte[] data)
        {
        	//debug log
        	String sdState = android.os.Environment.getExternalStorageState();
        	if(!sdState.equals(android.os.Environment.MEDIA_MOUNTED))
        	{
        		Log.d("TestFile",  "SD card is not avaiable/writeable right now.");
        		return;
		    }
		    String pathName="/sdcard/";
		    
		    java.util.Date currentTime = new java.util.Date();
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		    String dateString = formatter.format(currentTime); 
		    // Names resolve to the second; a second buffer logged in the same second reuses the
		    // name, and FileOutputStream truncates, so only the later one is kept.
		    String fileName = "VoiceModem_fskencoded_"+dateString;
		    File path = new File(pathName);
		    File file = new File(pathName+fileName);
		  
		    try {
		    	   if( !path.exists()) {
		    	    Log.d("TestFile", "Create the path:" + pathName);
		    	    path.mkdir();
		    	   }
		    	  
		    	   if( !file.exists()) {
		    	    Log.d("TestFile", "Create the file:" + fileName);
		    	    file.createNewFile();
		    	   }
		    	 
		    	   FileOutputStream fs = new  FileOutputStream(file);
		    	    fs.write(data);
		    	    fs.close();
		    	  } catch (Exception e) {
	    	   Log.e("TestFile", "Error on writeFilToSD.");
	    	   e.printStackTrace();
	    	  }
        	
        }
    	
    }
    
}
