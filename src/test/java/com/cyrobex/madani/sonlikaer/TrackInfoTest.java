/*
 * Exercises the activity's track-info dialog for bundled tracks, remote URLs whose tags come from
 * MediaMetadataRetriever shadows, and live streams whose status page is fetched from a local JDK
 * HttpServer. setUp launches the activity and starts the server on a free loopback port. Each
 * request counts a hit, waits on the gate latch, then replies with the current page and code, so
 * tests change the reply by assigning those fields. useTracks installs a playlist through the
 * playlist manager and a local broadcast, info selects the context item and pumps until the fetch
 * ends, and close dismisses and removes the dialog so the next request rebuilds it.
 */
package com.cyrobex.madani.sonlikaer;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Expected multi-line texts join their parts with the platform separator.
   */
  private static final String NL = System.getProperty("line.separator");
  /**
   * As the live-stream test shows, the fields read as 12 listeners, 1 for online, 40 peak, 100
   * maximum, 30 unique and 128 kbps, and everything after the sixth comma is the title, comma
   * included.
   */
  private static final String STATUS = "<html><body>12,1,40,100,30,128,Some Song, Part 2</body></html>";
  private Host host;
  private Audio487430 activity;
  private HttpServer server;
  /**
   * Counts requests that reach the handler, to show when a status page is or is not fetched again.
   */
  private final AtomicInteger hits = new AtomicInteger();
  /**
   * Volatile because the handler reads these on server threads while the test thread changes them.
   */
  private volatile String page = STATUS;
  private volatile int code = 200;
  /**
   * A zero-count latch, so await() returns at once; the gate defaults to it and the cancel test
   * swaps in a count-one latch to hold the reply.
   */
  private final CountDownLatch release = new CountDownLatch(0);
  private volatile CountDownLatch gate = release;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    activity = Robolectric.buildActivity(Audio487430.class).setup().get();
    host.pump();
    // Port 0 lets the system choose a free port, which stream() reads back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      hits.incrementAndGet();
      try {
        gate.await();
      } catch (InterruptedException e) {
        // Restores the interrupt flag and still answers.
        Thread.currentThread().interrupt();
      }
      byte[] body = page.getBytes("UTF-8");
      // The body length is sent as a fixed content length before writing the body.
      exchange.sendResponseHeaders(code, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @After
  public void tearDown() {
    // Opening the gate releases any handler still waiting before the server stops.
    gate.countDown();
    if (server != null) {
      server.stop(0);
    }
  }

  private String stream() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
  }

  /** Gives the activity a playlist of "Track" items, as the playlist manager would. */
  private void useTracks(String[] files, String... types) {
    // Types are given per file, e.g. "url", "live" or "asset"; every track gets the title "Track"
    // and the description "About it.".
    Playlist.Builder builder = new Playlist.Builder(activity);
    builder.id = "test";
    builder.loader = Playlist.Builder.ExpanderState.BUNDLED;
    builder.className = Audio487430.class.getName();
    String[] titles = new String[files.length];
    String[] descriptions = new String[files.length];
    java.util.Arrays.fill(titles, "Track");
    java.util.Arrays.fill(descriptions, "About it.");
    builder.setTracks(files, titles, descriptions, types);
    Audio487430_PlaylistManager.setCurrentPlaylist(builder.build());
    // The activity picks up the new current playlist when this broadcast arrives; the pump lets
    // that finish.
    LocalBroadcastManager.getInstance(activity).sendBroadcast(
        new Intent("com.example.sonlikaer.Audio487430.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    host.pump();
  }

  private void useTrack(String file, String type) {
    useTracks(new String[] {file}, type);
  }

  /** Chooses "Track info" on a row and lets the fetch finish; returns the dialog then shown. */
  private Dialog info(int index) {
    select(index);
    host.pump();
    return ShadowDialog.getLatestDialog();
  }

  private void select(int index) {
    // The item's id is the row index and its group id is 6; it is passed straight to
    // onContextItemSelected without showing a menu.
    RoboMenuItem item = new RoboMenuItem(index);
    item.setGroupId(6);
    activity.onContextItemSelected(item);
  }

  /** Presses OK. Robolectric prepares only new managed dialogs (Android prepares on every
   * showDialog), so the info dialog is also removed for the next request to refill it. */
  private void close(Dialog dialog) {
    ((android.support.v7.app.AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    // Pressing OK must clear showingTrackInfo before the dialog is removed.
    host.pump();
    assertFalse(activity.showingTrackInfo);
    activity.removeDialog(Audio487430.TRACK_INFO_DIALOG);
  }

  private static String text(Dialog dialog, int id) {
    TextView view = (TextView)dialog.findViewById(id);
    // A hidden view yields null, so asserts tell an omitted field apart from empty text.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  @Test
  public void bundledTrackShowsItsTags() throws Exception {
    DataSource source = host.assetSource("tracks/morning.ogg");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Sunrise");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "The Band");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2019");
    Dialog dialog = info(0);
    // The playlist title comes first, then a blank line and the tag title.
    assertEquals("Morning" + NL + NL + "Sunrise", text(dialog, R.id.title_text));
    assertEquals("The Band", text(dialog, R.id.artist_text));
    assertNull(text(dialog, R.id.album_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
    assertEquals("2019", text(dialog, R.id.year_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    assertEquals("A short rising tone.", text(dialog, R.id.description_text));
    // After the fetch the latest dialog is the info dialog, not the progress dialog.
    assertFalse(dialog instanceof android.app.ProgressDialog);
    assertTrue(dialog.isShowing());
  }

  @Test
  public void remoteTrackShowsTagsFromUrl() {
    String url = "http://127.0.0.1:9/song.mp3";
    ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Live Album");
    ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_DATE, "20080101T000000.000Z");
    useTrack(url, "url");
    Dialog dialog = info(0);
    // No name tag: the title stands alone; without a year tag the year comes from the date.
    assertEquals("Track", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.artist_text));
    assertEquals("Live Album", text(dialog, R.id.album_text));
    assertEquals("2008", text(dialog, R.id.year_text));
    assertEquals("About it.", text(dialog, R.id.description_text));
  }

  @Test
  public void liveStreamShowsServerStatus() {
    useTrack(stream(), "live");
    Dialog dialog = info(0);
    assertEquals("Track" + NL + NL + "Some Song, Part 2", text(dialog, R.id.title_text));
    assertEquals("Stream is online" + NL + "12 listeners (30 unique)" + NL + "Peak listeners: 40" + NL
        + "Maximum listeners: 100" + NL + "128 kbps", text(dialog, R.id.shoutcast_text));
    assertNull(text(dialog, R.id.artist_text));
    // One fetch, and a parsed page leaves lastBadHtml unset.
    assertEquals(1, hits.get());
    assertNull(activity.lastBadHtml);
  }

  @Test
  public void badStatusPagesAreRememberedAndNotFetchedAgain() {
    useTrack(stream(), "live");
    page = "<html><body>Not a status page</body></html>";
    Dialog dialog = info(0);
    assertEquals("Track", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    // An unparsable page records its URL in lastBadHtml; asking again skips the fetch (hits stays
    // 1) even though the page is now valid.
    assertEquals(stream(), activity.lastBadHtml);
    close(dialog);
    page = STATUS;
    dialog = info(0);
    assertEquals("Track", text(dialog, R.id.title_text));
    assertTrue(dialog.isShowing());
    assertEquals(1, hits.get());
    // An HTTP error is remembered the same way.
    activity.lastBadHtml = null;
    // With the memory cleared, a 404 causes a second fetch and records the URL again.
    code = 404;
    info(0);
    assertEquals(stream(), activity.lastBadHtml);
    assertEquals(2, hits.get());
  }

  @Test
  public void ioFailureAndOfflineStatusAreNotRemembered() {
    code = 200;
    page = "<html><body>0,0,5,100,3,64,Quiet</body></html>";
    useTrack(stream(), "live");
    Dialog dialog = info(0);
    assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Stream is offline" + NL + "0 listeners (3 unique)"));
    close(dialog);
    // A stopped server makes the fetch fail with an I/O error; like the offline status, that
    // leaves lastBadHtml null.
    server.stop(0);
    dialog = info(0);
    assertEquals("Track", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    assertNull(activity.lastBadHtml);
  }

  @Test
  public void cancellingProgressCancelsFetch() {
    useTrack(stream(), "live");
    // The closed gate holds the reply, so the progress dialog is still up when it is cancelled.
    gate = new CountDownLatch(1);
    select(0);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    assertNotNull(activity.currentTask);
    progress.cancel();
    // Idles only the main looper, so the blocked request stays blocked.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(activity.currentTask);
    assertNull(activity.pendingTrackItem);
    // Once released, the late result must show no new dialog and leave showingTrackInfo false.
    gate.countDown();
    host.pump();
    assertSame(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
    assertFalse(activity.showingTrackInfo);
  }

  @Test
  public void unreadableTracksShowEmptyInfo() {
    String url = "http://127.0.0.1:9/broken.mp3";
    // The URL's metadata read throws; the missing asset has no registered source, and both still
    // show the title and description only.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("no tags"));
    useTracks(new String[] {"tracks/missing.ogg", url}, "asset", "url");
    for (int i = 0; i < 2; i++) {
      Dialog dialog = info(i);
      assertTrue(dialog.isShowing());
      assertEquals("Track", text(dialog, R.id.title_text));
      assertNull(text(dialog, R.id.artist_text));
      assertNull(text(dialog, R.id.year_text));
      assertNull(text(dialog, R.id.shoutcast_text));
      assertEquals("About it.", text(dialog, R.id.description_text));
      close(dialog);
    }
  }
}
