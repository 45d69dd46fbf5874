// Stands in for the Titanium SDK class org.appcelerator.kroll.common.TiMessenger: posts work to the main
// thread. With no separate JavaScript thread, the runtime thread is the main thread.
package org.appcelerator.kroll.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TiMessenger {
	private static final TiMessenger mainMessenger = new TiMessenger();
	private static Handler mainHandler;

	public static TiMessenger getMainMessenger() {
		return mainMessenger;
	}

	public Looper getLooper() {
		return Looper.getMainLooper();
	}

	private static synchronized Handler main() {
		if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	public static void postOnMain(Runnable runnable) {
		main().post(runnable);
	}

	public static void postDelayedOnMain(Runnable runnable, long delayMs) {
		main().postDelayed(runnable, delayMs);
	}

	public static void postOnRuntime(Runnable runnable) {
		postOnMain(runnable);
	}

	public static void postDelayedOnRuntime(Runnable runnable, long delayMs) {
		postDelayedOnMain(runnable, delayMs);
	}

	public static Object sendBlockingMainMessage(Message message) {
		return sendBlockingMainMessage(message, null);
	}

	/**
	 * Puts arg in an AsyncResult in message.obj, has the message's handler run it on the main thread and
	 * returns what the handler passes to setResult.
	 */
	public static Object sendBlockingMainMessage(Message message, Object arg) {
		AsyncResult result = new AsyncResult(arg);
		message.obj = result;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			message.getTarget().dispatchMessage(message);
		} else {
			message.sendToTarget();
		}
		return result.getResult();
	}
}
