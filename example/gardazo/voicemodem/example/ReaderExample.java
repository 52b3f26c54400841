/*
 * An example of an app using the library, not a test: it opens a PSK reader, turns debug logging
 * on, reads the terminal ID and the version, trades an amount, and prints what each call returned.
 * It runs under Robolectric with the stand-in card reader of stubs/ on the audio jack, which also
 * plays the card holder: mvn -q test -Dtest=ReaderExample
 */
package gardazo.voicemodem.example;

import gardazo.voicemodem.CardReader;
import gardazo.voicemodem.stubs.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	@Test
	public void run() {
		StandInReader standIn = new StandInReader().onAudio();

		CardReader reader = CardReader.getInstance(RuntimeEnvironment.getApplication(), CardReader.PSKMODE);
		reader.setDebugMode(1);
		System.out.println("doGetTerminalID: " + reader.doGetTerminalID()
				+ ", PID " + reader.getTerminalIDPid() + ", TID " + reader.getTerminalIDTid());
		System.out.println("getVersion: " + reader.getVersion());

		standIn.presentCard("6222020000000001", "123456");
		System.out.println("doTrade: " + reader.doTrade("100", 0, null, "", 30, 1)
				+ ", card info " + reader.getTradeResultCardInfo()
				+ ", PSAM ID " + reader.getTradeResultPsamID()
				+ ", MAC " + reader.getTradeResultMacString());
		CardReader.shutDown();
	}
}
