/*
 * Base view that owns a BorderStyle and chooses its background from it. Solid borders become a
 * plain background color, while dashed or dotted borders clear the background and prepare the
 * border paint instead.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.View;

abstract class BorderedView extends View
{
    final BorderStyle border;

    BorderedView(Context context)
    {
        super(context);
        this.border = new BorderStyle();
    }

    /**
     * Updates the background of the item depending on the border style
     */
    void updateBackground()
    {
        if (border.lineStyle == BorderStyle.STYLE_SOLID)
        {
            if(border.useColor)
                setBackgroundColor(border.color);
            else
                setBackgroundResource(android.R.color.darker_gray);
        }
        else
        {
            // Both the color and the resource are cleared so that no earlier background shows
            // under the stroked border.
            setBackgroundColor(0);
            setBackgroundResource(0);
            border.applyStyle(this);
        }

    }
}
