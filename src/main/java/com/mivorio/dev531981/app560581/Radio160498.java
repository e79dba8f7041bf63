/*
 * Drives a radio playlist screen that binds to AudioService for playback and AudioCacheService for
 * downloads in onStart, and unbinds from both in onStop. The playlist is either built straight
 * from resource arrays or loaded and expanded by Radio160498_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. The playlist field and the bound
 * audioService are shared by nearly every method, and many actions only apply while the service is
 * playing this same playlist. Context menu actions set ringtones through a chain of write-settings
 * and storage permission steps, whose pending type and index are kept in fields between callbacks.
 * Track info is looked up by a background task, and two managed dialogs show its progress and its
 * result.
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
 * Receives the control-bar clicks through onClick, and row clicks and row context menus through
 * the two AudioListAdapter callbacks. refreshList passes this activity as both of those listeners
 * when it builds the adapter.
 */
public class Radio160498 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids that showDialog, onCreateDialog and onPrepareDialog all switch on.
     * Showing DIALOG_GETTING_METADATA starts the info lookup in onPrepareDialog, and
     * showStreamInfo or the lookup listeners then replace it with DIALOG_SHOW_METADATA.
     */
    private static final int DIALOG_SHOW_METADATA = 2;
    private static final int DIALOG_GETTING_METADATA = 3;

    private static boolean enabled = true;
    /**
     * Holds the visibility the ticker runnable gives timeView on its next tick. The runnable flips
     * it after each use, so successive ticks alternate between visible and invisible.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Playlist playlist;
    private String statusText;
    private TextView titleView;
    private TextView timeView;
    private SeekBar seekBar;
    /**
     * Stays -1 until onCreate fills it from AppDefaults.getDefaultIndex. Both share paths use it
     * to look up the app name when no track text is available.
     */
    int themeId = -1;
    /**
     * Starting colors for the transport buttons and text. applyThemeColor overwrites them, and
     * onCreate calls it once with -1 so that the theme value is applied.
     */
    private int controlColor = -536870913;
    private int controlAccentColor = -536870913;
    /**
     * Each service has a bound flag and a requested flag. The requested flag is set as soon as
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again. onStop unbinds when either flag is set, and then clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True only on a launch without saved state that did not come from a notification. The player
     * connection or refreshList consumes it, whichever runs first with both a playlist and a
     * service, to start track 0 once.
     */
    private boolean freshStart;
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * Carries the chosen action across the system permission prompt and the write-settings screen:
     * 1 is ringtone, 2 is notification and 3 is alarm. The value also serves as the permission
     * request code. -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from the launching intent's AutoPlayTrack extra on a fresh launch only. -1 means none.
     * Like freshStart, it is consumed once by the player connection or by refreshList, and it
     * takes precedence over freshStart.
     */
    private int autoPlayTrack = -1;
    private Toast toast = null;
    /**
     * Created when the activity is constructed, so its runnables run on the thread that built the
     * activity. showStreamInfo and onPrepareDialog use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    protected RecyclerView listView;
    protected LinearLayoutManager listLayoutManager;
    private PlayerType playerMode = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    /**
     * Saved and restored with the instance state. It decides whether onStop saves the playlist,
     * whether onRestart reloads or re-expands it, and whether a saved JSON playlist is loaded at
     * all in onCreate.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    /**
     * Set from the binder in the player connection and cleared only in onDestroy.
     * onServiceDisconnected clears only serviceBound, so nearly every user checks this field for
     * null on its own.
     */
    private AudioService audioService;
    /**
     * Remembers a spinner request made before the options menu exists. onCreateOptionsMenu starts
     * the spinner once refreshMenuItem is found, and the flag is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item, so refreshMenuItem stays null and
     * the spinner calls have nothing to act on.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private CacheStatus loader;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainedInstance;
    /**
     * Static, so every instance of this screen shares one checker. isParentReachable passes it
     * this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Final step before setAsSound. The type and index are stored first, so the asynchronous
     * permission callbacks can find them. If write-storage permission is already granted, the
     * action runs immediately and the pending values are cleared. Otherwise the request goes to
     * the system, using the type as its request code, and onRequestPermissionsResult finishes the
     * action. For example, type 2 on track 5 with permission granted calls setAsSound(5,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermissionFor(int rtype, int index)
    {
        pendingPermissionType = rtype;
        pendingTrackIndex = index;
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, a yes/no dialog comes first. Only the
            // positive button goes on to the system request; no, neutral or cancelling drops the
            // pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type (1, 2 or 3), which
                                        // is how onRequestPermissionsResult maps the result back
                                        // to a sound type.
                                        ActivityCompat.requestPermissions(Radio160498.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEUTRAL:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        rtype);
            }
        }
        else
        {
            // Types other than 1 to 3 fall through without any action, but the pending fields are
            // still reset below.
            switch (pendingPermissionType)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * This builds "title (artist, album, year)" from the parts present and appends the URI for
     * remote items. For example, title "Song", artist "A", year "1999" and no album give "Song (A,
     * 1999)". Without a title it uses the URI alone. A null item, or one with neither title nor
     * URI, gives an empty string.
     */
    private String describeItem(AudioItem item)
    {
        String statusText = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Parts after the first are joined with ", " inside one pair of parentheses.
                    // Album "B" and year "2001" without an artist turn title "T" into "T (B,
                    // 2001)", and a year alone gives "T (2001)".
                    title = title + " (";
                    if (hasArtist)
                    {
                        title = title + artist;
                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title = title + album;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Remote items get the item's uri after a space, following the title and its
                // parenthesised details.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                statusText = title;
            }
            else
            {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0)
                {
                    statusText = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format only when something was built. An empty
        // result lets callers substitute their own fallback, which both share paths do with the
        // app name.
        return statusText.length() > 0 ? getString(R.string.listening_to, statusText) : "";
    }

    /**
     * A private preferences file named after the audio activity, where PLAYLIST_MODE and
     * REPEAT_MODE are stored. It is separate from getPreferences, which holds the scroll index and
     * player state written by savePlaybackState.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to build the playlist from the four track resource arrays
     * and save it to the JSON file afterwards. The refresh spinner runs until
     * PlaylistManagerReceiver gets PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and stops it.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160498_PlaylistManager.class);
        // The builder only sets folder, modes and id; the tracks come from the resource ids in the
        // extras. The built playlist is passed to the manager through its static
        // setCurrentPlaylist before the service starts.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.folder = "Radio160498/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the class name, the same id that onCreate gives a playlist built directly from
        // resources.
        expander.id = getClass().getName();
        Radio160498_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids rather than strings, so it reads files, titles,
        // descriptions and types itself.
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160498_track_files);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160498_track_titles);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160498_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160498_track_types);
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160498_playlist.json");
        expandIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts after the service request. If the menu does not exist yet,
        // startRefreshSpinner only sets the flag.
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * statusText is updated even when the view cannot be found, because onSaveInstanceState and
     * the Stopped handling compare against it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The pause button shows only when playing and the service's playlist is this one; in every
     * other case the play button shows. For example, if the service is playing another screen's
     * list, this screen still shows play. Both buttons are looked up lazily and skipped if they
     * are absent.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingThisPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * This is false until the service is bound and a playlist exists. Lists are compared with
     * isSamePlaylist, not by reference.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks the storage state that setAsSound needs before handing work to SetRingtoneService.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks up the time view on first use and keeps it. onStop does not clear timeView, unlike
     * titleView and seekBar.
     */
    private void setCurrentTimeText(String text)
    {
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    /**
     * Expanding the refresh item's action view is what shows the spinner. Without the menu item,
     * the request is deferred through startProgressWhenReady.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag even when there is no menu item, so a later menu creation does not
     * start a spinner that was already cancelled.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The click goes straight to playTrack with the row position.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored, so nothing plays for a row without a valid adapter
        // position.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the mode on both this screen's playlist and the service's playlist, because the two may
     * be different objects. It persists the enum name with a synchronous commit, and shows a toast
     * only when text is given; the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode newOrder, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newOrder;
        }

        // The service's list is fetched separately, since after sync or playTrack it may or may
        // not be the same instance as playlist.
        Playlist currentPlaylist = null;
        if (audioService != null)
        {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = newOrder;
        }

        // prefs and editor are checked for null before the write.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }

        // A null or empty toastText suppresses the message without affecting the mode change.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The service receives the mode through its setter while the local playlist field is set
     * directly. The name is stored under REPEAT_MODE in the same preferences file as the shuffle
     * mode.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves both buttons, which tell apart by the which argument. The
     * cancel listener covers back and touches outside the dialog, so callers can clear pending
     * state on every exit path.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * One Toast instance is created with empty text and then reused, and each message replaces its
     * text before it is shown again. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // Created lazily on first use.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string, which fills the %s slot of the error
     * messages in setAsSound.
     */
    private String soundTypeName(int soundType)
    {
        int nameId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            // Only the three RingtoneManager types are accepted. Any other value throws, so
            // callers must pass one of them.
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(nameId);
    }

    /**
     * Checks run in order: external storage, then playlist, then a valid index, then live stream,
     * then ringtone support. The first failing check shows a long toast and stops. When all pass,
     * SetRingtoneService receives the item, the playlist folder and the type, and its outcome is
     * broadcast as RINGTONE_SET or ERROR to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int soundType)
    {
        // The missing-storage message names the sound type through soundTypeName, so an invalid
        // type throws here, before any other check.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index leaves item null and ends in the could-not-get-selected-item toast
        // rather than an exception.
        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex))
            {
                item = playlist.getItem(trackIndex);
            }
            if (item != null)
            {
                // Live streams are rejected for every sound type, not just ringtones.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    soundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                }
                else if (!isNonGsmDevice() && soundType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else
                {
                    // The folder goes along with the item, which lets the service locate the file
                    // for the track.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Priority: this screen's playlist, then the service's mode, then SEQUENTIAL. Shuffle toggling
     * and both playlist builders depend on this method, so the mode carries over when a list is
     * rebuilt.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Only API 23 and later need the explicit write-settings grant. Earlier releases always report
     * true, so the context menu goes straight to the storage step.
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 on, which is why it is called only inside
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shows a yes/no rationale, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult resumes the chain from there. Declining or cancelling
     * clears the pending action.
     */
    private void requestWriteSettingsPermission(int permissionType, int index)
    {
        pendingPermissionType = permissionType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The data uri names this package, so the settings screen opens on
                                // this app's toggle.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request code 50 returns from the write-settings screen. The result code is not used: the
     * grant is read again through canWriteSettings. For example, choosing alarm on track 4 sets
     * pending 3 and 4; if the grant is now present, requestStoragePermissionFor(3, 4) runs, and
     * with storage granted it calls setAsSound(4, TYPE_ALARM).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Both pending fields must still be set. A cancelled rationale dialog would have
                // reset them, and then nothing continues.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionFor(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The menu group id names the action and the item id carries the row position, and
     * onContextItemSelected decodes both. An invalid position adds nothing at all. Group 6, track
     * info, is only offered when the row has an item, and the sound and share groups each depend
     * on their own flag.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        // Even after the index check a null item is handled, and then the generic title is used as
        // the header.
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio or no telephony manager, which matches the
        // check setAsSound applies later.
        if (canSetRingtone && isNonGsmDevice())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotification)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarm)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // True when there is no telephony manager or the device has a phone radio
    private boolean isNonGsmDevice()
    {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the maximum age in
     * milliseconds unchanged. Its answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.action.LOAD", null, this, Radio160498_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160498_playlist.json");
        // onCreate and onRestart pass 86400000, which is 24 * 60 * 60 * 1000 ms, or one day.
        // onCreate passes 0 while the track info dialog is involved.
        loadIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * A keyColor of -1 leaves the music controls background unchanged. The text color is always
     * passed on, and applyThemeColor treats -1 as taking the color from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int keyColor, int textColor)
    {
        // The color is kept in toolbarColor as well as applied to the controls bar.
        if (keyColor != -1)
        {
            toolbarColor = keyColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Called for both branches, so the controls are recolored even when only the text color is
        // known.
        applyThemeColor(textColor);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio160498_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs when the player service binds. It updates the now-playing views, restarts the blink if
     * the service is paused on this list, and reconciles the service's list with this screen's. An
     * empty service list is replaced with ours, and a matching list is adopted as ours, so the
     * service's index and state drive the adapter.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            // The binder must be a ServiceBinder, whose serviceRef supplies the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so it reflects whatever list the service
            // had when it bound.
            updateNowPlaying();

            // Paused playback of this list is shown by blinking the time view, the same as in the
            // Paused broadcast case.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (ticker != null)
                {
                    ticker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Only an empty or missing service list is overwritten. A service that is playing
                // another list keeps it.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3; // AudioManager.STREAM_MUSIC;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist))
                {
                    // Replacing the local instance with the service's keeps the current index and
                    // player state that the service changes visible to this screen and its
                    // adapter.
                    playlist = currentPlaylist;
                    audioService.playerType = 3; // AudioManager.STREAM_MUSIC;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // autoPlayTrack takes precedence over freshStart, and both are consumed so a later
                // rebind doesn't restart playback. If the playlist hasn't arrived yet, this block
                // is skipped and refreshList handles the pending start. As there, a pending start
                // plays only if the service is stopped, or paused on another list.
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    freshStart = false;
                }
                else if (freshStart)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    {
                        playTrack(0);
                    }
                    freshStart = false;
                }
            }
        }

        // Only the bound flag is cleared. bindRequested stays set, so onStart does not bind again,
        // and onStop still unbinds.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Sets the index on the local list, then needs both an adapter item at that index and a
     * service. Without either, only the index changes. The service receives the playlist and a
     * play intent carrying TRACK_INDEX. If the service is not bound yet, the same intent is used
     * to bind, and the connection callback refreshes the now-playing views.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist, so listView must already have
        // been created in onCreate.
        AudioListAdapter adapter = (AudioListAdapter) listView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        // Handing the list over before sending the play intent lets the service resolve
        // TRACK_INDEX against this playlist.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3; // AudioManager.STREAM_MUSIC;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
            startService(intent);
            // updateNowPlaying only sets the title when titleView is null, so clearing it makes
            // the next update show the new track's text.
            titleView = null;
            // The bind request is recorded before bindService, so onStart and onStop see it even
            // before the connection arrives.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * On connection, selectCacheFile runs before mergeAndDeleteFile, so the second call runs with
     * audio_cache.dat already selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCacheFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Radio160498_cache.dat");
        }

        // cacheService keeps its last value after disconnect, while cacheBound and loader are
        // cleared.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            loader = null;
        }
    };

    /**
     * The item id is the row position that onCreateItemContextMenu stored, and -1 goes straight to
     * super. The sound groups (1 to 3) check the write-settings grant first and then the storage
     * grant. The others act on the playlist row, the cache service or the player. Any handled
     * group returns true, even when a guard let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Row positions are carried in the item id, so each branch indexes the playlist with this
        // value.
        int index = item.getItemId();
        if (index != -1)
        {
            int groupId = item.getGroupId();
            Intent intent = null;
            switch (groupId)
            {
                // For example, group 1 on row 7 with settings writable calls
                // requestStoragePermissionFor(1, 7). Without the settings grant,
                // requestWriteSettingsPermission(1, 7) runs and the chain resumes in
                // onActivityResult.
                case 1: // Ringtone
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(1, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(2, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionFor(3, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;

                // Builds plain-text share content for the chosen row. The intent is only started
                // when text was built; a missing item or playlist shows a toast instead.
                case 4: // Share
                {
                    if (canShare)
                    {
                        if (playlist != null)
                        {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null)
                            {
                                // An empty description is replaced with listening_to around the
                                // app name for the current theme index.
                                String nowListening = describeItem(playlistItem);
                                if (nowListening.length() == 0)
                                {
                                    nowListening = getString(R.string.listening_to, AppDefaults.getAppName(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowListening);
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Track info is shown through the progress dialog alone. onPrepareDialog reads
                // pendingItem and starts the lookup, so pendingItem must be set before showDialog.
                case 6: // Show track info
                {
                    AudioItem playlistItem;
                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            // showDialog on an existing managed dialog calls onPrepareDialog
                            // again, so each request starts a new lookup.
                            pendingItem = playlistItem;
                            showDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                    break;
                }

                // Download-and-play sends the cache service a PendingIntent for AudioService's
                // PLAY action. When the download finishes, the track can start with this
                // playlist's id, the manager's preference prefix, the title and an embedded intent
                // to reload the JSON playlist. Live streams and items that cannot be downloaded
                // are skipped.
                case 11: // Download and play
                {
                    AudioItem playlistItem;
                    if (playlist != null)
                    {
                        playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                        {
                            // A fresh request code is needed because PendingIntents that differ
                            // only in extras are treated as the same and, with flags 0, an
                            // existing one keeps its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = playlistItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3); //AudioManager.STREAM_MUSIC
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            // The manager's preference prefix lets the service read this
                            // playlist's stored state on its own.
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX", Radio160498_PlaylistManager.getPrefsName());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", trackTitle);
                            }
                            // The load intent uses the same JSON file name as loadPlaylist and is
                            // wrapped with its own fresh request code.
                            Intent loadIntent = Radio160498_PlaylistManager.createLoadIntent(this, "Radio160498_playlist.json");
                            playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // getService can return null, and in that case the error toast is
                            // shown and nothing is downloaded.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // A bound cache service is called directly. Otherwise the DOWNLOAD
                                // action is started with AUTOPLAY true and the PendingIntent in
                                // the extras.
                                if (cacheService != null)
                                {
                                    cacheService.download(playlistItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Plain download uses the same checks as download-and-play, but without a
                // PendingIntent and with AUTOPLAY false.
                case 12: // Download
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(playlistItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", playlistItem.uri);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling only works through a bound cache service; unlike download and delete,
                // there is no intent to fall back on.
                case 13:
                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem playlistItem = playlist.getItem(index);
                            if (playlistItem != null)
                            {
                                cacheService.cancelDownload(playlistItem.uri);
                            }
                        }
                    }
                    break;

                // Both play groups behave the same as a row click.
                case 14: // Play
                case 15: // Play
                    playTrack(index);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop only act when the row is the current index of the list the
                // service is playing. For any other row the item is consumed without effect.
                case 16: // Pause
                    if (audioService != null && playlist != null)
                    {
                        // Both conditions are needed: a matching index on a different playlist
                        // does not pause.
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentItem)
                        {
                            audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentItem)
                        {
                            audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resets the stored progress of a row to 0. For the track now playing, playback
                // stops first. For other rows the reset happens only when the cache service is
                // bound. The list redraws only when something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean hasChanged = false;
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentItem)
                        {
                            audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                            }
                            hasChanged = true;
                        }
                        else
                        {
                            // For a row that is not playing, the change depends entirely on the
                            // cache service, so hasChanged stays false without it.
                            if (cacheService != null)
                            {
                                cacheService.setItemProgress(playlist.getUri(index), 0);
                                hasChanged = true;
                            }
                        }
                        // A redraw is needed because the row's progress display comes from the
                        // cache state changed above.
                        if (hasChanged)
                        {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting goes through the bound cache service, or else through the DELETE action
                // with the item's uri.
                case 19: // Delete
                    if (playlist != null)
                    {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(playlistItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", playlistItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups are passed to super, which decides whether they are consumed.
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached by every handled group, whether or not its guard let it act.
            return true;
        }
        // An item id of -1 means no row position was recorded, so super handles it.
        return super.onContextItemSelected(item);
    }

    /**
     * Called when a stream lookup ends, or directly with StreamInfo.empty() when no lookup is
     * made. The pending task and item are cleared at once, on the calling thread. Dialog work is
     * posted to the handler so it runs on the activity's thread.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo metadata)
    {
        final AudioItem completedItem = item;
        // Clearing these first lets onSaveInstanceState and onDestroy see that no lookup is
        // running.
        pendingInfoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // Without a handler nothing is shown, but the pending state above is still cleared.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Removing rather than dismissing the progress dialog makes the next
                    // showDialog create and prepare a new one.
                    removeDialog(DIALOG_GETTING_METADATA);

                    String shoutcast = "";
                    // This compares by reference with StreamInfo.empty(), which onPrepareDialog
                    // passes when no lookup is made.
                    if (metadata != null && metadata != StreamInfo.empty())
                    {
                        // A non-empty song title goes below the item title after a blank line. For
                        // example, item "Station" with song "Song" gives "Station", an empty line,
                        // then "Song".
                        String systemNewline = System.getProperty("line.separator");
                        trackTitle = metadata.getSongTitle().length() > 0 ? completedItem.title + systemNewline + systemNewline + metadata.getSongTitle() : completedItem.title;
                        // A streamStatus of 0 means offline; any other value means online.
                        String statusText = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // Five lines are built: online status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its own format
                        // string.
                        shoutcast =
                                statusText + systemNewline +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + systemNewline +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + systemNewline +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + systemNewline +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackTitle = completedItem.title;
                    }
                    trackShoutcast = shoutcast;
                    // Streams have no artist, album or year, so these are cleared to hide their
                    // sections in onPrepareDialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = completedItem.description;
                    // The scroll position is reset so a new result opens at the top.
                    // onPrepareDialog scrolls to trackInfoScrollY.
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    // All track fields are set before showDialog, because onPrepareDialog reads
                    // them to fill the view.
                    showDialog(DIALOG_SHOW_METADATA);

                    hasChangedHtml(completedItem.uri);
                }
            });
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * action for the JSON file. The PLAYLIST_SAVED broadcast that follows is ignored by the
     * receiver.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.action.SAVE", null, this, Radio160498_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160498_playlist.json");
        // The static playlist must be set before the service starts, since the SAVE intent carries
        // only the file name.
        Radio160498_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Only acts while the service is playing this playlist. It shows the position, or 0:00 when
     * the position is -1 or there is no current track. While playing, it restarts the one-second
     * progress chain, and it always refreshes the play and pause buttons.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            // Without a current track, the title is left as it is and only the time is reset.
            if (audioService.hasCurrentTrack())
            {
                // The title is only written when titleView is null. playTrack and onStop clear
                // that field, so the service's text replaces an older title after a track change
                // or a restart.
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // getPosition returns -1 when there is no position, which is shown as 0:00.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                // Any pending progressUpdater post is removed before the new one, so repeated
                // calls leave only one chain running.
                if (audioService.isPlaying())
                {
                    if (timeView != null)
                    {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // The playing state passed here is combined in updatePlayPauseButtons with the same
            // playlist check.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Colors the play, pause and stop icons and the title and time text. An accentColor of -1
     * takes the primary color of the toolbar theme. If that attribute is missing, controlColor
     * keeps its previous value. controlAccentColor is then derived from the theme's secondary
     * color, or defaults to controlColor.
     */
    private void applyThemeColor(int accentColor)
    {
        // -1 is the value onCreate passes and the value onToolbarSwatchReady passes through when
        // no text color was found.
        if (accentColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr));
            }
        }
        else
        {
            controlColor = accentColor;
        }
        // Starts equal to controlColor, so it keeps that value when the theme attribute is
        // missing.
        controlAccentColor = controlColor;
        int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            controlAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeAttr), controlColor);
        }

        // Views are looked up on each call rather than cached, so the method works before or after
        // the lazy button fields are filled.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null)
        {
            img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null)
        {
            img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null)
        {
            txt.setTextColor(controlColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
        {
            txt.setTextColor(controlColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null)
        {
            img.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the control bar and the two mode indicators. Play, pause and stop need a bound
     * service and do nothing otherwise. Previous and next step within the service when it plays
     * this list, or else move only the local index and redraw. The indicators toggle shuffle and
     * cycle the repeat mode.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();
        // Play hands this list to the service and sends the current index, or 0 when there is no
        // playlist, along with player type 3.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3); // AudioManager.STREAM_MUSIC);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
                return;
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
        }
        else if (id == R.id.prev)
        {
            // The service steps through its own list. Without it, only the local current index
            // moves and the adapter redraws to show the new selection.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            else if (playlist != null)
            {
                // Moving the local index does not start playback; the next play click starts from
                // the new index.
                playlist.previous();
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return;
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the indicator acts as
            // a two-way toggle.
            Playlist.ShuffleMode newOrder;
            // getPlaylistMode reads the local list first, then the service, then defaults to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                newOrder = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newOrder, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                newOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newOrder, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        else if (id == R.id.indicator_repeat)
        {
            // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
            // a null repeat mode counts as OFF, so the first click then selects ONE_TRACK.
            Playlist.RepeatMode newMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (newMode)
            {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Lowercases the activity type string and appends "_event", which gives "radio_event".
     */
    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Reschedules itself every second only while the service reports playing, so the chain ends by
     * itself after pause or stop. It posts on the seek bar when one has been found, otherwise on
     * timeView, which updateNowPlaying also uses to start and remove it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            // seekBar is only looked up in the Stopped broadcast case, so until then this takes
            // the time-only branch.
            if (seekBar != null)
            {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    // A position of -1 is passed to the seek bar as it is, while the time text
                    // reads 0:00.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                // The playing check comes after the update, so the last position is still shown
                // when playback ends.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                // This branch reposts on timeView. The first post that started the chain came from
                // updateNowPlaying, which checked that timeView was present.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The Paused broadcast and the player connection start this blink, and the Playing, Stopped
     * and Preparing states and onStop stop it. Each of those stop sites also makes the time view
     * visible again, so it never stays hidden.
     */
    private BlinkTimer ticker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace this screen's
     * playlist and reconcile it with the service, NOT_LOADED falls back to expanding, and ERROR
     * with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The filter registered in onStart lists exactly these five actions.
            String action = intent.getAction();

            if ("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // True only when the service is bound and either holds no playlist or holds one
                // matching the current field. This is evaluated before the field is replaced, so
                // it compares against the old list.
                boolean isCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the old list's shuffle mode carries over.
                // Repeat is always reset to OFF.
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist newPlaylist = Radio160498_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // A null result from the manager leaves the old playlist and skips everything
                    // below.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    // sync keeps the service's current track and state when the new list is the
                    // same playlist with changed content.
                    sync(playlist);

                    refreshList();
                    // The loaded list is saved straight back, which also writes the carried-over
                    // modes.
                    savePlaylist();

                    // Handing the new list to the service here repeats what sync did when the
                    // service already had a matching list; it also covers a service that held no
                    // list.
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
                    }
                    // Run after the hand-over, so isPlayingThisPlaylist compares against the new
                    // list.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (ticker != null)
                        {
                            ticker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so it is rebuilt from the resource arrays,
                // which also starts the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same reconciliation as for LOADED, but without savePlaylist, since
                // expandPlaylist already asked for SAVE_AFTER_EXPANDING, and without
                // updateNowPlaying or the blink.
                boolean isCurrentPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playOrder = getPlaylistMode();

                Playlist newPlaylist = Radio160498_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;

                    sync(playlist);

                    // refreshList also consumes a pending auto-play or fresh-start request once
                    // both a playlist and the service exist.
                    refreshList();
                    if (isCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the status extra is read; a missing extra is ignored.
                String oldStatusText;
                oldStatusText = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
                if (oldStatusText != null)
                {
                    // valueOf needs an exact PlaylistStatus name and throws for any other string.
                    PlaylistStatus oldStatus = PlaylistStatus.valueOf(oldStatusText);
                    switch (oldStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Every action is ignored unless the service is playing this playlist. STATE_CHANGED sets the
     * buttons, the blink, the position and the title for each state, then redraws the list. The
     * other actions update the position, the title text or an error message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist leave these views untouched.
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            // Every state change ends with a list redraw, so rows showing playback state stay
            // current.
            if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an exact PlaybackState name; a missing or unknown
                // value makes valueOf throw.
                AudioService.PlaybackState oldState = AudioService.PlaybackState.valueOf(stateString);
                switch (oldState)
                {
                    // Playing ends the blink and keeps the time visible, and updateNowPlaying
                    // restarts the one-second progress chain.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (ticker != null && timeView != null)
                        {
                            ticker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play and blinks the time until the next state change or onStop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (ticker != null)
                        {
                            ticker.start();
                        }
                        break;

                    // The seek bar is looked up lazily here, so this is the first point where
                    // progressUpdater and POSITION_CHANGED can move it.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (ticker != null && timeView != null)
                        {
                            ticker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button as if playing, so a pause click during
                    // preparation is possible, and it resets the position to 0.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The title comes from the service before playback starts, so it is
                        // visible during preparation.
                        updatePlayPauseButtons(true);
                        if (ticker != null && timeView != null)
                        {
                            ticker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // listView is assumed present; onCreate sets it before any receiver is registered
                // in onStart.
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra defaults to 0 when missing, which shows 0:00.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. When the service is stopped and a real
                // title is still shown, the title is cleared to an empty string instead.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    // Comparing with no_track keeps an explicit no_track title, while any other
                    // leftover title is blanked.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title directly; a null message leaves the title
                // alone.
                String errorMessage = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-item states in line with the files on disk and with the
     * player, off the main thread. It returns whether anything changed, and onPostExecute redraws
     * the list only when it did and the task was not cancelled. Both loops check isCancelled on
     * each item, so onStop's cancel(true) ends them early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio160498 activity;

        CacheSyncTask()
        {
        }

        /**
         * The activity field must be set before execute. With no playlist or no cache service it
         * returns false at once.
         */
        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean hasChanged = false;
            if (activity.playlist == null || activity.cacheService == null)
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
                return Boolean.valueOf(hasChanged);
            }
            // A cached file's existence is checked only when CacheSettings.isCacheEnabled()
            // holds. Otherwise every file counts as missing.
            boolean enforceWifi = CacheSettings.isCacheEnabled();
            boolean enforceNetwork = CacheSettings.isAutoDownloadEnabled();
            // Without a bound player, only file availability is checked. The second loop also
            // handles downloads and playback states.
            if (activity.audioService == null)
            {
                int count = activity.playlist.size();
                // count is read once, so the loop covers the items present when the task started.
                for (int k = 0; k < count && !isCancelled(); k++)
                {
                    AudioItem item = activity.playlist.getItem(k);
                    if (item != null)
                    {
                        String fileName = item.uri;
                        if (activity.cacheService.hasItem(fileName))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                            // An item marked available is kept only when its file resolves and
                            // exists. Otherwise it is marked unavailable and counted as a change.
                            if (cacheItem.available)
                            {
                                String fullPath = null;
                                if (activity.cacheService != null)
                                {
                                    fullPath = cacheItem.filePath;
                                    if (fullPath != null && fullPath.length() > 0)
                                    {
                                        fullPath = activity.cacheService.getFilePath(fullPath);
                                    }
                                }
                                // For example, with a file path that resolves but whose file was
                                // deleted, fileAvailable stays false and the item is set
                                // unavailable.
                                boolean fileAvailable = false;
                                if (enforceWifi && fullPath != null)
                                {
                                    File file = new File(fullPath);
                                    if (file.exists())
                                    {
                                        fileAvailable = true;
                                    }
                                }
                                if (!fileAvailable)
                                {
                                    activity.cacheService.setItemAvailable(fileName, fileAvailable);
                                    hasChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED item not marked available is checked the same way.
                                // If its file exists it becomes available; otherwise its state
                                // drops to NONE. Both outcomes count as a change.
                                String fullPath = null;
                                if (activity.cacheService != null)
                                {
                                    fullPath = cacheItem.filePath;
                                    if (fullPath != null && fullPath.length() > 0)
                                    {
                                        fullPath = activity.cacheService.getFilePath(fullPath);
                                    }
                                }
                                boolean fileAvailable = false;
                                if (enforceWifi && fullPath != null)
                                {
                                    File file = new File(fullPath);
                                    if (file.exists())
                                    {
                                        fileAvailable = true;
                                    }
                                }
                                // Unlike the branch above, this counts as a change even when only
                                // availability is restored.
                                if (fileAvailable)
                                {
                                    activity.cacheService.setItemAvailable(fileName, fileAvailable);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // The current item is only taken from the service when it plays this playlist;
                // otherwise AudioItem.empty() is compared instead.
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int k = 0; k < count && !isCancelled(); k++)
                {
                    AudioItem item = activity.playlist.getItem(k);
                    if (item != null)
                    {
                        String fileName = item.uri;
                        // isSameAs decides which row is the service's current track for the state
                        // rules below.
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.hasItem(fileName))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fileName);
                            if (cacheItem.available)
                            {
                                String fullPath = null;
                                if (activity.cacheService != null)
                                {
                                    fullPath = cacheItem.filePath;
                                    if (fullPath != null && fullPath.length() > 0)
                                    {
                                        fullPath = activity.cacheService.getFilePath(fullPath);
                                    }
                                }
                                boolean fileAvailable = false;
                                if (enforceWifi && fullPath != null)
                                {
                                    File file = new File(fullPath);
                                    if (file.exists())
                                    {
                                        fileAvailable = true;
                                    }
                                }
                                if (!fileAvailable)
                                {
                                    activity.cacheService.setItemAvailable(fileName, fileAvailable);
                                    hasChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                String fullPath = null;
                                if (activity.cacheService != null)
                                {
                                    fullPath = cacheItem.filePath;
                                    if (fullPath != null && fullPath.length() > 0)
                                    {
                                        fullPath = activity.cacheService.getFilePath(fullPath);
                                    }
                                }
                                boolean fileAvailable = false;
                                if (enforceWifi && fullPath != null)
                                {
                                    File file = new File(fullPath);
                                    if (file.exists())
                                    {
                                        fileAvailable = true;
                                    }
                                }
                                if (fileAvailable)
                                {
                                    activity.cacheService.setItemAvailable(fileName, fileAvailable);
                                }
                                else
                                {
                                    activity.cacheService.setItemState(fileName, CacheItem.CacheState.NONE);
                                }
                                hasChanged = true;
                            }

                            // This state is the one read from cacheItem before the updates above
                            // in this iteration.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are only downloaded when auto-download is enabled, and
                            // live streams and items that cannot be downloaded stay queued.
                            if (enforceNetwork && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A row still marked as playing or streaming that is not the
                                // service's current track of this list is set to STOPPED.
                                if (!isCurrentPlaylist || !isCurrentItem)
                                {
                                    activity.cacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                        }
                        // The current row gets STREAMING or PLAYING while playing, depending on
                        // isStreaming, and PAUSED while paused.
                        if (isCurrentPlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState newState = CacheItem.CacheState.PAUSED;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (!activity.audioService.isPaused())
                            {
                                // In any other state, such as stopped or preparing, the current
                                // row's state is left unchanged.
                                continue;
                            }

                            // This runs whether or not the cache service has an entry for the
                            // item, unlike the checks above.
                            activity.cacheService.setItemState(fileName, newState);
                            hasChanged = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(hasChanged);
        }

        /**
         * Runs on the main thread with the Boolean from doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled task or an unchanged result leaves the list as it is.
            if (!isCancelled() && changed && activity.listView != null)
            {
                RecyclerView.Adapter adapter = activity.listView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If the service holds a
     * different playlist, the method returns without touching the service. If it holds the same
     * playlist with changed content, the new list's index is pointed at the track the service is
     * playing, and the service's playback state is copied onto the new list before the hand-over.
     */
    private void sync(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            // With no list in the service, none of the matching is done and the new list is handed
            // over directly.
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.prepare();
                // isEqualTo is checked against the playlist field rather than newList. Both
                // receiver branches assign playlist = newPlaylist before calling sync(playlist),
                // so this compares the service's list with the incoming one.
                if (!oldList.isEqualTo(playlist))
                {
                    if (!oldList.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item.
                    // For example, if index 2 holds item X and the service is playing X, the new
                    // list's index becomes 2.
                    int newIndex = oldList.getCurrentIndex();
                    // Otherwise the new list is searched, first for the item itself and then for
                    // its uri. If the service is playing item Y, which sits at position 5 in the
                    // new list, the index becomes 5.
                    if (newIndex == -1 || !AudioItem.areSame(oldList.getItem(newIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioServiceItem = audioService.getCurrentItem();
                        if (audioServiceItem != null)
                        {
                            newIndex = newList.indexOf(audioServiceItem);
                            if (newIndex == -1)
                            {
                                newIndex = newList.indexOfUri(audioServiceItem.uri);
                            }
                        }
                        else
                        {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newList.isValidIndex(newIndex))
                    {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // Copied for an equal list as well, so savePlaybackState stores the service's
                // state.
                newList.playerState = audioService.getPlaybackState();
            }
            // Reached for an equal list or a service without a list, but not for a different
            // playlist, which returned above.
            audioService.setPlaylist(newList);
            audioService.playerType = 3; //AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * Builds the adapter on the first call and only swaps its playlist afterwards, then restores
     * the saved scroll. It then consumes a pending auto-play or fresh start once both a playlist
     * and the service exist. Without them it returns early and leaves the flags for the player
     * connection.
     */
    private void refreshList()
    {
        AudioListAdapter adapter;

        if (listView == null)
        {
            return;
        }

        // The adapter is given this activity as both its click and its context-menu listener,
        // along with the radio row layout.
        if (listView.getAdapter() == null)
        {
            listView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160498));
        }
        else
        {
            adapter = (AudioListAdapter) listView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll is restored on every call, including after a reload or expansion.
        restoreScroll();

        // This early return keeps freshStart and autoPlayTrack set, so the connection callback can
        // still act on them.
        if (playlist == null || audioService == null)
        {
            return;
        }
        // A local copy lets an auto-play request cancel the fresh start without clearing the field
        // early.
        boolean playbackShouldStart = freshStart;
        // A requested track plays when the service is stopped, or paused on another list. For
        // example, AutoPlayTrack 3 with a stopped service calls playTrack(3), and the fresh start
        // is then skipped.
        if (autoPlayTrack >= 0)
        {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped())
            {
                playTrack(autoPlayTrack);
            }
            else if (audioService.isPaused() && !isCurrentPlaylist)
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            playbackShouldStart = false;
        }
        // A fresh start plays track 0 under the same conditions; a service paused on this list is
        // left paused.
        if (playbackShouldStart)
        {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped())
            {
                playTrack(0);
            }
            else if (audioService.isPaused() && !isCurrentPlaylist)
            {
                playTrack(0);
            }
        }

        // Cleared however the branches above went, so a later refresh never restarts playback.
        freshStart = false;
    }

    /**
     * Reads listIndex from this activity's own preferences and defaults to 0, the top of the list.
     */
    private void restoreScroll()
    {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            int index = settings.getInt("listIndex", 0);
            if (listLayoutManager != null)
            {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible. With a playlist, it
     * also stores the player state name and the current track. Called from onPause and before a
     * manual refresh.
     */
    private void savePlaybackState()
    {
        if (listLayoutManager != null)
        {
            // -1 is returned when no row is fully visible, for example in an empty list, and it is
            // stored as 0.
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }

            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Order matters: the controls stub is inflated and the buttons wired before any state is
     * restored or the list is filled. Saved state is restored before freshStart and the playlist
     * source are decided. The playlist is then loaded from JSON, built from resources, or left to
     * a manager operation already running. Volume keys, ads, rotation and theme colors follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio160498_activity_title);
        // The stub is replaced by radio_controls, and if inflation returns nothing the stub is
        // hidden instead.
        ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
        if (mcStub != null)
        {
            mcStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id given in radio_controls.
            mcStub.setInflatedId(View.NO_ID);
            View controls = mcStub.inflate();
            if (controls == null)
            {
                mcStub.setVisibility(View.GONE);
            }
        }

        // Each control is wired only when it was found, and the fields keep the lookups for
        // updatePlayPauseButtons.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // listView must exist in audio_main, since setHasFixedSize is called on it without a null
        // check.
        listView = (RecyclerView) findViewById(R.id.recycler);
        listView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(listLayoutManager);

        // themeId is only set here when it is still at its starting value of -1.
        if (themeId == -1)
        {
            themeId = AppDefaults.getDefaultIndex(this);
        }

        // Set when a lookup was running at save time, which forces a playlist reload with a
        // maximum age of 0.
        boolean stillGettingTrackInfo = false;
        // These keys mirror onSaveInstanceState. A missing string key reads as null, and a missing
        // int reads as the given 0.
        if (savedInstanceState != null)
        {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorText = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                stillGettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Launch extras are read only without saved state, so a recreated activity does not replay
        // AutoPlayTrack.
        boolean fromNotification = false;
        Intent intent = getIntent();
        // On recreation the intent is the same as on first launch, which is why savedInstanceState
        // is checked too.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A first launch from the launcher gives freshStart true. A recreation after rotation, or
        // a launch with fromNotification, gives false.
        freshStart = savedInstanceState == null;
        if (fromNotification)
        {
            freshStart = false;
        }
        // While the manager is loading or expanding, nothing new is requested; its result arrives
        // through the receiver registered in onStart.
        if (!Radio160498_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The assignment inside the condition stores the result in playlistExpandable as well
            // as testing it.
            if (playlistExpandable = Playlist.isExpandable(this, R.array.Radio160498_track_types, R.array.Radio160498_track_files))
            {
                needRefreshAction = true;
                //  Set the age to 24 hours (24 * 60 * 60 * 1000)
                long maxAgeMills = 86400000;
                if (trackInfoShown || stillGettingTrackInfo)
                {
                    maxAgeMills = 0; // Always update here if getting metadata or metadata is showing
                }
                loadPlaylist(maxAgeMills);
            }
            else
            {
                // A playlist that is not expandable is built directly from the four resource
                // arrays, with the same folder and id that expandPlaylist uses, and refreshList
                // shows it at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.folder = "Radio160498/radio_playlist_18";
                expander = expander.addTracks(this, R.array.Radio160498_track_files, R.array.Radio160498_track_titles, R.array.Radio160498_track_descriptions, R.array.Radio160498_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            // With saved state the restored flags are kept; otherwise they are worked out again
            // from the resource arrays.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio160498_track_types, R.array.Radio160498_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion gets the spinner back; if the menu does not exist yet, the
            // request is deferred.
            if (Radio160498_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }

        // Makes the volume keys adjust the music stream, the same stream as the player type 3 sent
        // to the service.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display rotation at creation; a missing display leaves it at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme until onToolbarSwatchReady supplies a
        // text color.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable playlists are refreshed on return. A manager left in EXPANDED is expanded
     * again, and one in SAVED reloads the JSON with a one-day maximum age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            // The status is read from the manager's stored state rather than from this activity's
            // fields.
            PlaylistStatus status = Radio160498_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeInMills = 86400000;
                loadPlaylist(maxAgeInMills);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Runs on every pause, so the scroll position is saved even when the activity is then stopped
     * and destroyed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds both services and registers the three local receivers. Each step is guarded by its own
     * flags or by a null receiver field, so a repeated onStart does not bind or register twice.
     * onStop undoes each step and clears the same fields.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from preferences on every start, although the service intents
        // below carry type 3 directly.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding uses a START intent with player type 3 and BIND_AUTO_CREATE, so the service is
        // created if it is not already running.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3); //AudioManager.STREAM_MUSIC);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent, and its connection selects and merges
        // the cache files.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All receivers go through LocalBroadcastManager, so only broadcasts sent inside this
        // process reach them.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev531981.app560581.Radio160498.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the views immediately when the service is still bound from before.
        updateNowPlaying();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the track info dialog's fields, the pending lookup item, lastErrorText, the spinner
     * and refresh flags, and the status text, all under keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is only written while a lookup runs, so its presence on restore means the
        // dialog was loading.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorText);
        outState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll offset is only read from the live dialog view while the info dialog is
        // showing.
        if (trackInfoShown && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Saved even when the dialog is closed, since onCreate restores them without checking
        // trackInfoShown.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers, stops the blink
     * and progress chain, and drops cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Skipping the save while the manager is busy avoids starting a second save alongside its
        // own write.
        if (playlistExpandable && !Radio160498_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) makes the sync loops stop at their next isCancelled check, and
        // onPostExecute will not redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also done when only a request was made, since bindService was already
        // called with this connection.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Unregistering and nulling each receiver lets the next onStart register it again.
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The time view is made visible again, and any pending progressUpdater post on it is
        // removed.
        if (ticker != null && timeView != null)
        {
            ticker.stop();
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressUpdater);
        }

        // Clearing these makes the next lookup find the views again, and makes updateNowPlaying
        // write the title once more.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A running info task is cancelled and the pending item dropped, so no result arrives for this
     * instance; the service reference is released before super runs.
     */
    @Override
    public void onDestroy()
    {
        if (pendingInfoTask != null)
        {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Inflates the radio menu, then keeps share only when showShareAction is set and refresh only
     * when needRefreshAction is set. The refresh item is stored in refreshMenuItem, and a deferred
     * spinner request is applied at that point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shown, share is forced into the action bar with its own icon.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is set to null when the item is removed, so the spinner methods skip it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class's three-argument variant with this inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Most items report handled and skip super. The shuffle items return false so super also sees
     * them. Repeat items only count as handled when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The scroll position is saved before the expansion, so the refreshed list reopens
            // where it was.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Stop sends the service's stop action; without a service nothing happens, but the
            // item is still handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Menu repeat choices pass null text, so no toast is shown, unlike the indicator in
            // onClick.
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Shuffle choices also apply without a playlist, since setShuffleMode checks each list
            // itself.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Share text comes from the service's now-playing text when it has a current track,
            // with the uri added for remote items. Otherwise it comes from describeItem on this
            // list's current item. If both are empty it falls back to the app name.
            case R.id.share:
            {
                String nowListening = "";
                String trackTitle = "";
                // The no_track string counts as no title, so it never appears in shared text.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowListening = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    // A remote item adds its uri after a space, or stands alone when no title text
                    // was built.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowListening.length() > 0)
                        {
                            nowListening = nowListening + " ";
                        }
                        nowListening = nowListening + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Used only when the service has no current track and this list has a current
                    // index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowListening = describeItem(currentItem);
                }
                // The same app-name fallback is used as in the context menu's share.
                if (nowListening.length() == 0)
                {
                    nowListening = getString(R.string.listening_to, AppDefaults.getAppName(this, themeId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // This item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // super is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermissionFor and map to ringtone, notification
     * and alarm. A grant runs setAsSound on the pending track, while a denial or an empty result
     * array does nothing. Other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Codes 1 to 3 are the pending types used as request codes.
        switch (requestCode)
        {
            case 1:
            case 2:
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // For example, request code 2 becomes TYPE_NOTIFICATION, and any code other
                    // than 1 or 2 in this branch becomes TYPE_ALARM.
                    setAsSound(pendingTrackIndex,
                            requestCode == 1 ? RingtoneManager.TYPE_RINGTONE :
                                    requestCode == 2 ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including codes handled by super, so no stale action
        // survives.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The lookup for pendingItem starts each time the progress dialog is prepared. Live streams
     * are resolved only when their URI differs from lastErrorText. Assets are read through an
     * AssetFileDescriptor, and other items through RemoteInfoTask. With no pending item the dialog
     * is removed on the next loop turn.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        String dialogText = null;
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_GETTING_METADATA:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // For live streams a StreamInfoTask runs only when hasChangedHtml reports the
                    // uri as changed; otherwise showStreamInfo is called at once with the empty
                    // info, which shows just the title and description.
                    if (item.type.isLiveStream())
                    {
                        boolean isHtml = hasChangedHtml(item.uri);
                        if (isHtml)
                        {
                            pendingItem = item;
                            // The task is stored in pendingInfoTask so the progress dialog's
                            // cancel listener and onDestroy can stop it.
                            StreamInfoTask.DownloadListener2 listener = new Radio160498$15(this, item);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showStreamInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = item;
                        final AudioItem completedItem = item;
                        TrackInfoListener listener = new Radio160498$16(this, item);

                        // Asset tracks are opened as file descriptors under the playlist folder.
                        // Other items are looked up by uri through RemoteInfoTask, and both kinds
                        // report to the same listener.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingInfoTask = assetTask;
                            try
                            {
                                AssetFileDescriptor afd = null;
                                String displayName = item.uri;
                                // Without a playlist the builders' folder is used. With an empty
                                // folder the uri is used alone. For example, folder
                                // "Radio160498/radio_playlist_18" and uri "a.mp3" give
                                // "Radio160498/radio_playlist_18/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Radio160498/radio_playlist_18";
                                String fileName = (folder != null && !"".equals(folder) ? folder + "/" + displayName : displayName);
                                afd = getAssets().openFd(fileName);
                                assetTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // On an open failure the pending state is cleared before the
                                // runnable is posted, so nothing counts as running.
                                e.printStackTrace();
                                pendingInfoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio160498$17(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask htmlTask = new RemoteInfoTask(listener);
                            pendingInfoTask = htmlTask;
                            htmlTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With nothing pending, for example after a recreation that restored no item,
                    // a runnable built from this activity is posted to the handler.
                    if (handler != null)
                    {
                        handler.post(new Radio160498$18(this));
                    }
                }
                break;

            // Fills the info view from the track fields. The title falls back to
            // track_has_no_title. Each optional section (artist, album, year, stream statistics,
            // description) shows its heading, divider and text only when its field is non-empty,
            // and hides all three otherwise.
            case DIALOG_SHOW_METADATA:
                // trackInfoView comes from onCreateDialog, and trackInfoShown stays true until the
                // dialog is closed or cancelled.
                if (trackInfoShown && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty trackTitle shows the fallback string.
                        dialogText = getString(R.string.track_has_no_title);
                        if (trackTitle != null && trackTitle.length() > 0)
                        {
                            dialogText = trackTitle;
                        }
                        textView.setText(dialogText);
                    }

                    // Each section's heading and line are looked up separately and skipped when
                    // absent from the layout.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is only reapplied when there is a description, the
                            // section that makes the content tall.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the pending layout pass, when
                                // the content height is known.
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
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Texts shown by the info dialog. The lookup paths set them, onSaveInstanceState stores them,
     * and onCreate restores them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Inflated in onCreateDialog and kept for onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Reset to 0 for each new result, and read back from the scroll view when state is saved.
     */
    int trackInfoScrollY;
    /**
     * Set to true when a result is shown and to false when the dialog is closed or cancelled. It
     * also forces a reload with a maximum age of 0 in onCreate.
     */
    boolean trackInfoShown;
    /**
     * The item whose info is being fetched. It is set before showDialog and cleared when the
     * lookup ends, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, if any. It is cancelled by the progress dialog's cancel listener
     * and in onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared with a live stream's uri in hasChangedHtml, and saved under LastBad7Html.
     */
    volatile String lastErrorText;

    /**
     * This is true for a non-null value that differs from lastErrorText; null never counts as
     * changed.
     */
    private boolean hasChangedHtml(String html)
    {
        return html != null && !html.equals(lastErrorText);
    }

    /**
     * Creates the two managed dialogs once each; later showDialog calls reuse them and run only
     * onPrepareDialog. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            // Both closing paths clear trackInfoShown, and the dialog's content is filled in
            // onPrepareDialog.
            case DIALOG_SHOW_METADATA:
                // Inflated without a parent, and the reference is kept so the fields can be filled
                // and its scroll read later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog  = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface d, int button)
                            {
                                // Closing or cancelling clears trackInfoShown, so a later
                                // restart doesn't treat the dialog as showing.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface d)
                            {
                                trackInfoShown = false;
                            }
                        })
                        .create();
                break;

            // An indeterminate progress dialog whose preparation starts the lookup.
            case DIALOG_GETTING_METADATA:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task and clears the pending item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        // Only a running task triggers cleanup. Removing the dialog then makes the
                        // next showDialog create a new one and start a new lookup.
                        if (pendingInfoTask != null)
                        {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_METADATA);
                        }
                    }
                });
                break;

            // Ids other than the two above are left to the base activity.
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
}
