/*
 * Relays stream-info download callbacks for one audio item to the owner: parsed info goes to
 * trackReceived, while failed downloads leave their raw content on the owner.
 */
package com.mivorio.dev531981.app560581;

/* package */ final class Radio160496StreamListener
	implements StreamInfoTask.DownloadListener2 {

	final Radio160496 owner;
	final AudioItem item;

	/* package */ Radio160496StreamListener(Radio160496 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo metrics) {
		owner.trackReceived(this.item, metrics);
	}

	@Override
	public final void onDownloadResult(String content, int resultCode) {
		// Only result codes -3 and -1 store the content in lastBadHtml; any other code is ignored.
		if((resultCode == -3) || (resultCode == -1)) {
			owner.lastBadHtml = content;
		}
	}
	
} // end class Radio160496StreamListener
