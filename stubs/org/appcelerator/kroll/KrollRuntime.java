// Stands in for the Titanium SDK class org.appcelerator.kroll.KrollRuntime. No JavaScript engine runs:
// init() only records the runtime that the application hands in.
package org.appcelerator.kroll;

import android.content.Context;
import android.os.Process;

public abstract class KrollRuntime {
	public enum Priority { TASK_HI }

	private static KrollRuntime instance;

	/** Starts the runtime of this process: modules register their infos afresh. */
	public static void init(Context context, KrollRuntime runtime) {
		instance = runtime;
		KrollModule.clearCustomModuleInfos();
	}

	public static boolean isInitialized() {
		return instance != null;
	}

	/** Sets the calling thread's priority for the given task priority. */
	public static void setPriority(Priority priority) {
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
	}

	/** Without a JavaScript heap there is nothing to collect beyond what the caller's System.gc() does. */
	public static void suggestGC() {
	}
}
