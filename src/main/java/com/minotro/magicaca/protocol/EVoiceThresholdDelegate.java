/*
 * One no-argument callback fired when a threshold is exceeded.
 */
package com.minotro.magicaca.protocol;

public interface EVoiceThresholdDelegate {

    void overThresholdHandler();
}
