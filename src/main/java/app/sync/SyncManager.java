/*
 * Pulls the screen's configuration from the server, stores its display settings, and turns the
 * returned payload into lists of records to delete or download. start calls fetchRemote. A
 * successful reply writes preferences, and then processData picks a branch from the returned mode.
 * That branch diffs each record kind against the locally active records through the sync* methods
 * and hands any non-empty results to a SyncTask. After the task finishes, or at once when nothing
 * needs work, stale pending records are swept and onSyncDone saves mode and item and reports
 * whether anything changed. Failures from the server, the network, JSON parsing or the task end in
 * onSyncError, while a logout reply goes through verify, which registers again and fetches again.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.core.AppConfig;
import app.core.AppConfig.OperationType;
import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.FileRecord;
import app.db.model.PlaylistRecord;
import app.db.model.PluginRecord;
import app.db.model.ScheduleItem;
import screen.api.ConfigResponse;
import screen.api.ScreenApi;
import app.screen.core.EventReporter;
import app.screen.core.EventReporter.EventType;
import app.screen.core.PlayerHelper;
import app.screen.core.PreferenceStore;

import cloud.calderio.player.android.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance drives one sync at a time. Its plain public fields hold the in-flight calls and
 * task and the mode and item from the last reply, and the callbacks below read and overwrite them.
 */
public class SyncManager {

    /**
     * Used for every resource string, every preference read or write, and every event log call in
     * this class.
     */
    public Context context;
    /**
     * May be null; every notification checks it before calling.
     */
    public SyncListener listener;
    /**
     * Registration call started by verify; it is null when none is held or after cancelVerify.
     */
    public Call<ConfigResponse> verifyCall;
    /**
     * Set by fetchRemote, cleared once a response body has been handled, on failure, and by
     * cancelSync.
     */
    public Call<ResponseBody> fetchCall;
    /**
     * Last task started by processData; cancelSync cancels and clears it.
     */
    public SyncTask syncTask;
    /**
     * Taken from the key_mode value of the last successful reply. processData compares it with
     * resource strings to choose a branch, and saveSettings persists it.
     */
    public String mode;
    /**
     * Taken from key_item; saveSettings compares it with the stored value to decide whether the
     * settings changed.
     */
    public String item;
    /**
     * Set to 3 by start and lowered by each failed registration in verify, never below 0.
     */
    public int retries;
    /**
     * Gates only onReady and onProgress; onError and onDone are sent regardless. start clears it
     * when the activation hash or token is empty, and nothing in this class sets it back to true.
     */
    public boolean notifyEnabled = true;

    public interface SyncListener {
        void onReady();
        void onProgress(String message);
        void onError(String message);
        void onDone(boolean updated);
    }

    /**
     * The listener may be null, since every use of it is guarded.
     */
    public SyncManager(Context context, SyncListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Clearing the field after cancel makes a second call a no-op.
     */
    public final void cancelVerify() {
        if (verifyCall != null) {
            verifyCall.cancel();
            verifyCall = null;
        }
    }

    /**
     * Reports a change when no item was stored before or the stored one differs from item, then
     * writes item and mode either way. Example: stored "a" and item "b" gives true and stores "b";
     * calling again at once gives false. item must already have been set by fetchRemote.
     */
    public final boolean saveSettings() {
        String existingItem = PreferenceStore.getScreenItem(context);
        // A first run with nothing stored counts as a change.
        boolean changed = (existingItem == null || ! item.equals(existingItem));
        PreferenceStore.setScreenItem(context, item);
        PreferenceStore.setScreenMode(context, mode);
        return changed;
    }

    /**
     * Stops the sync task and the fetch call through cancelSync; a registration call held in
     * verifyCall is stopped only by cancelVerify.
     */
    public void stop(boolean cleanup) {
        cancelSync();
    }

    /**
     * These sweeps delete stale pending records and return how many deletions succeeded. A null
     * pending list is treated as empty and gives 0.
     */
    public final int sweepStalePlugins() {
        // Same shape in the two sweeps below: read the pending list, substitute an empty one, and
        // delegate to the matching remove helper.
        List<PluginRecord> pending = PluginRecord.listPending();
        return removeStalePlugins((pending == null) ? new ArrayList<PluginRecord>() : pending);
    }

    public final int sweepStaleFiles() {
        List<FileRecord> pending = FileRecord.listPending();
        return removeStaleFiles((pending == null) ? new ArrayList<FileRecord>() : pending);
    }

    public final int sweepStaleContents() {
        List<ContentItem> pending = ContentItem.loadPending();
        return removeStaleContents((pending == null) ? new ArrayList<ContentItem>() : pending);
    }

    /**
     * Runs the plugin, file and content sweeps in that order and adds their counts. Example: 2
     * plugins, 0 files and 1 content deleted gives 3. Each sweep runs even when an earlier one
     * deleted nothing.
     */
    public final int sweepStaleItems() {
        int count = sweepStalePlugins() + sweepStaleFiles() + sweepStaleContents();
        return count;
    }

    /**
     * Reads the clock once, so every record is measured against the same instant. A record is
     * handed to AppInstaller.deleteInstalled only when its age is strictly greater than 604800000,
     * and only true results are counted. Example: now 1000000000 and stamp 395199999 give age
     * 604800001, which is swept; stamp 395200000 gives exactly 604800000 and is kept.
     */
    private int removeStalePlugins(List<PluginRecord> pending) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (PluginRecord record : pending) {
            long age = now - record.stamp;
            // A stamp later than now gives a negative age, so that record is kept.
            if (age > 604800000L) {
                boolean deleted = AppInstaller.deleteInstalled(record);
                count += (deleted ? 1 : 0);
            }
        }
        return count;
    }

