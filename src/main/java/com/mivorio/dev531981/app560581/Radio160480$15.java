/*
 * Passes stream info for the captured AudioItem to the Radio160480 instance to show, and keeps the
 * error HTML only for codes -3 and -1.
 */
package com.mivorio.dev531981.app560581;

final class Radio160480$15 implements StreamInfoTask.DownloadListener2
{
	final Radio160480 radio;
	final AudioItem item;

	Radio160480$15(Radio160480 radio1, AudioItem audioitem)
	{
		radio = radio1;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo loadresult)
	{
		radio.showTrackInfo(item, loadresult);
	}

	@Override
	public final void onError(String html, int i)
	{
		if (i == -3 || i == -1)
			radio.lastBadHtml = html;
	}
}
