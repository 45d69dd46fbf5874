/*
 * Stores and reads the settings of each home-screen widget in one private preferences file, under
 * keys made of KEY_PREF_PREFIX, the widget id and a setting name. As an activity it is opened with
 * a widget id, returns canceled by default and hosts a SettingsFragment for that id. The fragment
 * edits bare setting keys in the same file and copies them to the per-widget keys through setPref.
 * The static getters turn the stored strings into defaults, booleans and a capped number, and
 * deleteAllPrefs clears both kinds of key.
 */
package com.obnora.widget2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

public class HopWidgetSettings extends      AppCompatActivity {
    
    //--------------------------------------------------------------------------------------------
    // Reserved Data
    public static final String PREFS_NAME   = "com.obnora.widget2.HopWidgetProvider";
    /**
     * Per-widget key format, e.g. widget 7 and KEY_PREF_ACCOUNT give
     * "com.obnora.widget2.w_7_wdgt_pref_account".
     */
    public static final String KEY_PREF_PREFIX  = "com.obnora.widget2.w_";
    /**
     * Bare setting names, all kept in the PREFS_NAME file; the settings screen stores its working
     * values under them, and setPref appends them to the per-widget prefix.
     */
    public static final String KEY_PREF_ACCOUNT = "wdgt_pref_account";
    public static final String KEY_PREF_THREAD_TYPE = "wdgt_pref_thread_type";
    public static final String KEY_PREF_READ_ONLY = "wdgt_pref_read_only";
    public static final String KEY_PREF_COLOR_STYLE = "wdgt_color_style";
    public static final String KEY_PREF_ACCOUNT_COLORS = "wdgt_account_colors";
    public static final String KEY_PREF_LIMIT_THREADS = "wdgt_pref_limit_thread";
    public static final String KEY_PREF_LIMIT_NUMBER = "wdgt_pref_limit_number";
    /**
     * Upper bound applied to the thread limit by getLimitNumber and by the settings screen;
     * LIMIT_NUMBER_DEFAULT is used when no number can be read.
     */
    public static final int LIMIT_NUMBER_MAX = 100;
    public static final int LIMIT_NUMBER_DEFAULT = 20;
    public static final int LIMIT_DAYS_MAX = 365;
    public static final int LIMIT_DAYS_DEFAULT = 30;

    
    //--------------------------------------------------------------------------------------------
    // Private Data
    private int _appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    
    //--------------------------------------------------------------------------------------------
    // Public Methods
    
