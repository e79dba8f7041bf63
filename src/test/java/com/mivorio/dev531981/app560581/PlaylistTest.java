package com.mivorio.dev531981.app560581;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> radios() {
        return AppDriver.radios();
    }

    private final String radio;
    private final List<String> statuses = new ArrayList<String>();
    private final SharedPreferences.OnSharedPreferenceChangeListener listener =
            (prefs, key) -> statuses.add(prefs.getString(key, null));

    public PlaylistTest(String radio) {
        this.radio = radio;
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        AppDriver.app().getSharedPreferences("com.mivorio.dev531981.app560581." + radio + ".PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    @Test
    public void explore() throws Exception {
        Activity screen = AppDriver.start(new Intent(AppDriver.app(), Class.forName("com.mivorio.dev531981.app560581." + radio)));
        System.out.println(radio + " statuses " + statuses);
        System.out.println(radio + " texts " + AppDriver.texts(screen));
        Menu menu = shadowOf(screen).getOptionsMenu();
        MenuItem refresh = menu == null ? null : menu.findItem(R.id.refresh);
        System.out.println(radio + " menu " + menu + " refresh " + refresh + " expanded " + (refresh != null && refresh.isActionViewExpanded()));
        System.out.println(radio + " file " + AppDriver.app().getFileStreamPath(radio + "_playlist.json").exists());
        if (refresh != null) {
            statuses.clear();
            shadowOf(screen).clickMenuItem(R.id.refresh);
            System.out.println(radio + " after click expanded " + refresh.isActionViewExpanded());
            AppDriver.pump();
            System.out.println(radio + " after pump " + statuses + " expanded " + refresh.isActionViewExpanded());
        }
    }
}
