/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current playlist sits in a static field: a
 * load fills it, an expand reads it and replaces it with the expanded copy, and a save writes
 * whatever it holds. Every status change is written both to a field and to shared preferences, so
 * other components can poll it through readStatus and the is* helpers without binding. A cancel
 * request is caught in onStartCommand on the main thread. It sets a flag and stops the active
 * loader or builder, which the worker then sees.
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

public class Radio160503_PlaylistManager extends IntentService {
	
	/**
	 * Serves as the shared preferences file name and, with a trailing dot, as the prefix of every
	 * action string.
	 */
	private static final String PREFS_FILE_PREFIX = "com.mivorio.dev531981.app560581.Radio160503.PlaylistManager";
	private static final String PKG = PREFS_FILE_PREFIX + ".";
	// extras use a prefix without the "Radio160503." part
	private static final String EXTRA_PKG = "com.mivorio.dev531981.app560581.PlaylistManager.";
    private static final String ACTION_BROADCAST_ERROR = PKG + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = PKG + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = PKG + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = PKG + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = PKG + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME = EXTRA_PKG + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PKG + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PKG + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PKG + "extra.STATUS";
    private static final String ACTION_LOAD = PKG + "action.LOAD";
    private static final String ACTION_EXPAND = PKG + "action.EXPAND";
    private static final String ACTION_SAVE = PKG + "action.SAVE";
    private static final String ACTION_CANCEL = PKG + "action.CANCEL";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This still fits in an int before it is widened
     * to long. It is used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    /**
     * Key under which setStatus stores the enum name that readStatus parses back.
     */
    private static final String PREF_LAST_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance within the process and can be read through
     * getLoadedPlaylist after the service stops.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; being an instance field, each new service instance starts with
     * false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

	private LocalBroadcastManager broadcastManager;

    public Radio160503_PlaylistManager() {
        super("Radio160503_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist (it requires maxAgeMillis > 0), so
     * any successfully read file counts as FRESH.
     */
    static Intent createLoadIntent(Context context, @SuppressWarnings("SameParameterValue") String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio160503_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the file loads without cancel or error and passes the age check. The
     * status is set to STALE, FRESH, NOT_FOUND or ERROR_LOADING, or left unchanged when the loader
     * reports a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load(), so the time spent reading is not counted toward
                // the file's age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: a timestamp 1,000 ms ago with a max of 86,400,000 gives FRESH. A
                    // timestamp in the future gives a negative age and counts as STALE.
                    long age = currentTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Works from any ContextWrapper, such as an activity. valueOf needs the stored text to match a
     * constant name exactly, which holds because putStatus writes status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_LAST_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Includes the trailing dot, so callers can build the full action strings declared above.
     */
    public static String getPrefix() {
        return PKG;
    }

    /**
     * Lets callers supply the playlist that a later expand or save will use, without running a
     * load first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Radio160503_PlaylistManager.loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is passed to broadcastError as null, so the error broadcast then has no
        // filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so that onDestroy and a cancel request can reach this loader.
            // onDestroy leaves it alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    // noinspection ConstantConditions
                    if (false) throw new IOException();
                    playlistLoader.save(this, filename);
                    // The early return on success means only an exception falls through to the
                    // ERROR_SAVING lines below.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds the status extra in broadcasts, while the preference feeds readStatus in
     * other components. Both must be updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_LAST_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(@SuppressWarnings("SameParameterValue") String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a receiver that calls readStatus on receiving
                // the broadcast sent next already sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is copied from the field, so callers set the failing status first.
     * Receivers tell apart failures such as NOT_FOUND or CANCELLED_EXPANDING by that extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, so a poller waiting for the playlist keeps waiting during
     * an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only outside SAVING, so a save in progress is not flagged as
        // cancelled when the service is torn down.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop playlist loader
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel(); // stop playlist builder
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the request
                // start even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is absent; createLoadIntent always passes
                // 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel is detected from the flag or from either worker object, and it
                    // takes priority over any playlist that was loaded.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending, so a receiver calling getLoadedPlaylist sees
                            // the new playlist.
                            loadedPlaylist = playlist;
                            bintent.putExtra(EXTRA_FILENAME, filename);
                            bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                        return;
                    }

                    Intent bintent = new Intent();
                    bintent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(bintent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = null, expandedPlaylist = null;

                // read playlist
                sourcePlaylist = loadedPlaylist;
                if (sourcePlaylist != null) {

                    // All four ids must be supplied. The default 0 is not a valid resource id, so
                    // getStringArray would throw.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test ("".equals(null) is false). With the
                    // flag set, savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Kept in the field so a cancel arriving while the tracks are built
                            // can call cancel() on it.
                            playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
                            if (playlistExpander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The four arrays are passed in parallel, in this fixed order:
                                // files, titles, descriptions, then track types.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during the build wins over any result, even if build() returned a
                    // playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    } else {

                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // notify playback service
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            if (expandedPlaylist != null) {
                                Intent bintent = new Intent();
                                bintent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sending, so receivers that read
                                // getLoadedPlaylist get the expanded playlist.
                                loadedPlaylist = expandedPlaylist;
                                bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(bintent);
                            }

                            // save if requested
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylist.id);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this moment; if it is null, the result
                // is ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread when the intent arrives, not after earlier intents
            // finish, so it can stop work that is already running. stopSelf() without a start id
            // stops the service even with intents still queued.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop playlist loader
                if (playlistExpander != null)
                    playlistExpander.cancel(); // stop playlist builder
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
