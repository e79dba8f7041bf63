/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action is getActionPrefix() plus a suffix.
 * The last loaded or expanded playlist lives in the static currentPlaylist, which expand and save
 * read, so they need a successful load or a setCurrentPlaylist call first. Every step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences named by TAG, so
 * readStatus and the isLoading, isExpanding and isBusy helpers can query progress from any
 * context. A cancel request is handled on the main thread in onStartCommand, and the worker checks
 * the flags it sets after its step returns.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio160482_PlaylistManager extends IntentService {

    /**
     * Request actions dispatched in onHandleIntent; ACTION_CANCEL does its work in onStartCommand
     * instead, and the queued copy is ignored.
     */
    static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.action.CANCEL";

    /**
     * Extras used both on request intents and on the broadcasts sent back; EXTRA_STATUS carries a
     * PlaylistStatus name, and the resource-id extras feed the expand step.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Serves as the SharedPreferences file name for the status and, with a trailing dot, as the
     * prefix of every broadcast action.
     */
    private static final String TAG = "com.mivorio.dev531981.app560581.Radio160482.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread but read and cancelled on the main thread in onStartCommand and
     * onDestroy, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Once set by a cancel request it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio160482_PlaylistManager() {
        // The name given here becomes the name of the worker thread.
        super(Radio160482_PlaylistManager.class.getSimpleName());
		
    }

	static Intent buildLoadIntent(Context ctx, String filename) {
        Intent ret = new Intent(ACTION_LOAD, null, ctx, Radio160482_PlaylistManager.class);
        ret.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, whereas a load intent
        // without this extra gets one day (86400000 ms) in onHandleIntent.
        ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }
	
    /**
     * Returns null when the read is cancelled or fails, when the file is stale, missing or
     * unreadable. Only a cancel leaves the status unchanged here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist ret = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age compares the file's timestamp with the request
                // time rather than the finish time.
                long now = System.currentTimeMillis();
                
                loader.load(this, filename);
                
                if(!(loader.isCancelled() || loader.isFailed()) ) {
                    long age = now - loader.timestamp;
                    // Example with maxAge 86400000: a timestamp 25 hours old gives age 90000000,
                    // which exceeds it, so the status becomes STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also stale, and maxAge 0
                    // skips the check.
                    if(maxAgeMilliseconds > 0L && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(ret);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }	
           
        }
        return ret;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the shared loader field, so onDestroy sees this saver; it leaves it running
            // because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Reached on invalid arguments or an IOException; when filename is null the error
        // broadcast simply omits that extra.
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

	private void sendSavedBroadcast(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Carries the current status name, so callers set the status before calling; null filename or
	 * id leaves that extra out.
	 */
	private void sendErrorBroadcast(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(id != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses this manager, and IntentService runs onCreate before any
        // onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may still be busy, so a cancel reaches the
        // running job instead of waiting behind it in the queue.
        if(intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        
        // The cancel intent is still queued by super and later reaches onHandleIntent, which does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy() {
        // A save in progress is not cancelled on destroy; only a pending or running load is.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns because a cancel may arrive while the
                    // file is being read.
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
                        //the loader will set the status. but this broadcast needs to be sent
                        if(playlist != null) {	
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so a failed load
							// keeps the earlier playlist for expand and save.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);					
						}
                    } else {
                        // error loading playlist
                        Intent notLoadedIntent = new Intent();
                        // Carries whatever status loadPlaylist left behind, such as STALE or
                        // NOT_FOUND.
                        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
			} else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the expand works on one playlist even if it is
                // replaced meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String id = basePlaylist.id;
                    // A missing resource id defaults to 0.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename; a missing (null) filename
                    // passes this check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel that arrived before this request ran ends it before any resources
                    // are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
					} else if(basePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the base id and folder, copies link, description,
							// author and category below, then appends tracks from the four string
							// arrays.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
							if(expander != null) {
								String[] files = res.getStringArray(filesRes),
												titles = res.getStringArray(titlesRes),
												descriptions = res.getStringArray(descriptionsRes),
												trackTypes = res.getStringArray(typesRes);
								Playlist.PlaylistBuilder builder = expander;
								builder.link = basePlaylist.link;
								builder.description = basePlaylist.description;
								builder.author = basePlaylist.author;
								builder.category = basePlaylist.category;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
                    }
                    if (expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, id);
					} else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the base playlist, not the newly built one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        final Playlist newPlaylist = playlist;
                        if(newPlaylist != null) {	
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist before saving, so a
							// later ACTION_SAVE writes it as well.
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);					
						}
                        if (save) {
                            // The save sends its own SAVED or ERROR broadcast after the EXPANDED
                            // one, and the final status becomes SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    // Reached when nothing has been loaded or set as the current playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
			} else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field is set first so a broadcast sent right after reads the new status.
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences	sp = getSharedPreferences(TAG, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if(spe != null) {
                spe.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                spe.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        if(sp != null && sp.contains(KEY_STATUS)) {
            ret = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// SAVING and EXPANDING count as busy, but LOADING does not.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    public static String getActionPrefix() {
        // Example: this prefix plus "broadcast.PLAYLIST_SAVED" gives the action sent by
        // sendSavedBroadcast.
        return TAG + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Sets the playlist that later expand and save requests work on.
        currentPlaylist = playlist;
    }


}
