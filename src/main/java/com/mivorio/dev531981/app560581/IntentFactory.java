package com.mivorio.dev531981.app560581;

import android.net.Uri;

/**
 * Prepares the uris that the web archive screens hand to other apps.
 */
public final class IntentFactory {

    private IntentFactory() {
    }

    /**
     * The uri for the intent of a tel:, sms:, market: (code 5432), mailto:, geo: (5418) or
     * vnd.youtube: (5383) link. These links go to other apps unchanged, whatever the code.
     */
    public static Uri createActionUri(Uri uri, int code) {
        return uri;
    }

    /**
     * The uri for an app that opens a web link: the same link with its scheme in lower case.
     */
    public static Uri normalizeUri(Uri uri) {
        return uri.normalizeScheme();
    }
}
