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

import com.mivorio.dev531981.app560581.Playlist.PlaylistSource;
import com.mivorio.dev531981.app560581.Playlist.ShuffleMode;
import com.mivorio.dev531981.app560581.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces so that refreshList can pass this activity to
 * AudioListAdapter as the click, row-click and context-menu listener at once.
 */
public class Radio160503 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * -1 means unset; onCreate replaces it with AppDefaults.getDefaultIndex, and the value later
     * selects the app name used as fallback share text.
     */
    int themeIndex = -1;

    /**
     * Ringtone type waiting on a permission step (1 ringtone, 2 notification, 3 alarm) and, on the
     * next line, the row index it applies to. Both are -1 when nothing is pending and are reset
     * after every grant, refusal or cancel.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    //
    // Item state and selection
    //
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Kept across calls so showToast reuses one Toast and a new message replaces the shown text
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColor overwrites it at the end of onCreate when the toolbar
     * theme attribute resolves, and again whenever a toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Primary toolbar text color from onToolbarSwatchReady, applied as the background of the
     * playback controls.
     */
    private int toolbarColor;

    //
    // Audio/cache services support
    //
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested is set as
     * soon as bindService is called. Together they stop onStart from binding twice and let onStop
     * unbind even when the connection callback has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected; shareActionEnabled separately decides whether the share options item
     * is kept.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean shareActionEnabled = false;
    /**
     * Obtained first thing in onCreate, because onStart registers all receivers through it and
     * onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver field means it is currently registered; onStop nulls each field so the
     * next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    /**
     * Same bound/requested pair as for the audio service, applied to the cache service connection.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Flipped by the titleBlinker runnable on each tick, so the time text alternates between shown
     * and hidden while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Last text passed to setTrackTitle; it is kept even when the title view is missing, saved in
     * the instance state and shown again in onCreate.
     */
    private String statusText;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * onPrepareDialog use it to change dialogs outside the current call.
     */
    private final Handler handler = new Handler();

    //
    // Service binding support
    //
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Both connections expect the service to return a ServiceBinder; the service object
            // comes from its serviceRef, and the checks below allow for it being null.
            ServiceBinder myBinder = (ServiceBinder) binder;
            audioService = (AudioService) myBinder.serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons at once; it does nothing unless the service
            // already holds a playlist that isSamePlaylist accepts as this one.
            updatePlaybackUi();
            // Blinking is not restored by rebinding, so a service found paused on this playlist
            // restarts the title blinker here.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Three cases: a service with an empty or no list adopts this one; a service already
            // on the same playlist makes this activity adopt the service's copy; a service on a
            // different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    // The service has no playlist yet, so hand it this one without auto-play
                    audioService.setPlaylist(playlist);
                    // Uses the same player type value that every PLAYER_TYPE extra in this
                    // activity carries, and autoplay is switched off so the hand-off itself does
                    // not start a track.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    // The service already has this playlist, so use the service's copy
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // The adapter is null while no list has been shown yet, for example while the
                    // playlist manager is still loading, so the copy is handed over only when it
                    // exists.
                    AudioListAdapter plAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (plAdapter != null)
                        plAdapter.setPlaylist(svcPlaylist);
                }
                // Computed after the hand-off above, so it reflects which list the service now
                // holds.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track from the launching intent takes priority over the default of
                // track 0. Playback starts only if the service is stopped or paused on another
                // list, so a session on this list is not interrupted; e.g. AutoPlayTrack 2 with
                // the service paused on this list plays nothing, yet both flags are cleared so
                // autoplay is tried once.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none; reset once
     * onServiceConnected or refreshList has acted on it.
     */
    private int autoPlayTrack = -1;
    /**
     * True only for a fresh launch that did not come from a notification; it asks for track 0 when
     * no explicit track was given.
     */
    private boolean autoPlayPending;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder myBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) myBinder.serviceRef.get();
            cacheServiceBound = true;
            // The shared cache file is selected first, then the activity's own cache file name is
            // passed to mergeAndDeleteFile, so the merge works against the selected file.
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Radio160503_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped with the connection so no stale cache status outlives the binding.
            cacheStatus = null;
        }
    };

    private CacheStatus cacheStatus;

    //
    // Playlist and list/scroll/look-and-feel support
    //
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState and restoreScrollPosition to store and restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until built or loaded; PlaylistManagerReceiver replaces it wholesale, and after
     * onServiceConnected it may be the very object the service holds.
     */
    private Playlist playlist;
    /**
     * True when the list comes from Radio160503_PlaylistManager (load, expand, save) rather than
     * being built in place from resources; it is kept in the instance state and decides whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    //
    // Track info dialog
    //
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and reapplied
     * when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched while the wait dialog (id 3) is shown. It is parcelled
     * into the saved state, so a recreated activity starts the lookup again when that dialog is
     * prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup; cancelled from the wait dialog's cancel listener and in onDestroy, and
     * cleared once showTrackInfo is called.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Texts shown in the info dialog. An empty or null value hides that row's heading, line and
     * text, and all six are saved so a recreated dialog can be refilled.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Declared volatile so a write made on another thread is seen by later reads; isNewErrorHtml
     * compares URIs against it and the value survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Background cache reconciliation task, cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    //
    // Player progress bar and title text support
    //
    private ImageButton playButton, pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick applies titleBlinkVisible to the time text and then flips it, so successive ticks
     * alternate; stopTitleBlink stops the timer and forces the text visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * These views are looked up on first use; onStop nulls trackTitleView and seekBar so they are
     * found again, and updatePlaybackUi rewrites the title only while trackTitleView is null.
     */
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;

    //
    // Refresh action support
    //
    private boolean refreshActionNeeded;
    /**
     * Records a refresh animation asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created.
     */
    private boolean startProgressPending;
    /**
     * Null when the refresh item was removed from the menu or the menu is not yet built.
     */
    private MenuItem refreshMenuItem;

    /**
     * The group id of each entry names the action and the item id carries the row position, which
     * is how onContextItemSelected recovers the row. An invalid position leaves the menu empty,
     * and track info is offered only when the row has an item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Also requires a phone radio, since setTrackAs refuses ringtones on devices without one.
        if (ringtoneMenuEnabled && hasPhoneSupport()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row position placed in the item id by onCreateItemContextMenu; -1 passes the item to the
        // superclass.
        int ndx = item.getItemId();

        if (ndx != -1) {
            AudioItem aItem;
            // When the cache service is not bound, the cache and delete branches build an intent
            // instead and set this flag so it is started after the switch.
            boolean serviceNeeded = false;
            Intent intent = null;
            // Groups 11 to 19 serve cache and playback entries; the menu built in
            // onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6.
            switch (item.getGroupId()) {
                case 6: // Track Info
                {
                    if (playlist != null) {
                        AudioItem tItem = playlist.getItem(ndx);
                        if (tItem != null) {
                            pendingTrackInfoItem = tItem;
                            // onPrepareDialog for id 3 reads pendingTrackInfoItem to start the
                            // lookup, so it must be set before this call.
                            showDialog(3);
                        }
                    }
                }
                break;

                case 12: { // Cache
                    if (playlist != null) {
                        aItem = playlist.getItem(ndx);
                        // Only downloadable items that are not live streams can be cached.
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            // With no bound cache service, a DOWNLOAD intent with AUTOPLAY false
                            // is built and started after the switch; otherwise the bound service
                            // downloads directly.
                            if (cacheService == null) {
                                serviceNeeded = true;
                                intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", aItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                            } else {
                                cacheService.downloadFile(aItem.uri);
                            }
                        }
                    }
                }
                break;

                case 11: { // Cache and play
                    if (playlist != null) {
                        aItem = playlist.getItem(ndx);
                        if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
                            // Builds the PLAY intent that should run once the download ends: the
                            // track index, player type, playlist id, manager prefix, an optional
                            // title and a pending load of the saved playlist file, so the service
                            // can rebuild the list. Each PendingIntent gets its own code from
                            // RequestCodes.next() so the two stay distinct.
                            final int requestCode = RequestCodes.next();
                            final Playlist pl = playlist;
                            final String alias = aItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", ndx);
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                            if (pl != null) {
                                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio160503_PlaylistManager.getPrefix());
                            if (alias != null && !alias.isEmpty())
                                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", alias);
                            Intent loadIntent = Radio160503_PlaylistManager.createLoadIntent(
                                    this, "Radio160503_playlist.json");
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent autoPlayIntent =
                                    PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent shows an error toast and starts no download.
                            if (autoPlayIntent != null) {
                                // The bound cache service takes the PendingIntent directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries it to a
                                // newly started service.
                                if (cacheService != null) {
                                    cacheService.download(aItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", aItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 13: { // Cancel caching
                    // Cancelling needs a bound cache service; unlike caching and deleting, there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        aItem = playlist.getItem(ndx);
                        if (aItem != null) {
                            cacheService.cancelDownload(aItem.uri);
                        }
                    }
                }
                break;

                case 19: { // Delete
                    if (playlist != null) {
                        aItem = playlist.getItem(ndx);
                        if (aItem != null) {
                            // With no bound cache service, a DELETE intent is started after the
                            // switch; otherwise the bound service deletes the cached file
                            // directly.
                            if (cacheService == null) {
                                serviceNeeded = true;
                                intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", aItem.uri);
                            } else {
                                cacheService.deleteCachedFile(aItem.uri);
                            }
                        }
                    }
                }
                break;

                // Play and resume share one path: playTrack hands this playlist to the service and
                // starts the chosen row.
                case 14: // Play
                case 15: // Resume
                    playTrack(ndx);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    // Pausing acts only when the service holds this playlist and the row is its
                    // current index; any other row leaves playback alone.
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(ndx)) {
                            // Same playlist and a playable index: pause the current track
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17: // Stop
                    // Same rule as pause: only the current row of this playlist on the service can
                    // be stopped.
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(ndx)) {
                            // Same playlist and a playable index: stop the current track
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18: { // Reset position
                    // For the current row on the service, playback is stopped and saved progress
                    // reset to zero; for other rows only the cache progress is reset. Without a
                    // cache service a current row is stopped but keeps its progress, and the list
                    // is redrawn when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean listNeedsRefresh = false;
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(ndx)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(ndx), 0);
                            listNeedsRefresh = true;

                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(ndx), 0);
                            listNeedsRefresh = true;
                        }
                        if (listNeedsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 1: // Ringtone
                    // The menu flag is checked again here before any settings or permission step
                    // begins.
                    if (!ringtoneMenuEnabled) {
                        break;
                    }

                    // Where system settings may already be written, the storage permission check
                    // runs next; otherwise the user is first sent to the system write-settings
                    // screen. Values 1, 2 and 3 double as the permission request codes read in
                    // onRequestPermissionsResult.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, ndx);
                    } else {
                        requestWriteSettingsThenSet(1, ndx);
                    }
                    break;

                case 2: // Notification Sound
                    if (!notificationMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, ndx);
                    } else {
                        requestWriteSettingsThenSet(2, ndx);
                    }
                    break;

                case 3: // Alarm Sound
                    if (!alarmMenuEnabled) {
                        break;
                    }

                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, ndx);
                    } else {
                        requestWriteSettingsThenSet(3, ndx);
                    }
                    break;

                case 4: // Share
                    if (!shareMenuEnabled)
                        break;

                    // Share text comes from describeTrack; when it is empty the app name is used
                    // instead, and a missing item or playlist shows a toast and starts nothing.
                    if (playlist != null) {
                        int mesgId;
                        AudioItem current = playlist.getItem(ndx);
                        if (current != null) {
                            String text = describeTrack(current);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            mesgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, mesgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int mesgId = R.string.error_no_playlist;
                        Toast.makeText(this, mesgId, Toast.LENGTH_LONG).show();
                    }
                    // Share leaves serviceNeeded false, so its intent is started here rather than
                    // after the switch.
                    if (intent != null)
                        startActivity(intent);
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            // intent is non-null here because every branch that sets serviceNeeded also builds the
            // intent.
            if (serviceNeeded) {
                startService(intent);
            }

            // Any handled group consumes the click, even when its checks led to no action.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers every local receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160503_activity_title);

        // The controls are inflated from radio_controls into the stub. NO_ID keeps the inflated
        // root's own id, and a null result hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View content = controls.inflate();
            if (content == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The button lookups come after the stub is inflated so that buttons inside the inflated
        // controls can be found.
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

        // The layout is expected to contain this RecyclerView; the next line dereferences it
        // without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppDefaults.getDefaultIndex(this);
        }

        // Restores the info dialog fields, the status title and the refresh flags; the keys must
        // match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must stay identical to the one used in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay autoplay.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch from the launcher gives true, while a launch from the
        // notification or any recreation gives false.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // If the playlist manager is not already loading, an expandable list is requested from it
        // and a fixed list is built in place. If a load is in flight, the activity waits for its
        // broadcast and only restores the refresh flags and animation.
        if (!Radio160503_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160503_track_types, R.array.Radio160503_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Load at once while track info is shown or pending, else accept a list up to 24 hours old
                long maxAge = (showingTrackInfo || pendingTrackInfoItem != null) ? 0L : 86400000L;
                loadPlaylist(maxAge);

            } else {
                // Builds the fixed list from the four resource arrays with automatic source,
                // repeat off and the class name as id, then shows it at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio160503/radio_playlist_22";
                Playlist.PlaylistBuilder withResources = expander.addTracks(this,
                        R.array.Radio160503_track_files, R.array.Radio160503_track_titles,
                        R.array.Radio160503_track_descriptions, R.array.Radio160503_track_types);
                withResources.source = PlaylistSource.AUTOMATIC;
                // In onCreate both playlist and audioService are still null, so this yields
                // SEQUENTIAL.
                withResources.shuffleMode = getPlaybackOrder();
                withResources.repeatMode = RepeatMode.OFF;
                withResources.id = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }

        } else {
            // A recreated activity already got playlistExpandable and refreshActionNeeded back
            // from the saved state, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio160503_track_types, R.array.Radio160503_track_files);
                refreshActionNeeded = playlistExpandable;
            }
            // Restarts the spinner for an expansion already running; if the menu does not exist
            // yet, startProgressPending defers it.
            if (Radio160503_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is kept in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the primary color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position, player state and current index before the activity leaves
        // the foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160503_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    //
    // Look and Feel
    //
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private static ParentChecker themeChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to a shared static ParentChecker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int primaryToolbarTextColor, int secondaryToolbarTextColor) {
        // -1 means no primary swatch color; the playback controls then keep their current
        // background.
        if (primaryToolbarTextColor != -1) {
            toolbarColor = primaryToolbarTextColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The secondary swatch color becomes the tint of the control icons and texts; -1 makes
        // applyThemeColor fall back to the theme color.
        applyThemeColor(secondaryToolbarTextColor);
    }

    /**
     * -1 means no color given: the primary color is read from the toolbar theme when that
     * attribute resolves, and otherwise keeps its previous value. An opaque white color equals -1
     * as an int and is therefore handled as no color. The primary color then tints the play, pause
     * and stop icons and colors the title and time texts.
     */
    private void applyThemeColor(int anyColor) {
        if (anyColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context wrapped = ThemeUtils.obtainTheme(this, themeResId);
                primaryColor = ThemeUtils.getPrimaryColor(wrapped);
                anyColor = primaryColor;
            }
        } else {
            primaryColor = anyColor;
        }
        // secondaryColor defaults to the primary color and is replaced by the theme's secondary
        // color when the theme resolves.
        secondaryColor = primaryColor;

        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context wrapped = ThemeUtils.obtainTheme(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryColor(wrapped, primaryColor);
        }

        @SuppressWarnings("ResourceType")
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the primary color.
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        @SuppressWarnings("ResourceType")
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        @SuppressWarnings("ResourceType")
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onItemClick(int ndx) {
        // Negative positions come from rows without a valid index and are ignored.
        if (ndx < 0)
            return;

        playTrack(ndx);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
        // they are shown.
        switch (id) {
            case 2: // Track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // Waiting for track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait stops the running lookup, clears the pending item and
                // removes the dialog so the next request creates it anew; with no task running,
                // cancelling does none of this.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Filled only while showingTrackInfo is true and the view exists; the title falls back to
        // a no-title string.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        text.setText(trackInfoTitle);
                    else
                        text.setText(getString(R.string.track_has_no_title));
                }

                // Artist, album, year, status and description all follow one pattern: a non-empty
                // value shows its heading, divider and text, and an empty or null value hides all
                // three.
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    if (trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null)
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    if (trackInfoArtistLine != null)
                        trackInfoArtistLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    if (trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null)
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    if (trackInfoAlbumLine != null)
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    if (trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null)
                        trackInfoYearHeading.setVisibility(View.GONE);
                    if (trackInfoYearLine != null)
                        trackInfoYearLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    if (trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null)
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    if (trackInfoShoutcastLine != null)
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }

                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    if (trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The scroll offset is applied in a posted Runnable so it runs after the
                        // dialog has laid out its content.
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
                    if (trackInfoDescriptionHeading != null)
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    if (trackInfoDescriptionLine != null)
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    if (text != null)
                        text.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                // For a live stream, the network query is skipped when its URI equals lastBadHtml,
                // the last URI whose status page could not be read. A null URI is also skipped. In both cases only
                // the item's own title and description are shown.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    // For a live stream that isNewErrorHtml rejects, the dialog opens straight
                    // away with StreamInfo.empty(), which gives the title-only layout.
                    if (!isNewErrorHtml(pendingTrackInfoItem.uri)) {
                        showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());

                    } else {
                        // Try to get the info from the online service
                        final AudioItem item = pendingTrackInfoItem;
                        pendingTrackInfoItem = item;
                        StreamInfoTask.DownloadListener2 callback = new Radio160503$15(this, item);

                        StreamInfoTask resolver = new StreamInfoTask(callback);
                        // Stored so the wait dialog's cancel listener and onDestroy can stop the
                        // lookup.
                        trackInfoTask = resolver;
                        resolver.execute(item.uri);
                    }

                } else {
                    final AudioItem item = pendingTrackInfoItem;
                    pendingTrackInfoItem = item;
                    TrackInfoListener callback = new Radio160503$16(this, item);
                    // Items that are not assets are looked up by URI with RemoteInfoTask; asset
                    // items are read from the app's assets through a file descriptor.
                    if (!item.isAsset()) {
                        RemoteInfoTask htmlTask = new RemoteInfoTask(callback);
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);

                    } else {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String track = item.uri;
                            // For example, folder "Radio160503/radio_playlist_22" and URI "a.mp3"
                            // give "Radio160503/radio_playlist_22/a.mp3"; a null or empty folder
                            // leaves the URI as it is.
                            String folder = playlist != null ? playlist.folder : "Radio160503/radio_playlist_22";
                            String assetPath = (folder != null && !"".equals(folder)) ?
                                    folder + "/" + track : track;
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio160503$17(this, item));
                            }
                        }
                    }
                }

            } else {
                // Nothing to look up: remove the wait dialog
                if (handler != null) {
                    handler.post(new Radio160503$18(this));
                }
            }
        }
    }

    /**
     * True only for a non-null URI that differs from the last URI whose status page could not be read.
     */
    private boolean isNewErrorHtml(String uri) {
        // For example, with lastBadHtml "u1", "u2" gives true while "u1" and null give false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The task and pending item are cleared on the calling thread; the dialog work is posted to
     * the main thread, where the wait dialog is removed, the text fields are filled and the info
     * dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio160503.this.removeDialog(3);

                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity. Either it or null gives a
                    // title-only dialog with no stream status block.
                    if (result != null && result != StreamInfo.empty()) {
                        String lineFeed = System.getProperty("line.separator");
                        // With a song title, e.g. item title "Jazz FM" and song "Tune", the title
                        // becomes "Jazz FM", two line separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineFeed + lineFeed + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The status block lists online or offline (any non-zero streamStatus
                        // counts as online), current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        StringBuilder sb = new StringBuilder(getString(
                                result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(lineFeed);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        shoutcast = sb.toString();

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so those rows are hidden; only the status
                    // block and the item's own description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; the saved offset applies only when a
                    // recreated dialog is refilled.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio160503.this.showDialog(2);

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, share is forced into the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needed; an animation requested before the menu existed
        // starts now that the item does.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the menu to the superclass's three-argument variant to finish building it.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ShuffleMode playOrder;
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat changes need a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // Shuffle changes leave handled false, so the superclass also receives the item
                // after the mode is set.
                playOrder = ShuffleMode.SEQUENTIAL;
                setShuffleMode(playOrder, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                playOrder = ShuffleMode.SHUFFLE;
                setShuffleMode(playOrder, null);
                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before a new expansion replaces the list.
                saveListState();
                reloadPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop is reported as handled even when no service is bound.
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String text = "";
                // When the service has a track, the share text is built from its now-playing text
                // unless that is the no-track string, followed by the item URI for remote items.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    // Append the URI of the current item
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += current.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeTrack already wraps its result in the listening_to string.
                    text = describeTrack(playlist.getCurrentItem());
                }
                // With no usable track, the app name for the current theme is shared instead.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The mode is set on both the activity's and the service's playlist, which may be the same
     * object, and stored under PLAYLIST_MODE as the enum name; commit writes it before returning.
     */
    private void setShuffleMode(ShuffleMode playOrder, String mesg) {

        if (playlist != null)
            playlist.shuffleMode = playOrder;

        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = playOrder;
        }

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        // A toast appears only for a non-empty message; the menu handlers pass null.
        if (mesg != null && mesg.length() > 0)
            showToast(mesg);
    }

    private void setRepeatMode(RepeatMode repeatMode, String mesg) {

        // The service gets the repeat mode through its setter, this playlist through its field,
        // and the mode is stored under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences audioPrefs = getAudioPrefs();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (mesg != null && mesg.length() > 0)
            showToast(mesg);
    }

    private void showToast(String mesg) {
        // Null or empty messages are ignored; the single Toast is created on first use and its
        // text replaced afterwards.
        if (mesg != null && mesg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(mesg);
                toast.show();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the player type preference again each time the activity starts.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // The bind uses a START action with the same player type value used elsewhere;
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain component intent under the same requested/bound
        // guard.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Listens for the playlist manager's loaded, not-loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the connection arrives audioService may be null, in which case this does nothing
        // and onServiceConnected repeats it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written back unless the manager is already saving.
        if (playlistExpandable && !Radio160503_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested or made, and resets the request flag so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            // Unbinding even when only the request was made keeps the connection from staying
            // registered if the callback never arrived.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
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
        // Blinking stops and the time text is forced visible so a stopped activity leaves no timer
        // running.
        stopTitleBlink();
        if (timeCurrentView != null) {
            // Drops pending progress ticks posted on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Dropping these views makes the next update find them again; a null trackTitleView also
        // lets updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, and the service reference is dropped before the
        // superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning from stop, an expanded list is expanded again and a saved one is reloaded
        // if it is less than 24 hours (86400000 ms) old.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio160503_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is pending, so a restored null means none.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog view only while the dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            Intent svcIntent;
            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go through the service;
                // otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svcIntent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svcIntent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms the new mode with a toast.
                ShuffleMode playOrder = getPlaybackOrder();
                if (playOrder == ShuffleMode.SEQUENTIAL) {
                    playOrder = ShuffleMode.SHUFFLE;
                    String mesg = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(playOrder, mesg);
                } else {
                    playOrder = ShuffleMode.SEQUENTIAL;
                    String mesg = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(playOrder, mesg);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF.
                RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
                String mesg;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        mesg = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, mesg);
                        break;

                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        mesg = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, mesg);
                        break;

                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        mesg = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, mesg);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Shared private preferences file holding the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private ShuffleMode getPlaybackOrder() {

        ShuffleMode playOrder = null;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;

            } else if (audioService != null) {
                playOrder = audioService.getShuffleMode();

            } else {
                playOrder = ShuffleMode.SEQUENTIAL;
            }
        }

        return playOrder;
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service's list is accepted as this playlist, whether or not anything
        // is playing.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and phone support for a ringtone. Only then is SetRingtoneService started with the item, the
     * playlist folder and the RingtoneManager type; each failed check shows its own toast.
     */
    private void setTrackAs(int ndx, int ringtoneType) {
        Intent intent;

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(ndx) ? playlist.getItem(ndx) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneSupport() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        int mesgId = R.string.unable_to_set_ringtone_on_wifi;
                        Toast.makeText(this, mesgId, Toast.LENGTH_LONG).show();

                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }

                } else {
                    int mesgId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, mesgId, Toast.LENGTH_LONG).show();
                }

            } else {
                int mesgId = R.string.error_no_playlist;
                Toast.makeText(this, mesgId, Toast.LENGTH_LONG).show();
            }

        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneSupport() {
        TelephonyManager optionalPhone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as phone support; only an explicit PHONE_TYPE_NONE
        // reports none.
        return (optionalPhone == null || optionalPhone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int mesgId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                mesgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                mesgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                mesgId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(mesgId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Before Android M no special permission is needed to write system settings, so this is
        // true there.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * Stores the pending type and row, then asks for confirmation. Yes opens the system
     * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
     * continues from there; no or cancel clears the pending values.
     */
    private void requestWriteSettingsThenSet(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionItemId = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
                });
    }

    /**
     * The ringtone type doubles as the permission request code, so onRequestPermissionsResult
     * knows which sound to set. A missing permission is requested directly, or after a rationale
     * dialog when Android asks for one; a granted permission sets the sound at once.
     */
    private void checkPermissionThenSet(final int ringtoneType, final int trackIndex) {
        permissionRequestCode = ringtoneType;
        permissionItemId = trackIndex;
        int hasPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);

            } else {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio160503.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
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
                        });
            }

        } else {
            // Maps 1, 2 and 3 to the ringtone, notification and alarm types.
            switch (ringtoneType) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type chosen earlier, and the row comes from
        // permissionItemId stored before the request; the pending values are cleared whatever the
        // outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the settings screen: if writing is now allowed, the stored request
            // continues to the storage permission check; otherwise it is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        checkPermissionThenSet(permissionRequestCode, permissionItemId);
                    }

                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request code for the write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(msg)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * Refresh the RecyclerView from the playlist.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160503));

        } else {
            AudioListAdapter plAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity; a missing entry scrolls to row 0.
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int position = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0; the player state and current
            // index are saved with it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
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

    private void resetTimeDisplay() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        // Zeroes the seek bar and shows 0:00.
        setTimeText("0:00");
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText even when the view is missing, so it is saved and shown
        // later.
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The current index is set first, then the item is read from the adapter; without an adapter
     * or item nothing is played. The service gets this playlist and a PLAY intent for the row, and
     * trackTitleView is cleared so the next update rewrites the title.
     */
    private void playTrack(int ndx) {
        if (playlist != null) {
            playlist.setCurrentIndex(ndx);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(ndx) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", ndx);
                startService(intent);
                trackTitleView = null;

                // Binding with the same intent when not yet bound lets onServiceConnected refresh
                // the UI; otherwise the UI updates now.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * For example, title "Song", artist "A", no album, year "1999" give "Song (A, 1999)" followed
     * by a space and the URI. Without a title the URI alone is used. The result is wrapped in the
     * listening_to string; with neither title nor URI it is an empty string.
     */
    private String describeTrack(AudioItem current) {
        String text = "";
        if (current != null) {
            String track = current.title;
            if (track != null && track.length() > 0) {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                text = track;
                // For example, with only an album "B" and a year "2001", the title "Song" becomes
                // "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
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
                }
                String uri = current.uri;
                // The URI is appended only for remote items.
                if (current.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += uri;    // Append the URI of the current item
                }

            } else {
                // Use URI
                String uri = current.uri;
                if (uri != null && uri.length() > 0) {
                    text = current.uri;
                }
            }
        }
        // An empty result stays empty so callers can fall back to their own text.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON list only if it is not older than maxAge; the
        // reply arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
        // reloadPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.action.LOAD",
                null, this, Radio160503_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160503_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void reloadPlaylist() {
        // The builder is handed to the manager through its static setLoadedPlaylist slot along
        // with the four resource array ids, and the manager saves after expanding. The spinner
        // stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio160503_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio160503/radio_playlist_22";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio160503_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160503_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160503_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio160503_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio160503_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160503_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The current playlist is placed in the manager's static slot before the SAVE intent
        // starts, so the service reads it from there.
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.action.SAVE", null, this,
                Radio160503_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160503_playlist.json");
        Radio160503_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the current track
     * and player state from the service's own copy of the same list.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Playlist.prepare() runs before the lists are compared.
                Playlist.prepare();
                // When the service's list equals ours, no index recovery is needed; a service list
                // for a different playlist returns early and keeps the service on it.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // If the service's index is -1 or no longer points at the service's current
                    // item, the item is looked up in the loaded list first by object identity,
                    // then by URI, and -1 is left when there is no current item.
                    int ndx = svcPlaylist.getCurrentIndex();
                    if (ndx == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(ndx), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            ndx = loaded.indexOf(current); // Try for matching object identity
                            if (ndx == -1) {
                                ndx = loaded.indexOfUri(current.uri); // Try for matching URI
                            }
                        } else {
                            ndx = -1;
                        }
                    }
                    if (loaded.isValidIndex(ndx)) {
                        loaded.setCurrentIndex(ndx);
                    }
                }
                // The player state is copied only when the service had a list; a service without
                // one just receives the loaded list.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles replies from Radio160503_PlaylistManager. samePlaylist is worked out before playlist
     * is replaced, so it tells whether the service was on the old list. It stays true when the
     * service has no list, and is false when the service is not bound. That is why audioService is
     * never null inside the samePlaylist branches.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // For example, an unbound service gives false, a service without a list gives
                // true, and a service on another playlist gives false.
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playOrder = getPlaybackOrder();
                Playlist loaded = Radio160503_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // The loaded list always gets repeat OFF and the current play order, whatever
                    // was stored with it.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the loaded list back at once, with repeat OFF and the current play
                    // order applied.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this list, the title starts blinking again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list means expanding it again from the resource arrays.
                reloadPlaylist();

            } else if ("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    samePlaylist = false;
                }
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode playOrder = getPlaybackOrder();
                Playlist loaded = Radio160503_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();

            } else if ("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the list is saved

            } else if ("com.mivorio.dev531981.app560581.Radio160503.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING needs
                    // handling, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another list's
            // playback does not change this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; Enum.valueOf throws for a null
                // or unknown value.
                String playerState = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing shows the service's now-playing text, switches to the pause button
                    // and zeroes the time.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped zeroes the display, shows the play button and clears any title other
                    // than the no-track string.
                    case Stopped:
                        resetTimeDisplay();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the title blink.
                    case Paused:
                        updatePlayButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so their playing marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated from SEEK_POSITION, and the seek bar as well once it
                // has been found.
                if (seekBar == null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));

                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string; a real text while the service is
                // stopped clears a shown title instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);

                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
                // Title changes arrive through NOW_PLAYING_TEXT_CHANGED

            } else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title when present.
                String errMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setTrackTitle(errMessage);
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
            final String action = intent.getAction();
            if (!"com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * With a menu item the action view is expanded now; without one the request is recorded and
     * onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    private void stopTitleBlink() {
        // Does nothing until the time view has been found.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button is shown only while playing this playlist; every other case shows the
        // play button.
        boolean play = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (play) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (play) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // Acts only while the service holds this playlist; the title is taken from the service
        // only while trackTitleView is null.
        if (audioService != null && isPlayingThisPlaylist()) {
            int seekPosition;
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPosition = audioService.getPosition();
                // A position of -1 shows 0:00.
                setTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Any earlier tick is removed before posting a new one a second later, so only
                    // one progress loop runs.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Each tick reads the position, shows it and reposts itself one second later while the service
     * is playing; once playback stops no further tick is posted.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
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
     * Reconciles cache states with the files on disk and, when the service is bound, with what it
     * is playing; activity must be set before execute because doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio160503 activity;

        @Override
        protected Object doInBackground(Object... params) {

            boolean changes = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // wifi holds CacheSettings.isCacheEnabled(); when it is false every file check
                // below counts as missing. online holds isAutoDownloadEnabled() and gates the
                // start of queued downloads.
                boolean wifi = CacheSettings.isCacheEnabled();
                boolean online = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // Synchronize the cache states with the list and with what the audio service is playing
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item counts only when it is on this list; otherwise an
                    // empty item is the comparison value.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int sz = activity.playlist.size();
                    for (int ii = 0; ii < sz; ii++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean currentItem = item.isSameAs(current);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Available but missing on disk marks the item unavailable. A
                            // DOWNLOADED item whose file exists becomes available, and one without
                            // a file returns to NONE; either case is a change.
                            if (cacheItem.available) {
                                // Check whether the file exists
                                boolean exists = (wifi && activity.cacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists());
                                if (!exists) {
                                    activity.cacheService.setItemAvailable(uri, false);
                                    changes = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check whether the file exists
                                boolean exists = (wifi && activity.cacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists());
                                if (exists) {
                                    activity.cacheService.setItemAvailable(uri, true);

                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changes = true;
                            }

                            // Start queued downloads when online
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloadable items that are not live streams start
                            // downloading once auto-download is enabled.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            // The cache shows the item as playing, but the audio service is not playing it
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING cache state is set to STOPPED when the
                                // service is not playing that item on this list.
                                if (!samePlaylist || !currentItem) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }
                        }

                        // The current item's cache state mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and unchanged when stopped.
                        if (samePlaylist && currentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }

                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemState(uri, newState);
                            changes = true;
                        }
                    }

                } else {
                    // Synchronize the cache states with the files on hand
                    int sz = activity.playlist.size();
                    // Without a service only the file checks run, and a change is counted only
                    // when a state was actually altered.
                    for (int ii = 0; ii < sz; ii++) {
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.available) {
                                // Check whether the file exists
                                boolean exists = (wifi && activity.cacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists());
                                if (exists) {
                                    // An available item whose file exists needs no change and
                                    // skips the change flag.
                                    continue;
                                }
                                activity.cacheService.setItemAvailable(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check whether the file exists
                                boolean exists = (wifi && activity.cacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 &&
                                        (new File(activity.cacheService.getFilePath(cacheItem.filePath))).exists());
                                if (exists) {
                                    activity.cacheService.setItemAvailable(uri, true);

                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Any other cache state is left unchanged.
                                continue;
                            }

                            changes = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changes);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when something changed and the task was not cancelled.
            boolean changes = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (changes && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
