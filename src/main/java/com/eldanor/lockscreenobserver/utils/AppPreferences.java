/*
 * Wraps the app's default SharedPreferences behind one eagerly created instance, with typed
 * getters and setters for fixed keys covering camera, storage, PIN, notification, location, mail
 * and analytics settings, plus several counters. Every call takes a Context and fetches the
 * default preferences again. Writes go through apply(), so in-memory values change at once and
 * reach disk asynchronously. Some numeric settings are stored as strings and parsed on each read,
 * while counters are stored as ints and bumped by read, increment and write. The last-visit time
 * is the only value also held in a static cache, so it must be changed through updateLastVisit for
 * readers to see the change.
 */
package com.eldanor.lockscreenobserver.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;

public class AppPreferences {

	private static AppPreferences instance = new AppPreferences();
	/**
	 * Cached last-visit time in milliseconds. -1 means it has not been loaded yet, so the first
	 * getLastVisit reads storage and later calls return this value for the life of the process.
	 */
	private static long cachedLastVisit = -1;

	private AppPreferences() {
	}

	public static AppPreferences getInstance() {
		return instance;
	}

	/**
	 * Reads the analytics preference, which counts as allowed when unset, and passes its inverse
	 * to the opt-out flag. The method must run again after the preference changes for the change
	 * to take effect.
	 */
	public void applyAnalyticsSetting(Context context) {
		boolean allowed = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"pref_googleanalytics", true);
		log("is GoogleAnalytics allowed: " + allowed);
		GoogleAnalytics.getInstance(context.getApplicationContext()).setAppOptOut(!allowed);
	}

	public int getCameraDelay(Context context) {
		// The value is stored as a string and parsed on every read. With nothing stored the
		// default "250" yields 250. A stored value that is not a decimal integer makes
		// Integer.valueOf throw NumberFormatException.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(
				"pref_camera_delay", "250"));
	}

	public int getPictureRotation(Context context) {
		// Parsed the same way as the camera delay, with "0" as the default.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(
				"pref_picture_rotation", "0"));
	}

	public boolean isPublicStorageEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"pref_picture_public_storage", false);
	}

	public void setPublicStorageEnabled(boolean enabled, Context context) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_picture_public_storage", enabled);
		edit.apply();
	}

	public int getWrongPinCount(Context context) {
		// Also string-backed and parsed on each read; with nothing stored the result is 1.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(
				"pref_wrong_pin_count", "1"));
	}

	public boolean isRightPinEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"pref_right_pin", true);
	}

	public boolean isNotificationStatusEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"pref_notification_status", true);
	}

	public long getLastVisit(Context context) {
		// When nothing is stored, the current time is both returned and cached but never written.
		// The same value therefore comes back until updateLastVisit runs.
		if (cachedLastVisit == -1) {
			cachedLastVisit = PreferenceManager.getDefaultSharedPreferences(context).getLong(
					"pref_last_visit", System.currentTimeMillis());
		}
		return cachedLastVisit;
	}

	/**
	 * save current time as last visit
	 * 
	 * @param context
	 */
	public void updateLastVisit(Context context) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// The cache is set before the write so that getLastVisit returns the new time immediately,
		// without waiting for apply() to persist it.
		cachedLastVisit = System.currentTimeMillis();
		edit.putLong("pref_last_visit", cachedLastVisit);
		edit.apply();
	}

	/**
	 * @param context
	 * @return the incremented new pics counter
	 */
	public int incrementNewPics(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Read, add one and write back. With 3 stored, the call writes and returns 4; with nothing
		// stored, it returns 1.
		int newPics = sp.getInt("pref_new_pics", 0);
		newPics++;
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("pref_new_pics", newPics);
		edit.apply();
		return newPics;

	}

	/**
	 * reset new pics counter
	 * 
	 * @param context
	 */
	private void resetNewPics(Context context) {
		// Only dismissNotification calls this, so the counter is always cleared together with the
		// notification.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_new_pics", 0);
		edit.apply();
	}

	/**
	 * returns the new pics counter value
	 * 
	 * @param context
	 */
	public int getNewPics(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_new_pics",
				0);
	}

	public int getFailedLogins(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"pref_failed_logins", 0);
	}

	public void setFailedLogins(int failedLogins, Context context) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putInt("pref_failed_logins", failedLogins);
		edit.apply();
	}

	public int incrementFailedLogins(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Same read-increment-write as incrementNewPics, applied to the failed-login counter.
		// setFailedLogins can set the counter to any value, such as 0.
		int failedLogins = sp.getInt("pref_failed_logins", 0);
		failedLogins++;
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("pref_failed_logins", failedLogins);
		edit.apply();
		return failedLogins;
	}

	/**
	 * reset new pics counter and clear notification
	 * 
	 * @param context
	 */
	public void dismissNotification(Context context) {
		// The counter is zeroed first, then the notification posted under id 1 is cancelled. The
		// Context must be able to supply the notification service.
		resetNewPics(context);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(1);
	}

	public int getLaunchCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(
				"pref_launch_count", 0);
	}

	public int incrementLaunchCount(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Caps the stored count. At 51 the call still writes and returns 52. From 52 on, the value
		// is returned unchanged without a write, so the count never exceeds 52.
		int launchCount = getLaunchCount(context);

		// stop counting above 51
		if (launchCount > 51)
			return launchCount;

		launchCount++;
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt("pref_launch_count", launchCount);
		edit.apply();
		return launchCount;
	}

	public boolean isLocationEnabled(Context context) {
		// Location use counts as on when the preference was never set.
		boolean isLocationEnabled = PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("pref_use_location", true);
		log("isLocationEnabled: " + isLocationEnabled);
		return isLocationEnabled;
	}

	public void setLocationEnabled(boolean use, Context context) {
		log("setLocationEnabled: " + use);
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_use_location", use);
		edit.apply();
	}

	/**
	 * @param context
	 * @return whether the user wants to force refresh of pictures after closing the app (may result
	 *         in picture flickering)
	 */
	public boolean isForceRefreshEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"pref_force_refresh", false);
	}

	public void setForceRefreshEnabled(boolean use, Context context) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_force_refresh", use);
		edit.apply();
	}

	/**
	 * @param context
	 * @return Whether mail sending is enabled or not
	 */
	public boolean isMailEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"pref_use_Mail", false);
	}

	public void setMailEnabled(boolean enabled, Context context) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putBoolean("pref_use_Mail", enabled);
		edit.apply();
	}

	public String getMailRecipient(Context context) {
		// Returns null, not an empty string, when no recipient has been saved.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"pref_mail_recipient", null);

	}

	public String getMailSender(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				"pref_mail_sender", null);
	}

	/**
	 * set preference
	 * 
	 * @param context
	 * @param sender
	 */
	public void setMailSender(Context context, String sender) {
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.putString("pref_mail_sender", sender);
		edit.apply();
	}

	/**
	 * Generic accessors for arbitrary keys; the caller owns the key names. Get and put must use
	 * the same type for a given key, because reading a key stored with another type throws
	 * ClassCastException.
	 */
	public String getStringPreference(Context context, String key, String fallback) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, fallback);
	}

	public long getLongPreference(Context context, String key, long fallback) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, fallback);
	}

	public void putLongPreference(Context context, String key, long value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).apply();
	}

	public void putStringPreference(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	/**
	 * @param context
	 * @return true if mail is enabled and all email fields are filled
	 */
	public boolean isMailConfigured(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String mailSender = sp.getString("pref_mail_sender", null);
		String mailRecipient = sp.getString("pref_mail_recipient", null);
		boolean useMail = sp.getBoolean("pref_use_Mail", false);
		// Mail counts as configured only when the switch is on and both addresses are non-null and
		// not blank after trimming. For example, a sender of "  " makes the method return false.
		if (!useMail || mailSender == null || mailSender.trim().length() <= 0 || mailRecipient == null
				|| mailRecipient.trim().length() <= 0) {
			// Logs only when mail is switched on, since a disabled switch is an expected reason to
			// return false.
			if (useMail)
				Log.i(getClass().getSimpleName(), "Mail parameters not complete, mailSender: "
						+ mailSender + ", mailRecipient: " + mailRecipient);
			return false;
		}

		return true;
	}

	/**
	 * @param context
	 * @return the resolution stored as "WIDTHxHEIGHT", or null if none is stored
	 */
	public Resolution getResolution(Context context) {
		Resolution r = null;
		try {
			String res = PreferenceManager.getDefaultSharedPreferences(context).getString(
					"pref_resolution", null);
			if (res != null) {
				// Splits the stored string on "x" and trims each part: "1280 x 720" gives width
				// 1280 and height 720.
				String[] resArray = res.split("x");
				r = new Resolution();
				r.setWidth(Integer.parseInt(resArray[0].trim()));
				r.setHeight(Integer.parseInt(resArray[1].trim()));
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return r;
	}

	/**
	 * Non-static inner holder for a width and a height. Because it is non-static, it has to be
	 * created through an AppPreferences instance, as getResolution does.
	 */
	public class Resolution {
		int width;
		int height;

		public int getWidth() {
			return width;
		}

		public void setWidth(int width) {
			this.width = width;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}
	}

	// debug logging is disabled
	private void log(String string) {
	}
}
