/*
 * Converts rows of the contents table in AppConfig.database to and from server JSON, one row per
 * downloadable item keyed by hash. status 1 marks active rows and status 0 pending ones, and both
 * queries sort by stamp ascending. getFileName derives the local file name from hash and the
 * extension of name. The readAll-based loaders consume and close their cursors. Callers of the
 * query methods own the returned cursor.
 */
package app.db.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;
import app.core.AppConfig.OperationType;
import app.util.AppUtils;

public class ContentItem {
  public String name = "";
  public String type = "";
  public String url = "";
  public String data = "";
  public String hash = "";
  public String md5 = "";
  public long size = 0;
  public long modified = 0;
  public long stamp = 0;
  public int flags = 0;
  public int status = 0;

  /**
   * Not persisted and not set here; callers assign it.
   */
  public OperationType actionType;

  /**
   * On a missing required key the exception is swallowed and null is returned.
   */
  public static ContentItem fromJson(JSONObject jsonObject) {
    ContentItem item = null;
    if(jsonObject == null) {
      return null;
    }
    try {
      item = new ContentItem();
      item.name = jsonObject.getString("name");
      item.type = jsonObject.getString("type");
      item.url = jsonObject.getString("url");
      // optString without a default yields an empty string when "data" is absent.
      item.data = jsonObject.optString("data");
      item.hash = jsonObject.getString("hash");
      item.md5 = jsonObject.getString("md5");
      item.size = jsonObject.optLong("size", 0);
      item.modified = jsonObject.getLong("modified");
      // A missing "stamp" becomes 0 through optLong's default.
      item.stamp = jsonObject.optLong("stamp");
      item.flags = jsonObject.optInt("flags", 0);
      // Parsed items are marked active, the status that queryActive selects.
      item.status = 1;
    }
    catch (Exception ex) {
      item = null;
    }
    return item;
  }

  /**
   * Non-object entries and items that fromJson rejects are skipped. A null array throws.
   */
  public static List<ContentItem> listFromJson(JSONArray jsonArray) {
    List<ContentItem> contents = new ArrayList<>();

    for(int nItem = 0; nItem < jsonArray.length(); nItem++) {
      JSONObject jsonItem = jsonArray.optJSONObject(nItem);
      if(jsonItem != null) {
        ContentItem item = ContentItem.fromJson(jsonItem);
        if(item != null) {
          contents.add(item);
        }
      }
    }
    return contents;
  }

  /**
   * Loads every distinct row of contents just to count them. Any query error is swallowed and
   * reported as 0.
   */
  public static int countRows() {
    Cursor cursor = null;
    try {
      cursor = AppConfig.database.query(true, "contents", null, null, null, null, null, null, null);
      return (cursor != null) ? cursor.getCount() : 0;
    }
    catch (Exception e) {
    }
    finally {
      if(cursor != null) {
        cursor.close();
      }
    }
    return 0;
  }

  public static ContentItem findByHash(String hash) {
    ContentItem item = new ContentItem();
    if(item.loadByHash(hash)) {
      return item;
    }
    return null;
  }

  /**
   * Returns null only for a null cursor. Rows that readCursor rejects are skipped, and the cursor
   * is closed before returning.
   */
  public static List<ContentItem> readAll(Cursor cr) {
    List<ContentItem> list = null;
    if(cr != null) {
      list = new ArrayList<>();
      while (cr.moveToNext()) {
        ContentItem item = new ContentItem();
        if(item.readCursor(cr)) {
          list.add(item);
        }
      }
      cr.close();
    }
    return list;
  }

  public static List<ContentItem> loadActive() {
    return readAll(queryActive());
  }

  public static Cursor queryActive() {
    return AppConfig.database.query("contents", /*columns*/null,
            "status = 1", /*selection args*/null, /*groupby*/null, /*having*/null, "stamp ASC");
  }

  /**
   * Pending rows have status 0, unlike the status 1 that fromJson assigns.
   */
  public static Cursor queryPending() {
    return AppConfig.database.query("contents", /*columns*/null,
            "status = 0", /*selection args*/null, /*groupby*/null, /*having*/null, "stamp ASC");
  }

  public static List<ContentItem> loadPending() {
    return readAll(queryPending());
  }

  /**
   * Sets stamp to the current epoch milliseconds, which moves the row to the end of both
   * stamp-ordered queries. Returns false when no row has this hash.
   */
  public static boolean touchStamp(String hash) {
    ContentValues cnv = new ContentValues();
    cnv.put("stamp", System.currentTimeMillis());
    int rowsUpdated = AppConfig.database.update("contents", cnv, "hash=?", new String[]{String.valueOf(hash)});
    return rowsUpdated > 0;
  }

