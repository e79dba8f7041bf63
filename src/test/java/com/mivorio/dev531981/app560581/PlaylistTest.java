/*
 * Parameterized per radio, these tests record every value written to the radio's PlaylistManager
 * preferences and compare the sequences seen while the screen opens, refreshes and reopens. A
 * radio with no "podcast" track type lists its tracks as given and writes nothing. Other radios
 * load, expand, save and show the episodes instead of the podcast entry. They then reuse the saved
 * file for a day, report a bad feed without losing episodes, and expand again once the saved
 * timestamp is over a day old. The saved file is edited directly to age it.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlaylistTest {
    private static final List<String> TRACKS = Arrays.asList("Live stream", "Song", "Bundled clip");
    private static final List<String> EPISODES = Arrays.asList("Episode One", "Episode Two");
    private final String radio;
    /**
     * The status values written since the last clear, in order.
     */
    private final List<String> statuses = new ArrayList<String>();
    /**
     * Records the new string value of whatever key changed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (prefs, key) -> statuses.add(prefs.getString(key, null));
    private Activity screen;

    public PlaylistTest(String radio) {
        this.radio = radio;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> radios() {
        return AppDriver.radios();
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        AppDriver.app().getSharedPreferences("com.mivorio.dev531981.app560581." + radio + ".PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    private void close() {
        // Runs the screen's full teardown, then pumps so the save it starts can finish.
        AppDriver.controller(screen).pause().stop().destroy();
        AppDriver.pump();
    }

    private List<String> open() {
        statuses.clear();
        screen = AppDriver.open(AppDriver.home(), radio);
        // A copy, since the list is cleared again before the next step.
        return new ArrayList<String>(statuses);
    }

    private int array(String suffix) {
        // The id of the resource array named by the radio plus a suffix; getIdentifier gives 0
        // when no such array exists.
        return AppDriver.app().getResources().getIdentifier(radio + suffix, "array", AppDriver.app().getPackageName());
    }

    private boolean spinning() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    /** Taps refresh; a bad feed hands the manager's EXPAND the titles array as files, so the feed entry is no URL. */
    private List<String> refresh(boolean badFeed) {
        statuses.clear();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(spinning());
        // The EXPAND request started by refresh is taken from the recorded starts so its extras
        // can be changed before it is sent again.
        Intent expand = shadowOf(AppDriver.app()).getNextStartedService();
        for (String key : expand.getExtras().keySet()) {
            // Any extra holding the track-files array id is swapped for the titles array id.
            if (badFeed && Integer.valueOf(array("_track_files")).equals(expand.getExtras().get(key))) {
                expand.putExtra(key, array("_track_titles"));
            }
        }
        AppDriver.app().startService(expand);
        AppDriver.pump();
        assertFalse(spinning());
        return new ArrayList<String>(statuses);
    }

    /** Both kinds from home: built directly, or LOAD, EXPAND, SAVE, a reload within a day, refresh, a bad feed, a stale file. */
    @Test
    public void playlistIsListedExpandedSavedReloadedForADayAndRefreshed() throws Exception {
        // Only radios with a "podcast" track type go through loading and expanding.
        boolean expandable = Arrays.asList(AppDriver.app().getResources().getStringArray(array("_track_types"))).contains("podcast");
        File saved = AppDriver.app().getFileStreamPath(radio + "_playlist.json");
        List<String> flow = open();
        List<String> shown = AppDriver.texts(screen);
        assertTrue(shown.toString(), shown.containsAll(TRACKS));
        // Without expansion there is no refresh item, no status write and no saved file.
        if (!expandable) {
            assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
            assertEquals(Arrays.asList(), flow);
            close();
            assertFalse(saved.exists());
            return;
        }
        // First open with no saved file: nothing is found, so the feed is expanded and saved.
        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), flow);
        assertTrue(shown.toString(), shown.containsAll(EPISODES) && !shown.contains("Podcast"));
        assertFalse(spinning());
        assertTrue(saved.exists());
        close();
        // Reopened within a day, the saved file counts as fresh and is saved again without
        // expanding.
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), open());
        assertTrue(AppDriver.texts(screen).containsAll(EPISODES));
        // A bad feed ends in ERROR_EXPANDING, and the episodes already shown stay.
        assertEquals(Arrays.asList("EXPANDING", "ERROR_EXPANDING"), refresh(true));
        assertTrue(AppDriver.texts(screen).containsAll(EPISODES));
        assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), refresh(false));
        close();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // 25 × 3600 × 1000 = 90,000,000 ms, more than a day back, so the next open finds the file
        // stale and expands again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("LOADING", "STALE", "EXPANDING", "EXPANDED", "SAVING", "SAVED"), open());
    }
}
