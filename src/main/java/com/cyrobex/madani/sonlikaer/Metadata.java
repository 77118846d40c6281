package com.cyrobex.madani.sonlikaer;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track: title, artist, album and year, each "" when missing.
 */
final class Metadata {

    final String name;
    final String artist;
    final String album;
    final String year;

    Metadata(String name, String artist, String album, String year) {
        this.name = name != null ? name : "";
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    /**
     * Reads the tags of the retriever's data source. Without a year tag, the year is taken from the
     * start of the date tag ("20080101T000000.000Z" gives "2008").
     */
    static Metadata read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null || year.length() == 0) {
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            year = date != null && date.matches("\\d{4}.*") ? date.substring(0, 4) : "";
        }
        return new Metadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year);
    }

    String getName() {
        return name;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
