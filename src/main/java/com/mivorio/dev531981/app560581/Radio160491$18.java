/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast on the radio.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160491$18 implements Runnable {
    final Radio160491 radio;

    Radio160491$18(final Radio160491 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);

        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
