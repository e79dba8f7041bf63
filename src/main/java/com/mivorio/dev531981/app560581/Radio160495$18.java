/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160495$18 implements Runnable {
    final Radio160495 radio;
	
    Radio160495$18(final Radio160495 _radio) {
        radio = _radio;
    }
    
	@Override
	public final void run() {
	    radio.removeDialog(3);
    	Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
