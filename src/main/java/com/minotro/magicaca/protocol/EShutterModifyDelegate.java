/*
 * One callback passing a shutter's new name.
 */
package com.minotro.magicaca.protocol;

public interface EShutterModifyDelegate {

    void onShutterNameChanged(String name);
}
