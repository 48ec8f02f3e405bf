package com.eldanor.lockscreenobserver.overview;

import android.view.View;

import com.eldanor.lockscreenobserver.OverviewFragment;
import com.eldanor.lockscreenobserver.utils.PermissionHelper;

/**
 * The camera-permission button of the overview asks for the camera permission.
 */
public class OverviewPresenter implements View.OnClickListener {

    private final OverviewFragment fragment;

    public OverviewPresenter(OverviewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PermissionHelper.requestCameraPermission(fragment);
    }
}
