/*
 * Bridges the device contacts provider to script callers: it reads contacts and groups in a
 * background task, launches the system editor to add or edit a contact, and deletes a contact by
 * id. getUpdatedContacts, editContact and deleteContact first run the module's permission check
 * and continue only when it is granted. A contacts read compares each contact's summed raw version
 * with the id-to-version map the caller sent. Only changed contacts are rebuilt, and their photos
 * are written as PNG files under a directory. They are streamed back through the callback in
 * batches, and a final call lists current ids with versions and the ids that vanished. Only one
 * full read is tracked at a time: starting another cancels the previous one, while a groups-only
 * read runs alongside without being tracked.
 */
package com.obnora.hopandroid2;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.common.LoggingAsyncTask;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.util.TiActivityResultHandler;
import org.appcelerator.titanium.util.TiActivitySupport;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiUIHelper;

/**
 * Cursors and streams are closed in explicit finally blocks; the suppression only silences the
 * suggestion to turn those blocks into try-with-resources.
 */
@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class HopContacts {

    /**
     * Supplies the permission checks and the Kroll object that every callback reply is invoked
     * against; the nested task reaches it through its HopContacts reference.
     */
    private final Hopandroid2Module _module;

    /**
     * The full read started most recently, kept so the next request can cancel it; read and
     * replaced only inside the synchronized getUpdatedContactsInternal, and groups-only tasks are
     * never stored here.
     */
    private ContactsUpdateTask _currentUpdateTask = null;

    // Constructor

    public HopContacts(Hopandroid2Module module) {
        _module = module;
    }

    // Contacts list management

    public void getUpdatedContacts(final Object args, final KrollFunction callback) {

        // Reading contacts needs READ_CONTACTS; when permission is denied this code never calls
        // the callback, so the script gets no reply at all.
        _module.permissionCheck(Manifest.permission.READ_CONTACTS, true,
                new Hopandroid2Module.PermissionCheckCallback() {
                    public void permissionResult(boolean permissionGranted, boolean requestResult) {
                        if (permissionGranted) {
                            getUpdatedContactsInternal(args, callback);
                        }
                    }
                });
    }

    /**
     * Parses args once into a ContactsUpdateArgs, then either starts an untracked groups-only task
     * or replaces the current full read. Synchronized so two callers cannot interleave between
     * cancelling the old task and storing the new one.
     */
    public synchronized void getUpdatedContactsInternal(Object args, KrollFunction callback) {

        ContactsUpdateArgs updateArgs = new ContactsUpdateArgs(args, callback);

        // A groups-only task neither scans contacts nor writes photo files, so it runs without
        // cancelling the full read in progress and is not remembered.
        if (updateArgs._groupsOnly) {

            ContactsUpdateTask groupsTask = new ContactsUpdateTask(updateArgs, this);
            groupsTask.start(null);
            return;
        }

        if (_currentUpdateTask != null) {

            Logger.dbg("getUpdatedContactsInternal - cancel currently running task");
            // cancel(false) does not interrupt the worker; the running task polls isCancelled
            // between rows and ends with a final reply that carries cancelled: true instead of
            // ids.
            _currentUpdateTask.cancel(false);
        }

        // The new task gets its own ids map and path from updateArgs, so nothing is shared with
        // the cancelled task still winding down.
        _currentUpdateTask = new ContactsUpdateTask(updateArgs, this);
        _currentUpdateTask.start(null);
    }

    /**
     * Opens the system insert-or-edit screen prefilled from an optional map with name and email.
     * With a null callback the screen is started without any reply to the script.
     */
    public void addContact(Object contactInfo, KrollFunction callback) {

        // ACTION_INSERT_OR_EDIT with the contact item type lets the user either create a new
        // contact or pick an existing one to receive the extras.
        Intent addIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        addIntent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        if (!addExtraData(addIntent, contactInfo)) {

            // contactInfo is never null here, because addExtraData accepts null; only a non-map
            // argument gets here, and no callback is made.
            Logger.err("addContact - illegal argument " + contactInfo.getClass().getName());
            return;
        }

        executeIntent(addIntent, callback);
    }

    /**
     * Only READ_CONTACTS is requested, because this side just looks up the lookup key; the change
     * itself is made by the user in the system editor.
     */
    public void editContact(final Object args, final KrollFunction callback) {

        _module.permissionCheck(Manifest.permission.READ_CONTACTS, true,
                new Hopandroid2Module.PermissionCheckCallback() {
                    public void permissionResult(boolean permissionGranted, boolean requestResult) {
                        if (permissionGranted) {
                            editContactInternal(args, callback);
                        }
                    }
                });
    }

    /**
     * Looks up the lookup key of the contact named by the map's id and opens the system editor on
     * it. A missing id, an id of 0, a non-map argument or an id with no row all fall through to
     * addContact, so the user can create the contact instead.
     */
    public void editContactInternal(Object editInfo, KrollFunction callback) {

        boolean exists = false;
        String lookupKey = null;
        long id = 0;

        if (editInfo instanceof HashMap) {
            HashMap<String, Object> contact = (HashMap<String, Object>) editInfo;
            Object value = contact.get("id");
            if (value != null) {
                id = TiConvert.toLong(value);
            }
        }

        TiApplication app = TiApplication.getInstance();
        if (app == null) {

            Logger.err("editContact - no application context");
            return;
        }

        ContentResolver resolver = app.getContentResolver();

        // id stays 0 unless a non-null id was supplied, so 0 is treated as no contact and the
        // query is skipped.
        if (id != 0) {

            String projection[] = {ContactsContract.Contacts.LOOKUP_KEY};
            // The id is a long concatenated into the selection, so no selection arguments are
            // needed; id 42 gives the selection _id = 42.
            String selColumn = ContactsContract.Contacts._ID + " = " + id;
            Cursor cur = null;

            try {
                cur = resolver.query(
                        ContactsContract.Contacts.CONTENT_URI,
                        projection, selColumn, null,
                        null);

                // A null cursor is retried once after asking the application to free memory.
                if (cur == null) {
                    TiApplication.freeMemory(false);
                    cur = resolver.query(
                            ContactsContract.Contacts.CONTENT_URI,
                            projection, selColumn, null,
                            null);
                }

                Logger.dbg("editContact - number of contacts found: " + (cur != null ? cur.getCount() : "null"));

                // Only the first row is read; _ID is the contact's primary key, so at most one row
                // matches.
                if (cur != null && cur.moveToNext()) {

                    exists = true;

                    int index = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    lookupKey = cur.getString(index);
                }
            } catch (Exception e) {

                // A failed query leaves exists false, so the flow falls through to adding a
                // contact rather than replying with an error.
                Logger.err("editContact - contacts query failed for contact id " + id + " - " + e.getMessage(), e);
            } finally {

                if (cur != null) {
                    cur.close();
                }
            }
        }

        if (!exists) {

            addContact(editInfo, callback);
            return;
        }
        // A row whose lookup key is null cannot form a lookup URI, so the caller gets an error
        // reply instead of the add fallback.
        if (lookupKey == null) {

            Logger.err("editContact - no lookup key for contact id " + id);
            KrollDict respData = new KrollDict();
            respData.put("success", false);
            respData.put("error", "failed to edit contact");
            callback.callAsync(_module.getKrollObject(), respData);
            return;
        }

        Intent editIntent = new Intent(Intent.ACTION_EDIT);
        // A lookup URI pairs the id with the lookup key, letting the editor find the contact even
        // if its row id has changed since the query.
        Uri uri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
        editIntent.setDataAndType(uri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        // Extra read by the contacts editor to close itself once the edit is saved, so the user
        // returns to this app.
        editIntent.putExtra("finishActivityOnSaveCompleted", true);
        // The same name and email extras as addContact are attached to the edit request.
        if (!addExtraData(editIntent, editInfo)) {

            Logger.err("editContact - illegal argument " + editInfo.getClass().getName());
            return;
        }

        executeIntent(editIntent, callback);
    }

    /**
     * Copies name and email from a script map into Insert extras. Returns false only for a
     * non-null argument that is not a HashMap; null adds nothing and returns true, and so does a
     * map with neither key.
     */
    private boolean addExtraData(Intent intent, Object extraData) {

        if (extraData == null) {
            return true;
        }
        if (!(extraData instanceof HashMap)) {
            return false;
        }

        HashMap<String, Object> data = (HashMap<String, Object>) extraData;

        if (data.containsKey("name")) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, TiConvert.toString(data, "name"));
        }
        if (data.containsKey("email")) {

            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, TiConvert.toString(data, "email"));
            // Email type defaults to TYPE_HOME and is replaced by an integer emailType; it is only
            // set when email is present, so emailType alone is ignored.
            int emailType = ContactsContract.CommonDataKinds.Email.TYPE_HOME;
            if (data.containsKey("emailType")) {
                emailType = TiConvert.toInt(data, "emailType");
            }

            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, emailType);
        }

        return true;
    }

    /**
     * Starts the intent from the current activity. With no callback it is fire-and-forget;
     * otherwise it is launched for a result, and the callback gets success true on return or
     * success false with the exception message on error.
     */
    private void executeIntent(Intent intent, final KrollFunction callback) {

        TiApplication app = TiApplication.getInstance();
        if (app == null) {

            Logger.err("executeIntent - no application context");
            return;
        }

        // Launching needs a live activity; with none the intent is dropped and no callback is
        // made.
        final Activity activity = Hopandroid2Module.getCurrentActivity();
        if (activity == null) {

            Logger.err("executeIntent - no activity");
            return;
        }

        // Captured so the anonymous result handler can reach _module for the callback's context.
        final HopContacts that = this;

        if (callback == null) {
            activity.startActivity(intent);
        } else {

            // Launch-for-result goes through Titanium's activity support, so the current activity
            // must implement TiActivitySupport; the unique code keeps this result apart from other
            // pending requests.
            TiActivitySupport support = (TiActivitySupport) activity;
            int code = support.getUniqueResultCode();

            // resolveActivity gives null when no installed app handles the intent; then nothing is
            // launched and the callback is never called.
            ComponentName cn = intent.resolveActivity(app.getPackageManager());

            if (cn != null) {

                // onResult replies success true for every result code, including a cancelled edit,
                // since resCode and data are not inspected.
                support.launchActivityForResult(intent, code, new TiActivityResultHandler() {
                    @Override
                    public void onResult(Activity act, int reqCode, int resCode, Intent data) {

                        KrollDict respData = new KrollDict();
                        respData.put("success", true);
                        callback.callAsync(that._module.getKrollObject(), respData);
                    }

                    @Override
                    public void onError(Activity act, int reqCode, Exception e) {

                        KrollDict respData = new KrollDict();
                        respData.put("success", false);
                        respData.put("error", e.getMessage());
                        callback.callAsync(that._module.getKrollObject(), respData);
                    }
                });
            }
        }
    }

    /**
     * Deletion writes to the provider, so WRITE_CONTACTS is requested; nothing is replied if it is
     * denied.
     */
    public void deleteContact(final Object args, final KrollFunction callback) {

        _module.permissionCheck(Manifest.permission.WRITE_CONTACTS, true,
                new Hopandroid2Module.PermissionCheckCallback() {
                    public void permissionResult(boolean permissionGranted, boolean requestResult) {
                        if (permissionGranted) {
                            deleteContactInternal(args, callback);
                        }
                    }
                });
    }

    /**
     * Deletes the contact whose id is in the map by reading its lookup key and deleting through
     * the lookup URI. Once the application context exists, the callback gets exactly one reply
     * holding success and, on failure, an error text.
     */
    public void deleteContactInternal(Object delInfo, KrollFunction callback) {

        long id = 0;

        if (delInfo instanceof HashMap) {
            HashMap<String, Object> contact = (HashMap<String, Object>) delInfo;
            Object value = contact.get("id");
            if (value != null) {
                id = TiConvert.toLong(value);
            }
        }

        TiApplication app = TiApplication.getInstance();
        // Without an application context this returns before any reply is built, so the callback
        // is not called.
        if (app == null) {

            Logger.err("editContact - no application context");
            return;
        }

        ContentResolver resolver = app.getContentResolver();
        String lookupKey = null;
        String projection[] = {ContactsContract.Contacts.LOOKUP_KEY};

        String selClause = null;
        String selArgs[] = null;

        // The selection uses a placeholder, so the id travels as a string argument; with id 0 no
        // selection is built and the reply is missing criteria.
        if (id != 0) {
            Logger.dbg("deleteContact - delete contact with id " + id);
            selClause = ContactsContract.Contacts._ID + "=?";
            selArgs = new String[]{String.valueOf(id)};
        }

        boolean result = false;
        KrollDict respData = new KrollDict();

        if (selClause != null) {

            Cursor cur = null;
            try {
                // A throwing query leaves cur null, which ends in the failed to get lookup key
                // reply.
                cur = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, selClause, selArgs, null);
            } catch (Throwable e) {
                Logger.err("deleteContact - failed to query contact " + id + " - " + e.getMessage(), e);
            }
            if (cur != null && cur.moveToNext()) {

                try {
                    int index = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    lookupKey = cur.getString(index);
                } catch (Throwable e) {
                    Logger.err("deleteContact - failed to get lookup key for contact id " + id + " - " + e.getMessage(), e);
                }
            }
            if (cur != null) {
                cur.close();
            }

            if (lookupKey != null) {

                // The lookup URI addresses the aggregate contact by its key alone, without needing
                // the id again.
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                int num = 0;
                try {
                    num = resolver.delete(uri, null, null);
                } catch (Throwable e) {
                    Logger.err("deleteContact - failed to delete contact: " + uri + " - " + e.getMessage(), e);
                }
                // delete returns the number of rows removed; 0, or an exception that left num at
                // 0, is reported as contact not deleted.
                if (num > 0) {
                    result = true;
                }
                if (result) {
                    respData.put("success", true);
                } else {
                    Logger.warn("deleteContact - contact not deleted");
                    respData.put("success", false);
                    respData.put("error", "contact not deleted");
                }
            } else {
                respData.put("success", false);
                respData.put("error", "failed to get lookup key");
            }
        } else {

            Logger.warn("deleteContact - nothing to do");
            respData.put("success", false);
            respData.put("error", "missing criteria");
        }

        callback.callAsync(_module.getKrollObject(), respData);
    }

    // internal asynchronous task for getting the contacts list

    private static class ContactsUpdateTask extends LoggingAsyncTask<Void, Void, Void> {

        /**
         * Number of changed contacts sent per people callback. For example 65 named, changed
         * contacts arrive as two calls of 30, then a final call carrying the last 5 together with
         * the ids and deleted lists.
         */
        private static final int CONTACTS_CHUNK_SIZE = 30;

        /**
         * Owner whose _module supplies the Kroll object for every callback; each send checks that
         * both it and the callback are non-null.
         */
        private final HopContacts _contacts;
        private final KrollFunction _callback;
        private final String _path;
        /**
         * Caller's previous id-to-version map. Entries are removed as ids are seen, so whatever
         * remains at the end is reported as deleted; the task owns it because ContactsUpdateArgs
         * builds a fresh map per request.
         */
        private final HashMap<Long, Integer> _mapPrev;
        private final boolean _groupsOnly;
        /**
         * Sorted ascending by ContactsUpdateArgs, which the Arrays.binarySearch call in
         * updateContacts relies on.
         */
        public long[] _groupsToHide;

        /**
         * Set at the start of execBackground; every query method below runs only after that
         * assignment.
         */
        private ContentResolver _resolver;
        /**
         * Group id to group data, filled by getGroups; negative keys are the synthetic All
         * Contacts entries, one per account name and type.
         */
        HashMap<Long, GroupData> _groups = null;

        /**
         * One contacts group row with null strings replaced by empty ones, or a synthetic
         * per-account entry built in getGroups.
         */
        private static class GroupData {
            long id = 0;
            String name = "";
            boolean visible = false;
            String account = "";
            String type = "";
        }

        // Constructor

        ContactsUpdateTask(ContactsUpdateArgs args, HopContacts contacts) {

            // Takes the fields of the parsed request; the ids map and hidden-groups array are the
            // ones ContactsUpdateArgs built for this request alone.
            _contacts = contacts;
            _callback = args._callback;
            _path = args._path;
            _mapPrev = args._ids;
            _groupsOnly = args._groupsOnly;
            _groupsToHide = args._groupsToHide;
        }

        // Contacts list

        @Override
        protected Void execBackground(Void... voids) {

            // Runs on the worker thread. Groups load first because both modes need them, then the
            // task either replies with the grouped list or runs the full contact scan; all data
            // reaches the script through callbacks, never through the return value.
            TiApplication app = TiApplication.getInstance();
            if (app == null) {

                Logger.err("ContactsUpdateTask background - no application context");
                return null;
            }
            _resolver = app.getContentResolver();

            Logger.dbg("ContactsUpdateTask background - start" + (_groupsOnly ? ", groups only" : ", groups and contacts"));

            getGroups();

            // In groups-only mode exactly one reply carries the groups array, and contacts and
            // photo files are left alone.
            if (_groupsOnly && _groups != null) {

                if (_contacts != null && _callback != null) {

                    Logger.dbg("ContactsUpdateTask - return groups: " + _groups.size());
                    KrollDict respData = new KrollDict();
                    buildGroupsArray(respData);
                    _callback.callAsync(_contacts._module.getKrollObject(), respData);
                }

                return null;
            }

            updateContacts();

            return null;
        }

        /**
         * Reads every contacts group and, for the first group seen of each account name and type
         * pair, adds a visible synthetic All Contacts entry keyed by that group's negated id. If
         * the first group of an account has id 7, the synthetic entry gets -7 and later selects
         * every contact of that account. Groups with an empty account name get no synthetic entry.
         */
        private void getGroups() {

            _groups = new HashMap<>();
            Set<String> groupAccounts = new HashSet<>();

            String[] projection = {
                    ContactsContract.Groups._ID,
                    ContactsContract.Groups.TITLE,
                    ContactsContract.Groups.GROUP_VISIBLE,
                    ContactsContract.Groups.ACCOUNT_NAME,
                    ContactsContract.Groups.ACCOUNT_TYPE,
            };

            Cursor cur = null;
            try {
                cur = _resolver.query(ContactsContract.Groups.CONTENT_URI, projection, null, null, null);

                if (cur != null) {

                    int indexId = cur.getColumnIndex(ContactsContract.Groups._ID);
                    int indexTitle = cur.getColumnIndex(ContactsContract.Groups.TITLE);
                    int indexVisible = cur.getColumnIndex(ContactsContract.Groups.GROUP_VISIBLE);
                    int indexAccount = cur.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME);
                    int indexType = cur.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE);

                    while (cur.moveToNext()) {

                        GroupData group = new GroupData();
                        group.id = cur.getLong(indexId);
                        group.name = cur.getString(indexTitle);
                        if (group.name == null) {
                            group.name = "";
                        }
                        // GROUP_VISIBLE is an integer flag; any non-zero value counts as visible.
                        group.visible = (cur.getInt(indexVisible) != 0);
                        group.account = cur.getString(indexAccount);
                        if (group.account == null) {
                            group.account = "";
                        }
                        group.type = cur.getString(indexType);
                        if (group.type == null) {
                            group.type = "";
                        }

                        if (group.account.length() > 0) {

                            // The key joins name and type, so one account name used under two
                            // account types gets two synthetic entries.
                            String accountAndType = group.account + '/' + group.type;
                            if (!groupAccounts.contains(accountAndType)) {
                                GroupData allGroup = new GroupData();
                                allGroup.id = -group.id;
                                allGroup.name = Hopandroid2Module.getString("allContacts", "All Contacts");
                                allGroup.visible = true;
                                allGroup.account = group.account;
                                allGroup.type = group.type;
                                _groups.put(allGroup.id, allGroup);
                                groupAccounts.add(accountAndType);
                            }
                        }

                        _groups.put(group.id, group);
                    }
                }
            } catch (Exception e) {

                // On failure _groups keeps whatever rows were read before the error, possibly
                // none.
                Logger.err("ContactsUpdateTask.getGroups - groups query failed - " + e.getMessage(), e);
            } finally {

                if (cur != null) {
                    cur.close();
                }
            }
        }

        /**
         * Builds the groups reply from visible groups only, bucketed by account name, with each
         * bucket's synthetic All Contacts entry first and the rest in map order. Buckets are keyed
         * by name alone, so two types sharing a name land together; with no groups respData stays
         * empty.
         */
        private void buildGroupsArray(KrollDict respData) {

            if (_groups == null || _groups.size() == 0) {
                return;
            }

            HashMap<String, ArrayList<KrollDict>> groupsMap = new HashMap<>();

            for (GroupData group : _groups.values()) {

                if (group.visible) {

                    ArrayList<KrollDict> list = groupsMap.get(group.account);
                    if (list == null) {
                        list = new ArrayList<>();
                        groupsMap.put(group.account, list);
                    }

                    KrollDict dict = new KrollDict(8);
                    dict.put("id", group.id);
                    dict.put("name", group.name);
                    dict.put("visible", group.visible);
                    dict.put("account", group.account);
                    dict.put("type", group.type);

                    // Negative ids mark the synthetic entries, so they go to the front of their
                    // account's list.
                    if (group.id < 0) {
                        list.add(0, dict);
                    } else {
                        list.add(dict);
                    }
                }
            }

            ArrayList<KrollDict> groupAccountsList = new ArrayList<>();

            Set<String> accountNames = groupsMap.keySet();
            for (String accountName : accountNames) {

                ArrayList<KrollDict> groupsList = groupsMap.get(accountName);
                if (groupsList != null && groupsList.size() > 0) {

                    KrollDict dict = new KrollDict();
                    dict.put("account", accountName);
                    dict.put("groups", groupsList.toArray());

                    groupAccountsList.add(dict);
                }
            }

            // Result shape is groups: an array of {account, groups}, one element per account name,
            // in HashMap order.
            respData.put("groups", groupAccountsList.toArray());
        }

        /**
         * Full scan: seeds a set of contact ids from phone rows, walks every group's members,
         * rebuilds only contacts whose version differs from _mapPrev, and finally handles seeded
         * ids no group listed. Sends happen each time a batch of CONTACTS_CHUNK_SIZE fills,
         * followed by one final reply.
         */
        private void updateContacts() {

            // Photo files are written into _path as <id>.png and <id>.c.png, so the directory must
            // exist before getContactById runs.
            File metaDir = new File(_path);
            if (!metaDir.exists()) {
                metaDir.mkdirs();
            }

            KrollDict[] chunk = new KrollDict[CONTACTS_CHUNK_SIZE];
            int chunkIndex = 0;

            // Id to version for every contact reported in the final ids list, whether rebuilt or
            // unchanged; also stops a contact that is in several groups from being handled twice.
            HashMap<Long, Integer> mapFinal = new HashMap<>();
            // Starts as every contact id that has a phone data row; ids are removed as group
            // queries list them, and what is left is processed after the groups.
            Set<Long> setAllNotGrouped = new HashSet<>();
            Cursor cur = null;

            try {
                cur = _resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.CONTACT_ID}, null, null, null);

                if (cur != null && cur.getCount() > 0) {

                    Logger.dbg("ContactsUpdateTask.updateContacts - total number of contacts: " + cur.getCount());
                    int indexId = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);

                    // isCancelled is checked per row, so a cancel stops the seeding early and the
                    // partial set is still used.
                    while (cur.moveToNext() && (!isCancelled())) {
                        setAllNotGrouped.add(cur.getLong(indexId));
                    }
                }
            } catch (Exception e) {

                Logger.err("ContactsUpdateTask.updateContacts - all contacts query failed - " + e.getMessage(), e);
            } finally {

                if (cur != null) {
                    cur.close();
                }
            }

            for (GroupData group : _groups.values()) {

                // Invisible groups and those listed in hiddenGroups are still queried, so their
                // members leave setAllNotGrouped; otherwise contacts that belong only to hidden
                // groups would reappear as ungrouped.
                boolean skipRegular = (!group.visible ||
                        (_groupsToHide != null && Arrays.binarySearch(_groupsToHide, group.id) >= 0));
                if (skipRegular) {
                    Logger.dbg("ContactsUpdateTask.updateContacts - skip group: " + group.name + (!group.visible ? " - invisible" : " - hidden"));
                }

                String searchProjection[];
                String searchClause;
                String searchArgs[];

                // Real group ids select membership rows by GROUP_ROW_ID; negative synthetic ids
                // select rows by the account name and type copied into the synthetic entry.
                if (group.id >= 0) {

                    searchProjection = new String[]{ContactsContract.Data.CONTACT_ID};
                    searchClause = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + "=?";
                    searchArgs = new String[]{String.valueOf(group.id)};

                } else { // all in one account

                    searchProjection = new String[]{ContactsContract.RawContacts.CONTACT_ID};
                    searchClause = ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";

                    searchArgs = new String[]{group.account, group.type};
                    Logger.dbg("ContactsUpdateTask.updateContacts - all contacts: " + group.type);
                }

                cur = null;
                try {
                    cur = _resolver.query(ContactsContract.Data.CONTENT_URI, searchProjection, searchClause, searchArgs, null);

                    // continue still runs the finally block below, so the cursor is closed on this
                    // path too.
                    if (cur == null || cur.getCount() <= 0) {
                        Logger.dbg("ContactsUpdateTask.updateContacts - no contacts in group: " + group.name);
                        continue;
                    }

                    Logger.dbg("ContactsUpdateTask.updateContacts - group: , contacts: " + cur.getCount());

                    // The contact id column is named after the projection chosen above, so one
                    // index lookup serves both kinds of query.
                    int indexContactId = cur.getColumnIndex(searchProjection[0]);
                    while (cur.moveToNext() && (!isCancelled())) {

                        Long id = cur.getLong(indexContactId);
                        setAllNotGrouped.remove(id);

                        if (skipRegular) {
                            continue;
                        }

                        // A contact already recorded from an earlier group is neither rebuilt nor
                        // sent again.
                        if (mapFinal.containsKey(id)) {
                            continue;
                        }

                        // Removing prev from _mapPrev keeps the id out of deleted; a null prev
                        // means the caller did not know this contact and forces a rebuild.
                        Integer prev = _mapPrev.remove(id);
                        KrollDict contact = getContactById(id, prev);

                        if (contact != null) {

                            String name = contact.getString("name");
                            Integer version = contact.getInt("version");
                            // Contacts with an empty name are recorded with their version but not
                            // sent; getContactById takes the name only from email rows or a
                            // nickname.
                            if (name.length() > 0) {

                                chunk[chunkIndex++] = contact;

                                if (chunkIndex == CONTACTS_CHUNK_SIZE) {

                                    // Once cancelled, full batches are not sent, but the array is
                                    // still reset so later rows start a fresh batch.
                                    if (_contacts != null && _callback != null && (!isCancelled())) {

                                        Logger.dbg("ContactsUpdateTask.updateContacts - return chunk of contacts: " + chunkIndex);
                                        KrollDict respData = new KrollDict();
                                        respData.put("people", chunk);
                                        _callback.callAsync(_contacts._module.getKrollObject(), respData);
                                    }

                                    // A new array per batch keeps the one already handed to
                                    // callAsync from being overwritten by later contacts.
                                    chunk = new KrollDict[CONTACTS_CHUNK_SIZE];
                                    chunkIndex = 0;
                                }
                            }

                            mapFinal.put(id, version);
                        } else if (prev != null) {
                            // unchanged: keeps its version, and is not sent again from a later row
                            mapFinal.put(id, prev);
                        }
                    }
                } catch (Exception e) {

                    Logger.err("ContactsUpdateTask.updateContacts - query failed - " + e.getMessage(), e);
                } finally {

                    if (cur != null) {
                        cur.close();
                    }
                }
            }

            Logger.dbg("ContactsUpdateTask.updateContacts - ungrouped contacts: " + setAllNotGrouped.size());

            // Ids left here appeared in no group query; they get the same version check, naming
            // rule and batching as group members.
            Iterator<Long> iterNotGrouped = setAllNotGrouped.iterator();
            while (iterNotGrouped.hasNext()) {

                Long id = iterNotGrouped.next();
                if (mapFinal.containsKey(id)) {
                    continue;
                }

                Integer prev = _mapPrev.remove(id);
                KrollDict contact = getContactById(id, prev);

                if (contact != null) {

                    String name = contact.getString("name");
                    Integer version = contact.getInt("version");
                    if (name != null && name.length() > 0) {

                        chunk[chunkIndex++] = contact;

                        if (chunkIndex == CONTACTS_CHUNK_SIZE) {

                            if (_contacts != null && _callback != null && (!isCancelled())) {

                                Logger.dbg("ContactsUpdateTask.updateContacts - return chunk of contacts: " + chunkIndex);
                                KrollDict respData = new KrollDict();
                                respData.put("people", chunk);
                                _callback.callAsync(_contacts._module.getKrollObject(), respData);
                            }

                            chunk = new KrollDict[CONTACTS_CHUNK_SIZE];
                            chunkIndex = 0;
                        }
                    }

                    mapFinal.put(id, version);
                } else if (prev != null) {
                    mapFinal.put(id, prev);
                }
            }

            // Every id still in _mapPrev was sent by the caller but not seen in this scan, so it
            // goes into deleted; sending ids 3 and 9 when only 3 still exists yields deleted [9].
            long[] deleted = null;
            if (!_mapPrev.isEmpty()) {

                deleted = new long[_mapPrev.size()];

                Set<Long> keys = _mapPrev.keySet();
                int index = 0;
                for (long key : keys) {
                    deleted[index++] = key;
                }
                _mapPrev.clear();
            }

            // The final reply is sent even after a cancel, so the script always learns the task
            // ended; in that case it carries only cancelled: true.
            if (_contacts != null && _callback != null) {

                KrollDict respData = new KrollDict(8);

                if (isCancelled()) {

                    Logger.dbg("ContactsUpdateTask.updateContacts - return after cancel");
                    respData.put("cancelled", true);

                } else {

                    Logger.dbg("ContactsUpdateTask.updateContacts - number of remaining contacts: " + chunkIndex);
                    // The remainder is trimmed to its count, so this array has no empty slots,
                    // while batches sent earlier are always exactly CONTACTS_CHUNK_SIZE long.
                    respData.put("people", chunkIndex > 0 ? Arrays.copyOf(chunk, chunkIndex) : new KrollDict[0]);

                    if (!mapFinal.isEmpty()) {

                        // ids is flattened as id, version pairs in map order, the layout
                        // ContactsUpdateArgs parses back: a map of 12 to 5 and 40 to 3 becomes
                        // [12, 5, 40, 3] or [40, 3, 12, 5].
                        long[] keysVersions = new long[mapFinal.size() * 2];

                        int i = 0;
                        Set<Map.Entry<Long, Integer>> entries = mapFinal.entrySet();
                        Iterator<Map.Entry<Long, Integer>> iterFinal = entries.iterator();
                        while (iterFinal.hasNext()) {

                            Map.Entry<Long, Integer> entry = iterFinal.next();
                            keysVersions[i++] = entry.getKey();
                            keysVersions[i++] = entry.getValue();
                        }

                        respData.put("ids", keysVersions);

                    } else {
                        respData.put("ids", new long[0]);
                    }

                    if (deleted != null && deleted.length > 0) {
                        respData.put("deleted", deleted);
                    } else {
                        respData.put("deleted", new long[0]);
                    }
                }

                _callback.callAsync(_contacts._module.getKrollObject(), respData);
            }
        }

        /**
         * Returns null when the contact's version equals prev, so unchanged contacts cost one
         * query. It also returns null on cancel. The version reported is the sum of its raw
         * contacts' versions: raw versions 5 and 7 report 12. A contact with no raw contacts
         * returns null.
         */
        private KrollDict getContactById(long id, Integer prev) {

            // info is filled in stages: version, then id, name, picture and emails, then
            // nicknames, then organizations. Each later stage runs its own query, so one that
            // fails leaves only its own keys out.
            KrollDict info = new KrollDict(10);
            // Scratch list reused for emails, nicknames and organizations; each stage clears it
            // and copies it out with toArray before the next stage refills it.
            ArrayList<String> arr = new ArrayList<>(8);
            boolean versionChanged = false;
            Cursor cur = null;

            String[] projectionVersion = {ContactsContract.RawContacts.VERSION};
            String selClause = ContactsContract.RawContacts.CONTACT_ID + '=' + id;

            try {
                cur = _resolver.query(ContactsContract.RawContacts.CONTENT_URI, projectionVersion, selClause, null, null);

                if (cur != null) {

                    int indexVersion = cur.getColumnIndex(ContactsContract.RawContacts.VERSION);
                    int version = 0;
                    while (cur.moveToNext()) {

                        version += cur.getInt(indexVersion);
                    }
                    // getCount above zero rules out a contact with no raw contacts, whose summed
                    // version would be 0.
                    if (cur.getCount() > 0 && (prev == null || (!prev.equals(version)))) {

                        info.put("version", version);
                        versionChanged = true;
                    }
                }
            } catch (Exception e) {

                Logger.err("ContactsUpdateTask.getContactById - version query failed - " + e.getMessage(), e);
            } finally {

                if (cur != null) {
                    cur.close();
                }
            }

            if (!versionChanged) {
                return null;
            }
            if (isCancelled()) {
                return null;
            }

            // Email rows also carry the contact's display-name columns and photo id, so one query
            // yields the name, the addresses and a photo key.
            String[] emailsProjection = new String[]{
                    ContactsContract.Data.DATA4,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Data.DISPLAY_NAME_SOURCE,
                    ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE,
                    ContactsContract.Contacts.PHOTO_ID,
                    ContactsContract.Data.DATA1,
            };
            selClause = ContactsContract.Data.CONTACT_ID + " = " + id;

            cur = null;
            try {
                cur = _resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailsProjection, selClause, null, null);
                // A null cursor gets one retry after freeing memory; a second null returns null,
                // so the caller keeps prev if it had one.
                if (cur == null) {
                    TiApplication.freeMemory(false);
                    cur = _resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, emailsProjection, selClause, null, null);
                    if (cur == null) {
                        Logger.warn("ContactsUpdateTask.getContactById - email projection query returned null");
                        return null;
                    }
                }

                int columnIndexEmailName = cur.getColumnIndex(ContactsContract.Data.DATA4);
                int columnIndexName = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
                int columnIndexNameSource = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_SOURCE);
                int columnIndexNameAlt = cur.getColumnIndex(ContactsContract.Data.DISPLAY_NAME_ALTERNATIVE);
                int columnIndexPhoto = cur.getColumnIndex(ContactsContract.Contacts.PHOTO_ID);
                int columnIndexAddress = cur.getColumnIndex(ContactsContract.Data.DATA1);

                arr.clear();

                String name = null;
                String tmpPhotoPath = null;

                while (cur.moveToNext()) {

                    if (isCancelled()) {
                        return null;
                    }

                    // The name comes from the first row with a non-empty value, trying display
                    // name, then DATA4, then DISPLAY_NAME_SOURCE, then the alternative display
                    // name, and is then kept for all later rows.
                    if (name == null || name.length() == 0) {
                        name = cur.getString(columnIndexName);
                    }
                    if (name == null || name.length() == 0) {
                        name = cur.getString(columnIndexEmailName);
                    }
                    if (name == null || name.length() == 0) {
                        name = cur.getString(columnIndexNameSource);
                    }
                    if (name == null || name.length() == 0) {
                        name = cur.getString(columnIndexNameAlt);
                    }

                    String emailRaw = cur.getString(columnIndexAddress);
                    if (emailRaw != null && emailRaw.length() > 0) {
                        arr.add(emailRaw);
                    }

                    // A photo is attempted for each email row until one produces a path; each
                    // attempt also writes a preview named after the emailToCID value of that row's
                    // address.
                    if (tmpPhotoPath == null || tmpPhotoPath.length() == 0) {

                        long photoId = cur.getLong(columnIndexPhoto);
                        tmpPhotoPath = savePhotoToFile(id, photoId, Hopandroid2Module.emailToCID(emailRaw), false);
                    }
                }

                info.put("id", id);
                // After this stage name is never null, which the length checks in updateContacts
                // and the nickname stage rely on.
                info.put("name", name != null ? name : "");

                if (tmpPhotoPath != null && tmpPhotoPath.length() > 0) {
                    info.put("picture", tmpPhotoPath + ".png");
                }

                info.put("emails", arr.toArray());

            } catch (Exception e) {

                Logger.err("ContactsUpdateTask.getContactById - emails query failed - " + e.getMessage(), e);
            } finally {

                if (cur != null) {
                    cur.close();
                }
            }

            if (isCancelled()) {
                return null;
            }

            String[] nicknamesProjection = new String[]{
                    ContactsContract.Data.DATA1,
            };
            // Nicknames and organizations are generic Data rows, selected by contact id and mime
            // type through placeholders.
            String[] selArgs = new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE};
            selClause = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";

            cur = null;
            try {
                cur = _resolver.query(ContactsContract.Data.CONTENT_URI, nicknamesProjection, selClause, selArgs, null);

                if (cur != null) {

                    int columnIndex = cur.getColumnIndex(ContactsContract.Data.DATA1);

                    arr.clear();

                    while (cur.moveToNext()) {

                        String nickname = cur.getString(columnIndex);
                        if (nickname != null && nickname.length() > 0) {
                            arr.add(nickname);
                        }
                    }

                    info.put("nicknames", arr.toArray());

                    // A contact whose email rows gave no name takes its first nickname as name, so
                    // it can still be sent.
                    if (arr.size() > 0 && info.getString("name").length() == 0) {
                        info.put("name", arr.get(0));
                    }
                }
            } catch (Exception e) {

                Logger.err("ContactsUpdateTask.getContactById - nickname query failed - " + e.getMessage(), e);
            } finally {

                if (cur != null) {
                    cur.close();
                }
            }

            if (isCancelled()) {
                return null;
            }

            String[] organisationsProjection = new String[]{
                    ContactsContract.Data.DATA1,
            };
            selArgs = new String[]{String.valueOf(id), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
            selClause = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";

            cur = null;
            try {
                cur = _resolver.query(ContactsContract.Data.CONTENT_URI, organisationsProjection, selClause, selArgs, null);

                if (cur != null) {

                    int columnIndex = cur.getColumnIndex(ContactsContract.Data.DATA1);

                    arr.clear();

                    while (cur.moveToNext()) {

                        String organisation = cur.getString(columnIndex);
                        if (organisation != null && organisation.length() > 0) {
                            arr.add(organisation);
                        }
                    }

                    info.put("organizations", arr.toArray());
                }
            } catch (Exception e) {

                Logger.err("ContactsUpdateTask.getContactById - organization query failed - " + e.getMessage(), e);
            } finally {

                if (cur != null) {
                    cur.close();
                }
            }

            if (isCancelled()) {
                return null;
            }

            return info;
        }

        private String savePhotoToFile(long id, long photoId, String tmpPhotoId, boolean first) {

            Bitmap bitmap = null;

            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            if (first) {
                Logger.dbg("savePhotoToFile - load using contact id " + photoUri.toString() + (tmpPhotoId != null ? " - " + tmpPhotoId : ""));
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inPreferredColorSpace exists from API 26, so sRGB output is requested only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
            }

            InputStream input = null;

            try {
                // true asks for the high-resolution photo when the contact has one, else the
                // thumbnail.
                input = ContactsContract.Contacts.openContactPhotoInputStream(_resolver, photoUri, true);
            } catch (Exception e) {
                Logger.err("savePhotoToFile - openContactPhotoInputStream failed " + e.getMessage(), e);
            }

            if (input != null) {

                try {
                    bitmap = BitmapFactory.decodeStream(input, null, options);

                } catch (OutOfMemoryError e) {

                    // On OutOfMemoryError memory is freed and the decode retried once from the
                    // same stream; a second failure leaves bitmap null so the later sources are
                    // tried.
                    TiApplication.freeMemory(true);
                    try {
                        bitmap = BitmapFactory.decodeStream(input, null, options);
                    } catch (OutOfMemoryError e1) {
                        Logger.err("savePhotoToFile - out of memory " + e1.getMessage(), e1);
                    }

                } catch (Exception e) {
                    Logger.err("savePhotoToFile - failed to get bitmap from stream " + e.getMessage(), e);
                } finally {
                    try {
                        input.close();
                    } catch (IOException ignored) {
                    }
                }

            } else {

                if (first) {
                    Logger.err("savePhotoToFile - openContactPhotoInputStream didn't find photo on uri " + photoUri + (tmpPhotoId != null ? " - " + tmpPhotoId : ""));
                }
            }

            Cursor cursor = null;
            // The Data row of photoId holds the thumbnail blob and, when a full-size photo exists,
            // the file id of the display photo.
            if (bitmap == null && photoId != 0) {

                photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId);
                if (first) {
                    Logger.dbg("savePhotoToFile - load using photo id " + photoId + (tmpPhotoId != null ? " - " + tmpPhotoId : ""));
                }
                byte[] photoBytes = null;

                try {
                    cursor = _resolver.query(photoUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO, ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID}, null, null, null);
                    if (cursor.moveToFirst()) {
                        final int columnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);

                        final int columnIndexFileId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_FILE_ID);
                        long fileId = cursor.getLong(columnIndexFileId);

                        // load display photo
                        Uri displayPhotoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, fileId);
                        InputStream inputStream = null;
                        // A null PHOTO_FILE_ID reads as 0, so only a non-zero id opens the display
                        // photo.
                        if (fileId != 0) {
                            if (first) {
                                Logger.dbg("savePhotoToFile - load large photo using contact id " + displayPhotoUri.toString());
                            }
                            try {
                                AssetFileDescriptor afd = _resolver.openAssetFileDescriptor(displayPhotoUri, "r");
                                inputStream = afd.createInputStream();
                            } catch (IOException e) {
                                Logger.err("savePhotoToFile - failed to get large photo input stream " + e.getMessage(), e);
                            }
                        }

                        if (inputStream != null) {

                            try {
                                bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                            } catch (OutOfMemoryError e) {

                                TiApplication.freeMemory(true);
                                try {
                                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                                } catch (OutOfMemoryError e1) {
                                    Logger.err("savePhotoToFile - out of memory " + e1.getMessage(), e1);
                                }

                            } catch (Exception e) {
                                Logger.err("savePhotoToFile - failed to get large bitmap from stream " + e.getMessage(), e);
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        } else {
                            if (first) {
                                Logger.err("savePhotoToFile - failed to find large photo on uri " + displayPhotoUri.toString() + (tmpPhotoId != null ? " - " + tmpPhotoId : ""));
                            }
                        }

                        // Thumbnail bytes are read only if the large photo failed, and before the
                        // cursor is closed in finally.
                        if (bitmap == null) { // use low res photo
                            photoBytes = cursor.getBlob(columnIndex);
                        }
                    }
                } catch (Exception e) {
                    Logger.err("savePhotoToFile - failed to get photo from photo id " + e.getMessage(), e);
                } finally {

                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Reached with bitmap still null and no thumbnail bytes when the photo row was
                // missing or empty.
                if (bitmap == null && photoBytes != null) {

                    if (first) {
                        Logger.dbg("savePhotoToFile - try to decode thumbnail photo from uri " + photoUri.toString());
                    }

                    try {
                        bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, options);
                    } catch (OutOfMemoryError e) {

                        TiApplication.freeMemory(true);
                        try {
                            bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, options);
                        } catch (OutOfMemoryError e1) {
                            Logger.err("savePhotoToFile - out of memory " + e1.getMessage(), e1);
                        }

                    } catch (Exception e) {
                        Logger.err("savePhotoToFile - failed to get bitmap from photo bytes " + e.getMessage(), e);
                    }
                } else {
                    if (first) {
                        Logger.err("savePhotoToFile - failed to query photo on uri " + photoUri.toString());
                    }
                }
            }

            String path = _path + id;

            // With no bitmap, both files for the id and the email-id preview are deleted, so a
            // removed photo does not linger as a stale file.
            if (bitmap == null) {

                if (first) {
                    Logger.err("savePhotoToFile - failed to get contact bitmap for user " + id);
                }

                new File(path + ".png").delete();
                new File(path + ".c.png").delete();
                if (tmpPhotoId != null) {
                    new File(_path + tmpPhotoId + ".c.png").delete();
                }
                return null;
            }

            int wBmp = bitmap.getWidth();
            int hBmp = bitmap.getHeight();

            if (first) {
                Logger.dbg("savePhotoToFile - got bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }

            // Crops the largest square: landscape images keep the centred square, portrait images
            // keep the top square. For 300x200, left becomes 50 and right 250; for 200x300, bottom
            // becomes 200.
            Rect rectSrc = new Rect(0, 0, wBmp, hBmp);
            if (wBmp > hBmp) {
                rectSrc.left = (wBmp - hBmp) / 2;
                rectSrc.right = rectSrc.left + hBmp;
            } else if (hBmp > wBmp) {
                rectSrc.bottom = wBmp;
            }

            // Side of the circular preview is the crop side capped at 160; a 200 px crop gives
            // 160, a 120 px crop stays 120.
            int wBmpSmall = rectSrc.right - rectSrc.left;
            if (wBmpSmall > 160) { // for small pictures
                wBmpSmall = 160;
            }

            Bitmap bitmapSmall = TiUIHelper.createBitmap(wBmpSmall, wBmpSmall, Bitmap.Config.ARGB_8888);
            if (bitmapSmall == null) {
                return null;
            }
            RectF rectDst = new RectF(0, 0, wBmpSmall, wBmpSmall);

            Canvas canvas = new Canvas(bitmapSmall);
            final int color = 0xff424242;
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // Clears to transparent, so the area outside the circle stays empty in the saved PNG.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // A round rect whose radius is half its side is a circle; SRC_IN then keeps the photo
            // only where the circle was drawn, leaving the corners transparent.
            canvas.drawRoundRect(rectDst, wBmpSmall / 2, wBmpSmall / 2, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);

            Hopandroid2Module.saveBitmapToFile(bitmapSmall, path + ".c.png");
            if (tmpPhotoId != null) {
                Hopandroid2Module.saveBitmapToFile(bitmapSmall, _path + tmpPhotoId + ".c.png");
            }

            // The preview is recycled only after both files are written from it.
            bitmapSmall.recycle();

            // The large copy keeps the same crop, capped at 480 px, and is drawn without a mask.
            int wBmpBig = rectSrc.right - rectSrc.left;
            if (wBmpBig > 480) { // for big pictures
                wBmpBig = 480;
            }

            Bitmap bitmapBig = TiUIHelper.createBitmap(wBmpBig, wBmpBig, Bitmap.Config.ARGB_8888);
            if (bitmapBig == null) {
                return null;
            }
            rectDst = new RectF(0, 0, wBmpBig, wBmpBig);

            canvas = new Canvas(bitmapBig);
            final Paint paintBig = new Paint();
            paintBig.setAntiAlias(true);
            paintBig.setFilterBitmap(true);
            paintBig.setDither(true);
            canvas.drawBitmap(bitmap, rectSrc, rectDst, paintBig);

            Hopandroid2Module.saveBitmapToFile(bitmapBig, path + ".png");

            bitmapBig.recycle();
            // The decoded source is recycled only after both scaled copies have been drawn from
            // it.
            bitmap.recycle();

            if (first) {
                Logger.dbg("savePhotoToFile - return path " + path + (tmpPhotoId != null ? ".png - " + tmpPhotoId : ".png"));
            }
            // No extension is returned, so callers append the variant they need.
            return "file://" + path;
        }
    }

    /**
     * Parses the script's argument map for a contacts read: path for photo files, ids as a flat id
     * and version list, groupsOnly and hiddenGroups. Missing pieces get defaults, so the task
     * never sees a null map or path.
     */
    private static class ContactsUpdateArgs {

        public String _path = null;
        /**
         * Previous id-to-version map from the caller; never null once the constructor returns.
         */
        public HashMap<Long, Integer> _ids = null;
        public boolean _groupsOnly = false;
        public long[] _groupsToHide = null;
        public KrollFunction _callback;

        // Constructor

        @SuppressWarnings("unchecked")
        public ContactsUpdateArgs(Object arg, KrollFunction callback) {

            _callback = callback;

            if (arg instanceof HashMap) {

                HashMap<String, Object> args = (HashMap<String, Object>) arg;

                if (args.containsKey("path")) {
                    _path = TiConvert.toString(args, "path");
                }

                Object arrIds = args.get("ids");
                if (arrIds != null) {

                    if (arrIds.getClass().isArray()) {
                        Object[] ids = (Object[]) arrIds;
                        // Pairs are read two at a time: [12, 5, 40, 3] gives 12 to 5 and 40 to 3.
                        // An odd length logs an error for the last element and drops it; fewer
                        // than two elements leaves the map empty.
                        if (ids.length > 1) {
                            Logger.dbg("ContactsUpdateArgs - ids array - size " + ids.length);
                            _ids = new HashMap<>(ids.length / 2);
                            for (int i = 0; i < ids.length; i += 2) {
                                if (i + 1 < ids.length) {
                                    _ids.put(TiConvert.toLong(ids[i]), TiConvert.toInt(ids[i + 1]));
                                } else {
                                    Logger.err("ContactsUpdateArgs - ids array length is not even " + ids.length);
                                }
                            }
                        } else {
                            Logger.dbg("ContactsUpdateArgs - empty ids array");
                        }
                    } else {
                        Logger.err("ContactsUpdateArgs - illegal type for ids array");
                    }
                }

                if (args.containsKey("groupsOnly")) {
                    _groupsOnly = TiConvert.toBoolean(args, "groupsOnly");
                }

                Object arrHiddenGroups = args.get("hiddenGroups");
                if (arrHiddenGroups != null) {

                    if (arrHiddenGroups.getClass().isArray()) {
                        Object[] hiddenGroups = (Object[]) arrHiddenGroups;
                        if (hiddenGroups.length > 0) {
                            Logger.dbg("ContactsUpdateArgs - groups array - size " + hiddenGroups.length);
                            _groupsToHide = new long[hiddenGroups.length];
                            for (int i = 0; i < hiddenGroups.length; i++) {
                                _groupsToHide[i] = TiConvert.toLong(hiddenGroups[i]);
                            }
                            // Sorted so updateContacts can look group ids up with binarySearch.
                            Arrays.sort(_groupsToHide);
                        } else {
                            Logger.dbg("ContactsUpdateArgs - empty groups array");
                        }
                    } else {
                        Logger.err("ContactsUpdateArgs - illegal type for groups array");
                    }
                }
            }

            if (_ids == null) {
                _ids = new HashMap<>();
            }

            if (_path == null) {
                _path = TiApplication.getInstance().getFilesDir().getAbsolutePath();
            }
            if (_path.startsWith("file://")) {
                _path = Uri.parse(_path).getPath();
            }

            // The trailing separator lets the task build file names by concatenation, so a path
            // /a/b becomes /a/b/ and contact 42's photo goes to /a/b/42.png.
            if (!_path.endsWith(File.separator)) {
                _path += File.separator;
            }
        }
    }
}
