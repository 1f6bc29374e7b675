/*
 * Toggles a custom panel and signals the end of a countdown and of an action.
 */
package com.minotro.magicaca.protocol;

public interface ESliderDelegate {

    void showCustomePanel(boolean isShow);

    void sliderCountDownEnd();

    void sliderActionEnd();
}
