/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the loaded playlist from four string-array resources, and saving a playlist to a file, chosen by
 * the intent action (the prefix plus LOAD, EXPAND, SAVE or CANCEL). Each step records a
 * PlaylistStatus both in the instance field and in private shared preferences, so the static
 * readStatus helpers can report progress to other components. Results go out as local broadcasts
 * carrying the filename, playlist id or status. The loaded playlist is held in a static field that
 * EXPAND and SAVE both read, so a LOAD must normally come first. CANCEL is handled on the main
 * thread in onStartCommand by setting flags that the worker checks after each step.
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

public class Audio260767_PlaylistManager extends IntentService {
	
	/**
	 * Holds the value last passed to setStatus; broadcastError reads it, so callers set the status
	 * before broadcasting an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance within the process; a successful LOAD or
	 * EXPAND replaces it, and EXPAND and SAVE both read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * change its state on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; it is checked after loading and both before and after
	 * expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	static void setLoadedPlaylist( Playlist playlist )
	{
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	
	// Prefix shared by the actions and broadcasts of this service
	public static String getActionPrefix()
	{
		return "id.pelrerio.rohman.Audio260767.PlaylistManager.";
	}
	
	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are missing; a stored string that is
	 * not a constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus( ContextWrapper context )
	{
		SharedPreferences preferences = context.getSharedPreferences( "id.pelrerio.rohman.Audio260767.PlaylistManager", MODE_PRIVATE );
		if ( preferences != null && preferences.contains( "STATUS" ) ){
			return PlaylistStatus.valueOf( preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
		}
		return PlaylistStatus.UNKNOWN;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}
		
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * age limit is above zero, so this intent accepts a file of any age.
	 */
	static Intent createLoadIntent( Context context, String filename )
	{
		Intent loadIntent = new Intent( context, Audio260767_PlaylistManager.class );
		loadIntent.setAction( getActionPrefix() + "action.LOAD" );
		loadIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILENAME", filename );
		loadIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );
		return loadIntent;
	}
	
	public Audio260767_PlaylistManager() {
		super( "Audio260767_PlaylistManager" );
	}
	
	
	/**
	 * Uses commit rather than apply, so the write to disk finishes before this returns and a
	 * readStatus call made afterwards sees the new value.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences( "id.pelrerio.rohman.Audio260767.PlaylistManager", MODE_PRIVATE );
		if ( preferences != null ){
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ){
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A file operation is marked cancelled only when the status is not SAVING, so a save in
		// progress is not cut short by the service stopping.
		if ( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isLoading() || playlistFile.isSaving() ) ){
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null ){
			// Because onStartCommand runs on the main thread before the intent is queued, a CANCEL
			// takes effect while the worker is still busy with an earlier intent; the CANCEL
			// intent is still passed to super and then does nothing in onHandleIntent.
			if ( ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) ){
				cancelled = true;
				if ( playlistFile != null ){
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if ( expander != null ){
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	private void broadcastError( String filename, String playlistID )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status extra is always present, while the filename and playlist id are added only
		// when they are non-null.
		broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ){
			broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILENAME", filename );
		}
		if ( playlistID != null ){
			broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.PLAYLIST_ID", playlistID );
		}
		broadcastManager.sendBroadcast( broadcastIntent );
	}
	
	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent !=null ){
			Intent broadcastIntent;
			final String action = intent.getAction();
			
			if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ){
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILENAME" );
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra( "id.pelrerio.rohman.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
				
				if ( filename == null || "".equals( filename ) ){
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				}
				else{
					final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
					// Cancellation is checked before the result, so a playlist that finished
					// loading just as CANCEL arrived is dropped and not stored as the loaded
					// playlist.
					if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) ){
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					}
					else if ( playlist != null ){
						if ( playlist != null ){
							broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							setLoadedPlaylist( playlist );
							broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILENAME", filename );
							broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
					}
					else{
						// Reached when loading returned null without a cancel. For example, a file
						// older than the age limit leaves the status at STALE, and that value is
						// the one sent.
						broadcastIntent = new Intent();
						broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.STATUS", status.name() );
						broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILENAME", filename );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				}
			}
			else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ){
				setStatus( PlaylistStatus.EXPANDING );
				final Playlist playlist = loadedPlaylist;
				if ( playlist != null ){
					final String playlistID = playlist.id;
					final int filesStringArrayID = intent.getIntExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILES_RES_ID", 0 );
					final int titlesStringArrayID = intent.getIntExtra( "id.pelrerio.rohman.PlaylistManager.extra.TITLES_RES_ID", 0 );
					final int descriptionsStringArrayID = intent.getIntExtra( "id.pelrerio.rohman.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					final int trackTypesStringArrayID = intent.getIntExtra( "id.pelrerio.rohman.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					final String filename = intent.getStringExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILENAME" );
					// An empty filename forces saving off; a null filename with the flag set still
					// reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveFile = "".equals( filename ) ? false : intent.getBooleanExtra( "id.pelrerio.rohman.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
					
					final Playlist expandedPlaylist;
					// If CANCEL arrived before this point, the expansion is skipped entirely.
					if ( cancelled ){
						expandedPlaylist = null;
					}
					else{
						expandedPlaylist = expandPlaylist( playlist, filesStringArrayID, titlesStringArrayID, descriptionsStringArrayID, trackTypesStringArrayID );
					}
					// If the expand was cancelled, that outcome wins over any result it built.
					if ( cancelled || ( expander != null && expander.isCancelled() ) ){
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistID );
					}
					else if ( expandedPlaylist != null ){
						// The status becomes EXPANDED and AudioService is told before the
						// broadcast goes out, so receivers that call readStatus see EXPANDED.
						setStatus( PlaylistStatus.EXPANDED );
						AudioService.onPlaylistExpanded( expandedPlaylist );
						if ( expandedPlaylist != null ){
							broadcastIntent = new Intent();
							broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
							broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
							setLoadedPlaylist( expandedPlaylist );
							broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							broadcastManager.sendBroadcast( broadcastIntent );
						}
						// Saving afterwards moves the status on through SAVING to SAVED or
						// ERROR_SAVING, replacing EXPANDED.
						if ( saveFile ){
							savePlaylist( expandedPlaylist, filename );
						}
					}
					else{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistID );
					}
				}
				else{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ){
				setStatus( PlaylistStatus.SAVING );
				// Uses whatever playlist the static field holds; if it is null, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILENAME" );
				savePlaylist( playlist, filename );
			}
			else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ){
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded and is fresh enough; otherwise it returns null
	 * and leaves the status at STALE, NOT_FOUND or ERROR_LOADING. If the file was cancelled
	 * without failing, the status stays LOADING and the caller detects the cancel through
	 * isCancelled.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if ( playlistFile != null ){
			try{
				// Taken before the load, so the time spent reading does not count toward the
				// file's age.
				final long timeNow = System.currentTimeMillis();
				playlistFile.load( this, filename );
				if ( !playlistFile.isCancelled() && !playlistFile.hasFailed() ){
					long fileAge = timeNow - playlistFile.timestamp;
					// Example: with the one-day limit of 86400000 ms and a file timestamp 90000000
					// ms before timeNow, fileAge is greater than the limit, so the status is
					// STALE. A timestamp later than now gives a negative age, which also counts as
					// stale.
					if ( maxAgeMillisecs > 0 && ( fileAge < 0 || fileAge > maxAgeMillisecs ) ){
						setStatus( PlaylistStatus.STALE );
					}
					else{
						playlist = playlistFile.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				}
				else if ( playlistFile.hasFailed() ){
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch( FileNotFoundException fileNotFoundException ){
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e ){
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	private void savePlaylist( Playlist playlist, String filename )
	{
		// Fails fast on missing input without touching playlistFile, so any earlier file object
		// stays in place.
		if ( playlist == null || filename == null || "".equals( filename ) ){
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		setStatus( PlaylistStatus.SAVING );
		// Replacing playlistFile lets CANCEL mark this save as cancelled, while onDestroy leaves
		// it alone because the status is SAVING.
		playlistFile = new Playlist.PlaylistFile( playlist );
		if ( playlistFile != null ){
			try{
				playlistFile.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( "id.pelrerio.rohman.PlaylistManager.extra.FILENAME", filename );
				broadcastManager.sendBroadcast( broadcastIntent );
			}
			catch( IOException e ){
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError( filename, null );
			}
		}
	}
	
	/**
	 * Reads the four string arrays, copies the source playlist's metadata onto a new expander,
	 * then expands and builds the result. It returns null only when no Resources object is
	 * available.
	 */
	private Playlist expandPlaylist( Playlist sourcePlaylist, int filesStringArrayID, int titlesStringArrayID, int descriptionsStringArrayID, int trackTypesStringArrayID )
	{
		Resources resources = getResources();
		if ( resources == null )
			return null;
		
		Playlist playlist = null;
		// Stored in the field before expand runs so that CANCEL or onDestroy can reach the running
		// expander and cancel it.
		expander = new Playlist.PlaylistExpander( sourcePlaylist.id, sourcePlaylist.name );
		if ( expander != null ){
			final String[] entries = resources.getStringArray( filesStringArrayID );
			final String[] titles = resources.getStringArray( titlesStringArrayID );
			final String[] descriptions = resources.getStringArray( descriptionsStringArrayID );
			final String[] trackTypes = resources.getStringArray( trackTypesStringArrayID );
			
			// to copy the attributes of the source playlist to the playlist expander
			expander.description = sourcePlaylist.description;
			expander.author = sourcePlaylist.author;
			expander.imageUrl = sourcePlaylist.imageUrl;
			expander.category = sourcePlaylist.category;
			
			playlist = expander.expand( entries, titles, descriptions, trackTypes ).build();
		}
		return playlist;
	}
	
}
