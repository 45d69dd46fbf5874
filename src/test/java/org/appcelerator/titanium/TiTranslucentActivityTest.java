package org.appcelerator.titanium;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.TypedArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TiTranslucentActivityTest {
    @Test
    public void opensTranslucentAndASecondWithinTwoSecondsFinishesTheFirst() {
        ActivityController<TiTranslucentActivity> first = Robolectric.buildActivity(TiTranslucentActivity.class).setup();
        TypedArray theme = first.get().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        assertTrue(theme.getBoolean(0, false));
        assertFalse(first.get().isFinishing());

        ActivityController<TiTranslucentActivity> second = Robolectric.buildActivity(TiTranslucentActivity.class).setup();
        assertTrue(first.get().isFinishing());
        assertFalse(second.get().isFinishing());
        first.pause().stop().destroy();
        assertFalse(second.get().isFinishing());

        // once the tracked one is gone, the next opens alone even within 2 s
        second.pause().stop().destroy();
        ActivityController<TiTranslucentActivity> third = Robolectric.buildActivity(TiTranslucentActivity.class).setup();
        assertFalse(third.get().isFinishing());
        third.pause().stop().destroy();
    }
}
