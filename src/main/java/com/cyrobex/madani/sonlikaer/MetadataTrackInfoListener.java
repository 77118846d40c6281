package com.cyrobex.madani.sonlikaer;

/**
 * Fills the track info fields from loaded metadata, closes the progress dialog and shows the track
 * info dialog.
 */
final class MetadataTrackInfoListener implements AudioMetadataCallback {
	
	final Audio487430 audio;
	final AudioItem item;

	MetadataTrackInfoListener(Audio487430 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows the track info dialog with the retrieved metadata.
	 * 
	 * @param result
	 *            the retrieved metadata, or null.
	 */
	@Override
	public final void audioMetadataCallback(Metadata result) {
		audio.removeDialog(Audio487430.PROGRESS_DIALOG);
		audio.currentTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared on both paths.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio487430.TRACK_INFO_DIALOG);
	}

}
