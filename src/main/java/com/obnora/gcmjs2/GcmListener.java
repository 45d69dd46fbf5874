/*
 * Handles Firebase Cloud Messaging callbacks: a new token is forwarded to
 * Gcmjs2Module.onTokenRefresh, and each incoming message is parsed and dispatched.
 * onMessageReceived refreshes the widget and checks whether a module instance exists and is in the
 * foreground. getJSONData then collects the data payload into a log line and, in the foreground
 * case only, into a KrollDict. The "type" field of the parsed jsondata chooses between sync
 * handling, notification removal, delivery to the running app and a local notification. When there
 * is no module instance, the activity stack is terminated once the message has been handled.
 */
package com.obnora.gcmjs2;

import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmListener extends FirebaseMessagingService
{
    /**
     * Any JsonResult that getJSONData returns has non-null jsondata and jobj; type, uid, tid and
     * mid stay null when the JSON lacks those keys.
     */
    private static class JsonResult
    {
        public  String      type;
        public  String      tid;
        public  String      uid;
        public  String      mid;
        public  String      jsondata;
        public  JSONObject  jobj;
    }

    @Override
    public void onNewToken(String token)
    {
        Gcmjs2Module.logd("Refreshed token");
        // The second argument names the callback the token came from.
        Gcmjs2Module.onTokenRefresh(token, "onNewToken");
    }

   /**
    * Process push messages (server --> phone) sent via FCM:
    *      - sync and delete pushes are handled directly,
    *      - else if app is in foreground: pushes are delivered to the app,
    *      - else (app in background or not running): pushes are replaced by local
    *         notifications.
    * HopWidget is updated on each push.
    */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        if(message == null)
        {
            Gcmjs2Module.loge("onMessageReceived: no message!?");
            return;
        }
        // update widget
        Gcmjs2Module.updateWidget();
        //
        final Gcmjs2Module instance = Gcmjs2Module.getInstance();       // not null if app alive
        // Foreground delivery needs both a live instance and isInFg returning true; otherwise the
        // message follows the background path.
        final boolean fgOn = (instance != null) && Gcmjs2Module.isInFg();
        //
        final StringBuilder sb = new StringBuilder(512);
        // extraData is created only when fgOn is true, so it is non-null in every branch below
        // that checks fgOn.
        KrollDict extraData = null;
        if(fgOn)
        {
            sb.append("app in foreground");
            extraData = new KrollDict(24);
        }
        else
        {
            sb.append((instance != null) ? "app in background" : "app not running");
        }
        //
        final JsonResult jsonResult = getJSONData(instance, message, sb, extraData, false);
        // When no instance exists, a null result also means getJSONData has already terminated the
        // activity stack.
        if(jsonResult == null)
        {
            // invalid or missing jsondata
            return;
        }
        //
        // ---
        // from onMessageReceived
        //     [message_id] - string containing the message ID
        //     [message_type] - string containing the message type
        //     [from] - string containing the message’s Sender ID
        //     [to] - string containing the message’s recepient
        //     [sent_time] - Long containing the time the message was sent
        //     [ttl] - Integer containing the time to live in seconds for the message
        //     [notification] - RemoteMessage.Notification containing the message’s Notifcation Payload
        //
        if(fgOn)
        {
            final String messageId = message.getMessageId();
            if(messageId != null)
            {
                sb.append(" ; message_id=").append(messageId);
                extraData.put("message_id", messageId);
            }
            final String messageType = message.getMessageType();
            if(messageType != null)
            {
                sb.append(" ; message_type=").append(messageType);
                extraData.put("message_type", messageType);
            }
            final String from = message.getFrom();
            if(from != null)
            {
                sb.append(" ; from=").append(from);
                extraData.put("from", from);
            }
            final String to = message.getTo();
            if(to != null)
            {
                sb.append(" ; to=").append(to);
                extraData.put("to", to);
            }
            // sent_time and ttl are added on every foreground message, without a null check.
            extraData.put("sent_time", message.getSentTime());
            extraData.put("ttl", message.getTtl());
            //
            final RemoteMessage.Notification noti = message.getNotification();
            if(noti != null)
            {
                final String title = noti.getTitle();
                if(title != null)
                {
                    sb.append(" ; title=").append(title);
                    extraData.put("title", title);
                }
                final String body = noti.getBody();
                if(body != null)
                {
                    sb.append(" ; body=").append(body);
                    extraData.put("body", body);
                }
                final String clickAction = noti.getClickAction();
                if(clickAction != null)
                {
                    sb.append(" ; click_action=").append(clickAction);
                    extraData.put("click_action", clickAction);
                }
                final String color = noti.getColor();
                if(color != null)
                {
                    sb.append(" ; color=").append(color);
                    extraData.put("color", color);
                }
                final String icon = noti.getIcon();
                if(icon != null)
                {
                    sb.append(" ; icon=").append(icon);
                    extraData.put("icon", icon);
                }
                final Uri link = noti.getLink();
                if(link != null)
                {
                    sb.append(" ; link=").append(link);
                    // The link Uri is stored in its string form.
                    extraData.put("link", link.toString());
                }
                final String sound = noti.getSound();
                if(sound != null)
                {
                    sb.append(" ; sound=").append(sound);
                    extraData.put("sound", sound);
                }
                final String tag = noti.getTag();
                if(tag != null)
                {
                    sb.append(" ; tag=").append(tag);
                    extraData.put("tag", tag);
                }

            }
        }
        //
        // process push
        //
        if("sync".equals(jsonResult.type))
        {
            // sync push (for a single user id)
            if(instance != null)
            {
                // With a live instance, the module handles the sync and receives the log text;
                // otherwise Sync.sync is called with the uid from the JSON.
                instance.handleSyncPush(false, jsonResult.jobj, sb);
            }
            else
            {
                Sync.sync(jsonResult.uid);
            }
        }
        else if("sync.all".equals(jsonResult.type))
        {
            // sync push (for all user id's)
            if(instance != null)
            {
                // Without an instance, no action is taken for "sync.all".
                instance.handleSyncPush(true, jsonResult.jobj, sb);
            }
        }
        else if("delete_mid".equals(jsonResult.type))
        {
            // delete one or more notifications
            Gcmjs2Module.logd("onMessageReceived: remove ids: " + sb);
            // An empty mid together with a tid starting "c:" removes all notifications of that
            // thread for the uid; for example, mid "" and tid "c:42" clear thread "c:42".
            if((jsonResult.mid != null) && jsonResult.mid.isEmpty() && (jsonResult.tid != null) && jsonResult.tid.startsWith("c:"))
            {
                Gcmjs2Module.logd("onMessageReceived: remove channel notifications, tid: " + jsonResult.tid);
                Gcmjs2Module.cancelNotificationsOfThreadImpl(jsonResult.uid, jsonResult.tid, false);
            }
            else if(jsonResult.mid != null)
            {
                // Otherwise mid is a comma-separated list, and each id is prefixed with the uid;
                // for example, uid "u1" and mid "5,7" give "u1@5" and "u1@7".
                final String[] ids = jsonResult.mid.split(",");
                final String[] ids2 = new String[ids.length];
                for(int k = 0; k < ids.length; k++)
                {
                    ids2[k] = jsonResult.uid + "@" + ids[k];
                    Gcmjs2Module.logd("onMessageReceived: remove notification id: " + ids2[k]);
                }
                Gcmjs2Module.cancelNotificationsImpl(ids2, false);
            }
        }
        else
        {
            if(fgOn)
            {
                // app is in foreground
                Gcmjs2Module.logd("onMessageReceived: pass to foreground app - " + sb);
                // These flags mark the message as delivered while the app was open, not through a
                // notification click.
                extraData.put("clicked", false);
                extraData.put("foreground", true);
                // fgOn guarantees that instance is non-null here.
                instance.fireMessage(extraData);
            }
            else
            {
                // app is in background or not running, push
                Gcmjs2Module.logd("onMessageReceived: create notification - " + sb);
                // This service is the Context, and both the parsed object and the raw jsondata
                // string are passed on.
                Gcmjs2Module.createNotification(this, jsonResult.jobj, jsonResult.jsondata);
            }
        }
        //
        // forced app shutdown
        //
        if(instance == null)
        {
            // close the app
            final Runnable r = new Runnable()
            {
                @Override
                public void run()
                {
                    TiApplication.terminateActivityStack();
                }
            };
            // The shutdown is posted to the main thread because FirebaseMessagingService calls
            // onMessageReceived off the main thread.
            TiMessenger.postOnMain(r);
        }
    }

   /**
    * Convenience function to parse JSON object.
    */
    private JsonResult getJSONData(Gcmjs2Module module, RemoteMessage message, final StringBuilder sb,
                                   final KrollDict extraData, final boolean addJSONData)
    {
        // Each non-null data entry is appended to sb as " ; data.key=value", except jsondata,
        // whose value is appended only when addJSONData is true; extraData, when given, receives
        // all of these entries.
        final JsonResult jsonResult = new JsonResult();
        // ---
        final Map<String, String> data = message.getData();
        if(data != null)
        {
            for(String k : data.keySet())
            {
                final String v = data.get(k);
                if(v != null)
                {
                    if(k.equals("jsondata"))
                    {
                        sb.append(" ; data.jsondata");
                        if(addJSONData)
                        {
                            sb.append("=").append(v);
                        }
                        jsonResult.jsondata = v;
                    }
                    else
                    {
                        sb.append(" ; data.").append(k).append("=").append(v);
                    }
                    if(extraData != null)
                    {
                        extraData.put(k, v);
                    }
                }
            }
        }
        // ---
        // parse jsondata
        if(jsonResult.jsondata != null)
        {
            try
            {
                // Malformed JSON throws before jobj is assigned, which leaves jobj null, so the
                // message is rejected below.
                jsonResult.jobj = new JSONObject(jsonResult.jsondata);
                jsonResult.type = jsonResult.jobj.has("type") ? jsonResult.jobj.getString("type") : null;
                jsonResult.uid = jsonResult.jobj.has("uid") ? jsonResult.jobj.getString("uid") : null;
                jsonResult.tid = jsonResult.jobj.has("tid") ? jsonResult.jobj.getString("tid") : null;
                jsonResult.mid = jsonResult.jobj.has("mid") ? jsonResult.jobj.getString("mid") : null;
            }
            catch(JSONException e)
            {
                Gcmjs2Module.loge("onMessageReceived: failed to parse jsondata - " + sb + " - error: " + e);
            }

        }
        else
        {
            Gcmjs2Module.loge("onMessageReceived: no jsondata - " + sb);
        }
        // ---
        if(jsonResult.jobj == null)
        {
            //  (invalid/missing jsondata)
            if(module == null)
            {
                // close the app
                TiApplication.terminateActivityStack();
            }
            // Null tells onMessageReceived to stop. When module is null, the activity stack has
            // just been terminated above, because the caller's early return skips its own shutdown
            // step.
            return null;
        }
        return jsonResult;
    }
}
