/*
 * Holds the stroke settings for a view border and turns them into a Paint for stroked,
 * anti-aliased drawing. applyStyle picks a dash pattern from the line style, so it must run again
 * after the width, style or color changes.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.View;

class BorderStyle
{
    static final int STYLE_SOLID = 0;
    static final int STYLE_DASH = 1;
    static final int STYLE_DOT = 2;

    protected int strokeWidth = 1;
    protected int lineStyle = STYLE_SOLID;
    protected boolean useColor = false;
    protected int color = MobileTogetherWorkingActivity.getDarkGrayColor();
    Paint paint = new Paint();
    PathEffect pathEffect;
    Path path = new Path();

    /**
     * Applies the border style to the view's paint object
     */
    void applyStyle(View cv)
    {
        paint.setColor(color);
        if (lineStyle == STYLE_DASH)
        {
            // Dash and gap lengths both equal the stroke width, so a width of 3 gives 3px dashes
            // separated by 3px gaps.
            pathEffect = new DashPathEffect(new float[]{strokeWidth, strokeWidth}, 0);
        }
        else if (lineStyle == STYLE_DOT)
        {
            // The view's context must be a MobileTogetherActivityBase, or this cast throws
            // ClassCastException.
            MobileTogetherActivityBase activity = (MobileTogetherActivityBase) cv.getContext();
            MobileTogetherActivityBase.DisplayMetricsInfo dm = activity.getDisplayMetrics();
            // Dots are spaced by five density units, rounded, plus the stroke width; for example,
            // density 2.0 and width 1 give 11px dots with 11px gaps.
            float dotSize = (int) Math.round(dm.density * 5.0) + strokeWidth;
            pathEffect = new DashPathEffect(new float[]{dotSize, dotSize}, 0);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(pathEffect);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
    }
}
