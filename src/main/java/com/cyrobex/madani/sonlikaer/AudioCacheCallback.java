package com.cyrobex.madani.sonlikaer;

/**
 * Marks the cache service for clients that keep a reference to it. It has no members: nothing
 * calls through it.
 */
interface AudioCacheCallback {
}
