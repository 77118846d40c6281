package com.cyrobex.madani.sonlikaer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: where it is played from, its texts and the tags found for it. Parcelable,
 * so it can travel in a Bundle or an Intent extra.
 */
public class AudioItem implements Parcelable {
	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public StreamType streamType;

	/**
	 * Where a track is played from: a bundled asset, a remote file or a live stream.
	 */
	public enum StreamType {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}

		/**
		 * Maps a track type string of R.array.Audio487430_track_types: "asset" and "live" to their
		 * own type, anything else ("url") to REMOTE.
		 */
		static StreamType fromTrackType(String trackType) {
			if ("asset".equals(trackType)) {
				return ASSET;
			}
			if ("live".equals(trackType)) {
				return LIVE;
			}
			return REMOTE;
		}
	}

	public AudioItem(String url, String title, String description, StreamType streamType) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	protected AudioItem(Parcel in) {
		this.url = in.readString();
		this.title = in.readString();
		this.description = in.readString();
		this.artist = in.readString();
		this.album = in.readString();
		this.year = in.readString();
		String type = in.readString();
		this.streamType = type != null ? StreamType.valueOf(type) : null;
	}

	boolean shouldShareUrl() {
		return this.streamType == StreamType.REMOTE || this.streamType == StreamType.LIVE;
	}

	boolean isAsset() {
		return this.streamType == StreamType.ASSET;
	}

	boolean isCacheable() {
		return this.streamType == StreamType.REMOTE;
	}

	/**
	 * @return the url trimmed; null only for a null url.
	 */
	static String normalizeUrl(String url) {
		return url != null ? url.trim() : null;
	}

	/**
	 * True when both items are there and their normalized urls are equal, ignoring case.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null || a.url == null || b.url == null) {
			return false;
		}
		return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	/**
	 * An item without a url, so it is never the same as a real item.
	 */
	static AudioItem placeholder() {
		return new AudioItem(null, null, null, StreamType.REMOTE);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem)o;
		return ObjectUtils.equal(this.url, other.url)
				&& ObjectUtils.equal(this.title, other.title)
				&& ObjectUtils.equal(this.description, other.description)
				&& ObjectUtils.equal(this.artist, other.artist)
				&& ObjectUtils.equal(this.album, other.album)
				&& ObjectUtils.equal(this.year, other.year)
				&& this.streamType == other.streamType;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { this.url, this.title, this.description, this.artist, this.album,
				this.year, this.streamType });
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.url);
		dest.writeString(this.title);
		dest.writeString(this.description);
		dest.writeString(this.artist);
		dest.writeString(this.album);
		dest.writeString(this.year);
		dest.writeString(this.streamType != null ? this.streamType.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
