package com.mivorio.dev531981.app560581;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1600dp")
public class RadioScreenTest {
    private final String radio;

    public RadioScreenTest(String radio) {
        this.radio = radio;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> radios() {
        return AppDriver.radios();
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void explore() throws Exception {
        Activity a = AppDriver.open(AppDriver.home(), radio);
        AudioService s = AppDriver.service(AudioService.class);
        try { AppDriver.await(() -> false); } catch (AssertionError e) { }
        System.out.println("TEXTS " + radio + " " + AppDriver.texts(a));
        System.out.println("SVC " + s.getPlaylist() + " " + s.hasCurrentTrack() + " " + s.getNowPlayingText() + " " + s.getPlaybackState());
        Menu m = shadowOf(a).getOptionsMenu();
        System.out.println("MENU " + m + (m == null ? "" : " " + m.size()));
        System.out.println("TOAST " + ShadowToast.shownToastCount() + " " + ShadowToast.getTextOfLatestToast());
        RecyclerView rv = a.findViewById(R.id.recycler);
        System.out.println("RV " + rv.getChildCount() + " " + rv.getAdapter().getItemCount());
        boolean lc = rv.getChildAt(1).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("LONG " + lc + " " + d + " " + ShadowAlertDialog.getLatestAlertDialog());
        if (ShadowAlertDialog.getLatestAlertDialog() != null) {
            android.app.AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("CTX " + shadowOf(ad).getTitle() + " " + ad.getListView().getAdapter().getCount() + " " + ad.getListView().getAdapter().getItem(0));
        }
        shadowOf(a).clickMenuItem(R.id.share);
        Intent i = shadowOf(a).getNextStartedActivity();
        System.out.println("SHARE " + i + " " + (i == null ? "" : i.getStringExtra(Intent.EXTRA_TEXT)));
    }
}
