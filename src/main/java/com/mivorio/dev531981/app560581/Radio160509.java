/*
 * Shows a radio station list, builds or loads its playlist, and hands playback to a bound
 * AudioService while a bound AudioCacheService keeps per-item cache records. Loading, expanding
 * and saving the playlist run in Radio160509_PlaylistManager. That manager replies through local
 * broadcasts, and PlaylistManagerReceiver turns each reply into a new local playlist, a sync with
 * the service and a list redraw. onStart binds both services and registers three local receivers,
 * and onStop undoes each of these, so service fields are filled only after a connection callback.
 * Service broadcasts drive the play and pause buttons, the time text and a time display that
 * blinks while paused. The item context menu covers downloads, playback, track info dialogs and
 * setting a track as ringtone, notification or alarm sound after permission checks.
 */
package com.mivorio.dev531981.app560581;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click, row-click and row context-menu listener; refreshList passes it
 * to AudioListAdapter for all three roles.
 */
public class Radio160509 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean firstLaunch = true;

  /**
   * Index given to AppDefaults when share text falls back to the app name; -1 means unset, and
   * onCreate then fills it from AppDefaults.getDefaultIndex.
   */
  int stationId = -1;
  /**
   * Together with permissionItemId this holds a pending sound request while a permission prompt or
   * the system write-settings screen is open: the sound type (SET_RINGTONE and so on) and the
   * playlist row. -1 in both means nothing is pending; each path that ends the request resets
   * both.
   */
  private int permissionRequestCode = -1;
  private int permissionItemId = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created once and reused by showToast, so quick repeated mode changes replace the text of one
   * toast instead of queueing several.
   */
  private Toast toast = null;

  /**
   * Tint for the play, pause and stop buttons and for the title and time text; applyThemeColor
   * replaces it from the toolbar theme or from a reported primary color.
   */
  private int themeColor = -536870913;
  /**
   * applyThemeColor derives this from the theme's secondary color for themeColor, or leaves it
   * equal to themeColor when the theme attribute is missing.
   */
  private int themeColorDark = themeColor;
  /**
   * Background given to the controls layout once onToolbarSwatchReady reports a swatch other than
   * -1.
   */
  private int toolbarSwatch;

  /**
   * The bound flags are set by the connection callbacks; the requested flags are set when
   * bindService is issued. onStart binds only when neither is set, and onStop unbinds when either
   * is set, which also covers a bind whose connection has not arrived yet.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean bindRequested = false;
  private boolean cacheBindRequested;

  /**
   * Each flag gates one context-menu entry; all start false. onCreateItemContextMenu adds an entry
   * only when its flag is true, and onContextItemSelected checks the same flag again before
   * acting.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  /**
   * When false, onCreateOptionsMenu removes the share item from the menu.
   */
  private boolean showShareAction = false;
  /**
   * Flipped by the blink runnable on every tick; the time view is shown when this was true before
   * the flip and hidden otherwise.
   */
  private boolean titleVisible = false;

  /**
   * Last text passed to setTrackTitle. It is saved in the instance state and applied again in
   * onCreate, and the stop handling compares it with the no_track string to decide whether to
   * blank the title.
   */
  private String statusText;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted here may
   * touch dialogs and views.
   */
  private final Handler handler = new Handler();

  private int displayRotation = -1;

  /**
   * trackInfoView is the inflated body of the track info dialog. The strings below fill its
   * sections in onPrepareDialog, where a null or empty string hides that section. These strings
   * and the scroll offset are saved and restored across recreation.
   */
  private View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Compared by isNewBadHtml against a live stream's uri; when the uri equals this value,
   * onPrepareDialog skips the stream request and shows empty stream info. It is kept in the
   * instance state under LastBad7Html.
   */
  volatile String lastBadHtml;

  /**
   * True when Playlist.isExpandable says the track arrays need the playlist manager. In that case
   * the playlist is loaded or expanded through manager actions instead of being built inline, and
   * onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate for a fresh launch that did not come from a notification. The first of
   * onServiceConnected or refreshList that has both a playlist and a service may start track 0,
   * then clears it.
   */
  private boolean startPlaybackPending;
  /**
   * Set when a configuration change retains the instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Records that refresh progress was requested before the refresh menu item existed;
   * onCreateOptionsMenu shows the progress once it finds the item. Kept across recreation.
   */
  private boolean progressStartPending;
  /**
   * Keeps the refresh item in the options menu; when false the item is removed. Kept across
   * recreation.
   */
  private boolean refreshNeeded;
  private MenuItem refreshMenuItem;
  /**
   * True while the track info dialog should be up; showTrackInfo sets it, and the dialog's OK and
   * cancel handlers clear it.
   */
  boolean showingTrackInfo;

  /**
   * The item whose metadata is being fetched and the task fetching it. Both are set while the
   * progress dialog waits, and both are cleared by showTrackInfo, by cancelling that dialog and by
   * onDestroy.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The activity's own playlist. onServiceConnected may swap in the service's instance of the same
   * list, and PlaylistManagerReceiver swaps in a loaded or expanded one.
   */
  private Playlist playlist;

  /**
   * Only the Stopped state broadcast looks this view up; until then progressUpdater and
   * POSITION_CHANGED update the time text alone.
   */
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private AudioService audioService;
  /**
   * On connection it caches the service from the binder, refreshes the controls, and then
   * reconciles playlists. An empty service playlist gets this playlist; a service playlist that is
   * the same list replaces the local one, so both share one instance and the adapter shows it. Any
   * pending autoplay request is handled last.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      // The service read from the binder may be null; the checks below guard every use of it.
      audioService = (AudioService)serviceBinder.serviceRef.get();
      serviceBound = true;

      // Runs before the playlist reconciliation, so it reflects whatever the service was playing
      // at connection time.
      updatePlaybackUi();

      if (audioService != null) {
        // A paused session of this same playlist brings back the blinking time display.
        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service takes this playlist with auto start off, so nothing begins playing
        // here.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // matched is computed after the reconciliation. Because && binds tighter than ||, playback
        // starts when the service is stopped, or when it is paused on another playlist. Example:
        // paused on this playlist gives isStopped false, isPaused true and matched true, so
        // nothing plays.
        boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
        // The AutoPlayTrack index from the launch intent wins over the default start at track 0.
        // Both requests are cleared whether or not a track started, so each is used at most once.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || audioService.isPaused() && !matched) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          startPlaybackPending = false;
        }
        else if (startPlaybackPending) {
          if (audioService.isStopped() || audioService.isPaused() && !matched) {
            playTrack(0);
          }
          startPlaybackPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag drops here; audioService keeps its last value.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  /**
   * On every connection the cache service is pointed at the shared audio_cache.dat file, and this
   * screen's own cache file is merged into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      ServiceBinder serviceBinder = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCacheFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Radio160509_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The cache session is dropped together with the cache service.
      cacheSession = null;
    }
  };

  private CacheStatus cacheSession;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Each tick toggles the time view's visibility, which gives a blinking time display. The Paused
   * state starts the blinker; Stopped, Preparing, Playing and onStop stop it.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Reads the service position once a second and posts itself again only while the service is
   * playing, so the loop ends by itself after playback stops. A position of -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          // Without a seek bar, setTimeText looks the time view up first, and the next tick is
          // posted on that view.
          final int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Lowercases "Radio" and appends "_event", giving "radio_event".
   */
  private static String getEventName() {
    return ("Radio").toLowerCase() + "_event";
  }

  /**
   * Checks in the background each playlist item's cache record against the files on disk and
   * against the playback service. It returns whether any record changed, and onPostExecute redraws
   * the list only then. radio must be set before execute. The loop checks isCancelled between
   * items, so the cancel in onStop ends a pass early.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio160509 radio;

    @Override
    protected Object doInBackground(Object... params) {
      boolean changed = false;
      // The playlist is read once; if the main thread swaps it later, this pass keeps the old one.
      Playlist currentPlaylist = radio.playlist;
      if (currentPlaylist != null && radio.audioCacheService != null) {
        // An item stays available only while cacheEnabled is true and its cache file still
        // exists on disk.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (radio.audioService != null) {
          // current is the service's item only when the service holds this playlist; otherwise
          // AudioItem.empty() is what isSameAs compares against.
          boolean currentIsMine = currentPlaylist.isSamePlaylist(radio.audioService.getPlaylist());
          AudioItem current = currentIsMine ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int n = currentPlaylist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(current);
              if (radio.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                // An available record is marked unavailable when caching is off, its path is empty
                // or its file is gone. Example: caching off makes the condition fail at
                // cacheEnabled, so the item flips to unavailable.
                if (cacheItem.available) {
                  if (!(cacheEnabled &&
                      radio.audioCacheService != null &&
                      cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                      (new File(radio.audioCacheService.getFilePath(cacheItem.filePath)).exists()))) {
                    radio.audioCacheService.setItemAvailable(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled &&
                      radio.audioCacheService != null &&
                      cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                      (new File(radio.audioCacheService.getFilePath(cacheItem.filePath)).exists())) {
                    radio.audioCacheService.setItemAvailable(uri, true);
                  }
                  else {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads resume only when isAutoDownloadEnabled() is set. Live sources and
                // items that are not downloadable are never fetched.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    radio.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!currentIsMine || !isCurrent) {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The service's current item then gets the live state: STREAMING or PLAYING while
              // playing, PAUSED while paused. Any other service state leaves its record as it is.
              if (currentIsMine && isCurrent) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // Without a bound audio service only the availability checks run; playback states are
          // not touched.
          int n = currentPlaylist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = currentPlaylist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (radio.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                if (cacheItem.available) {
                  if (!(cacheEnabled &&
                      radio.audioCacheService != null &&
                      cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                      (new File(radio.audioCacheService.getFilePath(cacheItem.filePath)).exists()))) {
                    radio.audioCacheService.setItemAvailable(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled &&
                      radio.audioCacheService != null &&
                      cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                      (new File(radio.audioCacheService.getFilePath(cacheItem.filePath)).exists())) {
                    radio.audioCacheService.setItemAvailable(uri, true);
                  }
                  else {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (radio.playlist != null) {
        AudioCacheService service = radio.audioCacheService;
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Object value) {
      // A cancelled task leaves the adapter alone even when records changed.
      if (!isCancelled()) {
        if (((Boolean)value).booleanValue()) {
          if (radio.recyclerView != null) {
            RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Row index from the AutoPlayTrack extra of a fresh launch, -1 when absent. The first of
   * onServiceConnected or refreshList that sees both a service and a playlist consumes it.
   */
  private int autoPlayTrack = -1;

  public Radio160509() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the control strip and wires its buttons, restores the dialog and status state, and
   * then settles the playlist. A list that needs no expansion is built inline from resource
   * arrays; an expandable one is loaded through the playlist manager. When the manager is already
   * busy, the activity only waits for its broadcasts.
   */
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio160509_activity_title);

    ViewStub viewStub;
    viewStub = (ViewStub)findViewById(R.id.music_controls);
    View inflated;
    if (viewStub != null) {
      // The music_controls stub is replaced by the radio_controls layout. With View.NO_ID, the
      // inflated root keeps whatever id its own layout gives it.
      viewStub.setLayoutResource(R.layout.radio_controls);
      viewStub.setInflatedId(View.NO_ID);
      inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only if not cached yet, and may be missing from the layout, so
    // every use is null-checked.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler, since it is used without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean settingTrackInfo = false;

    if (stationId == -1) {
      stationId = AppDefaults.getDefaultIndex(this);
    }
    // On recreation, an open info dialog or a pending metadata item (GettingTrackInfo) counts as
    // settingTrackInfo. That later makes loadPlaylist get a maximum age of 0 instead of 24 hours.
    if (state != null) {
      showingTrackInfo = state.getBoolean("ShowingTrackInfo");
      lastBadHtml = state.getString("LastBad7Html");
      settingTrackInfo = showingTrackInfo;
      trackInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				settingTrackInfo = true;
			}
      trackInfoTitle = state.getString("TrackInfoTitle");
      trackInfoAlbum = state.getString("TrackInfoAlbum");
      trackInfoArtist = state.getString("TrackInfoArtist");
      trackInfoYear = state.getString("TrackInfoYear");
      trackInfoShoutcast = state.getString("TrackInfoShoutcast");
      trackInfoDescription = state.getString("TrackInfoDescription");
      trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
      statusText = state.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressStartPending = state.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = state.getBoolean("NeedRefreshAction");
      playlistExpandable = state.getBoolean("PlaylistIsExpandable");
    }

    boolean fromNotification = false;
    Intent intent = getIntent();
    // Launch extras are read only on a fresh start. After recreation autoPlayTrack stays -1 and
    // startPlaybackPending ends up false.
    if (intent != null && state == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    startPlaybackPending = state == null && !fromNotification;

    // When the manager is idle the playlist is settled now; otherwise this activity keeps its
    // restored flags and shows progress only while the manager is expanding.
    if (!Radio160509_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio160509_track_types, R.array.Radio160509_track_files);
      if (!playlistExpandable) {
        // The list is built inline from the four track arrays under the fixed folder, with repeat
        // off and the class name as id. getPlaylistMode gives SEQUENTIAL here, because neither
        // playlist nor audioService is set yet.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160509/radio_playlist_27";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio160509_track_files,
            R.array.Radio160509_track_titles, R.array.Radio160509_track_descriptions, R.array.Radio160509_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaylistMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();
        playlist = trackBuilder.build();
        // Creates the adapter; with no service bound yet, the autoplay handling waits for
        // onServiceConnected.
        refreshList();
      }
      else {
        // Keeps the refresh item so the user can ask for a new expansion.
        refreshNeeded = true;
        // Set savedAge to 24 hours (86400000) unless already showing track info
        loadPlaylist(showingTrackInfo || settingTrackInfo ? 0L : 86400000L);
      }
    }
    else {
      // Only a fresh start recomputes expandability; after recreation the restored flags stand.
      if (state == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio160509_track_types, R.array.Radio160509_track_files);
        refreshNeeded = playlistExpandable;
      }
      // Progress is shown only for an expansion already running; a load in progress shows nothing.
      if (Radio160509_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);

    // The display rotation is kept in displayRotation.
    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 selects the toolbar theme's primary color.
    applyThemeColor(-1);
  }

  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  protected boolean isParentReachable() { return parentChecker.isReachable(this, "material");}
  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Builds the two managed dialogs. One is the track info sheet, whose body is kept in
   * trackInfoView so onPrepareDialog can fill it. The other is an indeterminate progress dialog
   * shown while metadata loads. Cancelling the progress dialog cancels the task and removes the
   * dialog, so the next request builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  // OK and cancel both clear showingTrackInfo, so a later state save does not
                  // reopen the sheet.
                  showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                  showingTrackInfo = false;
                }
            })
            .create();
        break;
      case DIALOG_ASK_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                trackInfoItem = null;
                removeDialog(DIALOG_ASK_TRACK_INFO);
              }
            }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * Runs each time a managed dialog is shown. For the info sheet it copies the trackInfo fields
   * into the views; for the progress dialog it starts the metadata fetch that fits the item's
   * type.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case DIALOG_TRACK_INFO:
        // Unless showingTrackInfo is set, the sheet keeps whatever content it had before.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView;
          textView = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            // A missing title shows the track_has_no_title text instead of hiding the section.
            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
              textView.setText(getString(R.string.track_has_no_title));
            }
            else {
              textView.setText(trackInfoTitle);
            }
          }
          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Artist, album, year, stream and description sections all follow one rule: a null or
          // empty value hides the heading, the divider line and the text; otherwise all three
          // show, with the text set.
          if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear == null || trackInfoYear.length() == 0) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              // The scroll is posted so it runs after layout, restoring the saved offset;
              // showTrackInfo resets that offset to 0 for new content.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                });
              }
            }
          }
        }
        break;
      case DIALOG_ASK_TRACK_INFO:
        // A live stream is fetched with StreamInfoTask, an asset with AssetInfoTask on an opened
        // file descriptor, and any other item with RemoteInfoTask. Each task reports to a listener
        // that holds this activity and the item.
        final AudioItem item = trackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // When the uri equals lastBadHtml, or is null, no request is made and the sheet opens
            // at once with StreamInfo.empty().
            if (isNewBadHtml(item.uri)) {
              trackInfoItem = item;
              StreamInfoTask.DownloadListener2 callback = new Radio160509ResultListener(this, item);

              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
            else {
              showTrackInfo(item, StreamInfo.empty());
            }
          }
          else {
            trackInfoItem = item;
            TrackInfoListener callback = new Radio160509TrackInfoListener(this, item);

            // Local assets are opened relative to playlist.folder when it is non-empty. For
            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String uri = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                // openFd throws IOException when the asset cannot be opened as a file descriptor,
                // and that lands in the catch below.
                task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
              }
              catch (IOException e) {
                // The failure clears the task state, then removes the progress dialog from a
                // posted runnable, so this runs after onPrepareDialog returns, and a toast
                // follows.
                e.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(DIALOG_ASK_TRACK_INFO);
                        Toast.makeText(Radio160509.this, R.string.error_unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
                      }
                  });
                }
              }
            }
            else {
              RemoteInfoTask task = new RemoteInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[] { item.uri });
            }
          }
        }
        else {
          // With no item there is nothing to fetch, so the dialog is removed and the same error
          // toast shows.
          if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_ASK_TRACK_INFO);
                  Toast.makeText(Radio160509.this, R.string.error_unable_to_get_track_metadata, Toast.LENGTH_LONG).show();
                }
            });
          }
        }
        break;
    }
  }

  /**
   * Cancelling with interruption keeps a running fetch from delivering its result after the
   * activity is gone.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Stores the first fully visible row, and the playlist's state and index, in the activity
   * preferences.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveScrollPosition();

    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Writes every key that onCreate reads back. The dialog's scroll offset is read from the live
   * view only while the sheet is showing; otherwise the key is left out and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", progressStartPending);
    state.putBoolean("NeedRefreshAction", refreshNeeded);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag lasts until the next onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Binds the audio service with a START action and a player-type extra, binds the cache service,
   * and registers the three local receivers. Each step is guarded, so a repeated onStart does not
   * bind or register twice.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Does nothing while audioService is null, which is the case on the first start before the
    // connection arrives.
    updatePlaybackUi();

  }

  /**
   * For expandable playlists this resumes ads and picks up what the manager finished while the
   * activity was stopped: an EXPANDED status starts a new expansion, and a SAVED status loads the
   * saved file.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Radio160509_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // Set savedAge to 24 hours (86400000).
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then tears
   * down what onStart set up: the cache task, both service bindings, the three receivers, and the
   * cached title and seek bar views.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Radio160509_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || bindRequested) {
      // Unbinding also when only a request was made covers a bind whose connection has not arrived
      // yet.
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Dropping trackTitleView makes updatePlaybackUi set the title again from the service after
    // the next connection.
    trackTitleView = null;
    seekBar = null;

    // The blinker and the progress ticker stop here; onStart and the next service connection
    // start them again when this playlist is still paused or playing.
    if (titleBlinker != null) {
      titleBlinker.stop();
    }
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
      // Leaves the time visible, since the blinker may have stopped while it was hidden.
      timeCurrentView.setVisibility(View.VISIBLE);
    }

    // Also clears progressStartPending, so a recreated menu does not show stale progress.
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int darkSwatch, int primaryColor) {
    // -1 means no dark swatch was found, and the controls keep their background.
    if (darkSwatch != -1) {
      toolbarSwatch = darkSwatch;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarSwatch);
      }
    }

    applyThemeColor(primaryColor);
  }

  /**
   * A primaryColor of -1 means use the toolbar theme's primary color; if the theme attribute is
   * missing, themeColor keeps its previous value. themeColorDark is derived from the theme when
   * the attribute is present and otherwise equals themeColor. Only themeColor is applied to the
   * five controls.
   */
  private void applyThemeColor(int primaryColor) {
    if (primaryColor == -1) {
      // Apply default theme color
      int styleRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (styleRes != 0) {
        // Set color to primary theme color
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, styleRes));
      }
    }
    else {
      themeColor = primaryColor;
    }
    themeColorDark = themeColor;

    int styleRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (styleRes != 0) {
      // Set color to darker version of primary theme color
      themeColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, styleRes), themeColor);
    }

    ImageView imageView;
    imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView;
    textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(themeColor);
    }
    imageView = (ImageView)findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // With sharing enabled, the share item always shows on the toolbar with the share icon;
    // otherwise it is removed.
    if (showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item stays only while refreshNeeded is set. A progress request made before the
    // menu existed is shown now that the item can be found.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressStartPending) {
        showRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // handled set to false lets the base class see the item as well. The shuffle items take that
    // path even after their mode has been applied.
    int id = item.getItemId();
    boolean handled = true;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;
    switch (id) {
      default:
        handled = false;
        break;
      case R.id.goto_current_track:
        // This item always answers with the no-current-track toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      // Share text is built in steps. First comes the service's now-playing text, plus the uri for
      // a remote item. If the service has no current track, the playlist's current item goes
      // through buildNowPlayingText. An empty result falls back to listening_to with the app name.
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder is not shared as a title.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          shareText = buildNowPlayingText(currentItem);
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, stationId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        break;
      case R.id.stop:
        // Without a service the stop item does nothing, but it still counts as handled.
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        handled = false;
        break;
      // Repeat selections need a playlist; without one they are passed on to the base class.
      case R.id.repeat_mode_single:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
        }
        else {
          handled = false;
        }
        break;
      // The scroll row is saved first, because refreshList restores it once the expanded list
      // arrives.
      case R.id.refresh:
        saveScrollPosition();
        expandPlaylist();
        {
          String event = getEventName();
          String name = getActivityTitleForAnalytics();
        }
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and starts it at the playlist's current index, or 0
   * with no playlist; pause and stop send the service's own actions. Previous and next go through
   * the service when it holds this playlist; otherwise they only move the local index and redraw
   * the list.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      String event;
      String name;

      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
          startService(intent);

          event = getEventName();
          name = getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE according to getPlaylistMode and toasts the new
        // state.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A null playlist or mode counts
        // as OFF, so the first tap then gives ONE_TRACK.
        Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    {
      String event = getEventName();
      String name = getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's item id is the row position and its group id is the action, which
   * onContextItemSelected decodes. Invalid rows get no menu entries at all. The ringtone entry
   * also needs a device with a phone radio.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneAllowed && isCellPhone()) {
        menu.add(CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Scrolls to the row saved under listIndex, or to 0 when nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int savedPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(savedPosition);
      }
    }
  }

  /**
   * A -1 from the layout manager, meaning no row is fully visible, is stored as 0. The player
   * state name and the current index are stored too, and commit writes them synchronously.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      // Save the scroll position
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the playlist position set in onCreateItemContextMenu, and the group id
    // selects the action. An id of -1 goes to the base class.
    int position = item.getItemId();
    if (position != -1) {
      int group = item.getGroupId();
      String event;
      String name;
      // Unknown groups go to the base class. Every known group returns true, even when its guard
      // skips the action.
      switch (group) {
        default:
          return super.onContextItemSelected(item);

        // Only downloadable items that are not live streams are fetched, either directly through
        // the bound cache service or, when it is not bound, through a DOWNLOAD intent with
        // autoplay off.
        case CONTEXT_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(audioItem.uri);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        // Builds a PLAY intent for the audio service carrying the row, the playlist id, the
        // manager's action prefix, an optional title and a PendingIntent that loads the saved
        // playlist file. This intent, wrapped in its own PendingIntent, is handed to the cache
        // download as the action to run when autoplay fires. Two separate RequestCodes.next values
        // keep the two PendingIntents distinct.
        case CONTEXT_PLAY_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = audioItem.title;
              Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
              intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
              intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160509_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
              }
              Intent loadIntent = Radio160509_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
              intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                  this, RequestCodes.next(), loadIntent, 0));
              // A null PendingIntent means nothing can start playback later, so the download is
              // skipped and an error toast shows.
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
              if (pendingIntent != null) {
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                }
                else {
                  intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }

                {
                  event = getEventName();
                  name = getActivityTitleForAnalytics();
                }
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        case CONTEXT_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it nothing happens.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        // Both play groups start the row straight away through playTrack.
        case CONTEXT_PLAY:
        case CONTEXT_PLAY_NO_ASK:
          playTrack(position);

          {
            event = getEventName();
            name = getActivityTitleForAnalytics();
          }
          break;

        // Pause and stop act only when the service holds this playlist and the row is its current
        // index; auto start is turned off first.
        case CONTEXT_PAUSE:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        case CONTEXT_STOP:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;

        // Resets the row's saved progress to 0. For the row the service is currently playing,
        // playback is stopped first, and the list redraws even if no cache service is bound to
        // reset the progress.
        case CONTEXT_PURGE:
          if (audioService != null && playlist != null) {
            boolean modified = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(position), 0);
              }
              modified = true;
            }
            else {
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                modified = true;
              }
            }
            if (modified) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        case CONTEXT_DELETE:
          // Deletes the cached file through the bound cache service or, when it is not bound,
          // through a DELETE intent.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
              else {
                Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        case CONTEXT_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Stores the item and shows the progress dialog; onPrepareDialog then starts the
              // fetch.
              trackInfoItem = audioItem;
              showDialog(DIALOG_ASK_TRACK_INFO);
            }
          }
          break;

        // The sound entries first need permission to write system settings. With it,
        // applySoundWithPermission goes on to check storage permission; without it, the user is
        // asked and sent to the system screen.
        case CONTEXT_RINGTONE:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              applySoundWithPermission(SET_RINGTONE, position);
            }
            else {
              requestWriteSettingsThenApply(SET_RINGTONE, position);
            }
          }
          break;

        case CONTEXT_NOTIFICATION_SOUND:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              applySoundWithPermission(SET_NOTIFICATION_SOUND, position);
            }
            else {
              requestWriteSettingsThenApply(SET_NOTIFICATION_SOUND, position);
            }
          }
          break;

        case CONTEXT_ALARM_SOUND:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              applySoundWithPermission(SET_ALARM_SOUND, position);
            }
            else {
              requestWriteSettingsThenApply(SET_ALARM_SOUND, position);
            }
          }
          break;

        case CONTEXT_SHARE:
          // Builds share text for the chosen row; if that text is empty, the app-name message is
          // used instead.
          if (shareAllowed) {
            Intent intent = null;
            String shareText = "";
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                shareText = buildNowPlayingText(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, stationId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * The request code is the sound type, so each of the three codes maps to its RingtoneManager
   * type, applied to the row stored in permissionItemId. The pending state is cleared for every
   * code, including codes handed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case SET_RINGTONE:
      {
        // An empty result array, which happens when the request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case SET_NOTIFICATION_SOUND:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case SET_ALARM_SOUND:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = -1;
    permissionItemId = -1;
  }

  /**
   * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound
   * is set at once and the pending state is cleared. Otherwise a rationale dialog or a direct
   * request follows, using the type as request code, and onRequestPermissionsResult finishes the
   * job.
   */
  private void applySoundWithPermission(int type, int position) {
    permissionRequestCode = type;
    permissionItemId = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // The request code is read from the field when the button is tapped; it is
                    // still the type set above unless a dismissal cleared it.
                    ActivityCompat.requestPermissions(Radio160509.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        permissionRequestCode);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemId = -1;
              }
            }
        );
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            type);
      }
    }
    else {
      // Permission has already been granted
      switch (type) {
        case SET_RINGTONE:
          setAsSound(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_SOUND:
          setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_SOUND:
          setAsSound(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestCode = -1;
      permissionItemId = -1;
    }
  }

  /**
   * Asks the user before opening the system write-settings screen for this package.
   * onActivityResult checks again and resumes with the stored type and row; declining or
   * cancelling clears them.
   */
  private void requestWriteSettingsThenApply(int type, int position) {
    permissionRequestCode = type;
    permissionItemId = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // Let the user grant the write settings permission in the system settings
                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                startActivityForResult(intent, WRITE_SETTINGS);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                permissionItemId = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionItemId = -1;
          }
        }
    );
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by its which argument.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.yes, buttonListener)
      .setNegativeButton(android.R.string.no, buttonListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private SharedPreferences getAudioPreferences() {
    // Holds the PLAYLIST_MODE and REPEAT_MODE values written by the two setters below.
    return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Sets the mode on the local playlist and on the service's playlist, which may be the same
   * object, and stores the mode name. A null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service gets the mode through its setter, while the local playlist's field is set
   * directly; the name is stored like the shuffle mode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Empty messages are dropped. Otherwise the one cached toast gets the new text and is shown
   * again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * True whenever the service holds a playlist that isSamePlaylist accepts, whether or not audio
   * is playing.
   */
  private boolean isPlayingThisPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Before Android M (API 23) there is no runtime grant for writing settings, so the check passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as a device without
   * a phone radio.
   */
  private boolean isCellPhone() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Context-menu group ids that onContextItemSelected switches on. The sound groups 1 to 3 have
   * the same values as the SET_ request codes below.
   */
  static final int CONTEXT_PLAY_DOWNLOAD = 11;
  static final int CONTEXT_DOWNLOAD = 12;
  static final int CONTEXT_CANCEL_DOWNLOAD = 13;
  static final int CONTEXT_PLAY = 14;
  static final int CONTEXT_PLAY_NO_ASK = 15;
  static final int CONTEXT_PAUSE = 16;
  static final int CONTEXT_STOP = 17;
  static final int CONTEXT_PURGE = 18;
  static final int CONTEXT_DELETE = 19;
  static final int CONTEXT_TRACK_INFO = 6;
  static final int CONTEXT_RINGTONE = 1;
  static final int CONTEXT_NOTIFICATION_SOUND = 2;
  static final int CONTEXT_ALARM_SOUND = 3;
  static final int CONTEXT_SHARE = 4;

  /**
   * Used as sound types, as permission request codes and as permissionRequestCode values.
   */
  private static final int SET_RINGTONE = 1;
  private static final int SET_NOTIFICATION_SOUND = 2;
  private static final int SET_ALARM_SOUND = 3;

  /**
   * Ids passed to showDialog and removeDialog for the two managed dialogs.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_ASK_TRACK_INFO = 3;

  /**
   * Request code for the return from the system write-settings screen.
   */
  private static final int WRITE_SETTINGS = 50;

  /**
   * Returns true only for a non-null value that differs from lastBadHtml; a null value returns
   * false.
   */
  private boolean isNewBadHtml(String html) {
    boolean isNewBad = false;
    if (html != null) {
      if (!html.equals(lastBadHtml)) {
        isNewBad = true;
      }
    }
    return isNewBad;
  }

  /**
   * Receives the stream-info result, which may be StreamInfo.empty(). It clears the task state at
   * once and posts the dialog work to the handler. Artist, album and year are emptied, the
   * description comes from the item, and the scroll offset resets before the sheet opens.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_ASK_TRACK_INFO);
            String shoutcast = "";
            // The empty result is recognised by identity with StreamInfo.empty(), and then only
            // the item title is shown.
            if (streamInfo != null && streamInfo != StreamInfo.empty()) {
              String cr = System.getProperty("line.separator");
              String title = streamInfo.getSongTitle();
              // Example: item "Station" with song "Song" gives "Station", two line separators,
              // then "Song"; an empty song title leaves just "Station".
              if (title.length() > 0) {
                trackInfoTitle = item.title + cr + cr + streamInfo.getSongTitle();
              }
              else {
                trackInfoTitle = item.title;
              }
              String crLf = cr;
              // A non-zero streamStatus reads as online. The lines then list current and unique
              // listeners, the peak, the maximum and the bitrate, one per line.
              shoutcast =
                  getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crLf +
                  getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + crLf +
                  getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + crLf +
                  getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + crLf +
                  getString(R.string.metadata_bitrate, streamInfo.bitrate);
            }
            else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast = shoutcast;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
            isNewBadHtml(item.uri);
          }
      });
    }
  }
  /**
   * Does nothing unless the service holds this playlist. It sets the title only when
   * trackTitleView is null, which is the case after onStop or playTrack dropped it, then shows the
   * position. While playing it restarts progressUpdater, removing any queued tick first so only
   * one tick is pending.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        }
        else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The pause button shows and play hides only while audio plays from this playlist; every other
   * case shows play.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean active = isPlaying && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (active) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (active) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Puts album, artist and year in parentheses after the title, separated by commas and skipping
   * empty parts, appends the uri for a remote item, and wraps the result in listening_to. Example:
   * title T, artist A, year Y and no album give "T (A, Y)".
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = "";
    if (item != null) {
      String text = item.title;
      if (text != null && text.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          text += " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          }
          else if (hasYear) {
            text += year;
          }
          text += ")";
        }
        title = text;

        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      }
      else {
        // Without a title the uri alone is used. With neither, an empty string is returned.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          title = item.uri;
        }
      }
    }
    return title.length() > 0 ? getString(R.string.listening_to, title) : "";
  }

  /**
   * statusText is updated even when the view is missing, so the text can be restored after
   * recreation.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Sets the local current index, then reads the item through the adapter, so nothing plays when
   * no adapter exists. The service gets this playlist and a PLAY intent for the row. If the
   * service is not bound, the same intent is used to bind, and the connection callback refreshes
   * the controls.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = adapter != null ? ((AudioListAdapter)adapter).getItem(position) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, Radio160509.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
        startService(intent);

        // Forces updatePlaybackUi to set the title again from the service.
        trackTitleView = null;
        if (!serviceBound) {
          bindRequested = true;
          bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          updatePlaybackUi();
        }
      }
    }
  }

  /**
   * Needs mounted external storage and a valid row. Live streams, and ringtones on devices without
   * a phone radio, are refused with a toast. Otherwise SetRingtoneService gets the item, the
   * playlist folder and the sound type.
   */
  private void setAsSound(int itemPos, int ringtoneType) {
    if (isExternalStorageMounted()) {
      Playlist currentPlaylist = playlist;
      if (currentPlaylist != null) {
        AudioItem item = currentPlaylist.isValidIndex(itemPos) ? currentPlaylist.getItem(itemPos) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            String typeName = getSoundTypeName(ringtoneType);
            Toast.makeText(Radio160509.this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
          }
          else if (!isCellPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio160509.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else {
            Intent intent = new Intent(Radio160509.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else {
          Toast.makeText(Radio160509.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(Radio160509.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String typeName = getSoundTypeName(ringtoneType);
      Toast.makeText(Radio160509.this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the ringtone, notification and alarm types map to a name; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the return from the write-settings screen is handled here. If the permission now holds
    // and a request is pending, it goes on into applySoundWithPermission; if not, the pending
    // request is dropped.
    if (requestCode == WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionItemId != -1) {
          applySoundWithPermission(permissionRequestCode, permissionItemId);
        }
      }
      else {
        permissionRequestCode = -1;
        permissionItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Gives the manager a playlist with the same folder, id and modes as the one onCreate builds,
   * but without addTracks, together with the four resource array ids and the file name, and asks
   * it to save after expanding. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160509_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio160509/radio_playlist_27";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio160509_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160509_track_files);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160509_track_titles);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160509_track_descriptions);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160509_track_types);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }

  /**
   * The reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expansion
   * instead.
   */
  private void loadPlaylist(long savedAge) {
    Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.action.LOAD", null, this, Radio160509_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", savedAge);
    startService(intent);
  }

  /**
   * The playlist travels through the manager's static holder, so it must be set before the SAVE
   * action starts.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.action.SAVE", null, this, Radio160509_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
    Radio160509_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the saved scroll row. With a service bound it handles a pending autoplay or start-at-0 request
   * as onServiceConnected does; startPlaybackPending is cleared only when one of those branches
   * ran.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160509));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
        // Precedence makes this isStopped() || (isPaused() && !matched).
        if (audioService.isStopped() || audioService.isPaused() && !matched) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (startPlaybackPending) {
        boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !matched) {
          playTrack(0);
        }
      }
      else {
        return;
      }
      startPlaybackPending = false;
    }
  }

  /**
   * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL; the local
   * playlist's mode may itself be null.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  // Hands the loaded playlist to the audio service, keeping the play position where possible
  private void syncServicePlaylist(Playlist loadedPlaylist) {
    // A service playlist that is neither equal to the local one nor the same list as the loaded
    // one is left in place, and the method returns. Otherwise, when the lists differ, the loaded
    // copy's index follows the item the service is actually playing, found by item and then by
    // uri. The service's playback state is copied before the loaded playlist is installed. A
    // service with no playlist simply receives it.
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service playlist's own index is trusted only when its item matches the service's
          // current item.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem last = audioService.getCurrentItem();
            if (last != null) {
              index = loadedPlaylist.indexOf(last);
              if (index == -1) {
                index = loadedPlaylist.indexOfUri(last.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index that is -1 or out of range leaves loadedPlaylist's current index unchanged.
          if (loadedPlaylist.isValidIndex(index))
            loadedPlaylist.setCurrentIndex(index);
        }
        loadedPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(loadedPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio160509_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  //region Broadcast Receivers
  public class AudioServiceReceiver extends BroadcastReceiver {

    /**
     * Ignores every broadcast unless the service holds this playlist.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
          intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
          // valueOf throws for a null or unknown state name.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            // Paused keeps the title and starts blinking. Stopped zeroes the seek bar and time,
            // stops blinking and blanks the title unless it already reads no_track. Preparing
            // shows the new now-playing text with pause visible. Playing restarts the progress
            // loop through updatePlaybackUi.
            case Paused:
              updatePlayPauseButtons(false);
              if (titleBlinker != null) {
                titleBlinker.start();
              }
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updatePlayPauseButtons(false);
              if (titleBlinker != null && timeCurrentView != null) {
                titleBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (titleBlinker != null && timeCurrentView != null) {
                titleBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
            case Playing:
              updatePlaybackUi();
              updatePlayPauseButtons(true);
              if (titleBlinker != null && timeCurrentView != null) {
                titleBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
              break;
            default:
              break;
          }
          // Every state change redraws the list, so the row indicators follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // The seek position from the extra defaults to 0 when absent.
            int progress = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
            seekBar.setProgress(progress);
            setTimeText(TimeFormatter.format(progress));
          }
          else {
            int progress = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(progress));
          }
        }
        else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String title = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track. While the service is stopped, a non-empty text is blanked
          // unless the status already reads no_track.
          if (title == null || title.length() == 0) {
            title = getString(R.string.no_track);
          }
          else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
          setTrackTitle(title);
        }
        else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
          // An error message replaces the title; a missing one changes nothing.
          String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    /**
     * Turns playlist manager replies into activity state: a loaded or expanded list replaces the
     * local one, a failed load starts an expansion, and an expansion error hides the progress.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // applyToService is decided before the local playlist is replaced, so it compares the
        // service's list with the old local one.
        boolean applyToService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio160509_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // The loaded list gets repeat OFF and the current shuffle mode. It is synced into the
          // service, shown, and saved back through the manager.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();
          if (applyToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null) {
            if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (titleBlinker != null) {
								titleBlinker.start();
							}
            }
          }
        }
      }
      else if ("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to expanding from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean applyToService = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist loadedPlaylist = Radio160509_PlaylistManager.getCurrentPlaylist();
        // Handled like a load, except that it is not saved here, because the expansion was asked
        // to save; the progress hides either way.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (applyToService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev531981.app560581.Radio160509.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws for a status name the enum does not know.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  //endregion

  private void showRefreshProgress() {
    // Expands the refresh item's action view when the item exists; otherwise the request is kept
    // in progressStartPending for onCreateOptionsMenu.
    boolean startPending;
    startPending = false;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
    else {
      startPending = true;
    }
    progressStartPending = startPending;
  }

  private void hideRefreshProgress() {
    // Collapses the action view if the item exists and always clears the pending flag.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressStartPending = false;
  }

  /**
   * The file name the playlist manager loads from, saves to and expands into.
   */
  private static final String PLAYLIST_FILE_NAME = "Radio160509_playlist.json";
  /**
   * Shared by every instance for the isParentReachable check.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
}
