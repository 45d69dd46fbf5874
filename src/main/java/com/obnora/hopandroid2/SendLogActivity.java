/*
 * Gathers the device log through logcat and sends it, with crash and device details, either to the
 * server report API or through an app the user picks from a send chooser. A crash enters through
 * globalExceptionHandler, which formats the exception and calls sendApplicationLog; that method
 * packs the text and options into an ACTION_SEND_LOG intent and starts this activity. onCreate
 * turns the intent extras into fields, or uses defaults when launched any other way, and then
 * builds a crash screen or starts collecting at once. collectAndSendLog starts CollectLogTask,
 * which runs logcat off the main thread, saves the tail to a cache file and fills mSendIntent;
 * onPostExecute first tries sendReportToHop and falls back to the chooser. mKillAfterClose and
 * mRestartAfterClose are shared by the buttons, the server reply and onDestroy, which restarts the
 * app when asked; collectLog is a separate static entry that hands the last log lines to a script
 * callback.
 */
package com.obnora.hopandroid2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnora.serverapi.ServerApi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.kroll.common.BackgroundTask;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields are set in onCreate on the main thread and read later by CollectLogTask on its
 * background thread, so they must be filled before any task starts.
 */
public class SendLogActivity extends Activity {

    public static final String TAG = "HopLogCollector";
    /**
     * The extras below are read only when the launching intent carries this action; any other
     * action, or none, is handled as a standalone launch.
     */
    public static final String ACTION_SEND_LOG = "com.obnora.hopandroid2.intent.action.SEND_LOG";
    /**
     * Required with ACTION_SEND_LOG: without it onCreate logs and finishes; its value becomes the
     * action of mSendIntent.
     */
    public static final String EXTRA_SEND_INTENT_ACTION = "com.obnora.hopandroid2.intent.extra.SEND_INTENT_ACTION";
    /**
     * Boolean, default false: when false onCreate skips the screen and collects and sends straight
     * away.
     */
    public static final String EXTRA_SHOW_UI = "com.obnora.hopandroid2.intent.extra.SHOW_UI";
    public static final String EXTRA_ADDITIONAL_INFO = "com.obnora.hopandroid2.intent.extra.ADDITIONAL_INFO";
    public static final String EXTRA_UI_TITLE = "com.obnora.hopandroid2.intent.extra.UI_TITLE";
    public static final String EXTRA_UI_MSG = "com.obnora.hopandroid2.intent.extra.UI_MSG";
    /**
     * Boolean, default false: when false in send mode the task skips logcat and sends only the
     * user text and additional info.
     */
    public static final String EXTRA_ADD_LOG = "com.obnora.hopandroid2.intent.extra.EXTRA_ADD_LOG";
    /**
     * Read only when the screen is shown; when true the close button reads Restart and the app is
     * restarted after the activity is destroyed.
     */
    public static final String KILL_AFTER_CLOSE = "com.obnora.hopandroid2.intent.extra.KILL_AFTER_CLOSE";
    
    /**
     * Passed to logcat after "-v".
     */
    public static final String EXTRA_FORMAT = "com.obnora.hopandroid2.intent.extra.FORMAT";
    /**
     * Passed to logcat after "-b".
     */
    public static final String EXTRA_BUFFER = "com.obnora.hopandroid2.intent.extra.BUFFER";
    /**
     * Appended to the logcat arguments as they stand, after format and buffer.
     */
    public static final String EXTRA_FILTER_SPECS = "com.obnora.hopandroid2.intent.extra.FILTER_SPECS";
    /**
     * Background of buttons, text box, action bar and status bar.
     */
    public static final int DARK_BLUE = Color.parseColor("#0059ba");
    /**
     * Background of the whole screen layout.
     */
    public static final int NORM_BLUE = Color.parseColor("#007aff");

    /**
     * Only recipient that sendApplicationLog puts in EXTRA_EMAIL.
     */
    public static final String BUG_REPORT_EMAIL = "dev@mailhost.example";

    /**
     * Guards sendApplicationLog against re-entry: it is set before building the intent and cleared
     * after startActivity returns or fails.
     */
    private static boolean _s_sending_log = false;

    /**
     * Held so dismissProgressDialog can close it on completion and on pause.
     */
    private ProgressDialog mProgressDialog;
    private AlertDialog mMainDialog;

    /**
     * Built in onCreate from the incoming extras, then completed by the task with text, stream and
     * path extras; it is the input to both sendReportToHop and the chooser.
     */
    private Intent mSendIntent;
    /**
     * Kept so cancellCollectTask can stop it on pause or when the progress dialog is cancelled.
     */
    private CollectLogTask mCollectLogTask;

    private String mAdditonalInfo;
    private String[] mFilterSpecs;
    private String mFormat;
    private String mBuffer;
    private boolean mShowUi;
    private boolean mAddLog;

