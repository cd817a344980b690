package com.jalnolix.mobiletogether.common;

import android.view.View;

/**
 * Loads the next set of rows of a table and restores the scroll position afterwards.
 */

class ScrollRestorer implements Runnable {
    final LoadingTextView loadingView; //the loading indicator that triggered the load
    final MobileTogetherWorkingActivity activity; //the activity showing the table

    ScrollRestorer(LoadingTextView loadingView, MobileTogetherWorkingActivity activity) {
        this.loadingView = loadingView;
        this.activity = activity;
    }

    @Override
    public void run() {
        //remember the current scroll position to restore it after the update
        int y = loadingView.scrollContainer != null ? loadingView.scrollContainer.getScrollY() : 0;

        //get the current content height of the table inside the scroll view
        View parent = loadingView.scrollContainer != null ? loadingView.scrollContainer.getChildAt(0) : null;
        int oldContentHeight = 0; //needed to calculate the scroll delta
        if (parent instanceof CanvasLayout)
            oldContentHeight = ((CanvasLayout) parent).contentHeight;
        else
            activity.LogE("unexpected parent of scrollview");

        //if the focused field is not fully visible inside the scroll container, clear its focus BEFORE updating
        View tv = activity.getCurrentFocus();
        if (tv != null && tv instanceof MyEditText) {
            View sv = activity.getCurrentPageView();
            if (sv != null) {
                //adjust the rect of the SCROLL container, NOT the control we want to know is visible
                sv.getHitRect(loadingView.visibleRect); //relative to its parent
                // Focus is only cleared for a field that is not visible, so the update can move it
                // without the field pulling the scroll position.
                if (!tv.getLocalVisibleRect(loadingView.visibleRect)) { //tv only, not any parents!
                    //clear the focus if the field lies inside this table's scroll container
                    for (View child = tv; !child.equals(sv); child = (View) child.getParent()) {
                        if (child.equals(loadingView.scrollContainer)) {
                            tv.clearFocus();
                            break;
                        }

                        // Stops at the root or at a non-View parent, so the cast below cannot
                        // fail.
                        if (child.getParent() == null || !(child.getParent() instanceof View))
                            break;
                    }
                }
            }
        }

        //load the next set of rows
        activity.playSequence(activity.GetApi().updateTableWithNextRowGroupChunk(loadingView.nextRowsHandle));

        //calculate the scroll delta
        int delta = 0;
        if (parent instanceof CanvasLayout)
            delta = ((CanvasLayout) parent).contentHeight - oldContentHeight;

        // Loading upward keeps the position; loading downward shifts it by the added height, e.g.
        // 300 + 480 gives 780.
        if (loadingView.scrollsDown)
            y += delta;

        //restore the scroll position
        if (loadingView.scrollContainer != null) {
            loadingView.scrollContainer.scrollTo(0, y);

            //and again when the layout change event has been processed
            loadingView.scrollContainer.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutScrollListener(ScrollRestorer.this, y));
        }
        else
            activity.pendingUpdateTableWithNextRowGroupChunk = false;
    }
}
