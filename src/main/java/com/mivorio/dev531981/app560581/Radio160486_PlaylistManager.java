/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in the static currentPlaylist that other classes read and set. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static helpers such as isLoading can answer from the stored value even when no service instance
 * exists. Results go out as local broadcasts that carry the filename, the playlist id or the
 * status name. Expand and save both work on currentPlaylist, so a successful load or
 * setCurrentPlaylist must come first. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the loader or builder that is currently running.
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

public class Radio160486_PlaylistManager extends IntentService
{
    // Actions
    private final static String ACTION_PREFIX = getPrefix() + "action.";
    /**
     * Only ACTION_LOAD is public; the expand, save and cancel actions are private, so intents for
     * them can only be built inside this class.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Extras
    public final static String EXTRA_PREFIX = "com.mivorio.dev531981.app560581.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When the extra is missing the load branch uses 86400000 ms (one day); a value of zero or
     * below turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus name in not-loaded and error broadcasts, so receivers can tell,
     * for example, NOT_FOUND from STALE.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // Broadcasts
    private final static String BROADCAST_PREFIX = getPrefix() + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";
            
    /**
     * The preferences file that storeStatus writes and readStatus reads; both use STATUS_KEY, so
     * the last status outlives the service.
     */
    private final static String STATUS_PREFS = "com.mivorio.dev531981.app560581.Radio160486.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    // The current playlist is kept in a static variable shared with the other classes.
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent and never cleared in this class.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; it holds the loader of the latest load or save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Quietly does nothing if the preferences or the editor are null; commit() writes
     * synchronously, so readStatus elsewhere sees the new value once this returns.
     */
    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;

        prefsEditor.putString(key, status.name());

