/*
 * Robolectric tests for the curve page and the curve editor. They use a BLE device object from
 * Ui.shutter that records every write and can push notifications back. The tests cover the default
 * one-hour curve, point editing, range and cycle settings, the start and stop exchange with the
 * device, refusing a curve whose end has passed, and saving, loading and deleting curves on the
 * server. EGlobal.globalCurve is the shared state checked throughout: the editor edits it and
 * hands it back to the main screen when back is pressed.
 */
package com.minotro.magicaca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewCurve2;
import com.minotro.magicaca.standin.BleDevice;
import com.minotro.magicaca.start.Host;
import com.minotro.magicaca.tool.ETool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class CurveTest {
    /**
     * A one-element array, so Ui.shutter or the test can store the connected device and the tests
     * can read its writes later.
     */
    private final BleDevice[] device = new BleDevice[1];

    private MainActivity curvePage() {
        MainActivity main = Ui.shutter(device);
        Ui.menu(main, R.id.menu_curve);
        return main;
    }

    /**
     * Tapping the curve container opens the editor. Host.next returns the started activity, and
     * the first test shows it returns main itself once a curve is running, meaning no editor
     * opened.
     */
    private static Activity editor(Activity main) {
        main.findViewById(R.id.curve_graphics_curve_container).performClick();
        Host.idle();
        return Host.next();
    }

    private static void button(Activity a, int id) {
        a.findViewById(id).performClick();
        Host.idle();
    }

    private static String info(Activity a, int id) {
        return Ui.text(a.findViewById(id), R.id.simple_info_content);
    }

    @Test
    public void theCurvePageShowsTheDefaultHourAndOpensTheEditorWhileNoCurveRuns() {
        MainActivity main = curvePage();
        int now = ETool.getCurrentTimeSec();
        // The default curve has two points, starts within two seconds of now and ends an hour
        // later. The left-time check accepts 00:59:xx or 01:00:00 because the clock may tick
        // between creating the curve and reading the label.
        assertEquals(2, EGlobal.globalCurve.points.size());
        assertEquals(now, EGlobal.globalCurve.rangeStart, 2);
        assertEquals(ETool.formatTimeForDisplay(EGlobal.globalCurve.rangeStart), Ui.text(main, R.id.curve_graphics_starttime));
        assertEquals(ETool.formatTimeForDisplay(EGlobal.globalCurve.rangeStart + 3600), Ui.text(main, R.id.curve_graphics_endtime));
        assertEquals("0/0", info(main, R.id.curve_graphics_info_shot_times));
        assertTrue(info(main, R.id.curve_graphics_info_left_time).startsWith("00:59:") || info(main, R.id.curve_graphics_info_left_time).equals("01:00:00"));
        assertTrue(editor(main) instanceof CurveActivity);

        Host.front().findViewById(R.id.curve_adv_btn_back).performClick();
        Host.idle();
        assertTrue(Host.front() == main);
        // Tapping the circle starts the curve, so the container no longer opens the editor.
        Ui.tapCircle((ViewCircle) main.findViewById(R.id.curve_graphics_circle));
        assertTrue(editor(main) == main);
    }

    @Test
    public void theEditorOpensEmptyWhenTheAppHoldsNoCurveAsAfterARestart() {
        Activity scan = Ui.scanScreen();
        Activity edit = Host.start(CurveActivity.class, new Intent(scan, CurveActivity.class));
        assertFalse(edit.isFinishing());
        assertEquals(0, ((ViewCurve2) edit.findViewById(R.id.curve_adv_curve)).getTotalPointCount());
    }

    @Test
    public void pointsAreSteppedAddedChangedAndDeletedAndBackHandsTheCurveOn() {
        MainActivity main = curvePage();
        Activity edit = editor(main);
        button(edit, R.id.curve_adv_btn_point);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.curve_adv_setting_panel).getVisibility());
        // The label reads selected/total and counts from 1.
        assertEquals("1/2", Ui.text(edit, R.id.curve_point_label_point));
        button(edit, R.id.curve_point_btn_next);
        assertEquals("2/2", Ui.text(edit, R.id.curve_point_label_point));
        button(edit, R.id.curve_point_btn_prev);
        assertEquals("1/2", Ui.text(edit, R.id.curve_point_label_point));

        button(edit, R.id.curve_point_btn_add);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.curve_point_add_panel).getVisibility());
        // Adding after point 1 inserts a new point and selects it, giving 2/3.
        button(edit, R.id.curve_point_btn_submit);
        assertEquals("2/3", Ui.text(edit, R.id.curve_point_label_point));

        Ui.wheel(edit.findViewById(R.id.curve_point_inputY), 16);
        button(edit, R.id.curve_point_btn_delete);
        // Deleting the selected new point goes back to 1/2 with the first point selected.
        assertEquals("1/2", Ui.text(edit, R.id.curve_point_label_point));
        button(edit, R.id.curve_point_btn_add);
        button(edit, R.id.curve_point_btn_submit);
        // The wheel moves the Y value of the re-added point 2, which back later reports as a yVal
        // of 2000. The earlier change was made on the deleted point and leaves no trace.
        Ui.wheel(edit.findViewById(R.id.curve_point_inputY), 19);

        button(edit, R.id.curve_adv_btn_close);
        button(edit, R.id.curve_adv_btn_back);
        assertTrue(Host.front() == main);
        // Close and back hand the edited three-point curve over to the main screen.
        assertEquals(3, EGlobal.globalCurve.points.size());
        assertEquals(2000, EGlobal.globalCurve.points.get(1).yVal);
    }

    @Test
    public void theRangeSetsCycleStartAndEndAndTheShotCountFollows() {
        MainActivity main = curvePage();
        Activity edit = editor(main);
        button(edit, R.id.curve_adv_btn_range);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.curve_adv_range).getVisibility());
        String shots = Ui.text(edit, R.id.curve_setting_shotTimes);
        Ui.time(edit.findViewById(R.id.curve_setting_circletime), "00", "10");
        String fewer = Ui.text(edit, R.id.curve_setting_shotTimes);
        assertTrue(shots + " -> " + fewer, count(fewer) < count(shots));
        // cycleTime becomes 10, so the two fields set a 10-second cycle, and the shot count drops
        // with it.
        assertEquals(10, EGlobal.globalCurve.cycleTime);
        // The video length is the shot count divided by 24 and shown as a time: 360 shots give 15
        // seconds. Integer division drops any remainder.
        assertEquals(edit.getString(R.string.info_video_length) + ":" + ETool.formatTimeForDisplay(count(fewer) / 24),
                Ui.text(edit, R.id.curve_setting_videolength));
    }

    private static int count(String label) {
        // Parses the part after the first colon, so a label ending in ":360" gives 360.
        return Integer.parseInt(label.substring(label.indexOf(':') + 1));
    }

    @Test
    public void runningSendsTheClippedCurveFollowsTheDeviceStopsAndTheEditorStillWorksAfterwards() {
        MainActivity main = curvePage();
        ViewCircle circle = main.findViewById(R.id.curve_graphics_circle);
        int n = device[0].writes().size();
        Ui.tapCircle(circle);
        List<String> ids = new ArrayList<>();
        // The first four characters of each write name its characteristic. The order puts the
        // start command fff1 last, after all the parameters.
        for (String w : device[0].writes().subList(n, device[0].writes().size())) ids.add(w.substring(0, 4));
        assertEquals(List.of("fff5", "fff2", "fff9", "fff8", "fff6", "fffb", "fffc", "fff1"), ids);
        assertEquals("fff2 05", Ui.sent(device[0], n).get(1));
        assertEquals("fff9 0f", Ui.sent(device[0], n).get(2));
        // "fff1 01" starts the run, and the stop later in this test is "fff1 02".
        assertEquals("fff1 01", Ui.sent(device[0], n).get(7));
        assertTrue(Ui.lit(circle));

        // The shot-count notification sets 5 shots. The left-time bytes 100,0,0,0 are read as 100
        // seconds, shown as 00:01:40.
        device[0].notify("fff4", 5, 0);
        device[0].notify("fffa", 100, 0, 0, 0);
        Host.idle();
        assertTrue(info(main, R.id.curve_graphics_info_shot_times).startsWith("5/"));
        assertEquals("00:01:40", info(main, R.id.curve_graphics_info_left_time));
        // A zero on fff1 from the device marks the run as stopped, so the circle goes dark.
        device[0].notify("fff1", 0);
        Host.idle();
        assertFalse(Ui.lit(circle));
        Ui.tapCircle(circle);
        // The previous tap starts the curve again, and taking n after it leaves only the next
        // tap's writes: a single stop command, with the circle unlit.
        n = device[0].writes().size();
        Ui.tapCircle(circle);
        assertEquals(List.of("fff1 02"), Ui.sent(device[0], n));
        assertFalse(Ui.lit(circle));

        Activity edit = editor(main);
        button(edit, R.id.curve_adv_btn_range);
        button(edit, R.id.curve_adv_btn_close);
        button(edit, R.id.curve_adv_btn_back);
        assertTrue(Host.front() == main);
        // After a run the editor still opens, and back keeps the two-point curve.
        assertEquals(2, EGlobal.globalCurve.points.size());
    }

    @Test
    public void aCurveWhoseEndHasPassedShowsItsErrorAndSendsNothing() {
        MainActivity main = curvePage();
        Activity edit = editor(main);
        button(edit, R.id.curve_adv_btn_range);
        // Sets both start and end to times just after midnight, which the test expects to lie in
        // the past.
        for (int id : new int[] {R.id.curve_setting_starttime, R.id.curve_setting_endtime}) {
            Ui.field(edit.findViewById(id).findViewById(R.id.input_time_hour), "00");
            Ui.time(edit.findViewById(id), "00", id == R.id.curve_setting_starttime ? "01" : "02");
        }
        button(edit, R.id.curve_adv_btn_close);
        button(edit, R.id.curve_adv_btn_back);
        ViewCircle circle = main.findViewById(R.id.curve_graphics_circle);
        int n = device[0].writes().size();
        Ui.tapCircle(circle);
        assertNotNull(Ui.find(main.getWindow().getDecorView(), main.getString(R.string.curve_error_time_passed)));
        // The refused curve writes nothing to the device.
        assertEquals(List.of(), Ui.sent(device[0], n));
    }

    @Test
    public void curvesAreSavedLoadedAndDeletedOnTheServerAndLoggedOutUsersAreSentToLogin() throws Exception {
        ScanActivity scan = Ui.scanScreen();
        // The account is stored before connecting, so the main screen logs in from it, which the
        // wait below confirms.
        Ui.account("13900000002", "secret1");
        device[0] = new BleDevice("iShutter", "00:11:22:33:44:57", "Saver");
        MainActivity main = (MainActivity) Ui.connect(scan, device[0]);
        Host.await(() -> EGlobal.currentUser != null);
        Ui.menu(main, R.id.menu_curve);
        Activity edit = editor(main);

        button(edit, R.id.curve_adv_btn_save);
        button(edit, R.id.curve_save_btn_save);
        // An empty name is refused with a toast before any request.
        assertEquals(edit.getString(R.string.curve_save_tips_name_empty), ShadowToast.getTextOfLatestToast());
        Ui.type(edit, R.id.curve_save_input_name, "Sunset");
        Ui.type(edit, R.id.curve_save_input_desc, "golden hour");
        button(edit, R.id.curve_save_btn_save);
        Host.await(() -> edit.findViewById(R.id.curve_adv_panel_save).getVisibility() != View.VISIBLE);
        // Queries the server directly to prove the save: the title and two points are stored.
        JSONObject list = Ui.post("get_curvelist", new JSONObject().put("uid", EGlobal.currentUser.id));
        assertEquals("Sunset", list.getJSONArray("data").getJSONObject(0).getString("title"));
        assertEquals(2, list.getJSONArray("data").getJSONObject(0).getJSONArray("points").length());

        button(edit, R.id.curve_adv_btn_load);
        ListView curves = edit.findViewById(R.id.curve_load_list);
        Host.await(() -> curves.getAdapter() != null && curves.getAdapter().getCount() == 1);
        // Changing rangeEnd first proves that loading overwrites it with the saved end time.
        EGlobal.globalCurve.rangeEnd += 60;
        shadowOf(curves).performItemClick(0);
        button(edit, R.id.curve_load_btn_load);
        assertEquals(list.getJSONArray("data").getJSONObject(0).getInt("endtime"), EGlobal.globalCurve.rangeEnd);

        button(edit, R.id.curve_adv_btn_load);
        Host.await(() -> curves.getChildCount() == 1);
        curves.getChildAt(0).findViewById(R.id.curve_list_item_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Deleting asks for confirmation first. The adapter and the server list are both empty
        // afterwards.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> curves.getAdapter().getCount() == 0);
        assertEquals(0, Ui.post("get_curvelist", new JSONObject().put("uid", EGlobal.currentUser.id)).getJSONArray("data").length());

        button(edit, R.id.curve_load_btn_back);
        // With no user, saving shows a login prompt whose confirm button opens LoginActivity.
        EGlobal.currentUser = null;
        button(edit, R.id.curve_adv_btn_save);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.curve_need_login), shadowOf(login).getMessage().toString());
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(Host.next() instanceof LoginActivity);
    }
}
