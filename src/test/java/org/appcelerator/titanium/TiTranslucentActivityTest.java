/*
 * Checks that TiTranslucentActivity gets a translucent window theme. It also checks that a new
 * instance resumed within two seconds of the previous one finishes that previous one. The test
 * moves Robolectric's clock by hand between launches to place each resume exactly.
 */
package org.appcelerator.titanium;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

// Instrumented, the activity reads Robolectric's clock, which only moves when the test advances it.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.appcelerator.titanium")
public class TiTranslucentActivityTest {
    @Test
    public void opensTranslucentAndASecondWithinTwoSecondsFinishesTheFirst() {
        // Moves the clock an hour ahead, so no earlier resume falls within two seconds of the
        // first launch.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        ActivityController<TiTranslucentActivity> first = Robolectric.buildActivity(TiTranslucentActivity.class).setup();
        TypedArray theme = first.get().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        // The window theme resolves windowIsTranslucent to true.
        assertTrue(theme.getBoolean(0, false));
        assertFalse(first.get().isFinishing());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ActivityController<TiTranslucentActivity> second = Robolectric.buildActivity(TiTranslucentActivity.class).setup();
        // The second launch comes one second after the first, so the first one finishes while the
        // second stays.
        assertTrue(first.get().isFinishing());
        assertFalse(second.get().isFinishing());
        // The first activity is torn down before the clock moves on.
        first.pause().stop().destroy();

        // 2 s after the last resume, the next one leaves it alone
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ActivityController<TiTranslucentActivity> third = Robolectric.buildActivity(TiTranslucentActivity.class).setup();
        assertFalse(second.get().isFinishing());
        // Two seconds after the second resume, the third launch finishes neither activity.
        assertFalse(third.get().isFinishing());
        second.pause().stop().destroy();
        third.pause().stop().destroy();
    }
}
