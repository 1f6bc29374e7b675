/*
 * Callbacks for the start, end and cancellation of a press.
 */
package com.minotro.magicaca.protocol;

public interface ECircleDelegate {

    // 点击事件开始
    void circlePressed();

    // 点击事件结束
    void circleUpHandler();

    // 点击事件取消
    void circleClickCancel();
}
