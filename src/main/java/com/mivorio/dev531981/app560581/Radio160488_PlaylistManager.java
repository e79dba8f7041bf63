/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. A load reads a file through a
 * PlaylistLoader and, if the file is not older than the allowed age, keeps the result in the
 * static loadedPlaylist. An expand builds a new playlist from loadedPlaylist plus four resource
 * string arrays, and can then save it. A save writes loadedPlaylist to a file. Each status change
 * is kept in a volatile field and also committed to private SharedPreferences, so readStatus and
 * the static is… helpers can check progress from any context.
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

public class Radio160488_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; only a successful load or expand replaces
	 * it, and this happens before the matching broadcast.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread writes these and onStartCommand and onDestroy read them
	 * on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only a cancel intent sets this, and it is never cleared, so any later load or expand handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio160488_PlaylistManager()
	{
		super("Radio160488_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist, so the file is accepted
	 * however old it is; without this extra, onHandleIntent uses 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio160488_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// 0 - never
	// 86400000 - 24 hours
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// Helper-Methoden...

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		// The loader is stored in the field so a cancel arriving mid-load can mark it cancelled; a
		// cancelled load returns null and leaves the status unchanged.
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				store.load(this, filename);

				Playlist p = null;
				// If open() was cancelled, this returns null and leaves the status as the caller
				// set it; if it failed, the status is ERROR_LOADING.
				if (!store.isCancelled() && !store.isFailed())
				{
					long age = now - store.timestamp;
					// Example: with maxAge 86400000 and a timestamp 25 hours old, age is 90000000,
					// which is above maxAge, so the result is STALE and null. A timestamp in the
					// future, which gives a negative age, is also stale. A maxAge of 0 accepts any
					// age.
					if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					} else
					{
						p = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(p);
					}
				} else if (!store.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return p;
			} catch (FileNotFoundException e)
			{
				// No broadcast is sent here; onHandleIntent sends PLAYLIST_NOT_LOADED carrying
				// this status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
		// broadcast. A successful save returns early, so the code below runs only on failure.
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field; onDestroy does not cancel it while the status
			// is SAVING.
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null)
			{
				try
				{
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastSaved(filename);
					return;
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// at this point some error occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * broadcastError reads the status field, so every error path calls this before it broadcasts.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		// The name must match the one in readStatus. commit() writes synchronously, so the status
		// is stored before this returns.
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev531981.app560581.Radio160488.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null arguments are left out of the extras, so receivers must check whether each extra is
	 * present.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Konstanten, Getter, Setter...

	public static String getPrefix()
	{
		return "com.mivorio.dev531981.app560581.Radio160488." + ("PlaylistManager.");
	}

	// extras use a prefix without the "Radio160488." part
	private static final String EXTRA_PREFIX = "com.mivorio.dev531981.app560581.PlaylistManager.";

	/**
	 * onHandleIntent handles these on the worker thread; ACTION_CANCEL takes effect in
	 * onStartCommand.
	 */
	static final String ACTION_LOAD = getPrefix() + ("action.LOAD");
	static final String ACTION_EXPAND = getPrefix() + ("action.EXPAND");
	static final String ACTION_SAVE = getPrefix() + ("action.SAVE");
	static final String ACTION_CANCEL = getPrefix() + ("action.CANCEL");

	// PLAYLIST_LOADED
	// PLAYLIST_NOT_LOADED
	// PLAYLIST_EXPANDED
	// PLAYLIST_SAVED
	// ERROR
	public static final String ACTION_PLAYLIST_LOADED = getPrefix() + ("broadcast.PLAYLIST_LOADED");
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + ("broadcast.PLAYLIST_NOT_LOADED");
	static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + ("broadcast.PLAYLIST_EXPANDED");
	static final String ACTION_PLAYLIST_SAVED = getPrefix() + ("broadcast.PLAYLIST_SAVED");
	static final String ACTION_ERROR = getPrefix() + ("broadcast.ERROR");

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ("extra.FILENAME");
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ("extra.PLAYLIST_ID");

	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ("extra.MAX_AGE_MILLISECS");

	/**
	 * These are the string-array resource ids that the expand branch reads; each defaults to 0
	 * when the extra is missing.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ("extra.FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ("extra.TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ("extra.DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ("extra.TRACK_TYPES_RES_ID");
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ("extra.SAVE_AFTER_EXPANDING");

	static final String EXTRA_STATUS = EXTRA_PREFIX + ("extra.STATUS");

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev531981.app560581.Radio160488.PlaylistManager", MODE_PRIVATE);
		if ((settings != null) && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These read the stored status, not the field, so they work without holding a service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	// Intent-Handling...

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast method uses this; onCreate runs before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is cancelled, but a save is left alone so it can finish; a
		// pending or running expansion is cancelled too.
		if ((status != PlaylistStatus.SAVING) && (store != null)
								&& (store.isPending() || store.isRunning()))
		{
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)
								&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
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
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents built by createLoadIntent carry 0 here; other intents get the 24-hour
				// default.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any cancel flag, whether on the service, the loader or the builder, turns
					// the result into CANCELLED_LOADING, even if a playlist was read, and
					// loadedPlaylist is left unchanged.
					if (!cancelled && ((store == null) || !store.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				// Expansion needs a playlist from an earlier load; without one, it reports
				// ERROR_EXPANDING with neither filename nor id.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = loadedPlaylist;
				if (source != null)
				{
					String sourceId = source.id;
					boolean saveAfterExpand = false;
					Playlist expanded = null;

					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename keeps saveAfterExpand false; savePlaylist would reject
					// that filename anyway.
					if (!"".equals(filename))
					{
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder keeps the source id and folder and copies its
							// description, author and image URL. It is kept in the field so that a
							// cancel can reach it.
							expander = new Playlist.PlaylistBuilder(source.id, source.folder);
							if (expander != null)
							{
								String[] songFilesArray = res.getStringArray(filesResId);
								String[] titlesArray = res.getStringArray(titlesResId);
								String[] descriptionsArray = res.getStringArray(descriptionsResId);
								String[] trackTypesArray = res.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = source.description;
								builder.author = source.author;
								builder.imageUrl = source.imageUrl;
								expanded = builder.addTracks(songFilesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}

					// The cancel check comes before the success check, so a cancelled build is
					// never published, even if build() returned a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
					} else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the source playlist; loadedPlaylist is then replaced
						// by the expanded one before the broadcast.
						AudioService.onPlaylistExpanded(source);

						if (expanded != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// The save runs on the same worker thread, so EXPANDED is followed by
						// SAVED or ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(expanded, filename);
						}
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; with nothing loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Runs on the main thread while the worker may be busy. It marks the loader and
			// builder cancelled and stops the service; the intent is still queued and reaches
			// onHandleIntent, which ignores it.
			if ((action != null) && ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (store != null)
				{
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
