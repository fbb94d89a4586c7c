/*
 * Unit tests for the small helpers: the RC4 keystream and hex decoding, a written property table
 * read back by java.util.Properties, AES decryption with a key from deriveKey, and the shared
 * scheduler carrying on after a task throws.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CodecTest {
	
	@Test
	public void rc4MatchesTheStandardKeystream() {
		// Key "Key", plaintext "Plaintext": the cipher's published test vector.
		assertArrayEquals(HexCodec.decode("BBF316E8D940AF0AD3"),
				new Rc4Cipher("Key").process("Plaintext"));
		// Digits are read in either case, and each pair becomes a signed byte: ff is -1 and 10 is
		// 16.
		assertArrayEquals(new byte[] { 0, -1, 16 }, HexCodec.decode("00ff10"));
	}
	
	@Test
	public void writtenTableKeepsPathsAndLineBreaks() throws Exception {
		StringWriter out = new StringWriter();
		PropertyTableIo.writeTable(
				Collections.singletonMap("path", "C:\\tools\nnext"), out);
		Properties read = new Properties();
		read.load(new StringReader(out.toString()));
		// Key and value are joined, so the check passes wherever the path and its line break land
		// in the loaded table, as long as they come back intact.
		String text = "";
		for (String key : read.stringPropertyNames()) {
			text += key + read.getProperty(key);
		}
		assertTrue(text, text.contains("C:\\tools\nnext"));
	}
	
	@Test
	public void decryptTakesOnlyTheDerivedKey() throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		byte[] key = CipherUtil.deriveKey("secret".getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		byte[] data = cipher.doFinal("some text".getBytes());
		
		// SHA-256 yields 32 bytes, and deriveKey keeps the first 16, which fits AES-128.
		assertEquals(16, key.length);
		assertEquals("some text", new String(CipherUtil.decrypt(data, key)));
		// The other key turns the data into bytes whose padding the cipher rejects, so decrypt is
		// expected to throw.
		try {
			CipherUtil.decrypt(data, CipherUtil.deriveKey("other".getBytes()));
			fail("a wrong key decrypted");
		} catch (Exception expected) {
		}
	}
	
	@Test
	public void aFailingTaskDoesNotStopTheOthers() throws Exception {
		final CountDownLatch ran = new CountDownLatch(2);
		TaskScheduler scheduler = TaskScheduler.getInstance();
		// This exception stays in the future that schedule returns, so the single thread lives on
		// for the periodic task.
		scheduler.scheduleOnce(new Runnable() {
			public void run() {
				throw new IllegalStateException("failed");
			}
		}, 0);
		scheduler.schedulePeriodic(new Runnable() {
			public void run() {
				ran.countDown();
			}
		}, 10, 10);
		// The latch reaches zero only after two periodic runs, about 20 ms in, which shows the
		// thread outlived the failing task.
		assertEquals(true, ran.await(5, TimeUnit.SECONDS));
	}
}
