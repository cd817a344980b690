package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;

class UnderlineView extends BorderedView {
    UnderlineView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // draw a line along the top edge unless no line style is set
        if (border.lineStyle != 0) {
            border.path.reset();
            border.path.moveTo(0, 0);
            border.path.lineTo(getMeasuredWidth(), 0);
            canvas.drawPath(border.path, border.paint);
        }
    }
}
