/*
 * A NestedScrollView whose height can be pinned: while a fixed height is stored, onMeasure swaps
 * the parent's height spec for an exact one, and clearing it restores normal measuring. Touch
 * interception also reads a static flag on MobileTogetherWorkingActivity.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.widget.NestedScrollView;

/**
 * A NestedScrollView which can be measured with a fixed height.
 */
class FixedHeightScrollView extends NestedScrollView {

    /**
     * Because -1 is the sentinel, setFixedHeight(-1) has the same effect as clearFixedHeight().
     */
    private static final int NO_HEIGHT = -1;
    private int fixedHeight = NO_HEIGHT;

    FixedHeightScrollView(Context context) {
        super(context);
    }

    void setFixedHeight(final int height) {
        // No layout is requested here, so a new height only takes effect on the next measure pass.
        if (fixedHeight != height) fixedHeight = height;
    }

    boolean hasFixedHeight() {
        return fixedHeight != NO_HEIGHT;
    }

    void clearFixedHeight() {
        resetFixedHeight();
    }

    void resetFixedHeight() {
        fixedHeight = NO_HEIGHT;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (MobileTogetherWorkingActivity.preventingScroll && ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Down and up events still reach super, so only the drag itself is left to the
            // children.
            return false; // move events are not intercepted while the flag is set
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        if (fixedHeight != NO_HEIGHT) {
            // For example, fixedHeight 300 gives an EXACTLY 300 px spec whatever height the parent
            // offered, while the width spec passes through unchanged.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec((fixedHeight), View.MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    int getFixedHeight() {
        return fixedHeight;
    }

}
