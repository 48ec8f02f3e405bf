package com.eldanor.lockscreenobserver.loginevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Utility class for data access the layer.
 */
public class LoginEventDao {

    /**
     * Column names of login_event. CREATE_TABLE and every query build on these, so renaming one
     * changes the schema.
     */
    public static final class Columns {
        public static final String ID = "_id";
        public static final String CREATED = "created";
        public static final String PIC_PATH = "picpath";
        public static final String FAILED = "failed";
        public static final String LOCATION = "location";
        public static final String ADDRESS = "address";

        private Columns() { }
    }

    /**
     * Stays null until openWritable or openReadable runs. Every instance method that touches the
     * table needs one of them called first.
     */
    private SQLiteDatabase database;
    private LoginEventDbHelper dbHelper;

    public LoginEventDao(Context context) {
        dbHelper = new LoginEventDbHelper(context);
    }

    public void openWritable() {
        database = dbHelper.getWritableDatabase();
    }

    public void openReadable() {
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Closes the helper's database. Open again before any further calls on this object.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * failedTries goes into a TEXT column, so it is stored as text. The result is the new row id,
     * or -1 if the insert fails.
     */
    public long insert(Context context, String imgPath, int failedTries, String location,
                       String address, long created) {

        ContentValues values = new ContentValues();
        values.put(Columns.CREATED, created);
        values.put(Columns.FAILED, failedTries);
        values.put(Columns.PIC_PATH, imgPath);
        values.put(Columns.LOCATION, location);
        values.put(Columns.ADDRESS, address);

        return database.insert(LoginEventDbHelper.TABLE_NAME, null, values);
    }

    /**
     * Returns all rows, oldest id first. The cursor starts before the first row, and the caller
     * must move it and close it.
     */
    public Cursor queryAll() {
        return database.query(LoginEventDbHelper.TABLE_NAME,
                new String[] { Columns.ID,
                        Columns.CREATED,
                        Columns.FAILED,
                        Columns.PIC_PATH,
                        Columns.LOCATION,
                        Columns.ADDRESS},
                null, null, null, null, Columns.ID + " asc");
    }

    /**
     * A null column list selects every column. The result of moveToFirst is not kept, so callers
     * must check getCount before reading an id with no row.
     */
    public Cursor queryById(long id) {
        String[] columns = null;

        // The id is passed as a bound argument rather than joined into the SQL text.
        String selection = Columns.ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};

        String orderBy = Columns.ID + " asc";

        Cursor cursor = database.query(LoginEventDbHelper.TABLE_NAME, columns, selection, selectionArgs, null, null, orderBy);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Matches on id only. An id with no row deletes nothing and raises no error.
     */
    public void delete(LoginEvent loginEvent) {
        String selection = Columns.ID + " = ?";
        String[] selectionArgs = {String.valueOf(loginEvent.getId())};

        database.delete(LoginEventDbHelper.TABLE_NAME,
                selection,
                selectionArgs);
    }

    public void updateAddress(LoginEvent event, String address) {
        ContentValues values = new ContentValues();
        values.put(Columns.ADDRESS, address);

        String selection = Columns.ID + " = ?";
        String[] selectionArgs = {String.valueOf(event.getId())};

        database.update(LoginEventDbHelper.TABLE_NAME,
                values,
                selection,
                selectionArgs);
    }

    /**
     * Parameter order is (id, address, location), the reverse of updateLocationInDb's (id, gpsStr,
     * address). The call there swaps them to match.
     */
    public void updateLocation(long id, String address, String location) {
        ContentValues values = new ContentValues();
        values.put(Columns.LOCATION, location);
        values.put(Columns.ADDRESS, address);

        String selection = Columns.ID + " = ?";
        String[] selectionArgs = {String.valueOf(id)};

        database.update(LoginEventDbHelper.TABLE_NAME,
                values,
                selection,
                selectionArgs);
    }


    // Static helper methods
    // ----------------------

    /**
     * Inserts a new entry in the database, containing the information for one login event.
     *
     * @param photoPath Path to the photo taken by the camera, if any.
     * @param gpsStr The location, if any.
     * @param address The textual address of the location, if any.
     * @param failedPasswordAttempts The number of failed login attempts on the phone.
     * @param time The time in millis this event happened.
     * @param context The context of the call.
     * @return The row ID of the new entry, or -1 on error.
     */
    public static long insertInDb(String photoPath, String gpsStr, String address,
                                  int failedPasswordAttempts, long time, Context context) {
        // Also stays -1 when opening or inserting throws SQLException, which is logged, not
        // rethrown.
        long rowId = -1;
        LoginEventDao loginEventDao = null;

        try {
            loginEventDao = new LoginEventDao(context);
            loginEventDao.openWritable();
            rowId = loginEventDao.insert(context, photoPath, failedPasswordAttempts, gpsStr,
                    address, time);
        } catch (SQLException e) {
            Log.e("LoginEventDAO", "insertRowInDb", e);
        } finally {
            // Closed in finally so the helper is released even when opening fails.
            if (loginEventDao != null) {
                loginEventDao.close();
            }
        }
        return rowId;
    }

    /**
     * Updates the location for the login event in the database with the given id.
     *
     * @param id The ID of the login event to update.
     * @param gpsStr The new location as GPS coordinates.
     * @param address The new location as textual (i.e., human readable) address.
     * @param context The context of the call.
     */
    public static void updateLocationInDb(long id, String gpsStr, String address, Context context) {

        LoginEventDao loginEventDao = null;

        try {
            loginEventDao = new LoginEventDao(context);
            loginEventDao.openWritable();
            loginEventDao.updateLocation(id, address, gpsStr);
        } catch (SQLException e) {
            // Failures are only logged, so the caller cannot tell whether the row changed.
            Log.e("LoginEventDao", "updateLocationInDb" + e.getLocalizedMessage(), e);
        } finally {
            if (loginEventDao != null) {
                loginEventDao.close();
            }
        }
    }
}
