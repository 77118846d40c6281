/*
 * Reads the tags of the track at a URL with MediaMetadataRetriever in the background and hands the
 * result, or null when the source can't be read, to the callback.
 */
package com.cyrobex.madani.sonlikaer;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) track from its URL. Delivers null metadata when they cannot
 * be read.
 */
final class ShoutcastFetchTask extends TrackInfoTask<String, Metadata> {

    private final AudioMetadataCallback callback;

    ShoutcastFetchTask(AudioMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return Metadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Release runs on every path; its IOException is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Metadata metadata) {
        callback.audioMetadataCallback(metadata);
    }
}
