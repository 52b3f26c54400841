/*
 * Stand-in for the card reader device, which is not rebuilt: it speaks the packet protocol of the
 * library and computes each answer from what it was sent and its own settings. It hears the phone
 * over the audio jack (through ShadowCodec's framing), a UART port (ShadowTtyInterfaceNR) or a
 * Bluetooth socket, and answers the same way. Presenting a card or cancelling is the card holder's
 * part, done by whoever plays the holder.
 */
package gardazo.voicemodem.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import gardazo.voicemodem.DES;
import gardazo.voicemodem.util;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

public class StandInReader {
	private static final byte[] NONE = new byte[0];
	/** The holder takes this long after the command to swipe a card or cancel. */
	private static final long SWIPE_MS = 2000;

	// Its settings.
	public byte version = 1;
	public byte[] pid = util.hex2byte("0102030405060708");
	public byte[] tid = util.hex2byte("31323334353637383930");
	public byte[] psamId = util.hex2byte("A1A2A3A4A5A6A7A8");
	public byte[] uid = util.hex2byte("55494430303031");
	public String versionText = "QPOS V1.0";
	public String cpu1Version = null;
	public byte[] macKey = new byte[8];

	// What it keeps.
	public volatile int sleepTime = -1;
	public volatile byte[] codingScheme;
	public volatile byte[] securityData;
	public volatile byte[] signIn;
	public volatile byte[] oneStep;
	public volatile boolean btTestMode = false;
	public volatile boolean poweredOff = false;

	private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
	private final ByteArrayOutputStream security = new ByteArrayOutputStream();
	private boolean securityBroken = false;
	private byte[] last;
	private Consumer<byte[]> line = b -> { };
	private Object trade;
	private String cardNumber;
	private String pin;
	private boolean cancelled = false;

	/** Bytes that one side puts and the other takes. */
	static class Wire {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		synchronized void put(byte[] b) {
			bytes.write(b, 0, b.length);
		}

		synchronized byte[] take(int max) {
			byte[] b = bytes.toByteArray();
			int n = Math.min(max, b.length);
			bytes.reset();
			bytes.write(b, n, b.length - n);
			return Arrays.copyOf(b, n);
		}
	}

	void speakTo(Consumer<byte[]> line) {
		this.line = line;
	}

