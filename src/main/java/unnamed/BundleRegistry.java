package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.DisabledInfo;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.osgi.service.urlconversion.URLConverter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Caches, per bundle symbolic name, whether the bundle's properties table marks it enabled, along
 * with the names, features, plug-in lists and build keys read from those tables. The most recently
 * constructed instance is the one getInstance returns.
 */
public class BundleRegistry {
	
	/**
	 * Separators used to separate plugin identifiers.
	 */
	
	private static final String pluginSeparator;
	
	private static String nameKey;
	private static String enabledValue;
	private static String featureKey;
	
	private static String buildIdKey;
	private static String featureGroupKey;
	private static String buildVersionKey;
	private static String buildSeparator;
	
	private static String platformBundleName;
	private static String pluginsKey;
	private static String platformFlagKey;
	private static String propertiesPath;
	
	static {
		pluginSeparator = StringDecoder.decode("59");
		nameKey = StringDecoder.decode("2147852068157609045349");
		enabledValue = StringDecoder.decode("1953658213");
		featureKey = StringDecoder.decode("36034978083524681544326541925");
		buildIdKey = StringDecoder.decode("7094692702250232164");
		featureGroupKey = StringDecoder.decode("79617225355116");
		buildVersionKey = StringDecoder.decode("1816241331776060286322");
		buildSeparator = StringDecoder.decode("16448");
		platformBundleName = "com.obvelin.huawei.platform.rcp";
		pluginsKey = StringDecoder.decode("36034978083527504076355497587");
		platformFlagKey = StringDecoder.decode("341953090008327039971949");
		propertiesPath = StringDecoder.decode("401213019706758367787217716188376678");
	}
	
	private Map<String, Boolean> bundleStates = new HashMap<String, Boolean>();
	private Set<String> bundleNames = new HashSet<String>();
	
	private BundleContext context;
	
	private Map<String, String> bundleToName = new HashMap<String, String>();
	private Map<String, String> nameFeatureMap = new HashMap<String, String>();
	
	private Map<String, String> pluginsByName = new HashMap<String, String>();
	private Map<String, Map<String, String>> propertiesById = new HashMap<String, Map<String, String>>();
	
	private Set<String> buildKeys = new HashSet<String>();
	
	private PackageAdmin packageAdmin;
	private PlatformAdmin platformAdmin;
	
	private static BundleRegistry instance;
	private Bundle platformBundle;
	
	private List<String> platformPlugins = new ArrayList<String>();
	
	public BundleRegistry(PackageAdmin packageAdmin,
			PlatformAdmin platformAdmin, BundleContext context) {
		super();
		this.context = context;
		this.packageAdmin = packageAdmin;
		this.platformAdmin = platformAdmin;
		// The instance is published before loading so that code reached during loading can already
		// find it, such as readTable logging a failure through PlatformLogger.logError.
		instance = this;
		loadAllBundles();
	}
	
	public static BundleRegistry getInstance() {
		return instance;
	}
	
	public Bundle findBundle(String symbolicName) {
		if (packageAdmin == null) {
			return null;
		}
		Bundle[] bundles = packageAdmin.getBundles(symbolicName, null);
		if (bundles == null) {
			return null;
		}
		for (int i = 0; i < bundles.length; i++) {
			// Return the first bundle that is not installed or
			// uninstalled
			if ((bundles[i].getState() & (Bundle.INSTALLED | Bundle.UNINSTALLED)) == 0) {
				return bundles[i];
			}
		}
		return null;
	}
	
	public Bundle[] getBundles() {
		return context.getBundles();
	}
	
	public void loadAllBundles() {
		Bundle[] bundles = context.getBundles();
		for (Bundle bundle : bundles) {
			loadBundle(bundle);
		}
	}
	
	public void disableBundle(Bundle bundle) {
		PlatformAdmin pa = getPlatformAdmin();
		State state = pa.getState(false);
		BundleDescription plugin = state.getBundle(bundle.getBundleId());
		DisabledInfo info = new DisabledInfo(bundle.getSymbolicName(),
				"Disabled via PDE", plugin);
		pa.addDisabledInfo(info);
	}
	
	/**
	 * Helper method to open an entry stream in a given bundle.
	 * 
	 * @param bundle
	 * @param path
	 * @return the stream or null on any error
	 */
	
