package com.jalnolix.mobiletogether.common;

import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

class CellStyle
{
    /**
     * Marks integer fields that have not been given a value.
     */
    static final int UNSET = Integer.MIN_VALUE;

    boolean wrapText = true, selectable, shadow, enabled, hidden, locked;
    boolean autoSize = true;
    String text, hint;

    /**
     * UNSET means no line limit was given.
     */
    int maxLines = UNSET;
    boolean underlined = false, strikethrough = false, italic = false;
    Paint.Align alignment = Paint.Align.LEFT;
    Rect padding, bounds;

    int minWidth, maxLength, gravity;
    int styleIndex;
    int[] colors;

    CellStyle()
    {
        padding = new Rect();
        bounds = new Rect();
        gravity = Gravity.CENTER;
        colors = null;
        enabled = true;
        hidden = false;
        locked = false;
        selectable = false;
        maxLength = Integer.MAX_VALUE;
    }

    /**
     * These accessors require styleIndex to be a valid index into the shared cachedViewStates table.
     */
    int getTextColor()
    {
        return MobileTogetherWorkingActivity.cachedViewStates[styleIndex].baseline;
    }

    int getBackgroundColor()
    {
        return MobileTogetherWorkingActivity.cachedViewStates[styleIndex].extraHeight;
    }

    float getTextSize()
    {
        return MobileTogetherWorkingActivity.cachedViewStates[styleIndex].textSize;
    }

    int getPaddingTop()
    {
        return MobileTogetherWorkingActivity.cachedViewStates[styleIndex].height;
    }
}
