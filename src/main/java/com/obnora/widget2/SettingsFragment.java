/*
 * Preference screen that edits one widget's settings. It binds to HopWidgetSettings.PREFS_NAME,
 * where the preferences keep working values under bare keys, and initSettings copies them to the
 * per-widget keys with setPref when the view is built and again when OK is pressed. OK also
 * refreshes the widget's threads, returns RESULT_OK with the widget id and finishes the activity.
 * The account list is rebuilt from the user ids that Gcmjs2Module reports. The account, thread
 * type and limit summaries are refreshed in onStart and by the change listener registered between
 * onStart and onStop.
 */
package com.obnora.widget2;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.obnora.gcmjs2.Gcmjs2Module;

import java.util.ArrayList;

public class SettingsFragment                extends      PreferenceFragmentCompat
                                             implements   SharedPreferences.OnSharedPreferenceChangeListener
{
    
    /**
     * Widget whose settings are shown; set by the one-argument constructor and reloaded from the
     * arguments in onCreatePreferences.
     */
    private int _appWidgetId;
    
    // The fragment manager recreates the fragment with this constructor; the widget id comes
    // back from its arguments.
    public SettingsFragment() {
    }
    
    /**
     * Stores the id both in the field and in the arguments, which survive recreation through the
     * no-argument constructor.
     */
    public SettingsFragment(int appWidgetId) {
        _appWidgetId = appWidgetId;
        Bundle args = new Bundle();
        args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setArguments(args);
    }
    
    @Override public void onCreatePreferences(Bundle savedInstState, String rootKey) {
        // Reading from the arguments covers both construction paths; after the no-argument
        // constructor the field would otherwise stay 0.
        _appWidgetId = requireArguments().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        Logger.trace("SettingsFragment: onCreatePreferences, widget id: " + _appWidgetId + ", root key: " + rootKey);
        final int prefsId = HopWidgetProvider.getRes("xml.widget_preferences");
        // Must come before setPreferencesFromResource, so the inflated preferences read and write
        // the PREFS_NAME file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(HopWidgetSettings.PREFS_NAME);
        setPreferencesFromResource(prefsId, rootKey);
        // With readAgain true the XML defaults are written for every key still unset, so after
        // onDestroy cleared the bare keys, a fresh screen starts from the defaults.
        PreferenceManager.setDefaultValues(getContext(), prefsId, true);
    }
    
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstState) {
        Logger.trace("SettingsFragment: onCreateView, widget id: " + _appWidgetId);
        // The root view is cast to LinearLayout so that the OK button can be appended below the
        // preference list.
        LinearLayout ll = (LinearLayout) super.onCreateView(inflater, container, savedInstState);
        
            final ListPreference listPref = (ListPreference) findPreference(HopWidgetSettings.KEY_PREF_ACCOUNT);
            // Fills the account entries before the value is read below, so that value is one of
            // the current accounts or the first entry.
            setAccountListPreferenceData(listPref);
    
            // avoid opening dialogs with only one item
            listPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override public boolean onPreferenceClick(Preference preference) {
                    // Rebuilds the entries on each click, so accounts added or removed since the
                    // view was built show up; returns false for one entry or none and true
                    // otherwise.
                    int size = setAccountListPreferenceData(listPref);
                    return (size <= 1) ? false : true;
                }
            });

            // initialize account settings
            FragmentActivity activity = getActivity();
            // When the list's value differs from the stored per-widget account it is written
            // first; e.g. a widget with nothing stored reads "" here, and with no accounts the
            // list holds "0", so "0" is stored.
            String account = HopWidgetSettings.getAccount(activity, _appWidgetId);
            String value = listPref.getValue();
            if (value != null && !value.equals(account)) {
                Logger.dbg("initialize account settings: "+value);
                HopWidgetSettings.setPref(activity, _appWidgetId, HopWidgetSettings.KEY_PREF_ACCOUNT, value);
            }
            // Copies every current screen value to the per-widget keys, so the widget has settings
            // even before OK is pressed.
            initSettings(activity);

            Button ok = new Button(getContext());
            ok.setText(android.R.string.ok);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are in pixels: 100 on the left and right, 20 above and 10 below.
            lParams.setMargins(100, 20, 100, 10);
            ok.setLayoutParams(lParams);
            ll.addView(ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Logger.trace("SettingsFragment: click ok, widget id: "+_appWidgetId);
                    Activity activity = getActivity();
                    // Copies the screen values again to pick up edits made since the view was
                    // built, before the refresh reads them.
                    initSettings(activity);
                    HopDataProvider.refreshAllThreads(activity, AppWidgetManager.getInstance(activity), _appWidgetId);
                    Intent result = new Intent();
                    // App widget hosts expect the widget id in a RESULT_OK intent; finishing then
                    // runs the activity's onDestroy, which clears the bare keys.
                    result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, _appWidgetId);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                }
            });

        return ll;
    }
    
    //-----------------------------------------------------------------------------------------------
    private void initSettings(Activity activity) {
        // Each ListPreference value and EditTextPreference text is copied as it is; checkboxes are
        // stored as the strings "true" or "false", which the HopWidgetSettings getters compare
        // against "false".
        ListPreference listPref = (ListPreference) findPreference(HopWidgetSettings.KEY_PREF_ACCOUNT);
        HopWidgetSettings.setPref(activity, _appWidgetId, HopWidgetSettings.KEY_PREF_ACCOUNT, listPref.getValue());
        listPref = (ListPreference) findPreference(HopWidgetSettings.KEY_PREF_THREAD_TYPE);
        HopWidgetSettings.setPref(activity, _appWidgetId, HopWidgetSettings.KEY_PREF_THREAD_TYPE, listPref.getValue());
        CheckBoxPreference cbPref = (CheckBoxPreference) findPreference(HopWidgetSettings.KEY_PREF_READ_ONLY);
        HopWidgetSettings.setPref(activity, _appWidgetId, HopWidgetSettings.KEY_PREF_READ_ONLY, ((cbPref.isChecked()) ? "true" : "false"));
        cbPref = (CheckBoxPreference) findPreference(HopWidgetSettings.KEY_PREF_COLOR_STYLE);
        HopWidgetSettings.setPref(activity, _appWidgetId, HopWidgetSettings.KEY_PREF_COLOR_STYLE, ((cbPref.isChecked()) ? "true" : "false"));
        cbPref = (CheckBoxPreference) findPreference(HopWidgetSettings.KEY_PREF_ACCOUNT_COLORS);
        HopWidgetSettings.setPref(activity, _appWidgetId, HopWidgetSettings.KEY_PREF_ACCOUNT_COLORS, ((cbPref.isChecked()) ? "true" : "false"));
        cbPref = (CheckBoxPreference) findPreference(HopWidgetSettings.KEY_PREF_LIMIT_THREADS);
        HopWidgetSettings.setPref(activity, _appWidgetId, HopWidgetSettings.KEY_PREF_LIMIT_THREADS, ((cbPref.isChecked()) ? "true" : "false"));
        // The limit is stored as raw text, which getLimitNumber parses and caps when it is read.
        EditTextPreference etPref = (EditTextPreference) findPreference(HopWidgetSettings.KEY_PREF_LIMIT_NUMBER);
        HopWidgetSettings.setPref(activity, _appWidgetId, HopWidgetSettings.KEY_PREF_LIMIT_NUMBER, etPref.getText());
    }
    
    //-----------------------------------------------------------------------------------------------
    private int setAccountListPreferenceData(ListPreference listPref) {

        // With no accounts, or a null list, the single entry No account with value "0" is kept and
        // the preference is disabled.
        String curVal = listPref.getValue();
        CharSequence[] entries = { "No account" };
        CharSequence[] entryValues = { "0" };
        String value = null;
        
        ArrayList<String> users = Gcmjs2Module.getUserIds(null);
        String userId;
        int size = ((users != null) ? users.size() : 0);
        int strt = 0;
        // More than one account adds a first entry with value @ and counts it in size, so 2 users
        // give 3 entries and strt moves the users to indexes 1 and 2.
        if (size > 1) {
            ++size;
            entries = new CharSequence[size];
            entryValues = new CharSequence[size];
            entries[0] = Gcmjs2Module.str("unified", "Unified");
            entryValues[0] = "@";
            if (entryValues[0].equals(curVal)) {
                value = curVal;
            }
            strt = 1;
        }
        
        // With exactly one account strt is 0, and the loop overwrites the single default entry
        // with that account's email and id.
        for (int ii = strt; ii < size; ++ii) {
            userId = users.get(ii - strt);
            entries[ii] = Gcmjs2Module.getUserSettings(userId).email;
            entryValues[ii] = userId;
            // value keeps the current selection only while it still matches an entry; otherwise
            // the first entry is chosen below, e.g. a removed account falls back to @ or to the
            // only account.
            if (entryValues[ii].equals(curVal)) {
                value = curVal;
            }
        }
        // Enabled only when size counts the @ entry plus two or more accounts, the only case with
        // a real choice.
        listPref.setEnabled((size > 1) ? true : false);
        listPref.setEntries(entries);
        listPref.setDefaultValue(entryValues[0]);
        listPref.setEntryValues(entryValues);
        listPref.setValue((value == null) ? entryValues[0].toString() : value);
        
        // The returned size counts the @ entry: 0 for no accounts, 1 for one and n+1 for n
        // accounts.
        return size;
    }
    
    //-----------------------------------------------------------------------------------------------
    @Override public void onStart() {
        Logger.trace("SettingsFragment: onStart, widget id: " + _appWidgetId);
        super.onStart();
        
        // Summaries are drawn from the current preference values before any change event arrives.
        SharedPreferences prefs = getActivity().getSharedPreferences(HopWidgetSettings.PREFS_NAME, Context.MODE_PRIVATE);
        setAccountSummary(prefs);
        setThreadTypeSummary(prefs);
        setLimitNumberSummary(prefs);

        EditTextPreference etPref = (EditTextPreference) findPreference(HopWidgetSettings.KEY_PREF_LIMIT_NUMBER);
        // An empty limit text is replaced with 20 before the listener is registered, so this write
        // raises no summary update through it.
        if (etPref.getText().length() == 0) {
            etPref.setText(String.valueOf(HopWidgetSettings.LIMIT_NUMBER_DEFAULT));
        }
        etPref.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override public void onBindEditText(EditText editText) {
                // Allow only numbers
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                // Places the caret after the digits already present.
                editText.setSelection(editText.getText().length());
            }
        });
        // Registered here and removed in onStop, so summaries only follow changes while the screen
        // is started.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    
    //-----------------------------------------------------------------------------------------------
    @Override public void onStop() {
        Logger.trace("SettingsFragment: onStop, widget id: " + _appWidgetId);
        super.onStop();
        
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    
    //-----------------------------------------------------------------------------------------------
    //called when a key is changed
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Logger.trace("SettingsFragment: onSharedPreferenceChanged, widget id: " + _appWidgetId + ", key: " + key);
        // setPref writes prefixed keys into this same file, so keys such as
        // com.obnora.widget2.w_7_wdgt_pref_account arrive here too; they match no branch and are
        // ignored.
        if (key.equals(HopWidgetSettings.KEY_PREF_ACCOUNT)) {
            setAccountSummary(sharedPreferences);
        }
        else if (key.equals(HopWidgetSettings.KEY_PREF_THREAD_TYPE)) {
            setThreadTypeSummary(sharedPreferences);
        }
        else if (key.equals(HopWidgetSettings.KEY_PREF_LIMIT_NUMBER)) {
            setLimitNumberSummary(sharedPreferences);
        }
    }
    
    //-----------------------------------------------------------------------------------------------
    // these methods set the summary for each different type of pref
    private String setAccountSummary(SharedPreferences prefs) {
        ListPreference listPref = (ListPreference) findPreference(HopWidgetSettings.KEY_PREF_ACCOUNT);
        String value = listPref.getValue();
        // "0" is the No account entry and is treated like an empty value, so the none summary is
        // shown.
        if ("0".equals(value)) value = null;
        CharSequence email = listPref.getEntry();
        Logger.dbg("SettingsFragment: setAccountSummary - value: "+value+", email: "+((email != null) ? email : "-"));
        if (value != null && value.length() > 0 && email != null) {
            String desc = getActivity().getResources().getString(HopWidgetProvider.getRes("string.wdgt_account_desc"));
            // The format string receives the selected entry's label, which is either the account
            // email or the unified label.
            listPref.setSummary(String.format(desc, email));
        }
        else {
            listPref.setSummary(HopWidgetProvider.getRes("string.wdgt_account_none_desc"));
        }
        return value;
    }
    
    //-----------------------------------------------------------------------------------------------
    private String setThreadTypeSummary(SharedPreferences prefs) {
        ListPreference listPref = (ListPreference) findPreference(HopWidgetSettings.KEY_PREF_THREAD_TYPE);
        final String value = listPref.getValue();
        Logger.trace("SettingsFragment: setThreadTypeSummary - value: "+value);
        // Maps the three type codes c, i and b to their summaries; any other value, null included,
        // leaves the summary empty.
        if ("c".equals(value)) {
            listPref.setSummary(HopWidgetProvider.getRes("string.wdgt_thread_type_desc_chats"));
        }
        else if ("i".equals(value)) {
            listPref.setSummary(HopWidgetProvider.getRes("string.wdgt_thread_type_desc_incoming"));
        }
        else if ("b".equals(value)) {
            listPref.setSummary(HopWidgetProvider.getRes("string.wdgt_thread_type_desc_both"));
        }
        else {
            listPref.setSummary("");
        }
        return value;
    }

    //-----------------------------------------------------------------------------------------------
    private String setLimitNumberSummary(SharedPreferences prefs) {
        EditTextPreference etPref = (EditTextPreference) findPreference(HopWidgetSettings.KEY_PREF_LIMIT_NUMBER);
        int limit = HopWidgetSettings.LIMIT_NUMBER_DEFAULT;
        try {
            // An empty text is first reset to 20 and persisted, which can fire the change listener
            // and run this method again with "20".
            if (etPref.getText().length() == 0) {
                etPref.setText(String.valueOf(HopWidgetSettings.LIMIT_NUMBER_DEFAULT));
            }
            // Non-numeric text keeps the default 20 and leaves the stored text unchanged.
            limit = Integer.parseInt(etPref.getText());
        }
        catch(final NumberFormatException ex) {
            // keep the default limit
        }
        // Values above 100 are written back as "100"; that write fires onSharedPreferenceChanged,
        // which calls this method once more, finds 100 and writes nothing. For example "250" shows
        // 100 in the summary.
        if (limit > HopWidgetSettings.LIMIT_NUMBER_MAX) {
            limit = HopWidgetSettings.LIMIT_NUMBER_MAX;
            etPref.setText(String.valueOf(HopWidgetSettings.LIMIT_NUMBER_MAX));
        }

        Logger.trace("SettingsFragment: setLimitNumberSummary - value: " + limit);
        // The summary format receives the limit as an int, e.g. 20 when the text was empty or
        // unreadable.
        String desc = getActivity().getResources().getString(HopWidgetProvider.getRes("string.wdgt_limit_items_x"));
        etPref.setSummary(String.format(desc, limit));

        // Returns the limit in effect, which can differ from the stored text, e.g. "abc" gives
        // "20".
        return String.valueOf(limit);
    }
    
}
