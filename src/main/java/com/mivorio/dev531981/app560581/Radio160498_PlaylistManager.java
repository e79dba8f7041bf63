/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread. Each step records a PlaylistStatus in both the status field and
 * private SharedPreferences, so the static readStatus helpers can report progress from any context
 * without a live service. Results go out as local broadcasts carrying the status, file name or
 * playlist id. A successful load or expand replaces the static currentPlaylist shared with the
 * rest of the app. Cancellation arrives through onStartCommand, which marks the active loader and
 * builder cancelled, and onHandleIntent checks those marks after each step.
 */
package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Holds one loader and one builder at a time; each new load, save or expand overwrites the field,
 * so cancellation reaches only the most recent one.
 */
public class Radio160498_PlaylistManager
    extends IntentService
{
    /**
     * Preferences file that mirrors the status; getPrefsName hands out this name with a dot
     * appended.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager";
    /**
     * Single key under which setStatus stores the enum name, parsed back by readStatus with
     * valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a loaded file; zero or less turns the staleness check off, and
     * a missing extra defaults to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static so it outlives each service instance; it is set by successful loads and expands and
     * by setCurrentPlaylist, and the expand action uses it as its base playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * These volatile fields are written on the worker thread and read from onStartCommand and
     * onDestroy on the main thread, or the other way round.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a CANCEL intent and not cleared in this class, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;
    
    public Radio160498_PlaylistManager()
    {
        super("Radio160498_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must exist before any intent is handled, since every result path sends through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel a running load, unless the playlist is being saved:
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                // Either a pending or a running loader counts as active; both are cancelled by
                // writing the state field directly.
                boolean isLoading = playlistLoader.isPending();
                boolean isSaving = playlistLoader.isRunning();
                if (isLoading || isSaving)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        // Cancel a running expansion:
        if (playlistBuilder != null)
        {
            boolean isBuilding = playlistBuilder.isRunning();
            boolean isGenerating = playlistBuilder.isPending();
            if (isBuilding || isGenerating)
            {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Appends a dot to PREFS_NAME; this class itself opens its preferences under PREFS_NAME
     * without the dot.
     */
    public static String getPrefsName()
    {
        return PREFS_NAME + ".";
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads the persisted value, so they report the last status committed by
     * any service instance, including one that has already stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Updates both copies together: the field that broadcastError reports and the preference the
     * static helpers read.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        storeStatus(PREF_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus right after setStatus sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Passes a max age of 0, which disables the staleness check in loadPlaylistFile, so intents
     * from this factory load the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        return new Intent(ACTION_LOAD, null, context, Radio160498_PlaylistManager.class)
        .putExtra(EXTRA_FILENAME, filename)
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Dispatches on the action: LOAD ends with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR;
     * EXPAND ends with PLAYLIST_EXPANDED, optionally followed by a save, or with ERROR; SAVE ends
     * with PLAYLIST_SAVED or ERROR.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Gets data from the incoming Intent
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // Set before the name is validated, so an empty name shows LOADING briefly and
                // then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means one day, 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null when the file is missing, stale or failed to load; the status field then
                // says which.
                Playlist playlist = loadPlaylistFile(filename, maxAge);

                // Only broadcast success if not cancelled by user:
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
                {
                    // Cancellation of any loader or builder still held by this instance counts,
                    // even if a playlist was produced; that playlist is dropped and
                    // currentPlaylist stays unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist == null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylistFile left behind: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    // Broadcasts the Intent to receivers in this app.
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
                else if (playlist != null)
                {
                    // Build broadcast Intent:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success, after loadPlaylistFile has already handed the
                    // playlist to AudioService.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    // Broadcasts the Intent to receivers in this app.
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                String playlistId = null;
                // Expansion always starts from the static currentPlaylist; without one, the final
                // else reports ERROR_EXPANDING with no id.
                Playlist oldPlaylist = currentPlaylist;
                Playlist playlist =  null;
                if (oldPlaylist != null)
                {
                    playlistId = oldPlaylist.id;

                    // A missing id extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // An empty name disables auto-save; a null name still reads the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before building, so a CANCEL handled earlier in this instance skips
                    // the expansion entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else if (oldPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The expanded playlist keeps the old id, folder, author, category
                            // and image url. Only the tracks come from the resource arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                            if (playlistBuilder != null)
                            {
                                String[] newFiles = resources.getStringArray(filesResId);
                                String[] newTitles = resources.getStringArray(titlesResId);
                                String[] newDescriptions = resources.getStringArray(descriptionsResId);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResId);
                                playlistBuilder.author = oldPlaylist.author;
                                playlistBuilder.category = oldPlaylist.category;
                                playlistBuilder.imageUrl = oldPlaylist.imageUrl;
                                playlist = playlistBuilder.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while the builder runs wins over a built playlist,
                    // which is then discarded.
                    if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        // Send updated audio items to AudioService:
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the old playlist, and runs before currentPlaylist is swapped to
                        // the new one.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        // Build broadcast Intent:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcasts the Intent to receivers in this app.
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        // Auto-save playlist:
                        if (save)
                        {
                            // Runs after the EXPANDED broadcast, so receivers see
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again, or ERROR_SAVING; a null currentPlaylist ends as
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand() for cancellation of interruptable code:
            }
        }
    }

    /**
     * Runs on the main thread for each start request before the intent is queued, so a CANCEL can
     * reach a load or expand that is occupying the worker thread. The CANCEL intent is still
     * passed to super and queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // Cancel any running load or expansion:
                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null)
                {
                    playlistBuilder.cancel();
                }

                // Stop self:
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; every other outcome returns null and leaves the reason in status. A cancelled
     * load sets no status here, leaving LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load, so time spent loading does not add to the file's age.
                long systemTimeMillis = System.currentTimeMillis();

                // A missing file throws a FileNotFoundException:
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    // Example: with a maxAge of 86,400,000 and a timestamp 90,000,000 ms ago,
                    // fileAge is 90,000,000, over the limit, so STALE. A negative age, from a
                    // timestamp in the future, is stale too.
                    long fileAge = systemTimeMillis - playlistLoader.timestamp;
                    if (maxAgeMillis > 0
                            && (fileAge < 0
                            || fileAge > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before PLAYLIST_LOADED is broadcast
                    // and before the cancellation check in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (playlistLoader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING before touching the
     * loader. On success it reports SAVED and PLAYLIST_SAVED; an IOException from save falls
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replaces playlistLoader, so onDestroy and a CANCEL now see this save loader; onDestroy
        // leaves it alone while status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
        {
            return;
        }

        try
        {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports the current status field, so callers set the status first. Filename and id are added
     * only when non-null, so receivers must treat each as optional.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        // Broadcasts the Intent to receivers in this app.
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
