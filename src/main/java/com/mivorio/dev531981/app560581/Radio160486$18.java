/*
 * Closes dialog 3 and shows a toast saying that track information could not be retrieved.
 */
package com.mivorio.dev531981.app560581;

import android.widget.Toast;

final class Radio160486$18 implements Runnable {
  final Radio160486 radio;
  
  Radio160486$18(Radio160486 radio) {
    this.radio = radio;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
  }
}
