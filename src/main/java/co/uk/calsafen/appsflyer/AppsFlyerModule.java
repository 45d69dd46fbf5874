/*
 * Exposes AppsFlyer attribution to Titanium JavaScript as the AppsFlyer module. startTracking must
 * run first. It picks a context, configures the shared AppsFlyerLib singleton, registers a
 * conversion listener and starts the SDK. trackEvent then logs named events through that same
 * singleton. SDK callbacks are turned into the module events conversionData, error and
 * openAttribution, which scripts listen for.
 */
package co.uk.calsafen.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;

import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiConvert;

@Kroll.module(name="AppsFlyer", id="co.uk.calsafen.appsflyer")
public class AppsFlyerModule extends KrollModule {
  //region Constants
  private static final String LCAT = "[HOP][AF]";
  //endregion

  //region Helpers
  private void initSdk(AppsFlyerLib appsFlyerLib, final Context context, String appsFlyerDevKey, boolean isDebug) {
    Log.d(LCAT, "init");

    // Registers the dev key and a listener whose callbacks forward SDK results as module events.
    // Each map is wrapped in a KrollDict so JavaScript receives a plain object.
    appsFlyerLib.init(appsFlyerDevKey, new AppsFlyerConversionListener() {
      @Override
      public void onConversionDataSuccess(Map<String, Object> conversionData) {
        fireEvent("conversionData", new KrollDict(conversionData));
      }

      @Override
      public void onConversionDataFail(String errorMessage) {
        Log.e(LCAT, "AppsFlyer: onConversionDataFail : " + errorMessage);
        final KrollDict arg = new KrollDict();
        arg.put("message", errorMessage);
        fireEvent("error", arg);
      }

      @Override
      public void onAttributionFailure(String errorMessage) {
        // Attribution failures are only logged, so no event reaches JavaScript.
        Log.w(LCAT, "AppsFlyer: onAttributionFailure : " + errorMessage);
      }

      @Override
      public void onAppOpenAttribution(Map<String, String> attributionData) {
        fireEvent("openAttribution", new KrollDict(attributionData));
      }
    }, context);

    if (isDebug) {
      Log.e(LCAT, "WARNING! AppsFlyer debug log is on");
      appsFlyerLib.setDebugLog(true);
    }
  }
  //endregion

  //region Interop
  @SuppressWarnings("WeakerAccess")
  @Kroll.method
  public String startTracking(KrollDict config) {
    Log.d(LCAT, "startTracking");

    final TiApplication app = TiApplication.getInstance();
    // Prefers the application context, which outlives any one activity, and falls back to the
    // module's activity only when no TiApplication exists.
    Context context = app != null ? app.getApplicationContext() : getActivity();
    if (context == null) {
      Log.e(LCAT, "start - no context");
      // Returns null on failure and an empty string on success, so callers can test the result for
      // null.
      return null;
    }

    final String appsFlyerDevKey = config.getString("appsFlyerDevKey");
    if (appsFlyerDevKey == null) {
      Log.e(LCAT, "start - missing dev key");
      return null;
    }

    final boolean isDebug = TiConvert.toBoolean(config, "isDebug", false);

    final AppsFlyerLib appsFlyerLib = AppsFlyerLib.getInstance();
    appsFlyerLib.enableFacebookDeferredApplinks(false);
    initSdk(appsFlyerLib, context, appsFlyerDevKey, isDebug);

    AppsFlyerProperties.getInstance().set("http_cache", false);

    final String customerUserId = config.getString("cuid");
    if (customerUserId != null) {
      appsFlyerLib.setCustomerUserId(customerUserId);
    }

    // Turns off network data, Android ID and IMEI collection. Like the other settings, these are
    // applied before start(context), which is the last call.
    appsFlyerLib.setDisableNetworkData(true);
    appsFlyerLib.setCollectAndroidID(false);
    appsFlyerLib.setCollectIMEI(false);

    appsFlyerLib.start(context);

    return "";
  }

  @Kroll.method
  public void trackEvent(KrollDict args) {
    final String eventName = TiConvert.toString(args.get("name"));
    final KrollDict dict = args.getKrollDict("data");

    Log.d(LCAT, "event: " + eventName);

    // Logs through the singleton configured by startTracking, using the application context rather
    // than the activity.
    AppsFlyerLib.getInstance().logEvent(TiApplication.getInstance().getApplicationContext(), eventName, dict);
  }
  //endregion
}
