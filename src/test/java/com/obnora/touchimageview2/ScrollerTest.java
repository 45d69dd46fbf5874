/*
 * Checks ScrollerProxy and its attachment mapping. One test creates a two-page scroller, with an
 * image and a remote PDF, attaches it, and checks the views each page gets and the pageSelected
 * event. The other calls ScrollerView.scrollerItemFromFileAttachment directly to map each
 * attachment dtype to a page type.
 */
package com.obnora.touchimageview2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

import com.obnora.app.R;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollDict;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static HashMap<String, Object> attachment(String dtype, String url) {
        // The name is simply the dtype. The mapping uses dtype and url.
        HashMap<String, Object> item = new HashMap<>();
        item.put("dtype", dtype);
        item.put("url", url);
        item.put("name", dtype);
        return item;
    }

    @Test
    public void scrollerBuildsImageAndWebPagesAndFiresPageSelected() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollerProxy proxy = new ScrollerProxy();
        proxy.setActivity(activity);
        JsFunction selected = new JsFunction();
        proxy.addEventListener("pageSelected", selected);
        KrollDict options = new KrollDict();
        options.put("data", new Object[] {
            attachment("image", TouchImageViewTest.imageUrl(tmp.getRoot(), "png", 16, 16)),
            attachment("document", "https://files.test/report.pdf")});
        proxy.handleCreationDict(options);
        View view = proxy.getOrCreateView().getOuterView();
        activity.setContentView(view);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(view.findViewById(R.id.v_touch) instanceof TouchImageView);
        WebView web = view.findViewById(R.id.v_web);
        // The document page loads through the Google Docs viewer, with the file URL
        // percent-encoded as its url parameter.
        assertEquals("https://docs.google.com/gview?url=https%3A%2F%2Ffiles.test%2Freport.pdf", shadowOf(web).getLastLoadedUrl());

        // Selecting page 1 fires pageSelected with position 1.
        proxy.setCurrent(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, selected.calls.get(0).get("position"));
        assertEquals(1, proxy.getCurrent());
        // Index 5 is past the two pages, so the current page stays 1.
        proxy.setCurrent(5);
        assertEquals(1, proxy.getCurrent());
    }

    @Test
    public void attachmentsGetPagesByType() {
        // Audio maps to the video type, an "other" dtype to none, and a document without a url
        // keeps a null url.
        assertEquals(ScrollerItem.TYPE_VIDEO, ScrollerView.scrollerItemFromFileAttachment(attachment("audio", "a.mp3"), 0).type);
        assertEquals(ScrollerItem.TYPE_NONE, ScrollerView.scrollerItemFromFileAttachment(attachment("other", "a.bin"), 0).type);
        assertNull(ScrollerView.scrollerItemFromFileAttachment(attachment("document", null), 0).url);
        // An unlisted dtype becomes a web page that keeps the url unchanged, and the index
        // argument is copied onto the item.
        ScrollerItem unknown = ScrollerView.scrollerItemFromFileAttachment(attachment("zip", "a.zip"), 3);
        assertEquals(ScrollerItem.TYPE_WEB, unknown.type);
        assertEquals("a.zip", unknown.url);
        assertEquals(3, unknown.index);
        // The same fields wrapped in a KrollDict rather than a plain HashMap yield null.
        assertNull(ScrollerView.scrollerItemFromFileAttachment(new KrollDict(attachment("image", "a.png")), 0));
    }
}
