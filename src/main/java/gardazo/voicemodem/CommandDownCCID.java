/*
 * Wraps raw bytes for direct transfer in a Packet of len plus Packet.OVERHEAD_LEN, copied from
 * index 0 with no command header.
 */
package gardazo.voicemodem;

public class CommandDownCCID {
	Packet p;
	public final static int OVERHEAD_LEN = 5;

	public CommandDownCCID(byte[] data, int len) {
		p = new Packet(len+Packet.OVERHEAD_LEN);
		for(int i=0; i<len;i++) {
			p.setByte(i,data[i]);
		}
		
			Tip.d("CommandDownlink: " + util.byteArray2Hex(p.getBytes()));
	}
	
	public Packet getPacket() {
		return p;
	}

	public void setByte(int offset, int data) {
		p.setByte(offset+OVERHEAD_LEN, data);
	}
	
	public byte getByte(int offset) {
		return p.getByte(OVERHEAD_LEN+offset);
	}
}
