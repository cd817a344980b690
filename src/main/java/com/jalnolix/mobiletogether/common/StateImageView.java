package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.ImageView;

class StateImageView extends ImageView
{
	int state = 0;
	int variant = 0;
	boolean pressed = false;

	StateImageView(Context context)
	{
		super(context);
	}
}
