/*
 * Keeps local SQLite tables of threads and messages in step with server API replies and schedules
 * the follow-up work. sync(account) batches requests for one second, then syncAccount fetches one
 * page of threads per account and upserts them through threadsInsert. It saves the paging cursor
 * in the sync table and either asks for the next page or refreshes pinned threads and starts
 * prefetch. prefetch walks the shared dirty-thread set one thread at a time through messagesSync
 * and messagesInsert. Three static collections are shared across callbacks, and each is guarded by
 * synchronizing on itself.
 */
package com.obnora.gcmjs2;

import android.database.SQLException;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Function;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiMessenger;
import org.appcelerator.titanium.TiApplication;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Everything here is static, so every caller in the process shares the same running, throttle and
 * dirty sets.
 */
public class Sync {

    public static final boolean ENABLED = true;
    private static final String TAG = "[PUSH][SYNC]";

    /**
     * Writes at verbose level and puts TAG both as the log tag and in front of the message text.
     */
    public static void logd(String message) { Log.v(Sync.TAG, Sync.TAG + " " + message); }
    public static void logw(String message) { Log.w(Sync.TAG, Sync.TAG + " " + message); }
    public static void loge(String message) { Log.e(Sync.TAG, Sync.TAG + " " + message); }
    public static void loge(String message, Throwable t) { Log.e(Sync.TAG, Sync.TAG + " " + message, t); }

    public static void onDestroy() {
        // do nothing
    }

    /**
     * One row of the sync table. id is the row key, more is stored as a 0/1 flag, and ts and
     * utstrn are the two kinds of paging cursor a reply can advance.
     */
    private static class SyncState {
        String account = null;
        String id = null;
        int more = 0;
        long ts = 0;
        String utstrn = null;
    }

    private static final HashMap<String, SyncState> _s_runningSync = new HashMap<>(4);
    /**
     * Accounts waiting for the next delayed batch run; the first account added to an empty set is
     * the one that posts that run.
     */
    private static final HashSet<String> _s_throttles = new HashSet<>(4);
    /**
     * Thread keys (account@id/chain) that thread sync touched and whose messages prefetch still
     * has to fetch; loaded from the kv table and removed one at a time by messagesSync.
     */
    private static final HashSet<String> _s_dirtyThreads = new HashSet<>(8);

    /**
     * Returns null when no sync row has this id; callers treat that differently, since syncAccount
     * stops while messagesSync builds a fresh state.
     */
    private static SyncState syncGet(SQLiteDatabase db, String id) throws SQLException {
        Object[] row = HopaDatabase.queryObjects(db, "select account,id,more,ts,utstrn from sync where id=?", new String[] {id});
        if (row == null) {
            return null;
        }
        SyncState sync = new SyncState();
        sync.account = (String)row[0];
        sync.id = (String)row[1];
        sync.more = (int)row[2];
        sync.ts = (int)row[3];
        sync.utstrn = (String)row[4];
        return sync;
    }

    /**
     * Normalizes before writing: a null utstrn becomes "" and any nonzero more becomes 1, so a
     * stored row holds no null cursor and the flag is only ever 0 or 1.
     */
    private static void syncSet(SQLiteDatabase db, SyncState sync) {
        if (sync.utstrn == null)
            sync.utstrn = "";
        if (sync.more != 0)
            sync.more = 1;
        HopaDatabase.exec(db, "insert into sync(account,id,more,ts,utstrn) values(?,?,?,?,?)",
            new Object[] { sync.account, sync.id, sync.more, sync.ts, sync.utstrn });
    }

    /**
     * Adds the keys of the JSON object stored under account "@" and key "dirty_threads" to the
     * in-memory set. It returns false only on a query or parse failure, and syncAccount then
     * aborts; a missing row counts as success and adds nothing.
     */
    private static boolean initDirtyThreads(SQLiteDatabase db) {
        JSONObject dirtyThreads = null;
        try {
            String qs = HopaDatabase.queryString(db, "select v from kv where account=? and k=?", new String[] { "@", "dirty_threads" });
            if (qs != null) {
                try {
                    dirtyThreads = new JSONObject(qs);
                } catch (JSONException e) {
                    loge("sync: initDirtyThreads - failed to parse dirty threads data from database: " + e.getMessage());
                    return false;
                }
            }
        } catch (SQLException e) {
            loge("sync: initDirtyThreads - failed to query dirty threads data from database: " + e.getMessage());
            return false;
        }
        // Merges only: keys already in memory stay, so entries added by an earlier threadsInsert
        // survive a reload.
        if (dirtyThreads != null) {
            Iterator<String> iter = dirtyThreads.keys();
            synchronized (_s_dirtyThreads) {
                while (iter.hasNext()) {
                    String key = iter.next();
                    _s_dirtyThreads.add(key);
                }
            }
        }
        return true;
    }

