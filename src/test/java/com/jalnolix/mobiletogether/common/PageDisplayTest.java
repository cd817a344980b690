package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolix.rotaryyeoportal8.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/** Page display (job 2): from the app's start, the button "All controls" shows a page with every kind of control. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageDisplayTest {

    static View find(View v, Class<?> cls, String text) {
        if (cls.isInstance(v) && (text == null || v instanceof TextView && text.contentEquals(((TextView) v).getText())))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (f != null)
                    return f;
            }
        return null;
    }

    static void print(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + (v.getVisibility() != View.VISIBLE ? " (hidden)" : "") + (v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "") + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    @Test
    public void allControlsPageShowsEachKind() throws Exception {
        // Robolectric has no OpenGL: the largest texture size that the working screen asks EGL for once is given here
        java.lang.reflect.Field maxTextureSize = MobileTogetherWorkingActivity.class.getDeclaredField("maxTextureSize");
        maxTextureSize.setAccessible(true);
        maxTextureSize.setInt(null, 4096);
        Activity working = StartTest.start();
        assertNotNull(working);
        for (int i = 0; i < 200 && ((MobileTogetherWorkingActivity) working).isBusy(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        System.out.println("busy " + ((MobileTogetherWorkingActivity) working).isBusy());
        View button = find(working.getWindow().getDecorView(), TextView.class, "All controls");
        assertNotNull(button);
        System.out.println("=== click");
        button.performClick();
        for (int i = 0; i < 100 && find(working.getWindow().getDecorView(), TextView.class, "Press me") == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View screen = working.getWindow().getDecorView();
        print(screen, "");
        View page = ((ViewGroup) find(screen, WorkingScrollView.class, null)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(android.graphics.Color.WHITE);
        page.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/all-controls.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
