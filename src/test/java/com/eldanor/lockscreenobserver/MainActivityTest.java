/*
 * Robolectric tests of MainActivity's start-up and menu. Each test stores a launch count, builds
 * the activity and waits until it has started a service. The tests then check the toolbar and its
 * three tabs, the launch counter, clearing of new-picture state and of the notification, the
 * widget update services, the settings and about menu items, and when the ad shows.
 */
package com.eldanor.lockscreenobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.eldanor.lockscreenobserver.widget.WidgetProviderWithCounter;
import com.eldanor.lockscreenobserver.widget.WidgetProviderWithPhoto;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Statics are reset so that one test's activity state doesn't leak into the next.
        TestData.resetStatics();
    }

    private MainActivity start(int storedLaunchCount) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("pref_launch_count", storedLaunchCount).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Start-up starts the widget update services; waiting for the first one makes sure that
        // work has run before the looper is idled.
        TestData.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startShowsToolbarAndThreeTabsCountsLaunchRefreshesWidgetsAndDismissesNotification() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 and a count of three new pictures are what start-up is
        // expected to clear.
        nm.notify(1, new Notification());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pref_new_pics", 3).commit();

        MainActivity activity = start(2);

        assertEquals(app.getString(R.string.app_name), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Overview", tabs.getTabAt(0).getText());
        assertEquals("Gallery", tabs.getTabAt(1).getText());
        assertEquals("List", tabs.getTabAt(2).getText());
        // A stored count of 2 becomes 3, so each start adds exactly one.
        assertEquals(3, AppPreferences.getInstance().getLaunchCount(activity));
        // The notification is cancelled asynchronously, so the test polls until it is gone.
        TestData.waitFor(() -> shadowOf(nm).getNotification(1) == null);
        assertEquals(0, AppPreferences.getInstance().getNewPics(activity));
        Set<String> started = new HashSet<>();
        Intent service;
        // Started services are collected into a set, so only their presence is checked and not
        // their order.
        while ((service = shadowOf(app).getNextStartedService()) != null)
            started.add(service.getComponent().getClassName());
        assertTrue(started.contains(WidgetProviderWithPhoto.UpdateService.class.getName()));
        assertTrue(started.contains(WidgetProviderWithCounter.UpdateService2.class.getName()));
    }

    @Test
    public void menuOpensSettingsAndAbout() throws Exception {
        MainActivity activity = start(0);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_about_app));
        assertEquals(AboutAppActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adShowsFromTheFifthLaunchAndCloseHidesIt() throws Exception {
        MainActivity fourth = start(4);
        // With a stored count of 4 the ad container stays hidden; with 5 it shows together with
        // its close button.
        assertEquals(View.GONE, fourth.findViewById(R.id.adContainer).getVisibility());

        MainActivity fifth = start(5);
        assertEquals(View.VISIBLE, fifth.findViewById(R.id.adContainer).getVisibility());
        assertEquals(View.VISIBLE, fifth.findViewById(R.id.btnCloseAd).getVisibility());

        fifth.findViewById(R.id.btnCloseAd).performClick();
        // The close button hides both the ad and itself.
        assertEquals(View.GONE, fifth.findViewById(R.id.adContainer).getVisibility());
        assertEquals(View.GONE, fifth.findViewById(R.id.btnCloseAd).getVisibility());
    }
}
