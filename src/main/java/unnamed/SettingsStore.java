package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Stores and loads settings data kept in RC4-encrypted properties files.
 * <p>
 * The files are placed in the Java home folder when it is writable, otherwise
 * in the user's home folder. The user settings can also be written in plain
 * form to the configuration location.
 */

public class SettingsStore {
	
	private static String userHomeProperty;
	private static String settingsFileName;
	
	private static String configFileName;
	
	private static String javaHomeProperty;
	private static String encryptionKey;
	private static String userSettingsFileName;
	
	static {
		userHomeProperty = StringDecoder.decode("2166584234454673223013");
		settingsFileName = StringDecoder.decode("32497644330903397");
		configFileName = StringDecoder.decode("549850129523939642466676");
		javaHomeProperty = StringDecoder.decode("1962377779334091861349");
		encryptionKey = StringDecoder.decode("115392895296831387209524601");
		userSettingsFileName = StringDecoder.decode("1937006964");
	}
	
	private static Properties settings;
	private static Properties userSettings;
	
	/**
	 * Autoboxing makes this the shared Boolean.FALSE object. Reading and writing user settings
	 * both lock on it.
	 */
	private static Boolean lock = false;
	
	/**
	 * Cached after the first successful load. After a failure the method returns null and the next
	 * call tries again.
	 */
	static Properties getSettings() {
		if (settings == null) {
			try {
				settings = loadSettings();
			} catch (IOException e) {
				PlatformLogger.logError(e.getMessage(), e);
			}
		}
		return settings;
	}
	
	/**
	 * Saves settings data. This method encrypts the data before storing.
	 * Exceptions are logged.
	 */
	
