package com.google.android.gms.ads.mediation;

import com.google.android.gms.internal.IVideoController;

/**
 * This is to provide the video controller
 */
public interface VideoControllerProvider {
    /**
     * This single accessor declares no null contract.
     */
    IVideoController getVideoController();
}
