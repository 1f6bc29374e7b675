/*
 * Exercises each shutter mode on the main screen against a simulated device and checks the exact
 * writes the device receives, each recorded as a characteristic id followed by hex bytes. mark()
 * takes the write count before an action, and the checks after it cover only what that action
 * added. Notifications sent from the device then drive the progress shown on screen and the end of
 * a run. Further tests cover sound and shake triggers, the ND calculator, the current-task panel
 * and the scheduled finish notice.
 */
package com.minotro.magicaca;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.component.main.ViewSlider;
import com.minotro.magicaca.component.main.ViewSwitch;
import com.minotro.magicaca.standin.BleDevice;
import com.minotro.magicaca.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ShutterModesTest {
    /**
     * A one-element array so that the device connected in the shared setup step can be read here
     * afterwards. mark() reads device[0], so it must be set before the first mark().
     */
    private final BleDevice[] device = new BleDevice[1];

    /**
     * The write count at this moment. Later checks start from this index, so they see only the
     * writes made by the action in between.
     */
    private int mark() {
        return device[0].writes().size();
    }

    /**
     * Reads the content label inside a simple info view on the given page.
     */
    private static String info(Activity a, int id) {
        return Ui.text(a.findViewById(id), R.id.simple_info_content);
    }

    @Test
    public void singleShotAtOnceAfterADelayAndFromTheCustomPanelAndPressingAgainStops() {
        MainActivity main = Ui.shutter(device);
        ViewCircle circle = main.findViewById(R.id.single_circle);
        int n = mark();
        Ui.tapCircle(circle);
        // An immediate single shot takes four writes. The second tap below sends only "fff1 02"
        // and unlights the circle, so tapping a running shot stops it.
        assertEquals(asList("fff3 fe", "fff2 01", "fff9 00", "fff1 01"), Ui.sent(device[0], n));
        assertTrue(Ui.lit(circle));
        n = mark();
        Ui.tapCircle(circle);
        assertEquals(asList("fff1 02"), Ui.sent(device[0], n));
        assertFalse(Ui.lit(circle));

        // Slider position 5 makes a delayed shot. The 5 goes out in "fff5 05 00 00", and the
        // "fff2" byte changes from 01 to 03; the rest of the sequence stays the same.
        Ui.dragSlider((ViewSlider) main.findViewById(R.id.single_slider), 5);
        n = mark();
        Ui.tapCircle(circle);
        assertEquals(asList("fff2 03", "fff6 01 00", "fff5 05 00 00", "fff9 00", "fff1 01"), Ui.sent(device[0], n));
        // Stops the delayed shot so that the next start begins from idle.
        Ui.tapCircle(circle);

        // Position 11 is past the presets and shows the custom time input. A custom 01:30 goes out
        // as "1e 01 00": seconds first (0x1e = 30), then 1 minute.
        Ui.dragSlider((ViewSlider) main.findViewById(R.id.single_slider), 11);
        View custom = main.findViewById(R.id.single_slider_input);
        assertEquals(View.VISIBLE, custom.getVisibility());
        Ui.time(custom.findViewById(R.id.input_slider_time), "01", "30");
        n = mark();
        Ui.tapCircle(circle);
        assertEquals("fff5 1e 01 00", Ui.sent(device[0], n).get(2));
    }

    @Test
    public void singleShotWithAutofocusFocusesOnPressShootsOnReleaseAndCancelsOffTheCircle() {
        ScanActivity scan = Ui.scanScreen();
        device[0] = new BleDevice("iShutter", "00:11:22:33:44:56", "Focus");
        // Setting fff3 to 2 on the device before the connect turns autofocus on, which the global
        // confirms.
        device[0].set("fff3", 2);
        MainActivity main = (MainActivity) Ui.connect(scan, device[0]);
        assertTrue(EGlobal.useAutoFocus);
        ViewCircle circle = main.findViewById(R.id.single_circle);
        int n = mark();
        Ui.pressCircle(circle);
        Ui.slipOffCircle(circle);
        // A press alone sends "fff3 ff"; slipping off the circle sends "fff3 fd" and no shot
        // writes.
        assertEquals(asList("fff3 ff", "fff3 fd"), Ui.sent(device[0], n));
        n = mark();
        Ui.tapCircle(circle);
        // A full tap sends the focus write first, then the same single-shot sequence as without
        // autofocus.
        assertEquals(asList("fff3 ff", "fff3 fe", "fff2 01", "fff9 00", "fff1 01"), Ui.sent(device[0], n));
    }

    @Test
    public void continuousShootsForASetTimeOrByHandAndStops() {
        MainActivity main = Ui.shutter(device);
        Activity page = Ui.menu(main, R.id.menu_multi);
        ViewCircle circle = page.findViewById(R.id.multi_circle);
        int n = mark();
        Ui.tapCircle(circle);
        // fff9 carries a different byte for each mode in these tests: 00 single, 01 continuous, 02
        // bulb, 03 time-lapse, 04 advanced, 05 sound, 06 shake, and 11 and 12 on the slider pages.
        // With the timer switch off, the fff7 time is all zeros.
        assertEquals(asList("fff3 fe", "fff2 02", "fff7 00 00 00", "fff9 01", "fff1 01"), Ui.sent(device[0], n));
        // Used time counts up on the app's own clock, so three idle seconds show 00:00:03.
        Host.idleFor(3000);
        assertEquals("00:00:03", info(page, R.id.multi_info_used_time));
        n = mark();
        Ui.tapCircle(circle);
        assertEquals(asList("fff1 02"), Ui.sent(device[0], n));

        page.findViewById(R.id.multi_switch).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.multi_input_time).getVisibility());
        // A set time of 01:30 goes into both fff8 and fff7 as "00 1e 01": a zero byte, then 30
        // seconds (0x1e), then 1 minute.
        Ui.time(page.findViewById(R.id.multi_input_time), "01", "30");
        assertEquals("00:01:30", info(page, R.id.multi_info_left_time));
        n = mark();
        Ui.tapCircle(circle);
        assertEquals(asList("fff2 04", "fff5 00 00 00", "fff8 00 1e 01", "fff7 00 1e 01", "fff6 01 00", "fff9 01", "fff1 01"),
                Ui.sent(device[0], n));
        // The device reports 80 in fffa, and the left time becomes 00:01:20, which is 80 seconds.
        // The display follows the device's count rather than its own timer.
        device[0].notify("fffa", 80, 0, 0, 0);
        Host.idle();
        assertEquals("00:01:20", info(page, R.id.multi_info_left_time));
        // An fff1 value of 0 from the device ends the run and unlights the circle.
        device[0].notify("fff1", 0);
        Host.idle();
        assertFalse(Ui.lit(circle));

        // A running task of 100 minutes comes back whole from Settings.
        Ui.time(page.findViewById(R.id.multi_input_time), "100", "00");
        Ui.tapCircle(circle);
        Ui.menu(main, R.id.menu_settings).findViewById(R.id.menu_setting_btn_back).performClick();
        assertTrue(Host.front() == main);
        assertEquals("100", Ui.text(main.findViewById(R.id.multi_input_time), R.id.input_time_min));
    }

    @Test
    public void bulbOpensForTheMinutesAndExposurePickedAfterTheDelayOrByHand() {
        MainActivity main = Ui.shutter(device);
        Activity page = Ui.menu(main, R.id.menu_build);
        ViewCircle circle = page.findViewById(R.id.build_circle);
        int n = mark();
        Ui.tapCircle(circle);
        assertEquals(asList("fff3 fe", "fff2 02", "fff7 00 00 00", "fff9 02", "fff1 01"), Ui.sent(device[0], n));
        Ui.tapCircle(circle);

        page.findViewById(R.id.build_switch).performClick();
        View exposure = page.findViewById(R.id.build_circileTime);
        ((android.widget.TextView) exposure.findViewById(R.id.input_time_hour)).setText("02");
        Ui.wheel(exposure, 15);
        assertEquals("1/2", Ui.text(exposure, R.id.input_time_min));
        assertEquals("00:02:00", info(page, R.id.build_info_left_time));
        Ui.wheel(exposure, 16);
        assertEquals("1", Ui.text(exposure, R.id.input_time_min));
        assertEquals("00:02:01", info(page, R.id.build_info_left_time));
        Ui.dragSlider((ViewSlider) page.findViewById(R.id.build_slider), 3);
        n = mark();
        Ui.tapCircle(circle);
        // With delay 3 and an exposure of 2 min 1 s, fff8 and fff7 carry "00 01 02": 1 second,
        // then 2 minutes.
        assertEquals(asList("fff2 04", "fff6 01 00", "fff8 00 01 02", "fff7 00 01 02", "fff5 03 00 00", "fff9 02", "fff1 01"),
                Ui.sent(device[0], n));

        // The minute byte carries an hour and more: 75 minutes plus 2.5 s.
        Ui.tapCircle(circle);
        ((android.widget.TextView) exposure.findViewById(R.id.input_time_hour)).setText("75");
        // Wheel index 20 with 75 minutes shows 01:15:02 on screen. The write below still carries
        // 75 (0x4b) in its last byte instead of splitting it into hours.
        Ui.wheel(exposure, 20);
        assertEquals("01:15:02", info(page, R.id.build_info_left_time));
        n = mark();
        Ui.tapCircle(circle);
        assertEquals("fff7 32 02 4b", Ui.sent(device[0], n).get(3));

        // A running bulb of 200 minutes comes back on auto from Settings.
        Ui.tapCircle(circle);
        ((android.widget.TextView) exposure.findViewById(R.id.input_time_hour)).setText("200");
        Ui.tapCircle(circle);
        Ui.menu(main, R.id.menu_settings).findViewById(R.id.menu_setting_btn_back).performClick();
        assertTrue(Host.front() == main);
        // The bulb timer switch comes back on, and the 200-minute value comes back whole.
        assertTrue(((ViewSwitch) main.findViewById(R.id.build_switch)).getOn());
        assertEquals("200", Ui.text(main.findViewById(R.id.build_circileTime), R.id.input_time_hour));
    }

    @Test
    public void timeLapseSendsIntervalCountAndDelayAndFollowsTheDeviceToTheEnd() {
        MainActivity main = Ui.shutter(device);
        Activity page = Ui.menu(main, R.id.menu_delay);
        Ui.time(page.findViewById(R.id.delay_circletime), "00", "05");
        Ui.number(page.findViewById(R.id.delay_shottimes), "48");
        // 48 shots go out as 0x30 in fff6, and the 5 s interval as 05 in fff8. The left time of
        // 00:03:55 is 47 intervals of 5 s (235 s), so the delay of 2 is not counted.
        Ui.dragSlider((ViewSlider) page.findViewById(R.id.delay_slider), 2);
        ViewCircle circle = page.findViewById(R.id.delay_circle);
        int n = mark();
        Ui.tapCircle(circle);
        assertEquals(asList("fff2 03", "fff5 02 00 00", "fff8 05 00 00", "fff7 05 00 00", "fff6 30 00", "fff9 03", "fff1 01"),
                Ui.sent(device[0], n));
        assertEquals(page.getString(R.string.title_video_time) + "00:00:02", Ui.text(page, R.id.delay_video_count_time));
        assertEquals("00:03:55", info(page, R.id.delay_info_left_time));

        // After fff4 reports 3 shots and fffa reports 0xdc (220 s), the screen shows 3/48 and
        // 00:03:40.
        device[0].notify("fff4", 3, 0);
        device[0].notify("fffa", 0xdc, 0, 0, 0);
        Host.idle();
        assertEquals("3/48", info(page, R.id.delay_info_shot_times));
        assertEquals("00:03:40", info(page, R.id.delay_info_left_time));
        device[0].notify("fff1", 0);
        Host.idle();
        assertFalse(Ui.lit(circle));
        // Once the device stops the run, the left time is computed again from the inputs,
        // 00:03:55.
        assertEquals("00:03:55", info(page, R.id.delay_info_left_time));
    }

    @Test
    public void advancedTimeLapseOnAShutterAddsTheExposureFromTheWheel() {
        MainActivity main = Ui.shutter(device);
        Activity page = Ui.menu(main, R.id.menu_build_advance);
        Ui.time(page.findViewById(R.id.delay_advance_circletime), "00", "10");
        Ui.number(page.findViewById(R.id.delay_advance_shottimes), "20");
        // Wheel index 19 is 2 s, sent as "00 02 00" in fff7. The interval of 10 goes out as 0x0a,
        // the 20 shots as 0x14 and the delay of 4 as 04.
        Ui.wheel(page.findViewById(R.id.delay_advance_duration), 19);
        Ui.dragSlider((ViewSlider) page.findViewById(R.id.delay_advance_slider), 4);
        int n = mark();
        Ui.tapCircle((ViewCircle) page.findViewById(R.id.delay_advance_circle));
        assertEquals(asList("fff2 04", "fff5 04 00 00", "fff8 0a 00 00", "fff7 00 02 00", "fff6 14 00", "fff9 04", "fff1 01"),
                Ui.sent(device[0], n));
    }

    @Test
    public void aLoudSoundFiresTheArmedShutterAndAQuietOneDoesNot() {
        // Every sample the recorder returns is level[0], so the test can raise the level after the
        // circle is armed.
        short[] level = {1000};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) data[offset + i] = level[0];
                return size;
            }
        });
        MainActivity main = Ui.shutter(device);
        Activity page = Ui.menu(main, R.id.menu_voice);
        ViewCircle circle = page.findViewById(R.id.voice_circle);
        Ui.tapCircle(circle);
        assertTrue(Ui.lit(circle));
        int n = mark();
        // Waits 400 ms of wall-clock time at level 1000. No write follows, so that level stays
        // below the trigger.
        long quietUntil = System.currentTimeMillis() + 400;
        Host.await(() -> System.currentTimeMillis() > quietUntil);
        assertEquals(asList(), Ui.sent(device[0], n));

        level[0] = 32000;
        // 32000, close to the 16-bit maximum, fires the shot. Sound mode sends no fff3 focus
        // write, unlike a tap on a circle.
        Host.await(() -> EGlobal.isRunning);
        assertEquals(asList("fff2 01", "fff9 05", "fff1 01"), Ui.sent(device[0], n));
    }

    @Test
    public void aShakeFiresTheShutterAndVibratesAndASmallMoveDoesNot() {
        MainActivity main = Ui.shutter(device);
        Activity page = Ui.menu(main, R.id.menu_shake);
        SensorManager sensors = page.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        int n = mark();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {3, 9.8f, 2}).build());
        Host.idle();
        assertEquals(asList(), Ui.sent(device[0], n));
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {22, 9.8f, 2}).build());
        Host.idle();
        assertEquals(asList("fff2 01", "fff9 06", "fff1 01"), Ui.sent(device[0], n));
        assertTrue(Ui.lit((ViewCircle) page.findViewById(R.id.shake_circle)));
        assertEquals(200, shadowOf(page.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void theNdCalculatorMultipliesTheBaseExposureAndClearResetsIt() {
        // The calculator needs no device, so it runs from preview.
        MainActivity main = Ui.preview();
        Activity page = Ui.menu(main, R.id.menu_nd);
        View base = page.findViewById(R.id.nd_old_time);
        ((android.widget.TextView) base.findViewById(R.id.input_time_hour)).setText("01");
        // Base exposure: 1 minute plus wheel index 19 (2 s), which is 62 s. ND8 multiplies this by
        // 8 to give 496 s, shown as 8 min 16 s. The second filter's item 1 doubles it to 992 s,
        // shown as 16 min 32 s.
        Ui.wheel(base, 19);
        page.findViewById(R.id.nd_device_1).performClick();
        Host.idle();
        shadowOf((ListView) page.findViewById(R.id.nd_list_view)).performItemClick(2);
        Host.idle();
        assertEquals("ND8", Ui.text(page.findViewById(R.id.nd_device_1), R.id.setting_item_right_label));
        assertEquals(asList("8", "16", "0"), asList(Ui.text(page, R.id.nd_result_min), Ui.text(page, R.id.nd_result_sec),
                Ui.text(page, R.id.nd_result_mmsec)));
        page.findViewById(R.id.nd_device_2).performClick();
        Host.idle();
        shadowOf((ListView) page.findViewById(R.id.nd_list_view)).performItemClick(1);
        Host.idle();
        assertEquals("16", Ui.text(page, R.id.nd_result_min));
        assertEquals("32", Ui.text(page, R.id.nd_result_sec));

        // Clear zeroes all three result fields and resets the first filter to not used.
        page.findViewById(R.id.nd_btn_clear).performClick();
        Host.idle();
        assertEquals(asList("0", "0", "0"), asList(Ui.text(page, R.id.nd_result_min), Ui.text(page, R.id.nd_result_sec),
                Ui.text(page, R.id.nd_result_mmsec)));
        assertEquals(page.getString(R.string.nd_device_not_use), Ui.text(page.findViewById(R.id.nd_device_1), R.id.setting_item_right_label));
    }

    @Test
    public void theCurrentTaskShowsTheRunningModeStopsItAndOpensItsPage() {
        MainActivity main = Ui.shutter(device);
        Activity page = Ui.menu(main, R.id.menu_delay);
        Ui.time(page.findViewById(R.id.delay_circletime), "00", "05");
        Ui.number(page.findViewById(R.id.delay_shottimes), "10");
        Ui.tapCircle((ViewCircle) page.findViewById(R.id.delay_circle));
        // After fffa reports 45, the task panel shows the time-lapse mode name with 00:00:45 and
        // the 80% battery read at connect.
        device[0].notify("fffa", 45, 0, 0, 0);
        Host.idleFor(1000);
        View task = main.findViewById(R.id.menu_current_task);
        assertEquals(main.getString(R.string.menu_delay) + ": 00:00:45", Ui.text(task, R.id.task_detail));
        assertEquals(main.getString(R.string.task_battery) + "80%", Ui.text(task, R.id.task_battery));

        Ui.menu(main, R.id.menu_single);
        // Starting a single shot while a time-lapse runs shows the other-task message, and its
        // check action switches to the running time-lapse page.
        Ui.tapCircle((ViewCircle) main.findViewById(R.id.single_circle));
        assertNotNull(Ui.find(main.getWindow().getDecorView(), main.getString(R.string.pop_msg_other_task_running)));
        Ui.click(main, main.getString(R.string.pop_msg_check));
        assertTrue(main.getFragmentManager().findFragmentByTag("PAGE_DELAY").isVisible());

        Ui.menu(main, R.id.menu_single);
        // Tapping the task panel also switches to the running page.
        task.performClick();
        Host.idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("PAGE_DELAY").isVisible());

        int n = mark();
        // The panel's stop sends the same "fff1 02" as tapping the running circle. One second
        // later the panel shows the empty-task text.
        task.findViewById(R.id.task_btn_stop).performClick();
        Host.idle();
        assertEquals(asList("fff1 02"), Ui.sent(device[0], n));
        assertFalse(Ui.lit((ViewCircle) page.findViewById(R.id.delay_circle)));
        Host.idleFor(1000);
        assertEquals(main.getString(R.string.task_empty), Ui.text(task, R.id.task_detail));
    }

    @Test
    public void aTimeLapseThatStartsSchedulesTheFinishedNotice() {
        MainActivity main = Ui.shutter(device);
        Activity page = Ui.menu(main, R.id.menu_delay);
        Ui.time(page.findViewById(R.id.delay_circletime), "00", "05");
        Ui.number(page.findViewById(R.id.delay_shottimes), "10");
        Ui.tapCircle((ViewCircle) page.findViewById(R.id.delay_circle));
        ShadowAlarmManager alarms = shadowOf(main.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Ten shots 5 s apart span 9 intervals, which is 45 s. The alarm must fall due just after
        // that and within 50 s.
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(in > 45000 && in <= 50000);

        // Firing the alarm posts notification 1, titled with the app name and carrying the
        // finished text.
        alarms.fireAlarm(alarm);
        Host.idle();
        Notification shown = shadowOf(main.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(main.getString(R.string.task_finish), shadowOf(shown).getContentText().toString());
        assertEquals(main.getString(R.string.app_name), shadowOf(shown).getContentTitle().toString());
        assertNotNull((Context) main);
    }
}
