/*
 * Checks RectListDrawable's stacking and hiding by drawing it onto a 10 by 10 bitmap with native
 * graphics and reading single pixels.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RectListDrawableTest {

    /**
     * The bitmap starts transparent, so any colour read back was drawn by the drawable.
     */
    private static Bitmap draw(RectListDrawable d) {
        Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        d.draw(new Canvas(b));
        return b;
    }

    @Test
    public void laterRectsCoverEarlierOnesAndShownRectsGoBeneath() {
        RectListDrawable d = new RectListDrawable();
        d.addRect(1, new Rect(0, 0, 10, 10), Color.RED);
        d.addRect(2, new Rect(0, 0, 5, 5), Color.BLUE);
        // a new rect from showOrAddRect is drawn first, beneath the others
        d.showOrAddRect(3, Color.GREEN, 10, 10);

        Bitmap b = draw(d);
        // At (2,2) the blue rect added later covers red. At (8,8), outside blue's 5 by 5 area, red
        // shows.
        assertEquals(Color.BLUE, b.getPixel(2, 2));
        assertEquals(Color.RED, b.getPixel(8, 8));
    }

    @Test
    public void hiddenRectsAreNotDrawnUntilTheirColourIsSetAgain() {
        RectListDrawable d = new RectListDrawable();
        d.addRect(1, new Rect(0, 0, 10, 10), Color.RED);
        d.addRect(2, new Rect(0, 0, 10, 10), Color.BLUE);
        // The hidden rect stays in the list but is skipped when drawing.
        d.hideRect(2);
        assertEquals(Color.RED, draw(d).getPixel(5, 5));

        // Setting the colour both changes the rect and draws it again.
        d.setRectColor(2, Color.GREEN);
        assertEquals(Color.GREEN, draw(d).getPixel(5, 5));
    }
}
