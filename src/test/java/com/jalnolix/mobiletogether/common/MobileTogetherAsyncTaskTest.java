package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalnolix.rotaryyeoportal8.RotaryYEOPortal;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import enginestub.ShadowMobileTogetherCoreAPI;

/** MobileTogetherAsyncTask runs with the app's settings pointing at a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MobileTogetherAsyncTaskTest {

    HttpServer server;
    MobileTogetherActivityBase activity;
    AppSettings.ServerEntry entry;

    @Before
    public void setUp() throws Exception {
        ShadowMobileTogetherCoreAPI.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        server.start();
        MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal());
        activity = Robolectric.buildActivity(MobileTogetherActivityBase.class).setup().get();
        entry = AppSettings.getInstance().getCurrentServer();
        entry.setAddress("127.0.0.1");
        entry.setPort(String.valueOf(server.getAddress().getPort()));
        entry.setUseSsl(false);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the app's design as its solution list does, and returns the intent for the working screen. */
    static Intent firstPage(MobileTogetherActivityBase activity) throws InterruptedException {
        activity.SetCustomizedDesignFileContent(true, null);
        AppSettings.ServerEntry server = AppSettings.getInstance().getCurrentServer();
        AppSettings.DesignFile design = server.findFileByPath(MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath());
        activity.startOrRestoreRunningSolutionState(design, null, false, true, MobileTogetherActivityBase.WorkflowEndMode.k_EndWorkflow);
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The working screen of the app's design, with the app registered before. */
    static MobileTogetherWorkingActivity workingScreen() throws InterruptedException {
        Intent working = firstPage(Robolectric.buildActivity(MobileTogetherActivityBase.class).setup().get());
        MobileTogetherWorkingActivity w = Robolectric.buildActivity(MobileTogetherWorkingActivity.class, working).setup().get();
        // the page's first actions run in a task of their own
        runUntil(() -> MobileTogetherActivityBase.m_Task == null && !w.isBusy());
        return w;
    }

    /** What the Java side handed to the engine stand-in, in order. */
    static List<String> reported() {
        synchronized (ShadowMobileTogetherCoreAPI.class) {
            return new ArrayList<>(ShadowMobileTogetherCoreAPI.reported);
        }
    }

    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The text of the app's message box, when it shows. */
    String dialogText() {
        Dialog d = shadowOf(activity).getDialogById(MobileTogetherActivityBase.MESSAGEBOX_DIALOG_ID);
        d = d != null && d.isShowing() ? d : null;
        TextView message = d == null ? null : d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void theFirstPageStartsTheWorkingScreen() throws Exception {
        Intent working = firstPage(activity);
        assertEquals(MobileTogetherWorkingActivity.class.getName(), working.getComponent().getClassName());
        assertEquals(1, working.getIntExtra("GetNextPageCount", 0));
    }

    @Test
    public void theLicenceIsNeverTakenBackAndTheServerStays() throws Exception {
        activity.m_sServerNameToHandle = entry.getName();
        activity.onExecuteAsyncTask(new MobileTogetherAsyncTask(activity, AppSettings.getInstance(), entry.getName(), activity.getDisplayMetrics()));
        runUntil(() -> MobileTogetherActivityBase.m_Task == null && "The licence server refused to take the licence back.".equals(dialogText()));
        assertNotNull(AppSettings.getInstance().findServerByName(entry.getName()));
    }
}
