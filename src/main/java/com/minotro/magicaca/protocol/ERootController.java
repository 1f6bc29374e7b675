/*
 * Contract for the Bluetooth link and the app shell: exit, scanning, connecting and reconnecting
 * by address, reading and writing values as EActionNode lists, connection and availability
 * queries, cancelling notifications and a hardware update. It also hands out the EBle instance and
 * accepts activities and the current ESubViewController.
 */
package com.minotro.magicaca.protocol;

import com.minotro.magicaca.BaseActivity;
import com.minotro.magicaca.core.EBle;
import com.minotro.magicaca.entry.EActionNode;

import java.util.List;

public interface ERootController {

    void exit();

    boolean isConnectable();

    boolean startScan();

    boolean stopScan();

    boolean connectDevice(String address);

    boolean disconnectDevice();

    void closeBluetooth();

    void rebootBluetooth();

    void reconnectDevice();

    void setReadingStatus(int status);

    void addActivity(BaseActivity activity);

    void registerCurrentSubview(ESubViewController subview);

    EBle getBle();

    void readCharValues(List<EActionNode> nodes);

    void writeCharValues(List<EActionNode> nodes);

    void switchToUpdateMode();

    boolean isBleServiceAvailable();

    boolean isBleFree();

    boolean isStillConnection();

    void cancelNotify();

    void updateHardware();
}
