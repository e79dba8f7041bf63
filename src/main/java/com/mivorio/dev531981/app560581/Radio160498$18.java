/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast, leaving the pending task and
 * item fields untouched.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160498$18 implements Runnable {
    final Radio160498 radio;

    Radio160498$18(Radio160498 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
