/*
 * Float width and height pair, zero by default; the int constructor widens its arguments to float.
 */
package com.minotro.magicaca.tool;

public class ESize {
    public float width = 0;
    public float height = 0;

    public ESize() {

    }

    public ESize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public ESize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
