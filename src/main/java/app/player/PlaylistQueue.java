/*
 * Builds an ordered list of action items from one source, chosen by a kind string and a data key,
 * and steps through it with an index. load clears both lists and fills them from a single content,
 * plugin or action entry, or from the rows of a playlist or schedule. Each item goes through
 * preload, so its image file is already fetched into the Picasso cache. Schedule rows with a once,
 * custom or hourly frequency go to a separate deferred list; next and current walk only the main
 * list.
 */
package app.player;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cloud.calderio.player.android.R;

import app.core.AppConfig;

import app.db.model.ActionItem;
import app.db.model.ContentItem;
import app.db.model.PlaylistRecord;
import app.db.model.ScheduleItem;

import app.screen.core.PlayerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistQueue {
    /**
     * Position in items; -1 means before the first entry, and a value at or past the size means
     * the walk is finished.
     */
    public int index;
    public Context context;
    public String kind;
    public String data;
    public List<ActionItem> items = new ArrayList<>();
    /**
     * Filled only by loadSchedule and not read by next or current.
     */
    public List<ActionItem> deferredItems = new ArrayList<>();

    public PlaylistQueue(Context context, String kind, String data) {
        this.context = context;
        this.kind = kind;
        this.data = data;
        this.index = -1;
    }

    public boolean hasItems() {
        return items.size() > 0;
    }

    public boolean hasDeferredItems() {
        return deferredItems.size() > 0;
    }

    public void load() {
        index = -1;
        items.clear();
        deferredItems.clear();

        // An unknown kind, or a record that cannot be found, leaves both lists empty.
        if (context.getString(R.string.key_content).equals(kind)) {
            ActionItem unit = new ActionItem();
            unit.type = "content";
            unit.item = data;

            preload(unit);
            items.add(unit);
        } else if (context.getString(R.string.key_plugin).equals(kind)) {
            ActionItem unit = new ActionItem();
            unit.type = "plugin";
            unit.item = data;

            preload(unit);
            items.add(unit);
        } else if (context.getString(R.string.key_action).equals(kind)) {
            // Action kinds reuse a stored item looked up by hash, while the content and plugin
            // kinds build a new one.
            ActionItem unit = ActionItem.findByHash(data);
            if (unit == null) {
                return;
            }

            preload(unit);
            items.add(unit);
        } else if (context.getString(R.string.key_playlist).equals(kind)) {
            loadPlaylist(data);
        } else if (context.getString(R.string.key_schedule).equals(kind)) {
            loadSchedule(data);
        }
    }

    public final void loadPlaylist(String hash) {
        PlaylistRecord playlist = PlaylistRecord.findByHash(hash);
        if (playlist == null) {
            return;
        }

        Cursor cursor = ActionItem.queryByParentContainer(playlist.hash, context.getString(R.string.key_playlist));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ActionItem unit = new ActionItem();
                // A row that fails to read is skipped without stopping the loop.
                if (!unit.readCursor(cursor)) {
                    continue;
                }

                preload(unit);
                items.add(unit);
            }

            cursor.close();
        }
    }

    public final void loadSchedule(String hash) {
        ScheduleItem schedule = ScheduleItem.findByHash(hash);
        if (schedule == null) {
            return;
        }

        List<ActionItem> onceItems = new ArrayList<>();
        List<ActionItem> customItems = new ArrayList<>();
        List<ActionItem> hourlyItems = new ArrayList<>();

        Cursor cursor = ActionItem.queryByParentContainer(schedule.hash, context.getString(R.string.key_schedule));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ActionItem unit = new ActionItem();
                if (!unit.readCursor(cursor)) {
                    continue;
                }

                preload(unit);

                // Rows with any other frequency, including null, go to the main list in cursor
                // order.
                if (context.getString(R.string.key_mode_once).equals(unit.frequency)) {
                    onceItems.add(unit);

                } else if (context.getString(R.string.key_mode_custom).equals(unit.frequency)) {
                    customItems.add(unit);

                } else if (context.getString(R.string.key_mode_hourly).equals(unit.frequency)) {
                    hourlyItems.add(unit);

                } else {
                    items.add(unit);
                }
            }

            cursor.close();
        }

        // Deferred items are grouped by frequency: all once items first, then custom, then hourly,
        // each group in cursor order.
        deferredItems.addAll(onceItems);
        deferredItems.addAll(customItems);
        deferredItems.addAll(hourlyItems);
    }

    public ActionItem current() {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }

        return null;
    }

    /**
     * Only content items whose record is an image are fetched; fetch loads the file into Picasso's
     * cache without a target, so the later load into the image view can be served from there.
     */
    public final void preload(ActionItem unit) {
        if (context.getString(R.string.key_content).equals(unit.type)) {
            ContentItem contentItem = ContentItem.findByHash(unit.item);

            if (contentItem != null && contentItem.isImage()) {
                File file = new File(PlayerHelper.contentsDir, contentItem.getFileName());
                AppConfig.imageLoader.load(Uri.fromFile(file)).fetch();
            }
        }
    }

    public void reset() {
        index = -1;
    }

    /**
     * The index is advanced before the check. With two items: -1 goes to 0 (true), then 1 (true),
     * then 2 (false); the index stays at 2, so current returns null until reset or load.
     */
    public boolean next() {
        return ++index < items.size();
    }
}
