/*
 * Integration tests that boot Equinox in a fresh configuration folder under a temporary folder,
 * install generated bundles whose jar carries a property table, and check the registry, logging
 * and licence code against them. Each test calls start first, which sets the context that install
 * uses, and @After shuts the framework down. Tools are built by tool, which puts feature, group,
 * name and plugin entries around any extra pairs that build and licence produce. The settings
 * files in the working folder are cleared only once before all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.service.log.LogService;

/**
 * Starts Equinox with the hook on its class path, as the platform does, and
 * installs bundles that carry property tables. The names and values below are
 * the code's hidden strings as they stand: StringDecoder hands them back as
 * given.
 */
public class PlatformHookTest {
	
	/**
	 * These are the exact entry names, keys and file names the code looks up, spelled as the code
	 * spells them.
	 */
	static final String TABLE_PATH = "401213019706758367787217716188376678";
	static final String SLOT_PREFIX = "135940097263483138087416622";
	static final String NAME_SUFFIX = ".1851878757";
	static final String VALUE_SUFFIX = ".508440638821";
	static final String ENABLED = "1953658213";
	static final String FEATURE_GROUP = "79617225355116";
	static final String PLATFORM_FLAG = "341953090008327039971949";
	static final String TOOL_NAME = "2147852068157609045349";
	static final String FEATURE = "36034978083524681544326541925";
	static final String PLUGINS = "36034978083527504076355497587";
	static final String BUILD_ID = "7094692702250232164";
	static final String BUILD_VERSION = "1816241331776060286322";
	static final String LICENSE = "7811884079824597093";
	static final String TIME = "464957780934671400004965";
	static final String INFO = "1768842863";
	static final String TIME_KEY_PREFIX = "6875986606611457401";
	static final String SEPARATOR = "16448";
	static final String CURRENT_TIME = "111567956439653";
	static final String USAGE_LIMIT = "27988572849333618";
	static final String START_TIME = "495873782388";
	static final String REMAINING_TIME = "28548185394803557";
	static final String PERMANENT = "2166225907184315950436";
	static final String REGISTRY_FILE = "2147852068452889159015";
	static final String CONFIG_FILE = "549850129523939642466676";
	static final String SETTINGS_FILE = "32497644330903397";
	static final String USER_SETTINGS_FILE = "1937006964";
	/**
	 * Given as the INFO entry to tools that claim a licence or registration; the tests expect such
	 * tools to be disabled and their registration not stored.
	 */
	static final String UNVERIFIED_INFO = "00112233445566778899aabbccddeeff";
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private BundleContext context;
	
	@BeforeClass
	public static void clearSettings() {
		// SettingsStore keeps its files in the working folder, target/.
		new File(SETTINGS_FILE).delete();
		new File(USER_SETTINGS_FILE).delete();
	}
	
	@After
	public void stopFramework() throws Exception {
		// Shuts down the framework this test started, so the next test boots a new one.
		EclipseStarter.shutdown();
	}
	
	@Test
	public void registryKnowsToolBundles() throws Exception {
		File configuration = start("start");
		Bundle tool = tool("start.tool", "Start Tool");
		Bundle plain = install("plain.bundle");
		
		BundleRegistry registry = BundleRegistry.getInstance();
		// A bundle counts as a tool only through its table's tool entries; the plain bundle has no
		// table, so it is neither enabled nor named.
		assertTrue(registry.isEnabled(tool));
		assertEquals("Start Tool", registry.getBundleName("start.tool"));
		assertFalse(registry.isEnabled(plain));
		assertNull(registry.getBundleName("plain.bundle"));
		// Starting the framework with the hook creates a logs folder in the configuration area.
		assertTrue(new File(configuration, "logs").isDirectory());
	}
	
