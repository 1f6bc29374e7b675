/*
 * Four no-argument callbacks to show or hide a curve and a menu.
 */
package com.minotro.magicaca.protocol;

public interface EDelayAdvanceDelegate {
    void onCurveShow();

    void onCurveHide();

    void showMenu();

    void hideMenu();
}
