/*
 * Relays the result of a stream-info request for one item to Radio160489: the info goes to
 * showTrackInfo, and for error codes -3 and -1 the returned HTML is kept in lastBadHtml.
 */
package com.mivorio.dev531981.app560581;

final class Radio160489$15 implements StreamInfoTask.DownloadListener2
{
	final Radio160489 radio;
	final AudioItem item;

	Radio160489$15(Radio160489 radio1, AudioItem item1) {
		radio = radio1;
		item = item1;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Other error codes are ignored.
		if ((code == -3) || (code == -1))
		{
			radio.lastBadHtml = html;
		}
	}
}
