/*
 * Draws one blade of a shutter and animates its rotation between two angles. resetTransform
 * derives a base angle from layerIndex and places the blade, without animation, at the rest angle
 * (base plus openRotation). openShutter animates to the base angle and closeShutter animates back
 * to the rest angle, each over duration milliseconds. flushShutter opens the blade, and the shared
 * listener closes it again when that animation ends; isOpen and isFlush carry this state between
 * the calls. onDraw fills a triangle for the top blade and a rectangle for the others, each with a
 * black left edge.
 */
package com.minotro.magicaca.component.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

class Layer extends RelativeLayout {
    public static final int COLOR_SHUTTER = Color.argb(255, 31, 164, 249);

    /**
     * Read by resetTransform, so assign it before that call.
     */
    public int layerIndex = 0;
    /**
     * Selects the triangular shape in onDraw instead of the full rectangle.
     */
    public boolean isTopLayer = false;

    /**
     * Base angle in whole degrees, set only by resetTransform; it stays 0 until then, so open and
     * close before a reset turn around 0.
     */
    private int initRotation = 0;
    private boolean hasInit = false;
    private int targetRotation = 0;
    /**
     * Degrees added to the base angle for the rest position; openShutter drops it and closeShutter
     * adds it back.
     */
    private int openRotation = 28;
    private boolean isOpen = false;
    private boolean isFlush = false;
    private final int duration = 200;
    /**
     * Shared by every animator this view starts, and only the end callback acts. When a flush's
     * opening animation ends it starts the close; when that close ends isOpen is false, so nothing
     * further starts.
     */
    private Animator.AnimatorListener listener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
            if (isOpen && isFlush)
                closeShutter();
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };
    private Paint p;
    private Path path;

    public Layer(Context context) {
        super(context);

        p = new Paint();
        path = new Path();

        doInit();
    }

    public Layer(Context context, AttributeSet attrs) {
        super(context, attrs);

        p = new Paint();
        path = new Path();

        doInit();
    }

    private void doInit() {
        if (!hasInit) {
            hasInit = true;

            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void resetTransform() {
        // Each index step adds another quarter of pi in the negative direction: index 0 gives
        // about -45 degrees and index 1 about -90, and the int cast drops any fraction toward
        // zero.
        float r = (float) -((layerIndex + 1) * Math.PI / 4);
        initRotation = (int) (r / Math.PI * 180);

        this.setRotation(initRotation + openRotation);
    }

    public void flushShutter() {
        // The flag is set before the opening starts, so the listener sees it when that animation
        // ends.
        isFlush = true;
        openShutter();
    }

    public void openShutter() {
        isOpen = true;

        targetRotation = initRotation;
        doAnimation();
    }

    public void closeShutter() {
        isOpen = false;

        targetRotation = initRotation + openRotation;
        doAnimation();

        // Cleared after the close starts, so a later plain openShutter is not followed by an
        // automatic close.
        isFlush = false;
    }

    private void doAnimation() {
        // With a single value the animator runs from the view's current rotation, so a blade
        // caught mid-turn continues from where it is.
        ObjectAnimator ani = ObjectAnimator.ofFloat(this, "rotation", targetRotation);
        ani.addListener(listener);
        ani.setDuration(duration);
        ani.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        p.setAntiAlias(true);
        p.setStrokeWidth(2);

        // The path is reused on every frame, so it is emptied before being rebuilt.
        path.reset();

        // The top blade is a triangle with corners at top-left, top-right and 90% down the left
        // edge; on a 100x100 view the third corner is (0, 90).
        if (isTopLayer) {
            p.setColor(COLOR_SHUTTER);
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(0, h * 0.9f);
            path.lineTo(0, 0);

            canvas.drawPath(path, p);
            p.setColor(Color.BLACK);
            canvas.drawLine(0, h * 0.9f, 0, 0, p);
        } else {
            // The other blades fill the whole view bounds.
            path.moveTo(0, 0);
            path.lineTo(w, 0);
            path.lineTo(w, h);
            path.lineTo(0, h);
            path.lineTo(0, 0);

            p.setColor(COLOR_SHUTTER);
            canvas.drawPath(path, p);

            // 直线分界
            p.setColor(Color.BLACK);
            canvas.drawLine(0, h, 0, 0, p);
        }
    }
}