    /**
     * Character cap for the body when the log file cannot be saved; the head is dropped, so an
     * 80,000-character log keeps its last 50,000.
     */
    private final int MAX_LOG_MESSAGE_LENGTH = 50000;
    /**
     * Lines returned in callback mode through collectLog.
     */
    private static final int NUMBER_OF_LOG_LINES_TO_COLLECT = 100;
    /**
     * Lines kept in send mode; with 12,000 logcat lines the task starts at index 7,000.
     */
    private static final int NUMBER_OF_LOG_LINES_TO_SEND = 5000;
    /**
     * Appended after each log line and used to join user text and additional info.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * collectLog also creates an instance with this constructor just to host a CollectLogTask;
     * such an instance never runs onCreate.
     */
    public SendLogActivity(){
        mKillAfterClose = false;
        mRestartAfterClose = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Cleared so that a null after the intent check marks a standalone launch.
        mSendIntent = null;

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SEND_LOG.equals(action)) {
                String emailIntentAction = intent.getStringExtra(EXTRA_SEND_INTENT_ACTION);
                // Finish and return at once so no screen is built and no task is started.
                if (emailIntentAction == null) {
                    Log.e(TAG, "Quiting, EXTRA_SEND_INTENT_ACTION is not supplied");
                    finish();
                    return;
                } else {
                    Log.d(TAG, "log sender: activity started");
                }

                // NEW_TASK lets the send intent start an activity outside this task.
                mSendIntent = new Intent(emailIntentAction);
                mSendIntent.setType("text/plain");
                mSendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Recipient lists and subject are copied only when present, so absent extras stay
                // absent in the outgoing intent.
                String recipients[] = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
                if (recipients != null)
                    mSendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                recipients = intent.getStringArrayExtra(Intent.EXTRA_CC);
                if (recipients != null)
                    mSendIntent.putExtra(Intent.EXTRA_CC, recipients);
                recipients = intent.getStringArrayExtra(Intent.EXTRA_BCC);
                if (recipients != null)
                    mSendIntent.putExtra(Intent.EXTRA_BCC, recipients);

                String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
                if (subject != null)
                    mSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

                mAdditonalInfo = intent.getStringExtra(EXTRA_ADDITIONAL_INFO);
                // Both flags default to false when the extra is missing.
                mShowUi = intent.getBooleanExtra(EXTRA_SHOW_UI, false);
                mAddLog= intent.getBooleanExtra(EXTRA_ADD_LOG, false);

                mFilterSpecs = intent.getStringArrayExtra(EXTRA_FILTER_SPECS);
                mFormat = intent.getStringExtra(EXTRA_FORMAT);
                mBuffer = intent.getStringExtra(EXTRA_BUFFER);
            }
        } else {
            Log.e(TAG, "log sender: missing intent");
        }

        // Standalone launch: always show the screen and include the log, with format "time" and no
        // buffer or filter, so logcat gets "-v time".
        if (mSendIntent == null) {
            Log.d(TAG, "log sender: activity started as a standalone application");
            mShowUi = true;
            mAddLog = true;
            mSendIntent = new Intent(Intent.ACTION_SEND);
            // Localized subject from the module strings, with the given text as fallback.
            mSendIntent.putExtra(Intent.EXTRA_SUBJECT, Hopandroid2Module.getString("android_log", "Android device log"));
            mSendIntent.setType("text/plain");

            String version = getVersionNumber(this);
            String kernel = getFormattedKernelVersion();

            // Builds a block of version, model, firmware, kernel and build lines that is later
            // added to the message text.
            mAdditonalInfo = String.format("Log Collector version: %s\nDevice model: %s\nFirmware version: %s\nKernel version: %s\nBuild number: %s\n",
                    version, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, kernel, android.os.Build.DISPLAY);

            mFormat = "time";
        }

        if (mShowUi) {
            Log.d(TAG, "log sender: show error dialog");

            // The title extra is used when present; otherwise the generic crash title.
            String title = null;
            if (intent != null){
                title = intent.getStringExtra(EXTRA_UI_TITLE);
            }
            if (title == null) {
                title = Hopandroid2Module.getString("hop_crashed", "Spike crashed!");
            }

            String msg = Hopandroid2Module.getString("crash_instructions", "Send device logs to the developers.\nFor further support write to: chat@mailhost.example");

            // Missing message becomes empty so the startsWith and contains checks below never see
            // null.
            String errorMsg = (intent != null ? intent.getStringExtra(EXTRA_UI_MSG) : null);
            if (errorMsg == null) {
                errorMsg = "";
            }

            // Standalone launches stay false here unless one of the error cases below forces it.
            mKillAfterClose = (intent != null && intent.getBooleanExtra(KILL_AFTER_CLOSE, false));
            boolean dontCollectLog = false;

            // globalExceptionHandler starts its text with exactly this prefix for out-of-memory
            // errors; the screen then offers only a restart, hides Send and replaces all the
            // texts.
            if (errorMsg.startsWith("Out of memory\n")) {
                mKillAfterClose = true;
                dontCollectLog = true;
                title = "Out of memory";
                msg = "The device has ran out of memory";
                errorMsg = "Click to restart";
            }

            // Storage errors are spotted by the ENOSPC code anywhere in the text or by the prefix;
            // they also force a restart flag, hide Send and turn the close button into a Help
            // button.
            boolean lowStorageError = errorMsg.contains("ENOSPC") || errorMsg.startsWith("Insufficient Storage\n\n");
            if (lowStorageError) {
                mKillAfterClose = true;
                dontCollectLog = true;
                title = "Device ran out of storage";
            }

            // The whole screen is built in code, with no layout resource.
            RelativeLayout layout = new RelativeLayout(this);
            RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(relParams);
            layout.setBackgroundColor(NORM_BLUE);

            TextView tv = new TextView(this);
            // The ids feed the relative placement rules: the text box is placed below id 1 and
            // above the close button's id 2.
            tv.setId(1);
            // Margins scale with the default text size in pixels; with 42 px text they are 42 px
            // on three sides and 84 px below the message.
            int margin = (int)tv.getTextSize();
            relParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relParams.setMargins(margin, margin, margin, margin * 2);
            tv.setText(msg);
            // Enlarges the message by 20% from its current pixel size.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 1.2f);
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            layout.addView(tv, relParams);

            // Buttons take 35% of the screen width with a 10% outer margin; on a 1080 px screen
            // that is 378 px buttons and 108 px margins, leaving 108 px between them.
            final DisplayMetrics displayMetrics = Hopandroid2Module.getDisplayMetrics(this);
            final int buttonWidth = (int) (3.5 * (displayMetrics.widthPixels / 10.0f));
            final int buttonsMargin = (int) ((displayMetrics.widthPixels / 10.0f));

            Button closeBtn = new Button(this);
            closeBtn.setId(2);
            relParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relParams.setMargins(0, margin, buttonsMargin, margin);
            closeBtn.setWidth(buttonWidth);
            // Label follows the button's action: Help for storage errors, Restart when the app
            // will be restarted, Close otherwise.
            if (lowStorageError) {
                closeBtn.setText(Hopandroid2Module.getString("help", "Help"));
            } else {
                closeBtn.setText(mKillAfterClose ?
                        Hopandroid2Module.getString("restart", "Restart") :
                        Hopandroid2Module.getString("close", "Close"));
            }
            closeBtn.setTextColor(Color.WHITE);
            closeBtn.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            closeBtn.setBackgroundColor(DARK_BLUE);
            closeBtn.setOnClickListener(view -> {
                // Opens a help page and ends the process with System.exit, so finish below is not
                // reached in this branch.
                if (lowStorageError) {
                    Log.d(TAG, "log sender: free up space help");
                    Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.google.com/android/answer/7431795"));
                    startActivity(intent1);
                    System.exit(0);
                } else {
                    Log.d(TAG, "log sender: user cancel, don't send log");
                    // user said NO, just finish the activity
                    if (mKillAfterClose){
                        mRestartAfterClose = true;
                    }
                }

                finish();
            });
            layout.addView(closeBtn, relParams);

            // Editable box shows the error text; whatever it holds when Send is pressed, including
            // user edits, goes out as the user text.
            EditText textView = new EditText(this);
            tv.setId(4);
            relParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relParams.addRule(RelativeLayout.BELOW, tv.getId());
            relParams.addRule(RelativeLayout.ABOVE, closeBtn.getId());
            relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            relParams.setMargins(margin, 0, margin, 0);

            // Tag lets the box be found by findViewWithTag.
            textView.setTag("_com.gethop.logact.edittext_");
            textView.setText(errorMsg);
            textView.setHorizontallyScrolling(false);
            textView.setVerticalScrollBarEnabled(true);
            textView.setHorizontalScrollBarEnabled(false);
            textView.setScrollBarStyle(EditText.SCROLLBARS_INSIDE_INSET);
            textView.setMovementMethod(new ScrollingMovementMethod());
            // A high line cap so a long stack trace scrolls inside the box rather than being cut.
            textView.setMaxLines(10000);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(DARK_BLUE);
            textView.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
            textView.setGravity(Gravity.TOP);
            layout.addView(textView, relParams);

            // Send is offered only when the out-of-memory and storage cases above have not ruled
            // out log collection.
            if (!dontCollectLog){
                Button sendBtn = new Button(this);
                sendBtn.setId(3);
                relParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                relParams.setMargins(buttonsMargin, margin, 0, margin);
                sendBtn.setWidth(buttonWidth);
                sendBtn.setText(Hopandroid2Module.getString("send", "Send"));
                sendBtn.setTextColor(Color.WHITE);
                sendBtn.setTypeface(Typeface.MONOSPACE, Typeface.NORMAL);
                sendBtn.setBackgroundColor(DARK_BLUE);
                sendBtn.setOnClickListener(view -> {
                    Log.d(TAG, "log sender: user ok, collect and send the log");
                    // user said YES, collect the log
                    Editable text = textView.getText();
                    // An empty box is passed as null, so the task adds no user-text part.
                    String userText = (text != null && text.length() > 0 ? text.toString() : null);
                    collectAndSendLog(userText);
                });
                layout.addView(sendBtn, relParams);
            }

            // Title is styled white, monospace and bold across its full length before being set on
            // window and action bar.
            SpannableString span = new SpannableString(title);
            span.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            span.setSpan(new TypefaceSpan("monospace"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            setTitle(span);

            // getActionBar can return null when the theme has no action bar; the exception is
            // caught and logged and the screen is still shown.
            try {
                ActionBar bar = getActionBar();
                bar.show();
                bar.setBackgroundDrawable(new ColorDrawable(DARK_BLUE));
                bar.setTitle(span);
            } catch (Exception e) {
                Log.v(TAG,"log sender: failed to show action bar ", e);
            }

            Hopandroid2Module.setStatusBarColor(getWindow(), DARK_BLUE);

            setContentView(layout);
        } else {
            // No screen: collect and send at once, with no user text.
            Log.d(TAG, "log sender: collect and send the log");
            collectAndSendLog(null);
        }
    }

    /**
     * Set by the intent and error cases in onCreate and read by the close button, the server reply
     * and onPostExecute.
     */
    private boolean mKillAfterClose;
    /**
     * Set only from the close button and the server reply; onDestroy acts on it.
     */
    private boolean mRestartAfterClose;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restarting from onDestroy means the crash screen is torn down before the app is
        // restarted.
        if (mRestartAfterClose){
            Hopandroid2Module.killAndRestartApp(null);
        }
    }

    /**
     * Script-facing entry: runs logcat with "-v time *:V" and passes the last 100 lines to the
     * callback in a dictionary under "log"; with a callback set, no dialog is shown and nothing is
     * sent.
     */
    public static void collectLog(KrollFunction callback, KrollObject krollObj){
        // collect the log
        ArrayList<String> list = new ArrayList<String>();
        list.add("-v");
        list.add("time");
        list.add("*:V");

        SendLogActivity activity = new SendLogActivity();
        // The inner task needs an outer instance, which is why a bare activity object is created
        // above.
        activity.new CollectLogTask(callback, krollObj).execute(list);
    }

    /**
     * Builds logcat arguments from the fields; format "time", buffer "main" and filters {"*:V"}
     * give [-v, time, -b, main, *:V], and the task prepends "logcat -d".
     */
    private void collectAndSendLog(String param) {
        // collect the log
        ArrayList<String> list = new ArrayList<String>();

        if (mFormat != null) {
            list.add("-v");
            list.add(mFormat);
        }

        if (mBuffer != null) {
            list.add("-b");
            list.add(mBuffer);
        }

        if (mFilterSpecs != null) {
            Collections.addAll(list, mFilterSpecs);
        }

        // Stored in the field before execute so a pause that arrives while it runs can cancel it.
        mCollectLogTask = new CollectLogTask(param);
        mCollectLogTask.execute(list);
    }

    /**
     * Builds the report JSON from mSendIntent extras: body is EXTRA_TEXT, a blank line and the
     * saved log file's content, or the log alone; plus subject and an info object with uid,
     * version and device. Returns what callServerApi returns; false makes onPostExecute fall back
     * to the chooser.
     */
    private boolean sendReportToHop(Intent intent){
        // Getting log file Path
        Bundle bundle = intent.getExtras();

        JSONObject jsonObject = new JSONObject();
        try {
            // Stays as this placeholder when the task put no log path in the intent, as in the
            // body-only fallback.
            String logFileContent = "<no log>";
            if (bundle.containsKey("_com.gethop.app.logpath_")){
                logFileContent = readFile(bundle.getString("_com.gethop.app.logpath_"));
            }

            if (bundle.containsKey(Intent.EXTRA_TEXT)){
                jsonObject.put("body", bundle.getString(Intent.EXTRA_TEXT) + "\n\n" + logFileContent);
            } else {
                jsonObject.put("body", logFileContent);
            }

            if (bundle.containsKey(Intent.EXTRA_SUBJECT)){
                jsonObject.put("subject", bundle.getString(Intent.EXTRA_SUBJECT));
            }

            final JSONObject infoObj= new JSONObject();
            // A fixed placeholder uid.
            infoObj.put("uid", "-");
            String ver = Hopandroid2Module.getVersionStatic();
            // Version and device are added only when the module can supply them.
            if (ver != null){
                infoObj.put("version", ver);
            }

            String device = Hopandroid2Module.getDeviceInfoStatic();
            if (device != null){
                infoObj.put("device", device);
            }

            jsonObject.put("info", infoObj);
        } catch (JSONException e) {
            Log.e(TAG, "log sender: failed to create hop report parameters: " + e.getMessage(), e);
            return false;
        }

        // On reply the activity finishes, and requests a restart in onDestroy when the kill flag
        // is set.
        return ServerApi.callServerApi(ServerApi.ApiCommand.report, jsonObject, reply -> {
            if (mKillAfterClose) {
                mRestartAfterClose = true;
            }
            finish();
        });
    }

    /**
     * The OK button finishes the activity, so this dialog ends the flow.
     */
    void showErrorDialog(String msg) {
        Log.d(TAG, "log sender: show error dialog: " + msg);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Hopandroid2Module.getString("hop","Spike"))
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Log.d(TAG, "log sender: user closed error dialog");
                    finish();
                })
                .show();
    }

    /**
     * Clears the field only when a showing dialog was dismissed.
     */
    void dismissMainDialog() {
        if (mMainDialog != null && mMainDialog.isShowing()) {
            Log.d(TAG, "log sender: dismiss main dialog");
            mMainDialog.dismiss();
            mMainDialog = null;
        }
    }

    /**
     * Indeterminate and cancelable; cancelling stops the collect task and finishes the activity.
     */
    void showProgressDialog(String msg) {
        Log.d(TAG, "log sender: create progress dialog - " + msg);

        mProgressDialog = ProgressDialog.show(this, Hopandroid2Module.getString("collecting_log", "Collecting log"), msg, true, true, dialog -> {
            Log.d(TAG, "user canceled progress dialog");
            cancellCollectTask();
            finish();
        });
    }

    /**
     * Dismiss can throw when the window is already gone, so the error is swallowed; the field is
     * cleared either way.
     */
    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            Log.d(TAG, "log sender: dismiss progress dialog");
            try {
                mProgressDialog.dismiss();
            } catch (Throwable e) {
                // Ignore exception
            }
        }

        mProgressDialog = null;
    }

    /**
     * Cancels only while RUNNING; cancel(true) may interrupt the background thread, and the field
     * is then dropped.
     */
    void cancellCollectTask() {
        if (mCollectLogTask != null && mCollectLogTask.getStatus() == BackgroundTask.STATUS.RUNNING) {
            Log.d(TAG, "log sender: cancel collect task");
            mCollectLogTask.cancel(true);
            mCollectLogTask = null;
        }
    }

    /**
     * Cancelling and dismissing before super.onPause means leaving the screen aborts an unfinished
     * collection and leaves no dialog tied to a paused window.
     */
    @Override
    protected void onPause() {
        cancellCollectTask();

        dismissProgressDialog();
        dismissMainDialog();

        super.onPause();
    }

    /**
     * Returns the version number of the application using the PackageManager
     */
    private static String getVersionNumber(Context context) {
        // "?" stands for any missing context or package info.
        if(context == null) {
            return "?";
        }

        PackageInfo pinfo = Hopandroid2Module.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0);
        if (pinfo != null) {
            return pinfo.versionName;
        } else {
            return "?";
        }
    }

    /**
     * Reads the first line of /proc/version and reshapes it as release, then user@host and build
     * number, then the rest of the line, one per line; any read error, exception or failed match
     * yields "Unavailable".
     */
    private String getFormattedKernelVersion() {
        String procVersionStr;

        try {
            // A small buffer is enough, as only the first line is read.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                procVersionStr = reader.readLine();
            } finally {
                reader.close();
            }

            final String PROC_VERSION_REGEX =
                    "\\w+\\s+" + /* ignore: Linux */
                            "\\w+\\s+" + /* ignore: version */
                            "([^\\s]+)\\s+" + /* group 1: 2.6.22-omap1 */
                            "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" + /* group 2: (xxxxxx@xxxxx.constant) */
                            "\\([^)]+\\)\\s+" + /* ignore: (gcc ..) */
                            "([^\\s]+)\\s+" + /* group 3: #26 */
                            "(?:PREEMPT\\s+)?" + /* ignore: PREEMPT (optional) */
                            "(.+)"; /* group 4: date */

            Pattern p = Pattern.compile(PROC_VERSION_REGEX);
            Matcher m = p.matcher(procVersionStr);

            if (!m.matches()) {
                Log.e(TAG, "Regex did not match on /proc/version: " + procVersionStr);
                return "Unavailable";
            } else if (m.groupCount() < 4) {
                Log.e(TAG, "Regex match on /proc/version only returned " + m.groupCount()
                        + " groups");
                return "Unavailable";
            } else {
                // Groups follow the pattern above: 1 is the release, 2 the builder user and host,
                // 3 the build number and 4 the trailing date text.
                return (new StringBuilder(m.group(1)).append("\n").append(
                        m.group(2)).append(" ").append(m.group(3)).append("\n")
                        .append(m.group(4))).toString();
            }
        } catch (Throwable e) {
            Log.e(TAG,
                    "Exception when getting kernel version for Device Info screen: "+ e.getMessage(),
                    e);

            return "Unavailable";
        }
    }

    /**
     * Turns an uncaught exception into a crash text and passes it to sendApplicationLog; an
     * OutOfMemoryError, thrown directly or as the immediate cause, first frees memory and starts
     * the text with the prefix that onCreate checks.
     */
    public static void globalExceptionHandler(Context context, Throwable ex) {
        boolean isOutOfMemory = ex instanceof OutOfMemoryError;

        if (!isOutOfMemory && ex.getCause() instanceof OutOfMemoryError){
            isOutOfMemory = true;
        }

        if (isOutOfMemory) {
            // Memory is freed before the large string below is built.
            TiApplication.freeMemory(true);
        }

        final StackTraceElement[] stack = ex.getStackTrace();
        StringBuilder builder = new StringBuilder();
        if (isOutOfMemory) {
            builder.append("Out of memory\n");
        } else {
            // Non-memory errors get a header with the exception message, which may read "null".
            builder.append("----- Unhandled Exception: ").append(ex.getMessage()).append(" -----\n");
        }

        String msg = ex.toString();
        builder.append(msg).append("\n");
        builder.append("--------- Stack trace ---------\n");
        for (int i = 0; i < stack.length; i++) {
            final StackTraceElement e = stack[i];
            builder.append("    ").append(e.toString()).append("\n");
        }

        // Only one level of cause is printed, with its own stack.
        final Throwable cause = ex.getCause();
        if (cause != null) {
            builder.append("--------- Cause ---------\n");
            builder.append(cause).append("\n");
            final StackTraceElement[] causeStack = cause.getStackTrace();
            for (int i = 0; i < causeStack.length; i++) {
                final StackTraceElement e = causeStack[i];
                builder.append("    ").append(e.toString()).append("\n");
            }
        }

        String title = null;
        // A window BadTokenException is detected from the exception's toString and gets its own
        // title, which sendApplicationLog also uses as subject.
        if (msg.contains(android.view.WindowManager.BadTokenException.class.getName())) {
            title = "Spike crash report - BadTokenException";
        }

        Log.e(TAG, "globalExceptionHandler - " + msg);
        sendApplicationLog(context, builder.toString(), title);
    }

    /**
     * Builds the intent that onCreate reads: message, title, subject, recipients, additional info
     * and logcat options, then starts this activity. A non-null title also turns on EXTRA_ADD_LOG;
     * without it that extra is absent and the send path sends no logcat output.
     */
    public static void sendApplicationLog(Context context, String message, String title) {
        if (_s_sending_log){
            Log.e(TAG, "sendApplicationLog - already sending log");
            return;
        }

        _s_sending_log = true;

        Intent intent = new Intent(context, SendLogActivity.class);
        intent.setAction(ACTION_SEND_LOG);
        // NEW_TASK is needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String emailIntentAction = Intent.ACTION_SEND;
        intent.putExtra(EXTRA_SEND_INTENT_ACTION, emailIntentAction);

        String [] recipients = {BUG_REPORT_EMAIL};
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);

        StringBuilder additionaInfo = new StringBuilder();

        String crashSummary;
        // A given title becomes the screen title, the subject and the first line of the additional
        // info.
        if (title != null) {
            crashSummary = title;
            additionaInfo.append(title).append("\n");
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(EXTRA_ADD_LOG, true);
        } else {
            // Default title for the crash screen
            crashSummary = Hopandroid2Module.getString("hop_crashed", "Spike crashed!");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Spike crash report");
        }

        intent.putExtra(EXTRA_UI_TITLE, crashSummary);

        // A message enables restart-after-close, so a crash screen always offers Restart instead
        // of Close.
        if (message != null){
            additionaInfo.append(message).append("\n");
            intent.putExtra(EXTRA_UI_MSG, message);
            intent.putExtra(KILL_AFTER_CLOSE, true);
            Log.d(TAG, "log sender: restart app after closing");
        }

        // Title, message and application data are joined into one additional-info text.
        StringBuffer appData = collectApplicationData(context);
        String info = additionaInfo.append(appData).toString();
        intent.putExtra(EXTRA_ADDITIONAL_INFO, info);

        // Fixed logcat options: time format and every tag at verbose level.
        intent.putExtra(EXTRA_FORMAT, "time");
        intent.putExtra(EXTRA_SHOW_UI, true);
        intent.putExtra(EXTRA_FILTER_SPECS, new String [] {"*:V"});

        if (message != null){
            // Flags to not to use this activity when the application returns
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        // Failures are logged, not thrown, so an error here does not leave the crash path with a
        // new exception.
        try {
            Log.d(TAG, "sendApplicationLog - start log sender activity");
            context.startActivity(intent);
        } catch (Throwable e){
            Log.e(TAG, "failed to lauch SendLogActivity - " + e.getMessage(), e);
        }

        _s_sending_log = false;
    }

    /**
     * Builds the Application, User, Device and Firmware sections as plain text lines; the User
     * section appears only when accounts or addresses were found.
     */
    private static StringBuffer collectApplicationData(Context context) {
        StringBuffer buffer = new StringBuffer();

        String packageName;
        try {
            packageName = context.getPackageName();
        } catch (Throwable e) {
            // Fallback package name when the context cannot report one.
            packageName = "com.obnora.app";
        }

        // Application
        PackageInfo pinfo = Hopandroid2Module.getPackageInfo(context.getPackageManager(), packageName, 0);
        if (pinfo != null) {
            buffer.append("--------- Application ---------\n");
            buffer.append("Package: ").append(pinfo.packageName).append("\n");
            buffer.append("Version: ").append(pinfo.versionName).append(" (").append(TiApplication.getVersionCode(pinfo)).append(")\n");
            // Locale line is added only when the current locale is known.
            Locale locale = TiApplication.getCurrentLocale(null, null);
            if (locale != null) {
                buffer.append("Locale: ").append(locale.getDisplayName()).append(" - ")
                        .append(locale.getCountry()).append(" ").append(locale.getLanguage()).append("\n");
            }
        }

        ArrayList<String> emails = getEmails(context);
        ArrayList<String> ipAddress = getIPAddress();

        if (emails != null || ipAddress != null) {
            buffer.append("--------- User ---------\n");
        }
        if (emails != null) {
            // Only the first account name is written, though all distinct names are gathered.
            buffer.append("Email: ").append(emails.get(0)).append("\n");
        }
        if (ipAddress != null) {
            buffer.append("IP: ").append(ipAddress).append("\n");
        }

        // Device
        return buffer.append("--------- Device ---------\n")
                .append("Brand: ").append(android.os.Build.BRAND).append("\n")
                .append("Device: ").append(android.os.Build.DEVICE).append("\n")
                .append("Model: ").append(android.os.Build.MODEL).append("\n")
                .append("Id: ").append(android.os.Build.ID).append("\n")
                .append("Product: ").append(android.os.Build.PRODUCT).append("\n")

                .append("--------- Firmware ---------\n")
                .append("SDK: ").append(android.os.Build.VERSION.SDK_INT).append("\n")
                .append("Release: ").append(android.os.Build.VERSION.RELEASE).append("\n")
                .append("Incremental: ").append(android.os.Build.VERSION.INCREMENTAL).append("\n")

                .append("-------------------------------\n");
    }

    /**
     * Returns the distinct, trimmed names of accounts of type "com.google", in account order, or
     * null when there are none.
     */
    private static ArrayList<String> getEmails(Context context){
        AccountManager am = AccountManager.get(context);

        Account[] accounts = am.getAccountsByType("com.google");
        if (accounts.length == 0) {
            Log.e(TAG, "getEmails: no accounts");
            return null;
        }

        ArrayList<String> result = new ArrayList<String>();
        for (Account account : accounts) {
            String possibleEmail = account.name;
            possibleEmail = possibleEmail.trim();
            if (!result.contains(possibleEmail)){
                result.add(possibleEmail);
            }
        }

        return result;
    }

    /**
     * Matches a dotted quad whose four parts are each 0 to 255; anything else is handled as IPv6.
     */
    private static final String ipv4Pattern =
            "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$";

    /**
     * Gathers every non-loopback address in upper case, stripping an IPv6 zone, so "fe80::1%wlan0"
     * becomes "FE80::1"; any exception stops the scan but keeps the addresses found so far, and an
     * empty result is returned as null.
     */
    private static ArrayList<String> getIPAddress(){
        ArrayList<String> result = new ArrayList<String>();

        try {
            List<NetworkInterface> nis = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nis) {
                List<InetAddress> ias = Collections.list(ni.getInetAddresses());
                for (InetAddress ia : ias) {
                    if (!ia.isLoopbackAddress()) {
                        String ipStr = ia.getHostAddress().toUpperCase();
                        boolean ipv4 = ipStr.matches(ipv4Pattern);
                        if (ipv4) {
                            result.add(ipStr);
                        } else {
                            // strip the IPv6 zone suffix
                            int delimiterIndex = ipStr.indexOf('%');
                            if (delimiterIndex >= 0) {
                                ipStr = ipStr.substring(0, delimiterIndex);
                            }
                            result.add(ipStr);
                        }
                    }
                }
            }
        } catch (Throwable ex) { }

        return result.size() == 0 ? null : result;
    }

    /**
     * Reads the whole file into memory in 1 KB chunks and decodes it with the platform default
     * charset; any read failure is logged and null is returned.
     */
    public static String readFile(String logFileName) {
        FileInputStream fis = null;
        String mLogLines = null;
        ByteArrayOutputStream output = null;

        try {
            fis = new FileInputStream(logFileName);
            output = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int n;
            while ((n = fis.read(buffer)) != -1)
            {
                output.write(buffer, 0, n);
            }

            mLogLines = output.toString();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "File not found: " + logFileName, e);
        } catch (IOException e) {
            Log.e(TAG, "Error while reading file: " + logFileName, e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ignore) { }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignore) { }
            }
        }
        return mLogLines;
    }

    /**
     * Runs in one of two modes: callback mode, built by collectLog, returns log lines to a script;
     * send mode, built by collectAndSendLog, completes mSendIntent and sends it. Its input is the
     * extra logcat argument list and its result the collected text.
     */
    private class CollectLogTask extends BackgroundTask<ArrayList<String>, Void, StringBuilder> {
        private String _userText;
        private KrollFunction _callback;
        private KrollObject _krollObj;

        public CollectLogTask(String userText){
            super();
            _userText = userText;
        }

        public CollectLogTask(KrollFunction callback, KrollObject krollObj){
            super();
            _callback = callback;
            _krollObj = krollObj;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog appears only in send mode when logcat will run.
            if (_callback == null && mAddLog) {
                showProgressDialog(Hopandroid2Module.getString("acquiring_log", "Acquiring log from the system..."));
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected StringBuilder doInBackground(ArrayList<String>... params) {
            StringBuilder builder = new StringBuilder();

            // logcat runs in callback mode, or in send mode when the log was asked for; otherwise
            // only the texts are sent.
            if (_callback != null || mAddLog) {
                try {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add("logcat");
                    // "-d" makes logcat dump the buffer and exit, so the read loop below reaches
                    // end of stream.
                    list.add("-d");

                    // Only the first argument list is used; a null or empty varargs array means
                    // bare "logcat -d".
                    ArrayList<String> argsList = (params != null && params.length > 0 ? params[0] : null);
                    if (argsList != null) {
                        list.addAll(argsList);
                    }

                    java.lang.Process process = Runtime.getRuntime().exec(list.toArray(new String[0]));
                    BufferedReader bis = new BufferedReader(new InputStreamReader(process.getInputStream()));

                    // All output is held in memory before being trimmed to the tail.
                    ArrayList<String> lines = new ArrayList<String>();
                    String line;
                    while ((line = bis.readLine()) != null) {
                        lines.add(line);
                    }
                    bis.close();
                    process.destroy();

                    int totalLines = lines.size();
                    // An empty log in send mode carries on, so the report still holds the user
                    // text and device info.
                    if (totalLines == 0) {
                        Log.e(TAG, "log sender thread: log is empty");
                        // Callback mode returns the empty builder, not null. Send mode carries on,
                        // so the report still holds the user text and device info.
                        if (_callback != null) {
                            return builder;
                        }
                    } else {
                        Log.d(TAG, "log sender thread: log collected - " + totalLines + " lines");
                    }

                    // Keeps only the tail: 5,000 lines in send mode, 100 in callback mode; with
                    // 300 lines in callback mode start becomes 200.
                    int linesToSend = (_callback == null ? NUMBER_OF_LOG_LINES_TO_SEND : NUMBER_OF_LOG_LINES_TO_COLLECT);
                    int start = 0;
                    if (totalLines > linesToSend) {
                        Log.d(TAG, "log sender thread: take only the last " + linesToSend + " lines");
                        start = totalLines - linesToSend;
                    }
                    for (int i = start; i < totalLines; i++) {
                        builder.append(lines.get(i));
                        builder.append(LINE_SEPARATOR);
                    }

                    if (_callback != null){
                        return builder;
                    }

                    boolean saveResult = false;
                    Uri uri = null;
                    String logFileName = null;
                    BufferedWriter out = null;
                    // The application context is used, as the file and permission grants outlive
                    // this screen.
                    Context ctx = getApplicationContext();
                    try {
                        File cacheDir = new File(ctx.getCacheDir(), "downloads");
                        if (!cacheDir.exists()) {
                            cacheDir.mkdirs();
                        }
                        // createTempFile is used only to get a unique name; the file is deleted
                        // and later created again by the FileWriter.
                        File tmpFile = File.createTempFile("hop", ".log", cacheDir);
                        if (tmpFile.delete()) {
                            Log.d(TAG, "log sender thread: existing log file deleted");
                        }
                        // Readable by all, for the case where the plain file URI is shared.
                        tmpFile.setReadable(true, false);
                        uri = Uri.fromFile(tmpFile);

                        logFileName = tmpFile.getPath();
                        try {
                            // Prefers a FileProvider content URI; on IllegalArgumentException uri
                            // keeps the file URI set above.
                            uri = FileProvider.getUriForFile(ctx, "com.obnora.app.fileprovider", tmpFile);
                        } catch (IllegalArgumentException e) {
                            Log.e(TAG, "log sender thread: file can't be shared via FileProvider, try sharing directly - " + e.getMessage(), e);
                        }
                        Logger.dbg("log sender thread: share uri: " + uri.toString() + " , file: " + tmpFile.getPath());

                        out = new BufferedWriter(new FileWriter(tmpFile));
                        out.write(builder.toString());
                        out.close();
                        // Marks success only after the write and close succeed; any failure keeps
                        // it false and leads to the body fallback.
                        saveResult = true;
                    } catch (Throwable e) {
                        Log.e(TAG, "log sender thread: failed to save log file as " + (uri != null ? uri.toString() : "-"), e);
                    } finally {
                        if (out != null) {
                            out.close();
                        }
                    }

                    if (saveResult && uri != null) {
                        // The message text is the user text, a line separator, then the additional
                        // info, or whichever of the two is present.
                        if (_userText != null && mAdditonalInfo != null) {
                            mSendIntent.putExtra(Intent.EXTRA_TEXT, _userText + LINE_SEPARATOR + mAdditonalInfo);
                        } else if (_userText != null) {
                            mSendIntent.putExtra(Intent.EXTRA_TEXT, _userText);
                        } else if (mAdditonalInfo != null) {
                            mSendIntent.putExtra(Intent.EXTRA_TEXT, mAdditonalInfo);
                        }

                        mSendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        mSendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // Local path read back by sendReportToHop to put the log into the report
                        // body.
                        mSendIntent.putExtra("_com.gethop.app.logpath_", logFileName);

                        // Read and write access to the URI is granted to every app that can take
                        // the send intent, so the chosen one can open the file.
                        final List<ResolveInfo> resInfoList = Hopandroid2Module.queryIntentActivities(ctx,
                                mSendIntent, PackageManager.MATCH_DEFAULT_ONLY);
                        for (ResolveInfo resolveInfo : resInfoList) {
                            String packageName = resolveInfo.activityInfo.packageName;
                            ctx.grantUriPermission(packageName, uri,
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }
                    } else {
                        Log.d(TAG, "log sender thread: save log to file failed, so sending log in the email body");
                        // Fallback: the log goes in the body, trimmed to its last
                        // MAX_LOG_MESSAGE_LENGTH characters.
                        if (builder.length() > MAX_LOG_MESSAGE_LENGTH) {
                            // keep only the tail of the log
                            builder.delete(0, builder.length() - MAX_LOG_MESSAGE_LENGTH);
                        }

                        // Each insert goes at index 0, so the final order is separator, additional
                        // info, separator, user text, then the log; with "A", "U" and "LOG" the
                        // body is "\nA\nULOG".
                        if (_userText != null) {
                            builder.insert(0, _userText);
                            builder.insert(0, LINE_SEPARATOR);
                        }
                        if (mAdditonalInfo != null) {
                            builder.insert(0, mAdditonalInfo);
                            builder.insert(0, LINE_SEPARATOR);
                        }

                        mSendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
                    }
                } catch (IOException e) {
                    // An exec or read failure is logged; the builder is still returned, so
                    // onPostExecute goes on to send with whatever the intent holds.
                    Log.e(TAG, "log sender thread: CollectLogTask background failed", e);
                }
            } else {
                // No log asked for: the body is built in the same order as the fallback, with no
                // log after it.
                if (_userText != null){
                    builder.insert(0, _userText);
                    builder.insert(0, LINE_SEPARATOR);
                }

                if (mAdditonalInfo != null) {
                    builder.insert(0, mAdditonalInfo);
                    builder.insert(0, LINE_SEPARATOR);
                }

                mSendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
            }

            return builder;
        }

        @Override
        protected void onPostExecute(StringBuilder logBuilder) {
            // Callback mode: the text is handed to the script asynchronously under "log" and no
            // dialog, intent or finish is involved.
            if (_callback != null){
                KrollDict kd = new KrollDict();
                if (logBuilder != null) {
                    kd.put("log", logBuilder.toString());
                }

                _callback.callAsync(_krollObj, kd);
            } else {
                // Send mode: the progress dialog is closed before sending.
                dismissProgressDialog();

                if (logBuilder != null) {
                    Log.d(TAG, "log sender thread: send log by email");

                    // The server report is tried first; the chooser opens only when it reports
                    // failure.
                    if (!sendReportToHop(mSendIntent)) {
                        try {
                            startActivity(Intent.createChooser(mSendIntent,
                                    Hopandroid2Module.getString("select_email_app", "Select an application to send the log")));
                        } catch (Throwable e) {
                            Log.e(TAG, "failed to lauch send intent - " + e.getMessage(), e);
                        }

                        Log.d(TAG, "log sender thread: close progress dialog and continue");
                        // With the kill flag set the screen stays open after the chooser, so the
                        // user can still press Restart.
                        if (!mKillAfterClose){
                            finish();
                        }
                    }
                } else {
                    Log.e(TAG, "log sender thread: failed to collect log");
                    // Reached when no log text came back; the dialog finishes the activity when
                    // closed.
                    showErrorDialog(Hopandroid2Module.getString("failed_log", "Failed to get the log from the system"));
                }
            }
        }
    }
}
