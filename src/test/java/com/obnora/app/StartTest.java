/*
 * Checks that the application declared in the manifest starts as the Titanium app. It must
 * register the expected native modules, run their start hooks, and open a launcher activity that
 * also handles conversation links. A second test adds an asset package at run time and reads a
 * module's script through the CommonJS source provider. Broadcasts are polled with
 * JsFunction.waitFor, and assets are added by writing a throwaway zip and registering it on the
 * app's AssetManager by reflection.
 */
package com.obnora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.obnora.hopandroid2.CommonJsSourceProvider;
import com.obnora.hopandroid2.SendLogActivity;
import com.obnora.widget2.HopWidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.appcelerator.kroll.JsFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The expected modules in registration order. Only the tail of the registered list is
	 * compared, so modules registered before these are ignored, but the order at the end must
	 * match exactly.
	 */
	private static final List<String> MODULE_IDS = Arrays.asList("com.obnora.hopandroid2", "com.obnora.gcmjs2",
		"co.uk.calsafen.appsflyer", "com.obnora.firebase", "ti.identity", "com.obnora.messagelist2", "ti.imagefactory",
		"com.obnora.threadlist", "com.obnora.touchimageview2", "net.evdevik.tiws", "ti.paint", "com.garnotro.tiokhttp",
		"bencoding.blur", "gethop.calendar", "ti.map", "bencoding.utterance", "ti.storekit", "com.obnora.mediasoup");

	@Test
	public void startRunsHooksAddsModulesAndOpensLauncher() throws Exception {
		// Android created the Application from the manifest, and its onCreate ran to the end
		SpikeApplication app = (SpikeApplication) RuntimeEnvironment.getApplication();
		assertSame(app, TiApplication.getInstance());
		assertEquals("4.1.1.4", app.getAppInfo().getVersion());
		List<String> ids = new ArrayList<>();
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfos()) {
			ids.add(info.getId());
		}
		// Compares only the last MODULE_IDS.size() entries: with 20 registered ids, subList(2, 20)
		// is checked. With fewer ids than expected, the negative start index throws.
		assertEquals(MODULE_IDS, ids.subList(ids.size() - MODULE_IDS.size(), ids.size()));

		// Gcmjs2Module's hook: its background start ends by refreshing the home-screen widgets
		assertTrue(waitForBroadcast(app, HopWidgetProvider.ACTION_REFRESH));

		// Hopandroid2Module's hook: an uncaught exception opens the log sender's crash screen
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		// Read right after the handler call without idling the looper, so the crash screen's
		// intent must be started synchronously by the handler.
		Intent crash = shadowOf(app).getNextStartedActivity();
		assertEquals(SendLogActivity.ACTION_SEND_LOG, crash.getAction());
		assertTrue(crash.getStringExtra(SendLogActivity.EXTRA_UI_MSG).contains("boom"));

		// The launcher opens, and the sharing shortcuts' conversation links resolve to it
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SpikeActivity.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start and resume, which makes the activity Titanium's current
		// activity as checked next.
		SpikeActivity activity = Robolectric.buildActivity(SpikeActivity.class, launch).setup().get();
		assertSame(activity, TiApplication.getAppCurrentActivity());
		// queryIntentActivities matches this VIEW intent against manifest intent filters, so it
		// resolves only if the launcher declares a filter for this scheme and host.
		Intent conversation = new Intent(Intent.ACTION_VIEW, Uri.parse("spike://conversation/open?account=a&tid=1"));
		List<String> handlers = new ArrayList<>();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(conversation, 0)) {
			handlers.add(info.activityInfo.name);
		}
		assertTrue(handlers.contains(SpikeActivity.class.getName()));
	}

	@Test
	public void moduleSourceIsReadFromTheAppAssets() throws Exception {
		String source = "exports.hello = function () { return 'hop'; };";
		placeAsset("Resources/com.obnora.hopandroid2/com.obnora.hopandroid2.js", source);
		CommonJsSourceProvider provider = new CommonJsSourceProvider();
		assertEquals(source, provider.getSourceCode());
		assertEquals(source, provider.getSourceCode("${moduleid}/com.obnora.hopandroid2"));
	}

	private static boolean waitForBroadcast(TiApplication app, String action) throws InterruptedException {
		// Checks every recorded broadcast for the action on each poll and returns waitFor's
		// result, which callers assert to be true.
		return JsFunction.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(intent -> action.equals(intent.getAction())));
	}

	/** The host's part: an asset package added to the app's assets, as a build would ship it. */
	private static void placeAsset(String path, String text) throws Exception {
		// The entry must sit under assets/ inside the package to be seen as an asset; the file is
		// deleted when the JVM exits.
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/" + path));
			zip.write(text.getBytes(StandardCharsets.UTF_8));
		}
		// addAssetPath is hidden API, so it is called by reflection. Afterwards the provider finds
		// the entry by its path without the assets/ prefix.
		ReflectionHelpers.callInstanceMethod(TiApplication.getInstance().getAssets(), "addAssetPath",
			ClassParameter.from(String.class, apk.getPath()));
	}
}
