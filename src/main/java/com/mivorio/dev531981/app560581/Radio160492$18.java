package com.mivorio.dev531981.app560581;

import android.widget.Toast;

// runnable that shows a message when track info could not be retrieved
final class Radio160492$18
        implements Runnable {
    Radio160492$18(Radio160492 radio160492) {
        owner = radio160492;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio160492 owner;
}
