/*
 * Titanium module that exposes Firebase Analytics to JavaScript through two methods, start and
 * logEvent. start obtains the analytics instance, turns collection on and reads the debug flag.
 * logEvent validates the event name, converts the optional data map into a Bundle and passes both
 * to Firebase. isInvalidParam applies the same naming rules to event names and parameter keys.
 * start has to run before logEvent, because logEvent calls through _firebaseAnalytics, which only
 * start assigns.
 */
package com.obnora.firebase;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.titanium.TiApplication;

@Kroll.module
public class FirebaseModule extends KrollModule
{
   /**
    * Stays null until start runs.
    */
   private FirebaseAnalytics _firebaseAnalytics = null;
   /**
    * Taken from the isDebug option of start; when true, logEvent logs each accepted event name.
    */
   private boolean _debugLogging = false;

   /**
    * A name must be an ASCII letter followed by letters, digits or underscores; for example
    * "screen_view2" matches, while "2view" and "my-event" do not.
    */
   private final Pattern _regexName = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");
   /**
    * isInvalidParam rejects these names on an exact match, for event names and parameter keys
    * alike.
    */
   private final String[] _reservedNames =
      {
         "ad_activeview",
         "ad_click",
         "ad_exposure",
         "ad_query",
         "ad_reward",
         "adunit_exposure",
         "app_background",
         "app_clear_data",
         "app_exception",
         "app_remove",
         "app_store_refund",
         "app_store_subscription_cancel",
         "app_store_subscription_convert",
         "app_store_subscription_renew",
         "app_update",
         "app_upgrade",
         "dynamic_link_app_open",
         "dynamic_link_app_update",
         "dynamic_link_first_open",
         "error",
         "first_open",
         "first_visit",
         "in_app_purchase",
         "notification_dismiss",
         "notification_foreground",
         "notification_open",
         "notification_receive",
         "os_update",
         "session_start",
         "session_start_with_rollout",
         "user_engagement",
      };
   /**
    * Any name that begins with one of these is rejected; for example "ga_click" fails on "ga_".
    */
   private final String[] _reservedPrefix =
      {
         "firebase_",
         "google_",
         "ga_",
      };

   public FirebaseModule()
   {
      Logger.dbg("ctor");
   }

   @Override
   public void onDestroy(Activity act)
   {
      super.onDestroy(act);
      Logger.dbg("onDestroy");
   }

   /**
    * Calling start again replaces the instance and re-reads the flag; a null args leaves debug
    * logging off.
    */
   @Kroll.method
   public void start(KrollDict args)
   {
      _firebaseAnalytics = FirebaseAnalytics.getInstance(TiApplication.getAppCurrentOrTopContext());
      Logger.dbg("start");
      _firebaseAnalytics.setAnalyticsCollectionEnabled(true);
      _debugLogging = (args != null) && args.optBoolean("isDebug", false);
   }

   @Kroll.method
   public void logEvent(KrollDict eventData)
   {
      if(eventData == null)
      {
         Logger.err("logEvent - no arguments");
         return;
      }
      // A missing name becomes "", and whitespace is trimmed before validation, so a name of "  "
      // is rejected as empty.
      String name = eventData.optString("name", "").trim();
      String error = isInvalidParam(name);
      if(error != null)
      {
         Logger.err("logEvent - name: '" + name + "', " + " is invalid: " + error);
         return;
      }
      // If data is absent, mapToBundle returns null and the event is passed to Firebase with a
      // null Bundle.
      KrollDict data = eventData.getKrollDict("data");
      if(_debugLogging)
      {
         Logger.dbg("logEvent - event: " + name);
      }
      _firebaseAnalytics.logEvent(name, mapToBundle(data));
   }

   /**
    * Returns a readable reason, or null when the name is valid. The checks run in a fixed order:
    * empty, longer than 40, pattern, exact reserved name, reserved prefix. Only the first failure
    * is reported; for example a 41-character name reports "is too long: 41", and "firebase_x"
    * passes the pattern but fails on its prefix.
    */
   private String isInvalidParam(String name)
   {
      if((name == null) || name.isEmpty())
      {
         return "name is empty";
      }
      if(name.length() > 40)
      {
         return "is too long: " + name.length();
      }
      if(!_regexName.matcher(name).matches())
      {
         return "name can have only alphanumeric values and underscores, and start with a letter";
      }
      for(String reservedName : _reservedNames)
      {
         if(name.equals(reservedName))
         {
            return "reserved name";
         }
      }
      for(String prefix : _reservedPrefix)
      {
         if(name.startsWith(prefix))
         {
            return "cannot start with: " + prefix;
         }
      }
      return null;
   }

   /**
    * Copies each entry into a new Bundle and skips, with a warning, any entry whose key fails
    * isInvalidParam, whose value is null, or whose value is a String over 100 characters or a type
    * not handled below. A bad parameter drops only that entry, never the whole event.
    */
   private Bundle mapToBundle(HashMap<String, Object> data)
   {
      if (data == null)
      {
         return null;
      }

      Bundle bundle = new Bundle();
      for (Map.Entry<String, Object> entry : data.entrySet())
      {
         final String key = entry.getKey();
         final Object value = entry.getValue();
         final String error = isInvalidParam(key);
         if (error != null)
         {
            Logger.warn("logEvent - parameter: '" + key + "', " + " is invalid: " + error);
            continue;
         }
         if(value == null)
         {
            Logger.warn("logEvent - parameter: '" + key + "' is null");
            continue;
         }
         if (value instanceof String)
         {
            final String s = (String) value;
            if (s.length() > 100)
            {
               Logger.warn("logEvent - parameter: '" + key + "' is too long: " + s.length() + " (100 characters max)");
               continue;
            }
            bundle.putString(key, s);
         }
         else if (value instanceof Boolean)
         {
            Logger.warn("logEvent - parameter: '" + key + "' boolean converted to integer");
            final Boolean b = (Boolean) value;
            // Booleans are stored as longs: true becomes 1 and false becomes 0.
            bundle.putLong(key, (b ? 1 : 0));
         }
         else if (value instanceof Float)
         {
            // Floats are widened to double, and Integers are widened to long further down, so the
            // Bundle only ever receives String, long and double values.
            bundle.putDouble(key, (double) ((Float) value));
         }
         else if (value instanceof Double)
         {
            bundle.putDouble(key, (double) value);
         }
         else if (value instanceof Integer)
         {
            bundle.putLong(key, ((Integer) value).longValue());
         }
         else if (value instanceof Long)
         {
            bundle.putLong(key, (long) value);
         }
         else
         {
            Logger.warn("logEvent - parameter: '" + key + "' has invalid type: " + value.getClass().getName());
         }
      }

      return bundle;
   }
}
