/*
 * Keeps a map of cached audio items keyed by source URI, starts downloads for them, and has helper
 * services save and load that map as named cache files, relaying every outcome to the app as local
 * AudioCache broadcasts. Commands arrive either as start intents handled by onStartCommand or as
 * direct calls through the binder, and replies from the downloader, saver, loader and updater
 * services come back through four local receivers registered in onCreate and removed in onDestroy.
 * A static registry hands maps to other components by cache-file name, so a map must be registered
 * before a saver is started for it. The pending save and load names keep a second request for the
 * same file from starting while one is in flight, and the pending URI set plus a transfer counter
 * decide when the download notification stops being foreground. The last-change and last-save
 * timestamps decide whether the active map still needs writing.
 */
package com.mivorio.dev531981.app560581;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call its public methods directly;
 * started clients send AudioCache actions that onStartCommand maps onto the same methods.
 */
public class AudioCacheService extends Service implements CacheStatus {

    /**
     * Static registry from cache-file name to map, shared by every instance and created on first
     * registration. It is a ConcurrentHashMap, so it allows access from other threads. startSaver
     * registers the map under the file name before it starts the saver, because the saver's intent
     * carries only that name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map every query and download works on; activateCacheFile and the merge-and-delete path
     * swap it, and onDestroy sets it to null, after which the accessors return their default
     * values.
     */
    private AudioCacheMap cacheMap;
    /**
     * Name of the cache file that the active map belongs to. It stays empty until a file is
     * selected, serves as the default name for save and load commands, and tags each download so
     * that replies can be matched to this file.
     */
    private String currentFileName = "";
    /**
     * A load deferred until the running save ends; each saver reply starts it and clears it, and
     * startLoader also clears it when it starts that same name.
     */
    private String queuedFileName = "";
    /**
     * Name of the file whose saver is running, or empty for none. It blocks a second save of the
     * same name, and only a saver reply that carries this name is acted on.
     */
    private String pendingSaveName;
    /**
     * Name of the file whose normal loader is running, or empty for none; it plays the same role
     * for loads that pendingSaveName plays for saves.
     */
    private String pendingLoadName;
    private LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock milliseconds at which the last SAVED reply matching pendingSaveName arrived.
     */
    private long lastSaveTime;
    /**
     * Wall-clock milliseconds of the last map status change or completed load. Any value above
     * lastSaveTime means there is something to save.
     */
    private long lastChangeTime;
    /**
     * URIs of downloads this service is tracking. It is null rather than an empty set when nothing
     * is pending, and every receiver resets it to null when its last entry is removed.
     */
    private Set<String> pendingUris;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of transfers that hold the foreground notification; releaseTransfer stops the
     * foreground state when it falls to zero.
     */
    private int activeTransferCount;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind and holds a reference to this service.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache folder that AudioCacheMap resolves paths against needs a Context.
        CacheSettings.init(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onwards. The id must match the one used
        // in getNotificationBuilder, and the channel is quiet: low importance, hidden on the lock
        // screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            NotificationChannel chan = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Gives the service an empty map of default capacity to work with until a cache file is
        // selected.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // With this listener attached, every status change in the map updates lastChangeTime and
        // is broadcast as STATUS_CHANGE.
        cacheMap.statusListener = internalStatusListener;

        // Create brodcast receiver for file download feedback
        if (downloaderReceiver == null) {
            // Matches the five FileDownloader replies. An intent matches only if each of its
            // categories is in the filter, and all of these broadcasts carry CATEGORY_DEFAULT, so
            // the filter must list it.
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev531981.app560581.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev531981.app560581.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev531981.app560581.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531981.app560581.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Receives the saver's SAVED, CANCELLED and ERROR replies; resetting pendingSaveName to
        // empty marks that no save is in flight.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531981.app560581.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                pendingSaveName = "";
            }
        }

