/*
 * Receives the result of a stream-info download for one item: success passes the info to the
 * radio's showTrackInfo, while an error with code -3 or -1 keeps the returned HTML in lastBadHtml,
 * and any other code is ignored.
 */
package com.mivorio.dev531981.app560581;

final class Radio160486$15 implements StreamInfoTask.DownloadListener2 {
  final Radio160486 radio;
  final AudioItem item;
  
  Radio160486$15(Radio160486 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    this.radio.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String html, int code) {
    if (code == -3 || code == -1)
      this.radio.lastBadHtml = html;
  }
}
