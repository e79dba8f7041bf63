/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and reports
 * each outcome as a local broadcast. Progress is written both to a volatile field and to private
 * SharedPreferences, so other components can poll it through readStatus and the is... helpers
 * without binding. The playlist lives in a static field shared with callers: LOAD and EXPAND
 * replace it, and EXPAND and SAVE act on whatever it holds, so a successful LOAD has to come
 * first. CANCEL is acted on in onStartCommand on the main thread, because onHandleIntent takes
 * queued intents one at a time and would only reach it after the running job.
 */
package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

public class Radio160487_PlaylistManager extends IntentService {
	/**
	 * Prefix for action and broadcast names, so LOAD becomes
	 * "com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.action.LOAD".
	 */
	public static String getPackagePrefix() { return "com.mivorio.dev531981.app560581.Radio160487.PlaylistManager."; }

	private static final String ACTION_ary_postfix = "action.";
	private static final String BROADCAST_ary_postfix = "broadcast.";
	private static final String EXTRA_ary_prefix = "com.mivorio.dev531981.app560581.";
	private static final String EXTRA_ary_postfix = "PlaylistManager.extra.";
	public static final String ACTION_ary_LOAD = getPackagePrefix() + ACTION_ary_postfix + "LOAD";
	public static final String ACTION_ary_SAVE = getPackagePrefix() + ACTION_ary_postfix + "SAVE";
	public static final String ACTION_ary_EXPAND = getPackagePrefix() + ACTION_ary_postfix + "EXPAND";
	public static final String ACTION_ary_CANCEL = getPackagePrefix() + ACTION_ary_postfix + "CANCEL";
	public static final String BROADCAST_ary_PLAYLIST_LOADED = getPackagePrefix() + BROADCAST_ary_postfix + "PLAYLIST_LOADED";
	public static final String BROADCAST_ary_PLAYLIST_EXPANDED = getPackagePrefix() + BROADCAST_ary_postfix + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ary_PLAYLIST_SAVED = getPackagePrefix() + BROADCAST_ary_postfix + "PLAYLIST_SAVED";
	public static final String BROADCAST_ary_PLAYLIST_NOT_LOADED = getPackagePrefix() + BROADCAST_ary_postfix + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ary_ERROR = getPackagePrefix() + BROADCAST_ary_postfix + "ERROR";
	/**
	 * Extras use a shorter prefix without the class part, for example
	 * "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME".
	 */
	public static final String EXTRA_ary_FILENAME = EXTRA_ary_prefix + EXTRA_ary_postfix + "FILENAME";
	public static final String EXTRA_ary_MAX_AGE_MILLISECS = EXTRA_ary_prefix + EXTRA_ary_postfix + "MAX_AGE_MILLISECS";
	public static final String EXTRA_ary_PLAYLIST_ID = EXTRA_ary_prefix + EXTRA_ary_postfix + "PLAYLIST_ID";
	public static final String EXTRA_ary_STATUS = EXTRA_ary_prefix + EXTRA_ary_postfix + "STATUS";
	public static final String EXTRA_ary_FILES_RES_ID = EXTRA_ary_prefix + EXTRA_ary_postfix + "FILES_RES_ID";
	public static final String EXTRA_ary_TITLES_RES_ID = EXTRA_ary_prefix + EXTRA_ary_postfix + "TITLES_RES_ID";
	public static final String EXTRA_ary_DESCRIPTIONS_RES_ID = EXTRA_ary_prefix + EXTRA_ary_postfix + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_ary_TRACK_TYPES_RES_ID = EXTRA_ary_prefix + EXTRA_ary_postfix + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_ary_SAVE_AFTER_EXPANDING = EXTRA_ary_prefix + EXTRA_ary_postfix + "SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives each service instance and stays visible to other code in the process.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160487.PlaylistManager";
	private static final String STATUS_PREFKEY = "STATUS";

