package com.mivorio.dev531981.app560581;

/**
 * Receives the tags read by {@link RemoteInfoTask} or {@link AssetInfoTask}, on the main thread.
 */
public interface TrackInfoListener {
    /**
     * @param info the tags read, or {@code null} when they could not be read
     */
    void onTrackInfo(TrackInfo info);
}
