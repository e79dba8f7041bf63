package com.mivorio.dev531981.app560581;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The tracks of one radio screen, with the playback modes and the index of the current track.
 * Built by PlaylistBuilder from the radio's four track arrays; saved and loaded by PlaylistLoader
 * as JSON in the app's private files.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceMode {
        MANUAL,
        AUTOMATIC
    }

    private static final Random RANDOM = new Random();

    /** The owning activity's class name. */
    public String id;
    /** The asset folder of the playlist, "RadioNNNNNN/radio_playlist_K". */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's player state while it plays this playlist; never null. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String imageUrl;
    public String link;
    public String category;

    private final List<AudioItem> items;
    private int currentIndex;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /**
     * True when some entry of the radio's track arrays is a podcast feed, which has to be expanded
     * by the radio's PlaylistManager before it can be played.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        String[] types = context.getResources().getStringArray(typesArrayRes);
        String[] files = context.getResources().getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is merged with the service's. The playlist holds no state that
     * needs getting ready, so there is nothing to do.
     */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    /** The track at index, or null for an index outside the playlist. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the track at index, or null for an index outside the playlist. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the current track, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** The index of the first track that is the same as item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        if (uri == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the current index to the next track: a random other track when shuffling, else the
     * following one. At the end of the list a manual move and ALL_TRACKS wrap to the first track;
     * an automatic move with repeat OFF leaves no current track (-1). An automatic move with
     * ONE_TRACK stays on the current track.
     */
    public void next(AdvanceMode mode) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
            return;
        }
        int index = currentIndex + 1;
        if (index >= count) {
            index = (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentIndex = index;
    }

    /** Moves the current index back: a random other track when shuffling, else the one before, wrapping to the last. */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
            return;
        }
        currentIndex = currentIndex <= 0 ? count - 1 : currentIndex - 1;
    }

    private int randomIndex() {
        int count = items.size();
        if (count == 1) {
            return 0;
        }
        int index = RANDOM.nextInt(count - 1);
        // Skip the current track, so a shuffle step always moves.
        return (currentIndex >= 0 && index >= currentIndex) ? index + 1 : index;
    }

    /** Same logical playlist: the same owner id. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object (identity, not the id). */
    public boolean isEqualTo(Object o) {
        return this == o;
    }

    /**
     * Makes a Playlist. The activities fill it from the radio's arrays on the main thread; the
     * PlaylistManagers fill it from the same arrays on their worker thread, where build() also
     * replaces each podcast entry by the episodes of its feed.
     */
    public static class PlaylistBuilder {
        private enum BuildState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistBuilder, BuildState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistBuilder.class, BuildState.class, "state");
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String folder;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile BuildState state = BuildState.PENDING;

        /** A builder owned by the given activity: its class name is the default id. */
        public PlaylistBuilder(Context context) {
            this.id = context != null ? context.getClass().getName() : null;
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** Adds one track per entry of the four string arrays with these ids. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            android.content.res.Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry of files, with the title, description and type of the same
         * index; an entry missing from a shorter array is null.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            AudioItem.TrackType.fromString(entry(types, i))));
                }
            }
            return this;
        }

        private static String entry(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        /**
         * Returns the playlist, with each podcast entry replaced by one file track per feed item
         * that has an enclosure. Returns null when cancelled or when a feed cannot be read.
         */
        public Playlist build() {
            if (!moveTo(BuildState.RUNNING)) {
                return null;
            }
            try {
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (AudioItem item : items) {
                    if (isCancelled()) {
                        return null;
                    }
                    if (item.type.isExpandable()) {
                        tracks.addAll(readFeed(item.uri));
                    } else {
                        tracks.add(item);
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                Playlist playlist = new Playlist(tracks);
                playlist.id = id;
                playlist.folder = folder;
                playlist.source = source;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.link = link;
                playlist.category = category;
                moveTo(BuildState.DONE);
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                Log.w(TAG, "cannot expand playlist " + id, e);
                moveTo(BuildState.FAILED);
                return null;
            }
        }

        /** The episodes of an RSS feed: one file track per item with an enclosure. */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            HttpURLConnection connection = HttpDownloader.openConnection(feedUrl, null, null, TIMEOUT_MILLIS, TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    boolean inItem = false;
                    String title = null;
                    String description = null;
                    String enclosure = null;
                    int event = parser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT && !isCancelled()) {
                        if (event == XmlPullParser.START_TAG && isPlain(parser)) {
                            String name = parser.getName();
                            if ("item".equals(name)) {
                                inItem = true;
                                title = null;
                                description = null;
                                enclosure = null;
                            } else if (inItem && "title".equals(name)) {
                                title = parser.nextText().trim();
                            } else if (inItem && "description".equals(name)) {
                                description = parser.nextText().trim();
                            } else if (inItem && "enclosure".equals(name)) {
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && isPlain(parser) && "item".equals(parser.getName())) {
                            if (enclosure != null && !enclosure.trim().isEmpty()) {
                                episodes.add(new AudioItem(enclosure.trim(), title, description, AudioItem.TrackType.FILE));
                            }
                            inItem = false;
                        }
                        event = parser.next();
                    }
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        /** A tag of RSS itself, not of an extension namespace such as itunes:title. */
        private static boolean isPlain(XmlPullParser parser) {
            String namespace = parser.getNamespace();
            return namespace == null || namespace.isEmpty();
        }

        /** Moves to the given state unless cancelled; a cancel is never overwritten. */
        private boolean moveTo(BuildState next) {
            while (true) {
                BuildState current = state;
                if (current == BuildState.CANCELLED) {
                    return false;
                }
                if (STATE.compareAndSet(this, current, next)) {
                    return true;
                }
            }
        }

        /** Stops a build that is pending or running; safe to call from any thread. */
        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files, with the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was saved, or when save() wrote it, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        /** A loader for load(). */
        public PlaylistLoader() {
        }

        /** A saver of playlist for save(). */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException and a read error another
         * IOException; a file that is not a playlist leaves isFailed() true.
         */
        public void load(Context context, String filename) throws IOException {
            if (!moveTo(LoaderState.LOADING)) {
                return;
            }
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            try {
                JSONObject json = new JSONObject(text);
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json);
                this.timestamp = savedAt;
                this.playlist = loaded;
                moveTo(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "not a playlist file: " + filename, e);
                moveTo(LoaderState.FAILED);
            }
        }

        /** The playlist that load() read (or the one given to the constructor). */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.SAVING);
            long now = System.currentTimeMillis();
            byte[] data;
            try {
                data = toJson(playlist, now).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("cannot write playlist " + filename, e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            this.timestamp = now;
            moveTo(LoaderState.DONE);
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("source", playlist.source.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("category", playlist.category);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("type", item.type.tag());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                        string(track, "description"), AudioItem.TrackType.fromString(string(track, "type")));
                item.album = string(track, "album");
                item.artist = string(track, "artist");
                item.year = string(track, "year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = string(json, "id");
            playlist.folder = string(json, "folder");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            int index = json.optInt("currentIndex", -1);
            if (playlist.isValidIndex(index)) {
                playlist.currentIndex = index;
            }
            playlist.description = string(json, "description");
            playlist.author = string(json, "author");
            playlist.imageUrl = string(json, "imageUrl");
            playlist.link = string(json, "link");
            playlist.category = string(json, "category");
            return playlist;
        }

        /** The string under key, or null when it is absent. */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /** Moves to the given state unless cancelled; a cancel set by another thread is kept. */
        private boolean moveTo(LoaderState next) {
            while (true) {
                LoaderState current = state;
                if (current == LoaderState.CANCELLED) {
                    return false;
                }
                if (STATE.compareAndSet(this, current, next)) {
                    return true;
                }
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Loading or saving. */
        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }
    }
}
