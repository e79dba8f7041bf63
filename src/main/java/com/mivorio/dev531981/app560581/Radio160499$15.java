/*
 * Passes a fetched StreamInfo for one AudioItem back to its Radio160499 instance. For error codes
 * -3 and -1 only, it keeps the error text in lastBadHtml and ignores all other codes.
 */
package com.mivorio.dev531981.app560581;

final class Radio160499$15
    implements StreamInfoTask.DownloadListener2
{
    final Radio160499 radio;
    final AudioItem item;

    Radio160499$15(Radio160499 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
        }
    }
}
