/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, with
 * AudioCacheService handling downloads and cached-file state. In onCreate the playlist is either
 * built at once from resource arrays or, when it is expandable, loaded or expanded by
 * Radio160477_PlaylistManager. The manager hands the playlist back through its static getPlaylist
 * and announces it with local broadcasts that PlaylistManagerReceiver handles. onStart binds both
 * services and registers three local receivers, and onStop unbinds and unregisters them, so
 * service calls and broadcast-driven UI updates happen between those two callbacks.
 * AudioServiceReceiver turns playback broadcasts into title, time, seek bar and play/pause
 * updates, while a self-reposting task polls the position once a second during playback.
 */
package com.mivorio.dev531981.app560581;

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
import android.content.res.Resources;
import android.graphics.Color;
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
 * The same instance serves as the click listener for the playback buttons and as the item click
 * and context menu listener that refreshList passes to AudioListAdapter. Context menu choices
 * arrive in onContextItemSelected with the row position as the item id and the action as the group
 * id.
 */
public class Radio160477 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Lowercases the fixed type "Radio" and appends "_event", so the result is always "radio_event".
   */
  private static String sendAnalyticsEvent() {
    String activityType = "Radio";
    String event = activityType.toLowerCase();
    return event + "_event";
  }

  private static boolean defaultSetting = true;

  /**
   * Static, so one checker is shared by every instance of this screen. isParentReachable queries
   * it with the "material" key.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Registered in onStart for the five AudioService broadcast actions and unregistered in onStop.
   * Every action is dropped unless the bound service is playing this screen's playlist, so a
   * different playlist playing in the service never changes this screen's controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaybackActive()) {
        // The broadcast is not about this activity's playlist
        return;
      }

      if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
        // The STATE extra holds a PlaybackState constant name. valueOf throws for a name that is
        // not a constant and for a missing extra, so the service must always send a valid name
        // with this action.
        String extraState = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
        intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
        switch (state) {
          // While a track prepares, the pause button is shown, any pause blink stops, and the
          // progress resets to 0 and 0:00 until POSITION_CHANGED or the progress task supplies a
          // real position.
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            stopBlinking();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;

          // resetProgress looks the seek bar up if needed, zeroes it, and sets the time to 0:00
          // before the buttons switch back to play.
          case Stopped:
            resetProgress();

            updatePlayPauseButtons(false);

            stopBlinking();

            // The title is blanked on stop unless it already shows the no-track string, so that
            // placeholder is kept while stopped instead of being replaced by an empty title.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;

          // updatePlayerUi also restarts the one-second progress loop, which ends by itself on
          // pause or stop because it reposts only while the service reports playing.
          case Playing:
            updatePlayerUi();

            updatePlayPauseButtons(true);

            stopBlinking();
            break;

          // On pause, play is shown again and BlinkTimer starts flashing the time text. Preparing,
          // Stopped and Playing each call stopBlinking, which ends the flashing.
          case Paused:
            updatePlayPauseButtons(false);

            startBlinking();
            break;

          default:
            break;
        }

        // Rows are rebound after every state change so that each row is drawn against the
        // service's new state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

      else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek bar is optional. When it is present, both the bar and the time text follow the
        // SEEK_POSITION extra, which defaults to 0. Without it, only the time text changes.
        if (seekBar != null) {
          int seekPos = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setTimeText(TimeFormatter.format(seekPos));
        }
        else {
          int seekPos = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPos));
        }
      }

      else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
        // A missing or empty text becomes the no-track string. Otherwise, while the service is
        // stopped and the title shows something other than no-track, the title is blanked instead.
        // Example: stopped with title "Listening to X" and a new text "Y" gives an empty title.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlayingText = "";
        }

        setTitleText(nowPlayingText);
      }

      else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      }

      else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
        // The error text replaces the title. A broadcast without ERROR_MESSAGE leaves the title
        // unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTitleText(errorMessage);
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
      if (!"com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles replies from Radio160477_PlaylistManager. The playlist never travels in the intent:
   * the manager stores it in a static slot that getPlaylist reads and setPlaylist writes.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean newService = true;
        // The flag is computed before the swap, against the old playlist. It stays true only when
        // a service exists and either holds no playlist or holds the same playlist. A null service
        // makes it false, which keeps the setPlaylist call further down from running without a
        // service.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          newService = false;
        }

        // A loaded playlist always starts with repeat off. It keeps the shuffle order that
        // getPlayOrder reads from the playlist about to be replaced, or from the service, or
        // SEQUENTIAL when neither exists.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode order = getPlayOrder();

        // Null when the manager did not keep a playlist; in that case nothing on screen changes.
        Playlist list = Radio160477_PlaylistManager.getPlaylist();
        if (list != null) {
          playlist = list; // swap current playlist
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          // syncServicePlaylist runs with the field already swapped. It moves the new list's
          // current index to the service's track, copies the playback state, and installs the list
          // in the service unless the service is playing a different playlist.
          syncServicePlaylist(playlist);

          refreshList();

          // Writes the freshly loaded list back through the manager. savePlaylistToFile also puts
          // this playlist into the manager's static slot before starting the SAVE intent.
          savePlaylistToFile();
          if (newService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlayerUi();

          // Restores the pause blink, because updatePlayerUi only sets the title, time, progress
          // loop and buttons.
          if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }

      else if ("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so the placeholders are expanded from resource
        // arrays. That result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
        expandPlaylist();
      }

      else if ("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same handover as PLAYLIST_LOADED, except that nothing is saved here, because
        // expandPlaylist asked the manager to save after expanding. The player UI is also not
        // refreshed.
        boolean newService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          newService = false;
        }

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode order = getPlayOrder();

        Playlist list = Radio160477_PlaylistManager.getPlaylist();
        if (list != null) {
          playlist = list; // swap current playlist
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = order;
          syncServicePlaylist(playlist);

          refreshList();

          if (newService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Collapses the refresh action even when the manager returned no playlist, so the
        // indicator never stays expanded after an expansion finishes.
        hideRefreshAction();
      }

      else if ("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do
      }

      else if ("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS must name a PlaylistStatus constant, or valueOf throws. Only ERROR_EXPANDING has
        // an effect, which is to end the refresh indicator that expandPlaylist started.
        String statusString = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  // Constants
  private static final int PERMISSION_REQUEST_WRITE_FOR_RINGTONE = 1;
  /**
   * Request codes for the storage permission flow. requestStoragePermission and
   * onRequestPermissionsResult map 1, 2 and 3 to the ringtone, notification and alarm ringtone
   * types.
   */
  private static final int PERMISSION_REQUEST_WRITE_FOR_NOTIFICATIONS = 2;
  private static final int PERMISSION_REQUEST_WRITE_FOR_ALARMS = 3;

  /**
   * Ids for the activity's managed dialogs. onCreateDialog builds each one once, and
   * onPrepareDialog fills it every time showDialog is called.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Request code of the system write-settings screen. onActivityResult uses it to resume the
   * pending ringtone-type action.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Context menu group ids. onContextItemSelected switches on the group, while the item id carries
   * the row position.
   */
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_THEN_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_IF_DOWNLOADED = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_STOP_AND_RESET = 18;
  private static final int MENU_GROUP_DELETE_CACHED = 19;

  // State
  private int toolbarColor;

  /**
   * The last text passed to setTitleText. It is saved and restored across recreation, and the
   * receivers compare it with the no-track string to decide whether to blank the title.
   */
  private String statusText;

  /**
   * Set by the connection callback and set to null in onDestroy. onStop releases the binding
   * without clearing this field.
   */
  private AudioService audioService;

  private AudioServiceReceiver audioServiceReceiver;

  /**
   * The binding flag is set when bindService is called and cleared only in onStop, so onStart
   * never binds twice while a connection is pending or open.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceBinding;

  private AudioCacheService audioCacheService;

  private SetRingtoneReceiver ringtoneReceiver;

  private PlaylistManagerReceiver playlistManagerReceiver;

  private LocalBroadcastManager localBroadcastManager;

  private PlaylistCacheSyncTask syncTask;

  private View trackInfoView;
  /**
   * Contents of the track info dialog. They are filled just before showDialog, read by
   * onPrepareDialog, and saved in onSaveInstanceState so a recreated activity can rebuild the open
   * dialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // Track selected for the Get Track Info dialog
  AudioItem pendingTrackItem;
  /**
   * The running info lookup. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and set back to null when a result arrives.
   */
  TrackInfoTask trackInfoTask;

  /**
   * URI of the last stream whose info lookup failed with an HTTP or bad-HTML error. The error
   * callback writes it, and isNewHtml reads it to skip another lookup for that URI. It is also
   * kept across recreation.
   */
  volatile String lastBadHtml;

  // Indicates if the playlist contains placeholders to be expanded by the playlist manager
  private boolean playlistExpandable;

  /**
   * True only on a fresh start that did not come from a notification. onServiceConnected or
   * refreshList, whichever first finds both a playlist and a service, plays track 0 and clears it.
   */
  private boolean autoPlayOnStart;

  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Null until onCreateOptionsMenu finds the refresh item. It stays null when the refresh action
   * is not needed, and in that case showRefreshAction only records the request.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
   * expand the item later. It is saved across recreation.
   */
  private boolean refreshPending;

  /**
   * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
   */
  private boolean needRefreshAction;

  boolean showingTrackInfo;

  private Playlist playlist;

  private CacheStatus cacheItemRef;

  // Controls
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Holds -1 until onCreate loads AppDefaults' default index. It is passed to
   * AppDefaults.getAppName to build the fallback share text.
   */
  int audioListSelection = -1;

  // Permission request state
  private int pendingPermissionRequest = -1;
  /**
   * Both hold -1 when nothing is pending. Otherwise they hold the request code and the row
   * position that the write-settings and storage permission steps carry until the action can run.
   */
  private int pendingPermissionType = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Created on first use and then reused, so a new message replaces the text of the same toast.
   */
  private Toast toast = null;

  /**
   * Tints for the player controls, replaced by applyThemeColors once a toolbar colour or theme is
   * known.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  /**
   * Bound is set on connect, and binding is set when bindService is called. onStop unbinds if
   * either is set and clears both together.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;

  /**
   * Gate the optional context menu entries and the share action. onContextItemSelected checks the
   * same flag again before acting, so an entry hidden from the menu cannot trigger its action.
   */
  boolean showRingtoneItem = false;
  boolean showNotificationItem = false;
  boolean showAlarmItem = false;
  boolean showShareItem = false;
  boolean showShareAction = false;

  /**
   * Flipped on every blink tick, so the time text alternates between visible and invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so posted runnables run there.
   * Lookup results use it to close and open dialogs.
   */
  private final Handler handler = new Handler();

  // Screen rotation state
  private int lastRotation = -1;

  /**
   * Track index from the AutoPlayTrack extra on a fresh start, or -1. When it is set, it takes
   * priority over autoPlayOnStart and is played once, after both the playlist and the service
   * exist.
   */
  private int autoPlayTrack = -1;

  /**
   * On connect the activity either adopts the service's copy of the same playlist or gives the
   * service its own list, and then runs any pending auto-play. A service that is playing a
   * different non-empty playlist keeps playing it.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder sb = (ServiceBinder)binder;
      audioService = (AudioService)sb.serviceRef.get();
      audioServiceBound = true;

      updatePlayerUi();
      if (audioService != null && isPlaybackActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        // Sync playlist with service
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with a non-empty playlist keeps it. If it is the same playlist, this screen
        // switches to the service's instance, so both share the current index and state, and the
        // adapter shows that instance.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;

            audioService.playerType = 3;
            audioService.setAutoStart(false);

            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // An empty or missing service playlist is replaced by this screen's list with auto-start
          // off, so the service receives the list without starting playback from this path.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        // Auto-play starts only when the service is stopped, or paused on another playlist, so
        // reopening the screen never restarts a track already paused from this list. Example:
        // service paused on this playlist with autoPlayTrack 3 plays nothing, but both pending
        // values are still cleared.
        boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
          return;
        }
        if (autoPlayOnStart) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      audioServiceBound = false;
    }

  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      ServiceBinder sb = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)sb.serviceRef.get();
      cacheServiceBound = true;

      // Runs on every connection: the shared audio_cache.dat is selected first, and then this
      // screen's own Radio160477_cache.dat is passed to mergeAndDeleteFile.
      audioCacheService.selectCacheFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Radio160477_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      cacheItemRef = null;
    }

  };

  /**
   * BlinkTimer runs this repeatedly while started. Each tick applies the current visibility and
   * then flips it, and it does nothing until the time view has been looked up.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position and reposts itself after one second only while the service reports
   * playing, so a pause or stop ends the loop at its next tick. A position of -1 is shown as 0:00.
   */
  private Runnable progressTask = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // With a seek bar, the bar gets the raw position, -1 included, and the repost goes
          // through the seek bar.
          final int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
        else {
          // Without a seek bar, the loop reposts on currentTimeView, the same view that
          // updatePlayerUi posts on and onStop clears.
          final int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setTimeText(TimeFormatter.format(seekPosition));
          }
          else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * White means that no specific colour was supplied. In that case the primary colour comes from
   * the toolbar_theme attribute's theme if there is one, and otherwise keeps its previous value.
   * Any other colour is used as given. The secondary colour is derived from that theme and the
   * chosen primary colour.
   */
  private void applyThemeColors(int defaultPrimaryColor) {

    if (defaultPrimaryColor == Color.WHITE) {
      int paletteTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (paletteTheme != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, paletteTheme));
      }
    }
    else {
      primaryColor = defaultPrimaryColor;
    }

    secondaryColor = primaryColor;
    int paletteTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (paletteTheme != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, paletteTheme), primaryColor);
    }

    // SRC_IN paints the tint only where the icon is opaque, so the icon keeps its shape and takes
    // the tint colour.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(primaryColor);
    }

    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(primaryColor);
    }

    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

  }

  @Override
  protected void onToolbarSwatchReady(int defaultPrimaryColor, int defaultTitleColor) {

    // The controls bar takes the toolbar colour only when a non-white swatch arrives. The title
    // colour, not the primary colour, is then passed on as the tint for the controls.
    if (defaultPrimaryColor != Color.WHITE) {
      toolbarColor = defaultPrimaryColor;
      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColors(defaultTitleColor);

  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Builds the display and share text for one item. Example: title "Song", artist "A", no album,
   * year "1999" gives "Song (A, 1999)", followed by a space and the URI when the item has a web
   * URI. With no title the URI alone is used. The result is wrapped in the listening_to format
   * string; with neither title nor URI it is an empty string.
   */
  private String nowPlayingText(AudioItem item) {
    String nowPlayingText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        // Title with artist, album and year in brackets
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }

          title += ")";
        }

        nowPlayingText = title;
        if (item.isRemote()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.uri;
        }
      }
      else {
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          nowPlayingText = item.uri;
        }
      }
    }

    nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

    return nowPlayingText;
  }

  /**
   * Saves the request code and row position, then asks the user before opening the system
   * write-settings screen for this package. The answer returns through onActivityResult with
   * REQUEST_WRITE_SETTINGS. A "no" answer or a cancel clears the pending pair, so nothing runs
   * later.
   */
  private void requestWriteSettings(int requestId, int menuItemId) {
    pendingPermissionRequest = requestId;
    pendingPermissionType = menuItemId;

    String rationale = getString(R.string.write_settings_permission_request);

    showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
            break;
          default:
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    });
  }

  /**
   * Second step of the ringtone-type actions. If storage write permission is already granted, it
   * runs setAsRingtone at once and clears the pending pair. Otherwise it requests the permission,
   * first showing the rationale dialog when the platform asks for one, and
   * onRequestPermissionsResult completes the action.
   */
  private void requestStoragePermission(int requestId, int menuItemId) {
    pendingPermissionRequest = requestId;
    pendingPermissionType = menuItemId;

    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        String rationale = getString(R.string.file_save_permission_request);

        showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read back from the field, which still holds the requestId
                // stored above unless the dialog was dismissed.
                ActivityCompat.requestPermissions(Radio160477.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
                break;
              default:
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        });
      } else {

        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestId);
      }
    } else {
      // Already granted, so the request code maps straight to a ringtone type. A code other than
      // the three known ones does nothing.
      switch (requestId) {
        case PERMISSION_REQUEST_WRITE_FOR_RINGTONE:
          setAsRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATIONS:
          setAsRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_WRITE_FOR_ALARMS:
          setAsRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    switch (requestCode) {
      case PERMISSION_REQUEST_WRITE_FOR_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // pendingPermissionType holds the row position saved when the request began, so the
          // action applies to the track chosen from the context menu.
          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);

        }
        break;
      }
      case PERMISSION_REQUEST_WRITE_FOR_NOTIFICATIONS: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);

        }
        break;
      }
      case PERMISSION_REQUEST_WRITE_FOR_ALARMS: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          setAsRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);

        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // Whether or not permission was granted, clear the pending permission state
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {

    // When the write-settings screen returns, the storage step runs only if writing settings is
    // now allowed and a request is still pending. If writing is not allowed, the pending pair is
    // dropped.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
          requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
        }
      }
      else {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * position indexes the current playlist, and type is a RingtoneManager type. The checks run in
   * order: storage mounted, playlist present, item found, not a live stream, and a phone radio for
   * ringtones. Each failure shows a toast. On success, SetRingtoneService receives the item, the
   * playlist folder and the type.
   */
  private void setAsRingtone(int position, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
    else if (playlist != null) {
      AudioItem selectedItem = null;
      if (playlist.isValidIndex(position)) {
        selectedItem = playlist.getItem(position);
      }

      if (selectedItem != null) {

        if (selectedItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          return;
        }

        // A device without a phone radio can still set notification and alarm sounds. Only the
        // ringtone type is refused.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);

      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

  }

  /**
   * statusText is updated even when the title view cannot be found, so the text is still saved and
   * restored with the instance state.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Returns false for null or for the URI stored in lastBadHtml, so a stream whose lookup already
   * failed is not queried again.
   */
  private boolean isNewHtml(String html) {

    boolean isNewHtml = true;

    if (html == null || html.equals(lastBadHtml)) {
      isNewHtml = false;
    }

    return isNewHtml;
  }

  /**
   * Needs a bound cache service and a non-empty path. It then checks the resolved file on disk,
   * and the sync task calls it from its background pass.
   */
  private boolean cachedFileExists(String path) {
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }

  /**
   * Clears the task state at once, then posts the dialog work to the main-thread handler, where
   * the progress dialog is removed and the info dialog is shown.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo result) {

    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {

          removeDialog(DIALOG_GETTING_TRACK_INFO);

          String shoutcastText;
          // The result is compared by identity with StreamInfo.empty(). A real result appends the
          // song title after a blank line when it has one, and fills the stream section with
          // status, listener counts, peak, maximum and bitrate lines.
          if (result != null && result != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");

            // title
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;

            // shoutcast text
            shoutcastText = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText += newline;
            shoutcastText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            shoutcastText += newline;
            shoutcastText += getString(R.string.metadata_peak_listeners, result.peakListeners);
            shoutcastText += newline;
            shoutcastText += getString(R.string.metadata_max_listeners, result.maxListeners);
            shoutcastText += newline;
            shoutcastText += getString(R.string.metadata_bitrate, result.bitrate);
          }
          else {
            // With no stream data, only the item's title and description appear, and the stream
            // section is hidden because its text is empty.
            trackInfoTitle = item.title;
            shoutcastText = "";
          }

          trackInfoShoutcast = shoutcastText;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isNewHtml(item.uri);

        }
      });
    }

  }

  /**
   * Yes and no share one click listener, which tells them apart by the which argument. Dismissing
   * the dialog without a button goes to the cancel listener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {

    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, handler).setNegativeButton(android.R.string.no, handler).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause instead of play only when isPlaying is true and the service holds this screen's
   * playlist. Any other combination shows play. Missing buttons are looked up on demand.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {

    boolean canShowPauseButton = isPlaying && isPlaybackActive();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (canShowPauseButton) {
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
      if (canShowPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Installs list in the service, keeping the service's position when both are the same playlist.
   * Nothing happens without a service or a list. If the service list differs from this screen's
   * current playlist and is a different playlist altogether, the method returns without touching
   * the service.
   */
  private void syncServicePlaylist(Playlist list) {
    if (audioService != null && list != null) {
      Playlist currentList = audioService.getPlaylist();
      if (currentList != null) {
        Playlist.prepare();

        if (!currentList.isEqualTo(playlist)) {
          if (!currentList.isSamePlaylist(list)) {
            // Different playlist is currently playing
            return;
          }
          // Sync the new list with the current player state
          int trackIndex = currentList.getCurrentIndex();
          // The service list's own index is trusted only when its item matches the service's
          // current item. Otherwise the position is searched in the new list, first by item and
          // then by URI. Example: service on item X, which sits at row 4 of the new list, gives
          // index 4. With no match, the index stays -1.
          if (trackIndex == -1 || !AudioItem.areSame(currentList.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem currentTrackInfo = audioService.getCurrentItem();
            if (currentTrackInfo != null) {
              trackIndex = list.indexOf(currentTrackInfo);
              if (trackIndex == -1) {
                trackIndex = list.indexOfUri(currentTrackInfo.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          // An index of -1, or one outside the new list, leaves the list's current index as the
          // manager built it.
          if (list.isValidIndex(trackIndex)) {
            list.setCurrentIndex(trackIndex);
          }
        }
        // The service's playback state is copied into the list whenever the service had a list and
        // the early return was not taken.
        list.playerState = audioService.getPlaybackState();
      }

      // Also reached when the service had no playlist, so that service simply takes the new list.
      audioService.setPlaylist(list);
      audioService.playerType = 3;
    }
  }

  /**
   * Applies the order to both the activity's playlist and the service's playlist, which are the
   * same object after onServiceConnected adopts the service copy. The order is then stored as
   * PLAYLIST_MODE, and the message is shown as a toast when it is not empty.
   */
  private void setShuffleMode(Playlist.ShuffleMode playOrder, String message) {
    if (playlist != null) {
      playlist.shuffleMode = playOrder;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playOrder;
    }

    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playOrder.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service sets the mode through its own method, while the local playlist field is assigned
   * directly. The mode is stored as REPEAT_MODE; commit writes synchronously before returning.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    SharedPreferences prefs = getSettingsPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showToast(String message) {

    if (message != null && message.length() > 0) {
      // Reusing one toast means a quick series of shuffle or repeat taps updates the visible
      // message instead of stacking new toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Moves the playlist's current index first, then takes the item from the adapter at that index.
   * If there is no such item or no service, nothing else happens. The PLAY intent starts the
   * service with TRACK_INDEX. If the service is not bound yet, it also binds with the same intent,
   * and the UI updates after onServiceConnected.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(index);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
      startService(playIntent);

      // Clearing the title view makes updatePlayerUi, which writes the title only while this
      // reference is null, show the new track's title.
      trackTitleView = null;
      if (!audioServiceBound) {
        audioServiceBinding = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlayerUi();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name. Any other type throws
   * IllegalArgumentException, so callers must pass one of the three types that setAsRingtone
   * receives.
   */
  private String getRingtoneTypeName(int type) {
    int resId;
    switch (type) {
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
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(resId);
  }

  /**
   * Puts a playlist for this screen's folder and id, built without tracks, into the manager's
   * static slot. It then sends EXPAND with the four track resource arrays and the JSON file name.
   * The manager saves after expanding and replies with PLAYLIST_EXPANDED or ERROR, and the refresh
   * action view stays expanded until then.
   */
  private void expandPlaylist() {
    Intent playlistManagerIntent = new Intent("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160477_PlaylistManager.class);

    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio160477/radio_playlist_0";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();

    Radio160477_PlaylistManager.setPlaylist(builder.build());

    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160477_track_files);
    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160477_track_titles);
    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160477_track_descriptions);
    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160477_track_types);
    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160477_playlist.json");
    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistManagerIntent);

    showRefreshAction();
  }

  /**
   * Creates the adapter on first use, passing this activity as context and as both listeners, or
   * gives the existing adapter the new playlist. It then scrolls to the saved row. With a service
   * present, it also runs any pending auto-play, where an explicit autoPlayTrack wins over track
   * 0.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160477));
    } else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // No auto-play is pending, so this returns early. Skipping the reset below changes
        // nothing, because autoPlayOnStart is already false.
        if (!autoPlayOnStart) {
          return;
        }
        boolean playlistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistsAreSame)) {
          playTrack(0);
        }
      }
      autoPlayOnStart = false;
    }
  }

  /**
   * A named preferences file, separate from the per-activity getPreferences file that holds the
   * scroll position and player state.
   */
  private SharedPreferences getSettingsPrefs() {
    return this.getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The current playlist's order comes first, then the service's order, and SEQUENTIAL when
   * neither exists. A playlist whose shuffleMode is null makes this return null.
   */
  private Playlist.ShuffleMode getPlayOrder() {
    Playlist.ShuffleMode order = null;
    if (order == null) {
      if (playlist != null) {
        order = playlist.shuffleMode;
      }
      else if (audioService != null) {
        order = audioService.getShuffleMode();
      }
      else {
        order = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return order;
  }

  /**
   * Reads listIndex from this activity's own preferences, defaulting to 0, and scrolls there.
   * saveScrollPosition writes the value.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int scrollPosition = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollPosition);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
   * player state name and current index. onPause and a manual refresh call it, so refreshList can
   * scroll back to the same row.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItemPosition == RecyclerView.NO_POSITION) {
        firstVisibleItemPosition = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisibleItemPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Also forces the time text visible, so it is not left hidden in the middle of a blink. Nothing
   * happens before the time view has been found.
   */
  private void stopBlinking() {
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True only when the service is bound and holds the same playlist as this screen. Receivers,
   * buttons and updatePlayerUi are all gated on it.
   */
  private boolean isPlaybackActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Below API level M, writing system settings needs no runtime grant, so this returns true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false, and
    // that hides and refuses the ringtone action.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh item's action view when the menu already exists. Otherwise it sets
   * refreshPending, so onCreateOptionsMenu expands the item once the menu is built.
   */
  private void showRefreshAction() {
    boolean postIt;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      postIt = false;
    }
    else {
      postIt = true;
    }
    refreshPending = postIt;
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshPending = false;
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Does nothing unless the service is playing this screen's playlist. With a current track, it
   * sets the title only when the title view reference was cleared, shows the position, and
   * restarts the one-second progress loop while playing. The buttons then follow the service's
   * playing flag.
   */
  private void updatePlayerUi() {
    if (audioService != null && isPlaybackActive()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTitleText(audioService.getNowPlayingText());
        }
        final int seekPosition = audioService.getPosition();
        setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing pending callbacks before posting keeps exactly one progress loop on this
          // view, even when updatePlayerUi runs several times in a row.
          currentTimeView.removeCallbacks(progressTask);
          currentTimeView.postDelayed(progressTask, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The manager reads the playlist from its static slot, so setPlaylist must run before the SAVE
   * intent is started.
   */
  private void savePlaylistToFile() {
    Intent playlistManagerIntent = new Intent("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.action.SAVE", null, this, Radio160477_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160477_playlist.json");

    Radio160477_PlaylistManager.setPlaylist(playlist);
    startService(playlistManagerIntent);
  }

  /**
   * maxAgeMillis goes to the manager as MAX_AGE_MILLISECS. The reply arrives as PLAYLIST_LOADED,
   * or as PLAYLIST_NOT_LOADED, which leads to an expansion.
   */
  private void loadPlaylist(long maxAgeMillis) {

    Intent playlistManagerIntent = new Intent("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.action.LOAD", null, this, Radio160477_PlaylistManager.class);
    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160477_playlist.json");
    playlistManagerIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(playlistManagerIntent);
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indexes are ignored. Any other index plays that row through playTrack.
    if (index < 0) {
      return;
    }
    playTrack(index);

    sendAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Every menu item gets the row position as its item id, which onContextItemSelected reads back
   * as the track index. Track info is added whenever the row has an item, and the other entries
   * depend on the show flags.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also requires a phone radio, the same check that setAsRingtone repeats
      // before acting.
      if (showRingtoneItem && hasTelephony()) {
        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationItem) {
        menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmItem) {
        menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareItem) {
        menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio160477_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play always gives the service this screen's playlist and starts at its current index, or at 0
   * without a playlist. Pause and stop go straight to the service. Previous and next use the
   * service only while it holds this playlist; otherwise they move the local current index and
   * redraw the rows.
   */
  @Override
  public void onClick(View v) {

    if (v == null) {
      return;
    }
    int controlId = v.getId();
    if (controlId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
        startService(playIntent);

        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (controlId == R.id.pause) {
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (controlId == R.id.stop) {
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (controlId == R.id.prev) {
      if (isPlaybackActive()) {
        Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(prevIntent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(Radio160477.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (controlId == R.id.next) {
      if (isPlaybackActive()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(Radio160477.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (controlId == R.id.indicator_shuffle) {
      // Toggles between the two orders. Any value other than SEQUENTIAL, including null, switches
      // to SEQUENTIAL.
      Playlist.ShuffleMode playOrder = getPlayOrder();
      if (playOrder == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (controlId == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or mode counts
      // as OFF, so the first tap then selects ONE_TRACK.
      Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent intent;

    // Item ids are row positions set in onCreateItemContextMenu. An id of -1 is not a row, so the
    // item goes to the superclass.
    final int trackIndex = item.getItemId();

    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case MENU_GROUP_TRACK_INFO: {
        if (playlist == null) {
          break;
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem != null) {
          // The item is kept in pendingTrackItem. When the progress dialog is prepared,
          // onPrepareDialog starts the lookup for it.
          pendingTrackItem = selectedItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        break;
      }
      case MENU_GROUP_RINGTONE: {
        if (!showRingtoneItem) {
          break;
        }

        // Ringtone-type actions need write-settings access first, through requestWriteSettings and
        // onActivityResult, and storage permission second. Each step carries the request code and
        // the row position.
        if (canWriteSettings()) {
          requestStoragePermission(PERMISSION_REQUEST_WRITE_FOR_RINGTONE, trackIndex);
          break;
        }
        requestWriteSettings(PERMISSION_REQUEST_WRITE_FOR_RINGTONE, trackIndex);
        break;
      }
      case MENU_GROUP_NOTIFICATION: {
        if (!showNotificationItem) {
          break;
        }

        if (canWriteSettings()) {
          requestStoragePermission(PERMISSION_REQUEST_WRITE_FOR_NOTIFICATIONS, trackIndex);
          break;
        }
        requestWriteSettings(PERMISSION_REQUEST_WRITE_FOR_NOTIFICATIONS, trackIndex);
        break;
      }
      case MENU_GROUP_ALARM: {
        if (!showAlarmItem) {
          break;
        }

        if (canWriteSettings()) {
          requestStoragePermission(PERMISSION_REQUEST_WRITE_FOR_ALARMS, trackIndex);
          break;
        }
        requestWriteSettings(PERMISSION_REQUEST_WRITE_FOR_ALARMS, trackIndex);
        break;
      }
      case MENU_GROUP_SHARE: {
        if (!showShareItem) {
          break;
        }

        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          break;
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          break;
        }

        // Track/artist/album if available, and the uri where it applies
        String shareText = nowPlayingText(selectedItem);
        // An item with neither title nor URI yields empty text, so the share falls back to
        // listening_to with the app name.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, audioListSelection));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        break;
      }
      case MENU_GROUP_DOWNLOAD_THEN_PLAY: {
        if (playlist == null) {
          break;
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
          break;
        }

        // RequestCodes.next supplies distinct request codes for the two PendingIntents, so the
        // load intent and the play intent do not replace each other.
        int requestCode = RequestCodes.next();

        Playlist selectedList = playlist;

        String title = selectedItem.title;
        // The PLAY intent carries everything the service needs without this activity: track index,
        // player type, playlist id, manager prefix, title when present, and a pending intent that
        // loads the saved playlist JSON.
        Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
        if (selectedList != null) {
          playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", selectedList.id);
        }
        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160477_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
          playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
        }
        // Intent to load the playlist before playback starts
        Intent loadPlaylistIntent = Radio160477_PlaylistManager.createLoadIntent(this, "Radio160477_playlist.json");
        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
        PendingIntent handlerIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
        if (handlerIntent == null) {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          break;
        }

        // With the cache service bound, the download is requested directly. Otherwise an explicit
        // DOWNLOAD intent carries the URI, AUTOPLAY true and the play PendingIntent.
        if (audioCacheService != null) {
          audioCacheService.download(selectedItem.uri, false, true, handlerIntent);
        }
        else {
          Intent cacheIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedItem.uri);
          cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
          cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", handlerIntent);

          startService(cacheIntent);
        }

        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
      case MENU_GROUP_DOWNLOAD: {
        if (playlist == null) {
          break;
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream()) {
          break;
        }

        // Plain download without autoplay. It uses an explicit intent when the cache service is
        // not bound, and a direct call when it is.
        if (audioCacheService == null) {
          intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedItem.uri);
          intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
          startService(intent);
        }
        else {
          audioCacheService.downloadFile(selectedItem.uri);
        }
        break;
      }
      case MENU_GROUP_CANCEL_DOWNLOAD: {
        // Cancelling needs the bound cache service. Without it, the selection does nothing.
        if (playlist == null || audioCacheService == null) {
          break;
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem == null) {
          break;
        }

        audioCacheService.cancelDownload(selectedItem.uri);
        break;
      }
      // Both play groups just call playTrack with the row position.
      case MENU_GROUP_PLAY:
      case MENU_GROUP_PLAY_IF_DOWNLOADED: {
        playTrack(trackIndex);

        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;
      }
      case MENU_GROUP_PAUSE: {
        if (audioService == null || playlist == null) {
          break;
        }

        // Pause and stop act only on the row that is current in the playlist the service is
        // playing. Any other row is ignored.
        if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
          break;
        }

        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
        break;
      }
      case MENU_GROUP_STOP: {
        if (audioService == null || playlist == null) {
          break;
        }

        if (!(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
          break;
        }

        audioService.playerType = 3;
        audioService.setAutoStart(false);

        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
        break;
      }
      case MENU_GROUP_STOP_AND_RESET: {
        if (audioService == null || playlist == null) {
          break;
        }

        boolean refresh = false;
        // For the row that is playing, playback stops before its saved progress is reset to 0. For
        // any other row, only the progress is reset, which needs the cache service. Rows are
        // redrawn only when something changed.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          audioService.stopPlayback();
          if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
          }
          refresh = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
          refresh = true;
        }

        if (refresh) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case MENU_GROUP_DELETE_CACHED: {
        if (playlist == null) {
          break;
        }

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem == null) {
          break;
        }

        // Deletes the cached copy, by explicit DELETE intent when the cache service is not bound
        // and by a direct call when it is.
        if (audioCacheService == null) {
          intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedItem.uri);
          startService(intent);
        }
        else {
          audioCacheService.deleteCachedFile(selectedItem.uri);
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    return true;
  }

  /**
   * Builds the controls and the list, restores dialog, title and refresh state from a saved
   * bundle, and reads auto-play extras on a fresh launch. If the manager holds no playlist, an
   * expandable playlist is requested asynchronously; a plain one is built from resource arrays and
   * shown at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio160477_activity_title);

    ViewStub stubControls = (ViewStub)findViewById(R.id.music_controls);
    if (stubControls != null) {
      stubControls.setLayoutResource(R.layout.radio_controls);
      // With an inflated id of -1, which is View.NO_ID, the inflated root keeps the id set in its
      // own layout.
      stubControls.setInflatedId(-1);
      View controlsView = stubControls.inflate();
      if (controlsView == null) {
        stubControls.setVisibility(View.GONE);
      }
    }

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

    // The recycler is not null-checked, so the audio_main layout must contain it.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (audioListSelection == -1) {
      audioListSelection = AppDefaults.getDefaultIndex(this);
    }

    // True if the track info dialog is showing or being prepared
    boolean trackInfoPending;
    // A pendingTrackItem that survived recreation means a lookup was still running, which also
    // counts as pending track info below.
    if (savedInstanceState != null) {
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = trackInfoPending;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        trackInfoPending = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }

      refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      trackInfoPending = false;
    }

    Intent appIntent = getIntent();

    boolean fromNotification;
    // Intent extras are read only on a fresh start, so a recreation does not replay AutoPlayTrack
    // or the notification flag.
    if (appIntent != null && savedInstanceState == null) {
      autoPlayTrack = appIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = appIntent.getBooleanExtra("fromNotification", false);
    }
    else {
      fromNotification = false;
    }

    this.autoPlayOnStart = savedInstanceState == null && !fromNotification;

    if (!Radio160477_PlaylistManager.hasPlaylist(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio160477_track_types, R.array.Radio160477_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;

        // One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, is the maximum age of the
        // saved playlist. 0 is passed instead while the track info dialog is showing or pending.
        long maxAge = !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L;
        loadPlaylist(maxAge);
      }
      else {
        // A non-expandable playlist is built at once from the four track arrays with repeat off
        // and the current play order, and its id is this class's name.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160477/radio_playlist_0";
        final Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio160477_track_files, R.array.Radio160477_track_titles, R.array.Radio160477_track_descriptions, R.array.Radio160477_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlayOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.id = getClass().getName();

        playlist = trackBuilder.build();

        refreshList();
      }
    }
    else {
      // The manager already holds a playlist. Only a fresh start recomputes the expandable and
      // refresh flags, and the refresh action shows while the manager is still expanding.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio160477_track_types, R.array.Radio160477_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio160477_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }

    // While this screen is in front, the hardware volume keys adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, linearLayout);

    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // Starts from white, so applyThemeColors takes the primary colour from the toolbar theme until
    // onToolbarSwatchReady supplies a real one.
    applyThemeColors(Color.WHITE);
  }

  /**
   * Managed dialogs are created once per id and cached, and onPrepareDialog fills their contents
   * on every showDialog. removeDialog drops the cached instance.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_TRACK_INFO:
        final LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        // OK and cancel both clear showingTrackInfo, so the dialog is not rebuilt after a later
        // recreation.
        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the running lookup and drops the pending
            // item. With no task running, this listener leaves everything as it is.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;

              pendingTrackItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   * Removes the share and refresh items when they are not wanted. It keeps a reference to the
   * refresh item when it is needed, and replays a refresh request that came in before the menu
   * existed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, linearLayout);
  }

  @Override
  public void onDestroy() {
    // Cancels any running lookup and drops the service reference; the service binding itself was
    // released in onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;

    switch (menuItem.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(Radio160477.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // A manual refresh saves the scroll position first, because expanding replaces the list and
      // refreshList scrolls back to the saved row.
      case R.id.refresh:
      {
        // Save scroll position, so we can restore it
        saveScrollPosition();

        expandPlaylist();

        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.share:
      {
        // Track/artist/album if available, and the uri where it applies
        String nowPlayingText = "";
        // With a current track, the service's now-playing text is wrapped in listening_to unless
        // it is empty or the no-track string, and a remote item's URI is appended. Without one,
        // the playlist's current item is formatted by nowPlayingText.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, title);
          }

          AudioItem nowPlayingItem = audioService.getCurrentItem();
          if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += nowPlayingItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          nowPlayingText = nowPlayingText(playlist.getCurrentItem());
        }

        String shareText = nowPlayingText;
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, audioListSelection));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }

      // The shuffle items change the mode but leave handled false, so the superclass also receives
      // them.
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Stop is marked handled even when no service is bound and nothing is sent.
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the scroll position and player state each time the screen leaves the foreground.
    saveScrollPosition();

    retainingInstance = false;
  }

  /**
   * For the info dialog, each section (artist, album, year, stream, description) shows its
   * heading, separator and text only when its text is not empty; otherwise all three are GONE. For
   * the progress dialog, preparing it starts the lookup for pendingTrackItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (trackInfoTextView != null) {
          // An empty or missing title falls back to the no-title string instead of leaving the
          // field blank.
          trackInfoTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View infoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View infoLineView = trackInfoView.findViewById(R.id.artist_line);
        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.VISIBLE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.VISIBLE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoArtist);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.GONE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.GONE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

        infoHeadingView = trackInfoView.findViewById(R.id.album_heading);
        infoLineView = trackInfoView.findViewById(R.id.album_line);
        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.VISIBLE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.VISIBLE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoAlbum);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.GONE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.GONE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

        infoHeadingView = trackInfoView.findViewById(R.id.year_heading);
        infoLineView = trackInfoView.findViewById(R.id.year_line);
        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.VISIBLE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.VISIBLE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoYear);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.GONE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.GONE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

        infoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        infoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.VISIBLE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.VISIBLE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoShoutcast);
            trackInfoTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.GONE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.GONE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

        infoHeadingView = trackInfoView.findViewById(R.id.description_heading);
        infoLineView = trackInfoView.findViewById(R.id.description_line);
        trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.VISIBLE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.VISIBLE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setText(trackInfoDescription);
            trackInfoTextView.setVisibility(View.VISIBLE);

            // The scroll is posted so it runs after the new description has been laid out, which
            // restores the saved offset against the real content height.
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
        else {
          if (infoHeadingView != null) {
            infoHeadingView.setVisibility(View.GONE);
          }
          if (infoLineView != null) {
            infoLineView.setVisibility(View.GONE);
          }
          if (trackInfoTextView != null) {
            trackInfoTextView.setVisibility(View.GONE);
          }
        }

      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {

      // A live stream goes to StreamInfoTask unless its URI matches lastBadHtml; in that case an
      // empty result is shown at once. Assets are read from the playlist folder, and anything else
      // goes to RemoteInfoTask.
      final AudioItem item = pendingTrackItem;
      if (item != null) {

        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {

            pendingTrackItem = item;

            // A stream lookup reports through onStreamInfo. An HTTP or bad-HTML error stores the
            // URI in lastBadHtml, so the next request for that stream shows an empty result
            // without querying again.
            StreamInfoTask resolver = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {

              @Override
              public void onStreamInfo(final StreamInfo result) {
                showTrackInfo(item, result);
              }

              @Override
              public void onError(String uri, int code) {
                if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                  lastBadHtml = uri;
                }
              }
            });

            // Stored so that cancelling the progress dialog or destroying the activity can cancel
            // it.
            trackInfoTask = resolver;
            resolver.execute(new String[]{item.uri});
            return;
          }

          showTrackInfo(item, StreamInfo.empty());
          return;
        }

        pendingTrackItem = item;

        // Shared by the asset and remote lookups. It clears the task state, closes the progress
        // dialog and fills the dialog fields, and a null info leaves artist, album and year empty.
        final TrackInfoListener finalListener = new TrackInfoListener() {

          @Override
          public void onTrackInfo(final TrackInfo info) {
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            trackInfoTitle = item.title;
            trackInfoArtist = info != null ? info.artist : "";
            trackInfoAlbum = info != null ? info.album : "";
            trackInfoYear = info != null ? info.year : "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
          }
        };

        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(finalListener);
          trackInfoTask = task;

          try {
            String filename = item.uri;
            String assetFolder = playlist != null ? playlist.folder : "Radio160477/radio_playlist_0";
            // Example: folder "Radio160477/radio_playlist_0" and uri "a.mp3" give
            // "Radio160477/radio_playlist_0/a.mp3". An empty folder uses the file name alone, and
            // a missing playlist uses the default folder.
            String assetFilepath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
            // openFd throws IOException for a missing asset or for one stored compressed. The
            // handler then closes the progress dialog and shows an error toast naming the URI.
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilepath)});
          } catch (IOException e) {
            e.printStackTrace();

            trackInfoTask = null;
            pendingTrackItem = null;

            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);

                  Toast.makeText(Radio160477.this, getString(R.string.error_failed_to_get_asset_track_info, item.uri), Toast.LENGTH_LONG).show();
                }
              });
            }
          }
          return;
        }

        // Items that are neither live streams nor assets are looked up by URI through
        // RemoteInfoTask, using the same listener.
        RemoteInfoTask task = new RemoteInfoTask(finalListener);
        trackInfoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }

      // No item is pending, so the progress dialog is closed and a generic error toast is shown.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            Toast.makeText(Radio160477.this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
          }
        });
      }
    }

  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only an expandable playlist is rechecked. An EXPANDED manager status triggers another
    // expansion, a SAVED status reloads the file with a one-day maximum age, and other statuses
    // change nothing.
    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus playlistStatus = Radio160477_PlaylistManager.getStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The item is saved only while a lookup is pending, so onCreate can treat its presence as
    // pending track info.
    if (pendingTrackItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    // for trackInfo
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing. Otherwise the key
    // is left out and onCreate reads the default 0.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollViewParent = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewParent != null) {
        trackInfoScrollY = scrollViewParent.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // Refresh and expandability flags and the title are saved here and read back in onCreate.
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);

  }

  @Override
  public void onStart() {
    super.onStart();
    // Reads the player type preference each time the screen starts.
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds with a START intent carrying the player type. The bound and binding flags keep a
    // pending or open connection from being bound again.
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound && !cacheServiceBinding) {
      cacheServiceBinding = true;
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and sets the field back to null, so every start registers exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160477.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshes the controls from any service reference already held. A first binding updates them
    // again in onServiceConnected.
    updatePlayerUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist that the manager has not saved yet is saved before the screen stops.
    if (playlistExpandable && !Radio160477_PlaylistManager.isSaved(this)) {
      savePlaylistToFile();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // Unbinds when a connection is either open or still pending, then clears both flags so the
    // next onStart binds again.
    if (audioServiceBound || audioServiceBinding) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    if (cacheServiceBound || cacheServiceBinding) {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceBinding = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The blink and the progress loop start again when the service connects after onStart.
    stopBlinking();
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressTask);
    }

    // Clearing the title view makes the next updatePlayerUi look it up and write the title again.
    // The seek bar reference is dropped as well.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Background pass that reconciles cache entries with the playlist. It marks entries unavailable
   * when storage or the file is gone, revives or resets DOWNLOADED entries, starts queued
   * downloads, and moves play states toward the service's current track. It reads owner fields
   * from a worker thread, so owner must be set before execute.
   */
  final class PlaylistCacheSyncTask extends AsyncTask {
    Radio160477 owner;

    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = owner.playlist;
      boolean changed = false;
      if (playlist != null && owner.audioCacheService != null) {
        // Cache and auto-download settings are read once per pass, so a change during the pass
        // takes effect on the next one.
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
        if (owner.audioService != null) {
          boolean playlistsAreSame = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // The current item counts only when the service is playing this playlist; otherwise
          // AudioItem.empty() stands in.
          AudioItem currentItem = playlistsAreSame ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                // An entry marked available loses that mark when caching is off or its file no
                // longer exists.
                if (cacheItem.available) {
                  if (!(storageAvailable && owner.cachedFileExists(cacheItem.filePath))) {
                    owner.audioCacheService.setItemAvailable(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && owner.cachedFileExists(cacheItem.filePath)) {
                    owner.audioCacheService.setItemAvailable(uri, true);
                  } else {
                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // QUEUED entries start downloading when auto-download is enabled, skipping live
                // streams and non-downloadable items. A PLAYING or STREAMING entry that is no
                // longer the service's current track becomes STOPPED.
                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistsAreSame || !isCurrent)) {
                  owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current row takes STREAMING, PLAYING or PAUSED from the service. A stopped
              // service leaves the row as it is through continue.
              if (playlistsAreSame && isCurrent) {
                CacheItem.CacheState newState;
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!owner.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                owner.audioCacheService.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the service, only availability is reconciled. The continue statements skip
          // rows that already match, so those rows do not set changed.
          int count = owner.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.available) {
                  if (storageAvailable && owner.cachedFileExists(cacheItem.filePath)) {
                    continue;
                  }
                  owner.audioCacheService.setItemAvailable(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && owner.cachedFileExists(cacheItem.filePath)) {
                    owner.audioCacheService.setItemAvailable(uri, true);
                  } else {
                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // A pass that changed something redraws the rows, unless the task was cancelled or the list
      // view is gone.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
