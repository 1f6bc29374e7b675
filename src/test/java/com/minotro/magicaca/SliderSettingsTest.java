/*
 * Covers the slider's own pages (camera move, sync, and advanced time-lapse with direction), the
 * settings screen, firmware updates and the help page. slider() connects a fresh slider-type
 * device and keeps it in the device field, so tests can count its writes; image() and slideTo()
 * read drawables and finish a seek-bar drag. The update tests share updated(), which waits for the
 * last block and then checks the success state and the writes.
 */
package com.minotro.magicaca;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.entry.EntryUser;
import com.minotro.magicaca.standin.BleDevice;
import com.minotro.magicaca.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class SliderSettingsTest {
    /**
     * Set by slider() or directly by the tests that connect a shutter. The write counts read it,
     * so it must be set before the first count.
     */
    private BleDevice device;

    private MainActivity slider() {
        ScanActivity scan = Ui.scanScreen();
        device = new BleDevice("iSlider", "00:11:22:33:44:60", "Rail");
        return (MainActivity) Ui.connect(scan, device);
    }

    private static int image(Activity a, int id) {
        // Compares drawables by the resource id they were created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void slideTo(SeekBar bar, int progress) {
        // setProgress alone does not call onStopTrackingTouch. Calling it by hand delivers the
        // end-of-drag callback, and idling then lets any work it posted run.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Host.idle();
    }

    @Test
    public void theCameraPageMovesTheSliderWithItsSpeedDirectionAndLed() {
        MainActivity main = slider();
        ViewCircle circle = main.findViewById(R.id.circle);
        main.findViewById(R.id.btnRight).performClick();
        // Right is chosen before the start. Speed 80 goes out as 0x50 in fff6, and the right
        // direction as "fff1 0d"; the LED starts with "fffe 00".
        assertEquals(R.drawable.slider_btn_right_active, image(main, R.id.btnRight));
        slideTo(main.findViewById(R.id.slider), 80);
        int n = device.writes().size();
        Ui.tapCircle(circle);
        assertEquals(asList("fff2 06", "fff9 11", "fff6 50 00", "fffe 00", "fff1 0d"), Ui.sent(device, n));
        assertTrue(EGlobal.isRunning);

        n = device.writes().size();
        slideTo(main.findViewById(R.id.slider), 120);
        main.findViewById(R.id.btnLeft).performClick();
        Host.idle();
        // Changing speed while running resends the speed (0x78 = 120) with the current direction
        // 0d. Turning left resends the speed with direction 05.
        assertEquals(asList("fff6 78 00", "fff1 0d", "fff6 78 00", "fff1 05"), Ui.sent(device, n));
        n = device.writes().size();
        ((ToggleButton) main.findViewById(R.id.btnSwitch)).performClick();
        Host.idle();
        // The LED toggle sends only "fffe 02".
        assertEquals(asList("fffe 02"), Ui.sent(device, n));

        // The device reports direction 0d. The arrows switch back to right even though left was
        // the last tap, so they follow the device's report.
        device.notify("fff1", 0x0d);
        Host.idle();
        assertEquals(R.drawable.slider_btn_right_active, image(main, R.id.btnRight));
        assertEquals(R.drawable.slider_btn_left, image(main, R.id.btnLeft));
        n = device.writes().size();
        Ui.tapCircle(circle);
        // Tapping the circle while running stops the move with "fff1 02".
        assertEquals(asList("fff1 02"), Ui.sent(device, n));
    }

    @Test
    public void theSyncPageShootsItsCountWhileTheSliderMoves() {
        MainActivity main = slider();
        Ui.menu(main, R.id.menu_sync);
        View page = Ui.page(main);
        Ui.number(page.findViewById(R.id.input), "30");
        page.findViewById(R.id.btnLeft).performClick();
        ViewCircle circle = page.findViewById(R.id.circle);
        int n = device.writes().size();
        Ui.tapCircle(circle);
        // A sync count of 30 goes out as 0x1e in fff6, with left as "fff1 05".
        assertEquals(asList("fff2 07", "fff9 12", "fff6 1e 00", "fff1 05"), Ui.sent(device, n));
        n = device.writes().size();
        page.findViewById(R.id.btnRight).performClick();
        Host.idle();
        // Turning right mid-run resends the mode before the direction. fff4 then reports 12 shots,
        // shown as "12/" followed by the total.
        assertEquals(asList("fff2 07", "fff1 0d"), Ui.sent(device, n));
        device.notify("fff4", 12, 0);
        Host.idle();
        assertTrue(Ui.text(page.findViewById(R.id.info), R.id.simple_info_content).startsWith("12/"));
        n = device.writes().size();
        Ui.tapCircle(circle);
        assertEquals(asList("fff1 02"), Ui.sent(device, n));

        device.notify("fff1", 0);
        Host.idle();
        // An empty count falls back to 1, as "fff6 01 00".
        Ui.number(page.findViewById(R.id.input), "");
        n = device.writes().size();
        Ui.tapCircle(circle);
        assertEquals("fff6 01 00", Ui.sent(device, n).get(2));
    }

    @Test
    public void advancedTimeLapseOnASliderSendsDirectionAndSyncsOrClearsEdits() {
        MainActivity main = slider();
        Ui.menu(main, R.id.menu_build_advance);
        View page = Ui.page(main);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnGroup).getVisibility());
        page.findViewById(R.id.btnRight).performClick();
        Ui.time(page.findViewById(R.id.delay_advance_circletime), "00", "10");
        Ui.number(page.findViewById(R.id.delay_advance_shottimes), "20");
        int n = device.writes().size();
        Ui.tapCircle((ViewCircle) page.findViewById(R.id.delay_advance_circle));
        // The seventh write, index 6, is the right-direction write that follows the time-lapse
        // settings.
        assertEquals("fff1 0d", Ui.sent(device, n).get(6));
        n = device.writes().size();
        page.findViewById(R.id.btnLeft).performClick();
        Host.idle();
        // Turning left mid-run resends the mode, then the left direction.
        assertEquals(asList("fff2 04", "fff1 05"), Ui.sent(device, n));

        // Editing the interval while running shows the sync button. Sync sends the new 20 s
        // interval (0x14) as the third write and hides the button again.
        Ui.time(page.findViewById(R.id.delay_advance_circletime), "00", "20");
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnSync).getVisibility());
        n = device.writes().size();
        page.findViewById(R.id.btnSync).performClick();
        Host.idle();
        assertEquals("fff8 14 00 00", Ui.sent(device, n).get(2));
        assertEquals(View.GONE, page.findViewById(R.id.btnSync).getVisibility());

        String shotTime = Ui.text(page.findViewById(R.id.delay_advance_info_left_time), R.id.simple_info_content);
        Ui.time(page.findViewById(R.id.delay_advance_circletime), "00", "30");
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnClear).getVisibility());
        // Clear reverts the unsynced 30 s edit to the synced 20 s, restores the earlier left-time
        // text and hides the button.
        page.findViewById(R.id.btnClear).performClick();
        Host.idle();
        assertEquals("20", Ui.text(page.findViewById(R.id.delay_advance_circletime), R.id.input_time_sec));
        assertEquals(shotTime, Ui.text(page.findViewById(R.id.delay_advance_info_left_time), R.id.simple_info_content));
        assertEquals(View.GONE, page.findViewById(R.id.btnClear).getVisibility());
    }

    @Test
    public void settingsSwitchFocusAndLightRenameTheShutterAndShowTheVersions() {
        ScanActivity scan = Ui.scanScreen();
        device = new BleDevice("iShutter", "00:11:22:33:44:61", "Cam");
        MainActivity main = (MainActivity) Ui.connect(scan, device);
        Activity settings = Ui.menu(main, R.id.menu_settings);
        // The hardware version is the 1.3.6 read at connect, shown with a "v" prefix.
        assertEquals("v1.3.6", Ui.text(settings.findViewById(R.id.menu_setting_version_hardware), R.id.setting_item_right_label));
        assertEquals("v1.0", Ui.text(settings.findViewById(R.id.menu_setting_version_software), R.id.setting_item_right_label));
        int n = device.writes().size();
        settings.findViewById(R.id.menu_setting_autofocus).findViewById(R.id.setting_item_switch).performClick();
        settings.findViewById(R.id.menu_setting_shutter_light).findViewById(R.id.setting_item_switch).performClick();
        Host.idle();
        // The autofocus switch sends "fff3 02" and sets the global; the light switch sends "fffe
        // 01".
        assertEquals(asList("fff3 02", "fffe 01"), Ui.sent(device, n));
        assertTrue(EGlobal.useAutoFocus);

        settings.findViewById(R.id.menu_setting_shutter).performClick();
        Host.idle();
        assertNotNull(Ui.find(settings.getWindow().getDecorView(), settings.getString(R.string.pop_msg_need_login)));
        // Renaming needs a signed-in user. The first click only shows the login message; once
        // currentUser is set, the edit panel opens.
        EntryUser user = new EntryUser();
        user.name = "13800000001";
        EGlobal.currentUser = user;
        settings.findViewById(R.id.menu_setting_shutter).performClick();
        Host.idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.setting_shutter_modify).getVisibility());
        Ui.type(settings, R.id.modify_input_shutter, "Studio");
        n = device.writes().size();
        settings.findViewById(R.id.modify_btn_submit).performClick();
        Host.idle();
        // "Studio" goes out as its six ASCII bytes, padded with zeros to 20 bytes.
        assertEquals("fffd 53 74 75 64 69 6f" + " 00".repeat(14), Ui.sent(device, n).get(0));
        assertEquals("Studio", Ui.text(settings.findViewById(R.id.menu_setting_shutter), R.id.setting_item_right_label));
    }

    @Test
    public void inPreviewTheSettingsSwitchesAreRefusedAndFlipBack() {
        MainActivity main = Ui.preview();
        Activity settings = Ui.menu(main, R.id.menu_settings);
        ToggleButton focus = settings.findViewById(R.id.menu_setting_autofocus).findViewById(R.id.setting_item_switch);
        boolean before = focus.isChecked();
        // In preview the click is refused: the switch keeps its old state and the preview message
        // shows. After leaving and reopening, it is still off and the message is gone.
        focus.performClick();
        Host.idle();
        assertEquals(before, focus.isChecked());
        assertNotNull(Ui.find(settings.getWindow().getDecorView(), settings.getString(R.string.pop_msg_preview)));

        settings.findViewById(R.id.menu_setting_btn_back).performClick();
        assertTrue(Host.front() == main);
        settings = Ui.menu(main, R.id.menu_settings);
        assertFalse(((ToggleButton) settings.findViewById(R.id.menu_setting_autofocus).findViewById(R.id.setting_item_switch)).isChecked());
        assertNull(Ui.find(settings.getWindow().getDecorView(), settings.getString(R.string.pop_msg_preview)));
    }

    private static void updated(BleDevice device, Activity page) {
        // Waits until the progress reads "3 / 4". The success tips stay hidden until a further 5 s
        // pass. The checks then find four ffc2 block writes and a header write whose bytes differ
        // between slider and shutter, and the progress text stays at "3 / 4".
        Host.await(() -> "3 / 4".equals(Ui.text(page, R.id.update_progress_text)));
        assertEquals(View.GONE, page.findViewById(R.id.update_success_tips).getVisibility());
        Host.idleFor(5000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.update_success_tips).getVisibility());
        int blocks = 0;
        for (String w : device.writes()) if (w.startsWith("ffc2")) blocks++;
        assertEquals(4, blocks);
        assertTrue(device.writes().contains(device.isSlider() ? "ffc1 03 02 10 00 53 4c 44 52" : "ffc1 04 01 10 00 53 48 54 52"));
        assertEquals("3 / 4", Ui.text(page, R.id.update_progress_text));
        assertEquals(View.VISIBLE, page.findViewById(R.id.update_btn_close).getVisibility());
    }

    @Test
    public void anUpdateImageGetsTheHeaderAndEveryBlockItAsksFor() {
        ScanActivity scan = Ui.scanScreen();
        device = new BleDevice("iSlider", "00:11:22:33:44:62", "Old");
        // 0.0.2 is below the accepted version, so a slider at this version opens the update page.
        device.set("2a26", "0.0.2".getBytes());
        Activity page = Ui.connect(scan, device);
        assertTrue(page instanceof UpdateHardwareActivity);
        page.findViewById(R.id.update_btn_update).performClick();
        updated(device, page);
    }

    @Test
    public void anOldShutterIsSwitchedToItsUpdateImageReconnectedAndUpdated() {
        ScanActivity scan = Ui.scanScreen();
        device = new BleDevice("iShutter", "00:11:22:33:44:63", "Old");
        device.set("2a26", "1.2.0".getBytes());
        Activity page = Ui.connect(scan, device);
        page.findViewById(R.id.update_btn_update).performClick();
        Host.idleFor(3000);
        // The whole write log is compared, so the connect wrote nothing. Within 3 s the update
        // sends exactly these four writes to switch the shutter.
        assertEquals(asList("fff3 e0", "fff6 8f", "fff1 80", "fff2 76"), device.writes());
        Host.idleFor(1500);
        // After a further 1.5 s plus the link delay, the shutter is connected again. The update
        // then runs as for the slider, and the version read afterwards is 0.0.1.
        Host.idleFor(BleDevice.LINK_DELAY_MS);
        updated(device, page);
        assertEquals("0.0.1", EGlobal.versionHardware);
    }

    @Test
    public void leavingTheUpdatePageWhileTheShutterSwitchesShowsNoAlertLater() {
        ScanActivity scan = Ui.scanScreen();
        device = new BleDevice("iShutter", "00:11:22:33:44:64", "Old");
        device.set("2a26", "1.2.0".getBytes());
        Activity page = Ui.connect(scan, device);
        page.findViewById(R.id.update_btn_update).performClick();
        // Leaving right after starting the switch returns to the scan screen, and no alert dialog
        // appears in the next 30 s.
        page.onBackPressed();
        assertTrue(Host.front() == scan);
        Host.idleFor(30000);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Help opens from the main screen in preview, so no device is needed.
     */
    private static Activity help() {
        Activity help = Ui.menu(Ui.preview(), R.id.menu_help);
        assertTrue(help instanceof HelpActivity);
        return help;
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void helpLoadsTheChineseGuideInChinaShowsTheLoadingTipAndBackCloses() {
        Activity help = help();
        WebView web = help.findViewById(R.id.help_view);
        assertEquals("http://h5.eqxiu.com/s/1OaNZ34s", shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView does not load pages, so the page-start callback is called by hand
        // to bring up the loading tip.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        assertEquals(help.getString(R.string.help_loading), Ui.text(help, R.id.help_tips));
        assertEquals(View.VISIBLE, help.findViewById(R.id.help_tips).getVisibility());
        help.findViewById(R.id.help_btn_back).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpLoadsTheEnglishGuideElsewhere() {
        WebView web = help().findViewById(R.id.help_view);
        assertEquals("http://h5.eqxiu.com/s/Yd8KH51P", shadowOf(web).getLastLoadedUrl());
    }
}
