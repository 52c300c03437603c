/*
 * Exposes six SQLite tables of the player's database through content URIs. A static UriMatcher
 * maps each registered table URI to a code, and query, insert, update, delete and bulk insert
 * forward each code to a literal table name on one shared SQLiteDatabase. onCreate opens that
 * database and must run before any other method, since every operation reads the static db field.
 * Writes notify observers of the URI they touched, and writes on the local video URI also notify
 * the local play list URI. Query cursors watch their request URI so those notifications can reach
 * them.
 */
package tw.com.garrazo.youtube.player.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import tw.com.garrazo.youtube.player.util.LogUtil;

public class YTPlayerContentProvider extends ContentProvider {

    private static final String TAG = YTPlayerContentProvider.class.getSimpleName();

    /**
     * Resolves incoming URIs to the codes below; anything not registered in the static block
     * yields NO_MATCH, which each method handles in its default branch.
     */
    private static UriMatcher matcher;

    /**
     * Codes returned by the matcher; they only need to be distinct, and every switch below pairs
     * each one with a literal table name.
     */
    private static final int CODE_PLAY_LIST_TABLE = 1;
    private static final int CODE_LOCAL_PLAY_LIST_TABLE = 11;
    private static final int CODE_LOCAL_VIDEO_TABLE = 12;
    private static final int CODE_PLAY_HISTORY_TABLE = 21;
    private static final int CODE_PLAYING_LIST_TABLE = 31;
    private static final int CODE_KEYWORD_TABLE = 41;

    /**
     * Static, so the helper and the database handle opened by onCreate are shared by every
     * instance of this provider class in the process.
     */
    private static YTPlayerDBHelper pass2uDBHelper;
    private static SQLiteDatabase db;

    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(DBConst.YTPLAYER_CONTENT_PROVIDER_AUTHORITY, DBConst.getUriPath(DBConst.PLAY_LIST_TABLE_URI), CODE_PLAY_LIST_TABLE);
        matcher.addURI(DBConst.YTPLAYER_CONTENT_PROVIDER_AUTHORITY, DBConst.getUriPath(DBConst.LOCAL_PLAY_LIST_TABLE_URI), CODE_LOCAL_PLAY_LIST_TABLE);
        matcher.addURI(DBConst.YTPLAYER_CONTENT_PROVIDER_AUTHORITY, DBConst.getUriPath(DBConst.LOCAL_VIDEO_TABLE_URI), CODE_LOCAL_VIDEO_TABLE);