  /**
   * A missing column gives index -1 and the getter throws. The exception is swallowed and false is
   * returned, with earlier fields already overwritten.
   */
  public boolean readCursor(Cursor cursor) {
    try {
      int keyName = cursor.getColumnIndex("name");
      this.name = cursor.getString(keyName);
      int keyType = cursor.getColumnIndex("type");
      this.type = cursor.getString(keyType);
      int keyUrl = cursor.getColumnIndex("url");
      this.url = cursor.getString(keyUrl);
      int keyData = cursor.getColumnIndex("data");
      this.data = cursor.getString(keyData);
      int keyMD5 = cursor.getColumnIndex("md5");
      this.md5 = cursor.getString(keyMD5);
      int keyHash = cursor.getColumnIndex("hash");
      this.hash = cursor.getString(keyHash);
      int keySize = cursor.getColumnIndex("size");
      this.size = cursor.getLong(keySize);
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

  public boolean delete() {
    // Deletes all rows with this hash and returns true if any were removed.
    int nRows = AppConfig.database.delete("contents", "hash= ?", new String[]{String.valueOf(hash)});
    return nRows > 0;
  }

  /**
   * Reads the first matching row only. Errors are swallowed and give false, and the cursor is
   * always closed.
   */
  public boolean loadByHash(String hash) {
    Cursor cursor = null;
    boolean loaded = false;
    try {
      cursor = AppConfig.database.query(true, "contents", /*columns*/null, "hash=?", new String[]{String.valueOf(hash)}, /*groupby*/null, /*having*/null, /*orderby*/null, /*limit*/null);

      if (cursor != null && cursor.moveToFirst()) {
        if(readCursor(cursor)) {
          loaded = true;
        }
      }
    }
    catch(Exception e) {
    }
    finally {
      if(cursor != null) {
        cursor.close();
      }
    }
    return loaded;
  }

  /**
   * The result is hash plus a dot and extension. For example, with hash "ab12" and an extension of
   * "mp4" it is "ab12.mp4", and an empty extension gives the bare "ab12" without a dot.
   */
  public String getFileName() {
    String extension = AppUtils.getFileExtension(name);
    return String.format("%s%s%s", hash, TextUtils.isEmpty(extension) ? "" : ".", extension);
  }

  public ContentValues toContentValues() {
    ContentValues initialValues = new ContentValues();
    initialValues.put("name", name);
    initialValues.put("type", type);
    initialValues.put("url", url);
    initialValues.put("data", data);
    initialValues.put("md5", md5);
    initialValues.put("hash", hash);
    initialValues.put("size", size);
    initialValues.put("modified", modified);
    initialValues.put("stamp", stamp);
    initialValues.put("flags", flags);
    initialValues.put("status", status);
    return initialValues;
  }

  public long insert() {
    return AppConfig.database.insert("contents", null, toContentValues());
  }

  /**
   * true for the types "video" and "image"; "website" and other types are not media.
   */
  public boolean isMedia() {
    return isVideo() || isImage();
  }

  public boolean isImage() {
    return "image".equals(type);
  }

  public boolean isVideo() {
    return "video".equals(type);
  }

  public boolean isWebsite() {
    return "website".equals(type);
  }

  /**
   * Compares only hash, md5, url, data, modified and size; name, type, stamp, flags and status are
   * ignored. A null string on this side makes the result false, and other must not be null.
   */
  public boolean sameAs(ContentItem other) {
    return (this.hash != null && this.hash.equals(other.hash)) &&
            (this.md5 != null && this.md5.equals(other.md5)) &&
            (this.url != null && this.url.equals(other.url)) &&
            (this.data != null && this.data.equals(other.data)) &&
            this.modified == other.modified &&
            this.size == other.size;
  }

  @Override
  public String toString() {
    return "ContentItem{" +
            "hash=" + hash +
            ", name='" + name +
            ", type=" + type +
            ", size=" + size +
            ", stamp=" + stamp +
            ", status=" + status +
            '}';
  }

  /**
   * Overwrites all columns of rows with this hash and returns false when none matched.
   */
  public boolean update() {
    int nRows = AppConfig.database.update("contents", toContentValues(), "hash=?", new String[]{String.valueOf(hash)});
    return nRows > 0;
  }
}
