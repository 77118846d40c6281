package com.cyrobex.madani.sonlikaer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private cache file FILENAME on a worker thread and registers its map with
 * AudioCacheService under that name. Broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR,
 * each with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
  private static final String BROADCAST_PREFIX = "com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.";
  private static final String EXTRA_FILENAME = "com.cyrobex.madani.sonlikaer.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.cyrobex.madani.sonlikaer.extra.MERGE_AND_DELETE";

  /**
   * Set when the service is destroyed, so a loaded map is not registered any more.
   */
  private volatile boolean cancelled;

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    String result;
    try {
      // The service attaches its own listeners when it takes the map.
      AudioCacheMap map = AudioCacheMap.readFile(this, fileName, null);
      if (cancelled) {
        result = "CANCELLED";
      } else {
        AudioCacheService.registerMap(fileName, map);
        result = "LOADED";
      }
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent(BROADCAST_PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
