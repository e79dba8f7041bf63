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

// Helper class for loading, expanding, and saving playlists
public class Radio160496_PlaylistManager extends IntentService {
	public Radio160496_PlaylistManager() {
		super("Radio160496_PlaylistManager");
	}

	// Intents
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.action.CANCEL";

	// Intent Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // current status
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader; // playlist being loaded; volatile as it may be cancelled
	private volatile Playlist.PlaylistBuilder playlistBuilder; // playlist being created; volatile as it may be cancelled
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance and is shared by every caller in the
	 * process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * 60 * 60 * 1000 * 24 = 86,400,000 ms. This applies only when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 60L * 60L * 1000L * 24L; // one day

	// Create an Intent for loading a playlist
	static Intent loadIntent(Context context, String filename) {
		// Create Intent
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio160496_PlaylistManager.class);

		// Set filename
		intent.putExtra(EXTRA_FILENAME, filename);

		// Set no maximum age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Get LocalBroadcastManager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader whose status is SAVING is left untouched here. Only loads, and any builder that is
	 * still running, are cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel loader if not saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// Cancel builder
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
			playlistBuilder.cancel();

		super.onDestroy();
	}

	// SharedPreferences file name
	private static final String prefsName = "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager";

	// Returns the service's name prefix
	public static String getPrefsName() {
		// Unlike prefsName, this value ends with a trailing dot.
		return prefsName + ".";
	}

	// Whether a playlist is being loaded or expanded
	static boolean isLoading(ContextWrapper context) {
		// Return whether status in preferences says loading or expanding
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	// Whether a playlist is being expanded
	static boolean isExpanding(ContextWrapper context) {
		// Return whether status in preferences says expanding
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Getter for current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Whether a playlist is being saved
	static boolean isSaving(ContextWrapper context) {
		// Return whether status in preferences says saving or expanding (as expanding
		// may be saving after expanding)
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving because an expand request can go on to save the expanded
		// playlist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Getter for status
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		//noinspection ConstantConditions
		SharedPreferences preferences = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	// Setter for current playlist
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	// Setter for status - stores the status in preferences
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Set status preference
		putStatusPref("STATUS", newStatus);
	}

	// Setter for status saved in preferences
	private void putStatusPref(String key, PlaylistStatus newStatus) {
		// Get preferences
		SharedPreferences preferences = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (preferences != null) {
			// Get editor
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Set status
				editor.putString(key, newStatus.name());

				// Save preference
				editor.commit();
			}
		}
	}

	// Loads a playlist using a new playlistLoader
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
		// Create playlistLoader
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			PlaylistStatus status;

			// Try to load playlist
			try {
				// Store current time
				long time = System.currentTimeMillis();

				// Load playlist
				playlistLoader.load(this, filename);

				// If not cancelled
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Get age of file
					long age = time - playlistLoader.timestamp;

					// See if file is not in valid age range
					if (maxAgeMilliSeconds > 0 && (age < 0 || age > maxAgeMilliSeconds)) {
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// Expand playlist
						playlist = playlistLoader.getPlaylist(this);

						// Playlist loaded and not stale
						setStatus(PlaylistStatus.FRESH);

						// Set playlist
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					// Loader reported failure
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// This returns null when the playlist is stale, failed or cancelled. The
				// setStatus call below runs only after an exception, so after a cancelled
				// load the status stays LOADING.
				return playlist;
			} catch (FileNotFoundException ex) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}

			// Update status
			setStatus(status);
		}

		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Update status
				setStatus(PlaylistStatus.LOADING);

				// Get filename
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);

				// Check filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast message
					broadcastError(filename, null);
				} else {
					// Load saved playlist
					Playlist playlist = null;
					playlist = loadPlaylist(filename, maxAgeMilliSeconds);

					// If cancelled
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistBuilder != null && playlistBuilder.isCancelled())) {
						// Update status
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast message
						broadcastError(filename, null);
					} else {
						// If playlist wasn't loaded
						if (playlist == null) {
							// Broadcast message
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the field set inside loadPlaylist, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else {
							// Store playlist
							if (playlist != null) {
								// Broadcast message containing playlist info
								// Create intent
								Intent broadcast = new Intent();

								// Set action and add category
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Store current playlist
								setCurrentPlaylist(playlist);

								// Set extras
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								// Broadcast intent
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Update status
				setStatus(PlaylistStatus.EXPANDING);

				// Expanded playlist
				Playlist newPlaylist = null;

				// Get current playlist
				Playlist currentPlaylist = Radio160496_PlaylistManager.currentPlaylist;
				// Captured up front so that cancel and error broadcasts after a build attempt
				// still name the playlist.
				String playlistId = null; // id of current playlist and broadcasted on error
				if (currentPlaylist != null) {
					// Store the id of the current playlist
					playlistId = currentPlaylist.id;

					// Get parameters
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving here. A null filename still passes, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If canceled
					if (cancelled) {
						// Update status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast message
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						// Expand playlist
						if (currentPlaylist != null) {
							// Get Resources object
							Resources rs = getResources();
							if (rs != null) {
								// The builder reuses the current id and folder, so the expanded
								// playlist keeps the same id.
								playlistBuilder =
										new Playlist.PlaylistBuilder(currentPlaylist.id,
												currentPlaylist.folder);
								if (playlistBuilder != null) {
									// Add files, titles, and descriptions

									// Get resource arrays
									String[] filesArray = rs.getStringArray(files);
									String[] titlesArray = rs.getStringArray(titles);
									String[] descriptionsArray = rs.getStringArray(descriptions);
									String[] trackTypesArray = rs.getStringArray(trackTypes);

									// Copy settings from current playlist
									Playlist.PlaylistBuilder builder = playlistBuilder;
									builder.folder = currentPlaylist.folder;
									builder.source = currentPlaylist.source;
									builder.link = currentPlaylist.link;

									// Add entries and create playlist
									newPlaylist = builder.addTracks(filesArray, titlesArray,
											descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}

					// See if builder was cancelled before playlist was created properly
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// Update status
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error
						broadcastError(null, playlistId);
					} else {
						// See if playlist was successfully created
						if (newPlaylist != null) {
							// Set status to expanded
							setStatus(PlaylistStatus.EXPANDED);

							// Update playlist in service
							AudioService.onPlaylistExpanded(currentPlaylist);

							if (newPlaylist != null) {
								// Broadcast message containing playlist info

								// Create intent
								Intent broadcast = new Intent();

								// Set action and add category
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// Store new playlist (in place of old playlist)
								setCurrentPlaylist(newPlaylist);

								// Set extras
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

								// Broadcast intent
								broadcastManager.sendBroadcast(broadcast);
							}

							// Save it if requested
							if (saveAfterExpanding)
								savePlaylist(newPlaylist, filename);
						} else {
							// Update status
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							// Broadcast message
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Update status
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast message
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				// Update status
				setStatus(PlaylistStatus.SAVING);

				// Save a playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save current playlist
				savePlaylist(currentPlaylist, filename);
			}

			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	// Process start request - this is also handling Intents
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check if cancelling - do this here since IntentService handles Intents on a background
		// thread and ACTION_CANCEL should immediately cancel loading/saving
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set cancelled flag so IntentService knows to stop loading
			cancelled = true;

			// Cancel loading or expanding
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistBuilder != null)
				playlistBuilder.cancel();

			// Stop service regardless
			stopSelf();
		}

		// The cancel intent is still queued to onHandleIntent, where ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// Broadcast error message
	private void broadcastError(String filename, String playlistId) {
		// Broadcast message containing playlist info

		// Create intent
		Intent broadcast = new Intent();

		// Set action and add category
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set extras
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// Broadcast intent
		broadcastManager.sendBroadcast(broadcast);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input never reaches the loader. The status becomes ERROR_SAVING and an
		// error is broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Broadcast error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// Update status
			setStatus(PlaylistStatus.SAVING);

			// Save playlist
			// Create playlistLoader from playlist
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				// Save playlist
				try {
					playlistLoader.save(this, filename);

					// Update status
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);

					// Returning here skips the error path below. An IOException falls through to
					// ERROR_SAVING.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

			// Broadcast error
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		// Broadcast message
		Intent broadcast = new Intent();

		// Set action and add category
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set extras
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