        matcher.addURI(DBConst.YTPLAYER_CONTENT_PROVIDER_AUTHORITY, DBConst.getUriPath(DBConst.PLAY_HISTORY_TABLE_URI), CODE_PLAY_HISTORY_TABLE);
        matcher.addURI(DBConst.YTPLAYER_CONTENT_PROVIDER_AUTHORITY, DBConst.getUriPath(DBConst.PLAYING_LIST_TABLE_URI), CODE_PLAYING_LIST_TABLE);
        matcher.addURI(DBConst.YTPLAYER_CONTENT_PROVIDER_AUTHORITY, DBConst.getUriPath(DBConst.KEYWORD_TABLE_URI), CODE_KEYWORD_TABLE);
    }

    /**
     * Deletes rows matching selection from the matched table and returns the count
     * SQLiteDatabase.delete reports; an unregistered URI throws IllegalArgumentException before
     * any table is touched or any notification is sent.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result;
        switch (matcher.match(uri)) {
            case CODE_PLAY_LIST_TABLE:
                result = db.delete("play_list", selection, selectionArgs);
                break;
            case CODE_LOCAL_PLAY_LIST_TABLE:
                result = db.delete("local_play_list", selection, selectionArgs);
                break;
            case CODE_LOCAL_VIDEO_TABLE:
                result = db.delete("local_video", selection, selectionArgs);
                break;
            case CODE_PLAY_HISTORY_TABLE:
                result = db.delete("play_history", selection, selectionArgs);
                break;
            case CODE_PLAYING_LIST_TABLE:
                result = db.delete("playing_list", selection, selectionArgs);
                break;
            case CODE_KEYWORD_TABLE:
                result = db.delete("keywordTable", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException();
        }
        // The local play list is observed on its own URI, so a change to local videos also pushes
        // a change there; the equals test is an exact URI comparison.
        if(uri.equals(DBConst.LOCAL_VIDEO_TABLE_URI)) {
            getContext().getContentResolver().notifyChange(DBConst.LOCAL_PLAY_LIST_TABLE_URI, null);
        }

        // Sent even when zero rows were deleted, so observers may refresh with nothing changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Inserts one row and returns the request URI with the new row id appended, for example id 5
     * into play_list gives the play list URI followed by /5. SQLiteDatabase.insert returns -1 on
     * failure, so the id > 0 check leaves the result null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        long id;
        switch (matcher.match(uri)) {
            case CODE_PLAY_LIST_TABLE:
                id = db.insert("play_list", null, values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(uri, id);
                }
                break;
            case CODE_LOCAL_PLAY_LIST_TABLE:
                id = db.insert("local_play_list", null, values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(uri, id);
                }
                break;
            case CODE_LOCAL_VIDEO_TABLE:
                id = db.insert("local_video", null, values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(uri, id);
                }
                break;
            case CODE_PLAY_HISTORY_TABLE:
                id = db.insert("play_history", null, values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(uri, id);
                }
                break;
            case CODE_PLAYING_LIST_TABLE:
                id = db.insert("playing_list", null, values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(uri, id);
                }
                break;
            case CODE_KEYWORD_TABLE:
                id = db.insert("keywordTable", null, values);
                if (id > 0) {
                    result = ContentUris.withAppendedId(uri, id);
                }
                break;
            default:
                throw new IllegalArgumentException();
        }
        if(uri.equals(DBConst.LOCAL_VIDEO_TABLE_URI)) {
            getContext().getContentResolver().notifyChange(DBConst.LOCAL_PLAY_LIST_TABLE_URI, null);
        }

        // The change is announced on the row URI rather than the bare table URI, and is skipped
        // when the insert failed; the local play list notice above is sent either way.
        if (result != null) {
            getContext().getContentResolver().notifyChange(result, null);
        }

        return result;
    }

    /**
     * Fills the static helper and db fields that every other method uses; getWritableDatabase may
     * create or migrate the schema through YTPlayerDBHelper at this point.
     */
    @Override
    public boolean onCreate() {
        LogUtil.i(TAG, "onCreate");
        pass2uDBHelper = new YTPlayerDBHelper(getContext());
        db = pass2uDBHelper.getWritableDatabase();

        return true;
    }

    /**
     * Selects from the matched table with no grouping, passing projection, selection, arguments
     * and sort order through unchanged; an unregistered URI throws IllegalArgumentException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;

        switch (matcher.match(uri)) {
            case CODE_PLAY_LIST_TABLE:
                result = db.query("play_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_LOCAL_PLAY_LIST_TABLE:
                result = db.query("local_play_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_LOCAL_VIDEO_TABLE:
                result = db.query("local_video", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_PLAY_HISTORY_TABLE:
                result = db.query("play_history", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_PLAYING_LIST_TABLE:
                result = db.query("playing_list", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case CODE_KEYWORD_TABLE:
                result = db.query("keywordTable", projection, selection, selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Ties the cursor to the request URI so the notifyChange calls made by the write methods
        // can reach it.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    /**
     * Updates matching rows and returns how many changed. Only five tables are listed: the keyword
     * table and any unregistered URI fall to the default branch, return 0 without an exception,
     * and still send a change notification on the URI.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int result = 0;

        switch (matcher.match(uri)) {
            case CODE_PLAY_LIST_TABLE:
                result = db.update("play_list", values, selection, selectionArgs);
                break;
            case CODE_LOCAL_PLAY_LIST_TABLE:
                result = db.update("local_play_list", values, selection, selectionArgs);
                break;
            case CODE_LOCAL_VIDEO_TABLE:
                result = db.update("local_video", values, selection, selectionArgs);
                break;
            case CODE_PLAY_HISTORY_TABLE:
                result = db.update("play_history", values, selection, selectionArgs);
                break;
            case CODE_PLAYING_LIST_TABLE:
                result = db.update("playing_list", values, selection, selectionArgs);
                break;
            default:
                break;
        }
        if(uri.equals(DBConst.LOCAL_VIDEO_TABLE_URI)) {
            getContext().getContentResolver().notifyChange(DBConst.LOCAL_PLAY_LIST_TABLE_URI, null);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    /**
     * Inserts every ContentValues inside a transaction and returns how many inserts did not return
     * -1. Only the play list, local video, playing list and keyword URIs are accepted; the others
     * throw UnsupportedOperationException. An empty array commits nothing and returns 0 but still
     * notifies.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int ret = 0;
        switch (matcher.match(uri)) {
            case CODE_PLAY_LIST_TABLE:
                db.beginTransaction();
                try {
                    for (ContentValues item : values) {
                        if (db.insert("play_list", null, item) != -1) ret++;
                        // If another thread is waiting for the database, this ends the transaction
                        // and starts a new one, so rows inserted before a yield are already
                        // committed and a later failure rolls back only those after it.
                        db.yieldIfContendedSafely();
                    }
                    // Reached only when the loop finishes; if an insert throws, endTransaction in
                    // finally rolls back the uncommitted rows and the notification below is
                    // skipped.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_LOCAL_VIDEO_TABLE:
                db.beginTransaction();
                try {
                    for (ContentValues item : values) {
                        if (db.insert("local_video", null, item) != -1) ret++;
                        db.yieldIfContendedSafely();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Repeats the cross-table notice of the other write methods so local play list
                // observers also learn of bulk video inserts.
                if(uri.equals(DBConst.LOCAL_VIDEO_TABLE_URI)) {
                    getContext().getContentResolver().notifyChange(DBConst.LOCAL_PLAY_LIST_TABLE_URI, null);
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_PLAYING_LIST_TABLE:
                db.beginTransaction();
                try {
                    for (ContentValues item : values) {
                        if (db.insert("playing_list", null, item) != -1) ret++;
                        db.yieldIfContendedSafely();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case CODE_KEYWORD_TABLE:
                db.beginTransaction();
                try {
                    for (ContentValues item : values) {
                        if (db.insert("keywordTable", null, item) != -1) ret++;
                        db.yieldIfContendedSafely();
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new UnsupportedOperationException("unsupported uri: " + uri);
        }
        return ret;
    }
}
