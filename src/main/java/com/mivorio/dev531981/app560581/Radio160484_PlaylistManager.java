/*
 * Runs playlist load, expand and save requests in the background, records each state change in
 * shared preferences and reports every outcome by local broadcast. LOAD, EXPAND and SAVE intents
 * run one at a time in onHandleIntent, while CANCEL is caught earlier in onStartCommand: it sets
 * the cancelled flag, cancels the loader and expander held in fields, and stops the service. The
 * static currentPlaylist links the actions: a successful load or expand replaces it, and expand
 * and save read it, so they need a prior load or a call to setCurrentPlaylist. Static helpers read
 * the saved status so other components can ask what the manager is doing.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio160484_PlaylistManager extends IntentService {


////
// ACTION SPECIFIC PROPERTIES
////

	// The status indicates the current state of the playlist manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// The static variable used to access the current playlist
	private static Playlist currentPlaylist;

	// The playlist loader
	private volatile Playlist.PlaylistLoader playlistLoader;

	// The playlist expander
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// Flag that indicates that tasks have been cancelled
	private volatile boolean cancelled;

	// Local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

////
// INTENT SERVICE OVERRIDES
////

	public Radio160484_PlaylistManager() {
		// The name given to the superclass is used for the worker thread that runs onHandleIntent.
		super("Radio160484_PlaylistManager");
	}

	@Override
	public void onCreate() {
		// Every broadcast helper sends through this manager, so it must be set before any intent
		// is handled.
		super.onCreate();

		// Initialize the local broadcast manager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * The loader is left alone while the status is SAVING, because savePlaylist reuses the
	 * playlistLoader field and cancelling it would cut off a save; the expander is cancelled in
	 * every status.
	 */
	@Override
	public void onDestroy() {

		// If async tasks are running, then cancel them
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one queued intent at a time, so the three branches
	 * never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the age limit is 24*60*60*1000 = 86,400,000 ms, one
				// day; createLoadIntent always supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename skips loading and goes straight to ERROR_LOADING with
				// an error broadcast.
				if (filename != null && !"".equals(filename)) {

					// Load the playlist object from a file
					playlist = loadPlaylist(filename, maxAgeMillis);

					// If the async task has not been cancelled then progress
					// onward
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled())) {
						// The cancel test also looks at an expander left over from an earlier
						// EXPAND, so a cancelled expand aborts a later load in the same instance;
						// nothing in this class clears the cancelled flag once CANCEL sets it.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The playlist can still be null here (stale, not found or failed), and
				// handlePlaylistLoaded then broadcasts NOT_LOADED with the status that explains
				// why.
				handlePlaylistLoaded(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a concurrent setCurrentPlaylist cannot change
				// the source partway through the expand.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String sourcePlaylistId = sourcePlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename forces false; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;
					Playlist playlist = null;

					// Skip expanding if the tasks have been cancelled
					if (cancelled) {
						// The cancelled flag is checked before any resources are read, so a
						// cancelled service does no building work.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else {
						final Resources res = getResources();
						if (res != null) {
							// The builder is stored in the volatile field so that onStartCommand
							// and onDestroy on the main thread can cancel it while addTracks runs.
							playlistExpander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id,
									sourcePlaylist.folder);
							if (playlistExpander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res
										.getStringArray(trackTypesResId);

								// Expand the playlist
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.link = sourcePlaylist.link;
								// The four arrays are passed together as parallel lists, one entry
								// per track, after the source's metadata has been copied onto the
								// builder.
								playlist = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// This check runs after build, so a cancel that arrives during addTracks
					// discards the result instead of publishing it.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
					if (playlist != null) {
						// handlePlaylistExpanded runs first because it makes the expanded playlist
						// current; the optional save that follows writes that same object.
						handlePlaylistExpanded(sourcePlaylist, playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						handlePlaylistExpandError(sourcePlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries no playlist id.
					handlePlaylistExpandError(null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL acts at once even while
	 * onHandleIntent is busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Cancel any running async tasks
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stop the service
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still handed to the superclass for queueing;
		// onHandleIntent has no branch for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

////
// ACTION DEFINITIONS
////

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.action.CANCEL";

	// Input params
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Local broadcast actions
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.ERROR";

	// Output params
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";

	// Values
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;


////
// ACTION METHODS
////

	/**
	 * Creates an intent to load a playlist.
	 * @param context Current context
	 * @param filename The path to the file from which the playlist should load
	 * Returns an intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio160484_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero age limit fails the maxAgeMillis > 0 test in loadPlaylist, so a playlist loaded
		// this way is never treated as stale.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

////
//COMMON METHODS
////

	/**
	 * Loads the cached playlist.
	 * 
	 * @param filename
	 *            Filename
	 * @param maxAgeMillis
	 *            The maximum age (expressed in milliseconds) of a cached
	 *            playlist before considering it stale
	 * @return The cached playlist object
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null in every case except a fresh, successful load; the reason for the null is
		// left in status for the caller's broadcast.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {

				// Load the playlist from a file
				final long currentTimeMillis = System.currentTimeMillis();
				// The current time is taken before the load, so time spent reading the file does
				// not count toward the playlist's age.
				playlistLoader.load(this, filename);
				// A cancelled load returns null without touching status, which stays
				// LOADING; a failed load returns null with ERROR_LOADING.
				if (!playlistLoader.isCancelled()
						&& !playlistLoader.isFailed()) {


					// Check to see if the playlist needs to be refreshed
					long playlistAgeMillis = currentTimeMillis
							- playlistLoader.timestamp;
					// With a limit of 86,400,000 ms and a stored timestamp 90,000,000 ms old, the
					// age exceeds the limit and the result is STALE. A timestamp later than the
					// current time gives a negative age, which also counts as stale.
					if (maxAgeMillis > 0
							&& (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					// AudioService is told about the playlist here, before the LOAD branch checks
					// for cancellation.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);

				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus saves as an enum name, returning UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREFERENCE)) {
				// valueOf throws IllegalArgumentException if the stored string matches no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(settings.getString(
						STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the key prefix with a trailing dot, which is not the name of the preferences file
	 * this class writes to.
	 */
	public static String getPreferencesName() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	/**
	 * Lets other components set the shared playlist that EXPAND and SAVE will read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Failure in any form, whether a null playlist, a null or empty filename or an IOException,
	 * falls through to ERROR_SAVING; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		// Attempt to save the playlist
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// This replaces the loader field, so a CANCEL received during the save sets this
			// loader's state, while onDestroy leaves it alone because the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {

					// Save the playlist to a file
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
////
//ACTION SPECIFIC METHODS
////

	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference is written; broadcasts read this field, so
		// setStatus must always run before the broadcast it explains.
		this.status = status;
		putStatusPreference(STATUS_PREFERENCE, status);
	}

	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager";
	private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.";
	private static final String STATUS_PREFERENCE = "STATUS";

	/**
	 * Decides between the LOADED and NOT_LOADED broadcasts based only on whether loadPlaylist
	 * returned a playlist.
	 */
	private void handlePlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			broadcastPlaylistLoaded(playlist, filename);
		} else {
			broadcastPlaylistNotLoaded(filename);
		}
	}

	/**
	 * AudioService receives the original playlist, while the broadcast publishes the expanded one
	 * and makes it current.
	 */
	private void handlePlaylistExpanded(
			Playlist originalPlaylist, Playlist expandedPlaylist) {
		setStatus(PlaylistStatus.EXPANDED);

		AudioService.onPlaylistExpanded(originalPlaylist);
		broadcastPlaylistExpanded(expandedPlaylist);
	}

	private void handlePlaylistExpandError(String playlistId) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, playlistId);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is updated before sending, so a receiver that calls getCurrentPlaylist
		// gets the playlist named in this broadcast.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included; the filename and playlist id are added only when the
		// caller supplies them.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is already stored when setStatus
				// returns and readStatus sees it.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true
				: false;
	}

	/**
	 * EXPANDING counts as loading here as well as in isExpanding.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, whether or not the expand will be followed by a save.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

}
