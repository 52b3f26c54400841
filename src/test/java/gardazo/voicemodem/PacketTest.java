package gardazo.voicemodem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The packet rules that every transport rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {
	private byte[] sent;
	private final POS pos = new POS() {
		@Override
		public void write(byte[] b) {
			sent = b;
		}
	};

	@Before
	public void setUp() throws Exception {
		Host.fresh();
	}

	private Packet send() {
		pos.sendCommand(new CommandDownlink(0x0a, 0x01, 10, util.hex2byte("A1B2")));
		return new Packet(sent);
	}

	@Test
	public void sentPacketIsValidAndItsMacChecksOnlyUnderItsKey() {
		Packet p = send();
		assertTrue(p.isValid());
		assertTrue(p.validMAC());
		Packet.setDesKey(util.hex2byte("0123456789ABCDEF"));
		assertFalse(p.validMAC());
	}

	@Test
	public void sixteenByteKeyFoldsToEight() {
		Packet.setDesKey(util.hex2byte("11111111111111111032547698BADCFE"));
		Packet p = send();
		Packet.setDesKey(util.hex2byte("0123456789ABCDEF"));
		assertTrue(p.validMAC());
	}

	@Test
	public void oneChangedByteMakesThePacketInvalid() {
		Packet p = send();
		p.getBytes()[9] ^= 0x01;
		assertFalse(p.isValid());
	}
}
