/*
 * Fills a rounded rectangle over its bounds with a RoundRectShape and one Paint. Constructors set
 * eight corner radii, from one repeated radius or a caller array, plus optionally an opaque
 * anti-aliased colour; onBoundsChange rebuilds and sizes the shape, and draw paints it at the
 * bounds' origin.
 */
package com.minotro.magicaca.component.style;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class ERoundRectDrawable extends Drawable {

	private Paint m_paint = new Paint();
	private RoundRectShape m_shape = null;
	private float m_corner = 0;
	private float[] outer;
	
	public ERoundRectDrawable(float corner)
	{
		m_corner = corner;
		outer = new float[]{ m_corner,m_corner, m_corner,m_corner, m_corner,m_corner, m_corner,m_corner };
		refreshShape();
	}
	
	public ERoundRectDrawable(float corner,int bgColor)
	{
		m_corner = corner;
		outer = new float[]{ m_corner,m_corner, m_corner,m_corner, m_corner,m_corner, m_corner,m_corner };
		m_paint.setColor(bgColor);
		m_paint.setAlpha(255);
		m_paint.setAntiAlias(true);
		refreshShape();
	}
	
	public ERoundRectDrawable(float[] corners)
	{
		// The caller's array is held by reference and read again on every bounds change; it needs
		// eight values, an x and y radius per corner.
		outer = corners;
		refreshShape();
	}
	
	public ERoundRectDrawable(float[] corners,int bgColor)
	{
		outer = corners;
		m_paint.setColor(bgColor);
		m_paint.setAlpha(255);
		m_paint.setAntiAlias(true);
		refreshShape();
	}
	
	private void refreshShape()
	{
		m_shape = new RoundRectShape(outer, null, null);
	}
	
	
	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		refreshShape();
		// A new shape has no size until resize, so both steps are needed on each bounds change.
		m_shape.resize(bounds.right - bounds.left, bounds.bottom - bounds.top);
	}
	
	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		// The shape draws from (0,0), hence the shift to the bounds' corner and the restore
		// afterwards.
		canvas.translate(getBounds().left, getBounds().top);
		m_shape.draw(canvas, m_paint);
		canvas.restore();
	}

	@Override
	public void setAlpha(int alpha) {
		m_paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		m_paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	
}
