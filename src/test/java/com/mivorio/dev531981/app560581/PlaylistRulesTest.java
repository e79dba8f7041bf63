/*
 * Plain unit tests of Playlist's builder and loader. A built playlist is saved to app file storage
 * and loaded back with its timestamp, and a malformed file must be reported as failed. A "podcast"
 * entry must be replaced by the episodes of a feed served from a temporary folder by a local
 * StreamServer, and a feed that cannot be read must make the build fail.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Three items: the middle one has no enclosure and is not kept, the first has both a title and
     * an itunes:title, and the last has no type attribute.
     */
    private static final String FEED = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Feed</title><item><title>One</title><itunes:title>Other</itunes:title><description>First</description>"
            + "<enclosure url=\"http://localhost/1.wav\" type=\"audio/x-wav\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><enclosure url=\"http://localhost/2.wav\"/></item></channel></rss>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loaderRoundTripsWithItsTimestampAndRejectsABadFile() throws Exception {
        // The four arrays line up by index: URIs, titles, descriptions and types.
        Playlist playlist = new Playlist.PlaylistBuilder("Radio1", "Radio1/radio_playlist_1")
                .addTracks(new String[] {"http://localhost:8765/stream", "silence.wav"}, new String[] {"Live", "Clip"},
                        new String[] {"d1", null}, new String[] {"stream", "file"}).build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Taken before saving so the saved timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(AppDriver.app(), "p.json");
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(AppDriver.app(), "p.json");
        Playlist loaded = loader.getPlaylist(AppDriver.app());
        assertEquals(saver.timestamp, loader.timestamp);
        // Id, folder, repeat mode, current index 1 and size 2 all survive the round trip.
        assertEquals(Arrays.asList("Radio1", "Radio1/radio_playlist_1", Playlist.RepeatMode.ALL_TRACKS, 1, 2),
                Arrays.asList(loaded.id, loaded.folder, loaded.repeatMode, loaded.getCurrentIndex(), loaded.size()));
        AudioItem live = loaded.getItem(0);
        assertEquals(Arrays.asList("http://localhost:8765/stream", "Live", "d1", AudioItem.TrackType.STREAM),
                Arrays.asList(live.uri, live.title, live.description, live.type));
        // A null description comes back as null.
        assertNull(loaded.getItem(1).description);
        try (FileOutputStream out = AppDriver.app().openFileOutput("bad.json", 0)) {
            // "tracks" holds a number here, and loading this must fail and yield no playlist.
            out.write("{\"tracks\": 3}".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
        bad.load(AppDriver.app(), "bad.json");
        assertTrue(bad.isFailed());
        assertNull(bad.getPlaylist(AppDriver.app()));
    }

    @Test
    public void builderReplacesAFeedByItsEpisodesAndFailsOnAnUnreadableFeed() throws Exception {
        Files.write(new File(folder.getRoot(), "feed.xml").toPath(), FEED.getBytes("UTF-8"));
        Files.write(new File(folder.getRoot(), "bad.xml").toPath(), "<html><body><p>Moved<br></body></html>".getBytes("UTF-8"));
        // Port 0 lets the server pick a free port, which port() reports.
        StreamServer server = StreamServer.start(0, folder.getRoot());
        try {
            String base = "http://localhost:" + server.port() + "/";
            // The podcast entry at index 1 becomes the feed's two episodes in place, so Song, two
            // episodes and the clip give size 4.
            Playlist playlist = builder(base + "feed.xml").build();
            assertEquals(Arrays.asList("Radio1", "Radio1/radio_playlist_1", 4), Arrays.asList(playlist.id, playlist.folder, playlist.size()));
            AudioItem one = playlist.getItem(1);
            // The kept episode takes its title from title rather than itunes:title and its
            // description from description, and is a FILE track.
            assertEquals(Arrays.asList("http://localhost/1.wav", "One", "First", AudioItem.TrackType.FILE),
                    Arrays.asList(one.uri, one.title, one.description, one.type));
            assertEquals(Arrays.asList("song.wav", "http://localhost/1.wav", "http://localhost/2.wav", "silence.wav"),
                    Arrays.asList(playlist.getUri(0), playlist.getUri(1), playlist.getUri(2), playlist.getUri(3)));
            // An absent feed and an HTML page both make build return null.
            assertNull(builder(base + "missing.xml").build());
            assertNull(builder(base + "bad.xml").build());
        } finally {
            server.stop();
        }
    }

    /**
     * Song, feed entry and clip, typed file, podcast and file, with no descriptions.
     */
    private static Playlist.PlaylistBuilder builder(String feed) {
        return new Playlist.PlaylistBuilder("Radio1", "Radio1/radio_playlist_1").addTracks(new String[] {"song.wav", feed, "silence.wav"},
                new String[] {"Song", "Podcast", "Clip"}, null, new String[] {"file", "podcast", "file"});
    }
}
