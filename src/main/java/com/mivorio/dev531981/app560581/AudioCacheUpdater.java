package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache index file other than the active one: the entry KEY of
 * the map for AUDIO_CACHE_FILENAME (the registered map, else the file's contents, else a new map)
 * gets the file at PATH, is marked available and DOWNLOADED, and the file is saved. Answers SAVED
 * with KEY and PATH, or ERROR with KEY; every answer carries all extras of the request, so
 * AUTOPLAY and AUTOPLAY_INTENT come back too. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public final static String ACTION_SET_DOWNLOADED = "com.mivorio.dev531981.app560581.AudioCacheUpdater.action.SET_DOWNLOADED";
    public final static String BROADCAST_SAVED = "com.mivorio.dev531981.app560581.AudioCacheUpdater.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev531981.app560581.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev531981.app560581.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev531981.app560581.extra.PATH";

    /**
     * Own notification id, apart from AudioCacheService's and AudioCacheSaver's.
     */
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (fileName == null || fileName.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                File file = getFileStreamPath(fileName);
                if (file.exists()) {
                    InputStream in = new BufferedInputStream(new FileInputStream(file));
                    try {
                        map.load(in);
                    } finally {
                        in.close();
                    }
                }
            }
            map.setRelativeName(key, relativeName(map, path));
            map.setAvailable(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, fileName, map);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        broadcast(BROADCAST_SAVED, intent);
    }

    /**
     * The path relative to the map's folder; a path outside it keeps only its last segment.
     */
    private static String relativeName(AudioCacheMap map, String path) {
        String dir = map.getDirectory();
        if (dir.length() > 0 && path.startsWith(dir + "/")) {
            return path.substring(dir.length() + 1);
        }
        return new File(path).getName();
    }

    private void broadcast(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
