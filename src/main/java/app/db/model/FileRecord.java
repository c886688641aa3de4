package app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;

/**
 * App assets database item
 */
public class FileRecord {

    public AppConfig.OperationType actionType;

    public String name = ""; /// < file name
    public String mime = ""; // < mime type
    public String type = ""; /// < Asset type
    public String data = ""; /// < other JSON data
    public String url = ""; /// < download url
    public String source = ""; /// < source hash
    public String hash = ""; /// < file hash
    public String md5 = ""; /// < file md5
    public long size = 0; /// < file size in bytes
    public long modified = 0; /// < last modified
    public long stamp = 0; /// < current timestamp
    public int status = 0; /// < active/inactive

    /**
     * Creates a record from a JSON object...
     *
     * @param asset the JSON object to extract from
     */
    public static FileRecord fromJson( JSONObject asset ) {

        if( asset == null ) {
            return null;
        }

        FileRecord rec = null;
        try {
            rec = new FileRecord();
            rec.name = asset.getString( "name" );
            rec.type = asset.getString( "type" );
            rec.mime = asset.getString( "mime" );
            rec.data = asset.optString( "data", "" );
            // Unlike data, a missing url defaults to null. A record without url therefore never
            // passes equalsContent.
            rec.url = asset.optString( "url", null );
            rec.source = asset.getString( "source" );
            rec.hash = asset.getString( "hash" );
            rec.md5 = asset.getString( "md5" );
            rec.size = asset.optLong( "size", 0 );
            rec.modified = asset.getLong( "modified" );
            rec.stamp = asset.optLong( "stamp" );
            // Every record parsed from JSON is marked active.
            rec.status = 1;

        } catch( Exception e ) {
            rec = null;
        }

        return rec;

    }

