/*
 * Carries one deferred background change, either a drawable for a plain view or a colour for one
 * cell of a canvas layout, and applies it in run. Each constructor fills only its own fields, so
 * run's null checks pick which change happens.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Applies a deferred view background or table cell background change. This is a Runnable, presumably posted to
 * the UI thread.
 */
class DelayedViewUpdate implements Runnable {
    View view;
    Drawable background;
    CanvasLayout layout = null;
    long cellHandle = 0;
    int cellColor = 0;
    DelayedViewUpdate(View a_view, Drawable a_background)
    {
        view = a_view;
        background = a_background;
    }
    @Override
    public void run() {
        if(view != null)
        {
            view.setBackground(background);
        }
        if(layout != null)
        {
            layout.setCellBackground(cellHandle, cellColor);
            // Redraws the layout so the new cell colour appears.
            layout.invalidate();
        }
        if(MobileTogetherWorkingActivity.getInstance() != null)
        {
            // Cleared after either change.
            MobileTogetherWorkingActivity.getInstance().highlightRestore = null;
        }

    }

    DelayedViewUpdate(CanvasLayout a_layout, long a_cellHandle, int a_cellColor)
    {
        layout = a_layout;
        cellHandle = a_cellHandle;
        cellColor = a_cellColor;
    }
}
