package com.cyrobex.madani.sonlikaer;

import android.os.AsyncTask;

/**
 * Common type of the track info fetches, so the activity can hold and cancel whichever one runs.
 * Results are delivered from onPostExecute, which is not called once a task is cancelled.
 */
abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
