package com.mivorio.dev531981.app560581;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the audio cache lives and whether it can be used. The cache folder is on external
 * storage (the app's external files folder), so both flags are true only while external storage
 * is mounted; with false, downloads and deletes stop and cached entries count as unavailable.
 * The flags are read on worker threads as well as on the main thread.
 */
public final class CacheSettings {

    /**
     * Application context, set by init(). Needed only for the cache folder; the flags work
     * without it.
     */
    private static volatile Context appContext;

    private CacheSettings() {
    }

    /**
     * Called by the services that resolve cache paths before they use the cache folder.
     */
    public static void init(Context context) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * True while the storage that holds the cache folder is usable.
     */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when queued downloads may be started again. Downloads go to the cache folder, so this
     * follows the same storage condition.
     */
    public static boolean isAutoDownloadEnabled() {
        return isCacheEnabled();
    }

    /**
     * Absolute path of the cache folder, or "" before init(). The folder itself is created by
     * whoever writes into it.
     */
    public static String getCacheDirectory() {
        Context context = appContext;
        if (context == null) {
            return "";
        }
        File dir = context.getExternalFilesDir("audio_cache");
        if (dir == null) {
            // External storage is not there at the moment; the path is still well defined.
            dir = new File(context.getFilesDir(), "audio_cache");
        }
        return dir.getAbsolutePath();
    }
}
