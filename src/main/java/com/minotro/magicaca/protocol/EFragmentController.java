/*
 * Hooks for hiding the keyboard, clearing focus, initialising, reading the app mode as an int, and
 * task and timer events.
 */
package com.minotro.magicaca.protocol;

public interface EFragmentController {
    void hideKeyBoard();

    void setFocusOut();

    void doInit();

    int getAppMode();

    void taskLeftTimeUpdateHandler();

    void shotTimesUpdateHandler();

    void taskCompleteHandler();

    void gloablTimerStepHandler();
}
