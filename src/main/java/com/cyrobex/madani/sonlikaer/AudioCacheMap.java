package com.cyrobex.madani.sonlikaer;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache of one cache file: a CacheItem for each source URI. The methods are
 * synchronized, since the saver writes the map on a worker thread while the service changes it.
 * A download writes to a temporary file and renames it only on success, so the map never has to
 * delete a half-written file; mapListener is kept for the service, which attaches and detaches it.
 */
public class AudioCacheMap {

  public interface MapListener {
    void onFileDeleted(String fromUri, String toPath, boolean success);
  }

  /**
   * A marker for "no map yet"; the service replaces it by a real map.
   */
  static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  private static final int VERSION = 1;
  private static final String DIRECTORY_NAME = "AudioCache";

  public CacheStatusListener statusListener;
  public MapListener mapListener;
  private final Map<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(MapListener mapListener) {
    this.mapListener = mapListener;
  }

  /**
   * Adds the other map's entries that this one lacks. For a URI in both, the other's entry wins
   * only when it is cached and this one is not.
   */
  void merge(AudioCacheMap other) {
    if (other == null || other == this) {
      return;
    }
    // Copied under the other map's lock first, so the two locks are never held together.
    Map<String, CacheItem> others = other.copyItems();
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
        CacheItem mine = items.get(entry.getKey());
        if (mine == null || (!mine.keepCached && entry.getValue().keepCached)) {
          items.put(entry.getKey(), entry.getValue());
        }
      }
    }
  }

  private synchronized Map<String, CacheItem> copyItems() {
    Map<String, CacheItem> copy = new LinkedHashMap<>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      copy.put(entry.getKey(), entry.getValue().copy());
    }
    return copy;
  }

  synchronized boolean contains(String uri) {
    return items.containsKey(uri);
  }

  synchronized boolean isCached(String uri) {
    CacheItem item = items.get(uri);
    return item != null && item.keepCached;
  }

  synchronized CacheItem getItem(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item : CacheItem.empty();
  }

  synchronized String getPath(String uri) {
    CacheItem item = items.get(uri);
    return item != null ? item.filePath : "";
  }

  synchronized void setPath(String uri, String path) {
    itemFor(uri).filePath = path;
  }

  /**
   * A path in getDirectory named after the last path segment of the URL. When a file of that name
   * exists, or another URI of this map uses that path, "-1", "-2"... is added before the extension.
   */
  synchronized String createPath(String uri) {
    String name = Uri.parse(uri).getLastPathSegment();
    if (name == null || name.length() == 0) {
      name = "audio";
    }
    name = name.replace('/', '_');
    int dot = name.lastIndexOf('.');
    String base = dot > 0 ? name.substring(0, dot) : name;
    String extension = dot > 0 ? name.substring(dot) : "";
    File directory = new File(getDirectory());
    File file = new File(directory, name);
    for (int n = 1; isTaken(uri, file.getPath()); n++) {
      file = new File(directory, base + "-" + n + extension);
    }
    return file.getPath();
  }

  private boolean isTaken(String uri, String path) {
    if (new File(path).exists()) {
      return true;
    }
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      if (!uri.equals(entry.getKey()) && path.equals(entry.getValue().filePath)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The folder that holds the downloaded files: in the app's own folder on external storage, which
   * needs no storage permission (Android 11+ refuses the shared root), else in its private files.
   */
  String getDirectory() {
    Context app = NetworkChecker.application();
    File root = app.getExternalFilesDir(null);
    return new File(root != null ? root : app.getFilesDir(), DIRECTORY_NAME).getPath();
  }

  synchronized void setCached(String uri, boolean cached) {
    itemFor(uri).keepCached = cached;
  }

  /**
   * The status listener is called outside the lock, on the caller's thread.
   */
  void setStatus(String uri, CacheItem.CacheState state) {
    synchronized (this) {
      itemFor(uri).state = state;
    }
    CacheStatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(uri, state);
    }
  }

  /**
   * Only URIs already in the map are updated: an absent one reads as progress 0 anyway.
   */
  synchronized void setProgress(String uri, int progress) {
    CacheItem item = items.get(uri);
    if (item != null) {
      item.progress = progress;
    }
  }

  private CacheItem itemFor(String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = CacheItem.empty();
      items.put(uri, item);
    }
    return item;
  }

  synchronized void write(DataOutputStream out) throws IOException {
    out.writeInt(VERSION);
    out.writeInt(items.size());
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.filePath);
      out.writeBoolean(item.keepCached);
      out.writeUTF(item.state.name());
      out.writeInt(item.progress);
    }
  }

  static AudioCacheMap read(DataInputStream in, MapListener mapListener) throws IOException {
    if (in.readInt() != VERSION) {
      throw new IOException("Unknown audio cache version");
    }
    AudioCacheMap map = new AudioCacheMap(mapListener);
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      String uri = in.readUTF();
      CacheItem item = CacheItem.empty();
      item.filePath = in.readUTF();
      item.keepCached = in.readBoolean();
      try {
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
      } catch (IllegalArgumentException e) {
        throw new IOException(e);
      }
      item.progress = in.readInt();
      map.items.put(uri, item);
    }
    return map;
  }

  /**
   * Reads a cache file from the app's private files. A missing file throws FileNotFoundException.
   */
  static AudioCacheMap readFile(Context context, String fileName, MapListener mapListener) throws IOException {
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
    try {
      return read(in, mapListener);
    } finally {
      in.close();
    }
  }

  /**
   * Writes the map to a temporary file and renames it over the cache file, so a failed write
   * leaves the old file whole. One write at a time, as the saver and updater may write the same file.
   */
  void writeFile(Context context, String fileName) throws IOException {
    String tempName = fileName + ".tmp";
    synchronized (AudioCacheMap.class) {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
      try {
        write(out);
      } finally {
        out.close();
      }
      if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
        throw new IOException("Unable to rename " + tempName + " to " + fileName);
      }
    }
  }
}
