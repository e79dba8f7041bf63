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
 * An {@link IntentService} which loads, expands and saves a playlist in a background thread. Notifies a
 * {@link android.content.BroadcastReceiver} via indirect calls to a
 * {@link android.support.v4.content.LocalBroadcastManager} of results, cancellations or any errors.
 */
public class Radio160504_PlaylistManager extends IntentService
{
  /**
   * String constants used for action names, extras, broadcasts, etc.
   */
  private static final String ACTION_PREFIX                        = "com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.";
  private static final String EXTRA_PREFIX                         = "com.mivorio.dev531981.app560581.PlaylistManager.";
  private static final String PREFERENCES_NAME                     = "com.mivorio.dev531981.app560581.Radio160504.PlaylistManager";
  private static final String BROADCAST_PREFIX                     = ACTION_PREFIX + "broadcast.";
  private static final String ACTION_LOAD                          = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE                          = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND                        = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL                        = ACTION_PREFIX + "action.CANCEL";
  private static final String BROADCAST_PLAYLIST_LOADED            = BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED        = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED          = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED             = BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR                      = BROADCAST_PREFIX + "ERROR";
  private static final String EXTRA_FILENAME                       = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS              = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID                   = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID             = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID                  = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING           = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID                    = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_STATUS                         = EXTRA_PREFIX + "extra.STATUS";
  /**
   * The currently active {@link Playlist}.
   */
  private static Playlist currentPlaylist;

  //===============================================================================================
  //  Instance constants and variables
  //===============================================================================================
  /**
   * A local {@link LocalBroadcastManager} instance used to send broadcasts to other components.
   */
  private LocalBroadcastManager localBroadcastManager;
  /**
   * A reference to any {@link Playlist.PlaylistBuilder} instance currently in use.
   */
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * true if cancelled, false otherwise.
   */
  private volatile boolean cancelled;
  /**
   * A reference the {@link Playlist.PlaylistLoader} currently in use.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Current status of this instance.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio160504_PlaylistManager()
  {
    // The name passed here names the IntentService worker thread that runs onHandleIntent.
    super("Radio160504_PlaylistManager");
  }

  /**
   * Creates an {@link Intent} that can be sent to this {@link IntentService} to load the playlist
   * referenced by the {@code filename} parameter.
   *
   * @param context             a {@link Context} instance.
   * @param filename            the name of the file containing the playlist.
   * @return a new {@link Intent}.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio160504_PlaylistManager.class);
    // A max age of 0 turns off the staleness check. An intent without this extra gets the one-day
    // default in onHandleIntent instead.
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 == ignore the age of the saved playlist
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

    return intent;
  }

  /**
   * Loads the playlist stored in {@code filename} using a new {@link Playlist.PlaylistLoader}
   * referenced by {@link #loader}.
   *
   * @param filename the file name to use for loading the playlist
   * @param maxAgeMillisecs the file age in milliseconds after which the playlist is stale, 0 to ignore the age
   * @return the loaded {@link Playlist} instance, or {@code null} if none was loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    // Returns null when the file is missing, unreadable or stale, or when the loader reports
    // cancelled or failed. On a cancel the status stays as the caller set it (LOADING).
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      // FileNotFoundException must stay caught before IOException, its superclass, so that a
      // missing file reports NOT_FOUND rather than ERROR_LOADING.
      try
      {
        // The time is taken before loading, so a slow load does not add to the measured age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed())
        {
          // Check to see if the load is stale
          long age = now;
          age -= loader.timestamp;
          // A timestamp later than now (negative age) also counts as stale. Example: with a max
          // age of 86,400,000 ms (one day) and a timestamp 90,000,000 ms old, the status becomes
          // STALE and null is returned.
          if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
          {
            setStatus(PlaylistStatus.STALE);

            return playlist;
          }
          // Otherwise get the loaded playlist
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // Notify service that we have playlist
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Returns the last stored {@link PlaylistStatus} of this service.
   *
   * @param contextWrapper              a {@link ContextWrapper} instance.
   * @return a {@link PlaylistStatus} value.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    // The status is read from preferences, not from an instance field, so other components can
    // query it without a service instance. A missing key yields UNKNOWN.
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    // Look for the status in the preferences. If not found we want to return UNKNOWN.
    SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains("STATUS"))
      {
        // The stored value is an enum name, so renaming a PlaylistStatus constant makes valueOf
        // throw IllegalArgumentException for a previously stored status.
        result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Saves {@code playlist} to a file referenced by {@code filename}.
   *
   * @param playlist the {@link Playlist} instance to save
   * @param filename the filename to use for writing the playlist
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename skips saving and falls through to the
    // ERROR_SAVING broadcast.
    if (playlist != null && filename != null && !"".equals(filename))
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
        // Returning here keeps a successful save from also broadcasting an error.
        return;
      }
      catch (IOException exception)
      {
        exception.printStackTrace();
      }
    }
    // Reached on invalid arguments or an IOException. The filename may be null, in which case the
    // error broadcast leaves it out.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the {@link PlaylistStatus} for the receiver to {@code s} and stores it in the application
   * preferences under the key "STATUS".
   *
   * @param s                       the {@link PlaylistStatus} enumerated value to use.
   */
  private void setStatus(PlaylistStatus s)
  {
    // The field supplies the status extra of broadcasts, and the stored copy answers the static
    // status queries.
    status = s;
    putStatus("STATUS", s);
  }

