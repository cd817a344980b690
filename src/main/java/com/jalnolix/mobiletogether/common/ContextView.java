/*
 * A CanvasLayout that adds only an integer layoutOrder field.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;

class ContextView extends CanvasLayout
{
	int layoutOrder;

	ContextView(Context context)
	{
		super(context);
	}
}
