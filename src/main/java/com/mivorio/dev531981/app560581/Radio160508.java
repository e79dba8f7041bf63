/*
 * Shows a radio and audio track list with play, pause and stop controls, and drives a bound
 * AudioService that does the playback. The playlist is either built straight from resource arrays
 * in onCreate or comes from Radio160508_PlaylistManager, a started service that loads, expands and
 * saves it and answers through local broadcasts handled by PlaylistManagerReceiver. Playback state
 * flows back from AudioService through AudioServiceReceiver broadcasts, a one-second position poll
 * and a blink timer that flashes the time while paused. A row's context menu uses group ids to
 * choose among a track info dialog, ringtone setting behind two permission steps, sharing and
 * cache actions. Service bindings and receivers are set up in onStart and released in onStop,
 * where the blink and the poll also stop, so code that talks to the services must allow for
 * audioService or cacheService being null.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio160508 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Compared with a live stream's URI in hasChanged: only a non-null URI that differs from this
     * value starts a stream-info task. It is saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the description in the track info dialog. onSaveInstanceState reads it
     * from the live view, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is saved as GettingTrackInfo, so
     * a re-created activity that shows the managed dialog again starts a new fetch for the same
     * item.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * checkStreamInfo clears it when results arrive.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * These six fields hold what the track info dialog (id 2) displays. A null or empty field
     * hides its heading, divider line and text in onPrepareDialog. All six are saved in
     * onSaveInstanceState so the dialog can be filled again after re-creation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last text passed to setTrackTitle. It survives re-creation, and the broadcast handlers
     * compare it with the no_track string to tell whether the placeholder is showing.
     */
    private String statusText;
    private int toolbarSwatch;
    /**
     * Static, so every instance shares it. isParentReachable asks it with the argument material.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;
    /**
     * -1 until onCreate asks AppDefaults for a default index. It is then passed to
     * AppDefaults.getAppName to build the fallback share text.
     */
    int defaultArtResId = -1;
    private View trackInfoView;
    /**
     * True when the track arrays describe a playlist the manager must expand. It decides whether
     * onCreate loads through the manager or builds the list in place, whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * True while the track info dialog is open. Its OK button and its cancel listener clear it,
     * and it is saved so that a re-created dialog is filled again.
     */
    boolean showingTrackInfo;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the options menu has found its refresh
     * item. onCreateOptionsMenu starts the animation once the item exists. The flag is saved
     * across re-creation.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set for expandable playlists and saved
     * across re-creation.
     */
    private boolean needRefreshAction;
    /**
     * Null until the binder connects, and set to null again in onDestroy.
     */
    private AudioService audioService;
    /**
     * Set on a fresh launch that did not come from a notification. Whichever of onServiceConnected
     * or refreshAdapter first runs with both the playlist and the service present plays track 0 if
     * the service is idle, and then clears the flag.
     */
    private boolean autoPlayPending;
    /**
     * Ringtone action waiting on a permission step (1 ringtone, 2 notification sound, 3 alarm),
     * together with its track index. -1 means nothing is pending. Both values survive the trip to
     * the settings screen or the permission dialog and are reset once that step ends.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bind that has been
     * issued but may not have connected yet. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioReceiver;
    /**
     * A single Toast reused by showToast. A new message replaces the text of the toast already on
     * screen instead of queueing a second toast.
     */
    private Toast toast = null;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private int accentColor = -536870913;
    private int darkAccentColor = -536870913;
    private LocalBroadcastManager broadcastManager;
    /**
     * The same bound and pending flag pair as for the audio service, used for the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatus pendingCacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The first four flags gate both the context menu entries and their handlers in
     * onContextItemSelected, so a disabled entry is neither added nor acted on. actionShareEnabled
     * decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean actionShareEnabled = false;
    /**
     * Visibility the blink timer applies on its next tick. It is flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created along with the activity on the main thread, so runnables posted to it run on that
     * thread and may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the launching intent, read only on a fresh
     * start. -1 means none. It takes precedence over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Bound in onStart, and also by playTrack when not yet bound. The callback fills audioService
     * and reconciles the local playlist with the one the service holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The checks below allow audioService to be null even after a connection.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons now that the service can be queried.
            // updatePlaybackUi does nothing unless the service holds this playlist.
            updatePlaybackUi();
            // A service that is already paused on this playlist makes the time start blinking at
            // once.
            if ((audioService != null) && (isPlaylistActive()) && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)){
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist receivedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this playlist without
                // starting playback.
                if ((receivedPlaylist == null) || (receivedPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // When the service already holds the same playlist, the service's instance
                    // replaces the local one. The screen and the service then share one current
                    // index and one player state, and the adapter is pointed at that instance.
                    if (playlist.isSamePlaylist(receivedPlaylist)) {
                        playlist = receivedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(receivedPlaylist);
                        }
                    }
                }
                // Worked case: a fresh launch with autoPlayTrack 4 plays track 4 when the service
                // is stopped, or when it is paused on a different playlist. If the service is
                // paused on this playlist, nothing is restarted. In every case the request is
                // consumed, so a later reconnect does not repeat it.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    /**
     * Bound in onStart. On connect it selects audio_cache.dat in the cache service, then passes
     * this screen's Radio160508_cache.dat to mergeAndDeleteFile.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Radio160508_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };
    /**
     * Runs while playback is paused, and each tick flips the time view between visible and
     * invisible. Every place that stops it also sets the view back to VISIBLE, because a stop can
     * land on a tick that left the view hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !(blinkOn);
            }
        }
    });
    /**
     * Polls the service once a second and posts itself again only while isPlaying is true, so the
     * loop ends by itself after a pause or a stop. A position of -1 shows 0:00. It posts through
     * the seek bar when one is cached and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", year "1999" and no
     * album give "Song (A, 1999)". For a remote item, a space and the URI are added. With no title
     * the URI alone is used; with neither, an empty string is returned.
     */
    private String describeTrack(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                text = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // The parentheses list whichever of artist, album and year are present, in that
                // order, separated by commas. For example, only album X and year 2001 give "Title
                // (X, 2001)".
                if ((haveArtist) || ((haveAlbum) || (haveYear))) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += (", " + album);
                        }
                        if (haveYear) {
                            text += (", " + year);
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += (", " + year);
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                String uri = audioItem.uri;
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += uri;
                }
            } else if ((audioItem.uri != null) && (audioItem.uri.length() > 0)) {
                text = audioItem.uri;
            }
        }
        // An empty result stays empty and is not wrapped in listening_to. Both share paths check
        // for this and use the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Second step for ringtone actions, after WRITE_SETTINGS: WRITE_EXTERNAL_STORAGE must be
     * granted. The type and index are stored first because the dialog callbacks and
     * onRequestPermissionsResult finish the action from them, and the type also travels as the
     * request code.
     */
    private void setRingtoneAfterPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a yes/no dialog explains the request first. Yes requests
            // the permission with the pending type as request code. No, or cancelling the dialog,
            // drops the pending action.
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
            if (rationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio160508.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // With the permission held, menu types map to the codes getRingtoneTypeName accepts: 1
            // stays 1, 2 stays 2, and 3 (alarm) becomes 4.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, 1);
                    break;
                case 2:
                    setRingtone(trackIndex, 2);
                    break;
                case 3:
                    setRingtone(trackIndex, 4);
                default:
            }
            // The pending fields are reset here only on the direct path. When a permission request
            // was made, they stay set until onRequestPermissionsResult runs.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for Radio160508_playlist.json, with maxAge as its
     * MAX_AGE_MILLISECS extra. The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and PlaylistManagerReceiver answers the second one with expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.action.LOAD", null, this, Radio160508_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160508_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Opens the track info dialog for a stream. The pending task and item are cleared at once, so
     * cancelling the progress dialog no longer tries to stop the task. The dialog work is posted to
     * the main thread because this runs from task callbacks.
     */
    void checkStreamInfo(final AudioItem item, final StreamInfo streamInfo) {
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog before the info dialog opens. removeDialog
                    // also drops the managed instance, so the next showDialog(3) builds a new one.
                    removeDialog(3);
                    String shoutcast = "";
                    // An info object that is the very instance returned by StreamInfo.empty()
                    // counts as no data, and the dialog then shows only the title.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String lf = System.getProperty("line.separator");
                        // With a song title, the title becomes the track title, a blank line,
                        // then the song title.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lf + lf + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status lines, one per line: online when streamStatus is non-zero and
                        // offline otherwise, then current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcast = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lf + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                lf + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                lf + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                lf + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams have no artist, album or year, so onPrepareDialog hides those three
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly opened dialog starts scrolled to the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChanged(item.uri);
                }
            });
        }
    }

    /**
     * The shuffle mode goes to the local playlist, to the service's playlist (which may be a
     * different object) and to the audio preferences under PLAYLIST_MODE, so it survives restarts.
     * Options-menu callers pass null to skip the toast, while the shuffle indicator passes a
     * message.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist received;
        if (audioService != null) {
            received = audioService.getPlaylist();
        } else {
            received = null;
        }
        if (received != null) {
            received.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Follows the same pattern for repeat mode, stored as REPEAT_MODE. The service receives the
     * mode through setRepeatMode instead of through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.yes, positiveClickListener);
        dialogBuilder.setNegativeButton(android.R.string.no, positiveClickListener);
        dialogBuilder.setOnCancelListener(cancelListener);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Pause replaces play only while the service is playing this screen's playlist, so playback of
     * another playlist leaves play visible. The buttons are looked up on first use.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPauseButton = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml. A null URI counts as unchanged, so
     * a stream with no URI opens the title-only dialog without starting a task.
     */
    private boolean hasChanged(String html) {
        return (html != null) && (!html.equals(lastBadHtml));
    }

    /**
     * First permission step: explains that system settings must be modified. Yes opens the
     * write-settings screen for this app's package with request code 50, and onActivityResult
     * picks up the pending type and index when the user returns.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * -1 means the accent is taken from the primary color of the toolbar theme. Without a
     * toolbar_theme attribute the current accentColor is kept. darkAccentColor starts as the
     * accent and, when a toolbar theme exists, is replaced by getSecondaryColor of that theme with
     * the accent passed in.
     */
    private void applyThemeColors(int accentColorIfUseToolbarSwatch) {
        if (accentColorIfUseToolbarSwatch == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColorIfUseToolbarSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                accentColor = accentColorIfUseToolbarSwatch;
            }
        } else {
            accentColor = accentColorIfUseToolbarSwatch;
        }
        darkAccentColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            darkAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), accentColor);
        }
        // The accent tints the play, pause and stop icons and colors the title and time text.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones (type 1) a device with telephony. Each failure shows a toast and
     * stops. On success, SetRingtoneService receives the item, the playlist folder and the type,
     * and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use. Unlike the title view and the seek bar, onStop does not
     * clear this field.
     */
    private void setCurrentTime(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Marks the track current in the playlist. If the adapter has an item at that position and the
     * service exists, it hands the playlist to the service and sends the service's play action
     * with TRACK_INDEX. Nothing is sent while audioService is null, although the current index has
     * already moved.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem currentItem = null;
        if (adapter != null) {
            currentItem = adapter.getItem(position);
        }
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi fetch the
                // now-playing text again.
                trackTitleView = null;
                // When not bound, the same intent is used to bind, and the connection callback
                // refreshes the UI. When already bound, the UI is refreshed here.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Also records the text in statusText, which survives re-creation and is compared with the
     * no_track string.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Accepts only 1, 2 and 4, and any other type throws IllegalArgumentException. Callers pass
     * the values already mapped by setRingtoneAfterPermission and onRequestPermissionsResult.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with this screen's folder, automatic source, the current
     * shuffle order, repeat off and the class name as id, and hands it to the manager through
     * setLoadedPlaylist. The EXPAND intent carries the ids of the four resource arrays, the file
     * name and SAVE_AFTER_EXPANDING. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
     * stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160508_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160508/radio_playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist loadedPlaylist = builder.build();
        Radio160508_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160508_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160508_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160508_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160508_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160508_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the current playlist,
     * then restores the saved scroll row. It is also the second place where a pending auto-play is
     * served, for when the playlist arrives after the service connected, with the same rules as
     * onServiceConnected. With neither autoPlayTrack nor autoPlayPending set, it returns before
     * clearing anything.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160508));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreScrollPosition();
            if ((playlist != null) && (audioService != null)) {
                if (autoPlayTrack >= 0) {
                    Playlist receivedPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(receivedPlaylist);
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayPending) {
                        return;
                    }
                    Playlist receivedPlaylist = audioService.getPlaylist();
                    boolean samePlaylist = playlist.isSamePlaylist(receivedPlaylist);
                    if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * This file has a fixed name, unlike getPreferences below, whose file is tied to this
     * activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Precedence: the local playlist's mode, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode result = null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveState, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int offset = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(offset);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION), plus the
     * playlist's player state and current index, in this activity's own preferences. It runs in
     * onPause and before a refresh, so refreshAdapter can return to the same row. Nothing is saved
     * before the layout manager exists.
     */
    private void saveState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service holds a playlist that isSamePlaylist matches with this one.
     * updatePlaybackUi and AudioServiceReceiver do nothing otherwise, so playback of another
     * playlist does not show on this screen.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Earlier versions have no such check here,
     * so the result is true.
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
     * A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent storage makes ringtone setting fail.
     */
    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Before onCreateOptionsMenu has found the refresh item, only progressWhenReady is set, and
     * the menu starts the animation when it is built. Expanding the item's action view is the
     * animation itself.
     */
    private void startRefreshAnimation() {
        boolean itemNotReady = refreshMenuItem == null;
        if (!itemNotReady) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        progressWhenReady = itemNotReady;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless this playlist is the service's playlist. The title is fetched only when
     * the cached title view has been cleared, so a title already set by a broadcast is kept. While
     * playing, it removes any poll queued on the time view before posting a new one, so a second
     * loop does not start there.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && (isPlaylistActive())) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through setLoadedPlaylist rather than through the intent,
     * so it is set before the SAVE service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.action.SAVE", null, this, Radio160508_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160508_playlist.json");
        Radio160508_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track and state.
    private void syncPlaylistWithService(Playlist preservePlaylist) {
        if (audioService != null && preservePlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // If the service's playlist equals the current local one, the new playlist takes
                // over only the player state. Otherwise the service's playlist must be the same
                // playlist as the new one, or nothing is handed over.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSamePlaylist(preservePlaylist)) {
                        return;
                    }
                    // Keeps the service's index when that row of its playlist still holds the
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by URI. Example: index -1 with a current item whose URI
                    // is found at row 2 of the new list makes row 2 current. If the item is not
                    // found, the index is left unset.
                    int preserveTrack = activePlaylist.getCurrentIndex();
                    if (preserveTrack == -1 || !AudioItem.areSame(activePlaylist.getItem(preserveTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            preserveTrack = preservePlaylist.indexOf(currentItem);
                            if (preserveTrack == -1) {
                                preserveTrack = preservePlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            preserveTrack = -1;
                        }
                    }
                    if (preservePlaylist.isValidIndex(preserveTrack)) {
                        preservePlaylist.setCurrentIndex(preserveTrack);
                    }
                }
                preservePlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(preservePlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The item id carries the row position and the group id carries the action;
        // onContextItemSelected reads both back. Entries appear only for a valid index. Track info
        // also needs a non-null item, and the ringtone entry also needs telephony.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasTelephony())) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160508_activity_title);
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
        // Return from the write-settings screen opened by requestWriteSettingsPermission. If the
        // permission now holds and an action is pending, the chain continues to the
        // storage-permission step; otherwise the pending action is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneAfterPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Ignored until the service has connected. Play hands the local playlist to the
            // service and starts at its current index, or at 0 when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    } else {
                        position = 0;
                    }
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this playlist, the service moves to the previous track.
                // Otherwise only the local current index moves and the rows redraw. Next works the
                // same way with a manual advance.
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the effective mode
                // returned by getPlaybackOrder.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles off, one track, all tracks, and back to off. Without a playlist the next
                // mode is one track.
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item ids are row positions. An id of -1 goes to the superclass.
        int menuId = menuItem.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups: 6 track info, 1 to 3 ringtone types, 4 share, 11 download then play, 12
        // download, 13 cancel a download, 14 and 15 play, 16 pause, 17 stop, 18 reset progress, 19
        // delete the cached file. Unknown groups go to the superclass.
        int group = menuItem.getGroupId();
        switch (group) {
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuId);
                    if (item != null) {
                        // onPrepareDialog for the progress dialog starts the fetch for this item.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone chain: WRITE_SETTINGS first, then the storage permission, then
                // setRingtone. The notification and alarm groups follow the same chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuId);
                        if (item != null) {
                            // Falls back to the app name when the item has neither a title nor a
                            // URI.
                            String msg = describeTrack(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultArtResId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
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
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuId);
                    // Downloads skip live streams and items that are not downloadable. Without a
                    // bound cache service, the DOWNLOAD action is sent to AudioCacheService as a
                    // started service with AUTOPLAY false.
                    if ((item != null) && item.isDownloadable()) {
                        if (!item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item = playlist.getItem(menuId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuId);
                    if (item != null) {
                        // A bound cache service deletes the file directly; otherwise the DELETE
                        // action is started with the URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row, as a click on it would.
                playTrack(menuId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuId);
                    if ((item != null) && (item.isDownloadable())) {
                        if ((!item.type.isLiveStream())) {
                            // Builds a PendingIntent for AudioService's play action on this track,
                            // carrying the playlist id, the manager's action prefix, the title and
                            // a second PendingIntent that reloads the saved playlist. It is handed
                            // to the cache download with autoplay on. Each PendingIntent takes its
                            // own code from RequestCodes.next(). With flags 0, a PendingIntent
                            // matching an existing one would be that existing one, with its older
                            // extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent itemIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
                            itemIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", menuId);
                            itemIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                itemIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            itemIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160508_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                itemIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio160508_PlaylistManager.createLoadIntent(this, "Radio160508_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            itemIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, itemIntent, 0);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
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
            case 18:
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean progressCleared = false;
                    // Resetting progress on the row the service is playing from this playlist
                    // first stops playback. Other rows only have their stored progress set to 0,
                    // and only when the cache service is bound. The rows redraw only when
                    // something was cleared.
                    if ((samePlaylist && playlist.isCurrentIndex(menuId))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(menuId), 0);
                        }
                        progressCleared = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(menuId), 0);
                        progressCleared = true;
                    }
                    if (progressCleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 16:
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Pause (group 16) and stop (group 17) act only on the current track of the
                    // playlist the service is playing.
                    boolean playable = samePlaylist && playlist.isCurrentIndex(menuId);
                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playable = samePlaylist && playlist.isCurrentIndex(menuId);
                    if (playable) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160508_activity_title);
        // The controls stub is replaced by radio_controls. With NO_ID, the inflated root keeps the
        // id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once, so a value that is already set is kept.
        if (defaultArtResId == -1) {
            defaultArtResId = AppDefaults.getDefaultIndex(this);
        }
        boolean refreshTrackInfo = false;
        // Restores what onSaveInstanceState wrote, including a track-info fetch in progress (which
        // sets refreshTrackInfo) and the title text.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                refreshTrackInfo = true;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Intent extras count only on a fresh start, so re-creation does not repeat an auto-play
        // request.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A notification launch leaves autoPlayPending false, so only an explicit AutoPlayTrack
        // extra can start playback then.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);
        if (!Radio160508_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160508_track_types, R.array.Radio160508_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age is 0 when a track-info dialog is open or being fetched, and one day
                // (86,400,000 ms) otherwise.
                loadPlaylist(showingTrackInfo || refreshTrackInfo ? 0L : 86400000L);
            } else {
                // A fixed list is built straight from the four resource arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160508/radio_playlist_26";
                builder = builder.addTracks(this, R.array.Radio160508_track_files, R.array.Radio160508_track_titles, R.array.Radio160508_track_descriptions, R.array.Radio160508_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // The manager is busy, so the playlist will come through PlaylistManagerReceiver. Only
            // the flags are set here, plus the animation when an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio160508_track_types, R.array.Radio160508_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio160508_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the accent from the toolbar theme. onToolbarSwatchReady may apply a different
        // color later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can
                // reach its text fields and scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear showingTrackInfo, so onPrepareDialog does not
                        // fill the dialog again until checkStreamInfo sets the flag.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the running fetch and removes the dialog, so the next
                // request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When actionShareEnabled is set, share is shown as an always-visible action with its
        // icon; otherwise the item is removed.
        if (actionShareEnabled) {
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
        // The refresh item is kept only while needRefreshAction is set, and a start deferred by
        // startRefreshAnimation runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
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
        // Ads that load late go into the same contentAdLayout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running info task and drops the service reference. Unbinding has already
        // happened in onStop.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat entries act only when there is a playlist; without one they pass to
                // the superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop is reported as handled even when the service has not connected.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String msg = "";
                // Share text uses the service's now-playing text unless it is the no_track string,
                // followed by a remote item's URI. Without a current service track, it uses the
                // local current item through describeTrack. If both give nothing, it uses the app
                // name.
                if ((audioService != null) && (audioService.hasCurrentTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote())) {
                        String uri = audioItem.uri;
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    msg = describeTrack(audioItem);
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultArtResId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll row first lets refreshAdapter return to it when the expanded
                // playlist arrives.
                saveState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveState();
        // Pairs with onRetainCustomNonConfigurationInstance, which sets the flag when the activity
        // is kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section of the info dialog is shown only when its field is non-empty; an empty
            // field hides its heading, divider and text.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String trackTitle;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(trackTitle);
                }
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout has given the new
                            // text its height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The fetch starts each time dialog 3 is prepared, including after re-creation with a
            // restored pendingTrackItem.
            final AudioItem pendingItem = pendingTrackItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // Live streams query stream info only for a URI that passes hasChanged. Any
                    // other URI opens the title-only dialog at once.
                    if (hasChanged(pendingItem.uri)) {
                        pendingTrackItem = pendingItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio160508$15(this, pendingItem));
                        pendingTrackTask = task;
                        task.execute(pendingItem.uri);
                    } else {
                        checkStreamInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = pendingItem;
                    TrackInfoListener callback = new Radio160508$16(this, pendingItem);
                    // Assets open relative to the playlist folder. For example, folder
                    // Radio160508/radio_playlist_26 and URI a.mp3 give
                    // Radio160508/radio_playlist_26/a.mp3. A null or empty folder leaves the URI
                    // unchanged.
                    if (pendingItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTrackTask = task;
                        try {
                            String file = pendingItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            task.execute(getAssets().openFd(file));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio160508$17(this, pendingItem));
                            }
                        }
                    } else {
                        // Remote tracks are fetched by their URI.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTrackTask = task;
                        task.execute(pendingItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Radio160508$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the pending types set by setRingtoneAfterPermission, and a grant
        // maps them to 1, 2 and 4 as on the direct path. A denial or an empty result does nothing.
        // The pending action is cleared whatever the outcome, including for codes handled by the
        // superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen returns from the background, an expandable playlist follows the
        // manager's stored status: EXPANDED expands again, and SAVED reloads the file with a
        // one-day maximum age. Any other status changes nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio160508_PlaylistManager.readStatus(this);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys pair with the reads in onCreate. The scroll position is read and saved only
        // while the info dialog is shown; otherwise nothing is saved and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection is still pending. onStop
        // unbinds and clears both flags, whether the service is bound or still pending.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if ((!cacheBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // clears the field, so repeated onStart calls do not register it twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Catches up with playback that changed while the screen was stopped, if the service is
        // already connected; otherwise onServiceConnected does this.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving or expanding.
        if ((playlistExpandable) && (!Radio160508_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if ((serviceBound) || (bindRequested)) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if ((cacheBound) || (cacheBindRequested)) {
            unbindService(cacheServiceConnection);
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
        // The cached title and seek bar views are dropped so they are looked up again, and the
        // next updatePlaybackUi refreshes the title.
        trackTitleView = null;
        seekBar = null;
        // The blink timer and the position poll stop while stopped; onStart and the next service
        // connection start them again when playback is still paused or playing.
        if (blinkController != null) {
            blinkController.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColorIfUseToolbarSwatch) {
        // -1 means no swatch: the controls keep their background, but the accent is still applied.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(accentColorIfUseToolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache entry of each playlist row with the files on disk and with the player's
     * state, off the main thread, and redraws the list when anything changed. activity must be set
     * before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object[], Boolean> {
        Radio160508 activity;

        @Override
        protected final Boolean doInBackground(Object... objects) {
            boolean dataSetChanged = false;
            if ((activity.playlist != null) &&
                    (activity.cacheService != null)) {
                // With caching off, the file check below is skipped and fileFound stays false.
                // Available entries are then marked unavailable, and downloaded entries are reset
                // to NONE.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadOnWiFi = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean matchesCurrentPlayer =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and isSameAs against it decides isCurrent for each row.
                    AudioItem currentItem = matchesCurrentPlayer ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int n = 0; n < count; n++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // An entry marked available whose file is missing is marked
                            // unavailable.
                            if (cacheItem.available) {
                                boolean fileFound = false;
                                if (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String cachePath = activity.cacheService.getFilePath(
                                            cacheItem.filePath);
                                    File file = new File(cachePath);
                                    fileFound = file.exists();
                                }
                                if (!fileFound) {
                                    activity.cacheService.setItemAvailable(uri, false);
                                    dataSetChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = false;
                                if (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String cachePath = activity.cacheService.getFilePath(
                                            cacheItem.filePath);
                                    File file = new File(cachePath);
                                    fileFound = file.exists();
                                }
                                if (fileFound) {
                                    activity.cacheService.setItemAvailable(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only when auto download is on and the item is
                            // downloadable and not live. A row still marked PLAYING or STREAMING
                            // that is not the service's current item is set to STOPPED.
                            if (autoDownloadOnWiFi && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                if (!(matchesCurrentPlayer && isCurrent)) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                        // The current row takes its state from the service: STREAMING or PLAYING
                        // while playing, and PAUSED when paused. A stopped service leaves the
                        // row's state unchanged.
                        if (matchesCurrentPlayer && isCurrent) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemState(uri, state);
                            dataSetChanged = true;
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run.
                    int count = activity.playlist.size();
                    for (int n = 0; n < count; n++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(n);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.available) {
                                boolean fileFound = false;
                                if (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String cachePath = activity.cacheService.getFilePath(
                                            cacheItem.filePath);
                                    File file = new File(cachePath);
                                    fileFound = file.exists();
                                }
                                if (!fileFound) {
                                    activity.cacheService.setItemAvailable(uri, false);
                                    dataSetChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = false;
                                if (cacheEnabled && activity.cacheService != null &&
                                        cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                    String cachePath = activity.cacheService.getFilePath(
                                            cacheItem.filePath);
                                    File file = new File(cachePath);
                                    fileFound = file.exists();
                                }
                                if (fileFound) {
                                    activity.cacheService.setItemAvailable(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return dataSetChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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
            } else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // playlist with the old one. A service without a playlist counts as matching.
                boolean matchesCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement, so the loaded playlist keeps the shuffle order in
                // use, while repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio160508_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylistWithService carries the service's current track and state over.
                    // refreshAdapter then shows the list and may serve a pending auto-play, and
                    // savePlaylist writes the loaded list back through the manager.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Title, time and buttons are refreshed, and a service paused on this playlist
                    // starts the time blinking, as on connect.
                    updatePlaybackUi();
                    if ((audioService != null) && (isPlaylistActive())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as for a load, except that savePlaylist is not called, because the
                // expansion was sent with SAVE_AFTER_EXPANDING. The refresh animation stops
                // whether or not a playlist came back.
                boolean matchesCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio160508_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (matchesCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.Radio160508.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf needs the exact name of a PlaylistStatus constant and throws
                    // otherwise. Only ERROR_EXPANDING has an effect, which is to stop the refresh
                    // animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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
            String action = intent.getAction();
            // Broadcasts about playback of another playlist are ignored.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, since valueOf throws for
                // anything else, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Stopped: seek bar and time go back to zero, play is shown, the blink stops
                    // with the time left visible, and the title is cleared unless it already shows
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing: the title comes from the service, pause is shown, the blink stops
                    // and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing: updatePlaybackUi restarts the one-second poll, and the blink stops
                    // with the time visible.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: play is shown and the time starts blinking. The poll ends by itself
                    // once isPlaying reports false.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. A real text that arrives while the
                // service is stopped blanks the title instead, unless the no_track string is
                // already showing, in which case the text is shown.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and a null message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
