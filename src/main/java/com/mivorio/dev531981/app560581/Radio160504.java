/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to a bound AudioService as started-service
 * intents with a track index and player type 3. State comes back through local broadcasts:
 * AudioServiceReceiver updates the title, time text and play/pause buttons, and
 * PlaylistManagerReceiver installs playlists that Radio160504_PlaylistManager loaded or expanded,
 * hands them to the service and refreshes the adapter. onStart binds the audio and cache services
 * and registers the receivers, and onStop undoes each step, so the service and view fields are
 * only reliable between those two calls. Context-menu actions cover track info dialogs, sharing,
 * cache downloads, and setting a track as a system sound after permission checks.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the player buttons and also the adapter's item-click
 * and context-menu listener. That is why list taps arrive in onItemClick and long presses arrive
 * in onCreateItemContextMenu further down, with the row position as the only argument.
 */
public class Radio160504 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    // Broadcast receiver for handling broadcasts from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the audio service's state, position, now-playing text and error broadcasts.
         * Every broadcast is dropped unless the bound service holds this screen's playlist, so
         * playback of another playlist never changes these controls or the list rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts while we're not playing the current playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);

                // The state extra is parsed with PlaybackState.valueOf, so a missing state throws
                // NullPointerException and an unknown name throws IllegalArgumentException instead
                // of reaching the default branch.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Playing stops the pause blink and forces the time view back to VISIBLE,
                    // because a blink stopped mid-cycle could otherwise leave the time hidden
                    // while audio plays.
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        updateNowPlaying();
                        updatePlayControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blink, so the frozen time
                    // flashes until a later Playing, Preparing or Stopped state, or onStop, stops
                    // it again.
                    case Paused:
                        updatePlayControls(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // Stopped resets the seek bar and time to 0:00, shows the play button and
                    // clears the title. The title is left alone when statusText is null or already
                    // shows the no-track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);

                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text at once and passes true to
                    // updatePlayControls, so the pause button appears before any audio is heard
                    // and the previous position is reset to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change repaints the whole list, so row indicators for the current
                // item follow the new state. recyclerView must exist by now; it is set in
                // onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {

                // Both branches format the SEEK_POSITION extra, which defaults to 0, with
                // TimeFormatter and write it to the time view. Only the first branch also moves
                // the seek bar.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String timeText = TimeFormatter.format(seekPos);
                    setTimeText(timeText);
                }
                else {
                    hasTimeDisplay();
                    int seekPos = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPos);
                    setTimeText(timeText);
                }

            }
            else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // A null or empty text becomes the no-track string. This local statusText shadows
                // the field of the same name, which the stopped-state check below reads through
                // Radio160504.this.
                showsNowPlayingText();
                String statusText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                }
                else {
                    // While stopped, keep showing the last status instead of the new text
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        Radio160504.this.statusText != null &&
                        !Radio160504.this.statusText.equals(getString(R.string.no_track))) {
                        // When the service is stopped and the title already shows something other
                        // than the no-track string, the incoming text is replaced by an empty
                        // string, so the title is cleared instead of updated.
                        statusText = "";
                    }
                }

                // setTrackTitle also copies the text into the statusText field, which is saved for
                // recreation and compared again on the next broadcast.
                setTrackTitle(statusText);
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                // An error broadcast without a message leaves the current title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // The receiver that listens for broadcasts from the audio cache
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheSyncEnabled();
        }
    }

    // Start playing the track at the specified index and advance the playlist to that track
    private void playTrack(int trackIndex) {

        // The playlist's current index moves even when the checks below then return early, so the
        // list selection can change without any playback request being sent.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // If track to play doesn't exist, or we're not connected to the service, then do nothing
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The adapter decides whether the index names a track. A missing adapter, a null item or
        // an unbound service ends the call without starting anything.
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item == null || audioService == null) {
            return;
        }

        // The service receives this playlist before the play intent, so the TRACK_INDEX extra
        // refers to this playlist. Player type and auto-start are set directly on the bound
        // instance, not through intent extras.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);

        // The play action and target class come from the bound service itself. The same intent is
        // reused below for bindService when the connection is not yet up.
        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
        startService(serviceIntent);

        // updateNowPlaying only sets the title while trackTitleView is null. Clearing the field
        // here makes the next update look the view up again and show the service's text for the
        // new track.
        trackTitleView = null;

        // serviceBindRequested marks a pending bind so onStart does not bind a second time and
        // onStop still unbinds it. When the bind completes, onServiceConnected calls
        // updateNowPlaying itself.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            updateNowPlaying();
        }
    }
    /**
     * Returns false when the service is unbound or no playlist is loaded. Otherwise
     * Playlist.isSamePlaylist compares this playlist with the service's playlist. The field is
     * copied to a local before both reads.
     */
    private boolean isPlayingThisPlaylist() {
        AudioService svc = audioService;
        if (svc == null || playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(svc.getPlaylist());
    }

    /**
     * Control views are looked up lazily with findViewById and may stay null if the inflated
     * controls lack them. onStop nulls trackTitleView and seekBar so they are looked up again
     * after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view offset.
     */
    private View trackInfoView;
    /**
     * The item whose info dialog 3 is loading. It is set by the track info context action and
     * cleared when the load finishes, fails or is cancelled. It is saved across recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info load, cancelled by onDestroy and by the progress dialog's cancel listener.
     */
    TrackInfoTask trackInfoTask;

    private CacheStatus adLoadTask;

    /**
     * Used by restoreListPosition and saveListPosition to move to and read the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The screen's current playlist. It is replaced by manager loads and expansions, and by the
     * service's own instance when both refer to the same playlist, so that index and state are
     * shared.
     */
    private Playlist playlist;
    /**
     * playlistExpandable chooses between loading through the playlist manager and building
     * directly from resource arrays. needRefreshAction decides whether the refresh menu item is
     * kept. Both survive recreation through the bundle.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * True on a fresh start that did not come from a notification. The first of updateListAdapter
     * or onServiceConnected that has both a playlist and a service starts track 0 if the player is
     * idle, then clears it.
     */
    private boolean autoPlayPending;

    /**
     * The texts shown by dialog 2 are kept in fields so onPrepareDialog can refill the dialog
     * after recreation. onSaveInstanceState and onCreate carry them under matching bundle keys.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Compared with a live stream's URI by isDifferentFromLastBadHtml. When they are equal, the
     * stream info download is skipped and an empty result is shown at once.
     */
    volatile String lastBadHtml;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle. It is saved as StatusText and compared with the
     * no-track string by the broadcast receiver.
     */
    private String statusText;

    /**
     * The bound service instance, set in onServiceConnected and nulled only in onDestroy.
     * Broadcasts, clicks and menu actions can arrive before binding, so almost every use is
     * null-checked first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The bound and requested flags let onStart bind only once and let onStop unbind even when the
     * connection callback has not arrived yet.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Cancelled and cleared in onStop, so no sync pass outlives the bound services it reads.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingRequestCode, this keeps a sound request alive across permission dialogs
     * and the write-settings screen. Both return to -1 once the request is handled or refused.
     */
    private int pendingTrackIndex = -1;

    /**
     * Set true when the framework asks for a retained instance, and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBound turns true in onServiceConnected. serviceBindRequested turns true when
     * bindService is called. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * refreshProgressActive records that progress should show while the refresh item does not
     * exist yet. onCreateOptionsMenu replays it once the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;

    /**
     * These flags gate the ringtone, notification, alarm and share context items and the share
     * action in the options menu.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = false;
    private boolean showShareAction = false;

    /**
     * Registered in onStart and unregistered in onStop, so playlist results are handled only while
     * the screen is started.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about this activity with the string
     * material.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Flipped on each blink tick to move the time view between VISIBLE and INVISIBLE.
     */
    private boolean titleBlinkOn = false;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * controlsBackgroundColor comes from onToolbarSwatchReady. controlColor and controlAccentColor
     * are replaced by applyColors, which runs in onCreate and again when the toolbar swatch is
     * ready.
     */
    private int controlsBackgroundColor;
    private int controlColor = -536870913;
    private int controlAccentColor = -536870913;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when isPlaying is true and
     * the service holds this playlist, so playback of another playlist shows the play button here.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean playingThisPlaylist = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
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
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText before touching the view, so the value is kept for saving and
     * comparison even when the title view is missing.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Looks up the time view once and then reuses it. A missing view makes this a no-op.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Fixed settings for this screen: no seek bar, a time display, now-playing text shown, and no
     * cache sync.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * The repeat mode that every loaded or expanded playlist is reset to, and the starting point
     * of the repeat toggle when the playlist has none.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Connection for the audio service, bound from onStart or playTrack. On connect it reconciles
     * this screen's playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {

            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) localBinder;
            // The service instance comes from the binder's serviceRef. If that yields null,
            // audioService stays null and the checks below skip their work, even though
            // serviceBound is set.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Now that service has connected, ensure we have the current state
            hasTimeDisplay();
            updateNowPlaying();

            // If the service is already paused on this playlist when the bind completes, the blink
            // starts here, so a screen opened during a pause does not wait for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist savedList = audioService.getPlaylist();
                // A service with no playlist or an empty one adopts this screen's playlist. A
                // service holding the same playlist wins instead: this screen and the adapter
                // switch to the service's instance, so both share one current index.
                if (savedList == null || savedList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheSyncEnabled());
                }
                else {

                    // Use the service's playlist if it is the same as ours
                    if (playlist.isSamePlaylist(savedList)) {
                        playlist = savedList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedList);
                        }
                    }
                }

                isCacheSyncEnabled();

                // autoPlayTrack from the launch intent takes priority over autoPlayPending. Either
                // one plays only when the service is stopped, or paused on another playlist.
                // Example: AutoPlayTrack 4 while paused on another playlist calls playTrack(4);
                // paused on this playlist, nothing plays. Flags clear either way.
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrent)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared. audioService keeps its last instance until onDestroy
        // nulls it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {

            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) localBinder;
            // The cache service instance comes from the same ServiceBinder type used for the audio
            // service.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheServiceBound = true;

            // Tell the cache service which files to use
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160504_cache.dat");
            isCacheSyncEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag. The stale audioCacheService reference is not cleared here.
            cacheServiceBound = false;
            adLoadTask = null;
            isCacheSyncEnabled();
        }
    };

    // Checks whether the cached file with the given name exists
    private boolean isCachedFileAvailable(String fileName) {
        // Returns false without a cache service or with a null or empty name. Otherwise it checks
        // the disk for the path that getFilePath builds from the name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // A task that iterates a playlist and performs the following actions:
    //      1) If a cache service is available, validate all items marked as cached or queued
    //      2) If an audio service is available, ensure that the item playing and the item paused
    //         are also marked as such in the cache
    final class CacheSyncTask extends AsyncTask {

        /**
         * The owning activity, read from the background thread. It must be assigned before
         * execute, because doInBackground dereferences it immediately.
         */
        Radio160504 radio;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist playlist = radio.playlist;
            boolean modified = false;

            if (playlist != null && radio.audioCacheService != null) {

                // Files only count as available while caching is enabled. With caching off, every
                // entry marked available becomes unavailable, and every DOWNLOADED entry drops to
                // NONE.
                boolean haveNetwork = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (radio.audioService != null) {

                    boolean playingThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays some other playlist, the playing item is
                    // AudioItem.empty(), so the isSameAs checks below do not mark any item of this
                    // playlist as playing.
                    AudioItem playingItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int listCount = radio.playlist.size();

                    for (int i = 0; i < listCount && !isCancelled(); ++i) {

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean playing = item.isSameAs(playingItem);

                        // Make sure item's status is same as what the cache service says
                        if (radio.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                            // An available entry whose file is gone becomes unavailable. A
                            // DOWNLOADED entry not yet marked available becomes available if its
                            // file exists, and otherwise drops to NONE. The DOWNLOADED branch
                            // always counts as a change.
                            if (cacheItem.available) {
                                if (!(haveNetwork && radio.isCachedFileAvailable(cacheItem.filePath))) {
                                    radio.audioCacheService.setItemAvailable(uri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (haveNetwork && radio.isCachedFileAvailable(cacheItem.filePath)) {
                                    radio.audioCacheService.setItemAvailable(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }

                            // state is read from cacheItem after the availability updates above
                            // and drives the queued and playing checks that follow.
                            CacheItem.CacheState state = cacheItem.state;

                            // If auto-download is on, ensure that queued items get downloaded
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.downloadFile(item.uri);
                                }
                            }

                            // Items no longer playing are marked as stopped
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!playingThisPlaylist || !playing)) {
                                radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // Mark the current item with the service's playback state
                        if (playingThisPlaylist && playing) {
                            if (radio.audioService.isPlaying()) {
                                radio.audioCacheService.setItemState(uri,
                                    radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING);
                                modified = true;
                            }
                            else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else {

                    // No audio service is running, so just check the status of cached items
                    int listCount = radio.playlist.size();

                    for (int i = 0; i < listCount && !isCancelled(); ++i) {

                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (radio.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);

                            if (cacheItem.available) {
                                if (!(haveNetwork && radio.isCachedFileAvailable(cacheItem.filePath))) {
                                    radio.audioCacheService.setItemAvailable(uri, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (haveNetwork && radio.isCachedFileAvailable(cacheItem.filePath)) {
                                    radio.audioCacheService.setItemAvailable(uri, true);
                                }
                                else {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task, an unchanged cache or a missing list leaves
            // the rows as they are.
            Boolean modified = (Boolean)result;

            if (!isCancelled() && modified && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
         * current playlist and sync it with the service. Only LOADED writes it back to storage,
         * and only EXPANDED ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String status;

            // Playlist loaded successfully
            if ("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the playlist is replaced: the service is updated only when it has
                // no playlist or holds the old one, so playback of a different playlist is left
                // alone.
                boolean updateAudioService = (audioService != null &&
                    (audioService.getPlaylist() == null ||
                     audioService.getPlaylist().isSamePlaylist(playlist)));

                // Shuffle carries over from the current playlist or the service. Repeat comes from
                // getRepeatMode, so the loaded playlist starts with repeat OFF.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousPlayOrder = getPlayOrder();

                Playlist retrieved = Radio160504_PlaylistManager.getCurrentPlaylist();

                if (retrieved != null) {

                    Radio160504.this.playlist = retrieved;
                    Radio160504.this.playlist.repeatMode = previousRepeatMode;
                    Radio160504.this.playlist.shuffleMode = previousPlayOrder;

                    // syncPlaylist runs before the adapter refresh, so the new playlist already
                    // carries the service's current index and playback state when the rows are
                    // drawn.
                    syncPlaylist(Radio160504.this.playlist);

                    updateListAdapter();

                    // Sends the freshly loaded playlist back through the manager's SAVE action,
                    // using the manager's static current-playlist slot.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(Radio160504.this.playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBar();
                    hasTimeDisplay();
                    updateNowPlaying();

                    // As in onServiceConnected, a pause already in progress on this playlist
                    // starts the blink without waiting for a state broadcast.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }

                    isCacheSyncEnabled();
                }
            }

            // No saved playlist, so expand it
            else if ("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist exists, so it is built by expansion. The result arrives later
                // as PLAYLIST_EXPANDED or ERROR.
                Radio160504.this.expandPlaylist();
            }

            // Playlist was expanded; it has not yet been saved to storage
            else if ("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updateAudioService = (audioService != null &&
                (audioService.getPlaylist() == null ||
                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousPlayOrder = getPlayOrder();

                // Same installation steps as for LOADED, but the playlist is not saved here.
                // expandPlaylist already asked the manager to save after expanding.
                Playlist retrieved = Radio160504_PlaylistManager.getCurrentPlaylist();

                if (retrieved != null) {

                    Radio160504.this.playlist = retrieved;
                    Radio160504.this.playlist.repeatMode = previousRepeatMode;
                    Radio160504.this.playlist.shuffleMode = previousPlayOrder;

                    syncPlaylist(Radio160504.this.playlist);

                    updateListAdapter();

                    if (updateAudioService) {
                        audioService.setPlaylist(Radio160504.this.playlist);
                        audioService.playerType = 3;
                    }

                    isCacheSyncEnabled();
                }

                // Progress ends whether or not the manager returned a playlist.
                stopRefreshProgress();
            }

            // Playlist was saved to storage
            else if ("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            // Error loading, saving or expanding the playlist
            else if ("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with PlaylistStatus.valueOf, so an unknown name throws.
                // Only ERROR_EXPANDING reacts, by ending the refresh progress.
                status = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus pStatus = PlaylistStatus.valueOf(status);
                    switch (pStatus) {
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

            String action = intent.getAction();

            // Ringtone set with no error
            if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            // Error setting ringtone
            else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Builds title (artist, album, year) from whichever fields are non-empty, appends the URI for
     * remote items and wraps the result in the listening_to string. An untitled item falls back to
     * its URI. An empty string means there was nothing to describe.
     */
    private String nowPlayingText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // The non-empty fields are recorded as bits: 1 for artist, 2 for album, 4 for
                // year. Example: title T, album L and year Y with no artist give fields 6 and the
                // text T (L, Y). Fields 0 leaves just T.
                int fields = 0;
                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    fields |= 1;
                }
                String album = item.album;
                if (album != null && album.length() > 0) {
                    fields |= 2;
                }
                String year = item.year;
                if (year != null && year.length() > 0) {
                    fields |= 4;
                }

                if (fields != 0) {
                    title += " (";

                    if ((fields & 1) != 0) {
                        title += artist;
                        if ((fields & 2) != 0) {
                            title += ", " + album;
                        }
                        if ((fields & 4) != 0) {
                            title += ", " + year;
                        }
                    } else if ((fields & 2) != 0) {
                        title += album;
                        if ((fields & 4) != 0) {
                            title += ", " + year;
                        }
                    } else if ((fields & 4) != 0) {
                        title += year;
                    }

                    title += ")";
                }

                // Append the item's URI where it can be shared
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                trackName = title;
            } else {
                // An untitled item uses its raw URI and gets no artist, album or year details.
                // With no URI either, trackName stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // Callers replace an empty result with app-name text before sharing.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * A single Toast is created lazily and reused, with only its text replaced on each call. Null
     * or empty messages are ignored.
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
    private Toast toast  = null;

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be a different
     * object. It then saves the mode under PLAYLIST_MODE with commit, which writes synchronously.
     */
    private void setPlayOrder(Playlist.ShuffleMode newOrder, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = newOrder;
        }

        Playlist updatePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (updatePlaylist != null) {
            updatePlaylist.shuffleMode = newOrder;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newOrder.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Unlike setPlayOrder, the service is updated through its own setRepeatMode call rather than
     * by editing its playlist. The mode is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", newMode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is used once
     * and reset by onServiceConnected or updateListAdapter, whichever first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service position once a second. Each run reposts itself after 1000 ms only while
     * the service is playing, so the chain ends on its own after a pause or stop. updateNowPlaying
     * removes pending runs before posting, so only one chain runs on that view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seconds = audioService.getPosition();
                    // A position of -1 means none is known, and the time shows 0:00.
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        String timeText = TimeFormatter.format(seconds);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(seconds);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    hasTimeDisplay();
                    int seconds = audioService.getPosition();
                    if (seconds != -1) {
                        String timeText = TimeFormatter.format(seconds);
                        setTimeText(timeText);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Index from AppDefaults.getDefaultIndex, resolved once in onCreate. It picks the app name
     * used in share text when no track text exists.
     */
    int defaultAccent = -1;
    private int pendingRequestCode = -1;

    /**
     * The request code picks the sound: 1 for ringtone, 2 for notification, 3 for alarm. If
     * storage write permission is granted, the sound is applied at once. Otherwise the code and
     * track are parked in the pending fields and the system request uses the same code, answered
     * in onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // When a rationale is due, a yes/no dialog explains first. Yes asks the system with
            // the parked code. No, any other button or cancel drops the parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio160504.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after applying, so onActivityResult's pending check finds nothing to replay.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                               DialogInterface.OnClickListener listener,
                               DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument. Cancel
        // goes to the separate cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M). Earlier versions report true without
        // asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Parks the request, then asks for permission. Yes opens the system write-settings screen for
     * this package with request code 50. onActivityResult then rechecks access and resumes
     * setSoundWithPermission with the parked code and index.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            i.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                            startActivityForResult(i, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE returns
        // false, which hides the ringtone context item and blocks ringtone setting in applySound.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private boolean isDifferentFromLastBadHtml(String html) {
        // Returns false for null. Otherwise it returns true unless the value equals lastBadHtml.
        // Example: with lastBadHtml null, any non-null URI returns true.
        if (html != null) {
            // Don't re-download HTML from a URL for which we had a problem
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view to show progress. Before the menu exists, it only
        // sets refreshProgressActive, which onCreateOptionsMenu checks and replays.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else {
            refreshProgressActive = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is always cleared, so a later menu build does not restart progress that
        // has already ended.
        refreshProgressActive = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only when
     * trackTitleView is null, which is why callers clear that field to force a refresh. The play
     * controls always follow the service's isPlaying state.
     */
    private void updateNowPlaying() {
        // If the audio service is playing our playlist, show its title and position
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seconds = audioService.getPosition();
                if (seconds != -1) {
                    String timeText = TimeFormatter.format(seconds);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }
                // removeCallbacks before postDelayed keeps a single progress chain on this view,
                // because this method runs from several callbacks.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }
    /**
     * Stores a playlist built without tracks in the manager, carrying the folder, current shuffle
     * mode, repeat OFF and this class name as its id. It then asks the manager to expand it from
     * the track resource arrays and save it to Radio160504_playlist.json. The result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio160504_PlaylistManager.class);

        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio160504/radio_playlist_23";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();

        Radio160504_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160504_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160504_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160504_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160504_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160504_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress shows until the EXPANDED broadcast or an ERROR_EXPANDING status calls
        // stopRefreshProgress.
        startRefreshProgress();
    }

    /**
     * Does nothing without a recycler. The adapter is created once, with this activity as context,
     * click listener and context-menu listener. Later calls only swap its playlist, and the saved
     * scroll position is then restored.
     */
    private void updateListAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160504));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play follows the same rules as onServiceConnected. Both flags are cleared here only
        // when a playlist and a service exist, so an early call leaves them for the connection
        // callback.
        if (playlist != null && audioService != null) {

            // If a track was requested, start playing it
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            // If we have an auto play pending...
            else {

                if (!autoPlayPending) {
                    return;
                }

                // If player is not active at all OR paused but playing a different
                // playlist, then start playing from top of this playlist now.
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }
    private SharedPreferences getSettingsPrefs() {
        // A named private preferences file for PLAYLIST_MODE and REPEAT_MODE, separate from the
        // activity preferences that hold the list position.
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", MODE_PRIVATE);
    }
    /**
     * Prefers this playlist's shuffle mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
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
    private void restoreListPosition() {
        // Scrolls to the listIndex that saveListPosition stored, or to row 0 when nothing is
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible and the layout manager
     * returns -1. With a playlist, it also saves the player state name and the current index.
     */
    private void saveListPosition() {

        // Save current list position so we can restore it later
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);

                    // Also store the player state and current track
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }
    /**
     * Asks the manager to load Radio160504_playlist.json, with maxAge sent as MAX_AGE_MILLISECS.
     * The answer arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED (which triggers expansion) or
     * ERROR.
     */
    private void startPlaylistLoad(long maxAge) {

        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.action.LOAD", null,
            this, Radio160504_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160504_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track where possible
    private void syncPlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. The service always ends up with
        // newPlaylist, except in the early return below. When the service had a playlist, its
        // playback state is copied across as well.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service holds a playlist that differs from this screen's and is not
                        // the same as the new one. It is playing something else, so it is left
                        // untouched, playlist included.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Carries the service's position over. The service's own index is kept when it
                    // still points at the current item. Otherwise the current item is searched in
                    // newPlaylist by item, then by URI. Example: index 5 holds a different item,
                    // the current item is found at 7, so newPlaylist moves to 7.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs whenever the service had a playlist, so saved player state matches the live
                // service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent, so
     * it is set before startService sends the SAVE action.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.action.SAVE", null,
            this, Radio160504_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160504_playlist.json");
        Radio160504_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    private static String getEventName() {
        // Builds the analytics event name from the lowercase screen type.
        return ("Radio").toLowerCase() + "_event";
    }
    /**
     * Refuses with a long toast in each of these cases: external storage is not mounted, there is
     * no playlist, the index is invalid, the item is a live stream, or a ringtone is asked for on
     * a device without telephony. Otherwise SetRingtoneService gets the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void applySound(int trackIndex, int soundType) {

        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = playlist.isValidIndex(trackIndex)
                    ? playlist.getItem(trackIndex) : null;

            if (item != null) {

                // Live streams can't be used as sounds
                if (item.type.isLiveStream()) {

                    String message = getString(R.string.unable_to_set_live_stream, getSoundName(soundType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Without telephony, don't allow ringtone
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(serviceIntent);
            } else {

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    /**
     * Only the three RingtoneManager types have names. Any other value throws
     * IllegalArgumentException, so applySound must only receive those types.
     */
    private String getSoundName(int type) {
        int id;

        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(id);
    }

    // Applies the control color to the player controls
    private void applyColors(int color) {
        // A color of -1 means the toolbar theme's primary color is used. If the theme attribute is
        // missing, controlColor keeps its previous value. The accent starts as controlColor and is
        // then taken from the theme's secondary color, with controlColor passed in.
        if (color == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeAttr));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        controlAccentColor = controlColor;
        int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            controlAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeAttr), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // Tints play, pause and stop with SRC_IN, which keeps each icon's shape and replaces
            // its color. The title and time text take the same color.
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string is reported for analytics, and Radio is reported as the
        // activity type below.
        return getString(R.string.Radio160504_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private final Handler handler = new Handler();

    @Override
    protected boolean isParentReachable() {
        // The reachability check is delegated to the ParentChecker shared by all instances.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. The
     * recycler and layout manager exist before updateListAdapter can run. Saved state is restored
     * before the playlist load's max age and auto-play are decided.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Get a reference to our Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio160504_activity_title);

        // Initialize the layout stub for the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub inflates R.layout.radio_controls. With NO_ID, the inflated root keeps whatever
        // id that layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the buttons click handlers to us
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change its own size, so data
        // refreshes skip a layout pass of the recycler itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccent == -1) {
            defaultAccent = AppDefaults.getDefaultIndex(this);
        }

        boolean gotTrackInfo;

        // If we're restoring from a previous instance, then restore the saved data
        if (savedInstanceState != null) {

            // gotTrackInfo is true when a track info dialog was showing or still loading. It later
            // selects max age 0 for the playlist load.
            gotTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gotTrackInfo;
            // Bundle keys must match the ones written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                gotTrackInfo = true;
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

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gotTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        // Launch extras are read only on a fresh start. After recreation, autoPlayTrack stays -1
        // so the same track is not started again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // Example: a fresh launch from the launcher gives autoPlayPending true. A launch from a
        // notification, or a recreation, gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the playlist manager has not yet loaded or saved, then start a background load
        if (!Radio160504_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160504_track_types, R.array.Radio160504_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !gotTrackInfo ? 86400000L : 0L);
            }
            // If it's not expandable, just create our playlist from the static resources
            else {

                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio160504/radio_playlist_23";

                // Tracks come from the parallel file, title, description and type resource arrays,
                // then the same folder, shuffle, repeat and id settings as expandPlaylist are
                // applied.
                expander = expander.addTracks(this, R.array.Radio160504_track_files, R.array.Radio160504_track_titles, R.array.Radio160504_track_descriptions, R.array.Radio160504_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                updateListAdapter();
            }
        }

        // The playlist manager already has our playlist
        else {

            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is recomputed. On
                // recreation, the restored flags stand.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio160504_track_types, R.array.Radio160504_track_files);
            }

            // If the playlist manager is currently expanding the playlist, show that
            if (Radio160504_PlaylistManager.isExpanding(this)) {
                // An expansion already running shows refresh progress, or parks it until the menu
                // exists.
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            displayRotation = disp.getRotation();
        }

        // -1 makes applyColors use the theme's primary color until onToolbarSwatchReady supplies
        // the real one.
        applyColors(-1);
    }

    private int displayRotation = -1;

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();

        // List position and player state are saved on every pause, so restoreListPosition can
        // return to them after a reload or recreation.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist re-expands it when the manager last reported
        // EXPANDED, or reloads it with a one-day max age when it reported SAVED.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio160504_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {

        // Undoes onStart. It saves an expandable playlist unless the manager is busy, cancels the
        // cache sync, unbinds both services if bound or pending, and unregisters the three
        // receivers. It then stops the blink and the progress chain and drops cached views.
        super.onStop();

        // Save current playlist if it hasn't been yet
        if (playlistExpandable && !Radio160504_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also depends on the requested flag, because a connection registered by
        // bindService must be released even if onServiceConnected never ran.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // After stopping the blink, the time view is left VISIBLE, and any pending progress run on
        // it is removed.
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Cleared so that setTrackTitle, updateNowPlaying and the receiver look these views up
        // again after a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onStart() {

        // Binds AudioService with player type 3, and AudioCacheService, each only once thanks to
        // the requested flags. It registers the local receivers, then refreshes from any service
        // instance still held from before a stop.
        super.onStart();

        // Get current preference on how to stream audio data
        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBindRequested){

            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop nulls the fields, so
        // every start registers exactly one instance of each.
        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            // Registers the receiver and its intent filter
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            // Registers the receiver and its intent filter
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160504.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Registers the receiver and its intent filter
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onDestroy() {

        // Cancel any active track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that state is being retained for a configuration change. onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves the loading item, the last bad URI, the dialog texts, the refresh flags and the
        // status text under keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and written only while the info dialog is showing and its view
        // exists.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls' background untouched. The text color always goes
        // to applyColors, where -1 falls back to the theme.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Group id used for the track info context item and matched in onContextItemSelected.
     */
    static private final int TRACK_INFO = 6;

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        Radio160504.getEventName();   //analytics event tracking
        getActivityTitleForAnalytics();   //analytics event tracking
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // Context items carry the row position as their item id and the action as their group id,
        // which onContextItemSelected switches on. Example: a long press on row 4 with sharing
        // enabled adds an item with group 4 and id 4.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item also requires telephony, matching the check in applySound.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index, and the group id picks the action. An id of -1 and
        // unknown groups go to the superclass.
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:

                if (showRingtoneOption) {

                    // Check for permission to write to system settings
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }

                break;

            case 2:

                if (showNotificationOption) {

                    // Check for permission to write to system settings
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    }
                    else {
                        requestWriteSettings(2, id);
                    }
                }

                break;

            case 3:

                if (showAlarmOption) {

                    // Check for permission to write to system settings
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }

                break;

            case 4:

                if (showShareOption) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem tappedItem = playlist.getItem(id);
                        if (tappedItem != null) {
                            // Share text is the item's listening text, or the listening text with
                            // the app name when the item gives nothing.
                            String trackName = nowPlayingText(tappedItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultAccent));
                            }

                            // Share text with third-party app
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);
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

            case TRACK_INFO:

                // Get information for the specified item
                if (playlist != null)
                {
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null)
                    {
                        // showDialog(3) shows the progress dialog. Its onPrepareDialog step then
                        // starts the load for gettingTrackInfo.
                        gettingTrackInfo = selectedAudioItem;
                        showDialog(3);
                    }
                }

                break;

            case 11:

                // Download the item and play it when the download completes
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {
                        // Each PendingIntent here gets its own request code from
                        // RequestCodes.next.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedAudioItem.title;
                        Intent audioServiceIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY",
                            null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", id);
                        audioServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            audioServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        audioServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio160504_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                        }

                        // Intent that loads the playlist from its file
                        Intent playlistLoadIntent = Radio160504_PlaylistManager.createLoadIntent(this, "Radio160504_playlist.json");
                        // The play intent carries a PendingIntent that reloads the playlist file,
                        // along with the track index, player type, playlist id, manager prefix and
                        // title.
                        audioServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                        // Pending intent that starts the audio service once the download succeeds
                        PendingIntent audioIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
                        if (audioIntent != null) {
                            // A bound cache service downloads directly and is given the play
                            // intent. Otherwise a DOWNLOAD intent with AUTOPLAY true starts the
                            // cache service, carrying the same intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedAudioItem.uri, false, true, audioIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedAudioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", audioIntent);
                                startService(cacheIntent);
                            }

                            Radio160504.getEventName();   //analytics event tracking
                            getActivityTitleForAnalytics();   //analytics event tracking
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:

                // Download the item
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null && selectedAudioItem.isDownloadable() && !selectedAudioItem.type.isLiveStream()) {
                        // A plain download: directly through the bound cache service, or through a
                        // DOWNLOAD intent with AUTOPLAY false when it is not bound.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedAudioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.downloadFile(selectedAudioItem.uri);
                        }
                    }
                }
                break;

            case 13:

                // Cancel the item's download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null)
                    {
                        audioCacheService.cancelDownload(selectedAudioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:

                // Groups 14 and 15 play the track at the item's index, as a list tap does.
                playTrack(id);

                Radio160504.getEventName();   //analytics event tracking
                getActivityTitleForAnalytics();   //analytics event tracking

                break;

            case 16:

                // Pause playback of the item (if it's the current one)
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case 17:

                // Stop playback of the item (if it's the current one)
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(id)) {

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case 18:

                // A current item is stopped and, if the cache service is bound, its progress is
                // reset to 0. A non-current item only has its cache progress reset, which needs
                // the cache service. Either case repaints the list.
                if (audioService != null && playlist != null) {

                    boolean updatePlaylist = false;

                    // If selected item is the current one, stop it
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(id)) {

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }

                        updatePlaylist = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        updatePlaylist = true;
                    }

                    if (updatePlaylist) {
                        // Update the list adapter's view to show the new state
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            case 19:

                // Delete the item's cached file
                if (playlist != null) {
                    AudioItem selectedAudioItem = playlist.getItem(id);
                    if (selectedAudioItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedAudioItem.uri);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(selectedAudioItem.uri);
                        }
                    }
                }
                break;

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Returning true marks the item as handled, so the superclass does not act on it too.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 50 is the write-settings screen opened by requestWriteSettings. If access is now
        // granted and a request is parked, the request resumes; otherwise it is dropped.
        // resultCode is not checked, because canWriteSettings decides.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Codes 1 to 3 match setSoundWithPermission. A granted permission applies the parked track
        // with the matching sound type.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    applySound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Pending fields are cleared after every result, including denials and codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        // Dialog 2 shows track info in an inflated view that onPrepareDialog fills. Dialog 3 is an
        // indeterminate progress dialog. Other ids go to the superclass.
        switch (id) {

            case 2:     // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // and the saved state no longer treat the dialog as open.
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

            case 3:     // Getting track info
                String title = getString(R.string.getting_track_info);
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(title);
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the load and removes dialog 3, so the next request
                        // builds a fresh progress dialog. With no running task, cancel has no
                        // extra effect.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs each time a managed dialog is shown, including after recreation. Dialog 2 is
        // refilled from the trackInfo fields, and dialog 3 starts its load here.
        super.onPrepareDialog(id, dialog);

        // We re-display everything here in case user rotates screen and we are re-created

        switch (id) {

            case 2: // Track info

                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else {
                            int srcId = R.string.track_has_no_title;
                            titleTextView.setText(getString(srcId));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section's heading, divider line and text share one visibility,
                    // so an empty field hides the whole block. Example: an empty artist hides
                    // artist_heading, artist_line and artist_text. The album, year, stream and
                    // description sections below follow the same rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after layout, when the
                            // description has height to scroll. It uses the offset saved in
                            // onSaveInstanceState, or 0 for a new result.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, Radio160504.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3: // Getting track info

                if (gettingTrackInfo != null) {

                    final AudioItem selectedAudioItem = gettingTrackInfo;

                    // Live streams get their info from the stream's server
                    if (selectedAudioItem.type.isLiveStream()) {

                        // Live streams query their server through StreamInfoTask. When the URI
                        // equals lastBadHtml, an empty result is shown at once instead.
                        if (isDifferentFromLastBadHtml(selectedAudioItem.uri)) {

                            gettingTrackInfo = selectedAudioItem;

                            // The callback is built from this activity and the selected item.
                            StreamInfoTask.DownloadListener2 onLoadCallback = new Radio160504$15(this, selectedAudioItem);

                            StreamInfoTask resolver = new StreamInfoTask(onLoadCallback);
                            trackInfoTask = resolver;
                            resolver.execute(selectedAudioItem.uri);
                        } else {
                            onTrackInfoLoaded(selectedAudioItem, StreamInfo.empty());
                        }
                    }

                    // Other items
                    else {

                        gettingTrackInfo = selectedAudioItem;

                        TrackInfoListener onLoadCallback = new Radio160504$16(this, selectedAudioItem);

                        // Asset items are read from the app's assets
                        if (selectedAudioItem.isAsset()) {

                            AssetInfoTask assetInfoTask = new AssetInfoTask(onLoadCallback);
                            trackInfoTask = assetInfoTask;

                            try {

                                // Asset path is relative to the playlist's folder, if any
                                String uri = selectedAudioItem.uri;
                                // The asset path is the folder, a slash and the item URI, or the
                                // bare URI when the folder is null or empty. With no playlist, the
                                // fixed folder is used. Example: folder F and uri a.mp3 open
                                // F/a.mp3.
                                String folder = playlist != null ? playlist.folder : "Radio160504/radio_playlist_23";
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                assetInfoTask.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoLoaded(selectedAudioItem, null);
                                        }
                                    });
                                }
                            }
                        }

                        else {

                            RemoteInfoTask htmlInfoTask = new RemoteInfoTask(onLoadCallback);
                            trackInfoTask = htmlInfoTask;
                            htmlInfoTask.execute(selectedAudioItem.uri);
                        }
                    }
                }
                else {
                    // With no item to load, the progress dialog is removed through the handler
                    // after onPrepareDialog returns.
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

    // Fills the track info fields from the item and the loaded result
    private void setTrackInfo(AudioItem item, StreamInfo result) {
        String shoutcast;

        // StreamInfo.empty() is compared by identity and counts as no result, like null.
        if (result != null && result != StreamInfo.empty()) {

            String lineEnd = System.getProperty("line.separator");

            trackInfoTitle = result.getSongTitle().length() > 0 ?
                item.title + lineEnd + lineEnd + result.getSongTitle() :
                item.title;

            // Build shoutcast text
            shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineEnd +
                getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) +
                lineEnd +
                getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) +
                lineEnd +
                getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) +
                lineEnd +
                getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so those sections are hidden. The description
        // comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void onTrackInfoLoaded(final AudioItem item, final StreamInfo result) {

        // Clearing the task and item first lets a new info request start. The dialog changes are
        // posted to the handler, which was created with the activity on the UI thread.
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replaces the progress dialog with the info dialog, reset to scroll position
                    // 0 and marked as showing, so recreation restores it.
                    removeDialog(3);

                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    //noinspection deprecation
                    showDialog(2);

                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share stays in the menu only when showShareAction is set, and is then always shown as an
        // action. Otherwise it is removed.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for expandable playlists. Its item is kept so progress can be shown,
        // and a progress display parked earlier is replayed here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean acted = false;

        Playlist.ShuffleMode newOrder;

        switch (item.getItemId()) {

            // Share playlist details
            case R.id.share: {

                String name = "";

                // Share text prefers the service's now-playing text plus the current item's URI
                // for remote items, then the playlist's current item through nowPlayingText, then
                // the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    name = audioService.getNowPlayingText();
                    // The no-track text counts as nothing to share.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, name);
                    } else {
                        name = "";
                    }
                    AudioItem albumInfo = audioService.getCurrentItem();
                    if (albumInfo != null && albumInfo.isRemote()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += albumInfo.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    AudioItem albumInfo = playlist.getCurrentItem();
                    name = nowPlayingText(albumInfo);
                }

                if (name.length() == 0) {
                    name = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultAccent));
                }

                // Share text with third-party app
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(intent);

                acted = true;
                break;
            }

            // Manual refresh of the playlist
            case R.id.refresh: {
                // A manual refresh saves the scroll position and re-expands the playlist, which
                // also saves it once expanded.
                saveListPosition();
                expandPlaylist();
                Radio160504.getEventName();   //analytics event tracking
                getActivityTitleForAnalytics();   //analytics event tracking
                acted = true;
                break;
            }

            // Stop
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }

                acted = true;
                break;
            }

            // Play order options
            case R.id.shuffle_mode_off: {
                // The shuffle items set acted to false, so after changing the mode they also reach
                // the superclass.
                newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(newOrder, null);
                acted = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                newOrder = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(newOrder, null);
                acted = false;
                break;
            }
            // Repeat options
            case R.id.repeat_mode_off: {
                // The repeat items act only when a playlist exists. Without one, they fall through
                // to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    acted = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    acted = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    acted = true;
                }
                break;
            }
            case R.id.goto_current_track: {

                // This option only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                acted = true;
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return acted ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /** Called when the user clicks one of the player controls */
    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and resumes at its current index, or 0 without a
        // playlist. Previous and next go through the service when it plays this playlist;
        // otherwise they only move this playlist's index and repaint the rows.
        if(v != null){
            switch(v.getId()){
                case R.id.play:

                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        Radio160504.getEventName();   //analytics event tracking
                        getActivityTitleForAnalytics();   //analytics event tracking
                    }

                    break;

                case R.id.pause:

                    if (audioService != null) {

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    break;

                case R.id.stop:

                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(stopIntent);
                    }

                    break;

                case R.id.prev:

                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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

                    break;

                case R.id.next:

                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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

                    break;

                case R.id.indicator_shuffle:

                        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                        // SEQUENTIAL. A toast names the new state.
                        Playlist.ShuffleMode newOrder = getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(Playlist.ShuffleMode.SEQUENTIAL == newOrder ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on);
                        setPlayOrder(newOrder, message);

                    break;

                case R.id.indicator_repeat:

                        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. It
                        // starts from the playlist's mode, or from getRepeatMode when there is
                        // none. Each step shows a toast.
                        Playlist.RepeatMode currentRepeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : getRepeatMode();
                        Playlist.RepeatMode newMode = currentRepeat;
                        String toastMessage = "";

                        switch (currentRepeat) {

                            case OFF:

                                newMode = Playlist.RepeatMode.ONE_TRACK;
                                toastMessage = getString(R.string.repeating_current_song);
                                break;

                            case ONE_TRACK:

                                newMode = Playlist.RepeatMode.ALL_TRACKS;
                                toastMessage = getString(R.string.repeating_all_songs);
                                break;

                            case ALL_TRACKS:

                                newMode = Playlist.RepeatMode.OFF;
                                toastMessage = getString(R.string.repeat_is_off);
                                break;

                        }

                        setRepeatMode(newMode, toastMessage);

                    break;

            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
