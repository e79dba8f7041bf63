/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a local broadcast. Every step records a status in a volatile field
 * and in private SharedPreferences, so other components can read progress through readStatus and
 * the static is* helpers. A loaded or expanded playlist is kept in a static field shared within
 * the process, and expand works on that field, so it needs an earlier load or setCurrentPlaylist.
 * Cancel intents are handled in onStartCommand on the main thread, which marks the running loader
 * or expander as cancelled; the worker checks those flags after its calls return.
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

public class Radio160490_PlaylistManager extends IntentService {

    /**
     * Prefix for both the intent actions and the broadcast actions; extras use the separate
     * EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app560581.PlaylistManager.extra.";

    // intent actions
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    // intent extras
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // broadcasts
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Key of the single persisted status entry inside the PREFS_NAME preferences file.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160490.PlaylistManager";

    // Shared with other components in the same process
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Held in a field so onStartCommand and onDestroy can cancel an expansion that the worker
     * thread is running.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Read on the main thread in onDestroy and written by the worker thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio160490_PlaylistManager() {
        super("Radio160490_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any readable file counts as FRESH.
     * A load intent without this extra instead gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio160490_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the store reports
     * cancelled or failed. The status field says which, except for cancelled, which leaves the
     * status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Kept in the field so a cancel arriving on the main thread can reach this loader while
        // load() runs.
        fileLoader = new Playlist.PlaylistLoader();

        if(fileLoader != null) {
            try {
                // Captured before load() so the age compares the file's timestamp with the moment
                // loading began.
                final long currentTime = System.currentTimeMillis();

                fileLoader.load(this, filename);

                // Cancellation leaves the status at LOADING; onHandleIntent sees the cancelled
                // loader and reports CANCELLED_LOADING.
                if(fileLoader.isCancelled()) {
                    // Cancelled
                } else if(fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long fileAge = currentTime - fileLoader.timestamp;

                    // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old,
                    // fileAge exceeds the limit, the status becomes STALE and null is returned. A
                    // negative age, meaning a timestamp after currentTime, is also treated as
                    // stale.
                    if(maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException e) {
                // This catch must stay ahead of IOException, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. The stored string always comes from
     * writeStatus via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(settings != null) {
            if(settings.contains(KEY_STATUS)) {
                final String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input sets ERROR_SAVING and sends an error broadcast carrying the filename,
     * which may be null. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING on an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            // Nothing to save or nowhere to save it
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field, so onDestroy sees this loader. It is not cancelled there while
            // the status is SAVING.
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if(fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch(IOException e) {
                    e.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field and the stored value change together, so broadcasts built from the field agree
     * with what readStatus returns elsewhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        // create and send an intent to broadcast that the playlist was saved
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(settings != null) {
            final SharedPreferences.Editor editor = settings.edit();

            if(editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before this worker-thread
                // step goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Includes the current status, so every caller sets the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // create and send an intent to broadcast an error
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading, and in isSaving as saving, because an expansion can end in
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any intent is handled, because every result is sent through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If the file loader is working, set a flag to cancel the process
        if(status != PlaylistStatus.SAVING && fileLoader != null) {
            if(fileLoader.isRunning() || fileLoader.isPending()) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // If the expander was working, cancel it
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is
                // one day.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;

                if(filename == null || "".equals(filename)) {
                    // No file to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load the playlist
                    playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Checked before the result, so a cancelled run is reported as
                    // CANCELLED_LOADING even if a playlist came back.
                    if(cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            // create and send an intent to broadcast that the
                            // playlist was loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast goes out, so receivers calling
                            // getCurrentPlaylist get this playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Couldn't load the playlist file
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a setCurrentPlaylist call during the expansion does not change
                // which list is being expanded.
                Playlist expandeeList = currentPlaylist;

                if(expandeeList == null) {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = expandeeList.id;
                    Playlist playlist = null;
                    // A missing extra gives id 0, which is not a valid resource, so getStringArray
                    // below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test; savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandeeList.id);
                        return;
                    } else if(expandeeList != null) {
                        final Resources res = getResources();

                        if(res != null) {
                            // The new list keeps the current playlist's id, folder and metadata,
                            // and takes its tracks from four parallel string-array resources.
                            expander = new Playlist.PlaylistBuilder(expandeeList.id, expandeeList.folder);

                            if(expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.author = expandeeList.author;
                                expander.description = expandeeList.description;
                                expander.imageUrl = expandeeList.imageUrl;
                                expander.link = expandeeList.link;

                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Update the playlist in the audio service
                        AudioService.onPlaylistExpanded(expandeeList);

                        if(playlist != null) {
                            // create and send an intent to broadcast that the
                            // playlist was expanded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Runs after the EXPANDED broadcast, so receivers see the expansion before
                        // any SAVING or SAVED status.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including cancel intents, which
        // do nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
