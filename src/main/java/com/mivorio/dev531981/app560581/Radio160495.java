/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloads of list items. The
 * playlist is either built at once from resource arrays or, when expandable, loaded and expanded
 * by Radio160495_PlaylistManager, which replies with local broadcasts and hands the list over
 * through its static loaded-playlist slot. onStart binds both services and registers three local
 * broadcast receivers; onStop saves the list, unbinds, unregisters and drops cached view
 * references, so every start rebuilds that wiring. When the audio service connects, activity and
 * service settle on one shared Playlist instance, and autoplay fires from whichever of service
 * connection or playlist arrival comes last. Per-track context menu actions cover track info
 * dialogs, sharing, downloads, play, pause, stop, and setting a track as ringtone, notification or
 * alarm sound after the needed permission round trips.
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
 * The activity itself is the button click listener, the row click listener and the row context
 * menu listener; updateAdapter passes this same instance three times to the AudioListAdapter it
 * creates.
 */
public class Radio160495 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Background pass that reconciles each cache entry of the activity's playlist with the files
	 * on disk and with the audio service's playback state. It reads everything through the
	 * activity field, so that field must be set before execute. doInBackground returns a Boolean
	 * telling whether any entry was changed, and onPostExecute uses it to decide whether the list
	 * rows need redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio160495 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground( Object[] params ) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			// Both the playlist and a connected cache service are needed; without either the task
			// does no work and reports false, so no redraw follows.
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// Two loops follow: with an audio service the entries also get a playback state,
				// while without one only file availability is reconciled.
				if (activity.audioService != null) {
					// listActive guards every later use of isCurrentItem, so a track that merely
					// matches the service's current item on some other list is never treated as
					// current here.
					boolean listActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = listActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					// isCancelled is checked before each item, so the cancel(true) issued in
					// onStop ends the walk between items instead of after the whole list.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);

						// Availability rules: an entry marked available is demoted when caching is
						// off or its file is gone; an entry that is DOWNLOADED but not available
						// is promoted when its file exists and otherwise reset to NONE. For
						// example a DOWNLOADED entry whose file was deleted ends up in state NONE
						// and sets changed.
						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.available) {
								boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath);

								if (!fileExists) {
									activity.cacheService.setItemAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath);

								if (fileExists) {
									activity.cacheService.setItemAvailable(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// Queued entries start downloading only while auto-download is on and
							// only for downloadable, non-live items; a PLAYING or STREAMING entry
							// that is not the service's current item on this list is moved to
							// STOPPED.
							CacheItem.CacheState state = cacheItem.state;
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!listActive || !isCurrentItem)) {
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current item gets STREAMING, PLAYING or PAUSED from the
						// live player; a stopped player hits the continue below, which also skips
						// setting changed, leaving whatever state the block above set.
						if (listActive && isCurrentItem) {
							CacheItem.CacheState state;

							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									state = CacheItem.CacheState.STREAMING;
								} else {
									state = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}

							activity.cacheService.setItemState(uri, state);
							changed = true;
						}
					}
				} else {
					// No audio service
					int count = activity.playlist.size();
					// Same availability rules as the first loop, written with early continues so
					// changed is set only when an entry was actually updated.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;

						if (activity.cacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

							if (cacheItem.available) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
									continue;
								}
								activity.cacheService.setItemAvailable(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}

								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
									activity.cacheService.setItemAvailable(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute( Object result ) {
			// doInBackground always returns an autoboxed boolean, so this cast and the unboxing in
			// the condition below hold.
			Boolean changed = (Boolean)result;

			// No redraw after a cancel, when nothing changed, or before the list view exists.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	//---------------------------------------------------------------------
	// Members: Static
	//---------------------------------------------------------------------

	private static boolean enabled = true;
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it whether the
	 * parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker;

	static {
		parentChecker = new MivorioActivity.ParentChecker();
	}

	//---------------------------------------------------------------------
	// Members
	//---------------------------------------------------------------------

	int stationId = -1;

	/**
	 * The list shown in the rows. It can be swapped for the service's instance when the service
	 * connects, or for a list delivered by the playlist manager, so code must not hold on to an
	 * old reference.
	 */
	private Playlist playlist;

	/**
	 * Ringtone type (1, 2 or 3) and track index held across permission and system-settings round
	 * trips; -1 in either means no request is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private int lastRotation = -1;
	/**
	 * Uri of the last live stream whose info lookup returned null. isNewHtml compares against it
	 * so that stream is not queried again, and it survives recreation through the saved instance
	 * state.
	 */
	volatile String lastBadHtml;

	private PlaylistManagerReceiver playlistReceiver;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;

	private CacheStatus cacheRequest;

	private SetRingtoneReceiver ringtoneReceiver;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Starting tint values; applyThemeColor, called from onCreate, replaces them, though tintColor
	 * keeps this value when no toolbar theme attribute is found and -1 is passed.
	 */
	private int tintColor = -536870913;
	private int secondaryTintColor = -536870913;
	private int toolbarColor;

	private ImageButton playButton, pauseButton, stopButton;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView trackTitleView;

	/**
	 * Replaced on every start from PodcastPreferences, so this initial value only holds until the
	 * first onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM; // See onStart()!
	private LocalBroadcastManager broadcastManager;
	/**
	 * serviceBound is set by the connection callback, bindInProgress as soon as a bind is
	 * requested; onStart binds only when both are false, and onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
	 * again.
	 */
	private boolean cacheBound;
	private boolean bindInProgress = false;
	private boolean blinkVisible = false;
	/**
	 * autoPlayOnStart and autoPlayTrack are one-shot requests: whichever of onServiceConnected or
	 * updateAdapter runs with both playlist and service present consumes them and resets them.
	 */
	private boolean autoPlayOnStart;
	private boolean configChanging;
	private int autoPlayTrack = -1;
	private boolean playlistExpandable;
	/**
	 * Set when a refresh spinner is wanted before the refresh menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is inflated. Saved with the instance
	 * state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; decides whether the refresh menu item stays in the menu.
	 */
	private boolean refreshNeeded;
	private View trackInfoView;
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	boolean showingTrackInfo;

	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInActionBar = false;

	private MenuItem refreshMenuItem;

	private CacheSyncTask cacheSyncTask;
	private String statusText;
	/**
	 * Reused by showToast so a new message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast curToast = null;
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
	 * and onPrepareDialog.
	 */
	private static final int dlgTrackInfo = 2;
	private static final int dlgProgress = 3;
	/**
	 * Vertical scroll of the track info text, written on save and applied after the dialog is laid
	 * out.
	 */
	int trackInfoScrollY;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the activity; task
	 * callbacks post dialog work through it.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder ) {
			// The binder carries a reference to the service; the null checks below allow for it
			// resolving to null.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			isRadioPlayer();
			updatePlaybackUi();

			if (audioService != null && isPlaylistActive() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// The blinking time label is how a paused player on this list is shown.
				startBlinking();
			}

			// As the play list may have been loaded before the service connected, make sure that
			// both sides use the same play list
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();

				// If the service already holds a non-empty list with the same identity, the
				// activity adopts the service's instance so both share one current index and
				// state; if the service holds nothing, the activity's list is handed over. A
				// non-empty service list of another identity is left alone and the activity keeps
				// its own.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoStart(isCacheEnabled());
						isCacheEnabled();

						// recyclerView is created in onCreate, before onStart requests the bind,
						// so it exists here.
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// Set the activity's play list into the service
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCacheEnabled());
				}

				isCacheEnabled();

				// An explicit track from the launch intent wins over autoplay-on-start. Either one
				// plays only while the service is stopped, or paused on a different list. Both flags
				// are cleared so a later reconnect does not start playback again.
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
					return;
				}

				if (autoPlayOnStart) {
					if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			// Only the flag is cleared; audioService keeps its last reference, so callers that
			// test audioService for null still see a value.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName className, IBinder binder ) {
			// The cache service reference comes from the same ServiceBinder pattern as the audio
			// service.
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();

			cacheBound = true;

			// The shared cache file is selected before mergeAndDeleteFile is called with this
			// activity's own cache file name.
			cacheService.selectCacheFile("audio_cache.dat");
			cacheService.mergeAndDeleteFile("Radio160495_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected( ComponentName className ) {
			// Clears the pending cache request; cacheService and cacheBound are not reset here.
			cacheRequest = null;
			isCacheEnabled();
		}
	};

	/**
	 * Each tick shows or hides the time label and flips blinkVisible. blinkVisible starts false,
	 * so the first tick hides the label, the second shows it, and so on until stopBlinking makes
	 * it visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself every 1000 ms only while the service
	 * reports playing, so it ends on its own after pause or stop. It posts on the seek bar when
	 * one is held and on the time label otherwise; onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the player has none; the label then shows 0:00
					// instead of a formatted time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Go after the next cycle if we're still in playback mode
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}

				isRadioPlayer();
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(formatTime(position));
				} else {
					setCurrentTime("0:00");
				}

				// Go after the next cycle if we're still in playback mode
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	//=====================================================================
	// Activity Overrides
	//=====================================================================

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability is decided by the shared static checker using the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent screens are named by a string array resource, not in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio160495_activity_title);

		// The stub is swapped for the radio control bar. NO_ID as the inflated id lets the
		// inflated root keep the id from its own layout, and a stub that inflates nothing is
		// hidden.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and null-checked, so a control layout without one of them
		// still works; the activity handles their clicks in onClick.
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

		// No null check: the layout must contain the recycler view, and later code such as
		// playTrack relies on it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// A station id set before onCreate is kept; otherwise the default index from AppDefaults
		// is used.
		if (stationId == -1) {
			stationId = AppDefaults.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;

		// Restores track info dialog content, status text and spinner flags under the same keys
		// onSaveInstanceState writes; the keys must stay identical on both sides.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved trackInfoItem means a lookup was running when the activity was torn down;
			// gettingTrackInfo then makes the playlist load below pass a max age of 0.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle puts the text back on screen and stores it into statusText again.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The launch track extra is honoured only on a fresh start, never on recreation.
		// autoPlayOnStart needs a fresh start that did not come from the notification: a first
		// launch gives true, a relaunch from the notification gives false.
		Intent activityIntent = getIntent();
		boolean fromNotification = false;

		if (activityIntent != null) {
			if (savedInstanceState == null) {
				autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !fromNotification;

		// When the playlist manager is idle, an expandable list is requested from it and arrives
		// later by broadcast, while a fixed list is built from the resource arrays at once. When
		// it is busy, no second request is sent and the result arrives through playlistReceiver.
		if (!Radio160495_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio160495_track_types,
					R.array.Radio160495_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Normal max age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; a max age of 0
				// is passed instead while the track info dialog or its lookup is pending.
				loadPlaylist((showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio160495/radio_playlist_15";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio160495_track_files,
						R.array.Radio160495_track_titles,
						R.array.Radio160495_track_descriptions,
						R.array.Radio160495_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name is the list id; expandPlaylist gives its builder the same id,
				// folder and modes.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				updateAdapter();
			}
		} else {
			// On recreation the saved expandable flag is kept; only a fresh start recomputes it
			// from the track type and file arrays.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio160495_track_types,
						R.array.Radio160495_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio160495_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, banner);

		// The window's current rotation is recorded into lastRotation.
		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColor to derive the tint from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// The bind uses the START action with a player-type extra, and BIND_AUTO_CREATE creates
		// the service if needed; bindInProgress blocks a second bind while the first is still
		// waiting for its connection.
		if (!serviceBound && !bindInProgress) {
			bindInProgress = true;

			Intent startIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if none is held; onStop unregisters it and
		// nulls the field, so every start registers fresh receivers on the local broadcast
		// manager.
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
			IntentFilter filter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Acts only when the service is already bound and playing this list; otherwise
		// onServiceConnected refreshes the controls later.
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists check the manager's stored status: EXPANDED starts another
		// expansion, SAVED reloads with a one-day max age, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio160495_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		final Object result;

		// Marks a configuration change in progress; onPause resets the flag.
		configChanging = true;
		result = super.onRetainCustomNonConfigurationInstance();

		return result;
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState(outState);

		// The item is written only while a lookup is in flight, which is how onCreate knows to
		// force a fresh load.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view and also kept in trackInfoScrollY.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				int scrollY = scrollView.getScrollY();
				trackInfoScrollY = scrollY;
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog;

		switch (id) {
			// The dialog is built once and its content view kept in trackInfoView, so
			// onPrepareDialog and onSaveInstanceState can reach it; OK and cancel both clear
			// showingTrackInfo.
			case dlgTrackInfo: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);

				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int id ) {
						showingTrackInfo = false;
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						showingTrackInfo = false;
					}
				});

				dialog = builder.create();

				break;
			}

			case dlgProgress:
				// Cancelling the progress dialog cancels the running lookup, forgets its item and
				// removes the dialog, so the next showDialog builds a new one through
				// onCreateDialog.
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialogInterface ) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(dlgProgress);
						}
					}
				});

				dialog = progressDialog;

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog( int id, Dialog dialog ) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case dlgTrackInfo: {
				// Runs every time the info dialog is shown. The title falls back to
				// track_has_no_title, and every optional section is shown, with heading and
				// divider, only when its text is non-empty and hidden otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView;
					View lineView, headingView;

					final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle :
								getString(R.string.track_has_no_title));
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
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
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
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
					if (trackYear != null && trackYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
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
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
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
					if (trackDescription != null && trackDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							// Scrolling is posted because the scroll view has no size yet during
							// prepare; the saved offset is reapplied only when a description is
							// present.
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
					} else {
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

				break;
			}

			case dlgProgress: {
				// Preparing the progress dialog is what starts the lookup. With no item, as after
				// a restored lookup was cancelled, removal is posted so it runs after showDialog
				// returns.
				final AudioItem item = trackInfoItem;
				if (item == null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(dlgProgress);
							}
						});
					}

					return;
				}

				// For live streams the stream info is fetched unless this uri is recorded in
				// lastBadHtml. A null result records the uri, so the next request for the same
				// stream skips the lookup and shows empty info at once.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;

						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.DownloadListener2() {
							@Override
							public void onStreamInfo( StreamInfo info ) {
								if (info == null) {
									lastBadHtml = item.uri;
								}

								showTrackInfo(item, info);
							}
						});
						trackInfoTask = streamInfoTask;

						streamInfoTask.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
					return;
				}

				trackInfoItem = item;

				TrackInfoListener resultHandler = new Radio160495$16(this, item);

				// Asset tracks are read from the app's assets through a file descriptor; every
				// other non-live item goes to the remote lookup with its uri.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(resultHandler);
					trackInfoTask = assetInfoTask;
					try {
						String uri = item.uri;
						// The asset path is the folder plus the item uri; with the default folder
						// an item "a.mp3" opens "Radio160495/radio_playlist_15/a.mp3", and an
						// empty folder leaves the uri unchanged.
						String folder = playlist != null ? playlist.folder : "Radio160495/radio_playlist_15";
						if (folder != null && !"".equals(folder)) {
							uri = folder + "/" + uri;
						}

						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
					} catch (IOException ex) {
						ex.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
					}
				} else {
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(resultHandler);
					trackInfoTask = remoteInfoTask;
					remoteInfoTask.execute(new String[] { item.uri });
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Request code 50 is the one requestWriteSettings uses. If the permission is now granted
		// and a request is still pending, it resumes; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					applySoundSetting(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		final MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share goes to the action bar only when shareInActionBar is set; otherwise the item is
		// removed from the menu.
		if (shareInActionBar) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only when refreshNeeded; a spinner requested before the menu
		// existed is started now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;

			// Remove the menu items if we are not using them
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout banner = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, banner);
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		boolean handled = false;
		String text;
		Intent intent;

		switch (item.getItemId()) {
			// Share text prefers the service's now-playing text, skipping the no_track
			// placeholder, followed by the uri of a remote current item; without a service track
			// it uses the playlist's current item; with nothing it names the app. For example, now
			// playing "Jazz Hour" on a remote item gives the listening_to text for "Jazz Hour", a
			// space and the item uri.
			case R.id.share:
				text = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildListeningText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppDefaults.getAppName(this, stationId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Repeat changes count as handled only when a playlist exists; otherwise the item
			// falls through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			// The shuffle items leave handled false, so the superclass also receives them.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh:
				// The list scroll position is saved before the expansion replaces the list.
				saveListState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return (handled);
	}

	@Override
	public boolean onContextItemSelected( MenuItem menuItem ) {
		// Context menu items carry the track index as their item id and the action as their group
		// id, as built in onCreateItemContextMenu; an id of -1 carries no index.
		int menuIndex = menuItem.getItemId();

		if (menuIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		Intent startIntent;

		switch (menuItem.getGroupId()) {
			// Only the item is recorded here; onPrepareDialog for the progress dialog starts the
			// lookup.
			case 6: { // Track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuIndex);
					if (item != null) {
						trackInfoItem = item;
						showDialog(dlgProgress);
					}
				}

				break;
			}

			// The sound setting types 1, 2 and 3 run at once when settings can be written,
			// otherwise after the write-settings screen returns through onActivityResult.
			case 1: { // Ringtone
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applySoundSetting(1, menuIndex);
					} else {
						requestWriteSettings(1, menuIndex);
					}
				}
				break;
			}

			case 2: { // Notification Sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applySoundSetting(2, menuIndex);
					} else {
						requestWriteSettings(2, menuIndex);
					}
				}
				break;
			}

			case 3: { // Alarm Sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applySoundSetting(3, menuIndex);
					} else {
						requestWriteSettings(3, menuIndex);
					}
				}
				break;
			}

			// Sharing a row uses the same text builder as the options menu, with the app name as
			// fallback when the item yields no text.
			case 4: { // Share
				if (shareAllowed) {
					Intent intent = null;

					if (playlist != null) {
						AudioItem item = playlist.getItem(menuIndex);

						if (item != null) {
							String text = buildListeningText(item);

							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppDefaults.getAppName(this, stationId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			// Builds a PendingIntent that plays this track on this list, together with a nested
			// PendingIntent that reloads the saved playlist file, and gives it to the cache
			// service to fire once the download completes. Only downloadable, non-live items
			// qualify; without a bound service the same request goes out as a DOWNLOAD intent.
			case 11: { // Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = RequestCodes.next();

						Playlist currentPlaylist = playlist;
						String title = item.title;

						Intent audioIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null,
								Radio160495.this, AudioService.class);

						audioIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", menuIndex);
						audioIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							audioIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_ID", currentPlaylist.id);
						}

						audioIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX",
								Radio160495_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.mivorio.dev531981.app560581.extra.TITLE", title);
						}

						Intent loadIntent = Radio160495_PlaylistManager.createLoadIntent(this, "Radio160495_playlist.json");
						audioIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						// Extras do not tell PendingIntents apart. With flags 0, a request code
						// matching an earlier equal intent would return that one with its old
						// extras, so both codes come from RequestCodes.next().
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
								audioIntent, 0);

						if (pendingIntent != null) {
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, pendingIntent);
							} else {
								Intent serviceIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: { // Download
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Without a bound cache service the download is requested through an
						// intent with autoplay off.
						if (cacheService != null) {
							cacheService.downloadFile(item.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				break;
			}

			case 13: // Cancel download
				// Cancelling needs a bound cache service; there is no intent fallback for it.
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(menuIndex);

					if (item != null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				break;

			case 14:
			case 15: // Play
				playTrack(menuIndex);

				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current track of the list the service is
			// playing; autostart is turned off before the command is sent.
			case 16: // Pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					startIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

					startService(startIntent);
				}

				break;

			case 17: // Stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					startIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

					startService(startIntent);
				}

				break;

			case 18: // Remove the cached item, stopping it first if it is playing
				if (audioService != null && playlist != null) {
					boolean update = false;

					// Playback is stopped first when the row is the current track; progress is
					// reset only through a bound cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(menuIndex), 0);
						}
						update = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(menuIndex), 0);
						update = true;
					}

					// The rows are redrawn only when an action was taken; with no cache service
					// and a non-current row nothing changes.
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // Delete
				if (playlist != null) {
					AudioItem item = playlist.getItem(menuIndex);
					if (item != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(item.uri);
						} else {
							Intent serviceIntent = new Intent("com.mivorio.dev531981.app560581.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);

							serviceIntent.putExtra("com.mivorio.dev531981.app560581.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Any recognised group reports handled, even when its action was not allowed or found no
		// item.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list scroll position is saved on every pause.
		saveListState();

		configChanging = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Radio160495_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Teardown mirrors onStart: the sync task is cancelled, services unbound, receivers
		// unregistered, blinking and progress polling stopped, and cached views dropped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still waiting for its connection is also undone here, since bindInProgress alone
		// triggers the unbind.
		if (serviceBound || bindInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindInProgress = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			// The label is made visible because the blinker may have left it hidden.
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		// Clearing trackTitleView makes the next updatePlaybackUi set the title again, since it
		// only writes the title while this field is null.
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// A running info lookup is cancelled so its callback cannot reach this destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady( int color, int colorSecondary ) {
		// -1 means no toolbar colour; otherwise the control bar background takes it. The secondary
		// colour is then passed on as the tint for applyThemeColor.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(colorSecondary);
	}

	//=====================================================================
	// View.OnClickListener Implementation
	//=====================================================================

	@Override
	public void onClick( View view ) {
		if (view == null) {
			return;
		}

		Intent startIntent;

		switch (view.getId()) {
			case R.id.play:
				// Play hands the activity's list to the service and starts from the list's current
				// index, or index 0 when there is no list.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					startIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());

					startIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 3);

					startService(startIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					startIntent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());

					startService(startIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					startIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());

					startService(startIntent);
				}
				break;

			// Previous and next go to the service while it is playing this list; otherwise only
			// the list cursor moves and the rows are redrawn so the new current row shows.
			case R.id.prev:
				if (isPlaylistActive()) {
					startIntent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());

					startService(startIntent);
				} else {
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
				if (isPlaylistActive()) {
					startIntent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());

					startService(startIntent);
				} else {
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

			// Shuffle toggles between SEQUENTIAL and SHUFFLE and names the new mode in a toast.
			case R.id.indicator_shuffle:
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}

				break;

			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the cycle starts from OFF.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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
				break;
		}
	}

	//=====================================================================
	// AudioListAdapter.ItemClickListener Implementation
	//=====================================================================

	@Override
	public final void onItemClick( int position ) {
		// Negative positions, such as a row with no adapter position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	//=====================================================================
	// AudioListAdapter.ContextMenuListener Implementation
	//=====================================================================

	@Override
	public final void onCreateItemContextMenu( ContextMenu menu, int menuIndex ) {
		// Each entry gets the track index as its item id. Track info needs a resolvable item,
		// ringtone needs the ringtone flag and a phone radio, and the other entries need their own
		// flags.
		if (playlist != null && playlist.isValidIndex(menuIndex)) {
			AudioItem item = playlist.getItem(menuIndex);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, menuIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, menuIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, menuIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, menuIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, menuIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions,
			int[] grantResults ) {
		// The request code is the ringtone type passed by applySoundSetting; type 3 is sent on as
		// 4, the same mapping applySoundSetting uses. Whatever the result, the pending request is
		// cleared afterwards.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 1);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 2);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, 4);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	//=====================================================================
	// Implementation
	//=====================================================================

	private boolean isPlaylistActive() {
		// True only when both exist and the service's list has the same identity as the
		// activity's.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Player type flags of this radio activity
	private static boolean isPodcastPlayer() {
		return false;
	}

	private static boolean isRadioPlayer() {
		return true;
	}

	private static boolean showsNowPlayingText() {
		return true;
	}

	/**
	 * A constant false, so onServiceConnected always passes false to setAutoStart.
	 */
	private static boolean isCacheEnabled() {
		return false;
	}

	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	private static String formatTime( int position ) {
		return TimeFormatter.format(position);
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise the service
	 * turns the name into a path and the file's existence decides.
	 */
	private boolean isCachedFileAvailable( String fileName ) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * With -1 the tint comes from the toolbar theme's primary colour, and stays unchanged when no
	 * theme attribute exists; any other value is used directly. The secondary colour is taken from
	 * the theme with the tint as fallback, and the tint is applied to the three buttons and two
	 * labels.
	 */
	private void applyThemeColor( int toolbarColor ) {
		if (toolbarColor == -1) {
			// Try and get the toolbar theme and drawable tint color
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, themeResId));
				tintColor = toolbarColor;
			}
		} else {
			tintColor = toolbarColor;
		}

		secondaryTintColor = tintColor;

		int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeResId),
					tintColor);
		}

		ImageView button;

		button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(tintColor);
		}

		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(tintColor);
		}

		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio160495_activity_title);
	}

	/**
	 * Builds "radio_event": "Radio" lowercased to "radio" plus "_event".
	 */
	private static String getEventName() {
		String result = "Radio";

		result = result.toLowerCase();
		result += "_event";

		return result;
	}

	/**
	 * With no title the text is the uri alone. With a title, artist, album and year are appended
	 * in brackets, comma-separated, skipping empty ones, and a remote item appends a space and its
	 * uri. For example title "Song", artist "A", no album and year "1999" gives "Song (A, 1999)",
	 * which is then wrapped in listening_to.
	 */
	private String buildListeningText( AudioItem item ) {
		String text = "";

		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					text = title + " (";

					if (hasArtist) {
						text = text + artist;

						if (hasAlbum) {
							text = text + ", " + album;
						}

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasAlbum) {
						text = text + album;

						if (hasYear) {
							text = text + ", " + year;
						}
					} else if (hasYear) {
						text = text + year;
					}

					text += ")";
				} else {
					text = title;
				}

				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty text stays empty.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * The lookup state is cleared first so onSaveInstanceState stops recording an in-flight
	 * lookup; the dialog switch is posted through the handler, resetting the scroll offset for the
	 * new content.
	 */
	private void showTrackInfo( final AudioItem item, final StreamInfo info ) {
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(dlgProgress);

					setTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(dlgTrackInfo);

					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Real stream info puts the song title under the item title, separated by a blank line, and
	 * fills the stream statistics block; null or the empty sentinel leave the plain title and no
	 * statistics. Artist, album and year are always emptied, so those sections stay hidden. For
	 * example item "Station" with song "Live Set" gives "Station", a blank line, then "Live Set".
	 */
	private void setTrackInfo( AudioItem item, StreamInfo info ) {
		String shoutcast;

		if (info != null && info != StreamInfo.empty()) {
			String newline = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0) {
				trackTitle = item.title + newline + newline + info.getSongTitle();
			} else {
				trackTitle = item.title;
			}

			// A non-zero streamStatus shows as online; the following lines list current and unique
			// listeners, peak, maximum and bitrate, one per line.
			shoutcast = getString(
					info.streamStatus != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) +
					newline + getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) +
					newline + getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners)) + newline
					+ getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners)) + newline
					+ getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate));
		} else {
			trackTitle = item.title;
			shoutcast = "";
		}

		trackShoutcast = shoutcast;
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = item.description;
	}

	/**
	 * Seeds the manager with an empty list carrying this screen's folder, modes and id, then
	 * passes the resource array ids and file name and asks it to save after expanding. The spinner
	 * runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio160495_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio160495/radio_playlist_15";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio160495_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio160495_track_files);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio160495_track_titles);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio160495_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio160495_track_types);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160495_playlist.json");

		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver answers the latter by
	 * starting an expansion.
	 */
	private void loadPlaylist( long maxAge ) {
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.action.LOAD", null,
				this, Radio160495_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160495_playlist.json");
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.action.SAVE", null,
				this, Radio160495_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", "Radio160495_playlist.json");
		// The list travels to the manager through its static slot, not through the intent, so it
		// must be set before the service starts.
		Radio160495_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android M the write-settings check does not exist, so writing is treated as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * The pending request is stored first; Yes opens the system write-settings screen for this
	 * package under request code 50, and No or cancel drop the request.
	 */
	private void requestWriteSettings( final int ringtoneType, final int index ) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		String messageText = getString(R.string.write_settings_permission_request);

		showConfirmDialog(messageText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick( DialogInterface dialog, int which ) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
						startActivityForResult(intent, 50);
						break;

					case Dialog.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;

					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel( DialogInterface dialog ) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener ) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// One listener serves both buttons; it tells them apart by the which argument.
		builder.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Without storage permission the request is made, after a rationale dialog when the system
	 * asks for one, using the ringtone type as request code so onRequestPermissionsResult can
	 * resume it. With permission, types 1 and 2 pass through and 3 becomes 4 before starting;
	 * unknown types do nothing.
	 */
	private void applySoundSetting( int ringtoneType, int index ) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String messageText = getString(R.string.file_save_permission_request);

				showConfirmDialog(messageText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio160495.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
										pendingRingtoneType);
								break;

							case Dialog.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;

							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, ringtoneType);
			return;
		}

		switch (ringtoneType) {
			case 1:
				startSetRingtone(index, 1);
				break;

			case 2:
				startSetRingtone(index, 2);
				break;

			case 3:
				startSetRingtone(index, 4);
				break;

			default:
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and a
	 * phone radio for type 1. The first failure shows a toast and nothing is sent; the type must
	 * be 1, 2 or 4, since getRingtoneTypeName throws on anything else.
	 */
	private void startSetRingtone( int index, int ringtoneType ) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(
							R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && (ringtoneType == 1)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);

		intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Only 1, 2 and 4 have names; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName( int ringtoneType ) {
		String result = "";

		switch (ringtoneType) {
			case 1:
				result = getString(R.string.ringtone);
				break;

			case 2:
				result = getString(R.string.notification_sound);
				break;

			case 4:
				result = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return result;
	}

	/**
	 * Without a telephony manager the device is assumed to have a phone radio; otherwise
	 * PHONE_TYPE_NONE means none.
	 */
	private boolean hasTelephony() {
		boolean result = true;

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int telephonyType = telephonyManager.getPhoneType();
			result = telephonyType != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Null or empty messages are ignored; otherwise the single reused toast shows the new text.
	 */
	private void showToast( String message ) {
		if (message != null && message.length() > 0) {
			if (curToast == null) {
				curToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (curToast != null) {
				curToast.setText(message);
				curToast.show();
			}
		}
	}

	/**
	 * A null uri never counts as new, so no lookup starts for it.
	 */
	private boolean isNewHtml( String html ) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * With the menu item present the spinner shows now; otherwise the request is recorded for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred request is always cleared, even when no menu item exists.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * The label is made visible again because the blinker may have stopped while it was hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * statusText is updated even when the view is missing, so the text survives into the saved
	 * instance state.
	 */
	private void setTrackTitle( String title ) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime( String time ) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The mode comes from the activity's list, then the service's, and SEQUENTIAL when neither
	 * exists.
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
	 * The mode is applied to the activity's list and to the service's list, which may be the same
	 * object, and stored by enum name under PLAYLIST_MODE; commit writes synchronously.
	 */
	private void setPlaylistMode( final Playlist.ShuffleMode shuffleMode,
			final String message ) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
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
	 * Same pattern as setPlaylistMode: the service and the activity's list take the mode, which is
	 * stored by name under REPEAT_MODE.
	 */
	private void setRepeatMode( final Playlist.RepeatMode repeatMode, final String message ) {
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
	 * Acts only while the service plays this list. The title is written only when trackTitleView
	 * was cleared, as after playTrack or onStop, and progress polling is scheduled while playing.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTime(
						position != -1 ?
								TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTime("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Marks the index as current, takes the item through the adapter, hands the whole list to the
	 * service and sends PLAY with the index. Without an adapter or a service nothing plays. If the
	 * service is not bound the same intent is used to bind, and onServiceConnected refreshes the
	 * controls instead.
	 */
	private void playTrack( int index ) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());

			startIntent.putExtra("com.mivorio.dev531981.app560581.extra.TRACK_INDEX", index);
			startService(startIntent);

			// Clearing the cached title view makes the following UI update write the new track
			// title.
			trackTitleView = null;

			if (!serviceBound) {
				bindInProgress = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * Creates the adapter on first use, or gives it the new list, then restores the scroll
	 * position. Autoplay runs here only when the service is already connected; otherwise
	 * onServiceConnected performs it, so the request fires once whichever arrives last.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160495));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// Make sure that we start playing the correct play list if requested to autoplay
		if (playlist != null && audioService != null) {
			// An explicit track wins over autoplay-on-start, and both need the service stopped, or
			// paused on another list.
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					// autoPlayOnStart is already false on this path, so returning early leaves the
					// flags unchanged.
					return;
				}

				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrack(0);
				}
			}

			autoPlayOnStart = false;
		}
	}

	// Hands the given play list to the audio service, keeping the service's current track
	private void attachPlaylistToService( Playlist newPlaylist ) {
		// When the service holds a list other than the activity's but of the same identity, the
		// new list inherits the service's current track, matched by item and then by uri; a
		// service list of another identity returns without handing anything over. Example: if the
		// service's index no longer points at its current item, and the new list holds that item's
		// uri at 3, index 3 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.prepare();

				if (!servicePlaylist.isEqualTo((Object)playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();

						if (item != null) {
							currentIndex = newPlaylist.indexOf(item);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					// A match of -1 fails isValidIndex, so the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes the service's playback state before the hand-over.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void updatePlayPauseButtons( boolean playing ) {
		// Pause shows and play hides only when playing this very list; any other case shows play.
		final boolean active = playing && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the player state and
	 * current track, in this activity's private preferences; restoreListPosition reads back only
	 * the row.
	 */
	private void saveListState() {
		SharedPreferences prefs;

		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			prefs = getPreferences(Context.MODE_PRIVATE);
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
		SharedPreferences prefs;
		int index;

		prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Every broadcast is ignored while the service is playing some other list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action)) {
				String stateName =
						intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");

				intent.getIntExtra("com.mivorio.dev531981.app560581.extra.PLAYER_TYPE", 0);

				// See the current state of the player and update the ui as necessary
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// Preparing already shows the pause button and a zero position, so the
					// controls react before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// A real title is cleared on stop; the no_track placeholder stays.
					case Stopped:
						resetProgress();

						updatePlayPauseButtons(false);
						stopBlinking();

						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						isPodcastPlayer();
						isRadioPlayer();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and makes the time label blink.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}

				// Update the adapter to show the changes
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0; the seek bar moves only when one is held.
				if (seekBar != null) {
					int position =
							intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
					return;
				}

				isRadioPlayer();
				int position =
						intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);

				setCurrentTime(formatTime(position));
				return;
			}

			if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();

				String nowPlayingText =
						intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");

				// Empty text shows the no_track placeholder. Non-empty text arriving while
				// stopped, with a real title showing, clears the title instead: a stale title from
				// the last track is not revived.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getPlaybackState() ==
									AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}

				// Show now playing text as provided by the media server
				setTrackTitle(nowPlayingText);

				return;
			}

			if (!"com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action)) {
				String messageText =
						intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");

				// Show any error message provided
				if (messageText != null) {
					setTrackTitle(messageText);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			isCacheEnabled();
		}
	}

	/**
	 * Handles the playlist manager's replies. sameAsService is computed before the list is
	 * replaced, so it reflects the old list and is true when the service has no list or matches
	 * it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();
			PlaylistStatus status;

			if ("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean sameAsService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				// A loaded list takes the default repeat mode and the shuffle mode currently in
				// use, read before the list is replaced.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode saveShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio160495_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = saveShuffleMode;

					attachPlaylistToService(playlist);

					updateAdapter();
					// The adopted list is saved back through the manager right after loading.
					savePlaylist();

					// If we were the active one, then reconnect so that we can still get the events
					// from the media player
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isPodcastPlayer();
					isRadioPlayer();
					updatePlaybackUi();

					// A paused player on this list shows the blinking time label again after the
					// list swap.
					if (audioService != null && isPlaylistActive() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}

					isCacheEnabled();
				}

				return;
			} else if ("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
					action)) {
				// A list that could not be loaded is rebuilt by expansion instead.
				expandPlaylist();

				return;
			} else if ("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
					action)) {
				// Same adoption as for a loaded list, without saving, since expandPlaylist asked
				// the manager to save after expanding; the spinner stops whether or not a list
				// arrived.
				boolean sameAsService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode saveShuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio160495_PlaylistManager.getLoadedPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = saveShuffleMode;

					attachPlaylistToService(playlist);

					updateAdapter();

					// If we were the active one, then reconnect so that we can still get the events
					// from the media player
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				// Stop showing the progress....
				stopRefreshSpinner();

				return;
			} else if ("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.mivorio.dev531981.app560581.Radio160495.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText =
						intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");

				if (statusText != null) {
					// valueOf throws for an unknown status name; only ERROR_EXPANDING stops the
					// spinner, and other statuses are ignored.
					status = PlaylistStatus.valueOf(statusText);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}

				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( Context context, Intent intent ) {
			String action = intent.getAction();

			if (!"com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
}
