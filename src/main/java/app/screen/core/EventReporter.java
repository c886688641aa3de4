package app.screen.core;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import app.core.AppConfig;
import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.EventRecord;
import app.db.model.FileRecord;
import app.db.model.PlaylistRecord;
import app.db.model.PluginRecord;
import app.db.model.ScheduleItem;
import app.util.AppUtils;
import screen.api.EventResponse;
import screen.api.ScreenApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Stores events in the database and uploads them one at a time.
 */
public class EventReporter
{
    public static EventReporter instance = null;
    public Context context;
    /**
     * Set while an upload is pending, so flush ticks do not start a second one. It is cleared by
     * the upload callback, by every early exit in uploadPending, or by clearInstanceUploading.
     */
    public boolean uploading = false;

    /**
     * The instance keeps the context of the first caller; contexts passed by later callers are
     * ignored.
     */
    public static EventReporter getInstance(Context context) {
        if (instance == null)
            instance = new EventReporter(context);
        return instance;
    }

    public EventReporter(Context context) {
        this.context = context;
    }

    /**
     * event must be non-null, because its label is read unconditionally. data of any other type
     * leaves source and type unset. A null file is stored as an empty string.
     */
    public static void logEvent(Context context, EventType event, Object data, String file)
    {
        // sanity checks
        if (context == null) return;

        // prepare event
        EventRecord record = new EventRecord();

        // check if data is specified
        if (data != null)
        {
            // get object type
            if (data instanceof ActionItem)
            {
                record.source = ((ActionItem)data).hash;
                record.type = "action";
            }
            else if (data instanceof ContentItem)
            {
                record.source = ((ContentItem)data).hash;
                record.type = "content";
            }
            else if (data instanceof PluginRecord)
            {
                record.source = ((PluginRecord)data).hash;
                record.type = "plugin";
            }
            else if (data instanceof FileRecord)
            {
                record.source = ((FileRecord)data).hash;
                record.type = "file";
            }
            else if (data instanceof ScheduleItem)
            {
                record.source = ((ScheduleItem)data).hash;
                record.type = "schedule";
            }
            else if (data instanceof PlaylistRecord)
            {
                record.source = ((PlaylistRecord)data).hash;
                record.type = "playlist";
            }
        }

        // set event name and params
        record.name = event.getLabel();
        record.data = file != null ? file : "";

        // event time and elapsed time
        record.boot = PreferenceStore.getBootCount(context);
        // elapsedRealtime restarts at each boot, so ticks is only comparable between records with
        // the same boot count. stamp is wall-clock seconds.
        record.ticks = SystemClock.elapsedRealtime();
        record.stamp = System.currentTimeMillis() / 1000;

        // compute a conditional key
        record.tag = EventRecord.computeKey(context, record);
        // retries counts send attempts; uploadPending drops the record once this exceeds 5.
        record.retries = 0;

        // insert this event
        if (record.insert() > 0L)
        {
            // test if socket is authorized
            if (ScreenSocket.getInstance(context).isAuthorized())
            {
                // convert to json object
                JSONObject jsonEvent = EventRecord.toJson(record);

                // if not null
                if (jsonEvent != null)
                {
                    // increment retries
                    record.retries += 1;
                    // The socket send counts as one attempt toward the retry limit. The row is not
                    // deleted here, so the flush path can still post it over HTTP.
                    record.update();

                    // emit an event to the socket
                    ScreenSocket.getInstance(context).sendEvent(context, "event.screen", jsonEvent);
                }
            }
        }
    }

    /**
     * Lets code without a reference reset the flag. Does nothing if no instance exists yet.
     */
    public static void clearInstanceUploading()
    {
        // sanity checks
        if (instance != null)
        {
            // clear the uploading flag
            instance.clearUploading();
        }
    }

    /**
     * Handles at most one record per call: the first one after the stored start point. With a
     * 30-tick flush period, that is one upload every 30 seconds. The start point moves past the
     * record whether or not the upload succeeds, and it returns to 0 when nothing is found, so
     * rows left in the table are visited again on a later pass. The retry check runs before
     * sendEvent bumps the count, so a record is deleted once six attempts have been counted.
     */
    public void uploadPending()
    {
        // sanity checks
        if (this.uploading) return;

        // mark as uploading
        this.uploading = true;

        // start after last flushed event
        long start = PreferenceStore.getFlushEvent(context);

        // List all event records
        List<EventRecord> records = EventRecord.listAfterId(start);

        // sanity checks
        if (records != null)
        {
            // check if found at least one record
            if (records.size() > 0)
            {
                // send the first only
                final EventRecord record = records.get(0);

                // max 5 retries
                if (record.retries > 5)
                {
                    // purge this record
                    record.deleteSelf();

                    // update start point
                    PreferenceStore.setFlushEvent(context, record.rowId);

                    // mark as not uploading
                    this.uploading = false;

                    // cancel further uploads
                    return;
                }

                // check if network is connected
                if (AppUtils.isNetworkConnected(context))
                {
                    // post this event to the server
                    sendEvent(record, new ResultCallback()
                    {
                        // Runs exactly once per sendEvent. A non-empty tag means the server
                        // accepted the event, and its rows are deleted by tag. On this path the
                        // flag is cleared only here, which is why uploadPending returns without
                        // clearing it.
                        @Override
                        public void onResult(String tag)
                        {
                            // if it has tag (uploaded successfully)
                            if (!TextUtils.isEmpty(tag))
                            {
                                // purge this event from database
                                EventRecord.deleteByTag(tag);
                            }

                            // update start point
                            PreferenceStore.setFlushEvent(context, record.rowId);

                            // clear is uploading
                            clearUploading();
                        }
                    });

                    // the callback clears the uploading flag
                    return;
                }
                else
                {
                    // update start point
                    PreferenceStore.setFlushEvent(context, record.rowId);
                }
            }
            else
            {
                // update start point
                PreferenceStore.setFlushEvent(context, 0L);
            }
        }

        // mark as not uploading
        this.uploading = false;
    }

