/*
 * Plain TextView subclass that only adds a package-visible single-argument constructor.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.TextView;

class CustomTextView extends TextView
{
    CustomTextView(Context context)
    {
        super(context);
    }
}
