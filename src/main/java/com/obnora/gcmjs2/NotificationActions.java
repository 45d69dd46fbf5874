package com.obnora.gcmjs2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// handles notification dismissal and the notification action buttons (archive, delete, mark as read, inline reply)
// warning: it may send events directly to Gcmjs2Module object, the app will not know about these (if it happens to be running)
public class NotificationActions extends BroadcastReceiver
{

	/**
	 * Handles one intent per call: either a dismissal, or one action button. For a button, the
	 * notification is removed from the tray and the summary is refreshed before the server command
	 * is sent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		int notifId = intent.getIntExtra("notifId", 0);
		String account = intent.getStringExtra("uid");
		boolean videochat = intent.getBooleanExtra("videochat", false);

		// check if the notification was deleted to hide it
		boolean deleteNotif = intent.getBooleanExtra("deleteNotif", false);
		// The user already removed the entry, so only the summary is refreshed. Video chat
		// notifications skip the summary update.
		if (deleteNotif) {

			String threadType = intent.getStringExtra("type"); // the thread type of the notification

			Gcmjs2Module.logd("notification action receiver: delete notification - " + threadType);

			if (!videochat) {
				Gcmjs2Module.updateSummaryNotification(context, null, account, threadType, true);
			}

			return;
		}

		// check if it's the alternative intent
		String actArchive = intent.getStringExtra("actArchive");
		String actDelete = intent.getStringExtra("actDelete");
		String actMarkAsRead = intent.getStringExtra("actMarkAsRead");
		boolean actReply = intent.getBooleanExtra("actReply", false);

		// delete the notification from the system notification tray
		if (actReply || (actArchive != null) || (actDelete != null) || (actMarkAsRead != null)) {

			// delete the notification from the tray
			NotificationManager notifMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			notifMgr.cancel(notifId);

			String threadType = intent.getStringExtra("type"); // the thread type of the notification

			if (!videochat) {
				Gcmjs2Module.updateSummaryNotification(context, notifMgr, account, threadType, true);
			}
		}

		// check if reply
		if (actReply) {

			CharSequence reply = null;

			Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
			if (remoteInput != null) {
				reply = remoteInput.getCharSequence("actReplyTxtFromRemoteInput");
			} else {
				Gcmjs2Module.loge("action receiver - no data for inline reply");
				return;
			}

			if (reply == null) {
				Gcmjs2Module.loge("action receiver - no text attached to inline reply");
				return;
			}

			String txt = reply.toString().trim();

			// get the json data from the intent
			String jsondata = intent.getStringExtra("jsondata");
			// A reply that is empty after trimming is dropped here, with the same log line as
			// missing json data.
			if ((jsondata == null) || (txt.length() <= 0)) {
				Gcmjs2Module.loge("action receiver - no json data attached to inline reply intent");
				return;
			}

			// send it to the server
			Gcmjs2Module.logd("notification action receiver: send direct reply");
			sendReply(jsondata, txt);

			// nothing more to do
			return;
		}

		// check if archive
		if (actArchive != null) {

			// send an archive api command
			Gcmjs2Module.logd("notification action receiver: archive");
			Gcmjs2Module.callServerApi(Gcmjs2Module.ApiCommand.archive, actArchive, null/*callback*/);
			return;
		}

		// check if delete
		if (actDelete != null) {

			// send a delete api command
			Gcmjs2Module.logd("notification action receiver: delete");
			Gcmjs2Module.callServerApi(Gcmjs2Module.ApiCommand.delete, actDelete, null/*callback*/);
			return;
		}

		// check if mark as read
		if (actMarkAsRead != null) {

			// send a mark as read api command
			Gcmjs2Module.logd("notification action receiver: mark as read");
			Gcmjs2Module.callServerApi(Gcmjs2Module.ApiCommand.markAsRead, actMarkAsRead, null/*callback*/);
			return;
		}

		// we should never get here if the intent was nicely crafted
		Gcmjs2Module.loge("action receiver - called without action");
	}

	/**
	 * Builds a reply from the original notification's json, which must hold cid, uid, tid and mid,
	 * with extra.name optional. The sender fields come from the account settings. Returns false
	 * when data is missing or unparsable, otherwise the result of the server call.
	 */
	private static boolean sendReply(String jsondata, String txt) {

		try {
            // parse original json data
            JSONObject jobj = new JSONObject(jsondata);

            if (!jobj.has("cid") || !jobj.has("uid") || !jobj.has("tid") || !jobj.has("mid")) {
                Gcmjs2Module.loge("notification action receiver: sendReply - missing arguments (cid,uid,tid,mid) in json data attached to inline reply: " + jsondata);
                return false;
            }

            // access remote contact and original message extra
            String remoteCid = jobj.getString("cid");
            String fromUid = jobj.getString("uid");
            String tid = jobj.getString("tid");
            String inReplyTo = jobj.getString("mid");
			JSONObject extra = jobj.has("extra") ? jobj.getJSONObject("extra") : null;
            String remoteName = (extra != null) && extra.has("name") ? extra.getString("name") : "";

            // find account details
            Gcmjs2Module.AccountUser account = Gcmjs2Module.getUserSettings(fromUid);
            // An unknown uid has no account settings, so no reply is sent.
            if (account == null) {
                return false;
            }

            // generate id for this message
            String mid;

            // construct a json reply message
            JSONObject jmsg = new JSONObject();
            jmsg.put("account", fromUid);
            jmsg.put("message", txt);
            jmsg.put("re", 1);
            jmsg.put("thread_id", tid);

            JSONObject from = new JSONObject();
            from.put("role", "from");
            from.put("cid", account.cid);
            from.put("acid", account.email);
            from.put("name", account.name);

            JSONObject to = new JSONObject();
            to.put("role", "to");
            to.put("cid", remoteCid);
            to.put("acid", remoteCid);
            to.put("name", remoteName);
            to.put("me", false);

            JSONArray people = new JSONArray();
            people.put(from);
            people.put(to);

            jmsg.put("people", people);

            JSONObject metadata = new JSONObject();
            metadata.put("reply_id", inReplyTo);

            jmsg.put("metadata", metadata);

            // generate an id for this message
            mid = generateMessageId(jmsg);
            jmsg.put("id", mid);

            // send the reply
            return Gcmjs2Module.callServerApi(Gcmjs2Module.ApiCommand.reply, jmsg.toString(), null/*callback*/);

        } catch (JSONException ex) {

            Gcmjs2Module.loge("notification action receiver: sendReply - Error parsing json data from inline reply - " + ex + ", jsondata=" + jsondata, ex);
            return false;
        }
	}

    /**
     * Format: "c-" + account number in hex + "-" + current millis in base 36 + "-" + random part
     * in base 36. For example, account "255" gives "c-ff-...". The account must be a decimal
     * integer; otherwise parseInt throws NumberFormatException, which sendReply does not catch.
     */
    private static String generateMessageId(JSONObject jmsg) {

        // c-[mailbox-id]-[time-now]-[random]
        String s = "";
        try {
			s = jmsg.getString("account");
		} catch (JSONException _ex) {}
        int mailbox_id = Integer.parseInt(s, 10);

        long hash = Math.round(Math.random() * 2116316160.0D) + 60466176L; // 36^5 .. 36^6: six base-36 digits

        return "c-" + Integer.toString(mailbox_id, 16) + "-" + Long.toString(System.currentTimeMillis(), 36) + "-" + Long.toString(hash, 36);
    }
}