    //--------------------------------------------------------------------------------------------
    @Override protected void onCreate(Bundle savedInstanceState) {
        // If the base setup throws, the error is logged and the rest of setup is skipped, so no
        // widget id is read and no fragment is shown.
        try {
            super.onCreate(savedInstanceState);
        }
        catch (Throwable tr) {
            Logger.err("HopWidgetSettings: onCreate - exception: " + tr.getMessage(), tr);
            return;
        }
        
        // Set the result to the canceled state in case the user backs
        // up during configuration
        setResult(RESULT_CANCELED);
        
        // Find the widget id from the intent
        Bundle extras = getIntent().getExtras();
        if ( extras != null ) {
            // A missing extra, or no extras at all, leaves _appWidgetId at INVALID_APPWIDGET_ID,
            // which the next check turns into finish() with the canceled result already set.
            _appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                         AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if ( _appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID ) {
            Logger.warn("HopWidgetSettings: onCreate, invalid widget id");
            finish();
            return;
        }
        Logger.trace("HopWidgetSettings: onCreate, widget id: " + _appWidgetId);
        
        // The fragment gets the id through its arguments, so a recreated fragment still knows
        // which widget it edits.
        SettingsFragment fragment = new SettingsFragment(_appWidgetId);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
    
    //-----------------------------------------------------------------------------------------------
    @Override protected void onDestroy() {
        super.onDestroy();
        // A screen recreated for a configuration change keeps its copies and the edits in them.
        if (isChangingConfigurations()) return;
        // Clears only the bare working keys the settings screen edited and leaves the per-widget
        // prefixed copies in place, so the next screen gets its values from the defaults again.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_PREF_ACCOUNT);
        editor.remove(KEY_PREF_THREAD_TYPE);
        editor.remove(KEY_PREF_READ_ONLY);
        editor.remove(KEY_PREF_COLOR_STYLE);
        editor.remove(KEY_PREF_ACCOUNT_COLORS);
        editor.remove(KEY_PREF_LIMIT_THREADS);
        editor.remove(KEY_PREF_LIMIT_NUMBER);
        editor.commit();
    }
    
    //-----------------------------------------------------------------------------------------------
    static public void setPref(Context ctx, int appWidgetId, final String name, final String value) {
        // For example, widget 7 and KEY_PREF_LIMIT_NUMBER give
        // com.obnora.widget2.w_7_wdgt_pref_limit_number; commit writes synchronously, so a getPref
        // right after sees the value.
        String key = KEY_PREF_PREFIX + appWidgetId + "_" + name;
        Logger.trace("HopWidgetSettings: setPref, widget id: " + appWidgetId + ", key: "+key+" = "+value);
        
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    //-----------------------------------------------------------------------------------------------
    static public String getPref(Context ctx, int appWidgetId, final String name) {
        // Returns null when this widget has no value under the name; the getters below map null to
        // their own defaults.
        String key = KEY_PREF_PREFIX + appWidgetId + "_" + name;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        return value;
    }
    
    //-----------------------------------------------------------------------------------------------
    // convenience method to get settings
    static public String getAccount(Context ctx, int appWidgetId) {
        String value = getPref(ctx, appWidgetId, KEY_PREF_ACCOUNT);
        // An empty string stands for a widget with no stored account.
        return (value != null) ? value : "";
    }
    static public String getThreadType(Context ctx, int appWidgetId) {
        String value = getPref(ctx, appWidgetId, KEY_PREF_THREAD_TYPE);
        // Defaults to c, the code the settings screen summarizes with its chats text.
        return (value != null) ? value : "c";
    }
    static public boolean getReadOnly(Context ctx, int appWidgetId) {
        String value = getPref(ctx, appWidgetId, KEY_PREF_READ_ONLY);
        // Only a stored value other than "false" gives true, so an unset widget reads as false;
        // getColorStyle follows the same rule.
        return (value != null && !"false".equals(value)) ? true : false;
    }
    static public boolean getColorStyle(Context ctx, int appWidgetId) {
        String value = getPref(ctx, appWidgetId, KEY_PREF_COLOR_STYLE);
        return (value != null && !"false".equals(value)) ? true : false;
    }
    static public boolean getShowAccountColors(Context ctx, int appWidgetId) {
        String value = getPref(ctx, appWidgetId, KEY_PREF_ACCOUNT_COLORS);
        // Unlike the two getters above, an unset value gives true; only a stored "false" turns
        // account colors off.
        return (value == null || !"false".equals(value)) ? true : false;
    }
    static public int getLimitNumber(Context ctx, int appWidgetId) {
        int limit = LIMIT_NUMBER_DEFAULT;
        // The limit flag decides first: unset gives LIMIT_NUMBER_DEFAULT (20), "false" gives 0,
        // and any other value leads to parsing the stored number.
        String value = getPref(ctx, appWidgetId, KEY_PREF_LIMIT_THREADS);
        if (value != null) {
            if ("false".equals(value)) {
                return 0;
            }
            else {
                value = getPref(ctx, appWidgetId, KEY_PREF_LIMIT_NUMBER);
                // Integer.parseInt throws NumberFormatException for null as well as non-numeric
                // text, so both keep 20; for example "250" becomes 100 after the cap, and "abc"
                // stays 20.
                try {
                    limit = Integer.parseInt(value);
                }
                catch(final NumberFormatException ex) {
                    // keep the default limit
                }
                limit = (limit > LIMIT_NUMBER_MAX) ? LIMIT_NUMBER_MAX : limit;
            }
        }
        return limit;
    }
    
    //--------------------------------------------------------------------------------------------
    // convenience method to delete all preferences
    static public void deleteAllPrefs(Context ctx) {
        Logger.trace("HopWidgetSettings: deleteAllPrefs");
        // delete all particular keys that start with KEY_PREF_PREFIX
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Removals made through the editor only take effect at commit, after the loop over the key
        // set has finished.
        Map<String, ?> map = prefs.getAll();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key: map.keySet()) {
            // Matches the keys of every widget at once, e.g.
            // com.obnora.widget2.w_3_wdgt_pref_account and w_12 keys alike, whereas onDestroy
            // keeps them.
            if (key.startsWith(KEY_PREF_PREFIX)) {
                editor.remove(key);
            }
        }
        // The bare working keys are removed as well, as in onDestroy.
        editor.remove(KEY_PREF_ACCOUNT);
        editor.remove(KEY_PREF_THREAD_TYPE);
        editor.remove(KEY_PREF_READ_ONLY);
        editor.remove(KEY_PREF_COLOR_STYLE);
        editor.remove(KEY_PREF_ACCOUNT_COLORS);
        editor.remove(KEY_PREF_LIMIT_THREADS);
        editor.remove(KEY_PREF_LIMIT_NUMBER);
        editor.commit();
    }

}
