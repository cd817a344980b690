/*
 * Checked text view whose check mark is the current theme's single- or multiple-choice list
 * indicator, chosen at construction, with text vertically centered.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.CheckedTextView;

class CheckMarkTextView extends CheckedTextView
{
	CheckMarkTextView(Context context, boolean multipleChoice)
	{
		super(context);

		this.multipleChoice = multipleChoice;

		setGravity(Gravity.CENTER_VERTICAL);

		int[] attrs = {multipleChoice ? android.R.attr.listChoiceIndicatorMultiple : android.R.attr.listChoiceIndicatorSingle};
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs);
		Drawable drawable = typedArray.getDrawable(0);
		// The drawable is fetched before recycling, because a typed array must not be read after
		// it is recycled.
		typedArray.recycle();
		setCheckMarkDrawable(drawable);
	}

	boolean multipleChoice;
}
