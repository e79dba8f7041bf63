package com.mivorio.dev531981.app560581;

import android.widget.Toast;

// Create an anonymous implementation of Runnable to report the failure to get track info to the user
final class Radio160501$18 implements Runnable {
	final Radio160501 radio;
    Radio160501$18(Radio160501 radio) {
    	this.radio = radio;
    }

    /**
     * Removes dialog 3 before telling the user that no track info could be fetched.
     */
    @Override
    public final void run()
    {
    	radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
