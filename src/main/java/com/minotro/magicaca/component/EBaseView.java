/*
 * Base RelativeLayout for custom views. It keeps the constructing Context and adds helpers:
 * dp-to-pixel conversion, resource lookups, short toasts, a warning-level log, pixel-based
 * LayoutParams, broadcasting a Serializable under the "data" extra, and positioning by centre
 * point. The centre methods also work before the first layout pass because they fall back to the
 * LayoutParams size, so a view sized with createLayout can be centred right after it is created.
 */
package com.minotro.magicaca.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.Serializable;

/**
 * 所有自定义控件的基类
 */
public class EBaseView extends RelativeLayout {

    protected Context ctx;

    public EBaseView(Context context) {
        super(context);
        ctx = context;
    }

    public EBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx = context;
    }

    // dp转像素
    public float getRawSize(float dp) {
        // The result depends on display density and stays a float: 10 dp at density 2 gives 20.0,
        // so callers round it themselves.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public int getColor(int res) {
        return getResources().getColor(res);
    }

    public String getString(int res) {
        return getResources().getString(res);
    }

    public void showToast(String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    protected void d(String msg) {
        Log.w("magicaca", msg);
    }

    // 像素布局, -1 与 -2 为 MATCH_PARENT 与 WRAP_CONTENT
    public RelativeLayout.LayoutParams createLayout(float w, float h) {
        // Negative values are truncated and kept, so -1 and -2 still reach the layout constants,
        // while positive sizes are rounded, for example 12.6 becomes 13.
        return new RelativeLayout.LayoutParams(w < 0 ? (int) w : Math.round(w), h < 0 ? (int) h : Math.round(h));
    }

    public void sendMsg(String action, Serializable data) {
        Intent intent = new Intent(action);
        intent.putExtra("data", data);
        // Receivers match on the action string and read the payload from the "data" extra.
        ctx.sendBroadcast(intent);
    }

    // 布局前尺寸取自 LayoutParams
    private int sizeOf(int measured, boolean width) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // getWidth and getHeight return 0 before layout, so a positive measured size wins and
        // otherwise the requested size is used. The max clamps MATCH_PARENT and WRAP_CONTENT to 0,
        // so such a view is placed as if it had no size.
        if (measured > 0 || lp == null) return measured;
        return Math.max(0, width ? lp.width : lp.height);
    }

    public void setCenterX(int x) {
        // Uses integer halving: a width of 25 centred at x 100 puts the left edge at 100 - 12 =
        // 88.
        setX(x - sizeOf(getWidth(), true) / 2);
    }

    public void setCenterY(int y) {
        setY(y - sizeOf(getHeight(), false) / 2);
    }

    public void setCenter(Point p) {
        setCenterX(p.x);
        setCenterY(p.y);
    }

    public Point getCenter() {
        // Inverts setCenter with the same halving: a left edge of 88 and a width of 25 give back
        // 88 + 12 = 100.
        return new Point((int) getX() + sizeOf(getWidth(), true) / 2, (int) getY() + sizeOf(getHeight(), false) / 2);
    }
}