	@Test
	public void toolLogEntriesReachTheLogFile() throws Exception {
		start("log");
		BundleContext toolContext = tool("log.tool", "Log Tool").getBundleContext();
		LogService log = (LogService) toolContext.getService(toolContext
				.getServiceReference(LogService.class.getName()));
		log.log(LogService.LOG_INFO, "ServiceEvent REGISTERED");
		log.log(LogService.LOG_ERROR, "tool failed", new IllegalStateException("broken"));
		
		// Polls for up to ten seconds, because the entry may reach the file after log returns.
		String text = waitForLog("<message>tool failed</message>");
		// The entry names the tool by its symbolic name and its table name, and LOG_ERROR shows as
		// the level SEVERE.
		assertTrue(text.contains("<tool-symbolicName>log.tool</tool-symbolicName>\n"
				+ "  <tool-name>Log Tool</tool-name>\n  <level>SEVERE</level>"));
		assertTrue(text.contains("<exception>java.lang.IllegalStateException: broken"));
		// The INFO entry is expected to stay out of the file.
		assertFalse(text.contains("ServiceEvent REGISTERED"));
		
		// the log file and its lock file
		assertEquals(2, LogFiles.getLogDirectory().list().length);
		// listLogFiles leaves out the lock file, so only one of the two directory entries comes
		// back.
		List<File> files = LogFiles.listLogFiles();
		assertEquals(1, files.size());
		assertTrue(files.get(0).getName().startsWith("acme_0.log"));
		assertFalse(files.get(0).getName().endsWith(".lck"));
	}
	