    /**
     * Persists the whole in-memory dirty set as a JSON object that maps each key to one shared
     * timestamp.
     */
    private static void setDirtyThreads(SQLiteDatabase db) {
        // Milliseconds divided by 1000 gives whole seconds; every key written in this call gets
        // the same value.
        long ts = System.currentTimeMillis() / 1000;
        JSONObject dirtyThreads = new JSONObject();
        synchronized (_s_dirtyThreads) {
            for (String key : _s_dirtyThreads) {
                try {
                    dirtyThreads.put(key, ts);
                } catch (JSONException e) {
                    loge("sync: setDirtyThreads - failed to set dirty value in json: " + e.getMessage());
                }
            }
        }
        // An update statement, so it changes the stored value only when a row for account "@" and
        // key dirty_threads already exists.
        HopaDatabase.exec(db,
                "update kv set v=? where account=? and k=?",
                new String[] { dirtyThreads.toString(), "@", "dirty_threads" });
    }

    /**
     * Public entry point. It returns silently when no database is available, and otherwise hands
     * the account to the throttle.
     */
    public static void sync(String account) {
        SQLiteDatabase db = HopaDatabase.get("sync");
        if (db == null) {
            return;
        }

        try {
            syncThrottle(db, account);
        } finally {
            // Released as soon as the throttle returns, because the real work runs later on a
            // posted runnable under its own "sync throttle" hold.
            HopaDatabase.release("sync");
        }
    }

    /**
     * Collects accounts and runs them as one batch after 1000 ms. Example: sync("a") then
     * sync("b") within that second post one runnable, which syncs both accounts.
     */
    private static void syncThrottle(final SQLiteDatabase db, final String account) {
        synchronized (_s_throttles) {
            _s_throttles.add(account);
            // A size above 1 means an earlier call already posted the runnable, so this call only
            // joins the pending set.
            if (_s_throttles.size() > 1)
                return;
        }

        // Taken before posting and released at the end of the runnable, so the db reference
        // captured here stays paired with a hold across the delay.
        HopaDatabase.get("sync throttle");

        // sync all collected accounts after a short delay
        TiMessenger.postDelayedOnRuntime(new Runnable() {
            @Override
            public void run() {
                HashSet<String> accounts;
                // Copies and clears under the lock, so accounts added while this loop runs start a
                // new batch instead of being lost.
                synchronized (_s_throttles) {
                    accounts = new HashSet<>(_s_throttles.size());
                    accounts.addAll(_s_throttles);
                    _s_throttles.clear();
                }
                for (String account : accounts) {
                    syncAccount(db, account);
                }

                HopaDatabase.release("sync throttle");
            }
        }, 1000);
    }

