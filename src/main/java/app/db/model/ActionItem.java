/*
 * Converts rows of the actions table in AppConfig.database to and from server JSON objects. Each
 * action points through its item hash to a content, plugin or playlist record, and fromCursor
 * loads that record into target. Reads, updates and deletes all match on hash, and active rows
 * (status 1) come back sorted by position, then stamp. AppConfig.database must be open before any
 * method here queries it.
 */
package app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;
import app.core.AppConfig.OperationType;

public class ActionItem {
  public String parent = "";
  public String container = "";
  public String hash = "";
  public String item = "";
  public String type = "";
  public String frequency = "";
  public long interval = 0;
  public long dateStart = 0;
  public long dateStop = 0;
  public int timeStart = 0;
  public int timeStop = 0;
  public int position = 0;
  public int duration = 0;
  public String transition = "";
  public long played = 0;
  public long modified = 0;
  public long stamp = 0;
  public int flags = 0;
  public int status = 0;
  /**
   * Not stored in the table and not set by any method here; callers assign it.
   */
  public OperationType actionType;
  /**
   * Resolved record, typed by type: a ContentItem, PluginRecord or PlaylistRecord. It stays null
   * when type is unknown or the record is not found.
   */
  public Object target = null;

  /**
   * The keys hash, item, type, position, duration, transition and modified are required. If one is
   * missing or has the wrong type, the stack trace is printed and null is returned. played is not
   * read from JSON, so it stays 0.
   */
  public static ActionItem fromJson(JSONObject jsonObject) {
    if(jsonObject == null) {
      return null;
    }
    try {
      ActionItem item = new ActionItem();
      item.parent = jsonObject.optString("parent", "");
      item.container = jsonObject.optString("container", "");
      item.hash = jsonObject.getString("hash");
      item.item = jsonObject.getString("item");
      item.type = jsonObject.getString("type");
      item.frequency = jsonObject.optString("frequency", "");
      item.interval = jsonObject.optLong("interval", 0);
      // Missing date and time bounds become -1 here, not the field default of 0, so JSON-built
      // items and fresh objects differ.
      item.dateStart = jsonObject.optLong("datestart", -1);
      item.dateStop = jsonObject.optLong("datestop", -1);
      item.timeStart = jsonObject.optInt("timestart", -1);
      item.timeStop = jsonObject.optInt("timestop", -1);
      item.position = jsonObject.getInt("position");
      item.duration = jsonObject.getInt("duration");
      item.transition = jsonObject.getString("transition");
      item.modified = jsonObject.getLong("modified");
      item.stamp = jsonObject.optLong("stamp", 0);
      item.flags = jsonObject.optInt("flags", 0);
      // Parsed items are marked active, which is the status that queryActive and
      // queryByParentContainer select.
      item.status = 1;
      return item;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Non-object entries and entries that fromJson rejects are skipped. For example, three objects
   * where the second lacks "hash" yield a list of two. A null array throws.
   */
  public static List<ActionItem> listFromJson(JSONArray jsonArray) {
    List<ActionItem> actions = new ArrayList<>();
    for(int nItem = 0; nItem < jsonArray.length(); nItem++) {
      JSONObject jsonItem = jsonArray.optJSONObject(nItem);
      if(jsonItem != null) {
        ActionItem item = ActionItem.fromJson(jsonItem);
        if (item != null) {
          actions.add(item);
        }
      }
    }
    return actions;
  }

  /**
   * Returns null instead of a half-filled item when no row matches or the row cannot be read.
   */
  public static ActionItem findByHash(String hash) {
    ActionItem item = new ActionItem();
    if(item.loadByHash(hash)) {
      return item;
    }
    return null;
  }

  /**
   * Returns null only for a null cursor, otherwise a possibly empty list. The cursor is consumed
   * and closed here, so callers must not reuse it.
   */
  public static List<ActionItem> fromCursor(Cursor cr) {
    List<ActionItem> list = null;
    if(cr != null) {
      list = new ArrayList<>();
      while (cr.moveToNext()) {
        ActionItem item = new ActionItem();
        if(item.readCursor(cr)) {
          // Each typed item triggers an extra hash lookup in another table, so loading N actions
          // can run up to N further queries.
          if("content".equals(item.type)) {
            ContentItem contentRecord = new ContentItem();
            if(contentRecord.loadByHash(item.item)) {
              item.target = contentRecord;
            }
          }
          else if("plugin".equals(item.type)) {
            PluginRecord pluginRecord = new PluginRecord();
            if(pluginRecord.loadByHash(item.item)) {
              item.target = pluginRecord;
            }
          }
          else if("playlist".equals(item.type)) {
            PlaylistRecord playlistRecord = new PlaylistRecord();
            if(playlistRecord.loadByHash(item.item)) {
              item.target = playlistRecord;
            }
          }
          // Added even when target could not be resolved. Only rows that readCursor rejects are
          // dropped.
          list.add(item);
        }
      }
      cr.close();
    }
    return list;
  }

  public static List<ActionItem> loadActive() {
    Cursor cursor = ActionItem.queryActive();
    return fromCursor(cursor);
  }

  /**
   * The caller owns the returned cursor and must close it, as fromCursor does.
   */
  public static Cursor queryActive() {
    return AppConfig.database.query("actions", /*columns*/null,
            "status = 1", /*selection args*/null, /*groupby*/null, /*having*/null, "position ASC, stamp ASC");
  }

  /**
   * String.valueOf turns a null argument into the text "null", so a null parent or container
   * matches only rows that hold that literal string.
   */
  public static Cursor queryByParentContainer(String parent, String container) {
    return AppConfig.database.query("actions", /*columns*/null,
            "parent = ? AND container = ? AND status = 1", new String[]{String.valueOf(parent), String.valueOf(container)}, /*groupby*/null, /*having*/null, "position ASC, stamp ASC");
  }

  /**
   * A missing column gives index -1 and makes the getter throw. The error is swallowed and false
   * is returned, but fields assigned before the failure keep their new values.
   */
  public boolean readCursor(Cursor cursor) {
    try {
      int keyParent = cursor.getColumnIndex("parent");
      this.parent = cursor.getString(keyParent);
      int keyContainer = cursor.getColumnIndex("container");
      this.container = cursor.getString(keyContainer);
      int keyHash = cursor.getColumnIndex("hash");
      this.hash = cursor.getString(keyHash);
      int keyItem = cursor.getColumnIndex("item");
      this.item = cursor.getString(keyItem);
      int keyType = cursor.getColumnIndex("type");
      this.type = cursor.getString(keyType);
      int keyFrequency = cursor.getColumnIndex("frequency");
      this.frequency = cursor.getString(keyFrequency);
      int keyInterval = cursor.getColumnIndex("interval");
      this.interval = cursor.getLong(keyInterval);
      int keyDateStart = cursor.getColumnIndex("datestart");
      this.dateStart = cursor.getLong(keyDateStart);
      int keyDateStop = cursor.getColumnIndex("datestop");
      this.dateStop = cursor.getLong(keyDateStop);
      int keyTimeStart = cursor.getColumnIndex("timestart");
      this.timeStart = cursor.getInt(keyTimeStart);
      int keyTimeStop = cursor.getColumnIndex("timestop");
      this.timeStop = cursor.getInt(keyTimeStop);
      int keyPosition = cursor.getColumnIndex("position");
      this.position = cursor.getInt(keyPosition);
      int keyDuration = cursor.getColumnIndex("duration");
      this.duration = cursor.getInt(keyDuration);
      int keyTransition = cursor.getColumnIndex("transition");
      this.transition = cursor.getString(keyTransition);
      int keyPlayed = cursor.getColumnIndex("played");
      this.played = cursor.getLong(keyPlayed);
      int keyModified = cursor.getColumnIndex("modified");
      this.modified = cursor.getLong(keyModified);
      int keyStamp = cursor.getColumnIndex("stamp");
      this.stamp = cursor.getLong(keyStamp);
      int keyFlags = cursor.getColumnIndex("flags");
      this.flags = cursor.getInt(keyFlags);
      int keyStatus = cursor.getColumnIndex("status");
      this.status = cursor.getInt(keyStatus);
      return true;
    }
    catch(Exception e) {
    }
    return false;
  }

  /**
   * Removes every row with this hash and returns true if at least one was removed.
   */
  public boolean delete() {
    int nRows = AppConfig.database.delete("actions", "hash=?", new String[]{String.valueOf(hash)});
    return nRows > 0;
  }

  /**
   * Reads only the first matching row. Query errors are printed and reported as false, and the
   * cursor is always closed.
   */
  public boolean loadByHash(String hash) {
    Cursor cursor = null;
    boolean loaded = false;
    try {
      cursor = AppConfig.database.query(true, "actions", /*columns*/null, "hash=?", new String[]{String.valueOf(hash)}, /*groupby*/null, /*having*/null, /*orderby*/null, /*limit*/null);

      if (cursor != null && cursor.moveToFirst()) {
        if(readCursor(cursor)) {
          loaded = true;
        }
      }
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    finally {
      if(cursor != null) {
        cursor.close();
      }
    }
    return loaded;
  }

  /**
   * Writes every persisted column, including played, but not actionType or target.
   */
  public ContentValues toContentValues() {
    ContentValues initialValues = new ContentValues();
    initialValues.put("parent", parent);
    initialValues.put("container", container);
    initialValues.put("hash", hash);
    initialValues.put("item", item);
    initialValues.put("type", type);
    initialValues.put("frequency", frequency);
    initialValues.put("interval", interval);
    initialValues.put("datestart", dateStart);
    initialValues.put("datestop", dateStop);
    initialValues.put("timestart", timeStart);
    initialValues.put("timestop", timeStop);
    initialValues.put("position", position);
    initialValues.put("duration", duration);
    initialValues.put("transition", transition);
    initialValues.put("played", played);
    initialValues.put("modified", modified);
    initialValues.put("stamp", stamp);
    initialValues.put("flags", flags);
    initialValues.put("status", status);
    return initialValues;
  }

  /**
   * Returns the new row id, or -1 when the insert fails.
   */
  public long insert() {
    return AppConfig.database.insert("actions", null, toContentValues());
  }

  /**
   * Compares the synced fields but ignores played, stamp and flags. A null string on this side
   * makes the result false even when other holds null too. other itself must not be null.
   */
  public boolean sameAs(ActionItem other) {
    return (this.hash != null && this.hash.equals(other.hash)) &&
            (this.parent != null && this.parent.equals(other.parent)) &&
            (this.container != null && this.container.equals(other.container)) &&
            (this.item != null && this.item.equals(other.item)) &&
            (this.type != null && this.type.equals(other.type)) &&
            (this.frequency != null && this.frequency.equals(other.frequency)) &&
            this.interval == other.interval &&
            this.dateStart == other.dateStart &&
            this.dateStop == other.dateStop &&
            this.timeStart == other.timeStart &&
            this.timeStop == other.timeStop &&
            this.position == other.position &&
            this.duration == other.duration &&
            (this.transition != null && this.transition.equals(other.transition)) &&
            this.modified == other.modified &&
            this.status == other.status;
  }

  /**
   * Overwrites every column of rows matching this hash and returns false when no row matched.
   */
  public boolean update() {
    int nRows = AppConfig.database.update("actions", toContentValues(), "hash=?", new String[]{String.valueOf(hash)});
    return nRows > 0;
  }

  @Override
  public String toString() {
    // transition and target are left out of the text.
    return "ActionItem{" +
            "parent=" + parent +
            "container=" + container +
            "hash=" + hash +
            ", item='" + item +
            ", type=" + type +
            ", frequency='" + frequency +
            ", interval=" + interval +
            ", datestart='" + dateStart +
            ", datestop=" + dateStop +
            ", timestart='" + timeStart +
            ", timestop=" + timeStop +
            ", position=" + position +
            ", duration=" + duration +
            ", played=" + played +
            ", modified=" + modified +
            ", stamp=" + stamp +
            ", flags=" + flags +
            ", status=" + status +
            '}';
  }
}
