/*
 * Shows a radio playlist in a RecyclerView and drives playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks the download and play state of each track.
 * onStart binds both services and registers three local broadcast receivers, and onStop releases
 * them, so the service fields and receivers are only live between those two calls. The playlist is
 * either built straight from resource arrays or, when expandable, loaded or expanded by
 * Radio160497_PlaylistManager, whose broadcasts install the result and hand it to the service.
 * Auto-play runs in whichever of refreshPlaylistView or onServiceConnected first sees both the
 * playlist and the service, and both clear the pending flags. Track info comes from background
 * info tasks whose listeners post dialog changes back through mainHandler.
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
 * Activity that shows the radio playlist and its playback controls.
 */
public class Radio160497
extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    //-----------------------------------
    // Constants
    //-----------------------------------

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the progress dialog shown while track info loads; showing it makes onPrepareDialog
     * start the fetch, and the fetch result removes it and shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //-----------------------------------
    // Inner types
    //-----------------------------------

    final class CacheSyncTask
    extends AsyncTask<Object, String, Boolean> {

        /**
         * Activity whose playlist, bound services and list view the task reads and updates from
         * the background thread and from onPostExecute.
         */
        Radio160497 activity;

        CacheSyncTask(Radio160497 activity) {
            this.activity = activity;
        }

            /*
             * Sync the cache states with the audio playlist.
             */
        @Override
        protected final Boolean doInBackground( Object[] objects )
        {
            // Copied into a local, so the whole pass works on one playlist object even if a
            // broadcast installs a new one in the field meanwhile.
            Playlist playlist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task returns false so no redraw happens.
            if (playlist != null && activity.audioCacheService != null) {

                // Both settings are read once per run; a change made during the loop takes effect
                // on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoCacheNew = CacheSettings.isAutoDownloadEnabled();

                // With the audio service bound, the pass also reconciles play states against what
                // the service is doing; the else branch below only reconciles file availability.
                if (activity.audioService != null) {

                    // Only when the service holds this same playlist can one of these rows be the
                    // service's current track.
                    boolean isPlaylistShowing = playlist.isSamePlaylist( activity.audioService.getPlaylist() );

                    // When another playlist is playing, an empty item is compared instead, so
                    // isSameAs matches no row and no row counts as current.
                    AudioItem currentItem = isPlaylistShowing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    // isCancelled is checked on every pass, so cancel(true) from onStop ends a
                    // long loop early instead of running through every track.
                    for( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ ) {
                        AudioItem item = playlist.getItem( trackIndex );
                        if ( item == null ) {
                            continue;
                        }
                        // Cache entries are keyed by the item's uri, so the same uri in two
                        // playlists shares one cache entry.
                        String itemKey = item.uri;
                        boolean isCurrentTrack = item.isSameAs( currentItem );

                        if (activity.audioCacheService.hasItem( itemKey )) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                            // An entry marked available loses that mark when caching is off or its
                            // file is gone. Example: cache disabled with the file still present
                            // still gives unavailable, because both conditions must hold to keep
                            // it.
                            if (cacheItem.available) {
                                // The cached file is gone or may not be used.
                                if (!(cacheEnabled && activity.isCachedFileOnDisk(cacheItem.filePath))) {
                                    activity.audioCacheService.setItemAvailable(itemKey, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry not yet marked available becomes available
                                // when caching is on and its file exists; otherwise its state is
                                // reset to NONE.
                                if (cacheEnabled && activity.isCachedFileOnDisk( cacheItem.filePath )) {
                                    activity.audioCacheService.setItemAvailable(itemKey, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                }
                                // Both outcomes above change the entry, so the list must be
                                // redrawn.
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED entry starts downloading unless it
                            // is a live stream or not downloadable; otherwise an entry still
                            // marked PLAYING or STREAMING that is not the service's current track
                            // of this playlist is set to STOPPED.
                            if (autoCacheNew && state == CacheItem.CacheState.QUEUED ) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile( item.uri );
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaylistShowing || !isCurrentTrack)) {
                                activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // For the current track the service's live state is written last:
                        // STREAMING or PLAYING while it plays, PAUSED while paused; a stopped
                        // service leaves the entry as the steps above set it.
                        if (isPlaylistShowing && isCurrentTrack) {
                            // Update with the most current state.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if ( activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {

                    // Without the audio service only file availability is reconciled; play states
                    // such as PLAYING are left as they are.
                    int trackCount = playlist.size();
                    for( int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++ ) {

                        AudioItem item = playlist.getItem(trackIndex);
                        if ( item == null ) {
                            continue;
                        }
                        String itemKey = item.uri;

                        if (activity.audioCacheService.hasItem( itemKey )) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemKey);
                            if (cacheItem.available) {
                                // An available entry whose file is still usable needs no update,
                                // so the loop moves on without marking a change.
                                if (cacheEnabled && activity.isCachedFileOnDisk(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemAvailable(itemKey, false);
                            } else {
                                // Entries that are neither available nor DOWNLOADED are left
                                // untouched.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileOnDisk( cacheItem.filePath )) {
                                    activity.audioCacheService.setItemAvailable(itemKey, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemKey, CacheItem.CacheState.NONE);
                                }
                            }
                            // Reached only after one of the updates above, because every path that
                            // changes nothing continues the loop first.
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The result feeds onPostExecute, which redraws the list only when it is true.
            return changed;
        }

            /*
             * Called when the background task is complete.
             */
        @Override
        protected final void onPostExecute( Boolean changed )
        {
            // The redraw happens only when the pass changed an entry and the task was not
            // cancelled.
            if ( !this.isCancelled() && changed ) {
                if ( activity.recyclerView != null ) {
                    // notifyDataSetChanged redraws every row, since the pass may have touched any
                    // number of entries.
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
            }
        }

            /*
             * Called when the task gets cancelled while running.
             */
        @Override
        protected final void onCancelled()
        {
        }

    }

    /*
     * Detect when any audio service event occurs.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            // The action selects one of five branches below; an action not listed does nothing.
            String action = intent.getAction();

            // Every broadcast is dropped unless the bound service holds this activity's playlist,
            // which includes the time before the service connects, so this screen only mirrors its
            // own playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ( "com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals( action )) {

                String stateName = intent.getStringExtra( "com.mivorio.dev531981.app560581.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0 );

                // The STATE extra must hold the exact name of an AudioService.PlaybackState constant.
                // valueOf throws for any other value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                // Each state sets the play and pause buttons, the seek bar and the blinking
                // elapsed-time label to match the service.
                switch ( state ) {

                    // Preparing shows the service's now-playing text, resets the position display
                    // to 0:00 and stops any pause blinking before playback begins.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Paused shows the play button and starts the blinker, which flashes the
                    // elapsed time until playback resumes or stops.
                    case Paused:
                        updatePlayButtons(false);
                        if ( blinker != null )
                            blinker.start();
                        break;

                    // Playing refreshes the title and time from the service and makes the time
                    // label steadily visible again.
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // onStop clears the seekBar field, so Stopped looks it up again before
                    // resetting it to zero.
                    case Stopped:
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if ( blinker != null && timeCurrentView != null ) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it is already the no-track text,
                        // which stays shown.
                        if ( statusText != null &&
                                !statusText.equals( getString( R.string.no_track ))) {

                            setTrackTitle("");

                        }
                        break;

                    default:
                        break;

                }

                // The list redraws after any state change so each row's playback indicator follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();

            } else if ( "com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals( action )) {

                // The position extra defaults to 0; both branches update the time label, and the
                // seek bar moves too when it is attached.
                if ( seekBar != null ) {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0 );
                    setTimeText(TimeFormatter.format( seekPosition ));
                }

            } else if ( "com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {

                // A missing or empty text shows the no-track string; a non-empty text is blanked
                // instead while the service is stopped and a real title is showing, matching the
                // Stopped case above.
                String text = intent.getStringExtra( "com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT" );
                if ( text == null || text.length() == 0 )
                    text = getString( R.string.no_track );
                else if ( audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals( getString( R.string.no_track ))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if ( "com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals( action )) {
                // Ignore
            } else if ( "com.mivorio.dev531981.app560581.broadcast.ERROR".equals( action )) {

                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                String message = intent.getStringExtra( "com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE" );
                if ( message != null )
                    setTrackTitle(message);

            }

        }

    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent )
        {
        }

    }

    /*
     * Detect when the "Set Ringtone" service finishes an operation.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals( action )) {
            } else if ( "com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals( action )) {
            }
        }

    }

    /*
     * Detect when the playlist manager finishes an operation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            // A loaded playlist replaces the shown one, keeps the current shuffle mode, forces
            // repeat OFF, is synced with the service, drawn and sent back for saving.
            if ( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
                // Evaluated before the field is replaced, so playlist here still means the old
                // field, not the local declared below; true when the service has no playlist yet
                // or already holds this screen's playlist.
                boolean startingNewTrack = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist( playlist ) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode still sees the old playlist, so the user's shuffle choice carries
                // over to the newly loaded one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot; a null result means the
                // broadcast changes nothing.
                Playlist playlist = Radio160497_PlaylistManager.getCurrentPlaylist();
                if (playlist != null ) {
                    Radio160497.this.playlist = playlist;
                    Radio160497.this.playlist.repeatMode = repeatMode;
                    Radio160497.this.playlist.shuffleMode = shuffleMode;
                    // Done before drawing so the new playlist already carries the service's
                    // current index and play state when rows are bound.
                    ensureCurrentPlaylistIsSet( Radio160497.this.playlist );
                    refreshPlaylistView();
                    // Sends the freshly loaded playlist straight back to the manager for saving
                    // under the same file name.
                    savePlaylist();
                    // When this screen owns playback, the service is pointed at the new object and
                    // playerType is set to 3, the value every request from this activity uses.
                    if ( startingNewTrack ) {
                        audioService.setPlaylist(Radio160497.this.playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused service restarts the blinking time label, the same as
                    // onServiceConnected does.
                    if ( audioService != null ) {
                        if ( isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                            if ( blinker != null )
                                blinker.start();
                        }
                    }
                }

            } else if ( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {

                // When no saved playlist could be loaded, the manager is asked to build and expand
                // one from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same ownership test as for PLAYLIST_LOADED, again read before the field is
                // replaced.
                boolean startingNewTrack = audioService != null &&
                        ( audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist) );

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio160497_PlaylistManager.getCurrentPlaylist();
                if ( playlist != null ) {
                    Radio160497.this.playlist = playlist;
                    Radio160497.this.playlist.repeatMode = repeatMode;
                    Radio160497.this.playlist.shuffleMode = shuffleMode;
                    ensureCurrentPlaylistIsSet( Radio160497.this.playlist );
                    // Unlike the loaded case no save is sent here; the expand request already
                    // carries SAVE_AFTER_EXPANDING.
                    refreshPlaylistView();
                    if ( startingNewTrack ) {
                        audioService.setPlaylist( Radio160497.this.playlist );
                        audioService.playerType = 3;
                    }
                }
                // The refresh spinner stops whether or not an expanded playlist came back.
                stopRefreshAnimation();

            } else if ( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
                // Ignore
            } else if ( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.ERROR".equals( action )) {

                // The STATUS extra must hold the exact name of a PlaylistStatus constant; valueOf
                // throws for any other string, while a missing extra skips the switch.
                String statusName = intent.getStringExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS" );
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        // Only a failed expansion needs handling, and it just ends the spinner
                        // that expandPlaylist started.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation(); // In case we were refreshing.
                            break;

                        default:
                            break;

                    }
                }

            }
        }

    }

    //-----------------------------------
    // Variables
    //-----------------------------------

    // Static

    private static boolean initialized = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether this activity's
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Object

    TrackInfoTask infoTask;

    /**
     * Uri of the last live stream whose status page gave no info; isNewHtml skips fetching it
     * again, and it is kept across recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * Set in onServiceConnected and cleared in onDestroy; null until the bind completes, which is
     * why each use checks it first.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; while it is null, download and delete actions start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so no sync pass keeps running after the services unbind.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheStatus cacheObserver;

    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * object so both share one current index.
     */
    private Playlist playlist;
    /**
     * Mirrors the title label's text so it survives recreation and can be compared with the
     * no-track string.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * True once the audio service connection is established; cleared in onStop and on an
     * unexpected disconnect.
     */
    private boolean serviceBound;
    /**
     * Set when bindService is called; onStop unbinds when either this or serviceBound is set, so a
     * bind still in flight is released too.
     */
    private boolean serviceBinding;
    /**
     * Holds bindService's return value and is set again on connect; a failed bind leaves it false
     * so the next onStart tries again.
     */
    private boolean cacheBound;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True when the resource arrays need expanding by the playlist manager; then the playlist is
     * loaded, expanded and saved through it instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Flipped on each blinker tick to alternate the time label between visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created with the activity on its thread; info listeners post their dialog changes through it
     * so they run on that thread.
     */
    private final Handler mainHandler = new Handler();

    // Ringtone options
    private boolean ringtoneEnabled;
    /**
     * Each of these flags gates one context menu entry and its action: onCreateItemContextMenu
     * adds the entry, and onContextItemSelected acts, only while the flag is true.
     */
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareTrackEnabled;
    private boolean shareMenuEnabled;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * True while the info dialog is up; cleared by its OK and cancel handlers and saved across
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it for the progress dialog, and it
     * is saved so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, restored by a posted scrollTo after the
     * description is set.
     */
    int trackInfoScrollY;

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu starts it
     * once the item is found.
     */
    private boolean startProgressPending;
    /**
     * True on a fresh launch not opened from the notification; cleared after the first auto-play
     * attempt in refreshPlaylistView or onServiceConnected.
     */
    private boolean autoPlayPending;

    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * Rotation of the default display recorded in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Sound type of a ringtone request waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, matching the context menu groups; it doubles as the permission request code, and -1
     * means none pending.
     */
    private int pendingRequestType;
    /**
     * Track index for the pending ringtone request; reset to -1 together with the type whenever a
     * request ends.
     */
    private int pendingTrackIndex;
    /**
     * Track named by the launching intent's AutoPlayTrack extra, -1 for none; it is played at most
     * once and then reset.
     */
    private int autoPlayTrack;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when the item is removed; the spinner
     * helpers do nothing visible while it is null.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 until onCreate replaces it with the default index from AppDefaults.
     */
    int appId;
    private int accentColor;
    private int primaryColor;
    private int secondaryColor;
    /**
     * Reloaded from the podcast preferences on each onStart.
     */
    private PlayerType streamMode;
    /**
     * One toast reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast;

    //-----------------------------------
    // Public methods
    //-----------------------------------

    public Radio160497() {
        // Index and id fields start at -1 to mean unset; the colour fields keep their start value
        // until applyToolbarColor runs from onCreate.
        super();

        appId = -1;
        primaryColor = 0xDFFFFFFF;
        secondaryColor = primaryColor;
        streamMode = PlayerType.STREAM;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        autoPlayTrack = -1;
        displayRotation = -1;
        toast = null;

        serviceBound = false;
        serviceBinding = false;
        blinkVisible = false;

        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareTrackEnabled = false;
        shareMenuEnabled = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int menuItemId = item.getItemId();
        // The group id picks the action and the item id is the track index, as set by
        // onCreateItemContextMenu.
        if (menuItemId != -1) {

            // Groups 1 to 3 set a ringtone, notification or alarm sound, 4 shares, 6 shows track
            // info, 11 to 19 are playback and cache actions; any other group goes to the
            // superclass.
            switch (item.getGroupId()) {

                // Both groups play the chosen track, the same as tapping its row.
                case 14:
                case 15: {
                    // Play now
                    playTrack(menuItemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                // Pausing acts only when the chosen row is the service's current track of this
                // same playlist; otherwise nothing happens but the item still counts as handled.
                case 16: {
                    // Pause item, maybe
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( menuItemId )) {

                        audioService.playerType = 3;
                        audioService.setAutoStart( false );
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService( intent );
                    }
                }
                break;

                // Stopping follows the same rule as pausing: only the service's current track of
                // this playlist is affected.
                case 17: {
                    // Stop item, maybe
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSamePlaylist( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( menuItemId )) {

                        audioService.playerType = 3;
                        audioService.setAutoStart( false );
                        intent = new Intent( audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass() );
                        startService( intent );
                    }
                }
                break;

                // The current track is stopped by a direct service call rather than an intent,
                // then its cached progress is reset to 0; for any other row only the progress is
                // reset.
                case 18: {
                    // Stop item, maybe, and remove it from the cache
                    boolean updated = false;
                    if ( audioService != null && playlist != null ) {

                        boolean isPlaylistShowing = playlist.isSamePlaylist( audioService.getPlaylist() );
                        if ( isPlaylistShowing && playlist.isCurrentIndex( menuItemId )) {

                            audioService.playerType = 3;
                            audioService.setAutoStart( false );
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress( playlist.getUri(menuItemId), 0);
                            }
                            updated = true;

                        } else if ( audioCacheService != null ) {

                            audioCacheService.setItemProgress( playlist.getUri(menuItemId), 0);
                            updated = true;
                        }

                        // The list is redrawn only if a progress reset actually went to the cache
                        // service.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                // Caching needs a downloadable item that is not a live stream; without a bound
                // cache service the request goes by intent with AUTOPLAY false, so the file is
                // fetched but not played.
                case 12: {
                    // Cache now
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( menuItemId );
                        if ( audioItem != null  && audioItem.isDownloadable() && !audioItem.type.isLiveStream() ) {
                            if ( audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                }
                break;

                // Cancelling needs the bound cache service; while it is unbound this does nothing.
                case 13: {
                    // Cancel caching
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                // Builds a play intent for this track, wraps it in a PendingIntent and passes it
                // with the download, as a direct call or as the AUTOPLAY_INTENT extra; the nested
                // load intent lets the audio service reload the saved playlist by file name.
                case 11: {
                    // Download, then play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per PendingIntent keeps getService, called with
                            // flags 0, from returning an earlier matching PendingIntent that still
                            // carries another track's extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            intent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra( "com.mivorio.dev531981.app560581.extra.TRACK_INDEX", menuItemId );
                            intent.putExtra( "com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3 );
                            if (currentPlaylist != null) {
                                intent.putExtra( "com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra( "com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160497_PlaylistManager.getPrefix() );
                            if ( itemTitle != null && !itemTitle.isEmpty() ) {
                                intent.putExtra( "com.mivorio.dev531981.app560581.extra.TITLE", itemTitle );
                            }
                            Intent loadIntent = Radio160497_PlaylistManager.createLoadIntent(this, "Radio160497_playlist.json");
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0));

                            PendingIntent playIntent = PendingIntent.getService( this,
                                    requestCode,
                                    intent,
                                    0);

                            // A null PendingIntent ends in an error toast and no download starts.
                            if (playIntent != null) {
                                if (audioCacheService != null) {

                                    audioCacheService.download( audioItem.uri, false, true, playIntent);

                                } else {

                                    intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", playIntent);

                                    startService( intent );
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                // Deleting follows the same pattern as caching: a direct call when bound,
                // otherwise a DELETE intent to the cache service.
                case 19: {
                    // Delete cache
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( menuItemId );
                        if ( audioItem != null ) {
                            if ( audioCacheService == null ) {
                                intent=new Intent( "com.mivorio.dev531981.app560581.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class );
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile( audioItem.uri );
                            }
                        }
                    }
                }
                break;

                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                case 6: {
                    // Track info
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( menuItemId );
                        if ( audioItem != null ) {
                            pendingTrackItem = audioItem;
                            showDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                }
                break;

                // With write-settings permission granted the flow moves on to the storage
                // permission; otherwise the settings screen is requested first, and
                // onActivityResult with code 50 resumes the chain.
                case 1: {
                    // Set to ring
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission( 1, menuItemId );
                        } else {
                            requestWriteSettingsPermission( 1, menuItemId );
                        }
                    }
                }
                break;

                case 2: {
                    // Set to notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission( 2, menuItemId );
                        } else {
                            requestWriteSettingsPermission( 2, menuItemId );
                        }
                    }
                }
                break;

                case 3: {
                    // Set to alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission( 3, menuItemId );
                        } else {
                            requestWriteSettingsPermission( 3, menuItemId );
                        }
                    }
                }
                break;

                // Shares a text about the chosen row, unlike the options menu share, which prefers
                // the service's current track.
                case 4: {
                    // Share track
                    if ( shareTrackEnabled ) {

                        intent = null;
                        if ( playlist != null ) {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if ( audioItem != null ) {
                                // getListeningToText returns an empty string for an item with
                                // neither title nor uri; then the app name is shared instead.
                                String messageBody = getListeningToText(audioItem);
                                if ( messageBody.length() == 0 )
                                    messageBody = getString(R.string.listening_to, AppDefaults.getAppName(this, appId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageBody);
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
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        boolean handled = false;
        switch ( requestCode ) {

            // Returning from the screen that grants the write settings permission
            case 50: {

                // Back from the write-settings screen: if access was granted, the stored request
                // moves on to the storage permission; if not, the pending request is dropped.
                if ( canWriteSettings() ) {

                    if ( pendingRequestType != -1 && pendingTrackIndex != -1 )
                        requestStoragePermission( pendingRequestType, pendingTrackIndex );
                } else {

                    pendingRequestType = -1;
                    pendingTrackIndex = -1;

                }
            }
            break;

            default:
                super.onActivityResult( requestCode, resultCode, data );
                return;
        }
        if ( !handled )
            super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Click a control button.
     */
    @Override
    public void onClick( View v )
    {
        if ( v == null )
            return;
        switch ( v.getId() ) {

            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            case R.id.play: {

                if ( audioService != null ) {

                    final Intent intent;
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    intent = new Intent( audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass() );
                    intent.putExtra( "com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex() );
                    intent.putExtra( "com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3 );
                    startService( intent );
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            }
            break;

            case R.id.pause: {

                if ( audioService != null ) {

                    final Intent intent = new Intent( audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( intent );
                }

            }
            break;

            case R.id.stop: {

                if ( audioService != null ) {
                    final Intent intent = new Intent( audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass() );
                    startService( intent );
                }
            }
            break;

            // When the service plays this playlist, prev and next go to the service; otherwise
            // only the shown playlist's current index moves and the list redraws to mark the new
            // row.
            case R.id.prev: {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            case R.id.next: {

                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            break;

            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode getShuffleMode
            // returns becomes SEQUENTIAL; each change shows a toast.
            case R.id.indicator_shuffle: {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
                } else {
                    setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
                }
            }
            break;

            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the
            // cycle starts from OFF.
            case R.id.indicator_repeat: {

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
                        break;
                    default:
                        break;
                }
            }
            break;

        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu);
        // The share item, when enabled, is forced into the action bar with a share icon; when
        // disabled it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem( R.id.share);
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon( R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only while refreshNeeded is set; finding it here lets a spinner
        // requested earlier start now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        switch ( item.getItemId() ) {

            // This item has no action beyond a toast saying there is no current track.
            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            // The shuffle items set the mode directly without a toast.
            case R.id.shuffle_mode_on: {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            // The repeat items apply only with a playlist; without one the selection goes to the
            // superclass.
            case R.id.repeat_mode_single: {

                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {

                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {

                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            // The share text prefers the service's current track: the listening-to text plus the
            // uri for remote items; else the shown playlist's current item; else the app name.
            case R.id.share: {

                String detailText = "";
                if ( audioService != null && audioService.hasCurrentTrack() ) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals( getString( R.string.no_track ))) {
                        detailText = getString( R.string.listening_to, track );
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (detailText.length() > 0) {
                            detailText += " ";
                        }
                        detailText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    detailText = getListeningToText(playlist.getCurrentItem());
                }

                if (detailText.length() == 0)
                    detailText = getString(R.string.listening_to, AppDefaults.getAppName(this, appId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, detailText);

                startActivity( intent );
                handled = true;
            }
            break;

            // The scroll position is saved first so refreshPlaylistView can return the list to the
            // same place once the expanded playlist is drawn.
            case R.id.refresh: {

                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.stop: {
                if ( audioService != null )
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ));
                handled = true;
            }
            break;

            default:
                break;

        }
        if ( handled ) {
            return true;
        } else {
            return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onDestroy()
    {
        // Any running info task is cancelled and the references to the pending item and the
        // service are dropped before the superclass finishes.
        if ( infoTask != null ) {
            infoTask.cancel( true );
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * Save the scroll position, in case the app gets killed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Saving here keeps the scroll position and current track even if the process is killed
        // while in the background.
        saveScrollPosition();

        // Reset here and set again by onRetainCustomNonConfigurationInstance when the activity is
        // being recreated.
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        return super.onPrepareOptionsMenu(menu );
    }

    @Override
    protected void onPrepareDialog( int dialogId, Dialog dialog )
    {
        super.onPrepareDialog( dialogId, dialog );

        // The info dialog is filled from the trackInfo fields each time it is shown, so a
        // recreated activity can redisplay it from saved state.
        if ( dialogId == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
            if ( textView != null ) {
                // A missing or empty title shows the track_has_no_title string instead of an empty
                // label.
                if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                    textView.setText( trackInfoTitle );
                else
                    textView.setText( getString( R.string.track_has_no_title ));
            }

            // Each optional field shows its heading, divider and value only when its text is
            // non-empty; otherwise all three are hidden so no empty row remains.
            View headingView = trackInfoView.findViewById( R.id.artist_heading );
            View lineView = trackInfoView.findViewById( R.id.artist_line );
            TextView valueView = (TextView) trackInfoView.findViewById( R.id.artist_text );
            if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if ( headingView != null )
                    headingView.setVisibility(View.VISIBLE);
                if ( lineView != null )
                    lineView.setVisibility(View.VISIBLE);
                if ( valueView != null ) {
                    valueView.setText(trackInfoArtist);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( headingView != null )
                    headingView.setVisibility(View.GONE);
                if ( lineView != null )
                    lineView.setVisibility(View.GONE);
                if ( valueView != null )
                    valueView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if ( headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if ( lineView != null )
                    lineView.setVisibility(View.VISIBLE);
                if ( valueView != null ) {
                    valueView.setText(trackInfoAlbum);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( headingView != null )
                    headingView.setVisibility(View.GONE);
                if ( lineView != null )
                    lineView.setVisibility(View.GONE);
                if (valueView != null )
                    valueView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if ( headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if ( lineView != null )
                    lineView.setVisibility(View.VISIBLE);
                if ( valueView != null ) {
                    valueView.setText(trackInfoYear);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( headingView != null)
                    headingView.setVisibility(View.GONE);
                if ( lineView != null )
                    lineView.setVisibility(View.GONE);
                if ( valueView != null )
                    valueView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if ( headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if ( lineView != null )
                    lineView.setVisibility(View.VISIBLE);
                if ( valueView != null ) {
                    valueView.setText(trackInfoShoutcast);
                    valueView.setVisibility(View.VISIBLE);
                }
            } else {
                if ( headingView != null)
                    headingView.setVisibility(View.GONE);
                if ( lineView != null )
                    lineView.setVisibility(View.GONE);
                if ( valueView != null )
                    valueView.setVisibility(View.GONE);
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if ( headingView != null)
                    headingView.setVisibility(View.VISIBLE);
                if ( lineView != null )
                    lineView.setVisibility(View.VISIBLE);
                if ( valueView != null ) {
                    valueView.setText(trackInfoDescription);
                    valueView.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog lays out the new text,
                    // restoring the offset kept in trackInfoScrollY.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null ) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if ( headingView != null)
                    headingView.setVisibility(View.GONE);
                if ( lineView != null )
                    lineView.setVisibility(View.GONE);
                if ( valueView != null )
                    valueView.setVisibility(View.GONE);
            }


        } else if ( dialogId == DIALOG_GETTING_TRACK_INFO ) {

            // Showing the progress dialog starts the fetch: live streams read their stream status
            // page, assets and remote files read tag info; a null item shows an empty info dialog.
            final AudioItem audioItem = pendingTrackItem;
            if ( audioItem != null ) {
                if ( audioItem.type.isLiveStream() ) {

                    // A stream whose page failed last time is not fetched again; an empty
                    // StreamInfo gives a dialog with only the item's title and description.
                    if ( isNewHtml( audioItem.uri ) ) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // Remember a stream whose status page could not be read.
                                if (info == null)
                                    lastBadHtml = audioItem.uri;
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask( listener );
                        infoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo( audioItem, StreamInfo.empty() );
                    }

                } else {

                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // The four values are copied before posting; a null info gives null
                            // for all of them.
                            final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                            infoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // An empty or missing tag title falls back to the playlist
                                        // item's title.
                                        trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    if ( audioItem.isAsset() ) {
                        // Bundled assets
                        AssetInfoTask task = new AssetInfoTask( listener );
                        infoTask = task;
                        try {
                            String trackName = audioItem.uri;
                            // Asset names are relative to the playlist folder. Example: folder f
                            // and uri a.mp3 open f/a.mp3; an empty folder uses the uri as given.
                            String assetPath = playlist != null ? playlist.folder : "Radio160497/radio_playlist_17";
                            if ( assetPath != null && !assetPath.equals( "" ))
                                trackName = assetPath + "/" + trackName;

                            AssetFileDescriptor assetDescriptor = getAssets().
                                    openFd( trackName );
                            task.execute( assetDescriptor );
                        } catch ( IOException e ) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if ( mainHandler != null )
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog( DIALOG_GETTING_TRACK_INFO );
                                        showTrackInfo( audioItem, StreamInfo.empty() );
                                    }
                                });
                        }

                    } else {
                        // Remote assets
                        RemoteInfoTask task = new RemoteInfoTask( listener );
                        infoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if ( mainHandler != null ) {
                // With no pending item, for example after recreation cleared it, an empty info
                // dialog replaces the progress dialog.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        showTrackInfo(AudioItem.empty(), StreamInfo.empty());
                    }
                });
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String permissions[],
                                            int[] grantResults )
    {
        // Request codes 1 to 3 are the sound types passed by requestStoragePermission; a granted
        // result sets the pending track as that sound.
        switch( requestCode ) {

            case 1: {

                // If request is cancelled, the result arrays are empty.
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
            }
            break;

            case 2: {

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }

            }
            break;

            case 3: {

                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }

            }
            break;

            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults );
                break;
        }
        // The pending request is cleared after every result, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /*
     * Reload or re-expand the playlist when returning to this activity.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status re-runs the expansion, a
        // SAVED status reloads the file if it is at most 86400000 ms, one day, old.
        if ( playlistExpandable ) {
            AdManager.resume();

            PlaylistStatus status = Radio160497_PlaylistManager.readStatus( this );

            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( 86400000L );
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * Save variables that get lost when the activity is recreated.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // The keys written here must match the reads in onCreate; the pending item is saved only
        // while a fetch is running.
        if ( pendingTrackItem != null )
            outState.putParcelable( "GettingTrackInfo", pendingTrackItem );
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is saved and onCreate restores 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById( R.id.scrollview );
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressPending );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    /*
     * This routine runs after onCreate.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Reloaded on each start so a changed preference applies when the screen returns.
        streamMode = PodcastPreferences.getPlayerType( this );
        // A bind already done or still in flight is not repeated; onServiceConnected then fills
        // audioService.
        if ( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            Intent intent = new Intent( "com.mivorio.dev531981.app560581.audio.action.START",
                    null,
                    this,
                    AudioService.class );
            intent.putExtra( "com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3 );
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type ride on the bind intent.
            bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
        }
        // cacheBound takes bindService's result, so a failed bind is retried on the next start.
        if ( !cacheBound )
            cacheBound = bindService( new Intent( this, AudioCacheService.class ), cacheServiceConnection, BIND_AUTO_CREATE );

        // Each receiver is created and registered once per start and released in onStop;
        // LocalBroadcastManager only delivers broadcasts sent within this app's process.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter;
            filter = new IntentFilter( "com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED" );
            filter.addAction( "com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.mivorio.dev531981.app560581.broadcast.ERROR" );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                broadcastManager.registerReceiver( audioServiceReceiver, filter );
        }

        // Receives the ringtone service's success and error broadcasts.
        if ( setRingtoneReceiver == null ) {
            IntentFilter filter;
            filter = new IntentFilter( "com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev531981.app560581.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                broadcastManager.registerReceiver( setRingtoneReceiver, filter );
        }

        // Receives the playlist manager's load, save, expand and error broadcasts for this screen.
        if ( playlistManagerReceiver == null ) {
            IntentFilter filter;
            filter = new IntentFilter( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                broadcastManager.registerReceiver( playlistManagerReceiver, filter );
        }

        // Brings the title, time and buttons up to date if the service is already connected from
        // an earlier start.
        updateNowPlaying();
    }

    /*
     * Save the playlist if needed, and release the service connection and receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager is still loading or expanding.
        if ( playlistExpandable && !Radio160497_PlaylistManager.isBusy( this ))
            savePlaylist();
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        // Unbinding covers a bind still in flight as well as a completed one, and both flags are
        // reset so the next onStart binds again.
        if ( serviceBound || serviceBinding ) {
            unbindService( audioServiceConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        if ( cacheBound ) {
            unbindService( cacheServiceConnection );
            cacheBound = false;
        }
        if ( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver( audioServiceReceiver );
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( setRingtoneReceiver );
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistManagerReceiver );
            playlistManagerReceiver = null;
        }

        // onServiceConnected starts these again when playback is still paused or playing.
        if ( blinker != null )
            blinker.stop();
        if ( timeCurrentView != null ) {
            timeCurrentView.setVisibility( View.VISIBLE );
            // Removing the updater stops the once-a-second refresh that updateNowPlaying posts.
            timeCurrentView.removeCallbacks( progressUpdater );
        }

        /*
         * Clear views so they don't get leaked.
         */
        trackTitleView = null;
        // The title label and seek bar are looked up again on next use.
        seekBar = null;

        // Collapses the spinner so a stopped screen does not keep the action view expanded.
        stopRefreshAnimation();
    }

    /*
     * Create the track info dialog and the progress dialog shown while the info loads.
     */
    @Override
    protected Dialog onCreateDialog( int dialogId )
    {
        Dialog dialog;
        View view;
        AlertDialog.Builder builder;

        switch ( dialogId ) {

            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views.
            case DIALOG_TRACK_INFO: {

                view = LayoutInflater.from( this ).inflate( R.layout.audio_track_info, null );
                trackInfoView = view;
                builder = new AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( view )
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing the dialog either way clears showingTrackInfo, so a later
                            // recreation does not show it again.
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
                        });
                dialog = builder.create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {

                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ));
                progressDialog.setIndeterminate( true );
                // Backing out of the progress dialog cancels the running fetch and removes the
                // dialog so the next request creates it afresh.
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        if ( infoTask != null ) {
                            infoTask.cancel( true );
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog( DIALOG_GETTING_TRACK_INFO );
                        }
                    }
                } );
                dialog = progressDialog;
            }
            break;

            default: {

                dialog = super.onCreateDialog( dialogId );
            }
            break;

        }
        return dialog;
    }

    /*
     * Create activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean fromNotification = false;
        super.onCreate( savedInstanceState );

        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance( this );

        setToolbarTitle( R.string.Radio160497_activity_title);

        // The controls layout is inflated into the stub first; the button lookups below then
        // search the inflated layout.
        ViewStub controlsStub = (ViewStub) findViewById( R.id.music_controls );
        if ( controlsStub != null ) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id it has in its own layout.
            controlsStub.setInflatedId( View.NO_ID );
            View controlsView = controlsStub.inflate();
            if ( controlsView == null ) {
                // Hide if there's no content
                controlsStub.setVisibility(View.GONE);
            }
        }

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null )
            playButton.setOnClickListener( this );
        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );
        if ( stopButton == null )
            stopButton = (ImageButton) findViewById( R.id.stop );
        if ( stopButton != null )
            stopButton.setOnClickListener( this );

        // The list has a fixed size, so adapter changes do not resize the RecyclerView itself.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        // A default app index is picked only if none is set yet.
        if ( appId == -1 )
            appId = AppDefaults.getDefaultIndex( this );

        boolean shownTrackInfo = false;
        // Restores what onSaveInstanceState wrote; a saved pending item means a fetch was under
        // way, which also counts as info being shown.
        if ( savedInstanceState != null ) {

            shownTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = shownTrackInfo;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingTrackItem != null )
                shownTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitle(statusText);

            startProgressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent intent = getIntent();
        if ( intent != null ) {
            // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
            // replay the track.
            if ( savedInstanceState == null )
                autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Fresh launches not opened from the notification auto-play track 0 once playlist and
        // service are both ready.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is still working from an earlier instance, no new load is started and its
        // broadcast installs the playlist.
        boolean loading = Radio160497_PlaylistManager.isLoading( this );

        if ( !loading ) {

            playlistExpandable = Playlist.isExpandable( this,
                    R.array.Radio160497_track_types,
                    R.array.Radio160497_track_files );
            if ( playlistExpandable  ) {
                // Load playlist and expand as necessary.
                refreshNeeded = true;
                // The age limit is one day normally and 0 when info dialog state was restored.
                loadPlaylist( !showingTrackInfo && !shownTrackInfo
                        ? 86400000L
                        : 0L );
            } else {
                // Just build the playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
                builder.folder = "Radio160497/radio_playlist_17";
                // A non-expandable playlist is built straight from the four resource arrays, with
                // repeat OFF, the current shuffle mode and the class name as id.
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks( this,
                        R.array.Radio160497_track_files,
                        R.array.Radio160497_track_titles,
                        R.array.Radio160497_track_descriptions,
                        R.array.Radio160497_track_types );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }

        } else {

            // Reconnect with the PlaylistManager.
            if ( savedInstanceState == null ) {
                // Only a fresh instance recomputes expandability; a recreated one keeps the saved
                // flag and refresh setting.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio160497_track_types,
                        R.array.Radio160497_track_files );
                refreshNeeded = playlistExpandable;
            }
            // A still-running expansion gets its spinner back; it starts once the options menu
            // exists.
            if ( Radio160497_PlaylistManager.isExpanding( this ) )
                startRefreshAnimation();

        }

        // The hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
        Display display = wm.getDefaultDisplay();
        // Rotation is recorded only when a default display is available.
        if ( display != null )
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColor to take the colour from the toolbar theme.
        applyToolbarColor(-1);

    }

    /*
     * Click audio item.
     */
    @Override
    public final void onItemClick( int trackIndex )
    {
        // Negative indexes mean no row was picked.
        if ( trackIndex < 0 ) {
            // No item was selected, so return.
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int trackIndex )
    {
        // Each item's id carries the track index and its group id the action, read back in
        // onContextItemSelected.
        if ( playlist != null && playlist.isValidIndex( trackIndex )) {
            AudioItem item = playlist.getItem( trackIndex );
            if ( item != null ) {

                // Set header
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);

            } else {
                // Set header
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm entries do not.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareTrackEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio160497_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker with the material key whether the parent screen can be reached.
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // The content ad is loaded again into the same container used in onCreate.
        LinearLayout adContainer = (LinearLayout)findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentColor)
    {
        // -1 means no vibrant colour was found; then the controls keep their background and only
        // the toolbar colour is applied.
        if (vibrantColor != -1) {
            this.accentColor = vibrantColor;

            LinearLayout playbackControls = (LinearLayout) findViewById( R.id.music_controls);
            if (playbackControls != null) {
                playbackControls.setBackgroundColor(this.accentColor);
            }
        }

        applyToolbarColor(accentColor);
    }

    private void requestStoragePermission( int ringtoneType, int trackIndex )
    {
        // Stored first so the permission callbacks know which sound and track to set.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if ( android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE )
                != PackageManager.PERMISSION_GRANTED ) {

            // Should we show an explanation?
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

                // The explanation dialog asks first; Yes requests the permission, while No, any
                // other button or cancel drops the pending request.
                showPermissionDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int whichButton )
                            {
                                switch( whichButton ) {

                                    case Dialog.BUTTON_POSITIVE: {

                                        // pendingRequestType is the request code, so
                                        // onRequestPermissionsResult knows which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions( Radio160497.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestType );
                                    }
                                    break;

                                    case Dialog.BUTTON_NEGATIVE: {

                                        pendingRequestType =-1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            } }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog )
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                } );


            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions( this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType );
            }

        } else {

            // Permission has already been granted
            switch ( ringtoneType ) {

                // Permission is already held, so the sound is set at once.
                case 1:

                    setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
                    break;

                case 2:

                    setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;

                case 3:

                    setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
                    break;

            }
            // Cleared here because no permission callback follows this path.
            pendingRequestType = -1;
            pendingTrackIndex =-1;
        }
    }

    private void setTimeText( String timeText )
    {
        // The label is looked up on first use and kept.
        if ( timeCurrentView == null )
            timeCurrentView = (TextView) findViewById( R.id.time_current );
        if ( timeCurrentView != null )
            timeCurrentView.setText( timeText );
    }

    private void setTrackTitle( String itemTitle )
    {
        // statusText is set even when the view is missing, so the title survives recreation.
        statusText = itemTitle;
        // trackTitleView is cleared by onStop and playTrack, so it is looked up again here.
        if ( trackTitleView == null )
            trackTitleView = (TextView) findViewById( R.id.track_title );

        if ( trackTitleView != null )
            trackTitleView.setText( itemTitle );
    }

    private String getListeningToText( AudioItem item )
    {
        String detailText = "";

        if ( item != null ) {
            // The title with artist, album and year in brackets is used when a title exists;
            // otherwise the uri alone.
            String title = item.title;
            if (title != null && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // Example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". A
                // linked item then adds its uri after a space. With no title the uri alone is
                // used; with neither, an empty string is returned.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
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
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                detailText = title;
                if ( item.isRemote() ) {
                    if ( detailText.length() > 0 )
                        detailText += " ";
                    detailText += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    detailText = item.uri;
                }
            }
        }

        // Non-empty text is wrapped in the listening_to string; empty stays empty so callers can
        // apply their own fallback.
        return detailText.length() > 0 ? getString( R.string.listening_to, detailText ) : "";
    }

    private void expandPlaylist()
    {
        // An empty playlist with this screen's folder, id and modes is given to the manager first;
        // the extras name the resource arrays and the file, and the resulting broadcast stops the
        // spinner started here.
        Intent intent = new Intent( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Radio160497_PlaylistManager.class );

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder( this );
        builder.folder = "Radio160497/radio_playlist_17";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio160497_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160497_track_files );
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160497_track_titles );
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160497_track_descriptions );
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160497_track_types );
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160497_playlist.json" );
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAnimation();
    }

    private boolean hasTelephony()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
        if ( telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
            // There is no telephony here.
            return false;
        }
        return true;
    }

    private boolean canWriteSettings()
    {
        // Before Android M, write-settings access is granted at install time, so the check returns
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }

    private boolean isCachedFileOnDisk( String fileName )
    {
        // The cache service turns the stored name into a full path; a null or empty name, or no
        // bound service, counts as not on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File( audioCacheService.getFilePath( fileName )).exists();
    }

    private void applyToolbarColor( int color )
    {
        // With -1 the colour comes from the toolbar theme; if the theme attribute is missing,
        // primaryColor keeps its previous value.
        if ( color == -1 ) {
            int id = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme);
            if ( id != 0 ) {
                color = ThemeUtils.getPrimaryColor( ThemeUtils.obtainTheme( this, id ));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int id = ThemeUtils.getAttributeResourceId( this, R.attr.toolbar_theme);
        if ( id != 0 ) {
            // The secondary colour is derived from the theme and the primary colour, falling back
            // to the primary colour without a theme.
            secondaryColor = ThemeUtils.getSecondaryColor( ThemeUtils.obtainTheme( this, id ), primaryColor);
        }

        // The play, pause and stop icons and both text labels are tinted with primaryColor.
        ImageView imageView = (ImageView) findViewById( R.id.play );
        if ( imageView != null )
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById( R.id.pause );
        if ( imageView != null )
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById( R.id.track_title );
        if ( textView != null )
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById( R.id.time_current );
        if ( textView != null )
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById( R.id.stop );
        if ( imageView != null )
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private String getRingtoneTypeName( int ringtoneType )
    {
        int nameId;
        // Alarm is matched first; ringtone and notification are switched, and any other type
        // throws IllegalArgumentException.
        if ( ringtoneType != RingtoneManager.TYPE_ALARM ) {
            switch ( ringtoneType ) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException( "Invalid type: ".concat( String.valueOf( ringtoneType )));
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString( nameId );
    }

    private void setRingtone( int trackIndex, int ringtoneType )
    {
        // Setting a sound requires mounted external storage; otherwise a toast names the sound
        // type and nothing is sent.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if ( playlist != null ) {

            // An invalid index yields null and the could-not-get-item toast.
            AudioItem item = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
            if ( item != null ) {

                // Live streams cannot be used as a sound.
                if ( item.type.isLiveStream()) {

                    Toast.makeText( this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG ).show();
                    return;
                }

                // A ringtone needs telephony; notification and alarm sounds can be set without it.
                if ( !hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {

                    Toast.makeText( this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG ).show();
                    return;

                }

                /*
                 * Invoke the SetRingtone service to set the selected item as the ringtone.
                 */
                Intent intent = new Intent( this, SetRingtoneService.class );
                // The service gets the item, its folder and the type; its result broadcasts go to
                // SetRingtoneReceiver.
                intent.putExtra( "com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item );
                intent.putExtra( "com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                intent.putExtra( "com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
                startService( intent );

            } else {
                Toast.makeText( this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG ).show();
            }

        } else {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
        }
    }

    private void playTrack( int trackIndex ) {

        // The playlist's index is set even when no row exists at it.
        if ( playlist != null )
            playlist.setCurrentIndex( trackIndex );

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Plays only when the adapter has a row at the index and the service is bound.
        if ( ( adapter == null ? null : adapter.getItem( trackIndex ) ) != null ) {

            if ( audioService != null ) {

                audioService.setPlaylist( playlist );
                audioService.playerType = 3;
                audioService.setAutoStart( false );
                Intent intent = new Intent( audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass() );
                intent.putExtra( "com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex );
                startService( intent );
                // Dropping the view makes updateNowPlaying call setTrackTitle, since it only sets
                // the title when the view field is null.
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the play intent;
                // onServiceConnected then updates the display.
                if ( !serviceBound ) {
                    serviceBinding = true;
                    bindService( intent, audioServiceConnection, BIND_AUTO_CREATE );
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    private void showTrackInfo( final AudioItem trackItem, final StreamInfo streamInfo )
    {
        // Clearing these first lets a new fetch start once this one's dialog is shown.
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Compared by reference with the shared empty StreamInfo; a real result adds
                    // the song title below the station title and five status lines.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String LF = System.getProperty("line.separator");

                        trackInfoTitle = trackItem.title;
                        if (streamInfo.getSongTitle().length() > 0)
                            trackInfoTitle += LF + LF + streamInfo.getSongTitle();

                        // A streamStatus of 0 shows offline, any other value online.
                        trackInfoShoutcast = getString(streamInfo.streamStatus != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + LF +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + LF +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + LF +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + LF +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.action.SAVE",
                null,
                this,
                Radio160497_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160497_playlist.json" );
        // The playlist reaches the manager through its static slot, which must be set before the
        // SAVE intent starts.
        Radio160497_PlaylistManager.setCurrentPlaylist( playlist );
        startService( intent );
    }

    private void loadPlaylist( long ageMilliseconds )
    {
        Intent intent = new Intent( "com.mivorio.dev531981.app560581.Radio160497.PlaylistManager.action.LOAD",
                null,
                this,
                Radio160497_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160497_playlist.json" );
        // The manager takes the file name and the oldest age it accepts for the saved playlist.
        intent.putExtra( "com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds );
        startService( intent );

    }

    private void updatePlayButtons( boolean playing )
    {
        // Pause shows only when playing this playlist, play otherwise, so exactly one of the two
        // is visible.
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();

        if ( playButton == null )
            playButton = (ImageButton) findViewById( R.id.play );
        if ( playButton != null ) {
            if ( isPlayingThisPlaylist ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if ( pauseButton == null )
            pauseButton = (ImageButton) findViewById( R.id.pause );
        if ( pauseButton != null ) {
            if ( isPlayingThisPlaylist ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * Save the scroll position so it can be restored next time the activity opens up.
     */
    private void saveScrollPosition()
    {
        if ( layoutManager == null )
            return;
        // -1, when no row is fully visible, is stored as 0.
        int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if ( firstItemIndex == -1 )
            firstItemIndex = 0;

        SharedPreferences preferences = getPreferences( MODE_PRIVATE );
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {

                // The list index, player state and current track go into this activity's own
                // preferences.
                editor.putInt( "listIndex", firstItemIndex );

                if ( playlist != null ) {
                    editor.putString( "playerState", playlist.playerState.name() );
                    editor.putInt( "currentTrack", playlist.getCurrentIndex() );
                }

                //noinspection ApplySharedPref
                editor.commit();

            }
        }
    }

    private SharedPreferences getSettingsPrefs()
    {
        // Named settings file holding the PLAYLIST_MODE and REPEAT_MODE defaults.
        return getSharedPreferences( "com.mivorio.dev531981.app560581.AudioActivity", MODE_PRIVATE );
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        if ( mode == null ) {
            // Order: the shown playlist's mode, then the service's, then SEQUENTIAL.
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /*
     * Restore scroll position.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences( MODE_PRIVATE );
        if ( preferences != null ) {

            // Scrolls to the saved row, or 0 when none was saved.
            int value = preferences.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( value );
        }
    }

    /**
     * Start refreshing the list.
     */
    private void startRefreshAnimation() {

        // Without the menu item yet, the request is remembered and onCreateOptionsMenu starts it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Stop refreshing the list.
     */
    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared as well, so a stop before the menu exists prevents a later
        // start.
        startProgressPending = false;
    }

    private void showPermissionDialog( String message,
                                       final DialogInterface.OnClickListener clickListener,
                                       final DialogInterface.OnCancelListener cancelListener)
    {
        // Yes and No share one listener, which tells them apart by the button id.
        new AlertDialog.Builder( this )
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();

    }

    private void requestWriteSettingsPermission( final int ringtoneType, final int trackIndex )
    {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton )
                    {
                        switch ( whichButton ) {

                            case Dialog.BUTTON_POSITIVE: {

                                // Opens the system write-settings page for this package; the
                                // result arrives in onActivityResult with code 50.
                                Intent goToIntent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                goToIntent.setData( Uri.parse( "package:com.mivorio.dev531981.app560581" ));
                                Radio160497.this.startActivityForResult( goToIntent, 50 );
                            }
                            break;

                            case Dialog.BUTTON_NEGATIVE: {

                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                        }
                    } }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialog )
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        } );
    }

    private static String getAnalyticsEventName()
    {
        // Returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void refreshPlaylistView() {

        if ( recyclerView == null )
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once and later only given the new playlist.
        if ( adapter == null ) {
            adapter = new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio160497);
            recyclerView.setAdapter( adapter );
        } else {
            AudioListAdapter castAdapter = (AudioListAdapter) adapter;
            if ( castAdapter != null )
                castAdapter.setPlaylist(playlist);
        }
        restoreScrollPosition();

        if ( playlist != null && audioService != null ) {
            // autoPlayTrack takes priority over autoPlayPending; either plays only when the
            // service is stopped or paused on another playlist. Example: service paused on this
            // playlist, so no play, but both flags are still cleared.
            if ( autoPlayTrack >= 0 ) {
                boolean isPlaylistShowing = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                        ( audioService.isPaused() && !isPlaylistShowing ) )
                    playTrack( autoPlayTrack );
                autoPlayTrack = -1;
            } else if ( autoPlayPending ) {
                boolean isPlaylistShowing = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                        ( audioService.isPaused() && !isPlaylistShowing ) )
                    playTrack( 0 );
            } else {
                // Nothing to auto-play, so the flags are left as they are.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void updateNowPlaying() {

        // Works only when the service is bound and holds this playlist.
        if ( audioService != null && isPlayingThisPlaylist()) {
            if ( audioService.hasCurrentTrack() ) {

                if ( trackTitleView == null )
                    setTrackTitle( audioService.getNowPlayingText() );
                int position =audioService.getPosition();
                setTimeText( position != -1 ? TimeFormatter.format( position ) : "0:00" );
                // While playing, progressUpdater is scheduled one second later and then
                // reschedules itself.
                if ( audioService.isPlaying() && timeCurrentView != null )
                    timeCurrentView.postDelayed( progressUpdater, 1000L );

            } else {
                setTimeText( "0:00" );
            }
            // The buttons follow the service: pause while playing, play otherwise.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void showToast( String message )
    {
        if ( message != null && message.length() > 0 ) {
            // Empty messages are skipped; the toast is created once with empty text and its text
            // replaced on each call.
            if ( toast == null )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    private void setShuffleMode( Playlist.ShuffleMode shuffleMode, String message )
    {
        if ( playlist != null ) {
            // Both the shown and the service's playlist get the new mode; it is also stored as
            // PLAYLIST_MODE in the settings file.
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServicePlaylist;
        if ( audioService != null )
            audioServicePlaylist = audioService.getPlaylist();
        else
            audioServicePlaylist = null;
        if ( audioServicePlaylist != null )
            audioServicePlaylist.shuffleMode = shuffleMode;
        // Save as the default shuffle mode.
        SharedPreferences preferences = getSettingsPrefs();
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name() );

                //noinspection ApplySharedPref
                editor.commit();

            }
        }

        if ( message != null && message.length() > 0 )
            showToast(message);
    }

    private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
    {

        // The service gets the mode by call, the shown playlist by field; REPEAT_MODE is stored in
        // the settings file.
        if ( audioService != null )
            audioService.setRepeatMode( repeatMode );

        if ( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        // Save as default repeat mode
        SharedPreferences preferences = getSettingsPrefs();
        if ( preferences != null ) {
            SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", repeatMode.name() );

                //noinspection ApplySharedPref
                editor.commit();
            }
        }

        if ( message != null && message.length() > 0 )
            showToast(message);
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only with a bound service whose playlist is the same as the shown one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     * Hand the given playlist to the audio service, keeping the service's current track if it
     * plays the same playlist.
     */
    private void ensureCurrentPlaylistIsSet( Playlist newPlaylist )
    {
        if ( audioService != null && newPlaylist != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.prepare();
                // Both callers set the field to newPlaylist before calling, so this compares the
                // service's playlist with the new one; a different playlist in the service returns
                // early.
                if ( !servicePlaylist.isEqualTo( playlist )) {
                    if ( !servicePlaylist.isSamePlaylist( newPlaylist )) {
                        return;
                    }
                    // The service's index is kept if it still points at the playing item; else the
                    // new playlist is searched for that item, first by item and then by uri.
                    // Example: index 2 holds another item than the one playing, which sits at 5 in
                    // the new list, giving 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ( index == -1 || !AudioItem.areSame( servicePlaylist.getItem( index ), audioService.getCurrentItem() )) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            index = newPlaylist.indexOf( currentItem );
                            if ( index == -1 ) {
                                index = newPlaylist.indexOfUri( currentItem.uri );
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index.
                    if ( newPlaylist.isValidIndex( index )) {
                        newPlaylist.setCurrentIndex( index );
                    }
                }
                // The new playlist takes the service's current playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist( newPlaylist );
            audioService.playerType = 3;
        }
    }

    boolean isNewHtml( String itemKey )
    {
        // True for a non-null uri other than the last stream whose page failed.
        return itemKey != null && !itemKey.equals( lastBadHtml );
    }

    /*
     * Connection back to the service that is playing our music.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder localReference) {

            // The service object comes from the binder's serviceRef.
            audioService = (AudioService) ((ServiceBinder) localReference).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            if ( audioService != null && isPlayingThisPlaylist()) {
                if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused ) {
                    if ( blinker != null )
                        blinker.start();
                }
            }

            if ( playlist != null && audioService != null ) {

                Playlist servicePlaylist = audioService.getPlaylist();
                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {

                    if ( playlist.isSamePlaylist(servicePlaylist)) {

                        // With the same playlist, the activity adopts the service's object so both
                        // share one current index, and the adapter is pointed at it.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter castAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (castAdapter != null)
                            castAdapter.setPlaylist(servicePlaylist);

                    }
                } else {
                    // A service with no or an empty playlist is given this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart( false );
                }

                // Auto-play here covers a playlist that was ready before the service connected;
                // refreshPlaylistView covers the reverse order. Both clear autoPlayPending so
                // playback starts only once, and both play only when the service is stopped, or
                // is paused on another playlist.
                boolean isPlaylistShowing = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( autoPlayTrack >= 0 ) {
                    if ( audioService.isStopped() ||
                            ( audioService.isPaused() && !isPlaylistShowing ) )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if ( autoPlayPending ) {
                    if ( audioService.isStopped() ||
                            ( audioService.isPaused() && !isPlaylistShowing ) )
                        playTrack( 0 );
                    autoPlayPending = false;
                }
            }
        }

        /**
         * This is called when the connection with the service has been unexpectedly disconnected -- that is,
         * its process crashed.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /*
     * Connection back to the service that is caching our playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        /**
         * Called when the connection with the service is established
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder localReference) {

            // The service object comes from the binder's serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) localReference).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file, then Radio160497_cache.dat is merged into it and
            // deleted.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160497_cache.dat");
        }

        /**
         * This is called when the connection with the service has been unexpectedly disconnected -- that is,
         * its process crashed.
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only cacheObserver is cleared; audioCacheService and cacheBound keep their values.
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the time label between visible and invisible; Paused starts it, and the play
     * and stop paths stop it and make the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {

        @Override
        public void run()
        {
            if ( timeCurrentView != null) {
                timeCurrentView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * While playing, updates the seek bar and time each second and reschedules itself on the seek
     * bar, or on the time label after onStop cleared the seek bar; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run()
        {
            if ( audioService != null ) {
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
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

}