    public final void clearUploading()
    {
        this.uploading = false;
    }

    /**
     * Counts the attempt and saves it before the request goes out, so an attempt is counted even
     * if no response arrives. The callback is invoked exactly once: with the server's tag on
     * success, otherwise with null.
     */
    public void sendEvent(EventRecord record, final ResultCallback callback)
    {
        // update retries count
        record.retries += 1;

        // and save to database
        record.update();

        // prepare parameters
        Map<String, String> data = new HashMap<>();
        // Source and type are null for events logged without a recognised data object.
        data.put("name", record.name);
        data.put("source", record.source);
        data.put("type", record.type);
        data.put("tag", record.tag);
        data.put("data", record.data);
        data.put("boot", String.valueOf(record.boot));
        data.put("ticks", String.valueOf(record.ticks));
        data.put("stamp", String.valueOf(record.stamp));

        // get authorization header
        String authorization = PlayerHelper.getAuthHeader(context);

        // get retrofit user client
        ScreenApi api = AppConfig.apiClient.create(ScreenApi.class);

        // execute the configuration request
        Call<EventResponse> call = api.postEvent(authorization, data);

        // fetch and wait for response in a thread
        call.enqueue(new Callback<EventResponse>()
        {
            @Override
            public void onFailure(Call<EventResponse> call, Throwable t)
            {
                // sanity checks: run callback with empty result
                if (callback != null) callback.onResult(null);
            }

            // Every non-success outcome falls through to a null result. That covers a null body,
            // success false, or a data value that is not a String (the ClassCastException is
            // caught).
            @Override
            public void onResponse(Call<EventResponse> call, Response<EventResponse> response)
            {
                // parse response from server
                try
                {
                    // check result...
                    if (response != null)
                    {
                        // get response data
                        EventResponse result = response.body();

                        // if result is valid
                        if (result != null && result.success)
                        {
                            // get response data (contains event tag on success)
                            String tag = (String) result.data;

                            // run callback with tag
                            if (callback != null) callback.onResult(tag);

                            // done here
                            return;
                        }
                    }
                }
                catch (Exception e) {
                    // ignore all exceptions
                }

                // sanity checks: run callback with empty result
                if (callback != null) callback.onResult(null);
            }
        });
    }

    public enum EventType
    {
        Unknown(0),

        PlayStart(1),
        PlayDone(2),
        PlayFail(3),
        PlayError(4),

        ScreenBoot(10),
        ScreenError(11),
        ScreenMessage(12),
        ScreenStandby(13),
        ScreenExpiry(14),
        ScreenRestart(15),
        ScreenVolume(16),
        ScreenInterval(17),
        ScreenOrientation(18),
        ScreenColor(19),

        SyncStart(20),
        SyncDone(21),
        SyncError(22),

        AppDownload(30),
        AppInstall(31),
        AppInstallError(31),

        ContentDownload(40),
        ContentDownloadError(41),
        ContentInstall(42),

        FileDownload(50),
        FileInstall(51);

        /**
         * The id is not kept, so constants are identified only by name and getLabel.
         */
        EventType(int id) {
        }

        /**
         * The label is stored as the record's name and sent to the server. A constant added
         * without a case here gets an empty label.
         */
        public String getLabel()
        {
            switch(EventType.this)
            {
                case Unknown: return "UNKNOWN";

                case PlayStart: return "PLAY_START";
                case PlayDone: return "PLAY_DONE";
                case PlayFail: return "PLAY_FAIL";
                case PlayError: return "PLAY_ERROR";

                case ScreenBoot: return "SCREEN_BOOT";
                case ScreenMessage: return "SCREEN_MESSAGE";
                case ScreenError: return "SCREEN_ERROR";
                case ScreenStandby: return "SCREEN_STANDBY";
                case ScreenExpiry: return "SCREEN_EXPIRY";
                case ScreenRestart: return "SCREEN_RESTART";
                case ScreenVolume: return "SCREEN_VOLUME";
                case ScreenInterval: return "SCREEN_INTERVAL";
                case ScreenOrientation: return "SCREEN_ORIENTATION";
                case ScreenColor: return "SCREEN_COLOR";

                case SyncStart: return "SYNC_START";
                case SyncDone: return "SYNC_DONE";
                case SyncError: return "SYNC_ERROR";

                case AppDownload: return "APP_DOWNLOAD";
                case AppInstall: return "APP_INSTALL";
                case AppInstallError: return "APP_INSTALL_ERROR";

                case ContentDownload: return "CONTENT_DOWNLOAD";
                case ContentDownloadError: return "CONTENT_DOWNLOAD_ERROR";
                case ContentInstall: return "CONTENT_INSTALL";

                case FileDownload: return "FILE_DOWNLOAD";
                case FileInstall: return "FILE_INSTALL";

                default: return "";
            }
        }
    }

    /**
     * A null or empty tag signals that the upload failed.
     */
    public interface ResultCallback {
        void onResult(String tag);
    }
}
