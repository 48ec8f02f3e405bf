/*
 * Handles one login report on the IntentService worker thread: it decides from the attempt count
 * and settings whether to record, waits the configured delay, takes a picture and stores a row,
 * then adds the location, raises the new-picture count, may post a notification and refreshes both
 * widget types. The picture is taken on a separate HandlerThread that receives the camera
 * callbacks while the worker waits on a latch for up to ten seconds. The steps after the capture
 * run even when takePicture returns null, and insertInDb is then called with a null path.
 */
package com.eldanor.lockscreenobserver.login;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.eldanor.lockscreenobserver.R;
import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.eldanor.lockscreenobserver.utils.ImageManager;
import com.eldanor.lockscreenobserver.utils.LocationHelper;
import com.eldanor.lockscreenobserver.utils.PermissionHelper;
import com.eldanor.lockscreenobserver.widget.BaseWidgetProvider;
import com.eldanor.lockscreenobserver.widget.WidgetProviderWithCounter;
import com.eldanor.lockscreenobserver.widget.WidgetProviderWithPhoto;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Records one login event: a picture with the front camera, the row, the location, the
 * notification and the widgets. Started by MyDevicePolicyReceiver with EXTRA_LOGIN_ATTEMPTS.
 */
public class LoginService extends IntentService {

    public LoginService() {
        super(LoginService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppPreferences prefs = AppPreferences.getInstance();
        // A missing extra counts as 0, the right-PIN case.
        int attempts = intent.getIntExtra("EXTRA_LOGIN_ATTEMPTS", 0);

        // 0 is the right PIN; wrong ones count from the configured number of attempts on
        if (attempts == 0 ? !prefs.isRightPinEnabled(this) : attempts < prefs.getWrongPinCount(this))
            return;

        // With a wrong-PIN count of 3, attempts 1 and 2 returned above and 3 or more reach this
        // point. The sleep blocks only this worker thread; later intents wait behind it.
        SystemClock.sleep(prefs.getCameraDelay(this));
        String picPath = takePicture();

        // The place columns start as null and are filled later by updateLocationInDb.
        long rowId = LoginEventDao.insertInDb(picPath, null, null, attempts, System.currentTimeMillis(), this);

        // The location is only looked up when the insert did not return -1, since the update needs
        // the row id.
        if (rowId != -1 && prefs.isLocationEnabled(this) && PermissionHelper.hasLocationPermission(this)) {
            Location location = getLastKnownLocation();
            if (location != null) {
                LocationHelper helper = LocationHelper.getInstance();
                LoginEventDao.updateLocationInDb(rowId, helper.toJson(location),
                        helper.getAddress(this, location), this);
            }
        }

        // The returned total is the number put into the notification text.
        int newPics = prefs.incrementNewPics(this);
        if (prefs.isNotificationStatusEnabled(this))
            showNotification(newPics);

        WidgetProviderWithPhoto.refresh(this);
        WidgetProviderWithCounter.refresh(this);
    }

    /**
     * Takes one picture with the front camera, or any camera when there is no front one, on a
     * thread of its own that receives the camera's callbacks. Returns the stored picture's path,
     * or null when there is no camera or the capture failed.
     */
    private String takePicture() {
        // -1 means the device reports no camera.
        final int cameraId = findCamera();
        if (cameraId == -1)
            return null;

        // A one-slot array lets the callback on the camera thread hand back the path; when await
        // returns through countDown, that write is visible to this thread.
        final String[] picPath = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        HandlerThread cameraThread = new HandlerThread("camera");
        cameraThread.start();
        // The camera is opened on its own looper thread because Camera delivers callbacks to the
        // looper of the thread that opened it, and the worker thread will be blocked in await.
        new Handler(cameraThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                Camera camera = null;
                try {
                    camera = Camera.open(cameraId);
                    AppPreferences.Resolution resolution = AppPreferences.getInstance().getResolution(LoginService.this);
                    // Without a saved resolution the camera keeps its default picture size.
                    if (resolution != null) {
                        Camera.Parameters parameters = camera.getParameters();
                        parameters.setPictureSize(resolution.getWidth(), resolution.getHeight());
                        camera.setParameters(parameters);
                    }
                    // A preview needs a target and must run before takePicture; an offscreen
                    // SurfaceTexture supplies one with no view on screen.
                    camera.setPreviewTexture(new SurfaceTexture(0));
                    camera.startPreview();
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // Runs on the camera thread; the camera is released here on success or
                            // in the catch on failure, and each path counts the latch down once.
                            picPath[0] = ImageManager.getInstance().savePicture(data, LoginService.this);
                            camera.release();
                            done.countDown();
                        }
                    });
                } catch (Exception e) {
                    Log.w(LoginService.class.getSimpleName(), "takePicture: " + e.getLocalizedMessage(), e);
                    if (camera != null)
                        camera.release();
                    done.countDown();
                }
            }
        });

        try {
            // If ten seconds pass without countDown, this goes on anyway and returns whatever
            // picPath[0] holds.
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
        cameraThread.quit();
        return picPath[0];
    }

    private int findCamera() {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                return i;
        }
        // Falls back to camera 0 when none faces front, and to -1 when the count is 0.
        return count > 0 ? 0 : -1;
    }

    /**
     * The newest last known location of all providers, or null.
     */
    @SuppressWarnings("MissingPermission")
    private Location getLastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time; a fix from 5 minutes ago beats one from an hour
            // ago, whatever the provider.
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }

    /**
     * Notification 1, the one AppPreferences.dismissNotification cancels.
     */
    private void showNotification(int newPics) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.notification_title))
                .setContentText(getString(R.string.notification_text, newPics))
                .setContentIntent(BaseWidgetProvider.createOpenAppIntent(this))
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing id 1 replaces an earlier notification instead of adding another.
        manager.notify(1, builder.build());
    }
}
