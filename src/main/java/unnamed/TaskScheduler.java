/*
 * Lazily creates one shared scheduler whose single daemon thread runs both one-shot and fixed-rate
 * tasks in turn. Being a daemon, the thread does not keep the JVM alive. All tasks share it, so a
 * slow task delays every other one.
 */
package unnamed;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the platform's background tasks on one daemon thread. Delays and
 * periods are in milliseconds.
 */

public class TaskScheduler {
	
	private static TaskScheduler instance;
	
	private final ScheduledExecutorService executor;
	
	private TaskScheduler() {
		executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, TaskScheduler.class.getName());
				thread.setDaemon(true);
				return thread;
			}
		});
	}
	
	public static synchronized TaskScheduler getInstance() {
		if (instance == null) {
			instance = new TaskScheduler();
		}
		return instance;
	}
	
	public void schedule(Runnable task, long delay) {
		scheduleOnce(task, delay);
	}
	
	public void scheduleOnce(Runnable task, long delay) {
		// The executor keeps a one-shot task's exception in the returned future, so the thread
		// survives and runs later tasks.
		executor.schedule(task, delay, TimeUnit.MILLISECONDS);
	}
	
	public void schedulePeriodic(Runnable task, long delay, long period) {
		// If a run throws, later runs of this task are suppressed. A run that outlasts the period
		// makes the next one start late, never alongside it.
		executor.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
	}
}
