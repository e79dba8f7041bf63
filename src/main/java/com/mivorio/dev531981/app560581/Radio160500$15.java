/*
 * Listener for the stream-info download of one audio item: on success it passes the item and the
 * result to outer.showTrackInfo; on error code -3 or -1 it stores the error text in
 * outer.lastBadHtml.
 */
package com.mivorio.dev531981.app560581;

final class Radio160500$15 implements StreamInfoTask.DownloadListener2
{
	final Radio160500 outer;
	final AudioItem 	audioItem;
	
	Radio160500$15(final Radio160500 _outer_, final AudioItem _audioItem_)
	{
		outer = _outer_;
		audioItem = _audioItem_;
	} 

	@Override
	public final void onStreamInfo(final StreamInfo result)
	{
		outer.showTrackInfo(audioItem, result);
	}

	@Override
	public final void onError(final String s, final int i)
	{
		// Any other error code is ignored, and lastBadHtml keeps its earlier value.
		if (i == -3 || i == -1)
		{
			outer.lastBadHtml = s;
		}
	}
}
