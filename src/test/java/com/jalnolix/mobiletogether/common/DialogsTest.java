/*
 * Drives the working screen's dialogs from a server round trip. MenuTest's local HTTP server
 * answers each request with a scripted status code, and Submit from the action bar menu sends a
 * request to it. The dialog that follows is then checked and answered: an error box, the login
 * dialogs, the password change dialog, the wait dialog, the untrusted-certificate dialog and a
 * date picker. Each test waits with MenuTest.idle(), which runs the main looper until the
 * background task ends, so the dialog exists before it is looked up. Every server is stopped in a
 * finally block so its port is released even when an assertion fails.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.jalnolix.mobiletogether.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs of MobileTogetherActivityBase where the working screen opens them: a server round
 * trip (the menu's Submit) that fails shows the server's error, or the password dialog when the
 * server asks to log in.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void aServerErrorShowsItsText() throws Exception {
        MobileTogetherWorkingActivity a = MenuTest.working();
        // The codes are used in turn: the first request gets 500 and every later one gets 200, so
        // the retry further down succeeds.
        HttpServer server = MenuTest.server(new ArrayList<>(), 500, 200);
        try {
            MenuTest.select(a, R.string.mobcore_Submit);
            MenuTest.idle();
            // The error box is taken as the latest dialog shown rather than by id.
            AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(box.isShowing());
            List<String> shown = MenuTest.texts(box.getWindow().getDecorView(), new ArrayList<>());
            // The expected text includes the port the system assigned to the server, because the
            // server was bound to port 0.
            assertTrue(shown.toString(), shown.contains("Cannot connect to http://127.0.0.1:" + server.getAddress().getPort() + "/enginestub/submit. Error 500: Internal Server Error\n"));
            // the page stays
            assertNotNull(MenuTest.viewWithText(a.getWindow().getDecorView(), "Welcome to the Rotary YEO Portal"));
            // and takes the next Submit
            box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            // The neutral button closed the box. This second Submit is the server's second
            // request, so it gets 200 and the next page shows.
            MenuTest.select(a, R.string.mobcore_Submit);
            MenuTest.idle();
            assertNotNull(MenuTest.viewWithText(a.getWindow().getDecorView(), "Thank you, your entries were sent."));
        } finally {
            server.stop(0);
        }
    }

    /** Answers the login dialog that shows with a user name and password. */
    static void logIn(MobileTogetherWorkingActivity a, int dialogId, String user, String password) throws Exception {
        // The dialog is looked up among the activity's managed dialogs by id. It must already be
        // showing, so a missing dialog fails here and not at the click.
        AlertDialog login = (AlertDialog) MenuTest.dialog(a, dialogId);
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.username_edit)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        // The positive button sends the credentials. idle() then waits for that round trip, so
        // whichever dialog the server's answer brings is present when the caller looks for it.
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MenuTest.idle();
    }

    @Test
    public void aWrongPasswordAsksAgainAndTheRightOneGetsIn() throws Exception {
        MobileTogetherWorkingActivity a = MenuTest.working();
        // the server lets in only alice with her password, as the header of Basic authorization
        String right = "Basic " + android.util.Base64.encodeToString("alice:secret".getBytes(), android.util.Base64.NO_WRAP);
        // Port 0 lets the system pick a free port, which is read back for the URL below.
        HttpServer server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only an exact match of the Authorization header gets 200. Anything else, including a
            // request with no header, gets 401, and the length -1 sends no body.
            ex.sendResponseHeaders(right.equals(ex.getRequestHeaders().getFirst("Authorization")) ? 200 : 401, -1);
            ex.close();
        });
        server.start();
        try {
            // This is called after working(), because useServer only redirects the runs that
            // already exist.
            MenuTest.useServer("http://127.0.0.1:" + server.getAddress().getPort());
            MenuTest.select(a, R.string.mobcore_Submit);
            MenuTest.idle();
            // The first Submit carried no credentials, got 401 and brought up the reauthenticate
            // dialog. Answering it with the wrong password gets 401 again, which brings up the
            // wrong-user-name-or-password dialog instead.
            logIn(a, MobileTogetherActivityBase.REAUTHENTICATE_DIALOG_ID, "alice", "wrong");
            logIn(a, MobileTogetherActivityBase.AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID, "alice", "secret");

            // The settings hold the credentials that finally got a 200.
            AppSettings.ServerEntry entry = AppSettings.getInstance().getCurrentServer();
            assertEquals("alice", entry.getUsername());
            assertEquals("secret", entry.getPassword());
            assertNotNull(MenuTest.viewWithText(a.getWindow().getDecorView(), "Thank you, your entries were sent."));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Joins every text in the dialog's view tree into one string, so callers can check a message
     * with contains() and print everything on failure.
     */
    static String message(android.app.Dialog box) {
        return MenuTest.texts(box.getWindow().getDecorView(), new ArrayList<>()).toString();
    }

    @Test
    public void aPasswordChangeAskedForChecksTheEntriesAndSendsTheNewPasswordToTheServer() throws Exception {
        MobileTogetherWorkingActivity a = MenuTest.working();
        List<String> received = new ArrayList<>();
        // 403 on the first request makes the app ask for a password change. The change request
        // itself gets 200.
        HttpServer server = MenuTest.server(received, 403, 200);
        // the change goes to the server of the app's settings
        AppSettings.ServerEntry entry = AppSettings.getInstance().getCurrentServer();
        // The change goes to the server in the app's settings rather than to the run's URL, so the
        // settings entry is pointed at the local server's port.
        entry.setAddress("127.0.0.1");
        entry.setPort(String.valueOf(server.getAddress().getPort()));
        // The local server speaks plain HTTP.
        entry.setUseSsl(false);
        try {
            MenuTest.select(a, R.string.mobcore_Submit);
            MenuTest.idle();
            AlertDialog change = (AlertDialog) MenuTest.dialog(a, MobileTogetherActivityBase.MUST_CHANGE_PASSWORD_DIALOG_ID);
            assertTrue(change.isShowing());
            EditText old = change.findViewById(R.id.oldpassword_edit);
            EditText fresh = change.findViewById(R.id.newpassword_edit);
            EditText retype = change.findViewById(R.id.retype_password_edit);

            // a retyped password that differs: the dialog stays and says so
            old.setText("old");
            fresh.setText("new1");
            retype.setText("new2");
            // A retyped password that differs is refused in the app itself, and the change dialog
            // stays open.
            change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MenuTest.idle();
            assertTrue(change.isShowing());
            // The refusal appears as a second dialog on top. It is dismissed below so the next
            // check reads a fresh latest dialog.
            assertTrue(message(ShadowDialog.getLatestDialog()), message(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.mobcore_PasswordsDoNotMatchText)));
            ShadowDialog.getLatestDialog().dismiss();

            // the same as the old one: the dialog stays and says so
            fresh.setText("old");
            retype.setText("old");
            // The new password now equals the old one, which is the second rule the dialog checks.
            change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MenuTest.idle();
            assertTrue(change.isShowing());
            assertTrue(message(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.mobcore_PasswordMustBeDifferent)));
            ShadowDialog.getLatestDialog().dismiss();

            fresh.setText("new1");
            retype.setText("new1");
            change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MenuTest.idle();
            assertTrue(!change.isShowing());
            // Index 0 is the Submit and index 1 is this change. So the two refused attempts sent
            // no request, and the body holds only the new password.
            assertEquals("{\"password\":\"new1\"}", received.get(1));
            assertEquals("new1", AppSettings.getInstance().getCurrentServer().getPassword());
            assertTrue(message(ShadowDialog.getLatestDialog()).contains(a.getString(R.string.mobcore_password_changed)));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aSlowServerRoundTripShowsTheWaitDialogUntilItIsDone() throws Exception {
        MobileTogetherWorkingActivity a = MenuTest.working();
        // The server answers 200 everywhere, and the handler below takes over the submit path,
        // because the server picks the longest matching context path.
        HttpServer server = MenuTest.server(new ArrayList<>(), 200);
        server.createContext("/enginestub/submit", ex -> {
            try {
                // The delay outlasts the 300 ms of looper time below, so the wait dialog is still
                // up when it is checked.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        try {
            MenuTest.select(a, R.string.mobcore_Submit);
            // This advances the main looper's clock by 300 ms without waiting for the task, giving
            // the wait dialog time to appear.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            android.app.Dialog wait = ShadowDialog.getLatestDialog();
            assertTrue(wait instanceof android.app.ProgressDialog);
            assertTrue(wait.isShowing());
            MenuTest.idle();
            // This polls up to 300 times at 10 ms, about 3 s of real time, which covers the
            // handler's 1500 ms sleep.
            for (int i = 0; i < 300 && wait.isShowing(); i++) {
                Thread.sleep(10);
                MenuTest.idle();
            }
            assertTrue(!wait.isShowing());
            assertNotNull(MenuTest.viewWithText(a.getWindow().getDecorView(), "Thank you, your entries were sent."));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aCertificateNotTrustedOffersTheCredentialsScreen() throws Exception {
        // a server on 127.0.0.1 with a certificate of its own, which nobody trusts
        java.io.File store = java.io.File.createTempFile("server", ".p12");
        // Only the unique file name is kept. The empty file is removed so keytool creates a new
        // keystore in its place.
        store.delete();
        // The self-signed key names the host it runs on as its common name. The client therefore
        // fails on trust and not on the host name.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "s",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A keystore that keytool failed to write would break every step after this.
        assertEquals(0, keytool.waitFor());
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        javax.net.ssl.KeyManagerFactory kmf = javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        // With no trust managers, the server only presents its own key.
        tls.init(kmf.getKeyManagers(), null, null);
        com.sun.net.httpserver.HttpsServer server = com.sun.net.httpserver.HttpsServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        try {
            MobileTogetherWorkingActivity a = MenuTest.working();
            MenuTest.useServer("https://127.0.0.1:" + server.getAddress().getPort());
            MenuTest.select(a, R.string.mobcore_Submit);
            MenuTest.idle();
            AlertDialog bad = (AlertDialog) MenuTest.dialog(a, MobileTogetherActivityBase.BAD_CERTIFICATE_DIALOG_ID);
            assertTrue(bad.isShowing());
            // The message comes from the platform's certificate check, which finds no trusted root
            // for the self-signed certificate.
            assertTrue(message(bad), message(bad).contains("Cannot connect to the server: Trust anchor"));
            bad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MenuTest.idle();
            // The positive button opens the credentials screen as the next activity.
            assertEquals(com.jalnolix.mobiletogether.custom.MobileTogetherCustomAppCredentialsActivity.class.getName(),
                    org.robolectric.Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        } finally {
            server.stop(0);
            store.delete();
        }
    }

    /**
     * Returns the first button in the screen's view tree whose text contains the given part, and
     * fails the test when there is none.
     */
    static android.widget.Button buttonWith(MobileTogetherWorkingActivity a, String part) {
        List<android.widget.Button> buttons = new ArrayList<>();
        PageDisplayTest.collect(a.getWindow().getDecorView(), android.widget.Button.class, buttons);
        for (android.widget.Button b : buttons)
            if (b.getText().toString().contains(part))
                return b;
        throw new AssertionError("no button with " + part);
    }

    @Test
    public void theDateFieldOpensItsPickerAtItsValue() throws Exception {
        MobileTogetherWorkingActivity a = PageDisplayTest.allControls();
        buttonWith(a, "15").performClick();
        MenuTest.idle();
        // The date picker is looked up by its dialog id and cast.
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) MenuTest.dialog(a, 18);
        assertTrue(date.isShowing());
        assertEquals(2026, date.getDatePicker().getYear());
        // DatePicker months count from 0, so 7 is the eighth month.
        assertEquals(7, date.getDatePicker().getMonth());
        assertEquals(15, date.getDatePicker().getDayOfMonth());
    }

    @Test
    public void aWrongLoginAsksAgainAndAnEmptyPasswordReplacesTheStoredOneOnlyAfterItsReset() throws Exception {
        MobileTogetherWorkingActivity a = MenuTest.working();
        List<String> received = new ArrayList<>();
        // Three refusals and then success: the submit, the wrong password, and the empty password
        // sent without a reset all get 401, and the fourth request gets 200.
        HttpServer server = MenuTest.server(received, 401, 401, 401, 200);
        try {
            MenuTest.select(a, R.string.mobcore_Submit);
            MenuTest.idle();
            AlertDialog login = (AlertDialog) MenuTest.dialog(a, MobileTogetherActivityBase.REAUTHENTICATE_DIALOG_ID);
            ((EditText) login.findViewById(R.id.username_edit)).setText("alice");
            ((EditText) login.findViewById(R.id.password_edit)).setText("wrong");
            login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MenuTest.idle();

            // the server refuses the login: the dialog with the reset button, the password left empty
            AlertDialog again = (AlertDialog) MenuTest.dialog(a, MobileTogetherActivityBase.AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID);
            assertTrue(again.isShowing());
            EditText password = again.findViewById(R.id.password_edit);
            assertEquals("alice", ((EditText) again.findViewById(R.id.username_edit)).getText().toString());
            // The hint marks an empty password field as leaving the stored password unchanged.
            assertEquals(a.getString(R.string.unchanged), password.getHint().toString());
            // Sent empty without a reset, the stored password is kept, so the third request
            // repeats it and gets 401 again.
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MenuTest.idle();
            // empty without the reset: the stored password stays
            assertEquals("wrong", AppSettings.getInstance().getCurrentServer().getPassword());

            again = (AlertDialog) MenuTest.dialog(a, MobileTogetherActivityBase.AUTHENTICATE_WRONG_USERNAME_PASSWORD_DIALOG_ID);
            assertTrue(again.isShowing());
            // The reset button makes the empty field count as a real, empty password.
            again.findViewById(R.id.resetPassword).performClick();
            again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MenuTest.idle();
            // empty after the reset: the stored password is emptied, and the server takes it
            assertEquals("", AppSettings.getInstance().getCurrentServer().getPassword());
            // Four requests means the fourth one, sent with the emptied password, got the 200.
            assertEquals(4, received.size());
            assertNotNull(MenuTest.viewWithText(a.getWindow().getDecorView(), "Thank you, your entries were sent."));
        } finally {
            server.stop(0);
        }
    }
}
