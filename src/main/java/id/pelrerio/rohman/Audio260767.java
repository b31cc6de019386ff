/*
 * Shows one playlist of audio tracks in a RecyclerView above a control bar, and drives playback by
 * sending intents to a bound AudioService. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers; onStop unbinds and unregisters them, so service
 * references and receiver callbacks are expected only between those two calls. The playlist either
 * comes from Audio260767_PlaylistManager, which loads, expands and saves it in the background and
 * answers through broadcasts, or is built directly from resource arrays when it cannot be
 * expanded. Shuffle and repeat modes are stored in a private preferences file and copied into both
 * the activity's playlist and the service's playlist. A per-row context menu, whose item id is the
 * row position, sets system sounds after settings and storage permission checks, shares text,
 * manages downloads, or opens a track information dialog that background tasks fill.
 */
package id.pelrerio.rohman;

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
import android.view.SubMenu;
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
 * Implements the adapter's click and context-menu listener interfaces, so PlaylistAdapter rows
 * call back into onItemClick and onCreateItemContextMenu. Clicks on the control bar buttons arrive
 * in onClick, because onCreate registers this activity as their listener.
 */
public class Audio260767 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	// prefix of the intent actions, extras and preference names used by the app
	private static final String APP_ID = BuildConfig.APPLICATION_ID;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item. While it is null, startRefreshSpinner
	 * only records the request in refreshProgressOn.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when a spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it sees this. The value is saved across recreation.
	 */
	private boolean refreshProgressOn;
	/**
	 * Decides whether the options menu keeps the refresh item. It is set when the playlist can be
	 * expanded, and it is saved across recreation.
	 */
	private boolean refreshNeeded;
	
    /**
     * These views are looked up lazily by the setters that use them. onStop clears trackTitleView
     * and seekBar, so code should reach them through those setters and not cache them elsewhere.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * The list this screen shows. It is null until it is built in onCreate or delivered by the
     * manager receiver, and it can be replaced by the service's copy when both hold the same
     * playlist.
     */
    private Playlist playlist;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for active controls and text; applyThemeColors overwrites both tints. secondaryTint is
     * applied to the shuffle and repeat indicators when their mode is off.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
	/**
	 * Toolbar color from onToolbarSwatchReady, used as the background of the control bar.
	 */
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, saved across recreation. Several checks compare it with
	 * the no_track string to tell the idle text apart from a track title or an error message.
	 */
	private String statusText;
	
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set in onServiceConnected and cleared in onDestroy. Binding is asynchronous, so almost every
	 * use checks it for null first.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called, and reset only in onStop. Together with serviceBound it
	 * keeps onStart from binding a second time while a connection is still pending.
	 */
	private boolean serviceBinding = false;

	/**
	 * True on a fresh launch that did not come from a notification. onServiceConnected or
	 * refreshPlaylistView, whichever can act first, may start track 0 and then clear it.
	 */
	private boolean autoPlayPending;  
	/**
	 * These flags gate the context menu entries and the share action; each starts out true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Next visibility for the blinking time display: true means the next tick shows it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so it runs on the main thread. Background task callbacks post
	 * their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once, by onServiceConnected or by refreshPlaylistView, and then reset to -1.
	 */
	private int autoPlayTrack = -1;  
	/**
	 * Set when the activity is retained for a configuration change, and reset on each onPause.
	 */
	private boolean retainedForConfigChange;
	/**
	 * Refreshed from PodcastPreferences at every onStart.
	 */
	private PlaybackType playbackType = PlaybackType.STREAM;
	/**
	 * The running cache reconciliation. It is started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheStateTask cacheStateTask;
	
	/**
	 * Every receiver here registers with this in-process manager, so only broadcasts sent through
	 * LocalBroadcastManager reach them.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created once by showToast and then reused, so a new message updates the text of the same
	 * toast.
	 */
	private Toast toast = null;

	// permission request handling
	private int pendingRequestCode = -1;
	/**
	 * The list position of the track waiting for a permission. -1 means no request is pending.
	 */
	private int pendingPosition = -1;

	/**
	 * File name passed to the playlist manager for load, save and expand requests, and also used
	 * to build the reload intent attached to a download.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio260767_playlist.json";
	/**
	 * Used as the id of every playlist this class builds, both in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_PATH = "Audio260767/playlist_742132_677140_260767";
	private static final long EXPAND_PLAYLIST_AFTER_MILLISECONDS = 86400000L; // one day
	
	/**
	 * Holds only the shuffle and repeat modes. savePlaybackState writes to the separate
	 * getPreferences file.
	 */
	private static final String SHARED_PREFS_NAME = APP_ID + ".AudioActivity";
	private static final String PLAYLIST_MODE_PREFKEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFKEY = "REPEAT_MODE";
	
	/**
	 * Shown whenever a position or duration is unknown (-1) or has been reset.
	 */
	private static final String time0 = "0:00";

	/**
	 * These three codes serve as the storage permission request code, as the value kept in
	 * pendingRequestCode, and as the selector that setAsSoundWithPermission maps to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code of the system write-settings screen; onActivityResult resumes the pending sound
	 * request when it returns.
	 */
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	// context menu groups
	private static final int MENU_GROUP_ID_RINGTONE = 1;
	/**
	 * Each context menu item carries one of these group ids plus the row position as its item id.
	 * onContextItemSelected switches on the group id.
	 */
	private static final int MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ID_ALARM_SOUND = 3;
	private static final int MENU_GROUP_ID_SHARE = 4;
	private static final int MENU_GROUP_ID_SHOW_TRACK_INFO = 6;
	private static final int MENU_GROUP_ID_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_ID_DOWNLOAD = 12;
	private static final int MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_ID_PLAY_DOWNLOADED_FILE = 14;
	private static final int MENU_GROUP_ID_PLAY_FILE = 15;
	private static final int MENU_GROUP_ID_PAUSE_TRACK = 16;
	private static final int MENU_GROUP_ID_STOP_TRACK = 17;
	private static final int MENU_GROUP_ID_CLEAR_CACHED_STATE = 18;
	private static final int MENU_GROUP_ID_DELETE_DOWNLOADED_FILE = 19;
	
	// dialog IDs
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids of managed dialogs used with showDialog and removeDialog. onCreateDialog builds each
	 * dialog and onPrepareDialog fills it on every show.
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;

	// strings for TRACK_INFO_DIALOG
	String trackInfoTitle;
	/**
	 * Filled either by setTrackInfo or by a FileInfo result, read by onPrepareDialog, and written
	 * to and read from the saved instance state.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// state of the track info dialog
	private View trackInfoView;
	/**
	 * True while the track info dialog is open. The OK button and cancel clear it, so the dialog
	 * is not reopened after recreation once closed.
	 */
	boolean trackInfoShowing;
	/**
	 * Scroll offset of the description, captured in onSaveInstanceState and applied by
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose information is being fetched. It is saved as a parcelable, so after recreation
	 * the progress dialog's onPrepareDialog can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * Background fetch for pendingItem. It is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewBadHtml compares stream urls against this value, which is restored from saved state.
	 */
	volatile String lastBadHtml;
	
    /**
     * Whether the track resources describe an expandable playlist. It selects manager-driven
     * loading over in-place building, and it decides whether onStop asks the manager to save.
     */
    private boolean playlistExpandable;

	/**
	 * Resource id of the fallback share text. It is looked up once in onCreate while it is still
	 * -1.
	 */
	int defaultSourceId = -1;

	private CacheObserver cacheServiceTracker;
	/**
	 * Holds the return value of bindService, not confirmation of a connection; onStop resets it
	 * after unbinding.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	@Override
	protected boolean getHandleCustomWindowColor() {
        return false;
    }	
	
	/**
	 * Applies the playlist manager's results. It swaps in a loaded or expanded playlist while
	 * keeping the stored shuffle and repeat modes, starts an expand when nothing could be loaded,
	 * and stops the refresh spinner when an expansion ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode originalRepeatMode;
            Playlist.ShuffleMode originalShuffleMode;
            Playlist newPlaylist;
			boolean wasPlaying;  
            				
			String action = intent.getAction();
			if ((APP_ID + ".Audio260767.PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) 
			{
				// True when the service exists and either has no playlist or holds this same
				// playlist. For example, a null service gives false, and a service playing some
				// other playlist also gives false, so the new list is pushed to the service only
				// in the true case.
				wasPlaying = !(audioService == null
								|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist));
				
                // The stored modes override whatever modes the loaded playlist carries.
                originalRepeatMode = getRepeatMode();
                originalShuffleMode = getShuffleMode();
                newPlaylist = Audio260767_PlaylistManager.getLoadedPlaylist();  
				if (newPlaylist != null)
				{
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

					// Moves the new list's current index to the track the service is playing, then
					// hands the list to the service.
					mergeLoadedPlaylist(playlist);
                    
                    refreshPlaylistView();
                    updateModeIcons();
                    // Writes the list back to disk, now carrying the restored modes.
                    savePlaylistFile();

					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						// Playback restarts from the beginning of a track, with no resume offset.
						audioService.startPosition = 0;
					}
					updateControls();

					// A paused playback of this list keeps the time display blinking after the
					// swap.
					if (audioService != null 
							&& isPlayingThisPlaylist() 
							&& audioService.getState() == AudioService.State.Paused)
					{
						// restart blinking
						startBlinking();
					}
				}
			}
			else if ((APP_ID + ".Audio260767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action))
			{
				// create a new playlist
				expandPlaylist();
			}
			else if ((APP_ID + ".Audio260767.PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) 
			{
				wasPlaying = !(audioService == null
								|| audioService.getPlaylist() != null
								&& !audioService.getPlaylist().isSamePlaylist(playlist));
				
                originalRepeatMode = getRepeatMode();
                originalShuffleMode = getShuffleMode();
                newPlaylist = Audio260767_PlaylistManager.getLoadedPlaylist();  
				if (newPlaylist != null)
				{
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;

					// No save is requested here, because expandPlaylist already asks the manager
					// to save after expanding.
					mergeLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateModeIcons();
					
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a playlist came back, so the spinner cannot stay on after an
				// expand finishes.
				stopRefreshSpinner();
			}
			else if ((APP_ID + ".Audio260767.PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action))
			{
				// nothing to do
			}
			else if ((APP_ID + ".Audio260767.PlaylistManager.broadcast.ERROR").equals(action))
			{
				// The extra must name a PlaylistStatus constant; a missing extra is skipped, but
				// an unknown name makes valueOf throw.
				String statusString = intent.getStringExtra(APP_ID + ".PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					// Only an expansion error needs a UI change here: the spinner started by
					// expandPlaylist is stopped.
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart so results from SetRingtoneService are received; neither result
	 * changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((APP_ID + ".SetRingtoneService.RINGTONE_SET").equals(action))
			{
				// nothing to do (currently)
			}
			else if ((APP_ID + ".SetRingtoneService.ERROR").equals(action))
			{
				// nothing to do (currently)
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Mirrors AudioService broadcasts onto the control bar. A broadcast that arrives while the
	 * service is not playing this activity's playlist is dropped by the first check.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			String message;
			
			if (!isPlayingThisPlaylist())
				return;
			
			if ((APP_ID + ".broadcast.STATE_CHANGED").equals(action)) 
			{
				String stateString = intent.getStringExtra(APP_ID + ".extra.STATE");
				intent.getIntExtra(APP_ID + ".extra.PLAYER_TYPE", 0);
				// The STATE extra must name a State constant. A missing or unknown value
				// makes valueOf throw.
				switch (AudioService.State.valueOf(stateString))
				{
				// Preparing shows the new title and the pause button, and zeroes the position.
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
					setTimeCurrent(time0);
					break;
				// When playback stops, any title other than the idle no_track text is blanked.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null 
							&& !statusText.equals(getString(R.string.no_track)))
					{
						// change track title to empty
						setTrackTitle("");
					}
					break;
				case Playing:
					// update the controls (time totals, etc.)
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// While paused, the pause button gives way to play, and the time display blinks.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				
				// Every row is redrawn after each state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ((APP_ID + ".broadcast.POSITION_CHANGED").equals(action))
			{
				// get the current seek position and update the SeekBar
				if (seekBar != null)
				{
					// When the extra is missing, the position falls back to 0.
					int progress = intent.getIntExtra(APP_ID + ".extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeCurrent(TimeFormat.format(progress));
				}
			}
			else if ((APP_ID + ".broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action))
			{
				message = intent.getStringExtra(APP_ID + ".extra.NOW_PLAYING_TEXT");
				// Empty or missing text falls back to the idle no_track string.
				if (message == null
						|| message.length() == 0)
				{
					message = getString(R.string.no_track);
				}
				else
				{
					// While stopped with a non-idle title showing, new text is replaced by an
					// empty title.
					if (audioService != null 
							&& audioService.getState() == AudioService.State.Stopped
							&& statusText != null 
							&& !statusText.equals(getString(R.string.no_track)))
					{
						// a status message is showing, change track title to empty
						message = "";
					}
				}

				setTrackTitle(message);
			}
			else if ((APP_ID + ".broadcast.TRACK_CHANGED").equals(action))
			{
				// nothing to do
			}
			else if ((APP_ID + ".broadcast.ERROR").equals(action))
			{
				message = intent.getStringExtra(APP_ID + ".extra.ERROR_MESSAGE");
				// Only a non-null message replaces the title; a missing extra leaves the title
				// unchanged.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference to the service instance; the null checks below cover
			// the case where that reference yields null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			Audio260767.this.serviceBound = true;

            updateControls();
			
			// If the service is already paused on this list when the connection is made, blinking
			// resumes.
			if (audioService != null
					&& isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.State.Paused)
			{
				// start blinking the time display
				startBlinking();
			}

			// Reconciles the two lists. If the service holds a non-empty list, this screen adopts
			// it when it is the same playlist and leaves both alone otherwise. If the service
			// holds no list or an empty one, it is given this screen's list.
			if (Audio260767.this.playlist != null && audioService != null)
			{
				// get the playlist being played by the service
				Playlist loadedPlaylist = audioService.getPlaylist();
				if (loadedPlaylist != null && loadedPlaylist.size() != 0)
				{
                    if (playlist.isSamePlaylist(loadedPlaylist))
					{
						playlist = loadedPlaylist;					
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
	
		                // The adapter is pointed at the adopted list so rows reflect the service's
		                // current index.
		                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		                if (adapter != null)
		                {
		                    adapter.setPlaylist(loadedPlaylist);
		                }
					}
				}
				else
				{
					audioService.setPlaylist(Audio260767.this.playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				}
			
				// A requested track wins over the generic auto-play. Unlike refreshPlaylistView,
				// this path starts playback without checking whether the service is stopped or
				// paused.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			updateModeIcons();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes here; audioService keeps its last value until onDestroy.
			Audio260767.this.serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() 
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The setup calls below run before the task starts, because the task reads cache
			// entries.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			Audio260767.this.cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio260767_cache.dat");
            // A new reconciliation task is started for each connection, and onStop cancels it.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.activity = Audio260767.this;
            cacheStateTask.execute();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio260767.this.cacheBound = false;
			cacheServiceTracker = null;
		}
	};
	
	/**
	 * Each tick shows the time view when blinkVisible is true and hides it otherwise, then flips
	 * the flag, so the view alternates between shown and hidden; BlinkTimer sets the tick rate.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Refreshes the seek bar once per second while the service is playing, and stops rescheduling
	 * itself as soon as isPlaying returns false. updateControls posts the first run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			int current;
			if (audioService != null)
			{
				if (seekBar != null)
				{
					current = audioService.getCurrentPosition();
					// A position of -1 means the service has no position, so the time text shows
					// 0:00.
					if (current != -1)
					{
						seekBar.setProgress(current);
						setTimeCurrent(TimeFormat.format(current));
					}
					else
					{
						seekBar.setProgress(current);
						setTimeCurrent(time0);
					}
					
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	
	/* event name used for audio analytics */
    private static String getEventName() {
        // Yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		// The activity title resource is reported as the analytics title.
		return getString(R.string.Audio260767_activity_title);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Ignores null or empty text. The toast is created once with empty text and then reused, so
	 * each call only swaps the message and shows it.
	 */
	private void showToast(String message) {
		if (message != null
				&& message.length() > 0)
		{
			if (toast == null)
			    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
			    toast.setText(message);
			    toast.show();
			}
		}
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
    
	@Override
    protected boolean isDetailActivity() {
    	return false;
    }
	
	@Override
    public String[] getParentClassNamesArray() {
    	// The possible parent activities come from a string-array resource.
    	return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    /**
     * Builds the "Now Playing" share text for an item.
     *
     * @return the updated text
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        // The share text takes one of these forms. With a title and at least one extra, it is the
        // title followed by the present extras in parentheses, in album, artist, year order,
        // joined by comma and space; for example, title T with album A and artist B gives "T (A,
        // B)". With a title only, it is the title alone. Without a title, it falls back to the
        // uri. A shareable uri is then appended after a space.
        String message = "";
		String trackTitle = "";
		String trackAlbum = "";
		String trackArtist = "";
		String trackYear = "";
		boolean hasAlbum = false;
		boolean hasArtist = false;
		boolean hasYear = false;
		boolean hasLink = false;
		if (currentItem != null)
		{
			trackTitle = currentItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				trackAlbum = currentItem.album; 
				trackArtist = currentItem.artist; 
				trackYear = currentItem.year; 
				
				hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				hasArtist = (trackArtist != null && trackArtist.length() > 0);
				hasYear = (trackYear != null && trackYear.length() > 0);
				// Only the fields that are present go into the parentheses, so there is never an
				// empty "()" or a leading comma.
				if (hasAlbum || hasArtist || hasYear)
				{
					message = trackTitle;
					message += " (";
					if (hasAlbum)
					{
						message += trackAlbum;
						if (hasArtist)
						{
							message += ", ";
							message += trackArtist;
						}
						if (hasYear)
						{
							message += ", ";
							message += trackYear;
						}
					}
					else if (hasArtist)
					{
						message += trackArtist;
						if (hasYear)
						{
							message += ", ";
							message += trackYear;
						}
					}
					else if (hasYear)
					{
						message += trackYear;
					}
					
					message += ")";
				}
				else
				{
					message = trackTitle;
				}
				
				// The link is added only in the titled branch; in the untitled branch the uri is
				// already the whole message.
				hasLink = currentItem.hasShareableUri();
				if (hasLink)
				{
					if (message.length() > 0)
						message += " ";
					message += currentItem.uri;
				}
			}
			else  // fall back to the item's uri
			{
				trackTitle = currentItem.uri;
				if (trackTitle != null && trackTitle.length() > 0)
				{
					message = currentItem.uri;
				}
			}
		}

        // An empty message stays empty, so callers fall back to the default source name.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Calls setAsSound at once when storage write permission is held. Otherwise it shows a
     * rationale dialog or asks directly, and onRequestPermissionsResult finishes the job from the
     * pending fields. A request code other than the three REQUEST_SET_* values does nothing except
     * clear the pending fields.
     */
    private void setAsSoundWithPermission(int requestCode, int position)
	{
		// Stored before anything else so the rationale dialog and onRequestPermissionsResult can
		// recover the request.
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(
        		 this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
    			String title = getString(R.string.file_save_permission_request);
    			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
    			{
    				@Override
    				public final void onClick(DialogInterface dialog, int which) {
    					switch (which)
    					{
    					case DialogInterface.BUTTON_NEGATIVE:
    						// clear the pending request code
    						pendingRequestCode = -1;
    						pendingPosition = -1;
    						break;
    					case DialogInterface.BUTTON_POSITIVE:
                            // Uses pendingRequestCode as the request code, so the result callback
                            // can map it back to a sound type.
                            ActivityCompat.requestPermissions(
                            		Audio260767.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                            break;
    					default:
    						// clear the pending request code
    						pendingRequestCode = -1;
    						pendingPosition = -1;
    						break;
    					}
    				}
    			};
    			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    			{
    				@Override
    				public final void onCancel(DialogInterface dialog) {
						// clear the pending request code
						pendingRequestCode = -1;
						pendingPosition = -1;
    				}
    			};
    			// Both buttons and a cancel clear the pending fields, except OK, which keeps them
    			// for the permission result.
    			showPermissionDialog(title, listener, cancelListener);
            }
            else
            {
                // request the permission; the request code identifies the request in the callback
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
        	// Maps each request code to its RingtoneManager type: ringtone, notification or alarm.
        	switch (requestCode)
        	{
        	case REQUEST_SET_RINGTONE:
        		setAsSound(position, RingtoneManager.TYPE_RINGTONE);
        		break;
        	case REQUEST_SET_NOTIFICATION_SOUND:
        		setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
        		break;
        	case REQUEST_SET_ALARM_SOUND:
        		setAsSound(position, RingtoneManager.TYPE_ALARM);
        		break;
        	default:
        		break;
        	}
	
	        // clear the pending request code
			pendingRequestCode = -1;
			pendingPosition = -1;
        }
	}
	
    /**
     * Asks the manager to load the saved file, passing maxAgeInMilliseconds as the age limit. The
     * answer arrives at playlistReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers an expand.
     */
    private void loadPlaylistIfStale(long maxAgeInMilliseconds) {
        Intent intent = new Intent(APP_ID + ".Audio260767.PlaylistManager.action.LOAD", null, this, Audio260767_PlaylistManager.class);
        intent.putExtra(APP_ID + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(APP_ID + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
	}

	/**
	 * Fills the dialog fields for an item. Stats that are null or equal to ListenerStats.empty()
	 * give just the item title. Otherwise the stream's song title, when present, follows the item
	 * title after a blank line, and a stats block is built. Artist, album and year are cleared on
	 * every call, and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, ListenerStats stats)
	{
		StringBuilder builder;
		String newLine = System.getProperty("line.separator");
		
		if (stats == null || stats == ListenerStats.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			if (stats.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			builder = new StringBuilder();
			// A streamStatus of 0 reads as offline, and any other value as online. The lines that
			// follow list current and unique listeners, peak, maximum and bitrate, one per line.
			builder.append(getString(stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(newLine)
					.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
					.append(newLine)
					.append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
					.append(newLine)
					.append(getString(R.string.metadata_max_listeners, stats.maxListeners))
					.append(newLine)
					.append(getString(R.string.metadata_bitrate, stats.bitrate));
			trackInfoShoutcast = builder.toString();
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a task's result callback, so the dialog swap is posted to handler. The
	 * pending fields are cleared at once, so a later cancel or onDestroy has nothing left to
	 * cancel.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing the managed progress dialog, rather than dismissing it, makes the
					// next showDialog of that id build it again through onCreateDialog.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}
	
	/**
	 * These static accessors let code outside the instance report a result or reset the dialog
	 * state on a given screen.
	 */
	static void showTrackInfo(Audio260767 screen, AudioItem item, ListenerStats stats) {
		screen.showTrackInfo(item, stats);
	}

	static void clearLookupTask(Audio260767 screen) {
		screen.pendingTask = null;
	}

	static void resetTrackInfoScroll(Audio260767 screen) {
		screen.trackInfoScrollY = 0;
	}

	static void clearPendingItem(Audio260767 screen) {
		screen.pendingItem = null;
	}

	/**
	 * SHUFFLE only changes the tint to primaryTint. SEQUENTIAL and any other value also set the
	 * shuffle drawable and use secondaryTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) 
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a mode to both the activity's list and the service's list, refreshes the icon,
	 * stores the mode in preferences, and shows the message when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		Playlist serviceList = null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Turning shuffle on reshuffles the activity's list at once; turning it off only
				// changes the flag.
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// do not shuffle the list if it is the same list that the service is using
				if (playlist == null || !serviceList.hasSameOrder(playlist))
					serviceList.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		
		// save the new shuffle mode to persistent storage
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREFKEY, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (message != null 
				&& message.length() > 0)
        {
           	showToast(message);
        }
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both tinted
	 * with primaryTint. OFF and any other value get the plain drawable with secondaryTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = findViewById(R.id.indicator_repeat);				
		if (repeatButton != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The service receives the mode through its setter, while the playlist field is set directly.
	 * Both are updated, so whichever list plays next repeats the same way.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		
		// save the new repeat mode to persistent storage
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREFKEY, repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null 
				&& message.length() > 0)
        {
           	showToast(message);
        }
	}

	/**
	 * Re-reads both modes from their sources, so the icons match the stored state after a playlist
	 * swap.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				// Hands this playlist to the service and starts it at the playlist's current
				// index, or at 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}	
					intent.putExtra(APP_ID + ".extra.TRACK_INDEX", trackIndex);
					intent.putExtra(APP_ID + ".extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, the service moves to the previous track.
				// Otherwise only the list's current index moves and the rows are redrawn, without
				// any playback.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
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
			else if (id == R.id.next)
			{
				// Mirrors the previous button: the service advances only when it plays this list,
				// and otherwise only the local index moves.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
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
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes, reading the current one from the stored
				// preference.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Back or an
	 * outside tap goes to cancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
		    .setMessage(message)
	        .setPositiveButton(android.R.string.ok, listener)
	        .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cancelListener)
		    .create();
		dialog.show();
	}
	
	/**
	 * Shows the pause button only when playing is requested and the service plays this list, and
	 * the play button otherwise, so exactly one of the two is visible whenever both buttons exist.
	 */
	private void updatePlayPauseButtons(boolean requestPlaying) 
	{
		boolean playing = false;
		
		if (requestPlaying && isPlayingThisPlaylist())
		{
			// show the pause button and hide the play button
			playing = true;
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the path is non-empty, and the file at the
	 * cache's path for it exists. CacheStateTask calls this from its worker thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null
				&& path != null
				&& path.length() > 0
				&& new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Prepares a freshly loaded list for the service. When the service holds a list that differs
	 * from the current one but is the same playlist, the loaded copy's index is moved to the track
	 * the service is playing, searched first by item and then by uri. A different playlist in the
	 * service returns early and leaves the service untouched. In every other case, the loaded list
	 * takes the service's player state and replaces the service's list.
	 */
	private void mergeLoadedPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				if (!servicePlaylist.isIdentical(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					// find the track that the service is playing in the loaded playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only when it points at the item actually
					// playing. For example, if the index is 3 but item 3 is not the current item,
					// the loaded list is searched instead.
					if (index == -1 || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = loadedPlaylist.indexOfItem(currentItem);
							if (index == -1)
							{
								index = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the loaded list's current index
					// unchanged.
					if (loadedPlaylist.isValidIndex(index))
					{
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id carries the row position that onCreateItemContextMenu set, and the group id
    	// picks the action. A known group that breaks out of the switch still ends in the shared
    	// return true below; only unknown groups reach the base class.
    	int position = item.getItemId();
        if (position != RecyclerView.NO_POSITION)
        {
        	int groupId = item.getGroupId();
        	if (groupId != MENU_GROUP_ID_SHOW_TRACK_INFO)
        	{
	        	switch (groupId)
	        	{
	        	case MENU_GROUP_ID_RINGTONE:
	        		if (ringtoneMenuEnabled) 
	        		{
		        		// Without the write-settings grant, requestWriteSettingsAccess keeps the
		        		// request and opens the system screen, and onActivityResult later resumes
		        		// through setAsSoundWithPermission.
		        		if (canWriteSettings()) 
		        		{
		        			// The second argument is the list position. setAsSoundWithPermission
		        			// keeps it in pendingPosition, and the sound type comes from the
		        			// request code.
		        			setAsSoundWithPermission(REQUEST_SET_RINGTONE, position);
		        			return true;
		        		}
		        		requestWriteSettingsAccess(REQUEST_SET_RINGTONE, position);
		        		return true;
	        		}
	        		break;
	        	case MENU_GROUP_ID_NOTIFICATION_SOUND:
	        		if (notificationMenuEnabled) 
	        		{
		        		if (canWriteSettings()) 
		        		{
		        			setAsSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
		        			return true;
		        		}
		        		requestWriteSettingsAccess(REQUEST_SET_NOTIFICATION_SOUND, position);
		        		return true;
	        		}
	        		break;
	        	case MENU_GROUP_ID_ALARM_SOUND:
	        		if (alarmMenuEnabled) 
	        		{
		        		if (canWriteSettings()) 
		        		{
		        			setAsSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
		        			return true;
		        		}
		        		requestWriteSettingsAccess(REQUEST_SET_ALARM_SOUND, position);
		        		return true;
	        		}
	        		break;
	        	case MENU_GROUP_ID_SHARE:
	        		if (shareMenuEnabled) 
	        		{
			        	String message = null;
	                   	Intent intent = null;
			        	
			        	if (playlist != null)
			        	{
			        		AudioItem selectedItem = playlist.getItem(position);
			        		if (selectedItem != null)
			        		{
			                   	message = buildNowPlayingText(selectedItem);
			                	
			                   	// An item that yields no text is shared as the default source
			                   	// name.
			                   	if (message.length() == 0) 
			                   	{
			                   		// show the default source name
			                   		message = getString(R.string.listening_to, DefaultTextHelper.getDefaultText(this, defaultSourceId));
			                   	}

			    				// launch an intent for sharing
			                   	intent = new Intent(Intent.ACTION_SEND);
			                   	intent.setType("text/plain");
			                   	intent.putExtra(Intent.EXTRA_TEXT, message);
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
			        	
			        	if (intent != null)
			        	{
				        	startActivity(intent);
				        	return true;
			        	}
	        		}
	        		break;
	        	case MENU_GROUP_ID_DOWNLOAD_AND_PLAY:
		        	if (playlist != null)
		        	{
		        		AudioItem selectedItem = playlist.getItem(position);
		        		// Live streams and items that cannot be downloaded fall through to the
		        		// shared return.
		        		if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
		        			// A fresh request code for each download keeps every PendingIntent
		        			// distinct, so one download's play intent does not replace another's.
		        			int requestCode = IdGenerator.next();
		        			String title = selectedItem.title;

		        			// intent that starts playback once the download is complete
		        			Intent playIntent = new Intent(APP_ID + ".audio.action.PLAY", null, this, AudioService.class);
		        			playIntent.putExtra(APP_ID + ".extra.TRACK_INDEX", position);
		        			playIntent.putExtra(APP_ID + ".extra.PLAYER_TYPE", 0);
		        			if (playlist != null)
		        			{
		        				playIntent.putExtra(APP_ID + ".extra.PLAYLIST_ID", playlist.id);
		        			}
		        			playIntent.putExtra(APP_ID + ".extra.PLAYLIST_MANAGER_PREFIX", Audio260767_PlaylistManager.getActionPrefix());
		        			if (title != null && !title.isEmpty())
		        			{
		        				playIntent.putExtra(APP_ID + ".extra.TITLE", title);
		        			}
		        			Intent loadIntent = Audio260767_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
		        			playIntent.putExtra(APP_ID + ".extra.PLAYLIST_LOAD_INTENT",
		        					PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
		        			PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
		        			if (pendingPlayIntent != null)
		        			{
		        				// A bound cache service is called directly; otherwise the download
		        				// is requested by intent, with the play PendingIntent passed as
		        				// AUTOPLAY_INTENT.
		        				if (audioCacheService != null)
		        				{
		        					audioCacheService.startDownload(selectedItem.uri, false, true, pendingPlayIntent);
		        				}
		        				else
		        				{
		        					Intent downloadIntent = new Intent(APP_ID + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        					downloadIntent.putExtra(APP_ID + ".extra.FROM_URI", selectedItem.uri);
		        					downloadIntent.putExtra(APP_ID + ".extra.AUTOPLAY", true);
		        					downloadIntent.putExtra(APP_ID + ".extra.AUTOPLAY_INTENT", pendingPlayIntent);
		        					startService(downloadIntent);
		        				}
		        				getEventName();
		        				getActivityTitleForAnalytics();
		        				return true;
		        			}
		        			// Reached only when no play PendingIntent was produced.
		        			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		        			return true;
						}
					}
		        	break;
	        	case MENU_GROUP_ID_DOWNLOAD:
		        	if (playlist != null)
		        	{
		        		AudioItem selectedItem = playlist.getItem(position);
		        		if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
						{
		        			// A plain download without autoplay, again calling the service
		        			// directly when it is bound.
		        			if (audioCacheService != null)
		        			{
		        				audioCacheService.downloadFile(selectedItem.uri);
		        				return true;
		        			}
		        			Intent intent = new Intent(APP_ID + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        			intent.putExtra(APP_ID + ".extra.FROM_URI", selectedItem.uri);
		        			intent.putExtra(APP_ID + ".extra.AUTOPLAY", false);
		        			startService(intent);
		        			return true;
						}
					}
		        	break;
	        	case MENU_GROUP_ID_CANCEL_DOWNLOAD:
	        		// Cancelling needs a bound cache service; there is no intent fallback for it.
	        		if (playlist != null && audioCacheService != null)
	        		{
	        			AudioItem selectedItem = playlist.getItem(position);
	        			if (selectedItem != null)
	        			{
	        				audioCacheService.cancelDownload(selectedItem.uri);
	        				return true;
	        			}
	        		}
	        		break;
				case MENU_GROUP_ID_PLAY_DOWNLOADED_FILE:
				// Both groups play the row through the same path as a tap.
				case MENU_GROUP_ID_PLAY_FILE:
					playTrack(position);
					
					// log the event, if analytics are enabled
					getEventName();
					getActivityTitleForAnalytics();
					return true;
	            case MENU_GROUP_ID_PAUSE_TRACK:
	            	// Pauses only when the row is the current track of this playlist inside the
	            	// service; any other row falls through.
	            	if (audioService != null 
	            			&& playlist != null 
	            			&& playlist.isSamePlaylist(audioService.getPlaylist())
	            			&& playlist.isCurrentIndex(position))
	            	{	
	            		// this track is playing in the service
	    				audioService.startPosition = 0;
	            		audioService.setResumeOnStart(false);
	            		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            		startService(intent);
	                	return true;
	            	}
	            	break;
	            case MENU_GROUP_ID_STOP_TRACK:
	            	if (audioService != null 
	            			&& playlist != null 
	            			&& playlist.isSamePlaylist(audioService.getPlaylist())
	            			&& playlist.isCurrentIndex(position))
	            	{	
	            		// this track is playing in the service
	    				audioService.startPosition = 0;
	            		audioService.setResumeOnStart(false);
	            		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            		startService(intent);
	                	return true;
	            	}
	            	break;
	            case MENU_GROUP_ID_CLEAR_CACHED_STATE:
	            	// clear the cache state
	            	if (audioService != null 
	            			&& playlist != null)
	            	{
	            		boolean handled = false;
	                	if (playlist.isSamePlaylist(audioService.getPlaylist()) 
	                			&& playlist.isCurrentIndex(position))
	                	{	
	                		// this track is playing in the service
	        				audioService.startPosition = 0;
	                		audioService.setResumeOnStart(false);
	                		audioService.seekTo(0);

	                		// let the cache service clear the cache items as well
	                		if (audioCacheService != null)
	                		{
	    						audioCacheService.setProgress(playlist.getItemUri(position), 0);
	                		}
	                		handled = true;
	                	}
	                	else if (audioCacheService != null)
	                	{
	                		// this track is not playing in the service; just
	                		// let the cache service clear the cache items
    						audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    		handled = true;
	                	}
	                	
	                	if (handled)
	                	{
	                		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		                	if (adapter != null)
		                	{
		                		adapter.notifyDataSetChanged();
		                		return true;
		                	}
	                	}
	            	}
	            	break;
				case MENU_GROUP_ID_DELETE_DOWNLOADED_FILE:
	            	if (playlist != null)
	            	{
	            		AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(selectedItem.uri);
								return true;
							}
							Intent intent = new Intent(APP_ID + ".AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(APP_ID + ".extra.FROM_URI", selectedItem.uri);
							startService(intent);
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
	        	}
        	}
        	else if (playlist != null)
        	{
	        	// The info request is handed to the progress dialog: onPrepareDialog reads
	        	// pendingItem and starts the matching fetch.
	        	AudioItem selectedItem = playlist.getItem(position);
	        	if (selectedItem != null)
	        	{	
	        		// the dialog starts the task to get the info
	        		selectedItem.type.isLiveStream();
	        		pendingItem = selectedItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
	        	}
        	}
        	return true;
        }
        return super.onContextItemSelected(item);
   }

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) 
	{
        if (playlist != null && playlist.isValidIndex(position)) 
        {
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
            	menu.setHeaderTitle(item.title);
            	menu.add(MENU_GROUP_ID_SHOW_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
    		if (ringtoneMenuEnabled && hasPhoneService()) 
    		{
    			menu.add(MENU_GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    		}
    		if (notificationMenuEnabled)
    			menu.add(MENU_GROUP_ID_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    		if (alarmMenuEnabled)
    			menu.add(MENU_GROUP_ID_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    		if (shareMenuEnabled) 
        		menu.add(MENU_GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		ViewStub controlsViewStub;
		
        super.onCreate(savedInstanceState);
        // Fetched once and reused by onStart and onStop for every receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio260767_activity_title);

		controlsViewStub = findViewById(R.id.music_controls);
		if (controlsViewStub != null)
		{
			// Inflates the control bar layout into the stub; a null result hides the stub.
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated root keep the id from its own layout.
			controlsViewStub.setInflatedId(View.NO_ID);
			View controlsLayout = controlsViewStub.inflate();
			if (controlsLayout == null)
			{
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		// get the references to the key controls
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);

		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		
        if (defaultSourceId == -1) {
            defaultSourceId = DefaultTextHelper.getDefaultTextId(this);
        }
        
	    // prepare to load/expand the playlist only if there is no info dialog to show
		boolean showTrackInfoNow = false;
		// Restores the state written by onSaveInstanceState, so the keys here must match the ones
		// written there exactly.
		if (savedInstanceState != null)
		{
			// get the state information for the track info dialog
			showTrackInfoNow = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showTrackInfoNow;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running when the activity was recreated counts as a dialog to
			// show, and its progress dialog will start the fetch again.
			if (pendingItem != null)
			{
				// the task will be started by the dialog 
				showTrackInfoNow = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// load the last title read from the service
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}					
			
		    // restore the refresh action state
		    refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		intent = getIntent();
		boolean autoStartFromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			autoStartFromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh launch; a recreation or a notification launch never
		// starts it.
		autoPlayPending = (savedInstanceState == null && !autoStartFromNotification); 
		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so no request is started here.
		if (!Audio260767_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio260767_track_types, R.array.Audio260767_track_files);
					
			if (playlistExpandable)
			{
	    	    // show the refresh action button so an expand can be forced
				refreshNeeded = true;
				
				// request a load of the playlist if it is expired; if the playlist does not exist, the
				// receiver of the broadcast will start an expand operation
				if (!trackInfoShowing && !showTrackInfoNow)
				{
					// A list older than one day is expanded again. When a dialog is pending, 0 is
					// passed instead of a day.
					loadPlaylistIfStale(EXPAND_PLAYLIST_AFTER_MILLISECONDS);
				}
				else
				{
					loadPlaylistIfStale(0L);
				}
			}
			else
			{
				// construct a new playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = PLAYLIST_PATH;
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio260767_track_files, R.array.Audio260767_track_titles, R.array.Audio260767_track_descriptions, R.array.Audio260767_track_types);
				tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
	
	    	    this.refreshPlaylistView(); 
			}
		}
		else
		{
			// the playlist will be loaded when the manager is done expanding
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio260767_track_types, R.array.Audio260767_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner is shown for an expand only, not for a plain load.
			if (Audio260767_PlaylistManager.isExpanding(this))
			{
        	    startRefreshSpinner();
			}
		}
		
		// change the default volume control stream to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		
		// A value of -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies
		// a color.
		applyThemeColors(-1);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is rebuilt from the resource each time, so the kept or removed items follow
        // shareActionEnabled and refreshNeeded.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) 
		{
        	// show the "Share" menu item on the action bar
			MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
            	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if (shareMenuItem != null) {
                	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                	shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
		}
        else
		{
			menu.removeItem(R.id.share);
		}
        
        if (refreshNeeded)
		{
            // Keeping the item lets startRefreshSpinner expand its action view, and a spinner
            // requested before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressOn)
            {
            	startRefreshSpinner();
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the stored shuffle and repeat modes in their sub-menus
		MenuItem item = menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
		if (item != null)
			item.setChecked(true);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		// Maps ONE_TRACK to repeat_mode_single and ALL_TRACKS to repeat_mode_all; any other mode
		// checks repeat_mode_off.
		item = menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
		if (item != null)
			item.setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
    	// A fetch still running is cancelled, so its callback does not try to show a dialog on a
    	// destroyed activity.
    	if (pendingTask != null) {
    		pendingTask.cancel(true);
    		pendingTask = null;
    	}
    	pendingItem = null;
    	audioService = null;
    	
       super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id)
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before the rebuild, so refreshPlaylistView can scroll
			// back to it.
			savePlaybackState();

			// kick off the spinner and launch the expander 
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) 
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) 
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) 
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share:
		{
        	String statusTitle = "";
			// A prepared service supplies its now-playing text plus a shareable link. Otherwise
			// the current playlist item is described, and an empty result falls back to the
			// default source name.
			if (audioService != null
					&& audioService.isPrepared())
			{
				String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null 
                		&& trackTitle.length() > 0
                		&& !trackTitle.equals(getString(R.string.no_track)))
        		{
        			statusTitle = getString(R.string.listening_to, trackTitle);
        		}
            	
    			AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null 
						&& currentItem.hasShareableUri())
				{
					if (statusTitle.length() > 0)
						statusTitle += " ";
					statusTitle += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				statusTitle = buildNowPlayingText(playlist.getCurrentItem());
			}
			
           	if (statusTitle.length() == 0) 
           	{
           		// show the default source name
           		statusTitle = getString(R.string.listening_to, DefaultTextHelper.getDefaultText(this, defaultSourceId));
           	}

			Intent intent = new Intent(Intent.ACTION_SEND);
           	intent.setType("text/plain");
           	intent.putExtra(Intent.EXTRA_TEXT, statusTitle);
			startActivity(intent);
			handled = true;
		} break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		
		// Only unhandled items reach the base class, whose result is passed through.
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		
		return true;
	}

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state on every pause, so they survive even if the
        // activity is not resumed.
        savePlaybackState();
        retainedForConfigChange = false;
    }
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		TextView titleText;
		View labelView;
		View lineView;
		TextView valueView;
	    // Every section below (artist, album, year, stream stats, description) shows its heading,
	    // divider and text only when its string is non-empty, and hides all three otherwise.
	    if (id == TRACK_INFO_DIALOG)
	    {
			if (trackInfoShowing && trackInfoView != null)
			{
            	titleText = trackInfoView.findViewById(R.id.title_text);
			    if (titleText != null)
			    	titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			    		
				// artist
				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				valueView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (valueView != null)
    				{
        				valueView.setText(trackInfoArtist);
	        			valueView.setVisibility(View.VISIBLE);
    				}
        		}
        		else 
        		{
        			if (labelView != null)
        				labelView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (valueView != null)
        				valueView.setVisibility(View.GONE);
        		}
				
				// album
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				valueView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (valueView != null)
    				{
        				valueView.setText(trackInfoAlbum);
	        			valueView.setVisibility(View.VISIBLE);
    				}
        		}
        		else 
        		{
        			if (labelView != null)
        				labelView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (valueView != null)
        				valueView.setVisibility(View.GONE);
        		}
				
				// year
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				valueView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (valueView != null)
    				{
        				valueView.setText(trackInfoYear);
	        			valueView.setVisibility(View.VISIBLE);
    				}
        		}
        		else 
        		{
        			if (labelView != null)
        				labelView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (valueView != null)
        				valueView.setVisibility(View.GONE);
        		}
				
				// Shoutcast info
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (valueView != null)
    				{
        				valueView.setText(trackInfoShoutcast);
	        			valueView.setVisibility(View.VISIBLE);
    				}
        		}
        		else 
        		{
        			if (labelView != null)
        				labelView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (valueView != null)
        				valueView.setVisibility(View.GONE);
        		}
				
				// description
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				valueView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (labelView != null)
						labelView.setVisibility(View.VISIBLE);
        			if (lineView != null)
        				lineView.setVisibility(View.VISIBLE);
        			if (valueView != null)
    				{
        				valueView.setText(trackInfoDescription);
	        			valueView.setVisibility(View.VISIBLE);

	        			// restore the scroll position of the dialog
	        			final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
	        			if (scrollView != null)
	        			{
	        				// Posted rather than run now, so the saved scroll offset is applied
	        				// after the description text set above has been laid out.
	        				scrollView.post(new Runnable() {
	        					@Override
	        					public final void run() {
	        						scrollView.scrollTo(0, trackInfoScrollY);
	        					}
	        				});
	        			}
    				}
        		}
        		else 
        		{
					if (labelView != null)
						labelView.setVisibility(View.GONE);
        			if (lineView != null)
        				lineView.setVisibility(View.GONE);
        			if (valueView != null)
        				valueView.setVisibility(View.GONE);
        		}
			}
	    }
	    else if (id == GETTING_TRACK_INFO_DIALOG)
	    {
			// Starts the background fetch for pendingItem: stream stats for live streams, an asset
			// task for bundled files, and a file task otherwise. With no pending item, the
			// progress dialog is simply removed.
			final AudioItem item = pendingItem;
			if (item != null)
			{
    			if (item.type.isLiveStream())
    			{
    				// A url equal to lastBadHtml skips the network fetch and shows the item's own
    				// fields with empty stats.
    				if (isNewBadHtml(item.uri))
    				{
    					pendingItem = item;
	    				StreamInfoTask task = new StreamInfoTask(
	    						new StreamInfoTask.IsBackgroundTask()
		    					{
									@Override
									public void processResult(String url, ListenerStats stats)
									{
										showTrackInfo(item, stats);
									}
		    					});
	    				pendingTask = task;
	    				task.execute(new String[]{item.uri});
	    				return;
    				}
    				showTrackInfo(item, ListenerStats.empty());
    				return;
    			}

    			pendingItem = item;
    			FileInfoTask.IsBackgroundTask listener = new FileInfoTask.IsBackgroundTask()
    			{
					@Override
					public void processResult(String uri, final FileInfo info)
					{
						// A null file result falls back to the item's own fields through
						// showTrackInfo.
						if (info == null)
						{
							showTrackInfo(item, ListenerStats.empty());
							return;
						}
						// Cleared here, before the post, so a cancel arriving in between finds no
						// task to cancel.
						pendingTask = null;
						pendingItem = null;
						
						if (handler != null) 
						{
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									trackInfoTitle = info.getTitle();
									trackInfoAlbum = info.getAlbum();
									trackInfoArtist = info.getArtist();
									trackInfoYear = info.getYear();
									trackInfoShoutcast = "";
									trackInfoDescription = info.getDescription();
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(TRACK_INFO_DIALOG);
								}
							});
						}
				   }
				};
				// Asset paths are joined with the playlist folder when it is set; for example,
				// folder "music" and uri "a.mp3" give "music/a.mp3".
				if (item.isAsset())
				{
	    			AssetInfoTask task = new AssetInfoTask(listener);
		    		pendingTask = task;
					try {
						String path = item.uri;
						String folder = playlist.folder;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
        				task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch (IOException e) {
						e.printStackTrace();

						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG);
									setTrackInfo(item, ListenerStats.empty());
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(TRACK_INFO_DIALOG);
							    }
							});
						}
					}
					return;
				}
    			FileInfoTask task = new FileInfoTask(listener);
	    		pendingTask = task;
			    task.execute(new String[]{item.uri});
			    return;
			}
			if (handler != null) 
			{
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GETTING_TRACK_INFO_DIALOG);
				    }
				});
			}
	    }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog returnValue;
		ProgressDialog progressDialog;
		switch (id)
		{
		case TRACK_INFO_DIALOG:
			// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
			// children.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			returnValue = new AlertDialog.Builder(this)
				    .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							trackInfoShowing = false;
						}
				    })
				    .setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							trackInfoShowing = false;
						}
				    })
				    .create();
			break;
		case GETTING_TRACK_INFO_DIALOG:
		    progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface d) {
							// A cancel does nothing while no task is pending, so the dialog stays
							// managed.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
							    removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						}
			        });
			returnValue = progressDialog;
			break;
		default:
			returnValue = super.onCreateDialog(id);
			break;
		}
		return returnValue;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each granted code runs setAsSound for the position saved when the request was made; a
		// denial does nothing more.
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				// pendingPosition holds the list position saved when the request was made.
				setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, granted or not, so a stale position cannot be reused.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only an expandable playlist needs checking when the screen comes back from the
		// background.
		if (playlistExpandable)
		{
	        AdHelper.onActivityRestart();
        	
	    	// get the current state of the playlist and perform an action based on it
        	PlaylistStatus playlistStatus = Audio260767_PlaylistManager.readStatus(this);
        	// An EXPANDED status starts a new expand; a SAVED one reloads only when the file is
        	// older than a day.
        	if (playlistStatus == PlaylistStatus.EXPANDED)
        	{
	    		expandPlaylist();
	    		return;
        	}
        	if (playlistStatus == PlaylistStatus.SAVED)
        	{
				// kickoff a load of the playlist if it is old
				loadPlaylistIfStale(EXPAND_PLAYLIST_AFTER_MILLISECONDS);
        	}
		}
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
		// A fetch in progress is saved so the progress dialog can restart it after recreation.
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The live scroll offset is read from the dialog's view, but only while that dialog is
		// showing.
		if (trackInfoShowing && trackInfoView != null)
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
        // save key state information
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// save the last title read from the service
		outState.putString("StatusText", statusText);
    }
 	
	@Override
	protected void onStart() {
		super.onStart();
		
        // The playback type is re-read on every start, so changes made elsewhere take effect here.
        playbackType = PodcastPreferences.getPlaybackType(this);

		// Marked as binding before the call, so a second onStart or playTrack does not bind again
		// while the connection is pending.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent(APP_ID + ".audio.action.START", null, this, AudioService.class);
			intent.putExtra(APP_ID + ".extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			// Records the result of bindService; a failed bind leaves the flag false, so the next
			// onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// register the receivers
		if (audioServiceReceiver == null)
		{
			// Each receiver is created only when none is registered, so repeated onStart calls do
			// not register twice.
			IntentFilter playerFilter = new IntentFilter(APP_ID + ".broadcast.STATE_CHANGED");
			playerFilter.addAction(APP_ID + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
			playerFilter.addAction(APP_ID + ".broadcast.POSITION_CHANGED");
			playerFilter.addAction(APP_ID + ".broadcast.TRACK_CHANGED");
			playerFilter.addAction(APP_ID + ".broadcast.ERROR");
			playerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			    broadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter ringFilter = new IntentFilter(APP_ID + ".SetRingtoneService.RINGTONE_SET");
			ringFilter.addAction(APP_ID + ".SetRingtoneService.ERROR");
			ringFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			   broadcastManager.registerReceiver(ringtoneReceiver, ringFilter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(APP_ID + ".Audio260767.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(APP_ID + ".Audio260767.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(APP_ID + ".Audio260767.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(APP_ID + ".Audio260767.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(APP_ID + ".Audio260767.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		// Refreshes the controls at once, because a running service may already be playing this
		// list.
		updateControls();
	}
    
    @Override
	protected void onStop() {		
		super.onStop();

		// The list is saved only when the manager is idle, so a load or expand in progress is not
		// overwritten.
		if (playlistExpandable && !Audio260767_PlaylistManager.isLoadingOrExpanding(this))
		{
			savePlaylistFile();
		}
		
		// The task reads activity fields from its worker thread, so it is cancelled before the
		// services go away.
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		
		// A bind still on its way to onServiceConnected is unbound too.
		if (serviceBound || serviceBinding)
		{
			// A bind that has not yet connected is unbound too, since serviceBinding is also
			// checked.
			unbindService(audioConnection);
			Audio260767.this.serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
            broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		
		// remove references to some views
		trackTitleView = null;
		// These two views are looked up again on the next start.
		seekBar = null;
		// Collapses the spinner even if the manager is still working; the playlist broadcast will
		// set things right later.
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A value of -1 keeps the current control bar background and changes only the tints.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
        }
        applyThemeColors(textColor);
	}

    @Override
    protected void onUserLeaveHint() {
    }    
    
	@Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

    /**
     * Apply the supplied color, or the toolbar theme's colors, to the music controls.
     *
     * @param tintColor The new primary color, or -1 to use the toolbar theme
     */
    private void applyThemeColors(int tintColor) {
    	// A value of -1 takes the text color of the toolbar theme. When that theme is missing,
    	// primaryTint keeps its previous value. Note that -1 is also opaque white as an ARGB
    	// value, so passing white selects the theme path.
    	if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryTint = tintColor;
            }
        } else {
            primaryTint = tintColor;
        }
        
        // secondaryTint starts equal to primaryTint, and the theme then derives an inactive
        // variant from it.
        secondaryTint = primaryTint;
        final int controlTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (controlTheme != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(
                    ThemeUtils.resolveTheme(this, controlTheme), primaryTint);
        }

        // Play, pause, previous, next and the time texts use the primary tint; shuffle and repeat
        // start with the secondary tint until their icons are updated.
        ImageView v;
        v = findViewById(R.id.play);
        if (v != null)
        	v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        v = findViewById(R.id.pause);
        if (v != null)
        	v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        TextView txtv = findViewById(R.id.track_title);
        if (txtv != null)
        	txtv.setTextColor(primaryTint);
        txtv = findViewById(R.id.time_current);
        if (txtv != null)
        	txtv.setTextColor(primaryTint);
        v = findViewById(R.id.prev);
        if (v != null)
        	v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        v = findViewById(R.id.next);
        if (v != null)
        	v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		v = findViewById(R.id.indicator_shuffle);
		if (v != null)
			v.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		v = findViewById(R.id.indicator_repeat);
		if (v != null)
			v.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        txtv = findViewById(R.id.time_total);
        if (txtv != null)
        	txtv.setTextColor(primaryTint);
    }

    /** Returns the preferences that store the shuffle and repeat modes. */
	private SharedPreferences getActivityPreferences() 
	{
		return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
	}
    
    /**
     * The stored preference comes first, with OFF as the default when none is stored. The
     * playlist, service and OFF fallbacks apply only when preferences is null. valueOf throws if
     * the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
        SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE_PREFKEY, Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Works like getRepeatMode: the stored preference comes first with SEQUENTIAL as its default,
	 * and the other sources are consulted only when preferences is null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
        SharedPreferences preferences = getActivityPreferences();
		if (preferences != null)
		{
			// default shuffle mode is off
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE_PREFKEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
    
    /**
     * Writes the first fully visible row, and, when a playlist exists, its player state name and
     * current index, to the activity's own preferences. Nothing is written while layoutManager is
     * null.
     */
    private void savePlaybackState()
	{
    	int listIndex;
        if (layoutManager != null)
        {
        	// NO_POSITION means no row is fully visible, and it is stored as 0.
        	// refreshPlaylistView scrolls back to this value.
        	listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (listIndex == RecyclerView.NO_POSITION) 
        	{
        		listIndex = 0;
        	}
        		
            // store the current visible item position
    		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    		if (preferences != null)
    		{
    			SharedPreferences.Editor editor = preferences.edit();
    			if (editor != null)
    			{
	    			editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
	    			editor.commit();
    			}
    		}
        }
	}

    /**
     * True only when the service is bound, a playlist exists, and the service's list is the same
     * playlist. Most UI updates use this test to ignore playback of other lists.
     */
    private boolean isPlayingThisPlaylist()
    {
    	return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
	/**
	 * Before Android M, writing system settings needs no runtime grant, so this returns true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * True when the phone type is anything other than PHONE_TYPE_NONE, and also when no
	 * TelephonyManager is available.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, the spinner starts now and the deferred flag is cleared; without
	 * it, only the flag is set for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		refreshProgressOn = false;
    	}
    	else
    	{
    		// the menu item is not created yet so indicate that the spinner is needed later
    		refreshProgressOn = true;
    	}
	}

	/**
	 * Re-finds the seek bar when onStop has dropped it, then zeroes both the bar and the time
	 * text.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeCurrent(time0);
	}
			
	/**
	 * Clears the deferred flag even when there is no item, so a later menu build does not start a
	 * spinner.
	 */
	private void stopRefreshSpinner()
	{
    	if (refreshMenuItem != null)
    	{
    		MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	refreshProgressOn = false;
	}
	
	private void updateControls() {
		// The seek bar is looked up on every call, because onStop clears the reference.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// When this list is playing, the bar follows the service; otherwise the whole bar is
			// reset to the idle no_track state.
			if (audioService != null 
					&& isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// show the current track
                	if (trackTitleView == null
                			|| statusText == null
                			|| statusText.equals(getString(R.string.no_track)))
                	{
                		setTrackTitle(audioService.getNowPlayingText());
                	}
					
					int current = audioService.getCurrentPosition();
					String currentTimeText;
					if (current != -1)
					{
						seekBar.setProgress(current);
						currentTimeText = TimeFormat.format(current);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeText = time0;
					}
					setTimeCurrent(currentTimeText);
					
					// A duration of -1 shows 0:00, and a playing service starts the one-second
					// progress updater.
					int total = audioService.getDuration();
					setTimeTotal(total != -1 ? TimeFormat.format(total) : time0);

					// start the progress updater if necessary
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Only a user drag seeks, and only while
				// the service plays this list; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
						    public final void onProgressChanged(SeekBar seekBar,
						            int progress, boolean fromUser) {
						    	if (fromUser && Audio260767.this.audioService != null)
						    	{
									if (isPlayingThisPlaylist())
									{
										// seek to the new location
										Audio260767.this.audioService.seekTo(progress);
									}
						            setTimeCurrent(TimeFormat.format(progress));
						    	}
						    }

							@Override
						    public final void onStartTrackingTouch(SeekBar seekBar) {
						    }

							@Override
						    public final void onStopTrackingTouch(SeekBar seekBar) {
						    }
						});

				// the play and pause controls are mutually exclusive
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// disable the seek bar
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				
				// reset the "Now Playing" text
				setTimeCurrent(time0);
				setTimeTotal(time0);
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();
				
				// Rows are redrawn so none of them keeps showing a play state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager receives the list through the static setLoadedPlaylist and not through the
	 * intent, so it must be set before startService.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent(APP_ID + ".Audio260767.PlaylistManager.action.SAVE", null, this, Audio260767_PlaylistManager.class);
		intent.putExtra(APP_ID + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio260767_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		// Blinking runs until a Preparing, Playing or Stopped broadcast, or an idle
		// updateControls, stops it.
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}
	
	private void stopBlinking() {
		// Stops only once the time view has been found, and leaves the view visible so a stop does
		// not freeze it hidden.
		if (blinkHelper != null
				&& timeCurrentView != null)
		{
			blinkHelper.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
    public void onItemClick(int position) {
    	// A negative position, such as NO_POSITION, is ignored.
    	if (position < 0)
    		return;

    	playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    
    private void expandPlaylist()
    {
        // The manager starts from an empty template that carries the id, update mode, stored modes
        // and owner class. It receives the resource array ids, expands them, saves the result, and
        // then broadcasts PLAYLIST_EXPANDED or ERROR, which stop the spinner started here.
        Intent managerIntent = new Intent(APP_ID + ".Audio260767.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio260767_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_PATH;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
        Audio260767_PlaylistManager.setLoadedPlaylist(builder.build());
		managerIntent.putExtra(APP_ID + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio260767_track_files);
		managerIntent.putExtra(APP_ID + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio260767_track_titles);
		managerIntent.putExtra(APP_ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio260767_track_descriptions);
		managerIntent.putExtra(APP_ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio260767_track_types);
        managerIntent.putExtra(APP_ID + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra(APP_ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

	    startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
        	return;
        
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) 
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio260767));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
		
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// Scrolls back to the row saved by savePlaybackState, or to 0 when none was saved.
			int listIndex = preferences.getInt("listIndex", 0);
	        if (layoutManager != null)
	        {
	            layoutManager.scrollToPosition(listIndex);
	        }
		}
		
	    if (playlist != null 
	    		&& audioService != null)
	    {
	    	// A requested track plays only when the service is stopped, or paused on a different
	    	// list. The request is consumed either way, so it cannot fire twice.
	    	if (autoPlayTrack >= 0)
	    	{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist)
				{
					// play the requested track
					playTrack(autoPlayTrack);
				}
			    autoPlayTrack = -1;
	    	}
	    	else
			{
	    		// Without a pending auto-play there is nothing to start; otherwise track 0 plays
	    		// under the same stopped-or-paused-elsewhere rule.
	    		if (!autoPlayPending)
	    		{
	    			return;
	    		}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| audioService.isPaused() && !samePlaylist)
				{
					// auto-play the first track
					playTrack(0);
				}
			}
	    	autoPlayPending = false;
		}
	}

    private void setTrackTitle(String title) {
    	// save the string to keep it from being lost on a configuration change
    	statusText = title;
    	
    	if (trackTitleView == null)
        {
    		trackTitleView = findViewById(R.id.track_title);
        }
    	if (trackTitleView != null)
    		trackTitleView.setText(title);
	}

    /**
     * Makes trackIndex current, looks up the row's item through the adapter, and, when both the
     * item and the service exist, sends a play intent for that index. If the service is not bound
     * yet, it binds with the same intent and returns, leaving the control update to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
    	AudioItem item = null;
    	
    	if (playlist != null)
    	{
	        playlist.setCurrentIndex(trackIndex);
    	}
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
        	item = adapter.getItem(trackIndex);
        }
        if (item != null 
        		&& audioService != null)
        {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
    		audioService.setResumeOnStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(APP_ID + ".extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
        	// Forces setTrackTitle to look up the title view again.
        	trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
            updateControls();
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// On return from the settings screen, a granted permission resumes the saved request
		// through the storage permission check. A refusal drops the request.
		if (requestCode == REQUEST_CHANGE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (this.pendingRequestCode != -1 
						&& this.pendingPosition != -1)
				{
					// settings were successfully changed
					setAsSoundWithPermission(this.pendingRequestCode, this.pendingPosition);
				}
			}
			else
			{
				// settings were not successfully changed
				this.pendingRequestCode = -1;
				this.pendingPosition = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
    private boolean isNewBadHtml(String url) {
    	// True for any non-null url other than the one stored in lastBadHtml.
    	return url != null && !url.equals(lastBadHtml);
    }

	private void setTimeCurrent(String time) {
		if (timeCurrentView == null)
        {
    		timeCurrentView = findViewById(R.id.time_current);
        }
    	if (timeCurrentView != null)
    		timeCurrentView.setText(time);
	}
	
	private void setTimeTotal(String time) {
		if (timeTotalView == null)
        {
    		timeTotalView = findViewById(R.id.time_total);
        }
		if (timeTotalView != null)
			timeTotalView.setText(time);
	}

	/**
	 * Needs mounted external storage and a valid row. It refuses live streams, and refuses
	 * ringtones on devices without a phone service, each with a toast naming the sound type.
	 * Otherwise it passes the item, the playlist folder and the type to SetRingtoneService.
	 */
	private void setAsSound(int position, int soundType) 
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) 
        {
        	AudioItem item = null;
        	
        	if (playlist != null)
            {
        		if (playlist.isValidIndex(position))
        		{
        			item = playlist.getItem(position);
        		}
        		
        		if (item != null)
        		{
                   	if (item.type.isLiveStream())
                   	{
                		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                   	}
                   	else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE)
                	{
                    	Intent intent = new Intent(this, SetRingtoneService.class);
                    	intent.putExtra(APP_ID + ".SetRingtoneService.AUDIO_ITEM", item);
                    	intent.putExtra(APP_ID + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    	intent.putExtra(APP_ID + ".SetRingtoneService.RINGTONE_TYPE", soundType);
                    	startService(intent);
                	}
                	else
                	{
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
	}
    
    /**
     * Only the three RingtoneManager types used here are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
		String soundTypeName;
		
		switch (soundType)
		{
		case RingtoneManager.TYPE_ALARM:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			soundTypeName = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}

	/**
	 * The first argument is one of the REQUEST_SET_* codes, kept as pendingRequestCode. OK opens
	 * the system write-settings screen for this package with REQUEST_CHANGE_SETTINGS, and
	 * onActivityResult resumes from there; any other choice clears the pending request.
	 */
	private void requestWriteSettingsAccess(int soundType, int position) {
		pendingRequestCode = soundType;
		pendingPosition = position;
		String title = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
		{
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					// clear the pending request code
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					// launch the settings so the user can grant this permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + APP_ID));
                    startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                    break;
				default:
					// clear the pending request code
					pendingRequestCode = -1;
					pendingPosition = -1;
					break;
				}	
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog) {
				// clear the pending request code
				pendingRequestCode = -1;
				pendingPosition = -1;				
			}
		};
		showPermissionDialog(title, listener, cancelListener);
	}

	/** Brings the cache states of the playlist's items in line with the files and the player. */
	final class CacheStateTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground and onPostExecute read the activity's fields
		 * through it.
		 */
		Audio260767 activity;

		/**
		 * Walks every item of the activity's playlist, stopping early on cancel, and fixes each
		 * cache entry's download flag against the files on disk. With a bound player, it also
		 * queues downloads, stops stale play states and records the current item's state. The
		 * result is a Boolean that is true when anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean downloadAllowed = DeviceState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When another list is playing, an empty item stands in for the current one;
					// isCurrent is used only together with isPlayingList.
					AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded flag without a file on available storage is
								// cleared. A DOWNLOADED status without the flag is turned into the
								// flag when the file exists, or into NONE when it does not.
								if (cacheItem.downloaded) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								// The status is read from the entry fetched above, so a change
								// made just now by setStatus is not seen in this check.
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued items start downloading only when downloads are allowed
								// and the item is a downloadable non-stream. PLAYING or STREAMING
								// on any other item becomes STOPPED.
								if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!isPlayingList || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while playing, or PAUSED
							// while paused; in any other state it is skipped.
							if (isPlayingList && isCurrent) {
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a player, only the download flags are reconciled.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasEntry(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A downloaded entry whose file is present needs no change; a
								// missing file clears the flag.
								if (cacheItem.downloaded) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									// Entries without the flag are touched only when their status
									// is DOWNLOADED.
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.localPath)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								// Every entry that reaches this point was updated by one of the
								// branches above.
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The rows are redrawn only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
