/*
 * Serializable record built from a BluetoothDevice, a signal strength and a name, with a boolean
 * flag that starts false.
 */
package com.minotro.magicaca.entry;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public class EBluetoothDevice implements Serializable {
    private static final long serialVersionUID = 3997863034394127152L;

    public int rssi = 0;
    public String UUID = "";
    public String name = "";

    public boolean isSlider = false;

    public EBluetoothDevice(int rssi, BluetoothDevice device, String name) {
        this.rssi = rssi;
        // UUID stores the device's hardware address, not a service UUID.
        UUID = device.getAddress();
        this.name = name;
    }


}
