/*
 * Limits how many tasks of one concrete class run at once. start queues each task under its class
 * name in a shared map and executes it at once only when fewer than four entries are queued for
 * that class. When a task ends, execPost removes its entry and executes the first waiting one. Any
 * Throwable from execBackground is logged, kept and rethrown on the main thread after the queue
 * has moved on.
 */
package org.appcelerator.kroll.common;

import java.util.HashMap;
import java.util.LinkedList;

import org.appcelerator.kroll.KrollRuntime;

public abstract class LoggingAsyncTask <Params, Progress, Result>  extends BackgroundTask<Params, Progress, Result> {
	/**
	 * Guarded by locking on itself; each list keeps running and waiting entries in arrival order.
	 */
	private static final HashMap<String, LinkedList<PendingTask>> _pendingTasks = new HashMap<>();
	private static int _sTaskId = 0;

	private Throwable			_ex = null;
	/**
	 * Set in start from the shared counter so execPost can find this task's entry among others of
	 * its class.
	 */
	private int 				_taskId;
	private KrollRuntime.Priority 	_priority = KrollRuntime.Priority.TASK_HI;

	public void setPriority(final KrollRuntime.Priority priority) {
		_priority = priority;
	}

	public BackgroundTask<Params, Progress, Result> start(final Params... params) {
		final String name = getClass().getName();
		PendingTask pendingTask;
		int size;
		synchronized (_pendingTasks) {
			LinkedList<PendingTask> tasks = _pendingTasks.get(name);
			if (tasks == null) {
				tasks = new LinkedList<>();
				_pendingTasks.put(name, tasks);
			}
			size = tasks.size();
			pendingTask = new PendingTask(this, params);
			// at most 4 tasks of the same class run at once, the others wait in the queue
			if (size < 4) {
				pendingTask.running = true;
			}

			_taskId = ++_sTaskId;
			tasks.offer(pendingTask);
		}
		// Runs after the lock is released, so an onPreExecute run inline on the main thread never
		// holds the map's lock.
		if (pendingTask.running) {
			try {
				return execute(params);
			} catch (OutOfMemoryError e) {
				KrollRuntime.suggestGC();
				System.gc();
				// The task cannot be executed a second time, so drop its queue entry and start the next one.
				execPost(null, true);
				throw e;
			}
		}

		// size counts the entries queued before this one, so the warning first fires for the
		// twelfth queued task of a class.
		if (size > 10) {
			Log.w("[HOP][JDT]", "LoggingAsyncTask: task queue is too long for type: " + name + ", length: " + size);
		}
		return this;
	}

	@Override
	protected Result doInBackground(final Params... params) {
		final Result result;

		KrollRuntime.setPriority(_priority);
		try {
			// Catching Throwable lets the task finish with null, so onPostExecute still runs and
			// frees the queue slot.
			result = execBackground(params);
		} catch (Throwable e) {
			Log.e("[HOP][JDT]", "LoggingAsyncTask: unhandled exception in background task: " + e.getMessage(), e);
			_ex = e;
			return null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(final Result result) {
		execPost(result, false);
		// execPost runs first so the next queued task starts even when this one failed.
		if (_ex != null) {
			throw new RuntimeException("Exception in background thread", _ex);
		}
	}

	@Override
	protected void onCancelled(final Result result) {
		execPost(result, true);
		if (_ex != null) {
			throw new RuntimeException("Exception in background thread (cancelled)", _ex);
		}
	}

	private void execPost(final Result result, final boolean isCancelled) {
		final String name = getClass().getName();
		PendingTask nextPendingTask = null;
		synchronized (_pendingTasks) {
			LinkedList<PendingTask> tasks = _pendingTasks.get(name);
			if (tasks == null) {
				if (!isCancelled) {
					Log.e("[HOP][JDT]", "LoggingAsyncTask: post exec - no finished task for class: " + name);
				}
				return;
			}

			PendingTask finishedTask = null;
			// One pass finds this task's entry and the first waiting entry, marking that one
			// running under the lock so no other caller takes it.
			for (final PendingTask pendingTask : tasks) {
				if (_taskId == pendingTask.task._taskId) {
					if (finishedTask != null) {
						Log.e("[HOP][JDT]", "LoggingAsyncTask: already found a matching finished task");
						throw new RuntimeException("Error in pending tasks list: already found a matching finished task");
					}
					finishedTask = pendingTask;
				}
				if (!pendingTask.running && nextPendingTask == null) {
					pendingTask.running = true;
					nextPendingTask = pendingTask;
				}
				if (finishedTask != null && nextPendingTask != null) break;
			}
			if (finishedTask == null) {
				if (!isCancelled) {
					Log.e("[HOP][JDT]", "LoggingAsyncTask: the finished task is not in the queue");
				}
			} else {
				if (!finishedTask.running) {
					Log.e("[HOP][JDT]", "LoggingAsyncTask: current task is not marked as running");
				}
				tasks.remove(finishedTask);
			}
		}
		if (nextPendingTask != null) {
			((LoggingAsyncTask) nextPendingTask.task).execute(nextPendingTask.params);
		}
	}

	private static class PendingTask {
		public PendingTask(final LoggingAsyncTask<?,?,?> task, final Object[] params) {
			this.task = task;
			this.params = params;
			this.running = false;
		}

		public LoggingAsyncTask<?, ?, ?> task;
		public Object[] params;
		public boolean running;
	}

	protected abstract Result execBackground(Params... params);
}
