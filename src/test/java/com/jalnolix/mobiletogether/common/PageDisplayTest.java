package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnolix.rotaryyeoportal8.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Page display: from the app's start, the first page's button "All controls" shows the
 * design's page with a control of each kind, each built as its view with its value and styles,
 * in a tab host beside a second page.
 * It writes the page to target/all-controls.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageDisplayTest {

    /**
     * Idles the main looper in 50 ms steps while the screen is busy or, when until is given, no
     * view with that text is shown yet. It stops after 200 rounds (10 s of looper time) without
     * failing, so a caller's later find is what fails. The short sleep gives background threads
     * time to post their results.
     */
    static void pump(MobileTogetherWorkingActivity a, String until) throws Exception {
        for (int i = 0; i < 200 && (a.isBusy() || until != null && find(a.getWindow().getDecorView(), View.class, until) == null); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Returns the first match in depth-first order, a parent before its children, or null if none
     * matches. A null text takes the first view of the class. Otherwise only TextViews match,
     * compared by content so that styled text matches too.
     */
    static <T extends View> T find(View v, Class<T> cls, String text) {
        List<T> all = new ArrayList<>();
        collect(v, cls, all);
        for (T t : all)
            if (text == null || t instanceof TextView && text.contentEquals(((TextView) t).getText()))
                return t;
        return null;
    }

    static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
        if (cls.isInstance(v))
            out.add(cls.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), cls, out);
    }

    /** Starts the app and presses "All controls"; returns the working screen showing that page. */
    static MobileTogetherWorkingActivity allControls() throws Exception {
        // Robolectric has no OpenGL: the largest texture size, which the working screen asks EGL for once, is given here
        Field maxTextureSize = MobileTogetherWorkingActivity.class.getDeclaredField("maxTextureSize");
        // The field is static, hence setInt(null, ...). It must be set before the start, which is
        // when the working screen would ask EGL for it.
        maxTextureSize.setAccessible(true);
        maxTextureSize.setInt(null, 4096);
        MobileTogetherWorkingActivity a = (MobileTogetherWorkingActivity) StartTest.start();
        assertNotNull("the working screen was not started", a);
        pump(a, null);
        find(a.getWindow().getDecorView(), TextView.class, "All controls").performClick();
        // The page counts as built once its "Press me" button is shown. The final idle then runs
        // what the build posted, such as layout.
        pump(a, "Press me");
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void allControlsPageShowsEachKind() throws Exception {
        MobileTogetherWorkingActivity a = allControls();
        View screen = a.getWindow().getDecorView();
        // The scroll view's child is drawn rather than the screen, so the image holds the whole
        // page and not only the part in view.
        View page = find(screen, WorkingScrollView.class, null).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        // White is erased in first, so areas the page leaves transparent come out white in the
        // PNG.
        bitmap.eraseColor(Color.WHITE);
        page.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/all-controls.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        TextView note = find(screen, TextView.class, "A label in red on yellow");
        assertEquals(Color.rgb(0xC0, 0, 0), note.getCurrentTextColor());
        assertEquals(Color.rgb(0xFF, 0xF3, 0xB0), ((ColorDrawable) note.getBackground()).getColor());
        // Only the bold bit is compared, so a style that also carries italic still passes.
        assertEquals(Typeface.BOLD, find(screen, TextView.class, "Every kind of control").getTypeface().getStyle() & Typeface.BOLD);
        assertEquals(Color.rgb(0x17, 0x45, 0x8F), find(screen, MyEditText.class, "Basel").getCurrentTextColor());
        assertEquals(Color.WHITE, find(screen, ScaledButton.class, "Press me").getCurrentTextColor());
        CheckBox member = find(screen, CheckBox.class, "Rotary member");
        assertTrue(member.isChecked());
        assertEquals(Color.rgb(0, 0x64, 0), member.getCurrentTextColor());
        assertTrue(!find(screen, RadioButton.class, "Inbound student").isChecked());
        assertTrue(find(screen, ToggleButton.class, null).isChecked());
        List<MultiSelectSpinner> combos = new ArrayList<>();
        collect(screen, MultiSelectSpinner.class, combos);
        // The spinners come in tree order. The first shows its single selection; the second shows
        // its several selections joined as one text.
        assertEquals("Germany", combos.get(0).getSelectedItem().toString());
        assertNotNull(find(combos.get(1), TextView.class, "English, Portuguese"));
        assertNotNull(find(screen, Button.class, "2026-08-15"));
        assertNotNull(find(screen, Button.class, "09:30"));
        assertEquals(9, find(screen, OffsetSeekBar.class, null).getProgress()); // 10 on the range 1 to 12
        assertNotNull(find(screen, PlusMinusButton.class, null));
        UnderlineView line = find(screen, UnderlineView.class, null);
        assertEquals(4, line.getLayoutParams().height);
        assertEquals(Color.rgb(0xF7, 0xA8, 0x1B), line.border.color);
        assertNotNull(find(screen, AspectRatioImageView.class, null).getDrawable());
        CanvasLayout table = find(screen, CanvasLayout.class, null);
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < table.cellsByHandle.size(); i++)
            cells.add(table.cellsByHandle.valueAt(i).text + (table.cellsByHandle.valueAt(i).backgroundColor == Color.rgb(0xF7, 0xA8, 0x1B) ? " on orange" : ""));
        assertEquals("[Club on orange, City on orange, Basel-Riehen, Basel, Porto Alegre, Porto Alegre]", cells.toString());
        assertTrue(find(screen, MyRichTextView.class, null).getText().toString().startsWith("Bold and italic text"));
        assertNotNull(find(screen, SignatureView.class, null));
        assertNotNull(find(screen, MyVideoView.class, null));
        assertNotNull(find(screen, GeoMapView.class, null));

        // text size: 1 to 5 pick the five size steps, a negative value is pixels, none is the default size
        assertEquals(sp(a, MobileTogetherWorkingActivity.cachedViewStates[4].textSize), find(screen, TextView.class, "Every kind of control").getTextSize(), 0.01);
        assertEquals(sp(a, MobileTogetherWorkingActivity.cachedViewStates[1].textSize), find(screen, MyEditText.class, "Basel").getTextSize(), 0.01);
        // A size given in pixels, here 24, is turned into sp and back, so about 24 px is expected
        // whatever the density.
        assertEquals(sp(a, a.getPxToSp(24)), note.getTextSize(), 0.01);
        assertEquals(sp(a, a.getDefaultTextSize()), find(screen, RadioButton.class, "Inbound student").getTextSize(), 0.01);
        // alignment: text that fills the width aligns through its own gravity, a view of its own width through its layout gravity
        assertEquals(Gravity.CENTER_HORIZONTAL, find(screen, TextView.class, "Every kind of control").getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(Gravity.END, ((LinearLayout.LayoutParams) find(screen, ScaledButton.class, "Press me").getLayoutParams()).gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

        // the page that the design shows beside it is the second tab
        TabHost tabs = find(screen, TabHost.class, null);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertNotNull(find(tabs.getTabWidget(), TextView.class, "More"));
        assertEquals(0, tabs.getCurrentTab());
    }

    /**
     * Turns an sp size into pixels the way setTextSize does, through a throwaway view. This keeps
     * the comparisons independent of the display density.
     */
    static float sp(MobileTogetherWorkingActivity a, float size) {
        TextView t = new TextView(a);
        t.setTextSize(size);
        return t.getTextSize();
    }

    /** Colours come as red, green, blue; a red of 1000 means transparent. */
    @Test
    public void colourOf1000IsTransparent() {
        // Color.rgb gives full opacity, so the result is opaque whenever red is not 1000.
        assertEquals(Color.rgb(23, 69, 143), MobileTogetherActivityBase.GetColorFromRGB(new int[] {23, 69, 143}));
        assertEquals(Color.TRANSPARENT, MobileTogetherActivityBase.GetColorFromRGB(new int[] {1000, 69, 143}));
    }
}
