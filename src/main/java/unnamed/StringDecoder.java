package unnamed;

/**
 * Stand-in for the decoder of the platform's hidden strings.
 * <p>
 * The code keeps its own strings hidden as digit strings. This stand-in
 * decodes nothing: each string is handed back as given, so the values the
 * code works with are those digit strings.
 */

public class StringDecoder {
	
	/**
	 * Returns its argument unchanged, so null stays null.
	 */
	public static String decode(String text) {
		return text;
	}
}
