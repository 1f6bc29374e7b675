/*
 * Animates a row of five circles as a connecting indicator. startAnimate starts a Handler callback
 * that reposts itself every 300 ms and calls postInvalidate while isRunning holds; stopAnimate
 * clears the flag, drops pending callbacks and resets the step. Each onDraw paints one frame, then
 * advances the step, so the largest, brightest circle moves one slot right per frame with fainter
 * ones trailing to its left.
 */
package com.minotro.magicaca.component.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;

import com.minotro.magicaca.component.EBaseView;
import com.minotro.magicaca.tool.EColor;

public class ViewConnectingProgress extends EBaseView {

	private Handler aniHandler = new Handler();
	
	private boolean isRunning = false;
	/**
	 * Frame step 0 to 5; the value 5 matches no circle index, so that frame shows all five dimmed.
	 */
	private int mainIndex = 0;
	
	private Paint paint = new Paint();
	private Paint clearPaint = new Paint();
	private Bitmap clearBM = null;
	
	public ViewConnectingProgress(Context ctx) {
		super(ctx);
		doInit();
	}
	
	public ViewConnectingProgress(Context ctx, AttributeSet attrs) {
		super(ctx,attrs);
		doInit();
	}
	
	private void doInit()
	{
		setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);
	}
	
	public void startAnimate()
	{
		isRunning = true;
		doAnimate();
	}
	
	public void doAnimate()
	{		
		aniHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				if (isRunning)
				{
					reDraw();
					aniHandler.postDelayed(this, 300);	
				}
			}
			
		}, 300);
	}
	
	private void reDraw()
	{
		postInvalidate();
	}
	
	public void stopAnimate()
	{
		isRunning = false;
		aniHandler.removeCallbacksAndMessages(null);
		mainIndex = 0;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int w = this.getWidth();
		int h = this.getHeight();
		
		if (clearBM == null) {
			clearBM = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			clearBM.eraseColor(Color.TRANSPARENT);
		}
		canvas.drawBitmap(clearBM, 0, 0,clearPaint);
			
		// circles from right to left; from mainIndex on they are drawn larger and fading
		int size = 5;
		int x = 0;
		// With w = 500 and h = 100, r is 25 and the centres run 425, 325, 225, 125, 25 from right
		// to left.
		int dis = w/size;
		float r = h/4;
		x = (int) (w - r*3);
		int y = h/2;
		boolean visible = false;
		int alpha = 255;
		float ratio = 1f;
		
		for (int i=size-1; i>=0; i--)
		{
			if (i==mainIndex) visible=true;
			
			paint.setColor(EColor.COLOR_SHUTTER);
			paint.setAntiAlias(true);
			if (!visible) {
				paint.setAlpha(127);
				canvas.drawCircle(x, y, h/3, paint);
			}
			else
			{
				paint.setAlpha(alpha);
				
				// With h = 90 the bright circles get radii 45, 36 and then 27 raised to 30, the
				// h/3 floor, with alpha 255, 204, 153.
				r = h*ratio/2;
				if (r<h/3) r= h/3;
				canvas.drawCircle(x, y, r, paint);
				
				alpha-=51;
				ratio-=0.2;
			}
			x-=dis;
		}
		
		mainIndex++;
		if (mainIndex > size)
			mainIndex = 0;
	}

}
