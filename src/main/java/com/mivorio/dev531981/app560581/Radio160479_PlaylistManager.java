/*
 * Runs playlist load, expand and save requests one at a time from queued intents, keeps the result
 * in the static currentPlaylist and reports each outcome through local broadcasts. Each request
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static checks
 * such as isLoading can read progress from any ContextWrapper. LOAD reads a file through a
 * PlaylistLoader and accepts it only within a maximum age. EXPAND rebuilds the current playlist's
 * tracks from four resource string arrays and may then save. SAVE writes the current playlist to a
 * file. CANCEL is acted on in onStartCommand, which flags the worker and marks the loader and
 * builder cancelled, and the queued work checks those flags around its steps.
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

public class Radio160479_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix of the action and broadcast names; with its trailing dot removed it also names
	 * the preferences file.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Read by LOAD only; a missing extra defaults to 86400000 ms, while createLoadIntent always
	 * puts 0, which accepts any age.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Drops the final dot, so the preferences file is named
	 * com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.
	 */
	private static final String PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance and package code can read or replace it through
	 * the accessors; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * broadcastError and the not-loaded broadcast send this field's name, so the failure status
	 * must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; LOAD checks it after its load, EXPAND before its build.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	public Radio160479_PlaylistManager()
	{
		super("Radio160479_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept a
	 * stored playlist whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio160479_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Only a load that is neither cancelled nor failed and whose age passes the check yields a
	 * playlist and FRESH; a too-old or future timestamp gives STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		this.fileLoader = new Playlist.PlaylistLoader();
		if (this.fileLoader != null)
		{
			try
			{
				// Taken before the load, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();

				this.fileLoader.load(this, filename);
				// A cancelled load sets no status here. A failed one sets ERROR_LOADING. Both
				// return null.
				if (!this.fileLoader.isCancelled() && !this.fileLoader.isFailed())
				{
					// Example: maxAgeMillis 86400000 and a timestamp 3600000 ms before now gives
					// age 3600000, so FRESH; a timestamp after now gives a negative age and STALE.
					long age = now - this.fileLoader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis)
					{
						playlist = this.fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (!this.fileLoader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException extends IOException, so this catch must come first to keep
				// NOT_FOUND apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
	 * and an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			this.fileLoader = new Playlist.PlaylistLoader(playlist);
			if (this.fileLoader == null)
				return;
			try
			{
				this.fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * A null filename or playlist id is left out of the intent, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gives UNKNOWN when nothing is stored yet; putStatus stores enum names, which is the form
	 * valueOf needs.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREFERENCES_STATUS)))
		{
			result = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean result = false;

		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	/**
	 * EXPANDING also counts as loading here, as it does as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		boolean result = false;

		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING)
			result = true;
		else if (status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		boolean result = false;

		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING)
			result = true;
		else if (status == PlaylistStatus.EXPANDING)
			result = true;

		return result;
	}

	/**
	 * The field feeds the broadcasts, the preference feeds the static getters, so both are updated
	 * together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(PREFERENCES_STATUS, status);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not marked cancelled while the status is SAVING, so an active save is not
		// flagged; a running or pending load is cancelled through its state directly.
		if ((this.status != PlaylistStatus.SAVING) && (this.fileLoader != null) &&
				(this.fileLoader.isRunning() || this.fileLoader.isPending()))
		{
			this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread at once, while
			// onHandleIntent would only reach this intent after the current request finishes.
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.fileLoader != null)
					this.fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				stopSelf();
			}
		}

		// The super call still queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the filename check, so a missing filename passes through LOADING
				// before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					final Playlist playlist;
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel seen after the load, including one left on an expander from an
					// earlier EXPAND in this instance, gives CANCELLED_LOADING and overwrites
					// whatever loadPlaylist set.
					if (!this.cancelled && ((fileLoader == null) || (!fileLoader.isCancelled())) &&
							(this.expander == null || !this.expander.isCancelled()))
					{
						if (playlist == null)
						{
							// A null result carries the status loadPlaylist chose, such as STALE
							// or NOT_FOUND, so receivers can tell why.
							Intent notLoadedBroadcast = new Intent();
							notLoadedBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedBroadcast.putExtra(EXTRA_STATUS, this.status.name());
							notLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							this.localBroadcastManager.sendBroadcast(notLoadedBroadcast);
						}
						else
						{
							Intent playlistLoadedBroadcast = new Intent();
							playlistLoadedBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers calling getCurrentPlaylist
							// see the new playlist.
							currentPlaylist = playlist;
							playlistLoadedBroadcast.putExtra(EXTRA_FILENAME, filename);
							playlistLoadedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.localBroadcastManager.sendBroadcast(playlistLoadedBroadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Set before the base playlist check, so a missing base moves EXPANDING straight
				// to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist basePlaylist = Radio160479_PlaylistManager.currentPlaylist;
				if (basePlaylist != null)
				{
					final String basePlaylistId = basePlaylist.id;
					Playlist expandedPlaylist = null;
					// Each resource id defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist receives
					// null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked before any resource work, so an earlier cancel skips the build.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							// The expanded playlist keeps the base id and folder.
							// Only the tracks come from the resource arrays.
							this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.folder);
							if (this.expander != null)
							{
								final String[] playlistFiles = resources.getStringArray(filesResId);
								final String[] allTitles = resources.getStringArray(titlesResId);
								final String[] allDescriptions = resources.getStringArray(descriptionsResId);
								final String[] allTrackTypes = resources.getStringArray(trackTypesResId);
								// The four arrays go whole to addTracks; expandedPlaylist stays
								// null if no builder was created.
								expandedPlaylist = this.expander.addTracks(playlistFiles, allTitles, allDescriptions, allTrackTypes).build();
							}
						}
					}

					// A cancel during the build wins over a built result.
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the base playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(basePlaylist);
						if (expandedPlaylist != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							this.localBroadcastManager.sendBroadcast(expandedIntent);
						}
						// Runs after the expanded broadcast, moving the status on from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here too because savePlaylist sets SAVING only when the playlist and
				// filename are usable.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds at this moment; a null one ends in
				// ERROR_SAVING.
				savePlaylist(Radio160479_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}
}
