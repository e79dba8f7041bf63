/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a
 * field and in private shared preferences, so the static is… helpers can read it from other
 * components. A load publishes its result through the static currentPlaylist; expand reads that
 * playlist and replaces it with the expanded one; save writes whatever playlist is current. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the loader and expander
 * that the worker thread may be using.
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

public class Radio160480_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.";

	// Shared preferences holding the current status
	private static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager";
	/**
	 * The single preferences key; its value is a PlaylistStatus constant name, which readStatus
	 * parses back with valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";

	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
	/**
	 * A long in milliseconds; 0 or less turns the staleness check off, and onHandleIntent uses
	 * 86400000 (24 hours) when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.action.EXPAND";
	/**
	 * Never reaches useful work in onHandleIntent; onStartCommand acts on it first.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.action.CANCEL";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread; the same holds for loader and cancelled.
	 */
	private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the persisted status; setStatus keeps the two in step, and the broadcast
     * helpers read this copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives a single service instance and is shared by every request type within
     * the process.
     */
    private static Playlist currentPlaylist;
    /**
     * Only a cancel request sets it; after that, later load and expand requests in this instance
     * are reported as cancelled.
     */
    private volatile boolean cancelled;

	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
    
    public Radio160480_PlaylistManager() {
		super("Radio160480_PlaylistManager");
	}

	/**
	 * Reads the persisted value, not the field, so it works without a bound service; it returns
	 * UNKNOWN when the key is absent, and valueOf throws if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			final String statusName = sp.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
    /**
     * Creates an intent to load a playlist from the given file, without a maximum age.
     * 
     * @param context
     * @param filename
     *		The file to load.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 disables the staleness check, unlike an intent without the extra, which
    	// gets the 24-hour default.
    	Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Radio160480_PlaylistManager.class);    		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
    }
    
    /*
     * Reads the playlist from the given file; returns null when it is missing, stale or unreadable.
     */
	private Playlist loadPlaylist(String filename, long maxageMilliSecs) {
    	Playlist loadedPlaylist = null;
    	
    	// Kept in a field so a cancel arriving on the main thread can mark it cancelled while load
    	// runs.
    	loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null) {
    		try {
    			// Taken before the load so the age compares the file's timestamp with the time of
    			// the request.
    			long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		
		    	// A cancelled load returns null without changing the status, so the status stays
		    	// LOADING. A failed one sets ERROR_LOADING.
		    	if (loader.isCancelled() == false) {
					if (loader.isFailed() == false) {
						// Example: with a max age of 86400000 and a timestamp 172800000 ms old,
						// age exceeds the limit and the status becomes STALE; a negative age from
						// a future timestamp is stale too.
						long age = now-loader.timestamp;
						boolean stale = maxageMilliSecs > 0 && (age < 0 || age > maxageMilliSecs);
						if (!stale) {
				    		loadedPlaylist = loader.getPlaylist(this);
				    		setStatus(PlaylistStatus.FRESH);
				    		AudioService.onPlaylistLoaded(loadedPlaylist);
						}
						else {
			    			setStatus(PlaylistStatus.STALE);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
		    	}
			} 
	    	catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
	    	catch (IOException e) {
	    		e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return loadedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
        // Every broadcast helper uses this, and onHandleIntent only runs after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
	 * broadcast, as does an IOException; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * EXTRA_STATUS is taken from the current status, so callers set the error status before
	 * calling; filename and id extras are added only when non-null.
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

	private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
	    broadcaster.sendBroadcast(intent);
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running loader
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel a running expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * commit in writeStatus is synchronous, so a readStatus right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(KEY_STATUS, newStatus);
    }
	
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
		    	// Set before the filename is checked, so a missing filename still moves through
		    	// LOADING to ERROR_LOADING.
		    	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxageMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxageMilliSecs);
					 // Cancellation is tested before the result, so a cancelled request is
					 // reported as CANCELLED_LOADING even if a playlist came back.
					 if (cancelled || (loader != null && loader.isCancelled()) 
			                 	|| (expander != null && expander.isCancelled())) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    }
					else if (playlist != null) {
						if (playlist != null) {
				        	Intent loadedIntent = new Intent();
				            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // Published before the broadcast so receivers calling
				            // getCurrentPlaylist see the new playlist.
				            setCurrentPlaylist(playlist);
				            loadedIntent.putExtra(EXTRA_FILENAME, filename);
				            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	    broadcaster.sendBroadcast(loadedIntent);
						}
						return;
					}
		    		else {
		            	Intent notLoadedIntent = new Intent();
		                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
		                // ERROR_LOADING.
		                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		        	    broadcaster.sendBroadcast(notLoadedIntent);
		    		}
				}
				else {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
				}
			}		
			else if (ACTION_EXPAND.equals(action)) {
				// Works on the playlist left by an earlier load; without one, the result is
				// ERROR_EXPANDING with no filename or id extras.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// All four IDs must name string-array resources; the 0 default is not a valid
					// resource ID, and getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null one leaves the flag as given, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
													
					Playlist expandedPlaylist = null;
					
					// A cancel that arrived before this request started skips the build entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand or onDestroy can cancel it
							// during addTracks or build.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

			    	// A cancel during the build wins over any result it produced.
			    	if (expander != null && expander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, playlistId);
				    }
					else if (expandedPlaylist != null) {
			    		setStatus(PlaylistStatus.EXPANDED);
			    		AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
				        	Intent expandedIntent = new Intent();
				            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The expanded playlist replaces the current one before the broadcast,
				            // so receivers read the new version.
				            setCurrentPlaylist(expandedPlaylist);
				            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				    	    broadcaster.sendBroadcast(expandedIntent);
						}
				    	
				    	// Runs after the EXPANDED broadcast, so the status then moves on to SAVED
				    	// or ERROR_SAVING.
				    	if (saveAfterExpanding) {
				    		savePlaylist(expandedPlaylist, filename);
				    	}
			    	}
			    	else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
			    	}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		    	return;
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
		    	return;
			}
			else if (ACTION_CANCEL.equals(action)) {
				// ignore this action, cancelling is handled in onStartCommand
			}
		}
	}
    
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel can reach
	 * work that is already running on the worker thread instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Cancel a running loader
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				// Cancel a running expander
				if (expander != null) {
					expander.cancel();
				}
				// The intent still goes to super and is queued; onHandleIntent ignores it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void writeStatus(String name, PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
}
