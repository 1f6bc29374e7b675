/*
 * An EditText that, after its normal drawing, strokes a 2 px line along its bottom edge in the
 * shutter colour.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.minotro.magicaca.tool.EColor;

public class ViewEditText extends EditText
{
    private Paint m_paint = null;

    public ViewEditText(Context context)
    {
        super(context);
    }

    public ViewEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ViewEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The paint is built lazily on the first draw and reused for every later one.
        if(m_paint == null)
        {
            m_paint = new Paint();

            m_paint.setColor(EColor.COLOR_SHUTTER);
            m_paint.setStyle(Paint.Style.STROKE);
            m_paint.setStrokeWidth(2);
        }

        // The line is drawn at height-1 so it lies inside the view's bounds rather than past them.
        canvas.drawLine(0, getHeight()-1, getWidth()-1, getHeight()-1, m_paint);
    }
}
