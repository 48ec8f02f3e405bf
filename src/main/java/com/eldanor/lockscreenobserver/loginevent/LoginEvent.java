/*
 * Holds one login event row, both as stored values and as text formatted for display. The Cursor
 * constructor reads the current row by column name and turns the creation time in milliseconds
 * into a Date plus locale-formatted date and time strings. It also parses the stored location JSON
 * through LocationHelper. The object is Serializable, and custom writeObject and readObject carry
 * the transient Location as JSON. Equality and hashing depend on the id alone.
 */
package com.eldanor.lockscreenobserver.loginevent;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.location.Location;

import com.eldanor.lockscreenobserver.utils.LocationHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Model for a LoginEvent.
 */

public class LoginEvent implements Serializable {
    private long created = 0;
    private String time;
    private String dateText;
    private String picPath = null;
    private int position;
    private String failed;
    private Date date;
    private boolean pending = false;
    private int id;
    /**
     * Location is not Serializable, so writeObject/readObject carry it as the JSON text that the
     * database stores.
     */
    private transient Location location;
    private String address;


    public LoginEvent() {
        super();
    }

    @SuppressLint("SimpleDateFormat")
    public LoginEvent(Cursor cursor) {
        // A null cursor leaves every field at its default, such as id 0, created 0 and null
        // strings.
        if (cursor == null) {
            return;
        }

        DateFormat df;
        // Locale.equals also compares the country, so only de_DE takes the fixed pattern; German
        // for another country, such as de_AT, uses the medium default.
        Locale current = Locale.getDefault();
        // For Germany enforce 'dd. MMM" format. For other countries use their locale default
        // (taken from DateFormat.getDateInstance)
        if(current.equals(Locale.GERMANY)) {
            df = new SimpleDateFormat("dd. MMM");
        } else {
            df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        }

        // This local shadows the time field; setTime below receives the string this formatter
        // produces, not the formatter itself.
        DateFormat time = DateFormat.getTimeInstance(DateFormat.MEDIUM);


        // retrieve data
        // --------------
        setId(cursor.getInt(cursor.getColumnIndex(LoginEventDao.Columns.ID)));

        long created =
                cursor.getLong(cursor.getColumnIndex(LoginEventDao.Columns.CREATED));

        String failed = cursor.getString(cursor.getColumnIndex(LoginEventDao.Columns.FAILED));

        String picPath = cursor.getString(cursor.getColumnIndex(LoginEventDao.Columns.PIC_PATH));

        String locString = cursor.getString(cursor.getColumnIndex(LoginEventDao.Columns.LOCATION));
        Location loc = LocationHelper.getInstance().fromJson(locString);

        String address = cursor.getString(cursor.getColumnIndex(LoginEventDao.Columns.ADDRESS));

        // created is epoch milliseconds, so this one Date yields dateText, the time string and the
        // stored date.
        Date date = new Date(created);
        String dateText = df.format(date);

        // Set data fields
        // -----------------
        setPicPath(picPath);

        setCreated(created);

        setDate(date);
        setDateText(dateText);
        setTime(time.format(date));

        setFailed(failed);

        setLocation(loc);

        setAddress(address);

        // Stores the row's index within the cursor, which follows the query's sort order and is
        // unrelated to the id.
        setPosition(cursor.getPosition());
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        this.created = created;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDateText() {
        return dateText;
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getFailed() {
        return failed;
    }

    public void setFailed(String failed) {
        this.failed = failed;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Default fields are written first, then the location as a JSON string; readObject must read
     * them back in this same order, or deserialization breaks.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(LocationHelper.getInstance().toJson(location));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        location = LocationHelper.getInstance().fromJson((String) in.readObject());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public int hashCode() {
        // Only the id contributes, matching equals, which also compares ids only; with id 5 the
        // hash is 31 * 1 + 5 = 36.
        final int prime = 31;
        int result = 1;

        result = prime * result + getId();

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) { return true; }
        if (obj == null) {  return false; }
        // This is an exact class check, so a subclass instance never equals a LoginEvent with the
        // same id.
        if (getClass() != obj.getClass()) { return false; }

        final LoginEvent other = (LoginEvent) obj;
        return getId() == other.getId();
    }

    @Override
    public String toString() {
        return "LoginEventBO [id=" + getId() + "]";
    }
}
