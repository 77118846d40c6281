package com.cyrobex.madani.sonlikaer;

/**
 * Receives the status of a live stream's server, and messages about a failed fetch: the message is
 * the stream URL and the code is -1 (no status page there), -2 (I/O failure) or -3 (HTTP error).
 */
interface AudioShoutcastMetadataCallback {

    void audioShoutcastMetadataCallback(TrackInfo metadata);

    void onMessage(String message, int code);
}
