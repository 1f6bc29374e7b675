package com.minotro.magicaca.protocol;

/**
 * Time input callback; it receives a single int, addCount, for each change.
 */
public interface ETimeInputDelegate {

    void timeChangedHandler(int addCount);
}
