/*
 * An IntentService that runs four actions one at a time on its worker thread: load a playlist
 * file, expand the current playlist with tracks from string-array resources, save the current
 * playlist to a file, and cancel. Each step goes through setStatus, which keeps a PlaylistStatus
 * in the volatile field and in SharedPreferences, so the static helpers can answer isLoading and
 * the like for other components without binding to the service. Results go out as local
 * broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND
 * and SAVE then read, so a playlist must be loaded or set before either is useful. CANCEL is
 * caught in onStartCommand on the main thread, because the queued onHandleIntent would only reach
 * it after the running job ends.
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

public class Radio160492_PlaylistManager extends IntentService
{
    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * setStatus writes to this preferences file and loadStatus reads from it, so both must use the
     * same name.
     */
    private static final String PREF_FILENAME = "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Variables
    private static Playlist currentPlaylist;

    /**
     * The worker thread assigns these, and onStartCommand and onDestroy read them on the main
     * thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in step with the persisted value by setStatus; the error and not-loaded broadcasts send
     * its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once CANCEL sets this, nothing resets it, so every later LOAD or EXPAND handled by this
     * instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static helper methods
     */

    static Intent buildLoadIntent(Context ctx, String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, which runs only when
        // maxAgeMs > 0; without this extra the default is one day.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio160492_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static PlaylistStatus loadStatus(ContextWrapper ctx)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when nothing is stored yet; otherwise the name written by saveStatus is
        // mapped back with valueOf.
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    public static String getActionPrefix()
    {
        // The ACTION_ and BROADCAST_ constants start with this string; the EXTRA_ constants use a
        // different prefix.
        return "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.";
    }

    static void setPlaylist(Playlist p)
    {
        // Static, so the value is shared by every instance of the service and by callers; the
        // loaded and expanded broadcast methods also overwrite it.
        currentPlaylist = p;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return loadStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus s = loadStatus(ctx);
        // An expansion counts as loading here, as it does in isSavingOrExpanding below.
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus s = loadStatus(ctx);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /*
     * Constructor
     */

    public Radio160492_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Radio160492_PlaylistManager");
    }

    /*
     * Public methods
     */

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper depends on this manager, and onCreate always runs before any
        // intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A pending or running loader is cancelled unless a save is in progress, since
        // savePlaylist reuses the loader field for writing.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and the stored status is left as it was.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // The status is stored before any work starts, so isLoading is already true for other
            // components while the file is read.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the caller leaves out the extra, the default is 24*60*60*1000 = 86,400,000 ms.
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);

            // Only a null filename is left out of the error broadcast; an empty one is still sent
            // as "".
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            final Playlist p = loadPlaylist(filename, maxAgeMs);
            // Cancellation is checked after loadPlaylist returns and replaces whatever status it
            // set. An expander already cancelled by an earlier EXPAND on this instance also makes
            // the load count as cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (p != null) {
                broadcastPlaylistLoaded(p, filename);
            } else {
                // The broadcast carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why.
                broadcastPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist p = null;
            // Expansion starts from the static playlist, so a LOAD or setPlaylist must come first.
            Playlist old = currentPlaylist;

            if (old == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // All four ids must be supplied: 0 is not a valid resource id, and getStringArray
            // throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving happens only if the flag is set and the filename is not "". A null filename
            // passes this test, but savePlaylist then ends with ERROR_SAVING.
            final boolean saveAfterExpansion = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old.id);
                return;

            } else if (old != null) {
                final Resources res = getResources();
                if (res != null) {
                    // The new builder keeps the old id and folder, copies the old metadata, and is
                    // stored in the field so a CANCEL can stop it while addTracks runs.
                    expander = new Playlist.PlaylistBuilder(old.id, old.folder);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.description = old.description;
                        expander.author = old.author;
                        expander.imageUrl = old.imageUrl;
                        expander.link = old.link;
                        p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during the build takes priority over a playlist the build may
            // have returned.
            if ((expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, old.id);
            }
            else if (p != null) {

                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the old playlist before broadcastPlaylistExpanded replaces
                // currentPlaylist with p.
                AudioService.onPlaylistExpanded(old);

                if (p != null) {
                    broadcastPlaylistExpanded(p);
                }

                // If desired, save playlist to file
                if (saveAfterExpansion) {
                    // savePlaylist moves the status on to SAVING and then to SAVED or
                    // ERROR_SAVING, so EXPANDED is not the final stored status.
                    savePlaylist(p, filename);
                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, old.id);
            }
        }
        else if (ACTION_SAVE.equals(action)) {

            setStatus(PlaylistStatus.SAVING);

            // The static playlist is saved; if it is null, savePlaylist stores ERROR_SAVING and
            // broadcasts an error.
            final Playlist p = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(p, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here - service is already cancelled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel? (do this straight away, not in the queued onHandleIntent method)
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // This runs on the main thread before the intent is queued, so a job running on the
            // worker thread sees the flags at once.
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        // Passing the intent to super still queues it, so onHandleIntent later receives
        // ACTION_CANCEL and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Private methods
     */

    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist p = null;

        // Create the loader object
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return p;

        // The field is set before load starts, so a cancel from the main thread can reach this
        // loader while it reads.
        try {
            // The time is taken before loading, so the time spent reading does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            if (!(loader.isCancelled() || loader.isFailed())) {
                // Age of the playlist
                long age = now - loader.timestamp;

                // With maxAgeMs = 86,400,000 and a file stamped 25 hours ago, age = 90,000,000,
                // which is over the limit, so the result is STALE and null. A timestamp in the
                // future gives a negative age and is also stale.
                if (maxAgeMs > 0L && (age < 0L || age > maxAgeMs)) {
                    setStatus(PlaylistStatus.STALE);
                    return p;
                }

                // Load the playlist from file
                p = loader.getPlaylist(this);

                // FRESH is set only once getPlaylist has returned. AudioService is told here,
                // before broadcastPlaylistLoaded makes p the current playlist.
                setStatus(PlaylistStatus.FRESH);

                // Tell service about the change of playlist
                AudioService.onPlaylistLoaded(p);
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return p;
    }

    private void savePlaylist(Playlist p, String filename)
    {
        boolean error = false;

        // A missing playlist or filename skips the loader entirely and goes straight to the error
        // path.
        if (p==null || filename == null || "".equals(filename)) {
            // Error
            error = true;
        } else {
            // SAVING is set before the loader field is replaced, so onDestroy will not cancel the
            // loader used for this write.
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist to a file
            loader = new Playlist.PlaylistLoader(p);
            if (loader != null) {
                try {
                    // On success SAVED is stored before the broadcast goes out. An IOException
                    // leads to ERROR_SAVING and an error broadcast that carries the filename.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist p, String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the current playlist
        currentPlaylist = p;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why no playlist came back.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist p)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Set the current playlist
        currentPlaylist = p;
        intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and id are added only when they are not
        // null.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    private void setStatus(PlaylistStatus s)
    {
        // The field feeds the broadcasts in this instance, and the preferences feed the static
        // queries from other components.
        status = s;
        saveStatus(PREF_STATUS, s);
    }

    /**
     * Stores the status under the given key in the shared preferences.
     */
    private void saveStatus(String identifier, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(identifier, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // broadcast that follows it is sent.
        editor.commit();
    }
}
