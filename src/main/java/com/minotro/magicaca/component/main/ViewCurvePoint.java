/*
 * A transparent child view that draws a white dot and serves as one anchor of the curve. It stores
 * its index in the parent's list and can lock either axis, so that setX, setY and updateLocation
 * leave that coordinate unchanged.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.minotro.magicaca.component.EBaseView;

/**
 * 锚点
 */
public class ViewCurvePoint extends EBaseView
{
    /* 当前点的索引 */
    private int m_index = 0;
    /* X轴上是否禁止移动 */
    private boolean m_disableX = false;
    /* Y轴上是否禁止移动 */
    private boolean m_disableY = false;
    /* 画笔 */
    private Paint m_paint = new Paint();

    public ViewCurvePoint(Context context)
    {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * The parent sets this equal to the anchor's list position and uses it to find neighbours.
     */
    public void setIndex(int val)
    {
        m_index = val;
    }

    public int getIndex()
    {
        return m_index;
    }

    public void setXDisable(boolean disable)
    {
        m_disableX = disable;
    }

    public void setYDisable(boolean disable)
    {
        m_disableY = disable;
    }

    @Override
    public void setX(float x)
    {
        // 锚点X轴不可动的情况下，改变x轴的值无效
        if (!m_disableX)
        {
            super.setX(x);
        }
    }

    @Override
    public void setY(float y)
    {
        // 锚点Y轴不可动的情况下，改变y轴的值无效
        if (!m_disableY)
        {
            super.setY(y);
        }
    }

    /**
     * 更新锚点
     *
     * @param p
     */
    public void updateLocation(Point p)
    {
        // Each axis is checked separately, so a locked end anchor still follows in y.
        if (!m_disableX)
        {
            setCenterX(p.x);
        }
        if (!m_disableY)
        {
            setCenterY(p.y);
        }
    }

    /**
     * Implement this to do your drawing.
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        //宽
        int w = getWidth();
        //高
        int h = getHeight();
        //设置画笔颜色
        m_paint.setColor(Color.WHITE);
        //填充
        m_paint.setStyle(Paint.Style.FILL);
        //抗锯齿
        m_paint.setAntiAlias(true);
        // The radius is a sixth of the height: a 30-pixel view gets a dot of radius 5 centred at
        // (15, 15).
        canvas.drawCircle(w / 2, h / 2, h / 6, m_paint);
    }
}
