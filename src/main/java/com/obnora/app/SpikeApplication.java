/*
 * Starts the Titanium application and wires up its bundled external native modules before any
 * script runs. onCreate installs the app info and asset decryption, lets the parent class do its
 * startup, then builds a V8 runtime and registers each module's bootstrap class on it. At the same
 * time it records each module's class name, its KrollModuleInfo and, for the two modules that need
 * it, a reflected static onAppCreate hook. Once the runtime is handed to KrollRuntime, the hooks
 * run in registration order and each module's info is published to KrollModule. Any failure to
 * load or invoke a module is logged and rethrown, so startup stops rather than continuing without
 * the module.
 */
package com.obnora.app;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetCache;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

/**
 * Main Application class. Registers the bundled external Titanium modules
 * with the V8 runtime and runs their onAppCreate hooks.
 */
public final class SpikeApplication extends TiApplication {

	/**
	 * Log tag for every error logged during module registration and hook invocation.
	 */
	private static final String LCAT = "SpikeApplication";

	/**
	 * Order matters here: app info and asset setup come first, then the parent's startup, then
	 * module registration, runtime init, the post hooks and finally per-module onAppCreate calls.
	 * Moving runtime init ahead of registration would hand KrollRuntime a runtime without the
	 * external modules attached.
	 */
	@Override
	public void onCreate() {
		// Assigned before super.onCreate() so the inherited appInfo field is already set when the
		// parent's startup code runs.
		appInfo = new com.obnora.app.SpikeAppInfo(this);
		// The decryptor is registered on the helper before the asset cache is initialised and
		// before the parent starts, so later asset reads go through it.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
		KrollAssetCache.init(this);
		// call our parent and do the heavy lifting
		super.onCreate();

		// Built locally and filled with external modules below; it only becomes the active runtime
		// at the KrollRuntime.init call.
		V8Runtime runtime = new V8Runtime();

		KrollModuleInfo moduleInfo;
		// Ordered list of module class names that decides the order of the final loop. Eighteen
		// names are added, so the initial capacity of 32 means the list never grows.
		ArrayList<String> moduleNames = new ArrayList<String>(32);
		// Only the hopandroid2 and gcmjs2 entries are put here; every other module name maps to
		// null and is skipped when hooks are invoked.
		HashMap<String, Method> onAppCreateMethods = new HashMap<String, Method>(32);
		// Keyed by the same strings added to moduleNames, so each loop lookup finds its module's
		// metadata. Eighteen entries stay below the 24 that a capacity of 32 at the default 0.75
		// load factor holds before resizing.
		HashMap<String, KrollModuleInfo> moduleInfos = new HashMap<String, KrollModuleInfo>(32);

		// These three locals are reassigned by every module block and carry no state from one
		// module to the next.
		Class moduleBootstrapClass;
		Class moduleClass;
		Method moduleOnAppCreate;

		// Each module block follows this pattern: load the bootstrap class by name, register it on
		// the runtime under the module id, then record the module's name, optional hook and
		// metadata.
		try {
			moduleBootstrapClass = Class.forName("com.obnora.hopandroid2.TiModuleBootstrap");
			runtime.addExternalModule("com.obnora.hopandroid2", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: com.obnora.hopandroid2.TiModuleBootstrap");
			// A RuntimeException is rethrown unchanged; anything else, such as
			// ClassNotFoundException or a linkage Error, is wrapped so onCreate needs no throws
			// clause. Either way the application fails to start.
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		// The name is added before the hook lookup; it is the key that joins this list to both
		// maps.
		moduleNames.add("com.obnora.hopandroid2.Hopandroid2Module");
		try {
			moduleClass = Class.forName("com.obnora.hopandroid2.Hopandroid2Module");
			// getMethod finds only a public method taking exactly a TiApplication. Because it is
			// later invoked with a null receiver, it must also be static.
			moduleOnAppCreate = moduleClass.getMethod("onAppCreate", TiApplication.class);
			onAppCreateMethods.put("com.obnora.hopandroid2.Hopandroid2Module", moduleOnAppCreate);
		} catch (Throwable t) {
			Log.e(LCAT, "Error getting onOnAppCreate method for: " + "com.obnora.hopandroid2.Hopandroid2Module.onAppCreate()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		// The metadata is only stored here and is published to KrollModule later, after the
		// module's hook has run.
		moduleInfo = new KrollModuleInfo("hopandroid2", "com.obnora.hopandroid2", "f70b00a8-c929-43a6-9738-024d78cee828",
			"2", "Hop Titanium modules for Android", "jdoe", "free usage", "Copyright (c) 2014 by Example Labs");
		moduleInfos.put("com.obnora.hopandroid2.Hopandroid2Module", moduleInfo);

		// Same pattern as the first module, including the onAppCreate lookup. gcmjs2's hook
		// therefore runs second, after hopandroid2's.
		try {
			moduleBootstrapClass = Class.forName("com.obnora.gcmjs2.TiModuleBootstrap");
			runtime.addExternalModule("com.obnora.gcmjs2", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: com.obnora.gcmjs2.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("com.obnora.gcmjs2.Gcmjs2Module");
		try {
			moduleClass = Class.forName("com.obnora.gcmjs2.Gcmjs2Module");
			moduleOnAppCreate = moduleClass.getMethod("onAppCreate", TiApplication.class);
			onAppCreateMethods.put("com.obnora.gcmjs2.Gcmjs2Module", moduleOnAppCreate);
		} catch (Throwable t) {
			Log.e(LCAT, "Error getting onOnAppCreate method for: " + "com.obnora.gcmjs2.Gcmjs2Module.onAppCreate()");
			if (t instanceof InvocationTargetException && t.getCause() != null) {
				t = t.getCause();
			}
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleInfo = new KrollModuleInfo("gcmjs2", "com.obnora.gcmjs2", "a48f32df-4a3c-4e4d-b5e9-31b1110b9e1b",
			"2", "Hop GCM receiver", "jdoe", "free usage", "Copyright (c) 2015 by Example Labs");
		moduleInfos.put("com.obnora.gcmjs2.Gcmjs2Module", moduleInfo);

		// From this module on, no onAppCreate is looked up, so the final loop only publishes
		// metadata for it.
		try {
			moduleBootstrapClass = Class.forName("co.uk.calsafen.appsflyer.TiModuleBootstrap");
			runtime.addExternalModule("co.uk.calsafen.appsflyer", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: co.uk.calsafen.appsflyer.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("co.uk.calsafen.appsflyer.AppsFlyerModule");
		moduleInfo = new KrollModuleInfo("AppsFlyer", "co.uk.calsafen.appsflyer", "13eb3c42-b132-46eb-a560-bfbe2298307e",
			"1.1.0", "AppsFlyer", "jdoe", "MIT license", "Copyright (c) 2024 Acme Mobile");
		moduleInfos.put("co.uk.calsafen.appsflyer.AppsFlyerModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("com.obnora.firebase.TiModuleBootstrap");
			runtime.addExternalModule("com.obnora.firebase", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: com.obnora.firebase.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("com.obnora.firebase.FirebaseModule");
		moduleInfo = new KrollModuleInfo("Firebase", "com.obnora.firebase", "32fc3c42-b132-46fb-a561-bf132298308e",
			"1.0.0", "Firebase", "jdoe", "private", "Copyright (c) 2020 by acme apps");
		moduleInfos.put("com.obnora.firebase.FirebaseModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("ti.identity.TiModuleBootstrap");
			runtime.addExternalModule("ti.identity", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: ti.identity.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("ti.identity.TitaniumIdentityModule");
		moduleInfo = new KrollModuleInfo("titanium-identity", "ti.identity", "c3d987a8-8bd4-42cd-a3e4-2a75952d1ea0",
			"2.9.9", "titanium-identity", "Alex Smith", "Specify your license", "Copyright (c) 2017 by Your Company");
		moduleInfos.put("ti.identity.TitaniumIdentityModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("com.obnora.messagelist2.TiModuleBootstrap");
			runtime.addExternalModule("com.obnora.messagelist2", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: com.obnora.messagelist2.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("com.obnora.messagelist2.Messagelist2Module");
		moduleInfo = new KrollModuleInfo("messagelist2", "com.obnora.messagelist2", "7017711d-8512-4fee-8737-3b605c0c3fe2",
			"3", "Hop MessageList2View for Android", "jdoe", "free usage", "Copyright (c) 2015 by Example Labs");
		moduleInfos.put("com.obnora.messagelist2.Messagelist2Module", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("ti.imagefactory.TiModuleBootstrap");
			runtime.addExternalModule("ti.imagefactory", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: ti.imagefactory.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("ti.imagefactory.ImageFactoryModule");
		moduleInfo = new KrollModuleInfo("imagefactory", "ti.imagefactory", "0aab25d7-0486-40ab-94a3-ed4f9a293414",
			"2.3.0", "Image Factory", "Sam Taylor", "Apache License, Version 2.0", "Copyright (c) 2013 by Appcelerator,  Inc.");
		moduleInfos.put("ti.imagefactory.ImageFactoryModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("com.obnora.threadlist.TiModuleBootstrap");
			runtime.addExternalModule("com.obnora.threadlist", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: com.obnora.threadlist.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("com.obnora.threadlist.ThreadlistModule");
		moduleInfo = new KrollModuleInfo("threadlist", "com.obnora.threadlist", "00bf028f-b568-4d0f-abee-fbb241d37605",
			"2", "Hop ThreadList for Android", "jdoe", "free usage", "Copyright (c) 2015 by Example Labs");
		moduleInfos.put("com.obnora.threadlist.ThreadlistModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("com.obnora.touchimageview2.TiModuleBootstrap");
			runtime.addExternalModule("com.obnora.touchimageview2", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: com.obnora.touchimageview2.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("com.obnora.touchimageview2.Touchimageview2Module");
		moduleInfo = new KrollModuleInfo("touchimageview2", "com.obnora.touchimageview2", "a8bdfa78-78b1-40fe-b43f-d78c1a824ad6",
			"2", "Hop TouchImageView2 for Android", "jdoe", "free usage", "Copyright (c) 2015 by Example Labs");
		moduleInfos.put("com.obnora.touchimageview2.Touchimageview2Module", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("net.evdevik.tiws.TiModuleBootstrap");
			runtime.addExternalModule("net.evdevik.tiws", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: net.evdevik.tiws.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("net.evdevik.tiws.TiwsModule");
		moduleInfo = new KrollModuleInfo("tiws", "net.evdevik.tiws", "bdcab75e-de6f-44b6-8b01-00a1c80d04e7",
			"2.1.0", "TiWS is a very simple Titanium module (iOS / Android) for creating native websockets.", "chris lee", "Apache License, Version 2.0", "Copyright (c) 2012 by chris lee <chris@mail.example>");
		moduleInfos.put("net.evdevik.tiws.TiwsModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("ti.paint.TiModuleBootstrap");
			runtime.addExternalModule("ti.paint", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: ti.paint.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		// The key here does not share the bootstrap's package name; only exact agreement between
		// this string and the moduleInfos key matters, since the class itself is never loaded by
		// this name.
		moduleNames.add("ti.modules.titanium.paint.PaintModule");
		moduleInfo = new KrollModuleInfo("paint", "ti.paint", "de06ebe1-4ab9-44da-85e4-7409b24190eb",
			"2.1.0", "Provides a paint surface user interface view.", "Pat Morgan", "Appcelerator Commercial License", "Copyright (c) 2010-2013 by Appcelerator, Inc.");
		moduleInfos.put("ti.modules.titanium.paint.PaintModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("com.garnotro.tiokhttp.TiModuleBootstrap");
			runtime.addExternalModule("com.garnotro.tiokhttp", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: com.garnotro.tiokhttp.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("com.garnotro.tiokhttp.TitaniumOkhttpModule");
		moduleInfo = new KrollModuleInfo("titanium-okhttp", "com.garnotro.tiokhttp", "8f27f52f-2e2f-4bc2-a81e-a644caa66110",
			"1.2.0", "titanium-okhttp", "jdoe", "free usage", "Copyright (c) 2020 by Example Labs");
		moduleInfos.put("com.garnotro.tiokhttp.TitaniumOkhttpModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("bencoding.blur.TiModuleBootstrap");
			runtime.addExternalModule("bencoding.blur", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: bencoding.blur.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("bencoding.blur.BlurviewModule");
		moduleInfo = new KrollModuleInfo("blurview", "bencoding.blur", "138fe2ab-9428-469b-b144-02ac8c2167e8",
			"0.4.0", "BlurView implementation for Titanium", "Robin Brown", "Apache 2.0", "Copyright (c) 2014 by Robin Brown (rbrown)");
		moduleInfos.put("bencoding.blur.BlurviewModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("gethop.calendar.TiModuleBootstrap");
			runtime.addExternalModule("gethop.calendar", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: gethop.calendar.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		// As with paint, the list and map key differ in package from the registered bootstrap id.
		// The two key strings must stay identical for the info lookup in the loop to succeed.
		moduleNames.add("com.obnora.calendar.GethopCalendarModule");
		moduleInfo = new KrollModuleInfo("gethop.calendar", "gethop.calendar", "a48f32df-4a3c-4e4d-b5e9-31b1110b9e1b",
			"2", "Hop Calendar", "jdoe", "free usage", "Copyright (c) 2015 by Example Labs");
		moduleInfos.put("com.obnora.calendar.GethopCalendarModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("ti.map.TiModuleBootstrap");
			runtime.addExternalModule("ti.map", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: ti.map.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("ti.map.MapModule");
		moduleInfo = new KrollModuleInfo("map", "ti.map", "f0d8fd44-86d2-4730-b67d-bd454577aeee",
			"5.3.1", "External version of Map module using native Google Maps library", "Appcelerator", "Apache Public License v2", "Copyright (c) 2013-present by Axway, Inc.");
		moduleInfos.put("ti.map.MapModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("bencoding.utterance.TiModuleBootstrap");
			runtime.addExternalModule("bencoding.utterance", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: bencoding.utterance.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("bencoding.utterance.UtteranceModule");
		moduleInfo = new KrollModuleInfo("utterance", "bencoding.utterance", "9e866641-584f-4790-b3a0-4a85ff81e25b",
			"0.6", "Android Text to Speech and Speech to Text for Titanium Mobile", "Robin Brown", "Apache 2.0", "Copyright (c) 2014 by Robin Brown(rbrown)");
		moduleInfos.put("bencoding.utterance.UtteranceModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("ti.storekit.TiModuleBootstrap");
			runtime.addExternalModule("ti.storekit", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: ti.storekit.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("ti.storekit.BillingModule");
		moduleInfo = new KrollModuleInfo("storekit", "ti.storekit", "67fdcb33-591b-498e-bd4f-1fc3a8be0f37",
			"6.0.0", "Google Play Store billing module for in application purchases", "jdoe", "Apache License, Version 2.0", "Copyright (c) 2022 by Acme Apps");
		moduleInfos.put("ti.storekit.BillingModule", moduleInfo);

		try {
			moduleBootstrapClass = Class.forName("com.obnora.mediasoup.TiModuleBootstrap");
			runtime.addExternalModule("com.obnora.mediasoup", moduleBootstrapClass);
		} catch (Throwable t) {
			Log.e(LCAT, "Failed to add external module: com.obnora.mediasoup.TiModuleBootstrap");
			throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
		}
		moduleNames.add("com.obnora.mediasoup.MediaSoupModule");
		moduleInfo = new KrollModuleInfo("MediaSoup", "com.obnora.mediasoup", "32fc3c42-b132-46eb-a560-bf132298307e",
			"2.0.0", "MediaSoup", "jdoe", "private", "Copyright (c) 2020 by acme apps");
		moduleInfos.put("com.obnora.mediasoup.MediaSoupModule", moduleInfo);

		// Called only after all eighteen bootstraps are registered, so the runtime handed over
		// already carries every external module.
		KrollRuntime.init(this, runtime);

		// Both TiApplication post-startup steps run before any module's onAppCreate hook.
		postAppInfo();
		postOnCreate();

		// Iterates in registration order. For hopandroid2 the hook is found and invoked, then its
		// info is published; for a module like storekit, the lookup yields null and only the info
		// is published.
		for (String moduleName: moduleNames) {
			Method onAppCreate = onAppCreateMethods.get(moduleName);
			if (onAppCreate != null) {
				try {
					// A null receiver works only for a static method; a non-static hook would
					// throw here and abort startup through the catch below. This application is
					// passed as the TiApplication argument.
					onAppCreate.invoke(null, this);
				} catch (Throwable t) {
					Log.e(LCAT, "Error invoking: " + moduleName + ".onAppCreate()");
					// Reflection wraps the hook's own exception in InvocationTargetException;
					// unwrapping it rethrows the module's original error when it has a cause.
					if (t instanceof InvocationTargetException && t.getCause() != null) {
						t = t.getCause();
					}
					throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
				}
			}
			// Runs for every listed module whether or not it has a hook, and only after that
			// module's hook has completed without throwing.
			KrollModule.addCustomModuleInfo(moduleInfos.get(moduleName));
		}
	}

	/**
	 * The body is empty, so this application runs no custom-module check when the framework calls
	 * this with the root activity.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity)
	{

	}
}
