/*
 * Wraps DevicePolicyManager for one admin component built from MyDevicePolicyReceiver: it checks
 * and removes that admin, opens the system's add-admin screen from a fragment and records the
 * outcome when that screen returns. onAdminResult acts only on REQUEST_CODE_ADMIN, the code the
 * request starts with.
 */
package com.eldanor.lockscreenobserver.utils;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.eldanor.lockscreenobserver.R;

/**
 * Device admin for MyDevicePolicyReceiver, which the system needs to report the logins.
 */
public class AdminManager {

    /**
     * The request code OverviewFragment.onActivityResult checks.
     */
    public static final int REQUEST_CODE_ADMIN = 1;

    private final Activity activity;
    private final DevicePolicyManager policyManager;
    private final ComponentName adminComponent;

    public AdminManager(Activity activity) {
        this.activity = activity;
        policyManager = (DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The same component is used for the check, the removal and the request, so all three
        // refer to one admin.
        adminComponent = new ComponentName(activity, MyDevicePolicyReceiver.class);
    }

    public boolean isAdminActive() {
        return policyManager.isAdminActive(adminComponent);
    }

    public void removeAdmin() {
        policyManager.removeActiveAdmin(adminComponent);
    }

    /**
     * Opens the system's screen that asks to make this app a device admin.
     */
    public void requestAdminFromFragment(Fragment fragment) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                activity.getString(R.string.device_admin_description));
        // Started from the fragment, so the result goes to that fragment's onActivityResult.
        fragment.startActivityForResult(intent, REQUEST_CODE_ADMIN);
    }

    public void onAdminResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_CODE_ADMIN)
            ImageManager.getInstance().trackEvent(activity, "device admin",
                    resultCode == Activity.RESULT_OK ? "enabled" : "not enabled");
    }
}
