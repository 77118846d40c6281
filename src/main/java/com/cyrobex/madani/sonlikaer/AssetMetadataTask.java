/*
 * Runs one tag read per execution: doInBackground points a MediaMetadataRetriever at the byte
 * range the descriptor marks, and onPostExecute hands the result to the callback given at
 * construction.
 */
package com.cyrobex.madani.sonlikaer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which is closed afterwards.
 * Delivers null metadata when they cannot be read.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, Metadata> {

    private final AudioMetadataCallback callback;

    AssetMetadataTask(AudioMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Metadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor marks a range inside the
            // packed app file, not a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return Metadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release and close each have their own try, so a failed release still closes the
            // descriptor.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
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
