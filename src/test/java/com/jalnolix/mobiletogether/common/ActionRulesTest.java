/*
 * Robolectric tests that drive a working screen through Screen and check when button actions run.
 * They cover a press that commits focused typed text, actions held behind a message box, a subpage
 * shown in place instead of in a new activity, and timer ticks held while a box is open. Each test
 * starts its own screen. Engine values are read through the activity's API, using the id that
 * viewIds gives for a shown text.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The rules that button actions rest on: a press while a typed value is committed waits in the
 * queue, message boxes hold the rest, inline subpages, deferred timer ticks.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionRulesTest {

    /**
     * Presses the box's neutral button, then settles so that the actions queued behind the box can
     * run. It returns the same box so the caller can keep checking it.
     */
    static AlertDialog answer(AlertDialog box) throws Exception {
        box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Screen.settle();
        return box;
    }

    @Test
    public void aPressThatCommitsTheTypedTextRunsAfterItFromTheQueue() throws Exception {
        Screen s = Screen.start();
        // The field is focused both as a view and in the activity's shadow, so the press finds a
        // focused value to commit before its own actions run.
        MyEditText name = s.view(MyEditText.class);
        name.requestFocus();
        shadowOf(s.activity).setCurrentFocus(name);
        name.setText("Bob");
        s.press("Set label");
        // The typed text reached the engine's value before the label built from it was shown.
        assertEquals("Bob", s.value(name));
        assertTrue(s.shows("Hello, Bob!"));
    }

    @Test
    public void theActionsAfterAMessageBoxWaitForItsAnswer() throws Exception {
        Screen s = Screen.start();
        s.press("More controls");
        // The empty text on the controls page is the field that the confirm action writes into.
        // Its id is taken before the press because the text changes afterwards.
        long answer = s.activity.viewIds.getViewId(s.text(""));
        s.press("Confirm");
        // While the box is open the value stays empty, so the rest of the action has not run yet.
        assertEquals("", s.activity.GetApi().getValueText(answer));
        answer((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("confirmed", s.activity.GetApi().getValueText(answer));
        assertTrue(s.shows("confirmed"));
    }

    @Test
    public void aSubpageThatIsNoDialogShowsInline() throws Exception {
        Screen s = Screen.start();
        s.press("More controls");
        // Clearing the started activities first means the null below shows that this press started
        // none.
        shadowOf(s.activity).clearNextStartedActivities();
        s.press("Open inline");
        assertNull(shadowOf(s.activity).getNextStartedActivity());
        assertTrue(s.shows("An inline subpage"));
        s.press("Close inline");
        assertTrue(s.shows("Open inline"));
    }

    @Test
    public void aTimerTickDuringAMessageBoxReloadsAfterTheAnswer() throws Exception {
        Screen s = Screen.start();
        s.press("More controls");
        // The reload counter shows 0 before the timer is started.
        long reloads = s.activity.viewIds.getViewId(s.text("0"));
        s.press("Reload every second");
        s.press("Confirm");
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        String before = s.activity.GetApi().getValueText(reloads);
        // 2.5 seconds of looper time covers two ticks of a one-second timer, yet with the box open
        // the counter must not move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Screen.settle();
        assertEquals(before, s.activity.GetApi().getValueText(reloads));
        answer(box);
        // Answering the box lets the held tick reload, so the counter ends above its earlier
        // value.
        assertTrue(Integer.parseInt(s.activity.GetApi().getValueText(reloads)) > Integer.parseInt(before));
        // another page stops the timer
        s.press("Back to start");
        // After another page is shown, the counter's engine value must stay put through a further
        // 2.5 seconds.
        String left = s.activity.GetApi().getValueText(reloads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Screen.settle();
        assertEquals(left, s.activity.GetApi().getValueText(reloads));
    }
}
