/*
 * Keeps four static executors: download and tiny pools sized by initDownloadThreadPool, a
 * five-thread file-delete pool, and a bounded nine-thread customized pool. addTask needs
 * initDownloadThreadPool to have run first, because it never creates its pool. The other add
 * methods create their pool on first use under the class lock, then submit the task outside the
 * lock.
 */
package com.zalmevik.hitv.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadThreadPool {
	private static ExecutorService downloadThreadPool;
	private static ExecutorService tinyDownloadThreadPool;
	private static ExecutorService fileDeleteThreadPool;
	private static ThreadPoolExecutor customizedThreadPool;

	public static void addCustomizedTask(Runnable task) {
		synchronized (DownloadThreadPool.class) {
			if (customizedThreadPool == null) {
				customizedThreadPool = createCustomizedThreadPool();
			}
		}
		customizedThreadPool.execute(task);
	}

	public static void addFileDeleteTask(Runnable deleteRun) {
		synchronized (DownloadThreadPool.class) {
			if (fileDeleteThreadPool == null) {
				fileDeleteThreadPool = Executors.newFixedThreadPool(5);
			}
		}
		fileDeleteThreadPool.execute(deleteRun);
	}

	/**
	 * Throws NullPointerException if initDownloadThreadPool has not been called.
	 */
	public static void addTask(Runnable task) {
		downloadThreadPool.execute(task);
	}

	public static void addTinyTask(Runnable task) {
		synchronized (DownloadThreadPool.class) {
			if (tinyDownloadThreadPool == null) {
				tinyDownloadThreadPool = Executors.newFixedThreadPool(5);
			}
		}
		tinyDownloadThreadPool.execute(task);
	}

	public static void clearCustomizedThreadPoolQueue() {
		if (customizedThreadPool != null) {
			// Removes only queued tasks that have not started; running tasks carry on.
			customizedThreadPool.getQueue().clear();
		}
	}

	private static ThreadPoolExecutor createCustomizedThreadPool() {
		int NUMBER_OF_CORES_SPECIAL = 9;
		int CORE_POOL_SIZE = NUMBER_OF_CORES_SPECIAL;
		int MAX_POOL_SIZE = NUMBER_OF_CORES_SPECIAL;
		int KEEP_ALIVE = 0;

		// The queue holds 200 tasks; once all nine threads are busy and the queue is full,
		// CallerRunsPolicy runs the task on the submitting thread, so addCustomizedTask can block
		// its caller.
		BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(200);
		return new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
		        taskQueue, new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/**
	 * Each call replaces the references to all three pools, including tiny or customized pools
	 * created earlier on first use.
	 */
	public static void initDownloadThreadPool(int downloadThreadPoolSize, int tinyThreadPoolSize) {
		downloadThreadPool = Executors.newFixedThreadPool(downloadThreadPoolSize);
		tinyDownloadThreadPool = Executors.newFixedThreadPool(tinyThreadPoolSize);
		customizedThreadPool = createCustomizedThreadPool();
	}
}
