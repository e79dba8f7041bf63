/*
 * Shows a radio-style track list and drives a bound playback service from it. Depending on the
 * resource arrays, the playlist is either built locally or loaded and expanded by a separate
 * playlist manager service. Play, pause, stop, next and previous, and context-menu actions are all
 * sent to the service as start intents. Local broadcasts from the audio service and the playlist
 * manager update the title, time text, play and pause buttons, and the list rows. The activity
 * binds its services and registers its receivers in onStart and undoes both in onStop. Track info
 * is fetched by background tasks behind two managed dialogs.
 */
package com.mivorio.dev531981.app560581;

import android.view.LayoutInflater;
import android.view.View;

/**
 * The activity is its own listener for the control buttons, for row taps and for row context
 * menus, so the adapter built in refreshPlaylistView receives this object twice. All of these
 * callbacks arrive on the main thread, which is where every field below is read and written,
 * except in CacheSyncTask.
 */
public class Radio160492 extends MivorioActivity implements android.view.View.OnClickListener, com.mivorio.dev531981.app560581.AudioListAdapter.ItemClickListener, com.mivorio.dev531981.app560581.AudioListAdapter.ContextMenuListener
{
    private static boolean sEnabled = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable always asks
     * it about the fixed key "material".
     */
    private static com.mivorio.dev531981.app560581.MivorioActivity.ParentChecker parentChecker = new com.mivorio.dev531981.app560581.MivorioActivity.ParentChecker();

    @Override
    protected boolean isDetailActivity()
    {
        // Tells the base activity that this screen is not a detail screen.
        return false;
    }


