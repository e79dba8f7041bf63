package com.mivorio.dev531981.app560581;

import android.content.Context;

/**
 * The player type for the screens' tracks. There is no setting for it: every screen plays
 * through the stream player.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
