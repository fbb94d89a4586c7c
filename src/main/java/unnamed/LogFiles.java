/*
 * Finds the logs directory under the configuration location, the same path startLogging creates,
 * and lists the log files inside it.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.adaptor.LocationManager;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Utility class for dealing with log files.
 * 
 */
public class LogFiles {

	public static File getLogDirectory() {
		Location configuration = LocationManager.getConfigurationLocation();
		return new File(configuration.getURL().getFile(), "logs");
	}

	public static File getDeleteMarkerFile() {
		File logDirectory = getLogDirectory();
		// The marker's .del suffix keeps it out of listLogFiles.
		return new File(logDirectory, "logs.del");
	}

	public static List<File> listLogFiles() {
		File logDirectory = getLogDirectory();
		File[] listFiles = logDirectory.listFiles(new LogFileFilter());
		// listFiles returns null when the directory is missing or unreadable, so an empty list is
		// returned instead.
		if (listFiles == null)
			return new ArrayList<>();

		// The list is fixed-size and backed by the array.
		return Arrays.asList(listFiles);
	}

	static class LogFileFilter implements FilenameFilter {
		private LogFileFilter() {
		}

		public boolean accept(File dir, String fileName) {
			// Excludes lock and delete-marker files: platform.log passes, while platform.log.lck
			// does not.
			if (fileName.endsWith(".lck") || fileName.endsWith(".del"))
				return false;

			return true;
		}
	}
}
