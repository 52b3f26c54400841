package gardazo.voicemodem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import gardazo.voicemodem.stubs.StandInReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The reader's calls over the audio jack, PSK and FSK, with the stand-in reader on the line.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
	private static final String CARD = "6222020000000001";
	private StandInReader reader;

	@Before
	public void setUp() throws Exception {
		Host.fresh();
		reader = new StandInReader().onAudio();
	}

	private static CardReader open(int mode) {
		return CardReader.changeReader(Host.context(), mode);
	}

	private static String hex(String text) {
		return util.byteArray2Hex(text.getBytes());
	}

	@Test
	public void opensSwitchesAndShutsDown() {
		CardReader r = CardReader.getInstance(Host.context());
		assertEquals(CardReader.PSKMODE, r.getMode());
		assertSame(r, CardReader.getInstance(Host.context(), CardReader.FSKMODE));
		r = open(CardReader.FSKMODE);
		assertEquals(CardReader.FSKMODE, r.getMode());
		// An FSK host asks nothing until a reply has told it the reader's protocol version.
		assertEquals("UNKNOWN", r.getVersion());
		assertEquals(CardReader.SUCCESS, r.doGetTerminalID());
		assertEquals("QPOS V1.0", r.getVersion());
		CardReader.shutDown();
		CardReader.exit();
	}

	@Test
	public void readsTheTerminalId() {
		CardReader r = open(CardReader.PSKMODE);
		assertEquals(CardReader.SUCCESS, r.doGetTerminalID(2));
		assertEquals("0102030405060708", r.getTerminalIDPid());
		assertEquals("31323334353637383930", r.getTerminalIDTid());
		assertTrue(r.getTerminalIDData().contains("010203040506070831323334353637383930"));
	}

	@Test
	public void tradesWithACard() {
		CardReader r = open(CardReader.PSKMODE);
		assertEquals(CardReader.SUCCESS, r.doTradeEx("100", 0, "1234", "", 30));
		reader.presentCard(CARD, "123456");
		assertEquals(CardReader.SUCCESS, r.waitUser(1, 10));
		assertEquals("10" + hex(CARD), r.getTradeResultCardInfo());
		assertEquals(hex("123456") + "FFFFFFFFFFFF", r.getTradeResultCardPwd());
		assertEquals("A1A2A3A4A5A6A7A8", r.getTradeResultPsamID());
		assertEquals("31323334353637383930", r.getTradeResultTerminalID());
		assertEquals(16, r.getTradeResultMacString().length());
		assertTrue(r.getTradeResultAllData().contains(hex(CARD)));
	}

	@Test
	public void readsAResultLongerThan127Bytes() {
		String card = CARD + "0123456789".repeat(12);
		CardReader r = open(CardReader.PSKMODE);
		reader.presentCard(card, "123456");
		assertEquals(CardReader.SUCCESS, r.doTrade("100", 0, null, "", 30, 1));
		assertEquals("88" + hex(card), r.getTradeResultCardInfo());
		assertEquals("A1A2A3A4A5A6A7A8", r.getTradeResultPsamID());
		assertEquals("31323334353637383930", r.getTradeResultTerminalID());
	}

	@Test
	public void tradeEndsWhenTheHolderCancelsOrNoCardComes() {
		CardReader r = open(CardReader.PSKMODE);
		assertEquals(CardReader.SUCCESS, r.doTradeEx("100", 0, null, "", 30));
		reader.cancel();
		assertEquals(CardReader.USERCANCEL, r.waitUser(1, 10));
		assertEquals(CardReader.SUCCESS, r.doTradeEx("100", 0, null, "", 2));
		assertEquals(CardReader.CMDTIMEOUT, r.waitUser(1, 10));
		assertEquals(CardReader.NOTAVAILABLE, r.getTradeResultCardInfo());
	}

	@Test
	public void fskHostTradesOnVersionZero() {
		reader.version = 0;
		CardReader r = open(CardReader.FSKMODE);
		reader.presentCard(CARD, "123456");
		assertEquals(CardReader.SUCCESS, r.doTrade("100", 0, null, "", 30, 1));
		assertEquals("10" + hex(CARD), r.getTradeResultCardInfo());
	}

	@Test
	public void tradesForTheCardNumber() {
		CardReader r = open(CardReader.PSKMODE);
		assertEquals(CardReader.SUCCESS, r.doTradeEx0300("100", 0, "1234", "", 30));
		reader.presentCard(CARD, "123456");
		assertEquals(CardReader.SUCCESS, r.waitUser0300(1, 10));
		assertEquals(CARD, r.getTradeResultCardNO());
	}

	@Test
	public void readsVersionsAndUid() {
		CardReader r = open(CardReader.PSKMODE);
		assertEquals("QPOS V1.0", r.getVersion());
		assertEquals("NOSUBCMD", r.getCPU1Version());
		reader.cpu1Version = "CPU1 V2.1";
		assertEquals("CPU1 V2.1", r.getCPU1Version());
		assertEquals("55494430303031", r.getUID());
	}

	@Test
	public void setsTheSleepTime() {
		assertEquals(0, open(CardReader.PSKMODE).setSleepTime(300));
		assertEquals(300, reader.sleepTime);
	}

	@Test
	public void loadsSecurityDataAndSignsIn() {
		CardReader r = open(CardReader.PSKMODE);
		byte[] data = new byte[512];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		assertEquals(0, r.doSecurityCommand(data));
		assertArrayEquals(data, reader.securityData);
		assertEquals(0, r.doSecurityCommandOneStep("A1B2C3"));
		assertEquals("A1B2C3", util.byteArray2Hex(reader.oneStep));
		assertEquals(0, r.doSigIn("D4E5"));
		assertEquals("D4E5", util.byteArray2Hex(reader.signIn));
	}

	@Test
	public void refusesSecurityDataOfAWrongLength() {
		assertEquals(6, open(CardReader.PSKMODE).doSecurityCommand(new byte[300]));
		assertNull(reader.securityData);
	}

	@Test
	public void checksRepliesWithTheKeySet() {
		CardReader r = open(CardReader.PSKMODE);
		reader.macKey = util.hex2byte("0123456789ABCDEF");
		r.setDesKey(util.hex2byte("0123456789ABCDEF"));
		reader.presentCard(CARD, "123456");
		assertEquals(CardReader.SUCCESS, r.doTrade("100", 0, null, "", 30, 1));
	}

	@Test
	public void repliesUnderAnotherKeyAreMacErrors() {
		CardReader r = open(CardReader.PSKMODE);
		reader.macKey = util.hex2byte("0123456789ABCDEF");
		reader.presentCard(CARD, "123456");
		assertEquals(CardReader.MACERROR, r.doTrade("100", 0, null, "", 30, 1));
	}

	@Test
	public void powersTheReaderOff() throws Exception {
		open(CardReader.PSKMODE).powerOff();
		Host.await(() -> reader.poweredOff);
		assertTrue(reader.poweredOff);
	}

	@Test
	public void choosesTheCodingScheme() throws Exception {
		CardReader r = open(CardReader.PSKMODE);
		r.setCS(3);
		r.getVersion();
		assertEquals("06020C0200000001", util.byteArray2Hex(reader.codingScheme));
		CardReader.shutDown();

		POSPsk psk = new POSPsk();
		assertEquals(20, psk.codingSchemeLen());
		psk.setCS("LT22i");
		psk.enableBtTestMode();
		Host.await(() -> reader.btTestMode);
		assertEquals("09040D0400000100", util.byteArray2Hex(reader.codingScheme));
		psk.setCSbyArray(util.hex2byte(psk.getCSString(3)));
		reader.btTestMode = false;
		psk.enableBtTestMode();
		Host.await(() -> reader.btTestMode);
		assertEquals("06020C0200000001", util.byteArray2Hex(reader.codingScheme));
		psk.shutDown();
	}

	@Test
	public void takesTheCodingSchemeFromTheConfigFile() {
		new Config("voicemodem.cfg").setKey("CS", "0408000202000001040C0D1401");
		open(CardReader.PSKMODE).getVersion();
		assertEquals("06020C0200000001", util.byteArray2Hex(reader.codingScheme));
	}

	@Test
	public void fallsBackToCs9OnABadConfigScheme() {
		new Config("voicemodem.cfg").setKey("CS", "0408");
		open(CardReader.PSKMODE).getVersion();
		assertEquals("0904120400000001", util.byteArray2Hex(reader.codingScheme));
	}

	@Test
	public void stoppingThePlayerWaitsForTheBufferInPlay() throws Exception {
		Player player = new Player();
		player.start(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 0.7f);
		AudioTrack track = player.audioTrack;
		CountDownLatch writing = new CountDownLatch(1);
		CountDownLatch stopped = new CountDownLatch(1);
		CountDownLatch written = new CountDownLatch(1);
		int[] stateInWrite = {-1};
		ShadowAudioTrack.addAudioDataListener((t, data, format) -> {
			writing.countDown();
			try {
				stopped.await(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
			stateInWrite[0] = track.getState();
			written.countDown();
		});
		player.play(new byte[64]);
		assertTrue(writing.await(5, TimeUnit.SECONDS));
		new Thread(() -> {
			player.stop();
			stopped.countDown();
		}).start();
		assertTrue(stopped.await(5, TimeUnit.SECONDS) && written.await(5, TimeUnit.SECONDS));
		assertEquals(AudioTrack.STATE_INITIALIZED, stateInWrite[0]);
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
	}

	@Test
	public void aFailedReadReleasesTheMicrophone() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean isBlocking) {
				throw new IllegalStateException("microphone gone");
			}
		});
		Recorder recorder = new Recorder(null);
		recorder.startRecorder(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Host.await(() -> recorder.audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED);
		recorder.stopRecorder();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.audioRecord.getState());
	}

	@Test
	public void logsOnlyInDebugMode() {
		CardReader r = open(CardReader.PSKMODE);
		r.setDebugMode(0);
		ShadowLog.clear();
		r.setDesKey(new byte[8]);
		assertTrue(ShadowLog.getLogsForTag("voicemodem").isEmpty());
		r.setDebugMode(1);
		r.setDesKey(new byte[8]);
		assertEquals("TCK", ShadowLog.getLogsForTag("voicemodem").get(0).msg);
	}

	@Test
	public void sendsACommandDirectly() {
		String reply = open(CardReader.PSKMODE).doDirectTransfer("0A010A0000");
		assertTrue(reply.contains(hex("QPOS V1.0")));
	}
}
