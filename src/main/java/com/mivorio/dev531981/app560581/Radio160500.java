/*
 * Shows a playlist of radio and audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a second bound AudioCacheService tracking downloaded copies. The list is
 * either built directly from resource arrays or requested from the Radio160500_PlaylistManager
 * service, whose load, expand and error broadcasts hand the result back through its static current
 * playlist. onStart binds both services and registers three local receivers, and onStop undoes all
 * of it. When the audio service connects, its playlist is reconciled with the activity's own and
 * any pending auto-play request is consumed. Track info, sound assignment, sharing and cache
 * actions run through context menus, permission prompts and dialogs 2 and 3.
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
import android.content.res.Resources;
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener; refreshTrackList passes this instance to AudioListAdapter for both
 * adapter roles.
 */
public class Radio160500 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener {

  private static boolean firstLaunch = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it about the "material"
   * parent on each call.
   */
  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();

  /**
   * -1 means no theme has been chosen yet; onCreate replaces it with AppDefaults.getDefaultIndex,
   * and the share actions use it to look up the app name for fallback text.
   */
  int themeIndex = -1;

  /**
   * Written only by onToolbarSwatchReady when a real swatch colour (not -1) arrives, and then used
   * as the background of the music controls container.
   */
  private int toolbarColor;

  /**
   * Null until onServiceConnected and set back to null in onDestroy, so every use first checks it;
   * onServiceDisconnected clears only serviceBound and leaves this reference in place.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Obtained in onCreate, which runs before onStart registers the receivers and before onStop
   * unregisters them, so those calls always find it set.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Each receiver field is non-null exactly while that receiver is registered: onStart creates and
   * registers it only when the field is null, and onStop unregisters it and nulls the field, so
   * repeated start/stop cycles never register twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * onStop cancels this task with interruption and drops the reference so a finished task cannot
   * update a stopped screen.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Mirrors the last text passed to setTrackTitle; it is saved as "StatusText" and fed back
   * through setTrackTitle in onCreate so the title line survives recreation.
   */
  private String statusText;
  /**
   * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); it stays null until the track
   * info dialog has been created once.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog, taken from the live view in
   * onSaveInstanceState and reapplied after layout in onPrepareDialog; reset to 0 whenever new
   * info is shown.
   */
  int trackInfoScrollY;

