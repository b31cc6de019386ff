/*
 * Plays a playlist with one MediaPlayer per track. Its State moves through Stopped, Preparing,
 * Playing and Paused; every change is broadcast and turns the foreground notification on or off.
 * Commands come through onStartCommand. A PLAY for a playlist it does not hold is kept pending
 * until the static onPlaylistLoaded finds the running service through instance and hands the
 * playlist over on the main thread. Non-asset tracks play from the audio_cache.dat map's local
 * file when cached. Every error stops playback and is broadcast.
 */
package id.pelrerio.rohman;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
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
import android.text.TextUtils;

/**
 * Plays a playlist's tracks with MediaPlayer: an asset from the playlist's folder, else the
 * track's URL. Screens bind to it (ServiceBinder) and send it the actions below; it tells them
 * what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ID = BuildConfig.APPLICATION_ID;
    private static final String ACTION = ID + ".audio.action.";
    private static final String EXTRA = ID + ".extra.";
    private static final String BROADCAST = ID + ".broadcast.";
    private static final String CHANNEL = "audio";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Set in onCreate and cleared in onDestroy, so the static callbacks reach only a live service.
     * Volatile, so the latest value is seen on every thread.
     */
    private static volatile AudioService instance;

    /** Where the next track starts (ms). */
    public int startPosition;
    /**
     * Applies to one command only: onStartCommand reads it, then sets it back to true.
     */
    private boolean resumeOnStart = true;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    /**
     * Kept across commands and sent with every STATE_CHANGED broadcast. A command without the
     * extra keeps the last value.
     */
    private int playerType;
    /**
     * Together with pendingIndex and pendingLoad, this holds a PLAY that waits for its playlist.
     * It is cleared when that playlist arrives.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private PendingIntent pendingLoad;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        release();
        // Clears only its own reference, in case another instance already replaced it.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent, or one without an action, does nothing.
        if (action == null) return START_NOT_STICKY;
        boolean resume = resumeOnStart;
        // Reset before any branch, so a setResumeOnStart(false) affects only this one command,
        // whatever that command is.
        resumeOnStart = true;
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            // Example: while holding playlist "a", a PLAY for "b" waits for the load. A PLAY with
            // no id, or with id "a", plays at once.
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                // Plays once onPlaylistLoaded brings that playlist
                pendingPlaylistId = id;
                pendingIndex = index;
                pendingLoad = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                // Sends the load request. Its result comes back through onPlaylistLoaded.
                sendPendingLoad();
            } else {
                play(index, resume);
            }
        } else if (action.equals(getPauseAction())) {
            pause();
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            // Calls playTrack directly, so the new current track always restarts and is never
            // resumed. Nothing happens when previous or next reports no move.
            if (playlist != null && playlist.previous()) playTrack(playlist.getCurrentIndex());
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) playTrack(playlist.getCurrentIndex());
        }
        return START_NOT_STICKY;
    }

    private void sendPendingLoad() {
        try {
            if (pendingLoad != null) pendingLoad.send();
        } catch (PendingIntent.CanceledException e) {
            error(e.toString());
        }
    }

    /** A playlist manager loaded a playlist: play it if a PLAY waits for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main thread keeps the pending fields on the same thread as
        // onStartCommand. instance is read only when the task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AudioService service = instance;
                // A load for any other id is ignored. The pending id is cleared first, so a second
                // load of the same playlist does not start it again.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex, true);
                }
            }
        });
    }

    /** A playlist manager expanded a playlist: play the expanded tracks if a PLAY waits for it. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        // An expanded playlist is handled exactly like a loaded one.
        onPlaylistLoaded(expanded);
    }

    /** PLAY of the current track resumes it, unless setResumeOnStart(false) came before the command. */
    private void play(int index, boolean resume) {
        if (playlist == null) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // Example: index -1 with current index 3 plays track 3. With a current index below 0 it
        // plays track 0.
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        // A resume needs playback under way, the same index and the same track. While Playing or
        // Preparing that resume does nothing; only Paused restarts the player.
        if (resume && state != State.Stopped && playlist.isCurrentIndex(index)
                && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // Frees the old player and clears prepared before the new one exists, so the position
        // getters never read a released player.
        release();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            error(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // Set before preparing, so the broadcasts below and a later onCompletion see the new track
        // as current.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". An empty folder
                // opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(playlist.folder) ? item.uri
                        : playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A download in the screens' shared cache plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // With no registered map, or a track not yet downloaded, the URL itself is given
                // to the player.
                player.setDataSource(cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : item.uri);
            }
            // Preparation finishes on a callback, in onPrepared, which starts playback.
            player.prepareAsync();
        } catch (Exception e) {
            error(getString(R.string.unable_to_play, getNowPlayingText()));
            return;
        }
        // Receivers get TRACK_CHANGED first, then STATE_CHANGED to Preparing, then the new title.
        send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        setState(State.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // startPosition is read on every prepare, so it applies to each track prepared while it
        // stays above 0.
        if (startPosition > 0) mp.seekTo(startPosition);
        mp.start();
        setState(State.Playing);
    }

    /** Moves on by the playlist's repeat and shuffle modes, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Automatic advance follows the playlist's repeat and shuffle rules. A false result means
        // the list has ended.
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.unable_to_play, getNowPlayingText()));
        // Returning true tells MediaPlayer the error is handled, so it does not go on to call
        // onCompletion as well.
        return true;
    }

    private void error(String message) {
        // Stopping first means the Stopped broadcast reaches receivers before ERROR.
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void pause() {
        // Pause works only while Playing. A pause during Preparing is dropped, and playback still
        // starts once prepared.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    /** Stopped, the service ends once no screen is bound to it. */
    private void stop() {
        release();
        setState(State.Stopped);
        stopSelf();
    }

    private void release() {
        if (player != null) player.release();
        player = null;
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        // The playlist keeps the state too, so other holders of the same playlist can read it.
        if (playlist != null) playlist.playerState = newState;
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
        if (newState == State.Stopped) {
            // Stopped removes the notification. Every other state keeps the service in the
            // foreground with a fresh notification.
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /** Opens the playlist's screen, telling it that it came from the notification. */
    private android.app.Notification buildNotification() {
        // Channels exist from API 26. Creating the same channel id again keeps the one already
        // there.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The icon and ongoing flag follow the current state, so setState must assign state before
        // this runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(state == State.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != State.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true);
            // FLAG_IMMUTABLE is added from API 23, where it exists. Request code 0 with
            // UPDATE_CURRENT reuses one PendingIntent and replaces its extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void send(Intent intent) {
        // The default category is added so receivers that filter on it match every broadcast.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public void setResumeOnStart(boolean resume) {
        resumeOnStart = resume;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        return state != State.Stopped && currentItem != null && currentItem.type.isLiveStream();
    }

    public int getCurrentPosition() {
        // Returns 0 until prepared, when there is no player or it cannot report a position yet.
        // getDuration does the same.
        return prepared ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The position broadcast goes out only after a real seek. Before preparation the call
            // does nothing.
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    /** The current track's title (its address when it has none); "" before any track. */
    public String getNowPlayingText() {
        return currentItem == null ? "" : TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist this reports OFF, and getShuffleMode reports SEQUENTIAL. setRepeatMode
        // then changes nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
