package com.mivorio.dev531981.app560581;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the playlist that the activities hand over with setPlaylist, one track at a time, with the
 * platform MediaPlayer. Every state change is written to playlist.playerState and sent as a local
 * STATE_CHANGED broadcast; the activities act on the broadcasts only while the service holds their
 * playlist. The service is bound by the activities and started by the play, pause, stop, previous
 * and next intents, so it outlives them; it runs in the foreground while a track is preparing or
 * playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.mivorio.dev531981.app560581.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mivorio.dev531981.app560581.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mivorio.dev531981.app560581.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mivorio.dev531981.app560581.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mivorio.dev531981.app560581.audio.action.NEXT";

    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev531981.app560581.extra.PLAYER_TYPE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev531981.app560581.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.mivorio.dev531981.app560581.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, for the static hooks that the PlaylistManagers call from their worker
     * threads. Set and cleared on the main thread.
     */
    private static volatile AudioService instance;

    /**
     * Audio stream type of the player; the activities always set 3, AudioManager.STREAM_MUSIC.
     */
    public int playerType = AudioManager.STREAM_MUSIC;

    private Playlist playlist;
    private AudioItem currentItem;
    /** Id of the playlist that currentItem was started from: the same item in another playlist is another track. */
    private String currentPlaylistId;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    private MediaPlayer mediaPlayer;
    private Handler handler;
    private LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private AudioCacheService cacheService;

    /**
     * A deferred PLAY for a playlist the service does not hold waits here until that playlist's
     * manager has loaded it (onPlaylistLoaded) or reports that it could not.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private String pendingTitle;
    /** Sent once more when the manager saves the playlist that it could not load the first time. */
    private PendingIntent pendingLoadIntent;
    private boolean pendingNotLoaded;
    private PlaylistManagerReceiver managerReceiver;

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Sends the position once a second while playing.
     */
    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // Bound for the whole life of this service, so a downloaded track plays from its file.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playItem(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                playItem(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        instance = null;
        cancelPendingPlay();
        releaseMediaPlayer();
        handler.removeCallbacks(positionRunnable);
        stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
        unbindService(cacheServiceConnection);
        cacheService = null;
        super.onDestroy();
    }

    /**
     * A playlist was loaded from its file by its PlaylistManager, on the manager's worker thread. It
     * completes a deferred PLAY that waits for this playlist.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    service.cancelPendingPlay();
                    service.setPlaylist(playlist);
                    service.play(index);
                }
            }
        });
    }

    /**
     * A playlist is about to be replaced by its expanded version. The activities hand the expanded
     * playlist over themselves with setPlaylist, so there is nothing to do here.
     */
    public static void onPlaylistExpanded(Playlist basePlaylist) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        // The activities always pass false and nothing in playback depends on it, so it is not kept.
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * A track is loaded in the player, from the start of preparing until it stops.
     */
    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /**
     * The current track plays from the network, not from an asset or a cached file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position in milliseconds, or -1 while no track is prepared.
     */
    public int getPosition() {
        if (mediaPlayer != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Stops and releases the player and forgets the current track.
     */
    public void stopPlayback() {
        releaseMediaPlayer();
        currentItem = null;
        streaming = false;
        nowPlayingText = "";
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /**
     * Resumes the paused track when the index names it in the same playlist, leaves a track that
     * is already preparing or playing alone, and starts any other track.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null && state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)
                && playlist.id != null && playlist.id.equals(currentPlaylistId)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playItem(index);
        }
    }

    /**
     * Starts the track at index from its beginning: an asset of the playlist's folder, the cached
     * file of a downloaded track, or else the uri itself over the network. An index outside the
     * playlist stops playback.
     */
    private void playItem(int index) {
        AudioItem item = playlist.getItem(index);
        releaseMediaPlayer();
        if (item == null) {
            stopPlayback();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        currentPlaylistId = playlist.id;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcastNowPlayingText();
        broadcastTrackChanged(index);
        setState(PlaybackState.Preparing);
        broadcastPosition(0);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setAudioStreamType(playerType);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            String cachedPath = getCachedPath(item);
            if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
                streaming = false;
            } else if (cachedPath != null) {
                mediaPlayer.setDataSource(cachedPath);
                streaming = false;
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // IOException for a missing asset or file, IllegalArgumentException for a bad uri.
            playbackFailed();
        }
    }

    /**
     * The path of the downloaded file of a cached track, or null.
     */
    private String getCachedPath(AudioItem item) {
        if (cacheService != null && cacheService.isCached(item.uri)) {
            String path = cacheService.getFilePath(item.uri);
            if (path != null && path.length() > 0 && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes; at the end of the playlist with repeat
     * off, the playlist has no current track and playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.next(Playlist.AdvanceMode.AUTOMATIC);
            playItem(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackFailed();
        return true;
    }

    private void playbackFailed() {
        broadcastError(getString(R.string.error_unable_to_play_track, nowPlayingText));
        stopPlayback();
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Writes the state to the held playlist, tells the activities, keeps the position broadcasts
     * running while playing, and keeps the service in the foreground while preparing or playing.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        localBroadcastManager.sendBroadcast(intent);

        handler.removeCallbacks(positionRunnable);
        switch (newState) {
            case Preparing:
                startForeground(NOTIFICATION_ID, buildNotification());
                break;
            case Playing:
                startForeground(NOTIFICATION_ID, buildNotification());
                handler.postDelayed(positionRunnable, 1000);
                break;
            case Paused:
                // The notification stays, but the service may now be stopped by the system.
                stopForeground(false);
                notificationManager.notify(NOTIFICATION_ID, buildNotification());
                break;
            default:
                stopForeground(true);
                // A paused track's notification is no longer the foreground one, so it is
                // removed by id.
                notificationManager.cancel(NOTIFICATION_ID);
                // Ends the started service; it lives on while activities are bound.
                stopSelf();
                break;
        }
    }

    /**
     * Tapping the notification opens the activity that owns the playlist (its id is the class
     * name), marked so that it does not start playing by itself.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            Intent intent = new Intent().setClassName(this, playlist.id);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    /**
     * The deferred PLAY of "download then play": the service holds another playlist (or none), so
     * the intent's load request makes that radio's PlaylistManager load the saved playlist, and
     * onPlaylistLoaded plays the track once it is there. With no saved playlist the screen has its
     * manager expand and save one, and the load is sent again when it is saved.
     */
    private void loadAndPlay(String playlistId, int index, Intent intent) {
        cancelPendingPlay();
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        pendingTitle = title != null ? title : "";
        if (title != null) {
            nowPlayingText = title;
            broadcastNowPlayingText();
        }
        if (loadIntent == null || prefix == null) {
            pendingPlayFailed();
            return;
        }
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingLoadIntent = loadIntent;
        pendingNotLoaded = false;
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        managerReceiver = new PlaylistManagerReceiver();
        localBroadcastManager.registerReceiver(managerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlayFailed();
        }
    }

    private void pendingPlayFailed() {
        cancelPendingPlay();
        broadcastError(getString(R.string.error_unable_to_play_track, pendingTitle));
    }

    private void cancelPendingPlay() {
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            localBroadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * The manager's answers while a deferred PLAY waits: the first PLAYLIST_NOT_LOADED waits for the
     * playlist to be saved, PLAYLIST_SAVED sends the load once more, and ERROR or a second
     * PLAYLIST_NOT_LOADED means the playlist cannot be loaded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (pendingPlaylistId == null) {
                return;
            }
            String action = intent.getAction();
            if (action.endsWith("broadcast.PLAYLIST_SAVED")) {
                if (pendingLoadIntent != null) {
                    PendingIntent loadIntent = pendingLoadIntent;
                    pendingLoadIntent = null;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        pendingPlayFailed();
                    }
                }
            } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED") && !pendingNotLoaded) {
                pendingNotLoaded = true;
            } else {
                pendingPlayFailed();
            }
        }
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT", nowPlayingText);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastTrackChanged(int index) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", position);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE", message);
        localBroadcastManager.sendBroadcast(intent);
    }
}
