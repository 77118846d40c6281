package com.cyrobex.madani.sonlikaer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The tracks of the audio screen with the current track and the shuffle and repeat modes that
 * decide which track comes next. Built from the bundled track arrays (Builder), expanded from remote
 * playlists (PlaylistBuilder), or loaded from and saved to a JSON file (PlaylistLoader).
 */
public class Playlist {
	public String playlistId;
	public String title;
	public String sourceUrl;
	public String folder;
	public String directory;
	public String className;
	public PlaylistType type;
	public ArrayList<AudioItem> items = new ArrayList<>();
	public ArrayList<Integer> shuffleOrder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public String[] files;
	public String[] titles;
	public String[] descriptions;
	public String[] trackTypes;
	/**
	 * An item index, -1 when no track is current.
	 */
	private int currentIndex = -1;

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistType {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: MANUAL for a next button, COMPLETED when a track ended.
	 */
	public enum AdvanceTrigger {
		MANUAL, COMPLETED
	}

	Playlist() {
	}

	/**
	 * Takes over the playlist the loader has read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		Playlist loaded = loader.playlist;
		this.playlistId = loaded.playlistId;
		this.title = loaded.title;
		this.sourceUrl = loaded.sourceUrl;
		this.folder = loaded.folder;
		this.directory = loaded.directory;
		this.className = loaded.className;
		this.type = loaded.type;
		this.items = loaded.items;
		this.shuffleOrder = loaded.shuffleOrder;
		this.shuffleMode = loaded.shuffleMode;
		this.repeatMode = loaded.repeatMode;
		this.files = loaded.files;
		this.titles = loaded.titles;
		this.descriptions = loaded.descriptions;
		this.trackTypes = loaded.trackTypes;
		this.currentIndex = loaded.currentIndex;
	}

	int size() {
		return this.items != null ? this.items.size() : 0;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/**
	 * @return the item at index, or null when the index is not valid.
	 */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	String getUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/**
	 * True when the index holds an item with a url to play.
	 */
	boolean canPlay(int index) {
		AudioItem item = getItem(index);
		return item != null && item.url != null && item.url.length() > 0;
	}

	/**
	 * @return the current item index, or -1 when there is none.
	 */
	int currentIndex() {
		return isValidIndex(this.currentIndex) ? this.currentIndex : -1;
	}

	void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex());
	}

	/**
	 * Moves to the next track in the order of travel and returns its item index, or -1 when
	 * playback should stop. A completed track repeats with ONE_TRACK; past the end the order wraps
	 * with ALL_TRACKS, otherwise the current index stays where it is.
	 */
	int advance(AdvanceTrigger trigger) {
		int size = size();
		if (size == 0) {
			return -1;
		}
		int current = currentIndex();
		if (trigger == AdvanceTrigger.COMPLETED && this.repeatMode == RepeatMode.ONE_TRACK && current != -1) {
			return current;
		}
		int position = positionOf(current) + 1;
		if (position >= size) {
			if (this.repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		this.currentIndex = indexAt(position);
		return this.currentIndex;
	}

	/**
	 * Moves to the previous track in the order of travel and returns its item index. At the start
	 * it wraps to the last track with ALL_TRACKS, otherwise it stays on the first.
	 */
	int previous() {
		int size = size();
		if (size == 0) {
			return -1;
		}
		int position = positionOf(currentIndex()) - 1;
		if (position < 0) {
			position = this.repeatMode == RepeatMode.ALL_TRACKS ? size - 1 : 0;
		}
		this.currentIndex = indexAt(position);
		return this.currentIndex;
	}

	/**
	 * Makes a new random order of travel: a permutation of the item indexes.
	 */
	void shuffle() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order);
		this.shuffleOrder = order;
	}

	/**
	 * True for a playlist with the same id.
	 */
	boolean matches(Playlist other) {
		return other != null && ObjectUtils.equal(this.playlistId, other.playlistId);
	}

	/**
	 * @return true when the bundled track types hold a "playlist" track, which must be expanded.
	 */
	static boolean isExpandable(Context context) {
		for (String trackType : context.getResources().getStringArray(R.array.Audio487430_track_types)) {
			if ("playlist".equals(trackType)) {
				return true;
			}
		}
		return false;
	}

	static void validate() {
		// Playlists share no static state, so there is nothing to check before a comparison.
	}

	/**
	 * @return the position of an item index in the order of travel, -1 for no index.
	 */
	private int positionOf(int index) {
		if (index == -1) {
			return -1;
		}
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			checkShuffleOrder();
			return this.shuffleOrder.indexOf(index);
		}
		return index;
	}

	private int indexAt(int position) {
		if (this.shuffleMode == ShuffleMode.SHUFFLE) {
			checkShuffleOrder();
			return this.shuffleOrder.get(position);
		}
		return position;
	}

	private void checkShuffleOrder() {
		if (this.shuffleOrder == null || this.shuffleOrder.size() != size()) {
			shuffle();
		}
	}

	/**
	 * Makes a playlist from track arrays. With expand, each "playlist" track is fetched and its
	 * entries become "url" tracks; create() does this on the manager's worker thread and can be
	 * cancelled from another thread.
	 */
	static class PlaylistBuilder {
		enum ExpanderState {
			BUNDLED, EXPANDING, BUILDING, FINISHED, CANCELLED
		}

		String playlistId;
		String directory;
		public String[] files;
		public String[] titles;
		public String[] descriptions;
		public String[] trackTypes;
		private static final int FETCH_TIMEOUT_MILLIS = 15000;

		volatile ExpanderState state = ExpanderState.BUNDLED;
		private volatile boolean cancelled;

		PlaylistBuilder(String playlistId, String directory) {
			this.playlistId = playlistId;
			this.directory = directory;
		}

		PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * Builds the playlist, expanding "playlist" tracks. A track whose fetch fails is left out.
		 *
		 * @return the playlist, or null when cancelled.
		 */
		Playlist create() {
			Playlist playlist = newPlaylist();
			playlist.type = PlaylistType.AUTOMATIC;
			if (!addTracks(playlist, true)) {
				return null;
			}
			setState(ExpanderState.FINISHED);
			return playlist;
		}

		void cancel() {
			this.cancelled = true;
			this.state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return this.cancelled;
		}

		/**
		 * @return a playlist with this builder's id, directory and track arrays, but no items.
		 */
		Playlist newPlaylist() {
			Playlist playlist = new Playlist();
			playlist.playlistId = this.playlistId;
			playlist.directory = this.directory;
			playlist.files = this.files;
			playlist.titles = this.titles;
			playlist.descriptions = this.descriptions;
			playlist.trackTypes = this.trackTypes;
			return playlist;
		}

		/**
		 * Adds an item for each track. "playlist" tracks are fetched and expanded when expand is
		 * set, otherwise left out.
		 *
		 * @return false when cancelled.
		 */
		boolean addTracks(Playlist playlist, boolean expand) {
			int count = this.files != null ? this.files.length : 0;
			for (int i = 0; i < count; i++) {
				if (this.cancelled) {
					return false;
				}
				String title = entry(this.titles, i);
				String description = entry(this.descriptions, i);
				String trackType = entry(this.trackTypes, i);
				if ("playlist".equals(trackType)) {
					if (!expand) {
						continue;
					}
					setState(ExpanderState.EXPANDING);
					ArrayList<String> urls = fetchEntries(this.files[i]);
					if (urls == null) {
						continue;
					}
					setState(ExpanderState.BUILDING);
					for (String url : urls) {
						playlist.items.add(new AudioItem(url, title, description, AudioItem.StreamType.REMOTE));
					}
				} else {
					setState(ExpanderState.BUILDING);
					playlist.items.add(new AudioItem(this.files[i], title, description,
							AudioItem.StreamType.fromTrackType(trackType)));
				}
			}
			return !this.cancelled;
		}

		private void setState(ExpanderState state) {
			if (!this.cancelled) {
				this.state = state;
			}
		}

		private static String entry(String[] values, int index) {
			return values != null && index < values.length ? values[index] : null;
		}

		/**
		 * @return an entry as an absolute url: a relative entry is taken relative to the playlist's
		 * own address.
		 */
		private static String resolve(String address, String entry) {
			try {
				return new URL(new URL(address), entry).toString();
			} catch (MalformedURLException e) {
				return entry;
			}
		}

		/**
		 * Fetches an M3U or PLS playlist. M3U entries are its lines not starting with #; a PLS file
		 * starts with [playlist] and lists its entries as FileN=url.
		 *
		 * @return the entry urls, or null when the fetch failed.
		 */
		private ArrayList<String> fetchEntries(String address) {
			ArrayList<String> urls = new ArrayList<>();
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection)new URL(address).openConnection();
				// A server that stops answering ends the fetch, so the worker and a cancel are not
				// held forever.
				connection.setConnectTimeout(FETCH_TIMEOUT_MILLIS);
				connection.setReadTimeout(FETCH_TIMEOUT_MILLIS);
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				try {
					boolean pls = false;
					String line;
					while ((line = reader.readLine()) != null && !this.cancelled) {
						// A byte order mark before the first line is no part of it.
						line = line.replace("\uFEFF", "").trim();
						if (line.length() == 0 || line.startsWith("#")) {
							continue;
						}
						if (line.equalsIgnoreCase("[playlist]")) {
							pls = true;
						} else if (!pls) {
							urls.add(resolve(address, line));
						} else if (line.matches("(?i)file\\d+=.*")) {
							urls.add(resolve(address, line.substring(line.indexOf('=') + 1).trim()));
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return urls;
		}
	}

	/**
	 * The activity's builder for the bundled tracks. With loader BUNDLED, build() makes the items
	 * from the track arrays without fetching anything ("playlist" tracks are left to the expander);
	 * otherwise it makes the seed playlist that the expander fills, with the arrays but no items.
	 */
	static class Builder extends PlaylistBuilder {
		public String id;
		public ExpanderState loader;
		public PlaylistType type;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String className;

		Builder(Context context) {
			super(null, null);
		}

		void setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			withTracks(files, titles, descriptions, trackTypes);
		}

		Playlist build() {
			this.playlistId = this.id;
			Playlist playlist = newPlaylist();
			playlist.type = this.type;
			playlist.shuffleMode = this.shuffleMode;
			playlist.repeatMode = this.repeatMode;
			playlist.className = this.className;
			if (this.loader == ExpanderState.BUNDLED) {
				addTracks(playlist, false);
			}
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist as UTF-8 JSON with the time it was saved.
	 */
	static class PlaylistLoader {
		enum LoaderState {
			LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED
		}

		volatile LoaderState state;
		/**
		 * When the playlist was saved, in System.currentTimeMillis() time.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * True when the loader was stopped before it was done.
		 */
		boolean isFinished() {
			return this.state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the playlist from a private file of the context. Stops early when cancelled.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file.
		 * @throws IOException when the file cannot be read or holds no valid playlist.
		 */
		void load(Context context, String fileName) throws IOException {
			this.state = LoaderState.LOADING;
			InputStream input = context.openFileInput(fileName);
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = input.read(buffer)) != -1) {
					if (isFinished()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
				this.timestamp = json.getLong("timestamp");
				this.playlist = fromJson(json);
			} catch (JSONException | IllegalArgumentException e) {
				this.state = LoaderState.ERROR;
				throw new IOException(e);
			} finally {
				input.close();
			}
			if (this.state == LoaderState.LOADING) {
				this.state = LoaderState.LOADED;
			}
		}

		/**
		 * Writes the playlist, stamped with the current time.
		 */
		void write(DataOutputStream output) throws IOException {
			this.timestamp = System.currentTimeMillis();
			try {
				JSONObject json = toJson(this.playlist);
				json.put("timestamp", this.timestamp);
				output.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("playlistId", playlist.playlistId);
			json.put("title", playlist.title);
			json.put("sourceUrl", playlist.sourceUrl);
			json.put("folder", playlist.folder);
			json.put("directory", playlist.directory);
			json.put("className", playlist.className);
			json.put("type", name(playlist.type));
			json.put("shuffleMode", name(playlist.shuffleMode));
			json.put("repeatMode", name(playlist.repeatMode));
			json.put("currentIndex", playlist.currentIndex);
			if (playlist.shuffleOrder != null) {
				JSONArray order = new JSONArray();
				for (Integer index : playlist.shuffleOrder) {
					order.put(index);
				}
				json.put("shuffleOrder", order);
			}
			json.put("files", toJson(playlist.files));
			json.put("titles", toJson(playlist.titles));
			json.put("descriptions", toJson(playlist.descriptions));
			json.put("trackTypes", toJson(playlist.trackTypes));
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject entry = new JSONObject();
				entry.put("url", item.url);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				entry.put("streamType", name(item.streamType));
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.playlistId = getString(json, "playlistId");
			playlist.title = getString(json, "title");
			playlist.sourceUrl = getString(json, "sourceUrl");
			playlist.folder = getString(json, "folder");
			playlist.directory = getString(json, "directory");
			playlist.className = getString(json, "className");
			String type = getString(json, "type");
			playlist.type = type != null ? PlaylistType.valueOf(type) : null;
			String shuffleMode = getString(json, "shuffleMode");
			playlist.shuffleMode = shuffleMode != null ? ShuffleMode.valueOf(shuffleMode) : null;
			String repeatMode = getString(json, "repeatMode");
			playlist.repeatMode = repeatMode != null ? RepeatMode.valueOf(repeatMode) : null;
			playlist.currentIndex = json.getInt("currentIndex");
			if (!json.isNull("shuffleOrder")) {
				JSONArray order = json.getJSONArray("shuffleOrder");
				playlist.shuffleOrder = new ArrayList<>();
				for (int i = 0; i < order.length(); i++) {
					playlist.shuffleOrder.add(order.getInt(i));
				}
			}
			playlist.files = getStrings(json, "files");
			playlist.titles = getStrings(json, "titles");
			playlist.descriptions = getStrings(json, "descriptions");
			playlist.trackTypes = getStrings(json, "trackTypes");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject entry = items.getJSONObject(i);
				String streamType = getString(entry, "streamType");
				AudioItem item = new AudioItem(getString(entry, "url"), getString(entry, "title"),
						getString(entry, "description"), streamType != null ? AudioItem.StreamType.valueOf(streamType) : null);
				item.artist = getString(entry, "artist");
				item.album = getString(entry, "album");
				item.year = getString(entry, "year");
				playlist.items.add(item);
			}
			return playlist;
		}

		private static String name(Enum<?> value) {
			return value != null ? value.name() : null;
		}

		private static JSONArray toJson(String[] values) {
			if (values == null) {
				return null;
			}
			JSONArray array = new JSONArray();
			for (String value : values) {
				array.put(value != null ? value : JSONObject.NULL);
			}
			return array;
		}

		/**
		 * @return the string, or null when the name is missing or null.
		 */
		private static String getString(JSONObject json, String name) throws JSONException {
			return json.isNull(name) ? null : json.getString(name);
		}

		private static String[] getStrings(JSONObject json, String name) throws JSONException {
			if (json.isNull(name)) {
				return null;
			}
			JSONArray array = json.getJSONArray(name);
			String[] values = new String[array.length()];
			for (int i = 0; i < values.length; i++) {
				values[i] = array.isNull(i) ? null : array.getString(i);
			}
			return values;
		}
	}
}
