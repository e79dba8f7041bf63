/*
 * Runs a radio-style track list screen. It builds a playlist from track resource arrays, or gets
 * one from a playlist-manager service, shows it in a RecyclerView, and drives playback by sending
 * intents to a bound AudioService. Broadcasts from that service flow back into the rows, the play
 * and pause buttons, the seek bar and the time label. A second bound service keeps per-item cache
 * and download records, which CacheSyncTask can reconcile with files on disk. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it, so
 * receivers get broadcasts only while the activity is started. Context-menu entries set a track as
 * a ringtone, notification or alarm sound through a permission flow, share a track, manage cached
 * downloads, or open a track-info dialog filled by background lookups.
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
 * The activity listens for clicks on its own transport buttons, and also receives the adapter's
 * row clicks and context-menu requests, so AudioListAdapter calls back into onItemClick and
 * onCreateItemContextMenu here.
 */
public class Radio160491 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun;
    /**
     * One instance is shared by every instance of this screen; isParentReachable asks it whether
     * the parent screen can be reached under the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the cache service connects in cacheConnection and null until then. Each use either
     * checks it or falls back to starting AudioCacheService with an intent that carries the same
     * request.
     */
    private AudioCacheService cacheService;
    private CacheStatus pendingDownload;
    /**
     * Set in onCreate. Rows are redrawn through this view's adapter after every playback state
     * change and after cache records change.
     */
    protected RecyclerView recyclerView;
    /**
     * saveListState and restoreListScroll use it to persist the first fully visible row across
     * visits.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list and null until it is known. onCreate builds it,
     * PlaylistManagerReceiver replaces it, and onServiceConnected may swap it for the service's
     * own instance when both describe the same playlist, so that both then share one current index
     * and player state.
     */
    private Playlist playlist;
    private boolean retainingInstance;
    /**
     * True only for a fresh launch that did not come from a notification. It is cleared after the
     * first play attempt, made by whichever of onServiceConnected and refreshPlaylistView finds
     * both the playlist and the service present.
     */
    private boolean autoPlayPending;
    /**
     * Records a refresh animation requested before the refresh menu item exists.
     * onCreateOptionsMenu starts the animation once it finds the item. The flag is saved across
     * recreation under StartProgressWhenActionReady.
     */
    private boolean progressWhenReady;
    /**
     * True only for an expandable playlist. It decides whether onCreateOptionsMenu keeps the
     * refresh item or removes it.
     */
    private boolean refreshNeeded;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is read only on
     * a fresh launch and reset to -1 after one play attempt, so the track plays at most once.
     */
    private int autoPlayTrackIndex;
    /**
     * Null until the options menu is built, and also null when the refresh item was removed.
     * startRefreshAnimation and stopRefreshAnimation check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * These control views are looked up lazily with findViewById. onStop clears seekBar, and
     * playTrack and onStop clear trackTitleView, so the next use looks them up again in the
     * current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text passed to setTrackTitle. It is saved in the bundle, and the Stopped handling
     * compares it with the no_track string to decide whether the title is blanked.
     */
    private String statusText;
    /**
     * Primary color from the toolbar swatch, painted behind the music_controls layout.
     */
    private int toolbarColor;
    /**
     * Content view of the track-info dialog, inflated when dialog 2 is first created.
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * -1 until onCreate fills it from AppDefaults. The share fallbacks pass it to
     * AppDefaults.getAppName.
     */
    int defaultTheme;

    static {
        firstRun = true;
        parentResolver = new MivorioActivity.ParentChecker();
    }

    /**
     * Background pass that brings the cache service's records for each playlist item in line with
     * files on disk and with what the audio service is playing, then redraws the list if any
     * record changed. It reads the activity's fields through activity, and onStop cancels the
     * instance held in cacheTask.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services are read. doInBackground dereferences it at
         * once without a check, so it has to be set before execute.
         */
        Radio160491 activity;

        /**
         * Returns a Boolean that is true when at least one cache record was updated. With an audio
         * service bound, the pass also syncs the play states; without one, only availability is
         * fixed.
         */
        @Override
        protected final Object doInBackground(final Object... params) {
            final Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            // The pass needs both a playlist and a bound cache service. Without them nothing is
            // touched and the result is false.
            if (currentPlaylist != null && this.activity.cacheService != null) {
                final boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                final boolean isAutoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The service's current item is used only when it plays this same playlist.
                    // Otherwise an empty item stands in, so no row counts as playing.
                    final boolean isOnThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isOnThisPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each pass, so a cancel from onStop ends it
                    // early. Records already updated stay updated, but onPostExecute then skips
                    // the redraw.
                    for (int size = this.activity.playlist.size(), i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlaying = item.isSameAs(currentItem);
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // An item marked available loses that mark when caching is
                                // disabled, when its file path is null or empty, or when the
                                // resolved file no longer exists on disk.
                                if (cacheItem.available) {
                                    final boolean fileExists = isCacheEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!fileExists) {
                                        this.activity.cacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = isCacheEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        this.activity.cacheService.setItemAvailable(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState comes from the record fetched before the updates
                                // above. With auto-download on, queued items start downloading
                                // unless they are not downloadable or are live streams. Otherwise
                                // a PLAYING or STREAMING mark on an item the service is not
                                // playing is reset to STOPPED.
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isOnThisPlaylist || !isPlaying)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Sits outside the hasItem check, so the item the service is playing
                            // gets STREAMING or PLAYING while it plays, or PAUSED while paused,
                            // even if it had no cache record yet.
                            if (isOnThisPlaylist && isPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // With no audio service, only availability is reconciled, using the same file
                    // checks as above. The continue statements skip records that are already
                    // consistent, so changed is set only after an actual update.
                    for (int size = this.activity.playlist.size(), j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    final boolean fileExists = isCacheEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemAvailable(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    final boolean fileExists = isCacheEnabled && this.activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(this.activity.cacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (fileExists) {
                                        this.activity.cacheService.setItemAvailable(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }

            return changed;
        }

        /**
         * Runs on the main thread. A cancelled task, or a pass that changed nothing, leaves the
         * list alone. Otherwise the whole adapter is redrawn so each row shows its new cache
         * state.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed) {
                if (this.activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist-manager service. The playlist itself is not in the intent;
     * it is handed over through the static slot read with
     * Radio160491_PlaylistManager.getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, by comparing against the old one. The
                // service receives the new playlist again below only if it has none or already
                // plays this one, so a different playlist on the service is left alone.
                boolean updatedPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updatedPlaylist = true;
                    }
                }
                // Repeat is forced to OFF on every load, while shuffle keeps the mode read from
                // the current playlist or service before the swap.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio160491_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current index and player state into the new playlist,
                    // then hands the playlist to the service, unless the service holds a different
                    // playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Only the LOADED path writes the playlist back through the manager; the
                    // expand request sent by startPlaylistExpand carries SAVE_AFTER_EXPANDING
                    // instead.
                    savePlaylist();
                    if (updatedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // If the service is paused on this playlist, the time label resumes blinking,
                    // as it would after a Paused broadcast.
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio160491.this.titleBlinker != null) {
                        Radio160491.this.titleBlinker.start();
                    }
                }

            }
            else if ("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so a new one is requested by expanding the
                // track resources, which also starts the refresh animation.
                Radio160491.this.startPlaylistExpand();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatedPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        updatedPlaylist = true;
                    }
                }

                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                final Playlist loadedPlaylist = Radio160491_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updatedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Ends the refresh animation started by startPlaylistExpand, whether or not a
                // playlist came back.
                Radio160491.this.stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR, the STATUS extra names a
                // PlaylistStatus constant, and valueOf throws if the name matches none. Only
                // ERROR_EXPANDING has an effect: it ends the refresh animation.
                final String statusName = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio160491.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Mirrors audio-service broadcasts into the controls. Every broadcast is dropped unless the
     * service is playing this activity's playlist, so playback of another playlist never changes
     * this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio160491.this.isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // A missing STATE extra gives valueOf a null name and an unknown name matches no
                // constant; both make valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Every case below that resets the position shows this zero time.
                String text = "0:00";

                switch (state) {
                    // A track is starting: show its title from the service, switch to the pause
                    // button, stop any blinking so the time stays visible, and reset the seek bar
                    // and time.
                    case Preparing:
                        if (Radio160491.this.audioService != null) {
                            Radio160491.this.setTrackTitle(Radio160491.this.audioService.getNowPlayingText());
                        }
                        Radio160491.this.updatePlayPauseButtons(true);
                        if (Radio160491.this.titleBlinker != null && Radio160491.this.currentTimeView != null) {
                            Radio160491.this.titleBlinker.stop();
                            Radio160491.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio160491.this.seekBar != null) {
                            Radio160491.this.seekBar.setProgress(0);
                        }
                        Radio160491.this.setCurrentTimeText(text);
                        break;
                    // seekBar is cleared in onStop, so it is looked up again before the reset.
                    case Stopped:
                        if (Radio160491.this.seekBar == null) {
                            Radio160491.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (Radio160491.this.seekBar != null) {
                            Radio160491.this.seekBar.setProgress(0);
                        }
                        Radio160491.this.setCurrentTimeText(text);
                        Radio160491.this.updatePlayPauseButtons(false);
                        if (Radio160491.this.titleBlinker != null && Radio160491.this.currentTimeView != null) {
                            Radio160491.this.titleBlinker.stop();
                            Radio160491.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A stop blanks the title unless it already shows the no_track text. A
                        // null statusText leaves the title as it is.
                        if (Radio160491.this.statusText != null && !Radio160491.this.statusText.equals(Radio160491.this.getString(R.string.no_track))) {
                            Radio160491.this.setTrackTitle("");
                        }
                        break;
                    // updateNowPlayingUi also restarts the one-second progress ticks while
                    // playing.
                    case Playing:
                        Radio160491.this.updateNowPlayingUi();
                        Radio160491.this.updatePlayPauseButtons(true);
                        if (Radio160491.this.titleBlinker != null && Radio160491.this.currentTimeView != null) {
                            Radio160491.this.titleBlinker.stop();
                            Radio160491.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts titleBlinker, which keeps toggling the time label until
                    // Preparing, Stopped or Playing stops it.
                    case Paused:
                        Radio160491.this.updatePlayPauseButtons(false);
                        if (Radio160491.this.titleBlinker != null) {
                            Radio160491.this.titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so the playing marker follows the service.
                // recyclerView is used without a check and relies on onCreate having set it.
                final RecyclerView.Adapter adapter = Radio160491.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION is formatted with TimeFormatter. A missing extra shows as position
                // 0, and the time text updates even when no seek bar is present.
                if (Radio160491.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    Radio160491.this.seekBar.setProgress(position);
                    Radio160491.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    final int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    Radio160491.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                final String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");

                String text = nowPlayingText;
                // An empty or missing text shows no_track. While stopped, a real text is blanked
                // unless the title already reads no_track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    text = Radio160491.this.getString(R.string.no_track);
                }
                else if (Radio160491.this.audioService != null && Radio160491.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (Radio160491.this.statusText != null && !Radio160491.this.statusText.equals(Radio160491.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                Radio160491.this.setTrackTitle(text);

            }
            else {
                // TRACK_CHANGED passes the filter but changes nothing here. ERROR shows its
                // message in the title line when the message is present.
                if (!"com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio160491.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * dialog, a permission request or the settings screen is open. -1 means none, and both return
     * to -1 when the flow ends.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionTrackIndex;
    private PlayerType playerType;
    /**
     * showToast reuses one Toast, so quick repeated messages replace its text instead of creating
     * new toasts.
     */
    private Toast toast;
    /**
     * Start as a fixed color value; applyToolbarColors replaces both from the swatch or the
     * toolbar theme.
     */
    private int accentColor;
    private int accentColorDark;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so it never binds twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * Holds the return value of bindService, so it is true as soon as binding is accepted, before
     * the connection arrives.
     */
    private boolean cacheBound;
    private ServiceConnection cacheConnection;
    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the track resources need expansion by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries, both when
     * the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Pins the share action to the toolbar; when false, the share item is removed from the options
     * menu.
     */
    private boolean shareShowAsAction;
    /**
     * Toggles the time label's visibility while playback is paused. The state handlers,
     * onServiceConnected and onStop start or stop it.
     */
    private BlinkTimer titleBlinker;
    private boolean titleVisible;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from lookup callbacks touch views on the UI thread.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Refreshes the seek bar and the time every second while playing. It reschedules itself and is
     * also started by updateNowPlayingUi; onStop removes it.
     */
    private Runnable progressUpdater;

    /**
     * The running track-info lookup, kept so that cancelling the progress dialog or onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewHtml; a match skips the stream-info lookup. It is
     * saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * True while the info dialog should be showing. It is saved across recreation and makes
     * onCreate pass a 0 age limit to loadPlaylist instead of 24 hours.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by dialog 2. A null or empty field hides its heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the result
     * arrives, fails or is cancelled, and saved as GettingTrackInfo so a recreated activity knows
     * a lookup was underway.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Sets defaults and builds the two service connections and the two timer runnables. Nothing is
     * bound or started until onStart.
     */
    public Radio160491() {
        this.defaultTheme = -1;
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.accentColorDark = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = false;
        this.notificationMenuEnabled = false;
        this.alarmMenuEnabled = false;
        this.shareMenuEnabled = false;
        this.shareShowAsAction = false;
        this.titleVisible = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrackIndex = -1;
        // Runs when the audio service binds. It adopts or installs a playlist, refreshes the
        // controls, and makes the one auto-play attempt allowed per launch if the playlist is
        // already known.
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service. If get yields null, the null
                // checks that follow skip all the work.
                Radio160491.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio160491.this.serviceBound = true;
                Radio160491.this.updateNowPlayingUi();
                if (Radio160491.this.audioService != null && isPlaylistActive() && Radio160491.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Radio160491.this.titleBlinker != null) {
                    Radio160491.this.titleBlinker.start();
                }
                // If the service already plays a non-empty playlist that is the same as ours, the
                // service's instance is adopted and given to the adapter so both share one index
                // and state. A null or empty service playlist is replaced by ours. A different
                // non-empty playlist on the service is left alone.
                if (Radio160491.this.playlist != null && Radio160491.this.audioService != null) {
                    final Playlist servicePlaylist = Radio160491.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio160491.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio160491.this.playlist = servicePlaylist;
                            Radio160491.this.audioService.playerType = 3;
                            Radio160491.this.audioService.setAutoStart(false);
                            final AudioListAdapter adapter = (AudioListAdapter) Radio160491.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        Radio160491.this.audioService.setPlaylist(Radio160491.this.playlist);
                        Radio160491.this.audioService.playerType = 3;
                        Radio160491.this.audioService.setAutoStart(false);
                    }

                    // An explicit track index from the launch intent takes precedence over the
                    // plain auto-play flag. Either one plays only if the service is stopped, or is
                    // paused on a different playlist. Both are cleared so playback starts only
                    // once per launch.
                    final boolean samePlaylist = Radio160491.this.playlist.isSamePlaylist(Radio160491.this.audioService.getPlaylist());
                    if (Radio160491.this.autoPlayTrackIndex >= 0) {
                        if (Radio160491.this.audioService.isStopped() || (Radio160491.this.audioService.isPaused() && !samePlaylist)) {
                            Radio160491.this.playTrack(Radio160491.this.autoPlayTrackIndex);
                        }
                        Radio160491.this.autoPlayTrackIndex = -1;
                        Radio160491.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio160491.this.autoPlayPending) {
                        if (Radio160491.this.audioService.isStopped() || (Radio160491.this.audioService.isPaused() && !samePlaylist)) {
                            Radio160491.this.playTrack(0);
                        }
                        Radio160491.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the bound flag drops here; audioService keeps the old reference until
                // onDestroy.
                Radio160491.this.serviceBound = false;
            }
        };
        // Runs when the cache service binds. Only the reference and flag are set; CacheSyncTask
        // and the context-menu download actions use them.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Radio160491.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio160491.this.cacheBound = true;
                // Points the service at audio_cache.dat, then passes this screen's own cache file
                // name to mergeAndDeleteFile.
                Radio160491.this.cacheService.selectCacheFile("audio_cache.dat");
                Radio160491.this.cacheService.mergeAndDeleteFile("Radio160491_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // On disconnect only pendingDownload is cleared; cacheService and cacheBound keep
                // their values until onStop.
                Radio160491.this.pendingDownload = null;
            }
        };
        // Each tick flips the time label's visibility, and titleVisible holds the state for the
        // next tick. Example: starting from false, the first tick hides the label and sets true,
        // and the second shows it again.
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio160491.this.currentTimeView != null) {
                    Radio160491.this.currentTimeView.setVisibility(Radio160491.this.titleVisible ? View.VISIBLE : View.INVISIBLE);
                    Radio160491.this.titleVisible = (Radio160491.this.titleVisible ? false : true);
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio160491.this.audioService != null) {
                    if (Radio160491.this.seekBar != null) {
                        final int position = audioService.getPosition();
                        // getPosition returns -1 when there is no position. The seek bar then gets
                        // -1, which a SeekBar clamps to its lowest value, and the label shows
                        // 0:00.
                        if (position != -1) {
                            Radio160491.this.seekBar.setProgress(position);
                            Radio160491.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio160491.this.seekBar.setProgress(position);
                            Radio160491.this.setCurrentTimeText("0:00");
                        }
                        // Reschedules itself only while playing, so the ticks end by themselves on
                        // pause or stop. The seek bar posts the next tick when present, otherwise
                        // the time label does.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000L);
                        }
                    }
                    else {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            Radio160491.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Radio160491.this.setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            Radio160491.this.currentTimeView.postDelayed(Radio160491.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * ringtoneType is 1, 2 or 4. The checks run in this order, and
     * each failure shows a toast and returns: storage mounted, playlist present, valid index, not
     * a live stream, and telephony for ringtones only.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // Hands the item, the playlist folder and the type to SetRingtoneService. The receiver
        // registered in onStart is filtered for its RINGTONE_SET and ERROR broadcasts.
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        this.startService(intent);
    }

    /**
     * Maps the type codes 1, 2 and 4 used by setRingtone to display names for its error toasts.
     * Any other code throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + Integer.valueOf(type));
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Before Android 6.0 the right to write system settings needs no runtime grant, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the pending request and track so onActivityResult (request code 50) can resume after
     * the system settings screen. The positive button opens that screen; any other button, or
     * cancelling, clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionRequest, final int pendingPermissionTrackIndex) {
        this.pendingPermissionRequest = pendingPermissionRequest;
        this.pendingPermissionTrackIndex = pendingPermissionTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system screen where the user lets this package modify system
                        // settings. Code 50 routes the return to onActivityResult, which resumes
                        // the request.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        Radio160491.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio160491.this.pendingPermissionRequest = -1;
                        Radio160491.this.pendingPermissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio160491.this.pendingPermissionRequest = -1;
                Radio160491.this.pendingPermissionTrackIndex = -1;
            }
        });
    }

    /**
     * Storage step of the set-sound flow. With WRITE_EXTERNAL_STORAGE already granted, request
     * code 1, 2 or 3 runs at once as ringtone type 1, 2 or 4; example: alarm on track 5 calls
     * setRingtone(5, 4). Without it, the pair stays pending and the grant result comes back to
     * onRequestPermissionsResult under the same code.
     */
    private void setSoundWithPermission(final int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingPermissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, the user confirms in a dialog first.
            // Declining or cancelling clears the pending pair without asking for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored request code, which equals requestCode because
                                // both were set on entry.
                                ActivityCompat.requestPermissions(Radio160491.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio160491.this.pendingPermissionRequest);
                                return;
                            }
                            default: {
                                Radio160491.this.pendingPermissionRequest = -1;
                                Radio160491.this.pendingPermissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio160491.this.pendingPermissionRequest = -1;
                        Radio160491.this.pendingPermissionTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            }
            return;
        }
        switch (requestCode) {
            case 1: {
                this.setRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, 4);
                break;
            }
            default:
                break;
        }
        // Reached only when the permission was already held and setRingtone has run, so the flow
        // is over.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrackIndex = -1;
    }

    /**
     * Yes and no share one listener, which tells them apart by the which argument. Back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Finishes a stream-info lookup. The task and pending item are cleared at once; the dialog
     * swap is posted to handler so it runs on the main thread. The spinner (dialog 3) is removed,
     * and the info dialog opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio160491.this.removeDialog(3);
                    Radio160491.this.setStreamTrackInfo(item, streamInfo);
                    Radio160491.this.trackInfoScrollY = 0;
                    Radio160491.this.showingTrackInfo = true;
                    Radio160491.this.showDialog(2);
                    Radio160491.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. With stream info, the title gains the song title,
     * and the stream section lists status, current and unique listeners, peak, max and bitrate on
     * separate lines. Without it, only the item title is shown and the stream section stays
     * hidden. Artist, album and year are always cleared.
     */
    private void setStreamTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        String shoutcastText;
        // Compared by reference, so the info counts as missing when it is null or is the very
        // object returned by StreamInfo.empty().
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            final String property = System.getProperty("line.separator");
            // Example: item title T and song title S give T, two line separators, then S. An empty
            // song title leaves just T.
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + property + property + streamInfo.getSongTitle() : item.title;
            // A streamStatus of 0 reads as offline and any other value as online. The lines are
            // joined with the platform line separator.
            shoutcastText = new StringBuilder()
                    .append(this.getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(property)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(property)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(property)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(property)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Copies the service's playback position into a freshly loaded playlist and hands it to the service.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Does nothing unless both a service and a new playlist exist. When the service has no
        // playlist yet, the new one is handed over unchanged.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist playlistOnService = this.audioService.getPlaylist();
            if (playlistOnService != null) {
                Playlist.prepare();
                // When the service's playlist differs from the one shown, the new playlist is
                // synced only if it is the same playlist as the service's. Otherwise the method
                // returns without handing it to the service.
                if (!playlistOnService.isEqualTo(this.playlist)) {
                    if (!playlistOnService.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing. Otherwise that item is searched in the new playlist, first
                    // as an item and then by uri. Example: the service says index 3 but plays an
                    // item now at 5 in the new list, so 5 is used.
                    int currentIndex = playlistOnService.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playlistOnService.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // A failed search leaves -1, which fails isValidIndex, so the new playlist
                    // keeps its own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // the two playlists were already equal.
                newPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist, skipping either when
     * null, then stores its name under PLAYLIST_MODE in the shared prefs. A non-empty message is
     * shown as a toast; null or empty shows nothing.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service receives the mode through setRepeatMode
     * rather than a field on its playlist, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null always gives false.
     * onPrepareDialog uses it to decide whether to start a stream-info lookup.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Seeds the manager with a playlist built without tracks but with folder, shuffle, repeat and
     * id set, then asks the manager service to fill it from the four track resource arrays and
     * save it to the JSON file. The result arrives as PLAYLIST_EXPANDED, and failure as ERROR.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio160491_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160491/radio_playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id the non-expandable path in onCreate gives its
        // playlist.
        builder.id = this.getClass().getName();
        // The seed goes through the manager's static slot rather than the intent, and is set
        // before startService so it is in place when the request is handled.
        Radio160491_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160491_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160491_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160491_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160491_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160491_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * maxAgeMillis is the maximum age of the saved file in milliseconds; 86400000 is 24 hours.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes
        // PlaylistManagerReceiver start an expansion.
        final Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.action.LOAD", (Uri)null, (Context)this, Radio160491_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160491_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Puts the current playlist in the manager's static slot, then asks the manager service to
     * write it to the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.action.SAVE", (Uri)null, (Context)this, Radio160491_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160491_playlist.json");
        Radio160491_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * A named file shared by audio screens, unlike getPreferences, which is private to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved. It uses this
     * activity's private preferences, not the shared file from getPrefs.
     */
    private void restoreListScroll() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's state name and current index when a playlist exists. Without a layout manager
     * nothing is saved.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex;
            final int firstVisible = listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll. It also makes the auto-play attempt for the case where the service bound before
     * the playlist arrived; onServiceConnected covers the opposite order.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio160491));
        }
        else {
            final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListScroll();
        // If the playlist or the service is still missing, the pending flags stay set for the
        // other path.
        if (this.playlist != null && this.audioService != null) {
            // Same rules as in onServiceConnected: an explicit index wins, and a track plays only
            // if the service is stopped or is paused on another playlist.
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            // Reached only after an attempt, so each launch tries auto-play at most once.
            this.autoPlayPending = false;
        }
    }

    /**
     * Returns the shown playlist's shuffle mode, or the service's when there is no playlist, or
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (this.playlist != null) {
                playlistMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                playlistMode = this.audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only when external
     * storage is readable and writable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still reaches the
     * saved bundle.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)statusText);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. A request to show pause falls back to play
     * when the service is not on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = this.isPlaylistActive();
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the service plays this playlist. It sets the time from the service, starts
     * the progress ticks while playing, and syncs the buttons; with no current track, the time
     * just reads 0:00.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasCurrentTrack()) {
                // The title is taken from the service only when the title view is not cached, as
                // after playTrack or onStop cleared it.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    this.setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Starts the tick chain in progressUpdater, which keeps rescheduling itself
                    // while playback continues.
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * True when the service is bound and holds the same playlist as the one shown. Most updates
     * driven by the service are gated on it.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // Devices without a phone radio report PHONE_TYPE_NONE; setRingtone and the context menu
        // refuse the ringtone type on them.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator. Before the menu
     * exists, the request is kept in progressWhenReady instead.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
        else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Also clears progressWhenReady, so a menu built later does not start a finished animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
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
    protected boolean isParentReachable() {
        return Radio160491.parentResolver.isReachable(this, "material");
    }

    /**
     * Class names of the screens that may act as parent, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int accentColor) {
        // primaryColor is -1 when there is no toolbar color; the controls' background is then left
        // unchanged.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // A value of -1 here means no accent was supplied; applyToolbarColors then reads it from
        // the toolbar theme.
        this.applyToolbarColors(accentColor);
    }

    /**
     * Resolves the accent, from the argument or, for -1, from the primary color of the theme named
     * by the toolbar_theme attribute, then tints the play, pause and stop icons and the title and
     * time texts with it. If that attribute resolves to 0, the accent keeps its previous value.
     */
    private void applyToolbarColors(int resolveAttr) {
        if (resolveAttr == -1) {
            resolveAttr = ThemeUtils.getAttributeResourceId((Context)this, R.attr.toolbar_theme);
            if (resolveAttr != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme((Context)this, resolveAttr));
            }
        }
        else {
            this.accentColor = resolveAttr;
        }
        resolveAttr = this.accentColor;
        // The dark accent starts equal to the accent and is replaced by the theme's secondary
        // color, with the accent passed as that call's second argument.
        this.accentColorDark = resolveAttr;
        final int toolbarTheme = ThemeUtils.getAttributeResourceId((Context)this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme((Context)this, toolbarTheme), resolveAttr);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        final TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        final ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is found lazily; if the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence)text);
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)text);
                this.toast.show();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist. It takes over the service even when another playlist was playing there.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause and stop only send the action to the service; the screen updates when the
                // state broadcast comes back.
                if (this.audioService != null) {
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is on this playlist, it moves to the previous track. Otherwise
                // only the shown playlist's index moves and the list is redrawn, without playback.
                if (this.isPlaylistActive()) {
                    final Intent previousIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, (Context)this, this.audioService.getClass());
                    this.startService(previousIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Mirrors prev, passing AdvanceMode.MANUAL when only the shown playlist moves.
                if (this.isPlaylistActive()) {
                    final Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, (Context)this, this.audioService.getClass());
                    this.startService(nextIntent);
                }
                else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
                // on and is turned off.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode. A null playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        this.getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to index, hands it to the service and sends a play intent for that index.
     * Playback is skipped when the adapter has no item at that index or the service is not bound,
     * though the playlist's index has already moved.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
        final AudioItem audioItem = (audioListAdapter != null) ? audioListAdapter.getItem(index) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, (Context)this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes updateNowPlayingUi set the title from the service
            // again.
            this.trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position;
     * onContextItemSelected switches on the group and reads the row back from the item id. Groups:
     * 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle((CharSequence)item.title);
            // Track info needs an item; the other entries are added even when getItem returned
            // null.
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs telephony, matching the check in setRingtone.
        if (this.ringtoneMenuEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationMenuEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmMenuEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareMenuEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio160491_activity_title);
    }

    /**
     * Example: "Radio" lowercased gives radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with a share icon when shareShowAsAction is set,
        // and removed from the menu otherwise.
        if (this.shareShowAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when refreshNeeded is set, and an animation requested
        // earlier through progressWhenReady starts as soon as the item is found.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // handled stays 1 when the item is handled here; 0 passes the item on to the superclass.
        int handled = 1;
        switch (menuItem.getItemId()) {
            default: {
                handled = 0;
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText((Context)this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                String listeningTo = "";
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the current item's uri for remote items. Without a current service
                // track, the shown playlist's current item is described instead; if the text is
                // still empty, the app name is shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            // Example: text L and remote uri U give "L U"; with no text, just U.
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppDefaults.getAppName((Context)this, this.defaultTheme));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningTo);
                this.startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                // The shuffle items set the mode but leave handled at 0, so the superclass also
                // receives the item.
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items are handled here only when a playlist exists; otherwise the
                // superclass receives them.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = 0;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = 0;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = 0;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Saves the scroll first, then rebuilds the playlist by expansion; the result arrives
            // as PLAYLIST_EXPANDED.
            case R.id.refresh : {
                saveListState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
        }
        // Unhandled items return the superclass's answer; handled ones return true.
        if (handled == 0 && !super.onOptionsItemSelected(menuItem)) {
            return false;
        }
        return true;
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu, and the group id selects the
     * action. An item id of -1 and any unknown group go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm first need permission to write system settings on
            // Android 6.0 and later, then storage permission inside setSoundWithPermission.
            // Request codes 1, 2 and 3 follow the group ids.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Shares a description of the chosen row, using the app name when the row has neither
            // title nor uri.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String nowPlayingText = this.buildNowPlayingText(item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = this.getString(R.string.listening_to, AppDefaults.getAppName((Context)this, this.defaultTheme));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                        }
                        else {
                            Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText((Context)this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Stores the item, then showDialog(3) shows the spinner, and its onPrepareDialog
            // starts the lookup.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingTrackInfoItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download with autoplay. A play intent for this row and a playlist-load intent are
            // wrapped in PendingIntents, and the play one goes to the cache service to fire after
            // the download. Without a bound cache service, the same request is sent as a DOWNLOAD
            // intent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next. With flags
                        // 0, a PendingIntent whose code and intent match an existing one reuses it
                        // with its old extras, so fresh codes keep the extras current.
                        final int nextCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", (Uri)null, (Context)this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160491_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio160491_PlaylistManager.createLoadIntent(this, "Radio160491_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, nextCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            this.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText((Context)this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download without autoplay; not done for items that are not downloadable or are
            // live streams.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(item.uri);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            // Both groups play the row through playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is on this playlist and the row is its
            // current track.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, (Context)this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, (Context)this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            // Resets the row's saved progress to 0, stopping playback first when the row is the
            // one playing. The list is redrawn after a stop or a reset.
            case 18: {
                boolean progressReset = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, by a direct call, or by a DELETE intent when the
            // cache service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            final Intent deleteIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", no album, subtitle "S", remote uri
     * U gives "Song (A, S) U" inside the listening_to string. Without a title, the uri is used
     * alone. A null item, or one with neither title nor uri, gives an empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
            else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                // subtitle holds the item's year field, the third detail after artist and album.
                final String subtitle = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasSubtitle = false;
                if (subtitle != null && subtitle.length() > 0) {
                    hasSubtitle = true;
                }
                String titleText = title;
                if (hasArtist || hasAlbum || hasSubtitle) {
                    // Details are joined with ", " inside parentheses in the order artist, album,
                    // year, skipping empty ones. Example: no artist, album B and year C give "Song
                    // (B, C)".
                    String details = titleText + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasSubtitle) {
                            details = details + ", " + subtitle;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasSubtitle) {
                            details = details + ", " + subtitle;
                        }
                    }
                    else if (hasSubtitle) {
                        details += subtitle;
                    }
                    titleText = details + ")";
                }
                if (audioItem.isRemote()) {
                    String prefix = titleText;
                    if (titleText.length() > 0) {
                        prefix = titleText + " ";
                    }
                    text = prefix + audioItem.uri;
                }
                else {
                    text = titleText;
                }
            }
        }
        // Empty text stays empty instead of being wrapped in listening_to, so callers can test for
        // length 0 and fall back.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any pending info lookup and drops the audio service reference; the unbinding itself
     * happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scroll, the player state and the current index each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Only for expandable playlists: a stored status of EXPANDED expands the playlist again, and
     * SAVED reloads it with a 24-hour age limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus status = Radio160491_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the title text, which onCreate
     * reads back under the same keys. The scroll offset is read from the dialog view only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, then registers the three
     * local receivers. Each step is guarded by its flag or null check, so nothing is bound or
     * registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType((Context)this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", (Uri)null, (Context)this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns false when the service cannot be bound; cacheBound then stays
            // false, and the next onStart tries again.
            this.cacheBound = this.bindService(new Intent((Context)this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // broadcastManager is set in onCreate, which always runs before onStart.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160491.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls from any service reference kept from earlier; onServiceConnected
        // refreshes them again once the binding completes.
        this.updateNowPlayingUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * task, unbinds both services, unregisters the receivers and stops the timers. audioService
     * itself is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio160491_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clearing these views makes the next use look them up again and makes updateNowPlayingUi
        // reset the title.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
        // onServiceConnected starts these again when playback is still paused or playing.
        if (this.titleBlinker != null) {
            this.titleBlinker.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            // Leaves the time label visible and removes pending progress ticks from its queue.
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main supplies the recycler, the music_controls stub and the content ad layout that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance((Context) this);
        this.setToolbarTitle(R.string.Radio160491_activity_title);

        // The music_controls stub is replaced by the radio_controls layout before the buttons are
        // looked up, so their ids exist by then.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // The inflated controls keep the id from their own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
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

        // The list needs the recycler id in audio_main; it is used right away without a null
        // check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultTheme == -1) {
            this.defaultTheme = AppDefaults.getDefaultIndex((Context)this);
        }

        // gettingTrackInfo is true when the saved state had the dialog open or a lookup pending.
        // It makes the load below pass an age limit of 0 instead of 24 hours.
        boolean gettingTrackInfo;
        if (bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;

        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a recreated activity does not play
            // the track again.
            if (bundle == null) {
                this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is wanted only on a fresh start that did not come from a notification.
        this.autoPlayPending = (bundle == null && !fromNotification);

        // Not already loading: an expandable playlist is loaded from the saved JSON, and a fixed
        // one is built at once from the four resource arrays.
        if (!Radio160491_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio160491_track_types, R.array.Radio160491_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                loadPlaylist((!this.showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else {
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder((Context)this);
                playlistBuilder.folder = "Radio160491/radio_playlist_12";
                final Playlist.PlaylistBuilder withTracks = playlistBuilder.addTracks((Context)this, R.array.Radio160491_track_files, R.array.Radio160491_track_titles, R.array.Radio160491_track_descriptions, R.array.Radio160491_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.id = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A load is already running and its broadcast will deliver the playlist. Only a fresh
            // start recomputes the refresh flags, and an ongoing expansion restarts the animation.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Radio160491_track_types, R.array.Radio160491_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio160491_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyToolbarColors read the accent from the toolbar theme.
        this.applyToolbarColors(-1);

    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the spinner shown while info is fetched; other
     * ids go to the superclass. Managed dialogs are created once and reused until removeDialog, so
     * their contents are filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the dialog either way clears showingTrackInfo, so it is not
                        // shown again after recreation.
                        Radio160491.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio160491.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context)this);
                dialog = progressDialog;
                progressDialog.setMessage((CharSequence)this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the spinner cancels the lookup and removes the dialog, so the
                        // next showDialog(3) creates it anew and prepares a new lookup.
                        if (Radio160491.this.trackInfoTask != null) {
                            Radio160491.this.trackInfoTask.cancel(true);
                            Radio160491.this.trackInfoTask = null;
                            Radio160491.this.pendingTrackInfoItem = null;
                            Radio160491.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs on every showDialog(2). Without the showing flag or the view, the previous
            // contents stay.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String trackInfoTitle = this.trackInfoTitle;
                // A null or empty title shows the track_has_no_title text.
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                textView.setText((CharSequence)trackInfoTitle);
            }

            // Artist, album, year, stream and description each show their heading, line and text
            // only when the value is non-empty; otherwise all three are hidden.
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText((CharSequence)this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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

            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText((CharSequence)this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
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

            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText((CharSequence)this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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

            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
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

            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText((CharSequence)this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is restored in a posted runnable, so it runs after the new
                    // text has been laid out.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio160491.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
        else if (id == 3) {
            // Dialog 3 starts a lookup each time it is prepared. With no pending item, the spinner
            // is removed through a posted runnable instead.
            final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
            if (pendingTrackInfoItem == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio160491.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams fetch stream info unless the uri matches lastBadHtml; in that case the
            // dialog shows the item with empty stream info straight away.
            if (pendingTrackInfoItem.type.isLiveStream()) {
                if (this.isNewHtml(pendingTrackInfoItem.uri)) {
                    this.pendingTrackInfoItem = pendingTrackInfoItem;
                    final StreamInfoTask.DownloadListener2 onCompleteListener = new Radio160491$15(this, pendingTrackInfoItem);
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(onCompleteListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
                }
                else {
                    this.showTrackInfo(pendingTrackInfoItem, StreamInfo.empty());
                }
                return;
            }
            this.pendingTrackInfoItem = pendingTrackInfoItem;
            // Assets and remote files share this listener. It fills the fields from the result,
            // using the item's title when the result has none, and opens dialog 2 on the main
            // thread.
            final TrackInfoListener trackInfoListener = new TrackInfoListener() {
                @Override
                public final void onTrackInfo(final TrackInfo trackInfo) {
                    Radio160491.this.trackInfoTask = null;
                    Radio160491.this.pendingTrackInfoItem = null;
                    if (Radio160491.this.handler != null) {
                        Radio160491.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio160491.this.removeDialog(3);
                                Radio160491.this.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : pendingTrackInfoItem.title;
                                // A null result blanks artist, album and year; a non-null one
                                // copies its fields as they are, including nulls.
                                Radio160491.this.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                                Radio160491.this.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                                Radio160491.this.trackInfoYear = trackInfo != null ? trackInfo.year : "";
                                Radio160491.this.trackInfoShoutcast = "";
                                Radio160491.this.trackInfoDescription = pendingTrackInfoItem.description;
                                Radio160491.this.trackInfoScrollY = 0;
                                Radio160491.this.showingTrackInfo = true;
                                Radio160491.this.showDialog(2);
                            }
                        });
                    }
                }
            };
            // Asset paths are relative to the playlist folder, or to the default folder when there
            // is no playlist; an empty folder leaves the uri unchanged. Example: folder F and uri
            // a.mp3 open F/a.mp3.
            if (pendingTrackInfoItem.isAsset()) {
                final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                this.trackInfoTask = assetInfoTask;
                try {
                    String assetPath = pendingTrackInfoItem.uri;
                    final String audioFolder = this.playlist != null ? this.playlist.folder : "Radio160491/radio_playlist_12";
                    if (audioFolder != null && !"".equals(audioFolder)) {
                        assetPath = audioFolder + "/" + assetPath;
                    }
                    assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                }
                catch (IOException ex) {
                    // openFd failed: the lookup is dropped, and on the main thread the spinner is
                    // removed and a toast says info for this title is unavailable.
                    ex.printStackTrace();
                    this.trackInfoTask = null;
                    this.pendingTrackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Radio160491.this.removeDialog(3);
                                Toast.makeText((Context)Radio160491.this, (CharSequence)Radio160491.this.getString(R.string.message_track_info_not_available, new Object[] { pendingTrackInfoItem.title }), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            else {
                // Items that are neither live streams nor assets are read from their uri by
                // RemoteInfoTask.
                final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfoListener);
                this.trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[] { pendingTrackInfoItem.uri });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Resumes the set-sound request that needed storage permission; codes 1, 2 and 3 map to
     * ringtone types 1, 2 and 4, as in setSoundWithPermission. A denial, or an empty result from
     * an interrupted request, does nothing, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrackIndex = -1;
    }

    /**
     * Handles the return from the write-settings screen opened with code 50. If the permission is
     * now held and a request is pending, the flow continues with the storage check; otherwise the
     * pending pair is dropped. Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        switch (requestCode) {
            case 50: {
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionRequest != -1 && this.pendingPermissionTrackIndex != -1) {
                        this.setSoundWithPermission(this.pendingPermissionRequest, this.pendingPermissionTrackIndex);
                    }
                }
                else {
                    this.pendingPermissionRequest = -1;
                    this.pendingPermissionTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
