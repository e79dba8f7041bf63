package com.mivorio.dev531981.app560581;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags (title, artist, album, year) of an audio file bundled in the assets. Run with the
 * file's descriptor ({@code getAssets().openFd(path)}) as the only parameter; the task closes it.
 * The listener is called on the main thread with the tags, or with {@code null} when they could not
 * be read, and not at all once the task has been cancelled.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        if (fds.length == 0 || fds[0] == null)
            return null;
        AssetFileDescriptor afd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            RemoteInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (listener != null)
            listener.onTrackInfo(info);
    }
}
