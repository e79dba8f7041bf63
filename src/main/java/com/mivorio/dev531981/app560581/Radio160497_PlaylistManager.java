/*
 * An IntentService that takes load, expand and save requests for a playlist and runs them one at a
 * time on its worker thread. Each step's status is kept in a field and also persisted to shared
 * preferences, so other components can poll it through readStatus, isLoading, isExpanding and
 * isBusy. Outcomes go out as local broadcasts. A successful load or expand replaces the static
 * currentPlaylist. Expand rebuilds that playlist from string-array resources named in the intent
 * and can save it afterwards. CANCEL intents are handled in onStartCommand on the main thread, so
 * they can reach a job already running on the worker thread.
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

public class Radio160497_PlaylistManager extends IntentService {
    /**
     * The trailing dot lets each constant below append a dotted suffix to form a qualified name.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev531981.app560581.";
    /**
     * The same preferences file is written by saveStatus and read by the static readStatus, so
     * both must use this name.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + "Radio160497.PlaylistManager";
    private static final String ACTION_LOAD = PACKAGE_NAME + "Radio160497.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + "Radio160497.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + "Radio160497.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + "Radio160497.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These go out through LocalBroadcastManager, so only receivers registered in this process get
     * them, and every broadcast the service sends adds CATEGORY.
     */
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + "Radio160497.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "Radio160497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + "Radio160497.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + "Radio160497.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = PACKAGE_NAME + "Radio160497.PlaylistManager.broadcast.ERROR";

    private static final String CATEGORY = "android.intent.category.DEFAULT";

    // shared preferences key under which the current status is stored
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static so it outlives the service instance and can be read through getCurrentPlaylist. It is
     * replaced only by a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * The three volatile fields are written on the worker thread in onHandleIntent and read on the
     * main thread in onStartCommand and onDestroy. status holds the last value passed to
     * setStatus, which broadcastError and the NOT_LOADED broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, which only applies when maxAgeMillis
     * > 0. A load intent without this extra gets 86,400,000 ms, that is 24 hours, in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio160497_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE, 0L); //no max age, always load the file specified
        return result;
    }

    /**
     * Set to true by a CANCEL intent in onStartCommand and read on the worker thread after a load
     * and before an expand.
     */
    private volatile boolean cancelled;

    public Radio160497_PlaylistManager() {
        super("Radio160497_PlaylistManager");
    }

    /**
     * Reads only the header first, so a stale file is rejected before its tracks are read. If the
     * header read is cancelled, null comes back and the status stays as the caller left it; if it
     * fails, null comes back with ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return null;
        try {
            Playlist playlist = null;
            // The clock is read before the file, so the age is measured from the start of the
            // request. For example, with max age 86,400,000 and a header timestamp 90,000,000 ms
            // before now, age 90,000,000 exceeds the limit and the result is STALE. A timestamp in
            // the future gives a negative age and is also STALE.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, fileName);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                long age = now - playlistLoader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends the LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistLoader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Works from any ContextWrapper, so callers outside the service can read the persisted status.
     * A missing key gives UNKNOWN. The stored enum name is parsed with valueOf, which throws
     * IllegalArgumentException for a name not in PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = STATUS_KEY;
            if (prefs.contains(key)) {
                result = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Every ACTION_ and broadcast action string starts with this prefix. The extras and PREFS_NAME
     * do not, because PREFS_NAME has no trailing dot.
     */
    public static String getPrefix() {
        return PACKAGE_NAME + "Radio160497.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio160497_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * that carries the filename only if it is non-null. Otherwise the playlist is wrapped in a new
     * loader, which replaces playlistLoader, and success ends with SAVED and a SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updating the field and the preferences together keeps this instance's broadcasts and the
     * readStatus callers in agreement.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the stored status is current before setStatus returns and
     * before any broadcast sent after it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so callers set the status first. The
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Busy means saving or expanding. Unlike isLoading, it does not count LOADING.
     */
    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled. A pending or running load is cancelled by setting its state directly, and the
        // expander through cancel().
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // during the read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested after loadPlaylist returns and overrides its result,
                    // so a load that finished is still reported as CANCELLED_LOADING.
                    if (this.cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intentOut = new Intent();
                            intentOut.setAction(ACTION_PLAYLIST_LOADED);
                            intentOut.addCategory(CATEGORY);
                            // The static is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            intentOut.putExtra(EXTRA_FILENAME, filename);
                            intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentOut);
                        }
                    } else {
                        // Sent with the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        Intent intentOut = new Intent();
                        intentOut.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentOut.addCategory(CATEGORY);
                        intentOut.putExtra(EXTRA_STATUS, status.name());
                        intentOut.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentOut);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is taken so that a later setCurrentPlaylist does not change the
                // source mid-build. workingId is kept for the error broadcasts.
                Playlist working = currentPlaylist;
                String workingId = (working == null) ? null : working.id;
                Playlist playlist = null;
                if (working != null) {
                    // Each extra names a string-array resource, and 0 is the default when the
                    // extra is absent.
                    int resFiles = intent.getIntExtra(EXTRA_FILES, 0);
                    int resTitles = intent.getIntExtra(EXTRA_TITLES, 0);
                    int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                    int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and is
                    // then rejected by savePlaylist with ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, working.id);
                        return;
                    } else if (working != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the working playlist's id and folder. The header
                            // fields below are copied over, but the working playlist's own tracks
                            // are not passed in.
                            playlistExpander = new Playlist.PlaylistBuilder(working.id, working.folder);
                            if (playlistExpander != null) {

                                String[] files = res.getStringArray(resFiles);
                                String[] titles = res.getStringArray(resTitles);
                                String[] descriptions = res.getStringArray(resDescriptions);
                                String[] trackTypes = res.getStringArray(resTrackTypes);

                                playlistExpander.description = working.description;
                                playlistExpander.imageUrl = working.imageUrl;
                                playlistExpander.author = working.author;
                                playlistExpander.link = working.link;
                                // The four arrays are passed in the order files, titles,
                                // descriptions, track types.
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A CANCEL that arrives during the build only sets the expander's cancelled
                    // state, so the check comes after build() returns.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(working);
                        if (playlist != null) {
                            Intent intentOut = new Intent();
                            intentOut.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentOut.addCategory(CATEGORY);
                            // The static is replaced before the EXPANDED broadcast, so receivers
                            // read the expanded playlist.
                            currentPlaylist = playlist;
                            intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentOut);
                        }

                        // Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
                        // first and then SAVED or an error.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, workingId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, workingId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. savePlaylist sets SAVING again, or
                // ERROR_SAVING if the playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //ignore
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so CANCEL
     * reaches a job already running. The CANCEL intent is still passed to super and is later
     * ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The loader is cancelled by setting its state directly, while the builder has a
                // cancel() method.
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
