package app.db.model;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sqlcipher.database.SQLiteDatabase;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import app.core.AppConfig;

/**
 * Manages the SQLCipher database...
 */
public class DatabaseHelper {
    public final Context context;
    public SQLiteDatabase db;
    public File dbFile;

    /**
     * Creates a Database helper for the context provided
     *
     * @param context the context
     */
    public DatabaseHelper( Context context ) {

        // SQLCipher's native libraries must be loaded before any database is opened, so this has
        // to run before loadSchema.
        this.context = context;

        // Load SQLcipher libs...
        SQLiteDatabase.loadLibs( context );
    }

    /**
     * Opens the database and runs the schema statements read from the XML stream
     *
     * @param inputStream the input stream
     * @return returns the opened database
     */
    public SQLiteDatabase loadSchema( InputStream inputStream ) {
        try {

            File dir = context.getFilesDir();
            dir.mkdirs();

            // Initialize database...
            dbFile = new File( dir, "screentime.db" );
            // The file is opened with AppConfig.androidId as its key. Reopening the same file
            // later needs that same value.
            db = SQLiteDatabase.openOrCreateDatabase( dbFile, AppConfig.androidId, null );

            Document xmlDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( inputStream, null );
            NodeList statements = xmlDocument.getElementsByTagName( "statement" );
            String statement;
            for( int i = 0; i < statements.getLength(); i++ ) {
                // The SQL is taken from the first child node of each statement element, and
                // statements run in document order.
                statement = statements.item( i ).getChildNodes().item( 0 ).getNodeValue();
                db.execSQL( statement );
            }

        } catch( Throwable e ) {
            // On any failure, db keeps its earlier value and that value is returned. On a first
            // call that value is null.
        }

        return db;

    }

}
