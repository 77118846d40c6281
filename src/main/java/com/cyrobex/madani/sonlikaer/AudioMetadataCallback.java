package com.cyrobex.madani.sonlikaer;

/**
 * Receives the tags read from a bundled or remote track, or null when they could not be read.
 */
interface AudioMetadataCallback {

    void audioMetadataCallback(Metadata metadata);
}
