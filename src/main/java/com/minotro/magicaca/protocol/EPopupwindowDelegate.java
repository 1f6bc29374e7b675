package com.minotro.magicaca.protocol;

/**
 * A single popup click callback carrying an int state chosen by the popup.
 */
public interface EPopupwindowDelegate {
    void popupClickHandler(int state);
}
