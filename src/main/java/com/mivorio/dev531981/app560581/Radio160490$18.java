/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160490$18 implements Runnable {
    final Radio160490 radio;

    Radio160490$18(final Radio160490 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
