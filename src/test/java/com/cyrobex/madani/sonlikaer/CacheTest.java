package com.cyrobex.madani.sonlikaer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/** The download cache: AudioCacheService, its helper services and the activity joined to it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * Prefix of the cache's action, broadcast and extra names; X adds "extra." to it for extras.
   */
  static final String P = "com.cyrobex.madani.sonlikaer.";
  static final String X = P + "extra.";
  static final String DOWNLOAD_CACHE = "audio_cache.dat";
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Filled from a Random seeded with 1, so each run serves the same 40000 bytes and files can be
   * compared byte for byte.
   */
  private final byte[] song = new byte[40000];
  /**
   * Every cache broadcast received, in arrival order; last() searches it from the end.
   */
  private final List<Intent> got = new ArrayList<>();
  /**
   * One snapshot of the download notification per PROGRESS broadcast, taken while the download
   * still runs.
   */
  private final List<Notification> progress = new ArrayList<>();
  private Host host;
  private HttpServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool();
  private String base;
  private ActivityController<Audio487430> screen;

  @Before
  public void setUp() throws IOException {
    // Clearing the singleton before registering gives this test a manager of its own, so receivers
    // of an earlier test are not reached.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    host = new Host();
    new Random(1).nextBytes(song);
    // Port 0 lets the system pick a free port; base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath();
      // Routing: /page answers 200 with HTML, /song and /slow answer the song bytes, any other
      // path answers 404 with "gone".
      if (path.startsWith("/page")) {
        reply(ex, 200, "text/html; charset=UTF-8", "<html></html>".getBytes(), false);
      } else if (path.startsWith("/song") || path.startsWith("/slow")) {
        reply(ex, 200, "audio/mpeg", song, path.startsWith("/slow"));
      } else {
        reply(ex, 404, "text/plain", "gone".getBytes(), false);
      }
    });
    // A pool lets the handler for a slow reply sleep without holding up other requests.
    server.setExecutor(pool);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        got.add(intent);
      }
    }, filter("DOWNLOADED", "ERROR", "DELETED", "ALREADY_IN_CACHE"));
  }

  private static IntentFilter filter(String... names) {
    IntentFilter filter = new IntentFilter();
    for (String name : names) {
      // Short names get P + "AudioCache.broadcast." in front; names already starting with P, such
      // as the FileDownloader PROGRESS action, are kept whole.
      filter.addAction(name.startsWith(P) ? name : P + "AudioCache.broadcast." + name);
    }
    // An intent that carries CATEGORY_DEFAULT only matches a filter that lists that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    return filter;
  }

  @After
  public void tearDown() {
    server.stop(0);
    pool.shutdownNow();
    // cacheMaps is static, so without this a map loaded in one test would be seen by the next.
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    Audio487430_PlaylistManager.setCurrentPlaylist(null);
  }

  /**
   * With slow set, the first 8192 bytes are flushed, then after 300 ms the other 31808 follow, so
   * that download is still running while later requests queue behind it.
   */
  private static void reply(HttpExchange ex, int code, String type, byte[] body, boolean slow) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    OutputStream out = ex.getResponseBody();
    try {
      out.write(body, 0, slow ? 8192 : body.length);
      if (slow) {
        out.flush();
        Thread.sleep(300);
        out.write(body, 8192, body.length - 8192);
      }
    } catch (InterruptedException | IOException e) {
      // the client went away
    }
    // Closed on every path, including after the client has dropped the connection.
    ex.close();
  }

  /** Opens the screen and hands it a playlist of remote tracks, as the playlist manager does. */
  private Audio487430 launch(String... urls) {
    // setup() runs the activity to resumed; pump then serves its bindings and lets its services
    // settle.
    screen = Robolectric.buildActivity(Audio487430.class).setup();
    host.pump();
    if (urls.length > 0) {
      // Builds a playlist of url-type tracks, each title equal to its URL, with the id and class
      // the screen expects.
      Playlist.Builder builder = new Playlist.Builder(app);
      builder.id = "Audio487430/playlist_919914_437239_487430";
      builder.loader = Playlist.Builder.ExpanderState.BUNDLED;
      String[] types = new String[urls.length];
      Arrays.fill(types, "url");
      builder.setTracks(urls, urls, new String[urls.length], types);
      builder.type = Playlist.PlaylistType.AUTOMATIC;
      builder.className = Audio487430.class.getName();
      Audio487430_PlaylistManager.setCurrentPlaylist(builder.build());
      // The PLAYLIST_LOADED action is P with its package segment replaced; sent with
      // CATEGORY_DEFAULT after setCurrentPlaylist so the screen picks up this list.
      Intent loaded = new Intent(P.replace("cyrobex.madani", "example")
          + "Audio487430.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).sendBroadcast(loaded);
      // Pumped so the screen handles the broadcast before the caller selects rows.
      host.pump();
    }
    return screen.get();
  }

  /**
   * The item id is the adapter position and the group id chooses the action; in these tests 11
   * leads to download and play, 12 to download, 13 to cancel and 19 to delete, as the assertions
   * show.
   */
  private void select(int group, int track) {
    RoboMenuItem item = new RoboMenuItem(track);
    item.setGroupId(group);
    screen.get().onContextItemSelected(item);
  }

  /**
   * Starts the cache service with an action under P + "AudioCache.action." and one string extra,
   * then pumps so the command and any download it starts finish before the caller asserts.
   */
  private void send(String action, String extra, String value) {
    app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
        .putExtra(X + extra, value));
    host.pump();
  }

  /**
   * Matches on "." + name at the end of the action, so a name matches only a whole last segment;
   * returns null when no such broadcast arrived.
   */
  private Intent last(String name) {
    for (int i = got.size() - 1; i >= 0; i--) {
      if (got.get(i).getAction().endsWith("." + name)) {
        return got.get(i);
      }
    }
    return null;
  }

  /**
   * The Host creates the service on first use and keeps that instance, so it is the one the
   * intents reach.
   */
  private AudioCacheService cache() {
    return host.service(AudioCacheService.class);
  }

  private NotificationManager notifications() {
    return (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Test
  public void downloadAndPlayFromTheList() throws IOException {
    String url = base + "song.mp3";
    launch(url);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Taken at each PROGRESS broadcast because the notification is gone once the download
        // ends, as asserted below.
        progress.add(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
      }
    }, filter(P + "FileDownloader.broadcast.PROGRESS"));
    select(11, 0);
    host.pump();

    CacheItem item = cache().getItem(url);
    assertTrue(item.keepCached);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.filePath.startsWith(cache().cacheMap.getDirectory()));
    assertArrayEquals(song, Files.readAllBytes(new File(item.filePath).toPath()));
    // The progress maximum is the 40000-byte length that reply sends as the response length.
    assertEquals(song.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    assertEquals(url, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
    AudioService player = host.service(AudioService.class);
    assertTrue(player.isPlaying());
    // Not streaming: the player uses the cached file rather than the URL.
    assertFalse(player.isStreaming());
    assertEquals(url, player.getCurrentItem().url);
  }

  @Test
  public void anHttpErrorEndsInError() {
    String url = base + "gone.mp3";
    send("DOWNLOAD", "FROM_URI", url);

    Intent error = last("ERROR");
    // The error message carries the HTTP code.
    assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
    assertEquals(url, error.getStringExtra(X + "FILE"));
    CacheItem item = cache().getItem(url);
    assertEquals(CacheItem.CacheState.ERROR, item.state);
    assertFalse(item.keepCached);
    assertFalse(new File(item.filePath).exists());
    // Neither the final file nor its .part file is left behind.
    assertFalse(new File(item.filePath + ".part").exists());
  }

  @Test
  public void aWebPageOrALostNetworkEndsInError() {
    String page = base + "page.mp3";
    send("DOWNLOAD", "FROM_URI", page);
    // A 200 answer with an HTML content type still ends in ERROR.
    assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheItem.CacheState.ERROR, cache().getItem(page).state);
    assertFalse(new File(cache().getItem(page).filePath).exists());

    // The network goes while the download waits in the queue.
    String url = base + "song.mp3";
    // downloadDefault only queues; no pump yet, so the network can be removed before the queued
    // download runs.
    cache().downloadDefault(url);
    shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    host.pump();
    assertTrue(last("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("No network"));
    assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
    assertFalse(cache().isCached(url));
  }

  @Test
  public void withoutNetworkADownloadEndsInErrorAndLeavesNoNotification() {
    shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    String url = base + "song.mp3";
    send("DOWNLOAD", "FROM_URI", url);

    Intent error = last("ERROR");
    assertNotNull("no ERROR broadcast", error);
    assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("No network"));
    assertEquals(CacheItem.CacheState.ERROR, cache().getItem(url).state);
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void cancelStopsAQueuedDownload() {
    // The slow first track keeps the downloader busy, so the second is still queued when the
    // cancel for position 1 arrives.
    String first = base + "slow.mp3";
    String second = base + "song.mp3";
    launch(first, second);
    select(12, 0);
    select(12, 1);
    select(13, 1);
    host.pump();

    // The running download is not affected by a cancel aimed at another track.
    assertEquals(CacheItem.CacheState.DOWNLOADED, cache().getItem(first).state);
    CacheItem item = cache().getItem(second);
    assertEquals(CacheItem.CacheState.CANCELLED, item.state);
    assertFalse(item.keepCached);
    assertFalse(new File(item.filePath).exists());
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void aCancelStopsOnlyDownloadsQueuedBeforeIt() {
    String url = base + "slow.mp3";
    launch(url);
    select(12, 0);
    select(13, 0);
    host.pump();
    assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(url).state);

    // Clock time passes between the cancel and the new request.
    host.advance(1000);
    // This download is queued after the cancel, so it runs to the end.
    select(12, 0);
    host.pump();
    assertTrue(cache().isCached(url));
  }

  @Test
  public void aSecondDownloadOfACachedTrackFetchesNothing() {
    String url = base + "song.mp3";
    send("DOWNLOAD", "FROM_URI", url);
    // Cleared so that DOWNLOADED below can only come from the second request.
    got.clear();
    send("DOWNLOAD", "FROM_URI", url);

    // ALREADY_IN_CACHE reports the path of the file already kept for this URL.
    assertEquals(cache().getFilePath(url), last("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
    assertNull(last("DOWNLOADED"));
    assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
  }

  @Test
  public void tracksOfTheSameNameGetTheirOwnFiles() throws IOException {
    String one = base + "song.mp3";
    // Another URL whose last path segment is also song.mp3, so the two files would clash by name.
    String two = base + "song.mp3?copy=2";
    send("DOWNLOAD", "FROM_URI", one);
    send("DOWNLOAD", "FROM_URI", two);

    assertNotEquals(cache().getFilePath(one), cache().getFilePath(two));
    // The clash is settled by a "-1" suffix before the extension.
    assertTrue(cache().getFilePath(two).endsWith("song-1.mp3"));
    assertArrayEquals(song, Files.readAllBytes(new File(cache().getFilePath(one)).toPath()));
    assertArrayEquals(song, Files.readAllBytes(new File(cache().getFilePath(two)).toPath()));
  }

  @Test
  public void deleteRemovesTheCachedFile() {
    String url = base + "song.mp3";
    launch(url);
    select(12, 0);
    host.pump();
    String path = cache().getFilePath(url);
    // Group 19 deletes the cached copy of position 0.
    select(19, 0);
    host.pump();

    assertFalse(new File(path).exists());
    assertFalse(cache().isCached(url));
    assertEquals(path, last("DELETED").getStringExtra(X + "TO_PATH"));
  }

  @Test
  public void theMapIsSavedAndLoaded() {
    String url = base + "song.mp3";
    send("DOWNLOAD", "FROM_URI", url);
    send("SAVE_CACHE", "FILENAME", DOWNLOAD_CACHE);
    assertTrue(app.getFileStreamPath(DOWNLOAD_CACHE).exists());

    // The map registered under this name is replaced by null before LOAD_CACHE, so the checks
    // below see only what the load produced.
    AudioCacheService.registerMap(DOWNLOAD_CACHE, null);
    send("LOAD_CACHE", "FILENAME", DOWNLOAD_CACHE);
    AudioCacheMap map = AudioCacheService.getMap(DOWNLOAD_CACHE);
    // After loading, the service works on the same map object that is registered under the name.
    assertSame(cache().cacheMap, map);
    assertEquals(DOWNLOAD_CACHE, cache().currentFile);
    assertTrue(map.isCached(url));
    assertEquals(cache().getFilePath(url), map.getPath(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItem(url).state);
  }

  @Test
  public void aDamagedCacheFileIsNotLoaded() throws IOException {
    // Bytes that do not form a cache file.
    Files.write(app.getFileStreamPath(DOWNLOAD_CACHE).toPath(), "not a cache".getBytes());
    send("LOAD_CACHE", "FILENAME", DOWNLOAD_CACHE);

    assertNotNull(last("ERROR"));
    assertNull(AudioCacheService.getMap(DOWNLOAD_CACHE));
    // A failed load leaves the service able to download and cache.
    send("DOWNLOAD", "FROM_URI", base + "song.mp3");
    assertTrue(cache().isCached(base + "song.mp3"));
  }

  @Test
  public void thePlaylistCacheIsMergedWhenTheScreenConnects() throws IOException {
    // Cache file of the screen's own playlist, written before launch with one kept entry.
    String name = "Audio487430_cache.dat";
    AudioCacheMap old = new AudioCacheMap(null);
    old.setPath("http://old/a.mp3", "/old/a.mp3");
    old.setCached("http://old/a.mp3", true);
    old.writeFile(app, name);
    launch();

    // After the screen connects, the service uses the shared download cache file, not the
    // screen's.
    assertEquals(DOWNLOAD_CACHE, cache().currentFile);
    assertSame(cache().cacheMap, AudioCacheService.getMap(DOWNLOAD_CACHE));
    assertEquals("/old/a.mp3", cache().getFilePath("http://old/a.mp3"));
    // The screen's file is deleted, recorded as not found and has no registered map, while its
    // entry lives on in the shared map.
    assertFalse(app.getFileStreamPath(name).exists());
    assertTrue(AudioCacheService.isNotFound(app, name));
    assertNull(AudioCacheService.getMap(name));
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedThere() throws IOException {
    String url = base + "song.mp3";
    // The download is queued while other.dat is open; the switch back happens before any pump, yet
    // the result is recorded in other.dat, read back from disk below.
    cache().openFile("other.dat", false);
    cache().downloadDefault(url);
    cache().openFile(DOWNLOAD_CACHE, false);
    host.pump();

    AudioCacheMap other = AudioCacheMap.readFile(app, "other.dat", null);
    assertTrue(other.isCached(url));
    assertEquals(CacheItem.CacheState.DOWNLOADED, other.getItem(url).state);
    assertTrue(new File(other.getPath(url)).exists());
    assertEquals(url, last("DOWNLOADED").getStringExtra(X + "FROM_URI"));
  }

  @Test
  public void theStatesFollowTheFilesAndThePlayer() {
    String gone = base + "song.mp3";
    String live = base + "song2.mp3";
    Audio487430 activity = launch(gone, live);
    select(12, 0);
    host.pump();
    // Deleted behind the cache's back, so its kept flag and state no longer match the disk.
    new File(cache().getFilePath(gone)).delete();
    // Clicking the second row plays it from its URL, which the cache records as STREAMING.
    activity.recyclerView.findViewHolderForAdapterPosition(1).itemView.performClick();
    host.pump();
    // Set by the observer when the adapter reports a change, showing the list was redrawn after
    // the states changed.
    final boolean[] redrawn = new boolean[1];
    activity.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        redrawn[0] = true;
      }
    });
    // Leaving and coming back twice: the first pass drops the kept flag, the second the state.
    for (int i = 0; i < 2; i++) {
      // Each pass goes through pause, stop, restart and resume, then pumps.
      screen.pause().stop().restart().resume();
      host.pump();
    }

    assertFalse(cache().isCached(gone));
    assertEquals(CacheItem.CacheState.NONE, cache().getItem(gone).state);
    assertEquals(CacheItem.CacheState.STREAMING, cache().getItem(live).state);
    assertTrue(redrawn[0]);
  }
}
