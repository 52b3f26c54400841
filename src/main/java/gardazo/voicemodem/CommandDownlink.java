/*
 * Builds the packet sent to the reader: a five-byte header of command, subcommand, delay, a zero
 * and payload length, followed by the payload. The constructors take a payload length to fill
 * later, a trade parameter map, or raw bytes; setByte and the gen* fillers then write into the
 * Packet that getPacket returns.
 */
package gardazo.voicemodem;

import java.util.Map;

/**
 * the class for the command to send
 *
 */
public class CommandDownlink {
	/**
	 * Header is cmd, subcmd, delay, a zero byte, then payload length at byte 4. The payload starts
	 * at raw offset Packet.HEADER_LEN + OVERHEAD_LEN (9), and the packet is payload +
	 * Packet.OVERHEAD_LEN + OVERHEAD_LEN bytes.
	 */
	Packet p;
	public final static int OVERHEAD_LEN = 5;

	public CommandDownlink(int cmd, 
							int subcmd, 
							int delay, 
							int len) 
	{
		// The payload is left for the caller to fill with setByte or a gen* method.
		p = new Packet(len+Packet.OVERHEAD_LEN+OVERHEAD_LEN);
		p.setByte(0, cmd);
		p.setByte(1, subcmd);
		p.setByte(2, delay);
		p.setByte(3, 0);
		p.setByte(4, len);
			Tip.d("CommandDownlink: " + util.byteArray2Hex(p.getBytes()));
	}
	
    public CommandDownlink(int cmd, 
			int subcmd, 
			int delay, 
			Map<String, byte[]> paras) 
	{
		int len = 0;
		// Each field length is one byte, so fields must stay under 256 bytes, and the whole
		// payload must fit this 256-byte buffer or arraycopy throws.
		byte[] buf = new byte[256];
		// Only trade commands (2 with 0x08 or 0x88) get a payload: mode, then random, money and
		// extra each after a length byte. Mode 1, no random, money "100" and two extra bytes give
		// 1+1+1+3+1+2 = 9 bytes.
		if ((cmd ==2) && (subcmd == 0x08 || subcmd == 0x88) ) {
			byte[] p = paras.get("mode");
			buf[len++] = p[0];

			p = paras.get("random");
			if (p == null) {
				buf[len++] = 0;
			}
			else {
				buf[len++] = (byte)p.length;
				System.arraycopy(p, 0, buf, len, p.length);
				len += p.length;
			}

			p = paras.get("money");
			buf[len++] = (byte)p.length;
			System.arraycopy(p, 0, buf, len, p.length);
			len += p.length;
			
			p = paras.get("extra");
			buf[len++] = (byte)p.length;
			System.arraycopy(p, 0, buf, len, p.length);
			len += p.length;
		}
			
		p = new Packet(len+Packet.OVERHEAD_LEN+OVERHEAD_LEN);
		p.setByte(0, cmd);
		p.setByte(1, subcmd);
		p.setByte(2, delay);
		p.setByte(3, 0);
		p.setByte(4, len);
		System.arraycopy(buf, 0, p.getBytes(), Packet.HEADER_LEN+OVERHEAD_LEN, len);
		Tip.d("CommandDownlink: " + util.byteArray2Hex(p.getBytes()));
	}
	
	public CommandDownlink(int cmd, 
			int subcmd, 
			int delay, 
			byte[] paras) 
	{
		int len = paras.length;

		p = new Packet(len+Packet.OVERHEAD_LEN+OVERHEAD_LEN);
		p.setByte(0, cmd);
		p.setByte(1, subcmd);
		p.setByte(2, delay);
		p.setByte(3, 0);
		p.setByte(4, len);
		System.arraycopy(paras, 0, p.getBytes(), Packet.HEADER_LEN+OVERHEAD_LEN, len);
		Tip.d("CommandDownlink: " + util.byteArray2Hex(p.getBytes()));
	}
	
	public void setByte(int offset, int data) {
		p.setByte(offset+OVERHEAD_LEN, data);
	}
	
	public void genFF() {
		// Fills every index from OVERHEAD_LEN up to the packet length; gen55, genAA and genRandom
		// use the same range.
		for (int i=OVERHEAD_LEN; i<p.len(); i++) {
			p.setByte(i, (byte)0xFF);
		}
	}
	
	public void genRandom() {
		java.security.SecureRandom random = new java.security.SecureRandom();
		for (int i=OVERHEAD_LEN; i<p.len(); i++) {
			byte j = (byte)random.nextInt();
			p.setByte(i, j);
		}
	}
	
	public void gen55() {
		for (int i=OVERHEAD_LEN; i<p.len(); i++) {
			p.setByte(i, (byte)0x55);
		}
	}

	public void genAA() {
		for (int i=OVERHEAD_LEN; i<p.len(); i++) {
			p.setByte(i, (byte)0xAA);
		}
	}
	
	public byte getByte(int offset) {
		return p.getByte(OVERHEAD_LEN+offset);
	}
	
	public Packet getPacket() {
		return p;
	}
}
