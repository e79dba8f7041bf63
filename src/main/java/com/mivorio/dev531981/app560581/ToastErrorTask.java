/*
 * Runnable that removes the radio's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
    
    private final Radio160482 radio;
    
    ToastErrorTask(final Radio160482 radio) {
        super();
        
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dismiss the progress dialog
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
