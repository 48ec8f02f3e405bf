/*
 * Drives the settings and about screens through Robolectric. The settings tests build
 * SettingsActivity, look up its preferences by key and change them through the preference objects.
 * They then read the result back through AppPreferences or the GoogleAnalytics opt-out flag. The
 * about test lays out the credits list and taps an entry. setUp resets process-wide statics before
 * each test, because Robolectric keeps loaded classes across tests and a left-over value would
 * leak into the next one.
 */
package com.eldanor.lockscreenobserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.eldanor.lockscreenobserver.utils.AppPreferences;
import com.eldanor.lockscreenobserver.widget.PreferenceMail;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndAboutTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestData.resetStatics();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void settingsShowEveryPreferenceAndAppPreferencesReadTheChanges() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        for (String key : new String[] {"pref_camera_delay", "pref_picture_rotation", "pref_picture_public_storage",
                "pref_wrong_pin_count", "pref_right_pin", "pref_notification_status", "pref_use_location",
                "pref_force_refresh", "pref_googleanalytics"})
            assertNotNull(key, screen.findPreference(key));
        // The mail and +1 entries must be instances of the app's own preference classes, not
        // merely present, so a layout that declares them as plain preferences fails here.
        assertTrue(screen.findPreference("pref_mail") instanceof PreferenceMail);
        assertTrue(screen.findPreference("pref_plus_one") instanceof PlusOnePreference);
        // 250 is what AppPreferences reports before the test writes anything, which is the default
        // seen on a fresh data folder.
        assertEquals(250, AppPreferences.getInstance().getCameraDelay(app));

        ((ListPreference) screen.findPreference("pref_camera_delay")).setValue("500");
        ((ListPreference) screen.findPreference("pref_wrong_pin_count")).setValue("3");
        ((CheckBoxPreference) screen.findPreference("pref_right_pin")).setChecked(false);

        // Setting values on the preference objects stores them in the shared preferences, so these
        // reads check that AppPreferences parses the stored strings: the list value "500" must
        // come back as the int 500, and "3" as 3.
        assertEquals(500, AppPreferences.getInstance().getCameraDelay(app));
        assertEquals(3, AppPreferences.getInstance().getWrongPinCount(app));
        assertEquals(false, AppPreferences.getInstance().isRightPinEnabled(app));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void analyticsSwitchSetsTheAppOptOut() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBoxPreference analytics =
                (CheckBoxPreference) settings.getPreferenceScreen().findPreference("pref_googleanalytics");

        // Unchecking the box means opting out, so the checkbox and getAppOptOut always hold
        // opposite values.
        analytics.setChecked(false);
        assertTrue(GoogleAnalytics.getInstance(app).getAppOptOut());
        analytics.setChecked(true);
        assertFalse(GoogleAnalytics.getInstance(app).getAppOptOut());
    }

    @Test
    public void aboutListsTheCreditsAndATapOpensItsUrl() {
        AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
        RecyclerView credits = about.findViewById(R.id.credits_list);
        // A RecyclerView creates its child views only in a layout pass, so it needs the measure
        // and a 480x800 layout before getChildCount reports any rows.
        credits.measure(0, 0);
        credits.layout(0, 0, 480, 800);

        assertEquals(2, credits.getChildCount());
        assertEquals("Android support libs",
                ((TextView) credits.getChildAt(0).findViewById(R.id.credits_title)).getText().toString());
        assertEquals("MPAndroidChart",
                ((TextView) credits.getChildAt(1).findViewById(R.id.credits_title)).getText().toString());

        // Tapping the second row must start a VIEW intent for that credit's URL. Robolectric
        // records the started activity instead of launching it, so the shadow can return it.
        credits.getChildAt(1).performClick();
        Intent view = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://github.com/PhilJay/MPAndroidChart", view.getDataString());
    }
}
