package app.db.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.AppConfig;
import app.util.AppUtils;

/**
 * EventRecord...
 */
public class EventRecord {

    /**
     * Only readFromCursor sets rowId, and deleteSelf matches rows by it. insert returns the new id
     * but does not store it here, so a record that was never read from a cursor keeps rowId 0.
     */
    public long rowId = 0; // row id

    public String name = ""; // event name
    public String source = ""; // event source
    public String type = ""; // type of data
    public String tag = ""; // event tag
    public String data = ""; // data blob
    public long boot = 0; // time boot
    public long ticks = 0; // ticks...
    public long stamp = 0; // timestamp
    public int retries = 0; // retry count

    /**
     * Deletes events by tag
     */
    public static boolean deleteByTag( String tag ) {
        // String.valueOf turns a null tag into the text "null". A null tag therefore matches rows
        // whose tag is that text, not rows whose tag is SQL NULL.
        int rows = AppConfig.database.delete( "events", "tag=?", new String[]{ String.valueOf( tag ) } );
        return rows > 0;
    }

    public static String computeKey( Context context, EventRecord event ) {
        // The key mixes wall-clock and elapsed-realtime milliseconds into the input, so two calls
        // for the same event give different keys. The parts are joined with no separator: parts 12
        // and 3 give "123", the same as 1 and 23. context is not read.
        return AppUtils.sha1( "" + System.currentTimeMillis() + SystemClock.elapsedRealtime() + event.name + event.source + event.type + event.boot + event.ticks + event.stamp );
    }

    /**
     * Given a cursor get a list of record items
     * @param cursor a record cursor
     * @return a list of records or null
     */
    public static List<EventRecord> fromCursorList( Cursor cursor ) {
        // Returns null only for a null cursor. An empty cursor gives an empty list, and rows that
        // fail readFromCursor are dropped. The cursor is closed here, so callers must not use it
        // afterwards.
        List<EventRecord> items = null;
        if( cursor != null ) {
            items = new ArrayList<>();
            while( cursor.moveToNext() ) {
                EventRecord item = new EventRecord();
                if( item.readFromCursor( cursor ) ) {
                    items.add( item );
                }
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Returns a cursor to the first record after the given id, ordered by boot and ticks
     * @param lastId the last row id
     * @return a record cursor
     */
    public static Cursor queryAfterId( long lastId ) {
        // The limit "1" returns at most one row. It is the first event by boot, then ticks, among
        // ids above lastId, which is not always the lowest such id.
        return AppConfig.database.query( "events", null, "_id>" + lastId, null, null, null, "boot ASC, ticks ASC", "1");

    }

    /**
     * The list holds at most one record, because queryAfterId limits the query to one row.
     */
    public static List<EventRecord> listAfterId( long lastId ) {
        return fromCursorList( queryAfterId( lastId ) );
    }

    /**
     * Converts a record to a JSON object...
     *
     * @param record the record
     * @return the JSON object or null
     */
    public static JSONObject toJson( EventRecord record ) {
        // rowId and retries are not included in the JSON.
        JSONObject json = null;
        if( record != null ) {
            try {
                json = new JSONObject();
                json.put( "name", record.name );
                json.put( "source", record.source );
                json.put( "type", record.type );
                json.put( "tag", record.tag );
                json.put( "data", record.data );
                json.put( "boot", record.boot );
                json.put( "ticks", record.ticks );
                json.put( "stamp", record.stamp );

            } catch( Exception e ) {
                json = null;
            }
        }
        return json;
    }

    /**
     * Reads the record from a database cursor
     *
     * @param cursor database cursor
     * @return if we were successful or not
     */
    public boolean readFromCursor( final Cursor cursor ) {
        try {
            // The fields are overwritten in order. If a read throws, the fields already assigned
            // keep their new values and the method returns false.
            rowId = cursor.getLong( cursor.getColumnIndex( "_id" ) );

            name = cursor.getString( cursor.getColumnIndex( "name" ) );
            source = cursor.getString( cursor.getColumnIndex( "source" ) );
            type = cursor.getString( cursor.getColumnIndex( "type" ) );
            tag = cursor.getString( cursor.getColumnIndex( "tag" ) );
            data = cursor.getString( cursor.getColumnIndex( "data" ) );
            boot = cursor.getLong( cursor.getColumnIndex( "boot" ) );
            ticks = cursor.getLong( cursor.getColumnIndex( "ticks" ) );
            stamp = cursor.getLong( cursor.getColumnIndex( "stamp" ) );
            retries = cursor.getInt( cursor.getColumnIndex( "retries" ) );

            return true;

        } catch( Exception e ) {
        }
        return false;
    }

    /**
     * Deletes self reference from the database...
     *
     * @return if the operation was successful or not
     */
    public boolean deleteSelf() {
        int rows = AppConfig.database.delete( "events", "_id=" + rowId, null );
        return rows > 0;
    }

    public String toString() {
        return this.name;
    }

    /** Processes the item, and returns the platform specific ContentValues equivalent
     *
     * @return The ContentValues equivalent
     */
    public ContentValues toContentValues() {
        // rowId is left out, so insert lets the database assign _id.
        ContentValues values = new ContentValues();
        values.put( "name", name );
        values.put( "source", source );
        values.put( "type", type );
        values.put( "tag", tag );
        values.put( "data", data );
        values.put( "boot", boot );
        values.put( "ticks", ticks );
        values.put( "stamp", stamp );
        values.put( "retries", retries );
        return values;
    }

    /**
     * Inserts self reference into the database...
     *
     * @return the database entry id or -1 if the operation was not successful
     */
    public long insert() {
        return AppConfig.database.insert( "events", null, toContentValues() );
    }


    /**
     * Updates self reference in the database
     *
     * @return if the operation was successful or not
     */
    public boolean update() {
        return AppConfig.database.update( "events", toContentValues(), "tag='" + tag + "'", null ) > 0;
    }

}
