/*
 * Runnable that removes dialog 3 on radio and shows a long toast with the unable_to_get_track_info
 * string, leaving the track info fields unchanged.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160511$18 implements Runnable {
	final Radio160511 radio;
    Radio160511$18(Radio160511 r){
    	super();
    	radio = r;
    }
	@Override
	public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
