/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and a status kept in shared preferences. Callers start it
 * with ACTION_LOAD intents (built by createLoadIntent), ACTION_EXPAND or ACTION_SAVE, and
 * onHandleIntent sends each one to loadPlaylist, the inline expansion code or savePlaylist. Every
 * step goes through setStatus, which updates the volatile field and also commits the value, so the
 * static readStatus helpers can check progress from any context. The static sharedPlaylist passes
 * playlists between requests: a successful load or expansion stores its result there before
 * broadcasting, and expand and save take their input from it. ACTION_CANCEL is handled in
 * onStartCommand so it can reach work that is already running.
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

public class Radio160505_PlaylistManager extends IntentService {

	
    private static final String ACTION_PREFIX = "com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app560581.PlaylistManager.extra.";

    // Extras for ACTION_LOAD
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Extras for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    
    /**
     * Drops the trailing dot from ACTION_PREFIX to form the preferences file name, so the name
     * ends in "PlaylistManager" rather than "PlaylistManager.".
     */
    private static final String STATUS_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Static so a playlist produced by one request outlives this service instance; it is the only
     * input for ACTION_EXPAND and ACTION_SAVE, and getSharedPlaylist exposes it to other classes.
     */
    private static Playlist sharedPlaylist;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns and uses these fields on the worker thread; savePlaylist also reuses loader, which
     * is why onDestroy checks for SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by ACTION_CANCEL and not cleared anywhere in this class, so it also affects
     * requests this same instance handles later.
     */
    private volatile boolean cancelled;
    
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private LocalBroadcastManager localBroadcastManager;

    public Radio160505_PlaylistManager() {
        super("Radio160505_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio160505_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
        // onHandleIntent applies only to load intents built elsewhere without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished without being cancelled or failing and is
     * fresh enough; otherwise returns null with the status set to STALE, ERROR_LOADING or
     * NOT_FOUND, or left at LOADING when the loader was cancelled, so that the caller can report
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	PlaylistStatus failStatus;
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// Taken before the load, so the age is measured from the time of the request
            	// rather than from after the file has been read.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp saved two days earlier, age is
					// 172800000, so the status becomes STALE and null is returned; a negative age,
					// from a timestamp in the future, also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only on the fresh path.
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
                return playlist;
            }
            catch (FileNotFoundException e) {
                failStatus = PlaylistStatus.NOT_FOUND;
            }
			catch (IOException e) {
				failStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
            setStatus(failStatus);
		}
    	return playlist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before the intent is queued, which lets a cancel
			// interrupt a request that onHandleIntent is still processing; the cancel intent still
			// goes to super and later reaches onHandleIntent, where it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
                if (loader != null) {
                	// onHandleIntent reads this back through isCancelled to choose
                	// CANCELLED_LOADING.
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                stopSelf();
			}
		}
    	
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
    	
        // --- Cancel a pending or running load or expansion; a save is left to complete.

        if (status != PlaylistStatus.SAVING) {
            // During SAVING, loader holds the save loader created by savePlaylist, so it is left
            // alone and the write can finish.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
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
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                	// Any of the three cancellation signals takes priority over the load result,
                	// so a playlist loaded just before a cancel is still reported as
                	// CANCELLED_LOADING.
                	if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						}
						else {
							// --- Unable to load the playlist
							broadcastPlaylistNotLoaded(filename);
						}
					}
                	else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Copied into a local so that a later setSharedPlaylist call cannot swap the
            	// source partway through the expansion.
            	final Playlist sourcePlaylist = sharedPlaylist;
            	if (sourcePlaylist != null) {
	            	final String sourcePlaylistId = sourcePlaylist.id;
	            	Resources resources = null;
                    // Each of the four IDs must name a string-array resource, because the four
                    // arrays are passed together to addTracks.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still reads the flag,
                    // and savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(filename) ?
                    		false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel that arrived while this intent waited
                    // in the queue stops the expansion before any resources are read.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, sourcePlaylist.id);
                    	return;
                    }
                    else if (sourcePlaylist != null && (resources = getResources()) != null) {
	                    expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
	                    if (expander != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							// The builder was created with the source id and folder, and it takes
							// the source metadata here, so only the tracks come from the resource
							// arrays.
							Playlist.PlaylistBuilder playlistBuilder = expander;
							playlistBuilder.author = sourcePlaylist.author;
							playlistBuilder.description = sourcePlaylist.description;
							playlistBuilder.category = sourcePlaylist.category;
							playlistBuilder.imageUrl = sourcePlaylist.imageUrl;

							playlist = playlistBuilder.addTracks(filenames, titles, descriptions, trackTypes).build();
                    	}
	                }
	                
	                // A cancel during the build takes priority over a built playlist.
	                if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, sourcePlaylistId);
	                } else if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                	// AudioService receives the source playlist, while the broadcast below
	                	// stores and announces the expanded one.
	                	AudioService.onPlaylistExpanded(sourcePlaylist);
	                    broadcastPlaylistExpanded(playlist);
	                    if (saveAfterExpanding) {
	                    	savePlaylist(playlist, filename);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, sourcePlaylistId);
	                }
            	}
            	else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever sharedPlaylist holds at this moment; a null playlist ends in
            	// ERROR_SAVING inside savePlaylist.
            	final Playlist playlist = sharedPlaylist;
            	savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// --- Handled in onStartCommand()
            }
        }    	
	}
	
	/**
	 * Writes through a new loader that wraps the playlist and replaces the loader field; a null
	 * playlist, a null or empty filename, or an IOException all end as ERROR_SAVING plus an error
	 * broadcast.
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

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// --- Persist the status so it can be read with readStatus().
		saveStatus(STATUS_KEY, status);
	}

    /**
     * Carries the current status name so receivers can tell which operation failed, for example
     * CANCELLED_EXPANDING versus ERROR_EXPANDING; the filename and playlist id are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(messageIntent);
    }

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before the broadcast is sent, so receivers can fetch the playlist with
        // getSharedPlaylist while handling it.
        Radio160505_PlaylistManager.setSharedPlaylist(playlist);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Radio160505_PlaylistManager.setSharedPlaylist(playlist);
        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(messageIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(messageIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    	    	// commit writes synchronously, so a readStatus call made after setStatus returns
    	    	// sees the new value.
    	    	editor.commit();
    		}
    	}
    }
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES_NAME, MODE_PRIVATE);
    	// With no stored status, UNKNOWN is returned; a stored string must match a PlaylistStatus
    	// constant name exactly for valueOf.
    	if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusString = prefs.getString(STATUS_KEY, status.name());
			status = PlaylistStatus.valueOf(statusString);
    	}
    	
    	return status;
	}
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * These helpers read the persisted status rather than the instance field, so they work from
     * any ContextWrapper without a reference to the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }
    
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
}
