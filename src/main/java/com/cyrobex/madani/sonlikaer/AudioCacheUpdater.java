package com.cyrobex.madani.sonlikaer;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY as cached and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME (the registered map of
 * that name, else the file, else a new map) and writes it back. Broadcasts SAVED, CANCELLED or
 * ERROR with the extras it was started with (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...).
 */
public class AudioCacheUpdater extends AudioCacheSaver {
  static final String ACTION_SET_DOWNLOADED = "com.cyrobex.madani.sonlikaer.AudioCacheUpdater.action.SET_DOWNLOADED";

  private static final String BROADCAST_PREFIX = "com.cyrobex.madani.sonlikaer.AudioCacheUpdater.broadcast.";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cyrobex.madani.sonlikaer.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = "com.cyrobex.madani.sonlikaer.extra.KEY";
  private static final String EXTRA_PATH = "com.cyrobex.madani.sonlikaer.extra.PATH";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
      return;
    }
    String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getMap(fileName);
      if (map == null) {
        try {
          map = AudioCacheMap.readFile(this, fileName, null);
        } catch (FileNotFoundException e) {
          map = new AudioCacheMap(null);
        }
      }
      if (cancelled) {
        result = "CANCELLED";
      } else {
        map.setPath(key, intent.getStringExtra(EXTRA_PATH));
        map.setCached(key, true);
        map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        map.writeFile(this, fileName);
      }
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent broadcast = new Intent(BROADCAST_PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtras(intent.getExtras());
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
