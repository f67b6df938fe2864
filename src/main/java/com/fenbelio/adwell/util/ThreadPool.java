/*
 * Runs AsyncTasks on a shared, bounded pool instead of the platform default executor, on API 11
 * and above. Older versions fall back to AsyncTask.execute. tryExecute wraps execute and turns a
 * rejection into a warning log and a false return.
 */
package com.fenbelio.adwell.util;

import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPool
{
	/*
	 * Maximum number of queued tasks that we're
	 * willing to buffer before rejecting new ones.
	 */
	private static final int MAXIMUM_QUEUE_SIZE = 128;
	/**
	 * Under ThreadPoolExecutor rules, 5 core threads run first and further tasks queue. Threads
	 * beyond 5, up to 10, are made only when the 128-slot queue is full. Past that, submission
	 * throws RejectedExecutionException. Idle non-core threads exit after KEEP_ALIVE seconds.
	 */
	private static final int MAXIMUM_POOL_SIZE = 10;
	private static final int CORE_POOL_SIZE = 5;
	private static final int KEEP_ALIVE = 1;
	
	private static final String LOG_TAG = "ThreadPool";
	
	private static final ThreadFactory sThreadFactory =
			new ThreadFactory()
	{
		private final AtomicInteger mCount = new AtomicInteger(1);
		
		public Thread newThread(Runnable r)
		{
			// Threads are numbered from 1 across the whole process, because the counter is static.
			return new Thread(r, "Fenbelio TP#" + mCount.getAndIncrement());
		}
	};
	
	private static final BlockingQueue<Runnable> sPoolWorkQueue =
			new LinkedBlockingQueue<Runnable>(MAXIMUM_QUEUE_SIZE);
	
	private static final Executor MY_THREAD_POOL_EXECUTOR =
			new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
					TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

	public static <T> void execute(AsyncTask task, T... params)
	{
		/*
		 * AsyncTask.executeOnExecutor is available
		 * in Android 3.0 (API 11) and above
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			task.executeOnExecutor(MY_THREAD_POOL_EXECUTOR, params);
		}
		else
		{
			task.execute(params);		
		}
	}
	
	/**
	 * Returns true when the task is handed off and false when the pool and queue are full.
	 */
	public static <T> boolean tryExecute(AsyncTask task, T... params)
	{
		boolean queued = true;
		try
		{
			execute(task, params);
		}
		catch (RejectedExecutionException e)
		{
			Log.w(LOG_TAG, "Thread pool full.  Rejecting task.");
			queued = false;
		}
		return queued;
	}

}
