package com.minotro.magicaca;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.standin.BleDevice;
import com.minotro.magicaca.start.Host;

/** What a user does on the screens, for the tests. */
final class Ui {
    private Ui() {
    }

    /** Starts the app past its guide; returns the scan screen. */
    static ScanActivity scanScreen() {
        Host.boot().getSharedPreferences("magicaca", Context.MODE_PRIVATE).edit().putString("isFirstOpen", "false").commit();
        Host.launch();
        return (ScanActivity) Host.next();
    }

    /** Skips the scan: the main screen in preview mode. */
    static MainActivity preview() {
        scanScreen().findViewById(R.id.scan_btn_skip).performClick();
        return (MainActivity) Host.next();
    }

    /** Picks an entry of the main screen's left menu; returns the screen in front afterwards. */
    static Activity menu(Activity main, int entry) {
        main.findViewById(entry).performClick();
        Host.idle();
        return Host.next();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Lets the device advertise and taps its node on the scan screen. */
    static void tapDevice(Activity scan, BleDevice device) {
        device.advertise();
        Host.idle();
        RelativeLayout nodes = scan.findViewById(R.id.scan_panel_device_nodes);
        for (int i = 0; i < nodes.getChildCount(); i++) {
            View node = nodes.getChildAt(i);
            if (text(node, R.id.device_node_name).equals(device.displayName)) {
                node.performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no node for " + device.displayName);
    }

    /** Connects to the device from the scan screen; returns the screen in front afterwards. */
    static Activity connect(Activity scan, BleDevice device) {
        tapDevice(scan, device);
        Host.idleFor(BleDevice.LINK_DELAY_MS);
        return Host.next();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** Clicks the shown view that reads the text. */
    static void click(Activity a, String label) {
        View v = find(a.getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("nothing reads " + label + " on\n" + Host.describe(a));
        v.performClick();
        Host.idle();
    }

    static View find(View v, String label) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    static void pressCircle(ViewCircle circle) {
        touch(circle, MotionEvent.ACTION_DOWN);
    }

    static void releaseCircle(ViewCircle circle) {
        touch(circle, MotionEvent.ACTION_UP);
    }

    /** Presses and releases the shutter circle. */
    static void tapCircle(ViewCircle circle) {
        pressCircle(circle);
        releaseCircle(circle);
    }

    private static void touch(ViewCircle circle, int action) {
        View image = circle.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, circle.getWidth() / 2f, circle.getHeight() / 2f, 0);
        image.dispatchTouchEvent(e);
        e.recycle();
        Host.idle();
    }
}
