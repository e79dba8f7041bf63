/*
 * Runs a radio-playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * AudioListAdapter, and drives playback by sending action intents to AudioService while staying
 * bound to it for state queries. Loading, expanding and saving the playlist go to
 * Radio160506_PlaylistManager as service intents, and the results come back as local broadcasts to
 * PlaylistManagerReceiver; AudioService state changes come back the same way to
 * AudioServiceReceiver. When the displayed list and the service's list are the same playlist, the
 * activity adopts the service's instance or hands its own over, so the current index and player
 * state stay in step. onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters, so the service fields are null until the connections report in.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev531981.app560581.AudioService.PlaybackState;
import com.mivorio.dev531981.app560581.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Acts as all three listeners for the list adapter: refreshList passes this instance as the click,
 * item-click and context-menu listener when it creates the AudioListAdapter.
 */
public class Radio160506
        extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Shared by every instance because it is static; isParentReachable asks it whether a parent
     * screen can be reached, passing the fixed key "material".
     */
    private static ParentChecker activityHelper = new ParentChecker();
    /**
     * The value -1 means no theme index has been chosen yet; onCreate replaces it with
     * AppDefaults.getDefaultIndex, and the share actions pass it to AppDefaults.getAppName to
     * build fallback text.
     */
    int themeColor = -1;
    /**
     * Set by onToolbarSwatchReady only when the swatch supplies a colour other than -1, and then
     * painted as the background of the music controls bar.
     */
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Mirrors the last text given to setTrackTitle, even when no title view was found. It is saved
     * in the instance state, and the receiver compares it with the no_track string to decide
     * whether a stale title must be cleared.
     */
    private String statusText;

    /**
     * Taken from the binder in playerConnection and dropped in onDestroy. onServiceDisconnected
     * clears only serviceBound and leaves this reference in place.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * With cacheBindingStarted, decides whether onStart binds the cache service and whether onStop
     * unbinds it. The started flag is set before the connection reports in, so onStop still
     * unbinds a binding that never connected.
     */
    private boolean cacheBound;
    private boolean cacheBindingStarted;
    /**
     * When this is null, the cache menu actions fall back to intents sent with startService; when
     * it is set, they call the service directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so no cache pass survives the activity leaving the screen.
     */
    private PlaylistCacheTask cacheTask;

    // For getting track info
    AudioItem pendingItem;
    /**
     * The running info lookup; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask infoTask;
    /**
     * isNewBadHtml compares a track uri with this value; a live-stream uri equal to it skips the
     * stream lookup and shows empty stream info. It is saved and restored under the key
     * "LastBad7Html", and being volatile, a value written on one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog for the track info dialog, filled by onPrepareDialog, and read by
     * onSaveInstanceState to capture the scroll offset.
     */
    private View trackInfoView;

    /**
     * True when Playlist.isExpandable reports that the resource arrays describe an expandable
     * list. It decides whether the list is loaded through the playlist manager, reloaded in
     * onRestart and saved in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate only for a fresh start that did not come from a notification; refreshList or
     * the service connection clears it once it has been acted on.
     */
    private boolean autoPlayOnStart; // Auto-play when the activity starts fresh

    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is retained across a
     * configuration change, and reset in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh item exists only after onCreateOptionsMenu keeps it. startProgressWhenReady
     * remembers a spinner request made before that point, and needRefreshAction decides whether
     * the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open. onPrepareDialog fills the dialog only when it is
     * set, it is saved across recreation, and in onCreate it forces a fresh playlist load with a
     * max age of zero.
     */
    boolean showingTrackInfo;
    // For audio track context menu
    private static final int MENU_RINGTONE = Menu.FIRST;
    private static final int MENU_NOTIFICATION_SOUND = Menu.FIRST + 1;
    private static final int MENU_ALARM_SOUND = Menu.FIRST + 2;
    private static final int MENU_SHARE = Menu.FIRST + 3;
    private static final int MENU_INFO = Menu.FIRST + 5;
    // Track cache context menu
    private static final int MENU_CACHE_DOWNLOAD_AND_PLAY = Menu.FIRST + 10;
    private static final int MENU_CACHE_DOWNLOAD = Menu.FIRST + 11;
    private static final int MENU_CACHE_CANCEL = Menu.FIRST + 12;
    private static final int MENU_CACHE_PLAY = Menu.FIRST + 13;
    private static final int MENU_CACHE_STREAM = Menu.FIRST + 14;
    private static final int MENU_CACHE_PAUSE = Menu.FIRST + 15;
    private static final int MENU_CACHE_STOP = Menu.FIRST + 16;
    private static final int MENU_CACHE_RESET = Menu.FIRST + 17;
    private static final int MENU_CACHE_DELETE = Menu.FIRST + 18;

    // Type values for track info dialog
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // For saved instance state
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Request code and index to pass to ActivityCompat callback
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Our playlist
    private Playlist playlist;

    private CacheStatus serviceHolder;

    /**
     * Starts as STREAM and is replaced in onStart by the value PodcastPreferences returns.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colours until applyColorTheme runs from onCreate and again from
     * onToolbarSwatchReady; primaryColor tints the play, pause and stop icons and colours the
     * title and time text.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Same pattern as the cache flags: onStart binds when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * Looked up only when a Stopped state broadcast arrives and cleared in onStop; while it is
     * null, progress updates go to the time text alone.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Gate the context menu: onCreateItemContextMenu adds an entry only when its flag is set, and
     * onContextItemSelected checks the same flag again before acting.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInOptionsMenu = false;

    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * A Handler made without a looper binds to the thread that creates the activity, which is the
     * main thread, so runnables posted to it can touch views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Taken from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * The track index passed in the launch intent's "AutoPlayTrack" extra, or -1 for none.
     * refreshList or the service connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text: the title, then any of artist, album and year in parentheses, then
     * the uri for remote items. E.g. title "Song", album "LP" and year "1999" give "Song (LP,
     * 1999)". Without a title the uri alone is used. The result is passed through the
     * listening_to format string, except that an empty argument gives an empty string.
     */
    private String buildListeningText(AudioItem item)
    {
        String listeningTo = "";
        if (item != null) {
            String currentTitle = item.title;
            if ((currentTitle != null) && (currentTitle.length() > 0)) {
                String currentArtist = item.artist;
                String currentAlbum = item.album;
                String currentYear = item.year;
                boolean haveArtist = (currentArtist != null) && (currentArtist.length() > 0);
                boolean haveAlbum = (currentAlbum != null) && (currentAlbum.length() > 0);
                boolean haveYear = (currentYear != null) && (currentYear.length() > 0);
                // Only the present parts go into the parentheses, joined by ", ". For example,
                // artist "Band" and year "1999" with no album give "Song (Band, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    currentTitle += " (";
                    if (haveArtist) {
                        currentTitle += currentArtist;
                        if (haveAlbum) {
                            currentTitle += ", " + currentAlbum;
                        }
                        if (haveYear) {
                            currentTitle += ", " + currentYear;
                        }
                    } else if (haveAlbum) {
                        currentTitle += currentAlbum;
                        if (haveYear) {
                            currentTitle += ", " + currentYear;
                        }
                    } else if (haveYear) {
                        currentTitle += currentYear;
                    }
                    currentTitle += ")";
                }
                // For a remote item the uri follows after a single space, so the shared text also
                // carries the stream address.
                if (item.isRemote()) {
                    if (currentTitle.length() > 0) {
                        currentTitle += " ";
                    }
                    currentTitle += item.uri;
                }
                listeningTo = currentTitle;
            } else {
                String currentFilename = item.uri;
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    listeningTo = item.uri;
                }
            }
        }
        // An empty result stays empty so callers can substitute their own fallback; the share
        // actions then use the app name.
        listeningTo = listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
        return listeningTo;
    }

    /**
     * Called when a ringtone is chosen from the context menu.
     *
     * @param requestCode which type of ringtone is being set
     * @param trackIndex  the index of the track
     */
    private void requestStorageAndSet(final int requestCode, int trackIndex)
    {
        // The parameters are stored first because the dialog callbacks and
        // onRequestPermissionsResult read these fields, not the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check for write external storage permission
        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, our own dialog explains the request. Its Yes
            // button asks for the permission with pendingRequestCode, so the answer reaches
            // onRequestPermissionsResult under code 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String permissionRequest = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio160506.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system request starts at once, and its result
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the code maps straight to a type: 1 ringtone, 2
            // notification, 3 alarm. Any other code sets nothing, yet the pending fields are still
            // cleared.
            switch (requestCode) {
                case 1:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    // Load playlist from file
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.LOAD",
                null,
                this,
                Radio160506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160506_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Show the track info dialog with the given stream info
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The progress dialog is removed, not just dismissed, so its cancel listener
                // cannot fire later and onCreateDialog builds it anew next time.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                // Add stream info, if any, to title
                String shoutcastText;
                // A null info or the StreamInfo.empty() instance, compared by identity, gives the
                // plain item title and no stream section.
                if ((info == null) || (info == StreamInfo.empty())) {
                    trackInfoTitle = item.title;
                    shoutcastText = "";
                } else {
                    String separator = System.getProperty("line.separator");
                    String title = info.getSongTitle();
                    // A non-empty song title goes two line breaks below the item title, for
                    // example "Station", a blank line, then "Song".
                    if (title.length() > 0) {
                        trackInfoTitle = item.title + separator + separator + title;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero streamStatus value counts as online. The lines are joined with the
                    // platform line separator.
                    shoutcastText = getString((info.streamStatus != 0) ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners,
                                    info.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + separator +
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);
                }
                trackInfoShoutcast = shoutcastText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // The description is scrolled back to the top for a new item; only a restored
                // dialog keeps a saved offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewBadHtml(item.uri);
            }
        });
    }

    // Common method to set shuffle mode for current playlist & service
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist serviceList = audioService != null
                ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Common method to set repeat mode for current playlist & service
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // Wrapper for permission dialogs
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        Dialog permissionDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        permissionDialog.show();
    }

    /**
     * The pause button shows only while the service is playing this very playlist; in every other
     * case play shows instead. Both buttons are looked up lazily the first time they are needed.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean currentListIsPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentListIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentListIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri. While lastBadHtml is null, any non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    // Hand the given playlist to the service, keeping the service's current track if it's the same playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    if (serviceTrackIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrackPlaying = audioService.getCurrentItem();
                        if (currentTrackPlaying != null) {
                            serviceTrackIndex = newPlaylist.indexOf(currentTrackPlaying);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOfUri(currentTrackPlaying.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An unresolved index of -1 is never applied, so the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new list takes over the service's playback state, so the list shows the same
                // player state as the service.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet, in which case the new list is
            // handed over as it is.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0)) {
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
     * Called when a ringtone is chosen from the context menu but write settings
     * permission is needed.
     *
     * @param requestCode which type of ringtone is being set
     * @param trackIndex  the index of the track
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionRequest, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user grants write-settings access for
                        // this package. Its result arrives in onActivityResult under request code
                        // 50, and the pending fields stay set until then.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void applyColorTheme(int swatchColor)
    {
        // -1 means take the primary colour from the toolbar theme. If the theme attribute is
        // missing, primaryColor keeps its previous value.
        if (swatchColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes));
            }
        } else {
            primaryColor = swatchColor;
        }
        // secondaryColor defaults to the primary colour and is recomputed from the toolbar theme
        // when there is one; nothing in this method applies it.
        secondaryColor = primaryColor;
        int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeRes), primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its colour with primaryColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        // A local lookup that leaves the cached currentTimeView field untouched.
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Actually sets the audio track as the selected ringtone, etc.
     *
     * @param trackIndex the track to set
     * @param ringtoneType the type of ringtone
     */
    private void setAudioAsType(int trackIndex, int ringtoneType)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and not a ringtone on a device without telephony. Each failure shows its own long toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't use streaming / shoutcast for ringtones
                        Toast.makeText(Radio160506.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        // No ringtone on WiFi only
                        Toast.makeText(Radio160506.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work goes to SetRingtoneService with the item, the playlist folder
                        // and the type; its RINGTONE_SET or ERROR broadcast goes to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(Radio160506.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio160506.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio160506.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is set even if the view is missing, so the text survives into the saved
        // instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int position)
    {
        if (playlist != null) {
            // The displayed list's index moves first, so the list handed to the service already
            // points at the chosen track.
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            // Without a bound service nothing starts; only the displayed index has changed.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // Auto start is switched off because the explicit play intent below carries the
                // track index.
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes syncWithService reload the title, since it
                // writes the title only when the view reference is null.
                trackTitleView = null;
                // If the service is not bound yet, it is bound with the same intent, and the
                // connection's callback syncs the screen; otherwise it is synced now.
                if (!serviceBound) {
                    bindingStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncWithService();
                }
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and callers pass only those three.
     */
    private String getRingtoneTypeName(final int ringtoneType)
    {
        int ringtoneTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(ringtoneTypeName);
    }

    private static String analyticsEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Puts an empty playlist skeleton (folder, automatic source, current shuffle mode, repeat off,
     * id equal to the class name, the same id onCreate gives its resource list) into the manager's
     * static slot, then asks the manager to fill it from the resource arrays and save the result.
     * The answer returns as PLAYLIST_EXPANDED or as ERROR with status ERROR_EXPANDING, and both
     * stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio160506_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio160506/radio_playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio160506_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160506_track_files);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160506_track_titles);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160506_track_descriptions);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160506_track_types);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160506_playlist.json");
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners; later calls only swap
        // in the current playlist.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio160506);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the saved position before any auto-play decision.
        restoreListIndex();
        // With no playlist or no service yet, the auto-play flags stay set so the service
        // connection can act on them.
        if (playlist != null && audioService != null) {
            int index = 0;
            // An explicit track index wins over autoPlayOnStart. Playback starts only when the
            // service is stopped, or paused on a different playlist; a paused or playing session
            // on this list is left alone.
            if (autoPlayTrack >= 0) {
                index = autoPlayTrack;
                final Playlist serviceList = audioService.getPlaylist();
                boolean displayedPlaylistIsPlaying = playlist.isSamePlaylist(serviceList);
                boolean playTheTrack = audioService.isStopped()
                        || (audioService.isPaused() && !displayedPlaylistIsPlaying);
                if (playTheTrack) {
                    playTrack(index);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                final Playlist serviceList = audioService.getPlaylist();
                boolean displayedPlaylistIsPlaying = playlist.isSamePlaylist(serviceList);
                boolean playTheTrack = audioService.isStopped()
                        || (audioService.isPaused() && !displayedPlaylistIsPlaying);
                if (playTheTrack) {
                    playTrack(0);
                }
            } else {
                // Neither flag is set, so there is nothing to clear.
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Get shared preferences for audio settings.
     *
     * @return the shared preferences object.
     */
    private SharedPreferences getAudioPreferences()
    {
        // This file holds the shuffle and repeat modes under PLAYLIST_MODE and REPEAT_MODE, apart
        // from the activity's own preferences used for the scroll position.
        return getSharedPreferences(
                "com.mivorio.dev531981.app560581.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Get the current shuffle mode.
     *
     * @return the mode to set.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Falls back in order: the displayed list's mode, then the service's mode, then
        // SEQUENTIAL.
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

    private void restoreListIndex()
    {
        int listIndex = -1;
        // getPreferences is private to this activity; a missing "listIndex" scrolls to position 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex()
    {
        int listIndex;
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The player state name and current track index are saved alongside the scroll
                    // position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // False whenever either side is missing; otherwise Playlist.isSamePlaylist decides.
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Whether you can change system ringtone, notification or alarm sound.
     *
     * @return true if this can be done.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // Before API 23 (M) no special permission exists, so the answer is true; from M on,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // not having it.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Test to see if external storage is mounted.
     *
     * @return true if external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshSpinner()
    {
        // Expanding the refresh item's action view shows the spinner. Before the options menu
        // exists, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending request is dropped even when no menu exists yet, so a later menu does not
        // start a spinner.
        startProgressWhenReady = false;
    }

    private void syncWithService()
    {
        if (audioService == null) {
            return;
        }
        // Only the playlist the service is playing updates these controls; for any other list the
        // screen keeps its own state.
        if (isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the cached view was reset, as playTrack does, so
                // a newer broadcast title is not overwritten.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing the pending callback first keeps a single update loop running,
                        // ticking once a second.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylistFile()
    {
        // The current list is put into the manager's static slot before the SAVE intent, because
        // the intent names only the file.
        Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.action.SAVE",
                null, this, Radio160506_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160506_playlist.json");
        Radio160506_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String analyticsEventName = Radio160506.analyticsEventName();
        String analyticsActivityName = getActivityTitleForAnalytics();
    }

    /**
     * listIndex is the track index and is used as every item's id; an invalid index gets no menu.
     * The ringtone entry also requires telephony, the same check setAudioAsType makes.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex)
    {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(listIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(listIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // ContextMenu inherits FIRST from Menu, so this group id equals MENU_INFO, the value
            // onContextItemSelected matches.
            menu.add(ContextMenu.FIRST + 5, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(Menu.FIRST, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(Menu.FIRST + 2, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(Menu.FIRST + 3, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio160506_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code requestWriteSettings starts the settings screen with. If access
        // was granted and a request is still pending, the chain moves on to the storage check;
        // otherwise the pending request is dropped. super runs for every request code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands over the displayed list and starts at its current index, or 0 without a
            // playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                startService(intent);

                String analyticsEventName = Radio160506.analyticsEventName();
                String analyticsActivityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, it moves the track; otherwise only the displayed
            // list's index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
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
                Intent intent = new Intent(audioService.getNextAction(),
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
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Toggle (shuffle / sequential)
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // With no playlist the mode counts as OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycle through (off -> repeat single -> repeat all)
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the track index; INVALID_POSITION (-1) marks an item that is not
        // ours.
        int index = item.getItemId();
        if (index == AdapterView.INVALID_POSITION) {
            // Back to Android menu system to handle if it's not ours.
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_NOTIFICATION_SOUND:
                // Each type first needs write-settings access and then storage access; the numbers
                // 2, 3 and 1 are the type codes requestStorageAndSet and the permission callback
                // map back to notification, alarm and ringtone.
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case MENU_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String listeningTo = buildListeningText(audioItem);
                            // An empty text means the item had neither title nor uri, so the app
                            // name is used instead.
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to,
                                        AppDefaults.getAppName(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The fetch starts in onPrepareDialog, which reads pendingItem as the
                        // progress dialog is shown.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_CACHE_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes,
                        // so the play intent and the load intent do not replace each other. The
                        // play intent carries the playlist id, the manager prefix and a load
                        // intent for the json file.
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio160506_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio160506_PlaylistManager.createLoadIntent(this,
                                "Radio160506_playlist.json");
                        playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent carries the same uri, autoplay flag and pending intent.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            String analyticsEventName = Radio160506.analyticsEventName();
                            String analyticsActivityName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The plain download has no autoplay; the intent path sets AUTOPLAY to
                        // false explicitly.
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_CACHE_CANCEL:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENU_CACHE_STOP:
                if (audioService != null && playlist != null) {
                    // Stop, pause and reset reach the service only while it plays this playlist
                    // and isCurrentIndex accepts the index.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_CACHE_RESET:
                if (audioService != null && playlist != null) {
                    // A track playing in this list at this index is stopped before its progress is
                    // reset; any other track is reset only when the cache service is bound. The
                    // rows redraw only after a reset.
                    boolean canResetQueue = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                        }
                        canResetQueue = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(index), 0);
                            canResetQueue = true;
                        }
                    }
                    if (canResetQueue) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_CACHE_PLAY:
            // Play and stream both go through playTrack; the cache state decides how the service
            // plays it.
            case MENU_CACHE_STREAM: {
                playTrack(index);
                String analyticsEventName = Radio160506.analyticsEventName();
                String analyticsActivityName = getActivityTitleForAnalytics();
                break;
            }
            case MENU_CACHE_PAUSE:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENU_CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Every handled group returns true, even when its permission flag blocked the action.
            default:
                // Back to Android menu system to handle if it's not ours.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160506_activity_title);
        // The controls layout is inflated into the stub. NO_ID makes the inflated root keep the id
        // from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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
        // The layout must contain the recycler; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean justExpandedList;
        if (themeColor == -1) {
            themeColor = AppDefaults.getDefaultIndex(this);
        }
        // Restores dialog and spinner state. justExpandedList becomes true when an info fetch was
        // in progress, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            justExpandedList = (pendingItem != null);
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            justExpandedList = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        // Launch extras are read only on a fresh start; after recreation autoPlayTrack stays -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is not busy, an expandable list is loaded from the json file, while a
        // fixed list is built straight from the resource arrays and shown at once. When the
        // manager is busy, its later broadcast delivers the playlist, and the spinner starts if it
        // is expanding.
        if (!Radio160506_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio160506_track_types,
                    R.array.Radio160506_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 is passed when restoring the info state, 86400000 (24 hours)
                // otherwise.
                loadPlaylist(justExpandedList || showingTrackInfo ? 0 : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio160506/radio_playlist_25";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Radio160506_track_files,
                        R.array.Radio160506_track_titles,
                        R.array.Radio160506_track_descriptions,
                        R.array.Radio160506_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio160506_track_types,
                        R.array.Radio160506_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio160506_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad banner
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Remember display rotation
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 applies the toolbar theme's colour until onToolbarSwatchReady supplies a swatch
        // colour.
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        // Managed dialogs are built once per id until removeDialog, while onPrepareDialog runs
        // before every show; that is why the track info is filled in onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater dialogInflater = LayoutInflater.from(this);
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog gettingInfo = new ProgressDialog(this);
                dialog = gettingInfo;
                gettingInfo.setMessage(getString(R.string.getting_track_info));
                gettingInfo.setIndeterminate(true);
                gettingInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // The cancel does nothing once showTrackInfo has cleared infoTask.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is shown as a toolbar action only when shareInOptionsMenu is set; otherwise it is
        // removed from the menu.
        if (shareInOptionsMenu) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenu.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for an expandable list, and a spinner requested earlier
        // starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // Only the info task and references are cleared here; unbinding and unregistering happen
        // in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // This action always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;

            case R.id.share:
                String listeningTo = "";
                // The service's now-playing text is preferred, unless it is empty or equals the
                // no_track string. A remote current item adds its uri after a space. Without a
                // current service track, the displayed list's current item is used, and an empty
                // result becomes the app name.
                if ((audioService != null)
                        && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0)
                            && (!currentTitle.equals(getString(R.string.no_track)))) {
                        listeningTo = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    listeningTo = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                            AppDefaults.getAppName(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                itemHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the new list arrives.
                saveListIndex();
                expandPlaylist();
                String analyticsEventName = Radio160506.analyticsEventName();
                String analyticsActivityName = getActivityTitleForAnalytics();
                itemHandled = true;
                break;

            // The shuffle actions leave itemHandled false, so super.onOptionsItemSelected also
            // sees them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the action falls through to super.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    itemHandled = true;
                }
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position and player state are written each time the screen loses focus.
        saveListIndex();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each of the five sections shows its heading, divider and text when its value is
            // non-empty; otherwise all three are hidden.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A missing or empty title shows the track_has_no_title string.
                        titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the text has been laid out, so
                                // the saved offset can be reached.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingItem;
            if (item != null) {
                // A live stream whose uri is new gets a StreamInfoTask; one matching lastBadHtml
                // goes straight to showTrackInfo with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        Radio160506$15 callback = new Radio160506$15(Radio160506.this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    } else {
                        StreamInfo info = StreamInfo.empty();
                        showTrackInfo(item, info);
                        return;
                    }
                }
                pendingItem = item;
                Radio160506$16 callback = new Radio160506$16(Radio160506.this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    infoTask = assetInfoTask;
                    try {
                        String uri = item.uri;
                        // Asset paths are relative to the playlist folder; an empty or null folder
                        // leaves the uri as it is.
                        final String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        assetInfoTask.execute(getAssets().openFd(uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Radio160506$17(Radio160506.this, item));
                        }
                    }
                    return;
                } else {
                    // Items that are neither live streams nor assets are looked up by uri with
                    // RemoteInfoTask.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                    infoTask = remoteInfoTask;
                    remoteInfoTask.execute(item.uri);
                    return;
                }
            }
            // Reached only when no item is pending.
            if (mainHandler != null) {
                mainHandler.post(new Radio160506$18(Radio160506.this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1, 2 and 3 match the ringtone type codes; a granted permission sets the
        // pending track, a denial does nothing. Other codes go to super. The pending fields are
        // cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list is refreshed. An EXPANDED status expands again, and a SAVED
        // status reloads the file with a 24-hour max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio160506_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Just re-load it
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while an info fetch is in progress, which onCreate reads
        // back as justExpandedList.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // known value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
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
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action with player type 3, and BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent bindIntent = new Intent(
                    "com.mivorio.dev531981.app560581.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindingStarted) {
            cacheBindingStarted = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start; onStop unregisters it and resets
        // the field to null, so the next onStart registers it again.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register receiver
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Register receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a restart the old service reference is still set, so the screen syncs before the
        // new connection reports in.
        syncWithService();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved unless the manager is already saving it.
        if (playlistExpandable && !Radio160506_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a binding that was started but never connected, as the started
        // flags allow.
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (cacheBound || cacheBindingStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingStarted = false;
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
        // The blink timer and the progress loop stop here; onStart and the next service connection
        // start them again for a paused or playing track.
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            // The time text is made visible again in case the blink timer left it hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cached views are cleared so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor)
    {
        // -1 means no swatch colour, so the controls keep their background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // A statusBarColor of -1 makes applyColorTheme fall back to the toolbar theme's colour.
        applyColorTheme(statusBarColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Started when the service is paused on this list and stopped on every other state and in
     * onStop. Each tick shows the time when blinkOn is true, hides it otherwise, then flips the
     * flag; starting from false, the first tick hides it.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

    /**
     * Each run reads the service position and posts itself again after 1000 ms while the service
     * is playing; once playback stops, the loop ends. The seek bar is used when it has been found,
     * otherwise the time text alone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null) {
                return;
            }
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
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // serviceBound is set even if the reference comes back null, and the later checks
            // allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            syncWithService();
            if (audioService != null) {
                // A list already paused on connect starts the blink timer at once.
                if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // If it's the same playlist, take it from the service to avoid
                    // having them out of sync.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // Tell the adapter to use the newly set playlist
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // As in refreshList, the auto-play request starts playback only when the service is
                // stopped, or paused on a different playlist. Both flags are cleared either way.
                boolean displayedPlaylistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playTheTrack = audioService.isStopped()
                        || (audioService.isPaused() && !displayedPlaylistIsPlaying);
                if (autoPlayTrack >= 0) {
                    if (playTheTrack) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (playTheTrack) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {

            // The shared cache file is selected before mergeAndDeleteFile runs for this activity's
            // own file name; the result of get is used without a null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCacheFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Radio160506_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag and serviceHolder are cleared; audioCacheService keeps its reference.
            cacheBound = false;
            serviceHolder = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                int audioTab = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf throws for a missing or unknown state name.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // If the track is still on the screen
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        syncWithService();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string; while the service is stopped, a track
                // title still on screen is cleared instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped) {
                    // If the track is still on the screen
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without one changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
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

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Whether the service was playing the displayed list is decided before the field is
            // replaced; a service with no playlist counts as playing it. Shuffle mode also comes
            // from the old list, and repeat is reset to OFF.
            if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean displayedPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The local name shadows the field, so the field is written through
                // Radio160506.this.
                Playlist playlist = Radio160506_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio160506.this.playlist = playlist;
                    Radio160506.this.playlist.repeatMode = repeatMode;
                    Radio160506.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio160506.this.playlist);
                    refreshList();
                    // The freshly loaded list is written back to the file straight away.
                    savePlaylistFile();
                    if (displayedPlaylistIsPlaying) {
                        audioService.setPlaylist(Radio160506.this.playlist);
                        audioService.playerType = 3;
                    }
                    syncWithService();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file makes the manager build the list again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that the result is not saved here, since the expand
                // intent asks the manager to save it, and the spinner stops.
                boolean displayedPlaylistIsPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio160506_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    Radio160506.this.playlist = playlist;
                    Radio160506.this.playlist.repeatMode = repeatMode;
                    Radio160506.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio160506.this.playlist);
                    refreshList();
                    if (displayedPlaylistIsPlaying) {
                        audioService.setPlaylist(Radio160506.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev531981.app560581.Radio160506.PlaylistManager.broadcast.ERROR".equals(action)) {
                String loadStatus = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (loadStatus != null) {
                    // PlaylistStatus.valueOf throws for an unknown status name; only
                    // ERROR_EXPANDING acts, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(loadStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings the cache service's entries in line with the
     * files on disk and the service's playback; onPostExecute redraws the rows when anything
     * changed.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Radio160506 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Runs on a background thread and stops between items once cancelled.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean canUseCache = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean displayedPlaylistIsPlaying = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // item, to which the loop compares each item.
                    AudioItem currentItem = displayedPlaylistIsPlaying ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean verified = false;
                                // An entry marked available is checked for cache enabled, a
                                // non-empty path and an existing file; failing any of these clears
                                // the flag.
                                if (cacheItem.available) {
                                    verified = canUseCache
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!verified) {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    verified = canUseCache
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (verified) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;

                                // With auto-download on, a queued entry starts downloading if the
                                // item is downloadable and not a live stream.
                                if (autoDownload && (cacheState == CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else {
                                    // A playing or streaming mark on any item other than the one
                                    // the service plays in this list is turned into STOPPED.
                                    if ((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) {
                                        if (!displayedPlaylistIsPlaying || (!isCurrentItem)) {
                                            activity.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service
                            // changes nothing.
                            if (displayedPlaylistIsPlaying && isCurrentItem) {
                                boolean updatedCurrentState = false;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.PLAYING);
                                    }
                                    updatedCurrentState = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(uri, CacheState.PAUSED);
                                    updatedCurrentState = true;
                                }
                                if (updatedCurrentState) {
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; play states are left
                    // as they are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                boolean verified = false;
                                if (cacheItem.available) {
                                    verified = canUseCache
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (!verified) {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    verified = canUseCache
                                            && activity.audioCacheService != null
                                            && cacheItem.filePath != null
                                            && cacheItem.filePath.length() > 0
                                            && new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                    if (verified) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean update = (Boolean) result;
            // Runs on the main thread and redraws only when the pass changed something, was not
            // cancelled, and the list view still exists.
            if (isCancelled() || (!update.booleanValue()) || (activity.recyclerView == null)) {
                return;
            }
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
