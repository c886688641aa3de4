package app.db.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.AppConfig;

/**
 * Playlists database item
 */
public class PlaylistRecord {

    public AppConfig.OperationType actionType;
    public String name = ""; /// < playlist name
    public String desc = ""; /// < playlist description
    public String hash = ""; /// < playlist hash
    public long modified = 0; /// < playlist last modified
    public long stamp = 0; /// < playlist current timestamp
    public int flags = 0; /// < playlist flags
    public int status = 0; /// < active/inactive

    /**
     * Creates a record from a JSON object...
     *
     * @param asset the JSON object to extract from
     */
    public static PlaylistRecord fromJson( JSONObject asset ) {

        if( asset == null ) {
            return null;
        }

        PlaylistRecord rec = null;
    	// hash, name and desc are required keys. modified, stamp and flags default to 0 when
    	// missing.
    	try {
			rec = new PlaylistRecord();
            rec.hash = asset.getString( "hash" );
    		rec.name = asset.getString( "name" );
    		rec.desc = asset.getString( "desc" );
            rec.modified = asset.optLong( "modified" );
            rec.stamp = asset.optLong( "stamp" );
            rec.flags = asset.optInt( "flags", 0 );
            // Every playlist parsed from JSON is marked active.
            rec.status = 1;
		} catch( Exception e ) {
			rec = null;
		}

        return rec;

    }

    /**
     * Converts a JSON array to a list of records
     * @param array json array
     * @return list of PlaylistRecord
     */
    public static List<PlaylistRecord> fromJsonArray( JSONArray array ) {
        List<PlaylistRecord> list = new ArrayList<>();
        JSONObject object;
        PlaylistRecord record;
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
     * Finds the playlist record by hash string
     * @param hash hash string
     * @return PlaylistRecord
     */
    public static PlaylistRecord findByHash( String hash ) {
        // Returns null when no row has this hash or when the row cannot be read.
        PlaylistRecord item = new PlaylistRecord();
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
    public static List<PlaylistRecord> fromCursorList( Cursor cursor ) {
        List<PlaylistRecord> items = null;
        if( cursor != null ) {
            items = new ArrayList<>();
            while( cursor.moveToNext() ) {
                PlaylistRecord item = new PlaylistRecord();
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
    public static List<PlaylistRecord> listActive() {
        return fromCursorList( queryActive() );
    }

    /**
     * Returns a cursor to the active records, ordered by name
     * @return a record cursor
     */
    public static Cursor queryActive() {
        // Inactive playlists (status 0) are excluded. Rows come back sorted by name rather than by
        // stamp.
        return AppConfig.database.query( "playlists", null, "status = 1", null, null, null, "name ASC" );
    }

    /**
     * Reads the record from a database cursor
     *
     * @param cursor database cursor
     * @return if we were successful or not
     */
    public boolean readFromCursor( final Cursor cursor ) {
        try {
            // No row id is read. hash is the key that deleteSelf and update match on.
            hash = cursor.getString( cursor.getColumnIndex( "hash" ) );
            name = cursor.getString( cursor.getColumnIndex( "name" ) );
            desc = cursor.getString( cursor.getColumnIndex( "desc" ) );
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
        // Deletes every row that shares this hash.
        int rows = AppConfig.database.delete( "playlists", "hash=?", new String[]{ String.valueOf( hash ) } );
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
            // This lookup does not filter by status, so it can return an inactive playlist that
            // listActive would leave out.
            cursor = AppConfig.database.query( true, "playlists", null, "hash=?", new String[]{ String.valueOf( hashString ) }, null, null, null, null );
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

    public String toString() {
        return "PlaylistItem{" +
                "hash=" + hash +
                ", name='" + name +
                ", desc=" + desc +
                ", modified=" + modified +
                ", stamp=" + stamp +
                ", flags=" + flags +
                ", status=" + status +
                "}";
    }

    /** Processes the item, and returns the platform specific ContentValues equivalent
     *
     * @return The ContentValues equivalent
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put( "hash", hash );
        values.put( "name", name );
        values.put( "desc", desc );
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
        return AppConfig.database.insert( "playlists", null, toContentValues() );
    }

    /**
     * Checks if a record has the same content (not stamp)
     * @param compare compare record
     * @return true if content is the same, false otherwise
     */
    public boolean equalsContent( final PlaylistRecord compare ) {
        // Here status is compared but stamp is not, unlike FileRecord. A playlist that differs
        // only in stamp, for example 5 versus 9, counts as equal, while one that differs only in
        // status, 0 versus 1, does not. Null fields on this side give false.
        return hash != null && hash.equals( compare.hash ) &&
               name != null && name.equals( compare.name ) &&
               desc != null && desc.equals( compare.desc ) &&
               modified == compare.modified &&
               flags == compare.flags &&
               status == compare.status;
    }

    /**
     * Updates self reference in the database
     *
     * @return if the operation was successful or not
     */
    public boolean update() {
        // All columns, including stamp and status, are rewritten on every row with this hash.
        return AppConfig.database.update( "playlists", toContentValues(), "hash=?", new String[]{ String.valueOf( hash ) } ) > 0;
    }

}
