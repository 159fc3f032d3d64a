package com.quadatro.quickee.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.enterprise.concurrent.ContextService;
import javax.naming.InitialContext;
import javax.naming.NamingException;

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
		POOL.execute(contextual(task));
	}

	/**
	 * In the host the task runs with the caller's EE context (naming, class loader), so that it can
	 * reach the module's beans and names; elsewhere it runs as it is.
	 */
	private static Runnable contextual(Runnable task) {
		try {
			ContextService contextService = InitialContext.doLookup("java:comp/DefaultContextService");
			return contextService.createContextualProxy(task, Runnable.class);
		} catch (NamingException ex) {
			return task;
		}
	}

	public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable task, long initialDelay, long delay, TimeUnit unit) {
		return POOL.scheduleWithFixedDelay(task, initialDelay, delay, unit);
	}
}
