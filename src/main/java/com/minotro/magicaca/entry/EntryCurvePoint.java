/*
 * Integer x and y values plus an index, all set together by the constructor.
 */
package com.minotro.magicaca.entry;

/**
 * 设定曲线的点
 */
public class EntryCurvePoint {
    public int xVal = 0;
    public int yVal = 0;
    public int pointIndex = 0;

    public EntryCurvePoint(int x, int y, int index) {
        xVal = x;
        yVal = y;
        pointIndex = index;
    }

}
