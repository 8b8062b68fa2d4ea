/*
 * Maps content URIs to the single preference table of QurekaDbHelper's database. A static
 * UriMatcher turns each URI into one of three codes. Reads accept the table URI or getPValue,
 * writes through insert accept the table URI or setPValue, and delete and update accept only the
 * table URI. Any other URI throws IllegalArgumentException.
 */
package com.garnetia.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/*
    Content provider behind DBUtil: serves QurekaContract's preference URIs over QurekaDbHelper's prefTable
 */
public class PreferenceProvider extends ContentProvider {

    /**
     * Match codes; they only need to differ from each other and from UriMatcher.NO_MATCH.
     */
    private static final int PREF_TABLE = 100;
    private static final int GET_P_VALUE = 101;
    private static final int SET_P_VALUE = 102;

    /**
     * Built once, when the class loads, and shared by every call.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Set in onCreate, which the platform runs before it routes any request to the provider.
     */
    private QurekaDbHelper mDbHelper;

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        String table = QurekaContract.PreferenceTable.TABLE_NAME;
        matcher.addURI(QurekaContract.CONTENT_AUTHORITY, table, PREF_TABLE);
        matcher.addURI(QurekaContract.CONTENT_AUTHORITY, table + "/getPValue", GET_P_VALUE);
        matcher.addURI(QurekaContract.CONTENT_AUTHORITY, table + "/setPValue", SET_P_VALUE);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new QurekaDbHelper(getContext());
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (sUriMatcher.match(uri)) {
            case PREF_TABLE:
            case GET_P_VALUE:
                // getPValue filters nothing itself: the key comes from the caller's selection,
                // e.g. "key=?" with ["Name"], so a null selection returns every row.
                return mDbHelper.getReadableDatabase().query(QurekaContract.PreferenceTable.TABLE_NAME,
                        projection, selection, selectionArgs, null, null, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, unknown ones included.
        return QurekaContract.PreferenceTable.CONTENT_TYPE;
    }

    /**
     * KEY is UNIQUE, so a write of a key that is already stored replaces its row.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (sUriMatcher.match(uri)) {
            case PREF_TABLE:
            case SET_P_VALUE:
                long id = mDbHelper.getWritableDatabase().insertWithOnConflict(QurekaContract.PreferenceTable.TABLE_NAME,
                        null, values, SQLiteDatabase.CONFLICT_REPLACE);
                // The id appended is the row id of the stored row, added to CONTENT_URI rather
                // than to the URI that was passed in.
                return ContentUris.withAppendedId(QurekaContract.PreferenceTable.CONTENT_URI, id);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // getPValue and setPValue are refused here; a null selection deletes every row.
        if (sUriMatcher.match(uri) != PREF_TABLE) throw new IllegalArgumentException("Unknown URI: " + uri);
        return mDbHelper.getWritableDatabase().delete(QurekaContract.PreferenceTable.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != PREF_TABLE) throw new IllegalArgumentException("Unknown URI: " + uri);
        // Returns how many rows changed, 0 when the selection matches none.
        return mDbHelper.getWritableDatabase().update(QurekaContract.PreferenceTable.TABLE_NAME, values, selection, selectionArgs);
    }
}
