/*
 * Draws a ruler-like scale with no child views. It draws a horizontal center line across the width
 * less the margins. It draws maxTick long ticks in the upper half, each with quarter-height minor
 * ticks, ending at the right edge of the scale.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;

public class ViewTickBG extends EBaseView {

    private boolean isInit = false;
    public int rightMargin = 0;
    /**
     * Number of unit steps the usable width is divided into. Ticks fill only the last maxTick of
     * these steps.
     */
    public int maxValue = 12;

    private int maxTick = 10;
    private int unit = 0;

    private Paint p = new Paint();

    public ViewTickBG(Context context) {
        super(context);
        doInit();
    }

    public ViewTickBG(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInit();
    }

    private void doInit(){
        if (!isInit){
            isInit = true;
            // Lets onDraw run for this container, which would otherwise skip drawing itself.
            setWillNotDraw(false);
            initChildren();
        }

    }

    private void initChildren(){

    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        // 画线
        int w = getWidth() - rightMargin;
        int h = getHeight();
        float halfH = h / 2;

        // rightMargin is taken off again here. With width 400, rightMargin 20 and maxValue 12: w =
        // 380, unit = 360 / 12 = 30, minUnit = 7.5.
        unit = (w - rightMargin) / maxValue;
        float minUnit = unit / 4f;

        // 框线
        int strokeWidth = (int)getRawSize(1);
        p.setStrokeWidth(strokeWidth);

        // 中心实线
        p.setColor(getColor(R.color.slider_storke));
        canvas.drawLine(0, halfH, w - rightMargin, halfH, p);

        // Ticks start after the first maxValue − maxTick steps. With 12 and 10 and unit 30, the
        // first long tick is at 60.
        float xPos = (maxValue - maxTick) * unit;

        for (int i = 0; i < maxTick; i++){

            // Long line
            canvas.drawLine(xPos, 0, xPos, halfH, p);

            // j runs 0 to 3, so the first minor tick sits under the long tick and three more
            // follow at quarter steps.
            for (int j = 0; j <= 3;j++){
                // Short line
                float tempXpos = xPos + j * minUnit;
                canvas.drawLine(tempXpos, 0, tempXpos, halfH / 2.0f, p);
            }

            xPos += unit;
        }

        // Closing long tick after the loop. In the example it falls at 60 + 10 × 30 = 360.
        canvas.drawLine(xPos, 0, xPos, halfH, p);

    }
}
