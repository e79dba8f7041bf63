/*
 * Robolectric tests, parameterised by radio, open the track info dialog through a row's context
 * menu and check what it shows. ask finds a row whose item passes a predicate, long-presses it and
 * picks track info. shown waits for the info dialog to replace any progress dialog, collects its
 * texts and cancels it, so calls can repeat. One test covers a live stream's status lines and a
 * failing status server; the other covers file and asset tags, cancelling and recreating the
 * activity.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class TrackInfoTest {
    private final String radio;
    private Activity activity;

    public TrackInfoTest(String radio) {
        this.radio = radio;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> radios() {
        return AppDriver.radios();
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        activity = AppDriver.open(AppDriver.home(), radio);
    }

    /** Long-presses the first row whose item matches and picks "Track info" from its context menu. */
    private AudioItem ask(Predicate<AudioItem> which) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        int row = 0;
        // The loop has no bound, so a caller must pass a predicate that some item matches.
        while (!which.test(adapter.getItem(row))) {
            row++;
        }
        AppDriver.contextMenu(activity, row, R.string.audio_context_menu_track_info);
        // The item itself is returned, so a test can change it (as with stream.uri) and ask about
        // it again.
        return adapter.getItem(row);
    }

    /** Waits for the track info dialog and returns its texts, then closes it. */
    private static String shown() {
        AppDriver.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Also fails if any earlier progress dialog is still showing behind the result.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        String texts = AppDriver.texts(dialog.getWindow().getDecorView()).toString();
        // The pump after cancelling settles the dialog before the next ask.
        dialog.cancel();
        AppDriver.pump();
        return texts;
    }

    @Test
    public void liveStreamShowsStatusAndABadStatusPageIsNotAskedAgain() throws Exception {
        AudioItem stream = ask(item -> item.type.isLiveStream());
        String texts = shown();
        for (String s : new String[] {stream.title, "Stub Song", "Status: online", "Max listeners: 32", "Bitrate: 128 kbps"}) {
            assertTrue(texts + " lacks " + s, texts.contains(s));
        }
        // Port 0 picks a free loopback port. Each request is counted and answered 404 with no
        // body.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger asked = new AtomicInteger();
        bad.createContext("/", ex -> {
            asked.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        bad.start();
        stream.uri = "http://localhost:" + bad.getAddress().getPort() + "/stream";
        // Both lookups must show the title without status lines. A count of 1 at the end proves
        // the second lookup never reached the server.
        for (int i = 0; i < 2; i++) {
            ask(item -> item == stream);
            texts = shown();
            assertTrue(texts, texts.contains(stream.title) && !texts.contains("Status:"));
        }
        bad.stop(0);
        assertEquals(1, asked.get());
    }

    @Test
    public void fileAndAssetShowTheirTagsCancelAndSurviveRotation() throws Exception {
        String song = "http://localhost:8765/song.wav";
        // Every file-descriptor source is reported as "asset", so the metadata registered under
        // "asset" applies to asset tracks.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        for (String source : new String[] {song, "asset"}) {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist of " + source);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album of " + source);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        ask(AudioItem::isAsset);
        String texts = shown();
        assertTrue(texts, texts.contains("Artist of asset") && texts.contains("Album of asset") && texts.contains("1999"));
        PausedExecutorService held = new PausedExecutorService();
        // The paused executor holds the lookup so the progress dialog can be cancelled before the
        // task runs.
        ShadowPausedAsyncTask.overrideExecutor(held);
        ask(item -> song.equals(item.uri));
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        AppDriver.pump();
        held.runAll();
        AppDriver.pump();
        // After the held task finishes, the latest dialog must still be the cancelled progress
        // dialog, meaning no info dialog opened.
        assertSame(progress, ShadowDialog.getLatestDialog());
        ShadowPausedAsyncTask.overrideExecutor(null);
        ask(item -> song.equals(item.uri));
        AppDriver.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        // Recreating the activity after the result arrives, and then calling shown, checks that
        // the info dialog survives the rotation.
        activity = AppDriver.controller(activity).recreate().get();
        texts = shown();
        assertTrue(texts, texts.contains("Artist of " + song) && texts.contains("Album of " + song) && texts.contains("1999"));
    }
}
