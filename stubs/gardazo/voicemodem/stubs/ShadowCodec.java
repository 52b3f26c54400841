/*
 * Stand-in for the native FSK/PSK modem library falgo-jni, which no registry serves: a Robolectric
 * shadow of gardazo.voicemodem.Codec. Its "sound" is a framed copy of the message (0x7E, a two-byte
 * length, the bytes), with no modulation. The tuning calls change nothing here.
 */
package gardazo.voicemodem.stubs;

import gardazo.voicemodem.Codec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@Implements(value = Codec.class, isInAndroidSdk = false)
public class ShadowCodec {
	private static final byte MARK = 0x7E;
	private final Deframer heard = new Deframer();

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected byte[] java_encode(byte[] msg) {
		return frame(msg);
	}

	@Implementation
	protected void java_dataIn(byte[] buf) {
		heard.feed(buf);
	}

	@Implementation
	protected byte[] java_readMessage() {
		byte[] msg = heard.next();
		return msg == null ? new byte[0] : msg;
	}

	@Implementation
	protected void java_reset() {
		heard.reset();
	}

	static byte[] frame(byte[] msg) {
		byte[] b = new byte[msg.length + 3];
		b[0] = MARK;
		b[1] = (byte) (msg.length >> 8);
		b[2] = (byte) msg.length;
		System.arraycopy(msg, 0, b, 3, msg.length);
		return b;
	}

	/** Collects sound and gives back the whole messages framed in it, one at a time. */
	static class Deframer {
		private final ByteArrayOutputStream in = new ByteArrayOutputStream();

		synchronized void feed(byte[] b) {
			in.write(b, 0, b.length);
		}

		/** The next whole message, or null when none has come in whole. */
		synchronized byte[] next() {
			byte[] b = in.toByteArray();
			int at = 0;
			while (at < b.length && b[at] != MARK)
				at++;
			byte[] msg = null;
			if (b.length - at >= 3) {
				int n = ((b[at + 1] & 0xFF) << 8) | (b[at + 2] & 0xFF);
				if (b.length - at - 3 >= n) {
					msg = Arrays.copyOfRange(b, at + 3, at + 3 + n);
					at += 3 + n;
				}
			}
			in.reset();
			in.write(b, at, b.length - at);
			return msg;
		}

		synchronized void reset() {
			in.reset();
		}
	}
}
