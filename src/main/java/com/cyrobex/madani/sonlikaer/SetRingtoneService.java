/*
 * Opens an AudioItem from the APK assets, from the audio cache's downloaded copy or from its URL,
 * and writes it under a sanitized title into the public folder for the requested sound type. On
 * Android 10 and later the media store creates the entry and the bytes go through its output
 * stream; earlier, the file is written directly and then registered by path. Earlier rows for the
 * same file are deleted first, and the new content URI becomes the system default for that type.
 */
package com.cyrobex.madani.sonlikaer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track (bundled asset, cached download or remote file) into the shared ringtone,
 * notification or alarm folder, adds it to the media store as that kind of sound and makes it the
 * system default of its type. Reports RINGTONE_SET or ERROR with a local broadcast.
 */
public class SetRingtoneService extends IntentService {
  public static final String EXTRA_AUDIO_ITEM = "com.example.sonlikaer.SetRingtoneService.AUDIO_ITEM";
  public static final String EXTRA_AUDIO_FOLDER = "com.example.sonlikaer.SetRingtoneService.AUDIO_FOLDER";
  public static final String EXTRA_RINGTONE_TYPE = "com.example.sonlikaer.SetRingtoneService.RINGTONE_TYPE";
  public static final String ACTION_RINGTONE_SET = "com.example.sonlikaer.SetRingtoneService.RINGTONE_SET";
  public static final String ACTION_ERROR = "com.example.sonlikaer.SetRingtoneService.ERROR";

  private static final String TAG = "SetRingtoneService";
  private static final String CACHE_FILE = "audio_cache.dat";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    boolean success = false;
    // A missing item, a false result and any exception all end in ACTION_ERROR, so each intent
    // yields exactly one broadcast.
    if (item != null) {
      try {
        success = setSound(item, folder, type);
      } catch (Exception e) {
        Log.e(TAG, "Could not set sound " + item.url, e);
      }
    }
    Intent result = new Intent(success ? ACTION_RINGTONE_SET : ACTION_ERROR);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** Copies the track into the shared folder for its type, registers it and makes it the default. */
  private boolean setSound(AudioItem item, String folder, int type) throws IOException {
    String source;
    InputStream in;
    if (item.isAsset()) {
      // Assets are looked up relative to the optional folder: folder sounds and url bell.mp3 open
      // sounds/bell.mp3.
      source = (folder != null && folder.length() > 0) ? folder + "/" + item.url : item.url;
      in = getAssets().open(source);
    } else {
      File cached = getCachedFile(item.url);
      // The extension is later taken from this source, so a cached copy's file name decides it
      // rather than the URL.
      source = cached != null ? cached.getPath() : item.url;
      in = cached != null ? new FileInputStream(cached) : new URL(item.url).openConnection().getInputStream();
    }
    try {
      String extension = getExtension(source);
      // Characters other than letters, digits, space, underscore or hyphen become underscores, so
      // Rain: night? becomes Rain_ night_; an empty result falls back to sound.
      String name = item.title == null ? "" : item.title.replaceAll("[^\\p{L}\\p{N} _-]", "_").trim();
      String fileName = (name.length() > 0 ? name : "sound") + (extension.length() > 0 ? "." + extension : "");
      String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      String directory = getDirectoryType(type);

      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
      // One flag per requested type; a type other than these three sets none of them but still
      // lands in the ringtone folder.
      values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.Media.IS_MUSIC, false);

      ContentResolver resolver = getContentResolver();
      Uri newUri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: the media store creates the file in the shared folder, the app writes it.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String relativePath = directory + "/";
        // Removing a row with the same relative path and display name first lets a repeated set
        // for the same title replace the earlier entry.
        deleteRows(contentUri, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
            + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{relativePath, fileName});
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        newUri = resolver.insert(contentUri, values);
        // When the insert fails nothing is written and the method returns false below.
        if (newUri != null) {
          copy(in, resolver.openOutputStream(newUri));
        }
      } else {
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, fileName);
        copy(in, new FileOutputStream(file));
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Before Android 10 rows are keyed by absolute path, so the earlier row for this path is
        // deleted before the new one is inserted.
        deleteRows(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        values.put(MediaStore.MediaColumns.DATA, path);
        newUri = resolver.insert(contentUri, values);
      }
      if (newUri == null) {
        return false;
      }
      // Only reached with a content URI, which becomes the default sound for the requested type.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
      return true;
    } finally {
      // The input is closed here on every path; copy closes only the output.
      in.close();
    }
  }

  /** Deletes the earlier rows for the same file, one by one, so a repeat set doesn't duplicate. */
  private void deleteRows(Uri contentUri, String selection, String[] selectionArgs) {
    Cursor cursor = getContentResolver().query(contentUri, new String[]{MediaStore.MediaColumns._ID},
        selection, selectionArgs, null);
    if (cursor != null) {
      try {
        while (cursor.moveToNext()) {
          getContentResolver().delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
        }
      } finally {
        cursor.close();
      }
    }
  }

  /** The downloaded copy of a remote track in the shared cache, or null when there is none. */
  private static File getCachedFile(String url) {
    AudioCacheMap cacheMap = AudioCacheService.getMap(CACHE_FILE);
    if (cacheMap != null && cacheMap.isCached(url)) {
      String path = cacheMap.getPath(url);
      // A mapped path whose file no longer exists counts as not cached, so the track is fetched
      // from its URL.
      if (path != null && new File(path).exists()) {
        return new File(path);
      }
    }
    return null;
  }

  private static String getDirectoryType(int type) {
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        return Environment.DIRECTORY_NOTIFICATIONS;
      case RingtoneManager.TYPE_ALARM:
        return Environment.DIRECTORY_ALARMS;
      default:
        // Any type other than notification or alarm, TYPE_RINGTONE included, maps to the ringtones
        // folder.
        return Environment.DIRECTORY_RINGTONES;
    }
  }

  /** The lower-case extension of the last path segment of a path or URL, or "" when it has none. */
  private static String getExtension(String source) {
    // Uri parsing splits off any query, so a URL whose path ends in /Song.MP3 followed by ?x=1
    // yields Song.MP3, and the next lines give mp3.
    String name = Uri.parse(source).getLastPathSegment();
    int dot = name == null ? -1 : name.lastIndexOf('.');
    if (dot < 0) {
      return "";
    }
    // Characters other than a-z and 0-9 are dropped after lower-casing, so an extension made only
    // of symbols yields an empty string.
    return name.substring(dot + 1).toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    try {
      // Reads in 8 KB chunks until end of stream; the finally closes the output even when a read
      // or write fails.
      byte[] buffer = new byte[8192];
      int count;
      while ((count = in.read(buffer)) != -1) {
        out.write(buffer, 0, count);
      }
    } finally {
      out.close();
    }
  }
}
