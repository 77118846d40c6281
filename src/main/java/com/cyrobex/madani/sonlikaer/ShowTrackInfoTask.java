/*
 * Closes the progress dialog, clears the pending task and track, and fills the activity's track
 * info fields from the item, leaving artist, album, year and stream info blank. It then shows the
 * track info dialog with its scroll reset.
 */
package com.cyrobex.madani.sonlikaer;

final class ShowTrackInfoTask implements Runnable {
	
	final Audio487430 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio487430 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio487430.PROGRESS_DIALOG);
		audio.currentTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio487430.TRACK_INFO_DIALOG);
	}

}
