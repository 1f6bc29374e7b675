/*
 * One callback; index is a long while the other numbers are ints.
 */
package com.minotro.magicaca.protocol;

public interface ECurveDelegate {

    // 设定曲线的信息发生变化
    // title：标题
    // index：对应的是时间和拍摄间隔的索引
    // value：更新的值
    // timeChange：true为更新的是时间，false更新的是间隔
    void curveInfoChange(int title, long index, int value, boolean timeChange);
}
