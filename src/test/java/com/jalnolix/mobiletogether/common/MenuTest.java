/*
 * Tests the working screen's action bar menu and provides helpers that DialogsTest also uses.
 * working() starts the app and waits for its tasks to end. select() calls onOptionsItemSelected
 * with the toolbar menu's real item, and idle() runs the looper until the background task ends.
 * server() starts a local HTTP server with scripted status codes, and useServer() redirects the
 * running solutions to it. texts() and viewWithText() walk a view tree to read what is shown. The
 * server must be created after working(), because useServer only changes runs that already exist.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.rotaryyeoportal8.StartTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The action bar menu of the working screen, from the app's start: the entries that this app
 * (customized, server access always anonymous, persistent data may be reset) offers, each doing
 * its work when selected the way Android calls it (onOptionsItemSelected with the menu's item).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Returns a dialog that the activity created through its managed dialogs, looked up by id.
     */
    static Dialog dialog(android.app.Activity a, int id) {
        return org.robolectric.Shadows.shadowOf(a).getDialogById(id);
    }

    /** The working screen once the start's tasks are done, with its menu built. */
    static MobileTogetherWorkingActivity working() throws Exception {
        // This call returns only after the app's start has reached the working screen.
        MobileTogetherWorkingActivity a = (MobileTogetherWorkingActivity) StartTest.start();
        idle();
        return a;
    }

    static void idle() throws Exception {
        // The loop gives the background task up to 100 rounds of 10 ms, about 1 s. It stops early
        // once m_Task is null.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (MobileTogetherActivityBase.m_Task == null)
                break;
            Thread.sleep(10);
        }
        // One more pass runs whatever the finished task posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu as the toolbar (the app's action bar) holds it. */
    static Menu menu(MobileTogetherWorkingActivity a) {
        // The toolbar acts as the action bar, so the menu items live in its menu.
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    static boolean select(MobileTogetherWorkingActivity a, int id) {
        MenuItem item = menu(a).findItem(id);
        // The failure message names the missing entry by its text.
        assertNotNull(a.getString(id) + " is not in the menu", item);
        return a.onOptionsItemSelected(item);
    }

    /**
     * Collects every TextView's text, depth first and in child order, into out, and returns out so
     * the call can be used inline.
     */
    static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView)
            out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                texts(((android.view.ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void offersTheEntriesOfACustomizedAnonymousApp() throws Exception {
        MobileTogetherWorkingActivity a = working();
        Menu m = menu(a);
        // a customized app: no finish, back or suspend; always anonymous: no user name and password
        assertNull(m.findItem(R.string.mobcore_FinishSolutionBackToOverview));
        assertNull(m.findItem(R.string.mobcore_Back));
        assertNull(m.findItem(R.string.mobcore_SuspendSolutionBackToOverview));
        assertNull(m.findItem(R.string.mobcore_menu_cmd_settings));
        // the start page names a page after submit, so the engine shows the Submit button
        assertNotNull(m.findItem(R.string.mobcore_Submit));
        assertNotNull(m.findItem(R.string.mobcore_menu_cmd_about));
    }

    @Test
    public void aboutShowsTheAppsAboutTexts() throws Exception {
        MobileTogetherWorkingActivity a = working();
        assertTrue(select(a, R.string.mobcore_menu_cmd_about));
        idle();
        // The About box is a managed dialog, so it is looked up by its id.
        Dialog d = dialog(a, MobileTogetherActivityBase.ABOUT_DIALOG_ID);
        assertTrue(d.isShowing());
        List<String> shown = texts(d.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.contains(a.getString(com.jalnolix.rotaryyeoportal8.R.string.custom_about_title)));
        assertTrue(shown.toString(), shown.contains(a.getString(com.jalnolix.rotaryyeoportal8.R.string.custom_about_version_and_copyright)));
        assertTrue(shown.toString(), shown.contains(a.getString(com.jalnolix.rotaryyeoportal8.R.string.custom_about_legal)));
        // a customized app shows no icon in the about box
        assertEquals(View.GONE, d.findViewById(R.id.about_icon).getVisibility());
    }

    /** Points the stand-in's running solution at a server on 127.0.0.1. */
    static void useServer(String url) throws Exception {
        // The runs field is private and static, so it is read by reflection. Each run object gets
        // its serverUrl overwritten the same way.
        Field runs = Class.forName("enginestub.ShadowMobileTogetherCoreAPI").getDeclaredField("runs");
        runs.setAccessible(true);
        for (Object run : ((Map<?, ?>) runs.get(null)).values()) {
            Field f = run.getClass().getDeclaredField("serverUrl");
            f.setAccessible(true);
            f.set(run, url);
        }
    }

    /**
     * A server on 127.0.0.1 that answers the requests in turn with the given HTTP codes (the last
     * one again after that) and keeps their bodies; the stand-in's running solution sends to it.
     */
    static HttpServer server(List<String> received, int... codes) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The request body is recorded before the code is chosen. That makes received.size() the
        // request's number, counting from 1.
        server.createContext("/", ex -> {
            received.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The index is capped at the last code: with codes 500, 200, requests 1, 2 and 3 get
            // codes[0], codes[1] and codes[1].
            int code = codes[Math.min(received.size(), codes.length) - 1];
            // A 200 carries the two bytes of an empty JSON object. Every other code is sent with
            // length -1, meaning no body.
            ex.sendResponseHeaders(code, code == 200 ? 2 : -1);
            if (code == 200)
                ex.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        // The server starts before the runs are pointed at it, so the first request already finds
        // it listening.
        useServer("http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Submit sends the page's values to the server, and the page after it shows. */
    static void submitShowsTheNextPage(MobileTogetherWorkingActivity a, List<String> received, HttpServer server) throws Exception {
        try {
            assertTrue(select(a, R.string.mobcore_Submit));
            idle();
            // The first request body must carry the value that the start page submits.
            assertTrue(received.toString(), received.get(0).contains("District 1800"));
            assertNotNull(viewWithText(a.getWindow().getDecorView(), "Thank you, your entries were sent."));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void submitSendsThePageAndShowsTheNextOne() throws Exception {
        MobileTogetherWorkingActivity a = working();
        List<String> received = new ArrayList<>();
        HttpServer server = server(received, 200);
        submitShowsTheNextPage(a, received, server);
    }

    @Test
    public void submitFollowsARelativeRedirect() throws Exception {
        MobileTogetherWorkingActivity a = working();
        List<String> received = new ArrayList<>();
        HttpServer server = server(received, 200);
        // The more specific context takes the submit path. Its relative Location points back to
        // the same server, where the catch-all context records the body that the assertion below
        // checks.
        server.createContext("/enginestub/submit", ex -> {
            ex.getResponseHeaders().add("Location", "/stored");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        submitShowsTheNextPage(a, received, server);
    }

    /**
     * Returns the first view, depth first, whose text equals the given text exactly. Returns null
     * when none does.
     */
    static View viewWithText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void refreshLoadsThePageAnew() throws Exception {
        MobileTogetherWorkingActivity a = working();
        // "Set label" with an empty name gives "Hello, !". Refresh must bring back the start
        // page's text.
        viewWithText(a.getWindow().getDecorView(), "Set label").performClick();
        idle();
        assertNotNull(viewWithText(a.getWindow().getDecorView(), "Hello, !"));
        assertTrue(select(a, R.string.mobcore_Refresh));
        idle();
        assertNotNull(viewWithText(a.getWindow().getDecorView(), "Welcome to the Rotary YEO Portal"));
    }

    @Test
    public void resetSolutionClearsThePersistentDataAndStartsTheAppAgain() throws Exception {
        MobileTogetherWorkingActivity a = working();
        // offered only once the solution keeps persistent data
        assertNull(menu(a).findItem(R.string.mobcore_reset_solution));
        // The file sits in the solution's archive folder of the current server, which is the place
        // the reset clears.
        java.io.File xml = new java.io.File(AppSettings.getInstance().getCurrentServer().getArchiveFilePath(a.GetDesignData()), "PersistentXML.json");
        java.nio.file.Files.write(xml.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        // The menu is rebuilt so the reset entry can appear now that the file exists.
        a.invalidateOptionsMenu();
        idle();
        assertTrue(select(a, R.string.mobcore_reset_solution));
        idle();
        AlertDialog d = (AlertDialog) dialog(a, MobileTogetherActivityBase.RESET_AND_FINISH_WORKFLOW_DIALOG_ID);
        assertTrue(d.isShowing());
        // Confirming deletes the file, finishes the working screen and starts the app's main
        // activity again.
        d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(!xml.exists());
        assertTrue(a.isFinishing());
        assertEquals(com.jalnolix.rotaryyeoportal8.MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
