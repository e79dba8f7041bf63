/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in private shared preferences, so static helpers such as readStatus and
 * isLoading can answer other components without a service instance. A loaded or expanded playlist
 * goes into the static currentPlaylist, which EXPAND uses as its input and SAVE writes out. CANCEL
 * is handled in onStartCommand on the main thread: it marks the running loader and expander
 * cancelled and stops the service. onDestroy cancels them again, but leaves the loader alone while
 * a save is in progress.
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

public class Radio160510_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these objects on the main
	 * thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Last value written by setStatus; broadcastError and the NOT_LOADED broadcast read it, so
	 * they always report the most recent step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and never cleared, so any LOAD or EXPAND that this same instance handles
	 * afterwards reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives each service instance and is shared with setCurrentPlaylist
	 * and getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Assigned in onCreate; every broadcast method depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcaster;
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.action.CANCEL";
	public static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager";
	/**
	 * 86400000 ms is 24 hours, used when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	private static final String PREF_STATUS = "STATUS";
	
	public Radio160510_PlaylistManager() {
        super("Radio160510_PlaylistManager");
    }	

	static Intent createLoadIntent(final Context context, final String playlistFilename){
		Intent intent = new Intent(context, Radio160510_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, playlistFilename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because only positive max
		// ages are tested.
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, empty, unreadable or stale. A cancelled loader leaves
	 * the caller's LOADING status in place; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS){
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// The time is taken before loading, so the time spent reading the file does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()){
					long ageMS = now - loader.timestamp;
					// Example: maxAgeMS is 86400000 and the file was stamped 25 hours ago, so
					// ageMS is 90000000 and the list is STALE and not returned; a timestamp in the
					// future gives a negative age and is also STALE.
					if (maxAgeMS > 0 && (ageMS < 0 || ageMS > maxAgeMS)){
						setStatus(PlaylistStatus.STALE);
					}else{
						// AudioService is told about the new list here, before onHandleIntent
						// replaces currentPlaylist and broadcasts.
						playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
					}
				}else if (loader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e){
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no enum constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)){
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * The broadcast and action constants start with this prefix; the extra names do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast that carries the filename when it is non-null.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if (playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null){
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				}catch (IOException e){
						e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Writes both the field and the preferences so that in-process code and the static readers see
	 * the same status.
	 */
	private void setStatus(final PlaylistStatus status){
		this.status = status;
		putStatus(PREF_STATUS, status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent(); 
		intent.setAction(BROADCAST_PLAYLIST_SAVED); 
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(intent); 
	}

	private void putStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null){
				prefEdit.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// already sees the new value.
				prefEdit.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which operation failed, for example CANCELLED_LOADING or
		// ERROR_SAVING.
		intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null){
			intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null){
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent); 
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expand.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		//a save in progress is not interrupted
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent!=null) {           
            final String action=intent.getAction();
            if (ACTION_LOAD.equals(action)){
            	// LOADING is set first; if the loader is cancelled, loadPlaylist leaves this value
            	// in place until CANCELLED_LOADING replaces it.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            	// A missing extra gives the 24-hour default; createLoadIntent passes 0, which
            	// turns the age limit off.
            	long maxAgeMS = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	if (filename != null && !"".equals(filename)){
	            	Playlist playlist = loadPlaylist(filename, maxAgeMS);
	            	// A cancelled loader counts as a cancel. So does an expander from an earlier,
	            	// cancelled EXPAND on this instance.
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	}else if (playlist != null){
	            		if (playlist != null){
	            			Intent broadcastIntent = new Intent(); 
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
	                		// Broadcast that a new list has been loaded
	                		currentPlaylist = playlist;
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcaster.sendBroadcast(broadcastIntent); 
	        			}
	            	}else{
	            		Intent broadcastIntent = new Intent(); 
	            		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
	            		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            		// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
	            		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
	            		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		        		// Broadcast, the list was not loaded
	            		broadcaster.sendBroadcast(broadcastIntent);     
	            	}
            	}else{
            		// A null or empty filename skips loading entirely.
            		setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
            	}
            }else if (ACTION_EXPAND.equals(action)){
            	setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlist = null;
        		String playlistId = null;
        		// Takes a local copy of the static list, so a setCurrentPlaylist call during the
        		// build does not change which list is expanded.
        		final Playlist listToExpand = currentPlaylist;
        		if (listToExpand != null){
        			playlistId = listToExpand.id;
		        	// A missing resource-id extra defaults to 0.
		        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        String playlistFilename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
			        boolean saveAfter = false;
			        // Only an empty filename blocks saveAfter; with a null filename saveAfter can
			        // still be true, and savePlaylist then reports ERROR_SAVING.
			        if (!("".equals(playlistFilename))){
			        	saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        }
		        	// A CANCEL received earlier on this instance ends the expand before any
		        	// resources are read.
		        	if (cancelled){
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listToExpand.id);
						return;
		            }else if (listToExpand != null){
		            	final Resources res = this.getResources();
		            	if (res != null){
							expander = new Playlist.PlaylistBuilder(listToExpand.id, listToExpand.folder);
							if (expander != null){
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded list keeps the shuffle and repeat modes of the
								// source list.
								expander.shuffleMode = listToExpand.shuffleMode;
								expander.repeatMode = listToExpand.repeatMode;
								playlist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
		            	}
		            }
					// Cancellation is checked first, so a list built by an expander that was
					// cancelled is neither broadcast nor saved.
					if (expander != null && expander.isCancelled()){
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
            		}else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source list, not the expanded one, and it is
						// called before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(listToExpand);
            			if (playlist != null){
            				Intent broadcastIntent = new Intent(); 
	                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
	                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
	                		// Broadcast that the list has been expanded
	                		currentPlaylist = playlist;
	                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                		broadcaster.sendBroadcast(broadcastIntent); 
            			}
		        		// The save runs after the EXPANDED broadcast, so the status goes on to
		        		// SAVING and then to SAVED or ERROR_SAVING.
		        		if (saveAfter){
		        			savePlaylist(playlist, playlistFilename);
		        		}
            		}else{
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
		            }
        		}else{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
        		}
            }else if (ACTION_SAVE.equals(action)){
    			setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
            	// Saves whatever currentPlaylist holds at this point; if it is null, the result is
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            }else if (ACTION_CANCEL.equals(action)){
            	//cancelling is done in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, so a CANCEL acts while an earlier intent is
     * still in onHandleIntent; the CANCEL intent itself is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent,final int flags,final int startId){
        if (intent!=null) {
            final String action=intent.getAction();
            if (ACTION_CANCEL.equals(action)){
        		cancelled = true;
        		if (loader != null){
        			// The loader is cancelled by setting its state field directly; loadPlaylist
        			// and onHandleIntent read that state through isCancelled.
        			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		}
        		if (expander != null){
        			expander.cancel();
        		}
        		this.stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
