package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helpers for storing a map of string names to string values as numbered
 * name/value entries within Java properties files.
 */
public class PropertyTableIo {

	/**
	 * Encoded constants for the key layout.
	 */
	
	private static String valueTokenSuffix;
	private static String valueMarker;
	private static String nameTokenSuffix;
	private static String nameMarker;
	private static String keyPrefix;
	
	static {
		keyPrefix = StringDecoder.decode("135940097263483138087416622");
		valueTokenSuffix = StringDecoder.decode("508440638821");
		valueMarker = StringDecoder.decode("13078009732228413");
		nameTokenSuffix = StringDecoder.decode("1851878757");
		nameMarker = StringDecoder.decode("51051615839549");
	}
	
	
	/**
	 * Writes the given properties table to the given character stream.
	 * This stream is closed before the method returns.
	 * 
	 * @param table
	 *            the table to write
	 * @param out
	 *            the stream
	 * @throws IOException
	 *             if an I/O error occurs
	 */
	
	public static void writeTable(Map<String, String> table, Writer out)
			throws IOException {
		
		// The TreeSet sorts names, so slot numbers are deterministic: the i-th name in sorted
		// order gets slot i.
		Set<String> keySet = new TreeSet<String>(table.keySet());
		
		// Write to the stream.
		try {
			int slotNumber = 0;
			
			for (String name : keySet) {
				String value = table.get(name);
				
				// readTable groups lines by the key text up to the first dot after the key prefix,
				// so the name and value lines of one slot must share that text.
				String nameLine = keyPrefix + slotNumber + nameMarker
						+ escape(name) + "\n";
				out.write(nameLine);
				
				String valueLine = keyPrefix + slotNumber + valueMarker
						+ escape(value) + "\n";
				out.write(valueLine);
				
				++slotNumber;
			}
			out.flush();
		} catch (IOException e) {
			throw e;
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Escapes the given text the way properties files read it back.
	 */
	
	private static String escape(String text) {
		StringBuilder escaped = new StringBuilder();
		// String.valueOf turns a null value into the text "null".
		for (char c : String.valueOf(text).toCharArray()) {
			switch (c) {
			case '\n':
				escaped.append("\\n");
				break;
			case '\r':
				escaped.append("\\r");
				break;
			case '\t':
				escaped.append("\\t");
				break;
			case '\f':
				escaped.append("\\f");
				break;
			case '\\':
			case '=':
			case ':':
			case '#':
			case '!':
			// Properties loading reads each backslash-escaped character back as itself, including
			// space.
			case ' ':
				escaped.append('\\').append(c);
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Reads a table of values keyed by string name from the given stream.
	 * The given stream is closed before the method returns.
	 * 
	 * @param in
	 *            the input stream containing the numbered name/value entries
	 * @return a map from names to values
	 */
	
	public static Map<String, String> readTable(InputStream in) {
		Map<String, String> result = new HashMap<String, String>();
		
		// Read properties
		Properties props = new Properties();
		try {
			props.load(in);
		} catch (Exception e) {
			// A load failure is logged rather than thrown.
			PlatformLogger.logError(e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		
		// Sort the keys.
		List<String> keys = new ArrayList<String>(props.stringPropertyNames());
		// Plain string order puts slot 10 after slot 1, but the dot keeps groups apart. "p1.a" and
		// "p1.b" sort before "p10.a" because '.' sorts before '0'.
		Collections.sort(keys);
		
		// Progressively read from properties names
		String key = "";
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			// The empty starting key and keys without the prefix just advance the iterator.
			if (!key.startsWith(keyPrefix)) {
				key = iter.next();
				continue;
			}
			
			// The entry prefix runs up to and including the first dot after
			// the key prefix.
			int suffixPos = key.indexOf('.', keyPrefix.length());
			if (suffixPos == -1) {
				// A prefixed key with no dot after the prefix aborts the whole read.
				throw new IllegalStateException("bad token: " + key);
			}
			String tokenPrefix = key.substring(0, suffixPos + 1);
			
			// Collect the name and the value of this entry.
			String name = null;
			String value = null;
			// Consumes every key of this slot and leaves key at the first key of the next slot,
			// which the outer loop handles without calling next. Unknown suffixes are ignored.
			while (key != null && key.startsWith(tokenPrefix)) {
				
				String suffix = key.substring(tokenPrefix.length());
				if (suffix.equals(nameTokenSuffix)) {
					name = props.getProperty(key);
				} else if (suffix.equals(valueTokenSuffix)) {
					value = props.getProperty(key);
				}
				
				if (!iter.hasNext()) {
					break;
				}
				key = iter.next();
			}
			
			// A slot lacking its name or its value is dropped. When two slots share a name, the
			// later one in key order wins.
			if (name == null) {
				// ignore the bad entry.
			} else if (value == null) {
				// ignore the bad entry.
			} else {
				result.put(name, value);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads a table of values keyed by string name from the given file. If the
	 * file doesn't exist, it won't be created and an empty map is returned.
	 * 
	 * @param file
	 *            the input file containing the numbered name/value entries
	 * @return a map from names to values
	 * @throws FileNotFoundException
	 *             if the file cannot be opened
	 */
	
	public static Map<String, String> readTable(File file)
			throws FileNotFoundException {
		if (!file.exists()) {
			return new HashMap<String, String>();
		}
		return readTable(new FileInputStream(file));
	}
}
