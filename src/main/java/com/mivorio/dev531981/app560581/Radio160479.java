/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with AudioCacheService bound for downloads. The playlist is built at once from the Radio160479
 * resource arrays or, when Playlist.isExpandable says so, comes from Radio160479_PlaylistManager:
 * a LOAD of the saved file, an EXPAND when PLAYLIST_NOT_LOADED returns, a SAVE in onStop.
 * PlaylistManagerReceiver hands each delivered playlist to the service and the list, while
 * AudioServiceReceiver updates title, time and buttons only while the service holds this playlist.
 * onStart binds and registers, onStop undoes both, so broadcasts reach the screen only in between.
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

public class Radio160479
        extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable passes it the
     * "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean defaultEnabled = true;

    private LocalBroadcastManager broadcastManager;

    /**
     * Inflated in onCreateDialog for dialog 2 and kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * The trackInfo fields hold the text of dialog 2; they are written to the instance state and
     * read back in onCreate, so an open dialog shows the same text after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * True from showTrackInfo until dialog 2 is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    /**
     * The fetch behind dialog 3; cleared by showTrackInfo, by cancelling the progress dialog and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The item whose info is being fetched; it is saved with the instance state, and a non-null
     * value found in onCreate marks a fetch as under way.
     */
    AudioItem pendingAudioItem;
    /**
     * Compared with a live stream's uri by isNewHtml; it round-trips through the instance state
     * under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * A pending flag is set before each bindService call, so onStart does not bind twice while a
     * bind is outstanding, and onStop unbinds when either flag of a pair is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBindPending;

    /**
     * Reset in onStart from PodcastPreferences, which returns STREAM.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * layoutManager is used to save and restore the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Set when the refresh spinner is asked for before the menu exists; onCreateOptionsMenu starts
     * it once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from the
     * expandable check or restores it from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist comes through Radio160479_PlaylistManager instead of being built in
     * onCreate; onRestart and onStop act only in that case.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Background color of the controls, taken from onToolbarSwatchReady when it is not -1.
     */
    private int toolbarSwatch;
    /**
     * Replaced by applyColorTheme, which onCreate calls with -1.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * The last text passed to setTrackTitle; saved with the instance state and compared with the
     * no_track string by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed.
     */
    private MenuItem refreshItem;

    /**
     * These five flags gate context menu groups 1 to 4 and whether share is shown as an action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;

    /**
     * The screen's own playlist; onServiceConnected may swap in the service's matching instance,
     * and PlaylistManagerReceiver replaces it with the manager's playlist.
     */
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Flipped on each blinkTimer tick.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Index passed to AppDefaults.getAppName for share text when no track text is available.
     */
    int defaultTitleId = -1;
    /**
     * Created on first use and reused, so each message goes through the same Toast object.
     */
    private Toast toast = null;
    /**
     * True on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected and updateAdapter first finds both playlist and service tries track 0 and
     * clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Track asked for by the AutoPlayTrack extra, -1 meaning none; it takes precedence over
     * pendingAutoPlay and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private CacheStatus cacheStatus;

    /**
     * A sound type from 1 to 3 and a list position kept across the rationale dialog, the
     * permission request and the write-settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackId = -1;

    /**
     * Each tick flips the elapsed-time view between visible and invisible; the timer is started
     * when the service pauses on this playlist and stopped on the other states, so the time blinks
     * only during a pause.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "radio_event", "Radio" lowered plus "_event"; callers do not keep the result.
     */
    private static String trackEvent() {
        String activityType = "Radio";
        return activityType.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160479_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 leaves the controls background unchanged; the text color is passed on, where
     * -1 means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarSwatch = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * Builds the share line. Example: title "Song", album "A", year "1999" and no artist give
     * "Song (A, 1999)", followed by " " and the uri when it is shareable. Without a title the uri
     * is used alone; with neither, an empty string is returned. Otherwise the result goes through
     * the listening_to format string.
     */
    private String getListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title the uri is used, and album, artist and year are ignored.
            if (title == null || title.length() <= 0) {
                title = audioItem.uri;
                if (title != null && title.length() > 0) {
                    text = audioItem.uri;
                }
            } else {
                text = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean has_album = album != null && album.length() > 0;
                boolean has_artist = artist != null && artist.length() > 0;
                boolean has_year = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "B" and year "2001" give "Song (B,
                // 2001)"; a year alone gives "Song (2001)".
                if (has_album || has_artist || has_year) {
                    text += " (";
                    if (has_album) {
                        text += album;
                        if (has_artist) {
                            text += ", " + artist;
                        }
                        if (has_year) {
                            text += ", " + year;
                        }
                    } else if (has_artist) {
                        text += artist;
                        if (has_year) {
                            text += ", " + year;
                        }
                    } else if (has_year) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is added only to a titled remote item; an untitled item already shows
                // its uri alone.
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
        }
        // An empty result stays empty rather than being formatted, so callers can put the app name
        // in its place.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED; storage that is read-only or removed
     * gives false.
     */
    private static boolean isExternalStorageMounted() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Only 1, 2 and 4 are valid, the values setAsSound receives; menu group 3 arrives here as 4,
     * so 3 or any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    /**
     * "phone" is the telephony service; a phone type of 0 (PHONE_TYPE_NONE) means no telephony,
     * while a missing TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Settings.System.canWrite exists from Android M on; earlier versions have no runtime check,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * With -1 the color comes from the primary color of the toolbar theme, and if that theme
     * attribute is missing the field keeps its previous value. The accent color is read from the
     * theme's secondary color with the text color passed in, and equals the text color without a
     * theme. The play, pause and stop icons and the title and time texts are tinted with the text
     * color.
     */
    private void applyColorTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                this.textColor = primaryColor;
                textColor = primaryColor;
            }
        } else {
            this.textColor = textColor;
        }
        this.accentColor = this.textColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160479_activity_title);
        // setInflatedId(-1) is View.NO_ID, so the inflated controls keep the ids from
        // radio_controls. The buttons are looked up only after inflation.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // A button missing from the inflated layout stays null and gets no listener;
        // updatePlayPauseButtons looks play and pause up again later.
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
        // setHasFixedSize is called directly, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once per instance.
        if (defaultTitleId == -1) {
            defaultTitleId = AppDefaults.getDefaultIndex(this);
        }
        boolean gettingTrackInfo;
        // After recreation, gettingTrackInfo is true if dialog 2 was showing or a fetch item was
        // saved; either makes the load below pass 0 instead of the one-day limit.
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored status text is shown at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        // Autoplay extras are read only on a fresh start, so a recreation after rotation does not
        // play the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the launcher gives true; a launch from a notification or
        // any recreation gives false.
        pendingAutoPlay = bundle == null && !fromNotification;
        // While the manager is loading no new request is made; the flags are recomputed only on a
        // fresh start, and the spinner shows if an expand is running.
        if (!Radio160479_PlaylistManager.isLoading(this)) {
            // The type and file arrays decide whether the playlist goes through the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160479_track_types,
                    R.array.Radio160479_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload the saved playlist only when it is older than a day, unless track info is being restored
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // The inline path builds the playlist from the four arrays with AUTOMATIC source,
                // repeat OFF and the class name as id, the same folder and id expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160479/radio_playlist_2";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio160479_track_files,
                        R.array.Radio160479_track_titles, R.array.Radio160479_track_descriptions,
                        R.array.Radio160479_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                // With no service bound yet, updateAdapter only fills the list; autoplay waits for
                // onServiceConnected.
                updateAdapter();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio160479_track_types, R.array.Radio160479_track_files);
            }
            if (Radio160479_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColorTheme take the text color from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * The bind is skipped while one is active or pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            // Player type 3 is the same value this class assigns to audioService.playerType before
            // each play.
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound && !this.cacheServiceBindPending) {
            this.cacheServiceBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so one is never registered twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Before the bind completes this does nothing, since updatePlayerUi needs audioService.
        updatePlayerUi();
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance is taken from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // Restarts the blinking time when the service is already paused on this playlist.
            if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            Playlist serviceList;
            // A service with no playlist, or an empty one, gets this playlist without autostart; a
            // service already holding the same playlist lends its instance to the screen and the
            // adapter, so the index and state shown match what plays; a different playlist in the
            // service is left untouched.
            if (playlist != null && audioService != null) {
                serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Compared again after the handover above, so a playlist just given to the service
                // counts as the same.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: with autoPlayTrack 2, a stopped service plays track 2, as does one
                // paused on another playlist; one paused on this playlist stays paused. Both flags
                // are cleared either way, so autoplay is tried once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160479_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheStatus is dropped together with the connection.
            cacheServiceBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Re-posts itself every 1000 ms only while the service is playing, so it ends by itself after
     * a pause or stop. A position of -1 shows "0:00". It posts on the seek bar when there is one
     * and on the time view otherwise.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        trackEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The item id is the row position, which onContextItemSelected reads back, and the group id
     * picks the action. Groups 1 to 4 appear only when their flags allow, and the ringtone entry
     * also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateItemContextMenu; -1 goes to the
        // superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings access first; without it the settings screen is
            // requested and the action resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                        break;
                    } else {
                        requestWriteSettings(1, position);
                        break;
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                        break;
                    } else {
                        requestWriteSettings(2, position);
                        break;
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                        break;
                    } else {
                        requestWriteSettings(3, position);
                        break;
                    }
                }
                break;
            // Share uses the track's listening text, or the app name when that text is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, defaultTitleId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            // Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Group 11 downloads a downloadable non-live track and then plays it: a PLAY intent
            // for this row, carrying a pending LOAD intent for the playlist file, is wrapped in a
            // PendingIntent for the cache service to fire after the download. Two
            // RequestCodes.next values keep the PendingIntents apart, since the platform matches
            // PendingIntents by request code as well as intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist selectedList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        if (selectedList != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", selectedList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160479_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio160479_PlaylistManager.createLoadIntent(this, "Radio160479_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // request goes out as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            trackEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, by a direct call when bound or by intent
            // otherwise.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        String fromUri = audioItem.uri;
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", fromUri);
                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        } else {
                            audioCacheService.downloadFile(fromUri);
                            break;
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs a bound cache service.
            case 13:
                if (!(playlist == null || audioCacheService == null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        break;
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(position);
                trackEvent();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 act only when the row is the current track of this playlist in the
            // service.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Group 18 resets a track's saved progress to 0, stopping playback first when it is
            // the current track; the list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playlistChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        playlistChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        playlistChanged = true;
                    }
                    if (playlistChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached file, directly when bound or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String uriKey = audioItem.uri;
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", uriKey);
                            startService(deleteIntent);
                            break;
                        } else {
                            audioCacheService.deleteCachedFile(uriKey);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void setAsSoundWithPermission(int soundType, int position) {
        // Stored first so the rationale dialog and onRequestPermissionsResult can find them; the
        // request code sent is the sound type itself.
        this.pendingRequestCode = soundType;
        this.pendingTrackId = position;
        // A missing permission leads to a rationale dialog or a direct request. The work then
        // continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE; any button
                        // other than positive clears the pending values.
                        switch (buttonId) {
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackId = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio160479.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }

        // Example: menu group 3 maps to sound type 4, which getSoundTypeName reads as the alarm
        // sound; groups 1 and 2 keep their numbers.
        switch (soundType) {
            case 1:
                setAsSound(position, 1);
                break;
            case 2:
                setAsSound(position, 2);
                break;
            case 3:
                setAsSound(position, 4);
                break;
        }
        // Cleared once setAsSound has run, so later callbacks find nothing pending.
        this.pendingRequestCode = -1;
        this.pendingTrackId = -1;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid position, not a live stream,
     * then telephony for ringtones only; the first failure shows a toast. Example: type 2 on a
     * device without telephony goes ahead, type 1 does not. The work goes to SetRingtoneService
     * with the item, the playlist folder and the type.
     */
    private void setAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || soundType != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stored first because the answer comes later in onActivityResult under request code 50.
     */
    private void requestWriteSettings(int soundType, int position) {
        this.pendingRequestCode = soundType;
        this.pendingTrackId = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case -2:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackId = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, 50);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by button id; dismissing without
     * a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Code 50 is the write-settings screen; access is checked again because the user can return
     * without granting it. When granted, the stored request resumes and may still ask for storage
     * permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackId != -1) {
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackId);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                    // or mode counts as OFF, so the first tap gives ONE_TRACK.
                    switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, judged by getShuffleMode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.next:
                    // When the service plays this playlist it changes track; otherwise only the
                    // local index moves and the list is redrawn.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.play:
                    // The play button hands this playlist to the service and plays its current
                    // index, or 0 without a playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        startService(playIntent);
                        trackEvent();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS; without shareAsAction the share item is
                // removed instead.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner asked for earlier starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument form, not the framework method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * expandActionView needs the menu item; without it the request is remembered and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            // the menu is not ready yet, start once the refresh item exists
            startProgressWhenReady = true;
            return;
        }
        startProgressWhenReady = false;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        Intent intent;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the expand replaces the list, so updateAdapter
            // can restore it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                trackEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share text prefers the service's now-playing text, skipping the no_track
            // placeholder, with a remote item's uri added; without a current service track it uses
            // the local current item, and as a last resort the app name.
            case R.id.share:
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                String textToShare = shareText;
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, new Object[]{AppDefaults.getAppName(this, defaultTitleId)});
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", textToShare);
                startActivity(intent);
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The mode goes to the local playlist, the service's playlist and the PLAYLIST_MODE
     * preference, written synchronously by commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayedText) {
        Playlist servicePlaylist;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (displayedText != null && displayedText.length() > 0) {
            showToast(displayedText);
        }
    }

    /**
     * The mode goes to the service, the local playlist and the REPEAT_MODE preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayedText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (displayedText != null && displayedText.length() > 0) {
            showToast(displayedText);
        }
    }

    /**
     * The local playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The adapter is created once and later only given the new playlist, then the saved scroll
     * position is restored. Whichever of this method and onServiceConnected runs with both
     * playlist and service present performs the pending autoplay; without a service both flags are
     * kept for later.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160479));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!pendingAutoPlay) {
                    return;
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * The index is set on the local playlist first, so the play button uses it too. Nothing is
     * sent without a service or an adapter item. trackTitleView is cleared so updatePlayerUi,
     * which sets the title only when that view is null, refreshes it; an unbound screen binds with
     * the play intent instead.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
            startService(playIntent);
            trackTitleView = null;
            if (serviceBound) {
                updatePlayerUi();
            } else {
                serviceBindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * A null uri never counts as new. Otherwise a uri is new when it differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty name whose resolved path exists on
     * disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The work is posted to uiHandler so it runs on the main thread whatever thread calls this. It
     * closes the progress dialog, fills the dialog 2 fields with artist, album and year cleared,
     * and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingAudioItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Example: title "Radio" and song "Song" give "Radio", two line separators,
                    // then "Song"; an empty song title or StreamInfo.empty() keeps the bare title,
                    // and only stream info adds the status, listener, peak, maximum and bitrate
                    // lines.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcast = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
                                Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator + getString(
                                R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * For dialog 2 every section is hidden when its text is null or empty, and shown
     * otherwise. For dialog 3 a track-info fetch starts each time the progress
     * dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                // Nothing is filled unless dialog 2 is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text rather than hiding the
                        // section.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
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
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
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
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0) {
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
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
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
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                            return;
                        }
                        return;
                    }
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for a new dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 3: {
                // Dialog 3 is removed after each use, so every showDialog(3) reaches this case and
                // starts a fresh fetch.
                final AudioItem audioItem = this.pendingAudioItem;
                if (audioItem != null) {
                    // A live stream fetches stream info only when its uri differs from
                    // lastBadHtml; a matching uri shows dialog 2 at once with empty info.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingAudioItem = audioItem;
                            StreamInfoTask.DownloadListener2 listener = new Radio160479$15(this, audioItem);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }
                    this.pendingAudioItem = audioItem;
                    final AudioItem finalAudioItem = audioItem;
                    TrackInfoListener trackInfoListener = new Radio160479$16(this, audioItem);
                    // Asset tracks are read through a file descriptor under the playlist folder.
                    // Example: folder "Radio160479/radio_playlist_2" and uri "a.mp3" open
                    // "Radio160479/radio_playlist_2/a.mp3"; an empty folder leaves the uri as it
                    // is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            String path = audioItem.uri;
                            String assetPath = this.playlist != null ? this.playlist.folder : "Radio160479/radio_playlist_2";
                            if (!(assetPath == null || "".equals(assetPath))) {
                                path = assetPath + "/" + path;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingAudioItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Radio160479$17(this, audioItem));
                                return;
                            }
                            return;
                        }
                    }
                    // Any other track is fetched by RemoteInfoTask from its uri.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                    this.trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                    return;
                } else if (this.uiHandler != null) {
                    this.uiHandler.post(new Radio160479$18(this));
                    return;
                } else {
                    return;
                }
            }
            default:
                return;
        }
    }

    /**
     * The platform calls this once per id until removeDialog, while onPrepareDialog runs on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        // Both OK and cancel clear showingTrackInfo, so the instance state no
                        // longer asks for the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // With a running fetch, cancelling stops it and removes the dialog;
                        // otherwise the dialog only closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingAudioItem = null;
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

    /**
     * The request code is the sound type from setAsSoundWithPermission, and code 3 maps to sound
     * type 4. A denial does nothing, and the pending values are cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackId = -1;
    }

    /**
     * Empty body without a super call, so any handling MivorioActivity has for this callback does
     * not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The content ad is loaded again into the same container after the superclass's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is read from the live dialog view only while dialog 2 shows; otherwise the
     * key is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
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
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, with -1, meaning no row is fully visible, stored as 0;
     * the player state and current track are added when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Scrolls to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * For a managed playlist only: an EXPANDED status starts another expand and a SAVED status
     * loads the saved file with a one-day age limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            PlaylistStatus status;
            AdManager.resume();
            status = Radio160479_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * cancel(true) keeps the fetch's onPostExecute from running after this screen is gone.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingAudioItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The playlist is saved first unless the manager reports a save under way; then the services
     * are unbound and every receiver is unregistered.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio160479_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindPending) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.cacheServiceBound || this.cacheServiceBindPending) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The blink and the progress loop start again when the service connects after onStart.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(View.VISIBLE);
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        // Both views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The base playlist gets this screen's folder, modes and class-name id and is set as the
     * manager's current playlist before the EXPAND intent goes out with the four arrays, the
     * filename and save-after-expanding on. The spinner stops on PLAYLIST_EXPANDED or an ERROR
     * carrying ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160479_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160479/radio_playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio160479_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160479_track_files);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160479_track_titles);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160479_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160479_track_types);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160479_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * The age limit travels as MAX_AGE_MILLISECS; the answer, PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, reaches PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.action.LOAD", null, this, Radio160479_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160479_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The intent carries only the filename, so the playlist is handed over through
     * setCurrentPlaylist before startService.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.action.SAVE", null, this, Radio160479_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160479_playlist.json");
        Radio160479_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True only when the service holds a playlist that isSamePlaylist matches with this one; the
     * receivers and controls use it to ignore playback of other playlists.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Every action is ignored while the service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                    String stateNameStr = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                    // The state arrives by name and is mapped back with valueOf.
                    switch (AudioService.PlaybackState.valueOf(stateNameStr)) {
                        // Preparing shows the new title, the pause button and a reset time.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        // Stopped resets bar and time, shows play, and blanks the title unless it
                        // already shows no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing restarts the progress loop through updatePlayerUi.
                        case Playing:
                            updatePlayerUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time blinking.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so rows reflect the new state.
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                    // The seek bar and time follow the position extra, which defaults to 0.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                        return;
                    }
                    setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0)));
                } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Example: an empty text shows no_track; a real text while the service is
                    // stopped and the title shows anything other than no_track becomes "" instead.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is judged against the old playlist before it is replaced, and a
                // service with no playlist counts as the same.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF, and shuffle comes from getShuffleMode, which at this
                // point still reads the old playlist.
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio160479_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service handover comes before the list update and the save of the result
                    // to file.
                    applyPlaylistChanges(playlist);
                    updateAdapter();
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Any failure to load is answered by rebuilding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a loaded playlist but not saved here, since expandPlaylist already
                // asks the manager to save after expanding.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeDefault();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Radio160479_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistChanges(playlist);
                    updateAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist was returned.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Of the error statuses only ERROR_EXPANDING changes the screen, by stopping the
                // spinner.
                if ("com.mivorio.dev531981.app560581.Radio160479.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusString = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                        switch (status) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every playlist from the manager therefore starts with repeat OFF.
     */
    private static Playlist.RepeatMode getRepeatModeDefault() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Acts only while the service holds this playlist. The title is set only when trackTitleView
     * is null, as after playTrack or onStop. The pending progress run is removed before reposting,
     * so repeated calls do not stack posts on the time view.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * If the service holds a playlist unequal to the local one, a different playlist makes this
     * return without a handover; the same playlist has the service's current track selected in the
     * new one, by the service index if it still points at that item, else by item, then by uri.
     * Example: a track at index 4 that moved to 6 is found by search and selected at 6. The
     * playback state is copied, and the service gets the new playlist.
     */
    private void applyPlaylistChanges(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // keep the track the service is on selected in the new playlist
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The argument says whether the service is playing; pause shows only when it plays this
     * playlist. Example: playing another playlist shows play.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean displayingPlay;
        if (visible && isPlaylistPlaying()) {
            displayingPlay = true;
        } else {
            displayingPlay = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(displayingPlay ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(displayingPlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * statusText is kept even when the view is missing, so the saved instance state still has it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use and again after onStop clears it.
     */
    private void setTimeText(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The screen whose playlist and services are read; it must be set before the task runs.
         */
        Radio160479 radio;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && this.radio.recyclerView != null) {
                RecyclerView.Adapter listAdapter = this.radio.recyclerView.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Needs a playlist and a bound cache service; otherwise it reports no change.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.radio.playlist;
            boolean requestNotify = false;
            if (playlist != null && this.radio.audioCacheService != null) {
                boolean cachingOption = CacheSettings.isCacheEnabled();
                boolean offlineModeOption = CacheSettings.isAutoDownloadEnabled();
                // With an audio service each cache entry is reconciled and the current track's
                // play state recorded; without one only availability is reconciled.
                if (this.radio.audioService != null) {
                    boolean playlistIsLoaded = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // When the service holds another playlist the current track is
                    // AudioItem.empty(); trackIsCurrent is used below only together with
                    // playlistIsLoaded.
                    AudioItem currentTrack = playlistIsLoaded ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = this.radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean trackIsCurrent = item.isSameAs(currentTrack);
                            if (this.radio.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(trackUri);
                                // An available entry whose file is gone, or with caching off,
                                // becomes unavailable; a DOWNLOADED but unavailable entry becomes
                                // available if its file exists and falls back to NONE otherwise.
                                if (cacheItem.available) {
                                    if (!(cachingOption && this.radio.cachedFileExists(cacheItem.filePath))) {
                                        this.radio.audioCacheService.setItemAvailable(trackUri, false);
                                        requestNotify = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingOption && this.radio.cachedFileExists(cacheItem.filePath)) {
                                        this.radio.audioCacheService.setItemAvailable(trackUri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    requestNotify = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED, downloadable, non-live item is
                                // downloaded; a PLAYING or STREAMING entry that is not the
                                // service's current track becomes STOPPED.
                                if (offlineModeOption && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsLoaded || !trackIsCurrent)) {
                                    this.radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                    requestNotify = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped current track is skipped by continue.
                            if (playlistIsLoaded && trackIsCurrent) {
                                CacheItem.CacheState playState;
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.radio.audioCacheService.setItemState(trackUri, playState);
                                requestNotify = true;
                            }
                        }
                    }
                } else {
                    // Here an available entry whose file exists, or an unavailable entry not
                    // DOWNLOADED, is skipped; every other entry changes and sets requestNotify.
                    int itemCount = this.radio.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (this.radio.audioCacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.available) {
                                    if (cachingOption && this.radio.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemAvailable(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingOption && this.radio.cachedFileExists(cacheItem.filePath)) {
                                        this.radio.audioCacheService.setItemAvailable(trackUri, true);
                                    } else {
                                        this.radio.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                requestNotify = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService audioCacheService = this.radio.audioCacheService;
            }
            // The flag reaches onPostExecute as a Boolean.
            return Boolean.valueOf(requestNotify);
        }
    }
}
