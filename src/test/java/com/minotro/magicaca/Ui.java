package com.minotro.magicaca;

import android.app.Activity;
import android.content.Context;
import android.app.Dialog;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewSlider;
import com.minotro.magicaca.standin.BleDevice;
import com.minotro.magicaca.start.Host;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import java.util.ArrayList;
import java.util.List;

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

    /** Sends a command to the server stand-in as any client would; returns its reply. */
    static JSONObject post(String cmd, JSONObject data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().url()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(new JSONObject().put("cmd", cmd).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Opens an account on the server and stores it in the app, so the main screen logs it in. */
    static void account(String phone, String password) throws Exception {
        String key = post("send_register_code", new JSONObject().put("phoneNumber", phone)).getJSONObject("data").getString("randcodekey");
        post("register", new JSONObject().put("name", phone).put("password", password).put("smsKey", key)
                .put("smsCode", Host.server().lastCode(phone)));
        Host.front().getSharedPreferences("magicaca", Context.MODE_PRIVATE).edit()
                .putString("prop_user_name", phone).putString("prop_user_pwd", password).commit();
    }

    /** The writes the device received after the first n, fff9 (20 bytes) shown by its mode byte only. */
    static List<String> sent(BleDevice device, int n) {
        List<String> out = new ArrayList<>();
        for (String w : device.writes().subList(n, device.writes().size())) {
            out.add(w.startsWith("fff9") ? w.substring(0, 7) : w);
        }
        return out;
    }

    /** Connects to a ready iShutter and returns its main screen. */
    static MainActivity shutter(BleDevice[] device) {
        ScanActivity scan = scanScreen();
        device[0] = new BleDevice("iShutter", "00:11:22:33:44:55", "Shutter");
        return (MainActivity) connect(scan, device[0]);
    }

    /** Types minutes and seconds into a time input, each field ended with the keyboard's Done. */
    static void time(View input, String min, String sec) {
        field(input.findViewById(R.id.input_time_min), min);
        field(input.findViewById(R.id.input_time_sec), sec);
    }

    static void field(TextView field, String text) {
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.idle();
    }

    static void number(View input, String n) {
        TextView field = input.findViewById(R.id.input_number_hour);
        field.requestFocus();
        field.setText(n);
    }

    /** Drags the delay slider until its balloon reads the seconds, then lets go. */
    static void dragSlider(ViewSlider slider, int seconds) {
        TextView balloon = (TextView) slider.getChildAt(1);
        String want = seconds > 10 ? slider.getContext().getString(R.string.slider_mark_custom)
                : seconds + slider.getContext().getString(R.string.slider_mark_unit);
        slide(slider, MotionEvent.ACTION_DOWN, 0);
        for (int x = -slider.getWidth(); x <= 0 && !want.contentEquals(balloon.getText()); x++) {
            slide(slider, MotionEvent.ACTION_MOVE, x);
        }
        slide(slider, MotionEvent.ACTION_UP, 0);
        Host.idle();
    }

    private static void slide(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The page of the main screen's left menu that is shown. */
    static View page(Activity main) {
        ViewGroup pages = main.findViewById(R.id.main_container);
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) return pages.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    /** Opens the exposure wheel of the input, turns it to the item and presses OK. */
    static void wheel(View input, int item) {
        input.findViewById(R.id.input_time_min).performClick();
        Host.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        WheelPicker picker = d.findViewById(R.id.picker);
        int rows = item - picker.getCurrentItemPosition();
        float row = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, picker.getResources().getDisplayMetrics());
        slide(picker, MotionEvent.ACTION_DOWN, 0);
        long t = SystemClock.uptimeMillis();
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 10 - rows * row, 0);
        picker.dispatchTouchEvent(up);
        up.recycle();
        d.findViewById(R.id.btnok).performClick();
        Host.idle();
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

    /** Lets go of the circle outside it: the press is cancelled. */
    static void slipOffCircle(ViewCircle circle) {
        touch(circle, MotionEvent.ACTION_UP, circle.getWidth() * 2f);
    }

    static boolean lit(ViewCircle circle) {
        return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) circle.getChildAt(0)).getDrawable())
                .getCreatedFromResId() == R.drawable.circle_selected;
    }

    private static void touch(ViewCircle circle, int action) {
        touch(circle, action, circle.getWidth() / 2f);
    }

    private static void touch(ViewCircle circle, int action, float x) {
        View image = circle.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, circle.getHeight() / 2f, 0);
        image.dispatchTouchEvent(e);
        e.recycle();
        Host.idle();
    }
}
