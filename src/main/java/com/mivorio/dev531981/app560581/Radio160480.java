/*
 * An Android activity that lists a radio playlist in a RecyclerView and controls playback through
 * a bound AudioService, while also binding an AudioCacheService for downloaded copies of tracks.
 * onStart binds both services and registers three local broadcast receivers. onStop saves an
 * expandable playlist, cancels the cache sync task, unbinds both services and unregisters the
 * receivers. The playlist is either built at once from string-array resources or loaded and
 * expanded by Radio160480_PlaylistManager, whose broadcasts replace the activity's playlist and
 * match it against the one the service already holds. Playback broadcasts then update the title,
 * time text, seek bar and play/pause buttons, and context menu items reach ringtones, sharing,
 * downloads and a two-step track info dialog.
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
 * Acts as the click listener for its own player buttons and as item-click and context-menu
 * listener for AudioListAdapter. The adapter reports row positions, and every handler uses a
 * position directly as a playlist index, so the adapter rows and the playlist must stay in the
 * same order.
 */
public class Radio160480 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * cacheBinding is set in onStart just before bindService and is cleared only in onStop, while
     * cacheBound is set when the connection arrives. Together they keep onStart from binding twice
     * and let onStop unbind whenever a bind was requested, even if it never connected.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is null while unregistered. onStart creates and registers one only when its
     * field is null, and onStop unregisters it and sets the field back to null, so the pair stays
     * balanced across repeated start/stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Overwritten in onStart from PodcastPreferences.getPlayerType each time the activity becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton stopButton;

    /**
     * Codes 1 to 3 go to ActivityCompat.requestPermissions and are switched on in setSoundForTrack
     * and onRequestPermissionsResult to pick the RingtoneManager type. Code 50 belongs to
     * startActivityForResult for the system write-settings screen, so the two ranges must not
     * overlap.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int SYSTEM_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Context menu items use these values as their group id and the track position as their item
     * id, so onContextItemSelected switches on getGroupId and treats getItemId as the playlist
     * index. Changing a value here changes which handler a menu entry reaches.
     */
    private static final int MNU_SET_RINGTONE = 1;
    private static final int MNU_SET_NOTIFICATION_SOUND = 2;
    private static final int MNU_SET_ALARM_SOUND = 3;
    private static final int MNU_SHARE_TRACK = 4;
    private static final int MNU_TRACK_INFO = 6;
    private static final int MNU_DOWNLOAD_PLAY = 11;
    private static final int MNU_DOWNLOAD = 12;
    private static final int MNU_CANCEL_DOWNLOAD = 13;
    private static final int MNU_PAUSE = 16;
    private static final int MNU_STOP = 17;
    private static final int MNU_DELETE_CACHE = 19;

    /**
     * Null until a playlist is built or loaded. It is replaced by the PlaylistManager's playlist
     * on load or expand, and by the service's own instance when onServiceConnected finds the
     * service already holding the same playlist.
     */
    private Playlist playlist;
    private CacheStatus infoLoader;

    /**
     * Only this field can cancel the task, and onStop does so and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means no theme index has been chosen. onCreate fills it from AppDefaults.getDefaultIndex,
     * and it is passed to AppDefaults.getAppName to build fallback share text.
     */
    int themeColor = -1;

    /**
     * Holds the request code and track index across the confirm dialog, the permission prompt and
     * the write-settings screen. -1 in either field means nothing is pending. The field named
     * pendingRingtoneType receives the track index that onContextItemSelected passes as the
     * ringtoneType argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private boolean shareInActionBar = false;  //  True to show "Share" button in the action bar
    private Toast toast = null;
    /**
     * ARGB defaults used until applyThemeColors computes colors from the toolbar theme or the
     * swatch.
     */
    private int accentColor = 0xdfffffff;
    private int toolbarTextColor = 0xdfffffff;
    /**
     * onCreateItemContextMenu adds the ringtone, notification and alarm entries only when the
     * matching flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean allowRingtone = false; // True to allow user to set selected track as the ringtone
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean shareEnabled = false; // True to allow user to share selected track
    /**
     * Created when the activity object is constructed, so its queue runs on that thread.
     * showTrackInfo and the asset error path post their UI work here instead of touching views
     * from the thread that called them.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog should be on screen. It is saved in the instance state so
     * onCreate can restore it, and while it is true the playlist is loaded with a maximum age of 0
     * instead of one day.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;
    private boolean playlistExpandable;
    /**
     * autoPlayTrack takes priority when it is 0 or more. Otherwise autoPlayPending asks for track
     * 0. Both are consumed by whichever of refreshPlaylistView or onServiceConnected first sees
     * both a playlist and a bound service.
     */
    private boolean autoPlayPending;       // True to play the first track after the service is bound
    private int autoPlayTrack = -1;        // Index of the track to auto-play after the service is bound
    /**
     * Set when a configuration change retains the instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    // Media playback controls
    private TextView trackTitleView;
    /**
     * Looked up lazily and re-looked-up when null, since several methods may run before or after
     * onCreate wires the listeners.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshNeeded decides whether the refresh item stays in the options menu. refreshVisible
     * records a request to expand its action view made before the menu existed, which
     * onCreateOptionsMenu replays. refreshMenuItem is null whenever the item was removed or the
     * menu is not built yet.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshVisible;
    private boolean refreshNeeded;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState captures it and
     * onPrepareDialog scrolls back to it once the layout is done.
     */
    int trackInfoScrollY;

    static private boolean firstLaunch = true;

    /**
     * Connection for AudioCacheService. The activity calls the service directly once bound and
     * falls back to explicit start intents in onContextItemSelected while audioCacheService is
     * null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, so a service that returns any other IBinder
            // type would throw ClassCastException here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before mergeAndDeleteFile is given the
            // activity-specific file, and both calls are made on every connection.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160480_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioCacheService keeps its last reference and cacheBinding stays set, so onStart
            // does not rebind after a disconnect. Only onStop resets the flags.
            cacheBound = false;
            infoLoader = null;
        }
    };

    private boolean textBlinkState;

    /**
     * Polls the service once a second while it is playing. Each run sets the seek bar and time
     * text from getPosition, where -1 means no position and shows "0:00", and it reschedules
     * itself only while isPlaying is true, so the loop ends once playback pauses or stops.
     * updatePlaybackUi starts it and onStop removes it.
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
                        // The -1 position is passed on as is; ProgressBar clamps a value below its
                        // range to the minimum.
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // Rescheduling depends on the state at this moment, so a pause between runs
                    // ends the loop after one more update.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)". With
     * only a year it gives "Song (1999)". With no title the uri is used. A non-empty result passes
     * through R.string.listening_to; with neither title nor uri it is an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            // combine the track data into a nice string to use as
            // the player text, desired format: Title (artist name, album name, year)
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Artist and album share one group. Example: artist "" with album "B" and no year
                // gives "Song (B)"; artist "A" with neither album nor year gives "Song (A)".
                boolean hasArtistOrAlbum = (artist != null && artist.length() > 0) || (album != null && album.length() > 0);
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtistOrAlbum || hasYear) {
                    String comma = ", ";
                    title += " (";
                    if (hasArtistOrAlbum) {
                        StringBuilder artistAlbum = new StringBuilder();
                        if (artist != null && artist.length() > 0) artistAlbum.append(artist);
                        if (album != null && album.length() > 0) {
                            if (artistAlbum.length() > 0)
                                artistAlbum.append(comma).append(album);
                            else
                                artistAlbum.append(album);
                        }
                        title += artistAlbum.toString();
                        // The separator before the year is added only when the artist/album group
                        // wrote something, which avoids a leading ", " when only a year exists.
                        if (hasYear) title += comma;
                    }
                    if (hasYear) title += year;
                    title += ")";
                }
                // For a remote item the uri follows after a single space, so "Song (A, B, 1999)"
                // becomes that text, a space and the uri before listening_to wraps it.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            } else {
                title = "";
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
        }
        // An empty result is returned bare, not formatted, so callers can test length 0 and
        // substitute their own fallback text, as the share handlers do.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Records the request code and track index first so the dialog callbacks and
     * onRequestPermissionsResult can read them later. If WRITE_EXTERNAL_STORAGE is already granted
     * it dispatches at once by request code and clears both values. Otherwise it either explains
     * the request in a confirm dialog or asks for the permission directly. The second argument is
     * the track index despite its parameter name.
     */
    private void setSoundForTrack(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case RINGTONE_PERMISSION_REQUEST:
                    // pendingRingtoneType here holds the track index, while the RingtoneManager
                    // type comes from the request code.
                    setRingtoneForTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SYSTEM_SOUND_PERMISSION_REQUEST:
                    setRingtoneForTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtoneForTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after dispatch, including for a request code that matches no case, so a
            // stale track cannot be applied later.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        } else {
            // Permission has not been granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Yes asks for the permission using the stored request code. No, or any other
                // button, and a cancel by back press both clear the pending values so nothing is
                // applied.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio160480.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                // Both buttons share one listener, which is why onClick must tell them apart by
                // the which argument.
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Asks Radio160480_PlaylistManager to read the saved JSON playlist. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second leads to
     * expandPlaylist. Callers pass MILLISECS_PER_DAY (86,400,000) normally and 0 while track info
     * is being shown or fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.action.LOAD", null, this, Radio160480_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160480_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Text for the sections of the track info dialog. It is filled by showTrackInfo or the failure
     * path in onPrepareDialog, read by onPrepareDialog, and saved and restored across recreation
     * so the dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Called when an info lookup finishes, or with StreamInfo.empty() when no lookup runs or the
     * asset cannot be opened. It clears infoTask and pendingItem at once, then posts the dialog
     * change to the handler, where it removes the progress dialog, fills the trackInfo fields and
     * shows DIALOG_TRACK_INFO. The item argument must not be null, because the posted code reads
     * item.title and item.description.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Compares by reference against the object returned by StreamInfo.empty(), not
                    // by content.
                    if (info != null && info != StreamInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // Example: item title "Station" and song title "Tune" give "Station", a
                        // blank line, then "Tune". An empty song title leaves just the item title.
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle += eol + eol + info.getSongTitle();
                        // Five lines: online when streamStatus is non-zero and offline when it is
                        // zero, then current and unique listeners, peak, maximum and bitrate, each
                        // formatted by its string resource.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows for every item shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener handles the positive and negative buttons, and the cancel listener covers
     * dismissal by back press or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is visible only when the caller reports playing and the service's playlist
     * is this activity's playlist. In every other case the play button is visible instead, so
     * exactly one of the two is shown when both views exist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isCurrentPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isCurrentPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Saved and restored under the key "LastBad7Html". It is read on the thread running
     * onPrepareDialog while it may be written elsewhere, which is why it is volatile.
     */
    volatile String lastBadHtml;
    /* package */ TrackInfoTask infoTask;
    /* package */ AudioItem pendingItem;

    private boolean hasNewBadHtml(String uri) {
        // True only for a non-null uri that differs from lastBadHtml. Example: lastBadHtml null
        // and uri "x" gives true; lastBadHtml "x" and uri "x" gives false; a null uri always gives
        // false. onPrepareDialog starts a stream lookup only when this is true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        final String prefKey = "REPEAT_MODE";
        // The mode is applied to the service, to the local playlist and to the preference under
        // REPEAT_MODE. Any of the first two may be null and is then skipped without error.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, repeatMode.name());
                // commit writes synchronously on the calling thread and returns only after the
                // value is stored.
                editor.commit();
            }
        }
        // Options menu calls pass null, so switching there is silent. The toolbar indicator passes
        // a message.
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        final String prefKey = "PLAYLIST_MODE";
        Playlist servicePlaylist = null;
        // Unlike setRepeatMode, the mode is written straight into the service's Playlist object
        // returned by getPlaylist rather than through a service setter. When that object is this
        // activity's playlist, both lines update the same instance.
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so rapid toggles replace its text instead of
            // queueing a new toast for each tap.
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
     * Used from onContextItemSelected when canWriteSettings is false (API 23 and up without the
     * permission). Yes opens the system write-settings screen for this package with request code
     * 50; onActivityResult then checks again and resumes with the stored values. No or cancel
     * clears them.
     */
    private void requestWriteSettingsAndSet(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Looks up the time view lazily, so calls made before the controls are inflated do nothing.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible, which makes it blink while
     * paused. The Paused state starts it, and Playing, Stopped, Preparing and onStop stop it and
     * force the text visible, so the text never stays hidden after the blink ends.
     */
    private BlinkTimer timerBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkState = !textBlinkState;
            }
        }
    });

    private void applyThemeColors(int swatchColor) {
        // -1 means no swatch was supplied, and the primary color of the toolbar theme is used
        // instead. If the theme attribute is missing, accentColor keeps its current value.
        if (swatchColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        // Starts from the accent and is replaced by the theme's secondary color when a toolbar
        // theme exists, with the accent passed in as the fallback.
        toolbarTextColor = accentColor;
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), accentColor);
        }

        // Update UI colors here
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }
        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that telephony exists for the ringtone type.
     * Each failure shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and its result arrives as a SetRingtoneReceiver broadcast.
     */
    private void setRingtoneForTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An index outside the playlist turns into a null item, so it reaches the "could
                // not get selected item" toast instead of throwing.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Notification and alarm sounds skip the telephony check, so they can be
                        // set on a device that has no phone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and the Stopped
     * handling still see the last text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void playTrack(int trackIndex) {
        // Play the specified track
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        // The item comes from the adapter, not the playlist, so nothing plays before
        // refreshPlaylistView has installed an adapter. The playlist's current index is set before
        // this check either way.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = ((AudioListAdapter) adapter).getItem(trackIndex);
        if (item != null && audioService != null) {
            // The service is given this playlist, player type 3 and autoStart off before the PLAY
            // intent, so the TRACK_INDEX extra refers to this playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the title view makes the next updatePlaybackUi set the title again from
            // getNowPlayingText, since that method writes the title only when this field is null.
            trackTitleView = null;
            // If not yet bound, the play intent is also used to bind, and onServiceConnected
            // updates the UI. Once bound, the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int result;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted. Any other value throws
                // IllegalArgumentException, which would end the calling toast path.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(result);
    }

    private static String getEventPrefix() {
        // Returns "radio_event".
        return ("Radio").toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        int trackIndex = position;
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, and any other
        // position is played as a track index.
        if (trackIndex < 0) return;
        playTrack(trackIndex);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position gives an empty menu without a header. A valid position with a null
        // item gets the generic header and no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MNU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both allowRingtone and a telephony-capable device, while
            // notification, alarm and share need only their flags.
            if (allowRingtone) {
                if (hasTelephony())
                    menu.add(MNU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound)
                menu.add(MNU_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (allowAlarmSound)
                menu.add(MNU_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) {
                menu.add(MNU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160480_PlaylistManager.class);
        // Builds an empty playlist carrying the folder, source, modes and id, and places it as the
        // PlaylistManager's current playlist before the EXPAND intent, which carries only resource
        // array ids. Repeat is always OFF and shuffle comes from getPlaylistMode.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160480/radio_playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist tempList = builder.build();
        // Set before startService, so the manager has the target playlist when it handles the
        // intent.
        Radio160480_PlaylistManager.setCurrentPlaylist(tempList);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160480_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160480_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160480_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160480_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160480_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress in the refresh action. hideRefreshAction runs when PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status arrives.
        showRefreshAction();

    }

    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The first call creates the adapter with the radio row layout, and later calls only swap
        // in the current playlist so scroll state and views are kept.
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160480);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }
        // Scrolls to the index saved by saveListPosition before any auto-play starts.
        restoreListPosition();
        // Auto-play waits for both a playlist and a bound service. If either is missing, the flags
        // stay set so onServiceConnected can do the same work later.
        if (playlist != null && audioService != null) {
            // A track is started only when the service is stopped, or paused on a different
            // playlist. Example: launched with AutoPlayTrack 2 while the service is paused on this
            // playlist gives isServicePlaylist true, so nothing starts but autoPlayTrack is still
            // reset to -1.
            if (autoPlayTrack >= 0) {
                boolean startFirstTrack = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // The labeled block serves as an early exit: break skips the remaining checks once
                // the decision is made.
                immediate:
                {
                    if (audioService.isStopped()) {
                        startFirstTrack = true;
                        break immediate;
                    }
                    if (audioService.isPaused()) {
                        if (!isServicePlaylist) {
                            startFirstTrack = true;
                            break immediate;
                        }
                    }
                }
                // When the service is playing, nothing starts and the request is dropped, so an
                // auto-play never interrupts current playback.
                if (startFirstTrack)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule as above, but the first track (index 0) is played and only
                // autoPlayPending is cleared.
                boolean startFirstTrack = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                immediate:
                {
                    if (audioService.isStopped()) {
                        startFirstTrack = true;
                        break immediate;
                    }
                    if (audioService.isPaused()) {
                        if (!isServicePlaylist) {
                            startFirstTrack = true;
                        }
                    }
                }
                if (startFirstTrack)
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent is reachable, passing this activity and the
        // key "material".
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private SharedPreferences getPrefs() {
        // A named preferences file shared by any code that opens the same name, unlike the
        // activity-private file used by saveListPosition.
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The local playlist's mode wins, then the service's mode, and SEQUENTIAL is the default
        // when neither exists. The null test is always true because the variable was just set to
        // null.
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, holding listIndex,
        // playerState and currentTrack.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to 0, so a first launch shows the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            // set the position
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. NO_POSITION (-1), which occurs when no row is
            // fully visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            // save the scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        // Player state and current track are saved with the scroll position
                        // whenever a playlist exists. onPause and the refresh action both call
                        // this.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True if this activity's playlist is the one loaded in the audio service
    private boolean isPlaylistPlaying() {
        // The whole AudioServiceReceiver and most play/pause UI are gated on this, so broadcasts
        // about another activity's playlist leave this screen untouched.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) write access needs no runtime grant, so this is always true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present, and only PHONE_TYPE_NONE counts as
        // absent.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showRefreshAction() {
        // If the menu item is not built yet, refreshVisible stays true and onCreateOptionsMenu
        // calls this again. Once the action view is expanded the flag is cleared so it is not
        // replayed.
        refreshVisible = true;
        if (refreshMenuItem != null) {
            refreshVisible = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        // Collapses when the item exists and always clears the deferred request, so a later menu
        // build does not expand it.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshVisible = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change. onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connection for AudioService. After storing the service it refreshes the UI and restarts the
     * blink if paused, then matches the service's playlist with this one and runs any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // As with the cache service, the binder must be a ServiceBinder or the cast throws.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service on this playlist starts the blinking time text.
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (timerBlinker != null) timerBlinker.start();
                }
            }
            // An empty or missing service playlist is replaced by this one. The same playlist
            // makes the activity adopt the service's instance, so the current index and state are
            // shared and the adapter shows them. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // From here on the activity and the service hold one Playlist object, so index
                    // changes on either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                }
                // The same auto-play rules apply as in refreshPlaylistView: the pending track is
                // played only when the service is stopped, or paused on a different playlist.
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: autoPlayTrack 1 and a stopped service plays track 1. A service playing
                // anything leaves it running, and both flags are cleared regardless.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Acts only when this activity's playlist is the one in the service. It sets the title once
     * after the title view was reset, shows the position or "0:00", restarts the one-second
     * progress loop while playing, and sets the play/pause buttons.
     */
    private void updatePlaybackUi() { // update the UI to match playback state
        if (audioService != null) {
            // update player UI
            if (isPlaylistPlaying()) {
                if (audioService.hasCurrentTrack()) {
                    // The title is written only when the view field is null, which happens after
                    // playTrack or onStop. Otherwise the NOW_PLAYING_TEXT broadcasts keep it
                    // current.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing before posting keeps a single loop; without it each call would
                        // add another chain and the time would update more than once a second.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private boolean serviceBound; //true if bound to a streaming service
    private AudioService audioService;
    private boolean serviceBinding; // true if binding to a streaming service

    private void savePlaylist() {
        // Only the file name travels in the intent. The playlist itself is handed over through the
        // static setCurrentPlaylist just before the service is started.
        Intent saveIntent = new Intent("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.action.SAVE", null, this, Radio160480_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160480_playlist.json");
        // If playlist is null, null is handed over here.
        Radio160480_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isPlaylistPlaying()) return;
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws for
                // any other string, and a null name throws NullPointerException.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (timerBlinker != null && currentTimeView != null) {
                            timerBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (timerBlinker != null) timerBlinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (timerBlinker != null && currentTimeView != null) {
                            timerBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title after a stop unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (timerBlinker != null && currentTimeView != null) {
                            timerBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                }
                // Rows are redrawn after every state change so per-row state icons follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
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
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                // Empty or null text becomes the no-track string. While the service is stopped,
                // any other text clears the title instead, matching the Stopped branch above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged, and any other message replaces it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the previous one. A service with no playlist, or one holding the older version
                // of this playlist, gets the new one below.
                boolean replaceServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the previous playlist's shuffle mode (or
                // the service's, or SEQUENTIAL) carries over to the loaded one, while repeat is
                // reset to OFF.
                Playlist.ShuffleMode savedPlaylistShuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio160480_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistShuffleMode;
                    savedPlaylist = playlist;
                    immediate:
                    {
                        if (audioService != null && savedPlaylist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                // When the service holds a different version of the same playlist,
                                // the loaded copy's current index is matched to what the service
                                // is playing. A different playlist ends the block at once and the
                                // service keeps its own.
                                if (!servicePlaylist.isEqualTo(playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(savedPlaylist))
                                        break immediate;
                                    // The service's index is trusted only if the item at that
                                    // index is the one the service reports as current. Otherwise
                                    // the loaded list is searched, first by item and then by uri.
                                    // Example: service index 4 holds another item while the
                                    // current item sits at 6 in the loaded list, so the current
                                    // index becomes 6.
                                    int servicePlaylistCurrentTrack = servicePlaylist.getCurrentIndex();
                                    int savedPlaylistCurrentTrack;
                                    boolean isBadServicePlaylistTrack = servicePlaylistCurrentTrack == -1;
                                    if (!isBadServicePlaylistTrack) {
                                        AudioItem serviceTrack = servicePlaylist.getItem(servicePlaylistCurrentTrack);
                                        isBadServicePlaylistTrack = !AudioItem.areSame(serviceTrack, audioService.getCurrentItem());
                                    }
                                    if (isBadServicePlaylistTrack) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            savedPlaylistCurrentTrack = savedPlaylist.indexOf(currentItem);
                                            if (savedPlaylistCurrentTrack == -1) {
                                                savedPlaylistCurrentTrack = savedPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            savedPlaylistCurrentTrack = -1;
                                        }
                                    } else {
                                        savedPlaylistCurrentTrack = servicePlaylistCurrentTrack;
                                    }
                                    // An index of -1 or out of range leaves the loaded playlist's
                                    // own current index untouched.
                                    if (savedPlaylist.isValidIndex(savedPlaylistCurrentTrack))
                                        savedPlaylist.setCurrentIndex(savedPlaylistCurrentTrack);
                                }
                                // Copies the service's playback state so rows in the new list show
                                // the right state.
                                savedPlaylist.playerState = audioService.getPlaybackState();
                            }
                            // Reached when the service had no playlist, an equal one, or a
                            // reconciled version of the same one, but not after the break above.
                            audioService.setPlaylist(savedPlaylist);
                            audioService.playerType = 3;
                        }
                    }
                    // The view is refreshed before saving, so any pending auto-play uses the new
                    // list. Only the LOADED branch saves here.
                    refreshPlaylistView();
                    savePlaylist();
                    // Because the flag was computed against the old playlist, a service that held
                    // the previous version receives the new one even when the block above ended
                    // early.
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Only the LOADED branch refreshes the player UI and restarts the blink for a
                    // paused service here.
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (timerBlinker != null) timerBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is built again from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replaceServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedPlaylistShuffleMode = getPlaylistMode();
                Playlist savedPlaylist = Radio160480_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedPlaylistShuffleMode;
                    savedPlaylist = playlist;
                    immediate:
                    {
                        if (audioService != null && savedPlaylist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.prepare();
                                if (!servicePlaylist.isEqualTo(playlist)) {
                                    if (!servicePlaylist.isSamePlaylist(savedPlaylist))
                                        break immediate;
                                    int servicePlaylistCurrentTrack = servicePlaylist.getCurrentIndex();
                                    int savedPlaylistCurrentTrack;
                                    boolean isBadServicePlaylistTrack = servicePlaylistCurrentTrack == -1;
                                    if (!isBadServicePlaylistTrack) {
                                        AudioItem serviceTrack = servicePlaylist.getItem(servicePlaylistCurrentTrack);
                                        isBadServicePlaylistTrack = !AudioItem.areSame(serviceTrack, audioService.getCurrentItem());
                                    }
                                    if (isBadServicePlaylistTrack) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            savedPlaylistCurrentTrack = savedPlaylist.indexOf(currentItem);
                                            if (savedPlaylistCurrentTrack == -1) {
                                                savedPlaylistCurrentTrack = savedPlaylist.indexOfUri(currentItem.uri);
                                            }
                                        } else {
                                            savedPlaylistCurrentTrack = -1;
                                        }
                                    } else {
                                        savedPlaylistCurrentTrack = servicePlaylistCurrentTrack;
                                    }
                                    if (savedPlaylist.isValidIndex(savedPlaylistCurrentTrack))
                                        savedPlaylist.setCurrentIndex(savedPlaylistCurrentTrack);
                                }
                                savedPlaylist.playerState = audioService.getPlaybackState();
                            }
                            audioService.setPlaylist(savedPlaylist);
                            audioService.playerType = 3;
                        }
                    }
                    refreshPlaylistView();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager supplied no playlist, so the refresh progress never
                // stays expanded.
                hideRefreshAction();
            } else if ("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
                // ERROR_EXPANDING changes the UI, by hiding the refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    // True if the cache file exists for the given file name
    private static boolean isCachedFile(Radio160480 activity, String fileName) {
        // False whenever the cache service is not bound or the name is null or empty. Otherwise
        // the service maps the name to a path, which is checked on disk.
        return activity.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute, since doInBackground dereferences it at once. The task reads
         * the activity's playlist and services from its worker thread.
         */
        Radio160480 activity;

        /**
         * One pass over the playlist matches cache records with files on disk and with the
         * service's playback state. It stops early when cancelled, and returns true when any row's
         * state changed so onPostExecute redraws the list.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean ui = false;
            // Needs both a playlist and a bound cache service. Without the cache service nothing
            // is checked and false is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean isDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside this playlist the compared item is AudioItem.empty() rather than the
                    // service's current item.
                    AudioItem trackItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    for (int index = 0; index < playlistCount; index++) {
                        if (isCancelled()) break;
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem == null) continue;
                        String uri = playlistItem.uri;
                        boolean isNowPlaying = playlistItem.isSameAs(trackItem);

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            // An available item loses availability if caching is off or its file
                            // is gone. A DOWNLOADED item that is not yet available gains it if
                            // caching is on and the file exists, and is otherwise reset to NONE.
                            if (item.available) {
                                if (!isCacheEnabled || !isCachedFile(activity, item.filePath)) {
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                    ui = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isCacheEnabled && isCachedFile(activity, item.filePath)) {
                                    activity.audioCacheService.setItemAvailable(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                ui = true;
                            }
                            CacheItem.CacheState cacheState = item.state;
                            // With auto-download on, a QUEUED item starts downloading if it is
                            // downloadable and not a live stream.
                            if (isDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                // don't stop this item if it is now playing and is in the active playlist
                                if (!isPlaylist || !isNowPlaying) {
                                    // A PLAYING or STREAMING record is set to STOPPED unless it is
                                    // the current track of the service's playlist, which removes
                                    // stale markers left by earlier playback.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    ui = true;
                                }
                            }
                        }
                        // The current track of the active playlist is marked STREAMING or PLAYING
                        // from the service, or PAUSED, and any other state leaves it as is.
                        if (isPlaylist) {
                            if (isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    ui = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    ui = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only file availability is checked; no playback
                    // states are written.
                    int playlistCount = activity.playlist.size();
                    for (int index = 0; index < playlistCount; index++) {
                        if (isCancelled()) break;
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem == null) continue;
                        String uri = playlistItem.uri;

                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if (item.available) {
                                if (!isCacheEnabled || !isCachedFile(activity, item.filePath)) {
                                    activity.audioCacheService.setItemAvailable(uri, false);
                                    ui = true;
                                }
                            } else {
                                if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && isCachedFile(activity, item.filePath)) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    ui = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return ui;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds.
            boolean needUiUpdate = (Boolean) result;
            if (!isCancelled() && needUiUpdate) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons without a matching id fall through the switch and do nothing.
        if (v == null) return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands this playlist to the service, then starts PLAY at the playlist's
                    // current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // Previous and next go through the service when it is playing this playlist.
                // Otherwise only the local current index moves and the rows are redrawn without
                // starting playback.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.next:
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or a
                // null mode counts as OFF, so the first tap sets ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so it goes straight to the superclass.
        if (itemId == -1) return super.onContextItemSelected(item);
        // Each context item's group id selects the action and its item id is the playlist
        // position.
        int groupId = item.getGroupId();
        switch (groupId) {
            case MNU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Only records the item and shows the progress dialog. onPrepareDialog
                        // starts the actual lookup for pendingItem.
                        pendingItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            case MNU_SET_RINGTONE:
                if (allowRingtone) {
                    // Write-settings access is checked first. setSoundForTrack then checks the
                    // storage permission, so a ringtone may need two separate grants.
                    if (canWriteSettings())
                        setSoundForTrack(RINGTONE_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsAndSet(RINGTONE_PERMISSION_REQUEST, itemId);
                }
                break;
            case MNU_SET_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings())
                        setSoundForTrack(SYSTEM_SOUND_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsAndSet(SYSTEM_SOUND_PERMISSION_REQUEST, itemId);
                }
                break;
            case MNU_SET_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings())
                        setSoundForTrack(ALARM_SOUND_PERMISSION_REQUEST, itemId);
                    else
                        requestWriteSettingsAndSet(ALARM_SOUND_PERMISSION_REQUEST, itemId);
                }
                break;
            case MNU_SHARE_TRACK:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            // An empty text from buildNowPlayingText falls back to a listening_to
                            // message about the app name.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null)
                        startActivity(share);
                }
                break;
            case MNU_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next, so it does
                        // not match, and so replace, an earlier one built from a similar intent.
                        int requestCode = RequestCodes.next();
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        if (playlist != null)
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", playlist.id);
                        // The play intent carries the track index, player type 3, playlist id,
                        // manager prefix and title, plus a nested PendingIntent that reloads the
                        // saved playlist file.
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160480_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                        Intent loadIntent = Radio160480_PlaylistManager.createLoadIntent(this, "Radio160480_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes as a DOWNLOAD intent with AUTOPLAY true and the play
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MNU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Unbound: a DOWNLOAD intent with AUTOPLAY false is started. Bound: the
                        // download is requested directly.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            case MNU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                playTrack(itemId);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case MNU_PAUSE:
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MNU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Group 18 stops the service when the row is the current track, and resets the
                // row's cached progress to 0 when the cache service is bound. Rows are redrawn
                // only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        // When the row is not the current track, only its progress is reset, and
                        // only if the cache service is bound.
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MNU_DELETE_CACHE:
                // Deletes the cached copy through the bound cache service, or through a DELETE
                // intent while it is unbound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass. Every handled group returns true below,
                // even when its checks did nothing.
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                // On return from the write-settings screen the right is checked again. If it was
                // granted and values are pending, the flow resumes in setSoundForTrack, which may
                // still ask for storage permission. Otherwise the pending values are cleared.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setSoundForTrack(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        // Every result, including code 50, is passed on to the superclass as well.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160480_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the UI in order: inflates the radio controls into the stub, wires the buttons, sets
     * up the list, restores saved state, reads auto-play extras on a fresh start, then loads,
     * builds or waits for the playlist before the ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160480_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep its own id instead of taking a new one from
            // the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        // The list is looked up without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppDefaults.getDefaultIndex(this);
        }

        boolean showTrackInfoProgress = false;
        // A saved dialog or a saved pending item sets showTrackInfoProgress, which makes the
        // playlist load with a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showTrackInfoProgress = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A lookup that was running when the activity was recreated is restored as
            // pendingItem, so onPrepareDialog starts it again when the progress dialog comes back.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                showTrackInfoProgress = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Extras are read only on a fresh start, not on recreation, so a rotation does not replay
        // an auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start that did not come from a notification plays track 0 once, if the service
        // is idle or paused on another playlist.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading or expanding, an expandable playlist is loaded
        // asynchronously and a fixed one is built here from the four resource arrays. When it is
        // busy, the activity waits for its broadcasts.
        if (!Radio160480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160480_track_types, R.array.Radio160480_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: with no dialog showing and nothing pending, the saved file may be up to
                // 86,400,000 ms (one day) old; otherwise 0 is passed.
                loadPlaylist(!showingTrackInfo && !showTrackInfoProgress ? MILLISECS_PER_DAY : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160480/radio_playlist_3";
                builder = builder.addTracks(this,
                        R.array.Radio160480_track_files,
                        R.array.Radio160480_track_titles,
                        R.array.Radio160480_track_descriptions,
                        R.array.Radio160480_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes the expandable flag here, since recreation already
            // restored it from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio160480_track_types, R.array.Radio160480_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress shows the refresh progress, which is deferred until
            // the menu is built.
            if (Radio160480_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Show an ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // Records the rotation of the default display at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
                // time the dialog is shown. OK and cancel both clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Cancelling the progress dialog cancels a running lookup and removes the dialog,
                // so the next showDialog builds it again. With no running task, cancel leaves
                // pendingItem as is.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareMenuItem;
        // The share item is shown as a toolbar action only when shareInActionBar is set, and is
        // removed from the menu otherwise.
        if (shareInActionBar) {
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable playlist. A deferred expand request from
        // showRefreshAction is replayed here.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshVisible)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean identified = false;
        // refresh saves the list position before expandPlaylist replaces the list.
        // goto_current_track always shows a toast only.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the playlist player state
                saveListPosition();

                // expand the playlist
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                identified = true;
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this,R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                identified = true;
                break;
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing text, skipping the no-track string,
                // and appends the uri for a remote item. Without a current service track it uses
                // the local current item, and finally a message about the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);
                    AudioItem trackinfo = audioService.getCurrentItem();
                    if (trackinfo != null && trackinfo.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += trackinfo.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeColor));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(share);
                identified = true;
                break;
            }
            // The shuffle items leave identified false, so their return value comes from
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    identified = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    identified = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    identified = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                identified = true;
                break;
        }

        // true for a handled item, otherwise whatever the superclass returns.
        return identified || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are saved each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final AudioItem item;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fills the dialog from the trackInfo fields. Artist, album, year, stream info and
                // description each show their heading, divider and text only when the text is
                // non-empty.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                        // A missing or empty title shows the track_has_no_title string.
                        if (text != null)
                            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        final View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artist_line = trackInfoView.findViewById(R.id.artist_line);
                        text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artist_heading != null) artist_heading.setVisibility(View.VISIBLE);
                            if (artist_line != null) artist_line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artist_heading != null) artist_heading.setVisibility(View.GONE);
                            if (artist_line != null) artist_line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        final View album_heading = trackInfoView.findViewById(R.id.album_heading);
                        final View album_line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (album_heading != null) album_heading.setVisibility(View.VISIBLE);
                            if (album_line != null) album_line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (album_heading != null) album_heading.setVisibility(View.GONE);
                            if (album_line != null) album_line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        final View year_heading = trackInfoView.findViewById(R.id.year_heading);
                        final View year_line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (year_heading != null) year_heading.setVisibility(View.VISIBLE);
                            if (year_line != null) year_line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (year_heading != null) year_heading.setVisibility(View.GONE);
                            if (year_line != null) year_line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        final View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcast_heading != null)
                                shoutcast_heading.setVisibility(View.VISIBLE);
                            if (shoutcast_line != null)
                                shoutcast_line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcast_heading != null)
                                shoutcast_heading.setVisibility(View.GONE);
                            if (shoutcast_line != null)
                                shoutcast_line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                        final View description_heading = trackInfoView.findViewById(R.id.description_heading);
                        final View description_line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (description_heading != null)
                                description_heading.setVisibility(View.VISIBLE);
                            if (description_line != null)
                                description_line.setVisibility(View.VISIBLE);
                            if (text != null) {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The scroll is restored in a posted runnable because scrollTo
                                // before layout would be limited by the not-yet-measured content.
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
                            if (description_heading != null)
                                description_heading.setVisibility(View.GONE);
                            if (description_line != null)
                                description_line.setVisibility(View.GONE);
                            if (text != null) text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                // Starts the lookup for pendingItem every time the progress dialog is prepared.
                // Live streams use StreamInfoTask when hasNewBadHtml allows and otherwise show
                // empty info at once; assets are read through AssetInfoTask; any other item uses
                // RemoteInfoTask.
                item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            this.pendingItem = item;

                            // The callback and task are stored in infoTask so cancelling the
                            // dialog or destroying the activity can cancel them.
                            StreamInfoTask.DownloadListener2 callback = new Radio160480$15(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            // No network lookup: the dialog opens at once with only the item's own
                            // title and description.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoListener callback = new Radio160480$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                final String filename;
                                // Example: folder "Radio160480/radio_playlist_3" and uri "a.mp3"
                                // open "Radio160480/radio_playlist_3/a.mp3". A null or empty
                                // folder opens the uri alone.
                                if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
                                    filename = item.uri;
                                } else {
                                    filename = playlist.folder + "/" + item.uri;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filename);
                                assetTask.execute(fd);
                            } catch (IOException e) {
                                // A failed open clears the task state and shows the dialog with
                                // empty info, posted through the handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, the info dialog opens with the track_info_failed title
                    // and every other section empty.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoTitle = getString(R.string.track_info_failed);
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = "";
                                pendingItem = null;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                // Each case checks that a result came back and that it was granted. An interrupted
                // request gives an empty array, and then nothing is set.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SYSTEM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_PERMISSION_REQUEST: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending values are cleared after every result, granted or not, so one grant sets
        // only one track.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is refreshed. An EXPANDED status expands again and SAVED
        // reloads with a one-day maximum age; any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio160480_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(MILLISECS_PER_DAY);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // -1 means no swatch color; then the controls keep their background and only the accent is
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info lookup and drops the references, so a late result finds no
        // infoTask or pendingItem.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Cleared here rather than in onStop, so onStart can still use the old reference before
        // the new connection arrives.
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a lookup still running is saved, under the key onCreate reads back.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Key names must match the reads in onCreate exactly, including "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. Otherwise no value is
        // saved and onCreate falls back to 0.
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
        // refreshVisible is saved so a deferred expand request survives recreation and is replayed
        // once the menu is built.
        outState.putBoolean("StartProgressWhenActionReady", refreshVisible);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a changed preference takes effect the next time the activity
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only if neither bound nor already binding. The START intent carries player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // onServiceConnected later matches the playlists and runs any pending auto-play.
            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Binds the cache service once per start/stop cycle, guarded the same way.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track and error broadcasts from the audio
        // service through LocalBroadcastManager, so only this app's broadcasts arrive.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160480.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the new connection arrives, using any service reference kept from earlier.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, so two
        // writes to the same file do not overlap.
        if (playlistExpandable && !Radio160480_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancels the cache sync so it does not work on the playlist after the services are
        // unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was only requested too, releasing a connection still pending.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
        // The blink and the progress loop start again when the service connects after onStart.
        if (timerBlinker != null)
            timerBlinker.stop();
        // Forces the time text visible after the blink stops and ends the progress loop. Both
        // start again when the service connects after the next onStart.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Clearing the cached views makes the next updatePlaybackUi look them up again and set the
        // title.
        trackTitleView = null;
        seekBar = null;
        // Hides the refresh progress and clears any deferred request.
        hideRefreshAction();
    }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age passed to loadPlaylist.
     */
    final private static int MILLISECS_PER_DAY = 86400000;
    /**
     * Ids for showDialog and removeDialog. removeDialog on the progress dialog drops the instance,
     * so onCreateDialog runs again the next time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

}
