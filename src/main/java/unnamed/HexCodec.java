package unnamed;

/**
 * Turns hex text into bytes.
 */

public class HexCodec {
	
	/**
	 * @param hex
	 *            text of two hex digits a byte
	 * @return the bytes
	 */
	
	public static byte[] decode(String hex) {
		// Two digits per byte, either case: "00ff10" gives 0, -1, 16.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
