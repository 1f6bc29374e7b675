/*
 * Animates a voice waveform made of five sine curves across the view, each pinched to the vertical
 * middle at both edges. The first curve is drawn in white; the others use the shutter color and
 * get fainter, and their amplitude shrinks until the last one is inverted. updateMeter turns a
 * decibel level into the amplitude that scales every curve, and onSizeChanged records the size the
 * curves span. onDraw shifts the phase and invalidates itself after every frame, so the waves keep
 * moving.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.tool.EColor;

/**
 * 声波动画显示控件
 */
public class ViewVoiceWave extends View
{
/**************************** Field Definitions **********************************/
    //是否已初始化?
    private boolean hasInit = false;
    //最小振幅
    private static final float MIN_AMPLITUDE=0.01f;
    //主波线宽
    private float mPrimaryWidth=2;
    //副波线宽
    private float mSecondaryWidth=1.5f;
    //主波颜色
    private int mWaveColor=Color.WHITE;
    //副波颜色
    private int mSecWaveColor= EColor.COLOR_SHUTTER;
    //振幅
    private float mAmplitude=1;
    //密度
    private float mDensity=25;
    //波数
    private float mWaveCount = 5;
    //频率
    private float mFrequency=1.5f;
    //相移
    private float mPhaseShift=-0.2f;
    //初相
    private float mPhase=0;
    //View宽度
    private float w=0f;
    //View高度
    private float h=0f;
    //主波画笔
    private Paint mPrimaryPaint;
    //副波画笔
    private Paint mSecondaryPaint;
    //波的Path
    private Path mPath;

/**************************** Constructors ***************************************/
    public ViewVoiceWave(Context context)
    {
        super(context);
        doInit();
    }

    public ViewVoiceWave(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        doInit();
    }

/**************************** Primary Functions **********************************/
    private void doInit()
    {
        // Makes a repeated call a no-op, so the paints and path are created only once.
        if(hasInit == false)
        {
            hasInit = true;

            mPrimaryPaint=new Paint();
            mPrimaryPaint.setStrokeWidth(mPrimaryWidth);
            mPrimaryPaint.setAntiAlias(true);
            mPrimaryPaint.setStyle(Paint.Style.STROKE);
            mPrimaryPaint.setColor(mWaveColor);

            mSecondaryPaint=new Paint();
            mSecondaryPaint.setStrokeWidth(mSecondaryWidth);
            mSecondaryPaint.setAntiAlias(true);
            mSecondaryPaint.setStyle(Paint.Style.STROKE);
            mSecondaryPaint.setColor(mSecWaveColor);

            mPath=new Path();

        }
    }

    /**
     * 更新音量
     * @param val 音量值(分贝)，换算为振幅
     */
    public void updateMeter(float val)
    {
        // 80 dB gives 1, 60 gives 0.1 and 100 gives 10. Below 40 dB the result is held at 0.01. No
        // redraw is needed because onDraw loops on its own.
        mAmplitude = Math.max((float)Math.pow(10.0, (val - 80.0f) / 20.0f), MIN_AMPLITUDE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        this.w=w;
        this.h=h;

        // The vertical scale is reset from EGlobal.scale on every size change.
        setScaleY(EGlobal.scale);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float mid = h * 0.5f;
        float width = w * 0.5f;
        // At amplitude 1 the main wave peaks a quarter of the height minus 4 px from the middle;
        // for h = 200 that is 46 px.
        float maxAmplitude = mid / 2 - 4;

        for(int l = 0; l < mWaveCount; l++)
        {
            float progress = 1.0f - l / mWaveCount;
            // Across the five curves this factor is 1, 0.7, 0.4, 0.1 and -0.2, so the last curve
            // is inverted.
            float normalAmplitude = (1.5f * progress - 0.5f) * mAmplitude;
            // This gives alpha 255, 221, 187, 153 and 119. Only the secondary paint uses it, so
            // the first curve stays opaque.
            float multiplier = (float)Math.min(1.0, progress / 3.0f * 2.0f + 1.0f / 3.0f);

            if(l != 0)
            {
                mSecondaryPaint.setAlpha((int)(multiplier * 255));
            }

            mPath.reset();//Path必须reset不然就保持上一次的数据了

            // Samples every 25 px up to the first x at or beyond w, so the curve reaches the right
            // edge.
            for(int x = 0; x < w + mDensity; x += mDensity)
            {
                // The parabola is 0 at x = 0 and x = w and 1 at the center; for w = 400, x = 100
                // gives 0.75.
                float scaling = (float)-Math.pow(1 / width * (x - width), 2) + 1;
                // Fits 1.5 cycles across the width, offset by the moving phase.
                float sinResultFloat = (float)Math.sin(2 * Math.PI * (x / w) * mFrequency + mPhase);
                float y = scaling * maxAmplitude * normalAmplitude * sinResultFloat + mid;
                if(x == 0)//初始化曲线起点
                {
                    mPath.moveTo(x, y);
                }
                else//画曲线
                {
                    mPath.lineTo(x, y);
                }
            }

            if(l == 0)//主线比较清楚
            {
                canvas.drawPath(mPath, mPrimaryPaint);
            }
            else//暗淡的线
            {
                canvas.drawPath(mPath, mSecondaryPaint);
            }
        }

        // The phase drops by 0.2 radians per frame, and the invalidate below asks for the next
        // frame.
        mPhase += mPhaseShift;

        invalidate();
    }
}