	public InputStream openEntryStream(Bundle bundle, String path) {
		
		// getEntry may return null for an absent path. The resulting exception inside the try
		// makes the method return null.
		URL url = bundle.getEntry(path);
		
		try {
			// The URL is resolved first and then turned into a file: URL before the stream is
			// opened.
			url = resolveURL(url);
			url = toFileUrl(url);
			return url.openStream();
		} catch (Exception e) {
		}
		return null;
	}
	
	public void loadBundle(Bundle bundle) {
		String id = bundle.getSymbolicName();
		
		// Each symbolic name is read only once. A later bundle with the same name is skipped,
		// whether the first one was enabled or not.
		if (bundleStates.containsKey(id)) {
			return;
		}
		
		// Any exception thrown in this block ends with the bundle recorded as disabled below. Map
		// entries already put before the exception stay in place.
		try {
			InputStream in = openEntryStream(bundle, propertiesPath);
			Map<String, String> table = PropertyTableIo.readTable(in);
			
			// A bundle is enabled when its table gives the enabled value for the feature-group key
			// and its id is not a platform feature, or when it gives the enabled value for the
			// platform flag key.
			if ((enabledValue.equals(table.get(featureGroupKey)) && !FeatureFilter
					.isPlatformFeature(id))
					|| enabledValue.equals(table.get(platformFlagKey))) {
				bundleStates.put(id, Boolean.TRUE);
				
				String name = table.get(nameKey);
				bundleToName.put(id, name);
				this.bundleNames.add(name);
				
				String feature = table.get(featureKey);
				// Both directions go into one map, so getFeature answers name to feature as well
				// as feature to name.
				nameFeatureMap.put(name, feature);
				nameFeatureMap.put(feature, name);
				
				String plugins = table.get(pluginsKey);
				// Every listed plug-in id maps to this bundle's name, so getBundleName resolves
				// plug-ins as well as the declaring bundle.
				for (String pluginId : plugins.split(pluginSeparator)) {
					bundleToName.put(pluginId, name);
				}
				pluginsByName.put(name, plugins);
				pluginsByName.put(feature, plugins);
				
				// Only the bundle with the fixed platform symbolic name and the platform flag
				// becomes the platform bundle. Its plug-in list drives isPlatformPlugin and
				// therefore the log filter.
				if (enabledValue.equals(table.get(platformFlagKey))
						&& id.equals(platformBundleName)) {
					this.platformBundle = bundle;
					String[] split = plugins.split(pluginSeparator);
					// When the split yields no elements, the previous list is kept.
					if (split.length > 0) {
						platformPlugins = Arrays.asList(split);
					}
				}
				
				propertiesById.put(id, table);
				
				String buildId = table.get(buildIdKey);
				String buildVersion = table.get(buildVersionKey);
				if (buildId != null) {
					// For example, build id "b1" and version "2" give "b1" + separator + "2". A
					// missing version appears as the text "null".
					String buildKey = buildId + buildSeparator + buildVersion;
					
					// The same table is then reachable through getProperties both by symbolic name
					// and by build key.
					buildKeys.add(buildKey);
					// Also register the properties under the build key.
					propertiesById.put(buildKey, table);
				}
				return;
			}
		} catch (Exception e) {
		}
		
		// Reached when the table does not mark the bundle enabled or any step above failed.
		// Recording FALSE stops later calls from reading the entry again.
		bundleStates.put(bundle.getSymbolicName(), Boolean.FALSE);
	}
	
	/**
	 * @return the buildIds
	 */
	
	public Set<String> getBuildKeys() {
		return buildKeys;
	}
	
	/**
	 * @return the properties stored for the given bundle id or build key
	 */
	
	public Map<String, String> getProperties(String bundleId) {
		return propertiesById.get(bundleId);
	}
	
	/**
	 * @return the context
	 */
	
	public BundleContext getContext() {
		return context;
	}
	
	/**
	 * @return the platformAdmin
	 */
	
	public PlatformAdmin getPlatformAdmin() {
		return platformAdmin;
	}
	
	/**
	 * Reports whether the given bundle is enabled, loading it first if it has
	 * not been loaded yet.
	 * 
	 * @param bundle
	 * @return boolean
	 */
	