  /**
   * Broadcasts that the playlist was saved.
   *
   * @param fn the filename under which the list was saved.
   */
  private void broadcastSaved(String fn)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fn);

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Stores the status, {@code s}, in the application preferences using the
   * key specified by {@code key}, replacing any value that might be there already.
   *
   * @param key              <code>String</code> value identifying what's really being stored.
   * @param s                the status to store.
   */
  private void putStatus(final String key, PlaylistStatus s)
  {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, ContextWrapper.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, s.name());
        // commit() writes synchronously, so a status query made right after setStatus already sees
        // the new value.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error message, which may be for an error loading, saving or expanding a playlist.
   *
   * @param filename   the file name and/or path with which there was a problem (if any).
   * @param id           the playlist ID of the currently active playlist.
   */
  private void broadcastError(String filename, String id)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell load, save, expand and cancel errors apart by this status, so callers must
    // call setStatus before broadcastError.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null)
    {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }

    localBroadcastManager.sendBroadcast(intent);
  }

  /**
   * Returns the current or last-used {@link Playlist} instance, which may be {@code null} if a playlist
   * hasn't been used yet.
   *
   * @return a {@link Playlist} instance or {@code null} if none is available.
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns {@code true} if the current {@link PlaylistStatus} is {@link PlaylistStatus#EXPANDING}.
   *
   * @return {@code true} if the current {@link PlaylistStatus} is {@link PlaylistStatus#EXPANDING}.
   */
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns {@code true} if the current {@link PlaylistStatus} is {@link PlaylistStatus#LOADING} or
   * {@link PlaylistStatus#EXPANDING}.
   *
   * @return {@code true} if the current {@link PlaylistStatus} is {@link PlaylistStatus#LOADING} or
   * {@link PlaylistStatus#EXPANDING}.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus s = getStatus(contextWrapper);
    return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns {@code true} if the current {@link PlaylistStatus} is {@link PlaylistStatus#SAVING} or
   * {@link PlaylistStatus#EXPANDING}.
   *
   * @return {@code true} if the current {@link PlaylistStatus} is {@link PlaylistStatus#SAVING} or
   * {@link PlaylistStatus#EXPANDING}.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus s = getStatus(contextWrapper);
    return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
  }

  //===============================================================================================
  //  Instance method overrides
  //===============================================================================================

  @Override
  public void onCreate()
  {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is not marked cancelled. In any other status an active
    // load or save is marked CANCELLED.
    if (status != PlaylistStatus.SAVING)
    {
      if (loader != null)
      {
        if (loader.isPending() || loader.isRunning())
        {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (builder != null)
    {
      // Only a builder that is still pending or running is cancelled.
      if (builder.isPending() || builder.isRunning())
      {
        builder.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Runs on the worker thread, one intent at a time. The cancel flags it reads are written from
    // onStartCommand on the main thread, which is why those fields are volatile.
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // one day default
        long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l);
        // something's wrong if you don't specify a non-null (and non-blank) file name to load
        if (filename != null && !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, age);
          // Any cancellation source counts: the flag set in onStartCommand, the loader state, or a
          // builder left from an earlier expand on this instance.
          if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // If you didn't actually get a playlist then notify the interested parties
          if (playlist == null)
          {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);

            localBroadcastManager.sendBroadcast(i);
            return;
          }
          // Actually had a playlist? Now make it current and broadcast it
          if (playlist != null)
          {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // This is set before the broadcast so that receivers calling getCurrentPlaylist see
            // the loaded playlist.
            currentPlaylist = playlist;
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(i);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        boolean saveAfterExpanding = false;
        int filesResId;
        int trackTypesResId;
        int titleResId;
        int descriptionResId;
        String filename;
        String playlistId;
        Resources resources;
        // The static field is read once, so a concurrent setCurrentPlaylist cannot change the
        // playlist partway through expanding.
        Playlist current = currentPlaylist;
        Playlist playlist = null;

        if (current != null)
        {
          playlistId = current.id;
          // Missing resource id extras default to 0, which getStringArray rejects with
          // Resources.NotFoundException.
          filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check, and the save then ends in ERROR_SAVING inside
          // savePlaylist.
          if (!"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          }
          else if (current != null)
          {
            resources = getResources();
            if (resources != null)
            {
              // The expanded playlist keeps the current playlist's id and folder, plus the metadata
              // copied below.
              builder = new Playlist.PlaylistBuilder(current.id, current.folder);
              if (builder != null)
              {
                String[] files        = resources.getStringArray(filesResId);
                String[] titles       = resources.getStringArray(titleResId);
                String[] descriptions = resources.getStringArray(descriptionResId);
                String[] trackTypes   = resources.getStringArray(trackTypesResId);
                builder.description = current.description;
                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if (builder != null && builder.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // If you didn't actually get an expanded playlist then set the status accordingly
          if (playlist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // Trigger the service to use the expanded playlist
            AudioService.onPlaylistExpanded(current);

            // If the playlist was successfully expanded then broadcast that information
            if (playlist != null)
            {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // This is replaced before broadcasting, so EXTRA_PLAYLIST_ID and getCurrentPlaylist
              // both reflect the expanded playlist.
              currentPlaylist = playlist;
              i.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);

              localBroadcastManager.sendBroadcast(i);
            }
            // Go ahead and save if requested
            if (saveAfterExpanding)
            {
              // Saving sends its own SAVED or ERROR_SAVING broadcast after the EXPANDED one.
              savePlaylist(playlist, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // There is no current playlist to expand, so the error carries neither a filename nor an
        // id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again, and a null current playlist ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while earlier
    // intents are still being handled instead of waiting behind them.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // This flag is never reset, so every later load or expand intent handled by this instance
      // reports cancellation.
      cancelled = true;
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (builder != null)
      {
        builder.cancel();
      }
      stopSelf();
    }

    // The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
