package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A stroke on the signature pad reaches the engine as a picture and the page shows it; a disabled pad takes none. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SigningTest {

    /** A finger drawn from left to right along y = 10, as the screen hands its touches to the pad. */
    static void stroke(SignatureView pad) throws Exception {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // The stroke touches x = 10, 40, 70, 100 at 0, 20, 40, 60 ms after the down event, so
            // the pixel at (50, 10) lies on the line from 40 to 70.
            MotionEvent e = MotionEvent.obtain(down, down + 20 * i, actions[i], 10 + 30 * i, 10, 0);
            pad.dispatchTouchEvent(e);
            e.recycle();
        }
        Screen.settle();
    }

    static byte[] engine(Screen s, SignatureView pad) {
        return s.activity.GetApi().getChartOrImage(s.activity.viewIds.getViewId(pad));
    }

    static Bitmap shown(SignatureView pad) {
        // This needs the pad's drawable to be a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) pad.getDrawable()).getBitmap();
    }

    @Test
    public void aStrokeReachesTheEngineAndThePageShowsIt() throws Exception {
        Screen s = new Screen(PageDisplayTest.allControls());
        SignatureView pad = s.view(SignatureView.class);
        // no signature yet: a blank pad (not the picture for a missing image)
        assertNull(engine(s, pad));
        assertEquals(Color.TRANSPARENT, shown(pad).getPixel(50, 10));

        stroke(pad);
        byte[] png = engine(s, pad);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Color.GRAY, sent.getPixel(50, 10));
        // The pixel at y = 50 lies 40 pixels below the stroke, so it stays transparent.
        assertEquals(Color.TRANSPARENT, sent.getPixel(50, 50));

        // the page built anew shows the engine's signature
        s.press("Back");
        // Building the page anew makes the pad take its picture from the engine, not from its own
        // drawing.
        s.press("All controls");
        Bitmap shown = shown(s.view(SignatureView.class));
        assertEquals(sent.getWidth(), shown.getWidth());
        assertEquals(Color.GRAY, shown.getPixel(50, 10));
    }

    @Test
    public void aDisabledPadTakesNoStroke() throws Exception {
        Screen s = Screen.start();
        s.press("More controls");
        SignatureView pad = s.view(SignatureView.class);
        stroke(pad);
        assertNull(engine(s, pad));
        assertEquals(Color.TRANSPARENT, shown(pad).getPixel(50, 10));
    }
}
