/*
 * Drives the scan screen against simulated devices. Advertisements fill the device list; a tap
 * connects, and the values read during the connection decide what comes next: the shutter main
 * screen, the slider main screen, the firmware update page or an alert. Other tests cover a link
 * dropped at two different stages, the preview path with no device, the double-back exit, and the
 * two ways of leaving the main screen, both of which drop the connection. The remembered last
 * device lets a later start connect without a tap.
 */
package com.minotro.magicaca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.main.ViewCircle;
import com.minotro.magicaca.standin.BleDevice;
import com.minotro.magicaca.start.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ScanActivityTest {

    /**
     * Compares signal strength by the drawable resource the node's icon was created from, not by
     * its pixels.
     */
    private static int signal(View node) {
        return shadowOf(((ImageView) node.findViewById(R.id.device_node_signal)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanListsEachDeviceWithItsNameAndSignalAndRescanStartsOver() {
        ScanActivity scan = Ui.scanScreen();
        BleDevice near = new BleDevice("iShutter", "00:11:22:33:44:01", "Kitchen");
        BleDevice far = new BleDevice("iSlider", "00:11:22:33:44:02", "Garden");
        // Only the far device gets an rssi of -90. It shows the weakest icon, signal_1, while the
        // near device keeps its own rssi and shows signal_4.
        far.rssi = -90;
        near.advertise();
        far.advertise();
        // The near device advertises twice, yet the list below holds two nodes, so a repeated
        // advertisement does not add a second node.
        near.advertise();
        Host.idle();
        RelativeLayout nodes = scan.findViewById(R.id.scan_panel_device_nodes);
        assertEquals(2, nodes.getChildCount());
        assertEquals("Kitchen", Ui.text(nodes.getChildAt(0), R.id.device_node_name));
        assertEquals(R.drawable.signal_4, signal(nodes.getChildAt(0)));
        assertEquals("Garden", Ui.text(nodes.getChildAt(1), R.id.device_node_name));
        assertEquals(R.drawable.signal_1, signal(nodes.getChildAt(1)));
        assertEquals(scan.getString(R.string.scan_title_scanning), Ui.text(scan, R.id.lblScanTips));

        // Rescan clears every node. Only a device that advertises again afterwards comes back, so
        // one advertisement gives one node.
        scan.findViewById(R.id.scan_btn_rescan).performClick();
        Host.idle();
        assertEquals(0, nodes.getChildCount());
        far.advertise();
        Host.idle();
        assertEquals(1, nodes.getChildCount());
    }

    @Test
    public void tappingAShutterConnectsOpensTheShutterModesAndIsRememberedForTheNextStart() {
        ScanActivity scan = Ui.scanScreen();
        BleDevice shutter = new BleDevice("iShutter", "00:11:22:33:44:55", "Kitchen");
        Activity main = Ui.connect(scan, shutter);
        assertTrue(main instanceof MainActivity);
        assertTrue(shutter.isConnected());
        // No characteristic is set on this device, so these are the values it reports unchanged.
        // Later tests rely on them too: the version shows as v1.3.6 in settings and 80 shows as
        // the battery percentage.
        assertEquals("1.3.6", EGlobal.versionHardware);
        assertEquals(80, EGlobal.currentBattery);
        assertFalse(EGlobal.isSlider);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_single).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_camera).getVisibility());
        Fragment single = main.getFragmentManager().findFragmentByTag("PAGE_SINGLE");
        assertTrue(single.isVisible());
        // The address saved under "last_device" is what lets the later start below connect without
        // a tap.
        assertEquals(shutter.address, main.getSharedPreferences("magicaca", Context.MODE_PRIVATE).getString("last_device", ""));

        // A later start: the scan connects to the remembered device as soon as it advertises.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.front() instanceof ScanActivity);
        Host.start(ScanActivity.class, null);
        shutter.advertise();
        // Idles for the link delay rather than only the pending tasks, because the remembered
        // device's connection completes only after that delay.
        Host.idleFor(BleDevice.LINK_DELAY_MS);
        assertTrue(Host.next() instanceof MainActivity);
    }

    @Test
    public void tappingASliderOpensTheCameraPageWithTheSliderEntries() {
        // A slider-type device swaps the menu: the camera and sync entries show, the single-shot
        // entry hides, and the advanced build entry takes the slider title.
        Activity main = Ui.connect(Ui.scanScreen(), new BleDevice("iSlider", "00:11:22:33:44:66", "Rail"));
        assertTrue(EGlobal.isSlider);
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_camera).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.menu_sync).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.menu_single).getVisibility());
        assertEquals(main.getString(R.string.title_slider_build), Ui.text(main, R.id.menu_build_advance));
        assertTrue(main.getFragmentManager().findFragmentByTag("PAGE_CAMERA").isVisible());
    }

    @Test
    public void aLinkDroppedWhileConnectingShowsTheFailedTipAndRescanWorksAgain() {
        ScanActivity scan = Ui.scanScreen();
        BleDevice shutter = new BleDevice("iShutter", "00:11:22:33:44:77", "Porch");
        Ui.tapDevice(scan, shutter);
        assertEquals(scan.getString(R.string.scan_title_connecting), Ui.text(scan, R.id.lblScanTips));
        // The link drops right after the tap, before the link delay has passed. The tip switches
        // to connect-failed and the scan screen stays in front.
        shutter.dropLink();
        Host.idle();
        assertEquals(scan.getString(R.string.scan_title_connect_failed), Ui.text(scan, R.id.lblScanTips));
        assertTrue(Host.front() instanceof ScanActivity);

        // Rescan resets the tip to scanning, and the same device then connects normally, so a
        // failed attempt leaves nothing behind that blocks the next one.
        scan.findViewById(R.id.scan_btn_rescan).performClick();
        Host.idle();
        assertEquals(scan.getString(R.string.scan_title_scanning), Ui.text(scan, R.id.lblScanTips));
        Ui.tapDevice(scan, shutter);
        Host.idleFor(BleDevice.LINK_DELAY_MS);
        assertTrue(Host.next() instanceof MainActivity);
    }

    @Test
    public void aLinkDroppedDuringTheFirstReadsLetsTheNextConnectFinish() {
        ScanActivity scan = Ui.scanScreen();
        BleDevice shutter = new BleDevice("iShutter", "00:11:22:33:44:78", "Shed");
        // A one-element array lets the anonymous receiver set the flag, because captured locals
        // must be effectively final.
        boolean[] dropped = {false};
        scan.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Fires on the first debug broadcast after either read has moved the globals off
                // their empty values (battery 0, version "NA"). The link therefore drops partway
                // through the reads, not before them. The flag limits this to one drop.
                if (!dropped[0] && (EGlobal.currentBattery != 0 || !EGlobal.versionHardware.equals("NA"))) {
                    dropped[0] = true;
                    shutter.dropLink();
                }
            }
        }, new IntentFilter("ble_debug_update"));
        Ui.tapDevice(scan, shutter);
        Host.idleFor(BleDevice.LINK_DELAY_MS);
        assertEquals(scan.getString(R.string.scan_title_connect_failed), Ui.text(scan, R.id.lblScanTips));

        scan.findViewById(R.id.scan_btn_rescan).performClick();
        Host.idle();
        // The receiver stays registered, but its flag is already set, so this second connect runs
        // its reads to the end and reaches the main screen.
        Ui.tapDevice(scan, shutter);
        Host.idleFor(BleDevice.LINK_DELAY_MS);
        assertTrue(Host.next() instanceof MainActivity);
    }

    @Test
    public void previewShowsItsMessageWhenTheShutterIsPressedAndItsButtonReturnsToTheScan() {
        ScanActivity scan = Ui.scanScreen();
        // Skip opens the main screen in preview mode with no device connected.
        scan.findViewById(R.id.scan_btn_skip).performClick();
        Activity main = Host.next();
        assertTrue(main instanceof MainActivity);
        assertTrue(EGlobal.isPreviewMode);
        // In preview, pressing the single-shot circle shows the preview message instead of
        // shooting. The message's rescan action finishes the main screen and returns to the scan.
        Ui.pressCircle((ViewCircle) main.findViewById(R.id.single_circle));
        assertNotNull(Ui.find(main.getWindow().getDecorView(), main.getString(R.string.pop_msg_preview)));
        Ui.click(main, main.getString(R.string.pop_msg_rescan));
        assertTrue(main.isFinishing());
        assertTrue(Host.front() instanceof ScanActivity);
    }

    @Test
    public void backShowsTheExitTipAndASecondBackWithinTwoSecondsExits() {
        ScanActivity scan = Ui.scanScreen();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back only shows the exit toast; the activity keeps running. The same event
        // object is sent again below.
        scan.dispatchKeyEvent(back);
        assertEquals(scan.getString(R.string.exit_confirm), ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isFinishing());

        // The second back exits the process with status 0. The installed manager turns that exit
        // into a SecurityException carrying the status, so the test JVM survives and the test can
        // check the status and that the activity was already finishing.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            scan.dispatchKeyEvent(back);
            // Reached only if no exit was attempted. AssertionError is not a SecurityException, so
            // it escapes the catch and fails the test.
            throw new AssertionError("the second back did not exit");
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
            assertTrue(scan.isFinishing());
        } finally {
            // Restoring in finally keeps later tests from running under the exit-blocking manager,
            // even when an assertion above fails.
            System.setSecurityManager(before);
        }
    }

    @Test
    public void firmwareBelowTheThresholdOpensTheUpdatePageAndAGarbledOneTheRebootDialog() {
        ScanActivity scan = Ui.scanScreen();
        BleDevice old = new BleDevice("iShutter", "00:11:22:33:44:88", "Old");
        // Sets the standard 0x2A26 firmware revision string to 1.3.3. That is below the version
        // the app accepts (1.3.6 passes in the other tests), so the connect ends on the update
        // page.
        old.set("2a26", "1.3.3".getBytes());
        assertTrue(Ui.connect(scan, old) instanceof UpdateHardwareActivity);
        // Nothing else is queued to start, and the remote device has exactly one GATT connection,
        // so opening the update page neither starts the main screen nor opens a second link.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(old.address)).getBluetoothGatts().size());

        BleDevice garbled = new BleDevice("iSlider", "00:11:22:33:44:99", "Noise");
        // A revision that does not parse as a version leads to the Bluetooth-state alert dialog
        // instead of any screen.
        garbled.set("2a26", "2.?x".getBytes());
        // Finishing the update page brings the original scan instance back to the front, so the
        // same screen can be tapped again.
        Host.front().finish();
        assertTrue(Host.front() == scan);
        Ui.tapDevice(scan, garbled);
        Host.idleFor(BleDevice.LINK_DELAY_MS);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("蓝牙状态异常", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void firmwareWithATwoDigitPartAboveTheThresholdConnectsWithoutAnUpdate() {
        ScanActivity scan = Ui.scanScreen();
        BleDevice shutter = new BleDevice("iShutter", "00:11:22:33:44:89", "Newer");
        // "1.10.0" passes only if the parts are compared as numbers. Compared as text, "10" sorts
        // below "3" and would open the update page.
        shutter.set("2a26", "1.10.0".getBytes());
        assertTrue(Ui.connect(scan, shutter) instanceof MainActivity);
    }

    @Test
    public void backAndTheReconnectEntryDisconnectAndReturnToTheScan() {
        ScanActivity scan = Ui.scanScreen();
        BleDevice shutter = new BleDevice("iShutter", "00:11:22:33:44:AA", "Desk");
        Activity main = Ui.connect(scan, shutter);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.front() == scan);
        // Leaving the main screen with back drops the link, as the application reports no
        // connection.
        assertFalse(((ApplicationDelegate) scan.getApplication()).isStillConnection());

        Ui.tapDevice(scan, shutter);
        Host.idleFor(BleDevice.LINK_DELAY_MS);
        main = Host.next();
        // The reconnect entry behaves like back: the scan screen is in front and the connection is
        // gone.
        main.findViewById(R.id.menu_reconnect).performClick();
        Host.idle();
        assertTrue(Host.front() instanceof ScanActivity);
        assertFalse(((ApplicationDelegate) main.getApplication()).isStillConnection());
    }
}
