/*
 * Runnable that removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160510$18
	implements Runnable {
	final Radio160510 outer;
	
	Radio160510$18(Radio160510 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
