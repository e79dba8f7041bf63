/*
 * Runs a playlist screen for a fixed set of audio tracks: it lists them in a RecyclerView, drives
 * a bound AudioService through play, pause, stop, previous and next intents, and mirrors the
 * service's state back into the control bar from local broadcasts. The playlist is either built
 * straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Radio160490_PlaylistManager, whose results come back as PLAYLIST_* broadcasts. Services are
 * bound and receivers registered in onStart and released in onStop, so UI sync only runs between
 * those calls. Track details go through managed dialogs: a context-menu choice stores
 * trackInfoItem, the progress dialog's onPrepareDialog starts a background lookup, and
 * showTrackInfoDialog fills the trackInfo* fields and opens the info dialog. Setting a track as a
 * ringtone, notification or alarm sound first passes the system write-settings check and the
 * storage permission check, carrying the pending request in two fields until the result returns.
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
 * The adapter calls back into this activity for row taps (onItemClick) and row context menus
 * (onCreateItemContextMenu), and the control-bar buttons share the single onClick handler, which
 * branches on the view id.
 */
public class Radio160490 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference so a
     * finished or cancelled task is not reused.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cache file chosen on the cache service as soon as it connects, before any older file is
     * merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * Pending sound request kept across permission dialogs: the type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and -1 in either field means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * One toast reused by showToast so quick repeated mode changes replace the text rather than
     * queue new toasts.
     */
    private Toast statusToast = null;
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this class; only isParentReachable consults it.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();

    /**
     * Content view of the track-info dialog, created in onCreateDialog and read again to fill
     * fields and to save its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle; it is saved in the instance state and reapplied on
     * recreation, and the Stopped and text-changed handlers compare it with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Blink phase for the elapsed-time label while paused: each timer tick shows the label when
     * the flag is set, hides it otherwise, then flips the flag, so the label alternates between
     * visible and invisible.
     */
    private boolean blinkOn = false;
    private TextView currentTimeView;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * True when the resource arrays describe a playlist the playlist manager must expand; it
     * decides whether the list is loaded, saved and refreshed through that service or built
     * locally.
     */
    private boolean playlistExpandable;

    /**
     * Context-menu group ids: the group id selects the action in onContextItemSelected and the
     * item id carries the row position. onCreateItemContextMenu adds the ringtone, notification,
     * alarm, share and track-info groups; the cache and playback ids are also handled there.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE_BACKGROUND = 12;
    private static final int CONTEXT_MENU_CACHE_FOREGROUND = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_PAUSE_CACHED = 16;
    private static final int CONTEXT_MENU_STOP_CACHED = 17;
    private static final int CONTEXT_MENU_CACHE_DELETE_FILE = 18;
    private static final int CONTEXT_MENU_CACHE_DELETE = 19;
    private int toolbarColor;

    /**
     * Set when a refresh animation is requested before the options menu exists;
     * onCreateOptionsMenu replays the request once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * -1 means not yet read; onCreate fills it once, and it is passed to AppDefaults.getAppName
     * when a share message needs a fallback.
     */
    int defaultColor = -1;
    /**
     * Starting values for the control-bar tint; applyToolbarColor overwrites both before any view
     * is tinted with them.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private Playlist playlist;

    /**
     * serviceBound is true between onServiceConnected and unbind or disconnect; bindPending covers
     * the gap after bindService is called, so onStart does not bind twice and onStop still unbinds
     * a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Play the first track once the service connects, but only for a fresh launch that did not
     * come from the playback notification.
     */
    private boolean autoStart;

    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = false;
    private boolean showShareOption = false;

    /**
     * Managed dialog ids used with showDialog and removeDialog; the get-info id shows a spinner
     * while the lookup runs, the other shows the results.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Track-info state, all written to the instance state so a rotation during a lookup or while
     * the dialog is open restores it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    /**
     * URI compared by isNewBadPage; a live stream whose URI equals it is shown without a metadata
     * fetch.
     */
    volatile String lastBadPage;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;

    /**
     * Player type sent to the service with every play request and assigned to its playerType field
     * whenever this activity hands over its playlist.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Refresh action item; it stays null until the menu is created, and again when the refresh
     * item is removed, in which case animation requests are deferred through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean retainingInstance;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatus pendingLoader;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; dialog
     * changes from lookup callbacks go through it.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent, or -1; whichever of the service connection or
     * updateRecyclerAdapter gets to it first may start it, and each clears it.
     */
    private int autoPlayTrack = -1;

    /**
     * Refreshes the elapsed time, and the seek bar when one is attached, from the service
     * position; -1 shows "0:00". It re-posts itself every 1000 ms only while the service is
     * playing, so it stops on its own when playback pauses or stops.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentProgress = audioService.getPosition();
                    if (currentProgress != -1) {
                        seekBar.setProgress(currentProgress);
                        setCurrentTimeText(TimeFormatter.format(currentProgress));
                    } else {
                        seekBar.setProgress(currentProgress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else { // No seek bar
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcast manager used for every receiver registration in onStart and removal in
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio160490_activity_title);

        // Swaps the control-bar layout into the stub; an inflated id of -1 keeps the id of the
        // stub's layout root rather than assigning a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) { // Without this, stub still takes up space in the layout
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not already cached and all route to onClick, which tells
        // them apart by view id.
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
        // Fixed-size layout because row count changes only come from adapter replacement, not from
        // row content resizing the list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppDefaults.getDefaultIndex(this);
        }

        // True while track info is shown or still being fetched
        boolean trackInfoPending;
        // Restores the track-info and status state written by onSaveInstanceState; a stored item
        // still being looked up also counts as pending, which later shortens the playlist load age
        // to zero.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            // Rewrites the restored status into the title view, which also caches the view in
            // trackTitleView.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Intent extras are read only on a fresh launch; after recreation autoPlayTrack stays -1
        // so the track is not played a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoStart = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading, this start decides the playlist source;
        // otherwise the running load will report through PlaylistManagerReceiver.
        if (!Radio160490_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160490_track_types, R.array.Radio160490_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The cache age limit is 86400000 ms (24 hours) normally, and 0 when track info is
                // shown or pending after recreation.
                long maxAge = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // Playlist is not expandable, build it straight from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160490/radio_playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio160490_track_files,
                        R.array.Radio160490_track_titles,
                        R.array.Radio160490_track_descriptions,
                        R.array.Radio160490_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                updateRecyclerAdapter();
            }
        } else {
            // A load is already in flight; on a fresh start the expandable flag is recomputed so
            // the refresh item is still offered.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio160490_track_types, R.array.Radio160490_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The animation is only recorded if the menu has not been created yet and starts when
            // onCreateOptionsMenu runs.
            if (Radio160490_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Rotation is read once at creation; a null display leaves it at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the tint from the toolbar theme.
        applyToolbarColor(-1);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back the service through its serviceRef holder; audioService is
            // taken from it and may be null, which every later step checks.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Sync the controls first so the blink below starts on an up-to-date time label.
            updatePlaybackUi();

            // A paused service on this playlist starts the time label blinking, matching the
            // Paused broadcast handling.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // Service is already playing our list of files--make sure we have its list of files
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service doesn't have a list of files--give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoStart(false);
                }

                // A track index from the launch intent takes priority over auto-start. Either one
                // plays only if the service is stopped, or paused on another list. Both are
                // cleared so each fires only once.
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStart = false;
                } else if (autoStart) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(0);
                    }
                    autoStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at audio_cache.dat and the older
     * Radio160490_cache.dat is merged into it and deleted.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile(CACHE_FILENAME);
            cacheService.mergeAndDeleteFile("Radio160490_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection lets the next onStart bind again, since cacheBound is
            // the guard there.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Called when the activity is about to become visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Player type is reread from preferences on every start so changes made elsewhere take
        // effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action and player type go in the bind intent; bindPending stays true until
        // onServiceConnected or onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds the result of bindService, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start and set back to null in onStop, which
        // the null checks here rely on.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Refreshes the control bar from a service already bound before this start; on a first
        // start audioService is still null and the connection callback does it instead.
        updatePlaybackUi();
    }

    /**
     * Updates the title, elapsed time and play/pause buttons only when the service is playing this
     * playlist. The title is copied from the service only when trackTitleView is null, which
     * onStop and playTrack arrange so a fresh title is fetched. The ticker is removed before
     * re-posting so only one copy runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String text = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setCurrentTimeText(text);

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back through the manager when leaving, unless a save
        // is already running.
        if (playlistExpandable && !Radio160490_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Teardown mirrors onStart: cancel the cache task, unbind both services, drop all three
        // receivers, stop the ticker, and clear cached views so they are found again on return.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
            currentTimeView.removeCallbacks(progressTicker);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A track-info lookup still running is cancelled so its callback does not target this
        // finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The blink timer is stopped only here; onStop leaves it running.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback cursor are saved on every pause, not only when the
        // activity stops.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here must match those read in onCreate; the item is stored only while a
        // lookup is pending.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while it is showing; otherwise the last stored
        // trackInfoScrollY is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is being restarted from the stopped state. This does not happen at first launch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists re-sync on restart: an EXPANDED status expands again, and a
        // SAVED status reloads the file with the same 24-hour limit used in onCreate.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio160490_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160490_activity_title);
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
        // Delegates to the shared static checker with the key "material".
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 means no background colour was found; the icon tint is still applied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(iconColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the RINGTONE_SET and ERROR actions are registered for this receiver.
            String action = intent.getAction();
            if (!"com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored so this screen only reflects its own
            // playback.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; Enum.valueOf throws for any
                // other value, including null.
                String stateString = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        // Playing: refresh the bar and stop any blink, forcing the time label
                        // visible because the blink may have left it hidden.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;

                    // Paused: show the play button and start blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }

                        break;

                    // Preparing: take the new track title from the service, show the pause button,
                    // end the blink and reset progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Stopped: the seek bar is looked up again because onStop clears it. The title
                    // is blanked unless it already shows the no_track text, so that placeholder
                    // survives a stop.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the current track
                // and state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when one is attached and always update the
                // time text, e.g. 95000 becomes whatever TimeFormatter produces for it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else { // No seek bar
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing title becomes the no_track string. With the service stopped,
                // any other non-empty title is shown as blank unless the label currently reads
                // no_track; for example, a stopped service with status "Song" sends "Song" and the
                // label becomes "".
                String title = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                // Only the ERROR action shows a message; TRACK_CHANGED falls through without any
                // change.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Scrolls to the row stored by saveListState, defaulting to the first row.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int position = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row (-1 when none is fully visible is saved as 0), plus the
     * playlist's player state and current index. commit writes synchronously so the values exist
     * before the activity can be killed.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    /**
     * Shuffle mode comes from the activity's playlist first, then the service's, and falls back to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The label is looked up lazily because the control bar may be inflated or cleared at
     * different times; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved and reapplied
     * on recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist; play
     * and pause are always toggled opposite, one VISIBLE and one GONE.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while either the service or the playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Seeds the manager with a playlist built here without tracks, carrying the folder, modes and
     * id, then asks it to fill it from the four resource arrays and save the result. The reply
     * arrives as PLAYLIST_EXPANDED or ERROR, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160490_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160490/radio_playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio160490_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160490_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160490_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160490_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160490_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160490_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved playlist file if it is no older than the given age; the
     * reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.action.LOAD", null, this, Radio160490_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160490_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static holder before the SAVE request is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.action.SAVE", null, this, Radio160490_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160490_playlist.json");
        Radio160490_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whether the service should switch to the loaded list is decided before the field is
            // replaced: yes when the service has no playlist or already holds this one. The loaded
            // list gets repeat off and the current shuffle mode, is synced with the service's
            // cursor, shown, and saved again.
            if ("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean repointPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio160490_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    updateRecyclerAdapter();
                    savePlaylist();
                    if (repointPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    updatePlaybackUi();
                    // Re-arms the blink when the freshly loaded list is paused in the service, as
                    // on service connection.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: build the playlist from the resource arrays instead.
                expandPlaylist();

            } else if ("com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without an explicit save, since the
                // expand request asked the manager to save after expanding.
                boolean repointPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio160490_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    updateRecyclerAdapter();
                    if (repointPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }
                stopRefreshAnimation();

            } else if (!"com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531981.app560581.Radio160490.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR broadcasts carry a PlaylistStatus name; only ERROR_EXPANDING changes the
                // UI, by ending the refresh animation.
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * With no menu item yet the request is remembered and replayed by onCreateOptionsMenu;
     * otherwise the item's action view is expanded right away.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request so a later menu creation does not start an animation that
     * was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass over the playlist that aligns each cached item's availability and state with
     * the files on disk and with what the service is doing. doInBackground returns whether
     * anything changed, and onPostExecute redraws the list only for a change that was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio160490 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updatesMade = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item stands in for the current
                    // one so no row here matches it.
                    AudioItem currentItem = (playlistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int fileCount = activity.playlist.size();
                    updatesMade = false;
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    // A cached flag survives only when the cache is enabled and
                                    // the cached file still exists on disk; in every other case
                                    // it is cleared.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.cacheService.setItemAvailable(uri, false);
                                        updatesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatesMade = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // When auto download is enabled, queued downloadable
                                // non-stream items are handed to the download queue again.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updatesMade = true;
                                }
                            }

                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and it is left as is in
                            // any other case.
                            if (playlistPlaying && isCurrent) {
                                AudioCacheService cache;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cache = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cache = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cache.setItemState(uri, newState);
                                updatesMade = true;
                            }
                        }
                    }
                } else {
                    int fileCount = activity.playlist.size();
                    updatesMade = false;
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemAvailable(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.cacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatesMade = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.cacheService;
            }
            return updatesMade;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatesMade = (Boolean) result;
            // The redraw happens only for a true result on a task that was not cancelled and while
            // the list view exists.
            if (!isCancelled() && updatesMade && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * A null or empty path counts as missing; other paths are resolved through the cache service
     * before the existence check.
     */
    private boolean cachedFileExists(String file) {
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getFilePath(file)).exists();
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // From Android 6.0 (API 23) writing system settings needs a separate user grant checked
        // here; earlier versions allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed to requestPermissions, so a grant
        // continues with the stored track index for that type. The pending fields are cleared
        // afterwards whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; if the grant is now present
        // the storage permission step follows, otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    setItemAsSoundWithPermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int selection = (playlist != null) ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", selection);
                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous goes through the service;
            // otherwise only the local cursor moves and the list is redrawn.
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            boolean isPlaying = isPlayingCurrentPlaylist();
            if (isPlaying) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming
            // the new mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; with no
            // playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is shown always in the toolbar when enabled, and removed from the menu
        // otherwise.
        if (showShareOption) {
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

        // A refresh request made before the menu existed is replayed here once refreshItem is
        // known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.share: {
                // The share text is built from the service's now-playing title plus the URI of a
                // remote current item. Example: title "News" and a remote item give the
                // listening_to text for "News", a space, then the URI. Without a service track it
                // falls back to describing the playlist's current item, and to the app name when
                // both are empty.
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentAudioFile = audioService.getCurrentItem();
                    if (currentAudioFile != null && currentAudioFile.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentAudioFile.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioFile = playlist.getCurrentItem();
                    message = describeItem(audioFile);
                }
                if (message.length() == 0) {
                    String appName = AppDefaults.getAppName(this, defaultColor);
                    message = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, then sends a play request for that position only when the adapter
     * has an item there and the service is connected. The cached title view is cleared so the next
     * UI sync rereads the title. If the service is not bound yet, the play intent also serves as
     * the bind intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Checks run in order and each failure shows a toast: external storage mounted, a playlist
     * exists, the index is valid, the item is not a live stream, and, for ringtones, the device
     * has telephony. Only then is the item sent to SetRingtoneService with the playlist folder and
     * the RingtoneManager type.
     */
    private void startSetRingtoneService(final int position, final int type) {
        boolean storageMounted = isExternalStorageMounted();
        if (!storageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return getString(nameResId);
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as having telephony; only PHONE_TYPE_NONE reports
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries are added only for a valid index; the item id of each entry is the row position,
        // which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            if (canSetRingtone && hasTelephony()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShareTrack) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Example: title "Song", album "A", year "2001" and no artist gives "Song (A, 2001)", followed
     * by the URI when shouldShareUri(). The text is then wrapped in the listening_to string. With
     * no title, the URI alone is used; with neither, an empty string is returned.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are joined with ", " in the order album, artist, year, and only present
                // ones are included.
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Remote items always get their URI appended after a space, so a shared message
                // points to the stream.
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
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        return text;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 carries no row position and is left to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // Sound choices go straight to the storage permission step when settings are writable,
            // otherwise through the write-settings screen first; the numbers 1, 2 and 3 are the
            // sound type codes.
            case CONTEXT_MENU_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setItemAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;

            case CONTEXT_MENU_SHARE:
                if (canShareTrack) {
                    if (playlist != null) {
                        AudioItem audioFile = playlist.getItem(position);
                        if (audioFile != null) {
                            String message = describeItem(audioFile);
                            if (message.length() == 0) {
                                String appName = AppDefaults.getAppName(this, defaultColor);
                                message = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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

            // Storing the item and showing the progress dialog starts the lookup from
            // onPrepareDialog.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_CACHED:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case CONTEXT_MENU_PAUSE_CACHED:
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = playlistPlaying && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_STOP_CACHED:
                if (audioService != null && playlist != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = playlistPlaying && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Downloads a downloadable, non-stream item and plays it afterwards through a
            // PendingIntent for the PLAY action that carries the position, playlist id, manager
            // prefix, title and a second PendingIntent that reloads the playlist file. Each
            // PendingIntent gets its own request code from RequestCodes.next so they are not
            // merged.
            case CONTEXT_MENU_CACHE_PLAY:
                if (playlist != null) {
                    AudioItem audioFile = playlist.getItem(position);
                    if (audioFile != null) {
                        if (audioFile.isDownloadable() && !audioFile.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioFile.title;

                            Intent serviceIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
                            serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160490_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Radio160490_PlaylistManager.createLoadIntent(this, "Radio160490_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with the autoplay flag and intent
                                // starts the service.
                                if (cacheService != null) {
                                    cacheService.download(audioFile.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioFile.uri);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Background download without autoplay, through the bound service or a DOWNLOAD intent
            // when it is not bound.
            case CONTEXT_MENU_CACHE_BACKGROUND:
                if (playlist != null) {
                    AudioItem audioFile = playlist.getItem(position);
                    if (audioFile != null) {
                        if (audioFile.isDownloadable() && !audioFile.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioFile.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioFile.uri);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_FOREGROUND:
                if (playlist != null && cacheService != null) {
                    AudioItem audioFile = playlist.getItem(position);
                    if (audioFile != null) {
                        // Asks the bound cache service to cancel this item's download; nothing
                        // happens when the service is not bound.
                        cacheService.cancelDownload(audioFile.uri);
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioFile = playlist.getItem(position);
                    if (audioFile != null) {
                        // Deletes the cached copy through the bound service or, when unbound,
                        // through a DELETE intent.
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioFile.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioFile.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CACHE_DELETE_FILE:
                // For the current track, playback stops first; in both cases the cached progress
                // for the row's URI returns to 0 and the list is redrawn.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrent = playlistPlaying && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then checks the storage permission. When granted it continues
     * at once and clears the record; when a rationale is due a yes/no dialog decides whether to
     * ask; otherwise the request goes out with the sound type as its request code and
     * onRequestPermissionsResult finishes it.
     */
    private void setItemAsSoundWithPermission(int type, int position) {
        permissionRequestType = type;
        permissionTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showMessageDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio160490.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            }

                            default: {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * The pending request is kept while the user visits the system write-settings screen;
     * declining or cancelling clears it, and the result arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsAndSet(int type, int position) {
        permissionRequestType = type;
        permissionTrackIndex = position;

        showMessageDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default: {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * One listener handles both buttons, so callers branch on the button value passed to onClick.
     */
    private void showMessageDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * The mode is written to the activity's playlist and to the service's playlist, which may be
     * the same object, and stored under PLAYLIST_MODE. Menu callers pass a null message and get no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service applies the mode through its own setter, then the local playlist is updated and
     * the mode stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty messages are skipped; otherwise the single reused toast shows the new text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the playlist, then restores the
     * saved scroll position. If the service is already bound it runs the same one-shot auto-play
     * rule as the service connection, so whichever comes second finds the request cleared.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160490));
        } else {
            AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoStart) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(0);
                    }
                } else {
                    // No auto-play request pending: autoStart is left unchanged.
                    return;
                }
                autoStart = false;
            }
        }
    }

    /**
     * Before the service gets a freshly loaded playlist, the playing track's position is carried
     * over when the service's list is the same playlist. Example: the service's cursor is 4 but
     * its item at 4 is not the current item; the loaded list is searched for the current item,
     * then for its URI, and a valid result becomes the new index.
     */
    private void setPlaylistFromManager(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isEqualTo((Object) this.playlist)) {
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        // A different playlist in the service is left as it is.
                        return;
                    }
                    // Carry the playing track's position over to the loaded playlist
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the loaded list reports what the service is
                // doing.
                playlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    private static String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    private void applyToolbarColor(int newColor) {
        // -1 takes the primary colour of the toolbar theme; when the theme attribute is absent the
        // previous icon colour is kept.
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                toolbarIconColor = newColor;
            }
        } else {
            toolbarIconColor = newColor;
        }

        // The accent defaults to the icon colour and is replaced by the theme's secondary colour
        // when a toolbar theme exists.
        toolbarAccentColor = toolbarIconColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), toolbarIconColor);
        }

        // The icon colour is applied to the play, pause and stop icons as a SRC_IN filter and to
        // the title and time text.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarIconColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarIconColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog newDialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                // Cancelling the spinner cancels a running lookup and removes the dialog so the
                // next showDialog builds and prepares it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                newDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view; closing by OK or
                // cancel clears showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                newDialog = new AlertDialog.Builder(this)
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

            default:
                newDialog = super.onCreateDialog(id);
                break;
        }
        return newDialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Filled only while showingTrackInfo is true; each of the five sections below
                // shows its heading, divider and text only for a non-empty value and hides all
                // three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its text.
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
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case DIALOG_GET_TRACK_INFO: {
                if (trackInfoItem != null) {
                    final AudioItem audioFile = trackInfoItem;
                    // A stream whose URI matches lastBadPage (or a null URI) is shown with empty
                    // stream info and no fetch; any other stream starts a metadata task whose
                    // callback receives this activity and the item.
                    if (audioFile.type.isLiveStream()) {
                        if (!isNewBadPage(audioFile.uri)) {
                            showTrackInfoDialog(audioFile, StreamInfo.empty());
                        } else {
                            trackInfoItem = audioFile;

                            StreamInfoTask task = new StreamInfoTask(new Radio160490$15(this, audioFile));
                            trackInfoTask = task;
                            task.execute(audioFile.uri);
                        }
                    } else {
                        // Non-stream items share one callback and use an asset reader for bundled
                        // files and a remote reader otherwise.
                        trackInfoItem = audioFile;
                        TrackInfoListener callback = new Radio160490$16(this, audioFile);

                        if (audioFile.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor assetFileDescriptor = null;
                                String uri = audioFile.uri;
                                // The asset path joins folder and file, e.g.
                                // "Radio160490/radio_playlist_11" and "song.mp3" give
                                // "Radio160490/radio_playlist_11/song.mp3"; an empty folder uses
                                // the URI alone.
                                String audioFolder = playlist != null ? playlist.folder : "Radio160490/radio_playlist_11";
                                String audioPath = null;
                                if (audioFolder == null || "".equals(audioFolder)) {
                                    audioPath = uri;
                                } else {
                                    audioPath = audioFolder + "/" + uri;
                                }
                                assetFileDescriptor = getAssets().openFd(audioPath);
                                task.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            trackInfoTitle = audioFile.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(audioFile.uri);
                        }
                    }
                } else {
                    // With no item to look up, the info dialog opens with every field null, so
                    // only the no-title text shows.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                trackInfoTitle = null;
                                trackInfoAlbum = null;
                                trackInfoArtist = null;
                                trackInfoYear = null;
                                trackInfoShoutcast = null;
                                trackInfoDescription = null;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Clears the lookup state at once, then on the UI handler swaps the spinner for the info
     * dialog. For stream info that is present and not the shared empty instance, the title gets
     * the current song after a blank line, and a block lists status (online for any non-zero
     * streamStatus), listeners, peak, maximum and bitrate, one per line. Artist, album and year
     * are always cleared and the description comes from the item.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String statusString = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String shoutcastInfo = statusString + crlf;
                        String currentListeners = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
                        shoutcastInfo += currentListeners + crlf;
                        String peakListeners = getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
                        shoutcastInfo += peakListeners + crlf;
                        String maxListeners = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
                        shoutcastInfo += maxListeners + crlf;
                        String bitrate = getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        shoutcastInfo += bitrate;

                        trackInfoShoutcast = shoutcastInfo;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadPage(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null page different from lastBadPage; null always gives false.
     */
    private boolean isNewBadPage(String page) {
        return (page != null && !page.equals(lastBadPage));
    }
}
