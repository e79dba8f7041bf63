package com.mivorio.dev531981.app560581;

import android.content.Context;
import android.content.res.Resources;

/**
 * The app's display name, used in the share text when nothing is playing.
 */
public final class AppDefaults {

    private AppDefaults() {
    }

    /**
     * The string id of the app's label, or 0 when the label is not a resource.
     */
    public static int getDefaultIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * The string with the given id, else the app's label; never null.
     */
    public static String getAppName(Context context, int index) {
        if (index != 0 && index != -1) {
            try {
                return context.getString(index);
            } catch (Resources.NotFoundException e) {
                // Falls back to the label below.
            }
        }
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }
}
