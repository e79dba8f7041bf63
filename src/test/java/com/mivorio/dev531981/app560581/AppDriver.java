package com.mivorio.dev531981.app560581;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import stubs.StreamServer;

/**
 * Runs the app under Robolectric as a device would: the stub server on port 8765, the services
 * that the app starts and binds, and the screens opened from the launcher's home screen.
 */
final class AppDriver {
    /** The radio screens: 26 of the first commit and the four written after their siblings. */
    static final String[] RADIOS = {"Radio160477", "Radio160478", "Radio160479", "Radio160480", "Radio160481",
            "Radio160482", "Radio160484", "Radio160486", "Radio160487", "Radio160488", "Radio160489", "Radio160490",
            "Radio160491", "Radio160492", "Radio160494", "Radio160495", "Radio160496", "Radio160497", "Radio160498",
            "Radio160499", "Radio160500", "Radio160501", "Radio160503", "Radio160504", "Radio160505", "Radio160506",
            "Radio160508", "Radio160509", "Radio160510", "Radio160511"};
    static final int TRACK_MS = 3000;
    static final String START = "com.mivorio.dev531981.app560581.audio.action.START";
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private static final Map<Activity, ActivityController<? extends Activity>> controllers =
            new HashMap<Activity, ActivityController<? extends Activity>>();
    /** Robolectric lists a bind among the started services; these are skipped. */
    private static final List<Intent> binds = new ArrayList<Intent>();

    private AppDriver() {
    }

    /** Call before each test: the server, the player's media answers, mounted storage. */
    static void setUp() throws IOException {
        try {
            new Socket("localhost", StreamServer.DEFAULT_PORT).close();
        } catch (IOException notRunning) {
            StreamServer.start(StreamServer.DEFAULT_PORT, new File("stubs/data"));
        }
        services.clear();
        binds.clear();
        controllers.clear();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // One LocalBroadcastManager lives for the process; a new one drops the receivers of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<?> c : new Class<?>[] {AudioCacheService.class, AudioService.class}) {
            service(c);
        }
    }

    /** Parameters of a test that runs over every radio screen. */
    static List<Object[]> radios() {
        List<Object[]> out = new ArrayList<Object[]>();
        for (String radio : RADIOS) {
            out.add(new Object[] {radio});
        }
        return out;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The one running instance of a bound service, created on first use and bound for bindService. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<?> cls) {
        Service s = services.get(cls);
        if (s == null) {
            s = Robolectric.buildService((Class<? extends Service>) cls).create().get();
            services.put(cls, s);
            ComponentName name = new ComponentName(app(), cls);
            IBinder binder = s.onBind(new Intent(app(), cls));
            // The screens bind AudioService with its START action, and AudioCacheService with none.
            for (Intent bind : new Intent[] {new Intent(app(), cls), new Intent(START, null, app(), cls)}) {
                shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, name, binder);
                binds.add(bind);
            }
        }
        return (T) s;
    }

    /** Runs the main looper and every service intent the app has started, until none is left. */
    @SuppressWarnings("unchecked")
    static void pump() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (isBind(intent)) {
                continue;
            }
            try {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent().destroy();
                } else {
                    service(cls).onStartCommand(intent, 0, i);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the given time pass on the main looper's clock, running what falls due. */
    static void idle(long ms) {
        pump();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    /** Waits, pumping, until the condition holds (background tasks and the stub server run on real threads). */
    static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            pump();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        pump();
    }

    /** Starts the activity that the manifest names as launcher. */
    static Activity home() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launch);
    }

    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.put(controller.get(), controller);
            pump();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The controller of a screen that start() started, to pause, stop, destroy or recreate it. */
    static ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.get(activity);
    }

    /** Taps the home list's entry whose title or class name is the given one and starts that screen. */
    static Activity open(Activity home, String titleOrClass) {
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.performItemClick(null, i, i);
            Intent started = shadowOf(home).getNextStartedActivity();
            String cls = started.getComponent().getClassName();
            if (titleOrClass.equals(list.getAdapter().getItem(i)) || cls.endsWith("." + titleOrClass)) {
                return start(started);
            }
        }
        throw new AssertionError("no screen " + titleOrClass);
    }

    /** Long-presses a row of the screen's list and taps the entry of its context menu with that title. */
    static void contextMenu(Activity screen, int row, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        if (!list.getLayoutManager().findViewByPosition(row).performLongClick()) {
            throw new AssertionError("no context menu");
        }
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (screen.getString(entry).equals(String.valueOf(entries.getItem(i)))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(entry));
    }

    /** The texts that a screen shows, in view order. */
    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts that a view and its children show, in view order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                out.add(String.valueOf(list.getAdapter().getItem(i)));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /**
     * Robolectric's showDialog skips onPrepareDialog for a kept dialog and its removeDialog leaves it
     * shown; every test runs Android's own code instead (robolectric.properties).
     */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface Platform {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}
