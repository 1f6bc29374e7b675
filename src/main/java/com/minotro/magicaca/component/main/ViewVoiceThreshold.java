/*
 * Draws a 270-degree sound level gauge: a grey background arc, a threshold arc and a green volume
 * arc, all on one 0 to 140 dB scale, with a ViewVoiceCircle child placed at the end of the
 * threshold arc. Callers feed levels through updateVolume, which tells the delegate whenever a
 * level is above the threshold. startRun makes onDraw request another frame after each draw until
 * stopRun. A touch down followed by moves turns the touch angle into a new threshold, and onDraw
 * then repositions the child and its connecting line to match.
 */
package com.minotro.magicaca.component.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.EVoiceThresholdDelegate;
import com.minotro.magicaca.tool.EColor;

/**
 * 声音阈值控制显示控件
 */
public class ViewVoiceThreshold extends EBaseView
{
/**************************** Field Definitions **********************************/
    public EVoiceThresholdDelegate delegate = null;

    //是否已初始化?
    private boolean hasInit = false;
    //控件尺寸
    private float m_size = 5;
    //指示线长度
    private float m_lineLength = 5;
    //当前音量
    private float m_volume = 0;
    //阈值(触发快门)
    private float m_threshold = 90;
    //是否正在运行?
    private boolean m_running = false;

    //阈值线显示控件
    private ViewVoiceCircle m_circle = null;
    //是否按在控件中?
    private boolean m_isMouseDown = false;
    
    //背景画笔
    private Paint p = new Paint();
    //绘制区域
    private RectF  rect = new RectF();
    //指示线宽度
    private float  LINE_WIDTH = 5;
    //指示线间隙
    private float  gap = 5;
    //音量颜色
    private int    COLOR_VOLUME = Color.rgb(40, 243, 59);
    //阈值颜色
    private int    COLOR_THRESHOLD = EColor.COLOR_SHUTTER;
    //背景颜色
    private int    COLOR_BG = Color.rgb(66, 66, 66);
    //分贝最大值
    private final float VOICE_MAX = 140;
    /**
     * With the 270-degree sweep below, unit is 270 / 140, about 1.93 degrees per dB, so the
     * default threshold of 90 sweeps about 174 degrees. Canvas angles run clockwise from 3
     * o'clock, so the arc starts at the lower left.
     */
    private final float VOICE_MIN = 0;
    //每格角度大小
    private float  unit = 0, startAngle = 135, endAngle = 270;

/**************************** Constructors ***************************************/
    /**
     * 构造函数
     */
    public ViewVoiceThreshold(Context context)
    {
        super(context);
        doInit();
    }

    /**
     * 构造函数
     */
    public ViewVoiceThreshold(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        doInit();
    }

/**************************** Primary Functions **********************************/
    /**
     * 初始化 
     */
    private void doInit()
    {
        // Guards against a repeated call creating a second child view.
        if(hasInit == false)
        {
            hasInit = true;

            //允许子View超出边界绘制
            setClipChildren(false);

            //初始化尺寸
            m_size = getRawSize(30);
            // m_size is also the width and height of the child in initChildren and part of the arc
            // inset in onSizeChanged.
            m_lineLength = getRawSize(5);
            LINE_WIDTH = getRawSize(14);

            //初始化音量格与阈值格子大小
            unit = endAngle / (VOICE_MAX - VOICE_MIN);

            //初始化背景
            setBackgroundColor(Color.TRANSPARENT);

            //初始化子View
            initChildren();
        }
    }

    /**
     * 初始化子View
     */
    private void initChildren()
    {
        //阈值线
        m_circle = new ViewVoiceCircle(ctx);
        // The child is a square of m_size on each side.
        RelativeLayout.LayoutParams layout = createLayout(m_size, m_size);
        m_circle.setLayoutParams(layout);
        addView(m_circle);

        m_circle.invalidate();
    }

    /**
     * View尺寸改变监听
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);

        //更新绘图区域
        float padding = m_size + LINE_WIDTH / 2 + m_lineLength;
        // The inset adds m_size, half the stroke width and m_lineLength, so the round-capped arc
        // stroke sits inward of the child and the line drawn out to it.
        rect.set(padding, padding, w - padding, h - padding);

        //刷新阈值线
        m_circle.invalidate();

        //刷新绘图
        invalidate();
    }


    /**
     * 开始运行
     */
    public void startRun()
    {
        // The invalidate starts the self-repeating onDraw loop.
        m_running = true;
        invalidate();
    }

    /**
     * 停止运行
     */
    public void stopRun()
    {
        // Only clears the flag; the next onDraw requests no further frame, which ends the loop.
        m_running = false;
    }


    /**
     * 更新音量
     */
    public void updateVolume(float val)
    {
        // The volume is neither clamped nor redrawn here; it appears on the next frame. The
        // delegate is called on every call above the threshold, not only when the level first
        // crosses it.
        m_volume = val;
        if(m_volume > m_threshold && delegate != null)
        {
            delegate.overThresholdHandler();
        }
    }


