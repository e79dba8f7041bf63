/*
 * Shows the item's title and description with blank artist, album, year and shoutcast fields, then
 * opens dialog 2. It first closes dialog 3 and calls two access methods on the radio, and calls a
 * third before the dialog is shown.
 */
package com.mivorio.dev531981.app560581;

final class Radio160486$17 implements Runnable {
  final Radio160486 radio;
  final AudioItem item;
  
  Radio160486$17(Radio160486 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio160486.access$5200(this.radio);
    Radio160486.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio160486.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
