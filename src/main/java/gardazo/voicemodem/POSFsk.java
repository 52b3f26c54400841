/*
 * Fixes the audio link to FSK at construction and picks codec sensitivity, frequency, wave and
 * algorithm settings from Build.MODEL and Build.BRAND. Setting protocolVer to 0 makes the version,
 * UID, sleep and security commands in POS return early until a valid reply sets another version.
 */
package gardazo.voicemodem;

import android.os.Build;

/**
 * Runs the codec in FSK mode with per-device tuning.
 */
public class POSFsk extends POSAudio {
	
	public POSFsk(){
		codec.setMode(CardReader.FSKMODE);
		Tip.i(Build.MODEL);
		Tip.i(Build.BRAND);
		setMode(Build.MODEL,Build.BRAND);
		protocolVer = 0;
	}
	
	public void setMode(String model,String brand){
		// Branches are tried in order and only the first match applies, so an OPPO-brand device
		// takes the OPPO settings even if its model matches a later branch; unmatched devices get
		// the general settings.
		if (model.equals("MediaPad")){
			Tip.i("HW Pad Mode");
			codec.java_set_sensibility(20000);
			codec.java_set_freq(3675,0);
			codec.java_set_wave_para(-500,500,20.5f,16.5f,1.0f,1.0f);
			codec.java_set_algo_para(15,17,16,14,14);
		}
		else if (model.equals("/C8650")){
			Tip.i("HW C8650");
			codec.java_set_sensibility(20000);
			codec.java_set_freq(3675,0);
			codec.java_set_wave_para(0,0,21.0f,16.0f,1.0f,1.0f);
			codec.java_set_algo_para(15,17,16,14,14);
		}
		else if (brand.equals("OPPO")){
			Tip.i("OPPO Mode");
			codec.java_set_sensibility(1300);
		}
		else if (model.equals("C8650")){
			Tip.i("C8650 Mode");
			codec.java_set_sensibility(1300);
		}
		else if (model.equals("X10i_High_Voltage")){
			Tip.i("SE Mode");
			codec.java_set_sensibility(3700);
			codec.java_set_freq(3355,0);
			codec.java_set_wave_para(0,0,13.0f,22.0f,0.0f,0.0f);
			codec.java_set_algo_para(15,17,16,13,13);
		}
		else if (model.equals("X10i")){
			Tip.i("SE X10i Mode");
			codec.java_set_sensibility(1500);
	        codec.java_set_freq(3360,0);
	        codec.java_set_wave_para(0,0,15f,19f,0.0f,0.0f);
			codec.java_set_algo_para(13,17,16,13,13);
			ignore_first_reply = true;
		}
		else if (model.equals("lepad_001b")){
			Tip.i("lepad_001b Mode");
			codec.java_set_sensibility(5000);
	        codec.java_set_freq(3360,0);
	        codec.java_set_wave_para(0,0,1.0f,1.0f,1.0f,1.0f);
		}
		else if (model.equals("ZTE-U V880")){
			Tip.i("ZTE-U V880 Mode");
			codec.java_set_sensibility(2000);
			codec.java_set_freq(3675,0);
			
			// sendDummy writes eight zero bytes, and through write() this also starts the recorder
			// and player during construction.
			sendDummy();
		}
		else{
			Tip.i("General Mode");
			codec.java_set_sensibility(3000);
			codec.java_set_freq(3675,0);			
			codec.java_set_wave_para(0,0,1.0f,1.0f,1.0f,1.0f);
		}
		// The MOTO check only logs and changes no settings.
		if (brand.equals("MOTO") || brand.equals("MOTO_RTEU")){
			Tip.i("MOTO Brand");
			
		}
		else Tip.i("Not MOTO Brand");
	}
	
	private void power_mic(int p, int m){//p :0 off 1 on | m 0 off 1 on >0 level
		// Resets the codec, sends command 9/12 with m in byte 0 and p in byte 1, and waits up to 6
		// s for a reply whose content is ignored.
		reset();
		CommandDownlink dc = new CommandDownlink(9, 12, 10, 2);
		dc.setByte(0, m);
		dc.setByte(1, p);
		sendCommand(dc);
		receiveCommandwithTimeout(6);
	}
}
