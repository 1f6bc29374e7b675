package com.minotro.magicaca.protocol;

/**
 * A single popup click callback carrying the id the popup was shown with.
 */
public interface EPopupwindowDelegate {
    void popupClickHandler(int id);
}
