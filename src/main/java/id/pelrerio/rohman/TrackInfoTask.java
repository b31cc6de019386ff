package id.pelrerio.rohman;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups (stream stats, file and asset metadata). A screen keeps the
 * running one and cancels it; a cancelled lookup reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
