/*
 * Gives direct-transfer replies the same accessors as CommandUplink, adding nothing.
 */
package gardazo.voicemodem;

public class CommandUpCCID extends CommandUplink {

	CommandUpCCID(Packet pkt) {
		super(pkt);
	}
	

}
