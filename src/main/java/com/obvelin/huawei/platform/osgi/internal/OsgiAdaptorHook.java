/*
 * Hooks into the Equinox base adaptor to set up file logging and licence checking over the
 * framework lifecycle. The constructor registers this hook, a no-op bundle watcher and a no-op
 * class-loading-stats hook, plus a bundle-file wrapper factory when StopLicenceCheck.openCheck()
 * is true. frameworkStart attaches a log listener, builds the bundle registry and licence manager
 * from the PackageAdmin and PlatformAdmin services, and starts licence monitoring.
 * frameworkStopping and frameworkStop read the fields set in frameworkStart, so they expect a
 * start to have run first.
 */
package com.obvelin.huawei.platform.osgi.internal;

import com.obvelin.huawei.platform.osgi.StopLicenceCheck;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.equinox.log.ExtendedLogReaderService;
import org.eclipse.osgi.baseadaptor.BaseAdaptor;
import org.eclipse.osgi.baseadaptor.HookRegistry;
import org.eclipse.osgi.baseadaptor.hooks.AdaptorHook;
import org.eclipse.osgi.framework.log.FrameworkLog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;

import unnamed.BundleFileWrapperFactory;
import unnamed.LicenceBootstrap;
import unnamed.BundleRegistry;
import unnamed.PlatformLogger;
import unnamed.LicenceManager;
import unnamed.TaskScheduler;
import unnamed.LicenseChecker;
import unnamed.NoOpBundleWatcher;
import unnamed.NoOpClassLoadingStatsHook;

/**
 * <p>
 * An adaptor to install various interceptor services related to the license
 * check.
 * </p>
 * 
 */
public class OsgiAdaptorHook implements AdaptorHook {
	private PlatformLogger logListener;

	private BundleContext bundleContext;

	private BundleRegistry bundleRegistry;

	private LicenceManager licenceManager;

	/**
	 * Set by the constructor and returned by getInstance; it stays null until a hook has been
	 * constructed.
	 */
	static OsgiAdaptorHook instance;

	public OsgiAdaptorHook(HookRegistry hookRegistry) {

		instance = this;
		// Register this adaptor hook
		hookRegistry.addAdaptorHook(this);
		hookRegistry.addWatcher(new NoOpBundleWatcher());
		hookRegistry.addClassLoadingStatsHook(new NoOpClassLoadingStatsHook());

		// Only while the check is open are bundle files routed through BundleFileWrapperFactory,
		// which wraps them so protected entries are decrypted on read.
		if (StopLicenceCheck.openCheck()) {
			// Register the factory to bundle loading
			hookRegistry.addBundleFileWrapperFactoryHook(new BundleFileWrapperFactory());
		}

	}

	public static OsgiAdaptorHook getInstance() {
		return instance;
	}

	public void addProperties(Properties properties) {

	}

	public FrameworkLog createFrameworkLog() {
		return null;
	}

	public void frameworkStart(BundleContext context) throws BundleException {
		startLogging(context);

		ServiceReference serviceReference = context
				.getServiceReference(PackageAdmin.class.getName());
		PackageAdmin admin = (PackageAdmin) context.getService(serviceReference);

		serviceReference = context
				.getServiceReference(PlatformAdmin.class.getName());
		PlatformAdmin platformAdmin = (PlatformAdmin) context
				.getService(serviceReference);

		// getBundleContext returns null until frameworkStart reaches this point.
		bundleContext = context;
		bundleRegistry = new BundleRegistry(admin, platformAdmin, context);

		this.licenceManager = new LicenceManager(context, platformAdmin);

		// A failing licence manager start is logged and swallowed, so framework start goes on.
		if (StopLicenceCheck.openCheck()) {
			try {
				this.licenceManager.start();
			} catch (Exception exception) {
				PlatformLogger.logError(exception.getMessage(), exception);
			}
		}

		if (StopLicenceCheck.openCheck()) {
			Runnable runnable = new Runnable() {
				public void run() {
					LicenseChecker.startMonitoring();
				}
			};

			// Monitoring is handed to TaskScheduler instead of running on the framework start
			// thread, while LicenceBootstrap.start runs at once.
			TaskScheduler.getInstance().schedule(runnable, 30000);

			LicenceBootstrap.start();
		}

	}

	/**
	 * Creates a logs directory under the configuration location and attaches a PlatformLogger to
	 * the extended log reader service. Any exception, such as a missing service or location, is
	 * swallowed and leaves logListener null, which is why frameworkStop checks it before flushing.
	 */
	private void startLogging(BundleContext context) {
		try {
			ServiceReference serviceReference = context
					.getServiceReference(ExtendedLogReaderService.class
							.getName());
			ExtendedLogReaderService logReaderService = (ExtendedLogReaderService) context
					.getService(serviceReference);

			Location configuration = LocationManager
					.getConfigurationLocation();
			File locationArea = new File(configuration.getURL().getFile(),
					"logs");
			// The result of mkdirs is ignored, so a logs directory that already exists does not
			// stop the setup.
			locationArea.mkdirs();
			this.logListener = new PlatformLogger(locationArea);
			logReaderService.addLogListener(logListener);

		} catch (Exception e) {
			// ignore it, logging then stays disabled
		}
	}

	public BundleContext getBundleContext() {
		return bundleContext;
	}

	/**
	 * Flushes logs first, then shuts down the registry and licence manager; both are set only in
	 * frameworkStart, so this needs a prior start.
	 */
	public void frameworkStop(BundleContext context) throws BundleException {
		if (this.logListener != null) {
			this.logListener.flush();
		}
		this.bundleRegistry.shutdown();

		if (StopLicenceCheck.openCheck()) {
			this.licenceManager.stop();
		}

	}

	/**
	 * The framework calls this before frameworkStop, so the licence manager is told it is stopping
	 * before it is stopped.
	 */
	public void frameworkStopping(BundleContext context) {
		if (StopLicenceCheck.openCheck()) {
			this.licenceManager.stopping();
		}
	}

	public void handleRuntimeError(Throwable error) {
	}

	public void initialize(BaseAdaptor adaptor) {
	}

	public URLConnection mapLocationToURLConnection(String path)
			throws IOException {
		return null;
	}
}
