/*
 * Each track gets a fresh MediaPlayer: play builds it, setDataSource picks the source,
 * prepareAsync runs, and onPrepared seeks to the position AudioCacheService saved for that URI
 * before starting. Pause, stop and a track's end store the position under the URI, and a finished
 * track stores 0. When a play request names a playlist not held here, it is parked in
 * pendingPlaylistId and pendingTrackIndex, and the manager's static callbacks post the hand-over
 * to the main thread. Every state change is copied into playlist.playerState and broadcast as
 * STATE_CHANGED.
 */
package com.lannotra.murottal.mohamed.refaat.mp3;

import android.app.Notification;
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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks: bundled assets from the playlist's folder, downloaded copies from the
 * audio cache, and remote tracks by their address. Clients bind it (action START) and drive it
 * with the play, pause, stop, previous and next intents; it reports by local broadcast and keeps a
 * notification while it plays. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The constant's name is sent as text in STATE_CHANGED's STATE extra, so renaming one changes
     * what clients receive.
     */
    public enum State {Stopped, Preparing, Playing, Paused}

    private static final String ACTION_PREFIX = "com.lannotra.murottal.mohamed.refaat.mp3.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String EXTRA_PREFIX = "com.lannotra.murottal.mohamed.refaat.mp3.extra.";
    private static final String BROADCAST_PREFIX = "com.lannotra.murottal.mohamed.refaat.mp3.broadcast.";
    /**
     * The channel onCreate creates on Android 8 and later; showNotification posts to the same id.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist manager's static hand-over. */
    private static volatile AudioService instance;

    /** Player errors since a client last started a track; bounds the skipping in autoplay. */
    int errorCount;
    /**
     * Set only when a track ends, so onError skips onward after a failure during continuous play
     * but not after a failure on a track a client started.
     */
    private boolean autoPlay;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    /**
     * True from onPrepared until releasePlayer; getDuration, getCurrentPosition, seekTo and the
     * resume path in play read the player only while it holds.
     */
    private boolean prepared;
    /**
     * Set by setDataSource and left set after the player is released; isStreaming also checks
     * player.
     */
    private boolean streaming;
    private AudioItem currentItem;
    /**
     * A play request waiting for its playlist; handOver serves it only when the delivered playlist
     * has this id.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the current track, as in play.
     */
    private int pendingTrackIndex = -1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared in onDestroy, so a hand-over after the service is gone is dropped.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Saves the track's position and releases the player before the static reference goes.
        stop();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach this instance directly through the binder and call its package-level
        // methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // No TRACK_INDEX extra gives -1, which play reads as the current track.
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A null PLAYLIST_ID, or the id of the playlist already held, plays right away.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                // Not the playlist held here: have the playlist manager load it, and play once
                // it hands the playlist over (onPlaylistLoaded).
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // The load can no longer be asked for, so the request is dropped;
                        // pendingTrackIndex keeps its value but is not read while the id is null.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.movePrevious()) {
                // A stopped player only redraws at the new selection; moveTo starts playback only
                // when it is already playing or paused.
                moveTo(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if ((playlist != null) && playlist.moveNext(Playlist.AdvanceMode.MANUAL)) {
                moveTo(playlist.getCurrentIndex());
            }
        }
        // After the system kills the service it is not restarted to replay an old command.
        return START_NOT_STICKY;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /** Runs on the playlist manager's thread: the pending play request is served on the main one. */
    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = instance;
        if ((service != null) && (newPlaylist != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Hand-overs for another playlist, or for an empty one, are ignored and leave
                    // the request pending.
                    if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(newPlaylist.id)
                            && (newPlaylist.size() > 0)) {
                        int index = service.pendingTrackIndex;
                        service.pendingPlaylistId = null;
                        service.pendingTrackIndex = -1;
                        service.setPlaylist(newPlaylist);
                        // A client-started track: the error count starts over and a failure does
                        // not skip onward.
                        service.errorCount = 0;
                        service.autoPlay = false;
                        service.play(index);
                    }
                }
            });
        }
    }

    /** Plays the track moved to; when stopped, only the selection moves and clients redraw. */
    private void moveTo(int index) {
        if (state == State.Stopped) {
            // Re-broadcasts Stopped so clients redraw the moved selection without a track
            // starting.
            setState(State.Stopped);
        } else {
            play(index);
        }
    }

    /**
     * Plays the track at index (-1: the current one). A paused current track resumes where it
     * paused; any other starts from its saved position.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // A playlist with nothing selected reports -1, so the first track is played: max(-1,
            // 0) = 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Resuming needs all four: paused, a prepared player, the same index, and the same URI
        // there. A playlist swapped under a paused player fails the last test and starts afresh.
        if ((state == State.Paused) && prepared && (index == playlist.getCurrentIndex())
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            showNotification();
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index returns before releasePlayer, so whatever is playing goes on.
            return;
        }
        // Also clears prepared, so nothing reads the new player before onPrepared.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Sent before the source is set, so clients show the new title even when it then fails to
        // open.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            setDataSource(currentItem);
        } catch (IOException | RuntimeException e) {
            // Goes through the player-error path, so it counts toward errorCount and may skip
            // onward in autoplay.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        setState(State.Preparing);
        // Preparing ends in onPrepared or onError.
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException {
        // A downloaded copy wins over both the asset and the remote address for the same URI.
        String cachedPath = AudioCacheService.findCachedPath(item.uri);
        streaming = false;
        if (cachedPath != null) {
            player.setDataSource(cachedPath);
        } else if (item.isAsset()) {
            // The asset path is the playlist's folder plus the name. The player duplicates the
            // descriptor, so closing it right after setDataSource is allowed.
            AssetFileDescriptor afd = getAssets().openFd(item.getAssetPath(playlist.folder));
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            // Only an http(s) address counts as streaming; an absolute file path plays as a local
            // file.
            streaming = item.isRemote();
            player.setDataSource(item.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        int resumeAt = AudioCacheService.getPlaybackPosition(this, currentItem.uri);
        // A saved position past the track's end is ignored: 90000 ms saved for a 60000 ms track
        // starts at 0.
        if ((resumeAt > 0) && (resumeAt < mp.getDuration())) {
            mp.seekTo(resumeAt);
        }
        mp.start();
        setState(State.Playing);
        showNotification();
    }

    /** At a track's end the next one follows as the repeat and shuffle modes say; the list's end ends autoplay. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Zero, so the finished track starts from its beginning next time.
        AudioCacheService.savePlaybackPosition(this, currentItem.uri, 0);
        // Set before moving on, so a failure in the next track lets onError keep skipping.
        autoPlay = true;
        if (playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            autoPlay = false;
            stop();
        }
    }

    /** Reports the error; in autoplay it skips to the next track until every track has failed. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        errorCount++;
        releasePlayer();
        setState(State.Stopped);
        stopForeground(true);
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : "")));
        // errorCount bounds the skipping: on a 3-track playlist where every track fails, errors 1
        // and 2 move on, and the third stops because 3 is not less than 3.
        if (autoPlay && (errorCount < playlist.size()) && playlist.moveNext(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void pause() {
        if ((state == State.Playing) && (player != null)) {
            player.pause();
            AudioCacheService.savePlaybackPosition(this, currentItem.uri, player.getCurrentPosition());
            setState(State.Paused);
            // false leaves the notification showing while the service leaves the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        if (player != null) {
            // Position is read only from a prepared player; a track still preparing keeps the
            // position saved before.
            if (prepared) {
                AudioCacheService.savePlaybackPosition(this, currentItem.uri, player.getCurrentPosition());
            }
            releasePlayer();
        }
        if (state != State.Stopped) {
            // Skips the broadcast when already stopped, so repeated stops do not redraw clients.
            setState(State.Stopped);
        }
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so anything holding it sees the player's state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Keeps the service in the foreground; a tap reopens the playlist's screen. */
    private void showNotification() {
        Intent intent;
        if (playlist.parentActivityClassName != null) {
            // Without a parent screen class, the app's launch intent is used instead.
            intent = new Intent().setClassName(this, playlist.parentActivityClassName);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each call.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.name)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_player_notification, notification);
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The incoming playlist takes the service's current state, so its playerState is right
            // before the next setState.
            newPlaylist.playerState = state;
        }
    }

    /** On, the service moves on by itself (a track ended); clients turn it off when they start a track. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while a remote track plays from its address rather than from a downloaded copy. */
    boolean isStreaming() {
        return streaming && (player != null);
    }

    String getNowPlayingText() {
        return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    int getDuration() {
        // -1 until onPrepared runs, and again after the player is released.
        return prepared ? player.getDuration() : -1;
    }

    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            // Broadcast only when the seek was applied, with the target in milliseconds.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", millis));
        }
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist, repeat reads as OFF and the mode below as SEQUENTIAL.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return (playlist != null) ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
