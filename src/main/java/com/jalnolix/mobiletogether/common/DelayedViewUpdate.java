package com.jalnolix.mobiletogether.common;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Applies a deferred background or progress-cell change. This is a Runnable, presumably posted to
 * the UI thread.
 */
class DelayedViewUpdate implements Runnable {
    View view;
    Drawable background;
    CanvasLayout progressView = null;
    long progress = 0;
    int total = 0;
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
        if(progressView != null)
        {
            progressView.setCellBackground(progress, total);
            progressView.invalidate();
        }
        // Afterwards it clears both pending references on the working activity, whichever update
        // this was, so a new update can be scheduled.
        if(MobileTogetherWorkingActivity.getInstance() != null)
        {
            MobileTogetherWorkingActivity.getInstance().highlightRestore = null;
        }

    }

    DelayedViewUpdate(CanvasLayout a_progressView, long a_progress, int a_total)
    {
        progressView = a_progressView;
        progress = a_progress;
        total = a_total;
    }
}
