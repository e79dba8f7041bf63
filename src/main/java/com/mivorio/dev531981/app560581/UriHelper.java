package com.mivorio.dev531981.app560581;

import android.net.Uri;

/**
 * Reads the links the web archive screens meet.
 */
public final class UriHelper {

    /**
     * Scheme of the app's own links, e.g. mivorio://Radio160478 (see IntentHelper.openAppLink).
     */
    public static final String APP_SCHEME = "mivorio";

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriHelper() {
    }

    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /**
     * The link as a user reads it, with escapes decoded.
     */
    public static String getDisplayString(Uri uri) {
        return uri == null ? "" : Uri.decode(uri.toString());
    }

    /**
     * The dial uri for a tel: link: "tel:" with the bare number, e.g. tel://555-0100 gives
     * tel:555-0100.
     */
    public static Uri getTelNumber(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number == null) {
            number = "";
        }
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * True for uris that no other app can open (pages of the archive and other local content),
     * so the WebView loads them itself.
     */
    public static boolean isUnsupportedUri(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme) || "about".equals(scheme)
                || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /**
     * Shortens a local uri to its path, e.g. file:///android_asset/a/b.html gives a/b.html.
     */
    public static String toDisplayString(String text) {
        if (text == null) {
            return "";
        }
        if (text.startsWith(ASSET_PREFIX)) {
            return text.substring(ASSET_PREFIX.length());
        }
        if (text.startsWith("file://")) {
            return text.substring("file://".length());
        }
        return text;
    }
}
