/*
 * One callback reporting a switch's new checked state.
 */
package com.minotro.magicaca.protocol;

public interface ESwitchDelegate {
    void switchChangedHandler(boolean isChecked);
}