	@Test
	public void checkBuildIdsDisablesUnlicensedTools() throws Exception {
		File configuration = start("enforce");
		// The platform bundle is installed before the tools, so its own table is there when the
		// checks run.
		platform();
		final List<String> disabled = Collections.synchronizedList(new ArrayList<String>());
		// Disabling shows up as a framework event whose throwable's message is the tool name. The
		// listener has to be added before the checks run, or those events are missed.
		context.addFrameworkListener(new FrameworkListener() {
			public void frameworkEvent(FrameworkEvent event) {
				if (event.getType() == LicenseChecker.DISABLE_TOOL_EVENT_CODE) {
					disabled.add(event.getThrowable().getMessage());
				}
			}
		});
		// The first four tools carry licence or registration entries the checker rejects,
		// free.tool has none, and exempt.tool has the same licence text as expired.tool but names
		// a feature the test expects to count as the platform's.
		tool("expired.tool", "Expired Tool", build("expired"), licence(CURRENT_TIME + ":1000"));
		tool("used.tool", "Used Tool", build("used"), licence(REMAINING_TIME + ":0"));
		tool("permanent.tool", "Permanent Tool", build("permanent"), licence(PERMANENT),
				INFO, UNVERIFIED_INFO);
		tool("registered.tool", "Registered Tool", build("registered"), INFO, UNVERIFIED_INFO);
		tool("free.tool", "Free Tool", build("free"));
		tool("exempt.tool", "Exempt Tool", build("exempt"), licence(CURRENT_TIME + ":1000"),
				FEATURE, "com.obvelin.huawei.platform.ui");
		// Keyed by the build id and build version from build("registered"), joined with the
		// separator, so the checker finds a registration record for that tool.
		writeRegistry(configuration, "registered" + SEPARATOR + "1.0", "1" + SEPARATOR + "nocode");
		
		LicenseChecker.checkBuildIds();
		
		List<String> expected = Arrays.asList("Expired Tool", "Used Tool", "Permanent Tool",
				"Registered Tool");
		// Waits up to ten seconds for the four events, since they may arrive after checkBuildIds
		// returns.
		long end = System.currentTimeMillis() + 10000;
		while (disabled.size() < expected.size() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		// Comparing sets ignores the order of the events; the size check then rules out any tool
		// being disabled twice.
		assertEquals(new HashSet<String>(expected), new HashSet<String>(disabled));
		assertEquals(expected.size(), disabled.size());
		// Each disabled tool also leaves a "name : Auto disabled" line in the logs of the
		// configuration area.
		String text = logText(new File(configuration, "logs"));
		for (String name : expected) {
			assertTrue(name, text.contains(name + " : Auto disabled"));
		}
		assertFalse(text.contains("Free Tool : Auto disabled"));
		assertFalse(text.contains("Exempt Tool : Auto disabled"));
	}
	
	@Test
	public void unverifiedRegistrationIsNotStored() throws Exception {
		File configuration = start("register");
		platform();
		tool("claimed.tool", "Claimed Tool", build("claimed"), INFO, UNVERIFIED_INFO);
		writeRegistry(configuration, "claimed" + SEPARATOR + "1.0", "1" + SEPARATOR + "nocode");
		
		LicenseChecker.checkRegistrations();
		
		// The unverified info must not create a settings entry under the build id and version key.
		assertNull(SettingsStore.getSettings().get("claimed" + SEPARATOR + "1.0"));
	}
	
	@Test
	public void usageIsCountedAcrossRuns() throws Exception {
		File configuration = start("usage");
		platform();
		// The usage limit is 1. The start in this first run brings the count to 1 and passes, and
		// the restart in the second run brings it to 2, over the limit.
		tool("usage.tool", "Usage Tool", build("usage"), licence(USAGE_LIMIT + ":1"));
		LicenseChecker.checkBuildIds();
		// Sleeping for more than a second makes the session end add at least one whole second,
		// since elapsed milliseconds are divided by 1000.
		Thread.sleep(1100);
		// Shutdown ends the open session and saves the settings before the log is read.
		EclipseStarter.shutdown();
		assertFalse(logText(new File(configuration, "logs")).contains("Usage Tool : Auto disabled"));
		
		// The same configuration folder brings the installed tool back, and it starts again as a
		// second use.
		start("usage");
		LicenseChecker.checkBuildIds();
		EclipseStarter.shutdown();
		assertTrue(logText(new File(configuration, "logs")).contains("Usage Tool : Auto disabled"));
		
		Properties saved = new Properties();
		FileInputStream in = new FileInputStream(new File(configuration, CONFIG_FILE));
		saved.load(in);
		in.close();
		// Keys join symbolic name, bundle version and field with the separator. The version is the
		// manifest's 1.0.0, not the build version 1.0.
		String key = "usage.tool" + SEPARATOR + "1.0.0" + SEPARATOR;
		assertEquals("2", saved.getProperty(key + USAGE_LIMIT));
		// A start time of 0 shows that no session is left open after shutdown.
		assertEquals("0", saved.getProperty(key + START_TIME));
		assertTrue(Long.parseLong(saved.getProperty(key + REMAINING_TIME)) >= 1);
	}
	
	private File start(String name) throws Exception {
		// Each test gets its own configuration area named after it. Reusing a name, as the usage
		// test does, brings back the installed bundles and the saved files.
		File configuration = new File(folder.getRoot(), name);
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("osgi.configuration.area", configuration.getAbsolutePath());
		EclipseStarter.setInitialProperties(properties);
		// The returned context is kept for install and for adding listeners.
		context = EclipseStarter.startup(new String[0], null);
		return configuration;
	}
	
	private Bundle platform() throws Exception {
		return install("com.obvelin.huawei.platform.rcp", PLATFORM_FLAG, ENABLED, TOOL_NAME,
				"Platform", FEATURE, "com.obvelin.huawei.platform.core", PLUGINS,
				"com.obvelin.huawei.platform.rcp");
	}
	
	/**
	 * Installs and starts a single-plugin tool with the given extra entries.
	 */
	private Bundle tool(String symbolicName, String name, String... entries) throws Exception {
		// LinkedHashMap keeps the order of entries. An extra entry may overwrite the default
		// feature in its first place, as exempt.tool does, while group, name and plugins are put
		// last so they override any extras.
		Map<String, String> table = new LinkedHashMap<String, String>();
		table.put(FEATURE, symbolicName + ".feature");
		List<String> items = new ArrayList<String>();
		for (String entry : entries) {
			// Each extra string holds name and value lines separated by line breaks, so one string
			// can give several pairs. The items must come out even, or get(i + 1) throws.
			items.addAll(Arrays.asList(entry.split("\n")));
		}
		for (int i = 0; i < items.size(); i += 2) {
			table.put(items.get(i), items.get(i + 1));
		}
		table.put(FEATURE_GROUP, ENABLED);
		table.put(TOOL_NAME, name);
		table.put(PLUGINS, symbolicName);
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> entry : table.entrySet()) {
			pairs.add(entry.getKey());
			pairs.add(entry.getValue());
		}
		return install(symbolicName, pairs.toArray(new String[0]));
	}
	
