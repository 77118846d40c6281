package com.cyrobex.madani.sonlikaer;

/**
 * Status of a live stream's server: the current song and the listener counts.
 */
final class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo("");

    private final String name;
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    TrackInfo(String name) {
        this.name = name != null ? name : "";
    }

    /**
     * The one shared instance meaning "no info"; callers compare against it by identity.
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * The current song title, never null.
     */
    String getName() {
        return name;
    }
}
