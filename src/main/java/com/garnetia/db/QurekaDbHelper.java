/*
 * Opens the local SQLite file through the platform helper and creates the key/value table on first
 * creation, using the names held in the contract class.
 */
package com.garnetia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QurekaDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "het.db";
    /**
     * Raising this number makes the platform call onUpgrade on an existing file instead of
     * onCreate.
     */
    private static final int DATABASE_VERSION = 1;
    QurekaDbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        createPrefTable(db);
    }

    private void createPrefTable(SQLiteDatabase db){

        // The UNIQUE constraint on key lets each key appear in at most one row.
        final String createTableSql = "CREATE TABLE" +
                " " + QurekaContract.PreferenceTable.TABLE_NAME + "(" +
                QurekaContract.PreferenceTable.KEY + " " + "TEXT UNIQUE,"+
                QurekaContract.PreferenceTable.VALUE + " " + "TEXT)";
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
