/*
 * StreamInfoTask callback tied to one AudioItem. Stream info goes to the activity's showTrackInfo
 * with that item. For error codes -3 and -1 the returned HTML is kept in lastBadHtml; other codes
 * are ignored.
 */
package com.mivorio.dev531981.app560581;

final class Radio160494StreamInfoListener implements StreamInfoTask.DownloadListener2
{
	final AudioItem item;

	Radio160494StreamInfoListener(Radio160494 inRadio, AudioItem inItem)
	{
		super();
		radio = inRadio;
		item = inItem;
	}

	final Radio160494 radio;

	@Override
	public final void onStreamInfo(final StreamInfo streamInfo)
	{
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode)
	{
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = html;
		}
	}
}
