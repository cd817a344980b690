/*
 * An ImageView with extra fields for image width, height and a loading flag.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.ImageView;

class StateImageView extends ImageView
{
	int imageWidth = 0;
	int imageHeight = 0;
	boolean loading = false;

	StateImageView(Context context)
	{
		super(context);
	}
}