    /**
     * Converts a JSON array to a list of records
     * @param array json array
     * @return list of FileRecords
     */
    public static List<FileRecord> fromJsonArray( JSONArray array ) {
        List<FileRecord> list = new ArrayList<>();
        JSONObject object;
        FileRecord record;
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
     * Finds the file record by hash string
     * @param hash hash string
     * @return FileRecord
     */
    public static FileRecord findByHash( String hash ) {
        // Returns null when no row has this hash or when the row cannot be read.
        FileRecord item = new FileRecord();
        if( item.loadByHash( hash ) ) {
            return item;
        }
        return null;
    }

    /**
     * Finds the active file record by name, source hash and type
     * @param name name in storage
     * @param source source owner hash
     * @param type type descriptor
     * @return FileRecord
     */
    public static FileRecord findByNameSourceType( String name, String source, String type ) {
        FileRecord item = new FileRecord();
        // Only rows with status 1 can match. If several do, the first row returned wins.
        if( item.loadByNameSourceType( name, source, type ) ) {
            return item;
        }
        return null;
    }

    /**
     * Given a cursor get a list of record items
     * @param cursor a record cursor
     * @return a list of records or null
     */
    public static List<FileRecord> fromCursorList( Cursor cursor ) {
        List<FileRecord> items = null;
        if( cursor != null ) {
            items = new ArrayList<>();
            while( cursor.moveToNext() ) {
                FileRecord item = new FileRecord();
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
    public static List<FileRecord> listActive() {
        // Returns null only if the query returns no cursor. If no rows match, the list is empty.
        return fromCursorList(activeCursor());
    }

    /**
     * Returns cursor to the active records
     * @return a record cursor
     */
    public static Cursor activeCursor() {
        // Active means status 1 and pending means status 0. Both queries return the oldest stamp
        // first.
        return AppConfig.database.query( "files", null, "status = 1", null, null, null, "stamp ASC" );
    }

    /**
     * Returns cursor to the inactive records
     * @return a record cursor
     */
    public static Cursor pendingCursor() {
        return AppConfig.database.query( "files", null, "status = 0", null, null, null, "stamp ASC" );
    }

    /**
     * Lists all the inactive records
     * @return a list of inactive records or null
     */
    public static List<FileRecord> listPending() {
        return fromCursorList(pendingCursor());
    }

    /**
     * Updates the stamp of the records with the given hash
     * @param hash hash key
     * @return update success value
     */
    public static boolean touchByHash( String hash ) {
        ContentValues values = new ContentValues();
        // Every row with this hash gets the current time as its stamp, which moves those rows to
        // the end of the active and pending orderings.
        values.put( "stamp", System.currentTimeMillis() );
        // A null hash is bound as the text "null".
        return AppConfig.database.update( "files", values, "hash=?", new String[]{ String.valueOf( hash ) } ) > 0;
    }

    /**
     * Reads the record from a database cursor
     *
     * @param cursor database cursor
     * @return if we were successful or not
     */
    public boolean readFromCursor( final Cursor cursor ) {
        try {
            // No row id is read. Rows are identified by hash alone.
            name = cursor.getString( cursor.getColumnIndex( "name" ) );
            mime = cursor.getString( cursor.getColumnIndex( "mime" ) );
            type = cursor.getString( cursor.getColumnIndex( "type" ) );
            data = cursor.getString( cursor.getColumnIndex( "data" ) );
            url = cursor.getString( cursor.getColumnIndex( "url" ) );
            source = cursor.getString( cursor.getColumnIndex( "source" ) );
            hash = cursor.getString( cursor.getColumnIndex( "hash" ) );
            md5 = cursor.getString( cursor.getColumnIndex( "md5" ) );
            size = cursor.getLong( cursor.getColumnIndex( "size" ) );
            modified = cursor.getLong( cursor.getColumnIndex( "modified" ) );
            stamp = cursor.getLong( cursor.getColumnIndex( "stamp" ) );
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
        // Deletes every row that shares this hash, not just the row this object was read from.
        int rows = AppConfig.database.delete( "files", "hash= ?", new String[]{ String.valueOf( hash ) } );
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
            // No status filter is applied here, so inactive rows are found too. The finally block
            // closes the cursor on every path, including the early return.
            cursor = AppConfig.database.query( true, "files", null, "hash=?", new String[]{ String.valueOf( hashString ) }, null, null, null, null );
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
     * Get an active database record based on name, source, and type...
     *
     * @param name name string
     * @param source source string
     * @param type type string
     * @return if the item is obtained
     */
    public boolean loadByNameSourceType( final String name, final String source, final String type ) {

        Cursor cursor = null;
        try {
            cursor = AppConfig.database.query(true, "files", null, "name=? AND source=? AND type=? AND status = 1", new String[]{ String.valueOf( name ), String.valueOf( source ), String.valueOf( type ) }, null, null, null, null );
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
        // stamp and status are written along with the content, so update also overwrites them.
        ContentValues values = new ContentValues();
        values.put( "name", name );
        values.put( "mime", mime );
        values.put( "type", type );
        values.put( "data", data );
        values.put( "url", url );
        values.put( "source", source );
        values.put( "hash", hash );
        values.put( "md5", md5 );
        values.put( "size", size );
        values.put( "modified", modified );
        values.put( "stamp", stamp );
        values.put( "status", status );
        return values;
    }

    /**
     * Inserts self reference into the database...
     *
     * @return the database entry id or -1 if the operation was not successful
     */
    public long insert() {
        return AppConfig.database.insert( "files", null, toContentValues() );
    }

    /**
     * Checks if a record has the same content (not stamp or status)
     * @param compare compare record
     * @return true if content is the same, false otherwise
     */
    public boolean equalsContent( FileRecord compare ) {
        // A null field on this side makes the result false, even if the other side is also null.
        // stamp and status are excluded, so two copies that differ only in stamp and status, for
        // example 5 and 9 with status 0 and 1, still count as equal.
        return name != null && name.equals( compare.name ) &&
               mime != null && mime.equals( compare.mime ) &&
               type != null && type.equals( compare.type ) &&
               data != null && data.equals( compare.data ) &&
               url != null && url.equals( compare.url ) &&
               source != null && source.equals( compare.source ) &&
               hash != null && hash.equals( compare.hash ) &&
               md5 != null && md5.equals( compare.md5 ) &&
               size == compare.size &&
               modified == compare.modified;
    }

    /**
     * Updates self reference in the database
     *
     * @return if the operation was successful or not
     */
    public boolean update() {
        // Rewrites every row with this hash, including its status and stamp.
        return AppConfig.database.update( "files", toContentValues(), "hash=?", new String[]{ String.valueOf( hash ) } ) > 0;
    }

}
