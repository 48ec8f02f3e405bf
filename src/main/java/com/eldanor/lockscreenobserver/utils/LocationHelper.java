/*
 * Groups location utilities: labelled accuracy, latitude and longitude strings, reverse geocoding
 * to one address line, a JSON round trip that stores a Location as text, and map intents and URLs.
 * A lazily created single instance holds no fields, so every method depends only on its arguments.
 * Most methods report null input, a missing geocoder or a caught exception by returning null
 * instead of throwing.
 */
package com.eldanor.lockscreenobserver.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.eldanor.lockscreenobserver.R;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for location tasks and location parsing
 */
public class LocationHelper {

	private static LocationHelper instance = null;

	private LocationHelper() {
	}

	public static LocationHelper getInstance() {
		if (instance == null) {
			instance = new LocationHelper();
		}
		return instance;
	}

	/**
	 * Returns true only for the SUCCESS status. Any other status, such as missing or outdated
	 * services, is logged and returns false.
	 */
	public boolean isPlayServicesAvailable(Context context) {
		// Check that Google Play services is available
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// If Google Play services is available
		if (resultCode == ConnectionResult.SUCCESS) {
			return true;
		} else {
			Log.i("Location Updates", "Google Play services is NOT available.");
			return false;
		}
	}

	public String getAccuracyString(Location location, Context context) {
		String ret = null;
		try {
			// Accuracy in metres is rounded to the nearest whole number, so 12.6 becomes 13,
			// appearing between the accuracy label and the metre unit. A null location ends in the
			// catch, and the method returns null.
			int accuracy = Math.round(location.getAccuracy());
			ret = context.getString(R.string.mail_accuracy)
					+ ": "
					+ accuracy
					+ " "
					+ context.getString(R.string.mail_meter);
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "getAccuracyString()", e);
		}
		return ret;
	}

	public String getLatitudeString(Location location, Context context) {
		String ret = null;
		try {
			double latitude = location.getLatitude();
			// Latitude uses Double's default formatting, e.g. 48.137154 after the label. A null
			// location yields null through the catch.
			ret = context.getString(R.string.mail_latitude) + ": " + latitude;
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "getLatitudeString()", e);
		}
		return ret;
	}

	public String getLongitudeString(Location location, Context context) {
		String ret = null;
		try {

			double longitude = location.getLongitude();
			ret = context.getString(R.string.mail_longitude) + ": " + longitude;
		} catch (Exception e) {
			Log.w(getClass().getSimpleName(), "getLongitudeString()", e);
		}
		return ret;
	}

	public String getAddress(Context context, Location currentLocation) {
		if (currentLocation == null)
			return null;
		// Without a geocoder backend on the device there is nothing to query, so null is returned.
		if (!Geocoder.isPresent()) {
			return null;
		}
		String addressStr = null;
		Geocoder geocoder = new Geocoder(context, Locale.getDefault());
		List<Address> addresses = null;
		try {
			GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			// in case play services are not supported this might throw an exception
			addresses = geocoder.getFromLocation(currentLocation.getLatitude(),
					currentLocation.getLongitude(), 1);
		} catch (IOException e) {
			// Catch network or other I/O problems
			Log.w(getClass().getSimpleName(), "IO Exception in getFromLocation(): "
					+ e.getLocalizedMessage(), e);
			return null;
		} catch (IllegalArgumentException e2) {
			// Catch invalid latitude or longitude values
			String errorString = "Illegal arguments "
					+ Double.toString(currentLocation.getLatitude()) + " , "
					+ Double.toString(currentLocation.getLongitude()) + " passed to address service";
			Log.e(getClass().getSimpleName(), errorString, e2);
			return null;
		}

		// Only the first result is used. An address with no lines gives an empty string, while no
		// result at all gives null, so callers can tell found-but-unnamed from not found.
		if (addresses != null && addresses.size() > 0) {
			Address address = addresses.get(0);
			if (address.getMaxAddressLineIndex() >= 0) {
				addressStr = address.getAddressLine(0);
			} else {
				addressStr = "";
			}
		} else {
			return null;
		}

		return addressStr;
	}

	public String toJson(Location location) {
		if (location == null)
			return null;
		try {
			JSONObject jo = new JSONObject();

			// These keys must match the ones fromJson reads, or a stored location will not
			// round-trip.
			jo.put("com.eldanor.LATITUDE", location.getLatitude());
			jo.put("com.eldanor.LONGITUDE", location.getLongitude());
			jo.put("com.eldanor.ACCURACY", location.getAccuracy());

			return jo.toString();
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "JSON Exception", e);
			return null;
		}
	}

	public Location fromJson(String text) {
		if (TextUtils.isEmpty(text))
			return null;
		try {
			JSONObject jo = new JSONObject(text);
			// Rebuilt with the provider name "STORAGE". Keys absent from the JSON leave the
			// Location defaults, so "{}" gives latitude 0, longitude 0 and accuracy 0.
			Location location = new Location("STORAGE");

			if (jo.has("com.eldanor.LATITUDE")) {
				location.setLatitude(jo.getDouble("com.eldanor.LATITUDE"));
			}
			if (jo.has("com.eldanor.LONGITUDE")) {
				location.setLongitude(jo.getDouble("com.eldanor.LONGITUDE"));
			}
			if (jo.has("com.eldanor.ACCURACY")) {
				location.setAccuracy((float) jo.getDouble("com.eldanor.ACCURACY"));
			}

			return location;
		} catch (JSONException e) {
			Log.e(getClass().getSimpleName(), "JSON Exception", e);
			return null;
		}

	}

	public void openInMaps(LoginEvent item, Context context) {
		Location location = item.getLocation();
		if (location == null)
			return;

		// Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, e.g.
		// "geo:48.137154,11.576124?q=48.137154,11.576124(Location)". The q part places a labelled
		// marker at the same point.
		String uriString = String.format(Locale.ENGLISH, "geo:%f,%f?q=%f,%f(Location)",
				location.getLatitude(), location.getLongitude(),
				location.getLatitude(), location.getLongitude());

		try {
			Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
			context.startActivity(mapIntent);

		} catch (ActivityNotFoundException ex) {
			// When no app handles the geo URI, the store listing for the package id below is
			// opened instead. The market scheme is tried first, and if no store app handles it,
			// the web address is tried.
			try {
				Intent mapIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.google.android.apps.maps"));
				context.startActivity(mapIntent);
			} catch (ActivityNotFoundException ex1) {
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://play.google.com/store/apps/details?id=com.google.android.apps.maps"));
				context.startActivity(mapIntent);
			}

			ex.printStackTrace();
		}

	}

	public String getMapsUrl(Location location) {
		if (location == null)
			return null;
		String link = null;
		try {
			// Builds a query URL with six-decimal coordinates, ending in "?q=48.137154,11.576124"
			// for the example position.
			link = String.format(Locale.ENGLISH, "https://maps.google.com/?q=%f,%f",
					location.getLatitude(), location.getLongitude());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return link;
	}

	public String getMapsLink(Location location, Context context) {
		if (location == null)
			return null;

		String link = null;
		try {
			String openInMaps = context.getString(R.string.mail_open_in_maps);
			// Wraps getMapsUrl in an HTML anchor whose text is the localized open-in-maps string.
			// A failed resource lookup leaves the result null.
			link = "<a href=\"" + getMapsUrl(location) + "\">" + openInMaps + "</a>";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return link;
	}
}