	/**
	 * EXPANDING counts as loading, because an expanded playlist is not ready until EXPAND ends.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = Radio160487_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper cw) { return Radio160487_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING; }

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = Radio160487_PlaylistManager.readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Radio160487_PlaylistManager() {
		super("Radio160487_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a running loader or expander, but let a running save finish
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		// Saving reuses the loader field, so the SAVING check above is what keeps a save from
		// being cancelled, while the expander is cancelled whatever the status.
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The CANCEL intent is still handed to super, so it is queued and later reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null)
			if (ACTION_ary_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_ary_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_ary_FILENAME);
				// With no extra, the limit is 86400000 ms, or 24 hours; buildLoadIntent passes 0,
				// which accepts any age.
				final long max_age_millis = intent.getLongExtra(EXTRA_ary_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
				// returns non-null only for FRESH.
				final Playlist playlist = loadPlaylist(filename, max_age_millis);
				// Checked after the blocking read, because a cancel sets these flags from the main
				// thread while the read is running.
				if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null) {
					final Intent result = new Intent();
					result.setAction(BROADCAST_ary_PLAYLIST_NOT_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
					result.putExtra(EXTRA_ary_STATUS, status.name());
					result.putExtra(EXTRA_ary_FILENAME, filename);
					broadcastManager.sendBroadcast(result);
					return;
				}
				if (playlist != null) {
					final Intent result = new Intent();
					result.setAction(BROADCAST_ary_PLAYLIST_LOADED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast goes out, so receivers that call getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = playlist;
					result.putExtra(EXTRA_ary_FILENAME, filename);
					result.putExtra(EXTRA_ary_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(result);
				}
			} else if (ACTION_ary_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source_playlist = currentPlaylist;
				if (source_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlist_id = source_playlist.id;
				Playlist expanded_playlist = null;
				// All four ids must be supplied, because 0 is not a valid resource id and
				// getStringArray throws Resources.NotFoundException for it.
				final int files_res_id = intent.getIntExtra(EXTRA_ary_FILES_RES_ID, 0);
				final int titles_res_id = intent.getIntExtra(EXTRA_ary_TITLES_RES_ID, 0);
				final int descriptions_res_id = intent.getIntExtra(EXTRA_ary_DESCRIPTIONS_RES_ID, 0);
				final int track_types_res_id = intent.getIntExtra(EXTRA_ary_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_ary_FILENAME);
				// Only an empty filename turns saving off here; a null filename passes this test
				// and savePlaylist then rejects it with ERROR_SAVING.
				final boolean save_after_expanding = ! "".equals(filename)
				? intent.getBooleanExtra(EXTRA_ary_SAVE_AFTER_EXPANDING, false)
				: false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				} else {
					if (source_playlist == null) {
						expanded_playlist = null;
					} else {
					final Resources resources = this.getResources();
					if (resources == null)
						expanded_playlist = null;
					else {
					// The builder keeps the source id and folder, so the expanded playlist has the
					// same id, and the metadata is copied over below.
					expander = new Playlist.PlaylistBuilder(source_playlist.id, source_playlist.folder);
					if (expander == null)
						expanded_playlist = null;
					else {
					final String[] files = resources.getStringArray(files_res_id);
					final String[] titles = resources.getStringArray(titles_res_id);
					final String[] descriptions = resources.getStringArray(descriptions_res_id);
					final String[] track_types = resources.getStringArray(track_types_res_id);
					expander.description = source_playlist.description;
					expander.imageUrl = source_playlist.imageUrl;
					expander.author = source_playlist.author;
					expander.link = source_playlist.link;
					expanded_playlist = expander.addTracks(files, titles, descriptions, track_types)
					.build();
					}
					}
					}
				}
				// Tested before the null result, so a cancel reports CANCELLED_EXPANDING rather
				// than ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				if (expanded_playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(source_playlist);
				if (expanded_playlist != null) {
					final Intent result = new Intent();
					result.setAction(BROADCAST_ary_PLAYLIST_EXPANDED);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expanded_playlist;
					result.putExtra(EXTRA_ary_PLAYLIST_ID, expanded_playlist.id);
					broadcastManager.sendBroadcast(result);
				}
				// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED or
				// ERROR_SAVING.
				if (save_after_expanding)
					savePlaylist(expanded_playlist, filename);
			} else if (ACTION_ary_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_ary_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_ary_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * A missing key gives UNKNOWN; saveStatus always stores an enum name(), which valueOf maps
	 * back.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(STATUS_PREFKEY))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFKEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREFKEY, status);
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component just afterwards
	 * sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		final Intent result = new Intent();
		result.setAction(BROADCAST_ary_PLAYLIST_SAVED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_ary_FILENAME, filename);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before broadcasting.
	 */
	private void broadcastError(String filename, String playlist_id) {
		final Intent result = new Intent();
		result.setAction(BROADCAST_ary_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_ary_STATUS, status.name());
		if (filename != null)
			result.putExtra(EXTRA_ary_FILENAME, filename);
		if (playlist_id != null)
			result.putExtra(EXTRA_ary_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(result);
	}

	/**
	 * The loader is stored in a field so that onStartCommand and onDestroy can cancel it mid-read.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			// The time is taken before the read, so the age is measured against the start of the
			// load.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled read returns null and leaves the status at LOADING; a failed one sets
			// ERROR_LOADING.
			if (! loader.isCancelled() && ! loader.isFailed()) {
				long age_millis = now - loader.timestamp;
				// Example: limit 86400000 and a timestamp 2 hours old gives an age of 7200000,
				// which is FRESH; a timestamp in the future gives a negative age, which is STALE.
				if (max_age_millis <= 0 || (age_millis >= 0 && age_millis <= max_age_millis)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (! loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (java.io.FileNotFoundException fnf) {
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (java.io.IOException ioe) {
			playlist = null;
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Saving goes through a loader that wraps the playlist and is stored in the loader field,
		// which onDestroy leaves running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (java.io.IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Builds a LOAD intent for the service that any caller with a Context can start.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_ary_LOAD, null, context, Radio160487_PlaylistManager.class);
		intent.putExtra(EXTRA_ary_FILENAME, filename);
		// Allow loading any age
		intent.putExtra(EXTRA_ary_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
