/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string on the radio
 * activity.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160479$18 implements Runnable {
    final Radio160479 radio;

    Radio160479$18(Radio160479 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
