// Stand-in for ActiveAndroid's ActiveAndroid entry point: opens and holds the single SQLite
// database ("ActiveAndroid.db") that all Model tables live in.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public final class ActiveAndroid {

    public static final String DATABASE_NAME = "ActiveAndroid.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper helper;
    private static final Set<String> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    /**
     * Opens the database for the given context. Calling it again (for example with a new
     * Application) closes the previous helper and opens a fresh one.
     */
    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (helper != null) {
            helper.close();
        }
        helper = new OpenHelper(appContext);
        createdTables.clear();
    }

    /** Returns the writable database; initialize() must have been called first. */
    private static SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return helper.getWritableDatabase();
    }

    /** Returns the database after creating the model's table if this is its first use. */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        SQLiteDatabase db = getDatabase();
        String table = TableInfo.tableName(type);
        if (createdTables.add(table)) {
            db.execSQL(TableInfo.createTableSql(type));
        }
        return db;
    }

    private static final class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created lazily, one per Model class, on first use.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only one schema version exists.
        }
    }
}