        prefsEditor.commit();
    }

    /**
     * Keeps the field and the stored copy in step; broadcastError reads the field, so callers set
     * the status before they broadcast.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(STATUS_KEY, status);
    }

    public Radio160486_PlaylistManager()
    {
        super("Radio160486_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel has to be caught here and not in onHandleIntent, because the worker thread is
        // still busy with the running task and would only reach this intent after that task ends.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, but no branch in onHandleIntent matches its action,
        // so it does nothing there.
        return (super.onStartCommand(intent, flags, startId));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Unfinished loading or expanding is cancelled; saving is left alone.
        if (status != PlaylistStatus.SAVING)
            if ((loader != null) && (loader.isPending() || loader.isRunning()))
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Unlike the loader, the builder is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent or action is ignored and leaves the status unchanged.
        if (intent == null)
            return;
        String action = intent.getAction();
        if (action == null)
            return;
        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
            final long MAX_AGE_MILLISECS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                               86400000L);
            // A null or empty name gives ERROR_LOADING; broadcastError leaves out a null filename,
            // so only an empty name goes into the broadcast.
            if ((FILENAME == null) || ("".equals(FILENAME)))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(FILENAME, null);
                return;
            }
            Playlist newPlaylist = loadPlaylist(FILENAME, MAX_AGE_MILLISECS);
            // Any cancel flag replaces the status that loadPlaylist set with CANCELLED_LOADING; a
            // cancelled builder from an earlier expand, still held in expander, also counts.
            if ((cancelled) || ((loader != null) && (loader.isCancelled())) ||
                    ((expander != null) && (expander.isCancelled())))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(FILENAME, null);
                return;
            }
            // No cancellations
            if (newPlaylist != null)
            {
                if (newPlaylist != null)
                {
                    Intent playlistLoadedIntent = new Intent();
                    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set the new current playlist
                    currentPlaylist = newPlaylist;
                    // Inform the receivers
                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, FILENAME);
                    // Only the id is sent; the playlist itself is reachable through
                    // getCurrentPlaylist, which was set just above.
                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(playlistLoadedIntent);
                }
                return;
            }
            // No cancellation but no success, either
            Intent playlistNotLoadedIntent = new Intent();
            // Reached when loadPlaylist returned null without a cancel; the status it set, such as
            // NOT_FOUND, STALE or ERROR_LOADING, goes out with the broadcast.
            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Inform the receivers
            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, FILENAME);
            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
            return;
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // A snapshot, so the rest of this branch works on one playlist even if
            // setCurrentPlaylist is called meanwhile.
            final Playlist UNEXPANDED_PLAYLIST = currentPlaylist;
            if (UNEXPANDED_PLAYLIST == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String UNEXPANDED_PLAYLIST_ID = UNEXPANDED_PLAYLIST.id;
            Playlist expandedPlaylist = null;
            // A missing extra leaves 0, which is not a valid resource id, so callers must supply
            // all four ids or getStringArray will throw.
            final int FILES_RES_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int TITLES_RES_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int DESCRIPTIONS_RES_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int TRACK_TYPES_RES_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a name other than ""; a null name passes this test, but
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean SAVE_AFTER_EXPANDING = (!"".equals(FILENAME)) &&
                                                 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, UNEXPANDED_PLAYLIST_ID);
                return;
            }
            else
            {
                final Resources res = getResources();
                if (res != null)
                {
                    // Stored in the field before the build, so a cancel or onDestroy can stop it
                    // mid-build; it starts from the old playlist's id and folder.
                    expander = new Playlist.PlaylistBuilder(UNEXPANDED_PLAYLIST.id, UNEXPANDED_PLAYLIST.folder);
                    if (expander != null)
                    {
                        // The files, titles, and descriptions are taken from the
                        // resources and expanded.
                        final String[] FILES = res.getStringArray(FILES_RES_ID);
                        final String[] TITLES = res.getStringArray(TITLES_RES_ID);
                        final String[] DESCRIPTIONS = res.getStringArray(DESCRIPTIONS_RES_ID);
                        final String[] TRACK_TYPES = res.getStringArray(TRACK_TYPES_RES_ID);
                        // First, copy the fields of the current playlist
                        expander.description = UNEXPANDED_PLAYLIST.description;
                        expander.author = UNEXPANDED_PLAYLIST.author;
                        expander.link = UNEXPANDED_PLAYLIST.link;
                        expander.imageUrl = UNEXPANDED_PLAYLIST.imageUrl;
                        // Then add the items
                        expandedPlaylist =
                                expander.addTracks(FILES, TITLES, DESCRIPTIONS,
                                           TRACK_TYPES).build();
                    }
                }
            }

            // Checked before the null result, so a cancelled build is reported as
            // CANCELLED_EXPANDING and not as ERROR_EXPANDING.
            if ((expander != null) && (expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, UNEXPANDED_PLAYLIST_ID);
                return;
            }

            if (expandedPlaylist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the unexpanded playlist, and it does so before currentPlaylist
                // is replaced below.
                AudioService.onPlaylistExpanded(UNEXPANDED_PLAYLIST);
                if ((expandedPlaylist != null))
                {
                    Intent playlistCreatedIntent = new Intent();
                    playlistCreatedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    playlistCreatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set the new current playlist
                    currentPlaylist = expandedPlaylist;
                    // Inform the receivers
                    playlistCreatedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(playlistCreatedIntent);
                }
                // Runs after the expanded broadcast, so the status goes EXPANDED, then SAVING,
                // then SAVED or ERROR_SAVING.
                if (SAVE_AFTER_EXPANDING)
                    savePlaylist(expandedPlaylist, FILENAME);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, UNEXPANDED_PLAYLIST_ID);
            }
            return;
        }
        else if (ACTION_SAVE.equals(action))
        {
            // Saving does not expand the playlist.
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current and expands nothing; a null current playlist ends in
            // ERROR_SAVING.
            final Playlist PLAYLIST_TO_SAVE = currentPlaylist;
            final String FILENAME = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(PLAYLIST_TO_SAVE, FILENAME);
            return;
        }
        // Cancelling is handled in onStartCommand()
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Inform the receivers
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * The status extra comes from the field, not from a parameter; a null filename or id is left
     * out of the intent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Inform the receivers
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The save uses the shared loader field, so a cancel intent marks it CANCELLED, while
     * onDestroy leaves it alone as long as the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist == null) || (filename == null) || ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try
        {
            // A FileNotFoundException here is also an IOException, so it is reported as
            // ERROR_SAVING.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns null on every outcome but success and sets the matching status, except on cancel,
     * where the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return (null);

        try
        {
            // Taken before loading, so the time the load takes does not count toward the age.
            final long NOW_MILLISECS = System.currentTimeMillis();
            loader.load(this, filename);
            // On a cancel, null is returned without changing the status; the caller reports it.
            if (loader.isCancelled())
                return (null);
            if (loader.isFailed())
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return (null);
            }

            // Example: with the default 86400000 and a timestamp 90000000 ms old, the age exceeds
            // the limit and the result is STALE; a timestamp in the future gives a negative age
            // and is also STALE.
            final long AGE_MILLISECS = NOW_MILLISECS - loader.timestamp;
            if ((maxAgeMilliSecs > 0) && ((AGE_MILLISECS < 0) || (AGE_MILLISECS > maxAgeMilliSecs)))
            {
                setStatus(PlaylistStatus.STALE);
                return (null);
            }

            // The playlist is built only after the failure and age checks pass.
            final Playlist newPlaylist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(newPlaylist);
            return (newPlaylist);
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay before the IOException one, because FileNotFoundException is
            // its subclass; it maps to NOT_FOUND and not to ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return (null);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return (null);
        }
    }

    // Creates an intent that makes the service load the playlist from the given file.

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns the staleness check off, so any stored playlist that loads is
        // accepted however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio160486_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return (intent);
    }

    // This method doesn't read the current playlist from the preferences, but rather
    // takes it from the object kept here.

    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        // Replaces the shared playlist without sending any broadcast or touching the status.
        currentPlaylist = playlist;
    }

    /**
     * Gives UNKNOWN when there are no preferences or no key; valueOf throws if the stored text is
     * not a PlaylistStatus name, but storeStatus always writes name().
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs == null)
            return (loadedStatus);
        if (!prefs.contains(STATUS_KEY))
            return (loadedStatus);
        loadedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return (loadedStatus);
    }

    static boolean isLoading(ContextWrapper context)
    {
        // The status is read from the preferences, so it is available even if the service isn't running.
        PlaylistStatus psManagerStatus = readStatus(context);
        // Counts EXPANDING as loading too, while isBusy counts SAVING and EXPANDING but not
        // LOADING.
        return ((psManagerStatus == PlaylistStatus.LOADING) ||
                (psManagerStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return ((readStatus(context) == PlaylistStatus.EXPANDING));
    }

    static boolean isBusy(ContextWrapper context)
    {
        PlaylistStatus psManagerStatus = readStatus(context);
        return ((psManagerStatus == PlaylistStatus.SAVING) ||
                (psManagerStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns the prefix of the actions and broadcasts of this service.
     * 
     * @return Returns a string that is prepended to the action and broadcast names.
     */
    public static String getPrefix()
    {
        // Static field initializers call this, so it must stay a constant with no instance state;
        // the extras use their own literal prefix and not this one.
        return "com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.";
    }

}
