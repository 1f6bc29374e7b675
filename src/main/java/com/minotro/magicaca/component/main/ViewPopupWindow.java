/*
 * A full-size overlay that slides down to show a title and a round button, then slides back up
 * when the button is tapped. showPopup records a task id, sets the texts and animates the view's y
 * to 0. The button click hands that id to the delegate and calls closePopup, which animates y to
 * minus the view's height. Both paths cancel any running animation first, so two animators never
 * drive y at once, and onTouchEvent returns true so this view consumes every touch that reaches
 * it.
 */
package com.minotro.magicaca.component.main;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.component.style.ERoundRectDrawable;
import com.minotro.magicaca.protocol.EPopupwindowDelegate;
import com.minotro.magicaca.tool.EColor;

public class ViewPopupWindow extends EBaseView
{
    public EPopupwindowDelegate delegate = null;

    private boolean hasInit = false;

    private Paint p = new Paint();
    private Path path = new Path();

    /**
     * Height of the bottom band the curve dips into; set from getRawSize(100) in doInit.
     */
    private float marginBottom = 0;

    private ObjectAnimator m_ani = null;

    /**
     * Passed back through popupClickHandler so the caller can match the tap to its request; it
     * stays -1 until showPopup sets it.
     */
    private int m_taskId = -1;
    private boolean m_isPop = false;

    private TextView m_title = null;
    private TextView m_button = null;

    public ViewPopupWindow(Context context)
    {
        super(context);
        doInit();
    }

    public ViewPopupWindow(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        doInit();
    }

    private void doInit()
    {
        if(hasInit == false)
        {
            hasInit = true;

            initChildren();

            marginBottom = getRawSize(100);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        // The paint keeps its default fill style, so the path is filled rather than outlined.
        p.setColor(EColor.COLOR_POPUP_WINDOW);

        path.reset();

        path.moveTo(0, 0);
        path.lineTo(0, h-marginBottom);
        // The bottom edge bows downward: a cubic from (0, h-marginBottom) to (w, h-marginBottom)
        // with its second control point at (w/2, h), so the curve dips toward the bottom edge
        // without reaching it.
        path.cubicTo(0, h-marginBottom, w/2, h, w, h-marginBottom);
        path.lineTo(w, 0);
        path.lineTo(0, 0);

        canvas.drawPath(path, p);
    }

    public boolean isPop()
    {
        return m_isPop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return true;
    }

    public void showPopup(String title, String btnName, int taskId)
    {
        setVisibility(View.VISIBLE);
        m_isPop = true;
        m_taskId = taskId;

        m_title.setText(title);
        m_button.setText(btnName);

        if(m_ani != null) m_ani.cancel();

        m_ani = ObjectAnimator.ofFloat(this, "y", 0);
        m_ani.setDuration(300);
        m_ani.start();
    }

    public void closePopup()
    {
        // The flag drops at once, before the animation ends, and visibility stays VISIBLE; the
        // view is only moved up.
        m_isPop = false;

        if(m_ani != null) m_ani.cancel();

        // Moving y to -getHeight() places the whole view just above its parent's top edge.
        m_ani = ObjectAnimator.ofFloat(this, "y", -getHeight());
        m_ani.setDuration(300);
        m_ani.start();
    }

    private void initChildren()
    {
        m_title = new TextView(ctx);
        m_title.setTextColor(Color.WHITE);
        m_title.setGravity(Gravity.CENTER);
        m_title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        RelativeLayout.LayoutParams layoutTitle = createLayout(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutTitle.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutTitle.setMargins(0, (int)getRawSize(80), 0, 0);

        m_title.setLayoutParams(layoutTitle);

        addView(m_title);

        m_button = new TextView(ctx);

        float buttonSize = getRawSize(80);

        ERoundRectDrawable bgButton = new ERoundRectDrawable(buttonSize/2, EColor.COLOR_SHUTTER);

        m_button.setBackground(bgButton);
        m_button.setTextColor(Color.WHITE);
        m_button.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams layoutButton = createLayout(buttonSize, buttonSize);
        layoutButton.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        layoutButton.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutButton.setMargins(0, 0, 0, (int)getRawSize(80));

        m_button.setLayoutParams(layoutButton);

        addView(m_button);

        m_button.setOnClickListener(
            new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The delegate hears the tap before the close animation starts.
                    if(delegate != null) delegate.popupClickHandler(m_taskId);
                    closePopup();
                }
            }
        );
    }
}
