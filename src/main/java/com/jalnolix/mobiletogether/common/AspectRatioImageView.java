/*
 * Image view that measures itself with the inherited measureImage helper, using a fixed size or
 * the bitmap's intrinsic size plus a stored ratio, and falls back to standard measurement when
 * measureImage reports it did not measure.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

class AspectRatioImageView extends MeasuredImageView
{
	AspectRatioImageView(Context context, long ratio)
	{
		super(context);

		aspectRatio = ratio;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = fixedWidth;
		int height = fixedHeight;
		// The fixed size is used only when both dimensions are nonzero; if either is zero, a
		// bitmap drawable's intrinsic size replaces both.
		if ((width == 0 || height == 0) && getDrawable() instanceof BitmapDrawable) {
			width = getDrawable().getIntrinsicWidth();
			height = getDrawable().getIntrinsicHeight();
		}

		boolean measured = measureImage(widthMeasureSpec, heightMeasureSpec, width, height, aspectRatio);
		if (!measured) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	int fixedWidth = 0;
	int fixedHeight = 0;

	long aspectRatio;
}
