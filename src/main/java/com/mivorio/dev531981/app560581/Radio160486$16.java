/*
 * Handles a finished track-info lookup for one item. It closes dialog 3, clears the pending task
 * and item, and fills the radio's track-info fields, then resets the scroll position and shows
 * dialog 2.
 */
package com.mivorio.dev531981.app560581;

final class Radio160486$16 implements TrackInfoListener {
  final Radio160486 radio;
  final AudioItem item;
  
  Radio160486$16(Radio160486 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.trackInfoTask = null;
    this.radio.pendingTrackInfoItem = null;
    this.radio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked so that no values
    // from a previous item remain.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    } 
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.trackInfoScrollY = 0;
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