    /**
     * Fetches one page of threads for an account and saves the returned cursor; at most one run
     * per sync id is active at a time.
     */
    private static void syncAccount(SQLiteDatabase db, String account) {
        String threading;
        // The stored threading mode picks the server view: "people" maps to "threads", and any
        // other value, including null, maps to "chains".
        if ("people".equals(Gcmjs2Module.getThreadingMode(TiApplication.getInstance().getApplicationContext())))
            threading = "threads";
        else
            threading = "chains";

        // Example: account "a" in people mode gives "a@threads=/utstrn", which is both the sync
        // table key and the in-flight key.
        final String syncid = account + "@" + threading + "=/utstrn";
        synchronized (_s_runningSync) {
            // Already running: the account goes back through the throttle, so it is retried about
            // a second later instead of being dropped.
            if (_s_runningSync.containsKey(syncid)) {
                logd("sync: skip, already running, defer sync for account: " + account + " - " + syncid);
                syncThrottle(db, account);
                return;
            }
        }

        // The dirty set is loaded from storage before new thread keys are merged in, so later
        // calls to setDirtyThreads write a set that still includes the stored entries.
        if (!initDirtyThreads(db)) {
            return;
        }

        SyncState syncState;
        try {
            syncState = syncGet(db, syncid);
        } catch (SQLException e) {
            loge("sync: failed to query sync state from database: " + e.getMessage());
            return;
        }
        // A sync row must already exist for this id; without one the account is never synced here.
        if (syncState == null) {
            return;
        }

        logd("sync: start: " + syncid);
        // Marked in flight only after every early return, so a failed precheck leaves nothing to
        // clean up.
        synchronized (_s_runningSync) {
            _s_runningSync.put(syncid, syncState);
        }

        // Asks for up to 50 threads newer than the stored utstrn cursor, which may be "" for the
        // first page.
        String args = "{\"account\":\"" + account + "\",\"threading\":\"" + threading + "\",\"q\":\"/utstrn\",\"limit\":50,\"utstrn\":\"" + syncState.utstrn + "\"}";
        HopaDatabase.get("sync account");
        if (!Gcmjs2Module.callServerApi(Gcmjs2Module.ApiCommand.threads, args, new Gcmjs2Module.CallApiResult() {
            @Override
            public void onComplete(String json) {
                // The do/while(false) lets each failure break out to the shared cleanup below, so
                // the hold release and in-flight removal happen on every path through the
                // callback.
                do {
                JSONObject result;
                try {
                    result = new JSONObject(json);
                    if (!"ok".equals(result.optString("status", "unknown")))
                        break;
                    // A failed insert breaks before syncSet, so the cursor is not advanced and the
                    // same page is requested on the next sync.
                    if (!threadsInsert(db, account, syncState, result))
                        break;

                    JSONObject params = result.has("params") ? result.getJSONObject("params") : null;
                    String params_utstrn = params != null ? params.optString("utstrn", null) : null;
                    long params_ts = params != null ? params.optLong("ts", 0) : 0;

                    JSONObject paging = result.has("paging") ? result.getJSONObject("paging") : null;
                    String paging_utstrn = paging != null ? paging.optString("utstrn", null) : null;
                    long paging_ts = paging != null ? paging.optLong("ts", 0) : 0;
                    int paging_more = (paging != null && paging.optBoolean("more", false)) ? 1 : 0;

                    JSONObject stats = result.has("stats") ? result.getJSONObject("stats") : null;
                    String stats_utstrn = stats != null ? stats.optString("utstrn", null) : null;

                    // The branch is chosen by what the reply's params echo back: a utstrn cursor,
                    // a positive ts cursor, or neither.
                    boolean no_more = true;
                    // only a utstrn based sync continues right away with the next page
                    boolean next = false;
                    // utstrn branch: the cursor moves to paging.utstrn, else stats.utstrn, else
                    // "". Example: paging {utstrn:"x9", more:true} stores "x9", more=1 and
                    // next=true.
                    if (params_utstrn != null) {
                        syncState.utstrn = paging_utstrn != null ? paging_utstrn : (stats_utstrn != null ? stats_utstrn : "");
                        no_more = paging_more == 0;
                        next = !no_more;
                    } else if (params_ts > 0) {
                        if (paging_ts > 0)
                            syncState.ts = paging_ts;
                        no_more = paging_more == 0;
                    } else {
                        syncState.ts = paging_ts;
                        syncState.utstrn = "";
                        no_more = paging_more == 0;
                    }
                    syncState.more = no_more ? 0 : 1;

                    // syncSet writes the updated state under the same sync id.
                    syncSet(db, syncState);

                    // A next page goes back through sync() and the throttle, so it runs at least a
                    // second later. By then this callback has normally removed syncid; if not,
                    // syncAccount defers again.
                    if (!next) {
                        // Pinned refresh and prefetch run only when paging stops, so they see the
                        // thread rows of every page fetched so far.
                        syncPinnedThreads(db, account, stats);
                        prefetch(db);
                    } else {
                        sync(account);
                    }
                } catch (JSONException e) {
                    loge("sync: failed to parse result: " + e.getMessage(), e);
                } catch (Throwable e) {
                    loge("sync: failed to process result: " + e.getMessage(), e);
                }
                } while (false);
                // sync done
                HopaDatabase.release("sync account");
                // The in-flight mark is removed last, after the hold release, whatever the
                // outcome.
                synchronized (_s_runningSync) {
                    _s_runningSync.remove(syncid);
                }
            }
        })) {
            // The call could not be issued, so the same cleanup as the callback runs here and no
            // cursor is written.
            HopaDatabase.release("sync account");
            synchronized (_s_runningSync) {
                _s_runningSync.remove(syncid);
            }
            loge("sync: failed to get threads state from server");
        }
    }

