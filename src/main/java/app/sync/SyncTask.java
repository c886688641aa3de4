/*
 * Applies a batch of server records to local storage on a background AsyncTask, in a fixed order:
 * schedules, playlists, actions, contents, plugins, then media files. Records marked DOWNLOAD are
 * inserted or updated; contents, plugins and files can also be fetched through their installers.
 * Records marked DELETE are only queued in pendingDeletes, and the queue runs only when no
 * installer reported a failure. onPostExecute then tells the ResultListener either onError or
 * onDone with the number of records changed. The lists and listener come from the constructor and
 * are used without null checks, and the counters are fields, so one instance serves one run.
 */
package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import app.core.AppConfig;

import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.FileRecord;
import app.db.model.PlaylistRecord;
import app.db.model.PluginRecord;
import app.db.model.ScheduleItem;

import java.util.ArrayList;
import java.util.List;

public class SyncTask extends AsyncTask<Object, Boolean, Integer> {
    /**
     * Sum of the counts returned by the schedule, playlist, action, content and plugin passes;
     * read in onPostExecute.
     */
    public int processed = 0;
    /**
     * Counts installer failures for plugins, contents and media files only; a failed insert or
     * update of any record is simply not counted as processed.
     */
    public int failed = 0;
    public Context context;
    public List<ScheduleItem> schedules;
    public List<PlaylistRecord> playlists;
    public List<ActionItem> actions;
    public List<PluginRecord> plugins;

    /**
     * Mixed list of records from every set whose operation is DELETE; runPendingDeletes picks the
     * removal call by runtime type.
     */
    public List<Object> pendingDeletes;

    public List<ContentItem> contents;
    public List<FileRecord> mediaFiles;

    /**
     * Called from onPostExecute, which AsyncTask runs on the main thread.
     */
    public ResultListener listener;

    public SyncTask(Context context, List<ScheduleItem> schedules, List<PlaylistRecord> playlists,
                    List<ActionItem> actions, List<ContentItem> contents, List<PluginRecord> plugins,
                    List<FileRecord> files, ResultListener listener) {
        this.context = context;
        this.schedules = schedules;
        this.playlists = playlists;
        this.actions = actions;
        this.contents = contents;
        this.mediaFiles = files;
        this.plugins = plugins;
        this.listener = listener;
        // A new queue per task, so deletions queued in an earlier run are not repeated.
        pendingDeletes = new ArrayList<>();

        processed = 0;
        failed = 0;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public Integer doInBackground(Object... objects) {
        // Only processed is reset here; failed keeps its constructor value of 0, so a task must
        // not be run twice.
        processed = 0;

        // Sync the admin schedules with local schedules
        processed += syncSchedules();

        // Sync the admin playlists with local playlists
        processed += syncPlaylists();

        // Sync the admin actions with local actions
        processed += syncActions();

        // Sync the admin contents with local content
        processed += syncContents();

        // Sync the admin apps with local plugins
        processed += syncPlugins();

        // Sync files
        syncMediaFiles();

        // A single failed plugin, content or file download keeps every queued deletion, including
        // schedules and playlists, from running in this pass. The number of deletions that succeed
        // is not passed on to the listener.
        if (failed == 0) {
            // Items marked for deletion are only removed when nothing failed
            runPendingDeletes();
        }

        return 0;
    }

    @Override
    public void onPostExecute(Integer integer) {
        super.onPostExecute(integer);

        // Any failure wins over processed, even when other records were written.
        if (failed > 0) {
            listener.onError();
        } else {
            listener.onDone(processed);
        }
    }

    /**
     * A DOWNLOAD schedule is inserted when its hash is unknown locally, updated when
     * hasSameContent reports a difference, and otherwise left untouched and uncounted. Example:
     * one new, one changed and one identical item give 2 when both writes succeed. Action types
     * other than DOWNLOAD and DELETE are ignored.
     */
    public int syncSchedules() {
        int updated = 0;
        for (ScheduleItem item : schedules) {
            if (item.actionType == AppConfig.OperationType.DOWNLOAD) {
                ScheduleItem local = ScheduleItem.findByHash(item.hash);

                if (local == null || !item.hasSameContent(local)) {
                    if (local == null) {
                        // Status 1 and the current time are set on the incoming object before it
                        // is written, for both the insert and the update path.
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.insert() > 0) {
                            updated++;
                        }
                    } else {
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.update()) {
                            updated++;
                        }
                    }
                }
            } else if (item.actionType == AppConfig.OperationType.DELETE) {
                pendingDeletes.add(item);
            }
        }

