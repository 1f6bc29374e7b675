package com.minotro.magicaca.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the iShutter / iSlider device, which is not rebuilt: a simulated BLE peripheral on
 * Robolectric's Bluetooth. It advertises to the app's LE scan, accepts a GATT connection a moment
 * after connectGatt and offers the device's four services (device info, OAD, battery and the
 * shutter's own), answers each read with the value it holds, keeps each value written to it, and
 * sends notifications or drops the link when told to.
 */
public class BleDevice {
    public static final long LINK_DELAY_MS = 300;

    public final String name;
    public final String address;
    public String displayName;
    public int rssi = -45;

    private final Map<String, BluetoothGattCharacteristic> chars = new HashMap<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<String> writes = new ArrayList<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private Runnable pendingLink;
    private int imageBlocks;

    /** A ready device: a current firmware version, battery 80 %, idle, LED off. */
    public BleDevice(String name, String address, String displayName) {
        this.name = name;
        this.address = address;
        this.displayName = displayName;
        service("180a", "2a26");
        service("ffc0", "ffc1", "ffc2");
        service("180f", "2a19");
        service("fff0", "fff1", "fff2", "fff3", "fff4", "fff5", "fff6", "fff7", "fff8", "fff9", "fffa", "fffb", "fffc",
                "fffd", "fffe");
        set("2a26", (isSlider() ? "2.4.26" : "1.3.6").getBytes());
        set("2a19", 80);
        set("fff1", 0);
        set("fff2", 0);
        set("fff3", 1);
        set("fff4", 0, 0);
        set("fff5", 0, 0, 0);
        set("fff6", 0, 0);
        set("fff7", 0, 0, 0);
        set("fff8", 0, 0, 0);
        set("fff9", 0);
        set("fffa", 0, 0, 0, 0);
        set("fffb");
        set("fffc");
        set("fffd", new byte[20]);
        set("fffe", 0);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public boolean isSlider() {
        return name.equalsIgnoreCase("iSlider");
    }

    /** Full UUID of a short id: the OAD ones (ffc0-ffc2) on TI's base, the rest on Bluetooth's. */
    private static String uuid(String shortId) {
        return shortId.startsWith("ffc") ? "f000" + shortId + "-0451-4000-b000-000000000000" : "0000" + shortId + "-0000-1000-8000-00805f9b34fb";
    }

    private void service(String id, String... charIds) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid(id)), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : charIds) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(uuid(c)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            s.addCharacteristic(ch);
            chars.put(c, ch);
        }
        services.add(s);
    }

    /** Sets the value the device holds for a characteristic (short id such as "fff1"). */
    public void set(String id, byte[] value) {
        chars.get(id).setValue(value);
    }

    public void set(String id, int... bytes) {
        byte[] v = new byte[bytes.length];
        for (int i = 0; i < v.length; i++) v[i] = (byte) bytes[i];
        set(id, v);
    }

    /** The value the device holds now. */
    public byte[] value(String id) {
        return chars.get(id).getValue();
    }

    /** Every write the app made, in order, as "fff1 01" (short id, then the bytes in hex). */
    public List<String> writes() {
        return writes;
    }

    /** Sends one advertisement to each LE scan that is running: the scan record holds the display name at bytes 9-28. */
    public void advertise() {
        byte[] record = new byte[31];
        byte[] n = displayName.getBytes();
        System.arraycopy(n, 0, record, 9, Math.min(20, n.length));
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            cb.onLeScan(device, rssi, record);
        }
    }

    public boolean isConnected() {
        return gatt != null && pendingLink == null;
    }

    /** Sets the value and notifies the app, as the device does for fff1, fff4, fffa, 2a19 and ffc2. */
    public void notify(String id, int... bytes) {
        set(id, bytes);
        if (gatt != null) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, chars.get(id));
    }

    /** Drops the link, or refuses the connection the app is waiting for. */
    public void dropLink() {
        if (gatt == null) return;
        BluetoothGatt g = gatt;
        gatt = null;
        if (pendingLink == null) {
            shadowOf(g).notifyDisconnection(address);
        } else {
            radio.removeCallbacks(pendingLink);
            pendingLink = null;
            shadowOf(g).getGattCallback().onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt s = shadowOf(newGatt);
        for (BluetoothGattService service : services) s.addDiscoverableService(service);
        for (String id : new String[] {"fff1", "fff4", "fffa", "2a19", "ffc2"}) {
            s.allowCharacteristicNotification(chars.get(id));
        }
        s.setGattCallback(new Radio(s.getGattCallback()));
        pendingLink = () -> {
            pendingLink = null;
            shadowOf(newGatt).notifyConnection(address);
        };
        radio.postDelayed(pendingLink, LINK_DELAY_MS);
    }

    /**
     * What a write makes the device do. The switch writes (fff3 E0, fff6 8F, fff1 80, fff2 76) put
     * it into its update image, which reports version 0.0.1 (iShutter) or 0.0.2 (iSlider) from the
     * next connection on; an image header on ffc1 makes it ask for block 0 on ffc2, and each block
     * written asks for the next until the last.
     */
    private void onWrite(String id, byte[] value) {
        if (id.equals("fff2") && value[0] == 0x76 && value("fff1")[0] == (byte) 0x80 && value("fff6")[0] == (byte) 0x8f
                && value("fff3")[0] == (byte) 0xe0) {
            set("2a26", (isSlider() ? "0.0.2" : "0.0.1").getBytes());
        } else if (id.equals("ffc1") && value.length == 8) {
            imageBlocks = ((value[2] & 0xff) | (value[3] & 0xff) << 8) / 4;
            notify("ffc2", 0, 0);
        } else if (id.equals("ffc2") && value.length == 18) {
            int next = ((value[0] & 0xff) | (value[1] & 0xff) << 8) + 1;
            if (next < imageBlocks) notify("ffc2", next & 0xff, next >> 8);
        }
    }

    /** Answers the app's GATT requests a moment later, as a device does, noting each write it receives. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        /** Callbacks reach the app later, as on a phone, and not once the app has closed the GATT. */
        private void later(BluetoothGatt g, Runnable callback) {
            radio.post(() -> {
                if (!shadowOf(g).isClosed()) callback.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            later(g, () -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            later(g, () -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            String id = shortId(c.getUuid());
            byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
            StringBuilder sb = new StringBuilder(id);
            for (byte b : v) sb.append(String.format(" %02x", b));
            writes.add(sb.toString());
            later(g, () -> app.onCharacteristicWrite(g, c, status));
            radio.post(() -> onWrite(id, v));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            later(g, () -> app.onDescriptorWrite(g, d, status));
        }
    }

    private static String shortId(UUID u) {
        return u.toString().substring(4, 8);
    }
}
