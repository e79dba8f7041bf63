/*
 * Shows a list of radio streams and tracks built from string-array resources and plays them
 * through a bound AudioService, with downloads and cache state handled by AudioCacheService.
 * onCreate either builds the playlist directly or asks Radio160505_PlaylistManager to load or
 * expand it, and the manager's result comes back as a local broadcast that replaces the shared
 * playlist field. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters, so each start is paired with one stop. When the audio service
 * connects, the activity and the service agree on one playlist object and may auto-play a track.
 * Context menu actions, track info dialogs and the ringtone permission steps all work on that same
 * playlist field.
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
 * Displays a list of radio streams and tracks and allows them to be played.
 */
public class Radio160505 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.ItemClickListener,
		AudioListAdapter.ContextMenuListener {

	/**
	 * Set only in onServiceConnected and cleared in onDestroy; onStop unbinds but keeps the
	 * reference, so every use checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects. While it is null, download and delete requests are sent
	 * as startService intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * True only on a fresh launch that didn't come from the notification. It is cleared the first
	 * time both the playlist and the service are available, so track 0 is auto-played at most
	 * once.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Chooses between the playlist manager path (load, expand, save) and the playlist built
	 * straight from resources; it is saved in the instance state.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Captured in onCreateOptionsMenu only while needRefreshAction is true; it stays null until
	 * the menu exists, which is why refreshAnimating records pending animation requests.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;

	private Playlist playlist;

	/**
	 * -1 means no station chosen yet; onCreate replaces it with the default index before it is
	 * used for the app name in share texts.
	 */
	int stationId = -1;

	/**
	 * These two keep a ringtone request alive across the permission dialogs and the system
	 * settings screen. -1 means nothing is pending, and onActivityResult resumes only when both
	 * are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Last text given to setTrackTitle, saved across recreation and compared with the no_track
	 * string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	private int toolbarSwatchColor;

	private CacheStatus adLoader;

	private SeekBar progressSeekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Read again from preferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private int toolbarColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;

	/**
	 * serviceBound turns true on connection; serviceBindStarted turns true as soon as bindService
	 * is called. Checking both in onStart prevents a second bind while the first connection is
	 * still pending, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindStarted = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean showShare = false;

	private boolean cacheBound;
	private boolean cacheBindStarted;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created on the thread that builds the activity, so the runnables posted from the track info
	 * callbacks run there and can touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Flipped on every blink tick, so the time view alternates between shown and hidden while
	 * playback is paused.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Started when this playlist's track pauses and stopped on playing, preparing, stopped and
	 * onStop; each stop is followed by forcing the time view visible so it doesn't stay hidden
	 * mid-blink.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	/**
	 * Polls the service position once a second. It reschedules itself only while the service is
	 * playing, so pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (progressSeekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the seek bar gets -1 and
					// the text shows 0:00.
					if (position != -1) {
						progressSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						progressSeekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressSeekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activities for up navigation come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio160505_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Sets up the UI components and either starts loading the playlist through the playlist
	 * manager or builds it from the track resource arrays.
	 *
	 * @param savedInstanceState passed to the super implementation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set here, because onStart registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio160505_activity_title);

		// Swaps the placeholder for the radio_controls layout. With NO_ID as the inflated id, the
		// inflated root keeps whatever id the layout gives it.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Each button is looked up only when still null, and the activity itself handles the
		// clicks in onClick.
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

		// Fixed size means adapter changes don't resize the RecyclerView itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only replaced while it still holds the -1 marker.
		if (stationId == -1) {
			stationId = AppDefaults.getDefaultIndex(this);
		}

		boolean showingTrackInfo = false;
		// A recreated activity restores the track info fields, status text and refresh flags so
		// the dialogs and the menu come back in the same state.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A non-null pending item means a track info fetch was running; it counts as showing
			// track info so an expandable playlist loads at once further down.
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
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
			// Saved under the StartProgressWhenActionReady key; onCreateOptionsMenu starts the
			// refresh animation again if this is true.
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Autoplay a specific track if one was requested; otherwise the first track is played
		// on a fresh start that didn't come from the notification.
		boolean fromNotification = false;
		// Intent extras are read only on a fresh start; after recreation autoPlayTrack keeps its
		// default of -1.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will reach the receivers registered in onStart.
		if (Radio160505_PlaylistManager.isLoadingOrExpanding(this)) {
			// On a fresh start the expandable flag is not yet known, so it is computed from the
			// track types and files; needRefreshAction follows it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio160505_track_types,
						R.array.Radio160505_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is running, the refresh animation is requested; with no menu item
			// yet it is only recorded in refreshAnimating.
			if (Radio160505_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio160505_track_types,
					R.array.Radio160505_track_files);
			// Expandable playlists always go through the manager, and the refresh item is shown
			// for them.
			if (playlistExpandable) {
				needRefreshAction = true;
				// With track info showing, a maximum age of 0 is passed; otherwise 24 * 60 * 60 *
				// 1000 = 86,400,000 ms, so a saved playlist up to one day old is accepted.
				if (this.showingTrackInfo || showingTrackInfo) {
					loadPlaylist(0L);
				}
				else {
					loadPlaylist(24 * 60 * 60 * 1000L /* milliseconds */);
				}
			}
			else {
				// The folder is the asset prefix later joined to each track URI, as folder + "/" +
				// uri, when reading asset track info, and it is also passed to the ringtone
				// service.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Radio160505/radio_playlist_24";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
						R.array.Radio160505_track_files,
						R.array.Radio160505_track_titles,
						R.array.Radio160505_track_descriptions,
						R.array.Radio160505_track_types);
				// Repeat always starts OFF here, and shuffle carries over through getPlayMode,
				// which falls back to SEQUENTIAL when neither a playlist nor a service exists.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlayMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The same class-name id is used in expandPlaylist, so both ways of building the
				// playlist produce lists with the same identity.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is taken from the default display if the window manager returns one.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the primary color from the toolbar theme attribute.
		applyThemeColors(-1);
	}

	/**
	 * Called when the user selects an option from the context menu.
	 *
	 * @param item The menu item that was selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item ID of -1 doesn't refer to a list item
		int trackIndex = item.getItemId();
		// Items with id -1 are not tied to a track and are left to the superclass.
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		Intent intent;
		// Group ids 1 to 3 equal the REQUEST_EXTERNAL_STORAGE constants, so the group id is passed
		// on as the permission request code; for example group 2 leads to setRingtone with
		// TYPE_NOTIFICATION.
		switch (item.getGroupId()) {
			case 1: {
				// Without the ringtone flag set, the selection does nothing and the method still
				// reports it as handled.
				if (ringtoneAllowed) {
					// WRITE_SETTINGS is checked first; the storage permission is then checked
					// inside setRingtoneWithPermission.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
					}
					else {
						// need to get WRITE_SETTINGS permission before going any further
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}

			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
					}
					else {
						// need to get WRITE_SETTINGS permission before going any further
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}

			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
					}
					else {
						// need to get WRITE_SETTINGS permission before going any further
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}

			case 4: {
				if (shareAllowed) {
					// The share text comes from getNowPlayingText; when that is empty it becomes
					// the listening_to string with the app name for stationId.
					String status = "";
					intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							status = getNowPlayingText(audioItem);
							if (status.length() == 0) {
								status = getString(R.string.listening_to, AppDefaults.getAppName(this, stationId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Group 6 only records the item and shows dialog 3; onPrepareDialog for id 3 then
			// starts the fetch that fills the track info.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			default: {
				switch (item.getGroupId()) {
					// Group 11 downloads a file track and then plays it: the PLAY intent for
					// AudioService carries the track index, the playlist id and a PendingIntent
					// that reloads the playlist through the manager.
					case 11: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							// Live streams and items that are not downloadable are skipped without
							// any message.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Each PendingIntent gets a fresh request code; PendingIntents
								// that match on action, component and request code are reused with
								// their old extras, since extras are not part of the match.
								int requestCode = RequestCodes.next();
								String title = audioItem.title;
								final Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
								if (playlist != null) {
									playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX",
										Radio160505_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
								}
								// Get a load intent for the current playlist.
								Intent loadIntent = Radio160505_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
								playIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								// Then use this to create a pending intent to pass to the asynch download task.
								PendingIntent asynchPlayIntent = PendingIntent.getService(this,
										requestCode,
										playIntent,
										0);
								// With the cache service bound, the download is started directly;
								// otherwise a DOWNLOAD intent carries the URI, the autoplay flag
								// and the play intent to the service.
								if (asynchPlayIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri, false, true, asynchPlayIntent);
									}
									else {
										Intent startDownloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										startDownloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
										startDownloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
										startDownloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT",
												asynchPlayIntent);
										startService(startDownloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;
					}

					// Group 12 downloads the file without playing it afterwards, by direct call or
					// by intent.
					case 12: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
								}
								else {
									Intent startDownloadIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									startDownloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
									startDownloadIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
									startService(startDownloadIntent);
								}
							}
						}
						break;
					}

					// Cancelling needs a bound cache service; if it isn't bound, the selection has
					// no effect.
					case 13: {
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;
					}

					// Groups 14 and 15 both start playback of the selected track.
					case 14:
					case 15: {
						playTrack(trackIndex);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					}

					// Pause and stop are sent only when the service plays this same playlist and
					// the selected index is its current track; any other row is ignored.
					case 16: {
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					}

					case 17: {
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;
					}

					// Group 18 resets the stored progress of the track to 0. For the current track
					// it also stops playback, and the list is redrawn only when something was
					// changed.
					case 18: {
						boolean handled = false;
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								}
								handled = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
								handled = true;
							}
							if (handled) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}

					// Deleting goes through a DELETE intent while the cache service is unbound,
					// and through a direct call once it is bound.
					case 19: {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (audioCacheService == null) {
									Intent deleteCacheItemIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									deleteCacheItemIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", audioItem.uri);
									startService(deleteCacheItemIntent);
								}
								else {
									audioCacheService.deleteCachedFile(audioItem.uri);
								}
							}
						}
						break;
					}

					default: {
						return super.onContextItemSelected(item);
					}
				}
				break;
			}
		}
		// Every group handled above reports true, including cases where a flag or a null check
		// made it do nothing.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns here from the system write-settings screen. If the right was granted, the stored
		// request resumes; if not, the pending values are cleared so a later result can't reuse
		// them.
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when a widget which requests click events is pressed.
	 * @param widget the widget that was pressed
	 */
	@Override
	public void onClick(View widget) {
		if (widget == null) {
			return;
		}

		int id = widget.getId();
		// Play hands the whole playlist to the service and starts at the playlist's current index,
		// or at 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Called when the context menu of a list item is opened.
	 *
	 * @param menu The menu to fill in.
	 * @param listIndex The index of the item in the list.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
		// An invalid index leaves the menu empty, without even a header.
		if (playlist == null || !playlist.isValidIndex(listIndex)) {
			return;
		}

		AudioItem item = playlist.getItem(listIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered for every item that exists, and its group id 6 is routed back
			// through onContextItemSelected.
			menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires telephony, so devices whose phone type is NONE don't
		// see it.
		if (ringtoneAllowed && isPhoneCapable()) {
			menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called when the user clicks a list item.
	 * @param listIndex the index of the item in the list
	 */
	@Override
	public void onItemClick(int listIndex) {
		// Negative indexes come from clicks that don't map to a row and are ignored.
		if (listIndex < 0) {
			return;
		}

		playTrack(listIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Reloads or expands an expandable playlist depending on the playlist manager's last status.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart: EXPANDED status triggers a new
		// expansion, and SAVED reloads the saved file if it is at most a day old. Other statuses
		// leave the list as it is.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio160505_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L /* milliseconds */);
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
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so the next refreshAdapter can scroll back
		// to it.
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Called on a configuration change, such as a rotation of the display.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is stored only when a fetch is running; onCreate treats its presence as
		// showing track info.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise
		// nothing is stored and onCreate restores the default of 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the {@link AudioService} if needed, registers the broadcast receivers and
	 * updates the play time and Play/Pause buttons to the current state.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is read again on each start, so changes made elsewhere apply
		// after returning.
		playerMode = PodcastPreferences.getPlayerType(this);

		// Binding uses the START action and BIND_AUTO_CREATE, so the service is created if needed;
		// the connection callback finishes the setup.
		if (!serviceBound && !serviceBindStarted) {
			serviceBindStarted = true;
			Intent intent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound separately; its connection selects the cache file to use.
		if (!cacheBound && !cacheBindStarted) {
			cacheBindStarted = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and sets the field back to null, so one registration matches one start.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// On a restart audioService still holds the reference from before onStop, so the UI can
		// refresh from it before the new connection arrives; on the first start this call does
		// nothing.
		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist, unbinds from the service and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, which
		// avoids overlapping writes of the same file.
		if (playlistExpandable) {
			if (!Radio160505_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is needed even when the bind was only started and never connected, which is
		// why either flag triggers it.
		if (serviceBound || serviceBindStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindStarted = false;
		}

		if (cacheBound || cacheBindStarted) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindStarted = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing these views forces setTrackTitle and the Stopped handler to look them up again;
		// a null title view also lets updateNowPlayingUi set the title on the next start.
		trackTitleView = null;
		progressSeekBar = null;
		// The blink timer and the time updater stop here; onStart and the next service connection
		// start them again for a paused or playing track.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
			currentTimeView.setVisibility(View.VISIBLE);
		}
		stopRefreshAnimation();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// With sharing enabled, the share item is pinned to the action bar with its icon;
		// otherwise it is removed from the inflated menu.
		if (showShare) {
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
		// The refresh item is kept only for expandable playlists. An animation requested before
		// the menu existed starts here, now that refreshMenuItem is set.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The three-argument superclass variant finishes the menu with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		switch (item.getItemId()) {
			// Refresh saves the scroll position first, because expanding replaces the playlist and
			// refreshAdapter then scrolls back to the saved index.
			case R.id.refresh: {
				// Save the list state and then expand the playlist again.
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// The menu versions of shuffle and repeat pass a null message, so no toast is shown.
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

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			// This item always shows the no_current_track toast and nothing else.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop: {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			// The share text prefers the service's current track. Its now-playing text, unless
			// empty or equal to no_track, goes into listening_to, and a remote item's URI is
			// appended after a space.
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String currentTrackTitle = audioService.getNowPlayingText();
					if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
							!currentTrackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, currentTrackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = getNowPlayingText(currentItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppDefaults.getAppName(this, stationId));
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 shows track info. Its inflated view is kept in trackInfoView so
			// onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
			case 2: {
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
			}

			// Dialog 3 is the wait indicator during a track info fetch. Cancelling it stops the
			// task and removes the dialog, so the next showDialog(3) builds a new one and runs
			// onPrepareDialog again.
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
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
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section (artist, album, year, stream statistics, description) is shown with its
		// heading and divider only when its text is non-empty; otherwise all three are hidden
		// together.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView;
				View lineView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows track_has_no_title instead of a blank line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the view has been laid out with the new text.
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// A live stream whose URI equals lastBadHtml skips the network fetch and shows
					// the dialog at once with empty stream info.
					if (isNotLastBadHtml(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						StreamInfoTask.DownloadListener2 callback = new StreamResolveListener(this, audioItem);
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { audioItem.uri });
					}
					else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				}
				else {
					this.pendingTrackItem = audioItem;
					// The callback clears the task and pending item first, then posts the dialog
					// switch to the handler.
					final TrackInfoListener taskCallback = new TrackInfoListener() {

						@Override
						public void onTrackInfo(final TrackInfo info) {
							final String title = info != null ? info.title : null, album = info != null ? info.album : null,
									artist = info != null ? info.artist : null, year = info != null ? info.year : null;
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoShoutcast = "";
										// A null title in the result blanks artist, album and
										// year, even if the info object had other fields.
										if (title != null) {
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
										}
										else {
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
										}
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset tracks are read from the APK through an AssetFileDescriptor. The path
					// is folder + "/" + uri when the playlist has a non-empty folder, for example
					// Radio160505/radio_playlist_24 joined with the track file name.
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
						trackInfoTask = assetInfoTask;

						try {
							String audioFilename = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								audioFilename = folder + "/" + audioFilename;
							}
							AssetFileDescriptor fd = getAssets().openFd(audioFilename);
							assetInfoTask.execute(new AssetFileDescriptor[] { fd });
						}
						catch (IOException ex) {
							ex.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										populateTrackInfo(audioItem, null);
										trackInfoScrollY = 0;

										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					}
					else {
						// All other non-stream items are read remotely from their URI.
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskCallback);
						trackInfoTask = remoteInfoTask;

						remoteInfoTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onDestroy() {
		// Stopping the fetch here keeps its callback from showing dialogs on a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Applies the toolbar swatch colors to the music controls.
	 * @param themeBackgroundColor current color from the theme
	 * @param swatchColor color derived from the current theme
	 */
	@Override
	protected void onToolbarSwatchReady(int themeBackgroundColor, int swatchColor) {
		// -1 means no background color was supplied, so the controls keep their background and
		// only the tint colors are updated.
		if (themeBackgroundColor != -1) {
			toolbarSwatchColor = themeBackgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int themeAccentColor) {
		// With -1 the primary color comes from the toolbar_theme attribute; if that attribute is
		// missing, toolbarColor keeps its earlier value.
		if (themeAccentColor == -1) {
			int themeTypeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeTypeAttr != 0) {
					themeAccentColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeTypeAttr));
					toolbarColor = themeAccentColor;
			}
		}
		else {
			toolbarColor = themeAccentColor;
		}

		// The accent color starts as the toolbar color and is replaced by the theme's secondary
		// color when the attribute resolves.
		toolbarAccentColor = toolbarColor;
		int themeTypeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeTypeAttr != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeTypeAttr), toolbarColor);
		}

		// Play, pause and stop icons are tinted with SRC_IN, so only their shape keeps and the
		// color becomes toolbarColor; the title and time text get the same color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The mode is taken from the playlist first, then from the service, and SEQUENTIAL is used
	 * when neither exists.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode playMode = null;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playMode = audioService.getShuffleMode();
			}
			else {
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	private static String getAnalyticsEventName() {
		return ("Radio").toLowerCase() + "_event";
	}

	/**
	 * Both the local playlist and the service's playlist are updated, since they can be different
	 * objects, and the mode name is stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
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
		// A null or empty message changes the mode silently.
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is told through setRepeatMode, the local playlist field is set directly, and the
	 * mode name is stored under REPEAT_MODE in the same preferences file.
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

	/**
	 * Receives status broadcasts from the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Takes over a loaded or expanded playlist, expands the playlist if it couldn't be
		 * loaded and stops the refresh animation when expanding fails.
		 * @param context the Context in which the receiver is running.
		 * @param intent the Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean reinitState = false;

			// reinitState is decided against the old playlist before the field is replaced, so the
			// service only receives the new list if it had no playlist or was playing this one.
			if ("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						reinitState = true;
					}
				}

				// Repeat is reset to OFF, while shuffle is read through getPlayMode from the old
				// playlist before the shared one replaces it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();

				// The playlist manager hands the playlist over through a shared reference.
				Playlist sharedPlaylist = Radio160505_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service's current track and state are carried over first, then the list
					// is redrawn and the loaded playlist is saved back through the manager.
					mergePlaylistItems(playlist);
					refreshAdapter();
					savePlaylist();
					if (reinitState) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					// A paused track of this playlist restarts the blinking time, since the blink
					// timer may have been stopped in onStop.
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						reinitState = true;
					}
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist sharedPlaylist = Radio160505_PlaylistManager.getSharedPlaylist();
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylistItems(playlist);
					refreshAdapter();
					if (reinitState) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The animation stops even when the shared playlist is missing, so the refresh
				// icon never keeps spinning after an expansion ends.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status name must match a PlaylistStatus constant; only ERROR_EXPANDING
					// causes an action, stopping the animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
	}

	/**
	 * Receives broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives player state, position, now playing text and error broadcasts from the
	 * {@link AudioService} and updates the UI for the current playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * @param context the Context in which the receiver is running.
		 * @param intent the Intent being received.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this same playlist, so another
			// list's player doesn't change these controls.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
				intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Playing refreshes the title and time loop, shows Pause and stops the blink
					// with the time made visible.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows Play and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					// Preparing shows the service's title, resets the progress to 0:00 and keeps
					// Pause visible while the stream starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// Stopped looks up the seek bar again if needed, resets the progress and
					// clears the title unless it already shows no_track.
					case Stopped:
						if (progressSeekBar == null) {
							progressSeekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (progressSeekBar != null) {
							progressSeekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// The list is redrawn after every state change so the row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from the SEEK_POSITION extra, 0 when missing, and is shown
				// formatted on the seek bar or the time text.
				if (progressSeekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
					progressSeekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Real text is blanked while the player is stopped and
				// a real title is showing, which keeps the blank title set by the Stopped case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; an error without a message leaves it
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Receives the result broadcasts of the {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * @param context the Context in which the receiver is running.
		 * @param intent the Intent being received.
		 */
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
	 * Synchronizes the cache state of the playlist items with the cached files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity must be set before the task runs, because every step reads the playlist and
		 * services through it.
		 */
		Radio160505 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Reconciles each item's cache entry with the files on storage and with the player,
			// and reports whether anything changed so onPostExecute can redraw the list.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = CacheSettings.isCacheEnabled();
				boolean networkReady = CacheSettings.isAutoDownloadEnabled();
				// With the audio service available, play states are reconciled too; the current
				// item is used only when the service plays this playlist, otherwise an empty item
				// that matches nothing.
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled, for example by onStop.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An available entry whose file is gone, or whose cache is
								// disabled, is marked unavailable; a DOWNLOADED entry that isn't
								// available becomes available if its file exists, or falls back to
								// NONE.
								if (cacheItem.available) {
									if (!(storageReady && activity.cachedFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setItemAvailable(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setItemAvailable(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// With automatic download enabled, queued file tracks start
								// downloading; an entry still marked PLAYING or STREAMING for a
								// track the player isn't on becomes STOPPED.
								if (networkReady && status == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING from the service, or
							// PAUSED; when the service is neither playing nor paused, the item is
							// left as it is.
							if (isCurrentPlaylist && isCurrentItem) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setItemState(uri, newStatus);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service, only the availability part is checked; entries
					// that are already consistent are skipped with continue and don't count as a
					// change.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.available) {
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setItemAvailable(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setItemAvailable(uri, true);
									}
									else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// A cancelled task or an unchanged result leaves the list alone. For example, an
			// available entry whose file was deleted returns true and the adapter is told to
			// redraw.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the user for the WRITE_SETTINGS permission before a ringtone, notification or
	 * alarm sound is set.
	 */
	private void requestWriteSettingsPermission(int reqCode, int trackIndex) {
		// The request code and track are stored before asking, because the answer arrives later in
		// onActivityResult.
		this.pendingRequestCode = reqCode;
		this.pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Yes opens the system screen for this package's write-settings right,
						// started for a result with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSIONS);
						break;
					}

					default: {
						// Any other button, and cancelling the dialog, drop the pending request.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, onClickListener, onCancelListener);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Yes and No share one listener, which tells them apart by the which argument.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.yes, onClickListener)
				.setNegativeButton(android.R.string.no, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are 1 to 3 from setRingtoneWithPermission, each mapped to its ringtone
		// type. An empty result array, as after an interrupted request, counts as denied.
		switch (requestCode) {
			case REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending values are cleared after every result, granted or not, so each request runs
		// at most once.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sets the ringtone, notification or alarm sound once the external storage permission
	 * has been granted, requesting it first if needed.
	 */
	private void setRingtoneWithPermission(int permissionRequestType, int trackIndex) {
		// Stored first so the rationale dialog can pass the code on and onRequestPermissionsResult
		// can find the track.
		this.pendingRequestCode = permissionRequestType;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When the system says a rationale should be shown, the app's own explanation comes
			// first and the request follows only after Yes.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio160505.this,
										new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}

							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, onClickListener, onCancelListener);
			}
			else {
				// The ringtone type code doubles as the permission request code, so the result
				// handler knows which kind of sound to set.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestType);
			}
		}
		else {
			// With storage permission already granted, the sound is set right away and the pending
			// values are cleared.
			switch (permissionRequestType) {
				case REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_RINGTONE: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_NOTIFICATION_SOUND: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_ALARM_SOUND: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the {@link SetRingtoneService} for the given track.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in this order: storage mounted, playlist present, valid index, not a live
		// stream, and telephony for ringtones. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else {
						if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else {
							// The item, the asset folder and the type go to SetRingtoneService,
							// which reports back through the broadcasts that SetRingtoneReceiver
							// listens for.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeLabel(int ringtoneType) {
		int labelId;
		// Only the three RingtoneManager types have labels; any other value throws
		// IllegalArgumentException. The callers here pass only those three.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " +  String.valueOf(ringtoneType));
			}
		}
		return getString(labelId);
	}

	/**
	 * The shared slot gets a playlist with no tracks that carries the folder, modes and class-name
	 * id; the manager fills it from the four resource arrays named in the extras.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio160505_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Radio160505/radio_playlist_24";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlayMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio160505_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio160505_track_files);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio160505_track_titles);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio160505_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio160505_track_types);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is asked to save the result, which is why the EXPANDED handler doesn't call
		// savePlaylist.
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh animation runs until the EXPANDED or ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	/**
	 * The manager loads the saved file with the given maximum age and answers with a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maximumAgeInMs) {
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.action.LOAD", null,
				this, Radio160505_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeInMs);
		startService(intent);
	}

	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once with this activity as all three listeners; later calls only
		// swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160505));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// After a new list is set, the view scrolls to the index stored by saveListState.
		restoreScrollPosition();

		//자동 재생하는 부분
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

				// && binds tighter than ||, so playback starts when the service is stopped, or
				// paused on a different playlist. A pause on this same playlist is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
					playTrack(autoPlayTrack);
				}
				// The requested track is cleared whether or not it played, so it fires at most
				// once.
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
					playTrack(0);
				}
			}
			// When the service isn't connected yet, this whole block is skipped and
			// onServiceConnected applies the same auto-play rules.
			autoPlayOnStart = false;
		}
	}

	/**
	 * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song",
	 * artist "A" and year "1999" give "Song (A, 1999)". URL items get their URI appended after a
	 * space. The result is passed through the listening_to string; with neither title nor URI it is
	 * an empty string.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingText = title + " (";
					if (haveArtist) {
						nowPlayingText += artist;
						if (haveAlbum) {
							nowPlayingText += ", " + album;
						}
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (haveAlbum) {
						nowPlayingText += album;
						if (haveYear) {
							nowPlayingText += ", " + year;
						}
					}
					else if (haveYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				else {
					nowPlayingText = title;
				}
				// Only remote items get the URI appended, after a space.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
			else {
				// Without a title, the URI alone is used, and an empty URI leaves the text empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Starts playing the item at the given list index.
	 * @param listIndex the index of the item in the list
	 */
	private void playTrack(int listIndex) {
		if (playlist != null) {
			// The index is set on the playlist before the service receives it, so the service
			// starts from that track.
			playlist.setCurrentIndex(listIndex);
		}
		// The item comes from the adapter at the same index; without an adapter or item nothing is
		// sent.
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(listIndex);
		}
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", listIndex);
				startService(intent);

				// Clearing the view lets updateNowPlayingUi set the new title, because it writes
				// the title only while this view is null.
				trackTitleView = null;
				// If the service is not bound, the play intent is reused to bind again, and the
				// connection callback updates the UI.
				if (!serviceBound) {
					serviceBindStarted = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateNowPlayingUi();
				}
			}
		}
	}

	/**
	 * Fills the track info fields from the item and, for streams, from its server statistics.
	 */
	private void populateTrackInfo(AudioItem audioItem, StreamInfo info) {
		String shoutcastText;
		// Only a real info object, not the shared empty instance, adds stream details. The title
		// becomes item title, blank line, song title, so "Station" and "Song" give two lines with
		// an empty line between.
		if (info != null && info != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0
					? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
					: audioItem.title;
			// The stream text lists the online or offline status (online when streamStatus is
			// nonzero), current and unique listeners, peak and maximum listeners, and bitrate, one
			// per line.
			shoutcastText = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Stream items never show artist, album or year; those fields are emptied.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Closes the progress dialog and shows the track info dialog for a stream.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
		// The task fields are cleared at once, while the dialog switch waits for the handler.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					populateTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Takes over the playlist into the service, keeping the current track if the service
	 * already plays an equivalent playlist.
	 */
	private void mergePlaylistItems(Playlist target) {
		// Without both a service and a target nothing changes. With a service that has no
		// playlist, the target is simply handed over.
		if (audioService != null && target != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The equality check is made against the current playlist field; a service list
				// that differs and has another identity stays untouched, and the method returns
				// before the handover.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(target)) {
						return;
					}
					// The service's index is kept unless it is -1 or points at a different item
					// than the one playing; then the playing item is searched in the target, by
					// item first and by URI second.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = target.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = target.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// For example, if the playing URI sits at index 5 in the old list and at index
					// 3 in the target, the target's current index becomes 3.
					if (target.isValidIndex(trackIndex)) {
						target.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied so the list shows the right state for the current
				// track.
				target.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(target);
			audioService.playerType = 3;
		}
	}

	private boolean cachedFileExists(String path) {
		// The stored path is resolved through the cache service, so without a bound service or
		// with an empty path the file counts as missing.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private boolean isNotLastBadHtml(String url) {
		// A null URL returns false, so a stream with no URI is treated like the last failed one
		// and skips the network fetch.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Scrolls the list to the position saved by {@link #saveListState()}.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing entry scrolls to index 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the index of the first visible item in the list and the playlist's player state
	 * and current track.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list, and is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putInt("listIndex", index);
					// Player state and current track are stored with the scroll index in the
					// activity's private preferences.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		// Shared with setShuffleMode and setRepeatMode, which store PLAYLIST_MODE and REPEAT_MODE
		// here.
		return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
	}

	private boolean isCurrentPlaylistPlaying() {
		// Compares playlist identity only, so it is true for this playlist even while the service
		// is paused or stopped.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean allowed = true;
		// Before Android 6.0 (API 23) no runtime check exists, so writing settings is always
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	private boolean isPhoneCapable() {
		// A device without a telephony manager is treated as phone capable; otherwise a phone type
		// of NONE means no telephony.
		boolean capable = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			capable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return capable;
	}

	/**
	 * Returns whether external storage is mounted.
	 * @return true if external storage is mounted, false otherwise
	 */
	private static boolean isExternalStorageMounted() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}

	/**
	 * Updates the track title, play time and Play/Pause buttons from the service state.
	 */
	private void updateNowPlayingUi() {
		// Only this playlist's player updates the controls. Without a current track the time reads
		// 0:00, and the buttons follow the service's playing state.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Queued runs are removed before posting, so repeated calls never start a
						// second one-second loop.
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000);
					}
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Updates the Play and Pause buttons at the bottom of the Activity according to the state of
	 * the service.
	 * @param playing whether the service is playing a track
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while the service is playing this playlist; in every other case Play
		// shows, and the two are never visible together.
		boolean isThisPlaylistPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylistPlaying) {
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
			if (isThisPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160505.PlaylistManager.action.SAVE", null,
				this, Radio160505_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist reaches the manager through the shared slot, not through the intent; the
		// intent carries only the file name.
		Radio160505_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshAnimation() {
		boolean readyToAnimate = false;
		// Expanding the action view shows the refresh progress; without a menu item the request is
		// kept in refreshAnimating for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			readyToAnimate = true;
		}
		// Start the animation later if the menu item isn't available yet.
		refreshAnimating = !readyToAnimate;
	}

	private void stopRefreshAnimation() {
		// The flag is cleared in any case, so a menu created later won't start the animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshAnimating = false;
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// The Toast is created once with empty text and then reused with new text, so each
			// message replaces the previous one.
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
	 * The connection to the {@link AudioService}. When the service is ready, the playlists of
	 * the service and the activity are synchronized and the UI is updated.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		/**
		 * @param className the name of the service component we've been bound to
		 * @param binder the raw IBinder Object being returned from the service
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is taken from the binder's serviceRef; the checks below treat a null
			// result as not connected.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updateNowPlayingUi();

			if (audioService != null) {
				// A track of this playlist paused before the activity started makes the time blink
				// again.
				if (isCurrentPlaylistPlaying()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist snapshot = audioService.getPlaylist();
				// A non-empty service playlist with the same identity is adopted, so activity and
				// service share one object. An empty or missing one is replaced by the activity's
				// list, and a different non-empty list is left as it is.
				if (snapshot != null && snapshot.size() != 0) {
					if (playlist.isSamePlaylist(snapshot)) {
						playlist = snapshot;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(snapshot);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// Same auto-play rules as refreshAdapter: a requested track wins over track 0, and
				// both flags are cleared so auto-play runs once.
				boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (audioService.isStopped() || audioService.isPaused() && !alreadyPlaying) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the service reference stays so the null checks elsewhere
			// don't change behavior until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// After connecting, the shared cache file is selected and the station's own cache file
			// is merged into it.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCacheFile(AUDIO_CACHE_FILENAME);
			audioCacheService.mergeAndDeleteFile(RADIO160505_CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			adLoader = null;
		}
	};

	/**
	 * Sets the current play time text.
	 * @param text the formatted play time
	 */
	private void setCurrentTimeText(String text) {
		// The view is looked up lazily because onStop clears the seek bar and title view
		// references and the controls come from an inflated stub.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the title text for the currently playing item.
	 * @param title the new title of the currently playing item
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when no title view exists, so the text is still saved and
		// restored across recreation.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * 50 stays apart from the storage request codes 1 to 3, so results from the settings screen
	 * can't be mistaken for permission results.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

	/**
	 * These values equal the context menu group ids 1 to 3, which are passed through as request
	 * codes.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_PERMISSIONS_FOR_ALARM_SOUND = 3;

	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of a stream for which track info is skipped; onPrepareDialog compares it to the item's
	 * URI, and it is saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, applied after layout in onPrepareDialog and reset to
	 * 0 for each new fetch.
	 */
	int trackInfoScrollY;
	/**
	 * Track index requested through the AutoPlayTrack extra; -1 means none, and it is reset after
	 * the first attempt to play.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	/**
	 * One file name is used for load, save and expand, so all three manager actions work on the
	 * same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio160505_playlist.json";
	private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
	private static final String RADIO160505_CACHE_FILENAME = "Radio160505_cache.dat";

	private static boolean isFirstRun = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
}