        // Receives the loader's LOADED, FILE_NOT_FOUND, CANCELLED and ERROR replies, for both
        // normal and merge-and-delete loads.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        // Receives the replies from AudioCacheUpdater, which records downloads that finished for a
        // cache file other than the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev531981.app560581.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Capacity argument passed to each AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action, since the action string is compared directly.
        // START_NOT_STICKY means the system does not restart the service just to deliver a command
        // again.
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev531981.app560581.AudioCache.action.START")) {
            // Nothing to do at the moment
        } else if (action.equals("com.mivorio.dev531981.app560581.AudioCache.action.SAVE_CACHE")) {
            String sourceFile = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((sourceFile == null || sourceFile.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                sourceFile = currentFileName;
            }
            boolean changedOnly = intent.getBooleanExtra("com.mivorio.dev531981.app560581.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless the map changed after the last
            // confirmed save.
            if (changedOnly && !hasPendingChanges()) {
                // Do nothing
            } else {
                saveCache(sourceFile);
            }
        } else if (action.equals("com.mivorio.dev531981.app560581.AudioCache.action.LOAD_CACHE")) {
            String sourceFile = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
            if ((sourceFile == null || sourceFile.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                sourceFile = currentFileName;
            }
            // startLoader ignores an empty name or a name whose load is already running.
            startLoader(sourceFile);
        } else if (action.equals("com.mivorio.dev531981.app560581.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev531981.app560581.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT");
            // Arguments are passed through unchanged; download decides whether a transfer is
            // actually started.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev531981.app560581.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when clients bind
        // again after all have unbound.
        return true;

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so that no late reply can change state while the service
        // shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is cleared, because the save it starts takes the current map
        // and file name.
        saveIfChanged();
        // Detaching the listeners stops a map that is still held in the static registry from
        // calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * A null or empty key is ignored, a null map removes the entry, and registering an existing
     * key replaces its map.
     */
    public static void registerCacheMap(String key, AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for an unknown key, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap map = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(key);
            }
        }
        return map;
    }

    /**
     * Writes notfound_<key> = true to the "AudioCacheService" preferences; mergeAndDeleteFile
     * reads the flag and skips that file. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            final String notFound = "notfound_" + key;
            SharedPreferences sharedPrefs = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean(notFound, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name and a map. Example: saving "a" twice before its reply starts only one
     * saver, but saving "b" in between replaces pendingSaveName, so the later reply for "a" is
     * ignored. startForegroundService is used because from Android O a background start must use
     * it, and the started service then has to call startForeground promptly.
     */
    private void startSaver(String sourceFile, AudioCacheMap map) {
        if (sourceFile != null && sourceFile.length() > 0 && map != null) {
            if (!sourceFile.equals(pendingSaveName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(sourceFile, map);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.FILENAME", sourceFile);
                pendingSaveName = sourceFile;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Unlike startSaver, this registers nothing; the loader is told only the file name. A matching
     * queued name is cleared so the same load is not started twice.
     */
    final void startLoader(String key) {
        if (key != null && key.length() > 0) {
            if (!key.equals(pendingLoadName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.FILENAME", key);
                pendingLoadName = key;
                startService(intent);
                if (key.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * If nothing is registered under the key, an empty map becomes active, is registered, and a
     * load is requested. When the LOADED reply for the current file arrives, this runs again with
     * merge set and picks up whatever map is then registered under the key. Otherwise the
     * registered map gets this service's listeners and, when merge is set, is merged with the
     * outgoing map. currentFileName is set at the end in both branches.
     */
    private void activateCacheFile(String key, boolean merge) {
        AudioCacheMap nextMap = getCacheMap(key);
        if (nextMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCacheMap(key, cacheMap);
            startLoader(key);
        } else {
            nextMap.deleteListener = deleteListener;
            nextMap.statusListener = internalStatusListener;
            if (merge && cacheMap != null && nextMap != cacheMap) {
                nextMap.merge(cacheMap);
            }
            cacheMap = nextMap;
        }
        currentFileName = key;
    }

    private void saveIfChanged() {
        // Saves under the current name only when something changed after the last confirmed save;
        // startSaver then drops an empty name.
        if (hasPendingChanges()) {
            long currentTime = System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    private boolean hasPendingChanges() {
        // Example: a change at 1000 ms and a save confirmed at 900 ms give true; a SAVED reply at
        // 1200 ms makes it false until the next change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * The ALREADY_IN_CACHE, DOWNLOADED and DELETED broadcasts all carry the source URI as FROM_URI
     * and the local file path as TO_PATH.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error: FILE is empty and there is no ERROR_MESSAGE, unlike broadcastErrorMessage,
     * which carries both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. download and the progress handler set the content text on this
        // shared builder, so a value stays until something overwrites it.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(Notification notification) {
        // Counted once per call. DOWNLOADED, CANCELLED and ERROR replies for a counted key each
        // take one back, as does a download call that starts no transfer.
        activeTransferCount++;
        // Uses the same id as the progress updates, so notify() replaces this foreground
        // notification instead of adding another one.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void releaseTransfer() {
        // Clamped at zero so that extra releases cannot drive the count negative. Example: two
        // downloads raise it to 2; the first finish leaves 1 with the notification shown, and the
        // second reaches 0, which triggers saveIfChanged and removes the notification.
        activeTransferCount--;
        if (activeTransferCount <= 0) {
            activeTransferCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * A reply counts as foreground when it is tagged with the current cache file. Replies for
     * other files are applied to the active map only if it holds that URI. cacheMap is not null
     * while this receiver is registered, because onDestroy unregisters it before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean fgDownload = false;
            String fileName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                fgDownload = true;
            }
            if ("com.mivorio.dev531981.app560581.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fgDownload || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.TO_PATH");
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URI as tracked, so that the later DOWNLOADED, CANCELLED or
                        // ERROR reply for it releases a transfer.
                        addPendingUri(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.mivorio.dev531981.app560581.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev531981.app560581.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fgDownload || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.TO_PATH");
                        // Availability is set before the DOWNLOADED state, so that listeners
                        // notified of the state change already see the file as available.
                        cacheMap.setAvailable(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // A PendingIntent that has already been cancelled throws
                            // CanceledException, which is swallowed, so playback simply does not
                            // start.
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Must be computed before the URI is removed below, because isPendingUri
                        // would return false once it is gone.
                        boolean broadcastFound = fgDownload || isPendingUri(key);
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (broadcastFound) {
                            releaseTransfer();
                        }
                    }
                    // Runs whenever the reply belongs to another cache file, even if the block
                    // above also handled it. The original extras plus file name, key and path go
                    // to AudioCacheUpdater so that file's record can be updated, and its reply
                    // returns through updaterReceiver. All three values must be non-empty.
                    if (!fgDownload) {
                        final String path = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev531981.app560581.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Use the intent extras
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev531981.app560581.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev531981.app560581.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fgDownload || cacheMap.hasItem(key)) {
                        // Missing byte counts default to 0; both values are narrowed to int for
                        // the progress bar.
                        long completed = intent.getLongExtra("com.mivorio.dev531981.app560581.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.mivorio.dev531981.app560581.extra.TOTAL_BYTES", 0L);
                        final String path = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.TO_PATH");
                        String contextText = "";
                        if (path != null) {
                            contextText = path;
                            // Shows only the file name. Example: "/data/cache/a1.mp3" has its last
                            // '/' at 11, so the text becomes "a1.mp3". A backslash is tried only
                            // if there is no '/', and with no separator the whole path is shown.
                            int index = contextText.lastIndexOf('/');
                            if (index < 0) {
                                index = contextText.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                index += 1;
                                contextText = contextText.substring(index);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(contextText)
                                .setProgress((int) total, (int) completed, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fgDownload || cacheMap.hasItem(key)) {
                        // The state change applies to every matching key, but only tracked URIs
                        // are removed and release a transfer.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                        boolean broadcastFound = fgDownload || isPendingUri(key);
                        if (broadcastFound) {
                            if (pendingUris != null) {
                                pendingUris.remove(key);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            releaseTransfer();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (fgDownload || cacheMap.hasItem(key)) {
                        // A non-empty ERROR_MESSAGE is forwarded with the URI as FILE; otherwise
                        // the generic error with an empty FILE is sent.
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE", message);
                            errorIntent.putExtra("com.mivorio.dev531981.app560581.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean broadcastFound = fgDownload || isPendingUri(key);
                        if (broadcastFound) {
                            if (pendingUris != null) {
                                pendingUris.remove(key);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            releaseTransfer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a reply whose name equals pendingSaveName is acted on; replies from saves that were
     * replaced are dropped. Whichever way the save ends, the running save is cleared and any
     * queued load starts then.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    // The time the reply arrives is recorded, so hasPendingChanges turns false
                    // until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent nextIntent = new Intent();
                    nextIntent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.SAVED");
                    nextIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    nextIntent.putExtra("com.mivorio.dev531981.app560581.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(nextIntent);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles both normal loads and merge-and-delete loads, which mergeAndDeleteFile starts with
     * MERGE_AND_DELETE set and which never touch pendingLoadName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev531981.app560581.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge-and-delete: the map registered under the loaded name is merged
                        // with the active one and becomes the active map under the current name.
                        // The old file is then deleted, flagged as not found and dropped from the
                        // registry, and the change time is bumped so the next save writes the
                        // merged result. Nothing happens if no map is registered under that name.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap nextMap = getCacheMap(fileName);
                            if (nextMap != null) {
                                nextMap.deleteListener = deleteListener;
                                nextMap.statusListener = internalStatusListener;
                                if (nextMap == cacheMap || cacheMap == null) {
                                    // Nothing to do
                                } else {
                                    nextMap.merge(cacheMap);
                                }
                                cacheMap = nextMap;
                                registerCacheMap(currentFileName, cacheMap);

                                // Delete the file
                                File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean result) {
                                            // do nothing
                                        }
                                    });
                                    deleteTask.execute(path);
                                }
                                // Flagged so that mergeAndDeleteFile will not request this file
                                // again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A normal load is applied only while its file is still the current one;
                        // replies for a file that has since been switched away from are dropped.
                        if (fileName.equals(currentFileName)) {
                            activateCacheFile(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            // Bumping the change time means the next saveIfChanged writes the
                            // merged map back under this name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            pendingLoadName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            } else if ("com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev531981.app560581.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is only flagged, so it is skipped next time. A
                // missing file during a normal load is reported as an error only if it is the load
                // in flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev531981.app560581.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Errors while merging are ignored
                } else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloads that were recorded in another cache file. The URI arrives as KEY and the
     * path as PATH, not FROM_URI and TO_PATH. DOWNLOADED is broadcast either way, but only a
     * tracked URI is removed and releases a transfer.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    boolean broadcastFound = isPendingUri(key);
                    if (broadcastFound) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        releaseTransfer();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies broadcast nothing; they only give back the transfer of
                // a tracked URI.
                String key = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean broadcastFound = isPendingUri(key);
                    if (broadcastFound) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        releaseTransfer();
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean broadcastFound = isPendingUri(key);
                    if (broadcastFound) {
                        if (pendingUris != null) {
                            pendingUris.remove(key);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        releaseTransfer();
                    }
                }
            }
        }
    }

    // Properties
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        // Called by the map with the outcome of deleting an item's file: success becomes DELETED,
        // and failure becomes ERROR with a message that names the path.
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Each status change reported by the active map marks the cache as unsaved and is broadcast.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(state, file);
        }
    };
    /**
     * Called directly for each status change after the broadcast, when set.
     */
    private StatusListener externalStatusListener;

    /**
     * The state travels as its enum name, so receivers can rebuild it with valueOf.
     */
    private void broadcastStatus(CacheItem.CacheState state, String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev531981.app560581.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);

        // The field is read once into a local variable, so the null check and the call use the
        // same value.
        StatusListener listener = externalStatusListener;
        if (listener != null) {
            listener.onStatusChanged(fileName, state);
        }
    }

    /**
     * Like the other query methods, this returns a neutral value ("", false or CacheItem.empty())
     * when there is no active map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * The item setters do nothing when there is no active map.
     */
    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.updateItem(key, progress, status);
        }
    }

    public final void setItemAvailable(String key, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(key, available);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * fileName must be non-null. Re-selecting the current file does nothing. If a file was already
     * selected, its map is registered and saved under the old name, and the new file is activated
     * without merging. On the first selection the startup map is merged into the selected file's
     * map. Example: "" to "list1" merges; "list1" to "list2" saves "list1" first.
     */
    public final void selectCacheFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // No action required
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                } else {
                    activateCacheFile(fileName, true);
                    return;
                }
            }
            activateCacheFile(fileName, false);
        }
    }

    /**
     * fileName must be non-null. Files flagged as not found and the current file are skipped.
     * Otherwise the loader starts in merge mode, and its LOADED reply folds the file into the
     * active map.
     */
    public final void mergeAndDeleteFile(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            if (fileName.length() > 0) {
                final String notFound = "notfound_" + fileName;
                SharedPreferences sharedPrefs = getSharedPreferences("AudioCacheService", 0);
                if (sharedPrefs != null) {
                    notfound = sharedPrefs.getBoolean(notFound, false);
                }
            }

            if (notfound || fileName.equals(currentFileName)) {
                // Do nothing
            } else {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }

        }
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        }
        return false;
    }

    public final String getRelativeName(String key) {
        if (cacheMap != null) {
            return cacheMap.getRelativeName(key);
        }
        return "";
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Safe for null arguments and for an empty (null) set.
     */
    final boolean isPendingUri(String fromUri) {
        return (pendingUris != null && fromUri != null && pendingUris.contains(fromUri));
    }

    /**
     * Created on first use and set back to null by the receivers when they remove its last entry.
     */
    private void addPendingUri(String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(fromUri);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already tracked URI returns true without taking another transfer.
        if (isPendingUri(fromUri)) {
            return true;
        }

        // The shared builder may still show the last progress file name, so the text is reset
        // before going foreground.
        Notification notification = getNotificationBuilder()
                .setContentText("")  // blank
                .build();

        // The transfer is taken before any checks. Every later path either releases it or tracks
        // the URI, whose reply then releases it.
        startForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry skips the download only if its file still exists; if the file is
            // missing, it is downloaded again under a new name. overwrite skips this check.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    releaseTransfer();
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                final String dir = cacheMap.getDirectory();
                // mkdirs creates the directory and any missing parents; a directory that already
                // exists is fine.
                new File(dir).mkdirs();

                // The new relative name is stored before the intent is built, so getFilePath below
                // returns the download target.
                String relativePath = cacheMap.newRelativeName(fromUri);
                cacheMap.setRelativeName(fromUri, relativePath);

                // Initiate a download
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", autoplay);
                // The current-file tag is what makes the reply count as foreground in
                // FileDownloaderReceiver.
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.OVERWRITE", false);
                ArrayList<String> notmime = new ArrayList<>();
                notmime.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev531981.app560581.extra.UNACCEPTABLE_MIME_TYPES", notmime);

                startService(downloadIntent);
                // Example: downloadFile("u") for an uncached "u" raises the count 0 to 1, sets
                // QUEUED, starts FileDownloader and tracks "u". A DOWNLOADED reply tagged with the
                // current file then broadcasts DOWNLOADED and drops the count back to 0.
                addPendingUri(fromUri);

                return true;
            }
        }

        // Reached when there is no map, the URI is empty, or caching is disabled; the transfer
        // taken above is returned.
        releaseTransfer();
        return false;
    }

    /**
     * Shorthand for a plain download: no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The state change and the release of the
     * transfer happen when the downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                    status == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev531981.app560581.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev531981.app560581.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCachedFile(final String fromUri) {
        // Returns false when there is no map, the URI is empty, caching is disabled, or the URI is
        // not cached. Otherwise it returns true, even though the file deletion finishes later and
        // reports through a broadcast.
        boolean validAudioCache = (cacheMap != null && fromUri != null && fromUri.length() > 0 &&
                CacheSettings.isCacheEnabled() && cacheMap.isCached(fromUri));

        if (!validAudioCache) {
            return false;
        }
        final String path = cacheMap.getFilePath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // An existing file is deleted asynchronously and the outcome is broadcast as
                // DELETED or ERROR; a file that is already gone only has its entry reset, with no
                // broadcast.
                final AudioCacheMap map = cacheMap;
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean result) {
                        // The map is captured when the delete starts, so this updates the map the
                        // entry was taken from.
                        if (result) {
                            map.setAvailable(fromUri, false);
                            map.setState(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleteTask.execute(path);
            } else {
                // Not available so just update the values
                cacheMap.setAvailable(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

}