    /**
     * Upserts every thread in result.threads in one transaction and records their keys as dirty.
     * It returns true when there is nothing to insert and false on any failure, in which case no
     * row from this batch is kept.
     */
    private static boolean threadsInsert(SQLiteDatabase db, String account, SyncState sync, JSONObject result) {
        boolean ok = false;
        // A reply without a threads array counts as success, so the cursor still advances.
        if (!result.has("threads"))
            return true;

        boolean inTransaction = false;
        SQLiteStatement update = null;
        SQLiteStatement insert = null;
        try {
            JSONArray threads = result.getJSONArray("threads");
            int len = threads.length();
            if (len == 0) {
                return true;
            }

            HashSet<String> dirtyThreads = new HashSet<>(len);
            ArrayList<String> updateNotif = new ArrayList<>(len);
            update = db.compileStatement("update threads set account=?,id=?,chain_id=?,status=?,priority=?,type=?,ctype=?,dtype=?,ts=?,its=?,ots=?,sts=?,mts=?,utstrn=?,unseen=?,iunseen=?,starred=?,total=?,alert=?,meta=?,tags=?,message_id=?,tc=? where atid=?");
            insert = db.compileStatement("insert into threads(account,id,chain_id,status,priority,type,ctype,dtype,ts,its,ots,sts,mts,utstrn,unseen,iunseen,starred,total,alert,meta,tags,message_id,tc,atid) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // One transaction for the whole batch: a single failing thread rolls back every row
            // written before it.
            db.beginTransactionNonExclusive();
            inTransaction = true;
            int inserted = 0;
            int updated = 0;
            // Walks the array from last to first, so the first element in the reply is the last
            // one written.
            for (int i = len - 1; i >= 0; --i) {
                JSONObject thread = threads.getJSONObject(i);
                String id = thread.getString("id");
                String cid = thread.optString("chain_id", "");
                String tc;
                // An empty id is replaced by ':' so charAt cannot fail. Examples: id "c5" gives
                // "tc"; id "42" with no chain_id gives "t"; id "42" with chain_id "7" gives "c".
                char type_ind = id.isEmpty() ? ':' : id.charAt(0);
                if (type_ind == '-' || type_ind == '~' || type_ind == 'c') {
                    tc = "tc";
                } else if (cid.isEmpty()) {
                    tc = "t";
                } else {
                    tc = "c";
                }

                // The row key joins account, id and chain. Example: "a@42/7", or "a@42/" when
                // chain_id is empty; pinned sync and prefetch build and parse the same format.
                String atid = account + "@" + id + "/" + cid;
                // getJSONObject throws when meta or tags is missing, which aborts and rolls back
                // the whole batch.
                JSONObject meta = thread.getJSONObject("meta");
                String meta_str = meta != null ? meta.toString() : "{}";
                JSONObject tags = thread.getJSONObject("tags");
                String tags_str = tags != null ? tags.toString() : "{}";
                // Threads with ctype 4 whose meta lacks unseenmts have their notifications
                // cancelled, but only after the batch commits.
                if (thread.optLong("ctype", 0) == 4 && (meta != null && !meta.has("unseenmts"))) {
                    updateNotif.add(id);
                }

                // update
                bindSqlThreadArgs(update, thread, account, id, cid, meta_str, tags_str, tc, atid);

                // Update first and insert only if no row matched atid, which gives one row per
                // atid without a separate lookup.
                int count = update.executeUpdateDelete();
                update.clearBindings();
                if (count == 0) {
                    // insert
                    bindSqlThreadArgs(insert, thread, account, id, cid, meta_str, tags_str, tc, atid);

                    long rowId = insert.executeInsert();
                    insert.clearBindings();
                    // Throwing here lands in the SQLException handler, and endTransaction then
                    // rolls the batch back.
                    if (rowId < 0) {
                        loge("threadsInsert - failed to update and insert thread: " + atid);
                        throw new SQLException("didn't insert");
                    }
                    ++inserted;
                } else {
                    ++updated;
                }
                dirtyThreads.add(atid);
            }

            logd("threadsInsert - updated: " + updated + ", inserted: " + inserted + " - " + account);
            // Only marks success; the commit happens in endTransaction in finally. The dirty keys
            // are merged after this, so a failed batch adds none.
            db.setTransactionSuccessful();

            synchronized (_s_dirtyThreads) {
                _s_dirtyThreads.addAll(dirtyThreads);
            }

            for(String thread_id:updateNotif){
                Gcmjs2Module.cancelNotificationsOfThreadImpl(account, thread_id, false);
            }
            ok = true;
        } catch (JSONException e) {
            loge("sync: threadsInsert - failed to parse threads from result: " + e.getMessage(), e);
        } catch (SQLException e) {
            loge("sync: threadsInsert - failed to update threads in database: " + e.getMessage(), e);
        } catch (Throwable e) {
            loge("sync: threadsInsert - error: " + e.getMessage(), e);
        } finally {
            // Commits if setTransactionSuccessful ran and rolls back otherwise; the statements are
            // closed on both paths.
            if (inTransaction) {
                db.endTransaction();
            }
            if (update != null)
                update.close();
            if (insert != null)
                insert.close();
        }
        return ok;
    }

    /**
     * Positions 1 to 23 follow the same column order in both the update and the insert, so one
     * binder serves both statements.
     */
    private static void bindSqlThreadArgs(SQLiteStatement stat, JSONObject th, String account, String id, String cid, String meta, String tags, String tc, String atid) {
        stat.bindString(1, account);
        stat.bindString(2, id);
        stat.bindString(3, cid);
        stat.bindLong(4, th.optLong("status", 0));
        // Missing fields fall back to defaults: priority 1, type and dtype "c", "" for strings and
        // 0 for other numbers.
        stat.bindLong(5, th.optLong("priority", 1));
        stat.bindString(6, th.optString("type", "c"));
        stat.bindLong(7, th.optLong("ctype", 0));
        stat.bindString(8, th.optString("dtype", "c"));
        stat.bindLong(9, th.optLong("ts", 0));
        stat.bindLong(10, th.optLong("its", 0));
        stat.bindLong(11, th.optLong("ots", 0));
        stat.bindLong(12, th.optLong("sts", 0));
        stat.bindLong(13, th.optLong("mts", 0));
        stat.bindString(14, th.optString("utstrn", ""));
        stat.bindLong(15, th.optLong("unseen", 0));
        stat.bindLong(16, th.optLong("iunseen", 0));
        stat.bindLong(17, th.optLong("starred", 0));
        stat.bindLong(18, th.optLong("total", 0));
        stat.bindString(19, th.optString("alert", ""));
        stat.bindString(20, meta);
        stat.bindString(21, tags);
        stat.bindString(22, th.optString("message_id", ""));
        stat.bindString(23, tc);
        // For the update, position 24 is the where clause key; for the insert it fills the atid
        // column.
        stat.bindString(24, atid);
    }

    /**
     * Refetches the account's pinned threads when the server's pinned cursor differs from the
     * stored one or a stored pinned thread is dirty, then rewrites kv (account, "pinned").
     */
    private static void syncPinnedThreads(final SQLiteDatabase db, final String account, JSONObject stats) {
        if (stats == null || !stats.has("pinned")) {
            return;
        }

        try {
            JSONObject pinned = stats.getJSONObject("pinned");
            // Both sides default to "0", so when neither the reply nor the stored value carries a
            // utstrn they compare equal.
            String ts = pinned != null ? pinned.optString("utstrn", "0") : "0";

            JSONObject currentPinned = null;
            String currentUtstrn = "0";
            try {
                String qs = HopaDatabase.queryString(db, "select v from kv where account=? and k=?", new String[] { account, "pinned" });
                if (qs != null) {
                    try {
                        currentPinned = new JSONObject(qs);
                        currentUtstrn = currentPinned.optString("utstrn", "0");
                    } catch (JSONException e) {
                        loge("sync: syncPinnedThreads - failed to parse pinned data from database: " + e.getMessage());
                    }
                }
            } catch (SQLException e) {
                loge("sync: syncPinnedThreads - failed to query pinned data from database: " + e.getMessage());
                return;
            }
            // A missing or unparsable stored value ends here, so a refresh happens only once a
            // pinned row already exists.
            if (currentPinned == null) {
                return;
            }

            boolean pinnedChanged = !currentUtstrn.equals(ts);
            if (!pinnedChanged) {
                // Same cursor, but a pinned thread that threadsInsert just touched still forces a
                // refresh.
                JSONObject pinnedThreads = currentPinned.optJSONObject("atids");
                if (pinnedThreads != null) {
                    Iterator<String> iter = pinnedThreads.keys();
                    synchronized (_s_dirtyThreads) {
                        while (iter.hasNext()) {
                            String key = iter.next();
                            if (_s_dirtyThreads.contains(key)) {
                                pinnedChanged = true;
                                break;
                            }
                        }
                    }
                }
            }
            if (!pinnedChanged) {
                return;
            }

            // Asks the pinned API to fetch threads of kind "tc".
            String args = "{\"account\":\"" + account + "\",\"fetch\":\"tc\"}";

            HopaDatabase.get("syncPinnedThreads");
            if (!Gcmjs2Module.callServerApi(Gcmjs2Module.ApiCommand.pinnedThreads, args, new Gcmjs2Module.CallApiResult() {
                @Override
                public void onComplete(String json) {
                    do {
                    JSONObject result;
                    try {
                        result = new JSONObject(json);
                        if (!"ok".equals(result.optString("status", "unknown")))
                            break;
                        if (!result.has("threads"))
                            break;

                        // Stored shape: {utstrn, atids: {atid: thread}, tids: {id: true}}; each
                        // thread gains its account, a non-null chain_id and its atid.
                        JSONObject normalizedPinned = new JSONObject();
                        normalizedPinned.put("utstrn", result.optString("utstrn", "0"));
                        JSONObject atids = new JSONObject();
                        JSONObject tids = new JSONObject();

                        JSONObject threads = result.optJSONObject("threads");
                        Iterator<String> iter = threads.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            JSONObject thread = threads.getJSONObject(key);
                            thread.put("account", account);
                            String cid = thread.optString("chain_id", "");
                            String id = thread.optString("id", "");
                            thread.put("chain_id", cid);
                            // Built in the same "account@id/chain" form as threadsInsert, so these
                            // keys can match entries in the dirty set.
                            String atid = account + "@" + id + "/" + cid;
                            thread.put("atid", atid);
                            atids.put(atid, thread);
                            tids.put(id, true);
                        }

                        normalizedPinned.put("atids", atids);
                        normalizedPinned.put("tids", tids);
                        String pinnedJson = normalizedPinned.toString();
                        // An update statement, so this only replaces a pinned row that already
                        // exists; that row was required above.
                        HopaDatabase.exec(db,
                                "update kv set v=? where account=? and k=?",
                                new String[] { pinnedJson, account, "pinned" });
                    } catch (JSONException e) {
                        loge("sync: syncPinnedThreads - failed to parse pinned data from result: " + e.getMessage());
                    } catch (Throwable e) {
                        loge("sync: syncPinnedThreads - error: " + e.getMessage(), e);
                    }
                    } while (false);
                    HopaDatabase.release("syncPinnedThreads");
                }
            })) {
                // The call was not issued, so the hold is released here instead of in the
                // callback.
                HopaDatabase.release("syncPinnedThreads");
            }
        } catch (JSONException e) {
            loge("sync: syncPinnedThreads - failed to parse pinned data: " + e.getMessage());
            return;
        } catch (Throwable e) {
            loge("sync: syncPinnedThreads - error: " + e.getMessage(), e);
            return;
        }
    }

