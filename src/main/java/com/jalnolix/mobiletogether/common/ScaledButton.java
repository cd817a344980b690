/*
 * A Button that draws a single icon itself in onDraw, to the left or right of its text, positioned
 * by the view's gravity. setBitmap and setResource install the icon through setDrawable, which
 * recycles the bitmaps of the icon being replaced. rescaleDrawables shrinks bitmaps when the text
 * size falls below the base size captured by the first instance. onMeasure stores icon width plus
 * spacing as compound padding, which the overridden getCompoundPaddingLeft and
 * getCompoundPaddingRight report so TextView leaves room for the icon. The static base padding,
 * left padding and text size are captured once and shared by every later instance.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;

class ScaledButton extends Button
{

    /**
     * Default padding of the first instance, restored by applyState for buttons that have no right
     * icon.
     */
    private static Rect basePadding;
    /**
     * A value of -1 means not yet captured; once set, it also serves as the default icon spacing
     * restored by resetIconSpacing.
     */
    private static int basePaddingLeft = -1;
    /**
     * Pixel text size after the default text size is applied; -1 until the first constructor
     * captures it.
     */
    private static float baseTextSize = -1;
    /**
     * Zero means the icon came from a bitmap rather than a resource, which changes how tinting and
     * filter clearing behave.
     */
    private int resId = 0;

    /**
     * Unscaled source icon: rescaling always starts from it so shrinking does not compound, and
     * recycling never frees it.
     */
    private Drawable currentDrawable = null;
    private Drawable leftDrawable = null;
    private Drawable rightDrawable = null;

    private int iconSpacing = -1; // Space between text & image
    /**
     * Left and right padding reported while an icon is present, written by onMeasure.
     */
    private final int[] compoundPadding = { 0, 0 };
    /**
     * Reused in onDraw to avoid allocating a Rect on every frame.
     */
    private final Rect clipBounds = new Rect();
    /**
     * Mirror of the single-line flag, kept because onDraw needs it to measure multi-line text.
     */
    private boolean singleLine = false;


    ScaledButton(MobileTogetherWorkingActivity context)
    {
        super(context);

        if (basePaddingLeft == -1)
            basePaddingLeft = this.getPaddingLeft();

        if (basePadding == null)
            basePadding = new Rect(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());

        iconSpacing = basePaddingLeft;

        setMinWidth(0);
        setMinimumWidth(0);

        if (Build.VERSION.SDK_INT >= 23)
            setMinimumHeight(0);
        // This runs rescaleDrawables while no drawable exists and baseTextSize may still be -1, so
        // the scaling branch cannot trigger.
        setTextSize(context.getDefaultTextSize());
        setSingleLine(true);

        if (baseTextSize == -1)
            baseTextSize = getTextSize();

    }

    /**
     * Scales by base size / current size; for example, a base of 42px and text of 28px give a
     * ratio of 1.5, turning a 96x96 bitmap into 64x64.
     */
    private void rescaleDrawables()
    {
        if (getTextSize() < baseTextSize)
        {
            float nScaleRatio = baseTextSize / getTextSize();
            if (currentDrawable instanceof StateListDrawable)
            {
                StateListDrawable sld = new StateListDrawable();

                try
                {
                    StateListDrawable pTemp = (StateListDrawable) currentDrawable;
                    // Only BitmapDrawable states are copied, so other state drawables are dropped.
                    // On an exception the stack trace is printed and the partly filled list is
                    // still installed.
                    for (int nState = 0; nState < pTemp.getStateCount(); nState++)
                    {
                        Drawable pCurDrawable = pTemp.getStateDrawable(nState);
                        if (pCurDrawable instanceof BitmapDrawable)
                        {
                            sld.addState(pTemp.getStateSet(nState), scaleBitmapDrawable(nScaleRatio, (BitmapDrawable) pCurDrawable));
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // The icon stays on its current side; setDrawable recycles the previous scaled
                // copy but keeps currentDrawable.
                setDrawable(sld, rightDrawable != null);

                // The new drawables carry no color filter, so resource icons are tinted again
                // under a light theme.
                if (getActivity().isLightTheme() && resId != 0)
                    tintDrawables(MobileTogetherActivityBase.s_m_nLightThemeColorFilter);
            }
            else if (currentDrawable instanceof BitmapDrawable)
            {
                setDrawable(scaleBitmapDrawable(nScaleRatio, (BitmapDrawable) currentDrawable), rightDrawable != null);
            }
        }
        else if (leftDrawable == currentDrawable || rightDrawable == currentDrawable)
        {
            //Nothing to do
        }
        else
        {
            // Text is back at or above the base size while a scaled copy is shown, so the unscaled
            // source is reinstalled.
            setDrawable(currentDrawable, rightDrawable != null);
        }
    }

    /**
     * Right-icon buttons get zero padding and no background. Other buttons get the base padding
     * and, only when no background is set, either the style's back color or the platform's default
     * button background.
     */
    void applyState(long handle, boolean isRightIcon)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            Drawable icon = leftDrawable != null ? leftDrawable : rightDrawable;
            if (icon != null)
                setMinimumHeight(icon.getIntrinsicHeight());
            else
                setMinimumHeight(0);
        }

        if (isRightIcon)
            setPadding(0, 0, 0, 0);
        else
            setPadding(basePadding.left, basePadding.top, basePadding.right, basePadding.bottom);

        if (isRightIcon)
        {
            if (getBackground() != null) setBackground(null);
        }
        else
        {
            if (getBackground() == null)
            {
                int argb[] = MobileTogetherWorkingActivity.colorBuffer;
                if (getActivity().GetApi().getStyleColor(handle, 18 /* BACKCOLOR */, argb))
                {
                    int nColor = MobileTogetherActivityBase.GetColorFromRGB(argb);
                    setBackgroundColor(nColor);
                }
                else
                {
                    // A throwaway Button is created only to borrow the platform's default button
                    // background.
                    Button tempButton = new Button(getActivity());
                    setBackground(tempButton.getBackground());
                }
            }
        }
    }

    MobileTogetherWorkingActivity getActivity()
    {
        return (MobileTogetherWorkingActivity) getContext();
    }

    void clearColorFilters()
    {
        
        // Mirrors tintDrawables: for bitmap icons, an arrow drawable in the right compound slot
        // (index 2) has its override color cleared instead.
        if (resId == 0 && getCompoundDrawables() != null && getCompoundDrawables().length > 2 && getCompoundDrawables()[2] instanceof ButtonArrowDrawable)
        {
            ((ButtonArrowDrawable) getCompoundDrawables()[2]).clearOverrideColor();
        }
        else
        {
            if (rightDrawable != null)
                rightDrawable.clearColorFilter();
            if (leftDrawable != null)
                leftDrawable.clearColorFilter();
        }
        invalidate();
    }

    Drawable getVisibleDrawable()
    {
        return leftDrawable == null ? rightDrawable : leftDrawable;
    }

    void resetIconSpacing()
    {
        setIconSpacing(basePaddingLeft);
    }

    @Override
    public int getCompoundPaddingLeft()
    {
        // While an icon is shown, TextView lays out text inside this padding, which keeps the text
        // clear of the icon.
        if (leftDrawable == null && rightDrawable == null)
        {
            return super.getCompoundPaddingLeft();
        }
        else
        {
            return compoundPadding[0];
        }
    }

    @Override
    public int getCompoundPaddingRight()
    {
        if (leftDrawable == null && rightDrawable == null)
        {
            return super.getCompoundPaddingRight();
        }
        else
        {
            return compoundPadding[1];
        }
    }

    @Override
    protected int getSuggestedMinimumWidth()
    {
        // Zero lets the button shrink below the background's minimum width.
        return 0;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float textWidth = 0;
        if (!singleLine)
        {
            // Multi-line text is measured by its widest line.
            String[] parts = getText().toString().split("\\n");
            for(int i=0;i<parts.length;i++)
            {
                textWidth = Math.max(textWidth,getPaint().measureText(parts[i]));
            }
        }
        else
        {
            textWidth = getPaint().measureText(getText().toString());
        }
        Drawable icon = leftDrawable != null ? leftDrawable : rightDrawable;

        final int iconWidth = (icon != null) ? icon.getIntrinsicWidth() : 0;

        int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        float position = 0;

        if (icon != null)
        {
            // No gap is added when the text is empty, so an icon-only button centers just the
            // icon.
            final int icongap = textWidth > 0 ? iconSpacing : 0;
            switch (horizontalGravity)
            {
                case Gravity.LEFT:
                    position =
                            paddingLeft
                                    + ((rightDrawable != null) ? (textWidth + icongap) : 0);
                    break;

                case Gravity.RIGHT:
                    position =
                            getWidth()
                                    - iconWidth - paddingRight
                                    - ((leftDrawable != null) ? (textWidth + icongap) : 0);
                    break;

                // Centers icon plus gap plus text as one group. For example, with width 200, text
                // 80, gap 10, icon 24 and equal padding, a left icon sits at (110-24)/2 = 43 and a
                // right icon at (290-24)/2 = 133.
                case Gravity.CENTER_HORIZONTAL:
                default:
                    float textOffset = 0;
                    if (rightDrawable != null)
                    {
                        textOffset = getWidth() + textWidth
                                + icongap;
                    }
                    else
                    {
                        textOffset = getWidth() - textWidth
                                - icongap;
                    }
                    position = (textOffset - iconWidth + paddingLeft - paddingRight) / 2f;
                    break;
            }

            /** calculate MaxTextWidth (depending on icon position) to avoid too much text for right icon **/
            final int maxTextWidth;
            // A width limit applies only to multi-line text; single-line text never forces the
            // icon to an edge.
            if (!singleLine)
                maxTextWidth = getWidth() - iconWidth - icongap - paddingLeft - paddingRight;
            else
                maxTextWidth = Integer.MAX_VALUE;

            // The icon is clamped inside the padding, and it is pinned to its own side when the
            // text is too wide or the gravity already points that way.
            if (rightDrawable != null)
            {
                float pos = getWidth() - iconWidth - paddingRight;
                if(position > pos || textWidth > maxTextWidth || horizontalGravity == Gravity.RIGHT)
                    position = pos;
            }
            else
            {
                float pos = paddingLeft;
                if(position < pos || textWidth > maxTextWidth || horizontalGravity == Gravity.LEFT)
                    position = pos;
            }
        }

        super.onDraw(canvas);

        if (icon != null)
        {
            canvas.getClipBounds(clipBounds);
            int drawableTop, drawableLeft, drawableRight, drawableBottom;

            // Offsetting by the clip origin keeps the icon aligned with the visible area when the
            // canvas is translated.
            drawableLeft = clipBounds.left + (int) position;
            drawableRight = drawableLeft + iconWidth;
            final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    drawableBottom = clipBounds.top + getHeight() - getPaddingBottom();
                    drawableTop = drawableBottom - icon.getIntrinsicHeight();
                    break;
                case Gravity.CENTER_VERTICAL:
                default:
                    // For example, a height of 100, an icon height of 40 and padding of 10 top and
                    // 6 bottom give a top of (100-40+10-6)/2 = 32 from the clip top.
                    drawableTop = clipBounds.top + (getHeight() - icon.getIntrinsicHeight() + getPaddingTop() - getPaddingBottom()) / 2;
                    drawableBottom = drawableTop + icon.getIntrinsicHeight();
                    break;
                case Gravity.TOP:
                    drawableTop = clipBounds.top + getPaddingTop();
                    drawableBottom = drawableTop + icon.getIntrinsicHeight();
                    break;
            }

            if(icon instanceof StateListDrawable)
            {
                StateListDrawable sld = (StateListDrawable)icon;
                // Picks the state entry by index, 1 when enabled and 0 when disabled, so the
                // list's entries must be in that order.
                sld.selectDrawable(isEnabled() ? 1 : 0);
            }

            icon.setBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
            icon.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {

        // Compound padding must be set before super.onMeasure so that the text width already
        // excludes the icon; for example, spacing 16, icon 48 and padding 0 give a right padding
        // of 64.
        int imageSpacing = getText().length() > 0 ? iconSpacing : 0;
        if(rightDrawable != null)
        {
            setCompoundPadding(getPaddingLeft(), imageSpacing + rightDrawable.getIntrinsicWidth() + getPaddingRight());
        }
        else if(leftDrawable != null)
        {
            setCompoundPadding(imageSpacing + leftDrawable.getIntrinsicWidth() + getPaddingLeft(), getPaddingRight());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setSingleLine(boolean singleLine)
    {
        this.singleLine = singleLine;
        super.setSingleLine(singleLine);
    }

    @Override
    public void setTextSize(float size)
    {
        // Each size change rescales the icon relative to the base text size.
        super.setTextSize(size);
        rescaleDrawables();
    }

    void setBitmap(Bitmap bm, boolean isRightIcon)
    {
        // Resetting resId marks the icon as bitmap-based for the tinting logic.
        resId = 0;
        setDrawable(new BitmapDrawable(getResources(), bm), isRightIcon);
        // currentDrawable is updated only after setDrawable, so during clearing the previous
        // source is the drawable that is kept.
        currentDrawable = leftDrawable == null ? rightDrawable : leftDrawable;
        rescaleDrawables();
    }

    void setResource(int resId, boolean isRightIcon)
    {
        this.resId = resId;
        setDrawable(ResourcesCompat.getDrawable(getResources(), resId, null), isRightIcon);
        currentDrawable = leftDrawable == null ? rightDrawable : leftDrawable;
        rescaleDrawables();
    }

    /**
     * Width and height are divided by the ratio and truncated without filtering; for example,
     * 50x50 at a ratio of 1.5 becomes 33x33.
     */
    private BitmapDrawable scaleBitmapDrawable(float nScaleRatio, BitmapDrawable bm)
    {
        Bitmap bitmap = bm.getBitmap();
        float resWidth = bitmap.getWidth() / nScaleRatio;
        float resHeight = bitmap.getHeight() / nScaleRatio;
        Bitmap resBM = Bitmap.createScaledBitmap(bitmap, (int) resWidth, (int) resHeight, false);
        return new BitmapDrawable(getResources(), resBM);
    }

    private void setDrawable(Drawable drawable, boolean isRightIcon)
    {
        clearDrawables();

        leftDrawable = (isRightIcon ? null : drawable);
        rightDrawable = (isRightIcon ? drawable : null);

        // Minimum height only grows here; applyState is what can lower it again.
        if (drawable != null && getMinimumHeight() < drawable.getIntrinsicHeight())
        {
            setMinimumHeight(drawable.getIntrinsicHeight());
        }

        requestLayout();
        invalidate();
    }

    void setDrawableSide(boolean isRightIcon)
    {
        // Moves the existing icon to the other side without recycling or rescaling, and does
        // nothing when it is already on the requested side.
        if ((rightDrawable != null) != isRightIcon)
        {
            Drawable drawable = leftDrawable != null ? leftDrawable : rightDrawable;
            leftDrawable = (isRightIcon ? null : drawable);
            rightDrawable = (isRightIcon ? drawable : null);

            if (drawable != null && getMinimumHeight() < drawable.getIntrinsicHeight())
            {
                setMinimumHeight(drawable.getIntrinsicHeight());
            }

            requestLayout();
            invalidate();
        }
    }

    /**
     * applies the tint-color set to a drawable
     */
    void tintDrawables(int tintColor)
    {
        // Bitmap-based buttons whose right compound slot holds an arrow drawable get an override
        // color; otherwise SRC_ATOP tints the opaque pixels of the icon.
        if(resId == 0 && (getCompoundDrawables() != null && getCompoundDrawables().length > 2 && getCompoundDrawables()[2] instanceof ButtonArrowDrawable))
        {
            ((ButtonArrowDrawable)getCompoundDrawables()[2]).setOverrideColor(tintColor);
        }
        else
        {
            if (rightDrawable != null)
                rightDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            if (leftDrawable != null)
                leftDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }

    /**
     * Sets the spacing between the button item and button text
     */
    void setIconSpacing(long value)
    {
        if (value != iconSpacing)
        {
            // The long value is truncated to int; the relayout happens only when the spacing
            // actually changes.
            iconSpacing = (int) value;
            requestLayout();
            invalidate();
        }
    }

    /**
     * BitmapDrawables and StateListDrawables are recycled unless they are the kept drawable.
     */
    private static void recycleBitmaps(Drawable drawable, Drawable keepDrawable)
    {
        // Bitmaps are recycled only when their drawable is not the kept one; a kept
        // StateListDrawable's children are never visited.
        if (drawable instanceof BitmapDrawable)
        {
            Bitmap oldBitmap = ((BitmapDrawable) drawable).getBitmap();
            if (oldBitmap != null && drawable != keepDrawable)
            {
                oldBitmap.recycle();
            }
        }
        else if (drawable instanceof StateListDrawable)
        {
            if (drawable != keepDrawable)
            {
                try
                {
                    for (int nState = 0; nState < ((StateListDrawable) drawable).getStateCount(); nState++)
                    {
                        // Each state's drawable is checked against the same kept drawable,
                        // recursing through nested state lists.
                        recycleBitmaps(((StateListDrawable) drawable).getStateDrawable(nState), keepDrawable);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

    }

    private void recycleDrawable(Drawable drawable)
    {
        recycleBitmaps(drawable, currentDrawable);
    }

    void clearDrawables()
    {
        recycleDrawable(leftDrawable);
        recycleDrawable(rightDrawable);

        // The references are cleared after recycling so recycled bitmaps are never drawn.
        leftDrawable = null;
        rightDrawable = null;
    }

    private void setCompoundPadding(int left, int right)
    {
        // Only stores the values and triggers no relayout, so callers set them before measuring,
        // as onMeasure does.
        if (compoundPadding[0] != left || compoundPadding[1] != right)
        {
            compoundPadding[0] = left;
            compoundPadding[1] = right;
        }
    }

}
