package com.mivorio.dev531981.app560581;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags (title, artist, album, year) of an audio file at a URL. Run with the file's URI as
 * the only parameter; the listener is called on the main thread with the tags, or with {@code null}
 * when they could not be read, and not at all once the task has been cancelled.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public RemoteInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        if (uris.length == 0 || uris[0] == null)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Newer SDKs declare an IOException here; there is nothing left to free.
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null)
            listener.onTrackInfo(info);
    }
}
