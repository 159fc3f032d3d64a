package com.quadatro.quickee.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One shared pool for background work. Its threads are daemons, so they don't keep a JVM alive.
 */
public class ConcurrencyManager {

	private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(
			Runtime.getRuntime().availableProcessors(), runnable -> {
				Thread thread = new Thread(runnable, "quickee-worker");
				thread.setDaemon(true);
				return thread;
			});

	private ConcurrencyManager() {}

	public static void execute(Runnable task) {
		POOL.execute(task);
	}

	public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
		return POOL.scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}
}
