/*
 * Draws a progress bar as one horizontal line through the middle of the view, as thick as the view
 * is tall, whose length is the current step times the width of one step. onSizeChanged caches the
 * size, updateProgress turns the cached width into a per-step width and asks for a redraw, and
 * onDraw multiplies it out, so calling updateProgress before the first size change leaves the step
 * width at 0.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.tool.EColor;

public class ViewProgress extends EBaseView
{

    //////////////////////////////////////////////////////////////////////////////////////
    // my component

    private float w = 0;

    private float h = 0;

    private int current = 0;

    private int total = 0;

    private float unit = 0;

    private Paint m_paint = null;

    //////////////////////////////////////////////////////////////////////////////////////
    // main methods

    public ViewProgress ( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setBackgroundColor( Color.DKGRAY );
    }

    @Override protected void onSizeChanged ( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );

        this.w = w;
        this.h = h;
    }

    public void updateProgress ( int current, int total )
    {
        this.current = current;
        // Example: width 300 and total 10 give 30 per step, and current 4 then draws to x 120. The
        // step width is not recomputed on later size changes.
        this.unit = this.w / total;
        this.total = total;
        invalidate();
    }

    @Override protected void onDraw ( Canvas canvas )
    {
        super.onDraw( canvas );

        if ( m_paint == null )
        {
            m_paint = new Paint();
            m_paint.setStrokeWidth( h );
            m_paint.setColor( EColor.COLOR_SHUTTER );
            m_paint.setStyle( Paint.Style.STROKE );
        }
        float xPos = this.unit * this.current;

        canvas.drawLine( 0, this.h / 2, xPos, this.h / 2, m_paint );
    }
}
