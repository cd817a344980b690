package com.jalnolix.mobiletogether.common;

import android.view.ViewTreeObserver;

/**
 * after the table HAS BEEN loaded (=layout HAS BEEN changed), we scroll again and clear the loading flag
 */

class LayoutScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Applies the restored position once the layout after the update is done.
     */
    final ScrollRestorer restorer;
    final int scrollY;

    LayoutScrollListener(ScrollRestorer scrollRestorer, int y) {
        restorer = scrollRestorer;
        scrollY = y;
    }

    @Override
    public void onGlobalLayout() {
        if (restorer.loadingView.scrollContainer != null) {
            // Removed first because a global layout listener fires on every later layout pass.
            restorer.loadingView.scrollContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this); //so it will not be called again

            //restore the scroll position after the layout change
            restorer.loadingView.scrollContainer.scrollTo(0, scrollY);
        }
        // Cleared even when the scroll view is gone, otherwise loading would stay blocked.
        restorer.activity.pendingUpdateTableWithNextRowGroupChunk = false; //allow the next load to be triggered

        restorer.loadingView.updateVisibility(); //check again whether the indicator is still visible
    }
}