    /**
     * Same age rule as the plugin sweep, with deletion through FileInstaller.deleteFile.
     */
    private int removeStaleFiles(List<FileRecord> pending) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (FileRecord record : pending) {
            long age = now - record.stamp;
            if (age > 604800000L) {
                boolean deleted = FileInstaller.deleteFile(record);
                count += (deleted ? 1 : 0);
            }
        }
        return count;
    }

    /**
     * Same age rule, with deletion through ContentInstaller.deleteContent. Inside the loop the
     * name item refers to the loop variable, not the field.
     */
    private int removeStaleContents(List<ContentItem> pending) {
        int count = 0;
        long now = System.currentTimeMillis();
        for (ContentItem item : pending) {
            long age = now - item.stamp;
            if (age > 604800000L) {
                boolean deleted = ContentInstaller.deleteContent(item);
                count += (deleted ? 1 : 0);
            }
        }
        return count;
    }

    /**
     * Settings are saved before the listener hears, so stored mode and item are current when it
     * reacts. The listener gets changed OR the settings change, but the logged event reflects only
     * the changed argument. On the SyncTask path saveSettings has already run once, so this second
     * call finds the item equal and returns false, and the caller's combined value decides.
     */
    public void onSyncDone(boolean changed) {
        boolean settingsChanged = saveSettings();
        if (listener != null) {
            listener.onDone(changed || settingsChanged);
        }
        EventReporter.logEvent(context, EventType.SyncDone, null,
                changed ? "TRUE" : "FALSE");
    }

    /**
     * Goes to the listener whatever notifyEnabled is, and is also logged as a SyncError event.
     */
    public void onSyncError(String message) {
        // TextUtils.isEmpty covers both null and "", so either one is replaced by the
        // R.string.blank resource before the listener and the log see it.
        if (TextUtils.isEmpty(message)) {
            message = context.getString(R.string.blank);
        }
        if (listener != null) {
            listener.onError(message);
        }
        EventReporter.logEvent(context, EventType.SyncError, null, message);
    }

    /**
     * No registration is attempted here, so missing credentials still lead straight to a fetch. A
     * failed fetch then surfaces through onSyncError.
     */
    public void start() {
        String code = PreferenceStore.getActivationHash(context);
        String token = PreferenceStore.getToken(context);
        // If either value is empty, ready and progress notifications are silenced for the rest of
        // this instance, but the fetch still goes ahead.
        if (code.isEmpty() || token.isEmpty()) {
            notifyEnabled = false;
        }
        if (listener != null && notifyEnabled) {
            listener.onReady();
        }
        // Reset on each start so failed registrations from an earlier run don't carry over.
        retries = 3;
        fetchRemote();
    }

    /**
     * Needs mode already set from the same reply; changed carries the volume or interval
     * difference found by fetchRemote. Each branch reads its primary array with getJSONArray, so a
     * missing key throws a JSONException to the caller. An empty array gives err_media_none, only
     * element 0 is parsed, and a null parse gives a kind-specific error. Then any dependent arrays
     * are diffed.
     */
    public final void processData(final JSONObject data, final boolean changed) throws JSONException {
        // Content mode diffs only that single content item and reads no dependent arrays.
        if (context.getString(R.string.key_content).equals(mode)) {
            JSONArray jsonList = data.getJSONArray(context.getString(R.string.key_contents));
            if (jsonList == null || jsonList.length() == 0) {
                onSyncError(context.getString(R.string.err_media_none));
                return;
            }
            JSONObject contentObj = jsonList.getJSONObject(0);
            ContentItem content = ContentItem.fromJson(contentObj);
            if (content == null) {
                onSyncError(context.getString(R.string.err_content_invalid));
                return;
            }
            ArrayList<ScheduleItem> scheduleList = new ArrayList<>();
            ArrayList<PlaylistRecord> playlistList = new ArrayList<>();
            ArrayList<ActionItem> actionList = new ArrayList<>();
            ArrayList<ContentItem> contentList = new ArrayList<>();
            ArrayList<FileRecord> fileList = new ArrayList<>();
            ArrayList<PluginRecord> pluginList = new ArrayList<>();
            List<ContentItem> contents = new ArrayList<>();
            contents.add(content);
            // The result holds DELETE and DOWNLOAD entries; an empty result means local content
            // already matches.
            contentList.addAll(syncContents(contents));
            // The task is started only when there is work; otherwise the sweep and completion run
            // directly with the changed flag alone.
            if (contentList.size() > 0) {
                // The lists always go in the order schedule, playlist, action, content, plugin,
                // file; kinds this mode doesn't use are passed empty.
                syncTask = new SyncTask(context, scheduleList, playlistList, actionList, contentList, pluginList, fileList, new SyncTask.ResultListener() {
                    @Override
                    public void onDone(int changeCount) {
                        // Completion combines three sources. Example: changed false, changeCount 0
                        // and a new item still give true because saveSettings reports the change.
                        sweepStaleItems();
                        boolean settingsChanged = saveSettings();
                        onSyncDone(changed || (changeCount > 0) || settingsChanged);
                    }

                    @Override
                    public void onError() {
                        // On this path there is no sweep and no saveSettings, so the stored mode
                        // and item stay as they were.
                        onSyncError(context.getString(R.string.sync_error));
                    }
                });
                // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
                // queuing on the default serial executor.
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // Stale records are swept even when nothing is downloaded.
                sweepStaleItems();
                onSyncDone(changed);
            }
        } else if (context.getString(R.string.key_plugin).equals(mode)) {
            JSONArray jsonList = data.getJSONArray(context.getString(R.string.key_plugins));
            if (jsonList == null || jsonList.length() == 0) {
                onSyncError(context.getString(R.string.err_media_none));
                return;
            }
            JSONObject pluginObj = jsonList.getJSONObject(0);
            PluginRecord plugin = PluginRecord.fromJson(pluginObj);
            if (plugin == null) {
                onSyncError(context.getString(R.string.err_plugin_invalid));
                return;
            }
            ArrayList<ScheduleItem> scheduleList = new ArrayList<>();
            ArrayList<ActionItem> actionList = new ArrayList<>();
            ArrayList<PlaylistRecord> playlistList = new ArrayList<>();
            ArrayList<ContentItem> contentList = new ArrayList<>();
            ArrayList<FileRecord> fileList = new ArrayList<>();
            ArrayList<PluginRecord> pluginList = new ArrayList<>();
            List<PluginRecord> plugins = new ArrayList<>();
            plugins.add(plugin);
            pluginList.addAll(syncPlugins(plugins));
            // key_files is read with getJSONArray, so a reply without it throws even though the
            // plugin parsed. The exception surfaces as err_content_format through fetchRemote.
            JSONArray fileArray = data.getJSONArray(context.getString(R.string.key_files));
            if (fileArray != null && fileArray.length() > 0) {
                List<FileRecord> files = FileRecord.fromJsonArray(fileArray);
                fileList.addAll(syncFiles(files));
            }
            // Either kind alone having work is enough to start the task.
            if (pluginList.size() > 0 || fileList.size() > 0) {
                syncTask = new SyncTask(context, scheduleList, playlistList, actionList, contentList, pluginList, fileList, new SyncTask.ResultListener() {
                    @Override
                    public void onDone(int changeCount) {
                        sweepStaleItems();
                        boolean settingsChanged = saveSettings();
                        onSyncDone(changed || (changeCount > 0) || settingsChanged);
                    }

                    @Override
                    public void onError() {
                        onSyncError(context.getString(R.string.sync_error));
                    }
                });
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                sweepStaleItems();
                onSyncDone(changed);
            }
        } else if (context.getString(R.string.key_action).equals(mode)) {
            JSONArray jsonList = data.getJSONArray(context.getString(R.string.key_actions));
            if (jsonList == null || jsonList.length() == 0) {
                onSyncError(context.getString(R.string.err_media_none));
                return;
            }
            JSONObject actionObj = jsonList.getJSONObject(0);
            ActionItem action = ActionItem.fromJson(actionObj);
            if (action == null) {
                onSyncError(context.getString(R.string.err_action_invalid));
                return;
            }
            ArrayList<ScheduleItem> scheduleList = new ArrayList<>();
            ArrayList<ActionItem> actionList = new ArrayList<>();
            ArrayList<PlaylistRecord> playlistList = new ArrayList<>();
            ArrayList<ContentItem> contentList = new ArrayList<>();
            ArrayList<FileRecord> fileList = new ArrayList<>();
            ArrayList<PluginRecord> pluginList = new ArrayList<>();
            List<ActionItem> actions = new ArrayList<>();
            actions.add(action);
            actionList.addAll(syncActions(actions));
            // The action list element 0 is the only action considered; these arrays are diffed in
            // full.
            JSONArray contentArray = data.getJSONArray(context.getString(R.string.key_contents));
            if (contentArray != null && contentArray.length() > 0) {
                List<ContentItem> itemList = ContentItem.listFromJson(contentArray);
                contentList.addAll(syncContents(itemList));
            }
            JSONArray pluginArray = data.getJSONArray(context.getString(R.string.key_plugins));
            if (pluginArray != null && pluginArray.length() > 0) {
                List<PluginRecord> itemList = PluginRecord.fromJsonArray(pluginArray);
                pluginList.addAll(syncPlugins(itemList));
            }
            JSONArray fileArray = data.getJSONArray(context.getString(R.string.key_files));
            if (fileArray != null && fileArray.length() > 0) {
                List<FileRecord> itemList = FileRecord.fromJsonArray(fileArray);
                fileList.addAll(syncFiles(itemList));
            }
            // Any of the four kinds with entries starts the task.
            if (actionList.size() > 0 || contentList.size() > 0
                    || pluginList.size() > 0 || fileList.size() > 0) {
                syncTask = new SyncTask(context, scheduleList, playlistList, actionList, contentList, pluginList, fileList, new SyncTask.ResultListener() {
                    @Override
                    public void onDone(int changeCount) {
                        sweepStaleItems();
                        boolean settingsChanged = saveSettings();
                        onSyncDone(changed || (changeCount > 0) || settingsChanged);
                    }

                    @Override
                    public void onError() {
                        onSyncError(context.getString(R.string.sync_error));
                    }
                });
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                sweepStaleItems();
                onSyncDone(changed);
            }
        } else if (context.getString(R.string.key_playlist).equals(mode)) {
            JSONArray jsonList = data.getJSONArray(context.getString(R.string.key_playlists));
            if (jsonList == null || jsonList.length() == 0) {
                onSyncError(context.getString(R.string.err_media_none));
                return;
            }
            JSONObject playlistObj = jsonList.getJSONObject(0);
            PlaylistRecord playlist = PlaylistRecord.fromJson(playlistObj);
            if (playlist == null) {
                onSyncError(context.getString(R.string.err_playlist_invalid));
                return;
            }
            ArrayList<ScheduleItem> scheduleList = new ArrayList<>();
            ArrayList<PlaylistRecord> playlistList = new ArrayList<>();
            ArrayList<ActionItem> actionList = new ArrayList<>();
            ArrayList<ContentItem> contentList = new ArrayList<>();
            ArrayList<FileRecord> fileList = new ArrayList<>();
            ArrayList<PluginRecord> pluginList = new ArrayList<>();
            List<PlaylistRecord> playlists = new ArrayList<>();
            playlists.add(playlist);
            playlistList.addAll(syncPlaylists(playlists));
            // optJSONArray gives null for a missing or non-array value, so actions and contents
            // may be absent in this mode.
            JSONArray actionArray = data.optJSONArray(context.getString(R.string.key_actions));
            if (actionArray != null && actionArray.length() > 0) {
                List<ActionItem> actions = ActionItem.listFromJson(actionArray);
                actionList.addAll(syncActions(actions));
            }
            JSONArray contentArray = data.optJSONArray(context.getString(R.string.key_contents));
            if (contentArray != null && contentArray.length() > 0) {
                List<ContentItem> itemList = ContentItem.listFromJson(contentArray);
                contentList.addAll(syncContents(itemList));
            }
            // Unlike actions and contents, plugins and files remain required here.
            JSONArray pluginArray = data.getJSONArray(context.getString(R.string.key_plugins));
            if (pluginArray != null && pluginArray.length() > 0) {
                List<PluginRecord> itemList = PluginRecord.fromJsonArray(pluginArray);
                pluginList.addAll(syncPlugins(itemList));
            }
            JSONArray fileArray = data.getJSONArray(context.getString(R.string.key_files));
            if (fileArray != null && fileArray.length() > 0) {
                List<FileRecord> itemList = FileRecord.fromJsonArray(fileArray);
                fileList.addAll(syncFiles(itemList));
            }
            if (playlistList.size() > 0 || actionList.size() > 0 || contentList.size() > 0
                    || pluginList.size() > 0 || fileList.size() > 0) {
                syncTask = new SyncTask(context, scheduleList, playlistList, actionList, contentList, pluginList, fileList, new SyncTask.ResultListener() {
                    @Override
                    public void onDone(int changeCount) {
                        sweepStaleItems();
                        boolean settingsChanged = saveSettings();
                        onSyncDone(changed || (changeCount > 0) || settingsChanged);
                    }

                    @Override
                    public void onError() {
                        onSyncError(context.getString(R.string.sync_error));
                    }
                });
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                sweepStaleItems();
                onSyncDone(changed);
            }
        } else if (context.getString(R.string.key_schedule).equals(mode)) {
            JSONArray jsonList = data.getJSONArray(context.getString(R.string.key_schedules));
            if (jsonList == null || jsonList.length() == 0) {
                onSyncError(context.getString(R.string.err_media_none));
                return;
            }
            JSONObject scheduleObj = jsonList.getJSONObject(0);
            ScheduleItem schedule = ScheduleItem.fromJson(scheduleObj);
            if (schedule == null) {
                onSyncError(context.getString(R.string.err_schedule_invalid));
                return;
            }
            ArrayList<ScheduleItem> scheduleList = new ArrayList<>();
            ArrayList<PlaylistRecord> playlistList = new ArrayList<>();
            ArrayList<ActionItem> actionList = new ArrayList<>();
            ArrayList<ContentItem> contentList = new ArrayList<>();
            ArrayList<FileRecord> fileList = new ArrayList<>();
            ArrayList<PluginRecord> pluginList = new ArrayList<>();
            List<ScheduleItem> schedules = new ArrayList<>();
            schedules.add(schedule);
            scheduleList.addAll(syncSchedules(schedules));
            // Every playlist in the reply is diffed, not just the first.
            JSONArray playlistArray = data.getJSONArray(context.getString(R.string.key_playlists));
            if (playlistArray != null && playlistArray.length() > 0) {
                List<PlaylistRecord> itemList = PlaylistRecord.fromJsonArray(playlistArray);
                playlistList.addAll(syncPlaylists(itemList));
            }
            JSONArray actionArray = data.optJSONArray(context.getString(R.string.key_actions));
            if (actionArray != null && actionArray.length() > 0) {
                List<ActionItem> actions = ActionItem.listFromJson(actionArray);
                actionList.addAll(syncActions(actions));
            }
            JSONArray contentArray = data.optJSONArray(context.getString(R.string.key_contents));
            if (contentArray != null && contentArray.length() > 0) {
                List<ContentItem> itemList = ContentItem.listFromJson(contentArray);
                contentList.addAll(syncContents(itemList));
            }
            JSONArray pluginArray = data.getJSONArray(context.getString(R.string.key_plugins));
            if (pluginArray != null && pluginArray.length() > 0) {
                List<PluginRecord> itemList = PluginRecord.fromJsonArray(pluginArray);
                pluginList.addAll(syncPlugins(itemList));
            }
            JSONArray fileArray = data.getJSONArray(context.getString(R.string.key_files));
            if (fileArray != null && fileArray.length() > 0) {
                List<FileRecord> itemList = FileRecord.fromJsonArray(fileArray);
                fileList.addAll(syncFiles(itemList));
            }
            // The task starts when any of the six lists has entries.
            if (scheduleList.size() > 0 || playlistList.size() > 0 || actionList.size() > 0
                    || contentList.size() > 0 || pluginList.size() > 0 || fileList.size() > 0) {
                syncTask = new SyncTask(context, scheduleList, playlistList, actionList, contentList, pluginList, fileList, new SyncTask.ResultListener() {
                    @Override
                    public void onDone(int changeCount) {
                        sweepStaleItems();
                        boolean settingsChanged = saveSettings();
                        onSyncDone(changed || (changeCount > 0) || settingsChanged);
                    }

                    @Override
                    public void onError() {
                        onSyncError(context.getString(R.string.sync_error));
                    }
                });
                syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                sweepStaleItems();
                onSyncDone(changed);
            }
        } else {
            // An unrecognised mode is reported without saving settings or sweeping.
            onSyncError(context.getString(R.string.err_mode_unknown));
        }
    }

    /**
     * Cancels any earlier registration first so only one is held. On success fetchRemote runs
     * again, which logs a fresh SyncStart and rereads mode and item. Registration uses the context
     * passed in, while the rest of the class uses the field.
     */
    public final void verify(final Context context) {
        cancelVerify();
        verifyCall = DeviceRegistrar.registerDevice(context, new DeviceRegistrar.RegisterCallback() {
            @Override
            public void onSuccess() {
                fetchRemote();
            }

            @Override
            public void onError(String title, String message) {
                // Lowered with a floor at 0.
                if (retries > 0) {
                    retries --;
                }
                // Only the title is reported to onSyncError.
                onSyncError(title);
            }
        });
    }

    /**
     * Logs SyncStart, builds the authorization header, and enqueues the fetch asynchronously. A
     * reply with status true stores settings and either reports expiry or calls processData. A
     * reply with status false either re-verifies on logout or reports the server message. A null
     * response or body, any exception and a transport failure each map to their own error string.
     */
    public void fetchRemote() {
        EventReporter.logEvent(context, EventType.SyncStart, null, null);
        String authorization = PlayerHelper.getAuthHeader(context);
        // A ScreenApi instance is created from the shared AppConfig.apiClient on every fetch.
        ScreenApi api = AppConfig.apiClient.create(ScreenApi.class);
        fetchCall = api.fetchContent(authorization);
        fetchCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The try covers processData as well, so a JSONException thrown there, or any
                // runtime exception, ends as err_content_format.
                try {
                    if (response != null) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // string() reads the whole body into memory and can be called only
                            // once per body.
                            String result = body.string();
                            JSONObject resultObj = new JSONObject(result);
                            // getBoolean throws if the status key is missing, which lands in the
                            // catch below.
                            boolean status = resultObj.getBoolean(context.getString(R.string.key_status));
                            if (status) {
                                JSONObject data = resultObj.getJSONObject(context.getString(R.string.key_data));
                                // mode and item are written to the fields before anything else can
                                // fail, so they are overwritten even if later parsing throws.
                                mode = data.getString(context.getString(R.string.key_mode));
                                item = data.getString(context.getString(R.string.key_item));
                                // Only volume and interval differences set this. Color,
                                // orientation, state, expiry and app mode are stored without
                                // affecting it.
                                boolean changed = false;
                                int color = data.getInt(context.getString(R.string.key_color));
                                int interval = data.getInt(context.getString(R.string.key_interval));
                                int orientation = data.getInt(context.getString(R.string.key_orientation));
                                int screenState = data.getInt(context.getString(R.string.key_state));
                                boolean expired = data.getBoolean(context.getString(R.string.key_expired));
                                // Volume and app mode are optional, defaulting to 0 and false;
                                // every key read with a get method is required. Example: stored
                                // volume 40 and a reply without volume give 0, which differs from
                                // 40, so changed becomes true and 0 is stored.
                                int volume = data.optInt(context.getString(R.string.key_volume), 0);
                                boolean appMode = data.optBoolean(context.getString(R.string.key_appmode), false);
                                int previousVolume = PreferenceStore.getScreenVolume(context);
                                if (previousVolume != volume) {
                                    changed = true;
                                }
                                // The stored ping time is a long, and the int interval is widened
                                // for the comparison.
                                long previousInterval = PreferenceStore.getPingTime(context);
                                if (previousInterval != interval) {
                                    changed = true;
                                }
                                // Preferences are written before the expiry check, so an expired
                                // reply still updates them.
                                PreferenceStore.setPingTime(context, interval);
                                PreferenceStore.setScreenColor(context, color);
                                PreferenceStore.setScreenVolume(context, volume);
                                PreferenceStore.setScreenOrientation(context, orientation);
                                PreferenceStore.setScreenState(context, screenState);
                                PreferenceStore.setScreenExpired(context, expired);
                                PreferenceStore.setScreenAppMode(context, appMode);
                                // An expired licence skips processData and saveSettings entirely.
                                if (expired) {
                                    onSyncError(context.getString(R.string.licence_expired));
                                } else {
                                    processData(data, changed);
                                }
                            } else {
                                // optString returns "" when the message is missing, and
                                // onSyncError then substitutes its blank resource.
                                boolean logout = resultObj.optBoolean(context.getString(R.string.key_logout), false);
                                String message = resultObj.optString(context.getString(R.string.key_message));
                                if (logout) {
                                    // Registration is retried, and its success triggers a new
                                    // fetchRemote.
                                    verify(context);
                                } else {
                                    onSyncError(message);
                                }
                            }
                            // Reached for both status branches, after they have been handled.
                            fetchCall = null;
                            return;
                        }
                    }
                    // Reached when the response or its body is null. Retrofit gives a null body
                    // for non-success HTTP codes, so those replies end here.
                    onSyncError(context.getString(R.string.err_invalid_content));
                } catch (Exception e) {
                    e.printStackTrace();
                    onSyncError(context.getString(R.string.err_content_format));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                onSyncError(context.getString(R.string.err_content_fetch));
                fetchCall = null;
            }
        });
    }

    /**
     * Passing true to cancel lets AsyncTask interrupt the running task. Fields are nulled so a
     * repeat call does nothing, and verifyCall is left alone.
     */
    public void cancelSync() {
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (fetchCall != null) {
            fetchCall.cancel();
            fetchCall = null;
        }
    }

    /**
     * Two-pass diff by hash. Pass one marks each active local action whose hash is absent from the
     * incoming list as DELETE. Pass two marks each incoming action as DOWNLOAD unless a surviving
     * local one has the same hash and sameAs returns true. Deletes come first in the result.
     * Example: local {A, B} and incoming {B', C} with B' different give [A DELETE, B' DOWNLOAD, C
     * DOWNLOAD].
     */
    public List<ActionItem> syncActions(List<ActionItem> actions) {
        if (listener != null && notifyEnabled) {
            String message = context.getString(R.string.sync_processing_actions);
            listener.onProgress(message);
        }
        List<ActionItem> localActions = ActionItem.loadActive();
        List<ActionItem> resultList = new ArrayList<>();
        // With an empty incoming list nothing is marked, so local actions are never all deleted by
        // an empty reply.
        if (actions.size() > 0) {
            List<ActionItem> removeList = new ArrayList<>();
            for (ActionItem localAction : localActions) {
                boolean found = false;
                for (ActionItem action : actions) {
                    // An incoming action with a null hash matches no local one, so it cannot keep
                    // a local action alive.
                    if (action.hash != null && action.hash.equals(localAction.hash)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    localAction.actionType = OperationType.DELETE;
                    removeList.add(localAction);
                }
            }
            // Removing the deleted ones means pass two compares only against survivors.
            localActions.removeAll(removeList);
            resultList.addAll(removeList);
            for (ActionItem action : actions) {
                boolean found = false;
                for (ActionItem localAction : localActions) {
                    // The first local action with an equal hash decides; if sameAs fails, the
                    // incoming one is downloaded again even though the hashes match.
                    if (localAction.hash != null && localAction.hash.equals(action.hash)) {
                        found = action.sameAs(localAction);
                        break;
                    }
                }
                if (!found) {
                    // actionType is set on the incoming object itself. Unlike contents, files and
                    // plugins, matched actions get no stamp touch.
                    action.actionType = OperationType.DOWNLOAD;
                    resultList.add(action);
                }
            }
            return resultList;
        } else {
            return resultList;
        }
    }

    /**
     * Same two-pass diff as syncActions. A null active list becomes empty, and then every incoming
     * item is marked DOWNLOAD and nothing is marked DELETE.
     */
    public ArrayList<ContentItem> syncContents(List<ContentItem> contents) {
        if (listener != null && notifyEnabled) {
            String message = context.getString(R.string.sync_processing_contents);
            listener.onProgress(message);
        }
        List<ContentItem> localContents = ContentItem.loadActive();
        if (localContents == null) {
            localContents = new ArrayList<>();
        }
        ArrayList<ContentItem> resultList = new ArrayList<>();
        if (contents.size() > 0) {
            List<ContentItem> removeList = new ArrayList<>();
            for (ContentItem local : localContents) {
                boolean found = false;
                for (ContentItem item : contents) {
                    if (item.hash.equals(local.hash)) {
                        found = true;
                        break;
                    }
                }
                if (! found) {
                    local.actionType = OperationType.DELETE;
                    removeList.add(local);
                }
            }
            localContents.removeAll(removeList);
            resultList.addAll(removeList);
            for (ContentItem item : contents) {
                boolean found = false;
                for (ContentItem local : localContents) {
                    if (! local.hash.equals(item.hash)) {
                        continue;
                    }
                    boolean sameContent = item.sameAs(local);
                    // For media items equal metadata is not enough: the item must also be
                    // installed with an on-disk size equal to item.size. Example: same hash and
                    // sameAs true, but 900 bytes on disk against size 1000, gives DOWNLOAD.
                    if (sameContent && item.isMedia()) {
                        sameContent = ContentInstaller.isContentInstalled(item)
                                && ContentInstaller.getContentSize(item) == item.size;
                    }
                    found = sameContent;
                    break;
                }
                if (found) {
                    // A matched item is passed to touchStamp by hash and left out of the result.
                    ContentItem.touchStamp(item.hash);
                } else {
                    item.actionType = OperationType.DOWNLOAD;
                    resultList.add(item);
                }
            }
            return resultList;
        } else {
            return resultList;
        }
    }

    /**
     * Files are matched against the active records. A match needs equal content, an installed file
     * and an equal size. The operation is stored in the actionType field.
     */
    public List<FileRecord> syncFiles(List<FileRecord> files) {
        // Notifies progress only when a listener exists and notifyEnabled is true, as in the other
        // sync methods.
        if (listener != null && notifyEnabled) {
            String message = context.getString(R.string.sync_processing_files);
            listener.onProgress(message);
        }
        // A null active list becomes empty, so every incoming file is then marked DOWNLOAD.
        List<FileRecord> localFiles = FileRecord.listActive();
        if (localFiles == null) {
            localFiles = new ArrayList<>();
        }
        List<FileRecord> resultList = new ArrayList<>();
        // An empty incoming list returns no work and deletes nothing.
        if (files.size() > 0) {
            List<FileRecord> removeList = new ArrayList<>();
            for (FileRecord local : localFiles) {
                boolean found = false;
                for (FileRecord item : files) {
                    if (item.hash.equals(local.hash)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    local.actionType = OperationType.DELETE;
                    removeList.add(local);
                }
            }
            localFiles.removeAll(removeList);
            resultList.addAll(removeList);
            for (FileRecord item : files) {
                boolean found = false;
                for (FileRecord local : localFiles) {
                    if (!local.hash.equals(item.hash)) {
                        continue;
                    }
                    boolean sameContent = item.equalsContent(local);
                    if (sameContent) {
                        sameContent = FileInstaller.isFileInstalled(item)
                                && FileInstaller.getFileSize(item) == item.size;
                    }
                    found = sameContent;
                    break;
                }
                if (found) {
                    // A matched file is passed to touchByHash and not returned.
                    FileRecord.touchByHash(item.hash);
                } else {
                    item.actionType = OperationType.DOWNLOAD;
                    resultList.add(item);
                }
            }
            return resultList;
        } else {
            return resultList;
        }
    }

    /**
     * Same diff as syncActions, judged by equalsContent, with no install or size check and no
     * stamp touch for matches.
     */
    public List<PlaylistRecord> syncPlaylists(List<PlaylistRecord> playlists) {
        if (listener != null && notifyEnabled) {
            String message = context.getString(R.string.sync_processing_playlists);
            listener.onProgress(message);
        }
        List<PlaylistRecord> localPlaylists = PlaylistRecord.listActive();
        List<PlaylistRecord> resultList = new ArrayList<>();
        if (playlists.size() > 0) {
            List<PlaylistRecord> removeList = new ArrayList<>();
            for (PlaylistRecord local : localPlaylists) {
                boolean found = false;
                for (PlaylistRecord item : playlists) {
                    // An incoming playlist with a null hash protects no local one.
                    if (item.hash != null && item.hash.equals(local.hash)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    local.actionType = OperationType.DELETE;
                    removeList.add(local);
                }
            }
            localPlaylists.removeAll(removeList);
            resultList.addAll(removeList);
            for (PlaylistRecord item : playlists) {
                boolean found = false;
                for (PlaylistRecord local : localPlaylists) {
                    // Local playlists without a hash are skipped, so they can never count as a
                    // match.
                    if (local.hash == null) {
                        continue;
                    }
                    if (local.hash.equals(item.hash)) {
                        found = item.equalsContent(local);
                        break;
                    }
                }
                if (!found) {
                    item.actionType = OperationType.DOWNLOAD;
                    resultList.add(item);
                }
            }
            return resultList;
        } else {
            return resultList;
        }
    }

    /**
     * Same diff as syncFiles, except that a match needs equal content and AppInstaller.isInstalled
     * only, with no size check.
     */
    public List<PluginRecord> syncPlugins(List<PluginRecord> plugins) {
        if (listener != null && notifyEnabled) {
            String message = context.getString(R.string.sync_processing_plugins);
            listener.onProgress(message);
        }
        List<PluginRecord> localPlugins = PluginRecord.listActive();
        // A null active list becomes empty, so every incoming plugin is then marked DOWNLOAD.
        if (localPlugins == null) {
            localPlugins = new ArrayList<>();
        }
        List<PluginRecord> resultList = new ArrayList<>();
        if (plugins.size() > 0) {
            List<PluginRecord> removeList = new ArrayList<>();
            for (PluginRecord local : localPlugins) {
                boolean found = false;
                for (PluginRecord item: plugins) {
                    if (item.hash.equals(local.hash)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    local.actionType = OperationType.DELETE;
                    removeList.add(local);
                }
            }
            localPlugins.removeAll(removeList);
            resultList.addAll(removeList);
            for (PluginRecord item : plugins) {
                boolean found = false;
                for (PluginRecord local : localPlugins) {
                    if (!local.hash.equals(item.hash)) {
                        continue;
                    }
                    boolean sameContent = item.equalsContent(local);
                    if (sameContent) {
                        // The install check runs only when content already matches.
                        sameContent = AppInstaller.isInstalled(item);
                    }
                    found = sameContent;
                    break;
                }
                if (found) {
                    // A matched plugin is passed to touchByHash and not returned.
                    PluginRecord.touchByHash(item.hash);
                } else {
                    item.actionType = OperationType.DOWNLOAD;
                    resultList.add(item);
                }
            }
            return resultList;
        } else {
            return resultList;
        }
    }

    /**
     * Same diff as syncPlaylists, judged by hasSameContent, with the same null-hash handling and
     * no stamp touch.
     */
    public List<ScheduleItem> syncSchedules(List<ScheduleItem> schedules) {
        if (listener != null && notifyEnabled) {
            String message = context.getString(R.string.sync_processing_schedules);
            listener.onProgress(message);
        }
        List<ScheduleItem> localSchedules = ScheduleItem.loadActive();
        List<ScheduleItem> resultList = new ArrayList<>();
        // An empty incoming list returns no work and leaves local schedules untouched.
        if (schedules.size() > 0) {
            List<ScheduleItem> removeList = new ArrayList<>();
            for (ScheduleItem local : localSchedules) {
                boolean found = false;
                for (ScheduleItem schedule : schedules) {
                    if (schedule.hash != null && schedule.hash.equals(local.hash)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    local.actionType = OperationType.DELETE;
                    removeList.add(local);
                }
            }
            localSchedules.removeAll(removeList);
            resultList.addAll(removeList);
            for (ScheduleItem schedule : schedules) {
                boolean found = false;
                for (ScheduleItem local : localSchedules) {
                    if (local.hash == null) {
                        continue;
                    }
                    if (local.hash.equals(schedule.hash)) {
                        // The first local schedule with an equal hash decides the outcome.
                        found = schedule.hasSameContent(local);
                        break;
                    }
                }
                if (!found) {
                    schedule.actionType = OperationType.DOWNLOAD;
                    resultList.add(schedule);
                }
            }
            return resultList;
        } else {
            return resultList;
        }
    }
}
