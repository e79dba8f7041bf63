/*
 * Parameterized over AppDriver.radios(), these tests press the player controls and list rows of
 * each radio screen. They check the shared AudioService's state, the play and pause button
 * visibility, the current time label and which row shows the playing-state text. The playing row
 * is found by scanning the texts of every row. A second test opens a screen while another screen's
 * playlist plays and checks it shows no playback of its own until a row is tapped.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The player jobs of every radio screen: tap a row, pause, resume, next, previous, stop, and a second screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlaybackTest {
    private final String radio;
    /**
     * The single AudioService that every screen controls.
     */
    private AudioService service;

    public PlaybackTest(String radio) {
        this.radio = radio;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> radios() {
        return AppDriver.radios();
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        service = AppDriver.service(AudioService.class);
    }

    /** Tapping a row plays it; pause blinks the time, play resumes, next and previous move, stop resets. */
    @Test
    public void controlsDrivePlayback() {
        // Row 1 plays; after 1100 ms the time label reads "0:01".
        Activity a = AppDriver.open(AppDriver.home(), radio);
        tapRow(a, 1);
        assertPlaying(a, 1, "Song");
        AppDriver.idle(1100);
        assertEquals("0:01", text(a, R.id.time_current));

        click(a.findViewById(R.id.pause));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertTrue(rowTexts(a, 1).contains(a.getString(R.string.row_state_paused)));
        // While paused, the time label blinks: three samples 500 ms apart must see exactly two
        // visibility values.
        Set<Integer> shown = new HashSet<Integer>();
        for (int i = 0; i < 3; i++) {
            shown.add(a.findViewById(R.id.time_current).getVisibility());
            AppDriver.idle(500);
        }
        assertEquals(2, shown.size());

        click(a.findViewById(R.id.play));
        assertPlaying(a, 1, "Song");
        // Resuming continues from at least 1000 ms instead of from the start.
        assertTrue(service.getPosition() >= 1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());

        // Next moves row 1 to row 2; two prev presses move row 2 back to row 0.
        click(a.findViewById(R.id.next));
        assertPlaying(a, 2, "Bundled clip");
        click(a.findViewById(R.id.prev));
        click(a.findViewById(R.id.prev));
        assertPlaying(a, 0, "Live stream");

        click(a.findViewById(R.id.stop));
        assertStopped(a);
    }

    /** Opened while another screen plays, the screen leaves that playback alone; "stop and reset" of its context menu stops its own. */
    @Test
    public void screenLeavesAnotherScreensPlaybackAloneAndStopAndResetStops() {
        // The first screen is Radio160478, or Radio160480 when that is the radio under test, so
        // the two screens always differ.
        Activity first = AppDriver.open(AppDriver.home(), radio.equals("Radio160478") ? "Radio160480" : "Radio160478");
        tapRow(first, 1);
        Activity a = AppDriver.open(AppDriver.home(), radio);
        AppDriver.idle(1100);
        // The service still holds the first screen's playlist, and the new screen shows play with
        // no playing row.
        assertEquals(first.getClass().getName(), service.getPlaylist().id);
        assertPlaying(first, 1, "Song");
        assertEquals("0:01", text(first, R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(-1, playingRow(a));

        tapRow(a, 1);
        assertPlaying(a, 1, "Song");
        // The context menu of row 1 on this screen stops its own playback.
        AppDriver.contextMenu(a, 1, R.string.audio_context_menu_stop_and_reset);
        AppDriver.idle(20);
        assertStopped(a);
    }

    private void assertPlaying(Activity a, int row, String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, service.getCurrentItem().title);
        assertTrue(text(a, R.id.track_title), text(a, R.id.track_title).contains(title));
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(row, playingRow(a));
    }

    private void assertStopped(Activity a) {
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(-1, playingRow(a));
    }

    private static void tapRow(Activity a, int row) {
        click(((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView);
    }

    private static void click(View view) {
        // performClick returns true only when a click listener handled the tap.
        assertTrue(view.performClick());
        AppDriver.idle(20);
    }

    /**
     * The index of the first row whose texts contain the playing-state string, or -1 when none
     * does; rowTexts needs every row bound, as findViewHolderForAdapterPosition returns null for
     * rows not laid out.
     */
    private static int playingRow(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (rowTexts(a, i).contains(a.getString(R.string.row_state_playing))) {
                return i;
            }
        }
        return -1;
    }

    private static List<String> rowTexts(Activity a, int row) {
        return AppDriver.texts(((RecyclerView) a.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

}
