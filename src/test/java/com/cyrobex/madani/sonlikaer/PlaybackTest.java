/*
 * Drives AudioService through the player screen, by row clicks, bar buttons, context-menu items
 * and the options menu, and by intents sent straight to the service. It checks the bar's texts and
 * button visibility, which row is activated, the MediaPlayer's data source and the service's
 * state. The Host gives every source a 30 s duration and moves the clock in 100 ms steps with a
 * pump after each, so advance() stands for time passing during playback. launch() creates a Host
 * only if the test has none, so tests that set the service up first reuse that host. The bundled
 * tracks at positions 0, 1 and 2 are Morning, Noon and Evening, as the assertions show.
 */
package com.cyrobex.madani.sonlikaer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Playback through AudioService, driven from the player screen and by intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Prefix of the extras on intents sent to AudioService.
   */
  private static final String EXTRA = "com.example.sonlikaer.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  private Host host;
  private Audio487430 activity;
  private AudioService service;

  @Test
  public void tappingARowPlaysThatTrackFromItsAsset() throws IOException {
    // fromNotification true keeps the screen from starting playback by itself.
    launch(true, -1);
    row(1).performClick();
    host.advance(2500);
    assertEquals("Noon", text(R.id.track_title));
    // 0:30 is the 30000 ms that Host gives every source.
    assertEquals("0:30", text(R.id.time_total));
    assertEquals("0:02", text(R.id.time_current));
    assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
    assertEquals(View.GONE, view(R.id.play).getVisibility());
    assertTrue(row(1).isActivated());
    assertFalse(row(0).isActivated());
    // Compared by the asset's data-source key, which Host derives from the descriptor offset.
    assertEquals(host.assetSource("tracks/noon.ogg"), shadowOf(player()).getDataSource());

    // Group 14 plays the track whose position is the item id.
    activity.onContextItemSelected(menuItem(14, 2));
    host.advance(1000);
    assertEquals("Evening", text(R.id.track_title));
    assertTrue(row(2).isActivated());
  }

  @Test
  public void playPauseResumeAndStopFromTheBar() {
    launch(true, -1);
    view(R.id.next).performClick();
    view(R.id.next).performClick();
    // The two next presses before play decide which track starts; Noon is expected.
    view(R.id.play).performClick();
    host.advance(3000);
    assertTrue(service.isPlaying());
    assertEquals("Noon", text(R.id.track_title));

    view(R.id.pause).performClick();
    host.pump();
    assertTrue(service.isPaused());
    assertFalse(player().isPlaying());
    int pausedAt = service.getPosition();
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    TextView time = (TextView)view(R.id.time_current);
    // While paused the current time blinks: hidden after 600 ms, shown again after another 500,
    // and the position does not move.
    host.advance(600);
    assertEquals(View.INVISIBLE, time.getVisibility());
    host.advance(500);
    assertEquals(View.VISIBLE, time.getVisibility());
    assertEquals(pausedAt, service.getPosition());

    view(R.id.play).performClick();
    host.advance(1000);
    assertTrue(service.isPlaying());
    // Playback resumed from the paused position: at least 900 of the 1000 ms have passed in it.
    assertTrue(service.getPosition() >= pausedAt + 900);
    assertEquals(View.VISIBLE, time.getVisibility());

    // Group 16 pauses.
    activity.onContextItemSelected(menuItem(16, 1));
    host.pump();
    assertTrue(service.isPaused());

    // The stop item resets the time to 0:00 and clears the title.
    shadowOf(activity).clickMenuItem(R.id.stop);
    host.pump();
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals("0:00", text(R.id.time_current));
    assertEquals("", text(R.id.track_title));
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

    row(0).performClick();
    host.advance(1000);
    // Group 17 stops, even right after a track started.
    activity.onContextItemSelected(menuItem(17, 0));
    host.pump();
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void nextAndPreviousFollowTheShuffleOrder() {
    launch(true, -1);
    shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
    // Read after shuffle is on; next and previous are expected to walk this order.
    List<Integer> order = service.getPlaylist().shuffleOrder;
    row(order.get(0)).performClick();
    host.advance(1000);
    view(R.id.next).performClick();
    host.advance(1000);
    assertEquals(order.get(1).intValue(), service.getPlaylist().currentIndex());
    assertEquals(app.getResources().getStringArray(R.array.Audio487430_track_titles)[order.get(1)],
        text(R.id.track_title));
    assertTrue(service.isPlaying());
    view(R.id.prev).performClick();
    host.advance(1000);
    assertEquals(order.get(0).intValue(), service.getPlaylist().currentIndex());
    assertTrue(service.isPlaying());
  }

  @Test
  public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
    launch(true, -1);
    row(0).performClick();
    host.advance(1000);
    // At the first track with repeat off, previous stays on Morning; after repeat all it wraps to
    // Evening, and next wraps back.
    view(R.id.prev).performClick();
    host.pump();
    assertEquals("Morning", service.getTitle());
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    view(R.id.prev).performClick();
    host.pump();
    assertEquals("Evening", service.getTitle());
    view(R.id.next).performClick();
    host.pump();
    assertEquals("Morning", service.getTitle());

    row(2).performClick();
    host.advance(1000);
    shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
    // next at the last track with repeat off stops playback.
    view(R.id.next).performClick();
    host.pump();
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
  }

  @Test
  public void anEndedTrackIsFollowedByTheRepeatMode() {
    launch(true, -1);
    row(1).performClick();
    // One duration plus 1000 ms ends Noon and leaves Evening playing.
    host.advance(Host.DURATION + 1000);
    assertEquals("Evening", text(R.id.track_title));
    assertTrue(service.isPlaying());
    host.advance(Host.DURATION);
    // The last track ended with repeat off: playback stops and the index stays on Evening at 2.
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(2, service.getPlaylist().currentIndex());

    shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
    row(2).performClick();
    host.advance(Host.DURATION + 1000);
    // With repeat all, the end of Evening leads to Morning.
    assertEquals("Morning", text(R.id.track_title));
    assertTrue(service.isPlaying());

    shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
    host.advance(Host.DURATION);
    assertEquals("Morning", service.getTitle());
    assertTrue(service.isPlaying());
    // Repeat single starts Morning again, so after a full duration the position is back under 2000
    // ms.
    assertTrue(service.getPosition() < 2000);
  }

  @Test
  public void draggingTheSeekBarSeeksAndRestartGoesBackToZero() {
    launch(true, -1);
    row(0).performClick();
    host.advance(1000);
    SeekBar bar = (SeekBar)view(R.id.seekbar);
    bar.setProgress(20000);
    // setProgress reports fromUser false, so the listener is called with true as a drag would.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
    host.pump();
    // Allows 200 ms of drift.
    assertEquals(20000, service.getPosition(), 200);
    assertEquals("0:20", text(R.id.time_current));

    // Group 18 restarts the current track from 0 and keeps it playing.
    activity.onContextItemSelected(menuItem(18, 0));
    host.pump();
    assertEquals(0, service.getPosition(), 200);
    assertEquals("0:00", text(R.id.time_current));
    assertTrue(service.isPlaying());
  }

  @Test
  public void aFreshLaunchPlaysTheFirstTrack() {
    // A launch not from the notification and without AutoPlayTrack starts the first track.
    launch(false, -1);
    host.advance(1000);
    assertTrue(service.isPlaying());
    assertEquals("Morning", text(R.id.track_title));
    assertTrue(row(0).isActivated());
  }

  @Test
  public void launchExtrasPickOrSuppressTheAutoPlay() {
    launch(true, -1);
    assertFalse(service.hasTrack());
    assertNull(player());
    // AutoPlayTrack 2 starts Evening even though nothing played before.
    launch(false, 2);
    assertTrue(service.isPlaying());
    assertEquals("Evening", text(R.id.track_title));
  }

  @Test
  public void thePlaybackNotificationReopensThePlayerWithoutAutoPlay() {
    launch(true, -1);
    row(0).performClick();
    host.pump();
    // The foreground notification's tap intent reopens the player with fromNotification true,
    // which suppresses auto play.
    PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
    Intent intent = shadowOf(tap).getSavedIntent();
    assertEquals(Audio487430.class.getName(), intent.getComponent().getClassName());
    assertTrue(intent.getBooleanExtra("fromNotification", false));
    view(R.id.pause).performClick();
    host.pump();
    // Pausing takes the service out of the foreground.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aListLoadedAfterTheLaunchDoesNotInterruptABusyService() {
    // The Host is made here so the service is already playing another playlist when the screen
    // opens; launch() reuses it.
    host = new Host();
    service = host.service(AudioService.class);
    Playlist other = new Playlist();
    other.playlistId = "other";
    other.items.add(new AudioItem("tracks/evening.ogg", "Evening", "", AudioItem.StreamType.ASSET));
    service.setPlaylist(other);
    app.startService(playIntent(0, "other", null));
    Playlist saved = new Playlist();
    saved.playlistId = "Audio487430/playlist_919914_437239_487430";
    saved.items.add(new AudioItem("tracks/morning.ogg", "Dawn", "", AudioItem.StreamType.ASSET));
    save(saved, Audio487430.PLAYLIST_FILENAME);
    // The screen opens while the manager is loading, so its list comes with PLAYLIST_LOADED.
    app.getSharedPreferences("com.example.sonlikaer.Audio487430.PlaylistManager", 0).edit()
        .putString("STATUS", "LOADING").commit();
    launch(false, -1);
    // Loading the saved file delivers the list with the renamed first track, yet the busy service
    // keeps its own playlist.
    app.startService(Audio487430_PlaylistManager.createLoadIntent(app, Audio487430.PLAYLIST_FILENAME));
    host.pump();
    assertEquals("Dawn", ((TextView)row(0).findViewById(R.id.item_title)).getText().toString());
    assertEquals("other", service.getPlaylist().playlistId);
    assertTrue(service.isPlaying());
  }

  @Test
  public void aDownloadAndPlayIntentPlaysItsTrack() {
    launch(true, -1);
    PendingIntent load = PendingIntent.getService(app, 1, Audio487430_PlaylistManager.createLoadIntent(app,
        Audio487430.PLAYLIST_FILENAME), PendingIntent.FLAG_IMMUTABLE);
    // The play intent names the screen's current playlist, so track 1 plays without that list
    // being reloaded.
    app.startService(playIntent(1, "Audio487430/playlist_919914_437239_487430", load));
    host.pump();
    assertTrue(service.isPlaying());
    assertEquals("Noon", text(R.id.track_title));
  }

  @Test
  public void aPlayIntentForAnotherPlaylistLoadsTheSavedOneFirst() throws IOException {
    host = new Host();
    Playlist saved = new Playlist();
    saved.playlistId = "saved";
    saved.className = Audio487430.class.getName();
    saved.folder = "tracks";
    // Item paths are relative to the playlist folder, which is why the data source below is
    // tracks/noon.ogg.
    saved.items.add(new AudioItem("morning.ogg", "Morning", "", AudioItem.StreamType.ASSET));
    saved.items.add(new AudioItem("noon.ogg", "Noon", "", AudioItem.StreamType.ASSET));
    save(saved, "saved.json");
    // With no current playlist, the service has to use the load intent to get the "saved" list.
    Audio487430_PlaylistManager.setCurrentPlaylist(null);
    service = host.service(AudioService.class);

    PendingIntent load = PendingIntent.getService(app, 1,
        Audio487430_PlaylistManager.createLoadIntent(app, "saved.json"), PendingIntent.FLAG_IMMUTABLE);
    app.startService(playIntent(1, "saved", load));
    host.pump();
    assertTrue(service.isPlaying());
    assertEquals("saved", service.getPlaylist().playlistId);
    assertEquals("Noon", service.getTitle());
    assertEquals(host.assetSource("tracks/noon.ogg"), shadowOf(player()).getDataSource());

    Playlist other = new Playlist();
    other.playlistId = "other";
    other.items.add(new AudioItem("tracks/evening.ogg", "Evening", "", AudioItem.StreamType.ASSET));
    // The service now holds another list, so a play intent for "saved" makes it load the saved one
    // again before playing track 0.
    service.setPlaylist(other);
    app.startService(playIntent(0, "saved", load));
    host.pump();
    assertEquals("saved", service.getPlaylist().playlistId);
    assertEquals("Morning", service.getTitle());
    assertTrue(service.isPlaying());
  }

  @Test
  public void aRemoteTrackStreamsFromItsUrl() {
    host = new Host();
    service = host.service(AudioService.class);
    Playlist remote = new Playlist();
    remote.playlistId = "remote";
    // The shadow player opens no connection, so nothing needs to listen at this address.
    remote.items.add(new AudioItem("http://127.0.0.1:9/a.mp3", "Remote", "", AudioItem.StreamType.REMOTE));
    service.setPlaylist(remote);
    app.startService(playIntent(0, "remote", null));
    host.pump();
    assertTrue(service.isPlaying());
    assertTrue(service.isStreaming());
    assertEquals(DataSource.toDataSource("http://127.0.0.1:9/a.mp3"), shadowOf(player()).getDataSource());
  }

  @Test
  public void mediaErrorsShowInTheTitleBar() throws IOException {
    launch(true, -1);
    String message = app.getString(R.string.error_unable_to_play_track);
    // Makes setting noon.ogg as the data source throw, so the service ends up with no track and
    // the title shows the error.
    ShadowMediaPlayer.addException(host.assetSource("tracks/noon.ogg"), new IOException("bad file"));
    row(1).performClick();
    host.pump();
    assertEquals(message, text(R.id.track_title));
    assertFalse(service.hasTrack());

    ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
    // An error at 5000 ms: Evening still shows after 3 s and the error after 6 s.
    info.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    ShadowMediaPlayer.addMediaInfo(host.assetSource("tracks/evening.ogg"), info);
    row(2).performClick();
    host.advance(3000);
    assertEquals("Evening", text(R.id.track_title));
    host.advance(3000);
    assertEquals(message, text(R.id.track_title));
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
  }

  private void launch(boolean fromNotification, int autoPlayTrack) {
    if (host == null) {
      host = new Host();
    }
    // fromNotification and AutoPlayTrack are the extras the screen reads to decide on auto play.
    Intent intent = new Intent(app, Audio487430.class).putExtra("fromNotification", fromNotification);
    if (autoPlayTrack >= 0) {
      intent.putExtra("AutoPlayTrack", autoPlayTrack);
    }
    activity = Robolectric.buildActivity(Audio487430.class, intent).setup().get();
    host.pump();
    service = host.service(AudioService.class);
  }

  /**
   * Makes the playlist current and has the manager write it under fileName; the pump lets the save
   * finish.
   */
  private void save(Playlist playlist, String fileName) {
    Audio487430_PlaylistManager.setCurrentPlaylist(playlist);
    app.startService(new Intent(Audio487430_PlaylistManager.ACTION_SAVE, null, app, Audio487430_PlaylistManager.class)
        .putExtra("com.example.sonlikaer.PlaylistManager.extra.FILENAME", fileName));
    host.pump();
  }

  /**
   * Builds a PLAY intent for a track of a playlist id; the load PendingIntent is added only when
   * given.
   */
  private Intent playIntent(int track, String playlistId, PendingIntent load) {
    Intent intent = new Intent("com.example.sonlikaer.audio.action.PLAY", null, app, AudioService.class)
        .putExtra(EXTRA + "TRACK_INDEX", track).putExtra(EXTRA + "PLAYER_TYPE", 0)
        .putExtra(EXTRA + "PLAYLIST_ID", playlistId).putExtra(EXTRA + "TITLE", "a track")
        .putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio487430_PlaylistManager.getActionPrefix());
    return load == null ? intent : intent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load);
  }

  private MediaPlayer player() {
    // The service's private player field, read by reflection; null until a track is set, as the
    // auto-play test asserts.
    return ReflectionHelpers.getField(service, "player");
  }

  private static RoboMenuItem menuItem(int group, int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    return item;
  }

  private View view(int id) {
    return activity.findViewById(id);
  }

  private String text(int id) {
    return ((TextView)view(id)).getText().toString();
  }

  /** The list row of a track, laid out as on screen. */
  private View row(int index) {
    // Measured and laid out again on each call so the list has view holders for the current data.
    View decor = activity.getWindow().getDecorView();
    decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
    decor.layout(0, 0, 720, 2560);
    RecyclerView list = (RecyclerView)view(R.id.recycler);
    return list.findViewHolderForAdapterPosition(index).itemView;
  }
}
