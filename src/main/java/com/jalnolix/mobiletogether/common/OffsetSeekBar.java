/*
 * Maps a long range onto the SeekBar's zero-based int progress by subtracting the stored minimum
 * from every value.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.SeekBar;

class OffsetSeekBar extends SeekBar {
	
	public OffsetSeekBar(Context context) { super(context); }
	long base = 0;
	void setRange(long nMin, long nMax) {
		base = nMin;
		setMax((int)(nMax - nMin));
	}
	void setOffsetProgress(long nProgress) {
		setProgress((int)(nProgress - base));
	}
}
