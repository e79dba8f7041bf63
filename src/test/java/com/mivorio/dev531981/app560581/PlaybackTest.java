package com.mivorio.dev531981.app560581;

import android.app.Activity;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlaybackTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> radios() {
        return AppDriver.radios();
    }

    private final String radio;

    public PlaybackTest(String radio) {
        this.radio = radio;
    }

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void explore() {
        Activity a = AppDriver.open(AppDriver.home(), radio);
        AudioService s = AppDriver.service(AudioService.class);
        System.out.println("== " + radio + " state=" + s.getPlaybackState() + " pl=" + (s.getPlaylist() == null ? null : s.getPlaylist().id + "/" + s.getPlaylist().size()) + " texts=" + AppDriver.texts(a));
    }
}
