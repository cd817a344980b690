/*
 * Sizes an image view inside a layout cell. measureImage fills a shared eight-int buffer with
 * border offsets, margins and the available width and height. It passes the buffer with the ptr
 * handle to the activity API's calcCellContentRect and, on success, sets the measured size from
 * the rectangle left in the buffer. It returns false, leaving measuring to the caller, when the
 * layout params are not LinearLayout params, when a task is pending or the activity is finishing,
 * or when the calculation fails.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

class MeasuredImageView extends ImageView
{
    MeasuredImageView(Context context)
    {
        super(context);
    }

    /**
     * The view's context must be a MobileTogetherWorkingActivity, or this cast throws
     * ClassCastException.
     */
    MobileTogetherWorkingActivity getActivity()
    {
        return (MobileTogetherWorkingActivity) getContext();
    }

    /**
     * Returns true only when setMeasuredDimension was called here; on false the caller still has
     * to set a measured size itself.
     */
    protected boolean measureImage(int widthMeasureSpec, int heightMeasureSpec, int border_left, int border_top, long ptr)
    {
        boolean bSizeSet = false;
        ViewGroup.LayoutParams xLayoutParamsRaw = getLayoutParams();
        if (xLayoutParamsRaw != null && xLayoutParamsRaw instanceof LinearLayout.LayoutParams)
        {
            final MobileTogetherWorkingActivity activity = getActivity();
            // Measuring is skipped while a static task is set or the activity is finishing; only
            // the layout-params mismatch case produces no log message.
            if (MobileTogetherActivityBase.m_Task == null && !activity.isFinishing())
            {
                LinearLayout.LayoutParams xLayoutParams = (LinearLayout.LayoutParams) xLayoutParamsRaw;
                final MobileTogetherActivityBase.DisplayMetricsInfo displayMetrics = activity.getDisplayMetrics();

                int emptyHeight = 0;

                // Sum the top padding of all ancestor views
                View pView = this;
                while (pView != null)
                {
                    // The view's own padding is excluded; for example, a parent with top padding 8
                    // and a grandparent with 4 add 12.
                    if (pView != this)
                        emptyHeight += pView.getPaddingTop();

                    if (pView.getParent() instanceof View)
                        pView = (View) pView.getParent();
                    else
                        pView = null;
                }

                int nTitleHeight = 0;
                // A cached tab height is preferred. Otherwise the widget's current height is read
                // and cached only when nonzero, because a widget that has not been laid out yet
                // reports 0.
                if (activity.tabHost != null)
                {
                    if (displayMetrics.hasTabHeight())
                    {
                        nTitleHeight = displayMetrics.getTabHeight();
                    }
                    else
                    {
                        nTitleHeight = activity.tabHost.getTabWidget().getHeight();
                        if (nTitleHeight != 0)
                        {
                            activity.getDisplayMetrics().setTabHeight(nTitleHeight);
                        }
                        else
                        {
                            nTitleHeight = displayMetrics.getTabHeight();
                        }
                    }
                }
                emptyHeight += activity.showTitleBar ? displayMetrics.getActionBarHeight() : 0;

                // Static buffer shared by every caller; each call overwrites its inputs, and the
                // API call writes its results back into the same array.
                int[] bounds = MobileTogetherWorkingActivity.cellRectBuffer;

                // The activity decides whether the parent's measure spec or the full screen size
                // bounds the cell.
                int nWidth = activity.useMeasureSpecSize() ? MeasureSpec.getSize(widthMeasureSpec) : displayMetrics.getScreenWidth();
                int nHeight = activity.useMeasureSpecSize() ? MeasureSpec.getSize(heightMeasureSpec) : displayMetrics.getScreenHeight();

                bounds[0] = border_left;
                bounds[1] = border_top;
                bounds[2] = xLayoutParams.leftMargin;
                bounds[3] = 0;
                bounds[4] = nWidth - xLayoutParams.rightMargin;
                bounds[5] = border_top;
                bounds[6] = nWidth - xLayoutParams.leftMargin - xLayoutParams.rightMargin;
                // Usable height is the chosen height minus ancestor padding, action bar and tabs;
                // for example, 1920 - 40 - 112 - 96 = 1672.
                bounds[7] = nHeight - emptyHeight - nTitleHeight;

                if (activity.GetApi().calcCellContentRect(ptr, bounds))
                {
                    Drawable drawable = getDrawable();
                    // LayerDrawables keep their aspect ratio with FIT_CENTER, while any other
                    // drawable is stretched to fill the rectangle.
                    setScaleType(drawable != null && drawable instanceof LayerDrawable ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY);
                    bSizeSet = true;
                    // After the call, the first four entries are read as a rectangle, giving a
                    // width of bounds[2]-bounds[0] and a height of bounds[3]-bounds[1].
                    setMeasuredDimension(bounds[2] - bounds[0], bounds[3] - bounds[1]);
                }
            }
            else
                MobileTogetherActivityBase.LogE("MobileTogether", "ignore MyImageViewMeasurer.Measure");
        }
        return bSizeSet;
    }
}
