package org.appcelerator.kroll;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The tests' JavaScript function: keeps what each call from native code (on any thread) hands it. */
public class JsFunction implements KrollFunction {
	public final List<HashMap> calls = new CopyOnWriteArrayList<>();

	@Override
	public Object call(KrollObject krollObject, HashMap args) {
		calls.add(args);
		return null;
	}

	@Override
	public void callAsync(KrollObject krollObject, HashMap args) {
		calls.add(args);
	}

	/** The latest call, or null. */
	public HashMap last() {
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/** Takes the oldest call from calls, running the main looper until one comes (at most about 10 s). */
	public KrollDict next() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!calls.isEmpty()) {
				shadowOf(Looper.getMainLooper()).idle();
				return new KrollDict(calls.remove(0));
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no callback");
	}

	/** Runs the main looper, 10 ms at a time, until the condition holds (true) or about 6 s passed (false). */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
