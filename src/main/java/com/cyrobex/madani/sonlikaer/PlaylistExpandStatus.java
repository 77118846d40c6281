package com.cyrobex.madani.sonlikaer;

/**
 * Where the playlist manager stands with the saved playlist: loading it, expanding it from its
 * track resources, or saving it. The name of a constant is what the manager persists and
 * broadcasts.
 */
public enum PlaylistExpandStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
