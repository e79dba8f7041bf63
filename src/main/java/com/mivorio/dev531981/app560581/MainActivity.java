/*
 * Fills a list with the titles of the SCREENS table and starts the activity at the tapped row. The
 * base class's onCreate calls the setContentView() hook first, so listView already exists when
 * this onCreate adds the adapter and click listener. The row position and the SCREENS index stay
 * the same because titles is built from SCREENS in the same order.
 */
package com.mivorio.dev531981.app560581;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The home screen: lists every screen of the app by its title and opens the one tapped. The
 * screens go Up to it through R.array.activity_000_classes.
 */
public class MainActivity extends MivorioActivity {

    /**
     * Pairs an activity class with the string resource of its title, so each row's text and the
     * screen it opens come from one entry.
     */
    private static final class Screen {
        final Class<?> activityClass;
        final int titleResId;

        Screen(Class<?> activityClass, int titleResId) {
            this.activityClass = activityClass;
            this.titleResId = titleResId;
        }
    }

    /**
     * The order of this array is the order of the rows: position 0 is Radio160477, and position 30
     * is the first Htmlarchive screen, after the 30 radio entries, 33 rows in all.
     */
    private static final Screen[] SCREENS = {
            new Screen(Radio160477.class, R.string.Radio160477_activity_title),
            new Screen(Radio160478.class, R.string.Radio160478_activity_title),
            new Screen(Radio160479.class, R.string.Radio160479_activity_title),
            new Screen(Radio160480.class, R.string.Radio160480_activity_title),
            new Screen(Radio160481.class, R.string.Radio160481_activity_title),
            new Screen(Radio160482.class, R.string.Radio160482_activity_title),
            new Screen(Radio160484.class, R.string.Radio160484_activity_title),
            new Screen(Radio160486.class, R.string.Radio160486_activity_title),
            new Screen(Radio160487.class, R.string.Radio160487_activity_title),
            new Screen(Radio160488.class, R.string.Radio160488_activity_title),
            new Screen(Radio160489.class, R.string.Radio160489_activity_title),
            new Screen(Radio160490.class, R.string.Radio160490_activity_title),
            new Screen(Radio160491.class, R.string.Radio160491_activity_title),
            new Screen(Radio160492.class, R.string.Radio160492_activity_title),
            new Screen(Radio160494.class, R.string.Radio160494_activity_title),
            new Screen(Radio160495.class, R.string.Radio160495_activity_title),
            new Screen(Radio160496.class, R.string.Radio160496_activity_title),
            new Screen(Radio160497.class, R.string.Radio160497_activity_title),
            new Screen(Radio160498.class, R.string.Radio160498_activity_title),
            new Screen(Radio160499.class, R.string.Radio160499_activity_title),
            new Screen(Radio160500.class, R.string.Radio160500_activity_title),
            new Screen(Radio160501.class, R.string.Radio160501_activity_title),
            new Screen(Radio160503.class, R.string.Radio160503_activity_title),
            new Screen(Radio160504.class, R.string.Radio160504_activity_title),
            new Screen(Radio160505.class, R.string.Radio160505_activity_title),
            new Screen(Radio160506.class, R.string.Radio160506_activity_title),
            new Screen(Radio160508.class, R.string.Radio160508_activity_title),
            new Screen(Radio160509.class, R.string.Radio160509_activity_title),
            new Screen(Radio160510.class, R.string.Radio160510_activity_title),
            new Screen(Radio160511.class, R.string.Radio160511_activity_title),
            new Screen(Htmlarchive_1614966110_fe1319723e.class, R.string.Htmlarchive_1614966110_fe1319723e_activity_title),
            new Screen(Htmlarchive_1614966211_78bcf0d0a4.class, R.string.Htmlarchive_1614966211_78bcf0d0a4_activity_title),
            new Screen(Htmlarchive_1614966246_273415ce3c.class, R.string.Htmlarchive_1614966246_273415ce3c_activity_title)
    };

    /**
     * Assigned in setContentView(), which MivorioActivity.onCreate calls, so it is non-null once
     * super.onCreate has returned.
     */
    private ListView listView;

    @Override
    protected void setContentView() {
        // Built in code with no layout resource; the ListView is the whole content view.
        listView = new ListView(this);
        setContentView(listView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate has set up the action bar; setToolbarTitle falls back to the
        // window title when there is no action bar.
        setToolbarTitle(R.string.MainActivity_activity_title);
        // titles[i] comes from SCREENS[i], so a tap on row i maps back by index; for example, row
        // 2 starts Radio160479.
        String[] titles = new String[SCREENS.length];
        for (int i = 0; i < SCREENS.length; i++) {
            titles[i] = getString(SCREENS[i].titleResId);
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // MainActivity.this is the Context because plain this is the listener. position
                // stays inside SCREENS because the adapter holds exactly SCREENS.length rows.
                startActivity(new Intent(MainActivity.this, SCREENS[position].activityClass));
            }
        });
    }
}