	/** Hears what the phone plays, and answers through what the microphone hears. */
	public StandInReader onAudio() {
		final ShadowCodec.Deframer ear = new ShadowCodec.Deframer();
		final Wire mic = new Wire();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			ear.feed(data);
			for (byte[] m = ear.next(); m != null; m = ear.next())
				hear(m);
		});
		// A real reader takes a moment to answer; by then the phone has cleared what it heard.
		speakTo(b -> {
			sleep(100);
			mic.put(ShadowCodec.frame(b));
		});
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean isBlocking) {
				byte[] b = mic.take(size);
				if (b.length == 0) {
					sleep(10);
					return 0;
				}
				System.arraycopy(b, 0, buf, offset, b.length);
				return b.length;
			}
		});
		return this;
	}

	/** Sits on the named serial port. */
	public StandInReader onUart(String port) {
		ShadowTtyInterfaceNR.attach(port, this);
		return this;
	}

	/** Answers on the RFCOMM socket that Robolectric hands out for the device. */
	public StandInReader onBluetooth(BluetoothDevice device) throws IOException {
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		final PipedOutputStream feeder = shadow.getInputStreamFeeder();
		shadow.setOutputStream(new PipedOutputStream() {
			@Override
			public void write(byte[] b, int off, int len) {
				hear(Arrays.copyOfRange(b, off, off + len));
			}

			@Override
			public void write(int b) {
				hear(new byte[] {(byte) b});
			}
		});
		speakTo(b -> {
			try {
				feeder.write(b);
				feeder.flush();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		return this;
	}

	/** The holder presents a card; it is swiped for the trade that waits, or the next one. */
	public synchronized void presentCard(String number, String pin) {
		this.cardNumber = number;
		this.pin = pin;
	}

	/** The holder cancels the trade. */
	public synchronized void cancel() {
		cancelled = true;
	}

	/** Hears bytes from the phone; whole messages are answered, a part waits for the rest. */
	public synchronized void hear(byte[] bytes) {
		heard.write(bytes, 0, bytes.length);
		byte[] b = heard.toByteArray();
		int at = 0;
		while (at < b.length) {
			int n = messageLength(b, at);
			if (n < 0) {
				at++;
				continue;
			}
			if (b.length - at < n)
				break;
			take(Arrays.copyOfRange(b, at, at + n));
			at += n;
		}
		heard.reset();
		heard.write(b, at, b.length - at);
	}

	/** A packet: 4D 00 len, len more bytes; a PSK control frame: "CU" and 8 bytes, or 3 bytes. */
	private static int messageLength(byte[] b, int at) {
		int left = b.length - at;
		if (b[at] == 0x4D)
			return left < 3 ? Integer.MAX_VALUE : (b[at + 2] & 0xFF) + 4;
		if (b[at] == 'C')
			return left < 2 ? Integer.MAX_VALUE : (b[at + 1] == 'U' ? 10 : 3);
		return -1;
	}

	private void take(byte[] m) {
		if (m[0] == 'C') {
			if (m[1] == 'U')
				codingScheme = Arrays.copyOfRange(m, 2, 10);
			else if (m[1] == 'P' && m[2] == '0')
				poweredOff = true;
			else if (m[1] == 'X' && m[2] == '1')
				btTestMode = true;
			return;
		}
		byte crc = 0;
		for (int i = 0; i < m.length - 1; i++)
			crc ^= m[i];
		if (crc != m[m.length - 1] || poweredOff)
			return;
		int cmd = m[4] & 0xFF;
		int sub = m[5] & 0xFF;
		int delay = m[6] & 0xFF;
		byte[] payload = Arrays.copyOfRange(m, 9, Math.max(9, Math.min(9 + (m[8] & 0xFF), m.length - 5)));
		switch (cmd << 8 | sub) {
		case 0x0288:
			answer(2, 0, 0, concat(pid, tid));
			trade(cmd, sub, delay, amount(payload));
			break;
		case 0x0208:
			trade(cmd, sub, delay, amount(payload));
			break;
		case 0x0300:
			trade(cmd, sub, delay, NONE);
			break;
		case 0x0200:
			answer(2, 0, 0, concat(pid, tid));
			break;
		case 0x0911:
			sleepTime = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
			answer(cmd, sub, 0, NONE);
			break;
		case 0x0909:
			if (last != null)
				line.accept(last);
			break;
		case 0x0a00:
			answer(cmd, sub, 0, uid);
			break;
		case 0x0a01:
			answer(cmd, sub, 0, versionText.getBytes());
			break;
		case 0x0a02:
			if (cpu1Version == null)
				answer(cmd, sub, 0xF6, NONE);
			else
				answer(cmd, sub, 0, cpu1Version.getBytes());
			break;
		case 0x0a03:
			poweredOff = true;
			break;
		case 0x0d00:
			int offset = (((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF)) * 16;
			if (offset == security.size())
				security.write(payload, 2, payload.length - 2);
			else
				securityBroken = true;
			answer(cmd, sub, 0, NONE);
			break;
		case 0x0d01:
			boolean whole = !securityBroken && security.size() > 0 && security.size() % 256 == 0;
			securityData = whole ? security.toByteArray() : null;
			security.reset();
			securityBroken = false;
			answer(cmd, sub, whole ? 0 : 1, NONE);
			break;
		case 0x0d0f:
			signIn = payload;
			answer(cmd, sub, 0, NONE);
			break;
		case 0x0d04:
			oneStep = payload;
			answer(cmd, sub, 0, NONE);
			break;
		default:
			answer(cmd, sub, 0xF6, NONE);
		}
	}

	/** The money field of a trade's payload: mode, then random, money and extra, each after its length. */
	private static byte[] amount(byte[] p) {
		int at = 2 + (p[1] & 0xFF);
		return Arrays.copyOfRange(p, at + 1, at + 1 + (p[at] & 0xFF));
	}

	/** Waits for the holder: a card, a cancel, or the command's delay (seconds) running out. */
	private void trade(final int cmd, final int sub, final int delay, final byte[] amount) {
		final Object mine = new Object();
		final long heardAt = System.currentTimeMillis();
		trade = mine;
		Thread holder = new Thread(() -> {
			while (true) {
				synchronized (StandInReader.this) {
					if (trade != mine)
						return;
					long waited = System.currentTimeMillis() - heardAt;
					if (waited >= SWIPE_MS && (cancelled || cardNumber != null)) {
						tradeAnswer(cmd, sub, amount);
						return;
					}
					if (waited >= delay * 1000L) {
						trade = null;
						answer(cmd, sub, 0x01, NONE);
						return;
					}
				}
				sleep(50);
			}
		});
		holder.setDaemon(true);
		holder.start();
	}

	private void tradeAnswer(int cmd, int sub, byte[] amount) {
		trade = null;
		if (cancelled) {
			cancelled = false;
			answer(cmd, sub, 0x0A, NONE);
			return;
		}
		byte[] number = cardNumber.getBytes();
		cardNumber = null;
		if (cmd == 3) {
			answer(cmd, sub, 0, number);
			return;
		}
		byte[] pinBlock = new byte[12];
		Arrays.fill(pinBlock, (byte) 0xFF);
		System.arraycopy(pin.getBytes(), 0, pinBlock, 0, Math.min(12, pin.length()));
		byte[] data = concat(new byte[] {(byte) number.length}, number, pinBlock, psamId, tid);
		answer(cmd, sub, 0, concat(data, des(concat(data, amount))));
	}

	/** An uplink packet: 4D 00 len version | cmd sub result 00 len payload | MAC(4) | CRC. */
	private void answer(int cmd, int sub, int result, byte[] payload) {
		byte[] data = concat(new byte[] {version, (byte) cmd, (byte) sub, (byte) result, 0, (byte) payload.length}, payload);
		byte[] p = concat(new byte[] {0x4D, 0, (byte) (data.length + 4)}, data, Arrays.copyOf(des(data), 4), new byte[1]);
		for (int i = 0; i < p.length - 1; i++)
			p[p.length - 1] ^= p[i];
		last = p;
		line.accept(p);
	}

	/** DES under the reader's key of the bytes XOR-folded into 8. */
	private byte[] des(byte[] b) {
		byte[] folded = new byte[8];
		for (int i = 0; i < b.length; i++)
			folded[i % 8] ^= b[i];
		return DES.encrypt(macKey, folded);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.write(p, 0, p.length);
		return b.toByteArray();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
