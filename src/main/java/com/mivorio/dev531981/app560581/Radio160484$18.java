/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160484$18 implements Runnable {
    final Radio160484 radio;

    Radio160484$18(Radio160484 radio2) {
        this.radio = radio2;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
