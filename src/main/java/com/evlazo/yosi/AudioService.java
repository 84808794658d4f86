/*
 * Keeps one MediaPlayer per track, releasing the old one before creating the next and on stop or
 * destroy. Commands arrive in onStartCommand, while bound clients use the LocalBinder to call the
 * public getters, seekTo and setPlaylist directly. The state moves from Stopped to Preparing when
 * a track loads, from Preparing to Playing in onPrepared, and between Playing and Paused on resume
 * and pause. setState mirrors each change into the playlist and broadcasts it only to this
 * package. MediaPlayer callbacks check the player instance, so events from a released one are
 * dropped.
 */
package com.evlazo.yosi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Clients bind it for its state and drive it
 * through startService intents (PLAY, PAUSE, STOP, PREV, NEXT); it reports back by broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * Kept private; clients get them from the get...Action methods to build startService intents.
     */
    private static final String ACTION_PLAY = "com.evlazo.yosi.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evlazo.yosi.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evlazo.yosi.audio.action.STOP";
    private static final String ACTION_PREV = "com.evlazo.yosi.audio.action.PREV";
    private static final String ACTION_NEXT = "com.evlazo.yosi.audio.action.NEXT";

    /**
     * The player type is read from every command and echoed in every state broadcast.
     */
    private static final String EXTRA_TRACK_INDEX = "com.evlazo.yosi.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evlazo.yosi.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.evlazo.yosi.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.evlazo.yosi.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.evlazo.yosi.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.evlazo.yosi.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.evlazo.yosi.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evlazo.yosi.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evlazo.yosi.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evlazo.yosi.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evlazo.yosi.broadcast.ERROR";

    /** Used when a PLAY intent names no valid track and the playlist has no current one. */
    public int startIndex;

    private boolean autoplay;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and releasePlayer; it guards the MediaPlayer calls that need a
     * prepared player.
     */
    private boolean prepared;
    /**
     * Not cleared by stop, but play only compares it while the state is not Stopped.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Every caller turns autoplay off before it sends PLAY; the commands start playback
     * regardless, so the flag is only kept.
     */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    public void setPlaylist(Playlist newPlaylist) {
        // A new copy of the playlist that is playing takes over the playing state.
        if (newPlaylist != null && playlist != null && newPlaylist != playlist && newPlaylist.isSameAs(playlist)) {
            newPlaylist.playbackState = state;
        }
        playlist = newPlaylist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && prepared;
    }

    public boolean isStreaming() {
        // Only a LIVE_STREAM item counts, and only while it is playing or prepared.
        return currentItem != null && currentItem.type != null && currentItem.type.isStream() && (isPlaying() || isPrepared());
    }

    /**
     * Returns -1 while nothing is prepared, including the whole Preparing phase.
     */
    public int getPosition() {
        if (isPrepared()) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public int getDuration() {
        if (isPrepared()) {
            return player.getDuration();
        }
        return -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // Ignored before preparation; the broadcast carries the requested position, not one
            // read back from the player.
            player.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        if (currentItem != null) {
            // Falls back from title to name to the no_track string, skipping empty strings as well
            // as null.
            if (currentItem.title != null && currentItem.title.length() > 0) {
                return currentItem.title;
            }
            if (currentItem.name != null && currentItem.name.length() > 0) {
                return currentItem.name;
            }
        }
        return getString(R.string.no_track);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        // Without a playlist these defaults are reported, and setRepeatMode does nothing.
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        if (playlist != null) {
            return playlist.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new LocalBinder wrapping this service on every bind.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A started service keeps playing or paused without clients; only an idle player goes.
        if (isStopped()) {
            releasePlayer();
        }
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        // Sets Stopped directly rather than through setState, so no state broadcast goes out at
        // destroy.
        releasePlayer();
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without an action, does nothing; START_NOT_STICKY keeps the system
        // from restarting the service with a null intent after it is killed.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        // Keeps the last player type when the extra is absent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without a track index passes -1, which play treats as invalid.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // Nothing happens when previous or advance returns false.
            if (playlist != null && playlist.previous()) {
                playOrSelectCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playOrSelectCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index; an invalid index means the playlist's current track, or the
     * first. The track already loaded resumes instead of starting over.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }

        // Worked example: index -1 with current index 3 plays track 3; with no valid current index
        // and a valid startIndex of 7, it plays 7; otherwise it plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(startIndex) ? startIndex : 0;
            }
        }

        AudioItem item = playlist.getItem(index);
        // If the chosen index still yields no item, nothing changes and no broadcast is sent.
        if (item == null) {
            return;
        }

        playlist.setCurrentIndex(index);
        // From Stopped the track always starts over, even the same item, because stop released its
        // player.
        if (state != PlaybackState.Stopped && AudioItem.isSameItem(item, currentItem)) {
            resume();
        } else {
            playItem(item);
        }
    }

    /**
     * Previous and next while stopped only select the track; the state goes out again so that
     * clients show the new selection.
     */
    private void playOrSelectCurrent() {
        if (state == PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        } else {
            playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            playItem(item);
        } else {
            // With no current item, playback stops.
            stop();
        }
    }

    private void playItem(AudioItem item) {
        // Releases the previous track's player before anything else, so only one player exists at
        // a time.
        releasePlayer();
        currentItem = item;
        // The client reads the new title from getNowPlayingText when Preparing arrives.
        setState(PlaybackState.Preparing);
        // Clients receive Preparing, then the new text, then TRACK_CHANGED, in that order.
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(intent);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isLocal()) {
                // Asset paths are relative to the assets folder; a missing asset makes openFd
                // throw an IOException, which is caught below.
                AssetFileDescriptor afd = getAssets().openFd(getAssetPath(item));
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is the caller's to close and may be closed as soon as
                    // setDataSource returns.
                    afd.close();
                }
            } else {
                // Remote files and live streams are both opened from the URL held in name.
                player.setDataSource(item.name);
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure during setup reports the error and stops, which releases this player.
            playbackFailed();
        }
    }

    private String getAssetPath(AudioItem item) {
        String folder = playlist != null ? playlist.folder : null;
        if (folder == null || folder.length() == 0) {
            return item.name;
        }
        // For example, folder "music" and name "a.mp3" give "music/a.mp3".
        return folder + "/" + item.name;
    }

    private void resume() {
        if (isPrepared()) {
            // If already playing, nothing happens and no state is broadcast.
            if (state != PlaybackState.Playing) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else if (state == PlaybackState.Paused) {
            // Paused while preparing: onPrepared starts it now.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // Pause from Stopped or Paused is ignored.
        if (state == PlaybackState.Playing) {
            // player is non-null here because Playing is only set after start on a prepared
            // player.
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stopped goes out before the error, because the client blanks its title on Stopped and
     * shows the error message in it.
     */
    private void playbackFailed() {
        // The message is formatted with the value getNowPlayingText gives for the failed track.
        String message = getString(R.string.unable_to_play, getNowPlayingText());
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so isPrepared stays false after any release.
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player left from an earlier track.
        if (mp != player) {
            return;
        }
        prepared = true;
        // A pause while preparing leaves the track paused at its start.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // When advance returns false, playback stops and the player is released.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            playbackFailed();
        }
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        // The field is set before the broadcast, so a receiver that queries the service through
        // the binder sees the new state.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        // Sent as the enum name, for example "Playing".
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this app's receivers get them.
        intent.setPackage(getPackageName());
        return intent;
    }
}
