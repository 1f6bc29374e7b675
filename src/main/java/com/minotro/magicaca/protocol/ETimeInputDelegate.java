package com.minotro.magicaca.protocol;

/**
 * Time input callback; it receives the id of the input that changed.
 */
public interface ETimeInputDelegate {

    void timeChangedHandler(int id);
}
