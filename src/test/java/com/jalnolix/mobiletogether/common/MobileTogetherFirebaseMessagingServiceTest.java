package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.jalnolix.rotaryyeoportal8.RotaryYEOPortal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import enginestub.ShadowMobileTogetherCoreAPI;

/** Push notifications, with the service started as the host starts it, while the app's solution runs. */
@RunWith(RobolectricTestRunner.class)
public class MobileTogetherFirebaseMessagingServiceTest {

    MobileTogetherFirebaseMessagingService service;
    MobileTogetherWorkingActivity working;

    @Before
    public void setUp() throws Exception {
        ShadowMobileTogetherCoreAPI.reset();
        MobileTogetherActivityBase.m_Task = null;
        MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal());
        working = MobileTogetherAsyncTaskTest.workingScreen();
        service = Robolectric.buildService(MobileTogetherFirebaseMessagingService.class).create().get();
    }

    static RemoteMessage message(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2)
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(b);
    }

    @Test
    public void aNewTokenGoesToTheEngineAndTheRunningSolutionSendsIt() throws Exception {
        service.onNewToken("token-1");
        assertTrue(MobileTogetherAsyncTaskTest.reported().contains("push token token-1"));
        MobileTogetherAsyncTaskTest.runUntil(() -> MobileTogetherAsyncTaskTest.reported().contains("push token sent"));
    }

    @Test
    public void aMessageForTheRunningSolutionGoesToItsEngineAndOthersBecomeANotification() throws Exception {
        // the server's id, as the engine reports it after a request
        AppSettings.getInstance().getCurrentServer().setServerId("server-1");
        String design = working.getActiveSolutionDesignPath();
        service.onMessageReceived(message("mt_server", "server-1", "mt_workflow", design, "mt_title", "Hello"));
        MobileTogetherAsyncTaskTest.runUntil(() -> MobileTogetherAsyncTaskTest.reported().contains("push received"));
        assertTrue(MobileTogetherAsyncTaskTest.reported().contains("push mt_title=Hello"));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());

        service.onMessageReceived(message("mt_server", "server-1", "mt_workflow", "/public/Other", "mt_title", "News", "mt_body", "A new exchange",
                "mt_btn_text_1", "Open"));
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("News", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new exchange", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Open", shown.get(0).actions[0].title.toString());
        assertEquals("com.jalnolix.rotaryyeoportal8.MainActivity",
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // two tagged messages, a moment apart: each notification opens with its own message
        for (String title : new String[] {"Dinner", "Talk"}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            service.onMessageReceived(message("mt_server", "server-1", "mt_workflow", "/public/Other", "mt_tag", title.toLowerCase(), "mt_title", title));
        }
        for (Notification n : shadowOf(nm).getAllNotifications())
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), shadowOf(n.contentIntent).getSavedIntent().getStringExtra("mt_title"));
    }
}

