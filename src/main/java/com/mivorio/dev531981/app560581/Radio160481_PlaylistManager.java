/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step goes through setStatus, which
 * keeps the status in a field and also commits it to private SharedPreferences, so the static
 * isLoading, isSaving and readStatus checks work from any component without a service instance. A
 * successful load or expand caches the playlist in the static loadedPlaylist, and EXPAND and SAVE
 * act on whatever is cached there. CANCEL is acted on in onStartCommand on the calling thread: it
 * sets the volatile cancelled flag and marks the current loader and builder cancelled, and the
 * worker checks these after each step.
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
 * An {@link IntentService} subclass for handling asynchronous playlist-related
 * requests in a service on a separate handler thread.
 */
public class Radio160481_PlaylistManager extends IntentService {

    /**
     * Cached copy of the last status written by setStatus. broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before broadcasting. It
     * starts as UNKNOWN for each instance, while the stored preference can still hold a status
     * from an earlier instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the cached playlist is shared by all instances of the service and outlives each
     * one within the process. It is null until a load or expand succeeds or setLoadedPlaylist is
     * called.
     */
    private static Playlist loadedPlaylist = null;
    // Use volatile properties so multiple threads can share them
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Builder used by the current EXPAND. It is kept in a field so that onStartCommand and
     * onDestroy, running on another thread, can cancel it.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by a CANCEL request in onStartCommand. LOAD checks it after loading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled = false;

    /**
     * Created in onCreate. Every broadcast helper uses it, so none of them can be called before
     * the service is created.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * The name is passed to IntentService for its worker thread.
     */
    public Radio160481_PlaylistManager() {
        super("Radio160481_PlaylistManager");
    }

    /**
     * Reads the file with a fresh PlaylistLoader and returns the playlist only if the load was
     * neither cancelled nor failed and the playlist is young enough, setting FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING along the way; otherwise it returns null. The loader is stored in
     * the field first so that a CANCEL can reach it mid-load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured from the start of the load, not from
                // its end.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load changes no status here, so status stays LOADING; a failed one
                // sets ERROR_LOADING. The result is null in both cases.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Check age
                    final long age = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 ms and a timestamp 3,600,000 ms before
                    // now, age is 3,600,000 and the playlist is not too old. A timestamp after now
                    // gives a negative age, which is treated as too old.
                    final boolean tooOld = ((age < 0) || (age > maxAgeInMilliseconds));
                    // A max age of zero or less, as createLoadIntent sends, turns the age check
                    // off, so any playlist that reads successfully is accepted.
                    if (maxAgeInMilliseconds <= 0 || !tooOld) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Notify the audio service that a playlist has been loaded
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Too old: result stays null, and onHandleIntent then sends
                        // PLAYLIST_NOT_LOADED with STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported apart from other read errors. This catch must come
                // before the IOException catch because FileNotFoundException is its subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Builds a LOAD request with a max age of 0, so the loaded file is accepted whatever its age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(context, Radio160481_PlaylistManager.class);
        intent.setAction(Radio160481_PlaylistManager.Actions.LOAD);
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Use the playlist loader as a playlist writer
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);

                // Returning here keeps the success path from reaching the error status below.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * Each status change is written to storage as well as to the field, so the static readers see
     * every step.
     */
    private void setStatus(final PlaylistStatus newStatus) {

        // Cache status in memory and write to storage
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both isLoading and isSaving treat EXPANDING as busy, so both return true during an expand.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the status that setStatus committed and falls back to UNKNOWN when the key was never
     * written. The preferences name must match the one in writeStatus. A stored string that is not
     * a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev531981.app560581.Radio160481.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            currentStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return currentStatus;
    }

    /**
     * Sends the generic ERROR broadcast with the current status name, adding the filename and
     * playlist id only when they are non-null. Callers set the failure status first so that the
     * broadcast carries it.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.Radio160481.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save returns without an IOException and SAVED has been stored.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.Radio160481.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared prefix for the request actions in Actions. The broadcast action strings spell out the
     * same prefix in full.
     */
    static public String getActionPrefix() {

        return "com.mivorio.dev531981.app560581.Radio160481.PlaylistManager.";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist; // Return cached copy
    }

