package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AudioCacheMap that AudioCacheService registered under FILENAME to the internal file
 * of that name and answers SAVED, or ERROR when there is no such map or the write fails. Started
 * with startForegroundService, so it runs in the foreground on the service's "audio_cache"
 * channel while it works.
 */
public class AudioCacheSaver extends IntentService {

    public final static String BROADCAST_SAVED = "com.mivorio.dev531981.app560581.AudioCacheSaver.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.extra.FILENAME";

    /**
     * Own notification id, apart from AudioCacheService's download notification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        if (map == null) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        try {
            writeMap(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        broadcast(BROADCAST_SAVED, fileName);
    }

    /**
     * Writes the map to a temporary internal file first and then renames it, so a failed write
     * leaves the previous file as it was.
     */
    static void writeMap(Context context, String fileName, AudioCacheMap map) throws IOException {
        // One temporary name per thread, since the saver and the updater may write the same file.
        String tempName = fileName + "." + Thread.currentThread().getId() + ".tmp";
        File temp = context.getFileStreamPath(tempName);
        OutputStream out = new BufferedOutputStream(context.openFileOutput(tempName, MODE_PRIVATE));
        try {
            map.save(out);
            out.close();
        } catch (IOException e) {
            try {
                out.close();
            } catch (IOException ignored) {
                // the write error is the one reported
            }
            temp.delete();
            throw e;
        }
        File target = context.getFileStreamPath(fileName);
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target.getAbsolutePath());
        }
    }

    private void broadcast(String action, String fileName) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
