/*
 * Keeps one MediaPlayer per track and a State that every change passes through setState, which
 * mirrors it into the playlist and broadcasts it. Start intents and the callbacks of a player
 * created on the main thread all run on that thread, and handOver posts there too. A PLAY for a
 * playlist the service lacks sends the caller's load intent and plays later, when onPlaylistLoaded
 * hands the playlist back.
 */
package com.dranelix.laguiwanfals;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Clients bind to it for its state and hand it
 * their playlist, then drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS start intents. Each
 * change is announced with a local broadcast: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR. At the end of a track it moves on by the playlist's
 * repeat and shuffle modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

  public enum State {
    Preparing,
    Playing,
    Paused,
    Stopped
  }

  private static final String ACTION_PREFIX = "com.dranelix.laguiwanfals.audio.action.";
  private static final String BROADCAST_PREFIX = "com.dranelix.laguiwanfals.broadcast.";
  private static final String EXTRA_PREFIX = "com.dranelix.laguiwanfals.extra.";

  /**
   * Bound to the main looper, so posts from any thread run where the service's own methods run.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * The running service, if any; the static hand-over reaches it through this field, which is set
   * in onCreate and cleared in onDestroy.
   */
  private static AudioService instance;

  /** Where the next track starts, in milliseconds, when resuming saved positions. */
  int resumePosition;
  private boolean resumeSavedPosition;
  private Playlist playlist;
  private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
  private State state = State.Stopped;
  private MediaPlayer player;
  private AudioItem currentItem;
  /** A track asked for by a PLAY intent whose playlist is still being loaded. */
  private String pendingPlaylistId;
  /**
   * Used only while pendingPlaylistId is set; -1 names no track.
   */
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    instance = this;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system may pass a null intent; it then matches no action and only the return value
    // applies.
    String action = intent != null ? intent.getAction() : null;
    if (getActionPlay().equals(action)) {
      int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
      String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
      // The load path needs both a playlist id and a load intent, and only applies when the
      // service holds no playlist or one with another id. For example, a service holding "p1" that
      // gets a PLAY for "p2" sends the load intent and remembers the index.
      if (playlistId != null && loadIntent != null
          && (playlist == null || !playlistId.equals(playlist.id))) {
        // The playlist is loaded first; onPlaylistLoaded then plays the track.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        try {
          loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
          // Clearing the id keeps a later hand-over from playing the stale index, so the request
          // is dropped.
          pendingPlaylistId = null;
        }
      } else {
        play(index);
      }
    } else if (getActionPause().equals(action)) {
      pause();
    } else if (getActionStop().equals(action)) {
      stop();
    } else if (getActionNext().equals(action)) {
      // startTrack reads the playlist's current item, so it runs only when the move reports
      // success.
      if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
        startTrack();
      }
    } else if (getActionPrevious().equals(action)) {
      if (playlist != null && playlist.moveToPrevious()) {
        startTrack();
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  public String getActionPlay() {
    return ACTION_PREFIX + "PLAY";
  }

  public String getActionPause() {
    return ACTION_PREFIX + "PAUSE";
  }

  public String getActionStop() {
    return ACTION_PREFIX + "STOP";
  }

  public String getActionNext() {
    return ACTION_PREFIX + "NEXT";
  }

  public String getActionPrevious() {
    return ACTION_PREFIX + "PREVIOUS";
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * The playlist takes the service's state, so its rows can show what plays, and the track that
   * plays as its current index, so the next track follows it.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    if (playlist != null) {
      playlist.playerState = state;
      // Runs only while a track is loaded and the playlist points elsewhere. indexOf uses
      // AudioItem.equals, so the playing item must match on all fields to be found; an index the
      // playlist rejects leaves its current index as it is.
      if (hasCurrentTrack() && !AudioItem.isSame(playlist.getCurrentItem(), currentItem)) {
        int index = playlist.items.indexOf(currentItem);
        if (playlist.isValidIndex(index)) {
          playlist.setCurrentIndex(index);
        }
      }
    }
  }

  public void setResumeSavedPosition(boolean resume) {
    resumeSavedPosition = resume;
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

  /**
   * A track from the web or a live stream is streamed; an asset is not.
   */
  public boolean isStreaming() {
    return currentItem != null && !currentItem.isAsset();
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public boolean hasCurrentTrack() {
    return currentItem != null && state != State.Stopped;
  }

  /**
   * The current track's title, or its uri when it has none; no_track when nothing plays.
   */
  public String getNowPlayingText() {
    if (!hasCurrentTrack()) {
      return getString(R.string.no_track);
    }
    if (currentItem.title != null && currentItem.title.length() > 0) {
      return currentItem.title;
    }
    return currentItem.uri;
  }

  /**
   * The position in milliseconds, or -1 when no track is loaded.
   */
  public int getCurrentPosition() {
    // While Preparing the player cannot report a position yet, and after a stop or failure it has
    // been released, so both give -1.
    if (player == null || state == State.Preparing || state == State.Stopped) {
      return -1;
    }
    return player.getCurrentPosition();
  }

  /**
   * The length of the track in milliseconds, or -1 when no track is loaded.
   */
  public int getDuration() {
    if (player == null || state == State.Preparing || state == State.Stopped) {
      return -1;
    }
    return player.getDuration();
  }

  public void seekTo(int position) {
    if (player != null && (state == State.Playing || state == State.Paused)) {
      player.seekTo(position);
    }
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    repeatMode = mode;
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    // A playlist's own mode wins; the field is used only while no playlist is set.
    return playlist != null ? playlist.repeatMode : repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  /**
   * A loaded playlist goes to the running service when the service waits for it to play a
   * track, or when it replaces the stopped service's copy of the same playlist.
   */
  public static void onPlaylistLoaded(Playlist loaded) {
    handOver(loaded);
  }

  public static void onPlaylistExpanded(Playlist expanded) {
    handOver(expanded);
  }

  /**
   * The post runs after the caller returns and reads instance only then, so a service destroyed in
   * between is skipped; a null or empty playlist is ignored.
   */
  private static void handOver(final Playlist playlist) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        AudioService service = instance;
        if (service == null || playlist == null || playlist.size() == 0) {
          return;
        }
        // A matching id means this is the playlist a PLAY was waiting for, so it is installed and
        // the saved index plays.
        if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
          service.pendingPlaylistId = null;
          service.setPlaylist(playlist);
          service.play(service.pendingTrackIndex);
        } else if (service.isStopped() && playlist.isSameAs(service.playlist)) {
          service.setPlaylist(playlist);
        }
      }
    });
  }

  /**
   * Plays the track at index. Without an index a paused track resumes, and otherwise the
   * playlist's current track, or its first, starts.
   */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    if (playlist.isValidIndex(index)) {
      // The cases, in order: the paused track asked for again resumes; another valid index becomes
      // current and starts; no valid index resumes a paused track. Otherwise the playlist's
      // current item starts, or moveToNext picks one, and with none nothing happens.
      if (state == State.Paused && playlist.isCurrentIndex(index)
          && AudioItem.isSame(currentItem, playlist.getItem(index))) {
        resume();
        return;
      }
      playlist.setCurrentIndex(index);
    } else if (state == State.Paused) {
      resume();
      return;
    } else if (playlist.getCurrentItem() == null && !playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
      return;
    }
    startTrack();
  }

  private void resume() {
    // Reached only while Paused, which pause sets only after pausing a running player, so player
    // is set.
    player.start();
    setState(State.Playing);
  }

  private void pause() {
    if (state == State.Playing) {
      player.pause();
      setState(State.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    if (state != State.Stopped) {
      setState(State.Stopped);
      // Sent after the state is Stopped, so the text is empty.
      broadcastNowPlayingText();
    }
    // stopSelf runs even when already stopped, so a STOP always ends the service.
    stopSelf();
  }

  /**
   * Starts the playlist's current track from its beginning, or from resumePosition when saved
   * positions are resumed.
   */
  private void startTrack() {
    // The previous track's player is released before a new one is built, so only one plays.
    releasePlayer();
    currentItem = playlist.getCurrentItem();
    if (currentItem == null) {
      return;
    }
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    player.setOnSeekCompleteListener(this);
    try {
      if (currentItem.isAsset()) {
        String path = currentItem.uri;
        if (playlist.audioFolder != null && playlist.audioFolder.length() > 0) {
          path = playlist.audioFolder + "/" + path;
        }
        AssetFileDescriptor fd = getAssets().openFd(path);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // MediaPlayer keeps its own reference to the descriptor, so the descriptor may be closed
        // once setDataSource returns.
        fd.close();
      } else {
        player.setDataSource(currentItem.uri);
      }
      // Preparing comes before TRACK_CHANGED, and the text is sent while hasCurrentTrack holds, so
      // receivers get the new title rather than no_track.
      setState(State.Preparing);
      broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
      broadcastNowPlayingText();
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // A missing asset, a bad address or an invalid player state ends in fail, which leaves the
      // service Stopped.
      fail();
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (resumeSavedPosition && resumePosition > 0) {
      // The seek is issued before start, and its completion is broadcast as POSITION_CHANGED by
      // onSeekComplete.
      mp.seekTo(resumePosition);
    }
    mp.start();
    setState(State.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // AUTOMATIC lets the playlist apply its repeat and shuffle modes; with no next track the
    // service stops and ends itself.
    if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
      startTrack();
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail();
    // Returning true tells MediaPlayer the error is handled, so onCompletion is not called after
    // it.
    return true;
  }

  @Override
  public void onSeekComplete(MediaPlayer mp) {
    Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
    broadcast(intent);
  }

  /**
   * The track cannot be played: the player stops and ERROR names the track.
   */
  private void fail() {
    String name = currentItem != null ? currentItem.title : "";
    releasePlayer();
    // Unlike stop, the service is not ended, so a later PLAY can try again.
    setState(State.Stopped);
    Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
    intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_unable_to_play, name));
    broadcast(intent);
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(State newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
    intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
    broadcast(intent);
  }

  private void broadcastNowPlayingText() {
    Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
    intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", hasCurrentTrack() ? getNowPlayingText() : "");
    broadcast(intent);
  }

  private void broadcast(Intent intent) {
    // A receiver's filter must list CATEGORY_DEFAULT to match these broadcasts.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }
}
