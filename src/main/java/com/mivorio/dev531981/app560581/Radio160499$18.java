/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160499$18
    implements Runnable
{
	final Radio160499 radio;

    Radio160499$18(Radio160499 radio1)
    {
        radio = radio1;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
