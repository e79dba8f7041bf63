/*
 * Runs playlist jobs on the IntentService's single worker thread: loading a playlist from a named
 * file, expanding the current playlist with tracks taken from string-array resources, and saving
 * the current playlist to a file. Each job records its progress as a PlaylistStatus, both in a
 * volatile field and in private SharedPreferences under "STATUS", so other components can query it
 * through readStatus and the is... helpers without binding to the service. Results and failures go
 * out as local broadcasts. The loaded or expanded playlist is held in a static field, and expand
 * and save act on it, so a load or setCurrentPlaylist must come first. Cancel requests are caught
 * in onStartCommand on the main thread and flag the loader and expander, which the worker checks
 * after each step.
 */
package com.mivorio.dev531981.app560581;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous loading, expanding and saving
 * of playlists.
 * <p>
 * Error conditions or status are indicated via broadcast actions.
 */
public class Radio160509_PlaylistManager extends IntentService {
	
	// Actions this IntentService can perform
	private static final String ACTION_LOAD = 
			"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.action.SAVE";
	/**
	 * Cancel is acted on in onStartCommand before it is queued, so it can reach a job already
	 * running on the worker thread.
	 */
	private static final String ACTION_CANCEL =
			"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys read by onHandleIntent; missing resource-id extras default to 0, and a missing
	 * max age defaults to 24 hours.
	 */
	private static final String
		EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME",
		EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS",
		EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; the error and not-loaded
	 * broadcasts carry the status name in EXTRA_STATUS.
	 */
	private static final String
		BROADCAST_PLAYLIST_LOADED =
					"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED =
					"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED =
				"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED =
					"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
		BROADCAST_ERROR =
					"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker, and both sides touch these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the last persisted status; broadcastError and the not-loaded broadcast read this
	 * field, so the status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true here, so once set, later load and expand intents on this instance
	 * report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives the service instance, which IntentService stops once its
	 * queue is empty; expand and save read it on a later instance.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age limit, whereas an intent without
	 * the extra gets 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context,
        										Radio160509_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
	}
	
	/**
	 * Returns the playlist only when the load is neither cancelled nor failed and the file's
	 * timestamp is within maxAgeMilliSecs; otherwise it returns null, with status STALE, NOT_FOUND
	 * or ERROR_LOADING, or LOADING left unchanged on cancel. Example: maxAge 86400000 and now
	 * minus timestamp of 90000000 gives STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs){
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null){
			try{
				// Taken before the load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);	//throws IOException	
				if (! playlistLoader.isCancelled() && ! playlistLoader.isFailed()){
					long age = now - playlistLoader.timestamp;
					// && binds tighter than ||, so a max age of 0 or less skips the check;
					// otherwise a negative age (a timestamp later than now) also counts as stale.
					if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs){
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}else{
						setStatus(PlaylistStatus.STALE);
					}
				}else if (playlistLoader.isFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public Radio160509_PlaylistManager() {
		super("Radio160509_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status, so it works from any context even while the service is not
	 * running; UNKNOWN is returned when the key is absent, and valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager",
				MODE_PRIVATE); 
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));

		return result;
	}
	
	/**
	 * Every action and broadcast name in this class starts with this prefix, so receivers can
	 * match on it.
	 */
	public static String getActionPrefix(){
		return "com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or an IOException, ends in ERROR_SAVING plus an error broadcast;
	 * success sets SAVED, broadcasts, and returns early so the error path below is skipped.
	 */
	private void savePlaylist(Playlist playlist, String fileName){
		if (playlist != null && fileName != null && !"".equals(fileName)){
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so a reader on another thread sees the new status once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		putStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The preference file name must match the one in readStatus, or readers see UNKNOWN.
	 */
	private void putStatus(String key, PlaylistStatus newStatus){
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev531981.app560581.Radio160509.PlaylistManager", MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null){
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null; the status sent is whatever the
	 * caller set just before.
	 */
	private void broadcastError(String filename, String expandingPlaylistId){
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (expandingPlaylistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * These helpers reflect the last persisted status, and onDestroy does not reset it.
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING ||
					status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||
					status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so every broadcast depends on onCreate having run first.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);	
	}
	
	@Override
	public void onDestroy() {
			//Attempted to cancel in case of terminating unexpectedly
		if (status != PlaylistStatus.SAVING){
			// The loader is marked cancelled only when the status is not SAVING; the expander
			// below is cancelled whatever the status.
			if (playlistLoader != null){
				if (playlistLoader.isPending() || playlistLoader.isRunning()){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null){
			if ((playlistExpander.isPending() || playlistExpander.isRunning())){
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 * 
	 * @param intent Contains the parameters and filename to load or save or the
	 * 		files, titles, track types and descriptions (strings arrays which are
	 * 		resource ids) to be used to expand a playlist. The action denotes the
	 * 		required operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename check, so isLoadingOrExpanding reports
				// it at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 × 60 × 60 × 1000.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000l);//24 hours
				if (filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}else{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel signal wins over a result: currentPlaylist is left unchanged and an
					// error broadcast is sent, even if loadPlaylist already returned a playlist.
					if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
							playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}else if (playlist != null){
						if (playlist != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}else{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept so the error broadcasts below can name the playlist that was being
				// expanded.
				String expandedPlaylistId = playlist.id;
				final Playlist result;
				final int
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename forces false; a null filename still reads the extra, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) ?
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				if (cancelled){
					result = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}else if (playlist == null){
					result = null;
				}else{
					Resources res = getResources();
					if (res != null){
						// The builder starts from the current playlist's id and folder and copies
						// its description, image URL, category and author; all four resource-id
						// extras are needed, since a default of 0 makes getStringArray throw
						// Resources.NotFoundException.
						playlistExpander = new Playlist.PlaylistBuilder
								(playlist.id, playlist.folder);
						if (playlistExpander != null){
							String[]
								files = res.getStringArray(filesResId),
								titles =
										res.getStringArray(titlesResId),
								descriptions =
										res.getStringArray(descriptionsResId),
								trackTypes =
										res.getStringArray(trackTypesResId);
								playlistExpander.description = playlist.description;
								playlistExpander.imageUrl = playlist.imageUrl;
								playlistExpander.category = playlist.category;
								playlistExpander.author = playlist.author;
								result = playlistExpander.addTracks(files, titles, descriptions,
													trackTypes).build();
						}else{
							result = null;
						}
					}else{
						result = null;
					}
				}
				// Cancellation is checked after build(), so a cancelled build is reported as
				// cancelled whatever result it returned.
				if (playlistExpander != null && playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}else{
					if (result != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was expanded, while
						// currentPlaylist becomes the new result.
						AudioService.onPlaylistExpanded(playlist);
						if (result != null){
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the expanded broadcast, so the status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(result, filename);
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or filename ends in ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				;
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued: cancel sets the flag, marks the loader
	 * and expander, and calls stopSelf, and the cancel intent is still passed to super, where
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				cancelled = true;
				if (playlistLoader != null){
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null){
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
