/*
 * Curve settings: a time range, a repeat count, lists of times and intervals, and the points
 * placed on screen.
 */
package com.minotro.magicaca.entry;

import java.util.ArrayList;
import java.util.List;

/**
 * 设定曲线
 */
public class EntryCurve implements Cloneable {
    public int rangeStart = 0;  // 存储的第一个点的时间，默认为整个曲线的起点
    public int rangeEnd = 0;  // 存储的最后一个点的时间，默认为册数曲线的终点
    public int firstPointX = 0;  // 第一个点代表的时间，默认为曲线的起点
    public int cycleTime = 1;  // 曲线的重复次数
    public List<Integer> pointArray = new ArrayList<>();  // 时间数组
    public List<Integer> intervalArray = new ArrayList<>();  // 快门间隔数组

    // 界面操作变量
    public List<EntryCurvePoint> points = new ArrayList<>();  // 存储界面上绘制的点

    /**
     * Returns the sum of every intervalArray entry, or 0 for an empty list; pointArray is never
     * read.
     */
    public int getPhotoNumber() {
        int result = 0;
        for (int i = 0; i < intervalArray.size(); i++) {
            result += intervalArray.get(i);
        }
        return result;
    }
}
