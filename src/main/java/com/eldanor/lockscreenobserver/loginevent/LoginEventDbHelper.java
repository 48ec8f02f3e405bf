/*
 * Creates and migrates the SQLite database that stores login events. SQLiteOpenHelper calls
 * onCreate on a fresh install, which builds the full version-3 table in one statement. It calls
 * onUpgrade when an older database file is opened, and onUpgrade applies each missing step in
 * order. Each step adds one column and logs a SQL failure rather than rethrowing it.
 */
package com.eldanor.lockscreenobserver.loginevent;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LoginEventDbHelper extends SQLiteOpenHelper {

    Context context;

    static final String TABLE_NAME = "login_event";

    /**
     * Raising this number makes existing installs run onUpgrade, so a new column must go both into
     * CREATE_TABLE and into a matching upgrade step.
     */
    static final int DB_VERSION = 3;

    static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    LoginEventDao.Columns.ID + " INTEGER PRIMARY KEY," +
                    LoginEventDao.Columns.CREATED + " INTEGER," +
                    LoginEventDao.Columns.PIC_PATH + " TEXT," +
                    LoginEventDao.Columns.FAILED + " TEXT," +
                    LoginEventDao.Columns.LOCATION + " TEXT," +
                    LoginEventDao.Columns.ADDRESS + " TEXT" +
                    ");";

    static final String DATABASE_NAME = "LockscreenObserver.db";

    public LoginEventDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are cumulative rather than else-if: a version-1 database runs both steps,
        // while a version-2 database runs only the address step.
        if (oldVersion < 2) {
            upgradeToVersion2(db);
        }

        if (oldVersion < 3) {
            upgradeToVersion3(db);
        }

    }

    /**
     * Left empty, so opening a file with a higher version leaves its schema as it is instead of
     * letting the base class throw.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Upgrades the database to schema version 2.
     * Adds a column for the GPS location info to the existing table column.
     *
     * @param db The database.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {

        String alter = "ALTER TABLE " + TABLE_NAME  + " ADD COLUMN " + LoginEventDao.Columns.LOCATION + " TEXT";
        try {
            // A failing ALTER, such as one on a column that already exists, is logged, and the
            // upgrade carries on.
            db.execSQL(alter);
        } catch (SQLException e) {
            Log.e(this.getClass().getSimpleName(), "upgradeToVersion2: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Upgrades the database to schema version 3.
     * Adds a column for the location address to the existing table column.
     *
     * @param db The database.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        String alter = "ALTER TABLE " + TABLE_NAME  + " ADD COLUMN " + LoginEventDao.Columns.ADDRESS + " TEXT";

        try {
            db.execSQL(alter);
        } catch (SQLException e) {
            Log.e(this.getClass().getSimpleName(), "upgradeToVersion3: " + e.getLocalizedMessage(), e);
        }
    }
}
