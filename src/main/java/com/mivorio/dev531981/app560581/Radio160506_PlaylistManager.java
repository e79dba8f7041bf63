/*
 * Runs playlist work one request at a time on a background thread: LOAD reads a playlist file,
 * EXPAND rebuilds the held playlist with tracks from four string-array resources, and SAVE writes
 * the held playlist to a file. Each stage is recorded through setStatus, which keeps the status in
 * a volatile field and commits it to shared preferences so the static isLoading, isExpanding and
 * isSaving checks can read it from any context. The static loadedPlaylist carries the LOAD result
 * into EXPAND and SAVE. Outcomes go out as local broadcasts. A CANCEL request is acted on in
 * onStartCommand, on the calling thread, before super queues it.
 */
package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio160506_PlaylistManager extends IntentService {
    /**
     * Intent extra keys read by onHandleIntent; the four RES_ID extras each name a string-array
     * resource used by EXPAND, and SAVE_AFTER_EXPANDING chains a save onto it.
     */
    private static final String INTENT_PARAM_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String INTENT_PARAM_EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_PARAM_EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_PARAM_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_PARAM_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String INTENT_PARAM_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Current stage, mirrored into shared preferences by setStatus; sendError copies it into its
     * broadcast, so it must be set before any error is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance: LOAD sets it, EXPAND reads and replaces it,
     * SAVE writes it, and other code reads or sets it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Held in fields rather than locals so onStartCommand and onDestroy, which run on the main
     * thread, can cancel work running on the handler thread; volatile makes those writes visible
     * across the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL request; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;

    public Radio160506_PlaylistManager() {
        super("Radio160506_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a file loaded this way is never reported STALE.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.LOAD", null, context, Radio160506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra(INTENT_PARAM_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed; for cancel
     * the status stays as it was, and a failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long age = now - loader.timestamp;
                    // A maxAge of 0 or less skips the check; otherwise a timestamp in the future,
                    // giving a negative age, also counts as stale. Example: maxAge 86,400,000 and
                    // a timestamp 172,800,000 ms before now give age 172,800,000 > maxAge, so the
                    // status is STALE and null is returned.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        final Playlist result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the result is returned; onHandleIntent then
                        // stores it in loadedPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);

                        return result;
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Reads the status committed by saveStatus from the same preferences file; with no stored
     * value the result is UNKNOWN. valueOf throws IllegalArgumentException for text that is not a
     * PlaylistStatus name, and setStatus only ever writes enum names.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the preferences file name used by loadStatus and saveStatus, followed by a dot.
     */
    public static String getKeyPrefix() { return "com.mivorio.dev531981.app560581.Radio160506.PlaylistManager."; }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Sets SAVING, writes through a loader wrapping the playlist, then sets SAVED and broadcasts
     * PLAYLIST_SAVED; a null playlist, a null or empty filename, or an IOException instead ends in
     * ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Save now and notify when finished
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    /**
     * Keeps the field and the stored copy in step; commit writes synchronously on this worker
     * thread, so loadStatus called afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void sendPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name; filename and playlistId are added only when
     * non-null, so receivers must treat both as optional.
     */
    private void sendError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus pmStatus = loadStatus(contextWrapper);
        return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, because an expand can end in savePlaylist when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus pmStatus = loadStatus(contextWrapper);
        return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be ready before any intent is handled, since every result path broadcasts through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; only a pending or running load is marked cancelled,
        // and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME");
                // default max age = 1 day
                final long maxAge = intent.getLongExtra(INTENT_PARAM_EXTRA_MAX_AGE_MILLISECS, (long) (24 * 60 * 60 * 1000));
                if (filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAge);
                    // Checked after loading finishes, so a CANCEL that arrived meanwhile wins over
                    // any result, even a loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The result becomes the held playlist before PLAYLIST_LOADED goes
                            // out, so receivers can read it through getLoadedPlaylist.
                            loadedPlaylist = result;
                            broadcastIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID", result.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The result is null here; status holds the reason loadPlaylist set, such
                        // as STALE, NOT_FOUND or ERROR_LOADING, and is sent so receivers can tell
                        // them apart.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename fails at once with ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a local copy of the static field, so a setLoadedPlaylist call during
                // the expand does not change the playlist being expanded.
                final Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none, and getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    final int filesRId = intent.getIntExtra(INTENT_PARAM_EXTRA_FILES_RES_ID, 0);
                    final int titlesRId = intent.getIntExtra(INTENT_PARAM_EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRId = intent.getIntExtra(INTENT_PARAM_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRId = intent.getIntExtra(INTENT_PARAM_EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test and savePlaylist then reports ERROR_SAVING;
                    // an empty filename turns the save off without an error.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_PARAM_EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesRId);
                                final String[] titles = resources.getStringArray(titlesRId);
                                final String[] descriptions = resources.getStringArray(descriptionsRId);
                                final String[] trackTypes = resources.getStringArray(trackTypesRId);

                                // Metadata is copied from the held playlist; only the track list
                                // comes from the resources.
                                this.expander.description = playlist.description;
                                this.expander.imageUrl = playlist.imageUrl;
                                this.expander.author = playlist.author;
                                this.expander.link = playlist.link;
                                final Playlist.PlaylistBuilder builder = this.expander.addTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist = builder.build();
                            }
                        }
                    }
                    // An expander cancelled by CANCEL or onDestroy wins over any built result.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the held one before PLAYLIST_EXPANDED
                            // goes out, so receivers reading getLoadedPlaylist see the new tracks.
                            loadedPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the broadcast, and its own statuses (SAVING, then
                        // SAVED or ERROR_SAVING) replace EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded, so there is nothing to expand; the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and handles a null held playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the request arrives, not in queue order, so it can stop work
        // already running in onHandleIntent; the intent still goes to super and reaches
        // onHandleIntent, where CANCEL does nothing.
        if (intent != null && "com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
