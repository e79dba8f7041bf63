/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * from any Context without holding the service. The playlist most recently loaded or expanded
 * lives in a static field, and expand and save work on that field, so they only have something to
 * act on after a load, an expand or a setLoadedPlaylist call. Cancel requests skip the queue:
 * onStartCommand runs on the main thread and flags the active loader or builder as cancelled, and
 * the worker checks those flags after loading or building.
 */
package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev531981.app560581.Playlist.PlaylistBuilder;
import com.mivorio.dev531981.app560581.Playlist.PlaylistLoader;
import com.mivorio.dev531981.app560581.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio160494_PlaylistManager extends IntentService {
	
	/**
	 * ACTION_PREFIX is a compile-time constant, so it already has its value when this static
	 * initializer calls getActionPrefix; BROADCAST_ERROR, for example, becomes ACTION_PREFIX +
	 * "broadcast.ERROR".
	 */
	private static final String BROADCAST_PREFIX = Radio160494_PlaylistManager.getActionPrefix() + "broadcast.";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * ACTION_* strings name requests sent to this service, while BROADCAST_* actions and EXTRA_*
	 * keys are what receivers of its local broadcasts match on.
	 */
	public static final String ACTION_PREFIX = "com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	static final String PLAYLIST_ID_PREFIX = "com.mivorio.dev531981.app560581.";
	static final String EXTRA_PREFIX = PLAYLIST_ID_PREFIX + "PlaylistManager.extra.";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * In this class the file holds only the STATUS key, and its value is a PlaylistStatus name.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev531981.app560581.Radio160494.PlaylistManager";
	private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
	
	/**
	 * Mirrors the last value written by setStatus. It is volatile because onDestroy reads it on
	 * the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static so the playlist outlives each service instance: IntentService stops itself once its
	 * queue is empty, and the next request runs in a new instance that still finds the playlist
	 * here.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Set by a cancel request on the main thread and read on the worker thread, like loader and
	 * expander, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	
	public Radio160494_PlaylistManager() {
		
		super("Radio160494_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any
	 * age is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio160494_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled. In each of these
	 * cases except cancellation the matching status is already set, and onHandleIntent then
	 * reports it; a cancelled load leaves the status at LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {

		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		if (loader != null) { 
    		
    		try {
    			// Taken before load, so the time spent loading does not count toward the
    			// playlist's age.
    			final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
			        
    	    		final long age = now - loader.timestamp;
    	    		// A max age of 0 or less skips the check; otherwise a timestamp in the future
    	    		// (negative age) also counts as stale. Example: with the one-day default of
    	    		// 86,400,000 ms, a file saved 90,000,000 ms ago is STALE and the method
    	    		// returns null.
    	    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
    	    			setStatus(PlaylistStatus.STALE);
    	    		} else {
    	    			playlist = loader.getPlaylist(this);
    	    			setStatus(PlaylistStatus.FRESH);
    	    			AudioService.onPlaylistLoaded(playlist);
    	    		}
    			} else if (loader.isFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
			} catch (final FileNotFoundException e) {
				// Java requires this subclass catch to come before the IOException one; it lets a
				// missing file be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when none has been saved yet.
	 * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		
		return ACTION_PREFIX;
	}
	
	/**
	 * Installs the playlist that later expand and save requests operate on.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING, followed by an error broadcast carrying that status.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					
					// Returning here keeps a successful save from reaching the error path below.
					return;
					
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both the in-memory field and the persisted copy, so broadcast extras and static
	 * getStatus readers agree.
	 */
	private void setStatus(final PlaylistStatus status) {
		
		this.status = status;
		saveStatus(PLAYLIST_MANAGER_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(Radio160494_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio160494_PlaylistManager.EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcast);		
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit blocks until the value is written to disk, which is acceptable because
				// every caller of setStatus runs on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the current status field, so setStatus must be called first.
	 * Filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		Intent broadcast = new Intent();
		broadcast.setAction(Radio160494_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio160494_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(Radio160494_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio160494_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper ctx) {
		return PlaylistStatus.EXPANDING == getStatus(ctx);
	}

	/**
	 * EXPANDING counts as both loading and saving, here and in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSaving(final ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	/**
	 * broadcaster must exist before any request is handled; onCreate runs before onStartCommand
	 * and so before onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A pending or running loader is cancelled unless the status is SAVING, so a loader that is
	 * writing a save is not interrupted; an active expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Each branch first sets an in-progress status so getStatus readers see it while the work
	 * runs, then sets a final status and broadcasts the outcome. A CANCEL intent also reaches here
	 * after onStartCommand has acted on it, and does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// When the extra is absent the default is one day: 1000*60*60*24 = 86,400,000 ms,
	        	// which fits in an int before widening to long.
	        	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
	        	
	        	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	        	
	        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        	
	        	// Checked after loading because a cancel from onStartCommand can arrive at any
	        	// point; the cancelled flag also covers a cancel that came before loader was
	        	// created.
	        	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        	} else {
    	        	if (playlist != null) {
    	        		if (playlist != null) {
    	        			Intent broadcast = new Intent();
    	        			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	        			// Stored before the broadcast is sent, so receivers calling
    	        			// getLoadedPlaylist get this playlist.
    	        			loadedPlaylist = playlist;
    	        			broadcast.putExtra(EXTRA_FILENAME, filename);
    	        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	        			
    	        			broadcaster.sendBroadcast(broadcast);
    	        		}
    	        	} else {
    	        		// EXTRA_STATUS carries whatever loadPlaylist left, such as STALE,
    	        		// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
    	        		// loaded.
    	        		Intent broadcast = new Intent();
    	        		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	        		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	        		broadcast.putExtra(EXTRA_STATUS, status.name());
    	        		broadcast.putExtra(EXTRA_FILENAME, filename);
    	        		
    	        		broadcaster.sendBroadcast(broadcast);
    	        	}
	        	}
	        } else if (ACTION_EXPAND.equals(action)) {
	        	// Expansion rebuilds loadedPlaylist with tracks from four string-array resources,
	        	// so it needs a prior load; without one it fails at once with ERROR_EXPANDING.
	        	setStatus(PlaylistStatus.EXPANDING);
	        	
	        	String[] files;
	        	String[] titles;
	        	String[] descriptions;
	        	String[] trackTypes;
	        	
	        	String originalPlaylistId = "";
	        	Playlist originalPlaylist = loadedPlaylist;
	        	if (originalPlaylist != null) {
		        	originalPlaylistId = originalPlaylist.id;
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        		return;
	        	}
	        	
	        	// Each extra is passed to getStringArray below, so callers must supply a
	        	// string-array resource id for all four.
	        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
	        	// A null filename passes this test; a requested save then reaches savePlaylist and
	        	// ends as ERROR_SAVING.
	        	final boolean shouldSave = !"".equals(filename)
	        			&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        	
	        	Playlist playlist = null;
	        	// Catches a cancel that arrived before the builder exists; later cancels are seen
	        	// through expander.isCancelled below.
	        	if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, originalPlaylist.id);
	        		return;
	        	} else if (originalPlaylist != null) {
		        	final Resources res = getResources();
		        	if (res != null) {
		        		// Assigned to the field before building, so onStartCommand and onDestroy
		        		// can cancel it while addTracks or build runs.
		        		expander = new PlaylistBuilder(originalPlaylist.id, originalPlaylist.folder);
		        		if (expander != null) {
		    		        files = res.getStringArray(filesResId);
		    		        titles = res.getStringArray(titlesResId);
		    		        descriptions = res.getStringArray(descriptionsResId);
		    		        trackTypes = res.getStringArray(trackTypesResId);
		    		        
		    		        final PlaylistBuilder builder = expander;
		    		        // The new playlist keeps the original's id, folder, link and
		    		        // description; tracks are added from the four resource arrays.
		    		        builder.link = originalPlaylist.link;
		    		        builder.folder = originalPlaylist.folder;
		    		        builder.description = originalPlaylist.description;
		    		        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
		        		}
		        	}
	        	}
	        	if (expander != null && expander.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, originalPlaylistId);
	        		
	        		return;
	        	}
	        	if (playlist != null) {
	        		setStatus(PlaylistStatus.EXPANDED);
    	    		// AudioService receives the playlist as it was before expansion;
    	    		// loadedPlaylist is switched to the expanded one just below.
    	    		AudioService.onPlaylistExpanded(originalPlaylist);

    	    		if (playlist != null) {
	        			Intent broadcast = new Intent();
	        			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        			loadedPlaylist = playlist;
	        			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        			
	        			broadcaster.sendBroadcast(broadcast);
	        		}
	        		// The save runs on this same worker thread after the EXPANDED broadcast, so
	        		// receivers may get PLAYLIST_SAVED or an error broadcast after it.
	        		if (shouldSave) {
	        			savePlaylist(playlist, filename);
	        		}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, originalPlaylistId);
	        	}        	
	        } else if (ACTION_SAVE.equals(action)) {
	        	// Saves whatever loadedPlaylist holds; savePlaylist reports ERROR_SAVING when none
	        	// is loaded or the filename is missing.
	        	setStatus(PlaylistStatus.SAVING);
	        	
	        	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is handled in onStartCommand
	        }
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while a load
	 * or expand is still running instead of waiting behind it in the worker queue. super is still
	 * called, so the intent is queued and later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	// Unlike onDestroy, this marks the loader cancelled whatever the status, including
	        	// while it is performing a save.
	        	cancelled = true;
	        	
	        	if (loader != null) {
			        loader.state = LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
			        expander.cancel();
	        	}
	        	
	        	// Stopping quits the worker looper in onDestroy, so requests still waiting in the
	        	// queue are not started.
	        	stopSelf();
	        }
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
