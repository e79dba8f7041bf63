/*
 * Loads a playlist file, expands the shared playlist with tracks from string-array resources, and
 * saves a playlist to a file, handling one intent at a time on the IntentService worker thread.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers such as readStatus can check progress from any context. Each outcome is reported with a
 * local broadcast. A successful load or expand stores its result in the static sharedPlaylist,
 * which later EXPAND and SAVE intents read, so a LOAD has to succeed first. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging the running loader or expander.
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

public class Radio160511_PlaylistManager extends IntentService
{
    /**
     * Action names are built from getPackagePrefix(), which returns a literal and reads no static
     * field, so these initialisers do not depend on declaration order.
     */
    private static final String ACTION_LOAD =
            getPackagePrefix() + "action.LOAD";
    private static final String ACTION_SAVE =
            getPackagePrefix() + "action.SAVE";
    private static final String ACTION_EXPAND =
            getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL =
            getPackagePrefix() + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            getPackagePrefix() + "broadcast.ERROR";

    public static final String EXTRA_STATUS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read as a long; 0 or any negative value turns off the staleness check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Each of these holds an int string-array resource id; an absent extra reads as 0 and is
     * passed to getStringArray unchanged.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is stored here under KEY_STATUS as the enum constant's name.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev531981.app560581.Radio160511.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Used only when a LOAD intent lacks the max-age extra; createLoadIntent always supplies 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * In-memory copy of the last status written. broadcastError and onDestroy read it, and it is
     * volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by loadPlaylist and savePlaylist. onStartCommand and onDestroy flag it CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared, so it stays true for every later intent this
     * instance handles.
     */
    private volatile boolean cancelled;

    public Radio160511_PlaylistManager()
    {
        super("Radio160511_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio160511_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Holds the last playlist loaded or expanded. It is static, so it keeps its value between
     * intents and between service instances in the same process.
     */
    private static Playlist sharedPlaylist;

    /**
     * Returns null when the file is missing, unreadable or stale, and then sets NOT_FOUND,
     * ERROR_LOADING or STALE. If open ends cancelled or failed, it returns early; a failed open
     * sets ERROR_LOADING and a cancelled one leaves status as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        try
        {
            // now is taken before the load, so a timestamp later than the start of loading gives a
            // negative age, which counts as stale when a max age is set.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns without touching status, leaving LOADING in place for
            // onHandleIntent to replace with CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed())
            {
                if (loader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with maxAgeMilliSecs 60000 and a timestamp 90000 ms before now, age is
            // 90000 > 60000, so the status becomes STALE and null is returned; at an age of 30000
            // the playlist is accepted.
            long age = now - loader.timestamp;
            if (maxAgeMilliSecs > 0
                    && (age < 0 || age > maxAgeMilliSecs))
            {
                newStatus = PlaylistStatus.STALE;
            }
            else
            {
                // Only this branch returns a playlist; FRESH is stored before AudioService is
                // told.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        }
        catch (FileNotFoundException fnfe)
        {
            // A missing file is reported as NOT_FOUND without a stack trace, unlike other I/O
            // errors.
            newStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return playlist;
    }

    /**
     * Reads the persisted value, so it works from any context without a service instance. It
     * returns UNKNOWN when nothing is stored, and valueOf throws if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPackagePrefix()
    {
        return "com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist)
    {
        sharedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING at once. Otherwise status
     * moves through SAVING to SAVED or ERROR_SAVING, and the outcome is broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null
                || filename == null
                || "".equals(filename)
                )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        PlaylistStatus newStatus;
        setStatus(PlaylistStatus.SAVING);
        // The loader goes into the shared field, so onStartCommand can flag it during a save;
        // onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, filename);
            newStatus = PlaylistStatus.SAVED;
            setStatus(newStatus);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException ioe)
        {
            newStatus = PlaylistStatus.ERROR_SAVING;
            ioe.printStackTrace();
            setStatus(newStatus);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and then persists it with a synchronous commit, so a readStatus call made
     * after this returns sees the new value. Every caller runs on the worker thread, so the disk
     * write does not block the main thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers must call setStatus first. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * Like readStatus, these checks use the persisted value, so they reflect the last status
     * written by whichever instance ran last, even after it has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand, so broadcastManager is ready before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while status is SAVING. Otherwise a pending or running loader,
        // and likewise a pending or running expander, is flagged so the worker thread can see it.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        Playlist playlist = null;
        String filename = null;
        String playlistId = null;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before the filename is checked, so an empty filename still
            // passes through LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Any cancellation flag wins even when a playlist was loaded: the result is dropped
            // and CANCELLED_LOADING is reported, although AudioService was already told of the
            // fresh load.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is set before the broadcast, so a receiver that reads
                    // getSharedPlaylist sees the new one.
                    setSharedPlaylist(playlist);
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else
            {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            // EXPAND works on sharedPlaylist; without an earlier successful LOAD it fails at once
            // with ERROR_EXPANDING and no filename.
            setStatus(PlaylistStatus.EXPANDING);
            playlist = getSharedPlaylist();
            PlaylistStatus newStatus;
            if (playlist != null)
            {
                playlistId = playlist.id;
            }
            else
            {
                newStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(newStatus);
                broadcastError(filename, playlistId);
                return;
            }
            // Each resource id falls back to 0 when absent, so callers need to supply all four.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist expandedPlaylist = null;
            // A cancel that arrived before this point stops expansion before any resources are
            // read.
            if (cancelled)
            {
                newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(newStatus);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The builder is created with the original id and folder and given its
                    // metadata; only the tracks come from the four resource arrays.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                    if (expander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descs = resources.getStringArray(descsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expandedPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                    }
                }
            }
            // A cancel that reached the builder during addTracks or build overrides the result,
            // even a non-null one.
            if (expander != null && expander.isCancelled())
            {
                newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(newStatus);
                broadcastError(null, playlistId);
                return;
            }
            // On success the expanded playlist replaces sharedPlaylist. If requested, it is then
            // saved to filename, moving status on to SAVED or ERROR_SAVING.
            if (expandedPlaylist != null)
            {
                newStatus = PlaylistStatus.EXPANDED;
                setStatus(newStatus);
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setSharedPlaylist(expandedPlaylist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if (saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, filename);
                    return;
                }
            }
            else
            {
                newStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(newStatus);
                broadcastError(null, playlistId);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            // The playlist comes from sharedPlaylist and the filename from the intent;
            // savePlaylist sets SAVING again.
            setStatus(PlaylistStatus.SAVING);
            playlist = getSharedPlaylist();
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent joins the queue, so a CANCEL
        // reaches a load or expansion already running on the worker thread instead of waiting
        // behind it.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
