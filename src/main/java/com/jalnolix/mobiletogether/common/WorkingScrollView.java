/*
 * ScrollView for the working activity that caps its measured size at the activity's maximum width
 * and height. It ignores touch scrolling while the static preventingScroll flag is set. After each
 * draw, it starts any action handling that was deferred until the display updated. Size changes
 * are reported back to the activity for table height calculation.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

class WorkingScrollView extends ScrollView {

	WorkingScrollView(Context context) {
		super(context);
	}
	MobileTogetherWorkingActivity getActivity() {
		return (MobileTogetherWorkingActivity) getContext();
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		MobileTogetherWorkingActivity activity = getActivity();
		// The flag is cleared before the task is started, so a later draw does not start a second
		// action-handling task.
		if (activity.continueActionHandlingAfterUpdateDisplay){
			activity.continueActionHandlingAfterUpdateDisplay = false;
			activity.onExecuteAsyncTask(new MobileTogetherAsyncTask(activity, MobileTogetherAsyncTask.TaskType.k_nHandleActions));
		}
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets move events reach the children instead of becoming a scroll.
		if (MobileTogetherWorkingActivity.preventingScroll && ev.getAction() == MotionEvent.ACTION_MOVE) {
				return false;
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    MobileTogetherWorkingActivity activity = getActivity();
	    // maxWidth of -1 means no cap, and then the height cap is skipped as well.
	    if ((activity.maxWidth != -1)) {
	    	boolean bRelativeRoot = !activity.getDisplayMetrics().fixedRoot;
	        boolean bUseMaxRelativeWidth = bRelativeRoot && (activity.maxRelativeWidth != -1);
	        boolean bUseMaxHeight = bUseMaxRelativeWidth ? (activity.maxRelativeHeight != -1) : (activity.maxHeight != -1);
			
	        int innerWidth = MeasureSpec.getSize(widthMeasureSpec);
	        // The relative limit applies only when the root is not fixed and maxRelativeWidth is
	        // set. Example: a spec size of 1080 with a limit of 800 measures exactly 800 wide.
	        int innerWidth_Max = (activity.maxRelativeWidth != -1) && bRelativeRoot ? activity.maxRelativeWidth : activity.maxWidth;
			
			int nWidth = Math.min(innerWidth, innerWidth_Max);

			widthMeasureSpec = MeasureSpec.makeMeasureSpec(nWidth, MeasureSpec.EXACTLY);
			
			if (bUseMaxHeight) {
		        int innerHeight = MeasureSpec.getSize(heightMeasureSpec);
		        int innerHeight_Max = (activity.maxRelativeHeight != -1) && bRelativeRoot ? activity.maxRelativeHeight : activity.maxHeight;

				int nHeight = Math.min(innerHeight, innerHeight_Max);

				heightMeasureSpec = MeasureSpec.makeMeasureSpec(nHeight, MeasureSpec.EXACTLY);
			}
			
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			// Example: a limit of 1200 with only 1080 available gives width 1080 with the
			// MEASURED_STATE_TOO_SMALL bit set.
			if (innerWidth_Max > innerWidth) {
				setMeasuredDimension(View.MEASURED_STATE_TOO_SMALL | nWidth, getMeasuredHeight());
			}
	    } else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Calls the activity only on a real change in width or height.
		if (h != oldh || w != oldw) {
			getActivity().calculateTableHeightWhenLaidOut(w, h);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While scrolling is prevented, down, move and up events are not consumed here; other
		// actions still reach ScrollView.
		if (((ev.getAction() == MotionEvent.ACTION_DOWN) 
				|| (ev.getAction() == MotionEvent.ACTION_MOVE)
				|| (ev.getAction() == MotionEvent.ACTION_UP))
				&& MobileTogetherWorkingActivity.preventingScroll
		) {
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
