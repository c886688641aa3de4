package app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;

/**
 * Plugins database item
 */
public class PluginRecord {

    public AppConfig.OperationType actionType;
    public String name = ""; /// < plugin name
    public String packageName = ""; /// < plugin package
    public String version = ""; /// < plugin version
    public String zip = ""; /// < plugin zip option
    public String hash = ""; /// < plugin hash
    public String md5 = ""; /// < plugin zip file md5
    public long size = 0; /// < file size in bytes
    public long modified = 0; /// < plugin last modified
    public long stamp = 0; /// < plugin current timestamp
    public int flags = 0; /// < plugin flags
    public int status = 0; /// < active/inactive

    /**
     * Creates a record from a JSON object...
     *
     * @param asset the JSON object to extract from
     */
    public static PluginRecord fromJson( JSONObject asset ) {

        if( asset == null ) {
            return null;
        }

        PluginRecord rec = null;
        try {
            rec = new PluginRecord();
            rec.name = asset.getString( "name" );
            // The JSON key and the column are both "package", while the field is packageName.
            rec.packageName = asset.getString( "package" );
            rec.version = asset.getString( "version" );
            rec.zip = asset.getString( "zip" );
            rec.hash = asset.getString( "hash" );
            rec.md5 = asset.getString( "md5" );
            // size and stamp may be missing and default to 0. modified is required.
            rec.size = asset.optLong( "size", 0 );
            rec.modified = asset.getLong( "modified" );
            rec.stamp = asset.optLong( "stamp" );
            rec.flags = asset.optInt( "flags", 0 );
            // Every plugin parsed from JSON is marked active.
            rec.status = 1;

        } catch( Exception e ) {
            rec = null;
        }

        return rec;

    }

    /**
     * Converts a JSON array to a list of records
     * @param array json array
     * @return list of PluginRecords
     */
    public static List<PluginRecord> fromJsonArray( JSONArray array ) {
        List<PluginRecord> list = new ArrayList<>();
        JSONObject object;
        PluginRecord record;
        // Entries that are not JSON objects are skipped. A null array throws.
        for( int i = 0; i < array.length(); ++i ) {
            object = array.optJSONObject( i );
            if( object != null ) {
                record = fromJson( object );
                if( record != null ) {
                    list.add( record );
                }
            }
        }
        return list;
    }

    /**
     * Finds the plugin record by hash string
     * @param hash hash string
     * @return PluginRecord
     */
    public static PluginRecord findByHash( String hash ) {
        // Returns null when no row has this hash or when the row cannot be read.
        PluginRecord item = new PluginRecord();
        if( item.loadByHash( hash ) ) {
            return item;
        }
        return null;
    }

    /**
     * Given a cursor get a list of record items
     * @param cursor a record cursor
     * @return a list of records or null
     */
    public static List<PluginRecord> fromCursorList( Cursor cursor ) {
        List<PluginRecord> items = null;
        if( cursor != null ) {
            items = new ArrayList<>();
            while( cursor.moveToNext() ) {
                PluginRecord item = new PluginRecord();
                if( item.readFromCursor( cursor ) ) {
                    items.add( item );
                }
            }
            cursor.close();
        }
        return items;
    }

    /**
     * Lists all the active records in the database
     * @return a list of records or null
     */
    public static List<PluginRecord> listActive() {
        // Returns null only if the query returns no cursor. If no rows match, the list is empty.
        return fromCursorList(activeCursor());
    }

    /**
     * Returns cursor to the active records
     * @return a record cursor
     */
    public static Cursor activeCursor() {
        // Active means status 1. Rows come back oldest stamp first.
        return AppConfig.database.query( "plugins", null, "status = 1", null, null, null, "stamp ASC" );
    }

    /**
     * Returns cursor to the inactive records
     * @return a record cursor
     */
    public static Cursor pendingCursor() {
        // Pending means status 0, in the same stamp order as activeCursor.
        return AppConfig.database.query( "plugins", null, "status = 0", null, null, null, "stamp ASC" );
    }

    /**
     * Lists all the inactive records
     * @return a list of inactive records or null
     */
    public static List<PluginRecord> listPending() {
        return fromCursorList(pendingCursor());
    }

    /**
     * Updates the stamp of the plugins with the given hash
     * @param hash hash key
     * @return update success value
     */
    public static boolean touchByHash( String hash ) {
        ContentValues values = new ContentValues();
        // Every row with this hash gets the current time as its stamp, which moves it to the end
        // of both orderings.
        values.put( "stamp", System.currentTimeMillis() );
        return AppConfig.database.update( "plugins", values, "hash=?", new String[]{ String.valueOf( hash ) } ) > 0;
    }

