/*
 * Shows a round button made of a circle image with a shutter view centered on top of it, and
 * reports touches on that button to a delegate. A touch on the image is tested against a circle
 * around this view's center. A press inside marks the button selected and calls circlePressed; a
 * release or cancel then calls circleUpHandler or circleClickCancel, depending on where it ends.
 * Size changes rescale the view about its bottom center and pass layout on to the shutter, and the
 * shutter methods forward to that child.
 */
package com.minotro.magicaca.component.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minotro.magicaca.R;
import com.minotro.magicaca.common.EGlobal;
import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.protocol.ECircleDelegate;
import com.minotro.magicaca.tool.ETool;

public class ViewCircle extends EBaseView {
    /**
     * Receives press, release and cancel calls; release and cancel are dropped while it is null.
     */
    public ECircleDelegate delegate = null;

    private Path m_path = new Path();
    private boolean m_selected = false;
    private ImageView m_circle = null;
    private ViewShutter m_shutter = null;

    // 外部通过该变量决定是否通过下面方法更新button选中状态
    public boolean useAutoSelected = true;

    public ViewCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initChildren();
        this.initEventListener();

        this.setClipChildren(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With the pivot at bottom center, scaling by EGlobal.scale grows or shrinks the view
        // upward from its bottom edge around its center column.
        this.setPivotX(w / 2);
        this.setPivotY(h);
        this.setScaleX(EGlobal.scale);
        this.setScaleY(EGlobal.scale);

        this.invalidate();
        // Lets the shutter lay out again for the new size.
        this.doLayout();
    }

    public void doLayout() {
        if (m_shutter != null)
            m_shutter.doLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Despite their names, w and h hold half the width and half the height, which is the
        // center point.
        int w = getWidth() / 2;
        int h = getHeight() / 2;

        // 设置圆形区域用于剪切
        m_path.reset();
        // The radius is half the height, so a 200x160 view is clipped to a circle centered at
        // (100, 80) with radius 80. The clip stays on the canvas after onDraw returns, so it
        // limits whatever is drawn on this canvas afterwards.
        m_path.addCircle(w, h, h, Path.Direction.CCW);

        // 剪切
        canvas.clipPath(m_path);
    }

    private void initChildren() {
        m_circle = new ImageView(this.ctx);
        m_circle.setScaleType(ImageView.ScaleType.FIT_CENTER);
        m_circle.setImageResource(R.drawable.circle_normal);
        this.addView(m_circle);

        m_shutter = new ViewShutter(this.ctx);
        // The shutter is a square of getRawSize(62) per side, centered over the circle image.
        float shutterSize = this.getRawSize(62);
        RelativeLayout.LayoutParams layoutShutter = this.createLayout(shutterSize, shutterSize);
        layoutShutter.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        m_shutter.setLayoutParams(layoutShutter);
        this.addView(m_shutter);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEventListener() {
        // The listener sits on the image, so x and y are in the image's coordinates.
        m_circle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();

                int x = (int) event.getX();
                int y = (int) event.getY();

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // A press outside the circle neither selects the button nor notifies the
                        // delegate.
                        if (isClickInRange(x, y)) {
                            if (useAutoSelected)
                                setCircleSelected(true);

                            if (delegate != null)
                                delegate.circlePressed();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    // Release and cancel are reported even when the press began outside the
                    // circle. Ending inside counts as a completed tap and ending anywhere else as
                    // cancelled. Nothing here clears the selected image, so callers reset it with
                    // setCircleSelected(false).
                    case MotionEvent.ACTION_CANCEL:
                        if (delegate == null)
                            break;
                        if (isClickInRange(x, y)) {
                            delegate.circleUpHandler();
                        } else {
                            delegate.circleClickCancel();
                        }
                        break;
                }

                // Every event is consumed, including presses outside the circle, so the later UP
                // and CANCEL events keep reaching this listener.
                return true;
            }
        });
    }

    /**
     * Inside means strictly closer to (width/2, height/2) than half the width: on a 200-wide view,
     * distance 99 is inside and 100 is not.
     */
    private boolean isClickInRange(int x, int y) {
        Point p1 = new Point(this.getWidth() / 2, this.getHeight() / 2);
        Point p2 = new Point(x, y);

        double distance = ETool.calcPointDistance(p1, p2);
        return distance < this.getWidth() / 2;
    }

    /**
     * Only swaps the image; no delegate is told.
     */
    public void setCircleSelected(boolean selected) {
        m_selected = selected;
        if (m_selected)
            m_circle.setImageResource(R.drawable.circle_selected);
        else
            m_circle.setImageResource(R.drawable.circle_normal);
    }

    public void flushShutter() {
        m_shutter.flushShutter();
    }

    public void openShutter() {
        m_shutter.openShutter();
    }

    public void closeShutter() {
        m_shutter.closeShutter();
    }
}
