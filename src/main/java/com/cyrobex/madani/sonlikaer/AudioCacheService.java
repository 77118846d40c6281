/*
 * Keeps a cache map of audio URIs to local files for one named cache file, and runs downloads into
 * it, along with loading and saving that map through separate services. Requests arrive as start
 * intents in onStartCommand or as direct calls through the binder. Results come back as local
 * broadcasts to four inner receivers, which update the map and rebroadcast them as AudioCache
 * events. Several fields are shared across these paths: currentFile and cacheMap name the open
 * map, savingFile and loadingFile stop duplicate requests, and pendingDownloads with
 * activeDownloads decide when the foreground download notification ends and a save is due. A save
 * is due when lastActivityTime is later than lastSaveTime.
 */
package com.cyrobex.madani.sonlikaer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
  implements AudioCacheCallback
{
  /**
   * Name of the cache file whose map is cacheMap; empty means none has been opened. SAVE_CACHE and
   * LOAD_CACHE fall back to it when no name is given. Each download carries it, so replies can be
   * matched to the map that is open now.
   */
  String currentFile;
  LocalBroadcastManager broadcastManager;
  /**
   * Static registry of maps keyed by non-empty cache file name, created on the first registerMap
   * call. Because it is static, entries outlive any one service instance. Only registerMap and the
   * merge-and-delete path change it.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Passed to each map this service uses, so a map's own file deletions become DELETED or ERROR
   * broadcasts.
   */
  private AudioCacheMap.MapListener mapListener;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * Map for currentFile. openFile and the merge-and-delete load can replace it, and onDestroy sets
   * it to null, so the public accessors check for null first.
   */
  AudioCacheMap cacheMap;
  /**
   * Name of a file to load once the running save ends. All three saver outcomes load it and then
   * clear it, and loadFile clears it when it starts that same file.
   */
  private String queuedFile;
  /**
   * Attached to every map this service adopts, so each status change updates lastActivityTime and
   * is rebroadcast.
   */
  private CacheStatusListener statusListener;
  /**
   * File the saver is writing. While it is set, startSave refuses that same name, and saver
   * replies for any other name are ignored.
   */
  private String savingFile;
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * File the loader is reading. loadFile refuses that same name again, and loader cancel and error
   * replies only count when they match it.
   */
  private String loadingFile;
  private AudioCacheLoaderReceiver loaderReceiver;
  private CacheStatusListener listener;
  /**
   * Set only when the saver confirms SAVED; hasChanged compares it against lastActivityTime.
   */
  private long lastSaveTime;
  /**
   * Set on every status change and after a load or merge, which marks the map as needing a save.
   */
  private long lastActivityTime;
  /**
   * URIs whose downloads this service started or saw reported as DOWNLOADING and that have not
   * finished. It is created lazily and set back to null when it empties, so every reader checks
   * for null.
   */
  private Set<String> pendingDownloads;
  private NotificationManager notificationManager;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Number of downloads started by download(). The foreground notification stays up while it is
   * above zero. Each finishing path subtracts one and clamps the count at zero before it saves and
   * stops the foreground state.
   */
  private int activeDownloads;

  /**
   * Builds the two listeners and an initial map before onCreate, so that any map adopted later can
   * have the same listeners reattached.
   */
  public AudioCacheService()
  {
    currentFile = "";
    mapListener = new AudioCacheMap.MapListener()
    {
      public final void onFileDeleted(String fromUri, String toPath, boolean success)
      {
        // A successful delete is reported with its URI and path. A failure becomes an ERROR
        // carrying a formatted message.
        if (success)
        {
          broadcastDeleted(fromUri, toPath);
          return;
        }
        broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
      }
    };
    cacheMap = new AudioCacheMap(mapListener);
    queuedFile = "";
    statusListener = new CacheStatusListener()
    {
      public final void onStatusChanged(String fileName, CacheItem.CacheState status)
        {
          // Timestamping every status change is what makes hasChanged true, so the next
          // saveIfChanged writes the map.
          lastActivityTime = System.currentTimeMillis();
          Intent localIntent = new Intent();
          localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.STATUS_CHANGE");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.STATUS", status.name());
          localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILE", fileName);
          broadcastManager.sendBroadcast(localIntent);
          // The extra listener is told after the broadcast is sent, and only when one is set.
          if (listener != null)
            listener.onStatusChanged(fileName, status);
        }
    };
  }

  /**
   * Null or empty names are ignored. A null map removes the entry, and any other map replaces the
   * one stored under that name.
   */
  public static void registerMap(String fileName, AudioCacheMap map) {
    if ((fileName != null) && (fileName.length() > 0)) {
      if (cacheMaps == null)
        cacheMaps = new ConcurrentHashMap<>();
      if (map != null)
        cacheMaps.put(fileName, map);
      else
        cacheMaps.remove(fileName);
    }
  }

  /**
   * Reads the flag that markNotFound writes under "notfound_" plus the name. It returns false for
   * an empty name, when no flag has been stored, or when the preferences object is null.
   */
  static boolean isNotFound(Context context, String fileName)
  {
    boolean notFound = false;
    if (fileName.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null)
        notFound = prefs.getBoolean("notfound_" + fileName, false);
    }
    return notFound;
  }

  /**
   * Each bind returns a new LocalBinder holding this service, which lets a bound client call the
   * public methods directly.
   */
  public IBinder onBind(Intent intent)
  {
    return new LocalBinder<>(this);
  }

  /**
   * Sets up the broadcast manager, the notification channel and a live map, then registers one
   * receiver each for the downloader, saver, loader and updater. Each receiver is registered only
   * if its field is still null.
   */
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. The channel has low importance, with no
    // lights, vibration or badge, and is hidden on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The map is replaced only when it is missing or is the shared EMPTY instance, so listeners
    // are never attached to EMPTY.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
      cacheMap = new AudioCacheMap(mapListener);
    cacheMap.statusListener = statusListener;
    if (downloaderReceiver == null)
    {
      // The downloader receiver takes its five FileDownloader outcomes: started, progress,
      // finished, cancelled and error.
      IntentFilter filter = new IntentFilter("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null)
        broadcastManager.registerReceiver(downloaderReceiver, filter);
    }
    if (saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cyrobex.madani.sonlikaer.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.cyrobex.madani.sonlikaer.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.cyrobex.madani.sonlikaer.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null)
      {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // A fresh registration starts with no save in progress, so startSave is not blocked by a
        // leftover name.
        savingFile = "";
      }
    }
    if (loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null)
      {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFile = "";
      }
    }
    if (updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.cyrobex.madani.sonlikaer.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.cyrobex.madani.sonlikaer.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.cyrobex.madani.sonlikaer.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null)
        broadcastManager.registerReceiver(updaterReceiver, filter);
    }
  }

  /**
   * Unregisters every receiver, starts a final save if one is due, then detaches the listeners
   * from the map, so a map kept in the static registry no longer calls back into this service.
   */
  public void onDestroy()
  {
    if (downloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      // savingFile is cleared before saveIfChanged below, so a save of currentFile that was still
      // pending cannot block the final one.
      savingFile = "";
    }
    if (loaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFile = "";
    }
    if (updaterReceiver != null)
    {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // This must run before cacheMap is set to null, because startSave needs the map and registers
    // it by name for the saver.
    saveIfChanged();
    if (cacheMap != null)
    {
      cacheMap.statusListener = null;
      cacheMap.mapListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  public void onLowMemory()
  {
    super.onLowMemory();
  }

  /**
   * Dispatches on the intent action. START does no work beyond keeping the service started,
   * SET_ITEM and unknown actions are ignored, and START_NOT_STICKY means the system does not
   * restart the service after killing it.
   */
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    if (!action.equals("com.cyrobex.madani.sonlikaer.AudioCache.action.START"))
    {
      if (action.equals("com.cyrobex.madani.sonlikaer.AudioCache.action.SAVE_CACHE"))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        // An empty or missing FILENAME falls back to currentFile when one is open.
        if (((fileName == null) || (fileName.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0)))
          fileName = currentFile;
        boolean onlyIfChanged = intent.getBooleanExtra("com.cyrobex.madani.sonlikaer.extra.ONLY_IF_CHANGED", false);
        // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the last
        // confirmed save.
        if ((!onlyIfChanged) || (hasChanged()))
          save(fileName);
      }
      else if (action.equals("com.cyrobex.madani.sonlikaer.AudioCache.action.LOAD_CACHE"))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        if (((fileName == null) || (fileName.length() == 0)) && ((currentFile != null) && (currentFile.length() > 0)))
          fileName = currentFile;
        loadFile(fileName);
      }
      else if (!action.equals("com.cyrobex.madani.sonlikaer.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.cyrobex.madani.sonlikaer.AudioCache.action.DOWNLOAD"))
        {
          String fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI");
          boolean overwrite = intent.getBooleanExtra("com.cyrobex.madani.sonlikaer.extra.OVERWRITE", false);
          boolean autoplay = intent.getBooleanExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY", false);
          // The autoplay PendingIntent is passed through unchanged to the downloader.
          PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY_INTENT");
          download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.cyrobex.madani.sonlikaer.AudioCache.action.DELETE"))
        {
          String fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI");
          delete(fromUri);
        }
      }
    }
    return START_NOT_STICKY;
  }

  public void onTaskRemoved(Intent intent)
  {
    super.onTaskRemoved(intent);
  }

  /**
   * Returning true asks the system to call onRebind on a later bind.
   */
  public boolean onUnbind(Intent intent)
  {
    return true;
  }

  /**
   * Only currentFile is saved, and only when there has been activity since the last SAVED
   * confirmation.
   */
  private void saveIfChanged() {
    if (hasChanged())
    {
      startSave(currentFile, cacheMap);
    }
  }

  /**
   * Does nothing for an empty name, a null map, or a name that is already being saved. Otherwise
   * it registers the map under the name first, so it can be found through getMap, and records
   * savingFile before it starts the saver.
   */
  private void startSave(String fileName, AudioCacheMap map)
  {
    if ((fileName != null) && (fileName.length() > 0) && (map != null) && (!fileName.equals(savingFile)))
    {
      Intent saveIntent = new Intent(this, AudioCacheSaver.class);
      registerMap(fileName, map);
      saveIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME", fileName);
      savingFile = fileName;
      // ContextCompat starts the saver as a foreground service on API 26 and later, and as a plain
      // service before that.
      ContextCompat.startForegroundService(this, saveIntent);
    }
  }

  private boolean hasChanged()
  {
    // For example, a last activity at 1000 ms and a confirmed save at 1200 ms give false until the
    // next status change.
    return lastActivityTime > lastSaveTime;
  }

  final void save(String fileName)
  {
    startSave(fileName, cacheMap);
  }

  /**
   * A null or empty name, or the name already loading, is ignored. The result comes back to
   * AudioCacheLoaderReceiver.
   */
  final void loadFile(String filename) {
    if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFile))) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME", filename);
      loadingFile = filename;
      startService(intent);
      // If the queued file is being loaded now, it is dropped from the queue, so the saver replies
      // do not load it a second time.
      if (filename.equals(queuedFile))
        queuedFile = "";
    }
  }

  /**
   * Makes fileName current. If no map is registered under that name, a new empty map is registered
   * and filled by a load. Otherwise the registered map is adopted, its listeners are reattached,
   * and with overwrite the current map is merged into it. For example, with A open and B
   * registered, openFile(B, true) calls B's map.merge with A's map and then makes B's map
   * cacheMap.
   */
  final void openFile(String fileName, boolean overwrite) {
    // The map is looked up before currentFile changes, so the merge below can still see the old
    // map.
    AudioCacheMap map = getMap(fileName);
    if (map == null) {
      cacheMap = new AudioCacheMap(mapListener);
      cacheMap.statusListener = statusListener;
      registerMap(fileName, cacheMap);
      loadFile(fileName);
    } else {
      map.mapListener = mapListener;
      map.statusListener = statusListener;
      if ((overwrite) && (cacheMap != null) && (map != cacheMap)) {
        map.merge(cacheMap);
      }
      cacheMap = map;
    }
    currentFile = fileName;
  }

  /**
   * Returns null for a null or empty name, or before any map has been registered.
   */
  public static AudioCacheMap getMap(String fileName) {
    if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null))
      return cacheMaps.get(fileName);
    return null;
  }

  /**
   * Same as download with no overwrite, no autoplay and no PendingIntent.
   */
  public final boolean downloadDefault(String uri)
  {
    return download(uri, false, false, null);
  }
  /**
   * Stores the flag read by isNotFound under "notfound_" plus the name. apply writes it
   * asynchronously, and a null or empty name is ignored.
   */
  private static void markNotFound(Context context, String fileName) {
    if ((fileName != null) && (fileName.length() > 0)) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + fileName, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Built once and reused, so the progress updates and each new download change the same
   * notification. The channel id matches the one created in onCreate, and only-alert-once with
   * ongoing keeps the updates silent and not dismissible.
   */
  private NotificationCompat.Builder getNotificationBuilder()
  {
    if (notificationBuilder == null)
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download).setTicker(
                      "").setOnlyAlertOnce(true).setOngoing(
                      true).setShowWhen(false);
    return notificationBuilder;
  }

  /**
   * Returns true when the URI is already pending, is already cached with its file present, or its
   * download was started. Returns false when there is no map, the URI is empty, or the network is
   * unavailable, which marks the URI ERROR and is broadcast as ERROR. The foreground notification
   * and the active count cover started downloads only.
   */
  public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
  {
    // A URI that is already pending returns before any other check, so a repeated request neither
    // starts a second download nor adds to activeDownloads.
    if (isPendingDownload(fromUri))
      return true;
    if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
    {
      // A cached file that still exists is reported instead of downloaded again
      if ((!overwrite) && (cacheMap.isCached(fromUri)))
      {
        String existingPath = cacheMap.getPath(fromUri);
        // If the recorded file is gone, the code falls through and downloads it again.
        if (new File(existingPath).exists())
        {
          // Setting READY goes through statusListener, which also counts as activity for saving.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", fromUri);
          broadcastIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH", existingPath);
          broadcastManager.sendBroadcast(broadcastIntent);
          return true;
        }
      }
      if (NetworkChecker.isAvailable())
      {
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The cache directory is created if needed; the mkdirs result is not checked, and a
        // directory that already exists is fine.
        new File(cacheMap.getDirectory()).mkdirs();
        String toPath = cacheMap.createPath(fromUri);
        // The new path is stored before the download starts, so the map already points at the
        // destination while it runs.
        cacheMap.setPath(fromUri, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY", autoplay);
        // The open cache file name is sent along and comes back in every downloader broadcast,
        // where the receiver uses it to set sameAsCurrentFile.
        downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.AUDIO_CACHE_FILENAME", currentFile);
        downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null)
          downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY_INTENT", pendingIntent);
        // The overwrite argument only decides the cache check above; the downloader is always told
        // false.
        downloadIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.OVERWRITE", false);
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        // HTML replies are listed as unacceptable along with the audio Accept header.
        unacceptableTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.cyrobex.madani.sonlikaer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        // The content text is cleared, so the file name from a previous download's progress is not
        // shown.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The count goes up before the foreground notification is shown. Each finishing receiver
        // path lowers it, and the last one to reach zero stops the foreground state.
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloadIntent);
        // The URI becomes pending only after the downloader is started.
        addPendingDownload(fromUri);
        return true;
      }
      // No network: the URI is marked ERROR and an ERROR broadcast is sent, and false is returned.
      cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
      broadcastErrorFor(fromUri, getString(R.string.download_error_no_network, fromUri));
    }
    return false;
  }

  /**
   * Creates the set on first use; adding a URI that is already present changes nothing.
   */
  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null)
      pendingDownloads = new ArraySet<>();
    pendingDownloads.add(fromUri);
  }

  /**
   * Null-safe: returns false when the set is null or the URI is null.
   */
  final boolean isPendingDownload(String uri)
  {
    return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
  }

  /**
   * Returns false unless there is a map, a non-empty name, an available network and a cached
   * entry. An empty recorded path returns true with nothing changed. A missing file just clears
   * the cached flag and sets READY, without a DELETED broadcast.
   */
  public final boolean delete(final String fileName)
  {
    if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0) && (NetworkChecker.isAvailable()) && (cacheMap.isCached(fileName)))
    {
      final String path = cacheMap.getPath(fileName);
      if ((path == null) || (path.length() <= 0))
        return true;
      File file = new File(path);
      if (file.exists())
      {
        // The file is deleted off the calling thread by AudioDeleteTask. true is returned at once,
        // and the outcome is reported later from the callback.
        new AudioDeleteTask(new AudioDeleteTask.DeleteCallback()
        {
          public final void onDeleted(boolean success)
          {
            if (success)
            {
              // The callback clears the cached flag and sets READY only after the file has really
              // been removed.
              cacheMap.setCached(fileName, false);
              cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
              broadcastDeleted(fileName, path);
            }
            else
            {
              broadcastErrorFor(fileName, getString(R.string.unable_to_delete_file, path));
            }
          }
        }).execute(new String[] { path });
        return true;
      }
      cacheMap.setCached(fileName, false);
      cacheMap.setStatus(fileName, CacheItem.CacheState.READY);
      return true;
    }
    return false;
  }

  /**
   * An ERROR with an empty FILE and no message, used when a save or load fails or a download error
   * comes without text.
   */
  final void broadcastError()
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILE", "");
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * An ERROR tied to one URI or file, carrying a message meant for display.
   */
  final void broadcastErrorFor(String fileName, String errorMessage)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.ERROR");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.ERROR_MESSAGE", errorMessage);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILE", fileName);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Used for saver and loader cancellations, so the name is sent as FILENAME rather than FILE.
   */
  final void broadcastCancelled(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Sent after a loaded file has been adopted or merged.
   */
  final void broadcastLoaded(String filename)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.LOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(localIntent);
  }

  final void broadcastDeleted(String fromUri, String toPath)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.DELETED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", fromUri);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Sent for finished downloads, whether the current map recorded them or the updater did.
   */
  final void broadcastDownloaded(String fromUri, String toPath)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.DOWNLOADED");
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", fromUri);
    localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Returns CacheItem.empty() rather than null when no map is open.
   */
  public final CacheItem getItem(String uri)
  {
    if (cacheMap != null)
      return cacheMap.getItem(uri);
    return CacheItem.empty();
  }

  /**
   * True when the map has any entry for the URI, whether or not its file is cached.
   */
  public final boolean isAvailable(String uri)
  {
    if (cacheMap != null)
      return cacheMap.contains(uri);
    return false;
  }

  public final boolean isCached(String uri)
  {
    if (cacheMap != null)
      return cacheMap.isCached(uri);
    return false;
  }

  /**
   * Returns an empty string when no map is open.
   */
  public final String getFilePath(String uri)
  {
    if (cacheMap != null)
      return cacheMap.getPath(uri);
    return "";
  }

  /**
   * Each setter below does nothing when no map is open. A status change made through the map also
   * fires statusListener.
   */
  public final void setCachedFlag(String uri, boolean cachedFlag)
  {
    if (cacheMap != null)
      cacheMap.setCached(uri, cachedFlag);
  }

  public final void updateStatus(String uri, CacheItem.CacheState status)
  {
    if (cacheMap != null)
      cacheMap.setStatus(uri, status);
  }

  public final void updateProgress(String uri, int progress)
  {
    if (cacheMap != null)
      cacheMap.setProgress(uri, progress);
  }

  /**
   * Handles replies from AudioCacheUpdater, which this service starts to record a download into a
   * cache file other than the current one. The URI arrives as KEY. Only a URI this service still
   * has pending changes the pending set and activeDownloads.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver
  {
    public AudioCacheUpdaterReceiver()
    {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cyrobex.madani.sonlikaer.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          String toPath = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY", false);
          // Autoplay fires the supplied PendingIntent. A CanceledException, raised when the target
          // no longer accepts it, is ignored.
          if (autoplay)
          {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null)
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ignored)
              {
              }
          }
          // Both branches broadcast DOWNLOADED. Only a pending URI is removed from the set and
          // lowers the count, and reaching zero saves the map and removes the notification.
          if (isPendingDownload(fromUri))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            broadcastDownloaded(fromUri, toPath);
            activeDownloads -= 1;
            // The count is clamped at zero, so a surplus reply cannot push it negative before the
            // save and stopForeground(true).
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
          else
          {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          // A cancelled update sends no broadcast here; it only clears the pending entry and
          // releases the foreground state when it was the last one.
          if (isPendingDownload(fromUri))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.KEY");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          // An update error is handled the same way as a cancellation: bookkeeping only, with no
          // ERROR broadcast.
          if (isPendingDownload(fromUri))
          {
            if (pendingDownloads != null)
            {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0)
            {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Turns FileDownloader events into map updates and AudioCache broadcasts. Each event is accepted
   * when it came from a download for the current cache file or the URI is already in the current
   * map. A finished download for another cache file is also handed to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    public FileDownloaderReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
        boolean sameAsCurrentFile = false;

      String action = intent.getAction();
      String cacheFileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.AUDIO_CACHE_FILENAME");
      // A missing cache file name leaves the flag false, so only the map lookup can accept the
      // event.
      if (cacheFileName != null && cacheFileName.equals(currentFile))
        sameAsCurrentFile = true;
      String fromUri;
      if ("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && (sameAsCurrentFile || cacheMap.contains(fromUri)))
        {
          String fromPath = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH");
          cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
          // A download reported here becomes pending even if another instance started it, so its
          // later outcome is matched as pending.
          addPendingDownload(fromUri);
          Intent localIntent = new Intent();
          localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.DOWNLOADING");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI", fromUri);
          localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH", fromPath);
          broadcastManager.sendBroadcast(localIntent);
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0))
        {
          if ((sameAsCurrentFile) || (cacheMap.contains(fromUri)))
          {
            boolean updateCount = false;
            String fromPath = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH");
            // The cached flag is set before the status, so anything reacting to the DOWNLOADED
            // status already sees the file as cached.
            cacheMap.setCached(fromUri, true);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY", false);
            if (autoplay)
            {
              PendingIntent pendingIntent = intent.getParcelableExtra("com.cyrobex.madani.sonlikaer.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null)
                try
                {
                    pendingIntent.send();
                }
                catch (PendingIntent.CanceledException ignored)
                {
                }
            }
            // The counting decision is taken before the URI is removed below, because after that
            // isPendingDownload would return false.
            if ((sameAsCurrentFile) || (isPendingDownload(fromUri)))
              updateCount = true;
            if (pendingDownloads != null)
            {
                pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            // DOWNLOADED is broadcast even when the count is not lowered, for example for a URI
            // found in the map but started for another file.
            broadcastDownloaded(fromUri, fromPath);
            if (updateCount)
            {
                activeDownloads -= 1;
              if (activeDownloads <= 0)
              {
                  activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Downloads started for another cache file are recorded in that file
          if (!sameAsCurrentFile)
          {
            String toPath = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH");
            if ((cacheFileName != null) && (cacheFileName.length() > 0))
            {
              if ((fromUri != null) && (fromUri.length() > 0))
              {
                if ((toPath != null) && (toPath.length() > 0))
                {
                  // All the incoming downloader extras are copied first, and then the cache file
                  // name, KEY and PATH are set on top. If the URI was also in the current map,
                  // both that map and the other cache file record the download. The updater
                  // reports back to AudioCacheUpdaterReceiver.
                  Intent localIntent = new Intent("com.cyrobex.madani.sonlikaer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (intent != null)
                      localIntent.putExtras(intent.getExtras());
                  localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                  localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.KEY", fromUri);
                  localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.PATH", toPath);
                  ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
                }
              }
            }
          }
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && ((sameAsCurrentFile) || cacheMap.contains(fromUri)))
        {
          // Both byte counts default to 0 when absent.
          long progressBytes = intent.getLongExtra("com.cyrobex.madani.sonlikaer.extra.PROGRESS_BYTES", 0L);
          long totalBytes = intent.getLongExtra("com.cyrobex.madani.sonlikaer.extra.TOTAL_BYTES", 0L);
          boolean successful = true;
          String contentText = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.TO_PATH");
          if (contentText == null)
          {
            contentText = "";
            successful = false;
          }
          // For example, a TO_PATH of "/cache/audio/track.mp3" is shown as "track.mp3". A path
          // with no separator is shown whole, and a missing path shows as empty text.
          String shownName = contentText;
          if (successful)
          {
            // Show only the file name part of the path
            int lastSlashIndex = contentText.lastIndexOf('/');
            if (lastSlashIndex < 0) {
              // Backslashes are searched only when the path has no forward slash.
              lastSlashIndex = contentText.lastIndexOf('\\');
            }
            if (lastSlashIndex >= 0)
            {
              lastSlashIndex++;
              shownName = shownName.substring(lastSlashIndex);
            }
          }
            // Both byte counts are narrowed to int for setProgress, with a determinate bar.
            Notification notification = getNotificationBuilder().setContentText(shownName).setProgress((int)totalBytes, (int)progressBytes, false).build();
          // Posting under the id given to startForeground updates the foreground notification in
          // place.
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0) && ((sameAsCurrentFile) || cacheMap.contains(fromUri)))
        {
          // The status is set for every accepted cancellation. The pending set and count change
          // only when the download belongs to the current file or the URI is still pending.
          cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
          if (!sameAsCurrentFile)
          {
            if (isPendingDownload(fromUri))
            {
                // Reusing the flag routes a pending download from another file through the same
                // bookkeeping.
                sameAsCurrentFile = true;
            }
          }
          if (sameAsCurrentFile)
          {
            if (pendingDownloads != null)
            {
                pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty())
                pendingDownloads = null;
            }
            activeDownloads -= 1;
            if (activeDownloads <= 0)
            {
                activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
      else
      {
        String errorMessage;
        if ("com.cyrobex.madani.sonlikaer.FileDownloader.broadcast.ERROR".equals(action))
        {
          fromUri = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FROM_URI");
          if ((fromUri != null) && (fromUri.length() > 0) && ((sameAsCurrentFile) || cacheMap.contains(fromUri)))
          {
            cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
            errorMessage = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.ERROR_MESSAGE");
            // A non-empty downloader message is forwarded with the URI; otherwise the generic
            // ERROR with an empty FILE is sent.
            if ((errorMessage != null) && (errorMessage.length() > 0))
            {
              Intent localIntent = new Intent();
              localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.ERROR");
              localIntent.addCategory(Intent.CATEGORY_DEFAULT);
              localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.ERROR_MESSAGE", errorMessage);
              localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILE", fromUri);
              broadcastManager.sendBroadcast(localIntent);
            }
            else
              broadcastError();
            if (!sameAsCurrentFile)
            {
              if (isPendingDownload(fromUri))
              {
                  sameAsCurrentFile = true;
              }
            }
            // Errors release the pending entry and count in the same way as a cancellation.
            if (sameAsCurrentFile)
            {
              if (pendingDownloads != null)
              {
                  pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty())
                  pendingDownloads = null;
              }
              activeDownloads -= 1;
              if (activeDownloads <= 0)
              {
                  activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Handles saver replies. A reply for a name other than savingFile is ignored. Each of the three
   * outcomes clears savingFile and then starts the queued load, if there is one.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver
  {
    public AudioCacheSaverReceiver()
    {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cyrobex.madani.sonlikaer.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFile)))
        {
          // Stamping the time on confirmation makes hasChanged false until the next status change.
          lastSaveTime = System.currentTimeMillis();
          Intent localIntent = new Intent();
          localIntent.setAction("com.cyrobex.madani.sonlikaer.AudioCache.broadcast.SAVED");
          localIntent.addCategory(Intent.CATEGORY_DEFAULT);
          localIntent.putExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME", fileName);
          broadcastManager.sendBroadcast(localIntent);
          savingFile = "";
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            // The queued load starts only after the save has ended, whether it succeeded, was
            // cancelled or failed.
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFile)))
        {
          broadcastCancelled(fileName);
          savingFile = "";
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(savingFile)))
        {
          broadcastError();
          savingFile = "";
          if ((queuedFile != null) && (queuedFile.length() > 0))
          {
            loadFile(queuedFile);
            queuedFile = "";
          }
        }
      }
    }
  }

  /**
   * Handles loader replies. With MERGE_AND_DELETE, the loaded map absorbs the current one and its
   * source file is discarded. Otherwise the loaded map becomes current when it is the current or
   * loading name. Cancel and error replies only count for loadingFile.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver
  {
    public AudioCacheLoaderReceiver()
    {
    }

    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        if ((fileName != null) && (fileName.length() > 0)) {
          if (intent.getBooleanExtra("com.cyrobex.madani.sonlikaer.extra.MERGE_AND_DELETE", false))
          {
            // Merge the current map into the loaded one, then delete the loaded file
            boolean merged = false;
            // For example, with A current and B loaded for merging, B's map takes in A's entries
            // and is registered under A. B's file is then deleted, B is flagged not found and
            // dropped from the registry, and currentFile stays A.
            if (!fileName.equals(currentFile))
            {
              AudioCacheMap map = getMap(fileName);
              if (map != null)
              {
                map.mapListener = mapListener;
                map.statusListener = statusListener;
                if ((map != cacheMap) && (cacheMap != null))
                  map.merge(cacheMap);
                cacheMap = map;
                registerMap(currentFile, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the loaded file is expected.
                File file = getFileStreamPath(fileName);
                final String path = file.getAbsolutePath();
                if (file.exists())
                {
                  // The result of this deletion is ignored.
                  new AudioDeleteTask(new AudioDeleteTask.DeleteCallback()
                  {
                    public final void onDeleted(boolean success)
                    {
                    }
                  }).execute(new String[] { path });
                }
                // Flagged so that isNotFound reports this name from now on.
                markNotFound(AudioCacheService.this, fileName);
                if (cacheMaps != null)
                  cacheMaps.remove(fileName);
                merged = true;
              }
            }
            if (merged)
            {
              // Marking activity makes the merged map due for the next save.
              lastActivityTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          }
          else if (fileName.equals(currentFile) || fileName.equals(loadingFile))
          {
            // The loaded file becomes current. overwrite is true, so the map held in memory is
            // merged into the freshly loaded one rather than being discarded.
            openFile(fileName, true);
            // A queued request for this same file is dropped now that it has loaded.
            if (fileName.equals(queuedFile))
              queuedFile = "";
            // The merged result counts as a change, so saveIfChanged will write it.
            lastActivityTime = System.currentTimeMillis();
            broadcastLoaded(fileName);
            // loadingFile is cleared last, so a repeated LOADED for the same file still matches
            // currentFile.
            loadingFile = "";
          }
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        if ((fileName != null) && (fileName.equals(loadingFile)))
        {
          broadcastCancelled(fileName);
          loadingFile = "";
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        // In merge mode a missing file is only flagged; it raises no error and leaves loadingFile
        // untouched.
        if (intent.getBooleanExtra("com.cyrobex.madani.sonlikaer.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, fileName);
        }
        else if ((fileName != null) && (fileName.equals(loadingFile)))
        {
          broadcastError();
          loadingFile = "";
        }
      }
      else if ("com.cyrobex.madani.sonlikaer.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String fileName = intent.getStringExtra("com.cyrobex.madani.sonlikaer.extra.FILENAME");
        // Errors during a merge-and-delete load are ignored. Other errors are reported only when
        // they match loadingFile.
        if (!intent.getBooleanExtra("com.cyrobex.madani.sonlikaer.extra.MERGE_AND_DELETE", false)) {
          if ((fileName != null) && (fileName.equals(loadingFile)))
          {
            broadcastError();
            loadingFile = "";
          }
        }
      }
    }
  }
}
