package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the rich text of a control, given as HTML. Its height is either fixed by the design or
 * measured from the content at the width the view is given.
 */
class MyRichTextView extends TextView {

	/**
	 * Height of the rich text. m_nHeight is the fixed height when m_bFixedHeightSet, else the
	 * height last measured (or the fallback set before the first measurement).
	 */
	static class MyHtmlCallback {
		boolean m_bFixedHeightSet = false;
		int m_nHeight = 0;

		/** Height that the text needs at the given width, the width limited AT_MOST. */
		int measureHeight(TextView view, int width) {
			// A width of 0 or less is measured unconstrained, at the text's natural width.
			int widthSpec = width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// The height is unconstrained so the result is the full height the text needs.
			view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			return view.getMeasuredHeight();
		}
	}

	final MyHtmlCallback m_CallBack = new MyHtmlCallback();

	MyRichTextView(Context context) {
		super(context);
	}

	void setContent(String html) {
		setText(Html.fromHtml(html));
		// A fixed height is not measured again when the content changes.
		if (!m_CallBack.m_bFixedHeightSet)
			updateHeight();
	}

	void setRichTextHeight(int height, boolean fixed) {
		m_CallBack.m_bFixedHeightSet = fixed;
		m_CallBack.m_nHeight = height;
		requestLayout();
	}

	/** Measures the content at the current width (or the width of the layout params). */
	void updateHeight() {
		int width = getWidth();
		// Before the first layout getWidth() is 0. Only an explicit width is taken from the layout
		// params; MATCH_PARENT and WRAP_CONTENT are negative.
		if (width <= 0 && getLayoutParams() != null && getLayoutParams().width > 0)
			width = getLayoutParams().width;
		m_CallBack.m_nHeight = m_CallBack.measureHeight(this, width);
		requestLayout();
	}

	int getRichTextHeight() {
		// Neither fixed nor measured yet (height 0): the view's own measured height is used.
		if (m_CallBack.m_bFixedHeightSet || m_CallBack.m_nHeight > 0)
			return m_CallBack.m_nHeight;
		return getMeasuredHeight();
	}

	/**
	 * Called once the cell width is final: a height that is not fixed is measured again at that
	 * width. Returns true when it changed; the table then measures again.
	 */
	boolean verifyRichTextHeight(int width) {
		if (m_CallBack.m_bFixedHeightSet || width <= 0)
			return false;
		int height = m_CallBack.measureHeight(this, width);
		// An unchanged height returns false so the table does not measure again.
		if (height == m_CallBack.m_nHeight)
			return false;
		m_CallBack.m_nHeight = height;
		// The table placed this view with the old height, so it lays out its cells again.
		if (getParent() instanceof CanvasLayout)
			((CanvasLayout) getParent()).needsRemeasure = true;
		requestLayout();
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super runs first so the measured width exists for the override below.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A fixed height overrides what the text would need.
		if (m_CallBack.m_bFixedHeightSet)
			setMeasuredDimension(getMeasuredWidth(), m_CallBack.m_nHeight);
	}
}
