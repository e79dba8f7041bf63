/*
 * Forwards a resolver's outcome for one audio item to the radio. A resolved stream goes to
 * onStreamResolved, and for error codes -3 and -1 the description is kept in lastBadHtml; other
 * codes are ignored.
 */
package com.mivorio.dev531981.app560581;

final class ItemResultListener implements Resolver.DownloadListener2 {
    
    private final Radio160482 radio;
    private final AudioItem item;

    ItemResultListener(final Radio160482 radio, final AudioItem item) {
        super();

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo info) {
        radio.onStreamResolved(item, info);
    }

    @Override
    public final void onError(final String description, final int code) {
        switch (code) {
            case -3:
            case -1:
                radio.lastBadHtml = description;
                break;
        }
    }
}
