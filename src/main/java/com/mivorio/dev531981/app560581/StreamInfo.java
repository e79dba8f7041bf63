package com.mivorio.dev531981.app560581;

/**
 * Status of a live stream as a SHOUTcast server reports it on its {@code /7.html} page: seven
 * comma-separated values, {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE}.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** 1 while a source is connected (the stream is online), else 0. */
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    /** In kbit/s. */
    public int bitrate;
    private String songTitle = "";

    private StreamInfo() {
    }

    /**
     * @return the title of the song playing, {@code ""} when there is none (never {@code null})
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The shared "no data" instance (zeros and an empty title). Callers compare it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * Parses the text of a 7.html page.
     *
     * @param html the page
     * @return the values, or {@code null} when the page does not hold the seven values
     */
    static StreamInfo parse(String html) {
        if (html == null)
            return null;
        String body = html;
        String lower = html.toLowerCase(java.util.Locale.US);
        int start = lower.indexOf("<body");
        if (start >= 0) {
            start = lower.indexOf('>', start);
            int end = lower.indexOf("</body", start);
            body = html.substring(start + 1, end >= 0 ? end : html.length());
        }
        // The limit of 7 keeps commas inside the song title.
        String[] parts = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (parts.length < 7)
            return null;
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(parts[0].trim());
            info.streamStatus = Integer.parseInt(parts[1].trim());
            info.peakListeners = Integer.parseInt(parts[2].trim());
            info.maxListeners = Integer.parseInt(parts[3].trim());
            info.uniqueListeners = Integer.parseInt(parts[4].trim());
            info.bitrate = Integer.parseInt(parts[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The server escapes the title as HTML text.
        info.songTitle = android.text.Html.fromHtml(parts[6]).toString().trim();
        return info;
    }
}
