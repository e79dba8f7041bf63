/*
 * Runs once per radio screen. setUp opens that screen from home, records every data source handed
 * to the player and finds the row whose uri is SONG. The tests then drive that row's context menu.
 * The first downloads the song, checks the file, the progress notification and the row state,
 * deletes it, then downloads and plays it again. The second holds the downloader's connection open
 * with a ResponseCache, cancels from the menu and delivers the cancel intent by hand.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The cache jobs of every radio screen's track context menu: download, download and play, cancel, delete. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CacheTest {
    /**
     * The stub server serves this url from stubs/data/song.wav, whose length the tests compare
     * against.
     */
    static final String SONG = "http://localhost:8765/song.wav";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> radios() {
        // With name "{0}", each run is named after its radio class.
        return AppDriver.radios();
    }

    private final String radio;
    private final List<DataSource> played = new ArrayList<DataSource>();
    private Activity screen;
    private AudioCacheService cache;
    /**
     * This stays -1 when no row holds SONG, and the context menu then has no row to press.
     */
    private int row = -1;

    public CacheTest(String radio) {
        this.radio = radio;
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        // This replaces AppDriver's provider with one that still gives TRACK_MS tracks but also
        // keeps each data source. The last entry is therefore what the player was given most
        // recently.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(AppDriver.TRACK_MS, 0);
        });
        screen = AppDriver.open(AppDriver.home(), radio);
        cache = AppDriver.service(AudioCacheService.class);
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // A later match overwrites an earlier one, so row ends on the last row that holds SONG.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            row = SONG.equals(adapter.getItem(i).uri) ? i : row;
        }
    }

    /**
     * Intents arrive in the returned list in broadcast order, and then runs for each one. The
     * receiver lasts until AppDriver.setUp replaces the LocalBroadcastManager.
     */
    static List<Intent> listen(String action, Consumer<Intent> then) {
        List<Intent> heard = new ArrayList<Intent>();
        IntentFilter filter = new IntentFilter(action);
        // An intent filter matches only if it holds every category the intent carries. Adding
        // CATEGORY_DEFAULT lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(AppDriver.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                then.accept(intent);
            }
        }, filter);
        return heard;
    }

    private void select(int entry) {
        AppDriver.contextMenu(screen, row, entry);
    }

    /**
     * findViewByPosition returns only rows that are laid out. The h1200dp qualifier gives a screen
     * tall enough to lay out the SONG row.
     */
    private String rowState(Activity shown) {
        return ((TextView) ((RecyclerView) shown.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(row)
                .findViewById(R.id.row_state)).getText().toString();
    }

    @Test
    public void downloadSavesTheFileDeleteRemovesItAndDownloadThenPlayPlaysTheCachedFile() {
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> progress = new ArrayList<Notification>();
        // Each progress broadcast stores a snapshot of the download notification as it stood at
        // that moment.
        listen(FileDownloader.BROADCAST_PROGRESS, i -> progress.add(shadowOf(nm).getNotification(R.id.audio_download_notification)));
        select(R.string.audio_context_menu_download);
        AppDriver.pump();
        File file = new File(cache.getFilePath(SONG));
        long size = new File("stubs/data/song.wav").length();
        assertTrue(cache.isCached(SONG));
        assertEquals(size, file.length());
        assertEquals(size, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(size, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The service must have left the foreground once the download ended.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The row state is read on a newly opened screen, whose list is built fresh from the
        // cache.
        assertEquals(screen.getString(R.string.row_state_downloaded), rowState(AppDriver.open(AppDriver.home(), radio)));

        select(R.string.audio_context_menu_delete_download);
        // await polls instead of a single pump, because the delete may finish off the main looper.
        AppDriver.await(() -> !cache.isCached(SONG));
        assertFalse(file.exists());

        select(R.string.audio_context_menu_download_and_play);
        AppDriver.pump();
        assertTrue(cache.isCached(SONG));
        // The player must get the local cached file, not the http url.
        assertEquals(DataSource.toDataSource(cache.getFilePath(SONG)), played.get(played.size() - 1));
        assertTrue(AppDriver.<AudioService>service(AudioService.class).isPlaying());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // Listening starts before the menu tap, so no cancel broadcast is missed.
        List<Intent> cancelled = listen(FileDownloader.BROADCAST_CANCELLED, i -> { });
        select(R.string.audio_context_menu_download);
        // Taking the started intent off the queue keeps pump from running it. The test then
        // decides when the download and cancel commands reach this one downloader.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(AppDriver.app()).getNextStartedService()).create();
        // connecting opens once the downloader's thread asks for SONG, and resume releases that
        // thread.
        CountDownLatch connecting = new CountDownLatch(1);
        CountDownLatch resume = new CountDownLatch(1);
        // Holds the downloader's connection on its thread while the screen cancels; destroy() is the system's answer to stopSelf().
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
                // Returning null means no cached response, so other urls connect as usual. SONG
                // also connects once it is released.
                if (!SONG.equals(uri.toString())) {
                    return null;
                }
                connecting.countDown();
                try {
                    resume.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        try {
            // The download intent runs now, and the downloader's own thread blocks in get until
            // resume opens.
            downloader.startCommand(0, 1);
            // The cancel is sent only after the connection is held, so it meets a download that is
            // already running.
            assertTrue(connecting.await(10, TimeUnit.SECONDS));
            select(R.string.audio_context_menu_cancel_download);
            // The cancel intent the menu started goes to the same downloader instance that holds
            // the blocked download.
            downloader.get().onStartCommand(shadowOf(AppDriver.app()).getNextStartedService(), 0, 2);
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            downloader.destroy();
        } finally {
            // This runs even when an assertion fails. It releases the blocked thread and removes
            // the process-wide cache, so later connections are not held.
            resume.countDown();
            ResponseCache.setDefault(null);
        }
        // The released thread finishes after the cancel, so the state is checked only once two
        // CANCELLED broadcasts have arrived.
        AppDriver.await(() -> cancelled.size() == 2);
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(SONG).state);
        assertFalse(cache.isCached(SONG));
        // No partial file may remain after the cancel.
        assertFalse(new File(cache.getFilePath(SONG)).exists());
    }
}
