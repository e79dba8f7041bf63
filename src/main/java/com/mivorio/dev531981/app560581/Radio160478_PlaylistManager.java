/*
 * Runs playlist LOAD, EXPAND and SAVE requests as an IntentService, so onHandleIntent handles
 * queued intents one at a time on a worker thread. Every step goes through setStatus, which keeps
 * a PlaylistStatus in a field and commits it to shared preferences under "STATUS", where the
 * static loadStatus helpers read it. Results go out as local broadcasts: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE read, so both depend on an earlier
 * LOAD, EXPAND or setCurrentPlaylist. CANCEL is acted on in onStartCommand, outside the queue.
 */
package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio160478_PlaylistManager extends IntentService {
    /**
     * Action strings share the prefix returned by getExtraPrefix, while extra keys use a prefix
     * without the Radio160478 segment. LOAD, CANCEL, every broadcast and several extras are
     * written inline below, so they must be kept equal to these by hand.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.action.SAVE";
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This is 24 hours in milliseconds (24 × 60 × 60 × 1000). It is used as the max age only when
     * a LOAD intent lacks the MAX_AGE_MILLISECS extra; createLoadIntent always passes 0, which
     * turns the age check off.
     */
    private static final long DEFAULT_EXPIRE_TIMEOUT = 86400000;
    /**
     * It is static, so it outlives a single service instance. LOAD and EXPAND replace it before
     * broadcasting, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * These are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy set or cancel them on the main thread. playlistLoader is reused
     * for saving as well as loading.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN. setStatus is its only writer and mirrors each value into shared
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * A max age of 0 makes loadPlaylist skip the staleness check, so any readable file counts as
     * FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.action.LOAD", null, context, Radio160478_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. A cancel sets no
     * status, so it stays LOADING; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                Playlist playlist;
                // The clock is read before load, so time spent loading doesn't add to the measured
                // age.
                long timeNow = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.isFailed()) {
                    if (this.playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    playlist = null;
                } else {
                    // Worked example with maxAgeMillis 86400000: a timestamp one hour old gives
                    // 3600000 and is accepted, while 25 hours old gives 90000000 and is STALE. A
                    // timestamp ahead of the clock gives a negative age and is also STALE. A
                    // maxAgeMillis of 0 or below accepts every age.
                    long loadedAge = timeNow - this.playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || !(loadedAge < 0 || loadedAge > maxAgeMillis)) {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about FRESH results; the STALE branch returns
                        // without notifying it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Reads the persisted status, so it works without a running service and reflects the last
     * value committed by setStatus. A stored string that isn't a PlaylistStatus name makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager", MODE_PRIVATE);
        if (preferences == null || !preferences.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getExtraPrefix() {
        return "com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an ERROR
     * broadcast, without touching any file. Otherwise playlistLoader is replaced by one wrapping
     * the playlist, and the SAVING status keeps onDestroy from cancelling it mid-save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader != null) {
            try {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field is set here, and broadcastError reads that field, so each failure path must call
     * setStatus before broadcastError.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new value is visible to loadStatus as soon as
     * setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * LOAD failures pass the filename and EXPAND failures pass the playlist id. Each extra is
     * added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers check the persisted status, not the field, so they reflect whichever instance
     * wrote last.
     */
    static boolean isExpanding(ContextWrapper context) {
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio160478_PlaylistManager() {
        super("Radio160478_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, so it can stop the loader or
        // builder that onHandleIntent is running right now. The CANCEL intent is still passed to
        // super and queued, and onHandleIntent then ignores it.
        if (intent != null && "com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when the status isn't SAVING and the loader is pending or
        // running, so a save in progress is left to finish. The builder is cancelled whenever it
        // is pending or running.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistLoader == null || (!this.playlistLoader.isPending() && !this.playlistLoader.isRunning()))) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.playlistExpander == null || (!this.playlistExpander.isPending() && !this.playlistExpander.isRunning()))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String filename;
            if ("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_EXPIRE_TIMEOUT);
                // A null or empty filename ends the request with ERROR_LOADING and an ERROR
                // broadcast before any file is opened.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a cancelled load is reported as
                // CANCELLED_LOADING even though loadPlaylist left the status at LOADING.
                if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is set before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = currentPlaylist;
                // With no current playlist there is nothing to expand, and the final ERROR
                // broadcast carries neither a filename nor an id.
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // A missing resource-id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is honoured only when the filename isn't empty. A null
                    // filename still reads the flag, because "".equals(null) is false, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    // The cancelled flag is checked before any resources are read, so a CANCEL
                    // that arrived earlier skips the build.
                    if (this.cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else {
                        playlist = null;
                        if (basePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The new builder keeps the base id and folder. The lines below copy
                                // the rest of the base metadata.
                                this.playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
                                if (this.playlistExpander != null) {
                                    String[] files = res.getStringArray(filesArrayResId);
                                    String[] titles = res.getStringArray(titlesArrayResId);
                                    String[] playlistDescriptions = res.getStringArray(descriptionsArrayResId);
                                    String[] trackTypes = res.getStringArray(typesArrayResId);
                                    this.playlistExpander.description = basePlaylist.description;
                                    this.playlistExpander.imageUrl = basePlaylist.imageUrl;
                                    this.playlistExpander.author = basePlaylist.author;
                                    playlist = this.playlistExpander.addTracks(files, titles, playlistDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled builder takes precedence over a null result, giving
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the base playlist here, while currentPlaylist and the
                    // broadcast use the newly built one.
                    AudioService.onPlaylistExpanded(basePlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    expandedIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    // Saving runs after the EXPANDED broadcast within the same intent, so the
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if ("com.mivorio.dev531981.app560581.Radio160478.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
