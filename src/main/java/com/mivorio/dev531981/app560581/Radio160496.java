/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService for downloads and cached-file state. The playlist is either built
 * straight from resource arrays in onCreate or, when Playlist.isExpandable says so, loaded or
 * expanded by the Radio160496_PlaylistManager service. That service's results come back as local
 * broadcasts to PlaylistManagerReceiver and are pushed to the audio service through
 * syncPlaylistToService. onStart binds both services and registers three local receivers, and
 * onStop undoes all of it, so the service references and receivers are live only between those
 * calls. Setting a track as ringtone, notification or alarm sound runs a chain of write-settings
 * and storage permission steps that carry the request through pendingRingtoneType and
 * pendingItemIndex, while track info is fetched in the background and shown through two managed
 * dialogs whose content survives recreation via the saved instance state.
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
 * The activity is itself the click listener for the player buttons and both adapter callbacks;
 * refreshList passes this three times when it creates the AudioListAdapter, so row clicks arrive
 * in onItemClick and row long-presses in onCreateItemContextMenu.
 */
public class Radio160496 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only from onToolbarSwatchReady when a real swatch (not -1) arrives, and used there as
     * the background of the player controls.
     */
    private int toolbarColor;

    /**
     * True while the track info dialog is on screen; the dialog's OK button and its cancel both
     * reset it. It is saved in the instance state so the dialog can be refilled after recreation,
     * and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Decided in onCreate by Playlist.isExpandable over the track type and file arrays. When true
     * the playlist comes from the playlist manager service, onStop saves it back, and onRestart
     * may reload or re-expand it; when false it is built inline from resources.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification; whichever of
     * onServiceConnected and refreshList runs first with both a playlist and a service consumes it
     * by starting track 0 if allowed, then clears it.
     */
    private boolean autoPlayPending;
    /**
     * Next visibility the blink timer applies to the time view; each tick applies it and then
     * flips it, so the view alternates every tick.
     */
    private boolean blinkVisible = false;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; playTrack binds again
     * only when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Holds what bindService returned in onStart, so onStop unbinds the cache connection only when
     * binding was actually started.
     */
    private boolean cacheBound;
    /**
     * Remembers that refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem is found. It is saved so the request
     * survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set for expandable playlists and
     * saved across recreation, since the menu may be rebuilt before the playlist manager answers.
     */
    private boolean needRefreshAction;
    private boolean retaining;
    /**
     * Each of these flags gates both the matching context-menu entry in onCreateItemContextMenu
     * and its handling in onContextItemSelected, so an entry hidden here is also ignored if its
     * group id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and pinned to the toolbar or
     * removed.
     */
    private boolean shareAvailable = false;
    /**
     * Replaced in applyThemeColor with either the swatch color or the theme's primary color, then
     * used to tint the play, pause and stop icons and the title and time text.
     */
    private int accentColor = -536870913;
    private int contrastColor = -536870913;


    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist this screen shows. onServiceConnected swaps it for the service's own object
     * when both describe the same playlist, and PlaylistManagerReceiver replaces it with whatever
     * the manager loaded or expanded.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheStatus cacheStatus;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy. Most callers check it
     * for null first, and play, pause and stop requests made while it is null are dropped.
     */
    private AudioService audioService;
    /**
     * Filled when the cache service connects. Where it is still null, onContextItemSelected sends
     * the same cache request as an intent to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered on the local broadcast manager in onStart and
     * unregistered and nulled in onStop; the null checks in onStart keep a receiver from being
     * registered twice.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so no background pass outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and dropped in onStop;
     * positionUpdater and the position broadcast take a separate path when it is null and then
     * update only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Also acts as a flag: playTrack and onStop null it, and updatePlaybackUi fetches the
     * now-playing text from the service only while it is null, so a new track gets its title on
     * the next UI refresh.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The refresh menu item, captured in onCreateOptionsMenu only when needRefreshAction holds;
     * null otherwise, in which case startRefreshProgress defers through startProgressWhenReady.
     */
    private MenuItem refreshItem;

    /**
     * Stays -1 until onCreate fills it from AppDefaults.getDefaultIndex; it is passed to
     * AppDefaults.getAppName when a share text falls back to the app name.
     */
    int defaultTitleResId = -1;

    private static boolean firstRun = true;

    /**
     * Each tick applies blinkVisible to the time view and flips it. Starting from false the first
     * tick hides the view and the next shows it. The timer is started while paused and stopped on
     * playing, preparing, stopped and onStop, and each stop is followed by forcing the view
     * visible so it cannot stay hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on its thread and used to post background task results back to it,
     * since those results open and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position once a second while it plays. A position of -1 is shown as
     * "0:00". It reposts itself only while isPlaying is true, so the loop ends by itself when
     * playback pauses or stops; onStop also removes it from the time view.
     */
    private Runnable positionUpdater = new Runnable() {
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

                    // The repost goes to the seek bar in this branch and to the time view in the
                    // other, so the next run is queued on whichever view is present.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    private int lastRotation = -1;

    /**
     * The track info fields are written by the info callbacks, read by onPrepareDialog to fill the
     * dialog, and saved and restored so a recreated activity can show the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track index from the launch intent's EXTRA_AUTOPLAY_TRACK, read only on a fresh create; -1
     * means none. It takes priority over autoPlayPending and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * The item whose info is being fetched; non-null means a fetch is in progress. It is saved as
     * a parcelable, and onCreate then treats the dialog as showing, which makes the playlist load
     * with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Uri of the last live stream whose info came back null or empty; while a stream's uri equals
     * it, onPrepareDialog skips the network fetch and shows the dialog with empty stream info. It
     * is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once when the show-info dialog is first created and refilled by onPrepareDialog
     * each time it is shown; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
     * recreation and compared against the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;

    /**
     * Builds the share text for an item. Whichever of album, artist and year are present go in
     * brackets after the title. For example, title "Song", album "A", year "2001" gives "Song (A,
     * 2001)". URL items get the uri appended after a space. Without a title, the uri alone is
     * used. A non-empty result goes through the listening_to format; an empty one is returned.
     */
    private String nowPlayingText(AudioItem item) {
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

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request first because the permission result only returns a request code; the code
     * used here is the type itself (1, 2 or 3, the MY_PERMISSIONS_REQUEST values), and
     * onRequestPermissionsResult maps it back to a RingtoneManager type and reads
     * pendingItemIndex.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog declines by clearing the pending request; only its positive
            // button asks the system again, using the pending type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission again.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog sets only yes and no buttons, so the
                                // neutral and default cases just clear the request like a refusal.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio160496.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {

            // Permission has already been granted

            switch (type) {
                case MY_PERMISSIONS_REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; the answer arrives as a loaded or not-loaded broadcast in
     * PlaylistManagerReceiver, and not-loaded leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent =
                new Intent(ACTION_LOAD_PLAYLIST,
                        null,
                        this,
                        Radio160496_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_PLAYLIST_FILE, PLAYLIST_FILE_NAME);
        playlistIntent.putExtra(EXTRA_MAX_AGE_FOR_LOAD, maxAge);
        startService(playlistIntent);
    }

    /**
     * Called from the stream info listener. It clears the in-progress markers at once, then posts
     * the dialog work to the handler, where it removes the progress dialog, fills the track info
     * fields and shows the info dialog.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // The empty check compares references, so only the instance returned by
                    // StreamInfo.empty() counts as empty.
                    if (info != null
                            && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        // The song title goes under the station title after a blank line; station
                        // "Jazz" and song "Tune" give "Jazz", two line separators, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int resId;
                        // A non-zero streamStatus reads as online. The block then lists current
                        // and unique listeners, peak, maximum and bitrate, one per line, with no
                        // separator after the bitrate.
                        if (info.streamStatus != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        shoutcast += getString(resId) + newline;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newline;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Live streams have no tags, so artist, album and year are blanked and their
                    // dialog sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New content starts at the top; only a restored dialog reuses a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates both the activity's playlist and the service's playlist, which can be separate
     * objects, then stores the mode name under PLAYLIST_MODE_KEY with a synchronous commit. A null
     * or empty message, as the options menu passes, skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Unlike shuffle, the service side goes through setRepeatMode rather than its playlist's
     * field; the mode name is stored under REPEAT_MODE_KEY.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }


        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }


    /**
     * Yes and no share one listener, which tells them apart by the which argument; back or tapping
     * outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When playvisible is true the pause button shows and play hides. Both conditions must hold: a
     * playing service on another playlist still leaves the play button showing here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playvisible = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            playvisible = true;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playvisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playvisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null uri gives false, so a stream without a uri is treated as already known bad and shown
     * with empty info.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Since Android M writing system settings needs the user to allow it on a settings screen. The
     * positive button opens that screen for this package, and onActivityResult picks the pending
     * request up again when it returns with PERMISSION_WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettings(int type, int index) {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;
        listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of the shown
     * one instead of queuing another.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no color was supplied, so the toolbar theme's primary color is used; if
     * that attribute is missing, accentColor keeps its previous value. contrastColor is then
     * derived from the theme's secondary color against the accent.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeId));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        contrastColor = accentColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeId), accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs a chain of checks, each failure ending in a long toast: external storage mounted,
     * playlist present, valid index, not a live stream, and a phone device for ringtones. On
     * success SetRingtoneService is started with the item, playlist folder and type, and reports
     * back through ACTION_RINGTONE_SET or ACTION_RINGTONE_ERROR.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // soundTypeName throws for anything but the three RingtoneManager types,
                        // so callers must pass only those.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_RINGTONE_AUDIO_ITEM, audioItem);
                            intent.putExtra(EXTRA_RINGTONE_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }


    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Marks the track current in the activity playlist, takes the item from the adapter, then
     * hands the playlist to the service and sends the play action with the track index through
     * startService. Nothing is sent while the service is not connected.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        AudioItem audioItem = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(track);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, track);
                startService(intent);

                trackTitleView = null;
                // When not yet bound, the play intent is also used to bind, and onServiceConnected
                // then refreshes the UI; only an already bound service gets updatePlaybackUi here.
                if (!serviceBound) {
                    audioServiceRequested = true;
                    bindService(intent,
                            audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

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
     * Gives the display name used in the storage and live stream toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int ringtoneType) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Yields "radio_event".
     */
    private static String analyticsCategory() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        analyticsCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group to name the action and its item id to carry the track index, which
     * onContextItemSelected reads back. An item that cannot be fetched gets a generic header and
     * no track-info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACKINFO_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone device, matching the check in setAsSound.
            if (ringtoneAllowed && isPhoneDevice()) {
                menu.add(RINGTONE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_CONTEXT_GROUP, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160496_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The write-settings screen's result code is not used; canWriteSettings is checked again, and
     * if it now holds and a request is pending, the storage permission step follows. Otherwise the
     * request is dropped. Other request codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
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
     * Routes the player buttons by view id. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop just send the service's action.
     * Previous and next go to the service when it is on this playlist, otherwise they only move
     * the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent =
                            new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    int track;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    } else {
                        track = 0;
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, track);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);

                    startService(intent);

                    analyticsCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent =
                            new Intent(audioService.getNextAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including a SHUFFLE mode, counts as on, so the
                // toggle switches it to SEQUENTIAL.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
                // or repeat mode counts as OFF, so the first tap turns on single-track repeat.
                Playlist.RepeatMode playerRepeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null && playlist.repeatMode != null) {
                    playerRepeatMode = playlist.repeatMode;
                }
                switch (playerRepeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index from onCreateItemContextMenu; -1 marks an item not built
     * there and goes to the superclass, as does an unknown group. Every known group returns true,
     * even when its flag or checks let it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case RINGTONE_CONTEXT_GROUP:
                    // The sound groups first ensure the app can write system settings and only
                    // then ask for storage access, so setSoundWithPermission always runs after
                    // write access is settled.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSIONS_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_RINGTONE, index);
                        }
                    }
                    break;
                case NOTIFICATION_CONTEXT_GROUP:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSIONS_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_NOTIFICATION, index);
                        }
                    }
                    break;
                case ALARM_CONTEXT_GROUP:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(MY_PERMISSIONS_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettings(MY_PERMISSIONS_REQUEST_ALARM, index);
                        }
                    }
                    break;
                case SHARE_CONTEXT_GROUP:
                    if (shareAllowed) {

                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {

                                // An item that yields no text is shared with the app name in the
                                // listening_to format.
                                String nowPlaying = nowPlayingText(track);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppDefaults.getAppName(this, defaultTitleResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CANCEL_DOWNLOADING_CONTEXT_GROUP:
                    // Cancelling needs the bound cache service; without it the selection is
                    // ignored.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Builds a PendingIntent that plays this track in AudioService and gives it to the
                // cache service to fire after the download. The intent carries the track index,
                // playlist id, manager prefs prefix, optional title and a nested PendingIntent
                // that reloads the playlist file. Each PendingIntent gets its own code from
                // RequestCodes.next, so the system does not match them to an earlier one.
                case DOWNLOAD_AND_PLAY_TRACK_CONTEXT_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            int requestCode;
                            requestCode = RequestCodes.next();
                            // This local copy shadows the field for the rest of the block.
                            Playlist playlist = this.playlist;
                            String trackTitle = audioItem.title;
                            intent = new Intent(ACTION_AUDIO_PLAY,
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, index);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                            if (playlist != null) {
                                intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            }
                            String prefix = Radio160496_PlaylistManager.getPrefsName();
                            intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, prefix);
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra(EXTRA_TITLE, trackTitle);
                            }
                            Intent loadIntent = Radio160496_PlaylistManager.loadIntent(this,
                                    PLAYLIST_FILE_NAME);
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent loadPlaylistOperation = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, loadPlaylistOperation);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent(ACTION_CACHE_DOWNLOAD,
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);

                                    startService(cacheIntent);
                                }

                                analyticsCategory();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same download without auto-play: the intent path sets EXTRA_AUTOPLAY to false
                // and the bound path calls downloadFile.
                case DOWNLOAD_AND_STREAM_TRACK_CONTEXT_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent cacheIntent = null;
                            if (audioCacheService == null) {
                                cacheIntent =
                                        new Intent(ACTION_CACHE_DOWNLOAD,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case PLAY_TRACK_CONTEXT_GROUP:
                case PLAY_STREAM_CONTEXT_GROUP:
                    playTrack(index);

                    analyticsCategory();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this same playlist and the chosen
                // row is its current track; other rows are ignored.
                case PAUSE_TRACK_CONTEXT_GROUP:
                    if (audioService != null && playlist != null) {
                        Intent intent = null;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent =
                                    new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                    break;
                case STOP_TRACK_CONTEXT_GROUP:
                    if (audioService != null && playlist != null) {
                        Intent intent = null;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent =
                                    new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                    break;
                // On the current track of this playlist the service stops and the track's saved
                // progress is reset to 0; on any other row only the progress is reset, which needs
                // the cache service. isPlayingPlaylist then marks that something changed and the
                // list is redrawn.
                case FULL_STOP_TRACK_CONTEXT_GROUP:
                    if (audioService != null && playlist != null) {
                        boolean isPlayingPlaylist = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            isPlayingPlaylist = true;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                isPlayingPlaylist = true;
                            }
                        }
                        if (isPlayingPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_FROM_CACHE_CONTEXT_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            Intent cacheIntent = null;
                            if (audioCacheService == null) {
                                cacheIntent =
                                        new Intent(ACTION_CACHE_DELETE,
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
                case TRACKINFO_CONTEXT_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the views first, restores saved state, reads the launch intent, then obtains the
     * playlist and finally applies theme colors. The service is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio160496_activity_title);
        ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            playerControlsStub.setInflatedId(View.NO_ID);
            View playerControlsView = playerControlsStub.inflate();
            if (playerControlsView == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleResId == -1) {
            defaultTitleResId = AppDefaults.getDefaultIndex(this);
        }

        // This local shadows the field: both take the saved flag, but the local also becomes true
        // while a track info fetch was in progress, and it only chooses the playlist's max age
        // below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO_ITEM);
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            // Puts the saved title back into the view, since the layout starts without it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        // Process intent
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // The auto-play track is read only on a fresh create, so recreation after rotation
                // does not start it again.
                autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            }
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, for example after recreation mid-load, no second
        // request is sent and its broadcast is awaited instead.
        if (!Radio160496_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio160496_track_types,
                    R.array.Radio160496_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With the track info dialog involved the saved file must be fresh (max age 0);
                // otherwise one day, 86400000 ms, is accepted.
                loadPlaylist(showingTrackInfo ? 0L : 86400000L);
            } else {
                // The inline playlist uses PLAYLIST_ID as folder, the class name as id, the saved
                // shuffle mode and repeat OFF; refreshList then shows it right away.
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_ID;
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this,
                        R.array.Radio160496_track_files,
                        R.array.Radio160496_track_titles,
                        R.array.Radio160496_track_descriptions,
                        R.array.Radio160496_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = currentShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = this.getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio160496_track_types,
                        R.array.Radio160496_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the refresh indicator only while the manager is expanding;
            // startRefreshProgress defers it if the menu is not built yet.
            if (Radio160496_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 applies the theme colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: this runs once per id and onPrepareDialog runs before each showing.
     * Cancelling the progress dialog cancels the fetch and removes the dialog, so the next request
     * builds a fresh one. The info dialog's OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });

                break;
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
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
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    /**
     * The share item is kept and pinned only when sharing is available. The refresh item is kept
     * only when needRefreshAction holds, and any progress requested earlier is started on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareAvailable) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference so later callbacks see no
     * service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so the superclass also receives them; repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // Sharing prefers the service's now-playing text whenever it has a current track,
                // even on another playlist, ignoring the no_track placeholder and appending the
                // uri for remote items; otherwise the selected playlist item is used, and finally
                // the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    nowPlaying = nowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this,
                            defaultTitleResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so refreshList can scroll back to it
                // when the new playlist arrives.
                saveListPosition();
                expandPlaylist();

                analyticsCategory();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track each time the activity leaves
        // the foreground.
        saveListPosition();
        retaining = false;
    }

    /**
     * For the progress dialog this starts the right fetch for the pending item: stream info for
     * live streams, unless their uri is the last bad one; tag reading from assets or remote files
     * otherwise. Results come back on other callbacks and are posted through the handler. For the
     * info dialog it fills each section from the track info fields.
     */
    @Override
    protected void onPrepareDialog(int dialogId, final Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {

                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    // A null or empty answer marks the stream's uri as bad, so the
                                    // next request for it skips the network.
                                    if (streamInfo == null
                                            || streamInfo == StreamInfo.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, streamInfo);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;

                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    } else {
                        // Get info about local file
                        trackInfoItem = audioItem;
                        TrackInfoListener listener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // A null info gives all-null tags, so the dialog falls back to the
                                // item's title with empty artist, album and year.
                                final String tagTitle = info != null ? info.title : null, tagArtist = info != null ? info.artist : null,
                                        tagAlbum = info != null ? info.album : null, tagYear = info != null ? info.year : null;
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // A title that is blank after trimming also falls back
                                            // to the item's title.
                                            if (tagTitle != null && !"".equals(tagTitle.trim())) {
                                                trackInfoTitle = tagTitle;
                                            } else {
                                                trackInfoTitle = audioItem.title;
                                            }
                                            trackInfoArtist = tagArtist != null ? tagArtist.trim() : "";
                                            trackInfoAlbum = tagAlbum != null ? tagAlbum.trim() : "";
                                            trackInfoYear = tagYear != null ? tagYear.trim() : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String path = audioItem.uri;
                                // Asset tracks live under the playlist folder; folder
                                // "Radio160496/radio_playlist_16" and uri "a.mp3" open
                                // "Radio160496/radio_playlist_16/a.mp3". An empty folder leaves
                                // the uri as the path.
                                String folder = playlist != null ? playlist.folder : PLAYLIST_ID;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Toast.makeText(Radio160496.this,
                                                    R.string.error_could_not_get_file_info,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed and an error toast shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                Toast.makeText(Radio160496.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    }
                }
                break;
            case DIALOG_SHOW_TRACK_INFO:
                // Filling happens only while the dialog is meant to be showing and its view
                // exists; each section's heading, divider and text are shown together when its
                // value is non-empty and hidden together otherwise.
                if (showingTrackInfo
                        && trackInfoView != null) {
                    TextView textView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null
                                && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(
                                R.string.track_has_no_title));
                    }

                    // Artist
                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    view = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    view = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    view = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (view != null) {
                            view.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable so it runs after
                            // the scroll view has laid out its content; it is applied only when
                            // there is a description.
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
                        if (view != null) {
                            view.setVisibility(View.GONE);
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
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission; a cancelled request
     * arrives with empty results and sets nothing. The pending request is cleared after every
     * outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MY_PERMISSIONS_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are revisited: an EXPANDED status re-expands and returns, SAVED
     * reloads the file with a one-day max age, and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio160496_PlaylistManager.getStatus(this);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending info item is saved only while a fetch is in progress. The scroll offset is read
     * from the live dialog only while it shows, otherwise the key is absent and onCreate restores
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO_ITEM, trackInfoItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo
                && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is already in flight;
     * audioServiceRequested keeps a second bind from being issued before the first connects. The
     * cache bind, receivers and UI refresh follow. On the first start audioService is still null,
     * so updatePlaybackUi waits for onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !audioServiceRequested) {
            audioServiceRequested = true;
            Intent intent =
                    new Intent(ACTION_AUDIO_START,
                            null,
                            this,
                            AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers listen on the local broadcast manager, so only broadcasts sent inside this
        // app reach them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RADIO_PLAYLIST_LOADED);
            filter.addAction(ACTION_RADIO_NOT_LOADED_PLAYLIST);
            filter.addAction(ACTION_RADIO_PLAYLIST_SAVED);
            filter.addAction(ACTION_RADIO_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_MANAGER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Changes the controls only while the service is on this playlist. Without a current track
     * only the time is reset; otherwise the title is refetched if trackTitleView was dropped, the
     * time is set from the position, and the one-second poll starts if playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (!audioService.hasCurrentTrack()) {
                    setTimeText("0:00");
                } else {
                    if (trackTitleView == null) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int playerPosition = audioService.getPosition();
                    String time;
                    if (playerPosition != -1) {
                        time = TimeFormatter.format(playerPosition);
                    } else {
                        time = "0:00";
                    }
                    setTimeText(time);

                    if (audioService.isPlaying() && timeCurrentView != null) {
                        timeCurrentView.postDelayed(positionUpdater, 1000L);
                    }
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Undoes onStart in reverse concerns: saves an expandable playlist unless a save is running,
     * cancels the cache sync, unbinds services, unregisters receivers, stops the blink and poll,
     * and collapses refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        if (playlistExpandable) {
            if (!Radio160496_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but has not connected yet is unbound too, since bindService
        // was already called for it.
        if (serviceBound || audioServiceRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            audioServiceRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // The time view is made visible again so a stop in the middle of a blink cannot leave it
        // hidden.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
                timeCurrentView.removeCallbacks(positionUpdater);
            }
        }

        // Dropping the cached views makes the next refresh look them up again and refetch the
        // title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A swatch of -1 leaves the controls background alone; the contrast color is always passed on
     * and becomes the accent, with -1 falling back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Does not call through to the superclass.
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk and,
     * when the service is connected, with the current playback state, off the UI thread. The
     * activity field must be set before execute. It returns a Boolean telling onPostExecute
     * whether the list needs redrawing, and checks isCancelled before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio160496 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] args) {
            boolean cachedItemsWereUpdated = false;
            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                // Both cache settings are read once for the whole pass.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioCacheService audioCacheService = activity.audioCacheService;
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track for the comparisons below.
                    if (isPlayingThisPlaylist) {
                        currentTrack = activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            // If item is in cache, then make sure state reflects the files
                            // actual state.
                            if (audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(id);
                                // If we have a saved cache item, check to see if stream still matches status
                                // of the cached file.
                                if (cacheItem.available) {

                                    boolean itemCached = cacheEnabled
                                            && activity.isItemCached(cacheItem.filePath);

                                    if (!itemCached) {
                                        audioCacheService.setItemAvailable(id, false);
                                        cachedItemsWereUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean itemCached = cacheEnabled
                                            && activity.isItemCached(cacheItem.filePath);

                                    if (itemCached) {
                                        // Item is downloaded to device, so mark it as available.
                                        audioCacheService.setItemAvailable(id, true);
                                    } else {
                                        audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                    cachedItemsWereUpdated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items start downloading if
                                // downloadable and not live; items still marked PLAYING or
                                // STREAMING that are no longer the service's current track become
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isCurrentTrack) {
                                        audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                        cachedItemsWereUpdated = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged while stopped.
                            if (isPlayingThisPlaylist) {
                                if (isCurrentTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            audioCacheService.setItemState(id, CacheItem.CacheState.STREAMING);
                                        } else {
                                            audioCacheService.setItemState(id, CacheItem.CacheState.PLAYING);
                                        }
                                        cachedItemsWereUpdated = true;
                                    } else if (activity.audioService.isPaused()) {
                                        audioCacheService.setItemState(id, CacheItem.CacheState.PAUSED);
                                        cachedItemsWereUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String id = audioItem.uri;

                            // If item is in cache, then make sure state reflects the files
                            // actual state.
                            if (audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(id);
                                // If we have a saved cache item, check to see if stream still matches status
                                // of the cached file.
                                if (cacheItem.available) {

                                    boolean itemCached = cacheEnabled
                                            && activity.isItemCached(cacheItem.filePath);

                                    if (!itemCached) {
                                        audioCacheService.setItemAvailable(id, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean itemCached = cacheEnabled
                                            && activity.isItemCached(cacheItem.filePath);

                                    if (itemCached) {
                                        // Item is downloaded to device, so mark it as available.
                                        audioCacheService.setItemAvailable(id, true);
                                    } else {
                                        audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                cachedItemsWereUpdated = true;
                            }
                        }
                    }
                }
            }
            return cachedItemsWereUpdated;
        }

        /**
         * The list is redrawn only when the pass finished uncancelled and changed something.
         */
        @Override
        protected void onPostExecute(Object cachedItemsWereUpdated) {
            if (!isCancelled()) {
                if (((Boolean)cachedItemsWereUpdated).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    /**
     * The playlist is handed to the manager through its static setter before the service starts,
     * so the save request has something to write.
     */
    private void savePlaylist() {
        Intent playlistIntent =
                new Intent(ACTION_SAVE_PLAYLIST,
                        null,
                        this,
                        Radio160496_PlaylistManager.class);
        playlistIntent.putExtra(EXTRA_PLAYLIST_FILE, PLAYLIST_FILE_NAME);
        Radio160496_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the same folder, id and modes as the
     * inline build, then passes the four resource array ids so it can fill it, asking it to save
     * afterwards. The result arrives as ACTION_RADIO_PLAYLIST_EXPANDED, which stops the progress
     * started here.
     */
    private void expandPlaylist() {
        Intent playlistIntent =
                new Intent(ACTION_EXPAND_PLAYLIST,
                        null,
                        getApplicationContext(),
                        Radio160496_PlaylistManager.class);
        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Radio160496_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        playlistIntent.putExtra(EXTRA_TRACK_FILE_IDS,
                R.array.Radio160496_track_files);
        playlistIntent.putExtra(EXTRA_TRACK_TITLE_IDS,
                R.array.Radio160496_track_titles);
        playlistIntent.putExtra(EXTRA_TRACK_DESCRIPTION_IDS,
                R.array.Radio160496_track_descriptions);
        playlistIntent.putExtra(EXTRA_TRACK_TYPE_IDS,
                R.array.Radio160496_track_types);
        playlistIntent.putExtra(EXTRA_PLAYLIST_FILE, PLAYLIST_FILE_NAME);
        playlistIntent.putExtra(EXTRA_SAVE_PLAYLIST, true);
        startService(playlistIntent);
        startRefreshProgress();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared in both cases so a later menu rebuild does not start it.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * position. Auto-play runs only with both a playlist and a connected service, otherwise
     * onServiceConnected handles it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio160496));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Same rule as on service connection: start only if the service is stopped, or paused
            // on another playlist. With autoPlayTrack 2 and a stopped service, track 2 plays; with
            // the service paused on this playlist nothing plays, but both flags are cleared.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returns when nothing is pending, which skips only the redundant clearing below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Handles the audio service's broadcasts, but only while the service is on this playlist, so
     * another playlist's state never reaches this screen. A state change updates the controls and
     * then redraws the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                // Status from other playlists is not displayed.
                return;
            }

            if (ACTION_STATE_CHANGED.equals(action)) {
                String playbackStateString = intent.getStringExtra(EXTRA_STATE);
                // The player type extra is read but not needed here.
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused keeps the position text and starts blinking it instead of resetting
                    // it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                String timeString;
                if (seekBar != null) {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(position);

                    timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                } else {
                    int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    timeString = TimeFormatter.format(position);
                    setTimeText(timeString);
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying =
                        intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // An empty text becomes the no_track string. While the service is stopped, an
                // incoming text is blanked unless the current title is the no_track text, so a
                // stopped player shows no track name.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // Errors are shown in place of the track title.
                String text = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (text != null) {
                    setTrackTitle(text);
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
     * True only with both a connected service and a playlist that isSamePlaylist matches against
     * the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A named preferences file shared by name; list position uses getPreferences instead, which is
     * private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
    }

    /**
     * Takes shuffle from this playlist, then from the service, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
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
     * Always OFF, so every playlist arriving from the manager starts with repeat off.
     */
    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Saves the first fully visible row; when none is fully visible, as in an empty list, index 0
     * is saved.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            saveListIndex(index);
        }
    }

    /**
     * Scrolls to the saved row, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Also records the playlist's player state name and current index beside the list position, in
     * one commit.
     */
    private void saveListIndex(final int index) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(SAVED_LIST_INDEX, index);
                if (playlist != null) {
                    editor.putString(SAVED_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Before Android M apps could write settings without asking, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE is
     * treated as unable to use ringtones.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Needs the cache service to map the stored path to a file; without it, or with an empty path,
     * the item counts as not cached.
     */
    private boolean isItemCached(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service on the same track. If
     * the service holds a different playlist by isSamePlaylist, nothing is handed over. The
     * playback state is copied into the new playlist before it goes to the service.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is on selected in the new playlist.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * On connection it stores the service, refreshes the controls, starts blinking if paused on
     * this playlist, settles which playlist object both sides use, and finally runs the auto-play
     * rule.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null
                    && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist for the same list replaces the activity's own
                // object, so both share it and the service's index changes show in the list. An
                // empty or missing service playlist is replaced by this one; a non-empty different
                // one is left alone.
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

                // autoPlayTrack, taken from the launch intent, wins over the default auto-play of
                // track 0. Either one starts only if the service is stopped, or is paused on
                // another playlist. Both are cleared so a later reconnect does not restart
                // playback.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the shared cache file and calls
     * mergeAndDeleteFile with this activity's own cache file name.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160496_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheStatus = null;
        }
    };
    /**
     * Set whenever a bind of the audio service is issued and cleared in onStop, so onStop unbinds
     * even before the connection arrives and onStart does not bind twice.
     */
    private boolean audioServiceRequested = false;
    /**
     * The one reused toast behind showToast.
     */
    private Toast toast = null;

    /**
     * Keys for the saved instance state, read back in onCreate.
     */
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Extras put on AudioService play intents and on the deferred play intent of the
     * download-and-play action.
     */
    private static final String EXTRA_TITLE = "com.mivorio.dev531981.app560581.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TRACK_INDEX =
            "com.mivorio.dev531981.app560581.extra.TRACK_INDEX";

    /**
     * Actions sent directly to AudioService; START is used when binding in onStart, PLAY by the
     * download-and-play intent.
     */
    private static final String ACTION_AUDIO_START =
            "com.mivorio.dev531981.app560581.audio.action.START";
    private static final String ACTION_AUDIO_PLAY =
            "com.mivorio.dev531981.app560581.audio.action.PLAY";

    /**
     * Actions and extras for starting AudioCacheService by intent when it is not bound.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
            "com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE =
            "com.mivorio.dev531981.app560581.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev531981.app560581.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY =
            "com.mivorio.dev531981.app560581.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT";

    /**
     * Broadcasts and extras of SetRingtoneService, used by setAsSound and SetRingtoneReceiver.
     */
    private static final String ACTION_RINGTONE_SET =
            "com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR =
            "com.mivorio.dev531981.app560581.SetRingtoneService.ERROR";
    private static final String EXTRA_RINGTONE_AUDIO_ITEM =
            "com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_RINGTONE_AUDIO_FOLDER =
            "com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Requests to the playlist manager service and the broadcasts PlaylistManagerReceiver listens
     * for.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.action.EXPAND";
    private static final String ACTION_RADIO_PLAYLIST_LOADED =
            "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_RADIO_NOT_LOADED_PLAYLIST =
            "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_RADIO_PLAYLIST_SAVED =
            "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_RADIO_PLAYLIST_EXPANDED =
            "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_MANAGER_ERROR =
            "com.mivorio.dev531981.app560581.Radio160496.PlaylistManager.broadcast.ERROR";
    /**
     * Extras of playlist manager requests; the resource ids tell the manager which arrays to
     * expand from.
     */
    private static final String EXTRA_PLAYLIST_FILE =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_FOR_LOAD =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_FILE_IDS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TITLE_IDS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_DESCRIPTION_IDS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPE_IDS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_PLAYLIST =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_STATUS =
            "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS";
    /**
     * PLAYLIST_ID serves both as the playlist folder and as the asset path prefix when reading
     * tags of asset tracks.
     */
    private static final String PLAYLIST_FILE_NAME = "Radio160496_playlist.json";
    private static final String PLAYLIST_ID = "Radio160496/radio_playlist_16";

    /**
     * Preferences file and keys for the saved shuffle and repeat modes.
     */
    private static final String PREF_NAME = "com.mivorio.dev531981.app560581.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Broadcasts from the audio service handled by AudioServiceReceiver, with their extras.
     */
    private static final String ACTION_STATE_CHANGED =
            "com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED";
    private static final String EXTRA_STATE =
            "com.mivorio.dev531981.app560581.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE =
            "com.mivorio.dev531981.app560581.extra.PLAYER_TYPE";

    private static final String ACTION_POSITION_CHANGED =
            "com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED";
    private static final String EXTRA_SEEK_POSITION =
            "com.mivorio.dev531981.app560581.extra.SEEK_POSITION";

    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED =
            "com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String EXTRA_NOW_PLAYING_TEXT =
            "com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT";

    private static final String ACTION_TRACK_CHANGED =
            "com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED";

    private static final String ACTION_ERROR =
            "com.mivorio.dev531981.app560581.broadcast.ERROR";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE";

    /**
     * Saved-state and preference keys; list index, player state and current track go to
     * getPreferences, the others to the instance state bundle.
     */
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_LIST_INDEX = "listIndex";
    private static final String SAVED_PLAYER_STATE = "playerState";
    private static final String SAVED_CURRENT_TRACK = "currentTrack";
    private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATUS_TEXT = "StatusText";
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Ids of the two managed dialogs: the progress dialog while info is fetched and the info
     * dialog itself.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int DIALOG_SHOW_TRACK_INFO = 2;


    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int PERMISSION_WRITE_SETTINGS_REQUEST = 50;
    /**
     * Context menu group ids, each naming one action, while the item id carries the track index.
     */
    private static final int RINGTONE_CONTEXT_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_GROUP = 2;
    private static final int ALARM_CONTEXT_GROUP = 3;
    private static final int SHARE_CONTEXT_GROUP = 4;

    private static final int TRACKINFO_CONTEXT_GROUP = 6;

    private static final int DOWNLOAD_AND_PLAY_TRACK_CONTEXT_GROUP = 11;
    private static final int DOWNLOAD_AND_STREAM_TRACK_CONTEXT_GROUP = 12;
    private static final int CANCEL_DOWNLOADING_CONTEXT_GROUP = 13;

    private static final int PLAY_TRACK_CONTEXT_GROUP = 14;
    private static final int PLAY_STREAM_CONTEXT_GROUP = 15;
    private static final int PAUSE_TRACK_CONTEXT_GROUP = 16;

    private static final int STOP_TRACK_CONTEXT_GROUP = 17;
    private static final int FULL_STOP_TRACK_CONTEXT_GROUP = 18;
    private static final int DELETE_FROM_CACHE_CONTEXT_GROUP = 19;

    // Permission request codes, one per kind of sound.
    private static final int MY_PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * The sound request waiting on a permission step; -1 means none. They are set at each step's
     * start and cleared once the request is carried out, refused or cancelled.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;


    /**
     * Registered in onStart for the ringtone service's success and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }


    /**
     * Applies the manager's results. Loaded and expanded both adopt the manager's playlist with
     * repeat off and the shuffle mode of the previous playlist, sync it to the service and redraw.
     * Loaded also saves and refreshes the controls, not-loaded starts an expansion, and an
     * expansion error only stops the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RADIO_PLAYLIST_LOADED.equals(action)) {
                // Decided before the playlist is replaced, since afterwards the comparison would
                // use the new object; a service with no playlist counts as playing this one.
                boolean audioIsPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playerRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                // If the manager holds no playlist, the current one is kept.
                Playlist newPlaylist = Radio160496_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();
                    savePlaylist();

                    if (audioIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if (ACTION_RADIO_NOT_LOADED_PLAYLIST.equals(action)) {
                // A missing or too old saved file falls back to expanding from resources, which
                // saves the result afterwards.
                expandPlaylist();
            } else if (ACTION_RADIO_PLAYLIST_EXPANDED.equals(action)) {
                boolean audioIsPlayingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode playerRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = Radio160496_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playerRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);
                    refreshList();

                    if (audioIsPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if (ACTION_RADIO_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_MANAGER_ERROR.equals(action)) {
                String status = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (status != null) {
                    // The status string is parsed with PlaylistStatus.valueOf, and only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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
}
