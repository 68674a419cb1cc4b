/*
 * Creates and versions the SQLite schema for stored reports: one table keyed by session and
 * counter, with metadata and snapshot blobs, attrs text and an insertion timestamp. onUpgrade
 * drops the table and reruns onCreate, so a version increase discards every stored row.
 */
package com.soltefen.mobile.crypto;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

public final class DatabaseHelper extends SQLiteOpenHelper {

    public static final Logger logger = LoggerFactory.getLogger(DatabaseHelper.class);

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }

    @Override
    public final void onCreate(SQLiteDatabase sqLiteDatabase) {
        String createTable = "CREATE TABLE reports ( session TEXT,counter INTEGER,metadata BLOB,attrs TEXT,snapshot BLOB,date DATETIME DEFAULT CURRENT_TIMESTAMP,PRIMARY KEY ( session,counter ) )";
        // An SQLException is only logged, so a failed CREATE leaves the database open without the
        // reports table.
        try {
            logger.log('d', "On create database %s with create statement %s", "GB.db", createTable);
            sqLiteDatabase.execSQL(createTable);
        }
        catch (SQLException e) {
            logger.logException('e', "Invalid sql statement", e);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        try {
            logger.log('w', "On upgrade from %d to %d", oldVersion, newVersion);
            // Dropping first lets onCreate recreate the table with the current schema; no rows are
            // carried over.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS reports");
            onCreate(sqLiteDatabase);
        }
        catch (SQLException e) {
            logger.logException('e', "Invalid sql statement", e);
        }
    }
}
