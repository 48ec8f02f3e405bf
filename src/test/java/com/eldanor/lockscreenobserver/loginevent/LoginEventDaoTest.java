/*
 * Checks LoginEventDao against a real SQLite file in Robolectric. Rows are inserted and updated
 * through the static helpers, then read back through TestData.readAll and the dao's cursor
 * methods, with LoginEvent objects built from those cursors. The upgrade tests first write a
 * database with an older schema and one row at the helper's file name. The first open then runs
 * LoginEventDbHelper's upgrade, and the row must survive with the new columns.
 */
package com.eldanor.lockscreenobserver.loginevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.eldanor.lockscreenobserver.TestData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginEventDaoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A database of an older version, with one row. */
    private void createOldDatabase(int version, String columns) {
        // Plain SQLiteDatabase creates the file at the same path LoginEventDbHelper uses, so the
        // helper later finds it and sees its stored version.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(LoginEventDbHelper.DATABASE_NAME), null);
        db.execSQL("CREATE TABLE login_event (_id INTEGER PRIMARY KEY, created INTEGER, picpath TEXT, failed TEXT"
                + columns + ")");
        ContentValues values = new ContentValues();
        values.put("created", 1000L);
        values.put("picpath", "/pics/old.jpg");
        values.put("failed", "2");
        db.insert("login_event", null, values);
        // The version written here decides which upgrade steps the helper runs on its next open.
        // Version 1 has no location column; version 2 has location but no address.
        db.setVersion(version);
        db.close();
    }

    @Test
    public void insertQueryUpdateAndDelete() {
        long first = LoginEventDao.insertInDb("/pics/a.jpg", null, null, 3, 2000L, context);
        // This second row has a null path, a null location and 0 attempts, and its location must
        // read back as null.
        LoginEventDao.insertInDb(null, null, null, 0, 3000L, context);
        // The location is passed as JSON text holding only a latitude key, and it still reads back
        // with latitude 1.5.
        LoginEventDao.updateLocationInDb(first, "{\"com.eldanor.LATITUDE\":1.5}", "Main Street 1", context);

        List<LoginEvent> events = TestData.readAll(context);
        assertEquals(2, events.size());
        LoginEvent a = events.get(0);
        assertEquals(first, a.getId());
        assertEquals("3", a.getFailed());
        assertEquals(2000L, a.getCreated());
        assertEquals("/pics/a.jpg", a.getPicPath());
        assertEquals("Main Street 1", a.getAddress());
        assertEquals(1.5, a.getLocation().getLatitude(), 0);
        assertNull(events.get(1).getLocation());

        LoginEventDao dao = new LoginEventDao(context);
        dao.openWritable();
        // updateAddress and delete need the dao opened writable. The second row is then fetched by
        // id to show that the update landed and that the delete removed only the other row.
        dao.updateAddress(events.get(1), "Second Street");
        dao.delete(a);
        Cursor byId = dao.queryById(events.get(1).getId());
        assertEquals("Second Street", byId.getString(byId.getColumnIndex(LoginEventDao.Columns.ADDRESS)));
        byId.close();
        dao.close();
        assertEquals(1, TestData.readAll(context).size());
    }

    @Test
    public void eventWithLocationSurvivesSerialization() throws Exception {
        long id = LoginEventDao.insertInDb("/pics/a.jpg", null, null, 3, 2000L, context);
        LoginEventDao.updateLocationInDb(id, "{\"com.eldanor.LATITUDE\":1.5}", "Main Street 1", context);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(TestData.readAll(context).get(0));

        LoginEvent back = (LoginEvent) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(1.5, back.getLocation().getLatitude(), 0);
        assertEquals("Main Street 1", back.getAddress());
    }

    @Test
    public void upgradeFromVersion1AddsLocationAndAddress() {
        createOldDatabase(1, "");

        List<LoginEvent> events = TestData.readAll(context);

        assertEquals(1, events.size());
        assertEquals("2", events.get(0).getFailed());
        assertNull(events.get(0).getLocation());
        assertNull(events.get(0).getAddress());
    }

    @Test
    public void upgradeFromVersion2AddsAddressAndKeepsLocation() {
        createOldDatabase(2, ", location TEXT");

        // Row id 1 is the row createOldDatabase inserted. Updating it after the upgrade writes
        // both the kept location column and the newly added address column.
        LoginEventDao.updateLocationInDb(1, "{\"com.eldanor.LONGITUDE\":7.25}", "Old Town", context);

        LoginEvent event = TestData.readAll(context).get(0);
        assertEquals(7.25, event.getLocation().getLongitude(), 0);
        assertEquals("Old Town", event.getAddress());
    }
}
