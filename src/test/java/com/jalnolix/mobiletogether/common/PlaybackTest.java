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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import enginestub.ShadowMobileTogetherCoreAPI;

/** Playback of the design's recorded test run (its playback lines), started as a design with test runs starts. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Before
    public void setUp() {
        ShadowMobileTogetherCoreAPI.reset();
        MobileTogetherActivityBase.m_Task = null;
    }

    /** The app's start, then the playback of its design; returns the working screen that the playback opens, not yet idle. */
    static MobileTogetherWorkingActivity playback() throws Exception {
        Screen s = Screen.start();
        AppSettings.DesignFile design = AppSettings.getInstance().getCurrentServer().findFileByPath(MobileTogetherActivity.GetLastLoadedDesignFilePath());
        shadowOf(s.activity).clearNextStartedActivities();
        s.activity.startPlaybackOfSolution(design);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent next = shadowOf(s.activity).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(MobileTogetherWorkingActivity.class.getName()))
                return Robolectric.buildActivity(MobileTogetherWorkingActivity.class, next).setup().get();
            Thread.sleep(5);
        }
        throw new AssertionError("the playback opened no working screen");
    }

    @Test
    public void theRecordedRunIsPlayedBackStepByStepToItsEnd() throws Exception {
        Screen s = new Screen(playback());
        assertTrue(s.shows("Hello, Anna!"));
        assertEquals("Anna", s.value(s.view(MyEditText.class)));
        // each step reached the engine in turn, then the stop and the results
        assertEquals("[playback step 0, playback step 1, playback step 2, playback step 3, playback stopped, playback results]", ShadowMobileTogetherCoreAPI.reported.toString());
        assertTrue(ShadowToast.showedToast(s.activity.getString(R.string.playback_message_stop_complete)));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aStepOnAControlThatIsNotShownFailsAndStopsTheRun() throws Exception {
        MobileTogetherWorkingActivity a = playback();
        android.view.View name = Screen.find(a.getWindow().getDecorView(), null, MyEditText.class);
        name.setVisibility(android.view.View.GONE);
        Screen s = new Screen(a);
        // the hidden edit field (2: not visible) is recorded as the step's error, and the run stops there
        assertEquals("[playback error 2 at step 0, playback stopped, playback results]", ShadowMobileTogetherCoreAPI.reported.toString());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.playback_message_stop_error)));
        assertEquals("", s.value(name));
    }

    @Test
    public void backDuringTheRunAsksAndAbortStopsIt() throws Exception {
        MobileTogetherWorkingActivity a = playback();
        a.onBackPressed();
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.mobcore_PlaybackAbortQuestion), ((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Screen s = new Screen(a);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.playback_message_stop_aborted)));
        assertEquals("[playback stopped, playback results]", ShadowMobileTogetherCoreAPI.reported.toString());
        assertTrue(!s.shows("Hello, Anna!"));
    }
}
