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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 * <p>
 * The current status is stored in the shared preferences and can be checked via the static methods on this class:
 * {@link #isLoadingOrExpanding(android.content.ContextWrapper)}, {@link #isExpanding(android.content.ContextWrapper)} and
 * {@link #isSavingOrExpanding(android.content.ContextWrapper)}. A playlist can be accessed, after it has been loaded, via
 * {@link #getLoadedPlaylist()}.
 * <p>
 * If received by {@link #onHandleIntent(Intent)} an Intent must specify one of the following actions:
 * <ul>
 * <li>
 * {@link #ACTION_LOAD} Load the playlist from the file given by {@link #EXTRA_FILENAME}. If {@link #EXTRA_MAX_AGE_MILLISECS} is
 * zero then no tests for staleness will be made. A missing {@link #EXTRA_MAX_AGE_MILLISECS} extension will cause it to be
 * defaulted to one day.
 * </li>
 * <li>
 * {@link #ACTION_EXPAND} Expand the loaded playlist with the string arrays given by {@link #EXTRA_FILES_RES_ID},
 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and {@link #EXTRA_TRACK_TYPES_RES_ID}. If
 * {@link #EXTRA_SAVE_AFTER_EXPANDING} is true and {@link #EXTRA_FILENAME} is not empty, the expanded playlist is also saved to
 * that file.
 * </li>
 * <li>
 * {@link #ACTION_SAVE} Save the playlist currently in memory to the file given by {@link #EXTRA_FILENAME}.
 * </li>
 * <li>
 * {@link #ACTION_CANCEL} Cancels the running loader and expander, then the Service will terminate.
 * </li>
 * </ul>
 */
public class Radio160508_PlaylistManager extends IntentService
{

  /****************************************************************************************
   *
   * Constants
   *
   ***************************************************************************************/

  /** Common prefix for action and broadcast names. */
  public static String getActionPrefix()
  {
    // Every action and broadcast name starts with this prefix, so receivers must build their
    // filters from it rather than from a literal.
    return "com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.";
  }

  /** Cancels an active load, expand or save event (and associated thread). */
  public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  /** Expands an already loaded playlist. */
  public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  /** Loads the playlist into memory. */
  public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  /** Saves the playlist from memory. */
  public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

  /** Common prefix for *EXTRA_* constants. */
  public static final String EXTRA_PREFIX = "com.mivorio.dev531981.app560581.";
  /**
   * Prefix for all extra keys read and written by this service.
   */
  public static final String EXTRA_PREFIX_PLAYLIST_MANAGER = EXTRA_PREFIX + "PlaylistManager" + ".";

  /** File the playlist is loaded from or saved to. */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILENAME";
  /** If this extension is set in an expand action the expanded playlist is also saved to file. */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.SAVE_AFTER_EXPANDING";

  // extensions in load intents
  /** Playlist is stale if it is older than this age. Expressed in milliseconds. */
  public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.MAX_AGE_MILLISECS";

  // extensions which accompany broadcasts
  /** Identifier of the playlist. */
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.PLAYLIST_ID";

  /** Name of the current {@link PlaylistStatus}. */
  public static final String EXTRA_STATUS = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.STATUS";

  // extensions in expand intents
  /** The resource identifier for a string array of files which correspond to each item in the playlist. */
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.FILES_RES_ID";
  /** The resource identifier for a string array of descriptions which correspond to each item in the playlist. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.DESCRIPTIONS_RES_ID";

  /** The resource identifier for a string array of titles which correspond to each item in the playlist. */
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.TITLES_RES_ID";

  /** The resource identifier for a string array of track types which correspond to each item in the playlist. */
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_PLAYLIST_MANAGER + "extra.TRACK_TYPES_RES_ID";

  /**
   * Status is kept in this private preferences file so the static status checks work from any
   * component, even when no service instance exists.
   */
  public static final String PREFS_NAME = "com.mivorio.dev531981.app560581.Radio160508.PlaylistManager";
  /**
   * The value under this key is always a PlaylistStatus name, because readStatus() parses it with
   * valueOf().
   */
  public static final String PREF_STATUS = "STATUS";

  /**
   * Static so the playlist outlives each service instance; it is replaced after each successful
   * load and each successful expand.
   */
  private static Playlist loadedPlaylist;


  /** Set when a cancel action has been received. */
  private volatile boolean cancelled;

  /**
   * Set in onCreate(); every broadcast helper needs it.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
   * while onHandleIntent() uses them on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader store;

  public Radio160508_PlaylistManager()
  {
    // The name given to the IntentService worker thread.
    super("Radio160508_PlaylistManager");
  }


  /**
   * Builds a load request for the given file.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio160508_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // 0 * 24 * 60 * 60 * 1000 = 0, so this request never tests staleness. The cast matters: an int
    // extra would not be returned by getLongExtra(), and the one-day default would apply instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) (0 * 24 * 60 * 60 * 1000));
    return intent;
  }


  /**
   * Loads a playlist from a file if it is fresh enough. Returns null if it was not loaded.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
  {
    // Holds outcomes that come from exceptions; it is applied after the try block.
    PlaylistStatus newStatus = null;
    Playlist playlist = null;
    
    // load the playlist header, then the entire playlist if it is fresh enough
    store = new Playlist.PlaylistLoader();
    if (store != null)
    {
      try
      {
        // check the age of the file
        long now = System.currentTimeMillis();
        store.load(this, filename);
        // A cancelled header read leaves the status as the caller set it, a failed one sets
        // ERROR_LOADING; both return null.
        if (store.isCancelled() || store.isFailed())
        {// not loaded
          if (store.isFailed())
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
        else
        {// playlist header loaded
          // Example: with maxAgeMillisecs 86,400,000 and a header two days old, freshness is
          // 172,800,000, which counts as STALE. A negative freshness, meaning the timestamp is in
          // the future, also counts as stale. A maxAgeMillisecs of zero or less skips both tests.
          long freshness = now - store.timestamp;
          if ((maxAgeMillisecs > 0) && 
              ((freshness < 0) || (freshness > maxAgeMillisecs)))
          {// playlist is too old
            setStatus(PlaylistStatus.STALE);
          }
          else
          {// playlist is not too old so create the entire data structure
            playlist = store.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist here, before the caller broadcasts
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }// playlist created
        }

      } // try to load playlist
      catch (FileNotFoundException e)
      {
        newStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();// so we can view the stack trace
        newStatus = PlaylistStatus.ERROR_LOADING;
      }
    }
    if (newStatus != null)
    {
      setStatus(newStatus);
    }
    return playlist;
  }


  /**
   * Reads the status last stored by the service.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS))
    {
      // valueOf() throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // name.
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }


  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }


  /**
   * Saves the playlist to the supplied file and broadcasts the result. A missing playlist or an empty filename is reported as an
   * error.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null filename or an empty filename all skip the write and fall through to
    // ERROR_SAVING.
    boolean invalidPlaylist = ((playlist == null)
        || (filename == null)
        || "".equals(filename));

    if (!invalidPlaylist)
    {
      // write out the playlist
      setStatus(PlaylistStatus.SAVING);
      store = new Playlist.PlaylistLoader(playlist);
      if (store == null)
      {
        return;
      }
      else
      {
        try
        {
          // write the entire playlist out
          store.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          sendSavedBroadcast(filename);
          // Returning here keeps a successful save from reaching the error path below. An
          // IOException falls through to it.
          return;
          
        }
        catch (IOException e)
        {
          e.printStackTrace();// so we can view the stack trace
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    // The error broadcast carries the filename, which may be null or empty here.
    sendErrorBroadcast(filename, null);
  }


  /**
   * Stores the playlist loading, expanding and saving status in memory and in the shared preferences.
   * 
   * @param newStatus
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    // The in-memory copy is read by onDestroy() and by the broadcasts. The stored copy is read by
    // the static is*() checks.
    status = newStatus;

    // store the event
    writeStatus(PREF_STATUS, newStatus);
  }


  private void sendSavedBroadcast(String filename)
  {// broadcast the state so subscribers can react to it
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }


  private void writeStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit() writes synchronously, so the new status is already stored when the broadcast
        // that follows is sent.
        editor.commit();
      }
    }
  }


  private void sendErrorBroadcast(String filename, String playlistId)
  {// broadcast error so subscribers can react to it
    Intent broadcast = new Intent();
    broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status, so callers must call setStatus() before this method.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(broadcast);
  }


  /**
   * @return the loadedPlaylist
   */
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }


  static boolean isExpanding(ContextWrapper context)
  {
    // These checks read the persisted status, so they report the last value written by any service
    // instance.
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }


  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING));
  }


  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = readStatus(context);
    return ((currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING));
  }


  /**
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate()
  {
    super.onCreate();

    // get an instance of the broadcast manager so we can broadcast updates to activities
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  /**
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy()
  {// stop the loader and the expander if they are still running
    // The loader is not cancelled while the status is SAVING, so a write in progress is left to
    // finish.
    if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning()))
    {// stop the loader if it is loading
      store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }

    super.onDestroy();
  }


  /**
   * Invoked on the worker thread with each request. The work will be executed sequentially and the worker thread corresponding
   * to this service will be shut down once all requests are processed.
   * 
   * @param intent
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
        if ((filename == null) || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
        }
        else
        { // create a playlist and try to load it
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel may have been recorded on the service flag, on the loader or on the expander;
          // any one of these reports CANCELLED_LOADING.
          boolean isCancelled = (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()));
          if (isCancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              // broadcast the state so subscribers can react to it
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is stored before the broadcast is sent, so receivers that call
              // getLoadedPlaylist() get the new playlist.
              setLoadedPlaylist(playlist);
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {// error loading the playlist
            // broadcast the state so subscribers can react to it
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status set by loadPlaylist() tells receivers why nothing was loaded. It can be
            // STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getLoadedPlaylist();
        if ((playlist != null))
        {// expand the loaded playlist
          Playlist expandedList = null;
          // The id is captured for the broadcasts, since expandedList may end up null.
          final String playlistId = playlist.id;
          // A missing resource extra defaults to 0, and getStringArray(0) throws
          // Resources.NotFoundException.
          final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test; savePlaylist() then reports it as ERROR_SAVING.
          final boolean saveAfterExpanding = ((!"".equals(filename)) && (
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
          boolean isCancelled = cancelled;
          if (isCancelled)
          { // report cancelled state and finish
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {// create the expander and expand the playlist
              boolean isValidPlaylist = true;
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
              if (expander == null)
              {
                isValidPlaylist = false;
              }
              else
              {
                String[] files = resources.getStringArray(resIdFiles);
                String[] titles = resources.getStringArray(resIdTitles);
                String[] descriptions = resources.getStringArray(resIdDescriptions);
                String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                // copy the playlist parameters to the expander
                expander.author = playlist.author;
                expander.link = playlist.link;
                expander.link = playlist.link;
                expander.imageUrl = playlist.imageUrl;
                // expand the playlist
                expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              if (!isValidPlaylist)
              {
                expandedList = null;
              }
            }
          }
          boolean isCancelledAfterExpanding = ((expander != null) && expander.isCancelled());
          if (isCancelledAfterExpanding)
          {// single message for cancelled processes
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            // broadcast the state so subscribers can react to it
            sendErrorBroadcast(null, playlistId);
          }
          else if (expandedList != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedList != null)
            {
              // broadcast the state so subscribers can react to it
              Intent broadcast = new Intent();
              broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the loaded one before the broadcast is sent.
              setLoadedPlaylist(expandedList);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
            {
              // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING,
              // and then to SAVED or ERROR_SAVING.
              savePlaylist(expandedList, filename);
            }
          }
          else
          {// error expanding playlist
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendErrorBroadcast(null, playlistId);
          }
        }
        else
        {// no loaded playlist to expand
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // savePlaylist() sets SAVING again, and it reports an error when nothing has been loaded.
        savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action))
      {// handled in onStartCommand()
      }
    }
  }


  /**
   * (non-Javadoc)
   * 
   * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // handle the cancel command immediately so we don't have to wait for the queued work to complete before the service
    // stops
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      // This runs on the main thread, ahead of the queued work. Through the volatile fields, the
      // worker sees the flag and the cancelled loader and expander.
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
    // The cancel intent is still queued, and onHandleIntent() treats it as a no-op.
    return super.onStartCommand(intent, flags, startId);
  }

}
