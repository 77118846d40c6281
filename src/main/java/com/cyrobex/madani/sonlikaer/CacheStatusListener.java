package com.cyrobex.madani.sonlikaer;

/**
 * Told by an AudioCacheMap whenever the state of one of its URIs is set.
 */
interface CacheStatusListener {
  void onStatusChanged(String fileName, CacheItem.CacheState status);
}
