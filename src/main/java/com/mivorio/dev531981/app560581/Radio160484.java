/*
 * Drives a radio-station list screen. It builds or loads a playlist of stations, shows it in a
 * RecyclerView through AudioListAdapter, and controls playback by sending action intents to a
 * bound AudioService. Loading and expanding the playlist is handed to Radio160484_PlaylistManager
 * through service intents, and the results come back as local broadcasts to
 * PlaylistManagerReceiver; playback state, position and now-playing text reach
 * AudioServiceReceiver the same way. onStart binds the audio and cache services and registers the
 * receivers, and onStop saves the playlist, cancels the cache sweep, unbinds the services and
 * unregisters the receivers. The shared playlist field is replaced by several callbacks, and it is
 * handed back to the service with playerType 3 each time. A per-row context menu offers track
 * info, shown in a dialog after a background fetch, plus sharing, cache actions and setting a
 * track as a ringtone, notification or alarm sound after permission checks.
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

public class Radio160484 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	/**
	 * Runs in the background to bring every playlist entry's cache record into line with the files
	 * on disk and with the audio service's playback state. It returns a Boolean telling
	 * onPostExecute whether the list must be redrawn. The activity field must be assigned before
	 * execute, because doInBackground dereferences it with no null check.
	 */
	final class CacheSyncTask extends AsyncTask
    {
    	Radio160484 activity;
    	@Override
		protected final Object doInBackground(Object[] params)
    	{
    		// Set to true as soon as any cache record is changed, so onPostExecute redraws the
    		// list only when something actually changed.
    		boolean resultNeeded = false;
    		if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
    			// Both settings are read once per run, so every item in this sweep is judged
    			// against the same snapshot.
    			boolean cacheEnabled = CacheSettings.isCacheEnabled();
    			boolean cacheDownloadsAllowed = CacheSettings.isAutoDownloadEnabled();
    			if (activity.audioService != null)
    			{
					// The service's current item only counts when the service is playing this same
					// playlist. Otherwise AudioItem.empty() is used, so isSameAs still receives a
					// non-null item.
					boolean playlistCurrent = (activity.playlist).isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					if (playlistCurrent)
					{
						currentItem = activity.audioService.getCurrentItem();
					}
					else
					{
						currentItem = AudioItem.empty();
					}
	    			int count = activity.playlist.size();
					// isCancelled is checked on every pass, so the cancel(true) issued in onStop
					// ends the sweep between two items rather than after the whole list.
					for (int i = 0; (i < count) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// Only items the cache already tracks have their availability and
							// queue state reconciled. Untracked items can still receive a playing
							// or paused state in the block below.
							if (activity.audioCacheService.hasItem(key))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.available)
								{
									// An item marked available is downgraded when caching is
									// switched off or its file has gone. For example, with
									// cacheEnabled false the item is set unavailable even if the
									// file is still on disk.
									if (!((cacheEnabled) && (activity.cachedFileExists(cacheItem.filePath))))
									{
										activity.audioCacheService.setItemAvailable(key, false);
										resultNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.filePath)))
									{
										activity.audioCacheService.setItemAvailable(key, true);
									}
									else
									{
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									resultNeeded = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when automatic downloads are
								// allowed, and only for downloadable items that are not live
								// streams.
								if ((cacheDownloadsAllowed) && (state == CacheItem.CacheState.QUEUED))
								{
									if ((item.isDownloadable()) && (!item.type.isLiveStream()))
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								{
									// A PLAYING or STREAMING marker is set back to STOPPED on any
									// row that is not the service's current item, so a marker left
									// over from an earlier track does not remain.
									if ((!playlistCurrent) || (!isCurrent))
									{
										activity.audioCacheService.setItemState(key,
												CacheItem.CacheState.STOPPED);
										resultNeeded = true;
									}
								}
							}
							// The row the service is currently on takes its state from the
							// service, STREAMING or PLAYING while it plays and PAUSED while
							// paused, whether or not the cache tracked it before.
							if ((playlistCurrent) && (isCurrent))
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.setItemState(key,
												CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.audioCacheService.setItemState(key,
												CacheItem.CacheState.PLAYING);
									}
									resultNeeded = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
									resultNeeded = true;
								}
							}
						}
					}
    			}
    			else
    			{
    				// When no audio service is bound, only availability is reconciled; playback
    				// markers are left as they are.
    				int count = activity.playlist.size();
    				for (int i = 0; (i < count) && (!isCancelled()); i++)
    				{
    					AudioItem item = activity.playlist.getItem(i);
    					if (item != null)
    					{
    						String key = item.uri;
    						if (activity.audioCacheService.hasItem(key))
    						{
    							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
    							if (cacheItem.available)
    							{
    								// continue skips setting resultNeeded, so an available item
    								// whose file is still present does not trigger a redraw.
    								if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.filePath)))
    								{
    									continue;
    								}
    								activity.audioCacheService.setItemAvailable(key, false);
    							}
    							else
    							{
    								// An item that is unavailable needs no change unless it is in
    								// the DOWNLOADED state.
    								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
    								{
    									continue;
    								}
    								if ((cacheEnabled) && (activity.cachedFileExists(cacheItem.filePath)))
    								{
    									activity.audioCacheService.setItemAvailable(key, true);
    								}
    								else
    								{
    									activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
    								}
    							}
    							resultNeeded = true;
    						}
    					}
    				}
    			}
			}
    		// The boolean is autoboxed here, so onPostExecute never receives null.
    		return resultNeeded;
    	}
    	@Override
		protected final void onCancelled()
        {
        }
    	@Override
		protected final void onPostExecute(Object _result)
        {
        	Boolean resultNeeded = (Boolean)_result;
        	// This runs on the UI thread. A cancelled sweep never redraws. notifyDataSetChanged
        	// redraws every row because the changes are not tracked by index.
        	if ((!isCancelled()) && (resultNeeded))
    		{
    			if (activity.recyclerView != null)
    			{
	    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
    			}
    		}
        }
    }
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action =  intent.getAction();
			if ("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR".equals(action))
			{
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
	/**
	 * Handles the audio service's local broadcasts. Every broadcast is ignored unless the
	 * service's playlist is this screen's playlist, so playback started from another list does not
	 * change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action =  intent.getAction();
			boolean currentPlaylist = isPlaylistActive();
			if (!currentPlaylist)
			{
				return;
			}
			if ("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.STATE");
				// Enum.valueOf throws IllegalArgumentException when the extra does not name a
				// PlaybackState, and NullPointerException when the extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusString);
				switch(state)
				{
				// While preparing, the buttons already show the playing layout, and the seek bar
				// and time are reset to zero before the first position update arrives.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared on stop unless it already shows the no_track text, so
					// that message stays visible.
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// A pause is shown by blinking the time text. The Preparing, Stopped and Playing
				// branches call stopBlinking, which ends the blinking and leaves the text visible.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// The rows are redrawn after every state change so each row's state icon follows
				// the service. recyclerView is not null-checked here and relies on onCreate having
				// found it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED".equals(action))
			{
				// Both branches update the time text from the same extra, which defaults to 0;
				// only the seek bar update is skipped when the bar has not been looked up.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.mivorio.dev531981.app560581.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String displayText = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to no_track. While the service is stopped,
				// non-empty text is replaced with an empty string unless the title already shows
				// no_track. For example, a late "Station A" text after a stop blanks the title
				// instead of showing "Station A".
				if ((displayText == null) || (displayText.length() == 0))
				{
					displayText = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
					{
						displayText = "";
					}
				}
				setTrackTitle(displayText);
			}
			else if ("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app560581.broadcast.ERROR".equals(action))
			{
				String sError = intent.getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
				// An error replaces the title only when it carries a message.
				if (sError != null)
				{
					setTrackTitle(sError);
				}
			}
		}
	}
	/**
	 * Applies the outcomes of the playlist manager service's load, expand and error work to this
	 * screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action =  intent.getAction();
			if ("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service receives the new playlist only when it is bound and either has no
				// playlist or is already playing this screen's playlist. For example, if the
				// service is playing another list, updateService is false and that playback is
				// left alone. The check uses the old playlist field, before it is replaced below.
				boolean updateService = true;
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					updateService = false;
				}
				// Repeat is forced OFF, and shuffle is read before the playlist field is replaced,
				// so the previous list's shuffle mode carries over to the loaded one.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	 			Playlist.ShuffleMode playOrder =  getCurrentPlaylistMode();
	 			// The manager passes the loaded playlist through its static current-playlist slot,
	 			// not through the broadcast intent.
	 			Playlist pPlaylist = Radio160484_PlaylistManager.getCurrentPlaylist();
				if (pPlaylist != null)
				{
					playlist = pPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					// syncServicePlaylist runs before the adapter refresh, so the row the service
					// is playing is already marked current when the list is redrawn.
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();

					// savePlaylist also puts this object back into the manager's current slot
					// before the SAVE request.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// When the list that has just been loaded is the one the service is paused on,
					// the blinking pause indicator is restored.
					if ((audioService != null) && (isPlaylistActive()))
					{
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
	 		}
			else if ("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the playlist is rebuilt from the resource
				// arrays; the result arrives later as PLAYLIST_EXPANDED.
				createPlaylistFromResources();
			}
			else if ("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// The expander sets the new playlist as the current one, so use the current playlist.
				boolean updateService = true;
				// Same rule as the loaded branch. No save follows here because
				// createPlaylistFromResources asks the manager to save after expanding.
				if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist))))
				{
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	 			Playlist.ShuffleMode playOrder =  getCurrentPlaylistMode();
	 			Playlist pPlaylist = Radio160484_PlaylistManager.getCurrentPlaylist();
				if (pPlaylist != null)
				{
					playlist = pPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playOrder;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
	 				}
				}
				// The refresh spinner stops once expansion has finished, even if the manager
				// returned no playlist.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws on a status name it does not know. Only ERROR_EXPANDING is
					// acted on, and it stops the refresh spinner.
					PlaylistStatus state = PlaylistStatus.valueOf(statusString);
					switch (state)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
						}
						break;
						default:
						break;
					}
				}
			}
		}
	}
	/**
	 * The three PREF_ keys live in this activity's own preferences file, written by
	 * saveListPosition and read by restoreListPosition.
	 */
	private static final String PREF_LIST_POSITION = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Name of the file that the playlist manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_NAME = "Radio160484" + "_playlist.json";
	
	/**
	 * Intent extras read in onCreate on a fresh launch only: a track index to play automatically,
	 * and a flag saying the launch came from a notification.
	 */
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_NOTIFICATIONS = "fromNotification";
	/**
	 * RETAIN_ keys are the saved-instance-state keys that carry UI state across recreation;
	 * onSaveInstanceState writes them and onCreate reads them back.
	 */
	private static final String RETAIN_NEEDS_REFRESH_ACTION = "NeedRefreshAction";
	private static final String RETAIN_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String RETAIN_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String RETAIN_STATUS_TEXT = "StatusText";
	private static final String RETAIN_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String RETAIN_TRACKINFO_ARTIST = "TrackInfoArtist";
	
	private static final String RETAIN_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String RETAIN_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String RETAIN_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String RETAIN_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	/**
	 * Bundle keys for the track-info fetch in progress, the last failing stream uri, the dialog's
	 * visibility and its scroll offset.
	 */
	private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
	
	private static final String EXTRA_LAST_BAD7_HTML = "LastBad7Html";
	private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Managed dialog ids passed to showDialog and removeDialog, and handled in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	
	/**
	 * Cache data file selected on the cache service as soon as it connects.
	 */
	private static final String DATA_FILENAME = "audio_cache.dat";
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. Most callers
	 * null-check it, because it is null until the first connection.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Holds bindService's return value, so a bind that failed is attempted again at the next
	 * onStart.
	 */
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private CacheStatus cacheServiceInfo;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * The item whose track info is being fetched. It is saved in the instance state, so a rotation
	 * during the fetch restarts it in onPrepareDialog.
	 */
	AudioItem pendingTrackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * Uri of the last live stream whose info fetch reported an error. A request for the same uri
	 * skips the fetch and shows empty info.
	 */
	volatile String lastBadHtml;
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	/**
	 * serviceBinding marks a bind request that is still pending and serviceBound a live
	 * connection. onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean retainingInstance;
	/**
	 * Records a refresh-spinner request made before the menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * ARGB white with alpha 0xdf, used until applyThemeColor resolves the theme's colour.
	 */
	private int primaryColor = 0xdfffffff;
	private int toolbarColor = 0xdfffffff;
	private int toolbarSwatchColor;
	private String statusText;
	private static boolean firstLaunch = true;
	private boolean shareMenuEnabled = false;
	private boolean shareInActionBar = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the default max age of the saved
	 * playlist in LOAD requests.
	 */
	private static final long DEFAULT_TRACK_INFO_UPDATE_AGE_MILLIS = 24 * 60 * 60 * 1000;
	private PlayerType playerState = PlayerType.STREAM;
	/**
	 * True on a fresh launch that did not come from a notification. It is consumed once, by
	 * refreshPlaylistAdapter or by onServiceConnected, whichever first has both a playlist and a
	 * service.
	 */
	private boolean autoPlayPending;
	/**
	 * Context menu group ids. Each menu item's id carries the row position, and
	 * onContextItemSelected switches on the group.
	 */
	private static final int AUDIO_CONTEXT_SHARE = 4;
	private static final int AUDIO_CONTEXT_RINGTONE = 1;
	private static final int AUDIO_CONTEXT_NOTIFICATIONS = 2;
	private static final int AUDIO_CONTEXT_ALARM = 3;
	private static final int AUDIO_CONTEXT_STREAM_TRACK_INFO = 6;
	/**
	 * Request code and row index of a sound request waiting on a permission prompt; -1 in both
	 * means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The three storage request codes also select the sound type: 1 for ringtone, 2 for
	 * notification and 3 for alarm. 50 marks the return from the system write-settings screen.
	 */
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_RESOURCES_REQUEST_ID = 1;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID = 2;
	private static final int WRITE_EXTERNAL_STORAGE_PERMISSION_STREAM_REQUEST_ID = 3;
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_ID = 50;
	
	/**
	 * Extra keys placed on the PLAY intent for the audio service and the DOWNLOAD and DELETE
	 * intents for the cache service.
	 */
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev531981.app560581.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev531981.app560581.extra.PLAYLIST_ID";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev531981.app560581.extra.TRACK_INDEX";
	private static final String EXTRA_TRACK_TITLE = "com.mivorio.dev531981.app560581.extra.TITLE";
	
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev531981.app560581.extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev531981.app560581.extra.PLAYLIST_LOAD_INTENT";
	private static final String DOWNLOAD_ACTION = "com.mivorio.dev531981.app560581.AudioCache.action.DOWNLOAD";
	private static final String DELETE_ACTION = "com.mivorio.dev531981.app560581.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev531981.app560581.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev531981.app560581.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev531981.app560581.extra.AUTOPLAY_INTENT";

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (position < 0)
		{
			return;
		}
		
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each item is added with the row position as its id, so onContextItemSelected can read
		// the row back from getItemId. Track info is offered only when the item exists, and the
		// ringtone entry also needs telephony.
		if ((playlist != null) && ((playlist).isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_CONTEXT_STREAM_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if ((ringtoneMenuEnabled) && ((hasTelephony())))
			{
				menu.add(AUDIO_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(AUDIO_CONTEXT_NOTIFICATIONS, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(AUDIO_CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(AUDIO_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		// Reached on return from the system write-settings screen. If writing is now allowed, the
		// stored request is resumed through the storage-permission step, which clears the pending
		// pair.
		case WRITE_SETTINGS_PERMISSION_REQUEST_ID:
			if (canWriteSettings())
			{
				// Permission granted.
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				// Permission was denied.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	@Override
	public void onDestroy()
	{
		// Cancels any track-info fetch still running and drops its item before the activity goes
		// away.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		
		audioService = null;
		super.onDestroy();
	}
	@Override
	public void onPause()
	{
		// The scroll position, player state and current index are written on every pause;
		// retainingInstance is set back to true only by onRetainCustomNonConfigurationInstance.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		// Called each time the track-info dialog is shown. It copies the trackInfo fields into the
		// view built in onCreateDialog, and each section's heading, divider and text are hidden
		// together when that field is null or empty.
		case TRACK_INFO_DIALOG:
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				TextView trackTitleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (trackTitleTextView != null)
				{
					// An empty or missing title shows the track_has_no_title text instead of a
					// blank line.
					if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
					{
						trackTitleTextView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						trackTitleTextView.setText(trackInfoTitle);
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scroll after layout so the contents of the scrollView are ready.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									// trackInfoScrollY comes from the saved instance state after a
									// rotation and is 0 for a newly opened dialog, because
									// showTrackInfo resets it.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		break;
		// Preparing the progress dialog starts the fetch for pendingTrackInfoItem. Live streams
		// use StreamInfoTask unless the uri failed last time, asset items use AssetInfoTask on a
		// file descriptor, and other items use RemoteInfoTask. If the dialog is prepared again,
		// for example after a rotation, a new task starts from the restored item.
		case PROGRESS_DIALOG:
		{
			if (pendingTrackInfoItem != null)
			{
				final AudioItem item = pendingTrackInfoItem;
				if ((item.type).isLiveStream())
				{
					if (isDifferentFromLastBad(item.uri))
					{
						// Put the item we're getting track info for on the 
						// ready list, just in case the user rotates the screen.
						pendingTrackInfoItem = item;
						StreamInfoTask.DownloadListener2 listener = new StreamInfoTask.DownloadListener2()
						{
							@Override
							public void onStreamInfo(StreamInfo result)
							{
								showTrackInfo(item, result);
							}
							@Override
							public void onError(String uri, int code)
							{
								// Only the uri is recorded, so the next request for this stream
								// goes straight to showTrackInfo with empty info.
								lastBadHtml = item.uri;
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
					else
					{
						// Skip resolving a stream that failed before.
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					// Put the item we're getting track info for on the 
					// ready list, just in case the user rotates the screen.
					pendingTrackInfoItem = item;
					TrackInfoListener infoListener = new Radio160484$16(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(infoListener);
						trackInfoTask = task;
						try
						{
							String fileName = item.uri;
							String audioFolder = playlist.folder;
							// The asset path joins the playlist folder and the uri with "/", for
							// example "Radio160484/radio_playlist_6" and "a.mp3" give
							// "Radio160484/radio_playlist_6/a.mp3"; with an empty or null folder
							// the uri is used alone.
							String assetFilename = ((audioFolder != null) && (!"".equals(audioFolder))) ? audioFolder + "/" + fileName : fileName;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFilename) });
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the fetch state is cleared and
							// removing the dialog is posted to the handler so it runs after the
							// current prepare call returns.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(PROGRESS_DIALOG);
									}
								});
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(infoListener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no item to fetch for, the progress dialog is removed on a later handler
				// turn instead of staying up with nothing to wait for.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
			break;
		}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Each storage request code maps to one sound type, and the request goes ahead only when
		// the first result is a grant. The grant array can be empty when the request is
		// interrupted. The pending pair is cleared afterwards for every code, including codes
		// passed to the superclass.
		switch (requestCode)
		{
			case WRITE_EXTERNAL_STORAGE_PERMISSION_RESOURCES_REQUEST_ID:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			
			case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			
			case WRITE_EXTERNAL_STORAGE_PERMISSION_STREAM_REQUEST_ID:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Only expandable playlists are re-checked on restart: an EXPANDED status rebuilds the
		// list from resources, and a SAVED status reloads the saved file with the one-day max age.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Radio160484_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				createPlaylistFromResources();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(DEFAULT_TRACK_INFO_UPDATE_AGE_MILLIS);
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}
	// onSaveInstanceState(Bundle)
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Save UI state changes in the instance state that we want.
		super.onSaveInstanceState(savedInstanceState);
		
		// The fetch item is stored only while a fetch is running, and onCreate uses its presence
		// to decide that track info is still being fetched.
		if (pendingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable(EXTRA_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		savedInstanceState.putString(EXTRA_LAST_BAD7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			// The dialog's scroll offset is read from the live view at save time, so the restored
			// dialog opens at the same place.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(RETAIN_TRACKINFO_TITLE, trackInfoTitle);
		
		{
			savedInstanceState.putString(RETAIN_TRACKINFO_ALBUM, trackInfoAlbum);
			savedInstanceState.putString(RETAIN_TRACKINFO_ARTIST, trackInfoArtist);
			savedInstanceState.putString(RETAIN_TRACKINFO_YEAR, trackInfoYear);
			savedInstanceState.putString(RETAIN_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
			savedInstanceState.putString(RETAIN_TRACKINFO_DESCRIPTION, trackInfoDescription);
		}
		
		savedInstanceState.putBoolean(RETAIN_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(RETAIN_NEEDS_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(RETAIN_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(RETAIN_STATUS_TEXT, statusText);
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Player type is re-read on every start from PodcastPreferences.
		playerState = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			// serviceBinding is set before bindService so a second onStart, or playTrack, does not
			// bind again while the first bind is still pending.
			serviceBinding = true;
			
			{
				// The bind intent carries the START action and player type 3, and BIND_AUTO_CREATE
				// creates the service if it is not running.
				Intent serviceIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.START", null, this, AudioService.class);
				serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
				bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, matching onStop,
		// which unregisters it and sets the field back to null. LocalBroadcastManager delivers
		// only broadcasts sent inside this process.
		if (audioReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev531981.app560581.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// This does nothing while audioService is null; onServiceConnected calls it again once the
		// service is bound.
		updatePlaybackUi();
	}
	@Override
	public void onStop()
	{
		super.onStop();
		
		// The playlist is saved on stop unless the manager is already saving, so two saves of the
		// same file do not overlap.
		if ((playlistExpandable) && (!Radio160484_PlaylistManager.isSaving(this)))
		{
			savePlaylist();
		}
		
		// Cancelling the sweep here pairs with the isCancelled checks in CacheSyncTask.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			// unbindService is called even if only a bind request is pending, and both flags are
			// reset so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null)
		{
			// Stops the repeating position updates; updatePlaybackUi reschedules them when
			// playback is running.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		stopBlinking();
		// Cached views are dropped so they are looked up again. A null trackTitleView also makes
		// updatePlaybackUi re-read the now-playing title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Audio activity-specific initialization
		{
			setToolbarTitle(R.string.Radio160484_activity_title);
	    	
			// The controls layout is inflated into the stub. setInflatedId(-1) passes View.NO_ID,
			// so the inflated view keeps the id from its own layout.
			ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
			if (stub != null)
			{
				stub.setLayoutResource(R.layout.radio_controls);
				stub.setInflatedId(-1);
				View inflated = stub.inflate();
				if (inflated == null)
				{
					stub.setVisibility(View.GONE);
				}
			}
			
			playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
			{
				playButton.setOnClickListener(this);
			}
			pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
			{
				pauseButton.setOnClickListener(this);
			}
			stopButton = (ImageButton)findViewById(R.id.stop);
			if (stopButton != null)
			{
				stopButton.setOnClickListener(this);
			}
		}
		
		// Initialize the list view/adapter.
		{
			// recyclerView is used without null checks throughout the class, so the layout must
			// contain R.id.recycler.
			recyclerView = (RecyclerView)findViewById(R.id.recycler);
			
			recyclerView.setHasFixedSize(true);
			
			layoutManager = new LinearLayoutManager(this);
			recyclerView.setLayoutManager(layoutManager);
		}
		
		// -1 means no theme index has been chosen yet, so the default index is used.
		if (themeResId == -1)
		{
			themeResId = AppDefaults.getDefaultIndex(this);
		}
		
		boolean gettingTrackInfo = false;
		{
			// Restores the track-info and refresh state written by onSaveInstanceState. A restored
			// fetch item means the fetch must restart, and the restored status text is shown at
			// once.
			if (savedInstanceState != null)
			{
				showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
				lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD7_HTML);
				
				pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
				if (pendingTrackInfoItem != null)
				{
					gettingTrackInfo = true;
				}
				
				trackInfoTitle = savedInstanceState.getString(RETAIN_TRACKINFO_TITLE);
				{
					trackInfoAlbum = savedInstanceState.getString(RETAIN_TRACKINFO_ALBUM);
					trackInfoArtist = savedInstanceState.getString(RETAIN_TRACKINFO_ARTIST);
					trackInfoYear = savedInstanceState.getString(RETAIN_TRACKINFO_YEAR);
					trackInfoShoutcast = savedInstanceState.getString(RETAIN_TRACKINFO_SHOUTCAST);
					trackInfoDescription = savedInstanceState.getString(RETAIN_TRACKINFO_DESCRIPTION);
				}
				trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
				
				statusText = savedInstanceState.getString(RETAIN_STATUS_TEXT);
				if (statusText != null)
				{
					setTrackTitle(statusText);
				}
				
				startProgressWhenReady = savedInstanceState.getBoolean(RETAIN_PROGRESS_WHEN_READY);
				
				needRefreshAction = savedInstanceState.getBoolean(RETAIN_NEEDS_REFRESH_ACTION);
				playlistExpandable = savedInstanceState.getBoolean(RETAIN_PLAYLIST_EXPANDABLE);
			}
		}
		boolean isNotificationEvent = false;
		{
			final Intent intent = getIntent();
			// Launch extras are read only on a fresh creation, so a rotation does not replay an
			// automatic play request.
			if ((intent != null) && (savedInstanceState == null))
			{
				autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
				isNotificationEvent = intent.getBooleanExtra(EXTRA_NOTIFICATIONS, false);
			}
		}
		// For example, a launch from the home screen gives true, a launch from a notification
		// gives false, and a recreation after rotation gives false.
		autoPlayPending = ((savedInstanceState == null) && !isNotificationEvent);
		// When the manager is not already loading, an expandable list is requested from the saved
		// file, with a max age of 0 instead of one day when a track-info fetch or dialog is being
		// restored. A non-expandable list is built directly from the resource arrays and shown at
		// once.
		if (!Radio160484_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio160484_track_types, R.array.Radio160484_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylistWithMaxAge(gettingTrackInfo || showingTrackInfo ? 0 : DEFAULT_TRACK_INFO_UPDATE_AGE_MILLIS);
			}
			else
			{
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.folder = "Radio160484/radio_playlist_6";
				Playlist.PlaylistBuilder loaded = expander.addTracks(this, R.array.Radio160484_track_files,
						R.array.Radio160484_track_titles, R.array.Radio160484_track_descriptions,
						R.array.Radio160484_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getCurrentPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// The manager is already loading, so only the flags are set; the playlist itself
			// arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null)
			{
				// We should start the refresh icon even before the PlaylistManager does,
				// so initialize the needRefreshAction flag to true if the playlist is expandable.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio160484_track_types, R.array.Radio160484_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio160484_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The display rotation is recorded when the activity is created.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks applyThemeColor to resolve the colour from the toolbar theme attribute.
		applyThemeColor(-1);
	}
	// onCreateOptionsMenu(Menu)
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share action is pinned to the action bar when shareInActionBar is set and removed
		// from the menu otherwise.
		if (shareInActionBar)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed, recorded in startProgressWhenReady, is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	// onOptionsItemSelected(MenuItem)
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId())
		{
			// goto_current_track always shows the no_current_track message.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
			case R.id.refresh:
			{
				// The scroll position is saved before the list is rebuilt, so restoreListPosition
				// can return to it after the expansion.
				saveListPosition();
				createPlaylistFromResources();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;
			case R.id.shuffle_mode_off:
			{
				// The shuffle items change the mode but leave handled false, so the superclass
				// also receives the selection.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;
			case R.id.shuffle_mode_on:
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;
			case R.id.share:
			{
				// The share text comes from the service when it has a current track: the
				// now-playing title wrapped in listening_to, plus the uri for remote items.
				// Otherwise it comes from the playlist's current item, and as a last resort from
				// the app name. For example, a remote item with title "Station A" gives the
				// wrapped title, a space, then its uri.
				String listeningToText = "";
				if ((audioService != null) && (audioService.hasCurrentTrack()))
				{
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
					{
						listeningToText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (listeningToText.length() > 0)
						{
							listeningToText += " ";
						}
						listeningToText += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem audioItem = playlist.getCurrentItem();
					listeningToText = listeningToText(audioItem);
				}
				if (listeningToText.length() == 0)
				{
					listeningToText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
				startActivity(intent);
			}
			handled = true;
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			handled = true;
			break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}
		return handled;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id holds the row position set in onCreateItemContextMenu; -1 means there is no
		// row, and the item goes to the superclass.
		int offset = item.getItemId();
		if (offset != -1)
		{
			int groupId = item.getGroupId();
			Intent startServiceIntent;
			switch (groupId)
			{
			case AUDIO_CONTEXT_ALARM:
			case AUDIO_CONTEXT_NOTIFICATIONS:
			case AUDIO_CONTEXT_RINGTONE:
				// Each sound group needs its menu flag. Write-settings is checked first; if it is
				// missing, the system settings screen is opened and the request resumes in
				// onActivityResult. The storage request code passed along records which sound type
				// was asked for.
				int pending = offset;
				
				if (groupId == AUDIO_CONTEXT_ALARM)
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_STREAM_REQUEST_ID, pending);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_STREAM_REQUEST_ID, pending);
						}
					}
				}
				else if (groupId == AUDIO_CONTEXT_NOTIFICATIONS)
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID, pending);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID, pending);
						}
					}
				}
				else if (groupId == AUDIO_CONTEXT_RINGTONE)
				{
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							setAsSoundWithPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RESOURCES_REQUEST_ID, pending);
						}
						else
						{
							requestWriteSettingsPermission(WRITE_EXTERNAL_STORAGE_PERMISSION_RESOURCES_REQUEST_ID, pending);
						}
					}
				}
			break;
			case AUDIO_CONTEXT_SHARE:
			{
				Intent shareIntent = null;
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						// The shared text for a row uses the same listeningToText format as the
						// share action, with the app name as the fallback.
						AudioItem audioItem = playlist.getItem(offset);
						if (audioItem != null)
						{
							String listeningToText = listeningToText(audioItem);
							if (listeningToText.length() == 0)
							{
								listeningToText = getString(R.string.listening_to, AppDefaults.getAppName(this, themeResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
			}
			break;
			case AUDIO_CONTEXT_STREAM_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(offset);
					if (audioItem != null)
					{
						// Showing the progress dialog starts the fetch, because onPrepareDialog
						// reads pendingTrackInfoItem.
						pendingTrackInfoItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
			}
			break;
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(offset);
					if ((audioItem != null) && (audioItem.isDownloadable()))
					{
						if (!audioItem.type.isLiveStream())
						{
							// Each PendingIntent gets its own request code from RequestCodes.next.
							// PendingIntents that differ only in their extras are otherwise
							// treated as the same one, and the later one would replace the
							// earlier.
							int downloadIntentId = RequestCodes.next();
							
							Playlist playlist = this.playlist;
							String itemName = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev531981.app560581.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, offset);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
							if (playlist != null)
							{
								playIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							}
							playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio160484_PlaylistManager.getPreferencesName());
							if ((itemName != null) && (!itemName.isEmpty()))
							{
								playIntent.putExtra(EXTRA_TRACK_TITLE, itemName);
							}
							// The PLAY intent carries a pending LOAD intent for PLAYLIST_NAME
							// along with the playlist id, the manager's preferences name and the
							// track title.
							Intent loadIntent = Radio160484_PlaylistManager.createLoadIntent(this, PLAYLIST_NAME);
							playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(),
										loadIntent, 0));
							PendingIntent playIntentPending = PendingIntent.getService(this, downloadIntentId,
									playIntent, 0);
							
							if (playIntentPending != null)
							{
								// A bound cache service is called directly; otherwise the cache
								// service is started with DOWNLOAD_ACTION and the same data in
								// extras.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, playIntentPending);
								}
								else
								{
									Intent serviceIntent = new Intent(DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
									serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
									serviceIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntentPending);
									startService(serviceIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(offset);
					if ((audioItem != null) && (audioItem.isDownloadable()))
					{
						if (!audioItem.type.isLiveStream())
						{
							// Downloads without autoplay follow the same bound-or-started rule,
							// with EXTRA_AUTOPLAY false.
							if (audioCacheService == null)
							{
								Intent serviceIntent = new Intent(DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
								serviceIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(serviceIntent);
							}
							else
							{
								audioCacheService.downloadFile(audioItem.uri);
							}
						}
					}
				}
			}
			break;
			case 13:
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(offset);
					if (audioItem != null)
					{
						// Cancelling a download needs the bound cache service; with no binding
						// this does nothing.
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			}
			break;
			case 14:
			case 15:
			{
				playTrack(offset);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 16:
			{
				if ((audioService != null) && (playlist != null))
				{
					// Pause applies only when the service plays this playlist and the row is its
					// current track; autostart is turned off before the PAUSE action is sent.
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(offset)))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(startServiceIntent);
					}
				}
			}
			break;
			case 17:
			{
				if ((audioService != null) && (playlist != null))
				{
					// Stop applies under the same current-row rule as pause.
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(offset)))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(startServiceIntent);
					}
				}
			}
			break;
			case 18:
			{
				// The row's saved progress is reset to 0. If the row is the service's current
				// track, playback is stopped first, and the list is redrawn whenever a reset
				// happened.
				boolean result = false;
				if ((audioService != null) && (playlist != null))
				{
					if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(offset)))
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getUri(offset), 0);
						}
						result = true;
					}
					else if (audioCacheService != null)
					{
	    				audioCacheService.setItemProgress(playlist.getUri(offset),
								0);
						result = true;
					}
					if (result)
    				{
	    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    				if (adapter != null)
	    				{
	    					adapter.notifyDataSetChanged();
	    				}
    				}
				}
			}
			break;
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(offset);
					if (audioItem != null)
					{
						// With no bound cache service, the cached file is deleted by starting the
						// service with DELETE_ACTION.
						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent(DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
			}
			break;
			default:
	    		return super.onContextItemSelected(item);
			}
			// Every handled group returns true here; groups not listed go to the superclass from
			// the default branch.
			return true;
		}
		return super.onContextItemSelected(item);
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable()
	{
		// Parent navigation is allowed only when parentChecker reports the "material" parent
		// reachable.
		if (parentChecker.isReachable(this, "material"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	@Override
	protected void onUserLeaveHint()
	{
		// Intentionally does not call the superclass method.
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Paired with onPause, which sets retainingInstance back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onResume()
	{
		super.onResume();
	}
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and telephony for ringtones. Each failure shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
	 * reports back through SetRingtoneReceiver's actions.
	 */
	private void setAsRingtoneOrSound(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if ((item.type).isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	private static boolean isExternalStorageMounted()
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		return "mounted".equals(Environment.getExternalStorageState());
	}
	/**
	 * A single Toast is reused and its text replaced, so repeated mode toggles update one toast
	 * instead of creating a new one each time; null or empty messages are skipped.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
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
	private void setAsSoundWithPermission(final int requestCode, final int index)
	{
		// The pending pair is stored before any prompt, because the rationale dialog and the
		// system permission request answer later through callbacks.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, the explanation dialog asks first, and the
			// positive button requests the permission with the stored code. Declining or
			// cancelling clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								 switch (which)
								 {
								 case DialogInterface.BUTTON_POSITIVE:
								  {
									 // Yes button clicked
									 ActivityCompat.requestPermissions(Radio160484.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											 pendingRequestCode);
								  }
								 break;

								 case DialogInterface.BUTTON_NEGATIVE:
								  {
									 // No button clicked
									 Radio160484.this.pendingRequestCode = -1;
									 Radio160484.this.pendingTrackIndex = -1;
								  }
								 break;

								 default:
								  {
									 // Unknown.
									 Radio160484.this.pendingRequestCode = -1;
									 Radio160484.this.pendingTrackIndex = -1;
								  }
								  break;
								 }
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog)
							{
								 // Dialog cancelled
								 Radio160484.this.pendingRequestCode = -1;
								 Radio160484.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio160484.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// With the permission already held, the request code is mapped to its sound type at
			// once and the pending pair is cleared.
			if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_RESOURCES_REQUEST_ID)
			{
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
			}
			else if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_ID)
			{
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			else if (requestCode == WRITE_EXTERNAL_STORAGE_PERMISSION_STREAM_REQUEST_ID)
			{
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}
	private boolean canWriteSettings()
	{
		// Before API 23 (M) write-settings access is fixed at install time, so no runtime check is
		// made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}
	private void requestWriteSettingsPermission(final int requestCode, final  int index)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		
		// Confirming opens the system write-settings page for this package with code 50; the
		// answer comes back through onActivityResult. Declining or cancelling clears the pending
		// pair.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						 switch (which)
						 {
						 case DialogInterface.BUTTON_POSITIVE:
						  {
							 // Yes button clicked.
							 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							 intent.setData(Uri.parse("package:com.mivorio.dev531981.app560581"));
							 startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_ID);
						  }
						 break;

						 case DialogInterface.BUTTON_NEGATIVE:
						  {
							 // No button clicked
							 pendingRequestCode = -1;
							 pendingTrackIndex = -1;
						  }
						 break;

						 default:
						  {
							 // Unknown.
							 pendingRequestCode = -1;
							 pendingTrackIndex = -1;
						  }
						  break;
						 }
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						 // Dialog cancelled
						 pendingRequestCode = -1;
						 pendingTrackIndex = -1;
					}
				});
	}
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a device reporting
		// PHONE_TYPE_NONE, such as a Wi-Fi-only tablet, returns false.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	private String getRingtoneTypeName(int type)
	{
		int resourceId;
		// Only the three RingtoneManager types are accepted; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
		break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
		break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
		break;
		default:
		{
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return getString(resourceId);
	}
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share one click listener, which tells them apart by the which argument; a
		// back press or touch outside reaches the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.yes, clickListener)
		.setNegativeButton(android.R.string.no, clickListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int themeColor)
	{
	    // A swatch of -1 means no swatch was found, so the controls bar keeps its background while
	    // the theme colour is still applied.
	    if (swatchColor != -1)
	    {
	    	toolbarSwatchColor = swatchColor;
	        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
	        if (linearLayout != null)
	        {
	        	linearLayout.setBackgroundColor(toolbarSwatchColor);
	        }
	    }
		applyThemeColor(themeColor);
	}
	private void applyThemeColor(int themeColor)
	{
		// For -1 the colour is read from the toolbar theme attribute. When that attribute is
		// absent, primaryColor keeps its previous value, initially 0xdfffffff. toolbarColor starts
		// as primaryColor and is replaced by the theme's secondary colour when the theme exists.
		// The play, pause and stop icons and both text views are then tinted with primaryColor.
		if (themeColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
			{
				themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
				this.primaryColor = themeColor;
			}
		}
		else
		{
			primaryColor = themeColor;
		}
		this.toolbarColor = primaryColor;
		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0)
		{
			this.toolbarColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, toolbarThemeResId), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	@Override
	protected void setContentView()
    {
    	setContentView(R.layout.audio_main);
    }
	@Override
	protected String getActivityTitleForAnalytics()
	{
		String title = null;
		title = getString(R.string.Radio160484_activity_title);
		return title;
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}
	private void playTrack(int position)
	{
		// The selection is stored on this screen's playlist before anything else, so the row is
		// marked current even when nothing is sent to the service.
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		AudioItem item = null;
		
		// The item is read from the adapter at the same position; no PLAY intent is sent when the
		// item is missing or no service is bound.
		AudioListAdapter adapter = ((AudioListAdapter)recyclerView.getAdapter());
		if (adapter != null)
		{
			item = adapter.getItem(position);
		}
		
		if ((item != null) && (audioService != null))
		{
			// The service takes this playlist with autostart off, then the PLAY action is sent
			// with the row index.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startServiceIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(startServiceIntent);

			// Clearing the title view makes the next updatePlaybackUi re-read the now-playing
			// title.
			trackTitleView = null;
			// If the connection is not live, the play intent is also used to bind, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	private String listeningToText(AudioItem item)
	{
		// For example, title "Song", album "A" and year "1999" with no artist give "Song (A,
		// 1999)". A shareable uri is appended after a space, and the whole text is wrapped in the
		// listening_to string. Without a title, the uri is used alone; with neither, the result is
		// an empty string.
		String itemText = "";
		if (item != null)
		{
			if ((item.title != null) && (item.title.length() > 0))
			{
				itemText = item.title;
				String rest = "";
				String album = item.album;
				String author = item.artist;
				String year = item.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveAuthor = ((author != null) && (author.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));
				if ((haveAlbum) || (haveAuthor) || (haveYear))
				{
					// The fields join in album, artist, year order, comma-separated, for example
					// no album, artist "B" and year "2001" give "Song (B, 2001)".
					rest = itemText + " (";
					if (haveAlbum)
					{
						rest += album;
						if (haveAuthor)
						{
							rest += ", " + author;
						}
						if (haveYear)
						{
							rest += ", " + year;
						}
					}
					else
					{
						if (haveAuthor)
						{
							rest += author;
							if (haveYear)
							{
								rest += ", " + year;
							}
						}
						else if (haveYear)
						{
							rest += year;
						}
					}
					rest += ")";
					itemText = rest;
				}
				if (item.isRemote())
				{
					rest = "";
					if (itemText.length() > 0)
					{
						rest = itemText + " ";
					}
					else
					{
						rest = itemText;
					}
					rest += item.uri;
					itemText = rest;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0))
			{
				itemText = item.uri;
			}
		}
		return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : "";
	}
	private void loadPlaylistWithMaxAge(long maxAge)
	{
		// Asks the manager to load PLAYLIST_NAME only if the saved copy is within maxAge; the
		// answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.action.LOAD", null, this, Radio160484_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	private void createPlaylistFromResources()
	{
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio160484_PlaylistManager.class);
		// The manager's current slot is seeded with an empty playlist that carries the folder, id
		// and modes, and the EXPAND request names the resource arrays to fill it from. The manager
		// saves the result and broadcasts PLAYLIST_EXPANDED or ERROR; the spinner runs until then.
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.folder = "Radio160484/radio_playlist_6";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getCurrentPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio160484_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILES_RES_ID", R.array.Radio160484_track_files);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio160484_track_titles);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio160484_track_descriptions);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio160484_track_types);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}
		// The adapter is created once; later calls only swap its playlist, so rows are rebuilt
		// without a new adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio160484));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is reapplied after every refresh, defaulting to the top.
		restoreListPosition();
		// Automatic play is decided once. An explicit autoPlayTrack index wins; otherwise track 0
		// plays on a fresh launch. Either runs only if the service is stopped or paused on another
		// playlist. For example, with the service paused on this list, nothing is started and the
		// flags are still cleared.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistActive)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (!autoPlayPending)
			{
				// Returning here skips clearing autoPlayPending, which is already false.
				return;
			}
			else
			{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistActive)))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev531981.app560581.Radio160484.PlaylistManager.action.SAVE", null, this, Radio160484_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev531981.app560581.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
		// The manager saves whatever is in its current slot, so this playlist is placed there
		// before the SAVE request.
		Radio160484_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	private void updatePlaybackUi()
	{
		// Applies only while the service plays this playlist. The title is re-read only when
		// trackTitleView was cleared, and a position of -1 shows 0:00.
		if ((audioService != null) && (isPlaylistActive()))
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Any queued update is removed before posting, so only one progressUpdater
						// is waiting on this view, firing after 1000 ms.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	private boolean isPlaylistActive()
	{
		boolean result = false;
		if ((audioService != null) && (playlist != null))
		{
			result = (playlist).isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}
	private Playlist.ShuffleMode getCurrentPlaylistMode()
	{
		// Precedence: this screen's playlist, then the service's shuffle mode, then SEQUENTIAL
		// when neither exists.
		Playlist.ShuffleMode playlistMode = null;
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = (playlist).shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					playlistMode = audioService.getShuffleMode();
				}
				else
				{
					playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playlistMode;
	}
	private SharedPreferences getPrefs()
	{
		// Shared preferences file for shuffle and repeat modes, separate from the activity-private
		// preferences used for the list position.
		return getSharedPreferences("com.mivorio.dev531981.app560581.AudioActivity", Context.MODE_PRIVATE);
	}
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listPosition = prefs.getInt(PREF_LIST_POSITION, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listPosition);
			}
		}
	}
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0. The player state and current index are stored only when a
			// playlist exists, and commit writes synchronously.
			if (listPosition == -1)
			{
				listPosition = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					{
						editor.putInt(PREF_LIST_POSITION, listPosition);
						if (playlist != null)
						{
							editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
							editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
						}
					}
					editor.commit();
				}
			}
		}
	}
	private void showRefreshAction()
	{
		// If the menu item does not exist yet, the request is recorded so onCreateOptionsMenu can
		// start the spinner later.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The recorded request is cleared in both cases, so a spinner hidden before the menu
		// exists does not start later.
		startProgressWhenReady = false;
	}
	private void setPlaylistMode(Playlist.ShuffleMode mode, String comment)
	{
		// The mode is set on both this screen's playlist and the service's playlist, which may be
		// the same object, and stored as PLAYLIST_MODE; the toast appears only for a non-empty
		// comment.
		if (playlist != null)
		{
			(playlist).shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		else
		{
			servicePlaylist = null;
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences playerPrefs = getPrefs();
		if (playerPrefs != null)
		{
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((comment != null) && (comment.length() > 0))
		{
			showToast(comment);
		}
	}
	private void setRepeatMode(Playlist.RepeatMode mode, String comment)
	{
		// The service applies the repeat mode through its own setter, then the mode is stored on
		// this playlist and saved as REPEAT_MODE.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			(playlist).repeatMode = mode;
		}
		SharedPreferences playerPrefs = getPrefs();
		if (playerPrefs != null)
		{
			SharedPreferences.Editor editor = playerPrefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((comment != null) && (comment.length() > 0))
		{
			showToast(comment);
		}
	}
	private void setCurrentTimeText(String newText)
	{
		// The view is looked up on first use and after onStop drops it.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(newText);
		}
	}
	private void setTrackTitle(String newText)
	{
		// statusText is updated even when the view is missing, so the text is still saved in
		// onSaveInstanceState and compared by the receivers.
		statusText = newText;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(newText);
		}
	}
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}
	private void stopBlinking()
	{
		// Making the text visible again keeps it from staying hidden when a blink is stopped
		// mid-cycle.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	private boolean cachedFileExists(String fileName)
	{
		// The stored name is resolved to a full path through the cache service; an unbound service
		// or an empty name gives false without touching the disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	// Hands the new playlist to the audio service, carrying over the service's current position and state.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// When the service's list differs in content but is the same playlist, its current
				// position is carried over. The service's index is kept if its item matches the
				// service's current item; otherwise newPlaylist is searched by item and then by
				// uri. For example, if the playing station moved from index 4 to 2, indexOf gives
				// 2. Both callers assign playlist to newPlaylist before calling, so the isEqualTo
				// check compares against the new list.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					int pos = servicePlaylist.getCurrentIndex();
					// If nothing matches, pos stays -1, fails isValidIndex, and newPlaylist keeps
					// its own current index.
					if (pos == -1 || (!AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							pos = newPlaylist.indexOf(audioItem);
							if (pos == -1)
							{
								pos = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else
						{
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos))
					{
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The service's playback state is copied onto the new list; the handover below
				// also happens when the service had no playlist.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Reposts itself every 1000 ms only while the service is playing, so it stops once playback
	 * stops; updatePlaybackUi starts it and onStop removes it. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Play hands this playlist to the service and starts it at the playlist's current
				// index, or 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent startServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startServiceIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					startServiceIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(startServiceIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent startServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent startServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// If the service plays this list, the previous action goes to the service;
				// otherwise only the local selection moves and the list is redrawn.
				if (isPlaylistActive())
				{
					Intent startServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
				else
				{
					if (playlist != null)
					{
						(playlist).previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent startServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startServiceIntent);
				}
				else
				{
					if (playlist != null)
					{
						(playlist).next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
				// getCurrentPlaylistMode reports.
				if (getCurrentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				{
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no
					// playlist the cycle starts from OFF.
					switch (repeatMode)
					{
						case ALL_TRACKS:
						{
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						}
							break;
						case ONE_TRACK:
						{
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						}
							break;
						case OFF:
						{
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						}
							break;
						default:
							break;
					}
				}
			}
		}
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Connection for the audio service. On connect it refreshes the UI, makes sure the service and
	 * this screen use one playlist object, and runs the one-time automatic play under the same
	 * rule as refreshPlaylistAdapter.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service comes from the binder's serviceRef; if get() returns null, the guarded
			// blocks below are skipped.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			
			if ((audioService != null) && (isPlaylistActive()))
			{
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					startBlinking();
				}
			}
			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this playlist. If it
				// already holds the same playlist, its object is adopted here and in the adapter,
				// so both sides share the same current index.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Whichever of this callback and refreshPlaylistAdapter runs first with both a
				// playlist and a service consumes the automatic play request.
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				if (autoPlayTrack >= 0)
				{
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistActive)))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playlistActive)))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	};
	/**
	 * Connection for the cache service; disconnecting clears cacheBound and the cached status
	 * info.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			
			cacheServiceInfo = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The data file is selected as soon as the service connects, then mergeAndDeleteFile
			// is called with the screen-specific file name.
			audioCacheService.selectCacheFile(DATA_FILENAME);
			audioCacheService.mergeAndDeleteFile("Radio160484_cache.dat");
		}
	};
	/**
	 * Each tick flips the time text between visible and invisible; stopBlinking leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while playing this screen's own list; otherwise play shows.
		// For example, a service playing another list leaves play visible.
		boolean active = isPlaying && isPlaylistActive();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (active)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (active)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Reused by showToast.
	 */
	private Toast toast = null;
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		// The track-info view is inflated once here and kept in trackInfoView for onPrepareDialog
		// and onSaveInstanceState. OK and cancel both clear showingTrackInfo so it is not restored
		// later.
		case TRACK_INFO_DIALOG:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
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
		}
		break;
		case PROGRESS_DIALOG:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the progress dialog cancels the fetch and removes the dialog only
					// when a task is tracked.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(PROGRESS_DIALOG);
					}
				}
			});
		}
		break;
		default:
		{
			dialog = super.onCreateDialog(id);
		}
		break;
		}
	    return dialog;
	}
	private boolean isDifferentFromLastBad(String id)
	{
		// A null id counts as not different, so it never starts a fetch.
		boolean result = ((id != null) && (!id.equals(lastBadHtml)));
		return result;
	}
	private void showTrackInfo(final AudioItem item, final StreamInfo result)
	{
		// The fetch state is cleared at once, then the dialog swap is posted to the handler:
		// remove progress, fill the fields, reset the scroll and show the track-info dialog.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(PROGRESS_DIALOG);
					setResolvedTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}
	private void setResolvedTrackInfo(AudioItem item, StreamInfo result)
	{
		String info;
		// The empty result is compared by reference against the StreamInfo.empty() instance.
		if ((result != null) && (result != StreamInfo.empty()))
		{
			String lineSep = System.getProperty("line.separator");
			// getSongTitle is expected to be non-null here, because its length is read directly.
			if ((result.getSongTitle()).length() > 0)
			{
				trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			info = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
					+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep
					+ getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep
					+ getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep
					+ getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			info = "";
		}
		// Artist, album and year are always cleared for stream info, so onPrepareDialog hides
		// those sections, and the description comes from the item.
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	/**
	 * The one fetch currently tracked, cancelled by the progress dialog's cancel and by onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * -1 until onCreate picks the default theme index.
	 */
	int themeResId = -1;
	/**
	 * Track index from the launch intent to play automatically; -1 means none, and it is reset
	 * after use.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Rotation of the default display read in onCreate; -1 until then.
	 */
	private int displayRotation = -1;
}
