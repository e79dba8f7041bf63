/*
 * Runs a screen that lists a playlist of audio tracks, controls their playback through a bound
 * AudioService and keeps cached copies in step through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio160487_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver; that receiver swaps in
 * the new playlist, syncs it with the service and redraws the list. Playback commands go out as
 * intents started on the service, and state comes back through AudioServiceReceiver broadcasts
 * plus a one-second position poll. Bindings and receivers are set up in onStart and torn down in
 * onStop, while the track-info dialogs, ringtone requests and permission prompts carry their state
 * in fields that survive recreation through the saved-instance bundle.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the AudioListAdapter, so all three interfaces route back into
 * playTrack, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio160487 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  /**
   * Kept as a field so saveScrollPosition and restoreScrollPosition can read and set the first
   * visible row across pauses and playlist refreshes.
   */
  protected LinearLayoutManager layoutManager;

  protected RecyclerView recyclerView;
  /**
   * True when Playlist.isExpandable reports that the track resources need expanding; it decides
   * whether the playlist is loaded from the saved JSON file, saved in onStop and reloaded in
   * onRestart.
   */
  private boolean playlistExpandable;
  /**
   * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null.
   */
  private boolean needRefreshAction;
  /**
   * Remembers that a refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu replays startRefreshProgress once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  private MenuItem refreshItem;
  private boolean retainingInstance;
  /**
   * Set only on a fresh launch that did not come from a notification; the first of the service
   * connection or refreshTrackList that runs with a playlist consumes it and clears it, so track 0
   * auto-plays at most once.
   */
  private boolean autoPlayOnStart;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing so it can be saved
   * in the bundle and compared against the no_track string by the receivers.
   */
  private String statusText;

  /**
   * True while the track-info dialog (id 2) is meant to be on screen; the dialog's OK and cancel
   * handlers clear it and onPrepareDialog fills the view only while it is set.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog's scroll view; captured in onSaveInstanceState and
   * reapplied by a posted scrollTo when the dialog is prepared again.
   */
  int trackInfoScrollY;
  /**
   * Item whose info the progress dialog (id 3) must fetch; onPrepareDialog reads it to start a
   * task, and a non-null value in the saved bundle marks a fetch that was in progress.
   */
  AudioItem pendingInfoItem;
  /**
   * Uri of the last live stream whose info fetch returned null; a later request for the same uri
   * skips the fetch and shows a title-only dialog. Declared volatile because it is written from
   * the task's listener callback.
   */
  volatile String lastBadHtml;
  /**
   * The running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask infoTask;
  private CacheSyncTask cacheTask;
  private CacheStatus cacheStatus;
  /**
   * The activity's playlist; on service connect it can be replaced by the service's own object
   * when both describe the same playlist, after which changes made here are seen by the service
   * too.
   */
  private Playlist playlist;

  private AudioService audioService;
  private AudioCacheService audioCacheService;

  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private Toast statusToast = null;

  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected and onStop.
   */
  private boolean serviceBound = false;
  private boolean cacheBound = false;
  /**
   * Set as soon as bindService is called, before the connection callback arrives, so onStart and
   * playTrack do not bind twice; onStop unbinds when either this or serviceBound is set.
   */
  private boolean bindRequested = false;
  private AudioServiceReceiver audioReceiver;

  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It takes precedence
   * over autoPlayOnStart and is reset to -1 once used.
   */
  private int autoPlayTrack = -1;
  private PlayerType playbackMode = PlayerType.STREAM;

  /**
   * Track index and request type held across the storage-permission prompt and the write-settings
   * screen; -1 in either means no request is pending.
   */
  private int pendingTrackIndex = -1;
  /**
   * Types 1, 2 and 3 mean ringtone, notification sound and alarm sound, and the same numbers are
   * used as the permission request codes read in onRequestPermissionsResult.
   */
  private int pendingRequestType = -1;

  private SetRingtoneReceiver ringtoneReceiver;

  private LocalBroadcastManager broadcastManager;

  /**
   * Each of these flags gates one context-menu entry in onCreateItemContextMenu and the matching
   * handler in onContextItemSelected; canShareFromMenu gates the share action in the options menu.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = false;
  private boolean canShareFromMenu = false;
  /**
   * -1 until onCreate replaces it with AppDefaults.getDefaultIndex; it is passed to
   * AppDefaults.getAppName to build the fallback share text.
   */
  int accentColor = -1;

  private int toolbarColor;
  /**
   * Both colors are overwritten by applyThemeColor, which onCreate calls, before they are applied
   * to the controls.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Current phase of the blink cycle, flipped on each BlinkTimer tick.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity, so Runnables posted through it run on the thread that created it;
   * used to defer dialog changes out of task callbacks.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;

  private static boolean firstStart = true;

  /**
   * On connect the service's playlist is reconciled with this one, the display is refreshed and
   * any pending auto-play request is carried out.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder, so binding only works with a service in this process.
      // The null checks below allow service.get() to yield null.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackState();
      // A connection that finds this playlist paused restarts the blinking time display, matching
      // what AudioServiceReceiver does on a Paused broadcast.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        // When the service already holds a non-empty playlist it is adopted only if it is the same
        // playlist; a different one is left alone. With no playlist or an empty one the service is
        // given this activity's playlist instead.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Take over the service's copy if it's the same playlist
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            // The value 3 is written to playerType everywhere this activity hands the service a
            // playlist or sends it a play request.
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        // Computed after the possible swap so it reflects the playlist the service now holds.
        final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          // Auto-play only starts when the service is stopped, or paused on some other playlist,
          // so playback already under way is not interrupted.
          if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
            playTrack(autoPlayTrack);
          }
          // Both requests are cleared and the method returns, so a specific track request never
          // also triggers the play-from-start request below.
          autoPlayTrack = -1;
          autoPlayOnStart = false;
          return;
        }
        if (autoPlayOnStart) {
          if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
            playTrack(0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  /**
   * Once connected, the cache service is pointed at the shared cache file and the entries from the
   * older per-screen file are merged into it.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.selectCacheFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Radio160487_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // cacheStatus is dropped on disconnect because it described the cache service that just went
      // away.
      cacheStatus = null;
    }
  };

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        // Each tick shows the view when blinkOn is true and hides it when false, then flips the
        // flag; starting from false, the first tick hides the time and the second shows it again.
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // A background of -1 means no swatch color was found, in which case the control strip keeps
    // its layout background and only the text color is handled.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      // If they're using an accent color for the toolbar, apply it to the background of the controls, too
      final LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlLayout != null) {
        controlLayout.setBackgroundColor(toolbarColor);
      }
    }

    // textColor may itself be -1, which applyThemeColor treats as a request to read the color from
    // the toolbar theme.
    applyThemeColor(textColor);
  }

  /**
   * The body is empty and does not call super, so any base-class handling of this callback is
   * skipped.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Example: title "Song", artist "A", year "1999" give "Song (A, 1999)". Remote items also get "
   * " and their uri appended. With no title, the uri is used alone. If both are empty, an empty
   * string is returned.
   */
  private String buildTrackLabel(AudioItem audioItem) {
    String result = "";
    if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
      final String title = audioItem.title;
      final String artist = audioItem.artist;
      final String album = audioItem.album;
      final String year = audioItem.year;
      final boolean hasArtist = artist != null && artist.length() > 0;
      final boolean hasAlbum = album != null && album.length() > 0;
      final boolean hasYear = year != null && year.length() > 0;
      String titleAndExtra;
      // Extras are added in the order artist, album, year, joined by comma and space. For example
      // title "Song", no artist, album "B" and year "2001" give "Song (B, 2001)".
      if (!hasArtist && !hasAlbum && !hasYear) {
        titleAndExtra = title;
      } else {
        titleAndExtra = title + " (";
        if (hasArtist) {
          titleAndExtra += artist;
          if (hasAlbum) {
            titleAndExtra += ", " + album;
          }
          if (hasYear) {
            titleAndExtra += ", " + year;
          }
        } else if (hasAlbum) {
          titleAndExtra += album;
          if (hasYear) {
            titleAndExtra += ", " + year;
          }
        } else {
          titleAndExtra += year;
        }
        titleAndExtra += ")";
      }

      // For remote items the uri is appended after the title part, separated by a space.
      if (audioItem.isRemote()) {
        if (titleAndExtra.length() > 0) {
          titleAndExtra += " ";
        }
        titleAndExtra += audioItem.uri;
      }
      result = titleAndExtra;
    } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
      result = audioItem.uri;
    }
    // A non-empty label is wrapped in the listening_to format string.
    return result.length() > 0 ? getString(R.string.listening_to, result) : "";
  }

  /**
   * The request is recorded before any permission check so the permission dialog and
   * onRequestPermissionsResult can resume it. With storage permission granted the type is mapped
   * to a RingtoneManager type and handed to startSetRingtone; a type outside 1 to 3 starts nothing
   * but still clears the pending request.
   */
  private void setTrackSound(final int type, final int trackIndex) {
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // When the system says a rationale should be shown, a yes/no dialog explains the request
      // first; only its positive button goes on to ask for the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                // cancel
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                // ok
                ActivityCompat.requestPermissions(Radio160487.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;

              default:
                // cancelled
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(final DialogInterface dialog) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
        return;
      }

      // Without a rationale the permission is requested at once, again using the type as request
      // code; the pending fields stay set until the result comes back.
      ActivityCompat.requestPermissions(Radio160487.this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              type);
      return;
    }

    switch (type) {
      case 1:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
   * copy may be in milliseconds; the outcome arrives later as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    final Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.action.LOAD", null, this, Radio160487_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160487_playlist.json");
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Shared by every instance because it is static; isParentReachable asks it about the "material"
   * parent.
   */
  private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio160487_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  private static String getEventName() {
    // The literal is lowercased before the suffix is added, so the result is always "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Ends an info fetch: the task and pending item are cleared at once, while the dialog swap is
   * posted through the handler so it runs after the current callback returns. The progress dialog
   * (id 3) is removed before the info dialog (id 2) is shown, and the scroll offset is reset so a
   * new track starts at the top.
   */
  private void showTrackInfo(final AudioItem audioItem, final StreamInfo loadResult) {
    infoTask = null;
    pendingInfoItem = null;
    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(3);
        setTrackInfo(audioItem, loadResult);
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(2);
        isDifferentFromLastBadHtml(audioItem.uri);
      }
    });
  }

  /**
   * Passing null or StreamInfo.empty() gives the title only and an empty Shoutcast section. Album,
   * artist and year are always blanked, so values from an earlier track never show.
   */
  private void setTrackInfo(final AudioItem audioItem, final StreamInfo loadResult) {
    String shoutcast = "";
    if (loadResult != null && loadResult != StreamInfo.empty()) {
      String newline = System.getProperty("line.separator");
      if (loadResult.getSongTitle().length() > 0) {
        // A non-empty stream song title is placed under the item title after a blank line, so item
        // title "Radio" and song "X" give "Radio", an empty line, then "X".
        trackInfoTitle = audioItem.title + newline + newline + loadResult.getSongTitle();
      } else {
        trackInfoTitle = audioItem.title;
      }
      // Any non-zero streamStatus selects the online text; zero selects offline. The four
      // following lines each use a format string filled from the StreamInfo counters and bitrate.
      shoutcast += getString(loadResult.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      shoutcast += newline + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners);
      shoutcast += newline + getString(R.string.metadata_peak_listeners, loadResult.peakListeners);
      shoutcast += newline + getString(R.string.metadata_max_listeners, loadResult.maxListeners);
      shoutcast += newline + getString(R.string.metadata_bitrate, loadResult.bitrate);
    } else {
      trackInfoTitle = audioItem.title;
    }

    trackInfoShoutcast = shoutcast;
    trackInfoAlbum = "";
    trackInfoArtist = "";
    trackInfoYear = "";
    trackInfoDescription = audioItem.description;
  }

  /**
   * Applies the play order to the activity's playlist and to the service's playlist, which may be
   * the same object after onServiceConnected adopted it, then stores the enum name in the shared
   * preferences file. A null or empty message shows no toast.
   */
  private void setShuffleMode(final Playlist.ShuffleMode playOrder, final String message) {
    if (playlist != null) {
      playlist.shuffleMode = playOrder;
    }
    Playlist audioServicePlaylist = null;
    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }
    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = playOrder;
    }

    // Save the current value as the default, in case they start a new playlist later.
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, playOrder.name());
        // commit writes synchronously, so the stored mode is on disk before the toast appears.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service receives the mode through its setter rather than by writing its playlist directly,
   * unlike setShuffleMode.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    // If we're connected to the service, store it immediately
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    // If we have a playlist, store the mode on it, even if we're not playing, or we haven't loaded it into the service.
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Save the current value as the default so we can cache it in case they start a new playlist later on.
    final SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      final SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing with
   * back or a touch outside goes to the cancel listener instead.
   */
  private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
    final android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create();
    dialog.show();
  }

  private void updatePlayPauseButtons(final boolean playing) {
    // The pause button is shown only when playback is running on this screen's own playlist;
    // otherwise the play button is shown, so exactly one of the two is visible whenever both views
    // exist.
    boolean isPlaying = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean cacheFileExists(final String path) {
    // Returns false when the cache service is not bound or the path is null or empty; otherwise
    // the relative path is resolved by the cache service and checked on disk.
    return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
  }

  private boolean isDifferentFromLastBadHtml(final String url) {
    // A null url gives false; any non-null url gives true until it has been recorded as the last
    // failed stream.
    return url != null && !url.equals(lastBadHtml);
  }

  private void showToast(final String message) {
    if (message == null || message.length() <= 0) {
      return;
    }
    // One Toast is reused, so a new message replaces the text of the one on screen instead of
    // queueing behind it.
    if (statusToast == null) {
      statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (statusToast != null) {
      statusToast.setText(message);
      statusToast.show();
    }
  }

  /**
   * Explains why system-settings write access is needed; the positive button opens the system
   * screen for this package with request code 50, and onActivityResult picks the request up again
   * from the pending fields set just before the dialog is shown.
   */
  private void requestWriteSettingsAndSet(final int type, final int trackIndex) {
    final String message = getString(R.string.write_settings_permission_request);
    final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            // cancel
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;

          case DialogInterface.BUTTON_POSITIVE:
            // ok
            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
            startActivityForResult(intent, 50);
            break;

          default:
            // cancelled
            pendingRequestType = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    };
    pendingRequestType = type;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(message, listener, cancelListener);
  }

  private void setCurrentTimeText(final String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Resolves the control color and tints the play, pause and stop icons, the title and the time.
   * Passing -1 reads the primary color from the toolbar theme attribute; when there is no such
   * theme primaryColor keeps its earlier value.
   */
  private void applyThemeColor(int themeColor) {
    // -1 means: take the color from the toolbar theme, if there is one.
    if (themeColor == -1) {
      final int colorThemeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (colorThemeResource != 0) {
        themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, colorThemeResource));
        primaryColor = themeColor;
      }
    } else {
      primaryColor = themeColor;
    }
    // secondaryColor defaults to the primary color and is replaced by the theme's secondary color
    // only when a toolbar theme resource exists.
    secondaryColor = primaryColor;

    final int colorThemeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (colorThemeResource != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, colorThemeResource), primaryColor);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    imageView = (ImageView) findViewById(R.id.stop);
    if (imageView != null) {
      imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in a fixed order: external storage mounted, playlist present, index valid, item not
   * a live stream, and telephony available when a ringtone is requested. Each failure shows a long
   * toast; only when all pass is SetRingtoneService started with the item, its folder and the
   * RingtoneManager type.
   */
  private void startSetRingtone(final int trackIndex, final int soundType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    } else if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    } else {
      final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          final Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * soundType must be one of the three RingtoneManager types. Any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(final int soundType) {
    int res = 0;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        res = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        res = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        res = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return getString(res);
  }

  /**
   * statusText is updated even when the title view cannot be found, so the text survives until the
   * view exists or the activity is recreated.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * The playlist's current index moves first, even when nothing can be played. Playback starts
   * only when the adapter has an item at that position and the service reference is set; the
   * service is then given this playlist and sent a play intent carrying the track index.
   */
  private void playTrack(final int trackNumber) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackNumber);
    }
    final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    final AudioItem audioItem = adapter != null ? adapter.getItem(trackNumber) : null;
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackNumber);
      startService(intent);
      // Clearing the cached title view makes updatePlaybackState fetch the now-playing text again,
      // because it only sets the title when this field is null.
      trackTitleView = null;
      if (!serviceBound) {
        bindRequested = true;
        // The same play intent is used to bind when no connection exists yet; bindRequested stops
        // onStart from binding a second time before the callback arrives.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackState();
      }
    }
  }

  /**
   * Registers an empty playlist descriptor with the manager through setCurrentPlaylist, then sends
   * EXPAND with the four track resource arrays, the save file name and the save-after-expanding
   * flag. The refresh spinner starts immediately and is stopped by the PLAYLIST_EXPANDED or ERROR
   * broadcast.
   */
  private void expandPlaylist() {
    // expand the playlist manually
    final Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160487_PlaylistManager.class);
    final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
    expander.folder = "Radio160487/radio_playlist_8";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    // Repeat mode is always reset to OFF here, while the play order follows getPlaylistMode.
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = getClass().getName();
    Radio160487_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160487_track_files);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160487_track_titles);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160487_track_descriptions);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160487_track_types);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160487_playlist.json");
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshProgress();
  }

  /**
   * Binds the current playlist to the list, creating the adapter on first use with this activity
   * as its three listeners, then restores the saved scroll row and carries out a pending auto-play
   * request.
   */
  private void refreshTrackList() {
    // If we have a playlist, set it as the adapter's data
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160487));
    } else {
      final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      // If they had requested a specific track be played when the list was refreshed, do it now.
      if (autoPlayTrack >= 0) {
        final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // As in the connection callback, auto-play starts only when the service is stopped or
        // paused on a different playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (!autoPlayOnStart) {
        return;
      } else {
        final boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
          playTrack(0);
        }
      }
      autoPlayOnStart = false;
    }
  }

  private boolean isPlayingThisPlaylist() {
    // False when either the service or the playlist is missing, so callers can use it as a
    // combined null check.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    boolean result = true;
    // Before Android 6.0 there is no runtime check for writing system settings, so the result
    // stays true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Android 6.0 and later: check for WRITE_SETTINGS
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  private boolean hasTelephony() {
    final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only a phone type of PHONE_TYPE_NONE
    // returns false.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private static final String REPEAT_MODE = "REPEAT_MODE";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

  private SharedPreferences getPrefs() {
    // This named preferences file holds the repeat and shuffle defaults; the scroll row and player
    // state go to the activity-private preferences from getPreferences instead.
    return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Takes the play order from the activity's playlist, then from the service, and falls back to
   * SEQUENTIAL when neither is available.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode playOrder = null;
    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.shuffleMode;
      } else if (audioService != null) {
        playOrder = audioService.getShuffleMode();
      } else {
        playOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playOrder;
  }

  private static Playlist.RepeatMode getRepeatMode() {
    // Both PLAYLIST_LOADED and PLAYLIST_EXPANDED copy this value onto the new playlist, so a
    // freshly loaded or expanded playlist starts with repeat OFF.
    return Playlist.RepeatMode.OFF;
  }

  private void restoreScrollPosition() {
    final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to row 0 when nothing was saved yet.
      final int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveScrollPosition() {
    if (layoutManager != null) {
      // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
      // example with an empty list, and that is stored as 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }
      final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            // The playlist's player state name and current index are saved with the scroll row so
            // they can be read back from the same preferences.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void stopBlinking() {
    // Acts only once the time view has been looked up; the view is forced visible so a stopped
    // blink never leaves the time hidden.
    if (blinkRunner != null && currentTimeView != null) {
      blinkRunner.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startBlinking() {
    if (blinkRunner != null) {
      blinkRunner.start();
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Expanding the refresh item's action view shows its progress state. Before the menu exists
   * refreshItem is null, so the request is kept in startProgressWhenReady and replayed by
   * onCreateOptionsMenu.
   */
  private void startRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    // The flag is cleared even when there is no menu item, so a stale request is not replayed
    // later.
    startProgressWhenReady = false;
  }

  @Override
  public final void onItemClick(final int adapterPosition) {
    // Negative positions, such as the -1 a recycler reports for a row no longer bound, are
    // ignored.
    if (adapterPosition < 0) {
      return;
    }
    playTrack(adapterPosition);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Refreshes the controls only when the service is bound and playing from this screen's playlist.
   * A position of -1 shows "0:00", and while playing the progress poll is restarted.
   */
  private void updatePlaybackState() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int pos = audioService.getPosition();
        setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          // Removing pending callbacks before posting keeps at most one progress poll queued on
          // the time view.
          currentTimeView.removeCallbacks(progressUpdater);
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
   * started; completion comes back as PLAYLIST_SAVED.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.action.SAVE", null, this, Radio160487_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160487_playlist.json");
    Radio160487_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio160487_activity_title);

    // The stub in the main layout is replaced by the radio control strip; with NO_ID as inflated
    // id the inflated root keeps the id its own layout gives it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      final View view = stub.inflate();
      if (view == null) stub.setVisibility(View.GONE);
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // recyclerView is used without a null check, so the main layout must contain the recycler id.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppDefaults.getDefaultIndex(this);
    }

    // Becomes true when the saved bundle shows an info fetch was running, which makes the playlist
    // load below accept no saved copy older than 0 milliseconds.
    boolean restoredState = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // The bundle keys must match the ones written in onSaveInstanceState, including the spelling
      // "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingInfoItem != null) {
        restoredState = true;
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
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean launchedFromNotification = false;
    final Intent intent = getIntent();
    // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1 so a
    // track is not auto-played again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      launchedFromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // If they launched from a notification, don't auto-play
    autoPlayOnStart = savedInstanceState == null && !launchedFromNotification;

    // When the manager is already loading, its broadcast will deliver the playlist, so only the
    // flags are set and the spinner is shown while it expands. Otherwise an expandable playlist is
    // loaded from the saved file, and a fixed one is built at once from the resource arrays.
    if (!Radio160487_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio160487_track_types, R.array.Radio160487_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Look for a saved playlist
        loadPlaylist(restoredState || showingTrackInfo ? 0 : TimeUnit.DAYS.toMillis(1));
      } else {
        // Build the playlist from the resources and just refresh the list.
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio160487/radio_playlist_8";
        final Playlist.PlaylistBuilder loaded = expander.addTracks(this, R.array.Radio160487_track_files, R.array.Radio160487_track_titles, R.array.Radio160487_track_descriptions, R.array.Radio160487_track_types);
        loaded.source = Playlist.PlaylistSource.AUTOMATIC;
        loaded.shuffleMode = getPlaylistMode();
        loaded.repeatMode = Playlist.RepeatMode.OFF;
        loaded.id = getClass().getName();
        playlist = loaded.build();

        refreshTrackList();
      }
    } else {
      // Running
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio160487_track_types, R.array.Radio160487_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Radio160487_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }

    // Make volume keys control the music player volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The display rotation at creation time is stored in displayRotation.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady supplies
    // a swatch color.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                })
                .create();
        break;
      case 3: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog cancels the running fetch and removes the dialog so
            // it is rebuilt fresh next time; with no task running, nothing is cleared.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title falls back to the track_has_no_title string.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        final View albumLine = trackInfoView.findViewById(R.id.album_line);
        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        final View yearLine = trackInfoView.findViewById(R.id.year_line);
        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // Restore the previous scroll position once laid out
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog has laid out the description
              // text; scrolling earlier would be limited by the old content height.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    } else if (id == 3) {
      final AudioItem item = pendingInfoItem;
      if (item != null) {
        // Live streams are queried through StreamInfoTask unless this uri already failed, in which
        // case a title-only dialog is shown without a network request.
        if (item.type.isLiveStream()) {
          if (isDifferentFromLastBadHtml(item.uri)) {
            pendingInfoItem = item;
            final StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
              @Override
              public void onStreamInfo(final StreamInfo result) {
                // A null result records the uri as failed, and showTrackInfo then treats the null
                // like an empty result and shows only the title.
                if (result == null) {
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, result);
              }
            });
            infoTask = task;
            task.execute(new String[]{item.uri});
            return;
          }
          // StreamInfo.empty() is the shared instance that setTrackInfo checks by identity. It
          // produces a title-only dialog.
          showTrackInfo(item, StreamInfo.empty());
          return;
        }
        pendingInfoItem = item;
        final TrackInfoListener listener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(final TrackInfo info) {
            // A null info object leaves every field null, so the title falls back to the item
            // title and the artist, album and year sections are hidden.
            final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
            infoTask = null;
            pendingInfoItem = null;
            removeDialog(3);
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            // Track files have no Shoutcast section, so it is cleared to keep values from an
            // earlier stream from showing.
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        // Assets are read through a file descriptor from the APK's assets; other items go to
        // RemoteInfoTask with their uri.
        if (item.isAsset()) {
          final AssetInfoTask task = new AssetInfoTask(listener);
          infoTask = task;
          try {
            final String uri = item.uri;
            final String folder = playlist.folder;
            // The playlist folder is prefixed when set, so folder "f" and uri "a.mp3" open
            // "f/a.mp3", while an empty or null folder opens "a.mp3".
            final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            return;
          } catch (IOException e) {
            e.printStackTrace();
            infoTask = null;
            pendingInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  setTrackInfo(item, null);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        final RemoteInfoTask task = new RemoteInfoTask(listener);
        infoTask = task;
        task.execute(new String[]{item.uri});
        return;
      }
      // With no item to look up, the progress dialog is removed on a later turn of the handler
      // rather than while it is being prepared.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            removeDialog(3);
          }
        });
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (canShareFromMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;
    // The repeat items only act when a playlist is loaded; without one they fall through to the
    // base class.
    if (item.getItemId() == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
    } else if (item.getItemId() == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
    } else if (item.getItemId() == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
    } else if (item.getItemId() == R.id.shuffle_mode_on) {
      // Shuffle changes leave handled false, so the base class also processes these items after
      // the mode is stored.
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
    } else if (item.getItemId() == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
    } else if (item.getItemId() == R.id.stop) {
      if (audioService != null) {
        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      handled = true;
    } else if (item.getItemId() == R.id.goto_current_track) {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
    } else if (item.getItemId() == R.id.refresh) {
      // The scroll row is saved before the list is expanded so restoreScrollPosition can return to
      // it when the refreshed list is bound.
      saveScrollPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
    } else if (item.getItemId() == R.id.share) {
      String content = "";
      // Share text comes from the service's now-playing text plus the uri of a remote item, or
      // else from the playlist's current item via buildTrackLabel; with neither, the app name
      // fills the listening_to string.
      if (audioService != null && audioService.hasCurrentTrack()) {
        String nowPlaying = audioService.getNowPlayingText();
        // The no_track placeholder text is not used as share text.
        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
          content = getString(R.string.listening_to, nowPlaying);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.isRemote()) {
          if (content.length() > 0) {
            content += " ";
          }
          content += audioItem.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        content = buildTrackLabel(playlist.getCurrentItem());
      }
      if (content.length() == 0) {
        content = getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, content);
      startActivity(intent);
      handled = true;
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem menuItem) {
    final int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    final int groupId = menuItem.getGroupId();
    if (groupId == 6) {
      // Track info
      if (playlist != null) {
        final AudioItem item = playlist.getItem(itemId);
        if (item != null) {
          pendingInfoItem = item;
          // Showing dialog 3 runs onPrepareDialog, which starts the fetch for the pending item set
          // just before.
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        // Ringtone
        if (canSetRingtone) {
          // Setting a sound first needs permission to write system settings; without it the
          // request is parked and the settings screen is offered, and onActivityResult resumes it.
          if (canWriteSettings()) {
            setTrackSound(1, itemId);
          } else {
            requestWriteSettingsAndSet(1, itemId);
          }
        }
        break;

      case 2:
        // Notification sound
        if (canSetNotification) {
          if (canWriteSettings()) {
            setTrackSound(2, itemId);
          } else {
            requestWriteSettingsAndSet(2, itemId);
          }
        }
        break;

      case 3:
        // Alarm sound
        if (canSetAlarm) {
          if (canWriteSettings()) {
            setTrackSound(3, itemId);
          } else {
            requestWriteSettingsAndSet(3, itemId);
          }
        }
        break;

      case 4:
        // Share
        if (canShare) {
          Intent intent = null;
          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String content = buildTrackLabel(audioItem);
              if (content.length() == 0) {
                content = getString(R.string.listening_to, AppDefaults.getAppName(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, content);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case 11:
        // Cache the track and play it when the download is complete
        if (playlist != null) {
          final AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Each PendingIntent gets a fresh request code; PendingIntents that differ only in
            // extras would otherwise be treated as the same one and reuse earlier extras.
            final int requestCode = RequestCodes.next();
            final Playlist currentPlaylist = this.playlist;
            final String title = item.title;
            // This play intent is not sent now; it is wrapped in a PendingIntent that the cache
            // service fires when the download finishes, carrying the track index, player type,
            // playlist id and manager prefix.
            final Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", itemId);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160487_PlaylistManager.getPackagePrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
            }

            // A second PendingIntent lets the play request reload this screen's saved playlist
            // file.
            final Intent loadIntent = Radio160487_PlaylistManager.buildLoadIntent(this, "Radio160487_playlist.json");
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
            if (pendingIntent != null) {
              // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
              // autoplay flag and the play PendingIntent starts the service.
              if (audioCacheService != null) {
                audioCacheService.download(item.uri, false, true, pendingIntent);
              } else {
                final Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Cache the track
        if (playlist != null) {
          final AudioItem item = playlist.getItem(itemId);
          if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            // Without a bound cache service the download is requested by intent with autoplay off;
            // with one, downloadFile is called directly.
            if (audioCacheService == null) {
              final Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
              intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
              startService(intent);
            } else {
              audioCacheService.downloadFile(item.uri);
            }
          }
        }
        break;

      case 13:
        // Stop caching
        if (playlist != null && audioCacheService != null) {
          final AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            audioCacheService.cancelDownload(item.uri);
          }
        }
        break;

      case 14:
      case 15:
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case 17:
        // Stop
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case 18:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // For the playing track, playback stops and the saved cache position drops to 0. Any
          // other track only has its position reset, and that needs the cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.stopPlayback();
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Remove from the cache
        if (playlist != null) {
          final AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            // As with downloads, a bound cache service deletes directly and an unbound one is
            // asked through a DELETE intent.
            if (audioCacheService == null) {
              final Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
              startService(intent);
            } else {
              audioCacheService.deleteCachedFile(item.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  @Override
  public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
    if (playlist == null || !playlist.isValidIndex(trackIndex)) {
      return;
    }
    final AudioItem audioItem = playlist.getItem(trackIndex);
    if (audioItem != null) {
      menu.setHeaderTitle(audioItem.title);
      menu.add(6, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs telephony, matching the check startSetRingtone makes before
    // setting a ringtone.
    if (canSetRingtone && hasTelephony()) {
      menu.add(1, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (canSetNotification) {
      menu.add(2, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (canSetAlarm) {
      menu.add(3, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (canShare) {
      menu.add(4, trackIndex, ContextMenu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onClick(final View view) {
    if (view == null) return;

    switch (view.getId()) {
      case R.id.play:
        // Play, pause and stop need a bound service. Play hands it this playlist and starts at the
        // playlist's current index, or at 0 without a playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.prev:
        // While the service plays this playlist, previous and next are forwarded to it; otherwise
        // only the activity's playlist cursor moves and the list is redrawn, without starting
        // playback.
        if (isPlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.next:
        if (isPlayingThisPlaylist()) {
          final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;

      case R.id.indicator_shuffle:
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on getPlaylistMode,
        // and shows a toast for the new state.
        Playlist.ShuffleMode oldMode = getPlaylistMode();
        if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with OFF
        // assumed when there is no playlist.
        Playlist.RepeatMode current = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (current) {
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
        break;
    }
  }

  /**
   * Polls the service position once a second while playing, updating the seek bar when present and
   * the time text in any case. It reschedules itself on the seek bar or, without one, on the time
   * view, and stops rescheduling as soon as the service is not playing.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          final int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          final int pos = audioService.getPosition();
          if (pos != -1) {
            setCurrentTimeText(TimeFormatter.format(pos));
          } else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  public void onPause() {
    super.onPause();
    // The scroll row is saved on every pause so the list reopens at the same place.
    saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained for a configuration change; onPause resets the
    // flag.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();
    playbackMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      final Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register as the audio service broadcast listener.
    if (audioReceiver == null) {
      IntentFilter itf = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
      itf.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
      itf.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
      itf.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
      itf.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
      itf.addCategory(Intent.CATEGORY_DEFAULT);

      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, itf);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter itf = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
      itf.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
      itf.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, itf);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter itf = new IntentFilter("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.PLAYLIST_LOADED");
      itf.addAction("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      itf.addAction("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.PLAYLIST_SAVED");
      itf.addAction("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      itf.addAction("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.ERROR");
      itf.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, itf);
      }
    }
    updatePlaybackState();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // An expandable playlist is reloaded or re-expanded every time they come back
    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus playlistStatus = Radio160487_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(TimeUnit.DAYS.toMillis(1));
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio160487_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      // bindRequested is cleared so the next onStart binds again.
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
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
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    stopBlinking();

    // The cached title view and seek bar are dropped so they are looked up again after restart; a
    // null title view also makes updatePlaybackState reload the now-playing text.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The dialog's scroll offset is captured only while the info dialog is showing; otherwise the
    // previous value is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If access
    // is now granted the pending sound request reruns setTrackSound, which may still ask for
    // storage permission; if not, the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
          setTrackSound(pendingRequestType, pendingTrackIndex);
        }
      } else {
        pendingRequestType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the sound types from setTrackSound, so a granted permission goes
    // straight to startSetRingtone with the parked track index.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Clear the pending request
    pendingRequestType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
   * one, a missing saved copy triggers expansion, and an expanding error ends the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The service gets the new playlist too if it has none or is using this one.
        boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

        // Get the values we need to merge, before we replace the playlists (as we're switching to a new one)
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode playOrder = getPlaylistMode();

        // Get the newly loaded playlist.
        Playlist foundPlaylist = Radio160487_PlaylistManager.getCurrentPlaylist();

        if (foundPlaylist != null) {
          playlist = foundPlaylist;
          // Replay their settings
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          // The service-side state is merged into the new playlist before the list is redrawn, so
          // the playing track stays selected.
          applyPlaylistToService(playlist);

          refreshTrackList();
          // The loaded playlist is saved back at once through the manager.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          // Now that they're set, display them
          updatePlaybackState();
          // A load that finds this playlist paused restarts the blinking time, as a Paused
          // broadcast would.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no usable saved copy exists, the playlist is rebuilt by expansion instead.
        expandPlaylist();
      } else if ("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

        // Get the values we need to merge, before we replace the playlists (as we're switching to a new one)
        final Playlist.RepeatMode repeatMode = getRepeatMode();
        final Playlist.ShuffleMode playOrder = getPlaylistMode();

        final Playlist foundPlaylist = Radio160487_PlaylistManager.getCurrentPlaylist();
        if (foundPlaylist != null) {
          playlist = foundPlaylist;
          // Put back the repeat mode and play order.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playOrder;
          applyPlaylistToService(playlist);
          refreshTrackList();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops whether or not a playlist was found.
        stopRefreshProgress();
      } else if ("com.mivorio.dev531981.app560581.Radio160487.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusRaw = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
        if (statusRaw != null) {
          // PlaylistStatus.valueOf throws IllegalArgumentException for a status string that names
          // no constant; only ERROR_EXPANDING has an effect here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusRaw);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (!"com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Turns audio service broadcasts into control updates, but only while the service plays this
   * screen's playlist; broadcasts for any other playlist are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // don't do any other broadcast action processing if we're not the one playing the audio.
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
        String stateRaw = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
        intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
        // The state extra must name a PlaybackState constant, since valueOf throws for any other
        // string.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateRaw);
        switch (state) {
          // Preparing shows the pause button early, stops blinking and resets the position to
          // "0:00".
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;

          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop the title is blanked unless it already shows the no_track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Playing:
            // Playing refreshes the controls, which also restarts the one-second progress poll.
            updatePlaybackState();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          default:
            break;
        }
        // Every state change redraws the list so row indicators follow the service state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra gives position 0, shown as the time format of 0.
          final int seekPos = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPos);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        } else {
          final int seekPos = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(seekPos));
        }
      } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String rawTitle = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. Non-empty text received while the service is
        // stopped is blanked, unless the title already shows no_track; for example "Song" arriving
        // after a stop shows an empty title.
        if (rawTitle == null || rawTitle.length() == 0) {
          rawTitle = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            rawTitle = "";
          }
        }
        setTrackTitle(rawTitle);
      } else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
        // nothing to do
      } else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
        if (message != null) {
          // A null error message leaves the current title in place.
          setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reconciles cache entries for every track of the playlist in the background, checking cached
   * files on disk and marking which track is playing, paused or streaming. The result is a Boolean
   * telling onPostExecute whether the list must be redrawn. The radio field must be set before
   * execute, since doInBackground reads it without a null check.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio160487 radio;

    @Override
    protected final Object doInBackground(final Object[] objects) {
      Playlist currentList = radio.playlist;
      boolean needsUpdate = false;

      if (currentList != null && radio.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean hasQueueCapability = CacheSettings.isAutoDownloadEnabled();
        // With the audio service bound, playback state is reconciled as well; the other branch
        // only checks cached files.
        if (radio.audioService != null) {
          // If we're the current playlist, we always know exactly what track is playing
          final boolean currentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
          AudioItem currentAudioItem;
          if (currentPlaylist) {
            currentAudioItem = radio.audioService.getCurrentItem();
          } else {
            // Outside the service's playlist, an empty item is used as the current track so no row
            // matches it.
            currentAudioItem = AudioItem.empty();
          }
          int trackCount = radio.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              final boolean isCurrentTrack = audioItem.isSameAs(currentAudioItem);
              if (radio.audioCacheService.hasItem(uri)) {
                // Entries are looked up by uri, so the same uri appearing twice in the playlist
                // shares one cache entry.
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                // If we think it's cached, make sure the cached file is still there.
                if (cacheItem.available) {
                  // A cached entry is marked unavailable when its file is gone. It is also marked
                  // unavailable when the cache is disabled, even if the file is still there.
                  if (!cacheEnabled || !radio.cacheFileExists(cacheItem.filePath)) {
                    radio.audioCacheService.setItemAvailable(uri, false);
                    needsUpdate = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry becomes available only when the cache is enabled and the
                  // file exists. Otherwise it drops back to NONE.
                  if (cacheEnabled && radio.cacheFileExists(cacheItem.filePath)) {
                    radio.audioCacheService.setItemAvailable(uri, true);
                  } else {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  needsUpdate = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued downloads restart only when CacheSettings reports that queueing is
                // possible. Live streams and non-cacheable items are never downloaded.
                if (hasQueueCapability && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    radio.audioCacheService.downloadFile(audioItem.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentTrack)) {
                  // Only the current track of the current playlist can be playing
                  radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  needsUpdate = true;
                }
              }
              // The current track's state is written last and takes precedence over the STOPPED
              // state set above. A current track that is neither playing nor paused is skipped
              // without forcing a redraw.
              if (currentPlaylist && isCurrentTrack) {
                if (radio.audioService.isPlaying()) {
                  // Streaming playback is recorded as STREAMING and playback of a local file as
                  // PLAYING.
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }
                } else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }

                needsUpdate = true;
              }
            }
          }
        } else {
          // Without the audio service, entries are only checked against the cache setting and the
          // files on disk.
          int trackCount = radio.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            AudioItem audioItem = radio.playlist.getItem(i);
            if (audioItem != null) {
              final String uri = audioItem.uri;
              if (radio.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                // Without the service there's no playing state to check; only verify the cached files.
                if (cacheItem.available) {
                  // An available entry whose file still exists while caching is enabled needs no
                  // change and does not trigger a redraw.
                  if (cacheEnabled && radio.cacheFileExists(cacheItem.filePath)) {
                    continue;
                  }
                  radio.audioCacheService.setItemAvailable(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (cacheEnabled && radio.cacheFileExists(cacheItem.filePath)) {
                    radio.audioCacheService.setItemAvailable(uri, true);
                  } else {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                needsUpdate = true;
              }
            }
          }
        }
      } else if (radio.playlist != null) {
        AudioCacheService service = radio.audioCacheService;
      }
      return needsUpdate;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object result) {
      Boolean needsUpdate = (Boolean) result;
      // The list is redrawn only when the task was not cancelled, something changed and the
      // recycler still exists.
      if (!isCancelled() && needsUpdate && radio.recyclerView != null) {
        final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Pushes a newly loaded playlist to the service while keeping the service's current track. When
   * the service holds a different playlist the method returns without changing it; with the same
   * playlist, the playing track is found again in the new list and the service's playback state is
   * copied onto it before the playlist is handed over.
   */
  private void applyPlaylistToService(Playlist playlist) {
    if (audioService != null && playlist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        if (!audioServicePlaylist.isEqualTo(this.playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          // Keep the service's current track selected in the new playlist
          int index = audioServicePlaylist.getCurrentIndex();
          // The service playlist's own index is kept only when it still points at the service's
          // current item. Otherwise the item is looked up in the new playlist, first as the same
          // item and then by uri; a null current item gives -1.
          if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index that is -1 or out of range leaves the new playlist's current index unchanged.
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playerState = audioService.getPlaybackState();
      }
      // A service with no playlist reaches this line directly and simply receives the new one.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }
}
