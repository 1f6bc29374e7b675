package com.minotro.magicaca.protocol;

/**
 * Reports the curve's shot interval and new time range as three int times.
 */
public interface ECurveRangeDelegate {

    // 曲线的时间范围改变
    // cycleTime：拍摄间隔
    // startTime：开始时间
    // endTime：结束时间
    void onCurveRangeParamChanged(int cycleTime, int startTime, int endTime);
}
