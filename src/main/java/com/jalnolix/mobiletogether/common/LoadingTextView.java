package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.jalnolix.mobiletogether.R;

/**
 * A section of differently colored text that serves as an "incremental loading" indicator.
 * While it is within the visible area of its scroll view, it triggers loading of the next batch of rows after 200ms.
 */
class LoadingTextView extends TextView implements NestedScrollView.OnScrollChangeListener {
    CanvasLayout layoutHost; //set in the constructor, cleared by detachScrollView
    FixedHeightScrollView scrollContainer; //set when drawn the first time, cleared by detachScrollView
    long nextRowsHandle; //to get more rows when scrolling down end
    boolean scrollsDown; //true: checks the bottom part of the indicator and keeps the scroll position shifted by the added content height
    final Rect visibleRect = new Rect(); //only create the rect object once
    LoadingTextView nextView = null; //if several tables share one scrollview, when removing the scroll handling from one, add it to the next
    boolean listening = true; //whether this view registers itself as the scroll view's listener

    public LoadingTextView(Context context, CanvasLayout oTableLayoutHost, long ndxGetNextRows, boolean bScrollsDown) {
        super(context);

        layoutHost = oTableLayoutHost;
        scrollContainer = null;

        nextRowsHandle = ndxGetNextRows;
        scrollsDown = bScrollsDown;

        setTextSize(MobileTogetherWorkingActivity.textSizeMedium);
        setSingleLine(true);
        setTypeface(oTableLayoutHost.getTypeface(false, true));
        // The first call keeps the horizontal bits and adds CENTER, the second keeps the vertical
        // bits and adds CENTER_HORIZONTAL, so both ends centered.
        setGravity((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) + Gravity.CENTER);
        setGravity((getGravity() & Gravity.VERTICAL_GRAVITY_MASK) + Gravity.CENTER_HORIZONTAL);
        setText(R.string.mobcore_Loading);
        setTextColor(Color.rgb(0x80, 0xcb, 0xc4));

        MobileTogetherWorkingActivity activity = getActivity();

        //set the minimum height of the text -- which is then also the height of the "hole" when scrolling down, so don't make it too big
        int height = (int) (5 * activity.getSpToPx(activity.getTextSizeMedium()));
        setMinHeight(height);
        setMinimumHeight(height);
    }

    MobileTogetherWorkingActivity getActivity() {
        return (MobileTogetherWorkingActivity) getContext();
    }

    /**
     * Only removes the listener if this view holds it; the next view in the chain then takes it
     * over.
     */
    void detachScrollView() { //call when the scrollview may be bound to a different control
        if (scrollContainer != null && listening)
            scrollContainer.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) null);

        //if there is another loading indicator, move the scrollview "hook" to it
        if (nextView != null && scrollContainer != null) {
            nextView.listening = true;
            scrollContainer.setOnScrollChangeListener(nextView);
        }

        scrollContainer = null;
        layoutHost = null;
        nextView = null;
    }

    void updateVisibility() { //checks whether the indicator is visible and, if so, triggers loading the next rows
        MobileTogetherWorkingActivity activity = getActivity();
        if (activity.IsShowingDialog()) { //while a dialog is showing, don't load anything here
            //...but check again shortly, as the dialog might be closed soon
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidate();
                }
            }, 200);
            return;
        }



        if (scrollContainer != null && !activity.pendingUpdateTableWithNextRowGroupChunk) //skip while a triggered load is still in progress
        {
            scrollContainer.getDrawingRect(visibleRect);//from/to coordinates relative to the innermost scrollview's client area

            //the indicator counts as visible when 30% of its height (at its bottom if scrollsDown, else at its top) lies inside the visible area
            float top, bottom;
            if (scrollsDown) {
                bottom = getBottom();
                top = bottom - getHeight() * 0.3f;
            } else {
                top = getY();
                bottom = top + getHeight() * 0.3f;
            }

            boolean isVisible = visibleRect.top <= top && visibleRect.bottom >= bottom;
            // The flag stops further triggers until LayoutScrollListener or ScrollRestorer clears
            // it.
            if (isVisible) { //mark the load as in progress and load the next rows shortly
                activity.pendingUpdateTableWithNextRowGroupChunk = true;
                postDelayed(new ScrollRestorer(LoadingTextView.this, activity), 200);
            }
        }

        // Walks the chain so every indicator sharing the scroll view is checked on each scroll.
        if (nextView != null)
            nextView.updateVisibility();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The scroll view is looked up lazily because it may not exist until the table is laid
        // out.
        if (scrollContainer == null) { //set scrollContainer when it is drawn the first time
            if (layoutHost != null) {
                scrollContainer = getActivity().getRowForView(layoutHost.tableHandle);
                if (scrollContainer != null && listening)
                    scrollContainer.setOnScrollChangeListener(this);
            }
        }

        updateVisibility();
    }

    @Override
    public void onScrollChange(NestedScrollView scrollView, int x, int y, int oldX, int oldY) {
        updateVisibility();
    }
}