    /**
     * 触屏监听
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean result = false;

        //点击状态
        int action = event.getAction();
        switch(action)
        {
            //触屏移动
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored unless a down was first received by this view.
                if(m_isMouseDown)
                {
                    float xpos = event.getX(), ypos = event.getY();
                    // A redraw is asked for here too, since frames repeat on their own only while
                    // running.
                    touchMoveHandler(xpos, ypos);
                    invalidate();
                    result = true;
                }
                break;

            //按下
            case MotionEvent.ACTION_DOWN:
                // Returning true for the down makes the view receive the following move events.
                m_isMouseDown = true;
                result = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel end the drag and return false.
                m_isMouseDown = false;
                break;
        }

        return result;
    }


    /**
     * 触屏移动处理方法
     */
    private void touchMoveHandler(float xpos, float ypos)
    {
        //控件宽高
        float w = getWidth(), h = getHeight();
        float cx = w / 2, cy = h / 2;

        float startR = (float)(startAngle * Math.PI / 180);

        //起始点
        Point center = new Point();
        center.x = (int)cx;
        center.y = (int)cy;

        //起始点水平基线
        Point start = new Point();
        // The start point lies on the ellipse that fits the view bounds, at startAngle (135
        // degrees, lower left).
        start.x = (int)(cx + w / 2 * Math.cos(startR));
        start.y = (int)(cy + h / 2 * Math.sin(startR));

        //结束点
        Point drag = new Point();
        drag.x = (int)xpos;
        drag.y = (int)ypos;

        //点a、圆心、起始点结束点夹角
        float angle = angleBetweenLines(drag, center, start, center);
        //斜率
        float slopeBase = calcSlope(center, start);
        //斜率
        float slope = calcSlope(drag, center);

        //大于基点
        if(slope >= slopeBase && xpos > cx)
        {
            // acos only gives 0 to 180 degrees, so the slope test picks out drags more than 180
            // degrees clockwise from the start. For a square view, a drag right of center gives
            // 135 degrees; its slope 0 is at least the base slope -1, so it becomes 225 degrees,
            // and 225 / 1.93 is about 117 dB. A drag straight above center stays at 135 degrees,
            // which is 70 dB.
            angle = (float)(Math.PI * 2) - angle;
        }
        //转换角度
        angle = (float)(angle / Math.PI * 180);

        //计算阈值
        m_threshold = angle / unit;

        //最小或最大值限制
        if(m_threshold < VOICE_MIN) m_threshold = VOICE_MIN;
        else if(m_threshold > VOICE_MAX) m_threshold = VOICE_MAX;
    }

    /**
     * 计算斜率
     */
    private float calcSlope(Point start, Point end)
    {
        float sx = start.x, sy = start.y;
        float ex = end.x, ey = end.y;
        // Two points with equal x divide by zero, giving an infinite slope (or NaN when the points
        // coincide).
        return (sy - ey) / (sx - ex);
    }


    /**
     * 计算线段夹角
     */
    private float angleBetweenLines(Point start1, Point start2, Point end1, Point end2)
    {
        float a = start2.x - start1.x;
        float b = start2.y - start1.y;
        float c = end2.x - end1.x;
        float d = end2.y - end1.y;
        // Returns the angle between the vectors start1→start2 and end1→end2 in radians, from 0 to
        // π, as the arccosine of their dot product over the product of their lengths.
        return (float)Math.acos((a * c + b * d) / ((Math.sqrt(a * a + b * b)) * (Math.sqrt(c * c + d * d))));
    }


    /**
     * 开始绘制
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        //宽高
        final int w = getWidth(), h = getHeight();

        //抗锯齿
        p.setAntiAlias(true);
        //画笔端点为圆形
        p.setStrokeCap(Paint.Cap.ROUND);
        
        //绘制背景圆环
        p.setColor(COLOR_BG);
        p.setStrokeWidth(LINE_WIDTH);
        p.setStyle(Paint.Style.STROKE);
        // The background arc always sweeps the full 270 degrees.
        canvas.drawArc(rect, startAngle, endAngle, false, p);

        //绘制阈值圆环
        p.setColor(COLOR_THRESHOLD);
        canvas.drawArc(rect, startAngle, m_threshold * unit, false, p);

        //阈值线位置
        float fixedR = (float)((startAngle + m_threshold * unit) * Math.PI / 180);
        // The child is centered on a radius of w/2 - m_size/2 at the threshold angle, which places
        // it just inside the view edge.
        float xpos = (float)(w / 2 + (w / 2 - m_size / 2) * Math.cos(fixedR));
        float ypos = (float)(h / 2 + (h / 2 - m_size / 2) * Math.sin(fixedR));
        m_circle.setX(xpos - m_circle.getWidth() / 2);
        m_circle.setY(ypos - m_circle.getHeight() / 2);
        
        //阈值外延线
        p.setColor(EColor.COLOR_SHUTTER);
        p.setStrokeWidth(5);
        // The line runs from the child's center to the arc's center radius at the same angle.
        float innerXpos = (float)(w / 2 + rect.width() / 2 * Math.cos(fixedR));
        float innerYpos = (float)(h / 2 + rect.height() / 2 * Math.sin(fixedR));
        canvas.drawLine(xpos, ypos, innerXpos, innerYpos, p);
        
        //绘制音量圆环
        p.setStrokeWidth(LINE_WIDTH);
        p.setColor(COLOR_VOLUME);
        // The volume arc is drawn last, so it lies over the threshold arc.
        canvas.drawArc(rect, startAngle, m_volume * unit, false, p);

        //继续循环刷新
        if(m_running)
        {
            // Requesting another frame from inside onDraw keeps the gauge redrawing continuously
            // until stopRun.
            invalidate();
        }
    }

}
