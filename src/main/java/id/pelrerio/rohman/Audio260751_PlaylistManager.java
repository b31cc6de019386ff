/*
 * Background intent service that loads, expands and saves one shared playlist, reporting each
 * outcome as a local broadcast. LOAD, EXPAND and SAVE intents are run one at a time by
 * onHandleIntent on the IntentService worker thread, while CANCEL is acted on as soon as it
 * arrives in onStartCommand so it can stop the job already running. A loaded or expanded playlist
 * is kept in the static currentPlaylist, which later EXPAND and SAVE requests read. Each setStatus
 * call also writes the status to private shared preferences, so the static getStatus, isBusy and
 * related checks can read it from any component.
 */
package id.pelrerio.rohman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio260751_PlaylistManager extends IntentService {
	/**
	 * Start actions: createLoadIntent builds LOAD, onHandleIntent matches LOAD, EXPAND and SAVE,
	 * and onStartCommand matches CANCEL.
	 */
	private static final String ACTION_LOAD = "id.pelrerio.rohman.Audio260751.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "id.pelrerio.rohman.Audio260751.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "id.pelrerio.rohman.Audio260751.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "id.pelrerio.rohman.Audio260751.PlaylistManager.action.CANCEL";

	// Suffixes appended to the action prefix
	private static final String ACTION_BROADCAST_ERROR = "broadcast.ERROR";
	/**
	 * For example, a loaded playlist is announced with the action
	 * id.pelrerio.rohman.Audio260751.PlaylistManager.broadcast.PLAYLIST_LOADED, the prefix plus
	 * this suffix.
	 */
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use a prefix without Audio260751, unlike the actions; the same keys are used in
	 * start intents and in result broadcasts.
	 */
	private static final String EXTRA_FILENAME = "id.pelrerio.rohman.PlaylistManager.extra.FILENAME";
	/**
	 * Maximum file age for LOAD; 0 turns off the age check in loadPlaylist, and an absent extra
	 * defaults to one day in onHandleIntent.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "id.pelrerio.rohman.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "id.pelrerio.rohman.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "id.pelrerio.rohman.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Resource ids of the string arrays EXPAND reads to build the expanded playlist; an absent
	 * extra gives 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "id.pelrerio.rohman.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "id.pelrerio.rohman.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "id.pelrerio.rohman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "id.pelrerio.rohman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * EXPAND saves the expanded playlist only when this is true and the filename is not the empty
	 * string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "id.pelrerio.rohman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate; every result and error broadcast goes through it.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by CANCEL in onStartCommand and never reset here, so afterwards each LOAD or EXPAND on
	 * this instance reports as cancelled; volatile because it is written on the main thread and
	 * read on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a single service instance; replaced after a successful load or
	 * expansion or through setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile so onStartCommand and onDestroy, on the main thread, can cancel the expander or
	 * loader the worker thread is using; playlistLoader is replaced on every load and save.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistFile playlistLoader;
	/**
	 * In-memory copy of the last setStatus value, put into error and not-loaded broadcasts; the
	 * initial UNKNOWN is not written to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio260751_PlaylistManager() {
		super("Audio260751_PlaylistManager");
	}

	/**
	 * Returns null on cancel, failure, stale age, missing file or IO error. A cancelled loader
	 * leaves the status as it was; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAge) {
		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Captured before loading, so the time spent loading does not count toward the
				// file's age.
				final long currentTime = System.currentTimeMillis();

				playlistLoader.load(this, playlistFile);
				// Stop if the loader was cancelled or failed
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: with maxAge 86400000 (one day) a file stamped 90000000 ms ago is STALE,
				// a timestamp in the future gives a negative age and is STALE too, and maxAge 0
				// skips the check entirely.
				long fileAge = currentTime - playlistLoader.timestamp;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
					// Playlist is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// FRESH is stored and AudioService is told here, before onHandleIntent checks for
				// a cancel and sends its broadcast.
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a null
	 * or empty filename, or an IOException sets ERROR_SAVING and sends an error broadcast instead.
	 */
	private void savePlaylist(final Playlist playlist, final String playlistFile) {
		if (playlist != null && playlistFile != null && !"".equals(playlistFile)) {
			setStatus(PlaylistStatus.SAVING);
			// The saver replaces playlistLoader; while the status is SAVING, onDestroy does not
			// mark it cancelled.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null) return;

			try {
				playlistLoader.save(this, playlistFile);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFile, null);
				return;
			}

			// SAVED is committed before the broadcast, so a receiver that calls getStatus already
			// sees it.
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, playlistFile);
			broadcaster.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFile, null);
		}
	}

	/**
	 * Max age 0 means the file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio260751_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the preferences file named by the action prefix without its trailing dot,
	 * id.pelrerio.rohman.Audio260751.PlaylistManager, so it works from any context; UNKNOWN when
	 * no status was stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences sp = context.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE
		);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					sp.getString("STATUS", PlaylistStatus.UNKNOWN.name())
			);
		}

		return status;
	}

	/**
	 * Only LOADING and EXPANDING count as busy; SAVING is covered by isSavingOrExpanding instead.
	 */
	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sends broadcast.ERROR with the current status name as the cause, plus the filename or
	 * playlist id when not null.
	 */
	private void broadcastError(String playlistFile, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFile != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Serves as the prefix of every broadcast action and, without its last dot, as the preferences
	 * file name, so changing it changes both.
	 */
	public static String getActionPrefix() {
		return "id.pelrerio.rohman.Audio260751.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * commit writes synchronously, so the stored status is current before any broadcast that
	 * follows the call.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		SharedPreferences sp = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}



	@Override
	public void onCreate() {
		super.onCreate();

		// Made before any intent is handled, since every handler broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled unless a save is in progress, so an ongoing save is left
		// alone while a load is stopped.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving())
		) {
			// Notify the playlist loader to stop
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// Notify the playlist expander to stop
			playlistExpander.cancel();
		}
        
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so isBusy reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 3600 * 1000);
				
				if (playlistFile != null && !"".equals(playlistFile)) {
					final Playlist playlist = loadPlaylist(playlistFile, maxAge);
					// A cancel outweighs the load result: even a loaded playlist is reported as
					// CANCELLED_LOADING and currentPlaylist is not replaced, though AudioService
					// was already told in loadPlaylist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFile, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast, so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// EXTRA_STATUS tells why: STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFile);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is reported as ERROR_LOADING without any load
					// attempt.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFile, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// Read once, so a setCurrentPlaylist call from another thread cannot swap the
				// playlist during expansion.
				final Playlist originalPlaylist = currentPlaylist;

				if (originalPlaylist != null) {
					final String id = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0
					);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0
					);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0
					);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0
					);
					final String playlistFile = intent.getStringExtra(
							EXTRA_FILENAME
					);
					final boolean shouldSave = !"".equals(playlistFile) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false
						    );

					if (!cancelled && originalPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander keeps the original id and name, copies description,
							// author, image url and category, and builds the new playlist from the
							// four string arrays.
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							
							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);

								playlistExpander.description = originalPlaylist.description;
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlistExpander.category = originalPlaylist.category;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, types).build();
							}
						}
					}

					// A cancel before or during expansion reports CANCELLED_EXPANDING with the
					// original id, even if a new playlist was built.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (newPlaylist != null) {
							// EXPANDED is stored and AudioService told before the broadcast and
							// the optional save; the save then moves the status on to SAVING and
							// then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(newPlaylist);

							if (newPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(getActionPrefix() + ACTION_BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}

							if (shouldSave) {
								savePlaylist(newPlaylist, playlistFile);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					// No current playlist means nothing to expand, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist ends as
				// ERROR_SAVING inside savePlaylist.
				setStatus(PlaylistStatus.SAVING);

				final String playlistFile = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, playlistFile);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flag, int startId) {
		// CANCEL is acted on here because onHandleIntent would only reach it after the running job
		// ends; the intent still goes to super, so it is also queued and then ignored by
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stopping the service leads to onDestroy, which checks the loader and expander again.
			stopSelf();
		}

		return super.onStartCommand(intent, flag, startId);
	}
}
