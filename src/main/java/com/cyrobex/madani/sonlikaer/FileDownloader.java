/*
 * Runs one HTTP download per queued intent on the IntentService worker and reports each stage as a
 * local broadcast named BROADCAST_PREFIX plus the stage: DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED or ERROR. onStartCommand records cancel times on the main thread, and the worker reads
 * them in download and again in copy before each chunk is written, so cancelTimes is the only
 * state the two threads share. download rules out a cancel, a missing network and an existing
 * target before connecting, then lets copy fill the part file, and finally renames or deletes it.
 */
package com.cyrobex.madani.sonlikaer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, one at a time on a worker thread. The file is written to
 * TO_PATH + ".part" and renamed on success, so nothing half-written is left at TO_PATH. CANCEL
 * acts from onStartCommand on the main thread, so it reaches both a queued and the running
 * download. Every broadcast carries the extras of the download intent.
 */
public class FileDownloader extends IntentService {
  /**
   * A cancel intent names its URI in EXTRA_FROM_URI and may carry EXTRA_TIMESTAMP; without one,
   * the cancel time is the moment it arrives.
   */
  static final String ACTION_CANCEL = "com.cyrobex.madani.sonlikaer.FileDownloader.action.CANCEL";

  private static final String BROADCAST_PREFIX = "com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.";
  private static final String EXTRA_PREFIX = "com.cyrobex.madani.sonlikaer.extra.";
  private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
  private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
  private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
  private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
  private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
  private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

  /**
   * Limits PROGRESS broadcasts to about two a second, however small the chunks are.
   */
  private static final long PROGRESS_INTERVAL_MILLIS = 500;

  /**
   * The time of the last CANCEL for each URI. A download queued at or before that time is
   * cancelled; one queued later runs.
   */
  private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
  private LocalBroadcastManager broadcastManager;

  public FileDownloader() {
    super("FileDownloader");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      if (fromUri != null) {
        // A time is stored rather than a flag, so a later download of the same URI is not blocked
        // for good; a second cancel for that URI overwrites the first time.
        cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
      }
    }
    // CANCEL is queued too, so the service stops once the queue is empty.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel has already taken effect in onStartCommand, so its queued copy is simply dropped
    // here.
    if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    download(intent);
  }

  private boolean isCancelled(String fromUri, long timestamp) {
    Long cancelTime = cancelTimes.get(fromUri);
    // Example: a cancel at 1000 stops downloads stamped 990 or 1000 but not 1010. A download
    // intent without a timestamp reads 0, so any cancel of its URI stops it.
    return cancelTime != null && cancelTime >= timestamp;
  }

  private void download(Intent intent) {
    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    if (isCancelled(fromUri, timestamp)) {
      broadcast(intent, "CANCELLED");
      return;
    }
    if (!NetworkChecker.isAvailable()) {
      broadcastError(intent, getString(R.string.download_error_no_network, fromUri));
      return;
    }
    File target = new File(toPath);
    // Without OVERWRITE an existing file ends the request with ERROR before any network traffic or
    // part file.
    if (target.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
      broadcastError(intent, getString(R.string.download_error_file_exists, toPath));
      return;
    }
    broadcast(intent, "DOWNLOADING");
    File part = new File(toPath + ".part");
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection)new URL(fromUri).openConnection();
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(30000);
      String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
      if (accept != null) {
        connection.setRequestProperty("Accept", accept);
      }
      int code = connection.getResponseCode();
      // Any status outside 200 to 299, such as 404, ends the download with ERROR before the part
      // file is created.
      if (code < 200 || code >= 300) {
        broadcastError(intent, getString(R.string.download_error_http, fromUri, code));
        return;
      }
      String mimeType = getMimeType(connection.getContentType());
      ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
      if (unacceptable != null && unacceptable.contains(mimeType)) {
        broadcastError(intent, getString(R.string.download_error_mime_type, fromUri, mimeType));
        return;
      }
      // This is -1 when the server sends no length, and that -1 is passed on unchanged as
      // TOTAL_BYTES.
      long total = connection.getContentLength();
      boolean cancelled = copy(connection.getInputStream(), part, intent, total);
      if (cancelled) {
        part.delete();
        broadcast(intent, "CANCELLED");
      } else if (part.renameTo(target)) {
        broadcast(intent, "DOWNLOADED");
      } else {
        part.delete();
        broadcastError(intent, getString(R.string.download_error, fromUri));
      }
    } catch (IOException e) {
      // Connect and read timeouts arrive here as IOExceptions, so they also delete the part file
      // and broadcast ERROR.
      part.delete();
      broadcastError(intent, getString(R.string.download_error, fromUri));
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Copies the response into the part file, broadcasting PROGRESS at most every
   * PROGRESS_INTERVAL_MILLIS. Returns true when the download was cancelled part-way.
   */
  private boolean copy(InputStream stream, File part, Intent intent, long total) throws IOException {
    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    InputStream in = new BufferedInputStream(stream);
    OutputStream out = new FileOutputStream(part);
    try {
      byte[] buffer = new byte[8192];
      long done = 0;
      // The first chunk is always reported, whatever the clock reads.
      long lastProgressTime = -PROGRESS_INTERVAL_MILLIS;
      int count;
      while ((count = in.read(buffer)) != -1) {
        // Checked after every read, so a cancel takes effect once the next chunk arrives or the 30
        // second read timeout expires.
        if (isCancelled(fromUri, timestamp)) {
          return true;
        }
        out.write(buffer, 0, count);
        done += count;
        long now = System.currentTimeMillis();
        // Example: chunks at 0, 200 and 600 ms give broadcasts at 0 and 600, since 200 is less
        // than 500 ms after the last one.
        if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
          lastProgressTime = now;
          Intent progress = newBroadcast(intent, "PROGRESS");
          progress.putExtra(EXTRA_PROGRESS_BYTES, done);
          progress.putExtra(EXTRA_TOTAL_BYTES, total);
          broadcastManager.sendBroadcast(progress);
        }
      }
      return false;
    } finally {
      // Streams are closed on the cancel path too, before download deletes the part file.
      out.close();
      in.close();
    }
  }

  /**
   * "text/html; charset=UTF-8" gives "text/html"; a missing type gives "".
   */
  private static String getMimeType(String contentType) {
    if (contentType == null) {
      return "";
    }
    int semicolon = contentType.indexOf(';');
    if (semicolon >= 0) {
      contentType = contentType.substring(0, semicolon);
    }
    // Locale.US keeps the lowercase form the same on devices whose language lowercases letters
    // differently, so the list comparison still matches.
    return contentType.trim().toLowerCase(Locale.US);
  }

  private Intent newBroadcast(Intent download, String name) {
    Intent intent = new Intent(BROADCAST_PREFIX + name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // getExtras is null for an intent without extras, and putExtras needs a bundle.
    if (download.getExtras() != null) {
      intent.putExtras(download.getExtras());
    }
    return intent;
  }

  private void broadcast(Intent download, String name) {
    broadcastManager.sendBroadcast(newBroadcast(download, name));
  }

  private void broadcastError(Intent download, String message) {
    Intent intent = newBroadcast(download, "ERROR");
    // ERROR carries the download's extras as well as the message, like every other broadcast.
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    broadcastManager.sendBroadcast(intent);
  }
}
