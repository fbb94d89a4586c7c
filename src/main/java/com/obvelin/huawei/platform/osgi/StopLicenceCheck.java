package com.obvelin.huawei.platform.osgi;

/**
 * Tells whether the platform's licence check runs.
 */
public class StopLicenceCheck {
	
	/**
	 * The licence check stays in force: no property, setting or date turns
	 * it off.
	 * 
	 * @return always <code>true</code>
	 */
	
	public static boolean openCheck() {
		// Constant result; nothing here reads configuration, so callers need no fallback.
		return true;
	}
}
