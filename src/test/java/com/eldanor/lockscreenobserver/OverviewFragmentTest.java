/*
 * Robolectric tests of the overview tab. Each test prepares settings and events, starts
 * MainActivity and takes the OverviewFragment's root view. It then waits for the chart and totals
 * to load before checking the statistics, the last-event card, the per-day chart, the device-admin
 * switch, the camera permission prompt, the card that selects a tab and the rating prompt. Prompts
 * that appear after a delay are awaited by advancing the main looper one second at a time.
 */
package com.eldanor.lockscreenobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.utils.MyDevicePolicyReceiver;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.DateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OverviewFragmentTest {

    /**
     * One day in milliseconds, used to place events and the last visit relative to now.
     */
    private static final long DAY = DateUtils.DAY_IN_MILLIS;
    private Application app;
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestData.resetStatics();
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment is taken from the fragment manager instead of by id, and its view becomes
        // the root for all lookups.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof OverviewFragment)
                root = f.getView();
        // Chart data and totals load asynchronously, so the test waits until both are filled.
        TestData.waitFor(() -> chart().getData() != null
                && !text(R.id.overviewStatistikTotal).isEmpty());
    }

    private String text(int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private LineChart chart() {
        return root.findViewById(R.id.chart);
    }

    @Test
    public void showsTotalsLastEventSinceDatesAndChart() throws Exception {
        long now = System.currentTimeMillis();
        // The last visit is one second before the event two days ago, so that event and the two
        // later ones count as new: 3.
        long lastVisit = now - 2 * DAY - 1000;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("pref_last_visit", lastVisit).commit();
        TestData.addEvent(app, 1, now - 20 * DAY, null);
        TestData.addEvent(app, 2, now - 2 * DAY, null);
        TestData.addEvent(app, 3, now - 2 * DAY + 1, "Marienplatz 1");
        long last = now - 1000;
        // The newest event supplies the date, address and attempt count of the last-event card.
        TestData.addEvent(app, 4, last, "Odeonsplatz 2");

        start();

        assertEquals("4", text(R.id.overviewStatistikTotal));
        assertEquals("3", text(R.id.overviewStatistikNew));
        assertEquals(DateUtils.formatDateTime(app, last, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE), text(R.id.overviewLastPicDate));
        assertEquals("Odeonsplatz 2", text(R.id.overviewLastPicAddress));
        // The attempts text uses the failed count of the newest event, 4.
        assertEquals("Wrong PIN attempts: 4", text(R.id.overviewLastPicAttempt));
        assertEquals(View.VISIBLE, root.findViewById(R.id.overview_pics_new).getVisibility());
        // The "total since" date is the day of the oldest event, 20 days ago, in medium date
        // format.
        assertEquals(app.getString(R.string.overview_statistik_total_since) + " "
                + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(now - 20 * DAY)),
                text(R.id.overviewStatistikTotalSince));
        // The "new since" text shows the last visit as a short date and time.
        assertEquals(app.getString(R.string.overview_statistik_new_since) + " "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastVisit)),
                text(R.id.overviewStatistikSince));

        // a week: one point a day, today last
        LineDataSet week = chart().getData().getDataSetByIndex(0);
        assertEquals(7, week.getEntryCount());
        // Each point counts events, not attempts. Today (index 6) has one event, two days ago
        // (index 4) has two, with 2 and 3 attempts, and yesterday (index 5) has none.
        assertEquals(1f, week.getEntryForIndex(6).getY(), 0f);
        assertEquals(2f, week.getEntryForIndex(4).getY(), 0f);
        assertEquals(0f, week.getEntryForIndex(5).getY(), 0f);

        // lifetime: from the first event's day on
        final LineDataSet[] total = new LineDataSet[1];
        ((Spinner) root.findViewById(R.id.chart_duration)).setSelection(3);
        // From the first event, 20 days ago, through today inclusive makes 21 daily points; the
        // array lets the lambda hand the data set out.
        TestData.waitFor(() -> (total[0] = chart().getData().getDataSetByIndex(0)).getEntryCount() == 21);
        // The first lifetime point is the oldest day, with its one event.
        assertEquals(1f, total[0].getEntryForIndex(0).getY(), 0f);
    }

    @Test
    public void noEventHidesLastEventAndSinceDates() throws Exception {
        start();

        assertEquals("0", text(R.id.overviewStatistikTotal));
        assertEquals(app.getString(R.string.overview_lastpic_not_available), text(R.id.overviewLastPicAttempt));
        // Without events, the last-event date and the since texts are hidden (GONE), but the chart
        // still shows a week of 7 points.
        assertEquals(View.GONE, root.findViewById(R.id.overviewLastPicDate).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.overviewStatistikTotalSince).getVisibility());
        assertEquals(7, chart().getData().getDataSetByIndex(0).getEntryCount());
    }

    @Test
    public void switchAsksForDeviceAdminAndRemovesIt() throws Exception {
        start();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, MyDevicePolicyReceiver.class);

        // With no active admin, the switch asks for device-admin rights for
        // MyDevicePolicyReceiver.
        root.findViewById(R.id.switch_on_off).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Masking with 0xffff removes the fragment index that the support library adds to the
        // upper bits of a fragment's request code, leaving the fragment's own code, 1.
        assertEquals(1, request.requestCode & 0xffff);

        // Once the admin is active, the second click removes it and unchecks the switch.
        shadowOf(dpm).setActiveAdmin(admin);
        root.findViewById(R.id.switch_on_off).performClick();
        assertFalse(dpm.isAdminActive(admin));
        assertFalse(((android.widget.CompoundButton) root.findViewById(R.id.switch_on_off)).isChecked());
    }

    @Test
    public void withAdminButNoCameraPermissionThePromptAsksForTheCamera() throws Exception {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Admin rights are given before start, and no camera permission is granted, so the
        // overview should ask for the camera.
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, MyDevicePolicyReceiver.class));
        start();
        View prompt = root.findViewById(R.id.layoutPermission);
        TestData.waitFor(() -> {
            // The prompt appears only after a delay, so each poll advances the main looper by one
            // second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return prompt.getVisibility() == View.VISIBLE;
        });

        root.findViewById(R.id.button_request_cam_permission).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // Masked like the admin request above, leaving the fragment's permission request code,
        // 100.
        assertEquals(100, request.requestCode & 0xffff);
    }

    @Test
    public void totalCardSelectsListTab() throws Exception {
        start();

        root.findViewById(R.id.cardTotal).performClick();

        // The total card selects tab 2, the list.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    @Test
    public void ratingPromptShowsOnceItsConditionsHoldAndStoresTheAnswer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("pref_launch_count", 9)
                .putLong("rate_app_version_install_date", System.currentTimeMillis() - 6 * DAY).commit();
        start();
        View rating = root.findViewById(R.id.main_rating);
        TestData.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return rating.getVisibility() == View.VISIBLE;
        });
        assertEquals(app.getString(R.string.rate_initial_title), text(R.id.rate_title));

        root.findViewById(R.id.button_yes).performClick();
        // The first "yes" moves the prompt from the initial question to the store question.
        assertEquals(app.getString(R.string.rate_store_title), text(R.id.rate_title));
        root.findViewById(R.id.button_yes).performClick();

        assertEquals(View.GONE, rating.getVisibility());
        // The second "yes" hides the prompt, stores decision "2" and opens the store page.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("rate_app_user_decision", null));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.about_play_store_url), store.getDataString());
    }
}
