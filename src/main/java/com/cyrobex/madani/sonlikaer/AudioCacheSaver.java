package com.cyrobex.madani.sonlikaer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (see AudioCacheService.getMap) to that private file,
 * on a worker thread and as a foreground service. Broadcasts SAVED, CANCELLED or ERROR with
 * FILENAME. AudioCacheUpdater shares its foreground notification and its cancelling.
 */
public class AudioCacheSaver extends IntentService {
  private static final String BROADCAST_PREFIX = "com.cyrobex.madani.sonlikaer.AudioCacheSaver.broadcast.";
  private static final String EXTRA_FILENAME = "com.cyrobex.madani.sonlikaer.extra.FILENAME";

  /**
   * Set when the service is destroyed, so work that has not been written yet is dropped.
   */
  volatile boolean cancelled;

  public AudioCacheSaver() {
    this("AudioCacheSaver");
  }

  AudioCacheSaver(String name) {
    super(name);
  }

  /**
   * The small ongoing notification of the saver and the updater, on the channel that
   * AudioCacheService creates.
   */
  private static Notification buildNotification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
        .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
        .setSmallIcon(android.R.drawable.stat_sys_download_done)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setOngoing(true)
        .setShowWhen(false)
        .build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Started with startForegroundService, so it must go to the foreground at once.
    startForeground(R.id.audio_cache_notification, buildNotification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    stopForeground(true);
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    String fileName = intent.getStringExtra(EXTRA_FILENAME);
    String result = "SAVED";
    AudioCacheMap map = AudioCacheService.getMap(fileName);
    if (cancelled) {
      result = "CANCELLED";
    } else if (map == null) {
      result = "ERROR";
    } else {
      try {
        map.writeFile(this, fileName);
      } catch (IOException e) {
        result = "ERROR";
      }
    }
    Intent broadcast = new Intent(BROADCAST_PREFIX + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, fileName);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
