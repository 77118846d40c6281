/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and holds the resulting playlist in a static field shared by all callers. Every step records a
 * status both in a volatile field and in private shared preferences, so other components can query
 * progress through the static helpers. Outcomes go out as local broadcasts carrying the file name,
 * the playlist id or the status name. A cancel intent is handled in onStartCommand on the main
 * thread, where it sets a flag and cancels the loader or builder; the worker checks this after its
 * long steps. Expansion starts from the current playlist, which a previous load or
 * setCurrentPlaylist must have set.
 */
package com.cyrobex.madani.sonlikaer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487430_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and read by the worker in onHandleIntent;
	 * volatile makes the write visible across the two.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcaster;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistExpandStatus status = PlaylistExpandStatus.UNKNOWN;
	/**
	 * Replaced after a successful load or expansion, and read as the source for expand and save
	 * requests.
	 */
	private static Playlist currentPlaylist;

	public Audio487430_PlaylistManager() {
		super("Audio487430_PlaylistManager");
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader ends finished
	 * or in ERROR. A finished loader leaves the caller's LOADING status in place; ERROR sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before reading, so time spent on the read does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				this.playlistLoader.load(this, fileName);
				if (this.playlistLoader.isFinished()
						|| this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
					if (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.ERROR) {
						setStatus(PlaylistExpandStatus.ERROR_LOADING);
					}
					return result;
				}
				long age = now - this.playlistLoader.timestamp;
				// Example: with a limit of 86,400,000 ms, a timestamp 90,000,000 ms old is STALE.
				// A timestamp in the future gives a negative age and is STALE too. A limit of 0 or
				// less skips the check.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistExpandStatus.STALE);
					return result;
				}
				// AudioService is told here; currentPlaylist and the PLAYLIST_LOADED broadcast are
				// left to onHandleIntent.
				result = new Playlist(this.playlistLoader, this);
				setStatus(PlaylistExpandStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException fnfe) {
				// This catch must precede the IOException catch because FileNotFoundException is a
				// subclass; it reports NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistExpandStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistExpandStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Writes the playlist through a loader wrapping it into an app-private file. The status moves
	 * from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error
	 * broadcast. A null playlist or a null or empty name fails at once.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistExpandStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistExpandStatus.SAVING);
		this.playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (this.playlistLoader == null) {
			return;
		}
		try {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
			DataOutputStream output = null;
			try {
				// MODE_PRIVATE replaces any existing file of that name in the app's private files
				// directory.
				output = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
				this.playlistLoader.write(output);
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
			} catch (IOException ioe) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
				// Rethrown so the outer catch reports ERROR_SAVING after the finally block has
				// closed the stream.
				throw ioe;
			} finally {
				// An IOException from flush or close also reaches the outer catch and ends as
				// ERROR_SAVING. The stream is closed even when the flush fails.
				if (output != null) {
					try {
						output.flush();
					} finally {
						output.close();
					}
				}
			}
			// Reached only when writing, flushing and closing all succeeded.
			setStatus(PlaylistExpandStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(Audio487430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			this.localBroadcaster.sendBroadcast(intent);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		setStatus(PlaylistExpandStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Puts this.status into the intent, so every caller sets the status first. File and id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio487430_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns reads the new
	 * value.
	 */
	private void setStatus(PlaylistExpandStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * @return the expand status of the current playlist; or UNKNOWN if not set.
	 */
	static PlaylistExpandStatus getStatus(ContextWrapper context) {
		PlaylistExpandStatus result = PlaylistExpandStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no enum constant.
			result = PlaylistExpandStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistExpandStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistExpandStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistExpandStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, so during expansion
		// both return true.
		return status == PlaylistExpandStatus.LOADING || status == PlaylistExpandStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistExpandStatus status = getStatus(context);
		return status == PlaylistExpandStatus.SAVING || status == PlaylistExpandStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio487430_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A value of 0 turns off the age check, unlike the one-day default of 86,400,000 ms used
		// when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist for expand or save without a load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static final String ACTION_TAG = "Audio487430.PlaylistManager";
	/**
	 * Also prefixes the broadcast actions such as broadcast.ERROR, so receivers register with
	 * getActionPrefix() plus the suffix.
	 */
	private static final String ACTION_PREFIX = "com.example.sonlikaer." + ACTION_TAG + ".";

	/**
	 * Loads a saved playlist. Specify extras values for {@link #EXTRA_FILENAME} and
	 * {@link #EXTRA_MAX_AGE_MILLIS}.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * The playlist file name without the path or protocol. This is just a simple file name.
	 */
	private static final String EXTRA_FILENAME = "com.example.sonlikaer.PlaylistManager.extra.FILENAME";

	/**
	 * The maximum number of milliseconds back in time that a saved playlist is considered to be valid
	 * (in local system time). If this value is not greater than zero, the age of the saved copy is ignored.
	 */
	private static final String EXTRA_MAX_AGE_MILLIS = "com.example.sonlikaer.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * The status of the playlist as set by {@link Audio487430_PlaylistManager}.
	 */
	private static final String EXTRA_STATUS = "com.example.sonlikaer.PlaylistManager.extra.STATUS";

	private static final String EXTRA_PLAYLIST_ID = "com.example.sonlikaer.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name of the preferences file that holds the status.
	 */
	private static final String PREFS_NAME = "com.example.sonlikaer." + ACTION_TAG;

	private static final String PREF_STATUS = "STATUS";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a loader still loading or saving is
		// marked CANCELLED, and an expanding or building builder is cancelled.
		if (this.status != PlaylistExpandStatus.SAVING) {
			if (this.playlistLoader != null
					&& (this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING || this.playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null
				&& (this.playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.EXPANDING || this.playlistExpander.state == Playlist.PlaylistBuilder.ExpanderState.BUILDING)) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the file name is checked, so status queries made during the
			// load see it.
			setStatus(PlaylistExpandStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			Playlist playlist = null;
			// Without the extra, saved copies older than one day (86,400,000 ms) are rejected.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
			if (fileName != null && !"".equals(fileName)) {
				playlist = loadPlaylist(fileName, maxAgeMilliSecs);
			} else {
				setStatus(PlaylistExpandStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// A cancel that arrives during the load turns the outcome into CANCELLED_LOADING, even
			// if a playlist was read.
			if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isFinished())
					|| (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
				setStatus(PlaylistExpandStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The status name carries the reason set by loadPlaylist, such as NOT_FOUND or STALE.
			if (playlist == null) {
				Intent intentNotLoaded = new Intent();
				intentNotLoaded.setAction(Audio487430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				intentNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
				intentNotLoaded.putExtra(EXTRA_FILENAME, fileName);
				this.localBroadcaster.sendBroadcast(intentNotLoaded);
				return;
			}
			Intent intentLoaded = new Intent();
			intentLoaded.setAction(Audio487430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
			intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is stored before the broadcast is sent, so receivers that call
			// getCurrentPlaylist get the new one.
			Audio487430_PlaylistManager.currentPlaylist = playlist;
			intentLoaded.putExtra(EXTRA_FILENAME, fileName);
			intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			this.localBroadcaster.sendBroadcast(intentLoaded);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			Playlist result = null;
			setStatus(PlaylistExpandStatus.EXPANDING);
			Playlist seedPlaylist = Audio487430_PlaylistManager.currentPlaylist;
			if (seedPlaylist == null) {
				setStatus(PlaylistExpandStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = seedPlaylist.playlistId;
			boolean saveAfterExpanding = false;
			// A missing extra leaves id 0, which getStringArray rejects with
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty name disables saving. A null name still reads the flag, and
			// savePlaylist then reports ERROR_SAVING.
			if (!"".equals(fileName)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (this.cancelled) {
				setStatus(PlaylistExpandStatus.CANCELLED_EXPANDING);
				broadcastError(null, seedPlaylist.playlistId);
				return;
			} else if (seedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					this.playlistExpander = new Playlist.PlaylistBuilder(seedPlaylist.playlistId, seedPlaylist.directory);
					if (this.playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The builder starts with the seed's track arrays, then withTracks
						// receives the resource arrays and create builds the result.
						this.playlistExpander.files = seedPlaylist.files;
						this.playlistExpander.titles = seedPlaylist.titles;
						this.playlistExpander.descriptions = seedPlaylist.descriptions;
						this.playlistExpander.trackTypes = seedPlaylist.trackTypes;
						result = this.playlistExpander.withTracks(files, titles, descriptions, trackTypes).create();
					}
				}
			}
			// A cancel during building ends as CANCELLED_EXPANDING even when a result exists, and
			// currentPlaylist keeps the seed.
			if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
				setStatus(PlaylistExpandStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (result != null) {
				setStatus(PlaylistExpandStatus.EXPANDED);
				AudioService.onPlaylistExpanded(seedPlaylist);
			}
			if (result != null) {
				Intent intentExpanded = new Intent();
				intentExpanded.setAction(Audio487430_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before broadcasting, as in the load path.
				Audio487430_PlaylistManager.currentPlaylist = result;
				intentExpanded.putExtra(EXTRA_PLAYLIST_ID, result.playlistId);
				this.localBroadcaster.sendBroadcast(intentExpanded);
			}
			if (result == null) {
				setStatus(PlaylistExpandStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// Saving follows the EXPANDED broadcast, so the stored status moves on to SAVING and
			// then SAVED or ERROR_SAVING.
			if (saveAfterExpanding && result != null) {
				savePlaylist(result, fileName);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistExpandStatus.SAVING);
			// Saves whatever the static field holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist currentPlaylist = Audio487430_PlaylistManager.currentPlaylist;
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, fileName);
			return;
		}
		// The cancel work has already been done in onStartCommand, so the queued copy does nothing
		// here.
		if (ACTION_CANCEL.equals(action)) {
			return;
		}
		return;
	}

	/**
	 * Expands a playlist. Specify extras values for the following: {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID},
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_SAVE_AFTER_EXPANDING}.
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Id of the string array resource with the track files.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.example.sonlikaer.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Id of the string array resource with the track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.example.sonlikaer.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Id of the string array resource with the track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.sonlikaer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.sonlikaer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.sonlikaer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, before IntentService
		// queues it behind the request in progress, so the cancel reaches running work. super
		// still queues the intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which cancels a builder that is still
			// expanding or building.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