  /**
   * The track info strings are saved across recreation and rendered by dialog 2, where any null or
   * empty value hides that section's heading, rule and text.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The item whose details dialog 3 is fetching; it is saved as "GettingTrackInfo", and a non-null
   * value in onCreate counts as showing info, which makes the playlist load ignore saved copies.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running info fetch; cancelling dialog 3 or destroying the activity cancels it, and each
   * completion path sets it back to null.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared against an item's URI by isDifferentFromLastHtml and carried across recreation under
   * the "LastBad7Html" key.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes through the manager service rather than being built from
   * resources; onRestart and onStop reload or save only in that case.
   */
  private boolean playlistExpandable;
  /**
   * Requests that the first track start once both the playlist and the audio service are
   * available; set only on a fresh launch that did not come from a notification and cleared after
   * one attempt.
   */
  private boolean autoPlayPending;
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu, or null when the menu has not been built or the action
   * was removed because needRefreshAction is false.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation that was requested before the menu item existed, so
   * onCreateOptionsMenu can start it later; it is also saved in instance state.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  /**
   * The activity's own playlist; after a reconciliation with the service it may be the very
   * instance the service holds, so index and state changes are then shared.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheStatus pendingLoader;

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static checker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Views looked up lazily on first use; onStop nulls trackTitleView and seekBar so they are
   * looked up again, and a null trackTitleView also tells updatePlaybackUi to refresh the title.
   */
  private SeekBar seekBar;
  private TextView timeView;
  private TextView trackTitleView;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * -1 means no pending request; 1, 2 and 3 stand for ringtone, notification and alarm, and the
   * same value doubles as the permission request code read back in onRequestPermissionsResult.
   */
  private int pendingSoundType = -1;
  private int pendingItemIndex = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Single Toast reused by showToast so a quick series of messages replaces the text instead of
   * queueing several toasts.
   */
  private Toast toast = null;
  /**
   * Tint for the play, pause and stop icons and for the title and time text; applyToolbarColor
   * overwrites it from the theme or the toolbar swatch.
   */
  private int currentColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;
  /**
   * serviceBinding is set as soon as bindService is called and serviceBound once the connection
   * arrives; onStop unbinds when either is true so a bind still in progress is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * These flags gate both the context menu entries and their handlers in onContextItemSelected; an
   * entry is offered and acted on only while its flag is true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  private boolean showShareAction = false;
  /**
   * Phase of the blinking time display; each BlinkTimer tick applies it and then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created on the thread that constructs the activity and used to post dialog changes from
   * info-task callbacks back to that thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1 means
   * no request, and it is reset to -1 after one attempt.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through a reference whose get() can yield null, which is
      // why the code after this checks audioService before using it.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Refreshes the controls before reconciliation; it does nothing unless the service already
      // plays this activity's playlist.
      updatePlaybackUi();
      // Resumes the blinking time display when the service is paused on this screen's playlist,
      // matching what the Paused broadcast would have done.
      if (audioService != null && isPlaylistPlaying()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          if (blinkTask != null) {
            blinkTask.start();
          }
        }
      }
      // Reconciles the two playlists: an empty service playlist is replaced by this one without
      // auto-start, while a playlist of the same identity is adopted from the service so both
      // share one instance and the adapter shows the service's current state.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Computed after reconciliation, so it is true whenever one of the two branches above ran.
        // Auto-play starts only when the service is stopped, or paused on another playlist.
        // Example: autoPlayTrack 4 with a stopped service plays track 4; with a service already
        // playing, the request is simply dropped.
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !same)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (audioService.isStopped() || (audioService.isPaused() && !same)) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; the audioService reference is kept until onDestroy.
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  private boolean cacheBinding;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The cast relies on the cache service returning a ServiceBinder; the service reference is
      // used right away without a null check.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      // Selects "audio_cache.dat" first, then passes the activity-specific file name to
      // mergeAndDeleteFile.
      audioCacheService.selectCacheFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteFile("Radio160500_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingLoader = null;
    }
  };

  /**
   * Runs on each BlinkTimer tick, alternating the time view between visible and invisible; it is
   * started when playback pauses and stopped, with the view forced visible, when playback
   * prepares, plays, stops or the activity stops.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        if (blinkVisible) {
          timeView.setVisibility(View.VISIBLE);
        } else {
          timeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second and reschedules itself only while the service reports
   * playing, so the chain ends by itself on pause or stop. A position of -1 shows "0:00"; the
   * callback is posted on the seek bar when there is one, otherwise on the time view.
   */
  private Runnable progressTask = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;
      if (seekBar != null) {
        int seekPos = audioService.getPosition();
        if (seekPos != -1) {
          seekBar.setProgress(seekPos);
          setTimeText(TimeFormatter.format(seekPos));
        } else {
          seekBar.setProgress(seekPos);
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressTask, 1000);
        }
      } else {
        int seekPos = audioService.getPosition();
        if (seekPos != -1) {
          setTimeText(TimeFormatter.format(seekPos));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeView.postDelayed(progressTask, 1000);
        }
      }
    }
  };

  /**
   * Builds the share text for an item. Example: title "Song", artist "A", no album, year "1999"
   * gives "Song (A, 1999)"; a remote item then gets a space and its URI appended. Without a title
   * the URI alone is used and nothing is appended. A non-empty result is wrapped in the
   * listening_to string, otherwise "" is returned so callers can fall back to the app name.
   */
  private String buildNowPlayingText(AudioItem item) {
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        // The parenthesis is added only if at least one of artist, album or year is present, and
        // each part after the first is prefixed with ", ".
        if (haveArtist || haveAlbum || haveYear) {
          text = title + " (";
          if (haveArtist) {
            text += artist;
            if (haveAlbum) {
              text += ", " + album;
            }
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveAlbum) {
            text += album;
            if (haveYear) {
              text += ", " + year;
            }
          } else if (haveYear) {
            text += year;
          }
          text += ")";
        } else {
          text = title;
        }
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // Returning "" rather than a formatted empty string lets the callers test length() to choose
    // their fallback text.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Reconciles cache entries with files on disk and with current playback off the main thread. The
   * activity field must be set before execute. doInBackground returns a Boolean that says whether
   * any entry changed, and onPostExecute then redraws the list.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Radio160500 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      int index;
      boolean changed = false;
      String uri;
      if (activity.playlist != null && activity.audioCacheService != null) {
        CacheItem itemInfo;
        // The settings are read once per run so every item in this pass sees the same values.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // When the service is not playing this playlist, an empty item stands in as the current
          // item, so no playlist item is matched as current during this pass.
          boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(uri)) {
                itemInfo = activity.audioCacheService.getCacheItem(uri);
                // An entry marked available loses that flag when caching is off, it has no file
                // path, or the resolved file no longer exists.
                if (itemInfo.available) {
                  if (!(cacheEnabled && activity.audioCacheService != null &&
                      itemInfo.filePath != null && itemInfo.filePath.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(itemInfo.filePath)).exists())) {
                    activity.audioCacheService.setItemAvailable(uri, false);
                    changed = true;
                  }
                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheEnabled && activity.audioCacheService != null &&
                      itemInfo.filePath != null && itemInfo.filePath.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(itemInfo.filePath)).exists()) {
                    activity.audioCacheService.setItemAvailable(uri, true);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = itemInfo.state;
                // Queued entries start downloading only when auto-download is enabled and the item
                // is downloadable and not a live stream.
                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) {
                  if (!isPlaylist || !isCurrent) {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current item's state is rewritten from the service on every pass, whether or
              // not it had a cache entry: STREAMING or PLAYING while playing, PAUSED while paused,
              // and unchanged when stopped.
              if (isPlaylist && isCurrent) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          int count = activity.playlist.size();
          for (index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                itemInfo = activity.audioCacheService.getCacheItem(uri);
                if (itemInfo.available) {
                  if (!(cacheEnabled && activity.audioCacheService != null &&
                      itemInfo.filePath != null && itemInfo.filePath.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(itemInfo.filePath)).exists())) {
                    activity.audioCacheService.setItemAvailable(uri, false);
                    changed = true;
                  }
                } else if (itemInfo.state == CacheItem.CacheState.DOWNLOADED) {
                  // Same outcome as the DOWNLOADED branch above, written with the test inverted.
                  if (!(cacheEnabled && activity.audioCacheService != null &&
                      itemInfo.filePath != null && itemInfo.filePath.length() > 0 &&
                      new File(activity.audioCacheService.getFilePath(itemInfo.filePath)).exists())) {
                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  } else {
                    activity.audioCacheService.setItemAvailable(uri, true);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Object result) {
      // The background result is always a Boolean; a cancelled task or a missing list view skips
      // the redraw.
      boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  /**
   * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog view
   * only while track info is showing, and the pending item is written only when a fetch is in
   * progress.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Only the superclass runs here; this class restores its own state in onCreate.
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Records the request first so the dialog callbacks and onRequestPermissionsResult can finish it
   * later. soundType doubles as the permission request code, and 1, 2 and 3 match the cases
   * handled there. If storage permission is already held, the sound is set right away and the
   * pending fields are cleared.
   */
  private void requestStoragePermissionThenSet(int soundType, int itemIndex) {
    pendingSoundType = soundType;
    pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {
      // When the platform says a rationale should be shown, the user confirms first; a negative
      // answer or a cancel drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    ActivityCompat.requestPermissions(Radio160500.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default: {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingItemIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
      }
    } else {
      // Maps the internal 1, 2 and 3 codes to RingtoneManager types; any other value sets nothing
      // but still clears the pending fields.
      switch (soundType) {
        case 1: setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM); break;
      }
      pendingSoundType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Asks the manager service to load the saved playlist JSON if it is no older than maxAgeMillis;
   * a value of 0 means reload now. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, and the latter makes the receiver expand the list from resources.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    Intent intent = new Intent(
        "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.action.LOAD",
        null, Radio160500.this, Radio160500_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME",
        "Radio160500_playlist.json");
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
    startService(intent);
  }

  /**
   * May be called from a stream-info callback, so the fields and dialog changes are posted to the
   * handler. The task references are cleared first so a cancel of dialog 3 no longer finds a task.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String artist = "";
          String album = "";
          String year = "";
          String description = "";
          // With real stream info the title gets the current song title after two line separators,
          // and the stream-status text is built from the status and listener figures; a
          // streamStatus of 0 selects the offline wording.
          if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            String statusText = getString(
                info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            statusText += lineSeparator +
                getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
            description = statusText;
          } else {
            trackInfoTitle = item.title;
          }
          // Stream info never supplies artist, album or year, so those sections are hidden in
          // dialog 2 and only the title, status text and the item's description appear.
          trackInfoShoutcast = description;
          trackInfoArtist = artist;
          trackInfoAlbum = album;
          trackInfoYear = year;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * The same listener serves both buttons and tells them apart by the which argument; the cancel
   * listener covers back-press or outside-touch dismissal.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, listener)
        .setNegativeButton(android.R.string.no, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  private void updatePlayPauseVisibility(boolean playing) {
    // The pause button shows only when playback is running and the service plays this activity's
    // playlist; otherwise play shows. Exactly one of the two is visible whenever both views exist.
    boolean showPauseButton = playing && isPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isDifferentFromLastHtml(String html) {
    // A null URI counts as not different, which sends the loading path straight to showing empty
    // stream info.
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Stores the pending request, then on confirmation opens the system write-settings screen for
   * this package with request code 50; onActivityResult resumes with the storage permission step
   * if the permission was granted.
   */
  private void requestWriteSettingsPermission(int soundType, int itemIndex) {
    pendingSoundType = soundType;
    pendingItemIndex = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                permissionIntent.setData(
                    Uri.parse("package:com.mivorio.dev531981.app560581"));
                startActivityForResult(permissionIntent, 50);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                pendingSoundType = -1;
                pendingItemIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingSoundType = -1;
            pendingItemIndex = -1;
          }
        });
  }

  private void showToast(String text) {
    // Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
    // again.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void applyToolbarColor(int color) {
    // -1 means no explicit colour: the theme's toolbar primary colour is used, and if that theme
    // attribute is missing currentColor keeps its previous value.
    if (color == -1) {
      int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (res != 0) {
        res = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, res));
        currentColor = res;
      }
    } else {
      currentColor = color;
    }
    secondaryColor = currentColor;
    // secondaryColor defaults to currentColor and is derived from the toolbar theme when that
    // attribute resolves.
    int res = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (res != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, res), currentColor);
    }
    // The icons are tinted with SRC_IN, so only their shape is kept and the fill takes
    // currentColor.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(currentColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(currentColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no separate write-settings grant, so it is treated as held.
    boolean canWriteSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  /**
   * Checks run in order: external storage mounted, playlist present, index valid, item not a live
   * stream, and a phone radio when a ringtone is requested. Each failed check shows its own long
   * toast; only if all pass is the item, the playlist folder and the type sent to
   * SetRingtoneService.
   */
  private void setItemAsSound(int itemIndex, int soundType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(Radio160500.this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                .show();
          } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio160500.this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                .show();
          } else {
            Intent intent = new Intent(Radio160500.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE",
                soundType);
            startService(intent);
          }
        } else {
          Toast.makeText(Radio160500.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio160500.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio160500.this,
              getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
              Toast.LENGTH_LONG)
          .show();
    }
  }

  private static boolean isExternalStorageMounted() {
    // Compares against MEDIA_MOUNTED only, so a read-only mount counts as not mounted.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void setTimeText(String text) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(text);
    }
  }

  /**
   * statusText is updated even when the title view cannot be found, so the text is still saved in
   * instance state.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Sets the playlist's current index first, then reads the item at the same position from the
   * adapter. Nothing plays unless both an adapter item and a connected service exist; the service
   * gets this playlist without auto-start and a play intent carrying the index.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached view makes updatePlaybackUi fetch the now-playing text again.
      trackTitleView = null;
      // If the service is not bound yet, the play intent is also used to bind; once the connection
      // arrives, onServiceConnected refreshes the UI.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Accepts only the three RingtoneManager types used by setItemAsSound; any other value throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int soundType) {
    int resId;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + soundType);
      }
    }
    return getString(resId);
  }

  private static String getAnalyticsEventName() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio160500_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the first fully visible row so refreshTrackList can scroll back to it later.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only manager-loaded playlists are refreshed on return: an EXPANDED status re-expands from
    // resources, and a SAVED status reloads the saved copy.
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio160500_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        loadExpandedPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // one day
        loadPlaylistWithMaxAge(86400000L);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Re-read on each start so a preference change made elsewhere is picked up.
    playerMode = PodcastPreferences.getPlayerType(this);
    // The binding flag blocks a second bind while a previous one is still pending. The START
    // action carries player type 3, the same value this class assigns to audioService.playerType.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBinding) {
      cacheBinding = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      // Listens for five audio service broadcasts; the same actions are compared by name in
      // AudioServiceReceiver.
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
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      // Listens for the five playlist manager outcomes handled by PlaylistManagerReceiver.
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Has an effect only when a service reference is still held from an earlier connection; a
    // fresh bind refreshes the UI in onServiceConnected instead.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // An expandable playlist is saved on stop unless the manager is already saving or expanding
    // it.
    if (playlistExpandable) {
      if (!Radio160500_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds and clears both flags, so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound || cacheBinding) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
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
    // Stops blinking, forces the time view visible and removes any pending progress callback, so
    // no tick runs while stopped.
    if (blinkTask != null && timeView != null) {
      blinkTask.stop();
      timeView.setVisibility(View.VISIBLE);
      timeView.removeCallbacks(progressTask);
    }
    trackTitleView = null;
    seekBar = null;
    // Collapses the refresh action and clears the deferred-start flag.
    stopRefreshAnimation();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        // Play hands this playlist to the service and starts the playlist's current index, or
        // track 0 when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // Previous and next go to the service only while it plays this playlist; otherwise only
        // the local current index moves and the list is redrawn.
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio160500.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio160500.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the button toggles
        // between the two.
        if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // A missing playlist or repeat mode counts as OFF, so the cycle OFF, ONE_TRACK,
        // ALL_TRACKS, OFF starts with ONE_TRACK.
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default: {
            break;
          }
        }
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change restart; onPause resets it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  private void loadExpandedPlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio160500_PlaylistManager.class);
    // Builds an empty playlist shell with the folder, current shuffle order, repeat OFF and the
    // class name as id, and stores it as the manager's current playlist before EXPAND starts. The
    // manager fills it from the four resource arrays, saves it because of SAVE_AFTER_EXPANDING,
    // and answers with PLAYLIST_EXPANDED or an ERROR_EXPANDING status, either of which stops the
    // animation.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio160500/radio_playlist_20";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio160500_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio160500_track_files);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio160500_track_titles);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio160500_track_descriptions);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio160500_track_types);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME",
        "Radio160500_playlist.json");
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the content ad into the same layout used in onCreate.
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancels any running info fetch so its callback does not act on a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  private void refreshTrackList() {
    if (recyclerView == null)
      return;

    // The adapter is created once; later calls only swap in the current playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(Radio160500.this, this, this,
          playlist, R.layout.audio_list_row_radio160500));
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scroll position is restored on every refresh, using the index stored by saveListPosition.
    restoreListPosition();
    // Whichever of this method and onServiceConnected first sees both the playlist and the service
    // consumes the auto-play request.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on a different playlist. The
        // request is consumed even when it does not start.
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !same)) {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  private SharedPreferences getAppPreferences() {
    // Named preferences file holding the REPEAT_MODE and PLAYLIST_MODE values written by
    // setRepeatMode and setPlayOrder.
    String name = "com.mivorio.dev531981.app560581.AudioActivity";
    return getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlayOrder() {
    // Source order: the activity's playlist, then the service, then SEQUENTIAL when neither is
    // available.
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // Share is promoted to an always-shown action when showShareAction is set and removed from the
    // menu otherwise.
    boolean shareEnabled = showShareAction;
    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for manager-loaded playlists; if an animation was requested
    // before the menu existed, it starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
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
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts as handled; items that should also reach the superclass reset it to false.
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.share: {
        // Text priority: the service's now-playing text unless it equals the no_track placeholder,
        // plus the URI of a remote current item; otherwise the playlist's current item; and if all
        // are empty, the app name.
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += audioItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          String name = AppDefaults.getAppName(this, themeIndex);
          text = getString(R.string.listening_to, name);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        break;
      }
      case R.id.refresh: {
        // Saves the scroll position before re-expanding so the rebuilt list reopens at the same
        // row.
        saveListPosition();
        loadExpandedPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Shuffle items are applied here and then also passed to the superclass by returning false.
      case R.id.shuffle_mode_off: {
        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      }
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
          setRepeatMode(repeat, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeat, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeat, null);
        } else {
          handled = false;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      default: {
        handled = false;
        break;
      }
    }
    if (handled) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private boolean isPlaylistPlaying() {
    // True only when the service exists and holds a playlist of the same identity; it does not
    // check whether anything is actually playing.
    boolean result = false;
    if (audioService != null) {
      if (playlist != null) {
        result = playlist.isSamePlaylist(audioService.getPlaylist());
      }
    }
    return result;
  }

  private boolean hasTelephony() {
    // When no TelephonyManager is available the device is assumed to have a phone radio.
    boolean hasTelephony = true;
    TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null) {
      hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    return hasTelephony;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2: { // track info
        // Each of the five sections is shown only when its text is non-empty; otherwise its
        // heading, rule and text are hidden together.
        if (showingTrackInfo && trackInfoView != null) {
          TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            CharSequence displayTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title);
            text.setText(displayTitle);
          }
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
              // Posted so the saved offset is applied after the description has been laid out;
              // scrolling earlier could be clamped to a shorter height.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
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
        }
        break;
      }
      case 3: { // loading track info
        // The fetch starts every time the loading dialog is prepared. A null pending item just
        // removes the dialog, posted to the handler so removal happens after showDialog has
        // finished.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null) {
          // Live streams fetch stream info unless the URI equals lastBadHtml, in which case empty
          // info is shown at once.
          if (item.type.isLiveStream()) {
            if (isDifferentFromLastHtml(item.uri)) {
              pendingTrackInfoItem = item;
              // The callback receives this activity and the item, so the result can be shown for
              // the right track.
              StreamInfoTask.DownloadListener2 callback = new Radio160500$15(this, item);
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            pendingTrackInfoItem = item;
            TrackInfoListener callback = new TrackInfoListener() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                // A null info object turns into empty strings, so only the title and description
                // sections appear.
                final String artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoArtist = artist != null ? artist : "";
                trackInfoAlbum = album != null ? album : "";
                trackInfoYear = year != null ? year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (item.isAsset()) {
              AssetInfoTask infoTask = new AssetInfoTask(callback);
              trackInfoTask = infoTask;
              try {
                String itemUri = item.uri;
                // Asset paths are joined to the folder. Example: folder
                // "Radio160500/radio_playlist_20" and URI "a.mp3" open
                // "Radio160500/radio_playlist_20/a.mp3"; an empty or null folder opens the URI as
                // it is.
                String folder = playlist != null ? playlist.folder : "Radio160500/radio_playlist_20";
                String fromUri = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                AssetFileDescriptor afd = getAssets().openFd(fromUri);
                infoTask.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException ex) {
                // If the asset cannot be opened, the fetch is abandoned and the loading dialog is
                // removed through the handler.
                ex.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                    }
                  });
                }
              }
            } else {
              RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
              trackInfoTask = remoteTask;
              remoteTask.execute(new String[]{item.uri});
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2: { // track info
        // Inflates the view that onPrepareDialog fills; both the OK button and a cancel clear
        // showingTrackInfo so the dialog is not saved as showing.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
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
      }
      case 3: { // loading track info
        // Indeterminate progress while info loads; a cancel stops the task and removes the dialog
        // so the next showDialog(3) creates and prepares it again.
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
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }
    return dialog;
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int id) {
    // The group id encodes the action (6 track info, 1 to 4 ringtone, notification, alarm and
    // share) and the item id carries the list position; onContextItemSelected decodes the same
    // pair.
    if (playlist != null && playlist.isValidIndex(id)) {
      AudioItem item = playlist.getItem(id);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only when allowed and the device has a phone radio, matching the check
      // in setItemAsSound.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onItemClick(int index) {
    // Negative positions are ignored.
    if (index < 0) return;
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int id = item.getItemId();
    // An item id of -1 carries no list position and goes straight to the superclass.
    if (id != -1) {
      switch (item.getGroupId()) {
        case 6: { // track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              // Storing the item before showDialog(3) is required because onPrepareDialog reads it
              // to start the fetch.
              pendingTrackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }
        case 1: { // ringtone
          if (ringtoneAllowed) {
            // For each sound type the write-settings grant comes first and the storage permission
            // second; both paths end in setItemAsSound with the same code.
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(1, id);
            } else {
              requestWriteSettingsPermission(1, id);
            }
          }
          break;
        }
        case 2: { // notification sound
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(2, id);
            } else {
              requestWriteSettingsPermission(2, id);
            }
          }
          break;
        }
        case 3: { // alarm sound
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermissionThenSet(3, id);
            } else {
              requestWriteSettingsPermission(3, id);
            }
          }
          break;
        }
        case 4: { // share
          if (shareAllowed) {
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                      AppDefaults.getAppName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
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
        }
        case 11: { // download and play when ready
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              // Two separate codes from RequestCodes.next keep the play and reload PendingIntents
              // from matching each other or earlier ones, since PendingIntents with the same
              // request code and intent are treated as one.
              int code = RequestCodes.next();
              Playlist thisPlaylist = playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
              if (thisPlaylist != null) {
                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID",
                    thisPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX",
                  Radio160500_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
              }
              // The nested load intent lets the audio service reload this playlist when it fires
              // the play intent after the download.
              Intent loadIntent = Radio160500_PlaylistManager
                  .createLoadIntent(this, "Radio160500_playlist.json");
              playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
              if (pendingIntent != null) {
                // Uses the bound cache service when available; otherwise the same download is
                // requested through a DOWNLOAD intent carrying the autoplay PendingIntent.
                if (audioCacheService != null) {
                  audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case 12: { // download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }
        case 13: { // cancel download
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14:
        case 15: { // play
          playTrack(id);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: { // pause
          // Pause and stop act only when the chosen row is the service's current track on this
          // playlist.
          if (audioService != null && playlist != null &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 17: { // stop
          if (audioService != null && playlist != null
              && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          break;
        }
        case 18: { // cancel playback
          if (audioService != null && playlist != null) {
            boolean update = false;
            // Cancelling the current track stops the service and resets the item's progress to 0;
            // for any other track only the progress is reset. The list is redrawn if either
            // happened.
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setItemProgress(playlist.getUri(id), 0);
              }
              update = true;
            } else if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getUri(id), 0);
              update = true;
            }
            if (update) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: { // delete cached file
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              // Deletes through the bound cache service when present, otherwise through a DELETE
              // intent.
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must be set before onStart, which registers the receivers through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio160500_activity_title);
    // Inflates the radio controls into the stub and hides the stub when inflation returns nothing;
    // the buttons below are looked up only after this.
    ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
    if (controls != null) {
      controls.setLayoutResource(R.layout.radio_controls);
      controls.setInflatedId(View.NO_ID);
      if (controls.inflate() == null) {
        controls.setVisibility(View.GONE);
      }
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (themeIndex == -1) {
      themeIndex = AppDefaults.getDefaultIndex(this);
    }
    boolean showingInfo;
    // Restores the keys written by onSaveInstanceState; a pending info fetch counts as showing
    // info even if the dialog flag was false.
    if (savedInstanceState != null) {
      showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = showingInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        showingInfo = true;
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
    } else {
      showingInfo = false;
    }
    boolean fromNotification = false;
    Intent intent = getIntent();
    // Launch extras are read only on a fresh start, so recreation after rotation does not replay
    // the auto-play request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // Opening from a notification does not auto-play the first track.
    autoPlayPending = savedInstanceState == null && !fromNotification;
    // Unless the manager is already loading or expanding, an expandable list is loaded through the manager service.
    // Otherwise the list is built directly from the resource arrays.
    if (!Radio160500_PlaylistManager.isLoadingOrExpanding(this)) {
      // The track-type and file resource arrays decide whether the list needs the manager; the
      // flag is also saved in instance state.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio160500_track_types, R.array.Radio160500_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // reload at once when track info is pending, else accept a playlist up to one day old
        loadPlaylistWithMaxAge(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160500/radio_playlist_20";
        builder = builder.addTracks(this,
            R.array.Radio160500_track_files, R.array.Radio160500_track_titles,
            R.array.Radio160500_track_descriptions, R.array.Radio160500_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshTrackList();
      }
    } else {
      // While the manager is busy, the flags are recomputed only on a fresh start; the playlist
      // itself arrives later through the manager's broadcast.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio160500_track_types, R.array.Radio160500_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio160500_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // Stores the display rotation at creation time.
      displayRotation = display.getRotation();
    }
    // -1 applies the theme's primary colour until onToolbarSwatchReady supplies a swatch.
    applyToolbarColor(-1);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the sound types passed to requestPermissions; the sound is set only
    // when the first result is granted, and the pending fields are cleared whatever the outcome.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingSoundType = -1;
    pendingItemIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // returning from the write settings screen
    if (requestCode == 50) {
      // Returning from the settings screen continues only if the grant is now held and a request
      // is still pending; otherwise the request is dropped.
      if (canWriteSettings()) {
        if (pendingSoundType != -1 && pendingItemIndex != -1) {
          requestStoragePermissionThenSet(pendingSoundType, pendingItemIndex);
        }
      } else {
        pendingSoundType = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Applies the mode to the service and to the local playlist, then persists its name under
   * REPEAT_MODE with a synchronous commit; the toast is skipped when the text is null, as with the
   * options-menu items.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Updates both the local and the service playlist, since they can be different instances, and
   * persists the mode under PLAYLIST_MODE.
   */
  private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String toastText) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void startRefreshAnimation() {
    boolean pending = false;
    // Expands the refresh action view when the menu item exists; otherwise the start is deferred
    // and remembered for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    } else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private void updatePlaybackUi() {
    // Acts only while the service plays this playlist. The title is refreshed only when the cached
    // title view was cleared, and any queued progress tick is removed before a new one is posted
    // so only one polling chain runs.
    if (audioService != null && isPlaylistPlaying()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPos = audioService.getPosition();
        if (seekPos != -1) {
          setTimeText(TimeFormatter.format(seekPos));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeView != null) {
            timeView.removeCallbacks(progressTask);
            timeView.postDelayed(progressTask, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseVisibility(audioService.isPlaying());
    }
  }

  private void syncServicePlaylist(Playlist newPlaylist) {
    // Carries the current index and playback state from the service's playlist to a newly loaded
    // one, then hands the new one to the service. If the service holds a different playlist of
    // another identity, the method returns without changing the service.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept if its item still matches the service's current item;
          // otherwise the item is looked up in the new list, first as an item and then by URI.
          // Example: the service is at index 5 but its current item X now sits at 7 in the new
          // list, so the new current index becomes 7.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied whenever the service had a playlist; without one the new
        // playlist is set with its own state.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Decided before the playlist is replaced: true when the service has no playlist or holds
        // this one, so it should receive the new copy.
        boolean isPlaying = audioService == null ? false :
            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayOrder();
        // getCurrentPlaylist hands over the result the manager service left behind. When it yields null
        // the broadcast changes nothing here.
        Playlist loaded = Radio160500_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          // Repeat is reset to OFF and the current shuffle order is kept; the list is synced with
          // the service, redrawn and saved again through the manager.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          savePlaylist();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              if (blinkTask != null) {
                blinkTask.start();
              }
            }
          }
        }
        return;
      }
      if ("com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No usable saved copy, so the playlist is rebuilt from resources.
        loadExpandedPlaylist();
        return;
      }
      if ("com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handover as for a loaded playlist, but without saving here, since the expand
        // request asked the manager to save after expanding; the refresh animation stops whether
        // or not a playlist arrived.
        boolean isPlaying = audioService == null ? false :
            audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlayOrder();
        Playlist loaded = Radio160500_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshTrackList();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
        return;
      }
      if ("com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
        return;
      }
      if ("com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        String status = intent.getStringExtra(
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant; only ERROR_EXPANDING has an effect here.
          PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
          switch (statusCode) {
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  private void savePlaylist() {
    Intent intent = new Intent(
        "com.mivorio.dev531981.app560581.Radio160500.PlaylistManager.action.SAVE",
        null, Radio160500.this, Radio160500_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME",
        "Radio160500_playlist.json");
    // The manager reads the playlist from its static current slot, so it is stored there before
    // the SAVE intent is sent.
    Radio160500_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void restoreListPosition() {
    // Uses the activity's own preferences; without a stored index it scrolls to row 0.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // NO_POSITION, for example with an empty list, is stored as 0; the player state and current
      // track are saved alongside when a playlist exists.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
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
  protected void onToolbarSwatchReady(int color, int accent) {
    // A colour of -1 leaves the controls background unchanged; the accent goes to
    // applyToolbarColor, where -1 falls back to the theme colour.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
      if (container != null) {
        container.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColor(accent);
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Every broadcast is ignored unless the service plays this activity's playlist.
      if (isPlaylistPlaying()) {
        if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
          intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
          // valueOf throws for a missing or unknown state name. Preparing and Stopped reset the
          // seek bar and time, Playing restarts progress polling, Paused starts blinking, and
          // every state ends with a list redraw so the rows show the new state.
          switch (AudioService.PlaybackState.valueOf(stateName)) {
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseVisibility(true);
              if (blinkTask != null && timeView != null) {
                blinkTask.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
            }
            case Playing: {
              updatePlaybackUi();
              updatePlayPauseVisibility(true);
              if (blinkTask != null && timeView != null) {
                blinkTask.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              break;
            }
            case Paused: {
              updatePlayPauseVisibility(false);
              if (blinkTask != null) {
                blinkTask.start();
              }
              break;
            }
            case Stopped: {
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              updatePlayPauseVisibility(false);
              if (blinkTask != null && timeView != null) {
                blinkTask.stop();
                timeView.setVisibility(View.VISIBLE);
              }
              // On stop, the title is cleared unless it already shows the no_track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            }
            default: {
              break;
            }
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
          return;
        }
        if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            // A missing position extra counts as 0 and shows "0:00".
            int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
            setTimeText(TimeFormatter.format(position));
          }
          return;
        }
        if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
          // Empty text shows the no_track placeholder; when the service is stopped and a
          // non-placeholder title is shown, the text is blanked instead.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
          setTrackTitle(text);
          return;
        }
        if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
          return;
        }
        if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
          // An error message replaces the title line; a broadcast without a message changes
          // nothing.
          if (message != null) {
            setTrackTitle(message);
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
}
