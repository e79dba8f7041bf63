/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Progress is kept in the status field and
 * persisted to private SharedPreferences, so other components can poll it through readStatus,
 * isLoading, isExpanding and isSaving. A load reads a file through PlaylistLoader and judges it
 * fresh or stale by its timestamp. An expand builds a new playlist from four string-array
 * resources plus the metadata of the static currentPlaylist, and can then save it. A cancel intent
 * is caught in onStartCommand on the main thread, where it sets a volatile flag and cancels the
 * active loader or builder; the worker checks these after each step.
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

public class Radio160499_PlaylistManager extends IntentService
{
/* PLAYLIST_MANAGER METHODS *
 ***************************/
	// actions
	public static final String ACTION_LOAD = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.action.CANCEL";

	// broadcasts
	public static final String PLAYLIST_LOADED = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.ERROR";

	// static methods
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// Explicit component intent, so it is delivered only to this service.
		final Intent i = new Intent(ACTION_LOAD, null, context, Radio160499_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
		// maxAge > 0; without this extra, onHandleIntent would fall back to MAX_AGE.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // max age
		return i;
	} // createLoadIntent
	
	static boolean isLoading(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as loading, so callers see the service as busy for the whole expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	} // isLoading
	
	static boolean isExpanding(final ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	} // isExpanding
	
	static PlaylistStatus readStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_KEY)) {
				// Within this class the value is written only by setStatus via name(), so valueOf
				// maps it back to the same constant; the default is never used because contains()
				// was checked first.
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			} // if
		} // if
		
		return status;
	} // readStatus

	static boolean isSaving(final ContextWrapper wrapper)
	{
		final PlaylistStatus status = readStatus(wrapper);
		// EXPANDING counts as saving too, since an expand may end with a save.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	} // isSaving


/* LIFECYCLE *
 ************/
	public Radio160499_PlaylistManager()
	{
		// The name is given to the worker thread.
		super("Radio160499_PlaylistManager");
	} // constructor
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through
		// broadcastManager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	} // onCreate

	@Override
	public void onDestroy()
	{
		// A loader that is saving is not cancelled, so a write in progress is not cut short; the
		// following expander check is a separate if and runs in every case.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		} if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}		
		super.onDestroy();
	} // onDestroy
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// Force cancellation.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so this flag
				// reaches a worker that is still busy with an earlier intent.
				cancelled = true;
				// Tell all loaders and expanders to quit too.
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} if (expander != null) {
					expander.cancel();
				}	// if		
				stopSelf();
			} // if
		} // if		
		// Still delegated so IntentService records the start id; the queued CANCEL intent is then
		// ignored by onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand	
		

/* CLASS CONSTANTS *
 ******************/
	private static final String EXTRA_FILENAME = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";

	// Preferences related to playlist loading and saving.
	private static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";

	// 1000 * 60 * 60 * 24 Milliseconds. Default number of milliseconds after which a playlist file is stale.
	private static final int MAX_AGE = 86400000;


