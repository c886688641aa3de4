/*
 * Maps one row of the schedules table to a plain object and back. Items come from JSON through
 * fromJson, or from a query cursor through fillFromCursor, which listFromCursor, loadByHash and
 * findByHash all use. They are written through toContentValues, which insert and update share.
 * Rows are keyed by hash for loading, updating and deleting, all through the shared
 * AppConfig.database handle, and queryActive selects only rows whose status is 1.
 */
package app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.AppConfig;

public class ScheduleItem {
	/**
	 * Fields start as empty strings and zeros, so a fresh instance can be filled or compared
	 * before any load.
	 */
	public String hash = "", name = "", desc = "";
	public long modified = 0, stamp = 0;
	public AppConfig.OperationType actionType;
	public int flags = 0, status = 0;
	/**
	 * Returns null for null input or when hash, name or desc is missing. modified, stamp and flags
	 * fall back to 0 when absent.
	 */
	public static ScheduleItem fromJson(JSONObject jo) {
		if (jo == null) {
			return null;
		}
		ScheduleItem r = null;
		try {
			r = new ScheduleItem();
			r.hash = jo.getString("hash");
			r.name = jo.getString("name");
			r.desc = jo.getString("desc");
			r.modified = jo.optLong("modified");
			r.stamp = jo.optLong("stamp");
			r.flags = jo.optInt("flags", 0);
			// fromJson always marks the item active with status 1, the value queryActive filters
			// on, whatever the JSON holds.
			r.status = 1;
		} catch (Exception ex) {
			r = null;
		}
		return r;
	}
	public static ScheduleItem findByHash(String hash) {
		ScheduleItem item = new ScheduleItem();
		if (item.loadByHash(hash))
			return item;
		else
			return null;
	}
	/**
	 * Returns null, not an empty list, for a null cursor. Otherwise it reads every remaining row,
	 * skips rows fillFromCursor rejects, and closes the cursor, so the caller must not reuse it.
	 */
	public static List<ScheduleItem> listFromCursor(Cursor c) {
		List<ScheduleItem> r = null;
		ScheduleItem item;
		if (c != null) {
			r = new ArrayList<ScheduleItem>();
			while (c.moveToNext()) {
				item = new ScheduleItem();
				if (item.fillFromCursor(c))
					r.add(item);
			}
			c.close();
		}
		return r;
	}
	public static List<ScheduleItem> loadActive() {
		return listFromCursor(queryActive());
	}
	/**
	 * Returns rows with status 1 sorted by name; the caller owns the cursor and must close it, as
	 * listFromCursor does.
	 */
	public static Cursor queryActive() {
		return AppConfig.database.query("schedules", null, "status = 1", null, null, null, "name ASC");
	}
	public boolean fillFromCursor(Cursor cursor) {
		try {
			// A missing column gives index -1 and the following get call throws, so the method
			// returns false; fields assigned before the failing column keep their new values.
			int iHash = cursor.getColumnIndex("hash");
			int iName = cursor.getColumnIndex("name");
			int iDesc = cursor.getColumnIndex("desc");
			int iModified = cursor.getColumnIndex("modified");
			int iStamp = cursor.getColumnIndex("stamp");
			int iFlags = cursor.getColumnIndex("flags");
			int iStatus = cursor.getColumnIndex("status");
			hash = cursor.getString(iHash);
			name = cursor.getString(iName);
			desc = cursor.getString(iDesc);
			modified = cursor.getLong(iModified);
			stamp = cursor.getLong(iStamp);
			flags = cursor.getInt(iFlags);
			status = cursor.getInt(iStatus);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
	public boolean deleteFromDatabase() {
		return AppConfig.database.delete("schedules", "hash=?", new String[]{String.valueOf(hash)}) > 0;
	}
	/**
	 * Queries distinct rows matching hash and fills this object from the first one. No row, a read
	 * failure or any query exception all yield false, and the finally block closes the cursor in
	 * every case.
	 */
	public boolean loadByHash(String hash) {
		Cursor cursor = null;
		boolean r = false;
		try {
			String where = "hash=?";
			cursor = AppConfig.database.query(true, "schedules", null, where, new String[]{String.valueOf(hash)}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst() && fillFromCursor(cursor)) {
				r = true;
			}
		} catch (Exception ex) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return r;
	}
	public ContentValues toContentValues() {
		ContentValues r = new ContentValues();
		r.put("hash", hash);
		r.put("name", name);
		r.put("desc", desc);
		r.put("modified", modified);
		r.put("stamp", stamp);
		r.put("flags", flags);
		r.put("status", status);
		return r;
	}
	public long insert() {
		long r = AppConfig.database.insert("schedules", null, toContentValues());
		return r;
	}
	/**
	 * stamp is left out of the comparison. A null hash, name or desc on this object makes the
	 * result false even when o holds the same null, and o itself must not be null.
	 */
	public boolean hasSameContent(ScheduleItem o) {
		boolean r = true;
		r = r && hash != null && hash.equals(o.hash);
		r = r && name != null && name.equals(o.name);
		r = r && desc != null && desc.equals(o.desc);
		r = r && modified == o.modified;
		r = r && flags == o.flags;
		r = r && status == o.status;
		return r;
	}
	public boolean update() {
		// Matches by hash and rewrites every column, status included; the result is true when at
		// least one row changed.
		boolean r = AppConfig.database.update("schedules", toContentValues(), "hash=?", new String[]{String.valueOf(hash)}) > 0;
		return r;
	}

	@Override
	public String toString() {
		return "ScheduleItem{" +
				"hash=" + hash +
				", name='" + name +
				", desc=" + desc +
				", modified=" + modified +
				", stamp=" + stamp +
				", flags=" + flags +
				", status=" + status +
				"}";
	}
}