    /**
     * The preferences name and key must match readStatus, which reads the same entry through
     * another context.
     */
    private void writeStatus(final String key, final PlaylistStatus status) {

        // Use commit() rather than apply() so the status is written synchronously
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev531981.app560581.Radio160481.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Intent actions for requests. LOAD, EXPAND and SAVE run on the worker in onHandleIntent,
     * while CANCEL takes effect in onStartCommand.
     */
    static class Actions {
        public static final String LOAD = getActionPrefix() + "action." + "LOAD";
        public static final String SAVE = getActionPrefix() + "action." + "SAVE";
        public static final String EXPAND = getActionPrefix() + "action." + "EXPAND";
        public static final String CANCEL = getActionPrefix() + "action." + "CANCEL";
    }

    /**
     * Extra keys for requests and broadcasts. EXPAND reads the four _RES_ID extras as array
     * resource ids, and each one defaults to 0 when it is absent.
     */
    static class Extras {
        public static final String FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
        static final String FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
        public static final String PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
        static final String STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
        static final String TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        static final String MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any request is handled, because every outcome is broadcast through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Do not cancel the loader while a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // Cancel any current loader or builder
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Marks the loader cancelled by setting its state directly, the same way
                // onStartCommand does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles one intent at a time on the worker thread and ignores a null intent. Each branch
     * stores a starting status, does the work, then stores a final status and broadcasts the
     * outcome.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (Actions.LOAD.equals(action)) {

                // LOADING is stored before the filename is checked, so even a bad request briefly
                // shows as loading.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Extras.FILENAME);
                // When the extra is absent, the default is 1000*60*60*24 = 86,400,000 ms, one day;
                // createLoadIntent always sends 0.
                final long maxAgeInMilliseconds = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename != null && !"".equals(filename)) {

                    final Playlist result = loadPlaylist(filename, maxAgeInMilliseconds);

                    // Set final status
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // A cancellation wins over the result even if the load finished. When the
                        // loader was cancelled, loadPlaylist left the status at LOADING until this
                        // line.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);

                    } else if (result != null) {
                        if (result != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531981.app560581.Radio160481.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Cache a copy in memory to save re-loading from storage
                            setLoadedPlaylist(result);

                            broadcast.putExtra(Extras.FILENAME, filename);
                            // Only the filename and id travel in the broadcast; the playlist
                            // object stays in the static cache.
                            broadcast.putExtra(Extras.PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                    } else {
                        // STATUS explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev531981.app560581.Radio160481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra(Extras.STATUS, status.name());
                        broadcast.putExtra(Extras.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename fails without any load being attempted, and
                    // broadcastError leaves out a null filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }

            } else if (Actions.EXPAND.equals(action)) {

                // EXPANDING is stored before the cache is checked, so a missing playlist goes from
                // EXPANDING to ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the loaded playlist
                final Playlist playlist = getLoadedPlaylist();
                if (playlist != null) {
                    // Kept before building so that error broadcasts name the playlist that was
                    // being expanded.
                    final String originalPlaylistId = playlist.id;
                    boolean saveAfterExpanding = false;
                    final int filesResourceId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Extras.FILENAME);
                    // Only the boolean extra requests a save. A null filename still passes this
                    // check, and savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived earlier stops the expand before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;

                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // cache expander for cancellation
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (expander != null) {

                                // Build the expanded playlist from the audio files, titles,
                                // descriptions and track types in the given array resources
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Transfer the settings of the current playlist to the new one
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;

                                // If the builder is cancelled during this call, the isCancelled
                                // check below catches it before the result is used.
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancel during building discards any expanded
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, originalPlaylistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service that the playlist has been expanded
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev531981.app560581.Radio160481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the cached one, so a later SAVE or
                            // EXPAND works on it.
                            setLoadedPlaylist(expandedPlaylist);
                            broadcast.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // If requested, save the expanded playlist using the filename
                        // given. The broadcast will contain the filename so that
                        // it can be reloaded.
                        if (saveAfterExpanding) {
                            // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
                            // stored status ends as the save's result rather than EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // Nothing is cached to expand, so the error broadcast carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (Actions.SAVE.equals(action)) {

                // SAVING is set here and set again inside savePlaylist when the inputs are valid.
                setStatus(PlaylistStatus.SAVING);

                // Save the loaded playlist
                final Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(Extras.FILENAME);

                savePlaylist(playlist, filename);

            } else if (Actions.CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // Unlike onHandleIntent, this runs on the main thread, so a cancel takes effect while the
        // worker is still busy. The intent is still passed to super and queued, and onHandleIntent
        // then does nothing with it.
        if (intent != null && Actions.CANCEL.equals(intent.getAction())) {
            // The service may be busy loading or expanding a playlist,
            // so flag the cancellation for the running operation
            cancelled = true;

            // Cancel any current loader or builder more promptly
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the service to stop, and onDestroy then cancels any loader or builder
            // that is still pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
