/*
 * A single Robolectric test walks one working screen through each kind of press result in turn.
 * The kinds are a changed label, a message box, the next page, a subpage in a sub-activity and a
 * timer reload. State carries from one press to the next, so the steps only work in this order:
 * for example, the subpage and timer buttons are reached through "More controls".
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A button press goes to the engine, and what comes back is carried out: changed
 * values, a message box, the next page, a subpage in a sub-activity, a reload on a timer.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonActionsTest {

    @Test
    public void pressesAreCarriedOut() throws Exception {
        Screen s = Screen.start();
        s.press("Set label");
        // No name was typed, so the greeting is built with an empty name.
        assertTrue(s.shows("Hello, !"));

        s.press("Show message");
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hello from the portal", shadowOf(box).getMessage().toString());
        // The neutral button closes the box, and settling lets whatever follows it run.
        box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screen.settle();
        assertFalse(box.isShowing());

        s.press("Next page");
        assertTrue(s.shows("Second page"));
        s.press("Back");
        s.press("More controls");

        s.press("Open subpage");
        ShadowActivity.IntentForResult opened = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(MobileTogetherWorkingSubActivity.class.getName(), opened.intent.getComponent().getClassName());
        // The subpage's activity is built from the very intent that the main screen started, as
        // the system would do.
        Screen sub = new Screen(Robolectric.buildActivity(MobileTogetherWorkingSubActivity.class, opened.intent).setup().get());
        assertTrue(sub.shows("A subpage"));
        sub.press("Close");
        assertTrue(sub.activity.isFinishing());
        // The sub-activity's result code and intent are handed back to the main screen by hand.
        // After that, the main page must be shown again.
        shadowOf(s.activity).receiveResult(opened.intent, shadowOf(sub.activity).getResultCode(), shadowOf(sub.activity).getResultIntent());
        Screen.settle();
        assertTrue(s.shows("Open subpage"));
        assertTrue(s.activity.GetApi().currentPageMainPage());

        long reloads = s.activity.viewIds.getViewId(s.text("0"));
        s.press("Reload every second");
        // 1.5 seconds of looper time covers at least one tick of the one-second timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Screen.settle();
        String ticks = s.activity.GetApi().getValueText(reloads);
        // The counter is read from the engine, and the same number must also be on screen.
        assertTrue("no reload: " + ticks, Integer.parseInt(ticks) >= 1);
        assertTrue(s.shows(ticks));
    }
}
