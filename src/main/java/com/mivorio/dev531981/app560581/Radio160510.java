/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, with a bound AudioCacheService for downloads and cached files. In onCreate the
 * playlist is either built at once from resource arrays or requested from
 * Radio160510_PlaylistManager; the manager's LOADED, NOT_LOADED and EXPANDED broadcasts arrive in
 * PlaylistManagerReceiver, which swaps the new playlist in, hands it to the service and refreshes
 * the list. AudioService broadcasts update the title, time, seek bar and play/pause buttons, but
 * only while the service holds this same playlist. onStart binds both services and registers three
 * local receivers, and onStop undoes all of that, so audioService stays null until the first
 * onServiceConnected. Row context menus lead to ringtone setting (through a write-settings step,
 * then a storage permission step), sharing, track info dialogs and cache actions.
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

/**
 * Three listener roles meet here: onClick serves the control bar buttons, onItemClick plays a
 * tapped row, and onCreateItemContextMenu builds a row menu whose item id is the row position and
 * whose group id selects the action in onContextItemSelected.
 */
public class Radio160510 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static final String   CATEGORY_ID       = "Radio";
    private static final String   MAIN_THEME         = "material";

    private static boolean        enabled = true;

    /**
     * Static, so every instance of this activity uses one checker; isParentReachable passes it
     * this activity and MAIN_THEME.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set in onCreate for
     * expandable playlists and carried across recreation in the saved state.
     */
    private        boolean        needRefreshAction;
    private        int            toolbarSwatchColor;
    private        String         statusText;
    int            defaultAccentColor = -1;

    private static final int    DIALOG_TRACK_INFO = 2;
    private static final int    DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int    SET_RINGTONE      = 1;
    /**
     * These codes serve both as the requestPermissions request codes and as the values kept in
     * permissionRequestCode, so onRequestPermissionsResult and checkPermissionAndSet switch on the
     * same set.
     */
    private static final int    SET_NOTIFICATION  = 2;
    private static final int    SET_ALARM         = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it before resuming the stored ringtone request.
     */
    private static final int    CHANGE_PERMISSION = 50;
    /**
     * Together with permissionItemPosition this holds a ringtone request across dialogs, the
     * settings screen and the permission prompt; -1 in either means nothing is pending, and every
     * exit path of those flows resets both to -1.
     */
    private        int     permissionRequestCode = -1;
    private        int     permissionItemPosition = -1;

    /**
     * Bundle key under which lastBadHtml survives recreation; onCreate reads it back and
     * onSaveInstanceState writes it.
     */
    private static final String LAST_BAD_7_HTML   = "LastBad7Html";

    private AudioService        audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService   audioCacheService;
    private CacheStatus         cacheLoaderTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background pass over the cache does not outlive the
     * visible activity.
     */
    private PlaylistCacheTask   cacheTask;

    /**
     * Overwritten in onStart from PodcastPreferences, so the initial value only holds until the
     * first start.
     */
    private PlayerType          playerType = PlayerType.STREAM;
    private Playlist            playlist;

    private Toast             toast = null;

    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested turns true as soon
     * as bindService is called; onStart checks both so it does not bind twice while a connection
     * is still on its way.
     */
    private boolean             serviceBound = false;
    private boolean             serviceBindRequested = false;
    private boolean             cacheServiceBound;
    private boolean             cacheServiceBindRequested;
    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is chosen.
     */
    private boolean             canSetRingtone = false;
    private boolean             canSetNotificationSound = false;
    private boolean             canSetAlarmSound = false;
    private boolean             canShare = false;
    private boolean             showShareAction = false;
    /**
     * Flipped on each blinker tick, so the time view alternates between shown and hidden while
     * playback is paused.
     */
    private boolean             titleVisible = false;

    private SeekBar             seekBar;
    private TextView            trackTitleView;
    private TextView            timeCurrentView;
    /**
     * Created when the activity is constructed, so it posts to the main thread; info-task
     * callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    private ImageButton         stopButton;

    /**
     * The trackInfo fields below hold what the info dialog shows; they are saved and restored with
     * the instance state so the dialog can be rebuilt with the same text and scroll position after
     * recreation.
     */
    boolean           showingTrackInfo;
    private View              trackInfoView;
    String            trackInfoTitle;
    String            trackInfoAlbum;
    String            trackInfoArtist;
    String            trackInfoYear;
    String            trackInfoShoutcast;
    String            trackInfoDescription;
    int               trackInfoScrollY;
    /**
     * The info task that is running, if any; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask       trackInfoTask;
    /**
     * Item whose info is being fetched; onPrepareDialog for the progress dialog reads it to choose
     * and start a task, and onSaveInstanceState stores it so a fetch in progress is restarted
     * after recreation.
     */
    AudioItem           pendingTrackInfoItem;

    protected RecyclerView       recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    int               displayRotation = -1;

    /**
     * Row index taken from the launching intent's AutoPlayTrack extra; -1 means none. It is
     * consumed once, by whichever of the service connection or refreshList first has both a
     * playlist and a service.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * True on a fresh launch that did not come from a notification; if no specific track is
     * pending, track 0 is then played once both playlist and service exist.
     */
    private boolean autoPlayPending;

    /**
     * Volatile because it can be read and written outside the main thread; a live stream whose URI
     * equals this value is not queried for stream info again.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * expand the refresh item later; also saved with the instance state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Blinks the time display by toggling its visibility on each tick; it is started when the
     * service is paused on this playlist and stopped on other states and in onStop.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // The view may not have been looked up yet; then ticks do nothing and
                    // titleVisible keeps its value.
                    if (timeCurrentView != null) {
                        timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                        titleVisible = !titleVisible;
                    }
                }
            });

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons from the service before any of the playlist
            // hand-over below runs.
            updatePlaybackUi();

            // While the service is paused on this playlist, the time display blinks.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // The service has nothing loaded, so it takes this playlist without starting
                // playback.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // Computed after the hand-over above, so a playlist just given to an empty service
                // already counts as playing this one.
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 4. If the service is stopped, or paused on
                // another playlist, track 4 starts; if it is paused on this playlist it is left
                // alone. Both flags are cleared either way, so the request is used once.
                if (pendingAutoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrack(pendingAutoPlayTrack);
                    }
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still refers to the old instance, so later
            // calls rely on their own null checks and not on this flag.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Both calls below repeat on each connection, selecting the shared cache file first
            // and then passing this activity's own cache file name.
            cacheServiceBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160510_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the loader reference on disconnect means a reconnect starts without a stale
            // task.
            cacheLoaderTask = null;
        }
    };

    /**
     * Builds the share text for an item. Title "Song" with artist "Band" and year "1999" gives
     * "Song (Band, 1999)", followed by a space and the URI when the item has one. Without a title,
     * only the URI is used. The result goes through the listening_to format, unless it is empty,
     * in which case an empty string is returned.
     */
    private String getListeningToText(AudioItem item) {
        String listeningToText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example: title "Song" with album "Hits" and no artist or year gives "Song
                // (Hits)"; with only a year "2001" it gives "Song (2001)".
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
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Only remote items have their URI appended; a local asset with a title shares
                // just the formatted title.
                if (item.isRemote()) {
                    String listeningToUri = title.length() > 0 ? title + " " + item.uri : item.uri;

                    listeningToText = listeningToUri;
                } else {
                    listeningToText = title;
                }
            } else {
                // With no title the URI alone is used, and with neither title nor URI the text
                // stays empty, so the method returns an empty string.
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    listeningToText = item.uri;
                }
            }
        }

        return listeningToText.length() > 0 ? getString(R.string.listening_to, listeningToText) : "";
    }

    /**
     * Stores the request first because the dialog callbacks and onRequestPermissionsResult read
     * the fields, not these parameters. If storage permission is missing it either shows a
     * rationale dialog or asks at once; if granted, it sets the sound right away and clears the
     * pending request.
     */
    private void checkPermissionAndSet(int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionItemPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, so the request code reaches
                                // onRequestPermissionsResult unchanged and the position is read
                                // back from permissionItemPosition there.
                                ActivityCompat.requestPermissions(Radio160510.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, abandons the pending request so
                                // a later result cannot act on it.
                                permissionRequestCode = -1;
                                permissionItemPosition = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionItemPosition = -1;
                        }
                    }
                );
            } else {
                // The fields stay set until onRequestPermissionsResult consumes and clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type; an unknown code sets nothing but
            // still clears the pending request.
            switch (requestCode) {
            case SET_ALARM:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;

            case SET_NOTIFICATION:
                setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case SET_RINGTONE:
                setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;

            default:
                break;
            }

            permissionRequestCode = -1;
            permissionItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON if it is no older than
     * allowedAge milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast in PlaylistManagerReceiver. Callers pass 86400000 (24 hours), or 0 from onCreate
     * when a track info dialog was open.
     */
    private void loadPlaylist(long allowedAge) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.action.LOAD", null, this, Radio160510_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160510_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", allowedAge);
        this.startService(intent);
    }

    /**
     * Receives the result of an info task. The task fields are cleared at once so the progress
     * dialog's cancel listener no longer cancels a finished task, and the dialog work is posted so
     * it runs on the main thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // StreamInfo.empty() is the no-data marker and is compared by identity.
                        if (info != null && info != StreamInfo.empty()) {
                            String newline = System.getProperty("line.separator");

                            // Example: item "Station One" with song title "Tune" gives "Station
                            // One", a blank line, then "Tune"; an empty song title leaves just
                            // "Station One".
                            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                            // Builds one line each for on/offline (any non-zero streamStatus
                            // counts as online), current and unique listeners, peak, maximum and
                            // bitrate, joined with the platform line separator.
                            trackInfoShoutcast =
                                getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        } else {
                            // No stream data: only the item title and description will be shown,
                            // and the stream section is hidden because its text is empty.
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }

                        // Artist, album and year are always blanked on this path, so
                        // onPrepareDialog hides those three sections.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A new result starts at the top; a saved scroll offset applies only to a
                        // dialog rebuilt after recreation.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;

                        // showDialog creates the dialog once through onCreateDialog and fills it
                        // through onPrepareDialog on every showing.
                        showDialog(DIALOG_TRACK_INFO);
                    }
                }
            );
        }
    }

    /**
     * A null value never counts as different. While lastBadHtml is null, any non-null value does.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Yes and No share one listener, which tells them apart by the button value; dismissing by
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, listener)
            .setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Explains the need, then opens the system screen for changing system settings for this
     * package; the result returns to onActivityResult with CHANGE_PERMISSION, which resumes the
     * stored request through checkPermissionAndSet.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        permissionRequestCode = requestCode;
        permissionItemPosition = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, CHANGE_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionItemPosition = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionItemPosition = -1;
                }
            }
        );
    }

    // Hands the playlist to the service, keeping the track the service is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens, not even the hand-over at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();

            // If the service has no playlist, the new one is handed over as it is, with no index
            // or state carried across.
            if (svcPlaylist != null) {
                Playlist.prepare();

                // The carry-over is skipped when the service's playlist already equals the
                // activity's current playlist.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is the one actually playing;
                    // otherwise the playing item is searched in the new playlist, first as an item
                    // and then by URI.
                    int currentTrack = svcPlaylist.getCurrentIndex();

                    // Example: the service is at index 3 and its current item is X. If item 3 is
                    // X, index 3 is kept; if not, and X sits at index 5 of the new playlist, index
                    // 5 is used; if X is absent the index stays -1.
                    if (currentTrack == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one past the end leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the service's playback state so the list shows the same play/pause state
                // after the swap.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist (these may be the
     * same object), stores its name under PLAYLIST_MODE in the app preferences with a synchronous
     * commit, and shows the toast only when text is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter, while the activity's playlist field is set
     * directly; the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPrefs();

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
     * Reuses one Toast object, so quick repeated taps replace the text on screen rather than
     * queuing several toasts.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when show is true and the service holds this
     * playlist, play in every other case. Buttons are looked up lazily and skipped if absent from
     * the layout.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean playing = show && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A primary of -1 means: derive it from the toolbar theme attribute; if that attribute is
     * missing, the previous primaryColor stays. The play, pause and stop icons are tinted with
     * SRC_IN and the title and time texts are recolored with the primary color.
     */
    private void applyThemeColors(int primary) {
        if (primary != -1) {
            primaryColor = primary;
        } else {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        }

        // secondaryColor falls back to the primary color when no toolbar theme is found.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), primaryColor);
        }

        ImageView view = (ImageView) this.findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) this.findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) this.findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and for the ringtone type a phone radio; each failure shows its own long toast. Only
     * when all pass is SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds are
                        // allowed on devices without telephony.
                        if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up on first use; if the layout has no such view the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Sets the index on the activity's playlist, takes the row item from the adapter, and returns
     * without any action if no item exists at that index. Playback starts through startService
     * with TRACK_INDEX, and a bind follows if none is active, so the connection callback refreshes
     * the UI.
     */
    private void playTrack(int trackIndex) {
        Playlist currentPlaylist;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        currentPlaylist = playlist;

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(trackIndex) : null;

        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Radio160510.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Clearing the cached view makes updatePlaybackUi re-read the now-playing text,
                // because it sets the title only when this view is null.
                trackTitleView = null;

                // A play request made while unbound also requests the binding, so later state
                // broadcasts can be checked against audioService.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * statusText keeps the last title for the saved state and for the Stopped handling, even when
     * the view is not in the layout.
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
     * Only the three RingtoneManager types used by this activity are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int res;

        switch (type) {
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
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(res);
    }

    private static String getAnalyticsEventName() {
        return CATEGORY_ID.toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Shuffle mode used for new playlists: the playlist's, else the service's, else sequential.
    private Playlist.ShuffleMode getPlaylistMode() {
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

    /**
     * Publishes an empty playlist with the folder, modes and id as the manager's current playlist,
     * then asks the manager to fill it from the four resource arrays and save it afterwards. The
     * result comes back as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, both of which
     * collapse the refresh action shown at the end.
     */
    private void expandPlaylist() {
        Intent expandingIntent = new Intent("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160510_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160510/radio_playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // onCreate gives its builder the same id, so playlists from both paths carry the class
        // name as id.
        builder.id = getClass().getName();

        Playlist playlist = builder.build();

        Radio160510_PlaylistManager.setCurrentPlaylist(playlist);

        expandingIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160510_track_files);
        expandingIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160510_track_titles);
        expandingIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160510_track_descriptions);
        expandingIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160510_track_types);
        expandingIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160510_playlist.json");
        expandingIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandingIntent);

        showRefreshAction();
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

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position. If both the playlist and the service exist, a pending auto-play
     * is consumed here with the same rules as in onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160510);

            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A named preferences file; getPreferences, used for the list state, is instead private to
     * this activity class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Scrolls to the row saved by saveListState; 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, when no row is fully visible, is stored as 0. The
     * playlist's player state and current index are written too when a playlist exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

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
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * the broadcast receiver and UI updates use it as their gate.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The menu item id carries the row position and the group id the action; id -1 is passed to
     * the superclass. Groups 1 to 4 are handled here and the rest in the nested switch, and any
     * handled group returns true even when its guard stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 1:
            // With write-settings access the flow goes on to the storage permission check; without
            // it, the settings screen comes first and onActivityResult resumes from there.
            if (canSetRingtone) {
                if (canWriteSystemSettings()) {
                    checkPermissionAndSet(SET_RINGTONE, position);
                } else {
                    requestWriteSettingsPermission(SET_RINGTONE, position);
                }
            }
            break;

        case 2:
            if (canSetNotificationSound) {
                if (canWriteSystemSettings()) {
                    checkPermissionAndSet(SET_NOTIFICATION, position);
                } else {
                    requestWriteSettingsPermission(SET_NOTIFICATION, position);
                }
            }
            break;

        case 3:
            if (canSetAlarmSound) {
                if (canWriteSystemSettings()) {
                    checkPermissionAndSet(SET_ALARM, position);
                } else {
                    requestWriteSettingsPermission(SET_ALARM, position);
                }
            }
            break;

        // Shares the row's listening text; if that text is empty the app name is used instead. A
        // missing item or playlist shows an error toast and no chooser.
        case 4:
            if (canShare) {
                int messageId = -1;
                Intent shareIntent = null;
                String shareText = "";

                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null) {
                        shareText = getListeningToText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultAccentColor));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                    } else {
                        messageId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }

                if (shareIntent != null) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
            }
            break;

        default:
            switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        // showDialog leads to onPrepareDialog, which reads this field to choose
                        // and start the info task.
                        pendingTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads the row and plays it once ready. The play intent carries the index, player
            // type, playlist id, the manager's action prefix, the title and a pending load intent,
            // and is wrapped in a PendingIntent for the cache service. Each PendingIntent gets its
            // own request code from RequestCodes.next(), since PendingIntents that differ only in
            // extras would otherwise be treated as the same one.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            int autoPlayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;

                            Intent svcIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, Radio160510.this, AudioService.class);
                            svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
                            svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160510_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio160510_PlaylistManager.createLoadIntent(this, "Radio160510_playlist.json");
                            svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(Radio160510.this, RequestCodes.next(),
                                            loadIntent, 0));

                            PendingIntent svcPendingIntent = PendingIntent.getService(Radio160510.this, autoPlayRequestCode, svcIntent, 0);

                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with the autoplay extras.
                            if (svcPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, svcPendingIntent);
                                } else {
                                    svcIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, Radio160510.this.getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedItem.uri);
                                    svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                    svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", svcPendingIntent);
                                    startService(svcIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio160510.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Download without playing; live streams and rows that are not downloadable are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null && selectedItem.isDownloadable()) {
                        if (!selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent svcIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, Radio160510.this.getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedItem.uri);
                                svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                                startService(svcIntent);
                            } else {
                                audioCacheService.downloadFile(selectedItem.uri);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent path when it is
            // unbound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service is on this playlist and isCurrentIndex
                // accepts the position.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio160510.this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Same guard as pause: stop is sent only for the current row of the playlist the
            // service holds.
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent svcIntent = new Intent(audioService.getStopAction(), null, Radio160510.this, audioService.getClass());
                    startService(svcIntent);
                }
                break;

            // If the row is the service's current item on this playlist, playback stops and its
            // saved progress is reset to 0; for any other row only the progress is reset, which
            // needs the cache service. Rows are redrawn only when something changed.
            case 18:
                boolean needsChange = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        needsChange = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        needsChange = true;
                    }

                    if (needsChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file directly when the cache service is bound, otherwise
            // through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);

                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent svcIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, Radio160510.this.getApplicationContext(), AudioCacheService.class);
                            svcIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", selectedItem.uri);
                            startService(svcIntent);
                        } else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            break;
        }

        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160510_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return CATEGORY_ID;
    }

    /**
     * After the user returns from the system settings screen, access is checked again. If it was
     * granted and a request is pending, that request goes on to the storage permission step; if
     * not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CHANGE_PERMISSION) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && permissionItemPosition != -1) {
                    checkPermissionAndSet(permissionRequestCode, permissionItemPosition);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, MAIN_THEME);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index (0 without a playlist). Previous and next go to the
     * service only while it holds this playlist; otherwise they move just the local playlist's
     * index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio160510.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio160510.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio160510.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio160510.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio160510.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio160510.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes. Example: SEQUENTIAL becomes SHUFFLE with the
                // "shuffle is on" toast; any other mode becomes SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast; without a playlist the cycle starts from OFF.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio160510_activity_title);

        // The control bar is inflated into the stub with NO_ID, so the inflated root keeps the id
        // from its own layout; if nothing is inflated the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        // The list and its layout manager must exist before refreshList or restoreListScroll run
        // further down.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1) {
            defaultAccentColor = AppDefaults.getDefaultIndex(this);
        }


        boolean fromNotification = false;
        boolean wasShowingTrackInfo = false;

        if (savedInstanceState != null) {
            // A fetch that was still in progress also counts as showing track info, so the
            // playlist load below does not use the 24-hour allowance.
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring statusText puts the previous title back on screen before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // trigger auto-play again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: opened from a notification, autoPlayPending is false, so track 0 is not
        // started; an AutoPlayTrack extra is still honored because it is checked first.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded in the background (the list
        // fills when the broadcast arrives), while a fixed one is built here from the resource
        // arrays and shown at once.
        if (!Radio160510_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160510_track_types, R.array.Radio160510_track_files);

            if (playlistExpandable) {
                long allowedAge = 0L;

                needRefreshAction = true;

                // With no info dialog involved, a saved playlist up to 86400000 ms (24 hours) old
                // is accepted; otherwise 0 is passed.
                if (!showingTrackInfo && !wasShowingTrackInfo) {
                    allowedAge = 86400000L;
                }

                loadPlaylist(allowedAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160510/radio_playlist_28";
                builder = builder.addTracks(this, R.array.Radio160510_track_files, R.array.Radio160510_track_titles, R.array.Radio160510_track_descriptions, R.array.Radio160510_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // A load already running, for example across a rotation, is not started again; the
            // flags are recomputed only on a fresh start, and the refresh action is shown if the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio160510_track_types, R.array.Radio160510_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio160510_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // primary color.
        applyThemeColors(-1);
    }

    /**
     * Each dialog is created once per id until removeDialog; its content is filled in
     * onPrepareDialog. Closing the info dialog by OK or by cancel clears showingTrackInfo, so it
     * is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            ProgressDialog progress = new ProgressDialog(this);

            dialog = progress;

            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the running task and forgets the
                        // pending item, so a late result finds trackInfoTask already null.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * The share item stays only when showShareAction is true, and is then always shown as an
     * action with its icon. The refresh item stays only when needRefreshAction is true, and a
     * refresh requested before the menu existed is expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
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

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info task so its callback cannot show a dialog for a destroyed activity.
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

    /**
     * Repeat items count as handled only with a playlist. Shuffle items leave processed false, so
     * they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
        case R.id.repeat_mode_off:
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                processed = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.goto_current_track:
            processed = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        // Prefers the service's now-playing text, unless it is the no_track text, and appends the
        // URI for a remote current item. Example: text "Song" with a remote item gives the
        // listening_to text for "Song", a space, then the URI. Without a current service track,
        // the playlist's current item is formatted; an empty result falls back to the app name.
        case R.id.share:
            String text = "";

            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();

                text = getListeningToText(currentItem);
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppDefaults.getAppName(this, defaultAccentColor));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);

            processed = true;
            break;

        // The scroll position is saved before expanding, so restoreListScroll can return to it
        // when the new list arrives.
        case R.id.refresh:
            saveListState();

            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            processed = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio160510.this, audioService.getClass());
                startService(intent);
            }

            processed = true;
            break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * The position comes from the field stored when the request began. Both fields are cleared
     * after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(permissionItemPosition, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionItemPosition = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause so the scroll position and current track survive leaving the
        // activity.
        saveListState();

        retainingInstance = false;
    }

    /**
     * The info dialog shows each section (heading, separator line and text) only when its value is
     * non-empty. The progress dialog starts the fetch matching the pending item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        final ScrollView scrollView;
        View heading;
        View line;

        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the scroll runs after the text has been laid
                                        // out and the scroll view knows its height.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // A live stream is queried with StreamInfoTask, an asset is read from its file descriptor
        // with AssetInfoTask, and any other item goes to RemoteInfoTask with its URI. Each task's
        // listener leads to showTrackInfo, which closes this progress dialog.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose URI equals lastBadHtml is not queried again; it goes
                    // straight to the dialog with StreamInfo.empty(). A null URI takes the same
                    // path.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamInfoTask.DownloadListener2 listener = new Radio160510$15(this, item);

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;

                    TrackInfoListener listener = new Radio160510$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);

                        trackInfoTask = assetTask;

                        try {
                            String path = item.uri;

                            // Example: folder "Radio160510/radio_playlist_28" and URI "a.mp3" give
                            // the asset path "Radio160510/radio_playlist_28/a.mp3"; with no folder
                            // the URI is used as it is.
                            if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                path = playlist.folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);

                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio160510.this, Radio160510.this.getString(R.string.unable_to_get_track_info, item.title), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                 // Without a pending item, for example after recreation once the fetch was
                 // cancelled, the dialog is removed by a posted runnable so that removal runs
                 // after the current prepare call has returned.
                 handler.post(
                     new Runnable() {
                         @Override
                         public void run() {
                             removeDialog(DIALOG_GETTING_TRACK_INFO);
                         }
                     }
                 );
            }

            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists the manager's stored status decides what happens: EXPANDED starts a
     * fresh expansion, and SAVED reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio160510_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that a configuration change is under way; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is saved.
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
    public void onStart() {
        super.onStart();

        // Re-read on every start, so a changed preference applies when the activity comes back.
        playerType = PodcastPreferences.getPlayerType(Radio160510.this);

        // The bind uses the START action with player type 3. The flags stop a second bind while
        // the first connection has not yet arrived.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, Radio160510.this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBindRequested) {
            cacheServiceBindRequested = true;
            bindService(new Intent(Radio160510.this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each registration is matched by exactly one unregister.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from the service if one is already connected; otherwise onServiceConnected
        // does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist file is saved on stop unless the manager is already saving.
        if (playlistExpandable && !Radio160510_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed or still pending binding is undone here.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // The blinker and the progress loop stop here; onStart and the next service connection
        // start them again while this playlist is paused or playing.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates
     * controls for the new state and redraws the rows; POSITION_CHANGED moves the time text and
     * seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR set the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // An extra that is missing, or that names no PlaybackState constant, makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                // Stopped resets the seek bar and the time to 0:00, shows play, stops blinking
                // with the time left visible, and clears the title unless it already shows the
                // no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (titleBlinker != null) {
                        if (timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (statusText != null && !statusText.equals(Radio160510.this.getString(R.string.no_track))) {
                        setTrackTitle("");
                    }

                    break;

                // updatePlaybackUi also restarts the one-second progress loop for the new track.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (titleBlinker != null) {
                        if (timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }

                    break;

                // While preparing, the title shows the service's now-playing text and the position
                // is reset to zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    if (titleBlinker != null) {
                        if (timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setTimeText("0:00");
                    break;

                // Paused shows the play button and starts blinking the time display.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (titleBlinker != null) {
                        titleBlinker.start();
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
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");

                // An empty title is shown as the no_track text. While stopped, any other incoming
                // title is blanked when statusText holds something other than no_track, so a
                // stopped player does not show a stale title.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(Radio160510.this.getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");

                if (error != null) {
                    // The error message takes the title's place until a later broadcast replaces
                    // it.
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view if the menu exists; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Runs in the background, matching cache records against files on disk and against what the
     * service is playing; onPostExecute redraws the rows if anything changed. The activity field
     * is used without a null check, so it must be set before execute. Without a service, only file
     * availability is checked.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio160510 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheSpaceAllowed = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A record marked available whose file no longer exists, or any
                                // file at all while caching is disabled, is marked unavailable.
                                if (cacheItem.available) {
                                    boolean cacheFileAvailable = false;

                                    if (cacheSpaceAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                        File cacheFile = new File(path);

                                        if (cacheFile.exists()) {
                                            cacheFileAvailable = true;
                                        }
                                    }

                                    if (!cacheFileAvailable) {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileAvailable = false;

                                    if (cacheSpaceAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                        File cacheFile = new File(path);

                                        if (cacheFile.exists()) {
                                            cacheFileAvailable = true;
                                        }
                                    }

                                    if (cacheFileAvailable) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // This is the state read before any setItemState above, so a
                                // record just reset to NONE still shows its old state here.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded only when auto-download is enabled,
                                // the item is downloadable and it is not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !sameTrack)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; a stopped service leaves the record as
                            // it is.
                            if (playingThis && sameTrack) {
                                AudioCacheService cache;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache = activity.audioCacheService;
                                        cache.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cache = activity.audioCacheService;
                                        cache.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache = activity.audioCacheService;
                                    cache.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.available) {
                                    boolean cacheFileAvailable = false;

                                    if (cacheSpaceAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                        File cacheFile = new File(path);

                                        if (cacheFile.exists()) {
                                            cacheFileAvailable = true;
                                        }
                                    }

                                    if (!cacheFileAvailable) {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheFileAvailable = false;

                                    if (cacheSpaceAllowed && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                        String path = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                        File cacheFile = new File(path);

                                        if (cacheFile.exists()) {
                                            cacheFileAvailable = true;
                                        }
                                    }

                                    if (cacheFileAvailable) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A rows refresh happens on the main thread only if the task was not cancelled and
            // something changed.
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the
     * shuffle mode of the playlist being replaced, sync it with the service and refresh the list.
     * NOT_LOADED starts an expansion from the resource arrays, and ERROR with ERROR_EXPANDING
     * collapses the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it checks whether the service
                // had nothing loaded or held the old playlist.
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the shuffle mode comes from the previous
                // playlist, or from the service, or is SEQUENTIAL when neither exists.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio160510_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded list is written back to the playlist file right away.
                    savePlaylistFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A service paused on this playlist makes the time display blink again after
                    // the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio160510_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Called whether or not a playlist came back, so the refresh action always
                // collapses after an expansion.
                hideRefreshAction();
            } else if ("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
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


    private boolean canWriteSystemSettings() {
        // Before Android M there is no separate write-settings permission, so access always counts
        // as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // blocks setting ringtones.
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int primaryColor) {
        // A swatch of -1 leaves the control bar background as it is; the primary color is still
        // applied, and -1 there makes applyThemeColors derive one from the theme.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Acts only while the service holds this playlist. The title is set only when the view is not
     * cached yet, a position of -1 shows 0:00, and while playing any earlier progress loop is
     * removed before a new one is posted one second later, so only one loop runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reposts itself every 1000 ms while the service is playing, through the seek bar when one is
     * cached and otherwise through the time view; it stops by not reposting once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        int position = audioService.getPosition();

                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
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
     * The activity's playlist is set as the manager's current playlist before the SAVE intent
     * starts, so it is in place when the service handles the intent.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160510.PlaylistManager.action.SAVE", null, this, Radio160510_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160510_playlist.json");

        Radio160510_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu at all for an invalid position or a missing playlist.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, matching the check in setRingtoneFromItem;
        // the other entries depend only on their flags.
        if (canSetRingtone && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
