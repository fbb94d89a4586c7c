package unnamed;

/**
 * The licence clock. Its origin is fixed when the platform starts; from then
 * on it counts by the system's monotonic timer, so it is not moved by changes
 * to the wall clock. Times are in milliseconds since the epoch.
 */

public class LicenceBootstrap {
	
	private static long originMillis;
	private static long originNanos;
	private static boolean started = false;
	
	/**
	 * Fixes the origin of the clock.
	 */
	
	public static synchronized void start() {
		// Both origins are taken together, and calling start again moves the origin.
		originMillis = System.currentTimeMillis();
		originNanos = System.nanoTime();
		started = true;
	}
	
	/**
	 * @return the licence time in milliseconds
	 */
	
	public static synchronized long currentTime() {
		// Before start the wall clock is used, so readings can jump with it.
		if (!started) {
			return System.currentTimeMillis();
		}
		// Example: an origin of 1000000 ms and 2500000000 ns elapsed give 1002500.
		return originMillis + (System.nanoTime() - originNanos) / 1000000L;
	}
}
