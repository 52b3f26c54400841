/*
 * A POS subclass with no members; all behaviour is inherited.
 */
package gardazo.voicemodem;

public class POSUsb extends POS {
}
