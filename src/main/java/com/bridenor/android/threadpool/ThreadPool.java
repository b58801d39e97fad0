package com.bridenor.android.threadpool;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * ThreadPool : Create and cancel all the tasks submitted by this object
 * 
 */
public class ThreadPool {
	private String TAG;
	private ExecutorService executorService = null;
	/**
	 * Registry of live pools keyed by a unique creation sequence number; shutdownAll() walks it and
	 * shutdown() removes the entry.
	 */
	private static Hashtable<Long, ThreadPool> list = new Hashtable<Long, ThreadPool>(5);
	private long index = 0;
	private static final AtomicLong nextIndex = new AtomicLong();
	private ArrayList<Future<?>> futureList = null;

	/**
	 * @param maxThreads number of threads in the fixed pool ( Note : Pool
	 *            instances are not shared and used independently)
	 */
	private ThreadPool(int maxThreads) {
		executorService = Executors.newFixedThreadPool(maxThreads);
		futureList = new ArrayList<Future<?>>(30);
		// Each pool gets a distinct key, so no pool replaces another in the registry.
		index = nextIndex.incrementAndGet();
		list.put(index, this);
	}

	/**
	 * 
	 * @param maxThreads
	 *            number of threads in the fixed pool
	 * @return new ThreadPool instance ( Note : Pool instances are not shared and
	 *         used independently)
	 */
	public static ThreadPool getNewIntance(int maxThreads) {
		return new ThreadPool(maxThreads);
	}

	/**
	 * Submit a task to Pool for execution
	 * 
	 * @param run
	 * @return the task's Future, or null if the pool no longer exists.
	 */
	public synchronized Future<?> execute(Runnable run) {
		ExecutorService executor = executorService;
		if (executor != null && !executor.isShutdown()) {
			Future<?> future = executor.submit(run);
			// Every future is kept until cancelTasks() runs, so the list grows with each submit on
			// a long-lived pool.
			futureList.add(future);
			return future;
		}
		return null;
	}

	/**
	 * Cancel the tasks submitted to the pool
	 * 
	 */
	public synchronized void cancelTasks() {
		if (futureList != null) {
			int length = futureList.size();
			for (int i = 0; i < length; i++) {
				// cancel(true) interrupts tasks already running; tasks that finished are
				// unaffected.
				futureList.get(i).cancel(true);
			}
			futureList.clear();
		}
	}

	/**
	 * Shuts down this pool instance and cancels its tasks.
	 */
	public void shutdown() {
		synchronized (this) {
			if (executorService != null) {
				// Stop accepting new work before cancelling so nothing slips in between.
				executorService.shutdown();
			}
		}
		cancelTasks();
		try {
			if (executorService != null) {
				// Waits up to 2 seconds for an orderly stop, then forces it and waits up to 3
				// more, so this can block about 5 seconds.
				if (!executorService.awaitTermination(2, TimeUnit.SECONDS)) {
					executorService.shutdownNow(); // Cancel currently executing tasks
					if (!executorService.awaitTermination(3, TimeUnit.SECONDS))
						System.err.println("Pool did not terminate : " + index);
				}
				// After this, execute() returns null for this instance.
				executorService = null;
			}
		} catch (InterruptedException ie) { // (Re-)Cancel if current thread also interrupted
			if (executorService != null) {
				executorService.shutdownNow();
				executorService = null;
			}
			Thread.currentThread().interrupt();
		}
		if (list.remove(index) != null) {
			list.remove(index);
		}
	}

	/**
	 * Shuts down every pool instance on a background thread.
	 */
	public static void shutdownAll() {
		Runnable mathThread = new Runnable() {
			@Override
			public void run() {
				// copy first: shutdown() removes each pool from the map
				for (ThreadPool pool : new ArrayList<ThreadPool>(list.values())) {
					pool.shutdown();
				}
			}
		};
		// Runs on its own thread because each shutdown() can block for seconds.
		new Thread(mathThread).start();
	}
}
