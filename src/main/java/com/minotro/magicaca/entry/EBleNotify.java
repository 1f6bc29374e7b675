/*
 * Serializable pair of a string key and a byte array; the array starts null, not empty.
 */
package com.minotro.magicaca.entry;

import java.io.Serializable;

public class EBleNotify implements Serializable {
    public String uuid = "";
    public byte[] val = null;

    public EBleNotify(String uuid, byte[] val) {
        this.uuid = uuid;
        this.val = val;
    }
}
