/*
 * Draws a battery gauge: a child ImageView shows the battery picture pinned to the bottom-right by
 * FIT_END, and onDraw paints a filled bar whose left edge moves with the stored level.
 * updateBatteryLevel stores the level and invalidates, and onSizeChanged repeats that with the
 * stored level so a resize redraws the bar.
 */
package com.minotro.magicaca.component.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.minotro.magicaca.R;
import com.minotro.magicaca.component.EBaseView;

public class ViewBattery extends EBaseView {

	private boolean hasInit = false;

	// 显示出来的图片
	private ImageView m_img_battery = null;

	private int m_battery = 0;

	private Paint p = new Paint();
	private Paint clearPaint = new Paint();

	private Bitmap clearBM = null;

	public ViewBattery(Context context) {
		super(context);
		doInit();
	}

	public ViewBattery(Context context, AttributeSet attrs) {
		super(context, attrs);
		doInit();
	}

	private void doInit() {
		if (!hasInit) {
			hasInit = true;

			// ViewGroups skip onDraw by default, so without this the bar is never painted.
			setWillNotDraw(false);

			initChildren();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		updateBatteryLevel(m_battery);
	}

	// 初始化
	private void initChildren() {
		m_img_battery = new ImageView(ctx);
		m_img_battery.setImageResource(R.drawable.battery);

		m_img_battery.setScaleType(ImageView.ScaleType.FIT_END);

		addView(m_img_battery);
	}

	public void updateBatteryLevel(int val) {
		m_battery = val;
		invalidate();
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// 遮罩上去
		final int w = getWidth();
		final int h = getHeight();

		// 透明清空
		if (clearBM == null) {
			// Built once at the size of the first draw and reused on every later draw, including
			// after a resize.
			clearBM = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			clearBM.eraseColor(Color.TRANSPARENT);
		}
		canvas.drawBitmap(clearBM, 0, 0, clearPaint);

		// A level of 0 draws no bar at all.
		if (m_battery != 0) {
			// Width per percent: for w=200 and level 50, unit is 2, currentVal 100 and startXpos
			// 100. If getRawSize returned 2 per unit, 100 is above marginRight (5), so it becomes
			// 100-2-5=93 and the bar spans 93 to 195. At level 100 startXpos is 0, which is
			// clamped up to marginLeft (9).
			final float unit = w / 100.0f;

			final float marginLeft = getRawSize(4.5f);
			final float marginRight = getRawSize(2.5f);
			final float marginTop = getRawSize(2.5f);

			final float currentVal = unit * m_battery;
			float startXpos = w - currentVal;
			if (startXpos < marginLeft) {
				startXpos = marginLeft;
			} else if (startXpos > marginRight) {
				startXpos = startXpos - getRawSize(1.0f) - marginRight;
			}

			// The bar's top follows the image's current y offset.
			final float startYpos = m_img_battery.getY() + getRawSize(0.5f);

			// 不超过20%变红色
			if (m_battery > 20) {
				p.setColor(Color.WHITE);
			} else {
				p.setColor(Color.RED);
			}
			// 绘制内部矩形
			canvas.drawRect(startXpos,
					startYpos + marginTop,
					w - marginRight,
					h - marginTop,
					p);
		}
	}
}
