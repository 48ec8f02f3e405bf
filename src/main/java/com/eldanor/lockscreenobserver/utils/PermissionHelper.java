package com.eldanor.lockscreenobserver.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.eldanor.lockscreenobserver.R;

/**
 * Helper class for android 6.0 runtime permissions
 */
public class PermissionHelper {

	/**
	 * These codes tell the permission callbacks apart. Only CAMERA_LOCATION_REQUEST_CODE is acted
	 * on in onRequestPermissionsResult. The fields are not final, so reassigning one changes which
	 * results match.
	 */
	public static int CAMERA_LOCATION_REQUEST_CODE = 100;
	public static int ACCOUNTS_REQUEST_CODE = 110;
	public static int LOCATION_REQUEST_CODE = 120;
	public static int STORAGE_REQUEST_CODE = 130;

	public static boolean hasStoragePermission(Context context) {
		// Below API 23 permissions are granted at install time, so this is always true there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		int permissionCheck = ActivityCompat.checkSelfPermission(context,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}

	/**
	 * Returns true only if the permission is already granted. False means a dialog was started,
	 * and the answer arrives later in the activity's onRequestPermissionsResult with
	 * STORAGE_REQUEST_CODE. The rationale branch differs only by showing a toast first.
	 */
	public static boolean requestStoragePermission(Activity activity) {
		if (hasStoragePermission(activity))
			return true;

		// request this permission
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			// Show an explanation
			Toast.makeText(activity, activity.getText(R.string.permission_explanation_external_storage),
					Toast.LENGTH_LONG).show();
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					STORAGE_REQUEST_CODE);
		}
		else {
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					STORAGE_REQUEST_CODE);

		}
		return false;
	}

	/**
	 * @see #requestStoragePermission(Activity)
	 */
	public static boolean requestStoragePermission(Fragment fragment) {
		// Uses getActivity() as the context, so call it only while the fragment is attached. The
		// answer is delivered to the fragment's own onRequestPermissionsResult.
		if (hasStoragePermission(fragment.getActivity()))
			return true;

		// request this permission
		if (fragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

			// Show an explanation
			Toast.makeText(fragment.getActivity(), fragment.getActivity().getText(R.string.permission_explanation_external_storage),
					Toast.LENGTH_LONG).show();
			fragment.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					STORAGE_REQUEST_CODE);
		}
		else {
			// No explanation needed, we can request the permission.
			fragment.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					STORAGE_REQUEST_CODE);

		}
		return false;
	}

	/**
	 * Returns whether we have location permission
	 */
	public static boolean hasLocationPermission(Context context) {
		// for older android versions location is allowed
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		int permissionCheck = ActivityCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}

	/**
	 * Request location permission if not granted
	 * 
	 * @param activity
	 * @return false if permission not available
	 */
	public static boolean requestLocationPermission(Activity activity) {
		if (hasLocationPermission(activity))
			return true;

		// request this permission
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
				Manifest.permission.ACCESS_FINE_LOCATION)) {

			// Show an explanation
			Toast.makeText(activity, activity.getText(R.string.permission_explanation_location),
					Toast.LENGTH_LONG).show();
			ActivityCompat
					.requestPermissions(
							activity,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							LOCATION_REQUEST_CODE);
		}
		else {
			// No explanation needed, we can request the permission.
			ActivityCompat
					.requestPermissions(
							activity,
							new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
							LOCATION_REQUEST_CODE);

		}
		return false;
	}

	/**
	 * Returns whether we have accounts permission
	 */
	public static boolean hasAccountsPermission(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;
		int permissionCheck = ActivityCompat.checkSelfPermission(context,
				Manifest.permission.GET_ACCOUNTS);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
			return true;
		else
			return false;
	}

	/**
	 * Request accounts permission if not granted
	 * 
	 * @param activity
	 * @return false if permission not available
	 */
	public static boolean requestAccountsPermission(Activity activity) {
		if (hasAccountsPermission(activity))
			return true;

		// request this permission
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
				Manifest.permission.GET_ACCOUNTS)) {

			// Show an explanation
			Toast.makeText(activity, activity.getText(R.string.permission_explanation_get_accounts),
					Toast.LENGTH_LONG).show();
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.GET_ACCOUNTS }, ACCOUNTS_REQUEST_CODE);
		}
		else {
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.GET_ACCOUNTS }, ACCOUNTS_REQUEST_CODE);
		}
		return false;
	}

	/**
	 * Returns whether we have camera permission
	 */
	public static boolean hasCameraPermission(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return true;

		int permissionCheck = ActivityCompat.checkSelfPermission(context,
				Manifest.permission.CAMERA);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED)
			return true;

		return false;
	}

	/**
	 * Request camera and location permission if not granted. Nothing is requested when a
	 * rationale for the camera permission should be shown.
	 * 
	 * @param fragment
	 * @return false if permissions not available
	 */
	public static boolean requestCameraAndLocationPermission(Fragment fragment) {
		// First check camera permission
		if (hasCameraPermission(fragment.getActivity())
				&& hasLocationPermission(fragment.getActivity()))
			return true;

		// When a camera rationale should be shown, nothing is requested and false is returned.
		// Otherwise camera and location are both requested, even if one of them is already
		// granted.
		if (!fragment.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
			fragment.requestPermissions(new String[] { Manifest.permission.CAMERA,
					Manifest.permission.ACCESS_FINE_LOCATION }, CAMERA_LOCATION_REQUEST_CODE);
		}
		return false;
	}

	/**
	 * check if request is handled and do something if necessary
	 * 
	 * @param requestCode The request code passed in ActivityCompat.requestPermissions()
	 * @param permissions The requested permissions.
	 * @param grantResults The grant results for the corresponding permissions which is either
	 *            PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults, Context context) {
		// early return if not handled
		if (requestCode != CAMERA_LOCATION_REQUEST_CODE)
			return;
		// handle it
		for (int i = 0; i < permissions.length; i++) {
			// Only the fine-location answer is copied into the use-location preference; the camera
			// answer is not recorded here. Empty arrays from an interrupted request leave the
			// preference unchanged.
			if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
					// ok
					AppPreferences.getInstance().setLocationEnabled(true, context);
				}
				else {
					// nok
					AppPreferences.getInstance().setLocationEnabled(false, context);
				}
			}
		}

	}

	/**
	 * Request the camera permission
	 * 
	 * @param fragment
	 */
	public static void requestCameraPermission(Fragment fragment) {
		// This reuses the camera-and-location code, so its result passes the requestCode check in
		// onRequestPermissionsResult. It carries no location entry, so no preference changes.
		fragment.requestPermissions(new String[] { Manifest.permission.CAMERA },
				CAMERA_LOCATION_REQUEST_CODE);
	}
}
