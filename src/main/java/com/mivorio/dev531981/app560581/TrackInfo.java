package com.mivorio.dev531981.app560581;

import android.media.MediaMetadataRetriever;

/**
 * Tags of an audio file. After a successful read every field is set, to {@code ""} where the file
 * has no such tag.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist == null)
            artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year == null) {
            // The date tag starts with the year, e.g. "20080101T000000.000Z".
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && date.length() >= 4)
                year = date.substring(0, 4);
        }
        return new TrackInfo(orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)),
                orEmpty(artist), orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                orEmpty(year));
    }

    private static String orEmpty(String s) {
        return s != null ? s.trim() : "";
    }
}