    /**
     * Fetches the messages of one dirty thread at a time; the callback's success chain described
     * below then picks the next.
     */
    private static void prefetch(SQLiteDatabase db) {
        synchronized (_s_runningSync) {
            // The fixed key in the running map limits prefetch to one chain at a time, even when
            // several thread syncs finish close together.
            if (_s_runningSync.containsKey("@prefetch/thread")) {
                logd("sync: prefetch - skip, already running");
                return;
            }
        }

        String atid;
        synchronized (_s_dirtyThreads) {
            if (_s_dirtyThreads.isEmpty()) {
                logd("sync: prefetch - no dirty threads");
                return;
            }
            // A HashSet has no order, so the next thread picked is arbitrary; it leaves the set
            // only when messagesSync succeeds.
            atid = _s_dirtyThreads.iterator().next();
        }

        // Example: "a@42/7" gives account "a", thread "42", chain "7". For "a@42/" split drops the
        // trailing empty part, so right has length 1 and the chain becomes "".
        String[] parts = atid.split("@");
        String account = parts[0];
        String[] right = parts[1].split("/");
        String thread_id = right[0];
        String chain_id;
        if (right.length > 1)
            chain_id = right[1];
        else
            chain_id = "";

        SyncState state = new SyncState();
        state.id = atid;
        state.account = account;
        synchronized (_s_runningSync) {
            _s_runningSync.put("@prefetch/thread", state);
        }
        final SQLiteDatabase fdb = db;

        HopaDatabase.get("prefetch");
        // The callback clears the prefetch mark before it decides whether to continue, so the
        // delayed prefetch call is not blocked by its own mark.
        messagesSync(db, atid, account, thread_id, chain_id, new Function<Boolean, Void>() {
            @Override
            public Void apply(Boolean ok) {
                synchronized (_s_runningSync) {
                    _s_runningSync.remove("@prefetch/thread");
                }
                // On success the next dirty thread is prefetched 200 ms later. The chain stops
                // when the set is empty or a fetch fails; the failed thread stays dirty for the
                // next sync.
                if (ok) {
                    HopaDatabase.get("prefetch success");
                    TiMessenger.postDelayedOnMain(new Runnable() {
                        @Override
                        public void run() {
                            prefetch(fdb);
                            HopaDatabase.release("prefetch success");
                        }
                    }, 200);
                }
                HopaDatabase.release("prefetch");
                return null;
            }
        });
    }

