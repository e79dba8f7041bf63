/*
 * Calls AudioCacheService directly, with no screen in front of it. setUp takes the instance
 * AppDriver bound, selects the cache file that AppDriver.setUp registered and pumps, so each test
 * starts from an empty index. The tests cover downloads that fail, a second download of a cached
 * file, and an index read back by a new instance.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AudioCacheService's rules behind the screens' cache jobs: failed downloads, a repeated download and the saved index. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        cache = AppDriver.service(AudioCacheService.class);
        // The name is the one AppDriver.setUp registered, so the service works on the map that
        // setUp just reset.
        cache.selectCacheFile("audio_cache.dat");
        AppDriver.pump();
    }

    @Test
    public void aFailedDownloadEndsInErrorWithTheDownloadersMessage() {
        List<Intent> errors = CacheTest.listen("com.mivorio.dev531981.app560581.AudioCache.broadcast.ERROR", i -> { });
        // Each pair is a stub-server url and a piece that the error message must contain: a
        // missing file and an HTML page.
        String[][] failures = {{"http://localhost:8765/missing.wav", "HTTP 404"},
                {"http://localhost:8765/7.html", "Unacceptable content-type."}};
        for (String[] failure : failures) {
            // A download is accepted even when it will fail. The failure shows only once pump has
            // run the started download.
            assertTrue(cache.downloadFile(failure[0]));
            AppDriver.pump();
            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(failure[0]).state);
            assertFalse(cache.isCached(failure[0]) || new File(cache.getFilePath(failure[0])).exists());
            // The newest ERROR broadcast belongs to the url just tried, since pump ran that
            // download to its end.
            String message = errors.get(errors.size() - 1).getStringExtra("com.mivorio.dev531981.app560581.extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(failure[1]));
        }
    }

    @Test
    public void aDownloadOfACachedFileLeavesNoDownloadNotification() {
        cache.downloadFile(CacheTest.SONG);
        AppDriver.pump();
        // Asking again for a cached file is still accepted, and the service must leave the
        // foreground afterwards.
        assertTrue(cache.downloadFile(CacheTest.SONG));
        AppDriver.pump();
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theIndexSurvivesARestartOfTheService() {
        cache.downloadFile(CacheTest.SONG);
        AppDriver.pump();
        String path = cache.getFilePath(CacheTest.SONG);
        // onDestroy is called by hand, as the system would at shutdown, and pump then runs
        // whatever it queued.
        cache.onDestroy();
        AppDriver.pump();
        // A new process: no index in memory.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // The new instance is built apart from AppDriver's, so the earlier instance plays no part.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.selectCacheFile("audio_cache.dat");
        // await polls for up to ten seconds, pumping between checks, because the reload need not
        // finish on the main looper.
        AppDriver.await(() -> restarted.isCached(CacheTest.SONG));
        assertEquals(path, restarted.getFilePath(CacheTest.SONG));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getCacheItem(CacheTest.SONG).state);
        assertTrue(new File(path).exists());
    }
}
