/*
 * Holds a string key and a byte array; when only the key is given, the array stays empty.
 */
package com.minotro.magicaca.entry;

public class EActionNode {
    public String UUID = "";
    public byte[] values = new byte[0];

    public EActionNode(String uuid) {
        UUID = uuid;
    }

    public EActionNode(String uuid, byte[] vals) {
        UUID = uuid;
        values = vals;
    }
}
