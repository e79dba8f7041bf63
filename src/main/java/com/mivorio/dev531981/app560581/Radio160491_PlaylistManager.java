/*
 * Runs playlist load, expand and save requests in a background service and reports each outcome
 * through local broadcasts. A load reads a playlist file, treats it as stale when it is older than
 * a maximum age, and keeps the result in a static slot. Later expand and save requests read that
 * slot; an expand rebuilds the playlist with tracks taken from string-array resources and can save
 * it afterwards. Requests record a PlaylistStatus both in a field and in private shared
 * preferences, so the static helpers can report progress without a service instance. A cancel
 * intent sets a flag and cancels the active loader or builder, and the handlers check these after
 * their long steps.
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
 * IntentService hands intents to one worker thread in turn, so load, expand and save requests run
 * one after another; onStartCommand and onDestroy run on the main thread and touch the volatile
 * fields while a request may still be running.
 */
public class Radio160491_PlaylistManager extends IntentService {

    /**
     * The field is static, so the last loaded or expanded playlist outlives this service instance
     * and is shared with callers of getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    public static final String BROADCAST_ERROR =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String SHARED_PREFS_NAME =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager";

    private LocalBroadcastManager broadcaster;

    public static final String EXTRA_STATUS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_LOAD =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.action.LOAD";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day instead.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.action.EXPAND";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.action.CANCEL";

    private static final String ACTION_SAVE =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.action.SAVE";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    /**
     * This is written on the worker thread and read by onDestroy and broadcastError; setStatus
     * also mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * This is set only by onStartCommand when a cancel intent arrives, and it is read by the
     * worker thread between steps.
     */
    private volatile boolean cancelled;

    public Radio160491_PlaylistManager() {
        super("Radio160491_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename ) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio160491_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means the file is loaded however old it is, because loadPlaylist checks
        // the age only when the limit is positive.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale file; in each
     * case except a plain cancellation the status tells the caller why.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }
        try {
            long now = System.currentTimeMillis();
            playlistFile.load(this, fileName);
            // A cancelled load that did not fail leaves the status as it was, normally LOADING,
            // and onHandleIntent then sees the cancelled loader.
            if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                // cancelled or failed: nothing to read; only a failure is an error
                if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {
                // Example: now 10,000 and timestamp 4,000 give an age of 6,000, so a 5,000 limit
                // marks the file STALE, while a limit of 0 skips the test. A negative age, meaning
                // a timestamp in the future, also counts as stale.
                long age = now - playlistFile.timestamp;
                if ((maxAgeMillisecs > 0) && ( (age < 0) || (age > maxAgeMillisecs) )) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = playlistFile.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent broadcasts the
                    // result.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * The status is read from preferences rather than from a service field, so any component can
     * call this with its own context. Enum valueOf needs the stored text to match a PlaylistStatus
     * constant name exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
                cw.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((settings != null) && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the preferences name with a trailing dot added, so it is not the same string that
     * readStatus and saveStatusPref open.
     */
    public static String getPrefsName() { return SHARED_PREFS_NAME + "."; }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * A null playlist, or a null or empty file name, skips the write and goes straight to
     * ERROR_SAVING with an error broadcast; an IOException ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // This return keeps a successful save from reaching the error status and broadcast
                // below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updating the field first matters because broadcastError reads this.status, so callers set
     * the status before they broadcast an error.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if ((settings != null) && ((editor = settings.edit()) != null)) {
            editor.putString(key, value.name());
            // commit writes synchronously, so a readStatus call made right after this sees the new
            // value; it runs on the worker thread, not the main thread.
            editor.commit();
        }
    }

    /**
     * The extra holds the current status name, so the receiver learns which step failed; the file
     * name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as in isBusy, while LOADING counts only here.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;

    }

    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before any intent is handled, since every outcome is reported
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a save in progress is not marked cancelled; a
        // pending or running builder is cancelled in any case.
        if (status != PlaylistStatus.SAVING &&
            (playlistFile != null) &&
            (playlistFile.isPending() || playlistFile.isRunning()) ) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String fileName;
            if (ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before the file name is checked, so even a rejected
                // request passes briefly through LOADING.
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // These checks run after loadPlaylist returns: first the flag from onStartCommand,
                // then the loader's own state, then any builder still held from an earlier expand
                // on this service instance.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if ((playlistFile != null) && playlistFile.isCancelled()) {
                    // we've been cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // we've been cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static slot is filled before the broadcast is sent, so a receiver
                        // can call getLoadedPlaylist straight away.
                        loadedPlaylist = playlist;
                        plIntent.putExtra(EXTRA_FILENAME, fileName);
                        plIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(plIntent);
                    }
                } else {
                    Intent plIntent = new Intent();
                    plIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart.
                    plIntent.putExtra(EXTRA_STATUS, status.name());
                    plIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(plIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on whatever the last load or setLoadedPlaylist stored; with
                // nothing stored it fails at once.
                Playlist playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;

                // All four ids must name string-array resources, because each is passed to
                // getStringArray; an absent extra gives 0.
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                fileName = intent.getStringExtra(EXTRA_FILENAME);

                // A null file name still passes the empty-string test, so the save is attempted
                // and savePlaylist then reports ERROR_SAVING; an empty name turns the save off.
                boolean saveAfterExpanding =
                        (!"".equals(fileName)) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist finalPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                        if (playlistExpander != null) {
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // The builder takes the id and folder from the loaded playlist, copies
                            // its description, image, author and category, and gets its tracks
                            // only from the resource arrays.
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;

                            finalPlaylist = playlistExpander
                                    .addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    // we've been cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (finalPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    if (finalPlaylist != null) {
                        Intent plIntent = new Intent();
                        plIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        plIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, so a
                        // later save request writes the expanded version.
                        loadedPlaylist = finalPlaylist;
                        plIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
                        broadcaster.sendBroadcast(plIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(finalPlaylist, fileName);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A save request uses the playlist in the static slot, which may come from a load,
                // an expand or setLoadedPlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public  int onStartCommand (Intent intent, int flags, int startId) {
        if ((intent != null) &&
            (ACTION_CANCEL.equals(intent.getAction())) ) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
