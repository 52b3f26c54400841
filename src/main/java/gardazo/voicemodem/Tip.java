package gardazo.voicemodem;

import android.util.Log;

/**
 * The library's log, under one tag. d and i write only while isTesting is on (CardReader.setDebugMode
 * sets it); w always writes.
 */
public class Tip {
	private static final String TAG = "voicemodem";
	public static boolean isTesting = false;

	public static void d(String msg) {
		if (isTesting)
			Log.d(TAG, msg);
	}

	public static void i(String msg) {
		if (isTesting)
			Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}
}
