package com.jalnolix.mobiletogether.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnolix.rotaryyeoportal8.StartTest;

import java.time.Duration;

/** What a user does on the working screen, and what the screen and the engine then show. */
final class Screen {
    final MobileTogetherWorkingActivity activity;

    Screen(Activity activity) throws Exception {
        // A null activity passes this cast, and the failure shows only at its first use.
        // StartTest.start gives null when the working screen never came up.
        this.activity = (MobileTogetherWorkingActivity) activity;
        settle();
    }

    static Screen start() throws Exception {
        return new Screen(StartTest.start());
    }

    /** Runs the main looper while the engine's AsyncTasks post back to it. */
    static void settle() throws Exception {
        // This runs 30 rounds of 20 ms of looper time, 600 ms in all. The real 5 ms sleep in each
        // round lets background threads post their results in time for the next round.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    View root() {
        return activity.getWindow().getDecorView();
    }

    View text(String text) {
        View v = find(root(), text, null);
        if (v == null)
            throw new AssertionError("\"" + text + "\" is not on the screen");
        return v;
    }

    boolean shows(String text) {
        return find(root(), text, null) != null;
    }

    <T extends View> T view(Class<T> cls) {
        // This gives null when no visible view of that class is on the screen.
        return cls.cast(find(root(), null, cls));
    }

    static View find(View v, String text, Class<?> cls) {
        // An invisible view never matches, but its children are still searched. cls is read only
        // when text is null, so one of the two must be given.
        if (v.getVisibility() == View.VISIBLE && (text != null ? v instanceof TextView && text.equals(((TextView) v).getText().toString()) : cls.isInstance(v)))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = find(((ViewGroup) v).getChildAt(i), text, cls);
                if (r != null)
                    return r;
            }
        return null;
    }

    void press(String text) throws Exception {
        text(text).performClick();
        settle();
    }

    /** The value the engine holds for the control that a view shows, read through the app's own API. */
    String value(View view) {
        return activity.GetApi().getValueText(activity.viewIds.getViewId(view));
    }
}
