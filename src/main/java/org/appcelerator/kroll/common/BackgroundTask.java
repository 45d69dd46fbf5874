package org.appcelerator.kroll.common;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.titanium.TiApplication;

public abstract class BackgroundTask<Params, Progress, Result> {
	public enum STATUS {PENDING, RUNNING, FINISHED}

	/**
	 * Every instance's background work runs on this one shared pool; idle threads are released
	 * after a timeout.
	 */
	private static final Executor	_sharedExecutor = Executors.newCachedThreadPool();
	private final Handler 			_handler  = new Handler(Looper.getMainLooper());

	private final AtomicBoolean		_cancelled = new AtomicBoolean();
	private STATUS					_status = STATUS.PENDING;

	public final STATUS getStatus() {
		return _status;
	}

	// should be called once
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		return executeOnExecutor(_sharedExecutor, params);
	}

	public final BackgroundTask<Params, Progress, Result> executeOnExecutor(final Executor executor, final Params... params) {
		// A task runs at most once. A second call throws whether the first is still running or
		// finished.
		if (_status == STATUS.RUNNING) throw new IllegalStateException("Cannot execute task: the task is already running.");
		if (_status == STATUS.FINISHED) throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
		_status = STATUS.RUNNING;

		// When called on the main thread, onPreExecute runs before this method returns.
		runOnMainThread(() -> {
			if (isCancelled()) {
				onCancelledProtected(null);
				return;
			}

			// onPreExecute, executed in the main thread
			onPreExecuteProtected();
			if (isCancelled()) {
				onCancelledProtected(null);
				return;
			}

			// run the work in the background thread
			try {
				// After an OutOfMemoryError the work is resubmitted once following a GC hint. A
				// second error propagates.
				executeWithParams(params);
			} catch (OutOfMemoryError e) {
				KrollRuntime.suggestGC();
				System.gc();
				executeWithParams(params);
			}
		});

		return this;
	}

	private void executeWithParams(final Params... params) {
		_sharedExecutor.execute(() -> {
			if (isCancelled()) {
				_handler.post(() -> onCancelledProtected(null));
				return;
			}

			final Result result = doInBackgroundProtected(params);

			// the work is done => FINISHED
			_status = STATUS.FINISHED;

			// post the result on the main thread
			_handler.post(() -> {
				// handle cancelled
				if (isCancelled()) {
					onCancelledProtected(result);
				}

				// onPostExecute, result comes from the background
				else {
					onPostExecuteProtected(result);
				}

				_status = STATUS.FINISHED;
			});
		});
	}

	/**
	 * Convenience method for executing some code on a background thread -- when
	 * it's only needed to execute an independent piece of code.
	 */
	public static void exec(final Runnable runnable) {
		_sharedExecutor.execute(runnable);
	}

	/*
	 * Callbacks
	 */

	/**
	 * Runs on the UI thread before the background task has started executing.
	 */
	protected void onPreExecute() {

	}

	protected abstract Result doInBackground(final Params... params);

	/**
	 * Runs on the UI thread after the background task has completed executing.
	 * The result parameter is the value returned by doInBackground().
	 *
	 * @param result the result of the operation computed by doInBackground().
	 */
	protected void onPostExecute(Result result) { }

	/**
	 * By default it calls onCancelled() without the result.
	 */
	protected void onCancelled(Result result) {
		onCancelled();
	}

	protected void onCancelled() {

	}

	/*
	 * Protected callbacks (for retry with gc)
	 */

	private void onPreExecuteProtected() {
		// On OutOfMemoryError the callback runs a second time, so it must tolerate being re-run
		// after partial work.
		try {
			onPreExecute();
		} catch (OutOfMemoryError e) {
			TiApplication.freeMemory(false);
			onPreExecute();
		}
	}

	private Result doInBackgroundProtected(final Params... params) {
		try {
			return doInBackground(params);
		} catch (OutOfMemoryError e) {
			TiApplication.freeMemory(false);
			return doInBackground(params);
		}
	}

	private void onPostExecuteProtected(final Result result) {
		try {
			onPostExecute(result);
		} catch (OutOfMemoryError e) {
			TiApplication.freeMemory(false);
			onPostExecute(result);
		}
	}

	private void onCancelledProtected(final Result result) {
		try {
			onCancelled(result);
		} catch (OutOfMemoryError e) {
			TiApplication.freeMemory(false);
			onCancelled(result);
		}
	}

	public static boolean isMainThread() {
		// Looper.isCurrentThread exists only from API 23.
		return (
			Build.VERSION.SDK_INT >= 23?
				Looper.getMainLooper().isCurrentThread()
			:
				Looper.myLooper() == Looper.getMainLooper()
		);
	}

	public void runOnMainThread(final Runnable runnable) {
		if (isMainThread()) {
			runnable.run();
		} else {
			_handler.post(runnable::run);
		}
	}

	// compatible with AsyncTask isCancelled() and cancel()

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// Only the first call can return true. Cancelling never stops doInBackground once it has
		// started; it only skips the later steps.
		if (_cancelled.getAndSet(true)) {
			return false;
		}

		// mayInterruptIfRunning is not handled

		return _status != STATUS.RUNNING;
	}

	public final boolean isCancelled() {
		return _cancelled.get();
	}
}
