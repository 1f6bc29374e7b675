package com.minotro.magicaca.protocol;

/**
 * Reports a new time range for the curve as three int times.
 */
public interface ECurveRangeDelegate {

    // 曲线的时间范围改变
    // timePast：曲线初始点过去的时间
    // timeCount：一个整个曲线的时间
    // pointValue：无效点的时间
    void onCurveRangeParamChanged(int timePast, int timeCount, int pointValue);
}
