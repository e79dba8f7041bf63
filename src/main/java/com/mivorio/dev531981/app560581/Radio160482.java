/*
 * Shows a playlist of audio tracks and live streams in a RecyclerView. Playback runs through a
 * bound AudioService and caching through a bound AudioCacheService, while
 * Radio160482_PlaylistManager loads, expands and saves the playlist and reports back by local
 * broadcast. The playlist field is the shared model: onCreate builds it from track resource arrays
 * or asks the manager for it, the receivers replace it when the manager reports, and
 * onServiceConnected, syncServicePlaylist and playTrack hand it to the service. Most screen
 * updates are gated by isPlayingPlaylist, so broadcasts about another playlist leave this screen
 * alone. onStart binds both services and registers the receivers, and onStop saves an expandable
 * playlist when the manager is idle, unbinds and unregisters, so the two must stay balanced. A
 * launch track index, or auto-start on a fresh launch, is used once by whichever of refreshList or
 * onServiceConnected first has both a playlist and the service.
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
 * The activity is its own click listener for the play, pause and stop buttons and its own
 * row-click and context-menu listener for AudioListAdapter, which is why refreshList passes this
 * for all three roles when it creates the adapter.
 */
public class Radio160482 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    
    private static boolean enabled = true;
    
    /**
     * One checker is shared by every instance because the field is static; isParentReachable asks
     * it about this activity with the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev531981.app560581.MivorioActivity#isParentReachable()
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Lowercases a fixed word and appends a suffix, so the result is always "radio_event"; it
     * reads no instance state, which lets it be static.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev531981.app560581.MivorioActivity#getActivityTypeForAnalytics()
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    /*
     * (non-Javadoc)
     * @see com.mivorio.dev531981.app560581.MivorioActivity#getActivityTitleForAnalytics()
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same string resource that onCreate puts in the toolbar, so the analytics title
        // and the visible title match.
        return getString(R.string.Radio160482_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * -1 marks the app-name index as not yet resolved. onCreate fills it from
     * AppDefaults.getDefaultIndex, and both share actions pass it to AppDefaults.getAppName for
     * the fallback text used when a track gives no now-playing text.
     */
    int appNameId = -1;

    /**
     * Set only by onToolbarSwatchReady when it receives a background other than -1, which is then
     * painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Tint for the play, pause and stop icons and the title and time texts. applyToolbarTheme
     * overwrites both fields, deriving iconColorDark from the theme's secondary color with
     * iconColor as its fallback argument.
     */
    private int iconColor = 0xdfffffff;
    private int iconColorDark = 0xdfffffff;

    /**
     * Listens for the set and error broadcasts of SetRingtoneService on the local broadcast
     * manager. onStart registers it and onStop unregisters it, so results that arrive while the
     * activity is stopped are not seen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts onto the controls. A state change drives the play and pause
     * buttons, seek bar, time text and its blink, while position, now-playing text and error
     * broadcasts each update a single view. It is registered in onStart and dropped in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds the same playlist as this
            // screen, so playback of another playlist cannot overwrite this screen's title, time
            // or buttons.
            if (!isPlayingPlaylist()) return;
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                
                String playbackState = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or names no PlaybackState
                // constant, so the service must send the exact constant name.
                switch(AudioService.PlaybackState.valueOf(playbackState)) {
                case Stopped :
                    // The seek bar is looked up lazily because onStop sets the reference to null.
                    // If the layout has no seek bar, only the time text is reset.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    // Stopping the blink can leave the time text on its hidden phase, so it is
                    // forced visible again. Preparing and Playing repeat the same pairing.
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop(); // Stop blinking
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // The title is cleared only when it shows real text. When it already shows the
                    // no-track placeholder it is left as it is.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                    
                case Preparing:
                    // While preparing, the title is taken straight from the service.
                    // updatePlayPauseButtons(true) shows the pause button because this branch is
                    // reached only after the isPlayingPlaylist check at the top.
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop(); // Stop blinking
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    
                    break;
                    
                case Playing:
                    // updateNowPlaying also restarts the one-second progress loop while the
                    // service reports that it is playing.
                    updateNowPlaying();
                    updatePlayPauseButtons(true);
                    if (progressBlinker != null && currentTimeView != null) {
                        progressBlinker.stop(); // Stop blinking
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                    
                case Paused:
                    updatePlayPauseButtons(false);
                    // The blink toggles the time text until a Stopped, Preparing or Playing
                    // broadcast stops it.
                    if (progressBlinker != null) {
                        progressBlinker.start(); // Blink while paused
                    }
                    break;

                default:
                    break;
                }
                
                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. Without a seek bar, the time text
                // is still updated from the same value, formatted by TimeFormatter.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An absent or empty text becomes the no-track placeholder. Otherwise, if the
                // service is stopped and the title shows real text, the new text is swapped for an
                // empty string, matching the Stopped clearing above. For example, a stopped
                // service announcing "Song" while the title reads "Song" leaves the title blank.
                String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
                    nowPlayingTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingTitle = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingTitle);
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged. Otherwise the error text takes the
                // title's place until the next title update.
                String msg = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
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
     * Handles results from Radio160482_PlaylistManager. A loaded or expanded playlist replaces the
     * local one, a failed load falls back to expansion, and an expansion error only hides the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, this is true when the service is bound and
                // holds either no playlist or one that isSamePlaylist matches to the current local
                // one. A null service gives false, and so does a service on another playlist; in
                // both cases the new playlist is not pushed to the service below.
                boolean playlistIsPlaying = !(audioService == null
                        || audioService.getPlaylist() != null 
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode is reset to OFF on every load. The shuffle mode is read from
                // getPlaylistMode before the local playlist is replaced, so the user's shuffle
                // choice carries over to the loaded copy.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                // The manager hands over the loaded playlist through a static slot rather than the
                // broadcast intent. A null result leaves the current playlist and the screen
                // untouched.
                Playlist savedPlaylist = Radio160482_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;
                    // The service's playing index is carried onto the new playlist before
                    // refreshList redraws the rows and runs any pending auto-play against it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Publishes the adopted playlist to the manager again and asks it to write the
                    // playlist file, so the stored copy carries the modes set above.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                    updateNowPlaying();
                    // When the service is already paused on this playlist, the time-text blink is
                    // restarted here, since onStop stops it.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist was found, so the playlist is rebuilt from the track
                // resource arrays. expandPlaylist also shows the refresh spinner, which the
                // EXPANDED or ERROR branch later hides.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, except that no save is requested because
                // expandPlaylist already asks the manager to save after expanding. The refresh
                // spinner is hidden whether or not a playlist came back.
                boolean playlistIsPlaying = !(audioService == null
                        || audioService.getPlaylist() != null 
                        && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentPlaylistMode = getPlaylistMode();
                Playlist savedPlaylist = Radio160482_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws for a status name that is not a PlaylistStatus constant. Among
                // the statuses, only ERROR_EXPANDING has an effect: it hides the spinner shown by
                // expandPlaylist.
                String statusName = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                        
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. They are numbered
     * separately from the request codes below, so TRACK_INFO_DIALOG and REQUEST_SET_NOTIFICATION
     * both being 2 does not clash.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int RETRIEVING_TRACK_INFO_DIALOG = 3;
    /**
     * Each REQUEST_ value serves both as the pending permission type and as the requestPermissions
     * request code. onRequestPermissionsResult can therefore map the code straight back to a
     * RingtoneManager type.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult resumes the pending
     * ringtone request when that screen returns.
     */
    private static final int REQUEST_MODIFY_WRITE_SETTINGS = 50;
    /**
     * Stamped on the service as playerType, and sent as the player-type extra, whenever this
     * screen hands it a playlist or a play request.
     */
    private static final int PLAYER_TYPE_AUDIO = 3;
    /**
     * Context menu group ids. Each menu item stores its action in the group id and its track index
     * in the item id, and onContextItemSelected switches on the group.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE = 12;
    private static final int CONTEXT_GROUP_CACHE_ALL = 13;
    private static final int CONTEXT_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_GROUP_RESUME_TRACK = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_REPLAY = 17;
    private static final int CONTEXT_GROUP_PLAY_NEXT = 18;
    private static final int CONTEXT_GROUP_TOGGLE_CACHE_PREF = 19;
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The exception is
     * EXTRA_AUTO_PLAY_TRACK, which is read from the launch intent.
     */
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * The REQUEST_ type and track index held while a permission dialog or the write-settings
     * screen is open. -1 in both means nothing is pending, and the outcome handlers reset both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionCode = -1;
    
    private PlayerType playlistMode = PlayerType.STREAM;
    
    private int lastRotation = -1;

    /**
     * A single toast is kept and its text replaced, so rapid shuffle or repeat taps update one
     * message instead of queueing several.
     */
    private Toast toast = null;

    /**
     * serviceBinding is set before bindService, and serviceBound is set in onServiceConnected.
     * onStart binds only when both are false, and onStop unbinds when either is true and then
     * clears both, so a binding still in flight is released too.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set in onServiceConnected and cleared in onDestroy. It is absent before the first
     * connection, which is why callers check it for null.
     */
    private AudioService audioService;
    
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = false;

    /**
     * The shared model. The adapter draws it, the service is handed it, the receivers replace it,
     * and play and share actions read its current index. It stays null until onCreate builds it or
     * the manager delivers it.
     */
    private Playlist playlist;
    
    private AudioCacheService audioCacheService;
    
    /**
     * Same bind bookkeeping as serviceBound and serviceBinding, applied to the cache service.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    private CacheStatus serviceTask;
    
    /**
     * false makes onCreateOptionsMenu remove the share item.
     */
    private boolean showShareAction = false;
    
    /**
     * Routes the control-bar buttons. Play, pause and stop go to the service by intent. Prev and
     * next go to the service only when it holds this playlist and otherwise just move the local
     * selection. The shuffle and repeat indicators cycle their modes, and a null view does
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                // The playlist is handed over before the play intent so the service starts this
                // list, at its current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);

                audioService.playerType = PLAYER_TYPE_AUDIO;
                
                // The action string comes from the service and the component from its runtime
                // class, so the intent reaches the same service that is bound.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                startIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
                startService(startIntent);
                getAnalyticsEventName(); getActivityTitleForAnalytics();
            }
            break;
            
        case R.id.pause:
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            break;
            
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            break;
            
        case R.id.prev:
            // When the service does not hold this playlist, only the local current index moves and
            // the rows redraw; nothing starts playing.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else {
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
            break;
            
        case R.id.next:
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else {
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
            break;
         
        case R.id.indicator_shuffle:
            // Shuffle toggles between two modes. Any mode other than SEQUENTIAL switches back to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
            }
            break;
            
        case R.id.indicator_repeat:
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap selects ONE_TRACK.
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
            default:
                break;
            }
            break;
        }
    }

    /**
     * The trackInfo fields hold the track info dialog's text. The lookup callbacks fill them,
     * onPrepareDialog shows them, and they round-trip through the saved-instance bundle so the
     * dialog survives recreation.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    /**
     * Track whose info lookup is in progress. It is set before RETRIEVING_TRACK_INFO_DIALOG is
     * shown, read by onPrepareDialog to start the lookup, and cleared by the result callbacks, by
     * cancellation and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, cancelled by the progress dialog's cancel listener and by
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * True when the track arrays need the playlist manager. It makes onStop save the playlist and
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected uses it once, playing track 0 if the service is stopped or paused on
     * another playlist.
     */
    private boolean autoStart;

    /**
     * Uri of the last stream whose info request failed with an HTTP or bad-HTML error. isNewHtml
     * returns false for it, so opening that stream's info again skips the network and shows basic
     * info. volatile makes a write from the listener visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Set when the activity retains a non-configuration instance and cleared again in onPause.
     */
    private boolean configurationChanging;
    
    /**
     * Looks up the current-time view lazily because the reference can be null before the controls
     * are inflated or after onStop. With no such view the text is dropped.
     */
    private void setTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to the
     * main thread's looper. The lookup callbacks use it to touch dialogs and views on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoDescription;
    
    String trackInfoShoutcast;

    boolean showingTrackInfo;

    /**
     * Inflated in onCreateDialog and kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * The last text put in the title through setTrackTitle. It is saved in the bundle so the title
     * can be restored before any service broadcast arrives.
     */
    private String statusText;

    /**
     * Cache reconciliation task. onStop cancels it, and its loops stop at their next isCancelled
     * check.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Stores the type and track index, then checks WRITE_EXTERNAL_STORAGE. If granted, it sets the
     * sound at once and clears the pending pair. If not, it requests the permission, first showing
     * a yes/no explanation when Android says a rationale is due. The answer arrives in
     * onRequestPermissionsResult with the type as request code, and that handler uses the stored
     * track index.
     */
    private void requestSetRingtone(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionCode = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Declining or cancelling the explanation clears the pending pair, so a later
                // result cannot act on it.
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                case DialogInterface.BUTTON_POSITIVE :
                                    ActivityCompat.requestPermissions(Radio160482.this, 
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                    
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionCode = -1;
                                    return;
                                }
                            }
                        }, 
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, 
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // A type other than the three REQUEST_ values has no effect, but the pending pair is
            // still cleared.
            switch (type) {
            case REQUEST_SET_RINGTONE:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
                
            case REQUEST_SET_NOTIFICATION:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case REQUEST_SET_ALARM:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionType = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED. Read-only and every other state count
     * as unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Each tick flips the time text's visibility. titleBlink starts false, so the first tick hides
     * the text and sets the flag to true, and the second tick shows it again. Callers force the
     * view visible after stopping because a stop can land on the hidden phase.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(titleBlink ? View.VISIBLE : View.INVISIBLE);
                    titleBlink = !titleBlink;
                }
            }
        });
    
    
    private boolean titleBlink = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Refreshes the seek bar and time text from the service and reposts itself one second later
     * while the service reports playing, so the loop ends by itself on pause or stop. A position
     * of -1 shows "0:00". Without a seek bar, it reposts on the time view instead.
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
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * On connection, it takes the service reference, refreshes the now-playing display, restarts
     * the blink when paused, reconciles the two playlists and runs any pending auto-play. It
     * follows the bind from onStart or playTrack, so this is where the screen first learns the
     * service's state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                serviceBound = true;
                updateNowPlaying();
                if (audioService != null && isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start(); // Blink while paused
                        }
                    }
                }
                // If the service holds a non-empty playlist that isSamePlaylist matches, the
                // service's copy is adopted so both sides share one object. If the service holds
                // no playlist or an empty one, this screen's playlist is handed over. A non-empty
                // playlist from elsewhere is left playing.
                if (playlist != null && audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist != null && svcPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            // The service already holds this playlist, so use its copy.
                            playlist = svcPlaylist;
                            audioService.playerType = PLAYER_TYPE_AUDIO;
                            audioService.setAutoStart(false);
                            AudioListAdapter rvAdapter = (AudioListAdapter)recyclerView.getAdapter();
                            if (rvAdapter != null) {
                                rvAdapter.setPlaylist(svcPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setAutoStart(false);
                    }
                    
                    // A track index passed in the launch intent wins over plain auto-start. Both
                    // are consumed here so they fire only once. Like refreshList, this plays only
                    // when the service is stopped, or paused on a different playlist.
                    boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoStart = false;
                    }
                    else if (autoStart) {
                        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                            playTrack(0);
                        }
                        autoStart = false;
                    }
                }
            }
            // Only the bound flag is cleared. audioService keeps its last value until onDestroy.
            @Override
            public void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        
    /**
     * On connection, it points the cache service at the shared cache file and folds the older
     * per-screen file into it, merging that file and then deleting it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            String oldFilename = "Radio160482_cache.dat";
            audioCacheService.mergeAndDeleteFile(oldFilename);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceTask = null;
        }
    };
    
    /**
     * Colors the control icons and texts. -1 means use the primary color of the theme named by the
     * toolbar_theme attribute; if that attribute resolves to 0, the previous iconColor stays.
     * iconColorDark is then derived from the same theme's secondary color.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
                iconColor = themeColor;
            }
        }
        else {
            iconColor = themeColor;
        }
        iconColorDark = iconColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId), iconColor);
        }
        
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * A spinner request made before the options menu exists is remembered in refreshPending and
     * replayed by onCreateOptionsMenu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view is what shows the spinner, and collapsing
            // it in hideRefreshProgress removes it.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            // Shown once the refresh action exists
            refreshPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }
    
    /**
     * The text is stored before the view lookup, so the bundle keeps it even when the title view
     * is not available yet.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /**
     * The pause button is visible only when isPlaying is true and the service holds this playlist,
     * and the play button gets the opposite visibility. For example, while the service plays
     * another playlist the play button shows even though audio is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingPlaylist = (isPlaying && isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingPlaylist) {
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
            if (isPlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The mode comes from the local playlist first, then from the service's shuffle mode, and
     * finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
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
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceID;
        
        switch(ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            resourceID = R.string.ringtone;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceID = R.string.notification_sound;
            break;
            
        case RingtoneManager.TYPE_ALARM:
            resourceID = R.string.alarm_sound;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: "+String.valueOf(ringtoneType));
        }
        
        return getString(resourceID);
    }
    
    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and, for ringtones only, that a telephony radio exists. The
     * first failure shows a toast and stops. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and reports back by broadcast.
     */
    private void setRingtone(int trackIndex, final int type) {
        boolean externalStorageMounted = isStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setRingtoneIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports none,
     * which blocks ringtones and hides the ringtone menu entry.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sets the local index, then fetches the row's item through the adapter. Nothing is sent
     * unless both that item and the service exist, in which case the service gets this playlist
     * with auto-start off and is told to play the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter rvAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (rvAdapter != null ? rvAdapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.playerType = PLAYER_TYPE_AUDIO;
            audioService.setAutoStart(false);
            
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes updateNowPlaying write the service's
            // now-playing text again, since it sets the title only when that reference is null.
            trackTitleView = null;
            // When not yet bound, the same start intent is used to bind. onServiceConnected then
            // updates the display, which is why the method returns early.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Keeps the service's playing item selected when a new copy of the same playlist replaces the
     * old one. If the service's copy differs in content but isSamePlaylist matches, the service's
     * index is kept when it still points at the service's current item. Otherwise that item is
     * searched for in the new copy, by item and then by uri, and the index is applied only if
     * valid. Playback state is then copied and the new copy handed over, unless the service plays
     * another playlist.
     */
    private void syncServicePlaylist(Playlist currentPlaylist) {
        if (audioService != null && currentPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // The service plays another playlist, so leave it alone:
                    if (!svcPlaylist.isSamePlaylist(currentPlaylist)) {
                        return;
                    }
                    int newActiveIndex = svcPlaylist.getCurrentIndex();
                    if (newActiveIndex == -1 
                            || !AudioItem.areSame(svcPlaylist.getItem(newActiveIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            // First try searching by item, then by its uri:
                            newActiveIndex = currentPlaylist.indexOf(currentAudioItem);
                            if (newActiveIndex == -1) {
                                newActiveIndex = currentPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else {
                            newActiveIndex = -1;
                        }
                    }
                    if (currentPlaylist.isValidIndex(newActiveIndex)) {
                        currentPlaylist.setCurrentIndex(newActiveIndex);
                    }
                }
                currentPlaylist.playerState = audioService.getPlaybackState();
            }
            
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = PLAYER_TYPE_AUDIO;
        }
    }
    
    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, then stores
     * its enum name under PLAYLIST_MODE with a synchronous commit. A null or empty prompt skips
     * the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String prompt) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist svcPlaylist;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        } else {
            svcPlaylist = null;
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Same pattern for repeat mode, except that the service is told through setRepeatMode and the
     * name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String prompt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * Empty messages are ignored. The single toast is created lazily with empty text and reused
     * after that.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.mivorio.dev531981.app560581.MivorioActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters. The controls stub is inflated before the buttons are looked up, the
        // RecyclerView and its layout manager exist before refreshList can run, and saved state is
        // restored before the playlist request so the load's maximum age can depend on whether a
        // track info dialog was open.
        super.onCreate(savedInstanceState);
        
        // Local broadcasts reach only receivers in this process; onStart registers the three
        // receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio160482_activity_title);
        
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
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

        // Later code uses recyclerView without null checks, so the layout must provide it. Fixed
        // size tells RecyclerView that adapter changes do not alter its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameId == -1) {
            appNameId = AppDefaults.getDefaultIndex(this);
        }
        
        // True when the info dialog was open, or an info lookup was pending, before recreation. In
        // either case the saved playlist is loaded with a maximum age of 0 instead of one day.
        boolean showingTrackInfoOnRotate = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            showingTrackInfoOnRotate = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingItem = (AudioItem)savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                showingTrackInfoOnRotate = true;
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }
        
        Intent startIntent = getIntent();
        boolean startedFromNotification = false;
        // Launch extras are read only on a fresh start, so a recreation does not replay them.
        // EXTRA_AUTO_PLAY_TRACK defaults to -1, meaning no track, and auto-start is armed only
        // when the launch is not marked fromNotification.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoStart = (savedInstanceState == null && !startedFromNotification ? true : false);
        
        if (!Radio160482_PlaylistManager.isLoading(this)) {
            // Expandable track arrays go through the manager. The refresh action is enabled, and a
            // load is requested with a maximum age of 1000*60*60*24 = 86,400,000 ms, which is one
            // day, or 0 when the info dialog is involved.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio160482_track_types, R.array.Radio160482_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(showingTrackInfo || showingTrackInfoOnRotate ? 0 : 1000*60*60*24);
            }
            else {
                // Build the playlist directly from the track resource arrays:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The folder is also the asset prefix that onPrepareDialog uses for asset tracks,
                // and the class name becomes the playlist id.
                builder.folder = "Radio160482/radio_playlist_5";
                Playlist.PlaylistBuilder trackBuilder = builder
                        .addTracks(this, R.array.Radio160482_track_files, R.array.Radio160482_track_titles, R.array.Radio160482_track_descriptions, R.array.Radio160482_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is already busy, no new request is made and the result arrives
            // through PlaylistManagerReceiver. The flags are recomputed only on a fresh start,
            // because a recreation restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio160482_track_types, R.array.Radio160482_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio160482_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display dsp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (dsp != null) {
            lastRotation = dsp.getRotation();
        }
        
        // Theme defaults apply until onToolbarSwatchReady supplies real colors.
        applyToolbarTheme(-1);
    }
    
    /**
     * Creates the adapter on first use, with this activity in all three listener roles, or hands
     * the existing adapter the new playlist, then restores the saved scroll position. Pending
     * auto-play is handled here as well as in onServiceConnected because either the playlist or
     * the service may become ready second.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160482));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        restoreListPosition();
        
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Plays only when the service is stopped, or paused on another playlist, so an
                // existing session of this playlist is not restarted. Returning while this
                // playlist is paused leaves it paused, and the pending request is still used up.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStart = false;
            }
            else if (autoStart) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoStart = false;
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat settings, unlike getPreferences in
     * saveListPosition, which is private to this activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist is published to the manager's static slot before the save service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.action.SAVE", null, this, Radio160482_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160482_playlist.json");
        Radio160482_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }
    
    /**
     * Clears the lookup state at once, then posts the dialog work to the handler because callers
     * may run off the UI thread. The retrieving dialog is removed before the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. With real stream info, the title becomes the item
     * title, two line separators and the song title when there is one. The stream block lists
     * online or offline status, current and unique listeners, peak and maximum listeners, and
     * bitrate. StreamInfo.empty() is compared by identity and gives the bare title with no block.
     * Artist, album and year are blanked.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastInfo;
        if (info != null && 
                info != StreamInfo.empty()) {
            String NL = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder();
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title+NL+NL+info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            if (info.streamStatus != 0) {
                sb.append(getString(R.string.metadata_status_online)).append(NL);
            }
            else {
                sb.append(getString(R.string.metadata_status_offline)).append(NL);
            }
            sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(NL);
            sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(NL);
            sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(NL);
            sb.append(getString(R.string.metadata_bitrate, info.bitrate));
            shoutcastInfo = sb.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for any non-null uri other than the last one that failed, so a failing stream is
     * queried once and afterwards shows basic info.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True when the cache service is bound and resolves a non-empty name to an existing file. With
     * no service bound it is false, which the sync task treats the same as a missing file.
     */
    private boolean cacheFileExists(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * Posted when the retrieving dialog is prepared without a pending item; it removes the dialog
     * and toasts an error.
     */
    private final static class ToastErrorTask implements Runnable {
        private Radio160482 activity;
        ToastErrorTask(Radio160482 activity) {
            this.activity = activity;
        }
        @Override
        public void run() {
            activity.removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
            activity.showToast(activity.getString(R.string.error_get_track_info));
        }
    }
    
    /**
     * Listener for asset and remote lookups. On a result it clears the lookup state and fills the
     * dialog fields on the UI thread. A null track falls back to the title, artist, album and year
     * stored on the item itself.
     */
    final static class TrackInfoLoadedTask implements TrackInfoListener {
        private Radio160482 activity;
        private AudioItem item;
        TrackInfoLoadedTask(Radio160482 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void onTrackInfo(final TrackInfo track) {
            activity.infoTask = null;
            activity.pendingItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
                        TrackInfo info = track != null ? track : new TrackInfo(item.title, item.artist, item.album, item.year);
                        activity.trackInfoTitle = info.title;
                        activity.trackInfoAlbum = info.album;
                        activity.trackInfoArtist = info.artist;
                        activity.trackInfoYear = info.year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }
    
    /**
     * Shows the info dialog with empty stream info, so only the item's title and description
     * appear. It is posted when an asset cannot be opened.
     */
    final static class BasicTrackInfoTask implements Runnable {
        private Radio160482 activity;
        private AudioItem item;
        BasicTrackInfoTask(Radio160482 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }
        @Override
        public void run() {
            activity.showTrackInfo(item, StreamInfo.empty());
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * with back calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, 
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /*
     * (non-Javadoc)
     * @see com.mivorio.dev531981.app560581.MivorioActivity#onDelayedAdLoad()
     */
    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container after the parent's delayed ad step.
        super.onDelayedAdLoad();
        
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));            
    }

    /**
     * Asks the manager to read the saved playlist file, passing the maximum age through unchanged.
     * The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.action.LOAD", null, this, Radio160482_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160482_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }
    
    /**
     * Seeds the manager's static slot with an empty playlist that carries the folder, id and
     * modes. It then passes the resource ids of the four track arrays so the manager builds the
     * entries itself and saves when done. The spinner is shown here and hidden by the EXPANDED or
     * ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160482_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160482/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio160482_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Radio160482_track_files);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Radio160482_track_titles);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Radio160482_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Radio160482_track_types);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", 
                "Radio160482_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }
    
    /**
     * Builds "title (album, artist, year)" from the non-empty parts: "Song" with album "LP", no
     * artist and year "1999" gives "Song (LP, 1999)". The uri follows after a space when
     * shareable. Without a title the uri alone is used. The result is wrapped in listening_to;
     * with neither title nor uri it is an empty string.
     */
    private String nowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", "+artist;
                            if (hasYear) {
                                title += ", "+year;
                            }
                        } else {
                            if (hasYear) {
                                title += ", "+year;
                            }
                        }
                    } else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", "+year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (track.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " "+track.uri;
                    } else {
                        nowPlayingText = track.uri;
                    }
                }
            }
            else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }
    
    /**
     * The foreground color goes to applyToolbarTheme, where -1 falls back to the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int toolbarForeColor) {
        // -1 keeps the theme's default background.
        if (toolbarBackColor != -1) {
            toolbarColor = toolbarBackColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(toolbarForeColor);
    }
    
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved in the bundle.
     */
    private boolean needRefresh;

    /**
     * Track index from the launch intent, or -1 when there is none; it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Negative indexes are ignored; otherwise the tapped row plays through playTrack.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName(); getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Track info is added when the row has an item,
     * then ringtone, notification, alarm and share entries as their flags allow, with ringtone
     * also requiring telephony. Each entry carries the row index as its item id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Reconciles cache entries with the files on disk and with playback, off the UI thread. It
     * returns whether anything changed so onPostExecute can decide on a redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio160482 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // With the service bound, each track's cache availability is checked, queued
            // prefetches are started, stale playing states are stopped and the current track's
            // state is set. Without the service, only availability is reconciled.
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isPlayingThisPlaylist 
                            ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i<trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.available) {
                                    // The cached file is gone or caching is disabled:
                                    if (!(cacheEnabled && activity.cacheFileExists(item.filePath))) {
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry not yet marked available becomes
                                    // available when caching is enabled and its file exists;
                                    // otherwise it goes back to NONE.
                                    if (cacheEnabled && activity.cacheFileExists(item.filePath)) {
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState itemState = item.state;
                                // Queued downloads start only when prefetch is enabled and the
                                // track is downloadable and not a live stream.
                                if (prefetchEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // This track is no longer the one being played:
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The playing track's entry records whether the service is streaming,
                            // playing from a file or paused. When the service is neither playing
                            // nor paused, the entry is left as it is.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service, only availability is checked, so play states stay
                    // untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i<trackCount && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(url);
                                if (item.available) {
                                    if (!(cacheEnabled && activity.cacheFileExists(item.filePath))) {
                                        activity.audioCacheService.setItemAvailable(url, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(item.filePath)) {
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or an unchanged cache causes no redraw.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
        
    }
    
    /**
     * Handles the return from the write-settings screen. If the permission is now granted and a
     * request is pending, requestSetRingtone continues with the storage check; otherwise the
     * pending pair is dropped.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch(request) {
        case REQUEST_MODIFY_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionCode != -1) {
                    requestSetRingtone(pendingPermissionType, pendingPermissionCode);
                }
            }
            else {
                // Fail silently
                pendingPermissionType = -1;
                pendingPermissionCode = -1;
            }
            break;
        }        
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Settings.System.canWrite exists only from API 23; on older versions this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending pair and asks for confirmation. Yes opens the system write-settings
     * screen for this package with REQUEST_MODIFY_WRITE_SETTINGS, and its result resumes the
     * request in onActivityResult.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionCode = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_POSITIVE :
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                            startActivityForResult(intent, REQUEST_MODIFY_WRITE_SETTINGS);
                            break;
                            
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionCode = -1;
                            return;
                        }
                    }
                }, 
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }
    
    /**
     * The item id carries the row index and the group id carries the action. An id of -1 and
     * unknown groups go to the parent, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem track = null;
        boolean needToRefresh = false;
        switch (item.getGroupId()) {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // pendingItem must be set before showDialog because onPrepareDialog reads
                        // it to start the lookup.
                        pendingItem = track;
                        showDialog(RETRIEVING_TRACK_INFO_DIALOG);
                    }
                }
                break;
                
        case CONTEXT_GROUP_RINGTONE:
            // Ringtone, notification and alarm each check the write-settings permission first and
            // the storage permission second.
            if (ringtoneAllowed) {
                if (!canWriteSettings()) {
                    requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                }
                else {
                    requestSetRingtone(REQUEST_SET_RINGTONE, trackIndex);
                }
            }
            break;
            
        case CONTEXT_GROUP_NOTIFICATION_SOUND:
            if (notificationAllowed) {
                if (!canWriteSettings()) {
                    requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
                }
                else {
                    requestSetRingtone(REQUEST_SET_NOTIFICATION, trackIndex);
                }
            }
            break;
            
        case CONTEXT_GROUP_ALARM_SOUND:
            if (alarmAllowed) {
                if (!canWriteSettings()) {
                    requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
                }
                else {
                    requestSetRingtone(REQUEST_SET_ALARM, trackIndex);
                }
            }
            break;
            
        case CONTEXT_GROUP_SHARE:
            if (shareAllowed) {
                // Shares the row's now-playing text, or the listening_to text with the app name
                // when the track gives none.
                String shareText = "";
                if (playlist != null) {
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        shareText = nowPlayingText(track);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    }
                    else {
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
        
        case CONTEXT_GROUP_PLAY:
            if (playlist != null) {
                track = playlist.getItem(trackIndex);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    // Distinct request codes from RequestCodes.next stop PendingIntent.getService
                    // from returning an earlier PendingIntent with an equal intent and its old
                    // extras.
                    int pendingIntentID = RequestCodes.next();
                    Playlist trackPlaylist = playlist;
                    String trackTitle = track.title;
                    Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", 
                            trackIndex);
                    playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 
                            PLAYER_TYPE_AUDIO);
                    if (trackPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", 
                                trackPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio160482_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", trackTitle);
                    }
                    // A PendingIntent that loads this playlist's file travels inside the play
                    // request.
                    Intent loadIntent = Radio160482_PlaylistManager.buildLoadIntent(this, "Radio160482_playlist.json");
                    PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                    playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",  
                            load);
                    PendingIntent pi = PendingIntent.getService(this, pendingIntentID, 
                            playIntent, 0);
                    // The play PendingIntent goes to the cache service with the download request:
                    // directly when the cache service is bound, otherwise through a DOWNLOAD
                    // intent with AUTOPLAY true.
                    if (pi != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true, pi);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, 
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        getAnalyticsEventName(); getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            
        case CONTEXT_GROUP_CACHE:
            // Downloads without playing, for downloadable non-live tracks, through the bound
            // service or a DOWNLOAD intent with AUTOPLAY false.
            if (playlist != null) {
                track = playlist.getItem(trackIndex);
                if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(track.uri);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, 
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", track.uri);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
            
        case CONTEXT_GROUP_CACHE_ALL:
            // Cancels the row's download; without a bound cache service nothing happens.
            if (playlist != null && audioCacheService != null) {
                track = playlist.getItem(trackIndex);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;

        case CONTEXT_GROUP_PLAY_TRACK:
        case CONTEXT_GROUP_RESUME_TRACK:
            playTrack(trackIndex);
            getAnalyticsEventName(); getActivityTitleForAnalytics();
            break;
            
        case CONTEXT_GROUP_TOGGLE_CACHE_PREF:
            // Deletes the row's cached file, by a direct call when bound or by a DELETE intent
            // otherwise.
            if (playlist != null) {
                track = playlist.getItem(trackIndex);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(track.uri);
                    }
                    else {
                        intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, 
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", track.uri);
                        startService(intent);
                    }
                }
            }
            break;
            
        case CONTEXT_GROUP_PAUSE:
            // Pause, and below it replay, act only when the service holds this playlist and the
            // row is its current track. Replay sends a stop.
            if (audioService != null && playlist != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
                
                if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                    audioService.setAutoStart(false);
                    
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            
        case CONTEXT_GROUP_REPLAY:
            if (audioService != null && playlist != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
                
                if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                    audioService.setAutoStart(false);
                    
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            
        case CONTEXT_GROUP_PLAY_NEXT:
            // The row's saved progress is reset to 0 whenever the cache service is bound, and
            // playback also stops when the row is the current track. The list redraws after
            // either.
            if (audioService != null && playlist != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); 
                
                if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        String url = playlist.getUri(trackIndex);
                        audioCacheService.setItemProgress(url, 0);
                    }
                    needToRefresh = true;
                }
                else if (audioCacheService != null) {
                    String url = playlist.getUri(trackIndex);
                    audioCacheService.setItemProgress(url, 0);
                    needToRefresh = true;
                }
                if (needToRefresh) {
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
     * Managed dialogs: each id is built once and reused until removeDialog, and onPrepareDialog
     * fills it on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case TRACK_INFO_DIALOG:
            // The view is kept in a field so onPrepareDialog can fill it. OK and cancel both clear
            // showingTrackInfo so the dialog is not saved as open.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            
        case RETRIEVING_TRACK_INFO_DIALOG:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            // Cancelling the progress dialog stops the lookup and removes the dialog so a fresh
            // one is built next time. With no task running, cancelling only dismisses it.
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(RETRIEVING_TRACK_INFO_DIALOG);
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
        // The share item is kept only when showShareAction is set, and the refresh item only when
        // needRefresh is. A spinner requested before the menu existed is shown now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items whose handler returns false fall through to the parent.
        boolean handled;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before re-expanding so refreshList can restore it when
            // the new playlist arrives.
            saveListPosition();
            expandPlaylist();
            getAnalyticsEventName(); getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
            break;

        case R.id.share:
            // Share text prefers the service's now-playing text, wrapped in listening_to unless it
            // is the no-track placeholder, with the uri appended for a remote item. Without a
            // current service track it uses the local current item. For example, text "Song" and
            // uri "u" give listening_to("Song") followed by " u".
            String shareText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = nowPlayingText(playlist.getCurrentItem());
            }
            // Falls back to the listening_to text with the app name.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppDefaults.getAppName(this, appNameId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);
            handled = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each section's heading, divider and text are shown only when its
        // field is non-empty, and the title falls back to track_has_no_title. For the retrieving
        // dialog, preparing it is what starts the lookup.
        super.onPrepareDialog(id, dialog);
        
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                        // The scroll is posted so it runs after the new text is laid out. It
                        // restores the offset saved before recreation, while showTrackInfo and
                        // TrackInfoLoadedTask reset it to 0 for a new track.
                        final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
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
            }
        }
        else if (id == RETRIEVING_TRACK_INFO_DIALOG) {
            if (pendingItem != null) {
                // Live streams query stream info unless their uri failed last time, in which case
                // basic info is shown at once.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        final AudioItem itemFinal = pendingItem;
                        pendingItem = itemFinal;
                        ItemResultListener listener = new ItemResultListener(this, itemFinal);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{itemFinal.uri});
                    }
                    else {
                        showTrackInfo(pendingItem, StreamInfo.empty());
                    }
                } else {
                    final AudioItem itemFinal = pendingItem;
                    pendingItem = itemFinal;
                    TrackInfoLoadedTask listener = new TrackInfoLoadedTask(this, itemFinal);
                    // Assets open a descriptor from the playlist folder plus the file name; for
                    // example, folder "f" and uri "a.mp3" open "f/a.mp3". A null or empty folder
                    // leaves the uri unchanged.
                    if (itemFinal.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filename = itemFinal.uri;
                            String folder = playlist != null ? playlist.folder : "Radio160482/radio_playlist_5";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder+"/"+filename;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // basic info is posted instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new BasicTrackInfoTask(this, itemFinal));
                            }
                        }
                    }
                    else {
                        // Other tracks are looked up remotely by uri.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{itemFinal.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to look up, so an error toast is posted.
                if (handler != null) {
                    handler.post(new ToastErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise none is saved and onCreate restores 0.
        if (pendingItem != null) {
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved whenever the screen leaves the foreground.
        saveListPosition();
        configurationChanging = false;
    }

    /*
     * (non-Javadoc)
     * @see com.mivorio.dev531981.app560581.MivorioActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    
    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when none is fully visible, in this activity's
        // own preferences, together with the playlist's player state name and current index.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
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
    
    private void restoreListPosition() {
        // Scrolls back to the stored row, 0 by default; refreshList calls this after setting the
        // adapter.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onStart() {
        // Reads the player-type preference, binds the player and cache services unless already
        // bound or binding, and registers the three receivers unless already registered, so a
        // repeated onStart does not duplicate them. The display is refreshed at the end from
        // whatever service reference is held.
        super.onStart();
        
        playlistMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type ride on the bind intent, and BIND_AUTO_CREATE
            // creates the service if needed.
            Intent bindIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", PLAYER_TYPE_AUDIO);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }
    
    private void updateNowPlaying() {
        // Acts only when the service holds this playlist. It shows the position or "0:00",
        // restarts the one-second progress loop while playing and sets the buttons. The title is
        // set only when the cached title view is null, which playTrack and onStop arrange.
        if (audioService != null && isPlayingPlaylist()) {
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
                boolean playing = audioService.isPlaying();
                if (currentTimeView != null) {
                    if (playing) {
                        // Removing first keeps a single progress loop when this runs repeatedly.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } 
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
        
    private boolean isPlayingPlaylist() {
        // True when the service holds this playlist, whether playing, paused or stopped.
        return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    public void onStop() {
        // Saves an expandable playlist when the manager is idle, cancels the cache task, unbinds
        // both services, unregisters the receivers, stops the blink and the progress loop, and
        // drops cached views so they are looked up again after onStart.
        super.onStop();
        
        if (playlistExpandable) {
            if (!Radio160482_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when bound or still binding. Both flags reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink and the progress loop start again when the service connects after onStart.
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    
    @Override
    public void onDestroy() {
        // Cancels any lookup and drops the service reference before the parent's teardown.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // The request code is the REQUEST_ type, so a grant sets that kind of sound for the stored
        // track index. A denial does nothing, and the pending pair is cleared either way.
        switch (requestCode) {
        case REQUEST_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] 
                    == PackageManager.PERMISSION_GRANTED) {
                setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
            }
            break;
        
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionType = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, resumes ads and repeats the manager's last finished step. An
        // EXPANDED status re-expands, a SAVED status reloads with a one-day maximum age, and other
        // statuses do nothing.
        super.onRestart();
        
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio160482_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }
    
    /**
     * Receives stream-info results. Success shows the info dialog, and HTTP or bad-HTML errors
     * record the uri so that isNewHtml skips it next time.
     */
    private static class ItemResultListener implements StreamInfoTask.DownloadListener2 {
        
        private Radio160482 activity;
        AudioItem item;
        
        ItemResultListener(Radio160482 activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onStreamInfo(final StreamInfo info) {
            activity.showTrackInfo(item, info);
        }

        @Override
        public void onError(String uri, int code) {
            if (code == StreamInfoTask.ERROR_HTTP || code == StreamInfoTask.ERROR_BAD_HTML) {
                activity.lastBadHtml = uri;
            }
        }
        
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
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
