package org.appcelerator.titanium;

import android.os.Bundle;

import java.lang.ref.WeakReference;

import org.appcelerator.kroll.common.Log;

/**
 * Remembers the most recently created instance in static fields, so a re-creation within 2 seconds
 * of the last create or resume can be detected and one of the two instances finished.
 */
public class TiTranslucentActivity extends TiActivity {
    private static WeakReference<TiTranslucentActivity> _s_prevActivity = null;
    private static long _s_prevStartTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // This code checks, if the activity is destroyed and recreated frequently
        // (a second creation within 2 seconds of the previous one)
        final String TAG = "[HOP][JDT]";

        long currentTimeMs = java.lang.System.currentTimeMillis();
        // _s_prevStartTime is 0 whenever _s_prevActivity is null, so on a first create the
        // difference is large and get() is never called on a null reference.
        if (currentTimeMs - _s_prevStartTime < 2000) // 2 second
        {
            TiTranslucentActivity tiPrevActivity = _s_prevActivity.get();

            if (tiPrevActivity == null)
            {
                // This is the second call of this method within 2 sec and previous activity is gone already
                // So we can kill second activity at once
                Log.e(TAG, "TiTranslucentActivity: onCreate called second time - no previous activity so kill this activity, id: " + TiTranslucentActivity.this.hashCode());
                // super.onCreate must still run before finish(); Android throws if an activity
                // returns from onCreate without calling it.
                super.onCreate(savedInstanceState);
                finish();
                return;
            }
            else
            {
                // This is the second call of this method within 2 sec. So we kill previous activity
                // Note: Activity will be not killed immediately
                Log.e(TAG, "TiTranslucentActivity: onCreate called second time - kill previous activity: " + tiPrevActivity.hashCode() + ", id: " + TiTranslucentActivity.this.hashCode());
                if (!tiPrevActivity.isFinishing())
                    tiPrevActivity.finish();
            }
        }

        Log.d(TAG, "TiTranslucentActivity: onCreate, id: " + TiTranslucentActivity.this.hashCode());

        // Weak reference, so the static field does not keep a destroyed activity in memory.
        _s_prevActivity = new WeakReference<TiTranslucentActivity>(this);
        _s_prevStartTime = java.lang.System.currentTimeMillis();

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        final String TAG = "[HOP][JDT]";

        Log.d(TAG, "TiTranslucentActivity: onResume, id: " + TiTranslucentActivity.this.hashCode());

        // Refresh the start time only for the most recently created activity
        if (_s_prevActivity != null && this.equals(_s_prevActivity.get()))
            _s_prevStartTime = java.lang.System.currentTimeMillis();

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        final String TAG = "[HOP][JDT]";

        Log.d(TAG, "TiTranslucentActivity: onDestroy, id: " + TiTranslucentActivity.this.hashCode());

        // Only the tracked instance resets the state; destroying an older instance, such as one
        // finished above, leaves the newer one tracked.
        if (_s_prevActivity != null && this.equals(_s_prevActivity.get()))
        {
            _s_prevActivity = null;
            _s_prevStartTime = 0;
        }

        super.onDestroy();
    }
}
