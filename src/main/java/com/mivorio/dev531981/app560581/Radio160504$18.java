/*
 * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the track info
 * could not be fetched.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160504$18 implements Runnable {
    final Radio160504 radio160504;

    Radio160504$18(Radio160504 radio) {
        radio160504 = radio;
    }

    @Override
    public final void run() {
        radio160504.removeDialog(3);
        Toast.makeText(radio160504, R.string.unable_to_get_track_info, 1).show();
    }
}
