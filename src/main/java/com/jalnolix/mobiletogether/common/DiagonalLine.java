/*
 * Border style that draws one straight line from the top-left to the bottom-right corner of
 * bounds, using the inherited path and paint.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;

class DiagonalLine extends BorderStyle
{
    final Rect bounds;

    DiagonalLine()
    {
        super();
        bounds = new Rect();
    }

    void drawDiagonal(Canvas c)
    {
        path.reset();
        path.moveTo(bounds.left, bounds.top);
        path.lineTo(bounds.right, bounds.bottom);
        c.drawPath(path, paint);
    }
};
