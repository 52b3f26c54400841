/*
 * Checked exception thrown by sleep_ms_interruptable when isRunning goes false, ending the
 * interruptable receive loops.
 */
package gardazo.voicemodem;

public class POSInterrupt extends Exception {

	private static final long serialVersionUID = 1L;

}
