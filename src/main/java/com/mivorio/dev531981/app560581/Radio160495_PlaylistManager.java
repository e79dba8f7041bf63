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
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Radio160495_PlaylistManager extends IntentService {

	/**
	 * The preferences file is named after this prefix without its trailing dot, so changing the
	 * prefix also moves where the status is stored.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.";

	/**
	 * Static so that the playlist outlives the service instance; later load, expand and save
	 * requests read it from here.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
	 * the worker thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the current load or save operation
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Set only by ACTION_CANCEL and never set back to false in this class.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager localBroadcast;

	// Service commands

	/**
	 * Loads a playlist from a file.
	 */
	private static final String ACTION_LOAD =
		ACTION_PREFIX + "action.LOAD";

	/**
	 * Expands the loaded playlist with the tracks given by resource arrays.
	 */
	private static final String ACTION_EXPAND =
		ACTION_PREFIX + "action.EXPAND";

	/**
	 * Saves the loaded playlist to a file.
	 */
	private static final String ACTION_SAVE =
		ACTION_PREFIX + "action.SAVE";

	/**
	 * Stops a running load, expand or save operation.
	 */
	private static final String ACTION_CANCEL =
		ACTION_PREFIX + "action.CANCEL";

	// Outgoing broadcasts
 
	/**
	 * Sent after a playlist was saved. The intent extras hold the file name.
	 */
	private static final String BROADCAST_SAVED =
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
 
	/**
	 * Indicates a loading, expanding or saving error or a cancellation. The intent extras hold
	 * the last status code and, if known, the file name and the playlist ID.
	 */
	private static final String BROADCAST_ERROR =
		ACTION_PREFIX + "broadcast.ERROR";
 
	/**
	 * Sent after a playlist was loaded. The intent extras hold the file name and playlist ID.
	 */
	private static final String BROADCAST_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
 
	/**
	 * Indicates that no playlist was loaded. The intent extras hold the file name and status code.
	 */
	private static final String BROADCAST_NOT_LOADED =
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
 
	/**
	 * Sent after a playlist was expanded. The intent extras hold the playlist ID.
	 */
	private static final String BROADCAST_EXPANDED =
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	// Intent extras used to communicate playlist operation data
	
	/**
	 * Name of the playlist file
	 */
	private static final String EXTRA_FILENAME =
		"com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
				
	/**
	 * Identifier of the loaded/expanded playlist
	 */
	private static final String EXTRA_PLAYLIST_ID =
	"com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Maximum age of the loaded playlist
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
	"com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Resource ID of the array of track files
	 */
	private static final String EXTRA_FILES_RES_ID =
	"com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Resource ID of the array of track titles
	 */
	private static final String EXTRA_TITLES_RES_ID =
	"com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Resource ID of the array of track descriptions
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
	"com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Resource ID of the array of track types
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
	"com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * If this is true, the expanded playlist is saved as soon as the expansion completes
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	"com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status code for the load, save or expand operation
	 */
	private static final String EXTRA_STATUS =
		"com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";

	public Radio160495_PlaylistManager() {
		super("Radio160495_PlaylistManager");
	}

	/**
	 * Creates the intent to load a playlist
	 */
	/* package */ static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio160495_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero disables the age check; without this extra, onHandleIntent falls back to one day
		// (86400000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Synchronously loads a playlist into memory.
	 * 
	 * @param fileName the playlist file to load
	 * @param maxAgeMillisecs maximum age of the playlist; 0 or less disables the check
	 * @return the loaded playlist or null if none could be loaded
	 */
	private Playlist loadPlaylistFile(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) {
			return playlist;
		}
		
		try {
			// The age is measured from the moment loading began. For example, a file stamped 1000
			// ms earlier passes a 86400000 ms limit.
			long startTimeMillisecs = System.currentTimeMillis();
			loader.load(this, fileName);
			if(loader.isCancelled() || loader.isFailed()) {
				// A failure sets ERROR_LOADING; otherwise the status keeps the value the caller
				// set, and the caller then checks for cancellation.
				if(loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist; // sanity check
			}
			long ageMillisecs = startTimeMillisecs - loader.timestamp;
			
			if(maxAgeMillisecs > 0L) {
				// A negative age means the file's timestamp lies after the start time; it counts
				// as stale like a file older than the limit.
				if((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads the last stored status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		// putStatus uses the same file name; both must change together.
		SharedPreferences settings = context.getSharedPreferences(
						ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if(settings != null) {
			if(settings.contains("STATUS")) {
				// valueOf throws for a stored name that is no longer a constant, so renaming a
				// PlaylistStatus value breaks reading older stored values.
				playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Stores the playlist that the service works on
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;			
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Kept in the field so that a cancel or onDestroy can reach the save in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Returning here skips the error report below, which is reached only after an
			// IOException.
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}		
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds the broadcast extras; the stored copy serves the static is... checks
		// from other components.
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String fullFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fullFilename);

		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Stores a status in the shared preferences
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fullFilename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so callers must set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fullFilename != null) {
			intent.putExtra(EXTRA_FILENAME, fullFilename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcast.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist that the service works on
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Tells whether the stored status is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Tells whether the stored status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Tells whether the stored status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; only loads and builds are cancelled on destroy.
		if((status != PlaylistStatus.SAVING) && 
			(loader != null)) {
			if(loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if((builder != null) && 
			(builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			// Stored before the file name is checked, so isLoadingOrExpanding reports true for the
			// whole request.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;			
			}

			Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
			// Any cancel flag, whether on the service, the loader or the builder, turns the result
			// into CANCELLED_LOADING, even when a playlist was read.
			if((!cancelled) &&  
				((loader == null) || (!loader.isCancelled())) &&
				((builder == null) || (!builder.isCancelled()))) {
				if(playlist != null) {
					if(playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
					return;
				}

				// The broadcast carries the status left by loadPlaylistFile, such as STALE or
				// NOT_FOUND.
				broadcastPlaylistNotLoaded(filename);
				return;
			}

			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist playlist = null;
			Resources resources = null;

			// Read once, so the whole expansion works from one playlist even if the static field
			// is replaced meanwhile.
			Playlist sourcePlaylist = loadedPlaylist;
			if(sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourcePlaylistId = sourcePlaylist.id;

			// All four resource IDs must be supplied; 0 is not a valid resource ID and
			// getStringArray throws for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name disables saving. A null name passes this check and then ends as
			// ERROR_SAVING in savePlaylist.
			boolean saveAfterExpanding = !"".equals(targetFilename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if(sourcePlaylist != null) {
				resources = getResources();
				if(resources != null) {
					// The builder takes the source ID and folder, so the expanded playlist keeps
					// the source's ID.
					builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
					if(builder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						builder.author = sourcePlaylist.author;
						builder.imageUrl = sourcePlaylist.imageUrl;
						builder.description = sourcePlaylist.description;
						builder.link = sourcePlaylist.link;
						playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Checked before the result so that a cancelled build is never reported as expanded.
			if((builder != null) && (builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;			
			}

			if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(sourcePlaylist);
				broadcastPlaylistExpanded(sourcePlaylistId, playlist);

				// The save runs after the expanded broadcast, so receivers see EXPANDED first and
				// then SAVED or a saving error.
				if(saveAfterExpanding) {
					savePlaylist(playlist, targetFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever the static field holds now; a null playlist ends as ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if(ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent runs queued intents one at a time and would see
			// the cancel only after the current operation ends.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued and then does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistLoaded(String fullFilename, Playlist playlist) {
		if(playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The loaded playlist becomes the source for later expand and save requests.
		loadedPlaylist = playlist;

		intent.putExtra(EXTRA_FILENAME, fullFilename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String fullFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, fullFilename);

		localBroadcast.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String loadedPlaylistId, Playlist playlist) {
		if(playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The expanded playlist replaces the source, and the ID extra comes from the expanded
		// playlist.
		loadedPlaylist = playlist;

		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		localBroadcast.sendBroadcast(intent);
	}
}
