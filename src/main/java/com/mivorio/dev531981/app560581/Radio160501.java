/*
 * Shows a fixed list of radio tracks and controls their playback through a bound audio service,
 * while a second bound cache service tracks downloaded copies. onCreate either builds the playlist
 * from resource arrays or asks a playlist manager service to load or expand it, and that answer
 * arrives later as a local broadcast. onStart binds both services and registers receivers for
 * playback, playlist and ringtone broadcasts. onServiceConnected then reconciles the activity's
 * playlist with the one the service holds. onStop saves the list, unbinds and unregisters. Track
 * rows open a context menu for track info, system sounds, sharing and cache actions, and the
 * permission steps keep their state in pending fields between callbacks.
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

public class Radio160501 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Context categories double as menu group ids. The first three are also the request codes
     * passed to requestPermissions, so onRequestPermissionsResult can switch on them. Groups 11 to
     * 19, handled further down in onContextItemSelected, are not added by onCreateItemContextMenu.
     */
    private static final int CONTEXT_CATEGORY_RINGTONE = 1;
    private static final int CONTEXT_CATEGORY_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_CATEGORY_ALARM_SOUND = 3;
    private static final int CONTEXT_CATEGORY_SHARE = 4;
    private static final int CONTEXT_CATEGORY_TRACK_INFO = 6;
    /**
     * Relative folder of the track assets. It is used for built playlists, and as the asset path
     * prefix in onPrepareDialog when no playlist exists yet.
     */
    private static final String FOLDER = "Radio160501/radio_playlist_21";

    /**
     * Aliases for the RingtoneManager types. setAsRingtone sends one to SetRingtoneService, and
     * getRingtoneTypeName maps each to a label and rejects any other value.
     */
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int RINGTONE_TYPE_NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows a spinner while info is
     * fetched, then showTrackInfo swaps it for DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Lowercasing the prefix gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The same file name goes to the manager's LOAD, SAVE and EXPAND requests and to
     * createLoadIntent, so all of them read and write one stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio160501_playlist.json";

    private static boolean firstRun = true;

    /**
     * One static checker is shared by every instance of the activity; isParentReachable queries it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Settings.System.canWrite exists only from API 23, so older devices report true. On those
     * devices onContextItemSelected goes straight to the storage step and skips the write-settings
     * screen.
     */
    private boolean canWriteSettings()
    {
        // Check whether we're allowed to write to the system settings.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The activity's own playlist. It is replaced by the service's instance when both describe the
     * same list, and by the manager's instance after a load or expand broadcast. Any other
     * reference to the old object stops reflecting later changes.
     */
    private Playlist playlist;
    /**
     * A value of -1 means not chosen yet, and onCreate then fills it from AppDefaults. It selects
     * the app name used as fallback share text.
     */
    int themeId = -1;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState reads it only while the dialog is up,
     * showTrackInfo resets it to 0 for each new dialog, and onPrepareDialog reapplies it after
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog sections. fillTrackInfo writes them, and onSaveInstanceState and
     * onCreate carry them across recreation. onPrepareDialog hides any section whose text is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved under "GettingTrackInfo", so a recreated
     * activity can reopen the progress dialog and start the fetch again. It is cleared by
     * showTrackInfo, by cancelling the progress dialog and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream's info is fetched only when its uri differs from this value. The value
     * survives recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open. OK or cancel clears it, and onPrepareDialog fills the
     * dialog only while it is set.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;

    /**
     * Both hold -1 when no system-sound request is waiting. pendingRequestCode keeps the context
     * category. pendingRingtoneType keeps the track position, because that is what setAsRingtone
     * receives from it as its position argument. The permission steps reset both once a request
     * ends.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * serviceBound becomes true in onServiceConnected, and bindRequested marks a bindService call
     * made before that. onStop unbinds when either one is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The same pair of flags for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    /**
     * Background cache check; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * These flags decide which system-sound and share entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them. shareInActionBar decides whether the options
     * menu keeps its share item.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = false;
    private boolean shareInActionBar = false;
    /**
     * playlistExpandable records whether the track arrays must be expanded through the manager.
     * needRefreshAction keeps the refresh menu item. startProgressWhenReady remembers a refresh
     * spinner requested before the menu existed. All three are saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Set on a fresh launch that does not come from a notification. Whichever of
     * onServiceConnected and refreshAdapter first has both playlist and service plays track 0 and
     * clears the flag.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It takes precedence over
     * autoPlayOnStart and is cleared once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText", and it is compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread.
     * showTrackInfo and the asset error path use it to change dialogs.
     */
    private final Handler handler = new Handler();
    private boolean configChanging; // true if we're destroying this activity to recreate it for a configuration change.
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private int toolbarColor;
    /**
     * Overwritten by applyToolbarColor, which onCreate calls before the colors are applied to any
     * view.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;
    private Toast toast = null;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private MenuItem refreshMenuItem;
    /**
     * Display rotation at creation, or -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Blink state. Each tick shows the time when this is true and hides it otherwise, then flips
     * the flag. Starting from false, the first tick hides the text and the second shows it again.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service is
     * playing, so it stops on its own after a pause or stop. A position of -1 means none and shows
     * "0:00". It posts on the seek bar when one is cached and on the time view otherwise.
     * updatePlaybackState and onStop remove it from the time view.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles the activity's playlist with the one the bound service holds, then handles any
     * pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service. Later steps check audioService for
            // null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackState();
            // If a track of this list is paused, the time display starts blinking at once instead
            // of waiting for a state broadcast.
            if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance, so both share one index and state. If the
            // service holds nothing or an empty list, it takes the activity's list. A different
            // non-empty list in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // needSync is true when the service now plays this list.
                boolean needSync = playlist.isSamePlaylist(audioService.getPlaylist());
                // A requested track starts only if the service is stopped, or is paused on another
                // list; a pause on this list is kept. Example: with AutoPlayTrack 2 and the
                // service stopped, track 2 plays. Both auto-play flags are then cleared, so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !needSync)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !needSync)) {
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
     * Once connected, the cache service is first pointed at the shared "audio_cache.dat" file and
     * then asked to merge and delete this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160501_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Pending cache status work is dropped together with the connection.
            pendingTask = null;
        }
    };
    private CacheStatus pendingTask;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored while the service
     * plays a list other than this one, so playback started from another screen does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing, the pause button shows and the time resets, since the new
                    // track has no position yet.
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
                    // A stop clears the title unless it already reads no_track, which keeps that
                    // message visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the title and time and restarts the one-second progress
                    // tick through updatePlaybackState.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the frozen time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Row states depend on the playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position broadcasts move the seek bar when one is cached and always update the time
            // text.
            if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // An empty text shows no_track. A non-empty text is blanked when the service is
            // stopped and the title shows something other than no_track, matching the Stopped case
            // above.
            if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR reaches the body, because the second test excludes every other action.
            // Its message replaces the title when present.
            if (!"com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (message != null) {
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
     * Walks the playlist on a background thread and brings each cache entry in line with the
     * settings, the files on disk and the service's playback. It returns whether any entry
     * changed. The activity field must be set before execute, because doInBackground reads
     * everything through it.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio160501 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            boolean invalidateList = false;
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.audioCacheService;
                }
            } else {
                // Cache settings are read once per run rather than once per track.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadOnWifi = CacheSettings.isAutoDownloadEnabled();
                // With a bound audio service the walk also marks the row that is playing.
                if (this.activity.audioService != null) {
                    boolean playlistMatches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared with each
                    // row instead of the service's item.
                    AudioItem playingTrack = playlistMatches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    // Cancellation stops the walk between tracks, and rows already updated stay
                    // updated.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String playbackUrl = track.uri;
                            boolean isPlayingTrack = track.isSameAs(playingTrack);
                            if (this.activity.audioCacheService.hasItem(playbackUrl)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(playbackUrl);
                                // An entry marked available keeps that mark only while caching is
                                // on and its file exists. A downloaded entry not yet marked
                                // becomes available when its file exists, or drops back to NONE
                                // otherwise. Either way the list needs redrawing.
                                if (item.available) {
                                    if (!(cacheEnabled && this.activity.isCachedFileAvailable(item.filePath))) {
                                        this.activity.audioCacheService.setItemAvailable(playbackUrl, false);
                                        invalidateList = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(item.filePath)) {
                                        this.activity.audioCacheService.setItemAvailable(playbackUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(playbackUrl, CacheItem.CacheState.NONE);
                                    }
                                    invalidateList = true;
                                }
                                CacheItem.CacheState cacheState = item.state;
                                // With auto-download on, queued entries start downloading, except
                                // tracks that are not downloadable or are live streams.
                                if (autoDownloadOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistMatches || !isPlayingTrack)) {
                                    this.activity.audioCacheService.setItemState(playbackUrl, CacheItem.CacheState.STOPPED);
                                    invalidateList = true;
                                }
                            }
                            // The row the service is on gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused. A stopped service leaves that row's mark
                            // alone.
                            if (playlistMatches && isPlayingTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setItemState(playbackUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setItemState(playbackUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    invalidateList = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemState(playbackUrl, CacheItem.CacheState.PAUSED);
                                    invalidateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only availability is checked. The continue
                    // statements skip entries that need no change, so the result is true only when
                    // something was written.
                    int trackCount = this.activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String playbackUrl = track.uri;
                            if (this.activity.audioCacheService.hasItem(playbackUrl)) {
                                CacheItem item = this.activity.audioCacheService.getCacheItem(playbackUrl);
                                if (item.available) {
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(item.filePath)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemAvailable(playbackUrl, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.isCachedFileAvailable(item.filePath)) {
                                        this.activity.audioCacheService.setItemAvailable(playbackUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(playbackUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                invalidateList = true;
                            }
                        }
                    }
                }
            }
            return invalidateList;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The redraw runs on the main thread. It is skipped after cancellation or when nothing
         * changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidateList = (Boolean) result;
            if (!isCancelled() && invalidateList && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * First step for system sounds when write-settings access is missing. It keeps the category
     * and track position and explains the need. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * from there. Every other answer drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int button) {
                // showPermissionRationale passes this listener to both buttons, so the button code
                // tells them apart.
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionRequest = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        permissionRequest.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(permissionRequest, 50);
                        return;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * Takes results from the playlist manager service. A loaded or expanded playlist replaces the
     * activity's list, a failed load starts an expand, and an expand error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // syncService stays true only when the service is bound and holds either no list or
            // the same playlist. This keeps a different list that the service is playing from
            // being replaced.
            boolean syncService = true;
            if ("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncService = false;
                }
                // Repeat is reset to OFF, while the play order is read from the list about to be
                // replaced, so the shuffle choice carries over to the new list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newList = Radio160501_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    // syncServicePlaylist hands the list over and keeps the playing track
                    // selected. The setPlaylist call below runs only when syncService allows it,
                    // and audioService is non-null there because syncService requires it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A loaded list is written back at once. The expand path needs no save here,
                    // because the expand request was sent with SAVE_AFTER_EXPANDING set.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // With no stored playlist, the list is built from the resource arrays instead.
            if ("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlayOrder();
                Playlist newList = Radio160501_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no handling. An ERROR whose status is ERROR_EXPANDING stops the
            // refresh spinner.
            if (!"com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
     * Builds "title (artist, album, year)" from the parts present: title "Song", artist "Ann" and
     * album "Live" give "Song (Ann, Live)". A web URL is appended after a space. The result is
     * wrapped in the listening_to string, or is empty when there is neither title nor URI.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText;
        String trackTitle;
        nowPlayingText = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // Example: title "Song" with only year "1999" gives "Song (1999)". Title "Song"
                // with artist "Ann" and year "1999" gives "Song (Ann, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasArtist) {
                        trackTitle = trackTitle + trackArtist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasAlbum) {
                        trackTitle = trackTitle + trackAlbum;
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + trackYear;
                        }
                    } else if (hasYear) {
                        trackTitle = trackTitle + trackYear;
                    }
                    trackTitle = trackTitle + ")";
                }
                // Remote items also get their uri, so shared text carries the stream address.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + audioItem.uri;
                }
                nowPlayingText = trackTitle;
            } else {
                // Without a title, the uri alone is used, provided it is non-empty.
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // listening_to is formatted with the built text as its argument. An empty result stays
        // empty, and both share paths then fall back to the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, new Object[]{nowPlayingText}) : "";
    }

    /**
     * Second step for system sounds. If the storage permission is already held, the sound is set
     * at once. Otherwise the request goes through the system permission dialog, whose answer
     * arrives in onRequestPermissionsResult with the category as request code.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        // With the permission already held, the sound is set at once and both pending values are
        // cleared.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale comes first. The positive button asks the
            // system again with the pending request code. The negative button, any other
            // button, or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode still holds the category here, so the answer
                                // is routed exactly like a direct request.
                                ActivityCompat.requestPermissions(Radio160501.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }
            // Without a rationale to show, the system dialog is asked for directly, and its answer
            // comes back through onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps the category to its RingtoneManager type. SHARE and any other category set nothing.
        switch (requestCode) {
            case CONTEXT_CATEGORY_RINGTONE:
                setAsRingtone(position, RINGTONE_TYPE_RINGTONE);
                break;
            case CONTEXT_CATEGORY_NOTIFICATION_SOUND:
                setAsRingtone(position, RINGTONE_TYPE_NOTIFICATION);
                break;
            case CONTEXT_CATEGORY_ALARM_SOUND:
                setAsRingtone(position, RINGTONE_TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Asks the manager to read the stored playlist. maxAge is in milliseconds: onCreate and
     * onRestart pass 86400000, which is 24 hours, and onCreate passes 0 when restoring an info
     * dialog. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.action.LOAD", null, this, Radio160501_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called when a fetch finishes. The task and pending item are cleared at once, and the dialog
     * swap is posted to the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // Each new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title gets the current song after a blank line: title "Morning"
     * and song "Tune" give "Morning", an empty line, then "Tune". The stream section lists online
     * state, listeners, peak, maximum and bitrate on five lines. Without info only the item title
     * remains. Artist, album and year are emptied on both paths, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            // A streamStatus of 0 reads as offline, and any other value as online.
            shoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * A null or empty name, or an unbound cache service, gives false without touching the disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list.
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = this.audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service's list equals the activity's current list, the new list's index
                // is left as it is. Otherwise the service must hold the same playlist, or the
                // method returns without handing anything over.
                if (!audioPlaylist.isEqualTo(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only when it points at the service's current
                    // item. Otherwise that item is looked up in the new list, first by identity
                    // and then by uri. Example: the service plays the uri stored at its index 4,
                    // but the new list has it at 2, so the new list is set to 2.
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own index in place.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied so the rows show it before the next broadcast
                // arrives.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Stopping the timer can leave the text hidden partway through a blink, so it is forced
     * visible.
     */
    private void stopBlinking() {
        if (this.blinkHandler != null && this.currentTimeView != null) {
            this.blinkHandler.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkHandler != null) {
            this.blinkHandler.start();
        }
    }

    /**
     * The seek bar is looked up again here because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Creates the adapter the first time, and afterwards only swaps its playlist, then restores
     * the saved scroll position. The auto-play handling matches onServiceConnected, so whichever
     * of the two first has both playlist and service performs it once.
     */
    private void refreshAdapter() {
        boolean needSync;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio160501));
            } else {
                AudioListAdapter listAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }
            restoreListPosition();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    needSync = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !needSync)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayOnStart = false;
                } else if (this.autoPlayOnStart) {
                    needSync = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !needSync)) {
                        playTrack(0);
                    }
                    this.autoPlayOnStart = false;
                }
            }
        }
    }

    /**
     * Preferences stored under a fixed shared name, unlike the activity-private file that holds
     * the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the order to both the activity's list and the service's list, because they can be
     * separate objects. It then stores the enum name under "PLAYLIST_MODE" with a synchronous
     * commit.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to the activity's list. It is
     * stored under "REPEAT_MODE" and shown as a toast when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * When both views exist, exactly one of play and pause is visible. Pause shows only when
     * visible is true and this list is the service's list.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean showPause = visible && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Both buttons share positiveListener, which tells them apart by the button code. Cancelling
     * the dialog goes to cancelListener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, positiveListener).setNegativeButton(android.R.string.no, positiveListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One Toast instance is reused, so rapid messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A themeAttr of -1 means the color comes from the primary color of the toolbar_theme style;
     * without that attribute, toolbarIconColor keeps its earlier value. The icon color is then
     * applied to the play, pause and stop icons and to the title and time texts.
     */
    private void applyToolbarColor(int themeAttr) {
        if (themeAttr == -1) {
            int toolbarThemeStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeStyleId != 0) {
                themeAttr = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeStyleId));
                this.toolbarIconColor = themeAttr;
            }
        } else {
            this.toolbarIconColor = themeAttr;
        }
        this.toolbarTextColor = this.toolbarIconColor;
        int layoutStyleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (layoutStyleId != 0) {
            this.toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, layoutStyleId), this.toolbarIconColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.toolbarIconColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.toolbarIconColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view. If onCreateOptionsMenu has not found the item yet,
     * startProgressWhenReady records the request and that method replays it.
     */
    private void showRefreshAction() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.startProgressWhenReady = pending;
    }

    /**
     * Collapses the spinner and also drops any request still waiting for the menu.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Environment reports "mounted" when external storage is present with read and write access.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid with an item,
     * the item is not a live stream, and telephony exists when the type is the ringtone. Each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * The index is set before the item is read, so the service receives the list already pointing
     * at the track. With no adapter, no item or no service nothing starts, although the index has
     * already moved.
     */
    private void playTrack(int trackIndex) {
        AudioItem audioItem = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioListAdapter listAdapter = adapter != null ? (AudioListAdapter) adapter : null;
        if (listAdapter != null) {
            audioItem = listAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // updatePlaybackState sets the title only while this reference is null, so clearing it
            // makes the new track's title appear.
            this.trackTitleView = null;
            // While the connection is not up, the play intent is also used to bind, and
            // onServiceConnected refreshes the controls.
            if (!this.serviceBound) {
                this.bindRequested = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackState();
        }
    }

    /**
     * The text is kept in statusText even when the view cannot be found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up on first use and then kept.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager aliases are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Builds an empty automatic playlist template with this class name as id and hands it to the
     * manager as its current playlist. It then sends the ids of the four resource arrays. The
     * manager answers with PLAYLIST_EXPANDED, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160501_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio160501_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160501_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160501_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160501_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160501_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * True only when the service is bound, a list exists and the service holds the same playlist.
     * Broadcast handling and the previous and next buttons depend on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Order of precedence: the activity's list, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playOrder = this.audioService.getShuffleMode();
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refreshes the title, time, progress tick and buttons, but only while this list is active.
     * The tick is removed before it is posted again, so repeated calls keep a single one-second
     * loop.
     */
    private void updatePlaybackState() {
        if (this.audioService != null && isPlaylistActive()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressRunnable);
                    this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager receives the list through its static current playlist, so that is set before the
     * SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.action.SAVE", null, this, Radio160501_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Radio160501_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Scrolls to the stored "listIndex", or to 0 when none was saved.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * list's player state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track index and its group is the category, which is how
     * onContextItemSelected decodes the choice. Invalid indexes get no menu, and the ringtone
     * entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_CATEGORY_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && hasTelephony()) {
                menu.add(CONTEXT_CATEGORY_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                menu.add(CONTEXT_CATEGORY_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                menu.add(CONTEXT_CATEGORY_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                menu.add(CONTEXT_CATEGORY_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160501_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If access was granted and a request is waiting, it
        // continues with the storage step; otherwise the waiting request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingRingtoneType == -1)) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            // Play hands the activity's list to the service and starts at the list's current
            // index, or at 0 when there is no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while this list is active. Otherwise
                // they only move the activity's list and redraw the rows.
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so pressing the button switches it
                // back to SEQUENTIAL.
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing list or mode
                // counts as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index and the group id carries the action. An id of -1
        // goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        int groupId = item.getGroupId();
        // Track info stores the item and opens the progress dialog, and onPrepareDialog then
        // starts the fetch.
        if (groupId != CONTEXT_CATEGORY_TRACK_INFO) {
            switch (groupId) {
                // When write-settings access is missing, system-sound entries go through the
                // write-settings step first, then the storage step.
                case CONTEXT_CATEGORY_RINGTONE:
                    if (this.allowRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_CATEGORY_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_CATEGORY_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_CATEGORY_NOTIFICATION_SOUND:
                    if (this.allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_CATEGORY_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_CATEGORY_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_CATEGORY_ALARM_SOUND:
                    if (this.allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_CATEGORY_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_CATEGORY_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                // Share sends the item's now-playing text as plain text, or the app name when that
                // text is empty.
                case CONTEXT_CATEGORY_SHARE:
                    if (this.allowShare) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem trackInfo = this.playlist.getItem(trackIndex);
                            if (trackInfo != null) {
                                String nowPlaying = buildNowPlayingText(trackInfo);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, new Object[]{AppDefaults.getAppName(this, this.themeId)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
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
                default:
                    Intent serviceIntent;
                    switch (groupId) {
                        // Download then play. A PLAY intent for this track is wrapped in a
                        // PendingIntent that the cache service receives with the download,
                        // together with a PendingIntent that reloads this playlist. Each
                        // PendingIntent gets its own request code from RequestCodes.next().
                        case 11:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    serviceIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
                                    serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
                                    serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160501_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio160501_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                                    serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                                    if (playIntent == null) {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        break;
                                    }
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent with AUTOPLAY carries it.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(audioItem.uri, false, true, playIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", playIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                            break;
                        // Download only, either through the bound service or through a DOWNLOAD
                        // intent without autoplay.
                        case 12:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.audioCacheService == null) {
                                        serviceIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                                        startService(serviceIntent);
                                        break;
                                    }
                                    this.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            break;
                        // Cancelling a download needs a bound cache service.
                        case 13:
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    this.audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        // Both ids play the track.
                        case 14:
                        case 15:
                            playTrack(trackIndex);
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        // Pause and stop act only on the track the service is playing from this
                        // list.
                        case 16:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                startService(serviceIntent);
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                startService(serviceIntent);
                            }
                            break;
                        // Reset stops playback when this is the current track of the active list
                        // and zeroes its stored progress. For any other track only the progress is
                        // zeroed, which needs the cache service. The rows are redrawn only after a
                        // change.
                        case 18:
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    this.audioService.stopPlayback();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                    }
                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemProgress(this.playlist.getUri(trackIndex), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        // Delete goes through the bound service or through a DELETE intent.
                        case 19:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(trackIndex);
                                if (audioItem != null) {
                                    if (this.audioCacheService == null) {
                                        serviceIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                        startService(serviceIntent);
                                        break;
                                    }
                                    this.audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
        } else if (this.playlist != null) {
            AudioItem trackInfo = this.playlist.getItem(trackIndex);
            if (trackInfo != null) {
                this.pendingTrackItem = trackInfo;
                showDialog(DIALOG_GETTING_TRACK_INFO);
            }
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores saved state, and then picks where the playlist
     * comes from. If the manager is still working, the result will arrive as a broadcast. An
     * expandable list is loaded from the stored file. Otherwise the list is built straight from
     * the resource arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160501_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that adapter changes leave its own size unchanged.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeId == -1) {
            this.themeId = AppDefaults.getDefaultIndex(this);
        }
        boolean restoredPlaylist = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoredPlaylist is true when a track info fetch was interrupted. The load then
            // passes 0 as maximum age, as it does when the info dialog was showing.
            restoredPlaylist = this.pendingTrackItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean isFromNotification = false;
        Intent intent = getIntent();
        // Launch extras count only on a fresh start, because after recreation they have already
        // been handled.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is wanted only on a fresh launch that does not come from a
        // notification.
        boolean z = savedInstanceState == null && !isFromNotification;
        this.autoPlayOnStart = z;
        // While the manager is busy, expandability is computed only on a fresh start, because
        // otherwise the bundle restored it. The spinner shows if an expand is running.
        if (Radio160501_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                z = Playlist.isExpandable(this, R.array.Radio160501_track_types, R.array.Radio160501_track_files);
                this.playlistExpandable = z;
                this.needRefreshAction = z;
            }
            if (Radio160501_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio160501_track_types, R.array.Radio160501_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A stored list up to 24 hours old is accepted normally. 0 is passed when an info
                // dialog or fetch is being restored.
                loadPlaylist(!(this.showingTrackInfo || restoredPlaylist) ? 86400000L : 0L);
            } else {
                // A list that needs no expanding is built directly from the four resource arrays,
                // with repeat OFF and the current play order.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = FOLDER;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Radio160501_track_files, R.array.Radio160501_track_titles, R.array.Radio160501_track_descriptions, R.array.Radio160501_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyToolbarColor(-1);
    }

    /**
     * Dialogs are built once and refilled in onPrepareDialog. The info dialog keeps its view in
     * trackInfoView. Cancelling the progress dialog cancels a running fetch and removes the
     * dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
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
                    public final void onCancel(DialogInterface dialog) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Without shareInActionBar, the share item is removed.
        if (this.shareInActionBar) {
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
        // The refresh item stays only when the list can be refreshed, and a spinner requested
        // earlier is started here.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped; unbinding is handled in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (id) {
            // The goto item reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // Refresh saves the scroll position and expands the list again from the resource
            // arrays.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            case R.id.share:
                String trackTitle = "";
                // Without a current service track, the text comes from the list's current item.
                // Otherwise it comes from the service's now-playing text, unless that reads
                // no_track, with the uri appended for remote items. Empty text falls back to the
                // app name.
                if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        trackTitle = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }
                        trackTitle = trackTitle + audioItem.uri;
                    }
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, new Object[]{AppDefaults.getAppName(this, this.themeId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                isHandled = true;
                break;
            default:
                break;
        }
        return isHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause. configChanging is reset here and set again in
        // onRetainCustomNonConfigurationInstance during a recreation.
        super.onPause();
        saveListPosition();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields, or starts the fetch behind the progress
        // dialog.
        if (id == DIALOG_TRACK_INFO) {
            String title = "";
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown or hidden together, depending
                // on whether its text is empty.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    // Without a description there is no scroll position to restore.
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scroller = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        // The scroll is posted so it runs after the new text is laid out.
                        scroller.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Picks a fetch by the kind of item: live streams read stream info, assets read their
            // file, and other items are fetched by uri.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream is queried only when hasNewBadHtml reports its uri as new.
                    // Otherwise the dialog opens with empty stream info.
                    if (hasNewBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio160501$15(this, audioItem));
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoListener listener = new Radio160501$16(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        // The asset path is folder/uri, or the bare uri when the folder is null or
                        // empty.
                        String folder = this.playlist != null ? this.playlist.folder : FOLDER;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, the progress dialog is just dismissed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes here are the context categories passed on by
        // requestStoragePermissionAndSet. An empty array sets nothing. The pending values are
        // cleared whatever the outcome.
        switch (requestCode) {
            case CONTEXT_CATEGORY_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case CONTEXT_CATEGORY_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_CATEGORY_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingRingtoneType, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the user returns to a stopped screen, an expandable list is refreshed according to
        // the manager's last status. EXPANDED expands again, and SAVED reloads with the 24-hour
        // limit.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio160501_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the activity is being recreated for a configuration change.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the info dialog state and the flags that onCreate reads back. The scroll offset is
        // read from the view only while the dialog is showing.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroller = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                this.trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending. onStop
        // resets both flags together.
        if (!(this.serviceBound || this.bindRequested)) {
            this.bindRequested = true;
            // The START intent with player type 3 binds the service, and BIND_AUTO_CREATE creates
            // it if needed.
            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!(this.cacheBound || this.cacheBindRequested)) {
            this.cacheBindRequested = true;
            // The cache service is bound the same way, with its own pair of flags.
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered only when none is held, and onStop unregisters and clears them,
        // so each start registers one of each.
        if (this.audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160501.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Shows state from a service that is already bound; a new binding updates again in
        // onServiceConnected.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving it.
        if (this.playlistExpandable && !Radio160501_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // unbindService is called only when a bind was made.
        if (this.serviceBound || this.bindRequested) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound || this.cacheBindRequested) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheBindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Blinking and the progress tick stop with the screen, and cached views are dropped so
        // they are looked up again.
        stopBlinking();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 leaves the controls background unchanged. textColor goes on to
        // applyToolbarColor, where -1 means the color comes from the theme.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which holds the recycler, the controls stub and the ad container
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
