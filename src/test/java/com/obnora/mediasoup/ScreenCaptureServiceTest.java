/*
 * Robolectric test that starts the screen-capture service once and checks that it goes into the
 * foreground with the call notification. It expects a fixed notification id, a fixed channel, a
 * fixed text and a small icon.
 */
package com.obnora.mediasoup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 30: the screen-capture service runs in the foreground with the call notification. */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureServiceTest {
    @Test
    public void startPostsTheCallNotificationOnTheVideoChatChannel() {
        // create followed by startCommand with flags 0 and start id 1 runs onStartCommand as a
        // real start would.
        ScreenCaptureService service = Robolectric.buildService(ScreenCaptureService.class, new Intent()).create().startCommand(0, 1).get();
        // The shadow records the id and notification passed to the last startForeground call.
        assertEquals(666, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("com.obnora.app.ch.p.vc", notification.getChannelId());
        assertEquals("Spike Call", notification.extras.getString(Notification.EXTRA_TEXT));
        // A small icon must be set, since Android needs one to show a notification.
        assertNotNull(notification.getSmallIcon());
    }
}
