package unnamed;

import java.util.Random;

/**
 * RC4 stream cipher.
 * <p>
 * Encryption and decryption are the same operation; each instance keeps its
 * own keystream state, so data must be processed by a fresh instance created
 * with the same key.
 */

public class Rc4Cipher {
	
	/** permutation state. */
	private byte[] sBox = new byte[256];
	
	/** first index into sBox. */
	private int indexI;
	
	/** second index into sBox. */
	private int indexJ;
	
	/** Constructor. */
	
	public Rc4Cipher(String key) throws NullPointerException {
		// getBytes uses the platform default charset, so the same key string can give different
		// key bytes under different defaults.
		this(key.getBytes());
	}
	
	public Rc4Cipher(byte[] key) throws NullPointerException {
		int j = 0; // position
		
		for (int i = 0; i < 256; i++) {
			// initialise sBox with values of 0x00-0xFF
			sBox[i] = (byte) i;
		}
		indexI = 0;
		indexJ = 0;
		
		// A null or empty key throws NullPointerException.
		if (null == key || key.length == 0) {
			throw new NullPointerException();
		}
		
		j = 0;
		
		for (int i = 0; i < 256; i++) {
			// permute sBox using key
			j = (j + ((key[i % key.length]) & 0xFF) + (sBox[i] & 0xFF)) & 0xFF;
			byte temp = sBox[i];
			sBox[i] = sBox[j];
			sBox[j] = temp;
		}
	}
	
	/** Encrypts or decrypts the bytes of a string. */
	
	public byte[] process(String message) {
		
		if (null == message) {
			return null;
		}
		// Uses the platform default charset, as the key constructor does.
		byte[] cipher = message.getBytes();
		
		cipher = process(cipher);
		
		return cipher;
	}
	
	/** Encrypts or decrypts the values of a byte array. */
	
	public byte[] process(byte[] buffer) {
		if (null == buffer) {
			return null;
		}
		
		byte[] cipher = new byte[buffer.length];
		byte temp;
		
		for (int k = 0; k < buffer.length; k++) {
			// The indices and sBox carry over between calls, so successive calls continue one
			// keystream.
			indexI = ((indexI + 1) & 0xFF);
			indexJ = (((indexJ + (sBox[indexI] & 0xFF))) & 0xFF);
			
			temp = sBox[indexI];
			sBox[indexI] = sBox[indexJ];
			sBox[indexJ] = temp;
			
			// Masking keeps the sum in 0 to 255. For example, 200 + 100 gives 44.
			int t = (((sBox[indexI] & 0xFF) + (sBox[indexJ] & 0xFF)) & 0xFF);
			
			cipher[k] = (byte) (buffer[k] ^ sBox[t]);
		}
		
		return cipher;
	}
	
	/**
	 * pseudo-random number generator.
	 */
	
	private static final Random random = new Random();
}
