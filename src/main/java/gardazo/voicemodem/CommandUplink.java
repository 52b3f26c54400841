/*
 * Reads a received packet: header bytes 0, 1, 2 and 4 give command, subcommand, result and payload
 * length. getByte and getBytes index the payload after the OVERHEAD_LEN header bytes, while
 * getAllBytes returns the whole packet.
 */
package gardazo.voicemodem;

/**
 * the uplink to return
 *
 */
public class CommandUplink {
	Packet p;
	public final static int OVERHEAD_LEN = 5;
	
	public CommandUplink(Packet pkt) {
		p = pkt;
	}
	
	public static CommandUplink emptyCommand() {
		return new CommandUplink(new Packet(0));
	}
	
	public boolean isEmpty() {
		return p.isEmpty();
	}
	
	public byte command() {
		return p.getByte(0);
	}
	
	public boolean validMAC() {
		return p.validMAC();
	}
	
	public byte subCommand() {
		return p.getByte(1);
	}
	
	public byte result() {
		return p.getByte(2);
	}

	public byte version() {
		return p.getProtocolVersion();
	}

	public int length() {
		// Unsigned: a length byte of 0x80 or above is 128 to 255.
		return p.getByte(4) & 0xFF;
	}
	
	public byte getByte(int offset) {
		return p.getByte(offset+OVERHEAD_LEN);
	}
	
	/**
	 * r is null only for a negative len; if a read throws, the trace is printed and the partly
	 * filled array is returned.
	 */
	public byte [] getBytes(int offset, int len) {
		byte[] r = null; 

		try {
			r = new byte[len];
			for (int i=0; i<len; i++) {
				r[i] = p.getByte(offset+i+OVERHEAD_LEN);
			}
		} catch(Exception e) {
			e.printStackTrace();	
		}
		return r;
	}
	
	public byte [] getAllBytes() {
		return p.getBytes();
	}

}
