/*
 * Shows the preference screen from R.xml.preferences and reapplies the analytics setting as soon
 * as its switch changes.
 */
package com.eldanor.lockscreenobserver;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.eldanor.lockscreenobserver.utils.AppPreferences;

/**
 * The preferences AppPreferences reads, over the default SharedPreferences. A change of the
 * analytics switch is applied at once.
 */
public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so changes are only heard while this screen is
        // in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPause() {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the analytics key triggers work here; a change of any other key is ignored by this
        // listener.
        if ("pref_googleanalytics".equals(key))
            AppPreferences.getInstance().applyAnalyticsSetting(this);
    }
}
