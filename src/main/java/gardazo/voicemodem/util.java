package gardazo.voicemodem;

/**
 * Hex and integer conversions for the packets.
 */
public class util {

	/**
	 * Two upper-case hex digits a byte, with no separators.
	 */
	public static String byteArray2Hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	/**
	 * Reads two hex digits a byte; a last odd digit is dropped.
	 */
	public static byte[] hex2byte(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/**
	 * Big-endian bytes of i with no leading zero bytes; 0 to 255 give one byte.
	 */
	public static byte[] IntToHex(int i) {
		int n = 1;
		while (n < 4 && (i >>> (8 * n)) != 0)
			n++;
		byte[] b = new byte[n];
		for (int k = 0; k < n; k++)
			b[k] = (byte) (i >>> (8 * (n - 1 - k)));
		return b;
	}
}
