package com.obnora.touchimageview2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;

/** The JavaScript side's function: keeps what each call hands it. */
class JsCallback implements KrollFunction {
    final List<HashMap> calls = new ArrayList<>();

    @Override
    public Object call(KrollObject krollObject, HashMap args) {
        calls.add(args);
        return null;
    }

    @Override
    public void callAsync(KrollObject krollObject, HashMap args) {
        call(krollObject, args);
    }

    /** Runs the main looper until a call came (loads finish on other threads), at most 10 s. */
    HashMap await() throws InterruptedException {
        for (int i = 0; i < 500 && calls.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }
}
