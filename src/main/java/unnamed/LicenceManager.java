package unnamed;

import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Keeps the usage statistics of the tools in the user settings: how many
 * times each tool bundle has started, when its running session started, and
 * the seconds used in the sessions that ended. The license checks read them
 * back.
 */

public class LicenceManager implements SynchronousBundleListener {
	
	private static String registryKeySeparator = StringDecoder.decode("16448");
	private static String usageLimitType = StringDecoder.decode("27988572849333618");
	private static String startTimeField = StringDecoder.decode("495873782388");
	private static String remainingTimeType = StringDecoder.decode("28548185394803557");
	
	private BundleContext context;
	private PlatformAdmin platformAdmin;
	
	public LicenceManager(BundleContext context, PlatformAdmin platformAdmin) {
		this.context = context;
		this.platformAdmin = platformAdmin;
	}
	
	/**
	 * Starts counting the tools' usage.
	 */
	
	public void start() {
		// The user settings are fetched before the listener goes in, ahead of any event.
		SettingsStore.getUserSettings();
		context.addBundleListener(this);
	}
	
	/**
	 * Runs in step with the bundle's state change. STARTED adds one to the start count and stamps
	 * the session start, and STOPPED closes the session.
	 */
	public void bundleChanged(BundleEvent event) {
		Bundle bundle = event.getBundle();
		if (!isTool(bundle)) {
			return;
		}
		if (event.getType() == BundleEvent.STARTED) {
			setField(bundle, usageLimitType, getField(bundle, usageLimitType) + 1);
			setField(bundle, startTimeField, LicenceBootstrap.currentTime());
		} else if (event.getType() == BundleEvent.STOPPED) {
			endSession(bundle);
		}
	}
	
	/**
	 * Ends the sessions of the tools still running and saves the user
	 * settings.
	 */
	
	public void stopping() {
		// Must run while the tools are still ACTIVE, so that open sessions are added before the
		// settings are flushed.
		for (Bundle bundle : context.getBundles()) {
			if (bundle.getState() == Bundle.ACTIVE && isTool(bundle)) {
				endSession(bundle);
			}
		}
		SettingsStore.flushUserSettings();
	}
	
	/**
	 * Stops counting and writes the plain copy of the user settings.
	 */
	
	public void stop() {
		// Removed first, so no later bundle event changes the fields while they are written.
		context.removeBundleListener(this);
		SettingsStore.saveConfiguration();
	}
	
	private void endSession(Bundle bundle) {
		long start = getField(bundle, startTimeField);
		// A start time of zero marks no open session, so a stop without a start, or a second stop,
		// adds nothing.
		if (start != 0) {
			// Whole seconds only: a session of 1999 ms adds 1.
			long seconds = (LicenceBootstrap.currentTime() - start) / 1000;
			setField(bundle, remainingTimeType, getField(bundle, remainingTimeType) + seconds);
			setField(bundle, startTimeField, 0);
		}
	}
	
	private boolean isTool(Bundle bundle) {
		BundleRegistry registry = BundleRegistry.getInstance();
		registry.isEnabled(bundle);
		return registry.getBundleName(bundle.getSymbolicName()) != null;
	}
	
	/**
	 * Example: "usage.tool", version 1.0.0 and a field give name, separator, "1.0.0", separator,
	 * field. Another bundle version gets keys of its own.
	 */
	private String fieldKey(Bundle bundle, String field) {
		return bundle.getSymbolicName() + registryKeySeparator
				+ bundle.getVersion() + registryKeySeparator + field;
	}
	
	private long getField(Bundle bundle, String field) {
		return SettingsStore.getLong(fieldKey(bundle, field));
	}
	
	private void setField(Bundle bundle, String field, long value) {
		SettingsStore.setSetting(fieldKey(bundle, field), String.valueOf(value));
	}
}
