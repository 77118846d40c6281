package com.cyrobex.madani.sonlikaer;

/**
 * One entry of an AudioCacheMap: where the downloaded file of a URI lives, whether it is kept in
 * the cache, its download or playback state and its progress.
 */
public class CacheItem {
  public boolean keepCached;
  public String filePath = "";
  public CacheState state = CacheState.NONE;
  public int progress;

  /**
   * States of a cached URI: download states first, then the playback states the activity sets.
   */
  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
  }

  /**
   * A fresh item that is not cached, with state NONE and an empty path.
   */
  static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.keepCached = keepCached;
    item.filePath = filePath;
    item.state = state;
    item.progress = progress;
    return item;
  }
}
