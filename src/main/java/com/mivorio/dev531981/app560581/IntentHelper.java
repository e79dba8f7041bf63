package com.mivorio.dev531981.app560581;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts the intents for links in the web archive screens.
 */
public final class IntentHelper {

    /**
     * The page of a web archive screen to open, starting with "/"; read by the Htmlarchive screens.
     */
    public static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev531981.app560581.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /**
     * Opens an app link, mivorio://SCREEN or mivorio://SCREEN/PAGE. SCREEN is the class name of one
     * of the app's activities (case does not matter); PAGE is passed to it as the navigation page,
     * so mivorio://Htmlarchive_1614966211_78bcf0d0a4/index.html opens that archive at index.html.
     * Returns false when no such screen exists or it cannot be started.
     */
    public static boolean openAppLink(Context context, Uri uri) {
        String target = uri.getSchemeSpecificPart();
        if (target == null) {
            return false;
        }
        while (target.startsWith("/")) {
            target = target.substring(1);
        }
        String page = null;
        int slash = target.indexOf('/');
        if (slash >= 0) {
            page = target.substring(slash);
            target = target.substring(0, slash);
        }
        int query = target.indexOf('?');
        if (query >= 0) {
            target = target.substring(0, query);
        }
        String className = findActivity(context, target);
        if (className == null) {
            return false;
        }
        Intent intent = new Intent();
        intent.setClassName(context, className);
        if (page != null && page.length() > 1) {
            intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The full class name of the app's activity whose simple name is name, else null.
     */
    private static String findActivity(Context context, String name) {
        if (name.length() == 0) {
            return null;
        }
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        if (info.activities == null) {
            return null;
        }
        for (ActivityInfo activity : info.activities) {
            String simpleName = activity.name.substring(activity.name.lastIndexOf('.') + 1);
            if (simpleName.equalsIgnoreCase(name)) {
                return activity.name;
            }
        }
        return null;
    }

    /**
     * Views a URL in another app; throws ActivityNotFoundException when none takes it.
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A message to the number of an sms: or smsto: link. A body given as ?body=TEXT is put in the
     * message, e.g. sms:555-0100?body=Hi.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        String part = uri.getEncodedSchemeSpecificPart();
        if (part == null) {
            part = "";
        }
        String body = null;
        int query = part.indexOf('?');
        if (query >= 0) {
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("body=")) {
                    body = Uri.decode(param.substring("body=".length()));
                }
            }
            part = part.substring(0, query);
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(part), null));
        if (body != null) {
            intent.putExtra("sms_body", body);
        }
        return intent;
    }
}
