/*
 * Keeps one process-wide writable SQLiteDatabase, opened through LorvivelDatabaseHelper, and hands
 * it out under a shared lock. getInstance builds the manager on its first call. deleteDatabase
 * closes and removes the file and drops the instance, so the next getInstance opens the database
 * again. If opening throws SQLException, the error is logged and the database field stays null, so
 * getDatabase returns null until the instance is rebuilt.
 */
package com.lorvivel.android.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.lorvivel.sync.EventLogger;

public class DatabaseManager {

    private static DatabaseManager instance = null;
    /**
     * Guards both the creation and clearing of instance and every read of database.
     */
    private static final Object lock = new Object();

    private SQLiteDatabase database;

    private DatabaseManager(@NonNull Context context) {
        this(context, null);
    }

    /**
     * When dbHelper is null, the helper is built on the application context rather than the given
     * one, so it is not tied to the caller's lifetime.
     */
    private DatabaseManager(@NonNull Context context, LorvivelDatabaseHelper dbHelper) {
        try {
            LorvivelDatabaseHelper helper = dbHelper != null ? dbHelper
                    : new LorvivelDatabaseHelper(context.getApplicationContext());
            database = helper.getWritableDatabase();
        } catch (SQLException e) {
            EventLogger.getInstance(context)
                    .log("Exception", "Error opening database [" + e.getClass().getName() + ":" + e.getMessage() + "]");
        }
    }

    public static DatabaseManager getInstance(@NonNull Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new DatabaseManager(context);
            }
            return instance;
        }
    }

    public SQLiteDatabase getDatabase() {
        synchronized (lock) {
            return database;
        }
    }

    /**
     * Closes this manager's database and clears instance, so the next getInstance builds a new
     * manager, which opens a new database file.
     */
    public void deleteDatabase(Context context)
    {
        synchronized (lock) {
            if (database != null) {
                database.close();
            }
            // Runs even when database is null, so the file is removed whether or not it was ever
            // opened.
            context.deleteDatabase("lorvivel.db");
            instance = null;
        }
    }
}
