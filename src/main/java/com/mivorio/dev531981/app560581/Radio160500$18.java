/*
 * Removes dialog 3 and shows a toast saying the track info could not be fetched.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160500$18
    implements Runnable
{

	final Radio160500 outer;

	Radio160500$18(final Radio160500 _outer)
	{
		outer = _outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
