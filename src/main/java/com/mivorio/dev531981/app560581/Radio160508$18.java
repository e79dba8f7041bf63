/*
 * Runnable that dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the Radio160508 instance as the context.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160508$18 implements Runnable {
    final Radio160508 radio;

    Radio160508$18(Radio160508 radio) {
        this.radio = radio;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
