package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * Tab host of the working activity's pages. It remembers its tab change listener, so that a
 * page can be shown again without the change being handled as a tab switch.
 */
class MyTabHost extends TabHost {
	private OnTabChangeListener tabChangeListener = null;

	MyTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener listener) {
		tabChangeListener = listener;
		super.setOnTabChangedListener(listener);
	}

	/** Shows the tab without calling the tab change listener. */
	void setCurrentTabUnchecked(int index) {
		// The stored copy lets the listener be put back after the silent switch.
		OnTabChangeListener listener = tabChangeListener;
		super.setOnTabChangedListener(null);
		setCurrentTab(index);
		// Restored right away, so later tab switches are handled again.
		super.setOnTabChangedListener(listener);
	}
}
