package com.minotro.magicaca.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.core.EBle;
import com.minotro.magicaca.standin.AccountServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to the caller: it hands EBle's binder over when the
 * app binds the service, turns the Bluetooth adapter on, gives the phone an accelerometer, and
 * starts each activity the app asks for. Each boot also starts the server stand-in on this machine
 * and points the app's server setting at it.
 */
public final class Host {
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

    private Host() {
    }

    /**
     * Creates the application. The test class runs with {@code @LazyApplication(LazyLoad.ON)}, so
     * EBle's binder is handed over before ApplicationDelegate.onCreate binds the service.
     */
    public static Application boot() {
        endProcess();
        freshProcess();
        // Frames come only as time passes, as on a device: idle() runs what is due now.
        ShadowChoreographer.setPaused(true);
        EBle ble = ReflectionHelpers.callConstructor(EBle.class);
        ShadowInstrumentation system = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        ReflectionHelpers.callInstanceMethod(ShadowInstrumentation.class, system, "setComponentNameAndServiceForBindService",
                ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName("com.minotro.magicaca", EBle.class.getName())),
                ReflectionHelpers.ClassParameter.from(IBinder.class, ble.onBind(null)));
        Application app = RuntimeEnvironment.getApplication();
        try {
            server = new AccountServer(0, Path.of("stubs/server/versions.json"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        app.getSharedPreferences("magicaca", Context.MODE_PRIVATE).edit().putString("server_url", server.url()).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ServiceController.of(ble, null).create();
        idle();
        return app;
    }

    private static AccountServer server;

    /** The server stand-in the app talks to since the last boot. */
    public static AccountServer server() {
        return server;
    }

    /** Runs the main looper until the condition holds, while replies come in from the network (20 s at most). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Closes what the last run left open, as when its process ends: its activities and the server. */
    private static void endProcess() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            try {
                if (!stopped.contains(c)) c.pause().stop();
                c.destroy();
            } catch (RuntimeException e) {
                // The run ended midway; what could not close is gone with it.
            }
        }
        stack.clear();
        stopped.clear();
        if (server != null) server.stop();
    }

    private static final Map<Field, Object> initialState = new HashMap<>();

    /** Puts EGlobal back as a new process has it: Robolectric keeps the app's statics from test to test. */
    private static void freshProcess() {
        try {
            boolean first = initialState.isEmpty();
            for (Field f : EGlobal.class.getFields()) {
                if (first) initialState.put(f, copy(f.get(null)));
                else f.set(null, copy(initialState.get(f)));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copy(Object value) {
        return value instanceof List ? new ArrayList<>((List<?>) value) : value;
    }

    /**
     * Runs the main looper until it is quiet, a frame at a time: layout passes hold other messages
     * back until their frame is drawn.
     */
    public static void idle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 3; ) {
            main.idle();
            main.idleFor(Duration.ofMillis(16));
            quiet = main.isIdle() ? quiet + 1 : 0;
        }
    }

    /** Lets time pass on the main looper: timers, animations and the device's radio run. */
    public static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** Starts the activity of the intent, pausing the one in front as the system would. */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        if (front() != null) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            top.pause().stop();
            stopped.add(top);
        }
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        idle();
        return c.get();
    }

    /** Launches the app from its launcher entry. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return follow(i);
    }

    /** Starts the activity the app asked for last, if any; returns the activity in front. */
    public static Activity next() {
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return i == null ? front() : follow(i);
    }

    @SuppressWarnings("unchecked")
    private static Activity follow(Intent i) {
        try {
            return start((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The activity in front: finished ones are destroyed and the one below them comes back to the
     * front, as when the user leaves a screen.
     */
    public static Activity front() {
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
            if (c.get().isFinishing()) {
                stack.remove(stack.size() - 1);
                if (!stopped.remove(c)) c.pause().stop();
                c.destroy();
                continue;
            }
            if (stopped.remove(c)) {
                c.restart().resume();
                idle();
            }
            return c.get();
        }
        return null;
    }

    /** The screen's name and the text of each visible text view, one a line. */
    public static String describe(Activity a) {
        StringBuilder sb = new StringBuilder("Screen: ").append(a.getClass().getSimpleName()).append('\n');
        collect(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }
}
