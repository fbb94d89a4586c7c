/*
 * String constants naming log record fields; the log formatter writes the keys from record onward
 * as XML element names, one element per field.
 */
package unnamed;

/**
 * Keys used for log records.
 */

public class LogKeys {
	
	/** Tool symbolicName. */
	
	public static final String toolSymbolicName = "tool.symbolicname";
	/** log level. */
	
	public static final String logLevel = "log.level";
	/** start time. */
	
	public static final String startTime = "starttime";
	/** end time. */
	
	public static final String endTime = "endtime";
	
	/**
	 * Enclosing element of each formatted record; the keys after it name its child elements, and
	 * exception is written only when the record carries a throwable.
	 */
	public static final String record = "record";
	public static final String toolSymbolicNameAlt = "tool-symbolicName";
	public static final String toolName = "tool-name";
	public static final String level = "level";
	public static final String millis = "millis";
	public static final String date = "date";
	public static final String message = "message";
	public static final String exception = "exception";
	
}