	protected static void saveSettings(Properties settings) {
		FileOutputStream out = null;
		File settingsFile = getSettingsFile();
		try {
			// Obtain the encrypted byte array.
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			// The save writes ISO 8859-1 text with a comment and a timestamp line. The bytes are
			// then encrypted as a whole.
			settings.save(byteOut, "");
			byte[] binary = byteOut.toByteArray();
			// A fresh cipher starts the keystream at position 0, matching the fresh instance used
			// when loading.
			Rc4Cipher encrypter = new Rc4Cipher(encryptionKey);
			binary = encrypter.process(binary);
			
			// Save the settings.
			out = new FileOutputStream(settingsFile);
			out.write(binary);
		} catch (Exception e) {
			PlatformLogger.logError(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					PlatformLogger.logError(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Loads settings data. This method decrypts the data before parsing it.
	 * I/O errors are thrown.
	 */
	
	protected static Properties loadSettings() throws IOException {
		File settingsFile = getSettingsFile();
		byte[] binary = readEncrypted(settingsFile);
		Rc4Cipher encrypter = new Rc4Cipher(encryptionKey);
		binary = encrypter.process(binary);
		Properties p = new Properties();
		// An empty file, as created by resolveFile, decrypts to no bytes and loads as empty
		// Properties.
		p.load(new ByteArrayInputStream(binary));
		return p;
	}
	
	/**
	 * Resolves the full path of the file that holds settings data.
	 * 
	 * @return the file
	 */
	
	private static File getSettingsFile() {
		return resolveFile(settingsFileName);
	}
	
	/**
	 * Reads the binary content of a a file.
	 * 
	 * @param file
	 *            the file containing the encrypted data
	 * @return the binary contents
	 * @throws IOException
	 */
	
	private static byte[] readEncrypted(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream(
					(int) file.length());
			byte[] buf = new byte[512];
			int nb;
			while ((nb = in.read(buf)) > 0) {
				out.write(buf, 0, nb);
			}
			out.close();
			return out.toByteArray();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Stores the user settings in the configuration properties file.
	 */
	
	static synchronized void saveConfiguration() {
		FileOutputStream out = null;
		try {
			Location configurationLocation = LocationManager
					.getConfigurationLocation();
			// These are the user settings written unencrypted to the configuration location.
			File fileConfig = new File(configurationLocation.getURL()
					.getFile(), configFileName);
			
			Properties prop = SettingsStore.getUserSettings();
			
			out = new FileOutputStream(fileConfig);
			prop.save(out, null);
		} catch (Exception e) {
			PlatformLogger.logError(e.getMessage(), e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					PlatformLogger.logError(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Method for saving the user properties file
	 * 
	 * @param settings
	 */
	
	static synchronized void saveUserSettings(Properties settings) {
		// Also locked on lock so that it excludes loadUserSettings, which does not take the class
		// lock.
		synchronized (lock) {
			
			File settingsFile = getUserSettingsFile();
			
			FileOutputStream out = null;
			try {
				// Obtain the encrypted byte array.
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				settings.save(byteOut, "");
				byte[] binary = byteOut.toByteArray();
				Rc4Cipher encrypter = new Rc4Cipher(encryptionKey);
				binary = encrypter.process(binary);
				
				// Store the settings.
				out = new FileOutputStream(settingsFile);
				out.write(binary);
			} catch (Exception e) {
				PlatformLogger.logError(e.getMessage(), e);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						PlatformLogger.logError(e.getMessage(), e);
					}
				}
			}
		}
	}
	
	/**
	 * Method for loading the user properties file.
	 * 
	 * @return user settings
	 */
	
	static Properties loadUserSettings() throws IOException {
		synchronized (lock) {
			File settingsFile = getUserSettingsFile();
			byte[] binary = readEncrypted(settingsFile);
			Rc4Cipher encrypter = new Rc4Cipher(encryptionKey);
			binary = encrypter.process(binary);
			Properties p = new Properties();
			p.load(new ByteArrayInputStream(binary));
			return p;
		}
	}
	
	/**
	 * Resolves the full path of the file that holds user settings data.
	 * 
	 * @return the file
	 */
	
	private static File getUserSettingsFile() {
		return resolveFile(userSettingsFileName);
	}
	
	/**
	 * Creates an empty file as a side effect. It falls back to the user home when the Java home
	 * property is missing, creation fails, or the file is not writable.
	 */
	private static File resolveFile(String filename) {
		// Try to store the file in the Java home folder.
		String home = System.getProperty(javaHomeProperty);
		if (home != null) {
			File file = new File(home, filename);
			try {
				if (!file.exists()) {
					file.createNewFile();
				}
				if (file.canWrite()) {
					return file;
				}
			} catch (IOException e) {
			}
		}
		
		// If we don't have permission, fall back to the user's home folder.
		home = System.getProperty(userHomeProperty);
		File file = new File(home, filename);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			PlatformLogger.logError(e.getMessage(), e);
		}
		// Returned even if creation failed, in which case a later read raises
		// FileNotFoundException and the getters log it.
		return file;
	}
	
	static Properties getUserSettings() {
		if (userSettings == null) {
			try {
				userSettings = loadUserSettings();
			} catch (IOException e) {
				PlatformLogger.logError(e.getMessage(), e);
			}
		}
		return userSettings;
	}
	
	/**
	 * Set the string property with the given value, and have it recorded in the
	 * settings data.
	 */
	
	public static void setSetting(String propertyName, String value) {
		// The change is held in memory only until flushUserSettings or saveUserSettings writes it.
		getUserSettings().put(propertyName, value);
	}
	
	/**
	 * Immediately saves the user settings to their data file.
	 */
	
	static synchronized void flushUserSettings() {
		saveUserSettings(userSettings);
	}
	
	/**
	 * Get the long property from the string settings data.
	 */
	
	public static long getLong(String propertyName) {
		String value = getString(propertyName);
		// An absent value gives 0. A non-numeric value throws NumberFormatException.
		return value == null ? 0 : Long.parseLong(value);
	}
	
	/**
	 * Get the string property from the settings data.
	 */
	
	public static String getString(String propertyName) {
		Properties p = getUserSettings();
		return p.getProperty(propertyName);
	}
}
