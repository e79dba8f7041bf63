/*
 * Tests around the AudioService instance from AppDriver and the Radio160477 screen opened in
 * setUp. They cover how the service moves on at a track's end under each repeat and shuffle mode,
 * and how "download and play" waits while another screen's playlist is active. They also cover
 * SetRingtoneService copying tracks into public sound folders and setting them as defaults. Rows
 * are tapped on the screen's RecyclerView and time is advanced with AppDriver.idle, by
 * AppDriver.TRACK_MS for one track length, so the service's completion handling runs.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** AudioService's advance at the end of a track, and SetRingtoneService's copy of a track as a default sound. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlaybackRulesTest {
    /**
     * The single AudioService whose state every assertion reads.
     */
    private AudioService service;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        service = AppDriver.service(AudioService.class);
        // Radio160477 is the screen whose rows are tapped and whose menu sets the modes.
        screen = AppDriver.open(AppDriver.home(), "Radio160477");
    }

    /** At a track's end the next plays; repeat off stops after the last, one track repeats it, all wraps, shuffle moves away. */
    @Test
    public void completionAdvancesByRepeatAndShuffleModes() {
        // Row 1 plays; one track length later row 2 plays, and another later, with no repeat mode
        // chosen yet, playback stops and no item is current.
        tapRow(1);
        AppDriver.idle(AppDriver.TRACK_MS);
        assertPlaying(2);
        AppDriver.idle(AppDriver.TRACK_MS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNull(service.getCurrentItem());

        // With single repeat, row 1 starts over: a position under 1000 ms shows a restart, not a
        // continuation.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        tapRow(1);
        AppDriver.idle(AppDriver.TRACK_MS);
        assertPlaying(1);
        assertTrue(service.getPosition() < 1000);

        // With repeat all, the end of the last row, index 2, wraps to index 0.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        tapRow(2);
        AppDriver.idle(AppDriver.TRACK_MS);
        assertPlaying(0);

        // Shuffle is switched on while index 0 plays, so after the next completion playback must
        // go on at some index other than 0.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        AppDriver.idle(AppDriver.TRACK_MS);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertNotEquals(0, service.getPlaylist().getCurrentIndex());
    }

    /** "Download and play" while another radio plays: the service waits for the screen to save its rebuilt playlist, then plays the track. */
    @Test
    public void downloadThenPlayOfAnUnsavedPlaylistPlaysOnceTheScreenSavesIt() {
        // Row 0 of Radio160478 is played first, so the service's playlist id becomes that screen's
        // class name.
        Activity other = AppDriver.open(AppDriver.home(), "Radio160478");
        ((RecyclerView) other.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        AppDriver.idle(20);
        assertEquals(other.getClass().getName(), service.getPlaylist().id);
        AppDriver.contextMenu(screen, 1, R.string.audio_context_menu_download_and_play);
        // The wait ends only when the playlist id turns into this screen's class name; only then
        // is the downloaded track checked as playing.
        AppDriver.await(() -> screen.getClass().getName().equals(service.getPlaylist().id));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("Song", service.getCurrentItem().title);
    }

    /** A bundled clip becomes the ringtone and a server file the notification sound; a missing track sets nothing. */
    @Test
    public void setRingtoneServiceCopiesTheTrackAndMakesItTheDefault() {
        // Registers the provider below under the "media" authority, where MediaStore audio URIs
        // point.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        Playlist playlist = service.getPlaylist();
        setAsSound(playlist.getItem(2), playlist.folder, RingtoneManager.TYPE_RINGTONE);
        setAsSound(playlist.getItem(1), playlist.folder, RingtoneManager.TYPE_NOTIFICATION);
        // Folder "missing" gives a track that cannot be found, so no default alarm sound may be
        // set.
        setAsSound(playlist.getItem(2), "missing", RingtoneManager.TYPE_ALARM);
        // The copies are checked by file name in the public Ringtones and Notifications folders
        // and must not be empty.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "silence.wav").length() > 0);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "song.wav").length() > 0);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    /** The media store, which takes a file's path as a device's does (Robolectric's refuses _data). */
    public static class MediaStore extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        /**
         * Every insert gets row id 1, so each default sound set receives a non-null URI whatever
         * the values hold.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No query answers anything; only insert matters to these tests.
            return null;
        }
    }

    /**
     * Extra keys are the service's class name plus a suffix; pumping runs the service's work
     * before the file and default checks.
     */
    private void setAsSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(screen, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.mivorio.dev531981.app560581.SetRingtoneService.RINGTONE_TYPE", type);
        screen.startService(intent);
        AppDriver.pump();
    }

    /**
     * Checks state, the playlist's current index and that the item at that index is the current
     * item.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(index), service.getCurrentItem());
    }

    private void tapRow(int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        // A short idle lets the click's playback start before the next check.
        AppDriver.idle(20);
    }

}
