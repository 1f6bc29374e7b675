/*
 * Callbacks for Bluetooth service binding, found devices, connection results, power-off, debug
 * text, battery, and task time, shot count and completion; the last three also appear in
 * EFragmentController.
 */
package com.minotro.magicaca.protocol;

import com.minotro.magicaca.entry.EBluetoothDevice;

public interface ESubViewController {

    void bleServiceBindingSuccess();

    void deviceFindedHandler(EBluetoothDevice device);

    void deviceConnectFailedHandler();

    void deviceConnectedHandler();

    void blePowerOffHandler();

    void bleDebugInfoUpdate(String message);

    void battaryUpdateHandler();

    void taskLeftTimeUpdateHandler();

    void shotTimesUpdateHandler();

    void taskCompleteHandler();
}
