package com.mivorio.dev531981.app560581;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StreamServer;

/**
 * Runs the app under Robolectric as a device would: the stub server on port 8765, the services
 * that the app starts and binds, and the screens opened from the launcher's home screen.
 */
final class AppDriver {
    static final int TRACK_MS = 3000;
    private static final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();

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
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<?> c : new Class<?>[] {AudioService.class, AudioCacheService.class}) {
            service(c);
        }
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
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), cls), s.onBind(null));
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
            pump();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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

    /** The texts that a screen shows, in view order. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
