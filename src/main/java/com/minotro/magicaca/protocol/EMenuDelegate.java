/*
 * Two callbacks: switch to the current task, or stop it.
 */
package com.minotro.magicaca.protocol;

public interface EMenuDelegate {

    void menuSwitchToCurrentTask();

    void menuStopCurrentTask();
}
