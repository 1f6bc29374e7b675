/*
 * Draws a ruler-like row of vertical tick marks, hanging from the top edge, on a light grey
 * background. setNumber and setMargin supply the tick count and the left offset. onDraw rebuilds
 * one shared Path on each pass, spaces the ticks by the gap converted to pixels, and adds a
 * closing long tick after the last one.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class ViewCurveSlider extends View
{
    /**
     * Converted to pixels through the display metrics, so on a density-2 screen the ticks sit 10
     * px apart.
     */
    private final int gap = 5;//默认间隔5dp

    private int m_number = 0;
    private int m_margin = 0;

    private Paint p = new Paint();
    private Path path = new Path();

    public ViewCurveSlider(Context context)
    {
        super(context);
        doInit();
    }

    public ViewCurveSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        doInit();
    }

    private void doInit()
    {
        setBackgroundColor(Color.LTGRAY);
        setWillNotDraw(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        invalidate();
        requestLayout();
    }

    /**
     * Neither setter invalidates, so a new value shows only on the next draw.
     */
    public void setNumber(int val)
    {
        m_number = val;
    }

    public void setMargin(int val)
    {
        m_margin = val;
    }

    public int getGap()
    {
        return (int)getRawSize(gap);
    }

    public float getRawSize(float value)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        path.reset();

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);//画笔宽度
        p.setColor(Color.BLACK);

        int startX,endX;
        startX = m_margin;
        int w = getWidth();
        int h = getHeight();

        endX = startX;

        int hh = h/2;
        int qq = hh/2;
        int unit = 5;//每大小格数量
        int appGap = (int)getRawSize(gap);
        // Ticks 0, 5, 10 and so on reach half the height, the rest a quarter: with number 3,
        // margin 10 and a 10 px gap, ticks fall at x=10 (long), 20 and 30 (short), plus the
        // closing long tick at 40.
        for(int i = 0; i < m_number; i++)
        {
            path.moveTo(endX, 0);

            int target = hh;
            if(i%unit == 0) target = hh;
            else            target = qq;

            path.lineTo(endX, target);

            endX = endX + appGap;
        }
        //尾部补一个整数格
        path.moveTo(endX, 0);
        path.lineTo(endX, hh);

        canvas.drawPath(path, p);
    }
}
