// Stand-in for the phone's MediaStore provider (authority "media"), which Robolectric lacks:
// a small SQLite-backed ContentProvider holding the video and image columns the app reads and
// writes. The start command and the tests register it with Robolectric.setupContentProvider.
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Keeps its tables in an in-memory SQLite database, because the helper gets no file name, so rows
 * last only as long as this provider instance, unlike the device's MediaStore, which keeps them;
 * it serves only video and images Uris and rejects the audio or file Uris that the real provider
 * accepts.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final String VIDEO_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, title TEXT, artist TEXT, album TEXT, _size INTEGER, duration INTEGER,"
            + " date_added INTEGER, mime_type TEXT";
    private static final String IMAGE_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
            + " _display_name TEXT, title TEXT, description TEXT, _size INTEGER, datetaken INTEGER,"
            + " date_added INTEGER, mime_type TEXT";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String volume : new String[] {"external", "internal"}) {
                    db.execSQL("CREATE TABLE " + volume + "_video (" + VIDEO_COLUMNS + ")");
                    db.execSQL("CREATE TABLE " + volume + "_images (" + IMAGE_COLUMNS + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    // content://media/<volume>/<video|images>/media[/<id>] gives the table "<volume>_<kind>".
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2))
                || !(segments.get(1).equals("video") || segments.get(1).equals("images"))) {
            throw new IllegalArgumentException("Unknown Uri " + uri);
        }
        return segments.get(0) + "_" + segments.get(1);
    }

    // A Uri naming one row adds its _id to the selection.
    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 4) return selection;
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores only the values it is given, whereas the real provider fills fields such as
        // date_added itself.
        long id = helper.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        Cursor cursor = query(uri, new String[] {"mime_type"}, null, null, null);
        String type = uri.getPathSegments().size() < 4 || !cursor.moveToFirst() ? null : cursor.getString(0);
        cursor.close();
        return type;
    }

    // Reads the file a row names, as the real provider does for its media.
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[] {"_data"}, null, null, null);
        String path = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        if (path == null) throw new FileNotFoundException(uri.toString());
        // Opens the file read-only whatever mode is passed, while the real provider also grants
        // write modes.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