/* CLASS VARIABLES *
 ******************/
 	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	/**
	 * Static, so the playlist survives between service instances; expand and save both start from
	 * it.
	 */
	private static Playlist currentPlaylist = null;

 	/**
 	 * Volatile because onStartCommand writes it on the main thread while the worker reads it.
 	 */
 	private volatile boolean cancelled = false;
 	/**
 	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it to fill
 	 * the STATUS extra.
 	 */
 	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 	
	/**
	 * Holds the loader for the current load or save, so either cancel path can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistBuilder expander = null;	
	

/* CLASS METHODS *
 ****************/
	public static String getActionPrefix()
	{
		// Return the prefix used for all package actions.
		return "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.";
	} // getActionPrefix
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	} // setCurrentPlaylist

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	} // getCurrentPlaylist

	
	/**
	 * Returns null when cancelled, on a loader error, or when the file is stale, missing or
	 * unreadable. On cancel right after open, no status is written, so the stored status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return playlist;
		} // if
		// Shadows the field; it is only published through setStatus at the end, after the early
		// returns.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		try {
			// Get the last modified date of the file which contains the playlist.
			final long now = System.currentTimeMillis();
			storage.load(this, filename);
			
			if (storage.isCancelled()) {
				return playlist;
			} // if
			if (storage.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			} // if
			
			final long difference = now - storage.timestamp;
			
			// If the file is older than maxAge (or dated in the future), the
			// playlist is stale. Otherwise load the playlist from the file.
			if (maxAge > 0 && (difference < 0 || difference > maxAge)) {
				status = PlaylistStatus.STALE;
			} else {
				// Only a fresh file yields a playlist; a stale one returns null and is reported as
				// PLAYLIST_NOT_LOADED with status STALE.
				playlist = storage.getPlaylist(this);
				status = PlaylistStatus.FRESH;			
				// Update the player with new playlist.
				AudioService.onPlaylistLoaded(playlist);
			} // if-else
		} catch (FileNotFoundException e) {
			// Must come before the IOException catch because FileNotFoundException is a subclass
			// of it.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		} // try
		
		setStatus(status);
	
		return playlist;
	} // loadPlaylist


	private void savePlaylist(final Playlist playlist, final String filename)
	{		
		// broadcastError reads the status field, so ERROR_SAVING is set first to put it in the
		// STATUS extra.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Set before writing so isSaving reports it and onDestroy leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);

		// Replaces the field, so a later cancel targets the saving loader rather than an earlier
		// one.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		} // if
		
		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} // try
	} // savePlaylist
	
	
/* PRIVATE CLASS HELPER METHODS *
 *******************************/
	private void broadcastPlaylistSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Local broadcasts reach only receivers registered in this app's process.
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistSaved
	
	
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so each caller sets the status before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} // if
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // if
		broadcastManager.sendBroadcast(intent);
	} // broadcastError


	private void putStatus(final String key, final String status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) {
			return;
		} // if
		
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		} // if
		
		editor.putString(key, status);

		// Commit the edits.
		editor.commit();
	} // putStatus
	
	
	private void setStatus(final PlaylistStatus status)
	{		
		// The in-memory copy is updated first and then persisted for readers in other components.
		this.status = status;		
		putStatus(PLAYLIST_STATUS_KEY, status.name());
	} // setStatus


/* IntentService METHODS *
 ************************/
 	// Called on a worker thread to deliver intents. Stops the service when completed.
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent == null) {
			return;
		} // if
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename is validated, so pollers see the service as busy at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // if
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			
			// Cancellation is checked first, so a cancelled load is reported as CANCELLED_LOADING
			// even when loadPlaylist also returned null.
			if (cancelled || (storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notLoadedIntent);
			} else {
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				} // if
			} // if-else
		} else if (ACTION_EXPAND.equals(action)) {			
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion needs a playlist already in currentPlaylist; if there is none, it ends in
			// ERROR_EXPANDING with a null playlist id.
			final Playlist playlist = currentPlaylist;
			String playlistId = null;
			Playlist expandedPlaylist = null;

			if (playlist != null) {				
				playlistId = playlist.id;
				
				// All four resource ids must be supplied; 0 is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save; a null filename passes this test and is
				// then rejected in savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);		
				expandedPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {				
	         		final Resources res = getResources();
	         		if (res != null) {
	         			// The builder reuses the source playlist's id and folder, and the lines
	         			// below copy its description, image URL and author.
	         			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
	        			if (expander != null) {		    			
	        				final String[] filesArray = res.getStringArray(filesResId);
	      					final String[] titlesArray = res.getStringArray(titlesResId);
	      					final String[] descriptionsArray = res.getStringArray(descriptionsResId);
	      					final String[] trackTypesArray = res.getStringArray(trackTypesResId);
	      					
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;

							expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray,
									trackTypesArray).build();
	        			} // if
	         		} // if
				} // if-else				

				// Checked after build so a cancel that arrived during expansion wins over a
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Update the player with new playlist.
					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_EXPANDED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast; a later ACTION_SAVE will then save the
						// expanded playlist.
						currentPlaylist = expandedPlaylist;
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} // if										

					// The save runs after PLAYLIST_EXPANDED is sent, so its SAVED or ERROR result
					// arrives as a second broadcast and the status moves on to SAVING.
					if (saveAfterExpanding) {
						// Save the expanded playlist to the data directory.
						savePlaylist(expandedPlaylist, filename);
					} // if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist.id);					
				} // if-else
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} // if-else				
		} else if (ACTION_SAVE.equals(action)) {
			// With no current playlist, savePlaylist changes this to ERROR_SAVING and broadcasts
			// an error.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		} // if-else
	} // onHandleIntent
/**********
 * Radio160499_PlaylistManager
 **********/
}
