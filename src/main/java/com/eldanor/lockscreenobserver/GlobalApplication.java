package com.eldanor.lockscreenobserver;

import android.app.Application;

import com.eldanor.lockscreenobserver.utils.AppPreferences;

/**
 * Applies the analytics setting at start and keeps the main screen that registered itself last.
 */
public class GlobalApplication extends Application {

    private MainActivity mainActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.getInstance().applyAnalyticsSetting(this);
    }

    public void registerMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
