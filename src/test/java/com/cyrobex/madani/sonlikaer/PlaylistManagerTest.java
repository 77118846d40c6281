/*
 * Drives the playlist manager service through save, load, expand and cancel jobs and checks the
 * status it reports and the broadcasts it sends, then checks what the main activity shows and
 * hands over after a load or refresh. Each job is an intent naming list.json; run starts it, lets
 * the host pump the work, and returns the status followed by the broadcasts collected by the
 * receiver from setUp. The manager's current playlist is static shared state, so setUp clears it
 * and the broadcaster singleton before each test, and tests set it before SAVE or EXPAND and read
 * it after LOAD. Two tests use a named pipe and a local HTTP server to hold a job part way through
 * so a cancel can reach it.
 */
package com.cyrobex.madani.sonlikaer;

import static com.cyrobex.madani.sonlikaer.Audio487430_PlaylistManager.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Prefix of every extra key the manager reads or sets, such as the FILENAME, STATUS and
   * MAX_AGE_MILLISECS keys used below.
   */
  private static final String X = "com.example.sonlikaer.PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Broadcasts seen since the last clear, each as the action's last word plus any status, filled
   * by the receiver registered in setUp.
   */
  private final List<String> got = new ArrayList<>();
  private Host host;

  @Before
  public void setUp() {
    host = new Host();
    // The current playlist is static, so a value left by an earlier test would otherwise be saved
    // or expanded here.
    setCurrentPlaylist(null);
    // The broadcaster is a static singleton: drop the receivers of earlier tests' activities.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    IntentFilter filter = new IntentFilter();
    for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR".split(" ")) {
      filter.addAction(getActionPrefix() + "broadcast." + b);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String s = intent.getStringExtra(X + "STATUS");
        // Keeps only the text after the last dot, so an action ending in
        // broadcast.PLAYLIST_NOT_LOADED with status NOT_FOUND is recorded as PLAYLIST_NOT_LOADED
        // NOT_FOUND.
        got.add(intent.getAction().replaceAll(".*\\.", "") + (s != null ? " " + s : ""));
      }
    }, filter);
  }

  /**
   * Every job names the same file, list.json, in the app's private files directory, so what one
   * SAVE writes is what a later LOAD reads.
   */
  private Intent job(String action) {
    return new Intent(getActionPrefix() + "action." + action, null, app,
        Audio487430_PlaylistManager.class).putExtra(X + "FILENAME", "list.json");
  }

  /** Runs a job; returns the status and the broadcasts. */
  private String run(Intent intent) {
    // Clearing first keeps broadcasts of earlier jobs out of the result; the returned string reads
    // like SAVED [PLAYLIST_SAVED].
    got.clear();
    app.startService(intent);
    host.pump();
    return getStatus(app) + " " + got;
  }

  /**
   * A saved copy older than maxAge milliseconds is reported as STALE; the stale test saves, waits
   * 20 ms and then loads with a limit of 5.
   */
  private Intent load(long maxAge) {
    return job("LOAD").putExtra(X + "MAX_AGE_MILLISECS", maxAge);
  }

  private Intent expand() {
    // Asks the manager to fill the current playlist from the three-track resource arrays; with
    // SAVE_AFTER_EXPANDING set it also writes the result, so PLAYLIST_SAVED follows
    // PLAYLIST_EXPANDED.
    return job("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio487430_track_files)
        .putExtra(X + "TITLES_RES_ID", R.array.Audio487430_track_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio487430_track_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio487430_track_types)
        .putExtra(X + "SAVE_AFTER_EXPANDING", true);
  }

  private Playlist bundled(String id) {
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.id = id;
    builder.loader = Playlist.PlaylistBuilder.ExpanderState.BUNDLED;
    // Two tracks given as files, titles, descriptions and types; the url type comes back as the
    // REMOTE stream type after a reload.
    builder.setTracks(new String[] {"a.ogg", "b.ogg"}, new String[] {"A", "B"}, new String[] {"a", "b"},
        new String[] {"asset", "url"});
    builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    builder.className = "Screen";
    return builder.build();
  }

  @Test
  public void savedPlaylistLoadsBackEqual() {
    Playlist p = bundled("p1");
    p.folder = "tracks";
    p.items.get(1).artist = "Ann";
    // A shuffled order and a current index of 1 are set so the round trip must also keep the
    // playback position, not just the items.
    p.shuffle();
    p.setCurrentIndex(1);
    setCurrentPlaylist(p);
    assertEquals("SAVED [PLAYLIST_SAVED]", run(job("SAVE")));
    // Cleared so the following LOAD has to rebuild the playlist from the file rather than find it
    // still in memory.
    setCurrentPlaylist(null);

    assertEquals("FRESH [PLAYLIST_LOADED]", run(load(60000)));
    Playlist q = getCurrentPlaylist();
    assertEquals(p.items, q.items);
    assertEquals("Ann REMOTE", q.items.get(1).artist + " " + q.items.get(1).streamType);
    // Joins the reloaded fields into one string so a failure shows every mismatched field at once.
    assertEquals("p1 tracks Screen SHUFFLE ALL_TRACKS " + p.shuffleOrder + " 1", q.playlistId + " " + q.folder
        + " " + q.className + " " + q.shuffleMode + " " + q.repeatMode + " " + q.shuffleOrder + " " + q.currentIndex());
  }

  @Test
  public void staleMissingAndUnreadableCopiesAreNotLoaded() throws Exception {
    // Nothing has been saved yet, so the first load finds no file.
    assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED NOT_FOUND]", run(load(60000)));
    setCurrentPlaylist(bundled("p1"));
    run(job("SAVE"));
    // Waits so the saved copy is older than the 5 ms limit of the next load.
    Thread.sleep(20);
    assertEquals("STALE [PLAYLIST_NOT_LOADED STALE]", run(load(5)));
    // Replaces the saved copy with bytes that do not parse as a playlist; a max age of 0 still
    // reads the file, so the failure comes from its content and is reported as ERROR_LOADING.
    OutputStream out = app.openFileOutput("list.json", Context.MODE_PRIVATE);
    out.write(new byte[] {(byte)0xff, 0x00, 0x13, '{', 0x7f});
    out.close();
    assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load(0)));
  }

  @Test
  public void expandBuildsTheTrackArraysIntoTheSeedAndSavesIt() {
    // With no current playlist there is nothing to expand into, so the job fails with an ERROR
    // broadcast.
    assertEquals("ERROR_EXPANDING [ERROR ERROR_EXPANDING]", run(expand()));
    Playlist.Builder builder = new Playlist.Builder(app);
    builder.id = "seed";
    // A seed with only an id; the expand job supplies its three tracks from the resource arrays
    // and keeps the id.
    setCurrentPlaylist(builder.build());
    assertEquals("SAVED [PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand()));
    Playlist p = getCurrentPlaylist();
    assertEquals("seed 3", p.playlistId + " " + p.size());
    // The second resource entry becomes an asset track carrying its title and description.
    assertEquals(new AudioItem("tracks/noon.ogg", "Noon", "A short steady tone.", AudioItem.StreamType.ASSET),
        p.getItem(1));
    // The copy saved after expanding loads back with the same items.
    assertEquals("FRESH [PLAYLIST_LOADED]", run(load(60000)));
    assertEquals(p.items, getCurrentPlaylist().items);
  }

  @Test
  public void cancelStopsARunningLoad() throws Exception {
    setCurrentPlaylist(bundled("p1"));
    run(job("SAVE"));
    // The saved file is swapped for an empty named pipe, so opening it for reading blocks until a
    // writer appears and the LOAD stays in progress; mkfifo must exist on the machine running the
    // test.
    final File fifo = new File(app.getFilesDir(), "list.json");
    final byte[] saved = Files.readAllBytes(fifo.toPath());
    fifo.delete();
    assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
    // Given straight to the manager (pump would wait for it), the LOAD waits in open().
    host.service(Audio487430_PlaylistManager.class).onStartCommand(load(0), 0, 1);
    // Polls for up to 5 s, 50 times 100 ms, until the manager reports LOADING.
    for (int i = 0; i < 50 && getStatus(app) != PlaylistExpandStatus.LOADING; i++) {
      Thread.sleep(100);
    }
    // Opening the pipe for writing releases the blocked reader; the saved bytes follow 300 ms
    // later, after the CANCEL below has been given, so the load has data to finish with and the
    // test still expects the cancel to win.
    new Thread(() -> {
      try (FileOutputStream out = new FileOutputStream(fifo)) {
        Thread.sleep(300);
        out.write(saved);
      } catch (Exception e) {
        // no reader came
      }
    }).start();
    run(job("CANCEL"));
    // The cancelled load's broadcast arrives later, so the test keeps pumping for up to 5 s until
    // one is seen.
    for (int i = 0; i < 50 && got.isEmpty(); i++) {
      Thread.sleep(100);
      host.pump();
    }
    // A cancelled load reports CANCELLED_LOADING with an ERROR broadcast rather than
    // PLAYLIST_NOT_LOADED.
    assertEquals("CANCELLED_LOADING [ERROR CANCELLED_LOADING]", getStatus(app) + " " + got);
  }

  @Test
  public void expanderTurnsPlaylistEntriesIntoUrlTracksAndCancelStopsIt() throws Exception {
    final CountDownLatch asked = new CountDownLatch(1);
    final CountDownLatch done = new CountDownLatch(1);
    // A local server on a free port answers every path: /gone with 404, names ending in .pls with
    // a one-entry PLS list, and all others with an M3U list.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      exchange.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, 0);
      OutputStream out = exchange.getResponseBody();
      // /slow trickles an entry each 100 ms, 5 s at most.
      for (int i = 0; path.startsWith("/slow") && i < 50 && done.getCount() > 0; i++) {
        out.write(("http://h/s" + i + ".mp3\n").getBytes());
        out.flush();
        // The latch opens once the first entry is flushed, telling the test the expander is
        // reading; the done count stops the loop when the test ends.
        asked.countDown();
        try {
          Thread.sleep(100);
        } catch (InterruptedException e) {
          break;
        }
      }
      // The M3U text starts with a byte order mark and has CRLF line ends, an EXTINF line, a blank
      // line and a relative path, all of which the expander has to cope with.
      out.write((path.endsWith(".pls") ? "[playlist]\nNumberOfEntries=1\nFile1=http://h/3.mp3\nTitle1=Three\n"
          : "\uFEFF#EXTM3U\r\n#EXTINF:1,One\r\nhttp://h/1.mp3\r\n\r\nsub/2.mp3\r\n").getBytes("UTF-8"));
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    try {
      // Five entries, one per case: an asset, an M3U list, a missing M3U list, a PLS list and a
      // live stream; descriptions are passed as null.
      Playlist p = new Playlist.PlaylistBuilder("x", null).withTracks(
          new String[] {"a.ogg", base + "list.m3u", base + "gone.m3u", base + "list.pls", "http://h/live"},
          new String[] {"A", "M", "G", "P", "L"}, null, new String[] {"asset", "playlist", "playlist", "playlist", "live"}).create();
      List<String> items = new ArrayList<>();
      for (AudioItem item : p.items) {
        items.add(item.url + " " + item.title + " " + item.streamType);
      }
      // Each list entry becomes one REMOTE track per URL it holds and takes the builder's title,
      // not the title inside the list; sub/2.mp3 resolves against the list's URL, the 404 list
      // adds no track, and the asset and live entries pass through.
      assertEquals("[a.ogg A ASSET, http://h/1.mp3 M REMOTE, " + base + "sub/2.mp3 M REMOTE,"
          + " http://h/3.mp3 P REMOTE, http://h/live L LIVE]", items.toString());

      final Playlist.PlaylistBuilder slow = new Playlist.PlaylistBuilder("x", null).withTracks(
          new String[] {base + "slow.m3u"}, new String[] {"S"}, null, new String[] {"playlist"});
      // The one-element array lets the lambda hand back its result; it starts as p so that only a
      // null returned by create passes the check below.
      final Playlist[] result = {p};
      Thread worker = new Thread(() -> result[0] = slow.create());
      worker.start();
      // Waits for the first trickled entry, then 300 ms more, so the cancel lands while the
      // expander is still reading the slow list.
      assertTrue(asked.await(5, TimeUnit.SECONDS));
      Thread.sleep(300);
      assertEquals(Playlist.PlaylistBuilder.ExpanderState.EXPANDING, slow.state);
      // Cancelling from another thread must make create return null within 2 s and leave the state
      // CANCELLED.
      slow.cancel();
      worker.join(2000);
      assertFalse(worker.isAlive());
      assertNull(result[0]);
      assertEquals(Playlist.PlaylistBuilder.ExpanderState.CANCELLED, slow.state);
    } finally {
      // Stops the slow handler's loop before the server is stopped with no delay.
      done.countDown();
      server.stop(0);
    }
  }

  /**
   * The playlist the activity shows is the one held by its recycler view's adapter.
   */
  private Playlist shown(Audio487430 activity) {
    return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
  }

  /** Shuffle on, repeat one track, by the control bar's buttons. */
  private void setModes(Audio487430 activity) {
    activity.findViewById(R.id.indicator_shuffle).performClick();
    activity.findViewById(R.id.indicator_repeat).performClick();
    // Runs the work queued by the two clicks before anything is checked.
    host.pump();
  }

  /**
   * The activity's playlist has to be the very object AudioService plays and carry the modes
   * chosen by setModes.
   */
  private void assertHandedOver(Playlist shown) {
    assertSame(shown, host.service(AudioService.class).getPlaylist());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, shown.repeatMode);
  }

  @Test
  public void loadedPlaylistReplacesTheBundledOneOnScreen() {
    // Started with no saved state, the activity has no refresh item and shows its three bundled
    // tracks.
    Audio487430 activity = Robolectric.buildActivity(Audio487430.class).setup().get();
    host.pump();
    assertNull(((Toolbar)activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    assertEquals(3, shown(activity).size());
    setModes(activity);
    // Saved under the bundled playlist's id but with other modes, so the test also shows that the
    // loaded playlist takes the modes already chosen on screen rather than its own.
    Playlist p = bundled("Audio487430/playlist_919914_437239_487430");
    p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    p.repeatMode = Playlist.RepeatMode.OFF;
    setCurrentPlaylist(p);
    run(job("SAVE"));
    run(load(0));
    assertEquals(p.items, shown(activity).items);
    assertHandedOver(shown(activity));
  }

  @Test
  public void refreshExpandsTheListWithTheAnimationAndKeepsTheModes() {
    // The state an instance saves while its list is expandable: the refresh item is shown.
    Bundle state = new Bundle();
    state.putBoolean("NeedRefreshAction", true);
    // The saved flag makes the activity show the refresh item.
    Audio487430 activity = Robolectric.buildActivity(Audio487430.class).setup(state).get();
    host.pump();
    setModes(activity);
    Playlist bundled = shown(activity);
    Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
    MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
    // Running the item starts an expand; its action view is a progress bar until the result
    // broadcasts arrive, then it is removed.
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
    assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
    // Cleared so only broadcasts from the expand are counted.
    got.clear();
    host.pump();
    assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", got.toString());
    assertNull(MenuItemCompat.getActionView(refresh));
    Playlist shown = shown(activity);
    // After the refresh the screen shows the manager's current playlist, with the bundled items
    // and the modes set before it.
    assertSame(getCurrentPlaylist(), shown);
    assertEquals(bundled.items, shown.items);
    assertHandedOver(shown);
  }
}
