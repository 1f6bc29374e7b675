/*
 * A plain View that draws a white filled circle filling the shorter side of its bounds; it has no
 * touch handling, so dragging depends on whoever moves it.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 声音阈值的拖动圆点
 */
public class ViewVoiceCircle extends View {
    private Paint m_paint = new Paint();

    public ViewVoiceCircle(Context context) {
        super(context);
        m_paint.setAntiAlias(true);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 40 by 30 view draws a radius-15 circle centred at 20,15.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, Math.min(getWidth(), getHeight()) / 2, m_paint);
    }
}
