/*
 * Robolectric tests, run once for each radio that AppDriver.radios() lists, open that radio's
 * screen from the home screen and check its rows, menus, player-bar toggles, context menu, share
 * intent and Up navigation. setUp builds the expected row titles from the radio's string arrays,
 * then waits until the list adapter holds that many rows. Both tests compare what the screen shows
 * against that list. The array helper and the title check find resources by prefixing their names
 * with the radio parameter.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A radio screen's track list, options menu, context menu and share, on every radio screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RadioScreenTest {
    private final String radio;
    /**
     * Expected row titles in list order. setUp fills it, and both tests index its last entry to
     * reach the last row.
     */
    private final List<String> tracks = new ArrayList<String>();
    private Activity screen;
    private RecyclerView list;

    public RadioScreenTest(String radio) {
        this.radio = radio;
    }

    /**
     * The "{0}" name labels each run with its radio, so a failure shows which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> radios() {
        return AppDriver.radios();
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        screen = AppDriver.open(AppDriver.home(), radio);
        list = screen.findViewById(R.id.recycler);
        String[] titles = array("titles");
        for (int i = 0; i < titles.length; i++) {
            // types[i] is read at the same index as titles[i], so the two arrays must line up. For
            // example, titles {A, B} with types {stream, podcast} gives [A, Episode One, Episode
            // Two].
            tracks.addAll("podcast".equals(array("types")[i]) ? Arrays.asList("Episode One", "Episode Two") : Collections.singletonList(titles[i]));
        }
        // Later reads of child views assume every row already exists, so setUp blocks until the
        // adapter count equals the expected size.
        AppDriver.await(() -> list.getAdapter().getItemCount() == tracks.size());
    }

    /** Every track is listed, the menu sets repeat and shuffle, the player bar cycles them, go-to answers, a long press offers track info and the download entries of a file, share names the stream, Up goes home. */
    @Test
    public void listMenusAndShareActOnThePlaylist() {
        List<String> shown = new ArrayList<String>();
        // Only laid-out children are read. Matching every track needs all rows on screen, which
        // the tall h1600dp @Config screen is there for.
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(tracks, shown);

        Menu menu = shadowOf(screen).getOptionsMenu();
        int[] ids = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off, R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        // ids and modes pair by index. Entries 0 to 2 are repeat modes and 3 to 4 are shuffle
        // modes, which is why the loop checks i < 3.
        Enum<?>[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF,
                Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        for (int i = 0; i < ids.length; i++) {
            menu.performIdentifierAction(ids[i], 0);
            Playlist playing = AppDriver.<AudioService>service(AudioService.class).getPlaylist();
            assertEquals(modes[i], i < 3 ? playing.repeatMode : playing.shuffleMode);
        }
        int[] buttons = {R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_repeat, R.id.indicator_shuffle, R.id.indicator_shuffle};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off,
                R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
        // These expectations start from the state the menu loop leaves: repeat OFF and shuffle
        // SEQUENTIAL. Repeat clicks then go OFF to ONE_TRACK to ALL_TRACKS to OFF, and shuffle
        // clicks go SEQUENTIAL to SHUFFLE to SEQUENTIAL. Reordering either loop breaks them.
        Enum<?>[] toggled = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF,
                Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Playlist playing = AppDriver.<AudioService>service(AudioService.class).getPlaylist();
            assertEquals(toggled[i], i < 3 ? playing.repeatMode : playing.shuffleMode);
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
        // Nothing has been picked from the list yet, so go-to must answer with the
        // no-current-track toast.
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        list.getChildAt(tracks.size() - 1).performLongClick();
        AlertDialog contextMenu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tracks.get(tracks.size() - 1), shadowOf(contextMenu).getTitle().toString());
        List<String> entries = new ArrayList<String>(Collections.singletonList(screen.getString(R.string.audio_context_menu_track_info)));
        // Rows built from a podcast are the ones titled "Episode", and only they should add the
        // two download entries after track info.
        if (tracks.get(tracks.size() - 1).startsWith("Episode")) {
            entries.addAll(Arrays.asList(screen.getString(R.string.audio_context_menu_download_and_play), screen.getString(R.string.audio_context_menu_download)));
        }
        List<String> offered = new ArrayList<String>();
        for (int i = 0; i < contextMenu.getListView().getAdapter().getCount(); i++) {
            offered.add(contextMenu.getListView().getAdapter().getItem(i).toString());
        }
        assertEquals(entries, offered);

        // The expected text is the formatted listening_to string for the first title, a space,
        // then the first file.
        assertEquals(screen.getString(R.string.listening_to, array("titles")[0]) + " " + array("files")[0], share());

        assertEquals(screen.getString(screen.getResources().getIdentifier(radio + "_activity_title", "string", screen.getPackageName())),
                ((AppCompatActivity) screen).getSupportActionBar().getTitle().toString());
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Once stopped, share names the list's current track; once the list has played out, the app. */
    @Test
    public void shareFallsBackToTheListTrackThenToTheAppName() {
        // The first share is taken while the screen's stream is current. After a stop and a pump,
        // it must stay the same.
        String stream = share();
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.stop, 0);
        AppDriver.pump();
        assertEquals(stream, share());

        list.getChildAt(tracks.size() - 1).performClick();
        // Idling for AppDriver.TRACK_MS lets the clicked last track play out, after which share
        // falls back to the app name.
        AppDriver.idle(AppDriver.TRACK_MS);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), share());
    }

    /**
     * Consumes the next started activity, so each call must follow exactly one share click.
     */
    private String share() {
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Looks up "<radio>_track_<name>"; a name with no such array makes getStringArray throw
     * Resources.NotFoundException.
     */
    private String[] array(String name) {
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(radio + "_track_" + name, "array", screen.getPackageName()));
    }
}