	public boolean isEnabled(Bundle bundle) {
		Boolean res = bundleStates.get(bundle.getSymbolicName());
		if (res == null) {
			loadBundle(bundle);
		}
		res = bundleStates.get(bundle.getSymbolicName());
		return res == null ? false : res.booleanValue();
	}
	
	/**
	 * @param id
	 * @return whether the bundle with the given symbolic name is enabled
	 */
	
	public boolean isEnabledById(String id) {
		Boolean res = bundleStates.get(id);
		if (res == null) {
			return isEnabled(findBundle(id));
		}
		return res.booleanValue();
	}
	
	/**
	 * @return the feature for the given name, or the name for the given feature
	 */
	
	public String getFeature(String id) {
		return nameFeatureMap.get(id);
	}
	
	/**
	 * @param id
	 * @return an array of plug-ins
	 */
	
	public String[] getPlugins(String id) {
		String plugins = pluginsByName.get(id);
		return plugins.split(pluginSeparator);
	}
	
	public boolean isPlatformPlugin(Bundle bundle) {
		return platformPlugins.contains(bundle.getSymbolicName());
	}
	
	/**
	 * @return the bundleNames
	 */
	
	public Set<String> getBundleNames() {
		return bundleNames;
	}
	
	/**
	 * Holds one open tracker per URL protocol. Each is created on first use and kept until
	 * closeTrackers.
	 */
	private Map converterTrackers = new HashMap();
	
	/**
	 * If a protocol handler for the given URL is registered as an OSGi service,
	 * this method returns it. Otherwise, null is returned.
	 */
	
	public URLConverter getURLConverter(URL url) {
		String protocol = url.getProtocol();
		ServiceTracker tracker;
		// Lookup and creation happen under one lock, so concurrent callers for the same protocol
		// share a single tracker.
		synchronized (converterTrackers) {
			tracker = (ServiceTracker) converterTrackers.get(protocol);
			if (tracker == null) {
				String serviceName = URLConverter.class.getName();
				Filter filter = null;
				String filterPrefix = "(&(objectClass=";
				String filterPostfix = "))";
				try {
					// For protocol "bundleentry" the filter is
					// "(&(objectClass=org.eclipse.osgi.service.urlconversion.URLConverter)(protocol=bundleentry))".
					filter = getContext().createFilter(
							filterPrefix + serviceName + ")(" + "protocol="
									+ protocol + filterPostfix);
				} catch (InvalidSyntaxException e) {
					return null;
				}
				tracker = new ServiceTracker(getContext(), filter, null);
				tracker.open();
				converterTrackers.put(protocol, tracker);
			}
			// Null while no matching converter is registered. Callers then use the URL unchanged.
			return (URLConverter) tracker.getService();
		}
	}
	
	/**
	 * If an applicable protocol handler for the given URL is installed and
	 * registered as an OSGi service, this method uses it to resolve the given
	 * URL and returns the resolved URL. Otherwise, the given URL is passed
	 * through as-is.
	 */
	
	public URL resolveURL(URL url) throws IOException {
		URLConverter converter = getURLConverter(url);
		return converter == null ? url : converter.resolve(url);
	}
	
	/**
	 * If an applicable protocol handler for the given URL is installed and
	 * registered as an OSGi service, this method uses it to resolve the given
	 * URL and return a 'file:' URL. Otherwise, the given URL is passed through
	 * as-is.
	 */
	
	public URL toFileUrl(URL url) throws IOException {
		URLConverter converter = getURLConverter(url);
		return converter == null ? url : converter.toFileURL(url);
	}
	
	public void shutdown() {
		closeTrackers();
	}
	
	public void closeTrackers() {
		synchronized (converterTrackers) {
			if (!converterTrackers.isEmpty()) {
				Iterator iter = converterTrackers.keySet().iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					ServiceTracker tracker = (ServiceTracker) converterTrackers
							.get(key);
					tracker.close();
				}
				// A fresh map means the next lookup opens new trackers instead of reusing closed
				// ones.
				converterTrackers = new HashMap();
			}
		}
	}
	
	/**
	 * Converts a bundleID to a bundleName
	 * 
	 * @param bundleId
	 * @return String bundleName
	 */
	
	public String getBundleName(String bundleId) {
		return bundleToName.get(bundleId);
	}
	
	public Bundle getPlatformBundle() {
		return platformBundle;
	}
}
