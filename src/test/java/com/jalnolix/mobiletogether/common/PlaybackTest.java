/*
 * Plays back a design's recorded test run inside the app under Robolectric and checks what the
 * engine stub records and what the screen shows. Before each test, setUp resets the stub and the
 * shared task. playback then starts the app, optionally appends more playback lines to the stub's
 * design file, starts the playback and pumps the main looper until the working screen is launched.
 * The tests then compare ShadowMobileTogetherCoreAPI.reported, the engine calls in order, and
 * check the toasts and dialogs. Entries put into the stub's request map before playback switch on
 * final verification or stepping mode.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalnolix.mobiletogether.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;

import enginestub.ShadowMobileTogetherCoreAPI;

/** Playback of the design's recorded test run (its playback lines), started as a design with test runs starts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Before
    public void setUp() {
        // Every test compares the whole reported list, down to "[]", so the stub starts fresh each
        // time.
        ShadowMobileTogetherCoreAPI.reset();
        // The static task outlives one test's activities, so it is cleared before the next start.
        MobileTogetherActivityBase.m_Task = null;
    }

    /** The app's start, then the playback of its design (with further playback lines); returns the working screen that the playback opens, not yet idle. */
    static MobileTogetherWorkingActivity playback(String... moreSteps) throws Exception {
        // The app is started first, so the design it loads is the one the playback later replays.
        Screen s = Screen.start();
        // Each extra step goes onto its own new line at the end of the design file, for example
        // "\nplayback press more".
        for (String step : moreSteps)
            Files.write(ShadowMobileTogetherCoreAPI.designFile().toPath(), ("\n" + step).getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // The design entry is looked up by the path last loaded, so playback replays the same
        // design that start showed.
        AppSettings.DesignFile design = AppSettings.getInstance().getCurrentServer().findFileByPath(MobileTogetherActivity.GetLastLoadedDesignFilePath());
        // Activities queued by the start are dropped here, so the loop below sees only what the
        // playback launches.
        shadowOf(s.activity).clearNextStartedActivities();
        s.activity.startPlaybackOfSolution(design);
        // Up to 200 rounds of 20 ms looper time, which comes to about 4 s in all. The loop returns
        // as soon as a started intent names the working activity.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(s.activity).getNextStartedActivity();
            // A started intent for any other activity is taken off the queue and skipped.
            if (next != null && next.getComponent().getClassName().equals(MobileTogetherWorkingActivity.class.getName()))
                return Robolectric.buildActivity(MobileTogetherWorkingActivity.class, next).setup().get();
            // The real sleep gives background threads time to post back to the main looper.
            Thread.sleep(5);
        }
        // Reached only when none of the 200 rounds saw the working screen started.
        throw new AssertionError("the playback opened no working screen");
    }

    @Test
    public void theRecordedRunIsPlayedBackStepByStepToItsEnd() throws Exception {
        // Wrapping the screen in Screen settles the looper, and all four recorded steps run to the
        // end there.
        Screen s = new Screen(playback());
        assertTrue(s.shows("Hello, Anna!"));
        assertEquals("Anna", s.value(s.view(MyEditText.class)));
        // each step reached the engine in turn, then the stop and the results
        assertEquals("[playback step 0, playback step 1, playback step 2, playback step 3, playback stopped, playback results]", ShadowMobileTogetherCoreAPI.reported.toString());
        assertTrue(ShadowToast.showedToast(s.activity.getString(R.string.playback_message_stop_complete)));
        // The dialog shown during the run is closed again once the run completes.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStepOnAControlThatIsNotShownFailsAndStopsTheRun() throws Exception {
        MobileTogetherWorkingActivity a = playback();
        // The edit field is hidden before anything settles, so step 0 finds its control not shown.
        android.view.View name = Screen.find(a.getWindow().getDecorView(), null, MyEditText.class);
        name.setVisibility(android.view.View.GONE);
        Screen s = new Screen(a);
        // the hidden edit field (2: not visible) is recorded as the step's error, and the run stops there
        assertEquals("[playback error 2 at step 0, playback stopped, playback results]", ShadowMobileTogetherCoreAPI.reported.toString());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.playback_message_stop_error)));
        // The value stays empty because the failed step never typed "Anna".
        assertEquals("", s.value(name));
    }

    @Test
    public void backDuringTheRunAsksAndAbortStopsIt() throws Exception {
        MobileTogetherWorkingActivity a = playback();
        // Back is pressed before the looper settles, while the run is still waiting on its first
        // step.
        a.onBackPressed();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.mobcore_PlaybackAbortQuestion), ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // The positive button aborts the run.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screen s = new Screen(a);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.playback_message_stop_aborted)));
        assertEquals("[playback stopped, playback results]", ShadowMobileTogetherCoreAPI.reported.toString());
        // No step ran, so the greeting never appears.
        assertTrue(!s.shows("Hello, Anna!"));
    }

    @Test
    public void backDuringAWaitingStepThenResumeGoesOnWithThatStep() throws Exception {
        MobileTogetherWorkingActivity a = playback();
        a.onBackPressed();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen s = new Screen(a);
        assertEquals("Anna", s.value(s.view(MyEditText.class)));
        assertEquals("[playback step 0, playback step 1, playback step 2, playback step 3, playback stopped, playback results]", ShadowMobileTogetherCoreAPI.reported.toString());
    }

    @Test
    public void theFinalVerificationAsksAtTheEndAndItsAnswerReachesTheEngine() throws Exception {
        // The test runs twice, once for each answer to the verification question.
        for (int answer : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE}) {
            // @Before runs only once per test method, so the second round resets the stub and task
            // here.
            setUp();
            ShadowMobileTogetherCoreAPI.request.put("PlaybackFinalVerificationRequired", "true");
            MobileTogetherWorkingActivity a = playback();
            new Screen(a);
            android.app.AlertDialog verify = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.mobcore_PlaybackVerifyQuestion), ((android.widget.TextView) verify.findViewById(android.R.id.message)).getText().toString());
            // the run waits for the answer before it stops
            assertEquals("[playback step 0, playback step 1, playback step 2, playback step 3]", ShadowMobileTogetherCoreAPI.reported.toString());
            verify.getButton(answer).performClick();
            Screen.settle();
            // Only the positive answer reports the stop as a success.
            String stopped = answer == android.content.DialogInterface.BUTTON_POSITIVE ? "playback stopped as a success" : "playback stopped";
            assertEquals("[playback step 0, playback step 1, playback step 2, playback step 3, " + stopped + ", playback results]", ShadowMobileTogetherCoreAPI.reported.toString());
            assertTrue(!verify.isShowing());
        }
    }

    @Test
    public void inStepModeEachStepWaitsForTheUserInAModalSubpageThroughDialog40() throws Exception {
        // In stepping mode each step waits for the user instead of running on its own.
        ShadowMobileTogetherCoreAPI.request.put("PlaybackModeStepping", "true");
        // the recorded run goes on into the modal subpage of the Edits page and closes it
        MobileTogetherWorkingActivity a = playback("playback press more", "playback press opensub", "playback press closesub");
        new Screen(a);
        // Nothing is reported until the user presses step.
        assertEquals("[]", ShadowMobileTogetherCoreAPI.reported.toString());
        // on the working screen the user steps with the action bar's step entry, one step a press, until the subpage opens
        Intent opened = null;
        // Each press must report exactly the next step as the last entry. The loop ends when a
        // press starts another activity, the subpage, or after six presses.
        for (int i = 0; opened == null && i < 6; i++) {
            a.onOptionsItemSelected(new RoboMenuItem(R.string.playback_step));
            Screen.settle();
            assertEquals("playback step " + i, ShadowMobileTogetherCoreAPI.reported.get(ShadowMobileTogetherCoreAPI.reported.size() - 1));
            opened = shadowOf(a).getNextStartedActivity();
        }
        // Six steps (0 to 5) ran, so the subpage opened on the last allowed press.
        assertEquals(6, ShadowMobileTogetherCoreAPI.reported.size());
        // The subpage is built from the intent the sixth press started.
        MobileTogetherWorkingActivity sub = Robolectric.buildActivity(MobileTogetherWorkingSubActivity.class, opened).setup().get();
        Screen.settle();
        // the modal subpage has no action bar: dialog 40 waits there for the step
        android.app.AlertDialog step = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.playback_automated_test_run), ((android.widget.TextView) step.findViewById(android.R.id.message)).getText().toString());
        // Showing the step dialog reports no step by itself.
        assertEquals(6, ShadowMobileTogetherCoreAPI.reported.size());
        step.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals("playback step 6", ShadowMobileTogetherCoreAPI.reported.get(6));
        // Step 6 is the recorded closesub press, so the subpage is finishing.
        assertTrue(sub.isFinishing());
    }
}
