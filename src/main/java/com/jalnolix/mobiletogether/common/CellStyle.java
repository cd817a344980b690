/*
 * Holds the drawing settings for one cell as plain package-visible fields: text, colors,
 * decorations, bounds, padding, gravity and line starts. Text metrics are not stored here but read
 * on demand from the shared cachedViewStates table, using styleIndex as the row.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

class CellStyle
{
    static final int UNSET = Integer.MIN_VALUE;

    boolean visible = true, selectable, ellipsize, verticallyAligned, aligned, multiLine;
    boolean enabled = true;
    String text, hint;

    /**
     * UNSET means no fill color was given.
     */
    int backgroundColor = UNSET;
    boolean underlined = false, strikethrough = false, italic = false;
    Paint.Align alignment = Paint.Align.LEFT;
    Rect bounds, padding;

    int textColor, maxLines, gravity;
    int styleIndex;
    int[] lineStarts;

    /**
     * Defaults are centred gravity, no line-start table, single line with unlimited maxLines, and
     * two fresh empty Rects, so callers can fill bounds and padding in place without null checks.
     */
    CellStyle()
    {
        bounds = new Rect();
        padding = new Rect();
        gravity = Gravity.CENTER;
        lineStarts = null;
        verticallyAligned = true;
        aligned = false;
        multiLine = false;
        selectable = false;
        maxLines = Integer.MAX_VALUE;
    }

    /**
     * These accessors require styleIndex to be a valid index into the shared cachedViewStates table.
     */
    int getBaseline()
    {
        return MobileTogetherWorkingActivity.cachedViewStates[styleIndex].baseline;
    }

    /**
     * The line step comes from the cached extraHeight, which is separate from the full line height
     * returned by getLineHeight.
     */
    int getLineStep()
    {
        return MobileTogetherWorkingActivity.cachedViewStates[styleIndex].extraHeight;
    }

    float getTextSize()
    {
        return MobileTogetherWorkingActivity.cachedViewStates[styleIndex].textSize;
    }

    int getLineHeight()
    {
        return MobileTogetherWorkingActivity.cachedViewStates[styleIndex].height;
    }
}
