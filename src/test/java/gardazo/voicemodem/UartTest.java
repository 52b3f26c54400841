package gardazo.voicemodem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gardazo.voicemodem.stubs.StandInReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The reader's calls over the UART, with the stand-in reader on the port that POSUart opens.
 */
@RunWith(RobolectricTestRunner.class)
public class UartTest {
	private StandInReader reader;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		reader = new StandInReader();
	}

	private CardReader open() {
		reader.onUart("/dev/s3c2410_serial2");
		return CardReader.changeReader(Host.context(), CardReader.UARTMODE);
	}

	@Test
	public void readsTheTerminalId() {
		CardReader r = open();
		assertEquals(CardReader.UARTMODE, r.getMode());
		assertEquals(CardReader.SUCCESS, r.doGetTerminalID());
		assertEquals("0102030405060708", r.getTerminalIDPid());
		assertEquals("31323334353637383930", r.getTerminalIDTid());
	}

	@Test
	public void readsTheVersionAndSetsTheSleepTime() {
		CardReader r = open();
		assertEquals("QPOS V1.0", r.getVersion());
		assertEquals(0, r.setSleepTime(60));
		assertEquals(60, reader.sleepTime);
	}

	@Test
	public void tradesWithACard() {
		CardReader r = open();
		assertEquals(CardReader.SUCCESS, r.doTradeEx("100", 0, null, "", 30));
		reader.presentCard("6222020000000001", "123456");
		assertEquals(CardReader.SUCCESS, r.waitUser(1, 10));
		assertEquals("10" + util.byteArray2Hex("6222020000000001".getBytes()), r.getTradeResultCardInfo());
	}

	@Test
	public void powersTheReaderOffAndShutsDown() {
		CardReader r = open();
		r.powerOff();
		assertTrue(reader.poweredOff);
		CardReader.shutDown();
		assertFalse(POSUart.getInstance().isConnected());
	}

	@Test
	public void timesOutWithNoReaderOnThePort() {
		CardReader r = CardReader.changeReader(Host.context(), CardReader.UARTMODE);
		assertEquals(CardReader.TIMEOUT, r.doGetTerminalID());
		assertTrue(ShadowLog.getLogsForTag("voicemodem").stream().anyMatch(l -> l.msg.startsWith("Open UART failed")));
	}
}
