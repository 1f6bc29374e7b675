/*
 * Draws one anchor point of a curve as a filled circle and carries its index and its X (time) and
 * Y (exposure) values, which only the setters change and which do not affect drawing. Size comes
 * from square LayoutParams, and placement uses the base view's centring. Before the first layout,
 * setPointSize therefore has to run before setLocation, or the point is centred as if zero-sized.
 * Highlighting switches the fill colour and requests a redraw.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.minotro.magicaca.component.EBaseView;

/**
 * 曲线上的锚点, 保存其索引与 X(时间)/Y(曝光) 值
 */
public class ECurvePoint extends EBaseView {
    private int m_index = 0;
    private int m_xVal = 0;
    private int m_yVal = 0;
    private boolean m_highLight = false;
    private Paint m_paint = new Paint();

    public ECurvePoint(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, so without this the circle would never be painted.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
        m_paint.setAntiAlias(true);
        m_paint.setStyle(Paint.Style.FILL);
    }

    public void setIndex(int val) {
        m_index = val;
    }

    public int getIndex() {
        return m_index;
    }

    public void setXVal(int val) {
        m_xVal = val;
    }

    public int getXVal() {
        return m_xVal;
    }

    public void setYVal(int val) {
        m_yVal = val;
    }

    public int getYVal() {
        return m_yVal;
    }

    // 点的尺寸(像素)
    public void setPointSize(int size) {
        // Goes through createLayout, so the size is also what the centring helpers use before
        // layout.
        setLayoutParams(createLayout(size, size));
    }

    public void setLocation(Point p) {
        setCenter(p);
    }

    public void setLocation(int x, int y) {
        setCenter(new Point(x, y));
    }

    public void setHighLight(boolean val) {
        m_highLight = val;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        m_paint.setColor(m_highLight ? Color.rgb(255, 160, 0) : Color.WHITE);
        // The radius is a third of the shorter side: a 30-pixel point draws a radius-10 circle at
        // 15,15, which leaves a transparent margin around it.
        canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 3, m_paint);
    }
}
