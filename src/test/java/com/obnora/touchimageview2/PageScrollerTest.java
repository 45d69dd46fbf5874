/*
 * Checks that a PageScrollerProxy with two TouchImageViewProxy pages attaches the page at the
 * current position, fires pageSelected when the position changes, and keeps its position when
 * asked for a page it does not have.
 */
package com.obnora.touchimageview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageScrollerTest {
    @Test
    public void pageScrollerWithTwoViewsMovesToPositionOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PageScrollerProxy proxy = new PageScrollerProxy();
        proxy.setActivity(activity);
        JsFunction selected = new JsFunction();
        proxy.addEventListener("pageSelected", selected);
        TouchImageViewProxy first = new TouchImageViewProxy();
        TouchImageViewProxy second = new TouchImageViewProxy();
        first.setActivity(activity);
        second.setActivity(activity);
        // Pages are added before the creation dictionary sets the count to 2 and the position to
        // 0.
        proxy.add(0, first);
        proxy.add(1, second);
        KrollDict options = new KrollDict();
        options.put("count", 2);
        options.put("position", 0);
        proxy.handleCreationDict(options);
        activity.setContentView(proxy.getOrCreateView().getOuterView());
        shadowOf(Looper.getMainLooper()).idle();
        // The page at the start position has a parent once the main looper has run.
        assertNotNull(first.peekView().getOuterView().getParent());

        // Moving to position 1 fires pageSelected with 1 and attaches the second page.
        proxy.setPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, proxy.getPosition());
        assertEquals(1, selected.last().get("position"));
        assertNotNull(second.peekView().getOuterView().getParent());

        // With two pages the last index is 1, so asking for 2 leaves the position at 1.
        proxy.setPosition(2);
        assertEquals(1, proxy.getPosition());
    }
}