    /**
     * Fetches message pages for one thread, following utstrn paging with 50 ms gaps. callback is
     * applied once, when the chain ends: true on a completed fetch, false on any failure.
     */
    private static void messagesSync(final SQLiteDatabase db, final String atid, final String account, final String thread_id, final String chain_id, final Function<Boolean, Void> callback) {
        final SyncState syncState;
        // Left open on purpose, so cursor fields can be appended before the closing brace is added
        // below.
        String args = "{\"account\":\"" + account + "\",\"thread_id\":\"" + thread_id + "\",\"chain_id\": \"" + chain_id + "\",\"mode\":\"display\",\"limit\":50";
        try {
            // Message sync rows use the key account@thread@chain@. Example: "a@42@7@", or "a@42@@"
            // for an empty chain.
            SyncState _syncState = syncGet(db, account + "@" + thread_id + "@" + chain_id + "@");
            if (_syncState != null) {
                syncState = _syncState;
                // The stored utstrn is sent both as utstrn and as ctstrn.
                args += ",\"utstrn\":\"" + syncState.utstrn + "\",\"ctstrn\":\"" + syncState.utstrn + "\"";
            } else {
                // A fresh state lives only in memory until syncSet runs after a good reply.
                syncState = new SyncState();
                syncState.id = account + "@" + thread_id + "@" + chain_id + "@";
                syncState.ts = 0;
                syncState.utstrn = "";
            }
            syncState.account = account;
        } catch (SQLException e) {
            loge("sync: messagesSync - failed to query sync state from database: " + e.getMessage());
            callback.apply(false);
            return;
        }

        args += "}";
        HopaDatabase.get("messagesSync");
        if (!Gcmjs2Module.callServerApi(Gcmjs2Module.ApiCommand.messages, args, new Gcmjs2Module.CallApiResult() {
            @Override
            public void onComplete(String json) {
                // A null reply is an HTTP failure: it reports false, so a prefetch chain stops.
                if (json == null) {
                    HopaDatabase.release("messagesSync");
                    callback.apply(false);
                    return;
                }

                boolean ok = false;
                do {
                JSONObject result;
                try {
                    // A non-ok status or a failed insert breaks out with ok still false, so
                    // callback gets false and the cursor is not saved.
                    result = new JSONObject(json);
                    if (!"ok".equals(result.optString("status", "unknown")))
                        break;
                    if (!messagesInsert(db, account, result, thread_id))
                        break;

                    JSONObject params = result.has("params") ? result.getJSONObject("params") : null;
                    String params_utstrn = params != null ? params.optString("utstrn", null) : null;
                    long params_ts = params != null ? params.optLong("ts", 0) : 0;

                    JSONObject paging = result.has("paging") ? result.getJSONObject("paging") : null;
                    String paging_utstrn = paging != null ? paging.optString("utstrn", null) : null;
                    long paging_ts = paging != null ? paging.optLong("ts", 0) : 0;
                    int paging_more = (paging != null && paging.optBoolean("more", false)) ? 1 : 0;

                    boolean more = false;
                    // only a utstrn based sync fetches the next page right away
                    boolean next = false;
                    // utstrn branch: the cursor moves to paging.utstrn, else the echoed one; next
                    // follows paging.more. Example: params "u1" with paging {utstrn:"u2",
                    // more:true} stores "u2" and requests another page.
                    if (params_utstrn != null && !params_utstrn.isEmpty()) {
                        syncState.utstrn = paging_utstrn != null ? paging_utstrn : params_utstrn;
                        more = paging_more != 0;
                        next = more;
                    } else {
                        // Any other reply: ts always takes paging.ts, and utstrn is replaced only
                        // when no positive ts was sent. A null paging.utstrn is stored as "" by
                        // syncSet.
                        syncState.ts = paging_ts;
                        if (params_ts <= 0)
                            syncState.utstrn = paging_utstrn;
                        more = paging_more != 0;
                    }
                    syncState.more = more ? 1 : 0;

                    syncSet(db, syncState);
                    // Stores the in-memory dirty set as it stands at this point, with a fresh
                    // timestamp.
                    setDirtyThreads(db);
                    synchronized (_s_dirtyThreads) {
                        // The thread leaves the in-memory dirty set once one page has been stored,
                        // even when more pages follow.
                        _s_dirtyThreads.remove(atid);
                    }

                    // next
                    if (next) {
                        HopaDatabase.get("messagesSync more");
                        TiMessenger.postDelayedOnMain(new Runnable() {
                            @Override
                            public void run() {
                                messagesSync(db, atid, account, thread_id, chain_id, callback);
                                HopaDatabase.release("messagesSync more");
                            }
                        }, 50);
                        HopaDatabase.release("messagesSync");
                        return;
                    }
                    ok = true;
                } catch (JSONException e) {
                    loge("sync: messagesSync - failed to parse result: " + e.getMessage(), e);
                } catch (Throwable e) {
                    loge("sync: messagesSync - failed to process result: " + e.getMessage(), e);
                }
                } while (false);
                // Reached after success or any failure caught above; ok tells the prefetch chain
                // whether to continue.
                HopaDatabase.release("messagesSync");
                callback.apply(ok);
            }
        })) {
            // The request could not be issued, so the callback reports failure at once.
            loge("sync: messagesSync - failed to get messages state from server");
            HopaDatabase.release("messagesSync");
            callback.apply(false);
        }
    }

