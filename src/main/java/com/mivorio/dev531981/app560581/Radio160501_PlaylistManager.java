/*
 * Runs load, expand and save requests for playlists one at a time on the IntentService worker
 * thread. It records each step as a PlaylistStatus, both in a field and in private
 * SharedPreferences, so callers can poll it through readStatus and the is* helpers. Load reads a
 * stored playlist, rejects it when it is older than the requested age, makes it the static current
 * playlist and sends a local broadcast. Expand rebuilds the current playlist from string-array
 * resources, replaces it and can then save it. Cancel intents are caught in onStartCommand on the
 * main thread, and onHandleIntent checks the resulting flags after each step.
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
 * An {@link IntentService} subclass for loading, expanding or saving playlists in a background thread.
 *
 */
public class Radio160501_PlaylistManager extends IntentService {

    /**
     * Mirrors the status that setStatus last persisted; volatile because onDestroy reads it on the
     * main thread while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the current load or save, replaced on each one; onStartCommand and onDestroy set
     * its state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set by a cancel intent in onStartCommand on the main thread and read by the load and expand
     * paths on the worker thread.
     */
    private volatile boolean cancelled;

    // the current playlist
    private static Playlist currentPlaylist;

    /**
     * Obtained in onCreate; every broadcast from this service goes through it, so only receivers
     * registered in this app's process get them.
     */
    private LocalBroadcastManager localBroadcastManager;


    /**
     * onHandleIntent dispatches on these actions; ACTION_CANCEL does its work earlier, in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.action.CANCEL";

    /**
     * Sent by the service; every action string here starts with the prefix returned by
     * getActionPrefix.
     */
    private static final String ACTION_BRCST_PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BRCST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BRCST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BRCST_PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BRCST_ERROR = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.ERROR";

    /**
     * Carries the playlist id on loaded and expanded broadcasts, and on expand errors when an id
     * is known.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";


    /*
        Extras for loading a playlist
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds; if the extra is absent the load uses DEFAULT_MAX_AGE_MILLISECS,
     * and zero or less disables the check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /*
        Extras for expanding a playlist
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Each id is read with a default of 0 when the extra is missing.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Used together with EXTRA_FILENAME, which names the file to save to once the playlist is
     * expanded.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries status.name() on error and not-loaded broadcasts so receivers can tell the cause.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";

    /**
     * Preferences file holding the status as an enum name under PREF_STATUS, written by
     * storeStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L; // 1 day



    /**
     * The name is given to IntentService for its worker thread.
     */
    public Radio160501_PlaylistManager() {
        super("Radio160501_PlaylistManager");
    }