        return updated;
    }

    /**
     * Follows the same insert, update or skip rule as syncSchedules, comparing with equalsContent.
     */
    public int syncPlaylists() {
        int updated = 0;
        for (PlaylistRecord item : playlists) {
            if (item.actionType == AppConfig.OperationType.DOWNLOAD) {
                PlaylistRecord local = PlaylistRecord.findByHash(item.hash);

                if (local == null || !item.equalsContent(local)) {
                    if (local == null) {
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.insert() > 0) {
                            updated++;
                        }
                    } else {
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.update()) {
                            updated++;
                        }
                    }
                }
            } else if (item.actionType == AppConfig.OperationType.DELETE) {
                pendingDeletes.add(item);
            }
        }

        return updated;
    }

    /**
     * Works like syncSchedules, comparing with sameAs, and also sets played to 0, so a new or
     * changed action starts its play count again.
     */
    public final int syncActions() {
        int updated = 0;
        for (ActionItem item : actions) {
            if (item.actionType == AppConfig.OperationType.DOWNLOAD) {
                ActionItem local = ActionItem.findByHash(item.hash);

                if (local == null || !item.sameAs(local)) {
                    if (local == null) {
                        item.played = 0;
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.insert() > 0) {
                            updated++;
                        }
                    } else {
                        item.played = 0;
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.update()) {
                            updated++;
                        }
                    }
                }
            } else if (item.actionType == AppConfig.OperationType.DELETE) {
                pendingDeletes.add(item);
            }
        }

        return updated;
    }

    /**
     * Every DOWNLOAD plugin goes to AppInstaller with no local comparison in this method; a false
     * result counts as a failure, not as unchanged.
     */
    public final int syncPlugins() {
        int updated = 0;
        int total = plugins.size();
        int ordinal = 0;
        for (PluginRecord item : plugins) {
            if (item.actionType == AppConfig.OperationType.DOWNLOAD) {
                if (AppInstaller.installApp(context, item, ordinal, total)) {
                    updated++;
                } else {
                    failed++;
                }
            } else if (item.actionType == AppConfig.OperationType.DELETE) {
                pendingDeletes.add(item);
            }

            // Ordinal advances for DELETE entries too, so installers get the position in the full
            // list. Example: in a list of 4 whose second entry is DELETE, the third plugin is
            // passed ordinal 2 of 4.
            ordinal++;
        }

        return updated;
    }

    /**
     * Media contents are installed when the local record is missing, reported as not installed, or
     * of a different size; otherwise only the record is refreshed. Non-media contents are always
     * inserted or updated, so each one counts when its write succeeds.
     */
    public final int syncContents() {
        int updated = 0;
        int ordinal = 0;
        for (ContentItem item : contents) {
            if (item.actionType == AppConfig.OperationType.DOWNLOAD) {
                // Check if content exists locally and fully downloaded
                ContentItem local = ContentItem.findByHash(item.hash);

                if (item.isMedia()) {
                    // Example: an incoming size of 5000 against a locally measured 4096 triggers a
                    // full reinstall rather than a record update.
                    if (local == null || !ContentInstaller.isContentInstalled(local) ||
                            ContentInstaller.getContentSize(local) != item.size) {
                        if (!ContentInstaller.installContent(context, item, ordinal, contents.size())) {
                            failed++;
                        } else {
                            updated++;
                        }
                    } else {
                        // Update the content
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.update()) {
                            updated++;
                        }
                    }
                } else {
                    item.status = 1;
                    item.stamp = System.currentTimeMillis();
                    if (local == null) {
                        if (item.insert() > 0) {
                            updated++;
                        }
                    } else {
                        if (item.update()) {
                            updated++;
                        }
                    }
                }
            } else if (item.actionType == AppConfig.OperationType.DELETE) {
                pendingDeletes.add(item);
            }

            ordinal++;
        }

        return updated;
    }

    /**
     * Mirrors syncContents, except that records with the application/local mime keep their payload
     * in the data field and are never downloaded.
     */
    public final int syncMediaFiles() {
        int updated = 0;
        int ordinal = 0;
        for (FileRecord item : mediaFiles) {
            if (item.actionType == AppConfig.OperationType.DOWNLOAD) {
                // Check if content exists locally and fully downloaded
                FileRecord local = FileRecord.findByHash(item.hash);

                if ("application/local".equals(item.mime)) {
                    // Files saved in database as data should not be downloaded
                    if (local == null || local.data == null || local.data.length() != item.size) {
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        // Either way the incoming record is written: inserted when no local row
                        // exists, updated otherwise.
                        if (local == null) {
                            // New record
                            if (item.insert() > 0) {
                                updated++;
                            }
                        } else {
                            // Update existing record
                            if (item.update()) {
                                updated++;
                            }
                        }
                    } else {
                        // Update the record
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.update()) {
                            updated++;
                        }
                    }
                } else {
                    // Other mimes are downloaded again when the local copy is missing, reported as
                    // not installed, or its size differs from the record.
                    if (local == null || !FileInstaller.isFileInstalled(local) ||
                            FileInstaller.getFileSize(local) != item.size) {
                        if (!FileInstaller.installFile(context, item, ordinal, mediaFiles.size())) {
                            failed++;
                        } else {
                            updated++;
                        }
                    } else {
                        // Update the record
                        item.status = 1;
                        item.stamp = System.currentTimeMillis();
                        if (item.update()) {
                            updated++;
                        }
                    }
                }
            } else if (item.actionType == AppConfig.OperationType.DELETE) {
                pendingDeletes.add(item);
            }

            ordinal++;
        }

        return updated;
    }

    /**
     * Performs the queued deletions and returns how many succeeded. Null entries are skipped,
     * unknown types count as unsuccessful, and nothing is retried. Contents, plugins and files are
     * only reset to pending through their installers; the stale sweep deletes them later.
     */
    public final int runPendingDeletes() {
        int count = 0;
        for (Object object : pendingDeletes) {
            if (object == null) {
                continue;
            }

            boolean success = true;
            // Schedules, playlists and actions are removed directly from the database, each
            // through its own model call. Example: a queue holding a schedule, a null and a String
            // skips the null, counts the String as unsuccessful, and returns 1 if the schedule
            // delete succeeds.
            if (object instanceof ScheduleItem) {
                ScheduleItem schedule = (ScheduleItem) object;
                if (!schedule.deleteFromDatabase()) {
                    success = false;
                }
            } else if (object instanceof PlaylistRecord) {
                PlaylistRecord playlist = (PlaylistRecord) object;
                if (!playlist.deleteSelf()) {
                    success = false;
                }
            } else if (object instanceof ActionItem) {
                ActionItem action = (ActionItem) object;
                if (!action.delete()) {
                    success = false;
                }
            } else if (object instanceof ContentItem) {
                ContentItem content = (ContentItem) object;
                if (!ContentInstaller.resetContent(content)) {
                    success = false;
                }
            } else if (object instanceof PluginRecord) {
                PluginRecord plugin = (PluginRecord) object;
                if (!AppInstaller.resetApp(plugin)) {
                    success = false;
                }
            } else if (object instanceof FileRecord) {
                FileRecord file = (FileRecord) object;
                if (!FileInstaller.resetFile(file)) {
                    success = false;
                }
            } else {
                success = false;
            }

            if (success) {
                count++;
            }
        }

        return count;
    }

    /**
     * Interface which notifies when syncing has finished or failed
     */
    public interface ResultListener {
        /**
         * count is the processed total from the schedule, playlist, action, content and plugin
         * passes.
         */
        void onDone(int count);

        void onError();
    }
}
