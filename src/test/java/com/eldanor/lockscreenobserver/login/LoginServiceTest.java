/*
 * Exercises the path from a lock-screen event to a stored LoginEvent. A password-failed broadcast
 * or a direct LoginService intent comes first, then the services the app starts. Then the tests
 * check the database row, the new-picture count, the notification and the home-screen widgets.
 * Custom Robolectric shadows replace the system parts the tests need to control: a geocoder that
 * always answers, a policy manager with a settable failure count, and a widget host that forwards
 * provider-wide updates. setUp writes a camera delay of 0, and runStartedServices plays the
 * system's part by running each queued IntentService on the test thread.
 */
package com.eldanor.lockscreenobserver.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.MainActivity;
import com.eldanor.lockscreenobserver.R;
import com.eldanor.lockscreenobserver.TestData;
import com.eldanor.lockscreenobserver.loginevent.LoginEvent;
import com.eldanor.lockscreenobserver.loginevent.LoginEventDao;
import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.eldanor.lockscreenobserver.utils.MyDevicePolicyReceiver;
import com.eldanor.lockscreenobserver.widget.WidgetProviderWithCounter;
import com.eldanor.lockscreenobserver.widget.WidgetProviderWithPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    private Application app;
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        admin = new ComponentName(app, MyDevicePolicyReceiver.class);
        // The delay is stored as a string because the setting is a ListPreference, as the settings
        // test shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_camera_delay", "0").commit();
    }

    /**
     * Registers camera 0 as front-facing. The third test skips this call, so its event is recorded
     * without a picture.
     */
    private void addFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** Runs every service the app started, as the system would. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // The loop drains the queue until it is empty, so a service started during another
        // service's handleIntent is run as well, in start order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            // handleIntent calls onHandleIntent on this thread, so all of the service's effects
            // are in place when the loop returns.
            Robolectric.buildIntentService(cls.asSubclass(android.app.IntentService.class), intent)
                    .create().handleIntent();
        }
    }

    /** Every Geocoder of the app finds this address, as a geocoding service would. */
    @Implements(Geocoder.class)
    public static class ShadowGeocoderWithAddress {
        @Implementation
        protected static boolean isPresent() {
            // Reporting a geocoder as present lets callers that check for one first go on to ask
            // it for an address.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Whatever the coordinates, one address comes back. The failed-unlock test compares
            // the stored address with this exact line.
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Marienplatz 1, München");
            return Collections.singletonList(address);
        }
    }

    /** The lock screen's count of failed attempts, which the system keeps. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowPolicyWithFailures extends ShadowDevicePolicyManager {
        /**
         * The field is static so that a test can set it before the shadow instance exists. Only
         * the failed-unlock test sets it.
         */
        static int failedAttempts;

        @Implementation
        protected int getCurrentFailedPasswordAttempts() {
            return failedAttempts;
        }
    }

    /** The launcher's widget host: an update for a provider reaches all its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Turns a provider-wide update into an update of each widget id registered for that
            // provider, through the inherited id form, so getViewFor(id) shows what the app pushed
            // by provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    @Config(shadows = {ShadowGeocoderWithAddress.class, ShadowPolicyWithFailures.class, ShadowWidgetHost.class})
    public void failedUnlockRecordsEventWithPictureLocationNotificationAndWidgets() throws Exception {
        // Makes the app's receiver an active device admin, as it would be after the user enabled
        // it.
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        addFrontCamera();
        // Granting fine location and setting a last known GPS fix gives the location step a
        // position; these coordinates are the ones asserted on the event.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.137154);
        location.setLongitude(11.576124);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int photoWidget = shadowOf(widgets).createWidget(WidgetProviderWithPhoto.class, R.layout.app_widget_with_photo);
        int counterWidget = shadowOf(widgets).createWidget(WidgetProviderWithCounter.class, R.layout.app_widget_with_counter);
        // The count is read before the event, so the asserts check an increase of exactly one
        // rather than a fixed value.
        int newPicsBefore = AppPreferences.getInstance().getNewPics(app);
        // The event's failed value must come from this policy-manager count, so 2 here has to
        // reappear as "2" on the stored row.
        ShadowPolicyWithFailures.failedAttempts = 2;

        // The broadcast is addressed to the admin receiver by component. Idling the main looper
        // delivers it, and runStartedServices then runs the services the receiver started.
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED).setComponent(admin));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();

        List<LoginEvent> events = TestData.readAll(app);
        assertEquals(1, events.size());
        LoginEvent event = events.get(0);
        // The failed count is stored as text, so it is compared as a string.
        assertEquals("2", event.getFailed());
        assertTrue(new File(event.getPicPath()).isFile());
        assertEquals(48.137154, event.getLocation().getLatitude(), 1e-6);
        assertEquals("Marienplatz 1, München", event.getAddress());
        assertEquals(newPicsBefore + 1, AppPreferences.getInstance().getNewPics(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(1));

        View photo = shadowOf(widgets).getViewFor(photoWidget);
        // The photo widget shows the failed-login text and the event's date and time joined with
        // ", ". The counter badge shows the new-picture count.
        assertEquals(app.getString(R.string.widget_login_failed),
                ((TextView) photo.findViewById(R.id.txtLoginCount)).getText().toString());
        assertEquals(event.getDateText() + ", " + event.getTime(),
                ((TextView) photo.findViewById(R.id.txtLoginDate)).getText().toString());
        TextView badge = shadowOf(widgets).getViewFor(counterWidget).findViewById(R.id.widgetCounterNumberTextView);
        assertEquals(String.valueOf(newPicsBefore + 1), badge.getText().toString());
    }

    @Test
    public void rightPinWithSettingOffRecordsNothing() throws Exception {
        // With pref_right_pin false, a successful unlock must leave no trace. onPasswordSucceeded
        // is called directly, so no admin has to be active.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_right_pin", false).commit();
        addFrontCamera();

        new MyDevicePolicyReceiver().onPasswordSucceeded(app, new Intent());
        runStartedServices();

        assertEquals(0, TestData.readAll(app).size());
        // The new-picture count stays 0 on a fresh data folder, because nothing was counted.
        assertEquals(0, AppPreferences.getInstance().getNewPics(app));
    }

    @Test
    public void wrongPinsBelowTheSetCountRecordNothingAndWithoutCameraTheEventHasNoPicture() throws Exception {
        // The wrong-pin count works as a threshold: with it set to 3, two attempts leave the
        // database empty and three store an event. Notifications are turned off, so the final
        // check of zero notifications tests that setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_wrong_pin_count", "3")
                .putBoolean("pref_notification_status", false).commit();
        Intent twoWrong = new Intent(app, LoginService.class).putExtra("EXTRA_LOGIN_ATTEMPTS", 2);
        // The service is driven directly with the attempt count in its extra, bypassing the
        // receiver and the policy manager.
        Robolectric.buildIntentService(LoginService.class, twoWrong).create().handleIntent();
        assertEquals(0, TestData.readAll(app).size());

        Intent threeWrong = new Intent(app, LoginService.class).putExtra("EXTRA_LOGIN_ATTEMPTS", 3);
        Robolectric.buildIntentService(LoginService.class, threeWrong).create().handleIntent();

        List<LoginEvent> events = TestData.readAll(app);
        assertEquals(1, events.size());
        assertEquals("3", events.get(0).getFailed());
        // No camera was registered in this test, so the event is still stored but its picture path
        // is null.
        assertEquals(null, events.get(0).getPicPath());
        assertEquals(1, AppPreferences.getInstance().getNewPics(app));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    @Config(shadows = ShadowWidgetHost.class)
    public void widgetsWithoutEventsShowThePlaceholderHideTheBadgeAndOpenTheApp() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int photoWidget = shadowOf(widgets).createWidget(WidgetProviderWithPhoto.class, R.layout.app_widget_with_photo);
        int counterWidget = shadowOf(widgets).createWidget(WidgetProviderWithCounter.class, R.layout.app_widget_with_counter);

        // The refresh calls may queue services, so those services are run before the widget views
        // are read. With an empty database, the photo widget shows its placeholders and the
        // counter hides its number.
        WidgetProviderWithPhoto.refresh(app);
        WidgetProviderWithCounter.refresh(app);
        runStartedServices();

        View photo = shadowOf(widgets).getViewFor(photoWidget);
        assertEquals(app.getString(R.string.overview_lastpic_not_available),
                ((TextView) photo.findViewById(R.id.txtLoginCount)).getText().toString());
        assertEquals(app.getString(R.string.widget_new_pic_none),
                ((TextView) photo.findViewById(R.id.txtTotal)).getText().toString());
        // INVISIBLE rather than GONE keeps the badge's space in the widget layout.
        assertEquals(View.INVISIBLE,
                shadowOf(widgets).getViewFor(counterWidget).findViewById(R.id.widgetCounterNumberTextView).getVisibility());

        // The click fires the pending intent set on the picture view, which must open
        // MainActivity.
        photo.findViewById(R.id.imageViewWidget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
