/*
 * Carries protocol frames as audio: write encodes bytes with the Codec and plays them through a
 * Player, while a Recorder feeds captured sound into the same Codec, and read pulls decoded frames
 * from it. The last written frame is kept as text so that read can discard a received frame
 * identical to it. recorder and player are static, so all instances share them; start rebuilds
 * both, and the isRunning check keeps it from doing so twice.
 */
package gardazo.voicemodem;

import android.media.AudioFormat;
import android.os.Build;

public class POSAudio extends POS {
	protected static Recorder recorder;
	protected Codec codec;
	protected static Player player;
	private final int frequency = 44100;
	private final int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	protected boolean ignore_first_reply = false;
	private String wrote="";
	private int reply_count = 0;

	public POSAudio(){
		Tip.d("creating VoiceModem");
		codec = new Codec();
		recorder = new Recorder(codec);
		player = new Player();
	}

	public void start(){
		if(!isRunning){
			isRunning=true;
			recorder=new Recorder(codec);
			player=new Player();
			startRecorder();
			startPlayer();
			POS.sleep_ms(300);
		}
	}
	
	public void shutDown(){
		String model =Build.MODEL; 
		if(isRunning){
			isRunning=false;
			recorder.stopRecorder();
			player.stop();
			if(model.equals("LNV-Lenovo A790e"))
				POS.sleep_ms(3500);	
			else POS.sleep_ms(500);
		}
	}
	
	public void powerOff(){
		
	}
	
	public void setDebugMode(int f) {
		// Player debug is always switched off; only the codec receives the given flag.
		player.setDebugMode(false);
		codec.setDebugMode(f);
	}
	
	private void startRecorder() {
		recorder.startRecorder(frequency, channelConfiguration, audioEncoding);
	}
	private void startPlayer() {
		player.start(frequency, audioEncoding, channelConfiguration, 0.7f);
	}

	public byte[] read(){	
		byte[] b = codec.readMessage();
		String bs = new String(b);
		if(b.length>0){
			// drop our own transmission picked up by the recorder
			if(bs.equals(wrote)){
				codec.reset();
				b=new byte[0];
				Tip.i("Echo Ignored");
				reply_count = 1;
			}else{
				Tip.d(b.length+" bytes received");
				Tip.i("READ  :"+util.byteArray2Hex(b));
			}
		}
		return b;
	}
	
	public void reset(){
		codec.reset();
	}
	
	public void setSensibility(int vol){
		codec.java_set_sensibility(vol);
	}

	public void setCS(int i){
		
	}
	public void setCS(String model){
		
	}
	public void setFreq(int freq, int auto){
		codec.java_set_freq(freq, auto);
	}
	
	public void setCodecDebug(int on_off){
		codec.java_set_debug(on_off);		
	}

	public void sendDummy(){
		byte[] b= new byte[8];
		write(b);
	}
	public void write(byte[] msgArr) {
        wrote = new String(msgArr);
		// start() runs on every write but starts audio only when it is not already running, so the
		// first write brings up recorder and player and waits 300 ms before encoding. The codec is
		// reset after encoding and before playback.
		start();
		reply_count = 0;
		byte[] tmpBuf = codec.encode(msgArr);
		codec.reset();
		player.play(tmpBuf);
		Tip.d(msgArr.length+" bytes sent to Player");
		Tip.i("WRITE:" + util.byteArray2Hex(msgArr));		
		Tip.d("resetting codec");
	}

}
