/*
 * Checks tool licenses and plugin integrity, and disables the plugins of any tool whose check
 * fails. startMonitoring schedules three background jobs. One re-reads the registry file in the
 * configuration location whenever its modification time changes and stores newly verified
 * registrations through SettingsStore. Another runs checkBuildLicense over each build key from
 * BundleRegistry, and a one-shot job runs verifyBundles. License data is decrypted with Rc4Cipher
 * or CipherUtil and its fields are compared with the build id and version, while registry and
 * settings entries are keyed by tool and version joined with registryKeySeparator.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.osgi.framework.internal.core.BundleContextImpl;
import org.eclipse.osgi.framework.internal.core.Framework;
import org.eclipse.osgi.service.datalocation.Location;
import org.osgi.framework.Bundle;

public class LicenseChecker {

    /**
     * Each constant below is computed once, at class initialization, by StringDecoder.decode; the
     * methods use them as property keys, separators, license type tags or entry paths.
     */
    private static String usageLimitType = StringDecoder.decode("27988572849333618");

    private static String firstPlatformBundle = StringDecoder.decode("44975845576599891314511085142816151461019359216123777208932144120131455251045");

    private static String versionProp = StringDecoder.decode("1816241331776060286322");

    private static String classFileSuffix = StringDecoder.decode("51004554965875");

    private static String registryFileName = StringDecoder.decode("2147852068452889159015");

    private static String infoProp = StringDecoder.decode("1768842863");

    private static String registryKeySeparator = StringDecoder.decode("16448");

    private static String buildIdProp = StringDecoder.decode("7094692702250232164");

    private static String activatorHeader = StringDecoder.decode("88338785475672371835552635359350517618");

    private static String timeProp = StringDecoder.decode("464957780934671400004965");

    private static String remainingTimeType = StringDecoder.decode("28548185394803557");

    private static String toolNameProp = StringDecoder.decode("2147852068157609045349");

    private static String digestAlgorithm = StringDecoder.decode("1397244209");

    private static String pluginsProp = StringDecoder.decode("36034978083527504076355497587");

    private static String signaturePath = StringDecoder.decode("401213019706758367787217716188376678");

    private static String permanentType = StringDecoder.decode("2166225907184315950436");

    private static String thirdPlatformBundle = StringDecoder.decode("175686896783593325447308926339125591644606871937983504722391187969264477040");

    private static String startTimeField = StringDecoder.decode("495873782388");

    private static String passSalt = StringDecoder.decode("1718773093");

    private static String currentTimeType = StringDecoder.decode("111567956439653");

    private static String fieldSeparator = StringDecoder.decode("35");

    private static String licenseProp = StringDecoder.decode("7811884079824597093");

    private static String timeKeyPrefix = StringDecoder.decode("6875986606611457401");

    private static String secondPlatformBundle = StringDecoder.decode("686276940560911427528550493512209342361745593507748065321840578004940137");

    /**
     * A tool with exactly this name gets no DISABLE_TOOL_EVENT_CODE event from disablePlugins,
     * only the log line.
     */
    private static String platformToolName = "Platform";

    /**
     * Event codes passed to Framework.publishFrameworkEvent: this one for a listed platform
     * bundle, the next one for the tool as a whole.
     */
    public static final int DISABLE_EVENT_CODE = -1;
    public static final int DISABLE_TOOL_EVENT_CODE = -10;

    /**
     * Registers the tools listed in the registry file that are not yet in the settings.
     */
    static void checkRegistrations() {
        // Registry keys split into tool and version and values into registration time and code;
        // index 1 is read without a length check, so an entry lacking the separator throws, and
        // the catch logs it and ends the whole pass.
        try {
            Properties p = loadRegistry();
            Set<Object> keys = p.keySet();
            for (Object o : keys) {
                String key = (String) o;
                String value = p.getProperty(key);
                String[] v = key.split(registryKeySeparator);
                String tool = v[0];
                String version = v[1];
                v = value.split(registryKeySeparator);
                String regTime = v[0];
                String regCode = v[1];
                if (isNotRegistered(tool, version)) {
                    registerLicense(tool, version, regTime, regCode);
                }
            }
        } catch (Exception e) {
            PlatformLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * Store registration info in the settings.
     */
    private static void registerLicense(String tool, String version, String regTime, String regCode) {
        // The encrypted info is taken from the bundle properties for the tool+version key, not
        // from the registry file; verifyRegistration decrypts it with the registration code and
        // yields null on any failed check, in which case nothing is stored.
        BundleRegistry manager = BundleRegistry.getInstance();
        Map<String, String> p = manager.getProperties(tool + registryKeySeparator + version);
        String info = p.get(infoProp);
        String[] code = verifyRegistration(tool, version, info, regCode);
        if (code == null) return;

        // The fourth decrypted field must have the form name=value; for "a=b" the stored setting
        // is regCode, info, a and b joined by registryKeySeparator.
        String[] condition = code[3].split("=");
        Properties props = SettingsStore.getSettings();
        props.put(tool + registryKeySeparator + version, regCode + registryKeySeparator + info
                + registryKeySeparator + condition[0] + registryKeySeparator + condition[1]);
        SettingsStore.saveSettings(props);
    }


    public static void startMonitoring() {
        TaskScheduler runner = TaskScheduler.getInstance();
        runner.schedulePeriodic(new Runnable() {
            // Starts at 0, and File.lastModified returns 0 for a missing file, so
            // checkRegistrations runs on the first tick only if the registry file exists, then
            // again after each change to it.
            long lastModified;

            @Override
            public void run() {
                Location location = LocationManager.getConfigurationLocation();
                File regFile = new File(location.getURL().getFile(), registryFileName);
                long last = regFile.lastModified();
                if (last != lastModified) {
                    lastModified = last;
                    checkRegistrations();
                }
            }
        }, 60 * 1000, 5 * 1000);

        runner.schedulePeriodic(new Runnable() {
            @Override
            public void run() {
                checkBuildIds();
            }
        }, 0, 20 * 1000);

        runner.scheduleOnce(new Runnable() {
            @Override
            public void run() {
                verifyBundles();
            }
        }, 10 * 1000);
    }

    /**
     * Verify the integrity of installed tool plugins
     */
    protected static void verifyBundles() {
        // For each bundle declaring the activator header, the class name becomes an entry path,
        // e.g. a.b.C becomes a/b/C followed by classFileSuffix.
        BundleRegistry manager = BundleRegistry.getInstance();
        Bundle[] bundles = manager.getBundles();
        for (Bundle b : bundles) {
            String activator = (String) b.getHeaders().get(activatorHeader);
            if (activator != null) {
                String c = activator.replace('.', '/') + classFileSuffix;
                InputStream stream = manager.openEntryStream(b, c);
                // A bundle whose activator entry cannot be opened ends the whole method, so
                // bundles after it in the array are not checked in this run.
                if (stream == null)
                    return;
                byte[] content = readClassContent(stream);
                // readClassContent yields null for entries beginning with the standard class-file
                // header, so those bundles are left as they are; other content must pass
                // verifySignature, and a bundle without the signature entry is disabled.
                if (content != null) {
                    stream = manager.openEntryStream(b, signaturePath);
                    if (stream != null) {
                        if (!verifySignature(content, stream))
                            manager.disableBundle(b);
                    } else {
                        // signature file not found
                        manager.disableBundle(b);
                    }
                }
            }
        }
    }

    private static boolean verifySignature(byte[] content, InputStream stream) {
        try {
            // The digest of the signature entry becomes the Rc4Cipher key, and the content passes
            // when its decrypted first four bytes are 0xCAFEBABE; any exception counts as a failed
            // check.
            MessageDigest sha1 = MessageDigest.getInstance(digestAlgorithm);
            byte[] hash = computeDigest(sha1, stream);
            Rc4Cipher ownRc4 = new Rc4Cipher(hash);
            byte[] buf = ownRc4.process(content);
            if ((buf[0] & 0xFF) == 0xCA && (buf[1] & 0xFF) == 0xFE
                    && (buf[2] & 0xFF) == 0xBA && (buf[3] & 0xFF) == 0xBE)
                return true;
            else return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] computeDigest(MessageDigest algorithm, InputStream fis)
            throws Exception {
        try {
            BufferedInputStream bis = new BufferedInputStream(fis);
            // Every byte read through the DigestInputStream updates algorithm, so draining the
            // stream one byte at a time digests the whole entry.
            DigestInputStream dis = new DigestInputStream(bis, algorithm);
            // read the file and update digest
            while (dis.read() != -1) ;
            // digest() also resets the MessageDigest, so the same instance can be reused
            // afterwards; on an exception the method prints it and returns null.
            byte[] hash = algorithm.digest();
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        return null;
    }

    /**
     * Close failures are swallowed so that cleanup in finally blocks never replaces the method's
     * result.
     */
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * The first read must fill all four header bytes; a shorter first read falls through and
     * returns null.
     */
    private static byte[] readClassContent(InputStream stream) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
            byte[] buf = new byte[4];
            int read = stream.read(buf);
            if (read == buf.length) {
                if ((buf[0] & 0xFF) == 0xCA && (buf[1] & 0xFF) == 0xFE
                        && (buf[2] & 0xFF) == 0xBA && (buf[3] & 0xFF) == 0xBE) {
                    return null;
                } else {
                    // The four header bytes are written first so that the returned array holds the
                    // whole entry; the loop then copies 1024-byte chunks until read returns 0 or
                    // -1.
                    out.write(buf);
                    buf = new byte[1024];
                    while (read > 0) {
                        read = stream.read(buf);
                        if (read > 0)
                            out.write(buf, 0, read);
                    }
                    return out.toByteArray();
                }
            }
        } catch (Exception ex) {
            return null;
        } finally {
            // The stream is closed on every path, including the early null returns.
            closeQuietly(stream);
        }
        return null;
    }

    private static boolean isNotRegistered(String tool, String version) {
        Properties p = SettingsStore.getSettings();
        if (p.contains(tool + registryKeySeparator + version)) {
            return false;
        }
        return true;
    }


    /**
     * The registry file is loaded once per pass and shared by all build keys, and checkBuild
     * passes containsEqual as false, so a count or time exactly at its limit does not disable a
     * tool here.
     */
    static void checkBuildIds() {

        Properties registry = loadRegistry();
        BundleRegistry manager = BundleRegistry.getInstance();
        Set<String> buildIds = manager.getBuildKeys();
        for (String i : buildIds) {
            checkBuild(registry, manager, i);
        }

    }

    /**
     * Exceptions are logged per build key, so one bad key does not stop the others in
     * checkBuildIds.
     */
    public static void checkBuild(Properties registry, BundleRegistry manager, String i) {
        try {
            checkBuildLicense(registry, manager, i, false);
        } catch (Exception e) {
            PlatformLogger.logError(e.getMessage(), e);
        }
    }

    public static void checkBuildLicense(Properties registry, BundleRegistry manager, String i, boolean containsEqual) {
        Map<String, String> props = manager.getProperties(i);
        if (props != null) {
            String buildId = props.get(buildIdProp);
            String ver = props.get(versionProp);
            String info = props.get(infoProp);
            String toolName = props.get(toolNameProp);
            // decryptLicense yields an empty string when the license or time property is missing
            // or decryption fails.
            String licType = decryptLicense(props);

            // Exempt tools return before any license type is examined, even though decryption has
            // already run.
            if (LicenseExemption.isExempt(props)) {
                // tool exempted from license checking
                return;
            }

            // The permanent type is matched ignoring case here, but validateLicense requires an
            // exact match of the decrypted fourth field.
            if (permanentType.equalsIgnoreCase(licType)) {
                if (!validateLicense(buildId, ver, info)) {
                    disablePlugins(props.get(pluginsProp), toolName);
                }
            } else {
                // A non-permanent tool is checked against a registration line in the registry for
                // buildId+version; with none and an empty license type, nothing is disabled.
                String value = registry.getProperty(buildId + registryKeySeparator + ver);
                if (value == null) {
                    if (licType.length() > 0)
                        enforceLimit(licType, props.get(pluginsProp), toolName, containsEqual);
                } else {
                    String[] v = value.split(registryKeySeparator);
                    String regTime = v[0];
                    String regCode = v[1];
                    // regTime is not used on this path; only the registration code decides whether
                    // the stored info decrypts and matches.
                    if (verifyRegistration(buildId, ver, info, regCode) == null)
                        disablePlugins(props.get(pluginsProp), toolName);
                }
            }
        }
    }

    /**
     * licType has the form condition:limit, e.g. type tag, colon, then 100; the part after the
     * colon is parsed as a long, or as a float for the remaining-time case.
     */
    private static void enforceLimit(String licType, String plugins, String toolName, boolean containsEqual) {
        String[] v = licType.split(":");
        String cond = v[0];
        String limit = v[1];
        // With limit 1000 and a current time of 1000, plugins are disabled only when containsEqual
        // is true; at 1001 they are disabled in both cases.
        if (cond.equals(currentTimeType)) {
            if (LicenceBootstrap.currentTime() > Long.parseLong(limit)) {
                disablePlugins(plugins, toolName);
            } else {
                if (LicenceBootstrap.currentTime() == (Long.parseLong(limit)) && containsEqual) {
                    disablePlugins(plugins, toolName);
                }
            }
        } else if (cond.equals(usageLimitType)) {
            // Usage is the largest count stored for any listed plugin, so one plugin over the
            // limit disables the tool.
            long c1 = maxFieldValue(plugins, usageLimitType);
            if (c1 > Long.parseLong(limit)) {
                disablePlugins(plugins, toolName);
            } else {
                if (c1 == (Long.parseLong(limit)) && containsEqual) {
                    disablePlugins(plugins, toolName);
                }
            }
        } else if (cond.equals(remainingTimeType)) {
            // Elapsed seconds since the largest stored start value are subtracted along with the
            // stored remaining value: limit 3600, stored 600, start 2,000,000 behind the current
            // time gives 2000 seconds and rs 1000, so nothing is disabled.
            long seconds = 0;
            long start = maxFieldValue(plugins, startTimeField);
            if (start != 0) seconds = (LicenceBootstrap.currentTime() - start) / 1000;
            float rs = Float.parseFloat(limit) - maxFieldValue(plugins, remainingTimeType) - seconds;
            if (rs <= 0)
                disablePlugins(plugins, toolName);
        } else
            disablePlugins(plugins, toolName);
    }

    /**
     * Plugins are separated by ';' and looked up by name; missing bundles are skipped, and each
     * setting key is symbolic name, version and field joined by registryKeySeparator.
     */
    static long maxFieldValue(String plugins, String field) {
        BundleRegistry manager = BundleRegistry.getInstance();
        long max = 0L;
        String[] pArray = plugins.split(";");
        for (String p : pArray) {
            Bundle bundle = manager.findBundle(p);
            if (bundle != null) {
                String name = bundle.getSymbolicName();
                String version = bundle.getVersion().toString();
                String key = name + registryKeySeparator + version + registryKeySeparator + field;
                long v = SettingsStore.getLong(key);
                if (v > max) max = v;
            }
        }
        // Returns 0 when no listed bundle is found or no stored value is positive, which
        // enforceLimit treats as no usage and no start time.
        return max;
    }

    /**
     * The license property is hex text, and the Rc4Cipher key is timeKeyPrefix followed by the
     * time property, so both properties are needed.
     */
    static String decryptLicense(Map<String, String> props) {
        String lic = props.get(licenseProp);
        String time = props.get(timeProp);
        try {
            if (lic == null || time == null)
                return "";
            Rc4Cipher r = new Rc4Cipher(new StringBuilder(timeKeyPrefix).append(time).toString());
            byte[] content = r.process(HexCodec.decode(lic));
            String text = new String(content);
            return text;
        } catch (Exception e) {
            PlatformLogger.logError(e.getMessage(), e);
        }

        return "";
    }

    /**
     * The key is derived from the registration code bytes, and the decrypted text is split by
     * fieldSeparator into a tag, id, version and a condition that registerLicense reads.
     */
    private static String[] verifyRegistration(String id, String ver, String info,
                                               String regCode) {
        try {
            byte[] key = CipherUtil.deriveKey(regCode.getBytes());
            byte[] cryptData = HexCodec.decode(info);
            byte[] outputData = CipherUtil.decrypt(cryptData, key);
            String text = new String(outputData);
            String[] v = text.split(fieldSeparator);
            // The first field must parse as hexadecimal to this constant; a parse failure or too
            // few fields throws, which is logged and returns null.
            if (987654321L != Long.parseLong(v[0], 16))
                return null;
            if (!id.equals(v[1]) || !ver.equals(v[2]))
                return null;
            return v;
        } catch (Exception e) {
            PlatformLogger.logError(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Same layout as verifyRegistration, but the key is derived from id, version and passSalt, so
     * no registration code is needed and the fourth field must equal permanentType exactly.
     */
    private static boolean validateLicense(String id, String ver, String info) {
        try {
            String pass = id + fieldSeparator + ver + fieldSeparator + passSalt;
            byte[] key = CipherUtil.deriveKey(pass.getBytes());
            byte[] cryptData = HexCodec.decode(info);
            byte[] content = CipherUtil.decrypt(cryptData, key);
            String text = new String(content);
            String[] v = text.split(fieldSeparator);
            if (987654321L != Long.parseLong(v[0], 16))
                return false;
            if (!id.equals(v[1]) || !ver.equals(v[2]))
                return false;
            if (!permanentType.equals(v[3]))
                return false;
            return true;
        } catch (Exception e) {
            PlatformLogger.logError(e.getMessage(), e);
        }
        return false;
    }

    /**
     * The Framework comes from the first listed bundle with a non-null context, through a cast to
     * BundleContextImpl.
     */
    private static void disablePlugins(String plugins, String toolName) {
        try {
            BundleRegistry manager = BundleRegistry.getInstance();
            String[] pArray = plugins.split(";");
            boolean disabledPlatform = false;
            Framework framework = null;
            Bundle bundle = null;
            for (String p : pArray) {
                bundle = manager.findBundle(p);
                if (framework == null && bundle.getBundleContext() != null) {
                    framework = ((BundleContextImpl) bundle.getBundleContext()).getFramework();
                }
                // Several listed platform bundles still produce at most one DISABLE_EVENT_CODE
                // event per call, carrying the first matching bundle.
                if (p.equals(firstPlatformBundle) || p.equals(secondPlatformBundle) || p.equals(thirdPlatformBundle)) {
                    if (!disabledPlatform) {
                        disabledPlatform = true;
                        framework.publishFrameworkEvent(DISABLE_EVENT_CODE, bundle, null);
                    }
                }
            }

            if (!toolName.equals(platformToolName) && framework != null) {
                // The tool event carries the last bundle from the loop, and the tool name is
                // wrapped in an Exception as the event's throwable.
                framework.publishFrameworkEvent(DISABLE_TOOL_EVENT_CODE, bundle, new Exception(toolName));
            }
            if (toolName != null) {
                PlatformLogger.logInfo(toolName + " : " + "Auto disabled by platform license checking.");
            }
        } catch (Exception e) {
            PlatformLogger.logError(e.getMessage(), e);
        }
    }

    /**
     * Synchronized on the class, so the scheduled jobs never read the file at the same time; a
     * missing registry file is created empty and yields empty Properties.
     */
    public static synchronized Properties loadRegistry() {
        Properties p = new Properties();
        try {
            Location location = LocationManager.getConfigurationLocation();
            File regFile = new File(location.getURL().getFile(), registryFileName);
            if (!regFile.exists()) regFile.createNewFile();
            FileInputStream in = new FileInputStream(regFile);
            p.load(in);
            in.close();
        } catch (IOException e) {
            // On an IOException the properties loaded so far, possibly none, are returned, and
            // callers treat absent entries as unregistered.
            PlatformLogger.logError(e.getMessage(), e);
        }
        return p;
    }
}
