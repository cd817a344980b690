/*
 * Checks that text typed on the first page survives both recreating the working screen and
 * resuming it from a notification. startAndType starts the app, types into the edit field, sends
 * the Done action and settles the looper. Each test then reaches a different activity instance and
 * reads the field's value back from the engine by its view id. The stub is reset after every test.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import com.jalnolix.rotaryyeoportal8.StartTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import enginestub.ShadowMobileTogetherCoreAPI;

/** The saved state of the running solution brings its page back with the values typed on it. */
@RunWith(RobolectricTestRunner.class)
public class RunningSolutionStateTest {

    static Screen startAndType(String text) throws Exception {
        Screen s = Screen.start();
        MyEditText name = s.view(MyEditText.class);
        name.requestFocus();
        name.setText(text);
        // Done is sent after the text is set, as the keyboard would, before the looper settles.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screen.settle();
        return s;
    }

    @After
    public void clear() {
        ShadowMobileTogetherCoreAPI.reset();
    }

    @Test
    public void theRecreatedScreenShowsThePageWithTheTypedValues() throws Exception {
        Screen s = startAndType("Ann");
        // recreate builds a new activity instance. The test then looks it up through
        // getRootInstance.
        s.activity.recreate();
        Screen.settle();
        Screen again = new Screen(MobileTogetherWorkingActivity.getRootInstance());
        // A different instance proves the value came back through saved state and not from the old
        // view.
        assertNotSame(s.activity, again.activity);
        assertEquals("Ann", again.value(again.view(MyEditText.class)));
    }

    @Test
    public void theNotificationResumesTheRunningSolutionWithItsValues() throws Exception {
        Screen s = startAndType("Ann");
        // The screen is paused, as if the app had gone to the background, before the message
        // arrives.
        new Instrumentation().callActivityOnPause(s.activity);
        // The message names the current server's address and the running design path as its
        // workflow.
        Robolectric.buildService(MobileTogetherFirebaseMessagingService.class).create().get().onMessageReceived(MobileTogetherFirebaseMessagingServiceTest.message(
                "mt_server", AppSettings.getInstance().getCurrentServer().getAddress(), "mt_workflow", s.activity.getActiveSolutionDesignPath()));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent is taken and started as if the user had tapped it.
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        Screen resumed = new Screen(StartTest.start(tap));
        // An equal workflow key shows the resumed screen continues the same running solution.
        assertEquals(s.activity.m_nWorkflowKey, resumed.activity.m_nWorkflowKey);
        assertEquals("Ann", resumed.value(resumed.view(MyEditText.class)));
    }
}
