package unnamed;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.equinox.log.internal.ExtendedLogEntryImpl;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;

/**
 * Forwards OSGi log entries of platform bundles to a rotating log file.
 */

public class PlatformLogger implements LogListener {
	
	/**
	 * Shared by all instances. Every constructor call adds another file handler, and each record
	 * goes to all of them.
	 */
	static Logger logger = Logger.getLogger(PlatformLogger.class.getName());
	
	/**
	 * Carries the OSGi entry to LogFormatter.format, which runs inside logger.log on the same
	 * thread. It is set and cleared only while the logger lock is held.
	 */
	private static LogEntry currentEntry = null;
	// Messages matching this pattern are not logged.
	
	private static String ignorePatternText = "BundleEvent.*|Access is denied|ServiceEvent.*";
	/**
	 * Used with matches(), so the whole message must match. "BundleEvent STARTED" is ignored, but
	 * "x BundleEvent" is not.
	 */
	private static Pattern ignorePattern = Pattern.compile(ignorePatternText,
			Pattern.CASE_INSENSITIVE);
	
	/**
	 * Constructor for PlatformLogger. Adds a file handler writing into the
	 * given directory to the logger.
	 * 
	 * @param logDir
	 *            the directory of the log files.
	 */
	
	public PlatformLogger(File logDir) {
		try {
			// %u is a unique number used to avoid file conflicts. Each file holds up to 10 MiB
			// (10,485,760 bytes), and 100 files rotate, about 1000 MiB in total. Append mode keeps
			// existing content.
			FileHandler fileHandler = new FileHandler(
					logDir.getAbsolutePath() + File.separator + "acme_%u.log",
					10 * 1024 * 1024, 100, true);
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new LogFormatter(this));
			logger.addHandler(fileHandler);
		} catch (Exception e) {
			// Do nothing
		}
	}
	
	public void logged(LogEntry osgiLogEntry) {
		synchronized (logger) {
			// Bundles in the platform plug-in list are always forwarded. Others are forwarded only
			// when the registry marks them enabled, which may read their table on first sight.
			if (!BundleRegistry.getInstance().isPlatformPlugin(osgiLogEntry.getBundle())) {
				if (!BundleRegistry.getInstance().isEnabled(osgiLogEntry.getBundle())) {
					return;
				}
			}
			if (isIgnored(osgiLogEntry.getMessage())) {
				return;
			}
			currentEntry = osgiLogEntry;
			Level javaUtilLogLevel = Level.INFO;
			switch (osgiLogEntry.getLevel()) {
			case LogService.LOG_ERROR:
				javaUtilLogLevel = Level.SEVERE;
				break;
			case LogService.LOG_WARNING:
				javaUtilLogLevel = Level.WARNING;
				break;
			case LogService.LOG_INFO:
				javaUtilLogLevel = Level.INFO;
				break;
			case LogService.LOG_DEBUG:
				// Debug maps to INFO rather than a finer level, so it stays at or above the
				// logger's inherited INFO threshold under the default configuration. Unknown
				// levels stay INFO.
				javaUtilLogLevel = Level.INFO;
				break;
			default:
				break;
			}
			if (osgiLogEntry.getException() != null) {
				logger.log(javaUtilLogLevel, osgiLogEntry.getMessage(), osgiLogEntry.getException());
			} else {
				logger.log(javaUtilLogLevel, osgiLogEntry.getMessage());
			}
			currentEntry = null;
		}
	}
	
	public void flush() {
	}
	
	private String stackTraceOf(Throwable t) {
		if (t == null)
			return null;
		
		StringWriter s = new StringWriter();
		PrintWriter out = new PrintWriter(s);
		t.printStackTrace(out);
		
		// The unwrapped cause is printed again under its own heading after the full trace.
		Throwable nested = rootCauseOf(t);
		if (nested != null) {
			out.println("Root exception:");
			nested.printStackTrace(out);
		}
		
		return s.toString();
	}
	
	/**
	 * Returns the underlying throwable for any exception that might have been
	 * caught while the bundle was loading or executing.
	 */
	
	private Throwable rootCauseOf(Throwable t) {
		Throwable nested = null;
		if (t instanceof BundleException) {
			nested = ((BundleException) t).getNestedException();
		}
		if (t instanceof InvocationTargetException) {
			nested = ((InvocationTargetException) t)
					.getTargetException();
		}
		
		// Follows chains of either wrapper type. It stops at a cause that is neither type, or
		// keeps the last non-null cause when a wrapper holds none.
		if (nested instanceof InvocationTargetException
				|| nested instanceof BundleException) {
			Throwable doubleNested = rootCauseOf(nested);
			if (doubleNested != null) {
				nested = doubleNested;
			}
		}
		
		return nested;
	}
	
	public LogEntry getCurrentEntry() {
		return currentEntry;
	}
	
	/**
	 * Logs an error message with an exception.
	 * 
	 * @param message
	 *            - the message to log
	 * @param e
	 *            - the exception related to the message
	 */
	
	public static void logError(String message, Exception e) {
		// Don't log the message if it's null or ignored.
		Bundle bundle = BundleRegistry.getInstance().getPlatformBundle();
		// The platform bundle is null until its table has been read, so messages logged before
		// that are dropped.
		if (bundle == null || isIgnored(message)) {
			return;
		}
		synchronized (logger) {
			currentEntry = new ExtendedLogEntryImpl(bundle, null, null,
					LogService.LOG_ERROR, message, e);
			logger.log(Level.SEVERE, message, e);
			currentEntry = null;
		}
	}
	
	/**
	 * Logs an informational message.
	 * 
	 * @param message
	 */
	
	public static void logInfo(String message) {
		// Don't log the message if it's null or ignored.
		if (message == null) {
			return;
		}
		Bundle bundle = BundleRegistry.getInstance().getPlatformBundle();
		if (bundle == null || isIgnored(message)) {
			return;
		}
		synchronized (logger) {
			// The formatter takes only the bundle from this entry and the level from the record,
			// so the file shows INFO.
			currentEntry = new ExtendedLogEntryImpl(bundle, null, null,
					LogService.LOG_ERROR, message, null);
			logger.log(Level.INFO, message);
			currentEntry = null;
		}
	}
	
	private static boolean isIgnored(String log) {
		if (log == null) {
			return true;
		}
		// Compiled in the static initializer; this recompiles only if the field has become null.
		if (ignorePattern == null) {
			ignorePattern = Pattern.compile(ignorePatternText,
					Pattern.CASE_INSENSITIVE);
		}
		Matcher matcher = ignorePattern.matcher(log);
		if (matcher.matches()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes each log record as an XML element, with the tool of the OSGi
	 * entry being written.
	 */
	
	static class LogFormatter extends Formatter {
		
		private final PlatformLogger owner;
		
		LogFormatter(PlatformLogger owner) {
			this.owner = owner;
		}
		
		public String format(LogRecord record) {
			LogEntry entry = owner.getCurrentEntry();
			String symbolicName = null;
			// The entry is null for records that other code logs through this logger, and the tool
			// elements are then left empty.
			if (entry != null && entry.getBundle() != null) {
				symbolicName = entry.getBundle().getSymbolicName();
			}
			StringBuilder out = new StringBuilder();
			out.append('<').append(LogKeys.record).append(">\n");
			element(out, LogKeys.toolSymbolicNameAlt, symbolicName);
			element(out, LogKeys.toolName, symbolicName == null ? null
					: BundleRegistry.getInstance().getBundleName(symbolicName));
			element(out, LogKeys.level, record.getLevel().getName());
			element(out, LogKeys.millis, String.valueOf(record.getMillis()));
			element(out, LogKeys.date, new Date(record.getMillis()).toString());
			element(out, LogKeys.message, record.getMessage());
			if (record.getThrown() != null) {
				element(out, LogKeys.exception, owner.stackTraceOf(record.getThrown()));
			}
			out.append("</").append(LogKeys.record).append(">\n");
			return out.toString();
		}
		
		private static void element(StringBuilder out, String name, String text) {
			out.append("  <").append(name).append('>');
			if (text != null) {
				// "&" is replaced first so the ampersands of later entities are not escaped again.
				// For example, "a<b" becomes "a&lt;b".
				out.append(text.replace("&", "&amp;").replace("<", "&lt;")
						.replace(">", "&gt;"));
			}
			out.append("</").append(name).append(">\n");
		}
	}
}
