/*
 * Draws a right-pointing open chevron as an anti-aliased stroked path sized from the button's text
 * size. It uses the shared button text colour unless an override colour is set.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.widget.Button;

class ButtonArrowDrawable extends Drawable
{
	static final int UNSET = -1;
	
	final float strokeScale = 1.1f;

	Button button;
	int textColor = UNSET;
	int overrideColor = UNSET;
	Paint paint;
	Path path;
	
	ButtonArrowDrawable(Button button)
	{
		this.button = button;
		
		paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		paint.setStrokeJoin(Paint.Join.MITER);

		path = new Path();

		MobileTogetherWorkingActivity activity = (MobileTogetherWorkingActivity) button.getContext();
		textColor = MobileTogetherActivityBase.s_m_ButtonTextColor;
	}

	void setOverrideColor(int color)
	{
		overrideColor = color;
	}

	void clearOverrideColor()
	{
		overrideColor = UNSET;
	}
	
	@Override
	public void setColorFilter(ColorFilter cf)
	{
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(int alpha)
	{
	}
	
	/**
	 * Half the button's text size, truncated: a size of 31.5 gives 31 / 2 = 15. The width returns
	 * the same value, so the drawing box is square.
	 */
	public int getIntrinsicHeight()
	{
		float h = button.getTextSize();
		return ((int) h)/2;
	}

	public int getIntrinsicWidth()
	{
		return getIntrinsicHeight();
	}

	@Override
	public void draw (Canvas c)
	{
		final int width = getIntrinsicWidth();
		final int height = getIntrinsicHeight();

		paint.setColor(overrideColor != UNSET ? overrideColor : textColor);
		// The stroke grows with height in steps: below 10 gives 1, below 20 gives 2, below 30
		// gives 3, otherwise 4. A height of 15 gives 2.
		float strokeWidth = height < 10 ? 1 : height < 20 ? 2 : height < 30 ? 3 : 4;
		paint.setStrokeWidth(strokeWidth);
		path.reset();
		// The path runs from the top middle to the right edge at half height, then down to the
		// bottom middle. With height 15 the tip sits at y 7 because of integer division.
		path.moveTo(width*0.5f, 0);
		path.lineTo(width, height/2);
		path.lineTo(width*0.5f, height);
		c.drawPath(path, paint);
	}
}
