/*
 * Keeps one MediaPlayer at a time for the current track: playTrack releases the old player, takes
 * an asset, a cached download or the remote URL, and prepares asynchronously; onPrepared,
 * onCompletion and onError carry on from there. Every state change goes through setState, which
 * mirrors it into the playlist, turns the foreground notification on or off and broadcasts it. The
 * static instance lets the playlist manager's worker-thread callbacks reach the live service by
 * posting to the main thread. A PLAY for a playlist not yet held stores the wanted id and index,
 * sends the load intent and plays once that list arrives.
 */
package com.cyrobex.madani.sonlikaer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Clients bind to it for its state and send it
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it reports changes as local broadcasts and runs in
 * the foreground with a notification while a track is playing.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /**
   * Preparing lasts from playTrack until onPrepared; an error, a STOP or a negative index from the
   * playlist all end in Stopped.
   */
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION_PREFIX = "com.example.sonlikaer.audio.action.";
  private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
  private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
  private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
  private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
  private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

  private static final String EXTRA_TRACK_INDEX = "com.example.sonlikaer.extra.TRACK_INDEX";
  private static final String EXTRA_PLAYER_TYPE = "com.example.sonlikaer.extra.PLAYER_TYPE";
  private static final String EXTRA_PLAYLIST_ID = "com.example.sonlikaer.extra.PLAYLIST_ID";
  private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.sonlikaer.extra.PLAYLIST_LOAD_INTENT";
  private static final String EXTRA_STATE = "com.example.sonlikaer.extra.STATE";
  private static final String EXTRA_NOW_PLAYING_TEXT = "com.example.sonlikaer.extra.NOW_PLAYING_TEXT";
  private static final String EXTRA_SEEK_POSITION = "com.example.sonlikaer.extra.SEEK_POSITION";
  private static final String EXTRA_ERROR_MESSAGE = "com.example.sonlikaer.extra.ERROR_MESSAGE";

  private static final String BROADCAST_PREFIX = "com.example.sonlikaer.broadcast.";
  private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
  private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
  private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
  private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
  private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  /**
   * The cache whose registered map getCachedPath asks; with no map registered under this name
   * every remote track streams.
   */
  private static final String DOWNLOAD_CACHE_FILENAME = "audio_cache.dat";
  private static final String CHANNEL_ID = "audio_playback";
  /**
   * One id for every startForeground call, so each state change replaces the same notification
   * rather than adding one.
   */
  private static final int NOTIFICATION_ID = 1;

  /**
   * The live instance, set in onCreate and cleared in onDestroy. Only touched on the main thread.
   */
  private static AudioService instance;

  /**
   * The index setPlaylist starts playing when auto-play is on.
   */
  int startIndex;
  /**
   * Read only by setPlaylist; PLAY intents play whatever its value.
   */
  private boolean autoPlay;
  private Playlist playlist;
  /**
   * The track last given to playTrack; it is kept after stop, so hasTrack also checks the state.
   */
  private AudioItem currentItem;
  /**
   * The listeners compare the MediaPlayer they get with this field, so a call from an earlier
   * player does nothing.
   */
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * Reset by each playTrack and set only when the remote URL is used directly.
   */
  private boolean streaming;
  /**
   * Taken from each start intent that carries it, otherwise kept, and sent in every state
   * broadcast.
   */
  private int playerType;
  /**
   * Set by a PLAY intent that asked for its playlist to be loaded first.
   */
  private String pendingPlaylistId;
  /**
   * -1 means no index, which play treats as resume or current track.
   */
  private int pendingTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    // Set before any intent is handled, so callbacks posted from worker threads find this service.
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder around this service.
    return new LocalBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // Defaults to the previous value, so an intent without the extra leaves the type unchanged.
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
      if (ACTION_PLAY.equals(action)) {
        handlePlay(intent);
      } else if (ACTION_PAUSE.equals(action)) {
        pause();
      } else if (ACTION_STOP.equals(action)) {
        stop();
        // Only STOP ends the service; the other actions leave it running.
        stopSelf();
      } else if (ACTION_NEXT.equals(action)) {
        next();
      } else if (ACTION_PREVIOUS.equals(action)) {
        previous();
      }
      // START only binds, so it has nothing to do here.
    }
    // Not sticky: a killed service is not restarted until another intent comes.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // Cleared only if it still points here, so a newer instance is not unset.
    if (instance == this) {
      instance = null;
    }
    releasePlayer();
    // releasePlayer does not change the state, so clients that saw another state still get
    // Stopped.
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
    }
    super.onDestroy();
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /**
   * Takes the playlist without touching the current track; with auto-play on it plays startIndex.
   */
  public void setPlaylist(Playlist newPlaylist) {
    takePlaylist(newPlaylist);
    if (autoPlay && newPlaylist != null) {
      playTrack(startIndex);
    }
  }

  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  // True while this service is alive and not idle: preparing, playing or paused.
  public boolean isActive() {
    return instance == this && state != PlaybackState.Stopped;
  }

  /**
   * True when the current track is played from its remote URL rather than from a cached file.
   */
  public boolean isStreaming() {
    return streaming;
  }

  public boolean hasTrack() {
    return currentItem != null && state != PlaybackState.Stopped;
  }

  public String getTitle() {
    if (currentItem == null || currentItem.title == null) {
      return "";
    }
    return currentItem.title;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  // Position and duration are in milliseconds, -1 when no track is prepared.
  public int getPosition() {
    // getCurrentPosition and getDuration are not valid while the player is still preparing, hence
    // only Playing or Paused.
    if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
      return player.getCurrentPosition();
    }
    return -1;
  }

  public int getDuration() {
    if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
      return player.getDuration();
    }
    return -1;
  }

  public void seekTo(int position) {
    if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
      // Ignored while preparing or stopped; the broadcast carries the asked position, e.g. 30000
      // for 30 s, not where the player settles.
      player.seekTo(position);
      Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
      intent.putExtra(EXTRA_SEEK_POSITION, position);
      broadcast(intent);
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    // Without a playlist these read as sequential and no repeat, and setRepeatMode does nothing,
    // since the modes live on the playlist.
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  /**
   * Called by the playlist manager's worker thread when it has loaded a saved playlist.
   */
  static void onPlaylistLoaded(final Playlist loaded) {
    // Posting to the main looper keeps instance and the playlist fields on the main thread only.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (instance != null && loaded != null) {
          instance.playlistLoaded(loaded);
        }
      }
    });
  }

  /**
   * Called by the playlist manager's worker thread when it has expanded a playlist.
   */
  static void onPlaylistExpanded(final Playlist expanded) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        // An expanded list replaces only a matching playlist, or fills an empty one; any other, or
        // one arriving after the service is gone, is dropped.
        if (instance != null && expanded != null && (instance.playlist == null || instance.playlist.matches(expanded))) {
          instance.takePlaylist(expanded);
        }
      }
    });
  }

  private void playlistLoaded(Playlist loaded) {
    // Only the list a PLAY is waiting for starts playback, matched by id alone.
    if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.playlistId)) {
      // A PLAY intent waited for this list: take it and play the requested track.
      int index = pendingTrackIndex;
      // Cleared before playing, so a second load of the same list does not restart the track.
      pendingPlaylistId = null;
      pendingTrackIndex = -1;
      takePlaylist(loaded);
      play(index);
    } else if (playlist == null || playlist.matches(loaded)) {
      // Any other loaded list only refreshes a matching held list, or fills an empty one, and
      // never starts playback.
      takePlaylist(loaded);
    }
  }

  private void takePlaylist(Playlist newPlaylist) {
    playlist = newPlaylist;
    if (newPlaylist != null) {
      // The list learns the current state at once, since setState only updates the list held at
      // that time.
      newPlaylist.playerState = state;
    }
  }

  private void handlePlay(Intent intent) {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    // A PLAY for another playlist loads that playlist first; onPlaylistLoaded then plays the track.
    if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
      // Kept until playlistLoaded sees a list with this id; a later PLAY for another list
      // overwrites it.
      pendingPlaylistId = playlistId;
      pendingTrackIndex = index;
      try {
        loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
        // The load could not be sent, so the wait is dropped and a no-playlist error is broadcast.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        sendError(getString(R.string.error_no_playlist));
      }
      return;
    }
    // A PLAY with no id, no load intent or the held list's id plays at once.
    play(index);
  }

  /**
   * Plays the given index, or with -1 resumes a paused track, else plays the playlist's current
   * index, else the first track. Asking for the track that is already paused resumes it.
   */
  private void play(int index) {
    // E.g. -1 while Paused resumes; -1 while Stopped with currentIndex 3 plays 3; with no playlist
    // index becomes 0, but playTrack finds no item and returns.
    if (index < 0) {
      if (state == PlaybackState.Paused) {
        resume();
        return;
      }
      index = playlist != null && playlist.currentIndex() >= 0 ? playlist.currentIndex() : 0;
    }
    // Same URL as the current track while not Stopped: only the index moves, a playing track goes
    // on, a paused one resumes and Preparing is left to finish.
    if (state != PlaybackState.Stopped && playlist != null && AudioItem.isSame(playlist.getItem(index), currentItem)) {
      playlist.setCurrentIndex(index);
      if (state == PlaybackState.Paused) {
        resume();
      }
      return;
    }
    playTrack(index);
  }

  private void playTrack(int index) {
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null) {
      return;
    }
    // The old player goes first, so only one MediaPlayer exists and its listeners no longer match
    // player.
    releasePlayer();
    playlist.setCurrentIndex(index);
    currentItem = item;
    streaming = false;
    // Sent before the source is set, so clients see the new item even when setting it fails.
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        // With a folder, e.g. folder "music" and url "a.mp3", the asset path is "music/a.mp3".
        String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
        AssetFileDescriptor afd = getAssets().openFd(path);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // MediaPlayer lets the caller close the descriptor as soon as setDataSource returns.
        afd.close();
      } else {
        // A cached download is preferred over the network, and streaming stays false for it.
        String cachedPath = getCachedPath(item.url);
        if (cachedPath != null) {
          player.setDataSource(cachedPath);
        } else {
          streaming = true;
          player.setDataSource(item.url);
        }
      }
      // Preparing is set before prepareAsync, so the foreground notification is up while the
      // source loads.
      setState(PlaybackState.Preparing);
      sendNowPlayingText();
      player.prepareAsync();
    } catch (IOException | IllegalArgumentException | SecurityException e) {
      releasePlayer();
      setState(PlaybackState.Stopped);
      sendError(getString(R.string.error_unable_to_play_track));
    }
  }

  // The path of the downloaded copy of a remote track, or null when it is not cached.
  private String getCachedPath(String url) {
    AudioCacheMap map = AudioCacheService.getMap(DOWNLOAD_CACHE_FILENAME);
    // Both the cached flag and the file on disk are needed; if the file is gone the track streams
    // instead.
    if (map != null && map.isCached(url)) {
      String path = map.getPath(url);
      if (path != null && new File(path).exists()) {
        return path;
      }
    }
    return null;
  }

  private void pause() {
    // A pause while Preparing is ignored, so onPrepared still starts the track.
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void resume() {
    if (state == PlaybackState.Paused) {
      player.start();
      setState(PlaybackState.Playing);
    }
  }

  private void stop() {
    releasePlayer();
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
    }
  }

  private void next() {
    if (playlist != null) {
      // A negative index from the playlist stops playback.
      int index = playlist.advance(Playlist.AdvanceTrigger.MANUAL);
      if (index >= 0) {
        playTrack(index);
      } else {
        stop();
      }
    }
  }

  private void previous() {
    if (playlist != null) {
      // Unlike next, a negative index leaves the current track as it is.
      int index = playlist.previous();
      if (index >= 0) {
        playTrack(index);
      }
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // A prepared call from a replaced player is ignored; the current one starts at once.
    if (mp == player) {
      mp.start();
      setState(PlaybackState.Playing);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player) {
      return;
    }
    // The playlist picks the follow-up; with no playlist or a negative index playback stops and
    // the notification goes.
    int index = playlist != null ? playlist.advance(Playlist.AdvanceTrigger.COMPLETED) : -1;
    if (index >= 0) {
      playTrack(index);
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      releasePlayer();
      setState(PlaybackState.Stopped);
      sendError(getString(R.string.error_unable_to_play_track));
    }
    // Handled, so the player does not also report completion.
    return true;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    // Preparing and Playing keep the service in the foreground; Paused and Stopped remove the
    // notification.
    if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
      startForeground(NOTIFICATION_ID, buildNotification());
    } else {
      stopForeground(true);
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcast(intent);
  }

  private Notification buildNotification() {
    // Channels exist from Android 8; creating an existing channel again does no harm, so it is
    // done on every build.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
          getString(R.string.Audio487430_activity_title), NotificationManager.IMPORTANCE_LOW));
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getTitle())
        .setOngoing(true);
    if (playlist != null && playlist.className != null) {
      // Reopens the playlist's activity without auto-playing its first track.
      Intent intent = new Intent();
      intent.setClassName(this, playlist.className);
      intent.putExtra("fromNotification", true);
      // FLAG_IMMUTABLE is required for PendingIntents on recent Android; FLAG_UPDATE_CURRENT
      // refreshes the extras of the one with request code 0.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder.build();
  }

  private void sendNowPlayingText() {
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
    broadcast(intent);
  }

  private void sendError(String message) {
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcast(intent);
  }

  private void broadcast(Intent intent) {
    // An intent matches a filter only if the filter lists all its categories, so receivers must
    // include CATEGORY_DEFAULT.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }
}
