/*
 * Runnable that closes dialog 3 and tells the user that track info could not be fetched.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160509TrackInfoErrorTask implements Runnable {
    final Radio160509 activity;

    Radio160509TrackInfoErrorTask(Radio160509 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
