/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work by intent action. Each step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences under "STATUS", so the static helpers can query progress
 * through any context. Results go out as local broadcasts. The loaded or expanded playlist is kept
 * in a static field, which later EXPAND and SAVE requests work on. CANCEL requests are caught in
 * onStartCommand, which flags the running loader or builder before the worker checks them.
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

@SuppressWarnings("deprecation")
public class Radio160500_PlaylistManager extends IntentService
{
	private static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.action.CANCEL";

	// Extras use a shorter prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app560581.PlaylistManager.";

	/**
	 * Preferences file whose only key written here is "STATUS", via setStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager";

	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing in this class clears it once set, so later LOAD or EXPAND requests handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirror of the last status written. broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or builder of the request in progress, shared with onStartCommand and onDestroy
	 * so it can be cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;

	private static final String BROADCAST_ERROR = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.ERROR";

	// The current playlist is kept in a static variable, so it remains in memory even if the service is destroyed
	private static Playlist currentPlaylist = null;

	public Radio160500_PlaylistManager()
	{
		super("Radio160500_PlaylistManager");
	}

	public static String getPrefix() { return "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager."; }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { Radio160500_PlaylistManager.currentPlaylist = playlist; }

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
	 * check. The one-day default in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context appContext, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, appContext, Radio160500_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * through a PlaylistLoader that wraps the playlist, kept in the loader field so onDestroy sees
	 * it. It ends in SAVED with a broadcast, or in ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here skips the error path below, which only an IOException reaches.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and is not stale.
	 * Every other outcome returns null after setting a status, except a cancelled load, which
	 * leaves LOADING for the caller to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startedAt = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed())
				{
					long loadedAt = loader.timestamp;
					// Age is measured from the start of the request. Example: startedAt 10000 and
					// timestamp 4000 give an age of 6000, so with a max age of 5000 the result is
					// STALE and null. A timestamp after startedAt gives a negative age, which is
					// also treated as stale.
					long age = startedAt - loadedAt;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist as
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file gets its own status, separate from ERROR_LOADING.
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

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Sends BROADCAST_ERROR carrying the current status field. Filename and playlist id are added
	 * only when non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		//Notify any interested parties of the failed or cancelled update
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		if (playlistId != null) localIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(localIntent);
	}

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private void broadcastSaved(String filename)
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Updates both the in-memory field and the stored preference, so broadcasts from this service
	 * and readStatus callers agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Obtain a reference to the Local Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left running so the file write is not cut off. Any other
		// pending or running loader is marked cancelled, and a pending or running builder is
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() || builder.isPending()))
		{
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the filename is checked, so even an invalid request
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Without the extra, a max age of 86400000 ms (24 hours) applies.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading returns, so a load cancelled midway
					// reports CANCELLED_LOADING whatever status loadPlaylist set. The builder
					// check also counts a cancelled builder left over from an earlier EXPAND,
					// since that field persists.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is assigned before sendBroadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
								localIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						}
						else
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell the cases apart.
							localIntent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
							localIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the static currentPlaylist, so a LOAD or earlier EXPAND
				// must have filled it. Otherwise ERROR_EXPANDING is broadcast with no id.
				Playlist fromPlaylist = Radio160500_PlaylistManager.currentPlaylist;
				if (fromPlaylist != null)
				{
					Playlist toPlaylist = null;
					String fromPlaylistId = fromPlaylist.id;
					// Resource ids default to 0 when the caller omits them.
					int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
					// A null filename passes the empty-string test, and savePlaylist then reports
					// ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylist.id);
						return;
					}
					else
					{
						if (fromPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expanded playlist keeps the current playlist's id and base
								// folder. Category, folder and source are copied.
								builder = new Playlist.PlaylistBuilder(fromPlaylist.id, fromPlaylist.folder);
								if (builder != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									builder.category = fromPlaylist.category;
									builder.folder = fromPlaylist.folder;
									builder.source = fromPlaylist.source;
									toPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Because the builder field is shared, this sees a cancel sent from
					// onStartCommand while addTracks or build was running.
					if (builder != null && builder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, fromPlaylistId);
					}
					else
					{
						if (toPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(fromPlaylist);
							// Notify any interested parties of the expanded playlist
							if (toPlaylist != null)
							{
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing currentPlaylist makes later SAVE requests write the
								// expanded playlist.
								currentPlaylist = toPlaylist;
								localIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", toPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
							if (saveAfterExpanding)
							{
								// Saving runs synchronously on this worker thread, so within the
								// same request the status moves from EXPANDED to SAVING and then
								// to SAVED or ERROR_SAVING.
								savePlaylist(toPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, fromPlaylistId);
						}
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
				// savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist or the
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio160500_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService calls this on the main thread as each intent arrives, before queueing it, so a
	 * CANCEL takes effect while an earlier request is still running on the worker thread. The
	 * CANCEL intent still goes to super, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Intercept cancellation requests so that running work can be stopped
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
            if(loader != null)
            {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
			if (builder != null)
			{
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
