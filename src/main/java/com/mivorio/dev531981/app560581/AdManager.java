package com.mivorio.dev531981.app560581;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad library, which is not part of this build: no ads are loaded, and the ad
 * container is left empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to restart without an ad library.
     */
    public static void resume() {
    }
}
