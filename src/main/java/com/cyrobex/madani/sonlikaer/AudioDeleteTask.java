package com.cyrobex.madani.sonlikaer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether every one is gone.
 */
class AudioDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface DeleteCallback {
    void onDeleted(boolean success);
  }

  private final DeleteCallback callback;

  AudioDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A file that is already missing counts as deleted.
      if (file.exists() && !file.delete()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    if (callback != null) {
      callback.onDeleted(success);
    }
  }
}
