package com.mivorio.dev531981.app560581;

import android.os.AsyncTask;

/**
 * Common base of the background tasks that fetch what the track info dialog shows: the status of a
 * live stream ({@link StreamInfoTask}) or the tags of an audio file ({@link RemoteInfoTask},
 * {@link AssetInfoTask}). The activities keep the running task under this type so that they can
 * cancel it.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