    /**
     * Reads the record from a database cursor
     *
     * @param cursor database cursor
     * @return if we were successful or not
     */
    public boolean readFromCursor( final Cursor cursor ) {
        try {
            name = cursor.getString( cursor.getColumnIndex( "name" ) );
            // The column is "package", matching the key used in toContentValues.
            packageName = cursor.getString( cursor.getColumnIndex( "package" ) );
            version = cursor.getString( cursor.getColumnIndex( "version" ) );
            zip = cursor.getString( cursor.getColumnIndex( "zip" ) );
            md5 = cursor.getString( cursor.getColumnIndex( "md5" ) );
            hash = cursor.getString( cursor.getColumnIndex( "hash" ) );
            size = cursor.getLong( cursor.getColumnIndex( "size" ) );
            modified = cursor.getLong( cursor.getColumnIndex( "modified" ) );
            stamp = cursor.getLong( cursor.getColumnIndex( "stamp" ) );
            flags = cursor.getInt( cursor.getColumnIndex( "flags" ) );
            status = cursor.getInt( cursor.getColumnIndex( "status" ) );
            return true;

        } catch( Exception e ) {
        }
        return false;

    }

    /**
     * Deletes self reference using hash record...
     *
     * @return if the operation was successful or not
     */
    public boolean deleteSelf(  ) {
        // Deletes every row that shares this hash. A null hash is bound as the text "null".
        int rows = AppConfig.database.delete( "plugins", "hash= ?", new String[]{ String.valueOf( hash ) } );
        return rows > 0;
    }

    /**
     * Get a database record based on a specific hash key
     *
     * @param hashString hash string
     * @return if the item is obtained
     */
    public boolean loadByHash( String hashString ) {

        Cursor cursor = null;
        try {
            // This lookup does not filter by status, so pending plugins are found too. The cursor
            // is closed on every path.
            cursor = AppConfig.database.query( true, "plugins", null, "hash=?", new String[]{ String.valueOf( hashString ) }, null, null, null, null );
            if( cursor != null ) {
                if( cursor.moveToFirst() ) {
                    return readFromCursor( cursor );
                }
            }
        } catch( Exception e ) {
        } finally {
            if( cursor != null ) cursor.close();
        }

        return false;
    }

    /**
     * Returns the hash as a formatted string
     *
     * @return the formatted hash string
     */
    public String formatHash() {
        // "%s" renders a null hash as "null".
        return String.format("%s", hash );
    }

    public String toString() {
        return hash;
    }

    /** Processes the item, and returns the platform specific ContentValues equivalent
     *
     * @return The ContentValues equivalent
     */
    public ContentValues toContentValues() {
        // stamp, flags and status are written too, so update overwrites them.
        ContentValues values = new ContentValues();
        values.put( "name", name );
        values.put( "package", packageName );
        values.put( "version", version );
        values.put( "zip", zip );
        values.put( "md5", md5 );
        values.put( "hash", hash );
        values.put( "size", size );
        values.put( "modified", modified );
        values.put( "stamp", stamp );
        values.put( "flags", flags );
        values.put( "status", status );
        return values;
    }

    /**
     * Inserts self reference into the database...
     *
     * @return the database entry id or -1 if the operation was not successful
     */
    public long insert() {
        return AppConfig.database.insert( "plugins", null, toContentValues() );
    }

    /**
     * Checks if a record has the same content (not stamp, flags or status)
     * @param compare compare record
     * @return true if record has the same content
     */
    public boolean equalsContent( PluginRecord compare ) {
        // Besides stamp, flags and status, name and zip are also not compared, so a plugin whose
        // only change is in those fields counts as equal. A null field on this side gives false.
        return hash != null && hash.equals( compare.hash ) &&
               packageName != null && packageName.equals( compare.packageName ) &&
               version != null && version.equals( compare.version ) &&
               md5 != null && md5.equals( compare.md5 ) &&
               modified == compare.modified &&
               size == compare.size;
    }

    /**
     * Updates self reference in the database
     *
     * @return if the operation was successful or not
     */
    public boolean update() {
        // Rewrites every row with this hash with all columns of this record.
        return AppConfig.database.update( "plugins", toContentValues(), "hash=?", new String[]{ String.valueOf( hash ) } ) > 0;
    }

}