	private static String build(String id) {
		// Gives two pairs: the build id and a build version of 1.0.
		return BUILD_ID + "\n" + id + "\n" + BUILD_VERSION + "\n1.0";
	}
	
	/**
	 * @return the license and time entries for the given license text
	 */
	private static String licence(String text) {
		// The time value does double duty. It is written as the time entry, and together with the
		// key prefix it forms the RC4 key for the licence text, which is then written as lowercase
		// hex.
		String time = "7";
		byte[] bytes = new Rc4Cipher(TIME_KEY_PREFIX + time).process(text);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			hex.append(String.format("%02x", b));
		}
		return LICENSE + "\n" + hex + "\n" + TIME + "\n" + time;
	}
	
	/**
	 * Installs and starts a bundle; its property table holds the given
	 * names and values in turn.
	 */
	private Bundle install(String symbolicName, String... table) throws Exception {
		// Writes a minimal OSGi manifest with version 1.0.0. A bundle given no pairs gets no table
		// entry in its jar.
		File jar = folder.newFile(symbolicName + ".jar");
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		attributes.putValue("Bundle-ManifestVersion", "2");
		attributes.putValue("Bundle-SymbolicName", symbolicName);
		attributes.putValue("Bundle-Version", "1.0.0");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
		if (table.length > 0) {
			out.putNextEntry(new ZipEntry(TABLE_PATH));
			// Each pair at i and i+1 becomes two lines whose keys share slot number i, so the
			// slots go 0, 2, 4 and on. The lines are encoded as ISO-8859-1.
			for (int i = 0; i < table.length; i += 2) {
				out.write((SLOT_PREFIX + i + NAME_SUFFIX + "=" + table[i] + "\n" + SLOT_PREFIX
						+ i + VALUE_SUFFIX + "=" + table[i + 1] + "\n").getBytes("ISO-8859-1"));
			}
		}
		out.close();
		// The bundle is installed from the jar's file URI and started at once, so a tool bundle is
		// started before the test goes on.
		Bundle bundle = context.installBundle(jar.toURI().toString());
		bundle.start();
		return bundle;
	}
	
	private static void writeRegistry(File configuration, String key, String value)
			throws Exception {
		// Overwrites the registry file with a single entry.
		FileWriter out = new FileWriter(new File(configuration, REGISTRY_FILE));
		out.write(key + "=" + value + "\n");
		out.close();
	}
	
	private static String waitForLog(String text) throws Exception {
		// Polls every 50 ms for up to ten seconds, and the final assertion reports the whole log
		// text on failure.
		long end = System.currentTimeMillis() + 10000;
		String log = logText(LogFiles.getLogDirectory());
		while (!log.contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			log = logText(LogFiles.getLogDirectory());
		}
		assertTrue(log, log.contains(text));
		return log;
	}
	
	private static String logText(File logDirectory) throws Exception {
		StringBuilder text = new StringBuilder();
		// Reads every file in the folder, the lock file included, as UTF-8 and joins them in
		// listFiles order, which is not fixed.
		for (File file : logDirectory.listFiles()) {
			text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		}
		return text.toString();
	}
}
