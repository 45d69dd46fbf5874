/*
 * Checks two quick-settings tile services under Robolectric. The compose tile is checked for its
 * label, its active state, and a click that starts the new-message activity through a
 * PendingIntent. To capture that intent, the test installs its own TileServiceCompat wrapper,
 * which receives what the tile hands to startActivityAndCollapse. The launch tile is checked for
 * the text it derives from the unread count passed to updateUnread.
 */
package com.obnora.tiles;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.service.quicksettings.Tile;

import androidx.core.service.quicksettings.TileServiceCompat;

import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TilesTest {

	/**
	 * The wrapper is static state, so clearing it after each test keeps the replacement from
	 * leaking into other tests.
	 */
	@After
	public void clearWrapper() {
		TileServiceCompat.clearTileServiceWrapper();
	}

	@Test
	public void composeTileClickStartsNewMessageActivity() throws Exception {
		// the system UI's part: it receives the PendingIntent that the tile hands to startActivityAndCollapse
		final PendingIntent[] collapsed = new PendingIntent[1];
		// The nested wrapper interface is reached by name, implemented with a dynamic Proxy and
		// installed through reflection.
		Class<?> wrapperType = Class.forName("androidx.core.service.quicksettings.TileServiceCompat$TileServiceWrapper");
		Object wrapper = Proxy.newProxyInstance(wrapperType.getClassLoader(), new Class<?>[] { wrapperType },
			(proxy, method, args) -> {
				// Keeps any PendingIntent passed as the first argument, and every call returns
				// null.
				if (args[0] instanceof PendingIntent) collapsed[0] = (PendingIntent) args[0];
				return null;
			});
		ReflectionHelpers.callStaticMethod(TileServiceCompat.class, "setTileServiceWrapper",
			ClassParameter.from(wrapperType, wrapper));

		ComposeTileService service = Robolectric.setupService(ComposeTileService.class);
		// The tile's label and state are read only after onStartListening has run.
		service.onStartListening();
		assertEquals("New Spike Message", service.getQsTile().getLabel().toString());
		assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());

		service.onClick();
		Intent started = shadowOf(collapsed[0]).getSavedIntent();
		assertEquals("com.obnora.hopandroid2.action.NEW_MESSAGE_ACTION", started.getAction());
		assertEquals("com.obnora.hopandroid2.NewMessageActivity", started.getComponent().getClassName());
		// the manifest declares the activity for that action
		assertEquals("com.obnora.hopandroid2.NewMessageActivity", RuntimeEnvironment.getApplication().getPackageManager()
			.resolveActivity(new Intent(started.getAction()), 0).activityInfo.name);
	}

	@Test
	public void launchTileShowsTheUnreadCount() {
		LaunchTileService service = Robolectric.setupService(LaunchTileService.class);

		// The count is passed with a context and shows after the next onStartListening. 3 gives
		// the plural, 1 the singular, and 0 an empty description.
		LaunchTileService.updateUnread(RuntimeEnvironment.getApplication(), 3);
		service.onStartListening();
		assertEquals("3 unread messages", service.getQsTile().getSubtitle().toString());

		LaunchTileService.updateUnread(RuntimeEnvironment.getApplication(), 1);
		service.onStartListening();
		assertEquals("1 unread message", service.getQsTile().getContentDescription().toString());

		LaunchTileService.updateUnread(RuntimeEnvironment.getApplication(), 0);
		service.onStartListening();
		assertEquals("", service.getQsTile().getContentDescription().toString());
	}
}
