/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, binds to AudioService and
 * AudioCacheService while started, and turns taps, buttons and context-menu picks into intents for
 * those services. The playlist is either built in place from resource arrays or loaded, expanded
 * and saved by Radio160499_PlaylistManager. That manager hands results back through its static
 * current playlist plus a local broadcast that PlaylistManagerReceiver handles. The playlist field
 * and the bound audioService are shared by nearly every method, and the one-shot autoplay flags
 * are used by whichever runs first, the service connection or refreshList. Track info uses two
 * managed dialogs: id 3 shows progress while a task fetches details, then showTrackInfo swaps it
 * for id 2.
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
 * The activity registers itself as the click listener for the transport buttons and as the
 * item-click and context-menu listener for the adapter rows, so these three interfaces meet in one
 * object.
 */
public class Radio160499 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean sShowHints = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, even when the view was missing. It is saved as
     * "StatusText", and the receiver compares it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheConnected;
    /**
     * With cacheConnected this keeps onStart from binding twice and tells onStop whether
     * unbindService is needed; it is set before bindService and cleared only in onStop.
     */
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and set to null in onStop so a pending reconciliation does not outlive the bound
     * cache service.
     */
    private CacheSyncTask cacheTask;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    private CacheStatus cacheObserver;
    /**
     * Reloaded from PodcastPreferences on each onStart, so the default here only holds until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Connection to AudioService. On connect it syncs the UI and aligns this screen's playlist
     * with the service's, then may consume the one-shot autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service comes from its serviceRef, and later
            // code null-checks audioService in case the get returns null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            syncPlaybackUi();
            // A service already paused on this playlist gets the blinking time label back, as the
            // Paused broadcast would have set it.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases: the service holds a non-empty copy of the same playlist, which is
            // adopted so its current index and state show in the list; the service holds nothing
            // or an empty list, which is replaced by ours; or it holds a different non-empty
            // playlist, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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
                // An explicit "AutoPlayTrack" from the launch intent wins over start-of-list
                // autoplay. Either one starts only when the service is stopped, or paused on a
                // different playlist. Both flags are cleared and the method returns, so the same
                // connection never starts track 0 as well.
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the old reference, so later calls still
            // reach it until onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; disconnect clears the bound flag and the cache observer.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            // The shared cache file is chosen first, so the merge that follows folds this screen's
            // own cache file into it before that file is deleted.
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160499_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheObserver = null;
        }
    };


    /**
     * Builds the share or now-playing line. For title "Song", album "A", artist "", year "1999"
     * the inner text is "Song (A, 1999)"; with no album, artist or year it is just "Song". A
     * remote item gets a space and its uri appended. With no title the uri is used alone, and a
     * null item or one without title and uri gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear) {
                    titleText = title + " (";
                    if (haveAlbum) {
                        titleText += album;
                        if (haveArtist) {
                            titleText += ", " + artist;
                        }
                        if (haveYear) {
                            titleText += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            titleText += artist;
                            if (haveYear) {
                                titleText += ", " + year;
                            }
                        } else if (haveYear) {
                            titleText += year;
                        }
                    }
                    titleText += ")";
                } else {
                    titleText = title;
                }
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    titleText = item.uri;
                }
            }
        }

        // The result goes through the listening_to format string, except that an empty inner text
        // gives an empty string.
        return titleText.length() > 0 ? getString(R.string.listening_to, titleText) : "";
    }

    /**
     * The request code (1 to 3) and playlist position of a sound action waiting on a permission;
     * -1 in either means nothing is pending. They survive the dialogs so onActivityResult and
     * onRequestPermissionsResult can finish the action.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;

    /**
     * Sets a track as ringtone, notification or alarm once storage write permission is held. The
     * pair is stored first so every later branch can read or clear it. Without permission it shows
     * a rationale dialog or asks the system directly, and the answer arrives in
     * onRequestPermissionsResult under the same code.
     */
    private void applySoundWithPermission(int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // Android reports a rationale only after an earlier denial, so a first request skips
            // the dialog and goes straight to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored field is used as the request code because the
                                // listener runs later, after this method has returned.
                                ActivityCompat.requestPermissions(Radio160499.this,
                                        new String[]{
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingRequestCode);

                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending action so a later result callback
                                // cannot apply a stale position.
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Request codes 1, 2 and 3 stand for ringtone (1), notification (2) and alarm (4) sounds.
            switch (requestCode) {
                case 1:
                    applySoundAction(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySoundAction(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySoundAction(arg, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here as well so an onActivityResult that follows cannot run the same action
            // a second time.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * The screen's playlist. It is null until built in onCreate or delivered by the manager, and
     * it can be swapped for the service's own instance on connect or for the manager's copy after
     * a load or expand.
     */
    private Playlist playlist;

    /**
     * Asks the manager to read the saved JSON playlist. The age limit is passed through as is, and
     * the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.action.LOAD", null, this,
                Radio160499_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160499_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Resolved from AppDefaults in onCreate when still -1; share messages use it to get the app
     * name when no track text is available.
     */
    int defaultTitleRes = -1;

    /**
     * The contents and scroll offset of the track-info dialog (id 2). showTrackInfo fills them,
     * onPrepareDialog reads them, and they are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;


    /**
     * The running info task and the item it is for. pendingItem is parceled into the saved state,
     * so after recreation onCreate restores it and a 0 age limit is used for the playlist load.
     */
    TrackInfoTask infoTask;
    AudioItem pendingItem;

    /**
     * Restored from and saved under "LastBad7Html". isNewBadHtml compares stream uris against it
     * to decide whether a live stream gets a network info fetch.
     */
    volatile String lastBadHtml;

    /**
     * Set from Playlist.isExpandable. It picks the manager path over the in-place build and also
     * gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification; the connection
     * callback or refreshList clears it after its one use.
     */
    private boolean autoPlayOnStart;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records that refresh progress was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel clears it. It is saved
     * so the dialog's contents can be restored.
     */
    boolean showingTrackInfo;

    /**
     * A null lastBadHtml counts any non-null uri as new; a null uri is never new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Completion path for the info tasks. It drops the task references first, then posts to the
     * handler so the dialog swap runs on the thread the handler was made on. That work removes the
     * progress dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcastText = "";
                    // StreamInfo.empty() is compared by reference, so only that instance counts as
                    // having no stream data.
                    if (info != null && info != StreamInfo.empty()) {
                        // With song title "X" the title becomes item.title, two line separators,
                        // then "X". The listener block stacks status, current and unique
                        // listeners, peak, max and bitrate, one per line.
                        String lineSep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this info source. Scroll goes back to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Hands the new playlist to the audio service, keeping the current track when it is the same playlist.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist there is nothing to hand over. A null service
        // playlist skips the alignment and the new one is set directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds a playlist equal to ours, no index alignment is
                // needed. If it holds an unrelated playlist it keeps it and this method returns
                // without touching the service.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item matches what the
                    // service is playing. Otherwise the playing item is found in the new list, by
                    // identity and then by uri. For example, uri "u" playing at index 4 and
                    // sitting at 6 in the new list makes 6 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index of -1, or one past the new list's end, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the live playback state so list rows show playing or paused correctly for
                // the new instance.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Receives the audio service's local broadcasts. Everything is ignored unless the service is
     * on this screen's playlist, so another screen's player cannot change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                // The extra must be a PlaybackState name; valueOf throws on null or on any other
                // name.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Playing: {
                        syncPlaybackUi();
                        updateControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Pausing makes the time label blink until a Playing, Stopped or Preparing
                    // state stops it.
                    case Paused:
                        updateControls(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is null after onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updateControls(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Blanks the title unless it already shows the no_track text; a null
                        // statusText leaves the title as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // and the time goes back to 0:00 before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, because the highlighted or playing row may
                // have moved.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                // The same extra drives the seek bar and the formatted time label; without a seek
                // bar only the label changes, and a missing extra gives 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                // An empty message becomes no_track. While the service is stopped a real message
                // is blanked instead, unless the title already reads no_track. So a stopped player
                // showing "Song" gets "" rather than new text.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                message = "";
                            }
                        }
                    }
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                // A missing error message leaves the title as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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

    /**
     * Applies the manager's results. Loaded and expanded playlists are read from the manager's
     * static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // playlist: a service that had no playlist, or was on this one, gets the new list.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat resets to OFF; shuffle is read while playlist still holds the old list,
                // so the old mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio160499_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merge first so the service keeps its current track, then rebind the list,
                    // then save the merged list back through the manager.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the playlist is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio160499_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same steps as a load except for saving, which the expand intent already
                    // asked for; the refresh indicator stops even when no playlist came back.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                disableRefresh();
            } else if ("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name, since valueOf throws on others;
                // only ERROR_EXPANDING changes the UI, by stopping refresh progress.
                String statusStr = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            disableRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }



    /**
     * Brings cache records into line with files on disk and with the live player. The radio field
     * must point at the activity before execute. doInBackground returns a Boolean that says
     * whether any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio160499 radio;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise it returns false.
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (radio.audioService != null) {
                    // When the service is on another playlist the empty item is used, so no row
                    // here counts as current.
                    boolean isThisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int firstPosition = 0;
                    int lastPosition = radio.playlist.size();
                    for (int i = firstPosition; i < lastPosition; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // A row marked available whose file is missing, or any available row
                            // while caching is disabled, since fileExists then stays false, is
                            // marked unavailable.
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && radio.audioCacheService != null) {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            fileExists = (new File(radio.audioCacheService.getFilePath(cacheItem.filePath))).exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A DOWNLOADED row not marked available is checked on disk: a
                                    // file found makes it available again, a missing one resets it
                                    // to NONE. Both count as a change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled && radio.audioCacheService != null) {
                                            if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                File file = (new File(radio.audioCacheService.getFilePath(cacheItem.filePath)));
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            radio.audioCacheService.setItemAvailable(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued rows start downloading only with auto-download on, and
                                // only for downloadable items that are not live streams.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    // For items that should only be playing
                                    // or streaming when selected.
                                    if (!isThisPlaylist || !isCurrent) {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row mirrors the player: playing gives STREAMING or
                            // PLAYING, paused gives PAUSED. Any other player state skips the row
                            // without a change.
                            if (isThisPlaylist && isCurrent) {
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                radio.audioCacheService.setItemState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run, since there is no current
                    // track to mirror.
                    int firstPosition = 0;
                    int lastPosition = radio.playlist.size();
                    for (int i = firstPosition; i < lastPosition; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && radio.audioCacheService != null) {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                            fileExists = (new File(radio.audioCacheService.getFilePath(cacheItem.filePath))).exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        radio.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = false;
                                        if (cacheEnabled && radio.audioCacheService != null) {
                                            if (cacheItem.filePath != null && cacheItem.filePath.length() > 0) {
                                                File file = (new File(radio.audioCacheService.getFilePath(cacheItem.filePath)));
                                                fileExists = file.exists();
                                            }
                                        }
                                        if (fileExists) {
                                            radio.audioCacheService.setItemAvailable(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCache = radio.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Nothing is redrawn after a cancel or when no record changed.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Nothing to do.
        }
    }


    /**
     * A negative position, such as RecyclerView's -1 for a row no longer bound, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id picks the action and its item id carries the row position, which
     * onContextItemSelected decodes. Invalid positions get no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, so devices with no phone type get no ringtone entry.
            if (ringtoneEnabled && isPhoneAvailable()) {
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
        return getString(R.string.Radio160499_activity_title);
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
    public String [] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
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
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed, the saved action moves on to the storage permission step; otherwise it is
     * dropped. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        applySoundWithPermission(pendingRequestCode, pendingRequestArg);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons and mode indicators. Prev and next go to the service only when it
     * is on this playlist; otherwise they move the local cursor and redraw rows, and with no
     * playlist a toast is shown.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play pushes this playlist to the service and starts it at the playlist's current
                // index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                boolean isThisPlaylist = isPlayingThisPlaylist();
                if (isThisPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                boolean isThisPlaylist = isPlayingThisPlaylist();
                if (isThisPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null mode or
                // missing playlist counts as OFF, so the first tap turns on ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the row position set in onCreateItemContextMenu; -1 and unknown groups
     * go to super. Every handled group returns true, even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int position = id;
            // Groups 1-3 set sounds, 4 shares, 6 shows track info, 11-19 are playback and cache actions.
            switch (item.getGroupId()) {
                case 3:
                    // Sound actions ask for the system write-settings permission first when
                    // needed; onActivityResult then resumes at the storage permission step using
                    // the saved code and position.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applySoundWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // Shares the row's track text; an item with no title or uri falls back to
                        // "listening to" with the app name.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String text = buildNowPlayingText(shareItem);
                                String message = text.length() == 0
                                        ? getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, defaultTitleRes)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Download, then play. The play intent carries the position, playlist id, manager
                // action prefix, optional title and a PendingIntent to reload the saved playlist,
                // all wrapped in a service PendingIntent. Each PendingIntent gets its own request
                // code from RequestCodes.next(), so Android does not match it to an earlier one.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist requestPlaylist = playlist;
                            String title = audioItem.title;
                            Intent afterActionIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY",
                                    null, this, AudioService.class);
                            afterActionIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
                            afterActionIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                            if (requestPlaylist != null) {
                                afterActionIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID",
                                        requestPlaylist.id);
                            }
                            afterActionIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio160499_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                afterActionIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                            }
                            Intent intent = Radio160499_PlaylistManager.createLoadIntent(this,
                                    "Radio160499_playlist.json");
                            int loadRequestCode = RequestCodes.next();
                            afterActionIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, loadRequestCode, intent, 0));
                            PendingIntent afterDownloadIntent = PendingIntent.getService(this, requestCode,
                                    afterActionIntent, 0);
                            if (afterDownloadIntent != null) {
                                // A bound cache service takes the download call; otherwise the
                                // cache service is started with DOWNLOAD and the autoplay extras
                                // carry the same play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, afterDownloadIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download with autoplay off, limited to downloadable items that are not
                // live streams.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it the pick does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, directly when bound or through a DELETE intent to the
                // cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Pause takes effect only when this row is the current track of the service's
                // playlist; other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 18:
                    // On the current track the service stops it and the saved progress is reset
                    // to 0. On any other row only the saved progress is reset, and only if the
                    // cache service is bound.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                            changed = true;
                        }
                        // Rows are redrawn only when the progress or player actually changed.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Stop, like pause, acts only on the service's current track on this playlist.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem itemForInfo = playlist.getItem(position);
                        if (itemForInfo != null) {
                            pendingItem = itemForInfo;
                            showDialog(3);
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

    /**
     * Builds the screen, restores saved dialog and refresh state, reads launch extras, then either
     * builds the playlist from resources, asks the manager to load it, or waits for a manager
     * already busy. Playback state is synced later, in onStart and on service connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio160499_activity_title);

        ViewStub radioControls = (ViewStub)findViewById(R.id.music_controls);
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the id of the inflated layout's root instead of replacing it.
            radioControls.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (radioControls.inflate() == null) {
                radioControls.setVisibility(View.GONE);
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

        // The list and its layout manager are kept in fields because refreshList and the scroll
        // save and restore reach them later.
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        this.layoutManager = layoutManager;
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppDefaults.getDefaultIndex(this);
        }
        boolean hasInfo = false;
        // hasInfo ends true when the info dialog was open or a fetch was pending. Either one makes
        // the playlist load below ignore the cache age limit.
        if (savedInstanceState != null) {
            hasInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            hasInfo |= pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status line back at once instead of waiting for the service to report.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        // Launch extras are read only on a first creation, so recreating the activity does not
        // replay an autoplay request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // A manager already loading for this screen is left to finish, and its broadcast delivers
        // the playlist. Otherwise an expandable playlist is loaded from its saved copy and a fixed
        // one is built here from the resource arrays.
        if (!Radio160499_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio160499_track_types,
                    R.array.Radio160499_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 is 86,400,000 ms, a one-day limit on the saved copy; with
                // restored dialog state the limit is 0.
                long maxAgeMillis = !showingTrackInfo && !hasInfo ? 1000L * 60L * 60L * 24L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160499/radio_playlist_19";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio160499_track_files,
                        R.array.Radio160499_track_titles,
                        R.array.Radio160499_track_descriptions,
                        R.array.Radio160499_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The activity class name is the playlist id, the same one expandPlaylist gives,
                // so both paths produce playlists with the same id.
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio160499_track_types,
                        R.array.Radio160499_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows refresh progress; its finish broadcast stops it.
            if (Radio160499_PlaylistManager.isExpanding(this)) {
                enableRefresh();
            }
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the toolbar theme until the palette swatch
        // callback gives a title color.
        applyToolbarTheme(-1);
    }



    /**
     * View of the info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    View trackInfoView;

    /**
     * Managed dialogs: each id is built once here and onPrepareDialog runs before every show. Id 3
     * is the progress spinner for an info fetch and id 2 holds the results.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels and forgets the running task; with no task it
                // does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2:
                // Inflated without a parent because the AlertDialog hosts the view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * While false, the share entry is removed from the options menu.
     */
    private boolean shareInOptions = false;

    /**
     * The refresh item is kept only when needRefreshAction is set. Progress asked for before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInOptions) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                enableRefresh();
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
     * The info task is cancelled so it cannot post a dialog to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Options menu actions; anything not marked handled also goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // Scroll position is saved before expanding, so refreshList can restore it when
                // the expanded list arrives.
                saveScrollState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String message = "";
                // Service text is preferred and used only when it is not the no_track text; remote
                // items add their uri. With no service track, the playlist's current item is used,
                // and an empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppDefaults.getAppName(this,
                            defaultTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
                // Repeat choices count as handled only when a playlist exists.
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    switch (id) {
                        case R.id.repeat_mode_all: mode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(mode, null);
                            break;
                        case R.id.repeat_mode_off: mode = Playlist.RepeatMode.OFF;
                            setRepeatMode(mode, null);
                            break;
                        case R.id.repeat_mode_single: mode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(mode, null);
                            break;
                    }
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // handled stays false for the shuffle choices, so the item also reaches super.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                switch (id) {
                    case R.id.shuffle_mode_on: mode = Playlist.ShuffleMode.SHUFFLE; break;
                    case R.id.shuffle_mode_off: mode = Playlist.ShuffleMode.SEQUENTIAL; break;
                }
                setShuffleMode(mode, null);
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here records the list position even when the activity is about to be destroyed.
        saveScrollState();

        retainingInstance = false;
    }

    /**
     * Id 3 starts the info fetch for pendingItem, and id 2 copies the trackInfo fields into the
     * dialog view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // A live stream gets a network stream-info task only when its uri differs from
                    // lastBadHtml; a matching one gets the dialog at once with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Radio160499$15 callback = new Radio160499$15(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio160499$16 callback = new Radio160499$16(this, item);
                        // Assets are opened from the playlist folder, or the default folder with
                        // no playlist. For uri "a.mp3" in folder "F" the task opens "F/a.mp3". An
                        // open failure clears the task state and posts a callback.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : "Radio160499/radio_playlist_19";
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio160499$17(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, such as after recreation without saved state, a
                    // callback is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Radio160499$18(this));
                    }
                }
                break;
            case 2:
                // Skips filling when the dialog is being prepared without open info or before its
                // view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only when its value is
                // non-empty; otherwise all three are GONE so no blank heading remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the view has no layout yet, so an
                            // immediate scrollTo could not reach offsets past the unmeasured
                            // height.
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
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
     * Codes 1 to 3 are the ones applySoundWithPermission uses; a grant applies the stored position
     * with the matching RingtoneManager type. The pending pair is cleared for every code, granted
     * or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundAction(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundAction(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySoundAction(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-expands, SAVED
     * reloads with a one-day age limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio160499_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 1000L * 60L * 60L * 24L;
                loadPlaylist(maxAgeMillis);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll offset is read from the live dialog view only while info is showing;
        // otherwise the stored value is not written.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers. The flags and null checks
     * prevent double binding or registration when onStart runs again before onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type, so BIND_AUTO_CREATE both
            // creates the service and tells it how it is being used.
            Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Syncs with the already held audioService, if any, without waiting for the new
        // connection.
        syncPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist unless a save is running, cancels
     * the cache task, unbinds, unregisters receivers and stops the blinker and progress updates.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio160499_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheConnected || cacheBinding) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBinding = false;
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
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached views makes setTrackTitle and syncPlaybackUi look them up again;
        // syncPlaybackUi rewrites the title only when trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        // The menu item may outlive this stop, so its progress view is collapsed and the pending
        // flag cleared.
        disableRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int titleColor) {
        // -1 means the palette gave no color, so the controls keep their background and only the
        // tint is applied.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int tintColor = -536870913;
    private int tintColorDark = -536870913;
    private TextView trackTitleView;

    /**
     * -1 means take the primary color from the toolbar theme attribute, leaving the tint unchanged
     * when the attribute is missing. The chosen tint then colors the play, pause and stop icons,
     * the title and the time label.
     */
    private void applyToolbarTheme(int titleColor) {
        if (titleColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context themeStyleId = ThemeUtils.obtainTheme(this, themeResId);
                int titleNormalColor = ThemeUtils.getPrimaryColor(themeStyleId);
                tintColor = titleNormalColor;
            }
        } else {
            tintColor = titleColor;
        }
        tintColorDark = tintColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeStyleId = ThemeUtils.obtainTheme(this, themeResId);
            int titleDarkColor = ThemeUtils.getSecondaryColor(themeStyleId, tintColor);
            tintColorDark = titleDarkColor;
        }

        ImageView playImageView = (ImageView)findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(tintColor);
        }
        TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(tintColor);
        }
        ImageView stopImageView = (ImageView)findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid position, not a live
     * stream, and telephony for ringtones only. SetRingtoneService then gets the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void applySoundAction(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily because onCreate may run before the controls stub is inflated
     * and other code clears the cached views.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, like
     * showTrackInfo's, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent; -1 means no request, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * The adapter supplies the item, so nothing plays until refreshList has set an adapter.
     * Clearing trackTitleView makes the next sync rewrite the title. If the connection is gone,
     * the same play intent is used to bind again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * statusText is saved even when the view is missing, so the text survives into the saved
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeStringRes = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: typeStringRes = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: typeStringRes = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: typeStringRes = R.string.ringtone; break;
            default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeStringRes);
    }

    private static String buildEventName() {
        // Gives "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Seeds the manager's static slot with an empty playlist that has this screen's folder, id and
     * modes, then sends the resource array ids and the file name. The playlist is saved after
     * expanding, and refresh progress starts at once; PLAYLIST_EXPANDED or an ERROR broadcast ends
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio160499_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160499/radio_playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio160499_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160499_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160499_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160499_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160499_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160499_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        enableRefresh();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and restores the
     * saved scroll row. With both playlist and service present it uses up any autoplay request,
     * like the connection callback does; whichever runs first plays.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new AudioListAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_radio160499);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollState();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts only when the player is stopped, or paused on some other playlist. So
                // launching with AutoPlayTrack 2 while the service is stopped plays row 2.
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request it returns early, leaving autoPlayOnStart as it was.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isThisPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Shuffle mode comes from the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Shared preferences file that keeps REPEAT_MODE and PLAYLIST_MODE as enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the activity's private preferences, where saveScrollState writes "listIndex"; with no
     * saved value the list goes to row 0.
     */
    private void restoreScrollState() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // With no fully visible row the method returns -1, which is stored as 0. The player
            // state name and current index are stored next to it.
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
     * True only with a bound service and a playlist the service reports as the same one; most UI
     * updates check this first.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Android M and later need the user to grant write-settings; earlier versions allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        // A missing telephony service counts as available; only an explicit PHONE_TYPE_NONE says
        // no.
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }



    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Before the menu exists there is no item to expand, so the flag asks onCreateOptionsMenu to
     * start progress later.
     */
    private void enableRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = refreshItem == null;
    }

    private void disableRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }


    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Only acts when the service is on this playlist. A missing position shows 0:00, and while
     * playing the progress updater is rescheduled to run in one second.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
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
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it must be set before the SAVE
     * intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160499.PlaylistManager.action.SAVE", null,
                this, Radio160499_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160499_playlist.json");
        Radio160499_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist and stores its name under REPEAT_MODE. Menu
     * choices pass a null message, so only indicator taps show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local and service playlists are updated separately because the service may hold a
     * different instance; the mode name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Refreshes position once a second and posts itself again only while playing, so pause or stop
     * ends the loop. A position of -1 shows 0:00; with no seek bar only the time label is updated.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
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

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Pause shows, and play hides, only when playing and the service is on this playlist; in every
     * other case play shows.
     */
    private void updateControls(boolean playing) {
        boolean showStartPause = playing;
        if (playing) {
            showStartPause = isPlayingThisPlaylist();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showStartPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showStartPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * One listener serves both buttons; the which argument tells them apart. Dismissing the dialog
     * goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Opens the system write-settings page for this package; onActivityResult receives code 50 and
     * resumes with the stored code and position.
     */
    private void requestWriteSettingsPermission(final int requestCode, int arg) {
        pendingRequestCode = requestCode;
        pendingRequestArg = arg;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        });
    }


    private Toast toast = null;

    /**
     * One Toast is reused, so a quick run of mode changes replaces the text on screen instead of
     * queueing a toast per message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * serviceBound is set by the connection callback, serviceBinding before bindService. Both are
     * cleared on unbind in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags decide which sound and share entries the context menu offers and whether their
     * picks act.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;

}
