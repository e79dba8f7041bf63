/*
 * Each request runs on the IntentService worker thread, one after another. It checks the name,
 * then that the file exists, then reads it into a new map, which it registers before answering.
 * MERGE_AND_DELETE is only carried back, so what happens to the map is decided by the receiver.
 */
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
 * Reads a cache index file from internal storage into a fresh AudioCacheMap, registers it with
 * AudioCacheService under the file name and answers LOADED, FILE_NOT_FOUND or ERROR. Each answer
 * carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * All three answers go through LocalBroadcastManager, so only receivers registered with it in
     * this process get them.
     */
    public final static String BROADCAST_LOADED = "com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.LOADED";
    public final static String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public final static String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.ERROR";

    /**
     * Same key string as AudioCacheSaver's EXTRA_FILENAME.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev531981.app560581.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no request there is nothing to answer, so no broadcast is sent.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name answers ERROR, not FILE_NOT_FOUND, with that null or empty name
        // as FILENAME.
        if (fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }

        // The name resolves in the app's private files folder, where AudioCacheSaver.writeMap
        // writes it.
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
            return;
        }

        // With no delete listener, files that trim() deletes while loading more than the default
        // size of entries go unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            map.load(in);
        } catch (IOException e) {
            e.printStackTrace();
            // After a read error the partly filled map is dropped and never registered.
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        } finally {
            if (in != null) {
                try {
                    // A failed close after a good read still ends in LOADED.
                    in.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }

        // Registered before LOADED is sent: the service's receiver looks the map up by name.
        AudioCacheService.registerCacheMap(fileName, map);
        broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
