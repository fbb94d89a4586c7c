package unnamed;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption of licence data.
 */

public class CipherUtil {
	
	/**
	 * @return a 128-bit key: the first 16 bytes of the SHA-256 digest of the
	 *         given bytes
	 */
	
	public static byte[] deriveKey(byte[] secret) throws Exception {
		// SHA-256 gives 32 bytes, and the first 16 make an AES-128 key, whatever the length of the
		// secret.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret);
		return Arrays.copyOf(digest, 16);
	}
	
	/**
	 * Decrypts the data with the given AES key. A wrong key makes it throw.
	 */
	
	public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
		// Plain "AES" takes the provider's default mode and padding, so the encrypting side must
		// use the same transformation.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}
}
