/*
 * A HorizontalScrollView that adds a context-only constructor and an onAttachedToWindow override
 * that just calls super.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.widget.HorizontalScrollView;

class HorizontalScrollWrapper extends HorizontalScrollView {
    HorizontalScrollWrapper(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
