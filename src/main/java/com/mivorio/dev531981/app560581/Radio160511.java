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
 * Serves as click listener for the transport buttons and as item-click and context-menu listener
 * for its own AudioListAdapter, which refreshPlaylistAdapter creates with this activity passed in
 * for all three listener arguments.
 */
public class Radio160511 extends MivorioActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean isEnabled = true;

    /* Playlist and service */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null, so a command issued before the connection completes is dropped
     * rather than queued.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart and set back to null in onStop; the null check in onStart
     * is what keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Cancelled and cleared in onStop so a running sync cannot touch the adapter after the
     * activity stops.
     */
    private Radio160511.CacheSyncTask cacheSyncTask;

    /**
     * Stays -1 until onCreate fills it from AppDefaults.getDefaultIndex; it picks the app name
     * used in the fallback share text.
     */
    int stationIndex = -1;
    /**
     * Request code of the ringtone flow in progress, where 1, 2 and 3 select ringtone,
     * notification and alarm in requestFilePermission; -1 means no flow is pending. It must
     * survive the rationale dialog, the settings screen and the permission callback, and every end
     * of the flow resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending ringtone flow applies to, read back in
     * onRequestPermissionsResult and onActivityResult; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so the initial value only lasts until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Saved and restored under the key LastBad7Html; isNewBadHtml compares a stream URI against it
     * to decide whether a stream info fetch is started.
     */
    volatile String lastBadHtml;

    /* UI */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Starting tint for the controls until applyToolbarColors replaces it.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Field initializers run in declaration order, so this copies the primaryColor value above;
     * moving it before primaryColor would give it zero.
     */
    private int secondaryColor = primaryColor;
    /**
     * Set by onToolbarSwatchReady and painted as the background of the controls container.
     */
    private int toolbarSwatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can store it; the receivers compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    /**
     * Static, so one checker is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static MivorioActivity.ParentChecker navigationChecker = new MivorioActivity.ParentChecker();

    /**
     * Whether the cache service is connected.
     */
    private boolean cacheServiceBound;
    /**
     * Set before bindService is called so a second onStart before the connection arrives does not
     * bind again; onStop unbinds when either this or cacheServiceBound is set, because a requested
     * binding must be released even if it never connected.
     */
    private boolean cacheBindRequested;

    /**
     * Obtained in cacheServiceConnection; when it is null the cache actions fall back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatus cacheHelper;

    /* Ringtone and notification sound stuff */
    private SetRingtoneReceiver setRingtoneReceiver;

    /* PlaylistManager stuff */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all receivers through it,
     * which works because onCreate always runs before onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /* Track information dialog */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog(2) and refilled by onPrepareDialog each time the dialog is
     * shown; onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area, saved in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog, filled by showTrackInfo and carried through the saved
     * instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null while a fetch is under way, saved as a
     * parcelable, and its presence after restore makes onCreate treat the start as an autostart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch task in flight; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /* Misc */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; cleared once the
     * service connection or the adapter refresh has acted on it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack intent extra; it takes priority over autoPlayOnStart and
     * is reset to -1 after one decision.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * One Toast is created lazily and reused, with only its text replaced on each call.
     */
    private Toast statusToast = null;
    /**
     * Set while a configuration change retains the instance and cleared again in onPause.
     */
    private boolean activityRetained;

    /* RecyclerView */
    protected RecyclerView recyclerView;
    /**
     * Used by saveScrollPosition and restoreScrollPosition to remember the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry found in onCreateOptionsMenu; null before the menu exists or when the entry is
     * removed, in which case showRefreshAction only records a request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed, so onCreateOptionsMenu
     * can expand the refresh action once it is built; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop;
     * bindRequested covers the gap after bindService before the connection callback, and both
     * guard against double binding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Gate the ringtone, notification, alarm and share entries; each entry is added to the context
     * menu and acted on only when its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    /**
     * Phase of the blink: the blink runnable flips it on every tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread; showTrackInfo and
     * onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Turns local broadcasts from the audio service into UI updates for the controls, the title
     * and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Ignores every broadcast while the service is not playing this activity's playlist,
            // so playback started elsewhere cannot change this screen.
            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                int playerTypeVal = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws when the state extra is missing or not a PlaybackState name,
                // so the sender has to include a valid state on every STATE_CHANGED broadcast.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button, stops any blink left over from a pause and
                    // resets the seek bar and time to zero for the new track.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // A pause starts the blink of the time display, which a later Preparing,
                    // Playing or Stopped state stops again.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // onStop clears seekBar, so it is looked up again before the reset.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it currently holds the no_track
                        // message, so that message stays visible.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // updatePlaybackUi reschedules the progress poller, which only keeps running
                    // while the service reports playing.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change rebinds all rows so each row reflects the new playback state;
                // recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                // The same time text is shown whether or not the seek bar exists; only the bar
                // update depends on it.
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes the no_track string. Non-empty text is replaced by
                // an empty title while the service is stopped, unless the title already shows
                // no_track; for example a stopped service, current title "Radio One" and new text
                // "Song" give an empty title.
                String newText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No-op
            } else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action)) {
                // No-op
            }
        }
    }

    /**
     * Receives the results of LOAD and EXPAND requests; the playlist is not carried in the intent
     * but read from Radio160511_PlaylistManager.getSharedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no playlist or
                // is playing the one about to be replaced, so the service is pointed at the new
                // object afterwards.
                boolean restartAfterExpansion = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF while shuffle is read through getPlaylistMode, which
                // still sees the old playlist at this point and so carries its mode over.
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio160511_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // Callers set the field to the loaded playlist before this call, which
                    // mergeWithServicePlaylist relies on when it compares against the field.
                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // Only the LOADED path saves here; the EXPANDED path relies on the
                    // SAVE_AFTER_EXPANDING extra that startPlaylistExpand sends.
                    savePlaylist();
                    if (restartAfterExpansion) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    // Blink the time display while the service is paused on this playlist
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so it is rebuilt from the resource arrays.
                startPlaylistExpand();

            } else if ("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the LOADED branch, without the save and the UI refresh.
                boolean restartAfterExpansion = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newShuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio160511_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    if (restartAfterExpansion) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress is hidden even when the shared playlist is null, so the spinner
                // cannot stay on after an expansion finishes.
                hideRefreshAction();

            } else if ("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PlaylistStatus.valueOf throws on an unknown name; only ERROR_EXPANDING stops the
                // refresh progress, other statuses change nothing.
                String statusValue = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * selected. With no service playlist it is handed over directly. Otherwise, when the service's
     * playlist is a different playlist altogether, it returns without touching the service.
     * Example: the service has index -1 and current item A, and A sits at position 2 of the loaded
     * list, so position 2 becomes current and the service's player state is copied before the
     * handover.
     */
    private void mergeWithServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the playlist comparisons below.
                Playlist.prepare();
                // Compares against the field, which callers have already set to loadedPlaylist, so
                // this asks whether the service holds an equal playlist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int selectedIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only when it points at the service's current
                    // item; otherwise the item is searched for in the loaded playlist, first as an
                    // item and then by URI.
                    if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
                        // Look up the service's current track in the loaded playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            selectedIndex = loadedPlaylist.indexOf(audioItem);
                            if (selectedIndex == -1) {
                                selectedIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            selectedIndex = -1;
                        }
                    }
                    // A failed lookup leaves -1, which isValidIndex rejects, so the loaded
                    // playlist keeps its own current index.
                    if (loadedPlaylist.isValidIndex(selectedIndex)) {
                        loadedPlaylist.setCurrentIndex(selectedIndex);
                    }
                }
                // Copies the service's state so the loaded playlist reports the same playback
                // state as the service.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the string radio_event from the lower-cased word Radio.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Polls the service position once a second while it plays and writes it to the seek bar and
     * time text; it reposts itself only while isPlaying is true, so a pause or stop ends the
     * chain. A position of -1 shows 0:00, and the bar receives -1, which SeekBar clamps to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    String timeText = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                // Same update without a seek bar; the repost goes through currentTimeView instead.
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    String timeText = TimeFormatter.format(currentPosition);
                    setCurrentTimeText(timeText);
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Holds the binding to AudioService and reconciles playlists once it connects.
     */
    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder exposes the service through serviceRef, a reference whose get() returns
            // the service.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // UI is refreshed first so controls reflect the service state before the playlists are
            // reconciled.
            updatePlaybackUi();

            // Blink the time display while the service is paused on this playlist
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Adopt the service's playlist if it matches ours; if the service has no
            // playlist, hand ours over to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A non-empty service playlist is adopted only when it is the same playlist, so
                // both sides then share one object with one current index and mode; a different
                // playlist is left alone. An empty or missing service playlist is replaced by
                // ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // && binds tighter than ||, so the conditions below read: stopped, or paused on
                // another playlist; playback already running on this playlist is never
                // interrupted.
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit track index wins over autoPlayOnStart. Example: launched with
                // AutoPlayTrack 3 while the service is paused on this playlist, nothing plays and
                // the index is reset to -1. Both flags are cleared, so auto play is decided once
                // per launch.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped()
                            || audioService.isPaused() && !isPlayingPlaylist) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Without an index, a fresh launch plays from the first track under the same
                    // conditions.
                    if (audioService.isStopped()
                            || audioService.isPaused() && !isPlayingPlaylist) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /**
     * Holds the binding to AudioCacheService.
     */
    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The cache file is selected before the merge call, which names this activity's own
            // cache file.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160511_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // Drops the helper together with the binding.
            cacheHelper = null;
        }
    };

    /**
     * Background pass that reconciles cache entries for every playlist item with the files on disk
     * and with the service's playback state, returning a Boolean that says whether any entry
     * changed. The activity field has to be set before execute, since doInBackground dereferences
     * it straight away; the Object-typed AsyncTask boxes the boolean result.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio160511 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean result = false;

            // With no playlist or no cache service there is nothing to check, and the result false
            // leaves the list untouched.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return result;
            }

            // Settings are read once per pass rather than per item.
            boolean cachingEnabled = CacheSettings.isCacheEnabled();
            boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another playlist, the placeholder from AudioItem.empty()
                // stands in for the current item in the comparisons below.
                AudioItem serviceItem = playingPlaylist == true ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // isCancelled is checked per item so cancel(true) from onStop ends the loop early.
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    boolean isServiceItem = audioItem.isSameAs(serviceItem);
                    // An available entry whose file is gone, or any entry while caching is
                    // disabled, is marked unavailable. Example: caching disabled and an available
                    // entry give fileInCache false, so it is flagged unavailable and the result
                    // becomes true.
                    if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.available) {
                            // For cached items, make sure the file is still in the cache
                            boolean fileInCache = cachingEnabled && activity.cachedFileExists(cacheItem.filePath);
                            if (fileInCache == false) {

                                // File was deleted from cache, clear the cached flag
                                activity.audioCacheService.setItemAvailable(fromUri, false);
                                result = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // A DOWNLOADED entry that is not marked available becomes available if
                            // its file exists, and falls back to NONE otherwise; either way the
                            // row changes.
                            boolean fileInCache = cachingEnabled && activity.cachedFileExists(cacheItem.filePath);
                            if (fileInCache) {
                                activity.audioCacheService.setItemAvailable(fromUri, true);
                            } else {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }

                        // The state comes from the cacheItem fetched above.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued items start downloading only when auto download is on, and never
                        // for live streams or items that are not downloadable.
                        if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                activity.audioCacheService.downloadFile(audioItem.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // A PLAYING or STREAMING mark left on any item other than the
                            // service's current one of this playlist is reset to STOPPED.
                            if (playingPlaylist == false || isServiceItem == false) {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }
                    }

                    // The service's current item is given the service's state: STREAMING or
                    // PLAYING while playing, PAUSED while paused.
                    if (playingPlaylist && isServiceItem) {
                        final CacheItem.CacheState serviceState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                serviceState = CacheItem.CacheState.STREAMING;
                            } else {
                                serviceState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            serviceState = CacheItem.CacheState.PAUSED;
                        } else {
                            // In any other service state the item keeps its entry; continue only
                            // skips the write below.
                            continue;
                        }
                        activity.audioCacheService.setItemState(fromUri, serviceState);
                        result = true;
                    }
                }

            } else {
                // Without a service only the file checks run; downloads and playback marks are
                // left alone.
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }

                    String fromUri = audioItem.uri;
                    if (activity.audioCacheService.hasItem(fromUri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.available) {
                            // For cached items, make sure the file is still in the cache
                            boolean fileInCache = cachingEnabled && activity.cachedFileExists(cacheItem.filePath);
                            if (fileInCache == false) {
                                // File was deleted from cache, clear the cached flag
                                activity.audioCacheService.setItemAvailable(fromUri, false);
                                result = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileInCache = cachingEnabled && activity.cachedFileExists(cacheItem.filePath);
                            if (fileInCache) {
                                activity.audioCacheService.setItemAvailable(fromUri, true);
                            } else {
                                activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                            }
                            result = true;
                        }
                    }
                }
            }

            // True when at least one entry was rewritten, which makes onPostExecute rebind the
            // list.
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object valuePassed) {
            // Unboxes the result from doInBackground, which always returns a boolean.
            Boolean result = (Boolean) valuePassed;
            callOnPostExecute(result);
        }

        /**
         * Skips the refresh for a cancelled task and rebinds all rows only when data changed.
         */
        private void callOnPostExecute(boolean dataHasChanged) {
            if (isCancelled()) {
                return;
            }

            if (dataHasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the time display between visible and invisible to flash it while paused;
     * every place that stops the timer also forces the view visible, since a stop can leave it
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * False for a null or empty name or when no cache service is bound; otherwise the name is
     * resolved through the service's getFilePath and checked on disk, which runs on the
     * CacheSyncTask background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the share text for an item. Example: title "Song", album "A", artist "B", year "1999"
     * gives "Song (A, B, 1999)". Without the album it gives "Song (B, 1999)", and with only a year
     * "Song (1999)". Remote items get a space and their URI appended. Without a title only the URI
     * is used. The result goes through the listening_to string, except that an empty text gives
     * an empty string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlaying = title;

            } else {
                String streamText = audioItem.uri;
                if (streamText != null && streamText.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores the pending request, then takes one of three paths: with storage write permission
     * already granted it acts at once and clears the pending values; when a rationale is due it
     * shows a dialog whose positive button asks for the permission and whose other outcomes clear
     * the pending values; otherwise it asks directly. The permission answer is handled in
     * onRequestPermissionsResult.
     */
    private void requestFilePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which holds the requestCode
                                // argument unless another flow has replaced it meanwhile.
                                ActivityCompat.requestPermissions(Radio160511.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        clickListener, cancelListener);
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        } else {
            // The request code doubles as the ringtone type selector: 1 ringtone, 2 notification,
            // 3 alarm; other codes do nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.action.LOAD",
                null, this, Radio160511_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160511_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Delivers fetched track info: it clears the task and pending item, then on the handler thread
     * removes the progress dialog (3), builds the dialog texts and shows the info dialog (2).
     * Example: title Jazz One with song title Blue gives Jazz One, two line separators, then Blue.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference with the empty StreamInfo, so the empty object means
                    // no stream details.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines: online or offline from a non-zero streamStatus, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast =
                                getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, year and album are blanked, so onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoAlbum = "";
                    trackInfoDescription = audioItem.description;

                    // A new info dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons and tells them apart through its which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows pause only when the service is playing this activity's playlist, and play in every
     * other case; the buttons are looked up lazily because onStop may have run before.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean isPlayingRadio = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingRadio) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingRadio) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && html.equals(lastBadHtml) == false;
    }

    /**
     * On Android M and later, changing system sounds needs WRITE_SETTINGS, which is granted in a
     * system settings screen. The positive button opens that screen for this package with request
     * code 50, and onActivityResult continues with requestFilePermission when the grant succeeded.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                clickListener, cancelListener);
    }

    /**
     * Null or empty text shows nothing; otherwise the single reused toast takes the new text.
     */
    private void showStatusToast(String textToShow) {
        if (textToShow != null && textToShow.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(textToShow);
                statusToast.show();
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls background alone; rgb is passed on, and -1 there makes
     * applyToolbarColors take the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int rgb) {
        if (swatchRgb != -1) {
            toolbarSwatchColor = swatchRgb;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(rgb);
    }

    /**
     * Picks the primary color from rgb, or from the toolbar theme when rgb is -1, and tints the
     * transport icons and texts. With rgb -1 and no toolbar theme attribute, primaryColor keeps
     * its previous value.
     */
    private void applyToolbarColors(int rgb) {
        // -1 means: take the color from the toolbar theme
        if (rgb == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                rgb = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                primaryColor = rgb;
            }
        } else {
            primaryColor = rgb;
        }
        // Secondary defaults to the primary color and is replaced by the theme's secondary color
        // when a toolbar theme exists.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView seekText = (TextView) findViewById(R.id.time_current);
        if (seekText != null) {
            seekText.setTextColor(primaryColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index with an item, not a live stream,
     * and for ringtones a phone-capable device; each failure shows a toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and answers through
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        // Check if external storage is mounted
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for other types, so callers pass only the three
            // RingtoneManager constants.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        final AudioItem pendingAudioItem;

        if (playlist != null) {
            if (!playlist.isValidIndex(trackIndex)) {
                pendingAudioItem = null;
            } else {
                pendingAudioItem = playlist.getItem(trackIndex);
            }

            if (pendingAudioItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (pendingAudioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            // Set the ringtone
            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item travels as an intent extra, so AudioItem has to be a Parcelable or
            // Serializable type.
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", pendingAudioItem);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
    }

    /**
     * The view is looked up lazily because onStop clears references and the receivers may call
     * this first.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Sets the playlist index first so the service sees the new track when it receives the
     * playlist; the item is taken from the adapter, and without a service only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // Tell the audio service to start playing
                audioService.setPlaylist(playlist);
                // playerType is set on the service directly before the play intent is sent.
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the reference makes updatePlaybackUi write the service's title again,
                // since it only sets the title when this view is null.
                trackTitleView = null;

                // Bind the service if necessary
                if (!serviceBound) {
                    // The play intent doubles as the bind intent when no binding exists; otherwise
                    // the UI is refreshed at once.
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Otherwise just refresh UI
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state still holds the
     * latest title.
     */
    private void setTrackTitle(String newText) {
        statusText = newText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int resId;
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

    /**
     * Builds an empty playlist with only folder, source, modes and id set and places it in the
     * manager's shared slot; the manager then expands it from the resource array ids sent with the
     * intent and saves it afterwards. Refresh progress shows until the EXPANDED or ERROR broadcast
     * arrives.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio160511_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160511/radio_playlist_29";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, identical for every instance.
        builder.id = getClass().getName();

        Playlist newPlaylist = builder.build();
        Radio160511_PlaylistManager.setSharedPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160511_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160511_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160511_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160511_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160511_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Called after startService so the spinner is requested even when the menu does not exist
        // yet.
        showRefreshAction();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Both calls only compute strings; their results are not kept.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id the list position; onContextItemSelected decodes both.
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

            // Ringtones are offered only on a device with telephony, matching the check in
            // setRingtoneFromTrack.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160511_activity_title);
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
        // Delegates to the static checker with the string material.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the WRITE_SETTINGS screen; with the grant in place and
     * both pending values set, the flow continues with the storage permission, and otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestFilePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and plays its current index, or index 0 without a
     * playlist. Previous and next go to the service only while it plays this playlist; otherwise
     * they move the local index and rebind the list. Shuffle toggles between two modes and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When this playlist is not playing, only the local selection moves.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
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
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id carries the list position set in onCreateItemContextMenu; -1 and unknown groups
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        Intent serviceIntent;
        AudioItem audioDataItem;


        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    // Showing dialog 3 calls onPrepareDialog(3), which starts the fetch for this
                    // stored item.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        // Dialog 3 loads the track info, which is then shown in dialog 2
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    // WRITE_SETTINGS is checked first; only when it is held does the storage
                    // permission step run.
                    if (canWriteSettings()) {
                        requestFilePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestFilePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestFilePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // Share
                if (shareAllowed) {
                    // intent stays null when no text can be built, so nothing is started.
                    intent = null;
                    if (playlist != null) {
                        audioDataItem = playlist.getItem(position);
                        if (audioDataItem != null) {
                            String title = getNowPlayingText(audioDataItem);
                            // An empty share text falls back to the listening_to string with the
                            // app name.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppDefaults.getAppName(this, stationIndex));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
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

            // Queues a download and hands the cache service a PendingIntent that starts
            // AudioService playing this position once the download completes. The play intent also
            // carries the playlist id, the manager prefix, the title and a second PendingIntent
            // that reloads the saved playlist file.
            case 11:
                // Download, then play
                if (playlist != null) {
                    audioDataItem = playlist.getItem(position);
                    // Missing, non-downloadable and live stream items end the action silently.
                    if (audioDataItem == null || audioDataItem.isDownloadable() == false || audioDataItem.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own request code; PendingIntents that differ
                    // only in extras and share a request code would be treated as the same one.
                    int requestCode = RequestCodes.next();
                    Playlist sharedPlaylist = playlist;
                    String currentTitle = audioDataItem.title;
                    // Tell the audio service to start playing after download is complete
                    Intent autoplayServiceIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY",
                            null, this, AudioService.class);
                    autoplayServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
                    autoplayServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                    if (sharedPlaylist != null) {
                        autoplayServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", sharedPlaylist.id);
                    }
                    autoplayServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160511_PlaylistManager.getPackagePrefix());
                    if (currentTitle != null && !currentTitle.isEmpty()) {
                        autoplayServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", currentTitle);
                    }
                    Intent loadIntent = Radio160511_PlaylistManager.createLoadIntent(this, "Radio160511_playlist.json");
                    autoplayServiceIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, autoplayServiceIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    }

                    // With a bound cache service the call is direct; otherwise the same request is
                    // sent as a DOWNLOAD intent.
                    if (audioCacheService != null) {
                        audioCacheService.download(audioDataItem.uri, false, true, autoplayIntent);
                    } else {
                        intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioDataItem.uri);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            // Plain download with no autoplay, through the bound service or a DOWNLOAD intent.
            case 12:
                // Download
                if (playlist != null) {
                    audioDataItem = playlist.getItem(position);
                    if (audioDataItem == null || audioDataItem.isDownloadable() == false || audioDataItem.type.isLiveStream()) {
                        break;
                    }

                    // Create a download intent
                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioDataItem.uri);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.downloadFile(audioDataItem.uri);
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Start playing the selected track
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the position is the current track of the
                    // playlist the service is playing.
                    boolean isSameSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isSameSong) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isSameSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isSameSong) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // Resets the stored progress of this item to zero; if it is the service's current
            // track, playback also stops first.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean isSameSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (isSameSong) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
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

            // Deletes the cached file through the bound service or a DELETE intent when not bound.
            case 19:
                // Delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem == null) {
                        break;
                    }

                    if (audioCacheService == null) {
                        intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the controls and the list, restores saved fields, reads launch extras and then either
     * starts a manager load or builds the playlist from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taken before any receiver registration in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160511_activity_title);

        // Inflate the radio controls into the stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from radio_controls instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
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
        // Fixed size lets RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still -1.
        if (stationIndex == -1) {
            stationIndex = AppDefaults.getDefaultIndex(this);
        }

        boolean autostart = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A visible info dialog or a pending fetch counts as autostart, which makes the
            // playlist load below run with a maximum age of 0.
            autostart = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                autostart = true;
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
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if we have an intent
        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start, so recreation does not replay the
        // AutoPlayTrack request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Do not auto-start when restoring or when coming from the notification
        autoPlayOnStart = savedInstanceState == null && fromNotification == false;

        // When the manager is idle this decides between loading, for expandable track arrays, and
        // building the playlist directly; when it is busy nothing new is started and the pending
        // broadcast delivers the playlist.
        if (Radio160511_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio160511_track_types, R.array.Radio160511_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Try to load the playlist, in case it was saved in the past
                long maxAgeMillis = 1000 * 60 * 60 * 24;    // 24 hours.
                if (!showingTrackInfo && !autostart) {
                    startPlaylistLoad(maxAgeMillis);
                } else {
                    startPlaylistLoad(0);
                }
            } else {
                // Create the playlist from statically defined resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160511/radio_playlist_29";
                // The four arrays give each track's file, title, description and type.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio160511_track_files,
                        R.array.Radio160511_track_titles, R.array.Radio160511_track_descriptions,
                        R.array.Radio160511_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();
                // The adapter is created here at once because no broadcast will follow for a
                // directly built playlist.
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager is already loading or expanding
            if (savedInstanceState == null) {
                // After a restore the saved flags are kept; only a fresh start recomputes them.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio160511_track_types, R.array.Radio160511_track_files);
                refreshActionNeeded = playlistExpandable;
            }

            // Show the refresh progress while the playlist is being expanded
            if (Radio160511_PlaylistManager.isExpanding(this)) {
                // Progress is shown only for an expansion, not for a plain load.
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content ad layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the colors of the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the info dialog (2) and the progress dialog (3); anything else goes to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                // OK and cancel both clear showingTrackInfo so the dialog is not rebuilt after
                // recreation.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case 3: {
                // Progress dialog while the track info is loading
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running fetch and drops the
                        // pending item.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Keeps the share entry as an action only when showShareAction is set and removes it
     * otherwise; keeps the refresh entry when refreshActionNeeded and applies any progress
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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
        if (refreshActionNeeded) {
            // This stored item is what showRefreshAction and hideRefreshAction operate on.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load the ad into the content ad layout
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference so late callbacks find no
     * service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Scroll position is saved before the expansion replaces the list.
                saveScrollPosition();
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }

            // Repeat entries return true only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                // Shuffle entries pass no message, so no toast appears, and then fall through to
                // the superclass result.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // Builds the share text from the service's now playing text, skipping empty text and
            // the no_track string, and appends the URI of a remote current item. Example: text
            // Song and a remote item give the listening_to string for Song, a space, then the URI.
            // Without a service track the playlist's current item is used, and the app name is the
            // final fallback.
            case R.id.share: {
                String title = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String mainTitle = audioService.getNowPlayingText();
                    if (mainTitle != null) {
                        if (mainTitle.length() > 0 && mainTitle.equals(getString(R.string.no_track)) == false) {
                            title = getString(R.string.listening_to, mainTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (title.length() > 0) {
                                title += " ";
                            }
                            title += audioItem.uri;
                        }
                    }

                } else {
                    // Get playing track from playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Uses the same formatting as context menu sharing.
                        AudioItem audioItem = playlist.getCurrentItem();
                        title = getNowPlayingText(audioItem);
                    }
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppDefaults.getAppName(this, stationIndex));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);

                startActivity(intent);
                return true;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Position and player state are stored on every pause so restoreScrollPosition can reuse
        // them.
        saveScrollPosition();
        activityRetained = false;
    }

    /**
     * For dialog 2 it fills every section from the trackInfo fields; for dialog 3 it starts the
     * fetch that matches the pending item. Dialogs created through showDialog come back here on
     * every show, so each showDialog(3) starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                // An empty title falls back to track_has_no_title.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text are shown together, or hidden together when
            // the value is null or empty.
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
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // scrollTo is posted so it runs after the restored text has been laid out;
                    // done earlier, the scroll would be limited by the old content height.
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
        } else if (id == 3) {
            AudioItem audioItem = pendingTrackInfoItem;
            // With no item to look up, the miss is reported through Radio160511$18 and
            // nothing is started.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Radio160511$18(this));
                }
                return;
            }

            // Live streams get a stream info fetch only when the URI differs from lastBadHtml;
            // otherwise the dialog opens at once with empty stream info.
            if (audioItem.type.isLiveStream()) {
                String currentHtml = audioItem.uri;
                if (isNewBadHtml(currentHtml)) {
                    pendingTrackInfoItem = audioItem;
                    Radio160511$15 listener = new Radio160511$15(this, audioItem);
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                } else {
                    showTrackInfo(audioItem, StreamInfo.empty());
                }
            } else {
                pendingTrackInfoItem = audioItem;
                Radio160511$16 listener = new Radio160511$16(this, audioItem);
                // Assets are read through a file descriptor from the AssetManager, other items
                // through their URI.
                if (audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    try {
                        String sharedFolder = playlist != null ? playlist.folder : null;
                        String srcPath = audioItem.uri;
                        // A non-empty folder is joined with a slash: folder
                        // Radio160511/radio_playlist_29 and URI a.mp3 give
                        // Radio160511/radio_playlist_29/a.mp3.
                        if (sharedFolder != null && sharedFolder.equals("") == false) {
                            srcPath = sharedFolder + "/" + srcPath;
                        }
                        // openFd throws IOException when the asset is missing or stored
                        // compressed. Failures are reported through Radio160511$17.
                        AssetFileDescriptor assetFd = getAssets().openFd(srcPath);
                        task.execute(new AssetFileDescriptor[]{assetFd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        // On failure the fetch state is cleared so a later request can start a new
                        // one.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Radio160511$17(this, audioItem));
                        }
                    }
                } else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 carry on with the matching ringtone type for the pending track when the first
     * result is a grant; an empty result array means the request was cancelled. The pending values
     * are reset after every code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed: the manager's saved status selects a new expansion
     * for EXPANDED or a load of the saved file, up to 24 hours old, for SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio160511_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000 * 60 * 60 * 24;    // 24 hours.
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back; the dialog scroll is read from the view only while the
     * dialog shows, otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollableView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollableView != null) {
                trackInfoScrollY = scrollableView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies after returning to the activity.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart does not bind again before the connection
            // arrives.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this,
                    AudioService.class);
            // The start intent is both the bind intent and the carrier of the player type extra.
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers listen for local broadcasts only and are unregistered in onStop, so the
        // activity hears nothing while stopped.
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

        // Receiver to handle ringtone and notification sound
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for PlaylistManager events
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the new binding connects, so it acts on the service reference still held
        // from an earlier connection, if any.
        updatePlaybackUi();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, releases both bindings and receivers, and drops view references so later lookups find
     * fresh views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save what needs to be saved
        if (playlistExpandable && Radio160511_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Let go of the audio service
        if (serviceBound || bindRequested) {
            // unbindService is called for a requested binding too, because bindService registers
            // the connection even before it connects.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // Clear playback UI references
        trackTitleView = null;
        // Clearing these makes setTrackTitle, updatePlaybackUi and the Stopped case look the views
        // up again.
        seekBar = null;
        // The blink timer and the updater stop here; onStart and the next service connection
        // start them again while this playlist is paused or playing.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            // Removing the posted updater ends the one-second polling chain; the view is made
            // visible in case a blink left it hidden.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Collapses any refresh progress and clears startProgressWhenReady.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that holds the list, the controls stub and the content ad area.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the scroll. The auto play decision here mirrors onServiceConnected: each needs both a
     * playlist and a service, so whichever of the two arrives last starts playback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160511));
        } else {
            // Reuse the existing adapter
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayOnStart) {
                boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isPlayingPlaylist) {
                    playTrack(0);
                }
            } else {
                // With no auto play request there is nothing left to clear.
                return;
            }
            // Cleared after a decision so auto play happens at most once.
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file, separate from the activity preferences that hold the scroll
     * position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(
                "com.mivorio.dev531981.app560581.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist, stores its name under
     * PLAYLIST_MODE and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is on disk when this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Sends the repeat mode to the service, sets it on the local playlist and stores its name
     * under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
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
            showStatusToast(message);
        }
    }

    /**
     * Takes the mode from the local playlist first, then from the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    // Default shuffle mode
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Scrolls to the stored first visible row, or row 0 when nothing is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index; playerState must be non-null since its name is
     * written.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int lastListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastListIndex == RecyclerView.NO_POSITION) {
                lastListIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastListIndex);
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
     * True only when a service is bound and it holds the same playlist as this activity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android M the permission is granted at install, so the check always passes there.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as a phone; only an explicit PHONE_TYPE_NONE reports no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A read-only mount reports a different state string, so it counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Expands the refresh action when the menu item exists; otherwise it records the request so
     * onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
            return;
        }
        startProgressWhenReady = false;
    }

    /**
     * Collapses the refresh action if present and always drops any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service plays this playlist: it writes the title when the title view
     * reference was cleared, shows the current position, restarts the one-second poller while
     * playing, and sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // Show the service's current title
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String timeText;
                if (currentPosition != -1) {
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Pending callbacks are removed first so only one polling chain runs at a
                    // time.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }

            } else {
                // A service with no current track shows 0:00.
                setCurrentTimeText("0:00");
            }
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // Persist the loaded or expanded playlist
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160511.PlaylistManager.action.SAVE", null,
                this, Radio160511_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160511_playlist.json");
        // The intent carries only the file name; the playlist goes through the shared slot, set
        // just before the service is started.
        Radio160511_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);

    }


}
