package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the WheelPicker library, which no package registry serves: a vertical wheel that shows
 * the items of setData around the selected one and moves the selection by one item for each item
 * height dragged. Only the members the app calls are here.
 */
public class WheelPicker extends View {
    private List<?> m_data = new ArrayList<Object>();
    private int m_position = 0;
    private float m_downY = 0;
    private int m_downPosition = 0;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float m_itemHeight;

    public WheelPicker(Context context) {
        this(context, null);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_itemHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        m_paint.setTextAlign(Paint.Align.CENTER);
        m_paint.setTextSize(m_itemHeight / 2);
    }

    public void setData(List data) {
        m_data = data;
        m_position = 0;
        invalidate();
    }

    public int getCurrentItemPosition() {
        return m_position;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_downY = event.getY();
                m_downPosition = m_position;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Dragging up brings the next items into the middle.
                int steps = Math.round((m_downY - event.getY()) / m_itemHeight);
                m_position = Math.max(0, Math.min(m_data.size() - 1, m_downPosition + steps));
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        for (int i = 0; i < m_data.size(); i++) {
            float y = centerY + (i - m_position) * m_itemHeight;
            if (y < -m_itemHeight || y > getHeight() + m_itemHeight) continue;
            m_paint.setColor(i == m_position ? Color.BLACK : Color.GRAY);
            canvas.drawText(String.valueOf(m_data.get(i)), getWidth() / 2f, y + m_paint.getTextSize() / 3, m_paint);
        }
    }
}