    /**
     * Builds an explicit intent addressed to this service; the max age of 0 makes loadPlaylist
     * skip the age check.
     */
    static Intent createLoadIntent(Context context, String playlistFile) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio160501_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFile);

        // no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }//createLoadIntent

    /**
     * Returns the loaded playlist, or null with the status set to ERROR_LOADING, STALE, NOT_FOUND
     * or ERROR_LOADING on an IOException; on a cancelled load it returns null and leaves the
     * status as it was. For example, with maxAge 86,400,000 and a stored timestamp 90,000,000 ms
     * before nowTime, diff exceeds maxAge, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge) {

        Playlist newPlaylist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore == null) return newPlaylist;


        try {
            // Captured before the load, so the age is measured from when loading began rather than
            // from when it ended.
            long nowTime = System.currentTimeMillis();
            playlistStore.load(this, playlistFile);

            // A cancelled load returns without touching the status, leaving LOADING for
            // onHandleIntent to resolve; a failed load is reported as ERROR_LOADING.
            if (playlistStore.isCancelled()) return newPlaylist;
            if (playlistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return newPlaylist;
            }

            // A stored timestamp later than nowTime gives a negative diff, which the next check
            // treats as stale.
            long diff = nowTime - playlistStore.timestamp;

            // If the stored timestamp is too old (or in the future) we won't load it.
            // maxAge of zero or less indicates no age limit
            if (maxAge > 0l && (diff < 0 || diff > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return newPlaylist;
            }
            // AudioService is told about the playlist here, before onHandleIntent stores it as the
            // current playlist and broadcasts it.
            newPlaylist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(newPlaylist);
            return newPlaylist;

        } catch (FileNotFoundException e) {
            // This catch comes before the IOException one because FileNotFoundException is a
            // subclass and would otherwise be caught there.
            setStatus(PlaylistStatus.NOT_FOUND);
            return newPlaylist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return newPlaylist;
        } //_try
    }//loadPlaylist

    /**
     * Reads the status of the service from preference/option storage
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // UNKNOWN is returned when the key was never written; a stored string that is not a
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                String vs = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(vs);
            }
        }

        return result;
    }//readStatus


    public static String getActionPrefix() {
        return "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so the value is shared across service instances in the process; the
        // expand and save actions both start from it.
        currentPlaylist = playlist;
    }//setCurrentPlaylist

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
     * without writing anything. Otherwise the playlist is wrapped in a loader and saved, followed
     * by SAVED and a saved broadcast, or by ERROR_SAVING and an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFile, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so onDestroy can see it; while status is SAVING, onDestroy
        // does not cancel it.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) return;

        try {
            playlistStore.save(this,playlistFile);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(playlistFile);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFile, null);
        }
    }//savePlaylist


    /**
     * Every caller runs on the worker thread, so the synchronous commit in storeStatus does not
     * block the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }//setStatus


    /**
     * Tells receivers that the file was written, using the same filename extra as the load
     * broadcasts.
     */
    private void broadcastPlaylistSaved(String filename) {

        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(ACTION_BRCST_PLAYLIST_SAVED);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intentToBroadcast);

    }


    private void storeStatus(String name, PlaylistStatus ps) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(name, ps.name());
                spe.commit();
            }
        }
    }

    /**
     * Broadcasts a message that notifies the listener of an error that occurred.
     *
     */
    private void broadcastError(String filename, String playlistID) {

        // The status extra comes from the field, so each caller sets the failure status before
        // calling this method.
        Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(ACTION_BRCST_ERROR);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentToBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) intentToBroadcast.putExtra(EXTRA_FILENAME, filename);

        if (playlistID != null) intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);

        localBroadcastManager.sendBroadcast(intentToBroadcast);

    }//broadcastError *



    /**
     * Returns whatever the last successful load, expand or setCurrentPlaylist stored; it is null
     * until one of these happens.
     */
    static Playlist getCurrentPlaylist() {
        return Radio160501_PlaylistManager.currentPlaylist;
    }

    /**
     * Checks if the playlist manager is currently expanding a playlist
     *
     * @param caller the Context or Activity calling this method
     */
    static boolean isExpanding(ContextWrapper caller) {
        // Reads the persisted status instead of the field, so code outside the service can query
        // it through any ContextWrapper.
        PlaylistStatus ps = readStatus(caller);
        return ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is currently loading or expanding a playlist
     *
     * @param caller the Context or Activity calling this method
     */
    static boolean isLoading(ContextWrapper caller) {

        PlaylistStatus ps = readStatus(caller);
        // EXPANDING counts as loading here as well.
        return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the playlist manager is currently saving or expanding a playlist
     *
     * @param caller the Context or Activity calling this method
     */
    static boolean isSaving(ContextWrapper caller) {

        PlaylistStatus ps = readStatus(caller);
        // EXPANDING counts as saving here as well.
        return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates the service
     */
    @Override
    public void onCreate() {
        // The broadcast manager must exist before any intent is handled, because every result path
        // sends through it.
        super.onCreate();
        // gets the localbroadcastmanager to send intents
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }//onCreate


    /**
     * Runs on the main thread. A loader that is pending or running is marked CANCELLED unless a
     * save is under way, while a pending or running builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        // a save in progress is not cancelled
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }//_if playlistStore
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }//_if playlistExpander
        }//_if playlistExpander
        super.onDestroy();
    }//onDestroy


    /**
     * Starts this service to perform action Loading or Expanding or Saving a playlist.
     * If the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored and no status is written.
        if (intent == null) return;

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // LOADING is written before the filename check, so a missing filename goes from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist;
            final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the default one-day limit applies; createLoadIntent always sends
            // 0, which means no limit.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (playlistFile != null && !"".equals(playlistFile)) {
                playlist = loadPlaylist(playlistFile, maxAge);

                // if the task was cancelled, an error is broadcast instead
                if (this.cancelled || (playlistStore != null && playlistStore.isCancelled())) {
                    // Cancellation wins over the load result: a playlist that loaded fine is
                    // dropped here, and the current playlist is left unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                // if the expander was cancelled, an error is broadcast instead
                if (playlistExpander != null && playlistExpander.isCancelled()) {

                    // A builder still marked cancelled from an expand also makes this load end as
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFile, null);
                    return;
                }

                // The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    // if the playlist didn't load for some reason, send a broadcast
                    Intent intentToBroadcast = new Intent();
                    // The status extra is the value loadPlaylist set, such as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    intentToBroadcast.setAction(ACTION_BRCST_PLAYLIST_NOT_LOADED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentToBroadcast.putExtra(EXTRA_FILENAME, playlistFile);

                    localBroadcastManager.sendBroadcast(intentToBroadcast);

                } else {
                    if (playlist != null) {
                        Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(ACTION_BRCST_PLAYLIST_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static current playlist changes only when a load succeeds; failed or
                        // cancelled loads keep the previous one.
                        Radio160501_PlaylistManager.currentPlaylist = playlist;
                        intentToBroadcast.putExtra(EXTRA_FILENAME, playlistFile);
                        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        localBroadcastManager.sendBroadcast(intentToBroadcast);
                    }
                }
            }  else { setStatus(PlaylistStatus.ERROR_LOADING);   broadcastError(playlistFile, null); }



        } else if (ACTION_EXPAND.equals(action)) {

            // EXPANDING is written first, so isLoading and isSaving both report true for the whole
            // expand.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // Takes a snapshot of the shared static so the rest of the expand works on one
            // playlist even if setCurrentPlaylist is called meanwhile.
            final Playlist origPlaylist = Radio160501_PlaylistManager.currentPlaylist;
            String playlistID = null;

            if (origPlaylist != null) {

                playlistID = origPlaylist.id;
                final Resources res = getResources();

                // A missing extra arrives here as resource id 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, so the boolean extra alone decides
                // whether to save; savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                // A cancel that arrived before this point stops the expand before the builder is
                // created.
                if (this.cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;

                } else {

                    if (origPlaylist != null) {

                        if (res != null) {

                            // The builder reuses the original id and folder, so the expanded
                            // playlist keeps the same id in its broadcast.
                            playlistExpander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.folder);

                            if (playlistExpander != null) {
                                final String[] files =
                                        res.getStringArray(filesResId);
                                final String[] titles =
                                        res.getStringArray(titlesResId);
                                final String[] descriptions =
                                        res.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        res.getStringArray(trackTypesResId);

                                // copy info over to the new playlist
                                playlistExpander.author = origPlaylist.author;
                                playlistExpander.link = origPlaylist.link;
                                playlistExpander.description = origPlaylist.description;
                                playlistExpander.imageUrl = origPlaylist.imageUrl;

                                // The four arrays are passed to addTracks in parallel and the
                                // chained build produces the new playlist.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

                            }//_if playlistExpander
                        }//_if res
                    }//_if origPlaylist

                }//_if cancelled


                // Catches a cancel that the main thread sent to the builder while it was working.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                }


                // if no new playlist was created
                if (playlist == null) {

                    // A null result after the build is reported as ERROR_EXPANDING with the
                    // original playlist's id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylist.id);

                    return;
                }


                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the original playlist, and the current playlist is
                // replaced only afterwards in the broadcast block.
                AudioService.onPlaylistExpanded(origPlaylist);


                if (playlist != null) {
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(ACTION_BRCST_PLAYLIST_EXPANDED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Radio160501_PlaylistManager.currentPlaylist = playlist;
                    intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(intentToBroadcast);
                }

                // Saving runs after the expanded broadcast, so the status goes EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveFilename);
                }

            } else {

                // There was no current playlist, so playlistID is still null and the error
                // broadcast has no id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }//_if origPlaylist


        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
            // unusable.
            setStatus(PlaylistStatus.SAVING);

            final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared current playlist; when none has been set, this ends in
            // ERROR_SAVING.
            savePlaylist(Radio160501_PlaylistManager.currentPlaylist, playlistFile);

        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }//_if if ACTION_LOAD

    }//onHandleIntent


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel takes effect at once
        // instead of waiting behind the queued work it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();

            }//_if action
        }//_if intent
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand



} //Radio160501_PlaylistManager
