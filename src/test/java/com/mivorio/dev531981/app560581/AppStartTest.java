/*
 * Starts the app from its launcher screen, prints every text that screen shows and checks that the
 * title of each radio and of the web archive is among them. It then taps one home entry and prints
 * the opened screen too. Without the screen property it opens Radio160508 and checks its class.
 */
package com.mivorio.dev531981.app560581;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's start, and the README's start command: prints the launcher's screen and, with
 * -Dscreen=TITLE_OR_CLASS, opens that screen from it and prints it too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
    }

    @Test
    public void homeListsEveryScreenAndOpensTheOneTapped() {
        Activity home = AppDriver.home();
        List<String> shown = AppDriver.texts(home);
        print(home, shown);
        assertTrue(home instanceof MainActivity);
        for (String radio : AppDriver.RADIOS) {
            // The title is looked up by a resource name built from the radio's class name, so each
            // radio needs a string named after it.
            assertTrue(radio, shown.contains(home.getString(home.getResources().getIdentifier(radio + "_activity_title", "string", home.getPackageName()))));
        }
        assertTrue(shown.contains(home.getString(R.string.Htmlarchive_1614966246_273415ce3c_activity_title)));
        String screen = System.getProperty("screen", "");
        // open() taps the home entries in order and starts the first whose title equals the text
        // or whose class name ends with it.
        Activity opened = AppDriver.open(home, screen.isEmpty() ? "Radio160508" : screen);
        print(opened, AppDriver.texts(opened));
        // Only the default is checked by class, because a property value may name any screen.
        if (screen.isEmpty()) {
            assertEquals(Radio160508.class, opened.getClass());
        }
    }

    private static void print(Activity activity, List<String> shown) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        for (String text : shown) {
            System.out.println("   " + text);
        }
    }
}
