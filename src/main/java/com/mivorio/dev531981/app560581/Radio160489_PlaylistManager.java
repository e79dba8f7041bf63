/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on a
 * worker thread, while cancel requests are acted on in onStartCommand on the main thread. Each
 * step records progress through setStatus, which keeps the status in a field and in shared
 * preferences, so the static readStatus helpers can report it from outside the service. Results go
 * out as local broadcasts; a loaded or expanded playlist becomes the static current playlist,
 * which the expand and save actions read. The loader and expander fields let cancel and onDestroy
 * reach work the worker thread started.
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

/**
 * The PlaylistManager provides services for loading, expanding and saving {@link Playlist}s.<br/>
 * The PlaylistManager's {link IntentService#onHandleIntent(android.content.Intent)} method,
 * should be called <strong>only</strong> by implementing the
 * {@link #buildLoadIntent(Context, String)} method and successively calling
 * {@link Context#startService(android.content.Intent)} with the {@link Intent}
 * returned by that method.
 */
public class Radio160489_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts all start with getActionPrefix(), which returns a literal, so these
     * static initializers don't depend on any other static field being set first.
     */
    private static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Extra keys are full literals, so senders and receivers of these intents and broadcasts must
     * use these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * The status is stored under KEY_STATUS in this private preferences file; saveStatus writes it
     * and readStatus reads it back.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev531981.app560581.Radio160489.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance: a load or expand sets it, and the expand
     * and save actions read it. Null until setCurrentPlaylist is first called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate; every broadcast helper uses it, so they rely on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are written by the worker thread running onHandleIntent and read or changed by
     * onStartCommand and onDestroy on the main thread, hence volatile. cancelled is set only by a
     * cancel intent and is never cleared for this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio160489_PlaylistManager() {
        super("Radio160489_PlaylistManager");
    }

    /**
     * Gets the {@link Intent} that may be used in a call to
     * {@link Context#startService(android.content.Intent)} in order to invoke the PlaylistManager's
     * {@link IntentService#onHandleIntent(android.content.Intent)} to load the specified playlist from file.<br/>
     * This method allows creating the {@link Intent} that invokes the load service, but it doesn't
     * invoke the service.
     *
     * @param context
     * @param filename name of playlist file.
     * @return the {@link Intent} that may be used in
     * {@link Context#startService(android.content.Intent)} in order to invoke the PlaylistManager's
     * {@link IntentService#onHandleIntent(android.content.Intent)} to load the specified playlist from file.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        // The intent names this service's class, so it reaches this service; the null data URI
        // leaves only the action and extras to matter.
        final Intent result = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio160489_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
        // as FRESH. The 24-hour default in onHandleIntent applies only when this extra is absent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return result;
    }

    /**
     * Loads a playlist from file.
     *
     * @param filename      the name of the file to load.
     * @param maxAgeMillisec if the file is older than this number of milliseconds,
     *                      the {@link PlaylistStatus#STALE} status is set and
     *                      the playlist isn't loaded.
     * @return the loaded {@link Playlist} or {@code null} in case of error.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
        Playlist result = null;
        // Stored in the field before loading starts, so a cancel on the main thread can mark this
        // loader cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // now is taken before loading, so the time spent reading the file doesn't count
                // toward its age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load leaves newStatus at UNKNOWN and the result null; a failed one
                // gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long fileTimestamp = loader.timestamp;
                    final long age = now - fileTimestamp;
                    // Example: now 10,000, file timestamp 4,000 and max age 5,000 give an age of
                    // 6,000, which is over the limit, so the status is STALE and null is returned.
                    // A timestamp later than now gives a negative age, also STALE; a max age of 0
                    // or less skips the check.
                    if (maxAgeMillisec > 0 && (age < 0 || age > maxAgeMillisec)) {
                        // stale playlist file. need to create a new one
                        newStatus = PlaylistStatus.STALE;
                    } else {
                        result = loader.getPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                    }
                } else if (!loader.isCancelled()) {
                    newStatus = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass; the compiler rejects the reverse order.
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // When the load was cancelled nothing is written here, so the stored status stays
            // LOADING until onHandleIntent sets CANCELLED_LOADING.
            if (newStatus != PlaylistStatus.UNKNOWN) {
                setStatus(newStatus);
            }
            if (newStatus == PlaylistStatus.FRESH) {
                // Only a FRESH load notifies AudioService, and it does so before onHandleIntent
                // broadcasts the result.
                AudioService.onPlaylistLoaded(result);
            }
        }
        return result;
    }

    /**
     * Gets the last known status for the PlaylistManager
     *
     * @param context
     * @return last known status for the PlaylistManager
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. saveStatus stores the enum's name(),
        // which valueOf maps back; a string naming no constant would make valueOf throw
        // IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Gets the prefix shared by the PlaylistManager's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app560581.Radio160489.PlaylistManager.";
    }

    /**
     * Sets the playlist that will be returned by {@link #getCurrentPlaylist()}.
     *
     * @param newCurrentPlaylist the new {@link Playlist}.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * Implements the service's "SAVE" action.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
        // touching any file.
        if (playlist == null || filename == null || "".equals(filename)) {
            // error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the given playlist to write it and replaces the loader field; onDestroy
        // leaves it running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast goes out, and the return skips the error
                // path below.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    } // end savePlaylist

    /**
     * Updates the field and the preferences together, so this instance and readStatus callers
     * agree. Every broadcastError call comes after a setStatus, because the error broadcast sends
     * the field's current value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * Sends the "PLAYLIST_SAVED" broadcast message.
     * @param filename filename of the playlist that was saved.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        // commit writes synchronously on the calling thread, so the status is stored before the
        // next step, such as a broadcast, runs.
        final SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Publishes a broadcast message informing registered receivers of
     * PlaylistManager's status.
     */
    private void broadcastError(final String filenameOrNull, final String playlistIdOrNull) {
        // The receiver learns which step failed or was cancelled from EXTRA_STATUS; the filename
        // and playlist id extras are added only when given.
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filenameOrNull != null) {
            broadcast.putExtra(EXTRA_FILENAME, filenameOrNull);
        }
        if (playlistIdOrNull != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistIdOrNull);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Gets the current {@link Playlist}.
     *
     * @return the current Playlist, or {@code null} if the current playlist has not
     * been set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not an instance field, so they work from any component
     * holding a context, with or without a running service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay within this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is the one writing the file, so it keeps running; otherwise a
        // pending or running load is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            // Saving is not cancelled.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the filename is checked, so readers see the load as
                // started even if it fails right away.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; buildLoadIntent always sets 0, so this default only
                // matters for intents without the extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    // error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns and takes precedence: a
                // status such as STALE or NOT_FOUND from the load is replaced with
                // CANCELLED_LOADING. The expander check also sees an expander left from an earlier
                // expand on this instance.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    // broadcast "PlaylistLoaded" message
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes the current one before the broadcast is sent, so a
                        // receiver that calls getCurrentPlaylist gets it.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // broadcast "PlaylistNotLoaded" message
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expanding builds a new playlist from the current one plus tracks taken from four
                // string-array resources named by the intent.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                // Expanding needs a current playlist, normally set by an earlier load.
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String unexpandedPlaylistId = unexpandedPlaylist.id;
                // Each id defaults to 0 when absent; getStringArray needs an id naming a
                // string-array resource, so callers must supply all four.
                final int URLS_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // save is true only when SAVE_AFTER_EXPANDING is set and the filename isn't empty.
                // A missing filename gives null, which doesn't equal "", so save can still be
                // true; savePlaylist then reports ERROR_SAVING.
                final boolean save = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist = null;
                // Catches a cancel that arrived before the build starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before building, so a cancel during addTracks or
                        // build can reach it.
                        expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.folder);
                        if (expander != null) {
                            final String[]
                                    URLS_ARRAY = resources.getStringArray(URLS_RES_ID),
                                    TITLES_ARRAY = resources.getStringArray(TITLES_RES_ID),
                                    DESCRIPTIONS_ARRAY = resources.getStringArray(DESCRIPTIONS_RES_ID),
                                    TRACK_TYPES_ARRAY = resources.getStringArray(TRACK_TYPES_RES_ID);
                            // Copies the unexpanded playlist's metadata so the expanded one keeps
                            // the same folder, author, description and image.
                            expander.folder = unexpandedPlaylist.folder;
                            expander.author = unexpandedPlaylist.author;
                            expander.description = unexpandedPlaylist.description;
                            expander.imageUrl = unexpandedPlaylist.imageUrl;

                            playlist = expander
                                    .addTracks(URLS_ARRAY, TITLES_ARRAY, DESCRIPTIONS_ARRAY, TRACK_TYPES_ARRAY)
                                    .build();
                        }
                    }
                }
                // A cancel during the build wins over any playlist it produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the unexpanded playlist, and hears of it before the
                    // current playlist is replaced below.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving runs after the EXPANDED broadcast and moves the status on to SAVING,
                    // ending in SAVED or ERROR_SAVING with its own broadcast.
                    if (save) {
                        savePlaylist(playlist, file);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist sets SAVING again after its checks; this first write marks the save
                // as started even if those checks fail.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is acted on here because onHandleIntent handles one intent at a time and
            // would only see it after the running job finished.
            if (ACTION_CANCEL.equals(action)) {
                // Stop any running work, then stop this service too.
                cancelled = true;
                if (loader != null) {
                    // loadPlaylist and onHandleIntent see this state through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent for onHandleIntent, whose cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
