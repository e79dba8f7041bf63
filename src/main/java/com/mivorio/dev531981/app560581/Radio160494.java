/*
 * Runs an audio playlist screen. It builds a playlist from resource arrays, or has a playlist
 * manager service load or expand one, then shows it in a RecyclerView and drives playback through
 * a bound AudioService, while a bound AudioCacheService tracks cached copies of the tracks.
 * Requests go out as intents to the services and the manager, and results come back through three
 * local broadcast receivers that onStart registers and onStop removes. Every path reads and
 * replaces the shared playlist field, and m() decides whether service events concern this screen's
 * list at all. Autoplay, track-info fetches and the ringtone permission chain keep their progress
 * in fields that span several callbacks, and each resets those fields when its sequence ends.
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
 * Listens to its own player buttons, and also to item clicks and context-menu creation from the
 * AudioListAdapter, which refreshPlaylistView builds with this activity passed in three roles.
 */
public class Radio160494 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    /**
     * Used only to look up the app name for share text when no track text exists; -1 means unset,
     * and onCreate replaces it with AppDefaults' default index.
     */
    int stationId = -1;

    /**
     * Carry an in-progress ringtone request across the explanation dialog, the system permission
     * prompt and the settings screen. The first holds request code 1, 2 or 3 from the context
     * menu, and the second holds the playlist index of the chosen item, despite its name. Both
     * return to -1 whenever a step declines, cancels or completes the chain.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Overwritten from PodcastPreferences in every onStart; the service calls below set the
     * service's own playerType field directly instead.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Created on the first showToast call and then reused with setText, so successive status
     * messages go through one Toast object.
     */
    private Toast toast = null;

    /**
     * ARGB colors for the player controls, starting as white with alpha 0xdf until
     * applyToolbarTheme replaces them with theme or swatch colors.
     */
    private int controlColor = 0xdfffffff;
    private int controlTintColor = 0xdfffffff;

    private static boolean firstLaunch = true;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested marks a bindService
     * call whose connection may not have arrived yet. Together they stop onStart from binding
     * twice and let onStop unbind even when the connection never came.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareInActionBar = false;
    /**
     * Flipped by the blink runnable on every run, so the time view alternates between shown and
     * hidden while the player is paused.
     */
    private boolean blinkVisible = false;
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, restored in onCreate,
     * and compared with the no_track placeholder to decide whether a stop clears the title.
     */
    private String statusText;

    private CacheStatus pendingLoader;

    ////////////////////////////////////////////////////////////////////////////
    // Service binding

    private AudioService audioService;
    /**
     * Cache service reference and its binding flags, kept exactly like the player ones: cacheBound
     * after the callback, cacheBindRequested from the bindService call until onStop.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * Created while the activity object is built on the main thread, so runnables posted to it
     * from task callbacks run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed by whichever of onServiceConnected and refreshPlaylistView first
     * runs with both a playlist and a service present.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the service's playlist is reconciled with this screen's. A non-empty service
     * playlist for the same list replaces ours, so its current index and state show in the list. A
     * service with no tracks is given ours. A service on a different playlist is left alone, and
     * the autoplay step below then decides whether to start our list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only exposes the service through serviceRef; later steps still check
            // audioService for null before using it.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;
            // Updates the title, time and play/pause buttons at once instead of waiting for the
            // service's next state broadcast.
            updatePlaybackState();

            // If the service is paused on our playlist, blink the time
            if(audioService != null && m()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            if(playlist != null && audioService != null) {
                // Check if service playlist is compatible, replace with
                // playlist from service if so
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist of size 0 is handled like no playlist at all, so the else
                // branch hands ours over.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service hold the same Playlist object, so
                        // an index change made by either one is seen by both and by the adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if(audioListAdapter != null) {
                            audioListAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this list; nothing plays yet,
                    // because playing is left to the autoplay checks that follow.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An AutoPlayTrack index from the launching intent takes priority over the default
                // autoplay of track 0. Both markers are cleared, so autoplay runs at most once per
                // launch, whether this callback or refreshPlaylistView reaches it first. Nothing
                // autoplays here while playlist is still null. As in refreshPlaylistView, it runs
                // only when the service is stopped, or paused on another playlist.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2
                // plays and both markers clear. If the service is playing anything, or is paused
                // on this same list, nothing plays and the markers still clear.
                if(autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound clears here. bindRequested stays set, so onStart does not issue a
            // second bind, and audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };


    /**
     * On every connection, the cache service first selects audio_cache.dat and then merges and
     * deletes Radio160494_cache.dat, so the merge step repeats each time the activity starts and
     * binds again.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160494_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };


    ////////////////////////////////////////////////////////////////////////////
    // Player UI elements

    private SeekBar seekBar;
    /**
     * View references are looked up lazily with findViewById wherever they are null, because
     * onStop drops some of them and the controls come from a ViewStub inflated in onCreate.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    ////////////////////////////////////////////////////////////////////////////
    // Broadcast receiver to respond to broadcasts from the AudioService.

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Drops every broadcast unless m() confirms the service is on this screen's playlist, so
         * playback of another list never changes these controls. STATE_CHANGED switches the
         * buttons, the blink and the time display. POSITION_CHANGED moves the seek bar and the
         * time. NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!m()) {
                return;
            }
            if("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // send a valid PlaybackState name in the STATE extra.
                switch(AudioService.PlaybackState.valueOf(stateName)) {
                    // A new track is starting, so the title is refreshed from the service, the
                    // pause button shows, blinking stops with the time visible, and the progress
                    // resets to 0:00.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // updatePlaybackState also posts progressRunnable, which starts the
                    // once-a-second position updates while playback lasts.
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // The play button returns and the time starts blinking; the time text keeps
                    // the position reached at the moment of pausing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;

                    // onStop drops the seek bar reference, so it is looked up again here before
                    // being reset to zero.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the now-playing title unless it shows the placeholder
                        if(statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rebinds all rows after every STATE_CHANGED, including states that reach the
                // default branch, so rows rebuilt by the adapter reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when the extra is absent. Both branches format it
                // with TimeFormatter for the time text; only the first also moves the seek bar.
                if(seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                // Example: with the service stopped and the title showing a track, incoming text
                // is replaced by an empty string, clearing the title. When the title shows the
                // no_track placeholder, the incoming text is kept and replaces it.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if(audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {

                    // Stopped: clear the title unless it shows the placeholder
                    if(statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged; otherwise the error text takes the
                // place of the track title until the next title update.
                String msg = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    // End AudioServiceReceiver
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // Blink when paused

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run shows or hides the time view according to blinkVisible and then flips it, so
        // successive runs alternate. Every place in this class that stops the blinker also sets
        // the view VISIBLE, so it is not left hidden.
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // End Blink...
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // Cache sync

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground and onPostExecute dereference it
         * without a check.
         */
        Radio160494 activity;

        /**
         * Runs on a worker thread and reconciles each cached playlist entry with the file system
         * and the player. Entries marked available lose the mark when caching is off or the file
         * is missing; DOWNLOADED entries become available or reset to NONE. PLAYING or STREAMING
         * entries other than the service's current item become STOPPED, and the current item gets
         * PLAYING, STREAMING or PAUSED. The result says whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if(activity.playlist != null && activity.audioCacheService != null) {
                // Sync cache data with player state
                boolean cacheExternal = CacheSettings.isCacheEnabled();
                boolean prechargeCache = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if(isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // For a service on another playlist an empty item is used, so
                        // isCurrentItem needs no null check; isSamePlaylist being false already
                        // keeps the current-item branches from running.
                        currentItem = AudioItem.empty();
                    }

                    int poolSize = activity.playlist.size();
                    // Checking isCancelled on every pass ends the walk between items once onStop
                    // calls cancel(true).
                    for (int i = 0; i < poolSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(audioUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.available) {
                                    // Stored, but the file is gone or unusable
                                    if (!cacheExternal
                                            || !activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemAvailable(audioUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded: mark stored if the file is there
                                    if (cacheExternal
                                            && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemAvailable(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    // Set in both branches, so the list redraws whether the file
                                    // was found or the entry was reset.
                                    cacheChanged = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading only with auto download
                                // enabled, and never for live streams or items that report they
                                // cannot be downloaded.
                                if (prechargeCache
                                        && itemState == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued files
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService
                                                .downloadFile(audioItem.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING
                                        || itemState == CacheItem.CacheState.STREAMING) {
                                    // Only the current item can be playing
                                    if (!isSamePlaylist
                                            || !isCurrentItem) {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                            // Runs whether or not the URI already had a cache entry. A stopped
                            // service leaves the current item's stored state as it was, because
                            // neither branch matches.
                            if (isSamePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemState(audioUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only file availability is reconciled; play states
                    // stay as stored because no current item can be known.
                    int poolSize = activity.playlist.size();
                    for (int i = 0; i < poolSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.available) {
                                    // Stored, but the file is gone or unusable
                                    if (!cacheExternal
                                            || !activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemAvailable(audioUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded: mark stored if the file is there
                                    if (cacheExternal
                                            && activity.cacheFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setItemAvailable(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }

                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Autoboxed to Boolean on every path, which onPostExecute relies on when it unboxes
            // the result.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boxed boolean on every path, so this cast and unboxing
            // hold.
            boolean changed = (Boolean)result;

            // A task cancelled after its background work finished does not redraw the list.
            if(!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    // Refresh playlist
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop, so a running sync stops once the screen is no longer
     * visible.
     */
    private CacheSyncTask cacheTask;

    /**
     * Resolves the stored path through the cache service and checks that the file exists. A null
     * or empty path, or an unbound cache service, counts as missing. Called from CacheSyncTask's
     * worker thread.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // End Cache sync
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // Playlist manager service

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's playlist with repeat reset to OFF and the
         * current shuffle mode kept, then sync it with the service. Only LOADED saves it again,
         * updates the playback display and restarts the blink when paused; only EXPANDED stops the
         * refresh spinner. NOT_LOADED falls back to expanding from the resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. It is also true when the service holds no playlist, which lets the new
                // list be handed over below.
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getPlaylistMode reads the old playlist's shuffle mode first, so the user's
                // choice survives the reload; with no playlist yet it takes the service's mode,
                // then SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = null;
                // The manager passes its result through a static slot rather than the intent; null
                // means there is nothing to adopt, and the rest of this branch is skipped.
                newPlaylist = Radio160494_PlaylistManager.getLoadedPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // May already give the list to the service; the isSamePlaylist step below
                    // repeats the hand-over when the earlier check passed.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Save playlist
                    savePlaylist();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();

                    if(audioService != null && m()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing loaded, build the playlist again
                expandPlaylist();
            } else if("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = null;
                newPlaylist = Radio160494_PlaylistManager.getLoadedPlaylist();

                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist arrived, so the spinner is collapsed whenever an
                // expand ends with this broadcast.
                hideRefreshProgress();
            } else if("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get status
                String errValStr = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if(errValStr != null) {
                    // valueOf throws for a status name it does not know. Only ERROR_EXPANDING
                    // changes the screen, by stopping the refresh spinner; other errors are
                    // ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(errValStr);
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

    private PlaylistManagerReceiver playlistReceiver;

    // Hands the new playlist to the service, keeping the playing track when
    // the service already plays the same playlist
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist, Playlist.prepare runs first. If that list is not
        // equal to the field playlist but is the same list as newPlaylist, the service's playing
        // track is located in newPlaylist and made current. A service list for another playlist
        // returns early, and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set the field playlist to newPlaylist before calling, so this compares
                // the service list with the new one. An equal list skips the index search but
                // still copies the player state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Check current track
                    int playingTrack = servicePlaylist.getCurrentIndex();
                    // Example: the service list's current index is 4 but its item 4 differs from
                    // the service's current item. The item is then searched in newPlaylist with
                    // indexOf, then by URI, giving -1 if both fail; with no current item the
                    // result is -1.
                    if (playingTrack == -1 || !AudioItem
                            .areSame(servicePlaylist.getItem(playingTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            playingTrack = newPlaylist.indexOf(audioItem);
                            if (playingTrack == -1) {
                                playingTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            playingTrack = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(playingTrack)) {
                        newPlaylist.setCurrentIndex(playingTrack);
                    }
                }
                // The new list takes the service's playback state, which saveListPosition later
                // stores under playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, so an empty-handed service adopts
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // End of Playlist manager
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // Set Ringtone service

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No specific handling yet
            if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Builds the text describing an item. Example: title "Song", album "Live", no artist and year
     * "1999" give "Song (Live, 1999)". For a web link, a space and the uri are appended. With no
     * title, the uri alone is used; with neither, an empty string is returned. Empty strings count
     * as missing fields. A non-empty result is passed through the listening_to format.
     */
    private String getTrackDisplayText(AudioItem audioItem) {
        String trackText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbumMetadata = hasAlbum || hasArtist || hasYear;

                if(hasAlbumMetadata) {
                    String metadata = "";
                    metadata += title;
                    metadata += " (";
                    if(hasAlbum) {
                        metadata += album;
                        if(hasArtist) {
                            metadata += ", ";
                            metadata += artist;
                        }
                        if(hasYear) {
                            metadata += ", ";
                            metadata += year;
                        }
                    } else if(hasArtist) {
                        metadata += artist;
                        if(hasYear) {
                            metadata += ", ";
                            metadata += year;
                        }
                    } else if(hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                    title = metadata;
                }

                if(audioItem.isRemote()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                trackText = title;
            } else {
                String value = audioItem.uri;
                if(value != null && value.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }


    /**
     * Runs the storage permission step of setting a sound. With WRITE_EXTERNAL_STORAGE already
     * granted it calls setAsSound at once; otherwise it asks, first through an explanation dialog
     * when the system reports a rationale is due. The second argument is the playlist index of the
     * chosen item, carried in pendingRingtoneType to onRequestPermissionsResult.
     */
    private void requestRingtonePermission(final int requestCode, final int ringtoneType) {
        // Stored before any branch, because the dialog listener and the permission callback read
        // these fields later instead of the arguments.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Check permission
        if(ContextCompat.checkSelfPermission(Radio160494.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if(ActivityCompat.shouldShowRequestPermissionRationale(Radio160494.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Passes pendingRequestCode rather than the argument, so the value
                                // returned in onRequestPermissionsResult matches whatever is
                                // pending at the time.
                                ActivityCompat.requestPermissions(Radio160494.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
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

                showAlertDialog(message, listener, cancelListener);

            } else {
                // First ask, request permission
                ActivityCompat.requestPermissions(Radio160494.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 map to 1, 2 and 4, the values of RingtoneManager's
            // TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM that getSoundTypeName accepts.
            // Example: the notification entry passes code 2 and calls setAsSound(index, 2). Other
            // codes do nothing.
            switch(requestCode) {
                case 1:
                    setAsSound(ringtoneType, 1);
                    break;
                case 2:
                    setAsSound(ringtoneType, 2);
                    break;
                case 3:
                    setAsSound(ringtoneType, 4);
                    break;
            }
            // The permission was already held, so the chain ends here and the pending state
            // clears.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks, through a yes/no dialog, to allow changing system settings. Yes opens the system
     * screen for this package with request code 50, and onActivityResult continues to the storage
     * step from the pending fields; no or cancel drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        // Ask the user to allow changing system settings
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The action string equals Settings.ACTION_MANAGE_WRITE_SETTINGS, and the
                        // package: data limits that screen to this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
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

        showAlertDialog(message, listener, cancelListener);
    }
    // End SetRingtoneService
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // AudioCacheService stuff

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // End AudioCacheService stuff
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // AudioPlayer UI

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows the pause button only while the service plays this screen's list. Example:
        // isPlaying true with m() false gives play VISIBLE and pause GONE, so playback of another
        // list looks idle here.
        isPlaying = isPlaying && m();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    private void setTrackTitle(final String text) {
        // Recorded even when the view cannot be found, so the title still reaches the saved
        // instance state and the placeholder comparisons.
        statusText = text;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(final String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Tints the player controls; -1 takes the color from the toolbar theme
    private void applyToolbarTheme(int color) {
        // -1 means no swatch color was given: the primary color of the toolbar_theme attribute's
        // theme is used, and when that attribute resolves to 0 the previous controlColor stays.
        if(color == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeRes));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // The tint starts as controlColor and is replaced by the theme's secondary color when a
        // toolbar theme exists, with controlColor passed to that lookup.
        controlTintColor = controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            controlTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarTheme), controlColor);
        }

        // Each view is looked up by id on every call, so the method works before or after the
        // controls are inflated and skips any view that is missing.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if(stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio160494_activity_title);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_" + "event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // End AudioPlayer UI
    ////////////////////////////////////////////////////////////////////////////


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string-array resource.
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

    /**
     * Saves the track-info dialog state, its text fields and scroll offset, the refresh spinner
     * and menu flags, and the title, so onCreate can rebuild them after recreation. The pending
     * track item is stored as a Parcelable only while a fetch was requested.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info stuff...
        if(pendingTrackItem != null) {
            // Getting info so record what track
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog view only while it is showing; otherwise the
        // key is absent and onCreate reads the default 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Refresh progress spin enabled?
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Set track title
        savedInstanceState.putString("StatusText", statusText);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Overridden Android lifecycle methods

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and the list, restores the saved track-info and menu state, reads
        // the autoplay request, then obtains a playlist: from the manager if it is already busy,
        // by loading the saved file when the resources list expandable tracks, or by building it
        // from resource arrays otherwise. Services are bound later, in onStart.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio160494_activity_title);

        // Setup play buttons
        ViewStub actionControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if(actionControlsStub != null) {
            // The stub is filled with the radio_controls layout. NO_ID lets the inflated view keep
            // its own id instead of taking the stub's, and a failed inflation hides the stub.
            actionControlsStub.setLayoutResource(R.layout.radio_controls);
            actionControlsStub.setInflatedId(View.NO_ID);
            View inflated = actionControlsStub.inflate();
            if(inflated == null) {
                actionControlsStub.setVisibility(View.GONE);
            }
        }

        // Setup play controls
        if(playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
        if(playButton != null) { playButton.setOnClickListener(this); }
        if(pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
        if(pauseButton != null) { pauseButton.setOnClickListener(this); }
        if(stopButton == null) { stopButton = (ImageButton)findViewById(R.id.stop); }
        if(stopButton != null) { stopButton.setOnClickListener(this); }

        // The layout must contain the recycler view, because the next lines use it directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Use the default station if none has been set
        if(stationId == -1) {
            stationId = AppDefaults.getDefaultIndex(this);
        }

        boolean loadTrackInfo = false;

        if(savedInstanceState != null) {
            // loadTrackInfo is true when the track-info dialog was showing or a fetch was pending;
            // here it only affects the age accepted for the saved playlist.
            loadTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = loadTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Check if currently getting info
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts the same as an open dialog when choosing the accepted
            // playlist age.
            if(pendingTrackItem != null) {
                loadTrackInfo = true;
            }

            // Retrieve saved track info, if any
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Check if track title is saved
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title now shows it before the service reconnects and sends fresh text.
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh progress spin enabled?
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check autoplay first
        Intent intent = getIntent();
        boolean fromNotification = false;
        if(intent != null) {
            // Read only on a fresh launch, so recreating the activity after a rotation cannot
            // replay the track.
            if(savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Don't autoplay if restoring instance state
        // Or if from notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already working on this playlist, no new request is made; the screen
        // waits for its broadcast, and only the menu flags and spinner are set below.
        boolean loading = Radio160494_PlaylistManager.isLoading(this);
        if(!loading) {
            // Is playlist expandable?
            playlistExpandable = Playlist.isExpandable(Radio160494.this,
                    R.array.Radio160494_track_types,
                    R.array.Radio160494_track_files);

            // 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, one day; the l suffix keeps the
            // product a long to match loadPlaylist's parameter.
            if(playlistExpandable) {
                // Yes, load the saved playlist in the background
                needRefresh = true;

                // Accept a saved playlist up to a day old, any age when
                // restoring track info
                loadPlaylist(showingTrackInfo || loadTrackInfo ? 0 : 24 * 60 * 60 * 1000l);

            } else {
                // No, build one from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio160494.this);
                // Must match the folder in expandPlaylist and the asset fallback in
                // onPrepareDialog, since asset files are opened relative to it.
                builder.folder = "Radio160494/radio_playlist_14";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio160494_track_files,
                        R.array.Radio160494_track_titles,
                        R.array.Radio160494_track_descriptions,
                        R.array.Radio160494_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // expandPlaylist sets the same id, so lists built either way carry this class's
                // name.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Creates the adapter and runs autoplay if the service is already bound; otherwise
                // onServiceConnected does the autoplay later.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already busy with the playlist
            if(savedInstanceState == null) {
                // Only on a fresh start, because a restore already brought playlistExpandable and
                // needRefresh back from the bundle.
                playlistExpandable = Playlist.isExpandable(Radio160494.this,
                        R.array.Radio160494_track_types,
                        R.array.Radio160494_track_files);
                needRefresh = playlistExpandable;
            }
            if(Radio160494_PlaylistManager.isExpanding(this)) {
                // Show refresh progress while expanding
                showRefreshProgress();
            }
        }

        // Make sure hardware volume controls control the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme use theme colors until onToolbarSwatchReady supplies swatch
        // colors.
        applyToolbarTheme(-1);
    }

    /**
     * refreshMenuItem exists only while the menu contains the refresh action.
     * refreshProgressActive remembers a spinner request made before that item existed, and
     * needRefresh decides whether the menu keeps the refresh action.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressActive;
    private boolean needRefresh;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is pinned to the action bar with an icon only when shareInActionBar is
        // set, and removed otherwise. The refresh item is kept only when needRefresh is set, and
        // it shows any spinner requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareInActionBar) {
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

        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle entries change the mode but leave handled false, so they also reach the
        // superclass. Repeat entries count as handled only when a playlist exists; stop, refresh,
        // share and goto_current_track are always reported as handled.
        boolean handled = false;

        switch(item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Can't jump to current playing
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            // Saving the scroll position first lets restoreListPosition return to the same row
            // once the EXPANDED broadcast refreshes the list.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // When the service has a current track, the text is its now-playing title in the
            // listening_to format plus the URI for remote items. Otherwise it comes from this
            // playlist's current item, and failing both it is listening_to with the app name.
            // Example: title "News" and remote URI u give the formatted title, a space, then u.
            case R.id.share: {
                String shareText = "";
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    // Share the track the service has
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }

                } else if(playlist != null
                    && playlist.getCurrentIndex() != -1) {
                    shareText += getTrackDisplayText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppDefaults.getAppName(Radio160494.this, stationId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;

                break;
            }
        }
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Puts the current playlist into the manager's static slot, then starts the manager with the
     * SAVE action and the file name. The slot is filled first because the intent itself carries
     * only the file name.
     */
    private void savePlaylist() {
        // Save the playlist if we have one.
        Intent saveIntent = new Intent("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.action.SAVE",
                null, this, Radio160494_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME",
                "Radio160494_playlist.json");
        Radio160494_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Prefers this playlist's shuffle mode, then the service's, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Writes the new shuffle mode to this playlist and to the service's list, which may be the
     * same object, stores its name under PLAYLIST_MODE with a synchronous commit, and toasts
     * statusMsg if it is non-empty. The menu passes null, so only the shuffle indicator shows a
     * toast.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode newMode, String statusMsg) {
        if(playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if(statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    /**
     * Mirrors setPlaylistMode for repeat: the service is told through setRepeatMode rather than a
     * field write, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, String statusMsg) {
        if(audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if(playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(statusMsg != null && statusMsg.length() > 0) {
            showToast(statusMsg);
        }
    }

    private void showToast(final String msg) {
        if(msg != null && msg.length() > 0) {
            // Created with empty text and retargeted with setText, so rapid messages reuse the
            // same toast instead of creating new ones.
            if(toast == null) {
                toast = Toast.makeText(Radio160494.this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 50 is the request code used when the write-settings screen was opened. If writing is now
        // allowed and a request is pending, the chain moves on to the storage permission step;
        // otherwise the pending request is dropped.
        if(requestCode == 50) {
            // Result of system settings write permission request
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Codes 1, 2 and 3 match the ones requestRingtonePermission passes, and map to sound types 1,
     * 2 and 4 as there, using the item index in pendingRingtoneType. An empty grantResults array,
     * as when the prompt is dismissed, sets nothing. Pending state clears afterwards for every
     * code, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 1);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 2);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onClick(View v) {
        // Play starts the service on this list at its current index, or 0 without a list. Prev and
        // next go through the service only when m() holds; otherwise they move this list's current
        // index locally and redraw. The shuffle indicator toggles, and repeat cycles OFF,
        // ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each step.
        if(v != null) {
            int id = v.getId();
            if(id == R.id.play) {
                if (audioService != null) {
                    // Handed over before the intent is sent, so the service plays from this list
                    // even if it held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if(id == R.id.stop) {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if(id == R.id.prev) {
                // m() is true only with a non-null audioService, so the service calls in this
                // branch have a service to reach.
                if(m()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(Radio160494.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if(id == R.id.next) {
                if(m()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText(Radio160494.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else if(id == R.id.indicator_shuffle) {
                if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the scroll position on every pause and clears retainingConfiguration, which
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remember the list position
        saveListPosition();

        retainingConfiguration = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private boolean retainingConfiguration;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfiguration = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Runs only for expandable playlists when the activity comes back from being stopped. It
     * repeats whichever step the manager last finished; any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio160494_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expandPlaylist broadcasts EXPANDED so the code to update list happens in response.
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                // Accept a saved playlist up to a day old
                loadPlaylist(24 * 60 * 60 * 1000);
                // loadPlaylist broadcasts LOADED so the code to update list happens in response.
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services and registers the three receivers, each step guarded so a repeated
     * onStart without onStop does not bind or register twice; onStop undoes each step. The final
     * updatePlaybackState acts only when audioService is already set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Handle settings changes...
        playerType = PodcastPreferences.getPlayerType(this);
        // End of Handle settings changes

        // Start up the audio service if needed
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            // bindService hands this intent to the service's binding path, not to onStartCommand,
            // so the START action here only names the service to bind.
            Intent startIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            // Local broadcasts are matched on action and category; an intent sent with no
            // categories still matches a filter that lists DEFAULT.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Channel RingtoneService responses
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Get playlist manager responses
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlaybackState();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds and unregisters what onStart set up, stops the blink and the progress updates, and
     * drops view references.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist
        // Don't save if we're saving now
        if(playlistExpandable) {
            if (!Radio160494_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind; the service keeps playing in the background
        if(serviceBound || bindRequested) {
            // Unbinds even when only a request was made, since the connection was registered with
            // bindService before any callback arrived.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unregister the receivers
        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // onServiceConnected starts these again when playback is still paused or playing.
        if(blinker != null) {
            blinker.stop();
        }
        if(currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            // Cancels progress updates queued on the time view, so the once-a-second loop stops
            // while the screen is hidden.
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // Drop view references; they are looked up again when needed
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Cancels a running track-info fetch and clears the pending item and the service reference
     * before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // Stop track info task before losing the reference...
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // End of Stop track info task before losing the reference

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * A toolbar swatch of -1 leaves the controls' background as it was. The control swatch always
     * goes to applyToolbarTheme, where -1 means the theme colors are used.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int controlSwatchColor) {
        if(toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(controlSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Does not call super
    }

    // End Overridden Android lifecycle methods
    ////////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        // The audio_main layout must contain the ids onCreate looks up, such as recycler,
        // music_controls and contentAdLayout.
        setContentView(R.layout.audio_main);
    }


    /**
     * Checks before handing off: mounted external storage, a playlist, a valid index and an item
     * that is not a live stream, and for ringtones a phone-capable device. SetRingtoneService
     * receives the item, the playlist's folder and the type. Each failure shows a toast instead,
     * and type must be one of the three RingtoneManager types, because getSoundTypeName throws
     * while building those toasts.
     */
    private void setAsSound(final int index, final int type) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if(playlist != null) {
            AudioItem audioItem = null;
            if(playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if(audioItem != null) {
                // Check if it's a stream
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(Radio160494.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Ringtones need telephony
                    if(hasTelephony()
                            || type != RingtoneManager.TYPE_RINGTONE) {

                        // Ask the service to do it
                        Intent ringtoneIntent = new Intent(Radio160494.this, SetRingtoneService.class);
                        // ...which item,
                        ringtoneIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // ...the folder of the file,
                        ringtoneIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        // ...and what kind of sound it is
                        ringtoneIntent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(Radio160494.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else {
                Toast.makeText(Radio160494.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio160494.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's current index, then, when the adapter has an item at that index and the
     * service is known, gives the service this list and starts it at that index. The item is
     * looked up through the adapter, so without an adapter nothing plays.
     */
    private void playTrack(int index) {
        // Update the playlist
        if(playlist != null) {
            // Set even when nothing ends up playing, so the list's current index follows the
            // chosen row.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(listAdapter != null) {
            audioItem = listAdapter.getItem(index);
        }
        if(audioItem != null) {
            if(audioService != null) {
                // Set playlist for player
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // Start playback intent
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Make the title be looked up and set again
                trackTitleView = null;

                // Bind to audio service in case we're not already
                if(!serviceBound) {
                    // Binding with the play intent only connects; the play request itself already
                    // went out through startService above.
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackState();
                }
            }
        }
    }

    // AudioServiceReceiver local use methods

    private void updatePlaybackState() {
        // Pulls the title, position and button state from the service when it plays this screen's
        // list. The title is fetched only when the title view reference is missing, as after
        // onStop or playTrack clear it. While the service plays, one progressRunnable run is
        // posted a second later, and it keeps rescheduling itself.
        if(audioService != null && m()) {
            if(audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 is shown as 0:00.
                int duration = audioService.getPosition();
                if (duration != -1) {
                    setTimeText(TimeFormatter.format(duration));
                } else {
                    setTimeText("0:00");
                }

                // Only process updates if we're playing. Else the listener
                // will do the updating so we don't do work we don't use.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                // Stopped or unprepared
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True only when the service exists, this screen has a playlist and both are the same
     * playlist. The receiver, updatePlaybackState and the play/pause and prev/next logic use it to
     * tell this list's playback from another's.
     */
    private boolean m() {
        return (audioService != null)
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Once a second while the service plays, reads the position, updates the seek bar if present
     * and the time text, then posts itself again on whichever of the two views it used; it stops
     * rescheduling once playback stops. A -1 position goes to the seek bar unchanged and shows as
     * 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int duration = audioService.getPosition();
                    if(duration != -1) {
                        seekBar.setProgress(duration);
                        // Update current time
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        seekBar.setProgress(duration);
                        setTimeText("0:00");
                    }
                    // Call again
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }

                } else {
                    int duration = audioService.getPosition();
                    if(duration != -1) {
                        // Update current time
                        setTimeText(TimeFormatter.format(duration));
                    } else {
                        setTimeText("0:00");
                    }
                    // Call again
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // End AudioServiceReceiver local use methods
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // Add activity-specific UI elements here:

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's working list, replaced by manager broadcasts and possibly shared with the
     * service. autoPlayPending allows one default autoplay of track 0 per fresh launch that did
     * not come from a notification.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private int rotation = -1;

    // End UI elements
    ////////////////////////////////////////////////////////////////////////////



    ////////////////////////////////////////////////////////////////////////////
    // Optional UI elements

    // For audio interface
    private AudioServiceReceiver audioReceiver;

    // End of optional UI elements
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // Ringtone support

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of
        // PHONE_TYPE_NONE rules it out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                name = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                name = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                name = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }

    private void showAlertDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
        // Yes and no both go to the same listener, which tells them apart by its which argument;
        // dismissing the dialog goes to cancelListener instead.
        new AlertDialog.Builder(this)
        .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }
    // End Ringtone support
    ////////////////////////////////////////////////////////////////////////////


    // Context menu group ids
    private static final int SAVE_RINGTONE = 1;
    /**
     * Group ids for the entries built in onCreateItemContextMenu, where each entry's item id is
     * the row's playlist index. The values 1, 2 and 3 equal the request codes
     * onContextItemSelected passes into the permission chain.
     */
    private static final int SAVE_NOTIFICATION = 2;
    private static final int SAVE_ALARM = 3;
    private static final int SHARE_TRACK = 4;
    private static final int TRACK_INFO = 6;

    ///////////////////////////////////////////////////////////////////////////
    // ItemClickListener interface implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes straight to playTrack.
        if(index < 0) {
            return;
        }
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // End ItemClickListener
    ///////////////////////////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////////////////////////
    // ContextMenuListener interface implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index builds no entries at all. Each entry stores the row's index as its item
        // id and uses the group id to pick the action in onContextItemSelected. The ringtone,
        // notification, alarm and share entries appear only when their flags are set, and ringtone
        // also needs telephony.
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                // Add to Ringtones
                menu.add(SAVE_RINGTONE, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // Add to Notification
                menu.add(SAVE_NOTIFICATION, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // Add to Alarms
                menu.add(SAVE_ALARM, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Add share track link
                menu.add(SHARE_TRACK, index, 0,
                        R.string.audio_context_menu_share);
            }
        }	// END if there is a playlist
    }

    // End ContextMenuListener implementation
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // Track info

    void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        // Clear task
        trackInfoTask = null;
        pendingTrackItem = null;

        // Create or update the dialog
        if(handler != null) {
            // Posted to the main-thread handler, so the dialog work runs there whichever thread
            // calls this method. It closes the wait dialog, fills the track-info fields and shows
            // the info dialog, which onPrepareDialog then fills from those fields.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if(info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Station A" and stream song "Tune" give "Station A",
                        // two line separators, then "Tune"; an empty song title leaves just the
                        // item title.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
                        // A streamStatus of 0 reads as offline and anything else as online; the
                        // listener counts and the bitrate each go through a format string on their
                        // own line.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // Completed, still no info
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those rows for streams and files alike.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;
                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // As a managed dialog, id 2 is created once by onCreateDialog, and
                    // onPrepareDialog refills its views on every show.
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Track-info state that outlives the dialog: saved in onSaveInstanceState and restored in
     * onCreate, so the dialog can show the same text after recreation. pendingTrackItem stays set
     * from the request until the fetch ends, fails or is cancelled.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;

    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written on another thread is seen here. isNewHtml is true for a non-null
     * URI that differs from it; onPrepareDialog then starts a stream fetch, and otherwise shows
     * the dialog with what is already known.
     */
    volatile String lastBadHtml;

    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Content view of the track-info dialog; onPrepareDialog and onSaveInstanceState read its
     * child views.
     */
    View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs: id 2 is the track-info dialog built around trackInfoView, and id 3
        // an indeterminate progress dialog whose cancellation stops the running fetch. Closing the
        // info dialog either way clears showingTrackInfo, so it is not restored after recreation.
        Dialog dialog = null;

        // Create the dialog
        switch(id) {
            case 2: { // Track info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // The reference is kept so onPrepareDialog fills the same views that this dialog
                // shows.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Dismissing the dialog ends showing track info
                DialogInterface.OnClickListener cl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                Dialog _dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, cl)
                        .setOnCancelListener(cancel)
                        .create();

                dialog = _dialog;

                break;
            }

            case 3: { // Wait for track info dialog
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancellation acts only when a fetch task exists; removeDialog then
                        // discards the progress dialog, so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                // Do whatever the super class does
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2, copies the stored fields into the dialog; each optional section's heading,
        // divider and text are shown together when its text is non-empty and hidden together
        // otherwise. For id 3, starts the fetch for pendingTrackItem: stream info for live
        // streams, asset info for packaged files, remote info for the rest. Without a pending item
        // the progress dialog is removed again.
        super.onPrepareDialog(id, dialog);
        // Fill in the data
        if(id == 2) { // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    title.setText(trackInfoTitle != null && trackInfoTitle
                            .length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear
                        .length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription
                        .length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the restored offset is applied after the new description
                            // text has been laid out.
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {  // Getting track info dialog
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;

                        // Stream info callback
                        StreamInfoTask.DownloadListener2 listener
                                = new Radio160494StreamInfoListener(this, audioItem);

                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // Stored in trackInfoTask so the progress dialog's cancel, onDestroy and
                        // showTrackInfo can cancel or clear the running fetch.
                        trackInfoTask = streamTask;
                        streamTask.execute(audioItem.uri);

                    } else {
                        // Stream failed before, show what we have
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    // File info callback
                    pendingTrackItem = audioItem;
                    TrackInfoListener listener = new Radio160494TrackInfoListener(this, audioItem);

                    // Kick off the fetch task
                    if (audioItem.isAsset()) {
                        // Get track info from asset
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Kick off the task
                            String fileName = audioItem.uri;
                            // Assets are opened as folder/uri. Example: uri "a.mp3" with the
                            // default folder becomes "Radio160494/radio_playlist_14/a.mp3"; a null
                            // or empty folder leaves the uri unchanged.
                            String folder = playlist != null ? playlist.folder : "Radio160494/radio_playlist_14";
                            if(folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws an IOException for a missing asset and also for an
                            // asset stored compressed in the package; both cases go to the catch
                            // below.
                            AssetFileDescriptor afd = this.getAssets().openFd(fileName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // On failure the fetch state clears, and a posted runnable still opens
                            // the info dialog with the item's own data when it has a URI.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String failingUri = audioItem.uri;
                                        if(failingUri != null
                                                && failingUri.length() > 0) {
                                            showTrackInfo(audioItem, StreamInfo.empty());
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // Get track info from remote file
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        // Kick off the task
                        remoteTask.execute(audioItem.uri);
                    }
                }
            } else {
                // Hide the dialog
                if(handler != null) {
                    // Removal is posted so it runs after onPrepareDialog has returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    // End Track info
    ////////////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////////
    // Boilerplate functions

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index set in onCreateItemContextMenu, and -1 or any
        // unknown group goes to the superclass. Groups 1 to 3 start the settings and storage
        // permission chain, 4 shares, and 6 opens track info through dialog 3. Groups 11 to 19
        // download, cancel, play, pause, stop, reset or delete the track at that index.
        int index = item.getItemId();

        // Check if it's a playlist context menu item
        if(index != -1) {
            switch(item.getGroupId()) {
                case SAVE_RINGTONE: {
                    if (ringtoneEnabled) {
                        // With settings already writable the chain goes straight to the storage
                        // permission step; otherwise the settings screen comes first and
                        // onActivityResult resumes the chain.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            // User first, ask for permission for system settings
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case SAVE_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            // User first, ask for permission for system settings
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case SAVE_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            // User first, ask for permission for system settings
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case SHARE_TRACK: {
                    if(shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            String shareText = "";

                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Compose the track text
                                shareText = getTrackDisplayText(audioItem);
                                // An item with neither a title nor a URI falls back to
                                // listening_to with the app name.
                                if(shareText.length() == 0) {
                                    shareText = AppDefaults.getAppName(Radio160494.this,
                                            stationId);
                                    shareText = getString(R.string.listening_to, shareText);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(Radio160494.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Radio160494.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case TRACK_INFO: {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            // Must be set before showDialog(3), because onPrepareDialog reads it
                            // to choose and start the fetch.
                            showDialog(3);
                        }
                    }
                    break;
                }

                default: {
                    switch(item.getGroupId()) {
                        case 11: {
                            // Download the file and play it afterwards
                            if(playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null
                                        && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Separate codes from RequestCodes keep the play and load
                                    // PendingIntents apart from each other and from earlier
                                    // requests.
                                    int requestCode = RequestCodes.next();

                                    Playlist playlistCurrent = playlist;
                                    String title = audioItem.title;

                                    // Intent that plays the track once it has been downloaded
                                    Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    // The play intent records the track index, playlist id, the
                                    // manager's action prefix, the title when there is one, and a
                                    // PendingIntent for loading the saved playlist file, so it can
                                    // be sent later without this activity.
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                                    if (playlistCurrent != null) {
                                        intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", playlistCurrent.id);
                                    }
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160494_PlaylistManager
                                            .getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio160494_PlaylistManager.createLoadIntent(this, "Radio160494_playlist.json");
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    PendingIntent recacheIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (recacheIntent != null) {
                                        // With the cache service bound the download is requested
                                        // directly; otherwise a DOWNLOAD intent carrying the same
                                        // URI and autoplay intent starts the service.
                                        if (audioCacheService != null) {
                                            // Download and set up auto-play intent
                                            audioCacheService.download(audioItem.uri,
                                                    false,
                                                    true,
                                                    recacheIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", recacheIntent);
                                            startService(downloadIntent);
                                        }

                                        getAnalyticsEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Radio160494.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            break;
                        }

                        case 12: {
                            // Download the file
                            if(playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null
                                        && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Prefers the bound cache service; unbound, the DOWNLOAD
                                    // action starts it with autoplay off.
                                    if (audioCacheService == null) {
                                        Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    } else {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        }

                        // Cancelling needs the bound cache service; without it this entry does
                        // nothing.
                        case 13: {
                            // Cancel the download
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        }

                        // Both ids play the row as a tap on it does, except that the
                        // negative-index check of onItemClick is skipped.
                        case 14:
                        case 15:
                        {
                            playTrack(index);

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }

                        case 16: {
                            // Pause here acts only on the service's current track of this same
                            // playlist; every other row is ignored.
                            if (audioService != null
                                    && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(audioService
                                        .getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                            break;
                        }

                        case 17: {
                            if (audioService != null
                                    && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(audioService
                                        .getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                            break;
                        }

                        // When the cache service is bound, the URI's stored progress resets to 0
                        // in both branches; without it, the current track is still stopped and the
                        // list redraws.
                        case 18: {
                            // Release the track if it is the current one, then reset its cache entry
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    audioService.stopPlayback();
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                    }
                                    changed = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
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
                        }

                        // Prefers the bound cache service; unbound, the DELETE action starts it
                        // with the item's URI.
                        case 19: {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    // Tell the cache service to delete it
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCachedFile(audioItem.uri);
                                    } else {
                                        Intent deleteIntent = new Intent
                                                ("com.mivorio.dev531981.app560581.AudioCache.action.DELETE",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                    }
                                }
                            }
                            break;
                        }

                        default: {
                            return super.onContextItemSelected(item);
                        }
                    }	// END switch on group
                }	// END default case
            } // END switch on group
        } else {
            // Not a playlist item
            return super.onContextItemSelected(item);
        }

        return true;
    }


    // End of Boilerplate functions
    ////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards. A playlist built with only this screen's folder, modes and id, no tracks
        // added, goes into the manager's static slot first. The result arrives as
        // PLAYLIST_EXPANDED; the spinner starts here and is stopped by that broadcast or by
        // ERROR_EXPANDING.
        Intent expandIntent = new Intent(
                "com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio160494_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160494/radio_playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio160494_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160494_track_files);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160494_track_titles);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160494_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160494_track_types);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160494_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, then runs the pending autoplay once the service is
     * bound. Without a playlist or service it stops there with the autoplay markers untouched, so
     * onServiceConnected can run them later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio160494));
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if(audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null) {
            // Example: AutoPlayTrack 3 with the service stopped plays track 3 and clears both
            // markers. With the service playing another list nothing plays, but the markers still
            // clear.
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    // Only autoplay if user hasn't started something else
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if(!autoPlayPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    // Only autoplay if user hasn't started something else
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing expiry as the maximum age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expiry) {
        Intent loadIntent = new Intent("com.mivorio.dev531981.app560581.Radio160494.PlaylistManager.action.LOAD", null,
                Radio160494.this, Radio160494_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160494_playlist.json");
        loadIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(loadIntent);
    }

    /**
     * Can be called before the options menu exists; the flag set below lets onCreateOptionsMenu
     * show the spinner once the refresh item is there.
     */
    private void showRefreshProgress() {
        boolean started = false;
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            started = true;
        }
        // Remember to start it once the menu item exists
        refreshProgressActive = !started;
    }

    private void hideRefreshProgress() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences, together with the playlist's player state and current index when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Capture the first completely visible item
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls back to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                // Restore first completely visible item
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
}
