/*
 * Draws a single vertical line down the left edge, at full measured height, with the inherited
 * border path and paint when the line style is nonzero.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;

class PathDrawingView extends BorderedView
{
	PathDrawingView(Context context)
	{
		super(context);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (border.lineStyle != 0) {
			border.path.reset();
			border.path.moveTo(0, 0);
			border.path.lineTo(0, getMeasuredHeight());
			canvas.drawPath(border.path, border.paint);
		}
	}
}