    @Override
    protected boolean isParentReachable()
    {
        // The answer depends only on the shared checker and the constant key, not on any instance
        // state of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names are read from a string array resource each time this is called,
        // rather than being cached.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must exist before the first onStart.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Assigned in onCreate. playTrack, onClick and the broadcast receivers dereference it without
     * a null check, so they rely on onCreate having completed.
     */
    protected android.support.v7.widget.RecyclerView recyclerView;
    /**
     * Used by restoreListPosition to scroll and by saveListState to read the first fully visible
     * row.
     */
    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    /**
     * The playlist shown by the list. It is replaced when the manager broadcasts a loaded or
     * expanded playlist, and it is swapped for the service's own instance in onServiceConnected
     * when the two are the same playlist. It is handed to the service by playTrack, the play
     * button and syncServicePlaylist.
     */
    private com.mivorio.dev531981.app560581.Playlist playlist;


    /**
     * Holds the last vibrant swatch color from onToolbarSwatchReady, which also paints the
     * controls background with it.
     */
    private int toolbarColor;

    // References to widgets
    int themeResId = -1;
    /**
     * The control widgets are looked up lazily. A null field means the view has not been found
     * yet, and the fields cleared in onStop are looked up again on next use.
     */
    private android.widget.ImageButton playButton;
    private android.widget.ImageButton pauseButton;
    private android.widget.ImageButton stopButton;
    private android.widget.SeekBar seekBar;
    private android.widget.TextView trackTitleView;
    private android.widget.TextView currentTimeView;

    /**
     * Taken from the binder in onServiceConnected. It stays set after a disconnect and is cleared
     * only in onDestroy, so a non-null value does not by itself mean the service is bound.
     */
    private com.mivorio.dev531981.app560581.AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Starts as the return value of bindService in onStart, so it is true while the bind is
     * pending. onServiceConnected sets it to true and onStop clears it after unbinding.
     */
    private boolean cacheBound;
    /**
     * True from a bindService call until onStop. onStart checks it so that a pending bind is not
     * requested a second time.
     */
    private boolean bindRequested = false;
    /**
     * The four allowed flags decide which context-menu entries are added and whether the matching
     * branch of onContextItemSelected acts. Groups 1 to 3 are the sound kinds and group 4 is
     * sharing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When false, onCreateOptionsMenu removes the share action from the options menu.
     */
    private boolean shareMenuEnabled = false;
    /**
     * The inflated body of the track info dialog, kept so that onPrepareDialog and
     * onSaveInstanceState can reach its child views.
     */
    private android.view.View trackInfoView;
    /**
     * The vertical scroll offset of the info dialog's text. It is captured in onSaveInstanceState
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the info dialog. showTrackInfo fills them,
     * onSaveInstanceState saves them and onCreate restores them. An empty or null value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The ids passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * The item whose info is being fetched. Context-menu group 6 sets it, showTrackInfo and the
     * cancel or failure paths clear it, and it is saved as a parcelable so that a recreated
     * activity shows the progress dialog again.
     */
    com.mivorio.dev531981.app560581.AudioItem pendingInfoItem;
    /**
     * The background info fetch that is running. It is cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    com.mivorio.dev531981.app560581.TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URI in isNewHtmlContent; a match skips the stream query and
     * shows the dialog with empty stream info. It is saved and restored with the instance state,
     * and being volatile makes a write from any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Taken from the cache service binder. CacheSyncTask, cacheFileExists and the download and
     * delete context actions use it, and when it is null those actions fall back to start intents.
     */
    private com.mivorio.dev531981.app560581.AudioCacheService audioCacheService;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing and is
     * saved across recreation.
     */
    private String statusText;

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether onCreate loads the playlist through the service or builds it locally, and
     * whether onStop saves and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * The receivers are created and registered in onStart and unregistered and nulled in onStop;
     * the null checks there prevent registering one twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set on a fresh launch that did not come from the notification. It requests playback of track
     * 0 once the playlist and the service are both ready, and it is cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * A track index taken from the launching intent, where -1 means none. It takes priority over
     * autoPlayPending and is reset to -1 once it has been consumed.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The phase of the blinker; each tick shows the time text when this is true and hides it when
     * false, then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. showTrackInfo relies on this when it is called from a fetch callback.
     */
    private final android.os.Handler mainHandler = new android.os.Handler();

    /**
     * One toast reused by showToast, so a new message replaces the text of the one already on
     * screen instead of queueing behind it.
     */
    private android.widget.Toast toast = null;
    /**
     * Non-null only while the options menu includes the refresh action. startRefreshAnimation
     * defers when it is null.
     */
    private android.view.MenuItem refreshMenuItem;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * A pending cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the refresh spinner should be running but its menu item does not exist yet.
     * onCreateOptionsMenu starts the spinner when it sees this flag, and the flag survives
     * recreation.
     */
    private boolean refreshActive;
    /**
     * Whether the refresh action appears in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;

    // Blinks the current time while playback is paused
    private com.mivorio.dev531981.app560581.BlinkTimer titleBlinker = new com.mivorio.dev531981.app560581.BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // The first tick after start hides the time text, because titleBlinkOn starts
                // false. stopBlinking forces the text visible again, so a stop never leaves it
                // hidden.
                if (titleBlinkOn)
                    currentTimeView.setVisibility(android.view.View.VISIBLE);
                else
                    currentTimeView.setVisibility(android.view.View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });


    private static String getAnalyticsEventName()
    {
        // "Radio" + "_event" is "Radio_event", which lowercases to "radio_event".
        return ("Radio" + "_event").toLowerCase();
    }

    private static boolean shouldUpdateCacheStatus()
    {
        return false;
    }

    private static boolean isSeekBarHidden()
    {
        return true;
    }

    private static boolean showsDuration()
    {
        return false;
    }

    private static boolean showsNowPlayingText()
    {
        return true;
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            shouldUpdateCacheStatus();
        }
    }

    /**
     * Reconciles the cache entry of each playlist item with the files on disk and with the
     * service's playback state. It returns Boolean true when any entry changed, and onPostExecute
     * then redraws the list. Its activity field must be set before execute, because doInBackground
     * reads the activity's fields directly from the background thread.
     */
    final class CacheSyncTask extends android.os.AsyncTask
    {
        Radio160492 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Only checking for cancellation after processing an entire item
            com.mivorio.dev531981.app560581.Playlist currentPlaylist = activity.playlist;
            // Becomes true when any cache entry is changed; onPostExecute redraws the rows only in
            // that case.
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run, so a change made during the run applies
                // from the next run.
                boolean cachingEnabled = com.mivorio.dev531981.app560581.CacheSettings.isCacheEnabled();
                boolean autoDownload = com.mivorio.dev531981.app560581.CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service is playing some other playlist, playingItem is the empty
                    // item. isSameAs then matches no row, so no row is treated as current.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    com.mivorio.dev531981.app560581.AudioItem playingItem;
                    if (playingThisPlaylist)
                        playingItem = activity.audioService.getCurrentItem();
                    else
                        playingItem = com.mivorio.dev531981.app560581.AudioItem.empty();

                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        com.mivorio.dev531981.app560581.AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String sourceUri = audioItem.uri;
                            // Decides whether a stale PLAYING or STREAMING state is reset below,
                            // and whether this row's state is set from the service.
                            boolean currentItem = audioItem.isSameAs(playingItem);
                            // Items without a cache entry skip the reconciliation but can still
                            // get a playback state below if they are current.
                            if (activity.audioCacheService.hasItem(sourceUri))
                            {
                                com.mivorio.dev531981.app560581.CacheItem item = activity.audioCacheService.getCacheItem(sourceUri);
                                // An entry marked available is demoted when caching is off or its
                                // file is gone. For example, available with the file deleted
                                // becomes unavailable and the run reports a change.
                                if (item.available)
                                {
                                    if (!(cachingEnabled && activity.cacheFileExists(item.filePath)))
                                    {
                                        activity.audioCacheService.setItemAvailable(sourceUri, false);
                                        result = true;
                                    }
                                }
                                else if (item.state == com.mivorio.dev531981.app560581.CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded entry not yet marked available becomes
                                    // available if its file exists and caching is on; otherwise
                                    // its state drops to NONE. Both outcomes count as a change.
                                    if (cachingEnabled && activity.cacheFileExists(item.filePath))
                                    {
                                        activity.audioCacheService.setItemAvailable(sourceUri, true);
                                    }
                                    else
                                    {
                                        // Cache file has been deleted
                                        activity.audioCacheService.setItemState(sourceUri, com.mivorio.dev531981.app560581.CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                com.mivorio.dev531981.app560581.CacheItem.CacheState state = item.state;
                                // With auto-download on, a queued item is sent for download only
                                // if it is downloadable and is not a live stream; live streams
                                // stay queued.
                                if (autoDownload && state == com.mivorio.dev531981.app560581.CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        // Queue item for download
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((state == com.mivorio.dev531981.app560581.CacheItem.CacheState.PLAYING ||
                                        state == com.mivorio.dev531981.app560581.CacheItem.CacheState.STREAMING) &&
                                        (!playingThisPlaylist || !currentItem))
                                {
                                    // A PLAYING or STREAMING state left on a row the service is no
                                    // longer playing from this playlist is reset to STOPPED.
                                    activity.audioCacheService.setItemState(sourceUri, com.mivorio.dev531981.app560581.CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // If this is the currently playing item, update its cache state
                            if (playingThisPlaylist && currentItem)
                            {
                                // The current row mirrors the service: STREAMING while it streams,
                                // PLAYING while it plays another way, and PAUSED while paused. A
                                // stopped service leaves the row's state as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(sourceUri, com.mivorio.dev531981.app560581.CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(sourceUri, com.mivorio.dev531981.app560581.CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(sourceUri, com.mivorio.dev531981.app560581.CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // The playlist is not current, but some items may be available in the cache
                    int n = activity.playlist.size();
                    // Without the audio service only availability is reconciled and playback
                    // states are left alone. The continue statements skip entries that need no
                    // change, so result is not set for them.
                    for (int i = 0; i < n && !isCancelled(); ++i)
                    {
                        com.mivorio.dev531981.app560581.AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String sourceUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(sourceUri))
                            {
                                com.mivorio.dev531981.app560581.CacheItem item = activity.audioCacheService.getCacheItem(sourceUri);
                                if (item.available)
                                {
                                    if (cachingEnabled && activity.cacheFileExists(item.filePath))
                                        continue;
                                    activity.audioCacheService.setItemAvailable(sourceUri, false);
                                }
                                else
                                {
                                    if (item.state != com.mivorio.dev531981.app560581.CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cachingEnabled && activity.cacheFileExists(item.filePath))
                                    {
                                        activity.audioCacheService.setItemAvailable(sourceUri, true);
                                    }
                                    else
                                    {
                                        // Cache file has been deleted
                                        activity.audioCacheService.setItemState(sourceUri, com.mivorio.dev531981.app560581.CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the availability or state updates
                                // above, which is why result is set here without a further test.
                                result = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                // Playlist not blank but there is no cache service
            }
            // Returned as an Object and unboxed by the cast in onPostExecute.
            return result;
        }

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            Boolean result = (Boolean)resultObj;
            // Nothing is redrawn after a cancel, when nothing changed, or when the list view is
            // gone.
            if (!isCancelled() && result && activity.recyclerView != null)
            {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Binding connection to the cache service. On connect it selects the shared cache file and
     * then gives mergeAndDeleteFile the name of this screen's older cache file.
     */
    private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(android.content.ComponentName className, android.os.IBinder binder)
        {
            // Get the service instance from the binder
            com.mivorio.dev531981.app560581.ServiceBinder serviceBinder = (com.mivorio.dev531981.app560581.ServiceBinder) binder;
            // Casting the binder to ServiceBinder works only when the service runs in this app's
            // process, which is the case for a local binder.
            audioCacheService = (com.mivorio.dev531981.app560581.AudioCacheService) serviceBinder.serviceRef.get();
            // Also set in onStart from bindService's result; here it confirms that the connection
            // exists.
            cacheBound = true;
            // The shared file is selected before the old per-screen file name is passed to
            // mergeAndDeleteFile.
            audioCacheService.selectCacheFile("audio_cache.dat");
            String oldCacheFileName = "Radio160492_cache.dat";
            audioCacheService.mergeAndDeleteFile(oldCacheFileName);
            shouldUpdateCacheStatus();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(android.content.ComponentName className)
        {
            // Only the pending cache check is dropped; audioCacheService keeps its reference after
            // the disconnect.
            pendingCacheCheck = null;
            shouldUpdateCacheStatus();
        }
    };

    /**
     * Binding connection to the audio service. On connect it adopts or hands over a playlist,
     * refreshes the controls, and consumes any pending autoplay request exactly once.
     */
    private android.content.ServiceConnection audioConnection = new android.content.ServiceConnection()
    {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(android.content.ComponentName className, android.os.IBinder binder)
        {
            // Get the service instance from the binder
            com.mivorio.dev531981.app560581.ServiceBinder serviceBinder = (com.mivorio.dev531981.app560581.ServiceBinder) binder;
            // updatePlaybackUi and startBlinking, called just below, both need this reference and
            // serviceBound to be set first.
            audioService = (com.mivorio.dev531981.app560581.AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            isSeekBarHidden();
            updatePlaybackUi();

            // Restores the paused-state blink when the service is paused on this playlist, because
            // onStop stopped it.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == com.mivorio.dev531981.app560581.AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                com.mivorio.dev531981.app560581.Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist as
                // it stands.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // The service has no playlist yet, so give it the one from this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(shouldUpdateCacheStatus());
                }
                else
                {
                    // The player has a non-empty playlist. Make sure it matches the one that was loaded
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // When the service already holds this playlist, the activity adopts the
                        // service's instance. The adapter is pointed at the same object so the
                        // current index and player state shown match what plays. A different
                        // playlist in the service is left untouched.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(shouldUpdateCacheStatus());
                        shouldUpdateCacheStatus();
                        com.mivorio.dev531981.app560581.AudioListAdapter adapter = (com.mivorio.dev531981.app560581.AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                shouldUpdateCacheStatus();

                // An explicit track index from the launching intent wins over the default autoplay
                // of track 0. Either one plays only when the service is stopped, or paused on a
                // different playlist. Both are cleared after use so a rebind in onStart does not
                // restart playback.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    // && binds tighter than ||, so playback starts when the service is stopped, or
                    // when it is paused on another playlist. A service paused on this same
                    // playlist keeps its position and is not restarted.
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(android.content.ComponentName className)
        {
            // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind
            // again until onStop has unbound and reset both flags.
            serviceBound = false;
        }
    };

    /**
     * Refreshes the playlist through the manager service. A template playlist carrying folder,
     * shuffle mode, repeat OFF and id is stored in the manager's static slot, then an EXPAND
     * intent names the four resource arrays and the JSON file. The reply arrives as
     * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        android.content.Intent serviceIntent = new android.content.Intent("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.class);
        // The builder gets no tracks here; the expand request supplies them through the resource
        // ids below.
        com.mivorio.dev531981.app560581.Playlist.PlaylistBuilder builder = new com.mivorio.dev531981.app560581.Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160492/radio_playlist_13";
        builder.source = com.mivorio.dev531981.app560581.Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = com.mivorio.dev531981.app560581.Playlist.RepeatMode.OFF;
        // The id is this class's fully qualified name, the same id given to the locally built
        // playlist in onCreate, so playlists from both paths carry one id.
        builder.id = getClass().getName();
        com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.setPlaylist(builder.build());

        // Only resource ids are passed in the intent; the manager reads the arrays itself.
        // SAVE_AFTER_EXPANDING is why the PLAYLIST_EXPANDED branch does not call savePlaylist.
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160492_track_files);
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160492_track_titles);
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160492_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160492_track_types);
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160492_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAge in milliseconds. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
     * expandPlaylist.
     */
    private void startPlaylistLoad(long maxAge)
    {
        android.content.Intent serviceIntent = new android.content.Intent("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.action.LOAD", null, Radio160492.this, com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160492_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Can be called from any thread, because all dialog work is posted to mainHandler. The task
     * and pending item are cleared first, so onSaveInstanceState no longer saves the item and a
     * recreated activity does not fetch again.
     */
    void showTrackInfo(final com.mivorio.dev531981.app560581.AudioItem item, final com.mivorio.dev531981.app560581.StreamInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for it creates a fresh instance through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast = "";
                    // A null or empty stream info gives a dialog with the item title only and no
                    // stream statistics section.
                    if (info == null || info == com.mivorio.dev531981.app560581.StreamInfo.empty())
                    {
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title is appended after a blank line. For example, item title
                        // "Alpha" and song title "Beta" give "Alpha", an empty line, then "Beta",
                        // using the platform line separator.
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate. Any nonzero
                        // streamStatus counts as online.
                        shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those three
                    // sections for every item shown here.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    // The info dialog is created once by onCreateDialog and refilled from these
                    // fields by onPrepareDialog each time it is shown.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtmlContent(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null URI and for the URI recorded in lastBadHtml. Any other URI,
     * including when lastBadHtml is null, returns true.
     */
    private boolean isNewHtmlContent(String urlText)
    {
        return urlText != null && !urlText.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is resolved through getFilePath
     * and the result is checked on disk. CacheSyncTask calls it from its background thread.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new java.io.File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the "listening to" text for an item. Example: title "Alpha", location "Paris", no
     * region and country "France" give "Alpha (Paris, France)". A URL item then gets a space and
     * its URI appended. With no title, the URI alone is used and the location parts are skipped.
     * With neither, an empty string is returned.
     */
    private String buildNowPlayingText(com.mivorio.dev531981.app560581.AudioItem audioItem)
    {
        String stationName = "";
        if (audioItem != null)
        {
            String station = audioItem.title;
            if (station != null && station.length() > 0)
            {
                stationName = station;
                // The album, artist and year fields carry the station's location, region and
                // country in this screen.
                String location = audioItem.album;
                String region = audioItem.artist;
                String country = audioItem.year;
                boolean haveLocation = location != null && location.length() > 0;
                boolean haveRegion = region != null && region.length() > 0;
                boolean haveCountry = country != null && country.length() > 0;

                // Parts are joined with ", " in location, region, country order, skipping missing
                // ones. For example, region "Tuscany" and country "Italy" with no location give
                // "Alpha (Tuscany, Italy)", and country alone gives "Alpha (Italy)".
                if (haveLocation || haveRegion || haveCountry)
                {
                    stationName += " (";
                    if (haveLocation)
                    {
                        stationName += location;
                        if (haveRegion)
                            stationName += ", " + region;
                        if (haveCountry)
                            stationName += ", " + country;
                    }
                    else if (haveRegion)
                    {
                        stationName += region;
                        if (haveCountry)
                            stationName += ", " + country;
                    }
                    else if (haveCountry)
                    {
                        stationName += country;
                    }
                    stationName += ")";
                }
                // Only remote items get their URI appended, and only after a title was found.
                if (audioItem.isRemote())
                {
                    // Add URL
                    if (stationName.length() > 0)
                        stationName += " ";
                    stationName += audioItem.uri;
                }
            }
            else
            {
                // Without a title, the URI alone becomes the name and the location parts are not
                // read.
                String sourceFileOrUrl = audioItem.uri;
                if (sourceFileOrUrl != null && sourceFileOrUrl.length() > 0)
                {
                    stationName = audioItem.uri;
                }
            }
        }
        // A non-empty name is wrapped in the listening_to format string. An empty result stays
        // empty so callers can substitute the app name.
        return stationName.length() > 0 ? getString(R.string.listening_to, stationName) : "";
    }

    /**
     * The sound request carried through the permission dialogs and the write-settings screen,
     * where -1 means none. Every outcome path resets both fields to -1.
     */
    private int pendingPermissionKind = -1;
    private int pendingPermissionTrack = -1;

    private boolean canWriteSettings()
    {
        // From API 23 the app must ask Settings.System.canWrite. On older versions the permission
        // is granted at install, so true is returned.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return android.provider.Settings.System.canWrite(this);
        return true;
    }

    /**
     * Remembers the request and asks the user to open the system write-settings screen. Yes starts
     * that screen for this package with request code 50, which onActivityResult handles; No or a
     * cancel forgets the request.
     */
    private void requestWriteSettingsPermission(final int kind, final int itemIndex)
    {
        pendingPermissionKind = kind;
        pendingPermissionTrack = itemIndex;

        android.content.DialogInterface.OnClickListener confirmListener = new android.content.DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final android.content.DialogInterface dialog, final int which)
            {
                switch (which)
                {
                    case android.content.DialogInterface.BUTTON_POSITIVE:
                        {
                            // The package: URI makes the settings screen show this app's entry
                            // directly.
                            android.content.Intent intent = new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(android.net.Uri.parse("package:com.mivorio.dev531981.app560581"));
                            // Must match case 50 in onActivityResult, which resumes the pending
                            // request after the user returns.
                            final int RESULT_CODE = 50;
                            startActivityForResult(intent,  RESULT_CODE);
                        }
                        break;
                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                    // showConfirmDialog wires both buttons to this one listener, so the button id
                    // in which is what tells No from Yes.
                    default:
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };

        android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(final android.content.DialogInterface dialog)
            {
                pendingPermissionKind = -1;
                pendingPermissionTrack = -1;
            }
        };

        String promptText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(promptText, confirmListener, cancelListener);
    }

    /**
     * The second step of a sound request: check storage write permission. If it is missing, the
     * request goes to the system, after a rationale dialog when the platform asks for one, using
     * the sound kind as request code. With the permission held it applies the sound at once and
     * clears the pending request.
     */
    private void setAsSoundWithPermission(int kind, int itemIndex)
    {
        // Stored even when permission is already held, because the asynchronous paths below read
        // these fields later.
        pendingPermissionKind = kind;
        pendingPermissionTrack = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform asks for one, which typically
            // follows an earlier denial.
            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                android.content.DialogInterface.OnClickListener confirmListener = new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final android.content.DialogInterface dialog, final int which)
                    {
                        switch (which)
                        {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionKind, which is 1, 2 or 3,
                                // so onRequestPermissionsResult can tell which sound type was
                                // being set.
                                android.support.v4.app.ActivityCompat.requestPermissions(Radio160492.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionKind);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionKind = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                android.content.DialogInterface.OnCancelListener cancelListener = new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog)
                    {
                        pendingPermissionKind = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                String promptText = getString(R.string.file_save_permission_request);
                showConfirmDialog(promptText, confirmListener, cancelListener);
            }
            else
            {
                // Show simple prompt without option to cancel
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        kind);
            }
        }
        else
        {
            // We already have permission
            switch (kind)
            {
                // Any other kind does nothing; the pending fields are still cleared below.
                case SOUND_KIND_RINGTONE:
                    setAsRingtoneType(itemIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case SOUND_KIND_NOTIFICATION:
                    setAsRingtoneType(itemIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SOUND_KIND_ALARM:
                    setAsRingtoneType(itemIndex, android.media.RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionKind = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound kinds used by setAsSoundWithPermission. Grant results are
     * empty when the permission interaction was interrupted, which counts as a denial here. Other
     * codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case SOUND_KIND_RINGTONE:
                // The track index is taken from pendingPermissionTrack, which was saved before the
                // request was made.
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SOUND_KIND_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SOUND_KIND_ALARM:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtoneType(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes passed to super, so a later result cannot
        // reuse a stale request.
        pendingPermissionKind = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
    {
        switch (requestCode)
        {
            // The user has come back from the write-settings screen. A grant moves a still-pending
            // request on to the storage-permission step. For example, ringtone for track 4 ends in
            // setAsSoundWithPermission(1, 4).
            case 50:
                if (canWriteSettings())
                {
                    // Either field at -1 means the request was already abandoned, so nothing
                    // continues.
                    if (pendingPermissionKind != -1 && pendingPermissionTrack != -1)
                        setAsSoundWithPermission(pendingPermissionKind, pendingPermissionTrack);
                }
                else
                {
                    pendingPermissionKind = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds and shows a Yes and No dialog. Both buttons report to confirmListener, while back or
     * a tap outside reports to cancelListener, so callers must handle all three cases.
     */
    private void showConfirmDialog(String promptText,
                                   android.content.DialogInterface.OnClickListener confirmListener,
                                   android.content.DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder confirmBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        confirmBuilder.setMessage(promptText);
        confirmBuilder.setPositiveButton(android.R.string.yes, confirmListener);
        confirmBuilder.setNegativeButton(android.R.string.no, confirmListener);
        confirmBuilder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = confirmBuilder.create();
        alert.show();
    }

    private void showToast(String message)
    {
        // Null or empty messages show nothing and leave any current toast as it is.
        if (message != null && message.length() > 0)
        {
            // Reuse a single toast so messages replace each other
            if (toast == null)
            {
                // Created with empty text; setText below supplies each message.
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button is shown only when playing and the service is playing this playlist;
        // any other case shows the play button. Playback from another playlist therefore still
        // shows play here.
        boolean showingPauseButton = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showingPauseButton)
                playButton.setVisibility(android.view.View.GONE);
            else
                playButton.setVisibility(android.view.View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showingPauseButton)
            {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }

    }

    private void setCurrentTimeText(String rsCurrentTime)
    {
        // The lookup is repeated on every call while the view is missing, so the method works
        // again after the layout is ready.
        if (currentTimeView == null)
            currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(rsCurrentTime);
        }
    }

    private void setTrackTitle(String title)
    {
        // Saved before the view lookup, so the text survives in statusText even when the title
        // view is absent.
        statusText = title;
        // trackTitleView is nulled in onStop and by playTrack. updatePlaybackUi sets the title
        // only while it is null, which limits that service read to the first update after either
        // event.
        if (trackTitleView == null)
            trackTitleView = (android.widget.TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refreshes the elapsed-time text, and the seek bar when one is present, then reposts itself
     * every 1000 ms while the service is playing. It stops once playback pauses or stops, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int second = audioService.getPosition();
                    // -1 is the value the service gives when it has no position; it is shown as
                    // "0:00".
                    int invalidMillis = -1;
                    if (second != invalidMillis)
                    {
                        seekBar.setProgress(second);
                        String progressText = com.mivorio.dev531981.app560581.TimeFormatter.format(second);
                        setCurrentTimeText(progressText);
                    }
                    else
                    {
                        // The bar still receives -1 in this case while the text shows "0:00".
                        seekBar.setProgress(second);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting on the view ties the callback to that view's message queue; onStop
                    // removes it from currentTimeView.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    isSeekBarHidden();
                    int second = audioService.getPosition();
                    int invalidMillis = -1;
                    if (second != invalidMillis)
                    {
                        String progressText = com.mivorio.dev531981.app560581.TimeFormatter.format(second);
                        setCurrentTimeText(progressText);
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;


    /**
     * The three sound kinds also serve as permission request codes and as values of
     * pendingPermissionKind, so they must stay distinct from other request codes handled by the
     * base class.
     */
    private final static int SOUND_KIND_RINGTONE = 1;
    private final static int SOUND_KIND_NOTIFICATION = 2;
    private final static int SOUND_KIND_ALARM = 3;


    /**
     * Puts the current playlist into the manager's static slot, then asks the service to save it
     * to the JSON file. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist()
    {
        android.content.Intent serviceIntent = new android.content.Intent(
                "com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.action.SAVE", null, this, com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160492_playlist.json");
        com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The fixed type label this screen reports for analytics.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio160492_activity_title);
    }

    private android.content.SharedPreferences getAudioPreferences()
    {
        // One preferences file stores the repeat mode under REPEAT_MODE and the shuffle mode under
        // PLAYLIST_MODE, as enum names.
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", MODE_PRIVATE);
    }

    private com.mivorio.dev531981.app560581.Playlist.ShuffleMode getPlaylistMode()
    {
        com.mivorio.dev531981.app560581.Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null)
        {
            // The mode comes from the activity's playlist first, then from the service, and falls
            // back to SEQUENTIAL when neither exists.
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = com.mivorio.dev531981.app560581.Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private boolean isPlayingThisPlaylist()
    {
        // False before the service is bound or while there is no playlist; many UI updates and
        // broadcasts are skipped in that case.
        if (audioService != null && playlist != null)
        {
            return (playlist.isSamePlaylist(audioService.getPlaylist()));
        }
        return false;
    }

    private void restoreListPosition()
    {
        // Restore the current list position
        android.content.SharedPreferences uiPrefs = getPreferences(MODE_PRIVATE);
        if (uiPrefs != null)
        {
            // Reads the row index stored by saveListState; with no saved value it scrolls to row
            // 0.
            int position = uiPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track index in
     * this activity's preferences. It runs from onPause and before a refresh so the scroll
     * position can be restored later.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // If there is a current position, save it so it can be restored later
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
            if (listIndex == android.support.v7.widget.RecyclerView.NO_POSITION)
                listIndex = 0;
            android.content.SharedPreferences uiPrefs = getPreferences(MODE_PRIVATE);
            if (uiPrefs != null)
            {
                android.content.SharedPreferences.Editor editor = uiPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the refresh or
                    // pause continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist, then consumes any pending autoplay if the service is bound. The
     * adapter is created on the first call, with this activity as both row listeners, and on later
     * calls it only gets the new playlist.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created with the current playlist, which may still be null while a
            // load is pending.
            recyclerView.setAdapter(new com.mivorio.dev531981.app560581.AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160492));
        }
        else
        {
            com.mivorio.dev531981.app560581.AudioListAdapter adapter = (com.mivorio.dev531981.app560581.AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The scroll position is restored after the adapter has its data, so the index refers to
        // the new rows.
        restoreListPosition();

        // Without a bound service the autoplay fields are left alone, and onServiceConnected
        // consumes them instead.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // With no explicit track and no pending autoplay there is nothing to start.
                if (!autoPlayPending)
                    return;
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrack(0);
                }
            }
            // Clears the pending flag after either branch, so an explicit track also cancels the
            // default track-0 autoplay.
            autoPlayPending = false;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // refreshActive is cleared so that a menu rebuilt later does not restart the spinner.
        refreshActive = false;
    }

    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // With the item present the spinner starts now, and no deferral is recorded.
            refreshActive = false;
        }
        else
        {
            // Start the animation once the refresh menu item has been created
            refreshActive = true;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Sets up controls and list, restores dialog and status state, reads autoplay requests from
     * the launch intent, and then loads or builds the playlist. The order matters: the saved state
     * is read before the playlist load, because whether an info dialog is being restored changes
     * the load's maxAge.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create a BroadcastManager to send and receive Intents within this app
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio160492_activity_title);

        // The ViewStub is replaced by the radio controls layout. With NO_ID as inflated id, the
        // inflated root keeps the id from its own layout.
        android.view.ViewStub controlsStub = (android.view.ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(android.view.View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(android.view.View.GONE);
        }

        // The same lookup-or-reuse pattern is applied to each button, and onClick dispatches on
        // the view id.
        if (playButton == null)
            playButton = (android.widget.ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (android.widget.ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);


        recyclerView = (android.support.v7.widget.RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the list's own size, so layout is not redone for every adapter
        // update.
        recyclerView.setHasFixedSize(true);

        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // themeResId starts at -1; the default index replaces it, and the share paths later pass
        // it to getAppName.
        if (themeResId == -1)
        {
            themeResId = com.mivorio.dev531981.app560581.AppDefaults.getDefaultIndex(this);
        }

        // True when any info dialog was open, either the info itself or the progress dialog of a
        // fetch; it forces a fresh playlist load below.
        boolean showingInfoDialog = false;
        if (savedInstanceState != null)
        {
            showingInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingInfoDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means the progress dialog was up. When Android restores that
            // dialog, onPrepareDialog starts the fetch again.
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                showingInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title text, including an error message or an empty title after a
            // stop.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // These three flags restore the refresh spinner, the refresh action and the
            // expandability decision across recreation.
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether the incoming intent asks for a track to be played
        android.content.Intent intentParam = getIntent();
        boolean fromNotification = false;
        if (intentParam != null)
        {
            // AutoPlayTrack is read only on a fresh creation, so rotating the screen does not
            // start the track again.
            if (savedInstanceState == null)
                autoPlayTrack = intentParam.getIntExtra("AutoPlayTrack", -1);
            // Notification launches still record autoPlayTrack if the intent carries it; only the
            // default track-0 autoplay is suppressed for them.
            fromNotification = intentParam.getBooleanExtra("fromNotification", false);
        }
        // Autoplay when the activity is newly opened, but not from the notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the expandability decision is made now. An
        // expandable playlist is requested from the service, and any other playlist is built from
        // the resource arrays and shown at once.
        if (!com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.isLoading(this))
        {
            playlistExpandable = com.mivorio.dev531981.app560581.Playlist.isExpandable(this, R.array.Radio160492_track_types, R.array.Radio160492_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A normal launch accepts a saved playlist up to 86400000 ms old (24 × 60 × 60 ×
                // 1000, one day). Restoring an info dialog passes 0.
                long maxAge = !trackInfoShowing && !showingInfoDialog ? 86400000L : 0L; // 1 day max age
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Local build: the four parallel arrays supply file, title, description and type
                // for each track, under the same folder that expandPlaylist uses.
                com.mivorio.dev531981.app560581.Playlist.PlaylistBuilder builder = new com.mivorio.dev531981.app560581.Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160492/radio_playlist_13";
                com.mivorio.dev531981.app560581.Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio160492_track_files,
                        R.array.Radio160492_track_titles,
                        R.array.Radio160492_track_descriptions,
                        R.array.Radio160492_track_types);
                trackBuilder.source = com.mivorio.dev531981.app560581.Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = com.mivorio.dev531981.app560581.Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                // refreshPlaylistView just below needs the playlist in place first, so that it can
                // consume autoplay if the service is already bound.
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already busy, so its reply broadcast will deliver the playlist. On a
            // fresh creation expandability is worked out again, and the flag also becomes
            // refreshNeeded; after recreation the saved values stand.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = com.mivorio.dev531981.app560581.Playlist.isExpandable(this, R.array.Radio160492_track_types, R.array.Radio160492_track_files);
            }

            // A running expansion keeps the spinner visible on the recreated screen.
            if (com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Give music volume buttons precedence over other sounds
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // The content ad goes into the layout's ad container; onDelayedAdLoad repeats this later.
        android.widget.LinearLayout adLayout = (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
        com.mivorio.dev531981.app560581.AdManager.loadContentAd(Radio160492.this, adLayout);

        android.view.Display display = ((android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 tells applyToolbarColor to use the toolbar theme's color.
        int defaultToolbarColor = -1;
        applyToolbarColor(defaultToolbarColor);
    }

    /**
     * Sets the primary and accent colors and tints the play, pause and stop icons and the title
     * and time texts with the primary color. -1 means the toolbar theme's primary color, when the
     * theme attribute resolves, and otherwise the current primaryColor is kept.
     */
    private void applyToolbarColor(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            // Use the color of the toolbar theme, if there is one
            int toolbarThemeRes = com.mivorio.dev531981.app560581.ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A zero resource id means the toolbar_theme attribute is not set, so primaryColor
            // keeps its previous value.
            if (toolbarThemeRes != 0)
            {
                toolbarColor = com.mivorio.dev531981.app560581.ThemeUtils.getPrimaryColor(com.mivorio.dev531981.app560581.ThemeUtils.obtainTheme(this, toolbarThemeRes));
                primaryColor = toolbarColor;
            }
        }
        else
            primaryColor = toolbarColor;

        // Calculate an appropriate accent color
        accentColor = primaryColor;
        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // color when a toolbar theme exists; primaryColor is passed to getSecondaryColor as well.
        int toolbarThemeRes = com.mivorio.dev531981.app560581.ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            accentColor = com.mivorio.dev531981.app560581.ThemeUtils.getSecondaryColor(com.mivorio.dev531981.app560581.ThemeUtils.obtainTheme(this, toolbarThemeRes), primaryColor);
        }

        android.widget.ImageView playView = (android.widget.ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.ImageView pauseView = (android.widget.ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        android.widget.TextView trackTitle  = (android.widget.TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        // This local hides the field of the same name; the field is not set here.
        final android.widget.TextView currentTimeView = (android.widget.TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setTextColor(primaryColor);
        android.widget.ImageView stopView = (android.widget.ImageView) findViewById(R.id.stop);
        if(stopView != null)
            stopView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int defaultColor)
    {
        // -1 means the swatch found no vibrant color; then only the default color is applied.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor; // save in case the theme changes
            android.widget.LinearLayout controlLayout = (android.widget.LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        // A defaultColor of -1 again falls back to the toolbar theme.
        applyToolbarColor(defaultColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu)
    {
        android.view.MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing enabled the share action is pinned to the toolbar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled)
        {
            android.view.MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // Keeping the item lets the start and stop spinner calls reach it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // If the refresh action was previously active, keep the spinner active now that
            // the refresh action was re-created.
            if (refreshActive)
                startRefreshAnimation();
        }
        else
        {
            // A null item makes startRefreshAnimation record a deferral instead of animating.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater is passed on so the base class can add its own entries to this menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Applies the repeat mode to the service and to the playlist, stores it under REPEAT_MODE, and
     * shows the message if there is one. The options menu passes null so nothing is shown, while
     * the repeat button passes text.
     */
    private void setRepeatMode(com.mivorio.dev531981.app560581.Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        android.content.SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored by enum name, so renaming a constant changes the stored
                // value.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to the service's playlist object,
     * which may be the same instance, then stores it under PLAYLIST_MODE and shows the message if
     * there is one.
     */
    private void setShuffleMode(com.mivorio.dev531981.app560581.Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        com.mivorio.dev531981.app560581.Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        android.content.SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item)
    {
        boolean handled = false;
        com.mivorio.dev531981.app560581.Playlist.RepeatMode mode;
        com.mivorio.dev531981.app560581.Playlist.ShuffleMode shuffleMode;

        // handled decides whether the base class also gets the item. The repeat cases set it only
        // when a playlist exists, and the two shuffle cases leave it false.
        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                    mode = com.mivorio.dev531981.app560581.Playlist.RepeatMode.ALL_TRACKS;
                else
                    break;
                setRepeatMode(mode, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                    mode = com.mivorio.dev531981.app560581.Playlist.RepeatMode.ONE_TRACK;
                else
                    break;
                setRepeatMode(mode, null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                    mode = com.mivorio.dev531981.app560581.Playlist.RepeatMode.OFF;
                else
                    break;
                setRepeatMode(mode, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                shuffleMode = com.mivorio.dev531981.app560581.Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                shuffleMode = com.mivorio.dev531981.app560581.Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            // Stop is sent to the service as a start intent with its stop action, not as a direct
            // call.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    android.content.Intent serviceIntent = new android.content.Intent(audioService.getStopAction(), null, Radio160492.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
            {
                android.widget.Toast.makeText(Radio160492.this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text priority: the service's now-playing text, unless empty or the no-track
            // string, plus a remote track's URI. Next comes the activity playlist's current item
            // through buildNowPlayingText, and last a listening-to line with the app name.
            case R.id.share:
            {
                String sharePrefix = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                            trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                    {
                        sharePrefix = getString(R.string.listening_to, trackTitle);
                    }
                    // The URI is appended even when the title was skipped. For a remote track with
                    // no text the share is just the URI.
                    AudioItem shareTrack = audioService.getCurrentItem();
                    if (shareTrack != null && shareTrack.isRemote())
                    {
                        if (sharePrefix.length() > 0)
                            sharePrefix += " ";
                        sharePrefix += shareTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Reached when the service has no current track but the playlist has a
                    // selection.
                    sharePrefix = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = sharePrefix.length() > 0 ?
                        sharePrefix :
                        getString(R.string.listening_to, com.mivorio.dev531981.app560581.AppDefaults.getAppName(this, themeResId));
                String mimeType;
                String extraNameAndValue;

                mimeType = "text/plain";
                extraNameAndValue = android.content.Intent.EXTRA_TEXT;

                String title = shareText;
                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(extraNameAndValue, title);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // Save the current list position so it can be restored after the view is refreshed
                saveListState();
                // A manual refresh always expands through the service, even when a saved copy is
                // recent.
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        // Unhandled items fall through to the base class, which also covers the shuffle cases
        // above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        android.widget.LinearLayout adLayout = (android.widget.LinearLayout) findViewById(R.id.contentAdLayout);
        // Repeats the ad load done in onCreate once the base class reports a delayed load.
        com.mivorio.dev531981.app560581.AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining state; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again and
        // a SAVED status reloads with a one-day limit; other statuses do nothing.
        if (playlistExpandable)
        {
            com.mivorio.dev531981.app560581.AdManager.resume();
            com.mivorio.dev531981.app560581.PlaylistStatus status = com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.loadStatus(this);
            if (status == com.mivorio.dev531981.app560581.PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == com.mivorio.dev531981.app560581.PlaylistStatus.SAVED)
            {
                // 86400000 ms is one day, the same limit onCreate uses.
                long maxAge = 86400000;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Managed dialogs are created once per id and reused. The info dialog keeps trackInfoView so
     * onPrepareDialog can fill it, and its OK and cancel paths clear trackInfoShowing so it is not
     * restored after recreation.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id)
    {
        android.app.Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio160492.this);
                // Inflated with a null parent because the dialog builder takes the view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(android.content.DialogInterface dialogInterface, int which)
                    {
                        trackInfoShowing = false;
                    }
                });
                builder.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialogInterface)
                    {
                        trackInfoShowing = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                dialog = new android.app.ProgressDialog(this);
                ((android.app.ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((android.app.ProgressDialog)dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards it. With no task
                // running, the dialog is only dismissed and stays cached.
                dialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(android.content.DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            // cancel(true) may interrupt the task's thread; the task and pending
                            // item are dropped so no result is shown.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog and fills its content or starts its work. For
     * the info dialog, every section with empty text is hidden along with its heading and divider.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        String theTitle;
        switch (id)
        {

            case DIALOG_TRACK_INFO:
                // Skipped when the dialog is being restored after the user already closed it.
                if (trackInfoShowing && trackInfoView != null)
                {

                    android.widget.TextView titleTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        theTitle = trackInfoTitle;
                        // An empty title falls back to the track_has_no_title string.
                        if (theTitle == null || theTitle.length() == 0)
                            theTitle = getString(R.string.track_has_no_title);
                        titleTextView.setText(theTitle);
                    }

                    android.view.View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    android.widget.TextView artistTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
                    // The artist, album, year, stream and description sections all follow one
                    // rule: null or empty hides the heading, divider and text, and anything else
                    // shows all three.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    android.widget.TextView albumTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    android.widget.TextView yearTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    android.widget.TextView shoutcastTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    android.widget.TextView descriptionTextView = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                    else
                    {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final android.widget.ScrollView scrollView = (android.widget.ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; scrolling earlier would be lost.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // Starts the info fetch for the pending item. A live stream is queried for stream info
            // unless its URI is in lastBadHtml, in which case the dialog opens without stats.
            // Assets are opened from the playlist folder, and other items go to a remote info
            // task.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingInfoItem != null)
                {
                    final com.mivorio.dev531981.app560581.AudioItem item = pendingInfoItem;
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtmlContent(item.uri))
                        {
                            pendingInfoItem = item;
                            // The callback built with this activity and the item receives the
                            // task's result.
                            com.mivorio.dev531981.app560581.Radio160492$15 callback = new com.mivorio.dev531981.app560581.Radio160492$15(this, item);

                            com.mivorio.dev531981.app560581.StreamInfoTask streamTask = new com.mivorio.dev531981.app560581.StreamInfoTask(callback);
                            infoTask = streamTask;
                            // The task runs in the background and its callback completes the flow;
                            // showTrackInfo posts the dialog work back to the main thread.
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // The dialog opens at once with empty stream info instead of querying
                            // the stream.
                            showTrackInfo(item, com.mivorio.dev531981.app560581.StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;
                        com.mivorio.dev531981.app560581.Radio160492$16 callback = new com.mivorio.dev531981.app560581.Radio160492$16(this, item);

                        if (item.isAsset())
                        {
                            // Asset
                            com.mivorio.dev531981.app560581.AssetInfoTask assetTask = new com.mivorio.dev531981.app560581.AssetInfoTask(callback);
                            infoTask = assetTask;
                            try
                            {
                                // The asset path is the folder joined with the item URI. For
                                // example, folder "Radio160492/radio_playlist_13" and URI
                                // "one.mp3" give "Radio160492/radio_playlist_13/one.mp3"; an empty
                                // folder leaves the URI alone.
                                theTitle = item.uri;
                                // Without a playlist the same folder used by the builders is
                                // assumed.
                                String folderName = playlist != null ? playlist.folder : "Radio160492/radio_playlist_13";
                                if (folderName != null && !"".equals(folderName))
                                    theTitle = folderName + "/" + theTitle;
                                final android.content.res.AssetFileDescriptor theFile = getAssets().openFd(theTitle);
                                assetTask.execute(new android.content.res.AssetFileDescriptor[]{theFile});
                            }
                            catch (java.io.IOException x)
                            {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog is removed in a posted runnable, which runs
                                // after this preparation returns.
                                x.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // File
                            com.mivorio.dev531981.app560581.RemoteInfoTask remoteTask = new com.mivorio.dev531981.app560581.RemoteInfoTask(callback);
                            // Any item that is neither a live stream nor an asset is treated as a
                            // remote file and given to the remote info task.
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No pending item, for example after the fetch already finished, so the
                    // restored progress dialog is removed.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with the playlist the manager just delivered, after it has become the activity's
     * playlist. If the service holds another instance of the same playlist, the service's current
     * track is selected in the new one, then the new playlist and the service's playback state are
     * handed over. A service playing a different playlist is left untouched.
     */
    private void syncServicePlaylist(com.mivorio.dev531981.app560581.Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            com.mivorio.dev531981.app560581.Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                com.mivorio.dev531981.app560581.Playlist.prepare();
                // In the shown calls playlist is already loadedPlaylist, so this compares the
                // service's playlist with the newly loaded one.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                {
                    // A service playing some other playlist keeps it; the return also skips the
                    // setPlaylist below.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                        return;
                    // Keep the service's current track selected in the loaded playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is reused only if it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // object and then by URI. For example, current track "b" at old index 2 and
                    // new index 3 selects index 3.
                    if (trackIndex == -1 || !com.mivorio.dev531981.app560581.AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        com.mivorio.dev531981.app560581.AudioItem thisTrack = audioService.getCurrentItem();
                        if (thisTrack != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(thisTrack);
                            if (trackIndex == -1)
                                trackIndex = loadedPlaylist.indexOfUri(thisTrack.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1, or one outside the new list, leaves the new list's selection
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies the service's playing, paused or stopped state, so the list shows the
                // right state for the selected row.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist at all, which hands the new one over.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Requires the time view, because the text is forced visible after stopping so the blinker
     * cannot leave it hidden.
     */
    private void stopBlinking()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, when one exists, and shows "0:00"; the bar is looked up lazily like the
     * other views.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (android.widget.SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Receives the audio service's local broadcasts. All of them are ignored unless the service is
     * playing this playlist, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null name or one that is not a constant, so the
                // service must send an exact PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateStr))
                {
                    // Preparing already shows the pause button and restarts the time at "0:00"
                    // before audio begins.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stop clears the title, but keeps the no-track text when that is what
                        // is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing refreshes the title and time, restarts the progress updates and
                    // stops any pause blink.
                    case Playing:
                        showsDuration();
                        isSeekBarHidden();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // A pause keeps the last time text and starts blinking it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so each row's state marker follows the
                // service.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra counts as position 0.
                    int second = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(second);
                    String strTime = com.mivorio.dev531981.app560581.TimeFormatter.format(second);
                    setCurrentTimeText(strTime);
                }
                else
                {
                    isSeekBarHidden();
                    int second = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    String strTime = com.mivorio.dev531981.app560581.TimeFormatter.format(second);
                    setCurrentTimeText(strTime);
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While the service is stopped, any new
                // text blanks the title unless the current title is the no-track string. For
                // example, a stopped service sending "Alpha" over a title of "Beta" sets "".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's local broadcasts. A loaded or expanded playlist becomes the
     * activity's playlist, is synced with the service and shown. A missing saved playlist triggers
     * an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced. The service takes the new list only
                // when it has none or holds the previous playlist of this screen.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                com.mivorio.dev531981.app560581.Playlist.RepeatMode repeatMode = com.mivorio.dev531981.app560581.Playlist.RepeatMode.OFF;
                // Read while the old playlist is still in place, so the new list keeps the shuffle
                // mode in use. Repeat is always reset to OFF.
                com.mivorio.dev531981.app560581.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                com.mivorio.dev531981.app560581.Playlist loadedPlaylist = com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back at once, so the saved copy reflects the
                    // sync above.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsDuration();
                    isSeekBarHidden();
                    updatePlaybackUi();
                    // Resumes the pause blink when the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    shouldUpdateCacheStatus();
                }
            }
            else if ("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is built again by expanding.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Mirrors the loaded branch, but without saving, because expandPlaylist asks the
                // manager to save after expanding.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                com.mivorio.dev531981.app560581.Playlist.RepeatMode repeatMode = com.mivorio.dev531981.app560581.Playlist.RepeatMode.OFF;
                com.mivorio.dev531981.app560581.Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                com.mivorio.dev531981.app560581.Playlist loadedPlaylist = com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    shouldUpdateCacheStatus();
                }
                // The spinner stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Ignore
            }
            else if ("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // Enum.valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect here.
                    com.mivorio.dev531981.app560581.PlaylistStatus status = com.mivorio.dev531981.app560581.PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * refreshes the controls. The refresh does nothing until onServiceConnected supplies the
     * service.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        audioMode = com.mivorio.dev531981.app560581.PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so an unbind in onStop is needed before another bind here.
        if (!serviceBound && !bindRequested)
        {
            // Bind to the audio service
            bindRequested = true;
            android.content.Intent intent = new android.content.Intent("com.mivorio.dev531981.app560581.audio.action.START", null, Radio160492.this, com.mivorio.dev531981.app560581.AudioService.class);
            // Player type 3 is the same value this screen assigns to audioService.playerType
            // everywhere.
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // bindService returns true when the bind was started, which is what onStop checks
            // before unbinding.
            cacheBound = bindService(new android.content.Intent(Radio160492.this, com.mivorio.dev531981.app560581.AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            android.content.IntentFilter iFilter = new android.content.IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            // Each receiver's filter adds CATEGORY_DEFAULT, so only broadcasts whose intent
            // category set fits that filter are delivered.
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, iFilter);
        }
        if (ringtoneReceiver == null)
        {
            android.content.IntentFilter iFilter = new android.content.IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
        }
        if (playlistReceiver == null)
        {
            android.content.IntentFilter iFilter = new android.content.IntentFilter("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev531981.app560581.Radio160492.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
        }
        // Until the service is bound this call changes nothing; onServiceConnected runs it again.
        updatePlaybackUi();
    }

    private void updatePlaybackUi()
    {
        // Only update the controls when the service is playing this playlist
        if (audioService != null && isPlayingThisPlaylist())
        {
            // With a current track it shows the title, on the first update after onStop or
            // playTrack, then the elapsed time, and starts progress updates while playing. Without
            // a track only "0:00" is shown.
            if (audioService.hasCurrentTrack())
            {
                // Only while the title view is unresolved. setTrackTitle then caches the view, and
                // later updates leave the title to the broadcasts.
                if (trackTitleView == null)
                {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int second = audioService.getPosition();
                int invalidMillis = -1;
                if (second != invalidMillis)
                {
                    String strTime = com.mivorio.dev531981.app560581.TimeFormatter.format(second);
                    setCurrentTimeText(strTime);
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                // The first update is posted one second out; progressUpdater then reposts itself.
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    currentTimeView.postDelayed(progressUpdater, 1000);  // 1 second
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            // Runs after any of the branches above, so the buttons always follow the service's
            // playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True while the info dialog is open; it is saved and restored so a recreated screen reopens
     * it.
     */
    boolean trackInfoShowing;

    @Override
    public void onSaveInstanceState(android.os.Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only during a fetch; onCreate takes its presence to mean the progress dialog was
        // up.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live view only while the dialog is open; otherwise
        // the key is left out and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Every key written here is read back in onCreate; the two must keep the same names.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position and playlist selection each time the screen loses focus.
        saveListState();

        retainingConfig = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels cache work, unbinds both services, unregisters the receivers, stops the blink and
     * progress updates, and drops cached views. onStart sets all of this up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipped while the manager is busy, so two writes of the same file do not overlap.
        if (playlistExpandable && !com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is called when bound or still binding; onStart binds again.
        if (serviceBound || bindRequested)
        {
            // Both flags are reset after unbinding, so onStart will bind again.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // onServiceConnected starts these again when playback is still paused or playing.
        stopBlinking();
        // Only callbacks posted on the time view are removed; the updater posts on the seek bar
        // when one exists.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        // Dropping these forces fresh lookups, and makes the next updatePlaybackUi set the title
        // again.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshActive, so a menu rebuilt later does not resume the spinner.
        stopRefreshAnimation();
    }

    /**
     * Replaced with the stored player type on each onStart.
     */
    private com.mivorio.dev531981.app560581.PlayerType audioMode = com.mivorio.dev531981.app560581.PlayerType.STREAM;

    @Override
    public void onDestroy()
    {
        // The info fetch is cancelled here as well, so no result arrives for a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The initial colors; applyToolbarColor replaces the primary color when a color or toolbar
     * theme is available, and recomputes the accent on each call.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Cleared when the cache service disconnects.
     */
    private com.mivorio.dev531981.app560581.CacheStatus pendingCacheCheck;

    /**
     * Applies a track as ringtone, notification or alarm sound through the ringtone service.
     * Conditions are checked in order: external storage mounted, playlist present, valid item, not
     * a live stream, and phone hardware for ringtones. Each failure shows a long toast instead.
     */
    private void setAsRingtoneType(int itemIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                com.mivorio.dev531981.app560581.AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName);
                        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs phone hardware; notification and alarm
                        // sounds are allowed without it.
                        if (!hasPhoneService() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE)
                        {
                            android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The service gets the item, the playlist folder to locate its file,
                            // and the type; its result broadcasts go to SetRingtoneReceiver.
                            android.content.Intent serviceIntent = new android.content.Intent(this, com.mivorio.dev531981.app560581.SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    }
                }
                else
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
            }
            else
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
        }
        else
        {
            String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName);
            android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneService()
    {
        // A device where the telephony service cannot be obtained is treated as having phone
        // service.
        android.telephony.TelephonyManager manager = (android.telephony.TelephonyManager) getSystemService(android.content.Context.TELEPHONY_SERVICE);
        // A phone type other than none means the device has a phone radio
        return manager == null || manager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws.
     * setAsRingtoneType passes only the three types used by the sound kinds.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int rsToneType = 0;
        switch (ringtoneType)
        {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                rsToneType = R.string.ringtone;
                break;
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                rsToneType = R.string.notification_sound;
                break;
            case android.media.RingtoneManager.TYPE_ALARM:
                rsToneType = R.string.alarm_sound;
                break;
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(rsToneType);
    }

    private static boolean isExternalStorageMounted()
    {
        // Only the MEDIA_MOUNTED state counts; read-only or missing storage returns false.
        return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes, such as a row with no position, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's id is the row index and its group is the action, which
     * onContextItemSelected decodes. Track info is offered only when the item exists, and the
     * other entries depend on the allowed flags, with ringtone also needing phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(android.view.ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            com.mivorio.dev531981.app560581.AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 maps to the track info branch of onContextItemSelected.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Selects the track in the playlist, then has the service play it by index if the adapter has
     * the item and the service is known. Without a service only the selection changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter, so the index is checked against what the list shows.
        com.mivorio.dev531981.app560581.AudioListAdapter adapter = (com.mivorio.dev531981.app560581.AudioListAdapter) recyclerView.getAdapter();
        com.mivorio.dev531981.app560581.AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autostart is turned off so only the explicit play intent below starts playback.
            audioService.setAutoStart(false);
            android.content.Intent serviceIntent = new android.content.Intent(audioService.getPlayAction(), null, Radio160492.this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Forces updatePlaybackUi to set the title of the new track.
            trackTitleView = null;
            // If the service is not bound, the play intent itself is used to bind, and
            // onServiceConnected then refreshes the controls; bindRequested keeps onStart from
            // binding twice.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, android.content.Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service. Previous
     * and next go to the service only when it plays this playlist, and otherwise just move the
     * selection. The shuffle and repeat indicators step the modes and announce them with a toast.
     */
    @Override
    public void onClick(android.view.View v)
    {
        if (v == null)
        {
            return;
        }
        int id = v.getId();
        android.content.Intent serviceIntent;
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                serviceIntent = new android.content.Intent(audioService.getPlayAction(), null, Radio160492.this, audioService.getClass());
                // The current selection is replayed, or index 0 when there is no playlist.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
                serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                serviceIntent = new android.content.Intent(audioService.getPauseAction(), null, Radio160492.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                serviceIntent = new android.content.Intent(audioService.getStopAction(), null, Radio160492.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new android.content.Intent(audioService.getPreviousAction(), null, Radio160492.this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // Moves the highlight without starting playback, because the service is busy with
                // another playlist or none.
                playlist.previous();
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new android.content.Intent(audioService.getNextAction(), null, Radio160492.this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                playlist.next(com.mivorio.dev531981.app560581.Playlist.AdvanceMode.MANUAL);
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes based on the effective mode, which may come from the
            // service when there is no playlist.
            if (getPlaylistMode() == com.mivorio.dev531981.app560581.Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(com.mivorio.dev531981.app560581.Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(com.mivorio.dev531981.app560581.Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist or
            // mode counts as OFF.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : com.mivorio.dev531981.app560581.Playlist.RepeatMode.OFF)
            {
                case OFF:
                {
                    setRepeatMode(com.mivorio.dev531981.app560581.Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(com.mivorio.dev531981.app560581.Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(com.mivorio.dev531981.app560581.Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        // The item id is the row index set in onCreateItemContextMenu, and -1 marks an item that
        // belongs to the base class.
        int itemIndex = item.getItemId(); // requires ID = index
        if (itemIndex == -1)
            return super.onContextItemSelected(item);
        // Groups 1 to 3 set sounds through two permission steps, 4 shares, 6 shows info, and 11 to
        // 19 are download, playback and cache actions. Unknown groups go to the base class.
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // Write-settings access is checked first; without it the user is sent to the
                    // system screen, and onActivityResult resumes the request.
                    if (canWriteSettings())
                        setAsSoundWithPermission(SOUND_KIND_RINGTONE, itemIndex);
                    else
                        requestWriteSettingsPermission(SOUND_KIND_RINGTONE, itemIndex);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(SOUND_KIND_NOTIFICATION, itemIndex);
                    else
                        requestWriteSettingsPermission(SOUND_KIND_NOTIFICATION, itemIndex);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        setAsSoundWithPermission(SOUND_KIND_ALARM, itemIndex);
                    else
                        requestWriteSettingsPermission(SOUND_KIND_ALARM, itemIndex);
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    int messageResId;
                    android.content.Intent sharingIntent = null;
                    if (playlist != null)
                    {
                        com.mivorio.dev531981.app560581.AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null)
                        {
                            String shareText = buildNowPlayingText(audioItem);
                            // An item that yields no text is shared as a listening-to line with
                            // the app name.
                            String subject = shareText.length() == 0
                                    ? getString(R.string.listening_to, com.mivorio.dev531981.app560581.AppDefaults.getAppName(this, themeResId))
                                    : shareText;
                            sharingIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        }
                        else
                        {
                            messageResId = R.string.error_could_not_get_selected_item;
                            android.widget.Toast.makeText(Radio160492.this, messageResId, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        messageResId = R.string.error_no_playlist;
                        android.widget.Toast.makeText(Radio160492.this, messageResId, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null)
                        startActivity(sharingIntent);
                }
                break;

            case 6:
                // Show track info
                if (playlist != null)
                {
                    // The progress dialog's preparation starts the fetch for this item, so the
                    // item must be set before showDialog.
                    com.mivorio.dev531981.app560581.AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
            {
                // Download the file and play it when the download completes
                if (playlist != null)
                {
                    // Download-and-play applies only to downloadable items that are not live
                    // streams.
                    com.mivorio.dev531981.app560581.AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each of the two PendingIntents gets its own request code from
                        // RequestCodes.next().
                        int requestCode = com.mivorio.dev531981.app560581.RequestCodes.next();
                        com.mivorio.dev531981.app560581.Playlist cachePlaylist = playlist;
                        String trackTitle = audioItem.title;
                        // The play intent carries the index, player type, playlist id, manager
                        // prefix and title, so the service can start this track once the download
                        // finishes.
                        android.content.Intent autoplayIntent = new android.content.Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, com.mivorio.dev531981.app560581.AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", itemIndex);
                        autoplayIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        if (cachePlaylist != null)
                            autoplayIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", cachePlaylist.id);
                        autoplayIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            autoplayIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", trackTitle);
                        android.content.Intent loadIntent = com.mivorio.dev531981.app560581.Radio160492_PlaylistManager.buildLoadIntent(this, "Radio160492_playlist.json");
                        // A PendingIntent for loading the saved playlist goes with the play
                        // intent, so the service can reload this playlist if needed.
                        autoplayIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                android.app.PendingIntent.getService(this, com.mivorio.dev531981.app560581.RequestCodes.next(), loadIntent, 0));
                        android.app.PendingIntent autoplayPendingIntent =
                                android.app.PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null)
                        {
                            // A bound cache service is asked directly. Otherwise a DOWNLOAD intent
                            // starts the cache service with the same autoplay PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                            }
                            else
                            {
                                // Service is not running, so start it with a download request
                                android.content.Intent downloadIntent = new android.content.Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), com.mivorio.dev531981.app560581.AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case 12:
            {
                // Download the file
                if (playlist != null)
                {
                    com.mivorio.dev531981.app560581.AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        android.content.Intent serviceIntent = null;
                        // Plain download: a direct call when the cache service is bound, or else a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService == null)
                        {
                            android.content.Intent downloadIntent = new android.content.Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), com.mivorio.dev531981.app560581.AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                            serviceIntent = downloadIntent;
                        }
                        else
                        {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        if (serviceIntent != null)
                            startService(serviceIntent);
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel the download
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling works only with a bound cache service; otherwise nothing happens.
                    com.mivorio.dev531981.app560581.AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
            {
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:
            {
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    android.content.Intent serviceIntent = new android.content.Intent(audioService.getPauseAction(), null, Radio160492.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    android.content.Intent serviceIntent = new android.content.Intent(audioService.getStopAction(), null, Radio160492.this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            }
            case 18:
            {
                // Reset the saved position of the item
                if (audioService != null && playlist != null)
                {
                    boolean updateList = false;
                    // Resetting the current row stops playback before zeroing its saved progress.
                    // Other rows are zeroed only when the cache service is bound, and the list is
                    // redrawn only if something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        updateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemIndex), 0);
                        updateList = true;
                    }
                    if (updateList)
                    {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19:
            {
                // Delete the downloaded file
                if (playlist != null)
                {
                    com.mivorio.dev531981.app560581.AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null)
                    {
                        android.content.Intent serviceIntent = null;
                        // Deletion uses the bound cache service when there is one, or else a
                        // DELETE intent that starts the service.
                        if (audioCacheService == null)
                        {
                            android.content.Intent deleteIntent = new android.content.Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), com.mivorio.dev531981.app560581.AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                            serviceIntent = deleteIntent;
                        }
                        else
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        if (serviceIntent != null)
                            startService(serviceIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Any group handled above reports true, even when its conditions stopped it from acting.
        return true;
    }
}