    /**
     * Upserts result.messages for one thread in one transaction and then cancels notifications. It
     * returns true when there are no messages, including when the array is missing.
     */
    private static boolean messagesInsert(SQLiteDatabase db, String account, JSONObject result, String id) {
        ArrayList<String> notificationIds = new ArrayList<>(16);
        JSONArray messages = null;
        try {
            // A missing messages array is only logged; len becomes 0 and the method reports
            // success.
            messages = result.getJSONArray("messages");
        } catch (JSONException e) {
            loge("sync: messagesInsert - failed to parse messages from result: " + e.getMessage(), e);
        }
        int len = messages != null ? messages.length() : 0;
        if (len == 0) {
            return true;
        }

        boolean ok = false;
        boolean inTransaction = false;
        SQLiteStatement stat_update = null;
        SQLiteStatement stat_update2 = null;
        SQLiteStatement stat_insert = null;
        try {
            stat_update = db.compileStatement("update messages set thread_id=?,chain_id=?,re=?,mode=?,ts=?,sts=?,mts=?,attachments=?,attachcntr=?,metadata=?,tags=?,unseen=?,starred=?,utstrn=?,sturi=?,cid=?,people=?,subject=?,message=? where account=? and id=?");
            stat_update2 = db.compileStatement("update messages set thread_id=?,chain_id=?,re=?,mode=?,ts=?,sts=?,mts=?,attachments=?,attachcntr=?,metadata=?,tags=?,unseen=?,starred=?,utstrn=?,sturi=? where account=? and id=?"); 
            stat_insert = db.compileStatement("insert into messages(thread_id,chain_id,re,mode,ts,sts,mts,attachments,attachcntr,metadata,tags,unseen,starred,utstrn,sturi,cid,people,subject,message,account,id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

            db.beginTransactionNonExclusive();
            inTransaction = true;
            // Threads whose id starts with "c:" are treated as channels and collect no
            // notification ids.
            boolean isChannel = id.startsWith("c:");
            int updated = 0;
            int inserted = 0;
            // Walks the messages from last to first, as threadsInsert does for threads.
            for (int i = len - 1; i >= 0; --i) {
                JSONObject message = messages.getJSONObject(i);
                String message_id = null;
                int unseen = message.optInt("unseen", 0);
                int mode = message.optInt("mode", 0);
                String utstrn = null;
                String message_id1 =null ;
                message_id = message.optString("id","");
                // Outside channels, a message with unseen 0 or mode below 1 queues
                // account@message_id for notification cancel. Example: unseen 1 with mode 2 is not
                // queued.
                if(!isChannel && (unseen == 0 || mode < 1)) {
                    message_id1 = account + "@" + message_id;
                    notificationIds.add(message_id1);
                }

                utstrn = message.optString("utstrn", "");
                JSONObject metadata = message.optJSONObject("metadata");
                String metadata_str = metadata != null ? metadata.toString() : "{}";
                // tags may arrive as an array or as an object; either is stored as JSON text, and
                // "[]" is stored when both are absent.
                JSONArray tags = message.optJSONArray("tags");
                String tags_str = tags != null ? tags.toString() : "[]";
                if (tags == null) {
                    JSONObject tobj = message.optJSONObject("tags");
                    tags_str = tobj != null ? tobj.toString() : "[]";
                }
                JSONArray people = message.optJSONArray("people");
                String people_str = people != null ? people.toString() : "[]";
                String attach_str = "[]";
                // attach_str stays "[]" for a missing or empty array, and attachcntr stores the
                // array length.
                JSONArray attachments = message.optJSONArray("attachments");
                int attachcntr = attachments != null ? attachments.length() : 0;
                if (attachcntr > 0) {
                    attach_str = attachments.toString();
                }
                int starred = message.optInt("starred", 0);
                String sturi = message.optString("sturi", "");
                String sync = message.optString("sync", "");
                int count = 0;
                // Messages marked sync "u" use the narrower update, which leaves cid, people,
                // subject and message untouched.
                if ("u".equals(sync)) {
                    bindSqlMessageArgs(true, stat_update2, message, account, id, message_id, unseen, mode, utstrn, metadata_str, tags_str, people_str, attachcntr, attach_str, starred, sturi);
                    count = stat_update2.executeUpdateDelete();
                    stat_update2.clearBindings();
                }else{
                    bindSqlMessageArgs(false, stat_update, message, account, id, message_id, unseen, mode, utstrn, metadata_str, tags_str, people_str, attachcntr, attach_str, starred, sturi);
                    count = stat_update.executeUpdateDelete();
                    stat_update.clearBindings();
                }
                if (count == 0) {

                    // A "u" message with no matching row is neither inserted nor counted, so it is
                    // skipped.
                    if(!"u".equals(sync)){
                        // insert
                        bindSqlMessageArgs(false, stat_insert, message, account, id, message_id, unseen, mode, utstrn, metadata_str, tags_str, people_str, attachcntr, attach_str, starred, sturi);
                        long rowId = stat_insert.executeInsert();
                        stat_insert.clearBindings();
                        // A negative row id throws, so the catch below rolls back the whole batch.
                        if (rowId < 0) {
                            throw new SQLException("didn't insert");
                        }
                        ++inserted;
                    }
                } else {
                    ++updated;
                }
            }

            logd("messagesInsert - updated: " + updated + ", inserted: " + inserted + " - " + account + "@" + id);
            db.setTransactionSuccessful();
            ok = true;
        } catch (JSONException e) {
            loge("sync: messagesInsert - failed to parse properties from messages object: " + e.getMessage(), e);
        } catch (SQLException e) {
            loge("sync: messagesInsert - failed to update messages in database: " + e.getMessage(), e);
        } catch (Throwable e) {
            loge("sync: messagesInsert - error: " + e.getMessage(), e);
        } finally {
            if (inTransaction) {
                db.endTransaction();
            }
            if (stat_update != null)
                stat_update.close();
            if (stat_update2 != null)
                stat_update2.close();
            if (stat_insert != null)
                stat_insert.close();
        }
        // Runs after finally whatever ok is, so ids queued before a failure are still cancelled.
        if(notificationIds.size() > 0){
            Gcmjs2Module.cancelNotificationsImpl(notificationIds.toArray(),false);
        }
        return ok;
    }

    /**
     * Positions 1 to 15 are shared, and position 1 takes the thread id argument, not the message's
     * own id. The update flag picks the tail that matches the given statement.
     */
    private static void bindSqlMessageArgs(boolean update, SQLiteStatement stat_update, JSONObject message, String account, String id, String message_id, int unseen, int mode, String utstrn, String metadata_str, String tags_str, String people_str, int attachcntr, String attach_str, int starred, String sturi) {
        stat_update.bindString(1, id);
        stat_update.bindString(2, message.optString("chain_id", ""));
        stat_update.bindLong(3, message.optLong("re", 0));
        stat_update.bindLong(4, mode);
        stat_update.bindLong(5, message.optLong("ts", 0));
        stat_update.bindLong(6, message.optLong("sts", 0));
        stat_update.bindLong(7, message.optLong("mts", 0));
        stat_update.bindString(8, attach_str);
        stat_update.bindLong(9, attachcntr);
        stat_update.bindString(10, metadata_str);
        stat_update.bindString(11, tags_str);
        stat_update.bindLong(12, unseen);
        stat_update.bindLong(13, starred);
        stat_update.bindString(14, utstrn);
        stat_update.bindString(15, sturi);
        // The narrow update ends with its where clause at 16 and 17. The other tail fills 16 to
        // 21, which fits both the full update's where clause and the insert's last two columns.
        if( update == true ){
            stat_update.bindString(16, account);
            stat_update.bindString(17, message_id);
        }else {
            stat_update.bindString(16, message.optString("cid", ""));
            stat_update.bindString(17, people_str);
            stat_update.bindString(18, message.optString("subject", ""));
            stat_update.bindString(19, message.optString("message", ""));
            stat_update.bindString(20, account);
            stat_update.bindString(21, message_id);

        }
    }
}
