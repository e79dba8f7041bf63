/*
 * An Android screen that lists the audio tracks of one radio playlist and controls their playback
 * through AudioService, with AudioCacheService for downloads. The track list comes from one of two
 * places. If the resource arrays can be expanded, Radio160486_PlaylistManager loads or expands
 * them and reports back by local broadcast. Otherwise onCreate builds the list directly from the
 * arrays. onStart binds both services and registers the broadcast receivers, and onStop undoes all
 * of it. In between, service broadcasts, the service connection and setupList keep the shared
 * playlist field, the service's playlist and the play, pause, time and title views in step.
 * Ringtone actions go through the WRITE_SETTINGS screen first and then the storage permission,
 * with the pending action and track index held in two fields across those round trips.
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
 * setupList passes this instance to AudioListAdapter three times, so the activity handles row
 * clicks (onItemClick), row context menus (onCreateItemContextMenu) and the button clicks of the
 * inflated controls (onClick).
 */
public class Radio160486 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean firstLaunch = true;

    /**
     * These are context-menu group ids. onCreateItemContextMenu stores the row's track index as
     * the menu item id and the action as the group id, and onContextItemSelected switches on the
     * group. Every group id must therefore differ from every other one.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;

    /**
     * These playback groups are handled in onContextItemSelected. GROUP_AUTOPLAY and GROUP_PLAY
     * both go to playTrack, while pause, stop and reset act only on the track the service is
     * currently playing from this list.
     */
    private static final int GROUP_AUTOPLAY = 14;
    private static final int GROUP_PLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * These cache groups either ask the cache service to download, or start it with a DOWNLOAD
     * intent when it is not bound. GROUP_CANCEL_DOWNLOAD needs a bound service.
     */
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_CACHE_FOR_LATER = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;

    /**
     * -1 means no theme has been chosen yet. onCreate fills it from AppDefaults.getDefaultIndex,
     * and both share paths pass it to AppDefaults.getAppName to build the fallback text.
     */
    int themeIndex = -1;

    /**
     * These are ids for showDialog, onCreateDialog and onPrepareDialog. Preparing
     * TRACK_PROGRESS_DIALOG starts the background fetch, and showTrackInfo later removes that
     * dialog and shows TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_PROGRESS_DIALOG = 3;

    /**
     * This is the request code for the system WRITE_SETTINGS screen, and onActivityResult checks
     * for it. It is kept apart from the ACTION_SET_* codes, which are used as runtime-permission
     * request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * When the cache service connects, it selects audioCacheFile first and then merges this file
     * into it and deletes it.
     */
    private static final String CACHE_FILE = "Radio160486_cache.dat";

    /**
     * This is used as the folder of every playlist this screen builds. onPrepareDialog also uses
     * it as the asset folder when no playlist exists.
     */
    private static final String checkPlaylistName = "Radio160486/radio_playlist_7";

    /**
     * This filename goes in every LOAD, SAVE and EXPAND intent sent to
     * Radio160486_PlaylistManager, and in the reload intent built for cache-and-play.
     */
    private static final String playlistFile = "Radio160486_playlist.json";
    private static final String audioCacheFile = "audio_cache.dat";

    /**
     * These action codes do three jobs: they are the value stored in pendingPermissionRequest, the
     * request code given to requestPermissions, and the selector that onRequestPermissionsResult
     * and setRingtoneWithPermission map to a RingtoneManager type. Example: ACTION_SET_ALARM (3)
     * leads to RingtoneManager.TYPE_ALARM.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION = 2;
    private static final int ACTION_SET_ALARM = 3;

    /**
     * A static field, so all instances of this activity share one checker. isParentReachable asks
     * it about this activity with the key "material".
     */
    private static MivorioActivity.ParentChecker parentNavigator = new MivorioActivity.ParentChecker();


    /**
     * Lower-cases the fixed word and adds a suffix, so it always returns "radio_event".
     */
    private static String getEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Builds the text shared for one item. It adds bracketed album, artist and year after the
     * title, joined by ", ", then the URI for remote items. Example: title "Song", no album,
     * artist "Band", year "1999" gives "Song (Band, 1999)". If the title is empty the URI alone is
     * used, without the remote check. A null item, or one with no title and no URI, yields "".
     */
    private String formatNowPlaying(AudioItem ai) {
        String nowPlaying = "";
        if (ai != null) {
            if (ai.title != null && ai.title.length() > 0) {
                String title = ai.title;
                String albumTitle = ai.album;
                String artist = ai.artist;
                String year = ai.year;

                boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of album, artist or year is
                // non-empty. Otherwise the title stands alone.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += albumTitle;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also get their URI, after one space, so the shared text carries a
                // playable link.
                if (ai.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                nowPlaying = title;
            }
            else if (ai.uri != null && ai.uri.length() > 0) {
                nowPlaying = ai.uri;
            }
        }
        // An empty result stays "" rather than becoming the formatted listening_to string. The
        // share handler in onContextItemSelected relies on this, because it tests length() == 0
        // before falling back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string-array resource rather than being fixed in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static ParentChecker, passing this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(Radio160486.this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An inner, non-static receiver, so it reads and writes the activity's fields directly.
     * onStart registers it on the LocalBroadcastManager for five AudioService actions, and onStop
     * unregisters it and sets the reference to null.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing this activity's playlist.
            // Without this check, playback of another playlist would rewrite this screen's title,
            // time and buttons.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                int mediaPlayerType = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or does not name a
                // PlaybackState constant, so the service must always send a valid name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    // Preparing resets the view to a new track: it shows the service's text, shows
                    // the pause button, resets the seek bar and time to zero, and stops the pause
                    // blink. The time view is forced visible because the blink may have left it
                    // hidden.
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
                        setCurrentTime("0:00");
                        break;
                    // Playing refreshes the full playback UI, which also restarts the
                    // once-per-second progress updater, and ends any pause blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused shows the play button and starts blinking the current time. The blink
                    // stops on the next Preparing, Playing or Stopped broadcast, or in onStop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // If track not playing, don't write current track name
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows, so per-row playing and paused indicators
                // follow the service. recyclerView is assumed to have been set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int ms = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(ms);
                    setCurrentTime(TimeFormatter.format(ms));
                }
                else {
                    int ms = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(ms));
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // If track not playing, don't write current track name
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
                // No need to process this.
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the track title view. A broadcast without a message
                // changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }

    } // AudioServiceReceiver

    @SuppressWarnings("UnusedDeclaration")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    } // AudioCacheServiceReceiver


    /**
     * Receives the results of the playlist manager's LOAD and EXPAND requests and merges the
     * resulting playlist with whatever the bound audio service is playing. onStart registers it
     * and onStop unregisters it, so results that arrive while the screen is stopped are not seen
     * here.
     */
    @SuppressWarnings("UnusedDeclaration")
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved playlist was loaded. It replaces the field, is reconciled with the service,
            // and is shown and saved again.
            if ("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced, so it compares the service against
                // the old playlist. It is true when the service has no playlist or has the same
                // one.
                boolean audioActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded playlist always starts with repeat off. Its shuffle mode comes from
                // getPlayMode, which still reads the old playlist at this point.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist p = Radio160486_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // do/while(false) gives a block that break can leave. Leaving it skips handing
                    // the playlist to the service.
                    do {
                        if (audioService == null || p == null) {
                            break;
                        }
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null) {
                            Playlist.prepare();
                            // When the service's copy is not equal to the new playlist but is the
                            // same playlist, the current position carries over. The code takes the
                            // service playlist's index, but if that index is -1 or its item
                            // differs from the service's current item, it searches the new list by
                            // item, then by URI. Example: the service index 4 no longer matches,
                            // and the current item is found at index 2, so the new playlist's
                            // index becomes 2.
                            if (!audioPlaylist.isEqualTo((Object)playlist)) {
                                // Service playlist differs; check whether it matches the new playlist
                                if (audioPlaylist.isSamePlaylist(p)) {
                                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                                    AudioItem ai;
                                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                                        // current track of the service playlist doesn't match current track of service
                                        ai = audioService.getCurrentItem();
                                        if (ai != null) {
                                            currentTrackIndex = p.indexOf(ai);
                                            if (currentTrackIndex == -1) {
                                                // try URI
                                                currentTrackIndex = p.indexOfUri(ai.uri);
                                            }
                                        }
                                        else {
                                            currentTrackIndex = -1;
                                        }
                                    }
                                    // Only a valid index is applied. When -1 comes from a failed
                                    // lookup, the loaded playlist keeps its own index.
                                    if (playlist.isValidIndex(currentTrackIndex)) {
                                        playlist.setCurrentIndex(currentTrackIndex);
                                    }
                                }
                                else {
                                    // The service is playing a different playlist, so it is left
                                    // untouched.
                                    break;
                                }
                            }
                            // The loaded playlist takes over the service's playback state, so rows
                            // and the later saveListState reflect real playback.
                            playlist.playerState = audioService.getPlaybackState();
                        }
                        // This is reached when the service had no playlist, or had an equal or
                        // matching one. The service then plays from the newly loaded object.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    } while (false);

                    // The list must be rebuilt before saving, and savePlaylist then writes the
                    // reconciled playlist back through the manager.
                    setupList();
                    savePlaylist();
                    // audioActive was measured against the previous playlist, so a service that
                    // was following the old list is pointed at the new one even if the block above
                    // exited early.
                    if (audioActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Now update UI
                    updatePlaybackUi();
                    // When the service is paused on this playlist, the pause blink is restored
                    // because the UI has just been refreshed.
                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();
                Playlist p = Radio160486_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    do {
                        if (audioService == null || p == null) {
                            break;
                        }
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null) {
                            Playlist.prepare();
                            if (!audioPlaylist.isEqualTo((Object)playlist)) {
                                // Service playlist differs; check whether it matches the new playlist
                                if (audioPlaylist.isSamePlaylist(p)) {
                                    int currentTrackIndex = audioPlaylist.getCurrentIndex();
                                    AudioItem ai;
                                    if (currentTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                                        // current track of the service playlist doesn't match current track of service
                                        ai = audioService.getCurrentItem();
                                        if (ai != null) {
                                            currentTrackIndex = p.indexOf(ai);
                                            if (currentTrackIndex == -1) {
                                                // try URI
                                                currentTrackIndex = p.indexOfUri(ai.uri);
                                            }
                                        }
                                        else {
                                            currentTrackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(currentTrackIndex)) {
                                        playlist.setCurrentIndex(currentTrackIndex);
                                    }
                                }
                                else {
                                    break;
                                }
                            }
                            playlist.playerState = audioService.getPlaybackState();
                        }
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    } while (false);
                    setupList();
                    if (audioActive) {
                        audioService.setPlaylist(Radio160486.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    } // PlaylistManagerReceiver


    @SuppressWarnings("UnusedDeclaration")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    } // SetRingtoneReceiver


    /**
     * setRingtone checks this first and shows a toast when external storage is not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M there is no runtime check for WRITE_SETTINGS, so the method returns true
     * there. On M and later, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Records the action and track so onActivityResult can resume after the user returns from the
     * system WRITE_SETTINGS screen. Yes opens that screen for this package. No, or a cancel, sets
     * both pending fields back to -1, so a later settings result does nothing.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent request = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            request.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                            startActivityForResult(request, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * A yes/no dialog used by both permission flows. One click listener serves both buttons and
     * switches on the button id it receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Second stage of setting a ringtone: WRITE_SETTINGS has been granted and external storage
     * write access is now checked. If it is already granted, setRingtone runs at once with the
     * type chosen from requestCode. Otherwise the system permission request uses requestCode, so
     * onRequestPermissionsResult can map it back, while pendingTrackIndex keeps the track.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        // pendingTrackIndex holds the track index passed in, not a RingtoneManager type. The
        // type is chosen from the action code.
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Radio160486.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal, an explanation dialog is shown first. Its Yes button
            // requests the permission using the stored pendingPermissionRequest rather than the
            // parameter, which holds the same value when set here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio160486.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio160486.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(Radio160486.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
        else {
            // Example: ACTION_SET_NOTIFICATION leads to RingtoneManager.TYPE_NOTIFICATION. A code
            // outside the three does nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case ACTION_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The spinner runs as the refresh item's action view. If the options menu has not been built
     * yet, progressPending makes onCreateOptionsMenu start it later.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        }
        progressPending = startWhenReady;
    }

    /**
     * This also clears progressPending, so a menu rebuilt later does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * An argument of -1 means the colors should come from the toolbar_theme attribute. If that
     * attribute is missing, primaryColor keeps its previous value. The resulting color tints the
     * play, pause and stop icons, the title and the current time.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int themePrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
                toolbarColor = themePrimaryColor;
                primaryColor = themePrimaryColor;
            }
        }
        else {
            primaryColor = toolbarColor;
        }

        // secondaryColor falls back to the primary color when no toolbar theme is found. Otherwise
        // the theme derives it from the primary color.
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int themeSecondaryColor;
            themeSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), primaryColor);
            secondaryColor = themeSecondaryColor;
        }

        ImageView button = (ImageView)findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView)findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = (ImageView)findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On return from the WRITE_SETTINGS screen, the permission is checked again. If it is now
     * granted and an action is pending, the flow continues to the storage check. A denial clears
     * the pending action. super runs for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                boolean result = canWriteSettings();
                if (result) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                }
                else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The playlist object is handed to the manager through a static setter before the service
     * starts, and the intent carries only the filename. Reversing the two steps could let the
     * service save an older playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.action.SAVE", null, this, Radio160486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", playlistFile);
        Radio160486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * back to the saved row. It then tries autoplay once. Because && binds before ||, the
     * condition means stopped, or paused on a different playlist. If the service is not bound yet,
     * the autoplay flags stay set so onServiceConnected can act on them.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
        if (existingAdapter == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160486);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)existingAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A track index from the launch intent beats playing from the start, and it is cleared
            // after one attempt whether or not playback began.
            if (autoPlayTrack >= 0) {
                boolean playlistServiceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistServiceMatch) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean playlistServiceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistServiceMatch) {
                    playTrack(0);
                }
            }
            else {
                // Without a track request or autoplay, there is no flag to clear.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from
     * getPreferences, which holds the list scroll position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode is applied to the local playlist and to the service's playlist, which may
     * be a different object, then saved under PLAYLIST_MODE. commit writes synchronously. Menu
     * callers pass a null message, so they show no toast.
     */
    private void setPlayMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Repeat mode goes to the service through setRepeatMode rather than by setting a field, then
     * to the local playlist, and is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the inflated control buttons. Each branch returns, so a view with another id is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play always hands this playlist to the service and starts at the playlist's current
        // index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Start at current track
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
            }
            return;
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            return;
        }
        else if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            return;
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getPlayMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
           return;
        }
    }

    /**
     * onCreate sets things up in this order: the broadcast manager, the inflated controls, the
     * list, the restored dialog state, and then the playlist from the manager or from resources.
     * The services are not bound until onStart, so setupList called here cannot autoplay yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160486_activity_title);

        // Inflate the controls layout
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The ViewStub becomes the radio_controls layout. NO_ID leaves the inflated root with the
        // id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View content = stub.inflate();
            if (content == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play/pause buttons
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

        // The layout must contain this RecyclerView. Many later methods dereference recyclerView
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppDefaults.getDefaultIndex(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track-info dialog state. restoringTrackInfo is true when the info dialog
        // was open or a fetch was still pending.
        if (savedInstanceState != null) {
            // Restore player state (trackinfo dialog)
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Intent extras are read only for a fresh instance. After recreation, autoPlayTrack keeps
        // its default of -1.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay only for a new instance that wasn't opened from a notification
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is requested by LOAD. The max age is 0
        // while track info is being restored and otherwise 86400000 ms, which is 24 hours. A fixed
        // playlist is built at once from four resource arrays and shown.
        if (!Radio160486_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160486_track_types, R.array.Radio160486_track_files);
            if (playlistExpandable) {
                refreshPending = true;
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0 : 86400000); // reload after one day
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = checkPlaylistName;
                builder = builder.addTracks(this, R.array.Radio160486_track_files, R.array.Radio160486_track_titles,
                        R.array.Radio160486_track_descriptions, R.array.Radio160486_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlayMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio160486_track_types, R.array.Radio160486_track_files);
                refreshPending = playlistExpandable;
            }
            if (Radio160486_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Route the volume keys to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the theme. onToolbarSwatchReady may replace them later.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are built once per id and then reused until removeDialog. The info view is
     * kept in trackInfoView so onPrepareDialog can fill it each time the dialog is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel stops onSaveInstanceState from
                                // bringing the dialog back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case TRACK_PROGRESS_DIALOG: {
                ProgressDialog prgDialog = new ProgressDialog(this);
                dialog = prgDialog;
                prgDialog.setMessage(getString(R.string.getting_track_info));
                prgDialog.setIndeterminate(true);
                prgDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and forgets the
                                // item, so showTrackInfo is not expected to run. removeDialog
                                // forces a fresh dialog next time.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(TRACK_PROGRESS_DIALOG);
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
     * The share item is shown only when shareMenuEnabled, and the refresh item only when
     * refreshPending. refreshItem is remembered so the spinner can be started or stopped later. An
     * animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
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
     * Cancels any track-info fetch and drops the service reference. Unbinding already happened in
     * onStop.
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
     * The shuffle items are not marked handled, so super also receives them. The repeat items
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_off) {
            setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Continue with super
        }
        else if (id == R.id.shuffle_mode_on) {
            setPlayMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Continue with super
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.share) {
            // Share the current track, if any. Otherwise, share the app.
            String shareText = "";
            // Uses the service's now-playing text unless it is empty or no_track. For a remote
            // item it adds the URI. Without a current service track, it uses the playlist's
            // current item, and with nothing at all it shares a listening_to line for the app
            // name.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = formatNowPlaying(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
        }
        else if (id == R.id.refresh) {
            saveListState();
            expandPlaylist();

            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.goto_current_track) {
            // This item always shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        // super sees the item only when no branch handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row and the play state. retainedInstance is set true again if
     * onRetainCustomNonConfigurationInstance follows.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, each of the five sections shows its heading,
     * divider and text only when its field is non-empty. For the progress dialog, it starts the
     * background fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // Fill in view
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleTextView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the view is laid out. Before
                        // layout, scrollTo would have no content height to scroll within.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == TRACK_PROGRESS_DIALOG) {
            if (pendingTrackInfoItem != null) {
                // For live streams, stream info is fetched unless this URL equals lastBadHtml. In
                // that case StreamInfo.empty() is shown at once, without a network call.
                if (pendingTrackInfoItem.type.isLiveStream()) {
                    String lastHtml = pendingTrackInfoItem.uri;
                    if (isNewBadHtml(lastHtml)) {
                        AudioItem item = pendingTrackInfoItem;
                        pendingTrackInfoItem = item;
                        Radio160486$15 listener = new Radio160486$15(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                    }
                }
                else {
                    final AudioItem item = pendingTrackInfoItem;
                    pendingTrackInfoItem = item;
                    Radio160486$16 listener = new Radio160486$16(this, item);

                    // An asset is opened as a file descriptor from the playlist folder plus the
                    // file name. Example: folder "Radio160486/radio_playlist_7" and URI "a.mp3"
                    // give "Radio160486/radio_playlist_7/a.mp3". An empty or null folder uses the
                    // bare name.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : checkPlaylistName;
                            String assetName = filename;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetName);
                            task.execute(fd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                String msg = getString(R.string.error_retrieving_track_info_content,
                                                        item.title != null && item.title.length() > 0 ? item.title : item.uri);
                                                Toast.makeText(Radio160486.this, msg, Toast.LENGTH_LONG).show();
                                                removeDialog(TRACK_PROGRESS_DIALOG);
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        // Any other item is fetched from its URI by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Radio160486.this, R.string.error_retrieving_item_track_info, Toast.LENGTH_LONG).show();
                                removeDialog(TRACK_PROGRESS_DIALOG);
                            }
                        });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each ACTION_SET_* code maps to its ringtone type for pendingTrackIndex. A cancelled request
     * arrives with empty results and sets nothing. The pending fields are cleared for every code,
     * including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Storage permission granted
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is refreshed. If the manager last reported EXPANDED, the
     * playlist is expanded again. If it reported SAVED, the saved file is reloaded with a 24-hour
     * max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio160486_PlaylistManager.readStatus(this);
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

    /**
     * Marks a configuration-change retain. onPause clears this flag, and it is set again here when
     * the system calls this method.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match those read in onCreate, including the spelling "LastBad7Html". The
     * scroll offset is taken from the live view only while the info dialog is open. Otherwise the
     * last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save player state (trackinfo dialog)
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshPending);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The stored player type is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service
        if (!audioServiceBound && !bindingAudioService) {
            // bindingAudioService blocks a second bindService while the first is pending. Both
            // flags are cleared only in onStop.
            bindingAudioService = true; // Prevent additional binding attempts
            // bindingAudioService stays true until onStop, even after the connection arrives.
            // onStop uses it to unbind a bind that never connected.
            Intent bindIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // cacheServiceBound takes the bindService result, so a failed bind is tried again on
            // the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop sets the
        // fields back to null, so each start registers exactly once.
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.broadcast.ERROR"); // Generic
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refresh the playback UI from the audio service state
        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is busy, the cache sync
     * is cancelled, both services are unbound, the receivers are unregistered, and the progress
     * updater and blink are stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save play state of current playlist
        if (playlistExpandable && !Radio160486_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that is still pending is released too, because bindingAudioService alone is
        // enough to unbind.
        if (audioServiceBound || bindingAudioService) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingAudioService = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
            currentTimeView.removeCallbacks(progressUpdater);
            if (blinkTimer != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }

        // These views are looked up again after restart. A null trackTitleView also lets
        // updatePlaybackUi write the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color. The themed color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the manager for the saved playlist file, accepting it only if it is younger than
     * maxAgeMs. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.action.LOAD", null, this, Radio160486_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's folder, modes and id. The
     * intent passes the four resource array ids and the filename, and tells the manager to save
     * after expanding. The application context is used for the intent, and the spinner starts
     * right away.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160486.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160486_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = checkPlaylistName;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist p = builder.build();
        Radio160486_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160486_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160486_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160486_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160486_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * statusText keeps the last title for onSaveInstanceState and for the no_track comparisons in
     * AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A file counts as available only when the cache service is bound, the name is non-empty, and
     * the path the service resolves for it exists on disk.
     */
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A background task that compares each playlist item's cache entry with the files on disk and,
     * when the service is bound, with live playback. owner must be set before execute, and it is
     * read from the worker thread. The result is a Boolean telling onPostExecute whether to redraw
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio160486 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean serviceActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is playing another playlist, items are compared against an
                    // empty item, so no row takes on the service's state.
                    AudioItem serviceAi = serviceActive ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String cacheId = ai.uri;
                            boolean aiMatch = ai.isSameAs(serviceAi);
                            if (owner.cacheService.hasItem(cacheId)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(cacheId);
                                // The entry is marked as on disk, but caching is off or the file
                                // is gone, so it is turned back to memory only.
                                if (cacheItem.available) {
                                    // Download to disk enabled
                                    boolean fileAvailable = cacheEnabled && owner.isCacheFileAvailable(cacheItem.filePath);
                                    if (!fileAvailable) {
                                        // Make memory only
                                        owner.cacheService.setItemAvailable(cacheId, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Not set for download to disk but still DOWNLOADED
                                    boolean fileAvailable = cacheEnabled && owner.isCacheFileAvailable(cacheItem.filePath);
                                    if (fileAvailable) {
                                        owner.cacheService.setItemAvailable(cacheId, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // With auto-download on, a QUEUED entry for a downloadable,
                                // non-live item is requested again. A PLAYING or STREAMING entry
                                // that is not the service's current track is set back to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        // Make sure it is queued
                                        owner.cacheService.downloadFile(ai.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!serviceActive || !aiMatch) {
                                        // Reset state to STOPPED
                                        owner.cacheService.setItemState(cacheId, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry takes on the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // it unchanged.
                            if (serviceActive && aiMatch) {
                                // Keep the state of the current track in sync with the service
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemState(cacheId, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setItemState(cacheId, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(cacheId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Service not running
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem ai = owner.playlist.getItem(i);
                        if (ai != null) {
                            String cacheId = ai.uri;
                            if (owner.cacheService.hasItem(cacheId)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(cacheId);
                                if (cacheItem.available) {
                                    // Download to disk enabled
                                    boolean fileAvailable = cacheEnabled && owner.isCacheFileAvailable(cacheItem.filePath);
                                    if (fileAvailable) {
                                        continue;
                                    }
                                    // Make memory only
                                    owner.cacheService.setItemAvailable(cacheId, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Not set for download to disk but still DOWNLOADED
                                    boolean fileAvailable = cacheEnabled && owner.isCacheFileAvailable(cacheItem.filePath);
                                    if (fileAvailable) {
                                        owner.cacheService.setItemAvailable(cacheId, true);
                                    }
                                    else {
                                        owner.cacheService.setItemState(cacheId, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and something changed. The Boolean cast
         * relies on doInBackground always returning a boolean.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    } // CacheSyncTask

    /**
     * -1 means no ringtone action is waiting. Both fields are set together and cleared together
     * throughout the permission flow.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * onServiceConnected may replace this with the service's own object, so later changes affect
     * both.
     */
    private Playlist playlist;
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * The item whose info is being fetched. While it is non-null, it is saved in the bundle so the
     * fetch can restart after recreation.
     */
    AudioItem pendingTrackInfoItem;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel and in onDestroy,
     * and cleared in showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile, so a write from any thread is seen by the main-thread comparison in
     * isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * One reused Toast, so a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Start values, kept until applyToolbarColors assigns colors from the theme or the swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private boolean audioServiceBound = false;
    private boolean bindingAudioService = false;
    private boolean cacheServiceBound;

    /**
     * These flags control both whether each context-menu entry is added and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;

    private boolean shareMenuEnabled = false;

    private CacheSyncTask cacheTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    /**
     * Casts the binder to ServiceBinder and takes the service from serviceRef. If this playlist is
     * active and the service is paused, the blink resumes. The two playlists are then reconciled:
     * an empty service gets this playlist, and a matching one is adopted here so both share one
     * object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();

            do {
                // serviceRef.get() can return null, and the block is skipped in that case.
                if (audioService == null) {
                    break;
                }
                if (!isPlaylistActive()) {
                    break;
                }
                // Get the playback state that the audio service is already in.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } while (false);

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the service isn't using a playlist, assign it this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay is also started here because setupList may run before the service is
                // bound. The flags are cleared, so it runs once. As in setupList, it plays only
                // when the service is stopped, or paused on a different playlist.
                boolean playlistServiceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlistServiceMatch) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlistServiceMatch) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    /**
     * The cache file must be selected before the older CACHE_FILE is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCacheFile(audioCacheFile);
            cacheService.mergeAndDeleteFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;
    /**
     * Set when the spinner was requested before refreshItem existed. It is saved in the bundle.
     */
    private boolean progressPending;
    /**
     * Controls whether the refresh item stays in the menu. It is true for an expandable playlist.
     */
    private boolean refreshPending;
    private boolean retainedInstance;
    private CacheStatus cacheListener;
    private boolean playlistExpandable;

    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it. The track-info and error
     * UI work goes through this handler.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time view between visible and invisible, which makes the time
     * blink while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility of the current time
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once per second while playing
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself every 1000 ms only while the service is playing, so it stops on its own
        // after a pause or stop. A position of -1 shows 0:00. Without a seek bar, only the time
        // text is updated.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                    else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio160486.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
                else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio160486.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible. With a playlist, it
     * also saves the player state name and the current index, so playerState must not be null.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index;
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the bound service's playlist matches this one. Most UI updates check this
     * first.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Looks up the view lazily, because it exists only after the controls stub is inflated.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Moves the current index, takes the item from the adapter, and starts the service's play
     * action at that index. trackTitleView is cleared so updatePlaybackUi writes the new title.
     * When not yet bound, the play intent is also used to bind.
     */
    private void playTrack(int audioIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(audioIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem ai = adapter != null ? adapter.getItem(audioIndex) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", audioIndex);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                bindingAudioService = true; // Prevent additional binding attempts
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Does nothing unless this playlist is active. The title is written only when trackTitleView
     * is null, so any text already shown is kept. Pending progress callbacks are removed before
     * one is posted, so only one updater runs at a time.
     */
    private void updatePlaybackUi() {
        do {
            if (audioService == null) {
                break;
            }
            if (!isPlaylistActive()) {
                break;
            }
            if (audioService.hasCurrentTrack()) {
                // Do not override status text if it already was set.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPos = audioService.getPosition();
                setCurrentTime(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        } while (false);
    }

    /**
     * The pause button shows only while the service is playing this playlist. Otherwise play
     * shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private String statusText;
    private int toolbarColor;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Set in onServiceConnected and cleared in onDestroy.
     */
    private AudioService audioService;

    /**
     * Invalid indexes get no menu. The item id of each entry is the track index. Track info is
     * offered only for a non-null item, and ringtone is offered only when ringtones are enabled
     * and the device has a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int itemId) {
        if (playlist == null || !playlist.isValidIndex(itemId)) {
            return;
        }
        final AudioItem ai = playlist.getItem(itemId);

        // Context menu selection (see onContextItemSelected)
        if (ai != null) {
            menu.setHeaderTitle(ai.title);
            menu.add(GROUP_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        boolean ringtoneAvailable = ringtoneEnabled && hasPhone();
        if (ringtoneAvailable) {
            menu.add(GROUP_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            menu.add(GROUP_NOTIFICATION_SOUND, itemId, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            menu.add(GROUP_ALARM_SOUND, itemId, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(GROUP_SHARE, itemId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored. Any other position starts playback through playTrack.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        // Item id -1 marks an entry from the playlist menu rather than a row, so super handles it.
        if (trackIndex == -1) { // playlist menu
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Selecting the info entry only records the item. Showing the progress dialog runs
            // onPrepareDialog, which starts the fetch.
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        pendingTrackInfoItem = ai;
                        showDialog(TRACK_PROGRESS_DIALOG);
                    }
                }
                break;
            // The ringtone, notification and alarm entries need WRITE_SETTINGS first. Then
            // setRingtoneWithPermission checks storage access, and the settings and permission
            // callbacks resume the action if it is granted.
            case GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ACTION_SET_RINGTONE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ACTION_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ACTION_SET_NOTIFICATION, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;
            case GROUP_ALARM_SOUND:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ACTION_SET_ALARM, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ACTION_SET_ALARM, trackIndex);
                    }
                }
                break;
            // Shares the formatted text for the chosen row. An empty result falls back to the app
            // name, and a missing playlist or item shows an error toast instead.
            case GROUP_SHARE:
                if (shareEnabled) {
                    int errMsgId = -1;
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            String nowPlaying = formatNowPlaying(ai);

                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppDefaults.getAppName(this, themeIndex));
                            }

                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            errMsgId = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        errMsgId = R.string.error_no_playlist;
                    }
                    if (errMsgId != -1) {
                        Toast.makeText(this, errMsgId, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only downloadable, non-live items qualify. A PendingIntent is built that plays this
            // track once it is downloaded. It carries the playlist id, the manager prefix, the
            // title, and a second PendingIntent that reloads the playlist file. Each PendingIntent
            // gets its own RequestCodes.next() code, so the two do not collide.
            case GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String trackTitle = audioItem.title;
                        Intent trackIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
                        trackIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
                        trackIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            trackIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", p.id);
                        }
                        trackIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160486_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            trackIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio160486_PlaylistManager.createLoadIntent(this, playlistFile);
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        trackIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, trackIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the service is
                            // started with a DOWNLOAD intent that carries the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            handled = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, starting the cache service when it is not bound.
            case GROUP_CACHE_FOR_LATER:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            // launch cache service
                            Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_AUTOPLAY:
            case GROUP_PLAY:
                playTrack(trackIndex);
                handled = true;
                break;
            // Pause and stop act only when the service is playing this playlist and the selected
            // row is its current track. Any other row does nothing.
            case GROUP_PAUSE:
                do {
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } while (false);
                break;
            case GROUP_STOP:
                do {
                    if (audioService == null) {
                        break;
                    }
                    if (playlist == null) {
                        break;
                    }
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } while (false);
                break;
            // On the current track, playback is stopped and the saved progress is reset to 0. On
            // any other track, only the progress is reset, and that needs the cache service.
            case GROUP_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (active && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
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
            // Deletes the cached file, starting the cache service with a DELETE intent when it is
            // not bound.
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            // launch cache service
                            Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true. The analytics values are computed only for the play
        // and download branches.
        if (handled) { // track started
            String eventName = getEventName();
            String activityName = getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * A null TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means there is none.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Only the three RingtoneManager types are allowed. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * The local variable starts at null, so the mode always comes from this chain: the playlist's
     * mode, as stored and possibly null, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.ShuffleMode mode = shuffleMode;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid item, not a live stream,
     * and a phone present for the ringtone type. Only then does SetRingtoneService receive the
     * item, the folder and the type. Each failure shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem ai = null;
            if (playlist.isValidIndex(trackIndex)) {
                ai = playlist.getItem(trackIndex);
            }
            if (ai != null) {
                if (ai.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", ai);
                intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty text is ignored. The single Toast is created on first use and then given new text each
     * time.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Called when a fetch ends. It clears the task and the pending item at once, then posts the UI
     * work to the handler, because the caller may not be on the main thread.
     */
    void showTrackInfo(AudioItem finalAi, StreamInfo streamInfo) {
        trackInfoTask = null; // Since we got here
        pendingTrackInfoItem = null;
        final AudioItem ai = finalAi;
        final StreamInfo info = streamInfo;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_PROGRESS_DIALOG);
                    String streamInfoText;
                    // Compares against the shared empty instance by identity. Only real stream
                    // info adds the song title and the status, listener and bitrate lines.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + lineEnd + lineEnd + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = ai.title;
                        }
                        // A non-zero streamStatus shows as online, and zero as offline.
                        String statusName = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        streamInfoText = statusName +
                                lineEnd + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineEnd + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineEnd + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineEnd + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = ai.title;
                        streamInfoText = "";
                    }
                    // The info dialog shows only title, stream and description for these items.
                    // Artist, album and year are blanked so the previous item's values are hidden.
                    trackInfoShoutcast = streamInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(ai.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. onPrepareDialog fetches stream
     * info only in that case.
     */
    private boolean isNewBadHtml(String url) { // url not already known to be bad
        return url != null && !url.equals(lastBadHtml);
    }

}
