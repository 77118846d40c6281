package com.cyrobex.madani.sonlikaer;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast saying the track info could not be retrieved.
 */
final class TrackInfoErrorTask implements Runnable {
	
	final Audio487430 audio;

	TrackInfoErrorTask(Audio487430 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(Audio487430.PROGRESS_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
