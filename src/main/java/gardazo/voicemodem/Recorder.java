/*
 * Captures microphone audio on a background thread and hands every chunk it reads to the Codec.
 * startRecorder() sizes the buffer, sets the shared recording flag and starts a RecordThread with
 * its own AudioRecord; the thread reads until stopRecorder() clears the flag, then stops and
 * releases the recorder. The flag is static, so stopRecorder() on any instance ends the loop of
 * every running worker.
 */
package gardazo.voicemodem;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

public class Recorder {

    
	private Codec codec;
	AudioRecord audioRecord;
    int recBufSize;
    /**
     * Volatile so the worker sees the change made by stopRecorder() on another thread without
     * locking.
     */
    static volatile boolean isRecording = false;
    private boolean debug = true;
    
    public Recorder(Codec codec){
    	Tip.d(" creating Recorder");
    	
    	this.codec = codec;
    }

    public void setDebugMode(boolean  mode){
    	this.debug = mode;
    }
    
    public void startRecorder(int sampleRateInHz,int channelConfig,int audioFormat){
    	
    	recBufSize = AudioRecord.getMinBufferSize(sampleRateInHz,
                channelConfig,
                audioFormat);
    	Tip.d("recBufSize="+Integer.toString(recBufSize));
    	
    	// Set before the worker starts, so its loop condition is already true on entry.
    	isRecording = true;
    	
	    	 // Raises small minimums to 4096 bytes: a minimum of 1280 becomes 4096, the
	    	 // AudioRecord buffer is 40960 and each read asks for 4096.
	    	 if (recBufSize < 4096) {  
	         	recBufSize = 4096;
	         }
    	audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz,
                channelConfig,
                audioFormat,
                recBufSize * 10);
        
        
        // The worker keeps its own references, so a later startRecorder() replacing the fields
        // does not change the recorder this thread uses.
        RecordThread worker = new RecordThread(audioRecord,recBufSize);
        worker.start();
    }
    
    public void stopRecorder(){
    	isRecording = false;
    }
    
    
    class RecordThread extends Thread
    {
    	
    	private int recBufSize;
    	private AudioRecord audioRecord;
    	
    	private boolean logSound = false;
    	private FileOutputStream stream;
    	public RecordThread(AudioRecord audioRecord,int recBufSize)
    	{
    		 Tip.d(" creating Recorder worker");
    		 
    		 this.audioRecord = audioRecord;
    		 this.recBufSize = recBufSize;
    	}
    	
    	
    	
    	@Override
    	public void run()
    	{
    		// Urgent audio priority helps the loop keep pace with the microphone so reads are not
    		// starved.
    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);	 
    		try{	
    			if(logSound)
    			{
    		String sdState = android.os.Environment.getExternalStorageState();
        	if(!sdState.equals(android.os.Environment.MEDIA_MOUNTED))
        	{
        		Tip.d("SD card is not avaiable/writeable right now.");
        		// Returning inside the try still reaches finally, so the recorder is released even
        		// though recording never began.
        		return;
		    }
		    String pathName="/sdcard/";
		   
		    java.util.Date currentTime = new java.util.Date();
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		    String dateString = formatter.format(currentTime); 
		    String fileName = "VoiceModem"+dateString;
		    File path = new File(pathName);
		    File file = new File(pathName+fileName);
		  
		    try {
		    	   if( !path.exists()) {
		    	    Log.d("VoiceModem", "Create the path:" + pathName);
		    	    path.mkdir();
		    	   }
		    	  
		    	   if( !file.exists()) {
		    		   Tip.d( "Create the file:" + fileName);
		    	    file.createNewFile();
		    	   }
		    	  } catch (Exception e) {
		    		  Tip.d("Error on writeFilToSD.");
		    		  e.printStackTrace();
		    	
		    	  }
		
    		 stream = new FileOutputStream(file);
    		}
		    
    		byte[] buf = new byte[recBufSize];
    		int num = 0;
    		audioRecord.startRecording();
    		 
    		while(isRecording)
    		{                            
    			// The read blocks until data arrives; a zero or negative result, such as an error
    			// code, is skipped and the loop tries again.
    			num = audioRecord.read(buf, 0, recBufSize);
    			if (num > 0)
    			{
    				 
    				// A fresh array of exactly num bytes keeps the data handed to the codec from
    				// being overwritten by the next read into buf.
    				byte[] b = new byte[num];
    				System.arraycopy(buf, 0, b, 0, num);
    				
    				codec.dataIn(b);
    				if(logSound)
    					stream.write(b);	
    				
    				
    			  }
    		}//while
    	      if(logSound)
    	    	  stream.close();
    	      
    	      // Stop and release happen on the worker after the loop, never while a read is in
    	      // progress; a failure releases the microphone too.
    	      audioRecord.stop();
    	      Tip.d("Recorder worker stopped");
    	      
    		}catch(Throwable t){
    			// Catching Throwable stops any failure from killing the thread before finally
    			// releases the microphone.
    			Tip.w("Recorder worker failed: "+t);
    		}finally{
    			audioRecord.release();
    		}
    		
       
    		
    	}

    	
  }
    
    
}
