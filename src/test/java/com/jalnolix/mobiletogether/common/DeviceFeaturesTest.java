/*
 * Robolectric tests of the device features that the working screen serves for the engine: calendar
 * inserts, contacts and calendar permission results, NFC tags, switching running solutions, the
 * location services dialog, audio playback errors and audio recording. Values the engine would
 * hand over are put into ShadowMobileTogetherCoreAPI.request before the code asks for them. What
 * the app sends back is compared with its reported list, which clear resets after each test. A
 * request that waits for a permission is put into a saved state bundle, and the working screen is
 * rebuilt from that bundle before onRequestPermissionsResult is called directly. freshProcess
 * nulls the static state so that nothing from an earlier test is reused.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import enginestub.ShadowMobileTogetherCoreAPI;

/**
 * The device features that the engine asks the working screen for, run with what Robolectric
 * gives for the device. The engine's side of each request is set up in the stand-in, and what
 * the app reports back is read from it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {

    /** A provider of the device (contacts, calendar) with fixed rows: each row names the mime type or table it belongs to. */
    public static class RowsProvider extends ContentProvider {
        /**
         * Each row maps column names to values and carries either a mimetype or a table entry,
         * which query uses to select it.
         */
        final List<Map<String, Object>> rows = new ArrayList<>();

        RowsProvider row(Object... keysAndValues) {
            Map<String, Object> r = new HashMap<>();
            // Arguments come in key, value pairs: row("table", "contacts", "_id", 7) gives
            // {table=contacts, _id=7}.
            for (int i = 0; i < keysAndValues.length; i += 2)
                r.put((String) keysAndValues[i], keysAndValues[i + 1]);
            rows.add(r);
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns that were asked for; a column that a row lacks is
            // filled with null.
            MatrixCursor c = new MatrixCursor(projection);
            // The first path segment names the table, so a URI ending in /contacts gives contacts.
            String table = uri.getPathSegments().get(0);
            for (Map<String, Object> r : rows) {
                Object kind = r.containsKey("mimetype") ? r.get("mimetype") : r.get("table");
                // With selection arguments, a row is kept when the first argument equals its kind
                // or its _id as text. Without arguments, it is kept when its kind equals the
                // table. So row("table", "contacts", "_id", 7) answers a plain contacts query and
                // also a query with the argument "7".
                if (args != null && args.length > 0 ? !args[0].equals(kind) && !args[0].equals(String.valueOf(r.get("_id"))) : !table.equals(kind))
                    continue;
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = r.get(projection[i]);
                c.addRow(values);
            }
            return c;
        }

        /**
         * Only query is used. The other operations change nothing and return null or 0, and
         * onCreate reports success.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static RowsProvider provider(String authority) {
        // setupContentProvider registers the provider under the authority, so the app's queries
        // for that authority reach these rows.
        return Robolectric.setupContentProvider(RowsProvider.class, authority);
    }

    /** The shown solution's state says that it tracks the location; the working screen takes it up as when the solution is shown. */
    static MobileTogetherWorkingActivity tracking(MobileTogetherWorkingActivity a) {
        // The workflow's state is changed before updateDialogBeforeShow, which is the call that
        // takes it up.
        a.getWorkflow().setProviderId(0);
        a.updateDialogBeforeShow();
        return a;
    }

    /** An app of the device that takes the intent. */
    static void deviceApp(Intent intent) {
        // The package and activity names give the package manager an activity to resolve the
        // intent to.
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = "org.example.device";
        app.activityInfo.name = "org.example.device.Screen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
    }

    /** The working screen, reached from the app's start with the design's first page, once it is idle. */
    static MobileTogetherWorkingActivity working() throws Exception {
        return idle((MobileTogetherWorkingActivity) com.jalnolix.rotaryyeoportal8.StartTest.start());
    }

    static MobileTogetherWorkingActivity idle(MobileTogetherWorkingActivity a) throws InterruptedException {
        // Polls at most 300 times with 10 ms sleeps, about 3 seconds. Each round idles the main
        // looper so that work posted to the main thread can finish.
        for (int i = 0; i < 300 && a.isBusy(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the test if the screen is still busy after the last round.
        assertFalse("the working screen stays busy", a.isBusy());
        return a;
    }

    /**
     * The working screen recreated while a permission request was open: the state it saved then
     * holds the request under key (as onSaveInstanceState puts it).
     */
    static MobileTogetherWorkingActivity recreated(String key, android.os.Parcelable pending) throws Exception {
        Bundle request = new Bundle();
        request.putParcelable(key, pending);
        return recreated(request);
    }

    static MobileTogetherWorkingActivity recreated(Bundle request) throws Exception {
        MobileTogetherWorkingActivity first = working();
        Bundle saved = new Bundle();
        // The first screen's own saved state is kept, and the request entries are added on top, so
        // the new screen restores both.
        first.onSaveInstanceState(saved);
        saved.putAll(request);
        // A new activity with the same intent is set up from the combined state, as after a
        // recreation, and is waited on until idle.
        return idle(Robolectric.buildActivity(MobileTogetherWorkingActivity.class, first.getIntent()).setup(saved).get());
    }

    /** Lets the app's background task and the main looper run until the task is done and the stand-in got what is awaited. */
    static List<String> await(String last) throws InterruptedException {
        // Stops once the awaited line is reported and no task is current, or after 300 rounds. The
        // list is returned either way, so the caller's assertion shows what did arrive.
        for (int i = 0; i < 300 && (!ShadowMobileTogetherCoreAPI.reported.contains(last) || MobileTogetherActivityBase.m_Task != null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowMobileTogetherCoreAPI.reported;
    }

    /** Each test is a fresh process: the app's context is this test's application, no tracker or speech engine is left. */
    @org.junit.Before
    public void freshProcess() {
        MobileTogetherActivityBase.s_m_oApplicationContext = RuntimeEnvironment.getApplication();
        // The tracker, the content helper and WorkflowManager's instance are static and live
        // across tests in one process. Nulling them makes each test build its own.
        MobileTogetherWorkingActivity.locationTracker = null;
        MobileTogetherWorkingActivity.contentHelper = null;
        // The instance field is reset by reflection, by its field name.
        org.robolectric.util.ReflectionHelpers.setStaticField(WorkflowManager.class, "instance", null);
    }

    @After
    public void clear() {
        // The engine's request values and reports are cleared, so the next test starts with empty
        // lists.
        ShadowMobileTogetherCoreAPI.reset();
    }

    @Test
    public void calendarEventIsWrittenThroughTheCalendarsInsertScreen() throws Exception {
        // Calendar values as the engine hands them over. One is left empty to show that empty
        // values stay off the intent.
        ShadowMobileTogetherCoreAPI.request.put("Calendar1", "District conference");
        ShadowMobileTogetherCoreAPI.request.put("Calendar2", "2027-3-5T09:00:00");
        ShadowMobileTogetherCoreAPI.request.put("Calendar5", "");
        ShadowMobileTogetherCoreAPI.request.put("Calendar6", "Basel");
        // An app of the device takes the insert intent for events.
        deviceApp(new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI));
        MobileTogetherCalendar request = new MobileTogetherCalendar();
        // The request is read from a first working screen, then carried into a recreated one under
        // the calendar permission key.
        request.ReadParams(working(), new long[]{3, 0, 0}, 0);
        MobileTogetherWorkingActivity a = recreated("RequestPermission_ReadCalendar", request);

        // Request code 12 with grant result 0 (granted) for write access lets the pending request
        // go on to the insert screen.
        a.onRequestPermissionsResult(12, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{0});

        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals("District conference", insert.getStringExtra(CalendarContract.Events.TITLE));
        // The expected begin time is the same string parsed with the same pattern in the default
        // time zone, so the check holds in any zone.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss").parse("2027-3-5T09:00:00").getTime(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Basel", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // no end, not all day and an empty description stay off the intent
        assertFalse(insert.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME) || insert.hasExtra(CalendarContract.EXTRA_EVENT_ALL_DAY)
                || insert.hasExtra(CalendarContract.Events.DESCRIPTION));
        // Exactly one report: the calendar request completed with true.
        assertEquals(Arrays.asList("calendar complete true"), ShadowMobileTogetherCoreAPI.reported);
    }

    @Test
    public void deniedContactsOrCalendarPermissionCompletesTheRequestWithNoData() throws Exception {
        // The provider holds one contact, yet after a denial the request must still complete
        // without data.
        provider(ContactsContract.AUTHORITY).row("table", "contacts", "_id", 7);
        MobileTogetherContacts contacts = new MobileTogetherContacts();
        contacts.parseColumns(new long[]{2, 1, 12}, 0);
        recreated("RequestPermission_ReadContacts", contacts)
                .onRequestPermissionsResult(2, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{-1});
        MobileTogetherCalendar calendar = new MobileTogetherCalendar();
        calendar.ReadParams(working(), new long[]{1, 0, 0}, 0);
        recreated("RequestPermission_ReadCalendar", calendar)
                .onRequestPermissionsResult(12, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{-1});
        // One more idle lets the second completion be reported before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // One completion for each request, in the order the results were given, and none carries
        // data.
        assertEquals(Arrays.asList("contacts complete", "calendar complete false"), ShadowMobileTogetherCoreAPI.reported);
    }

    @Test
    public void nfcTagMessageIsReadIntoTheEngine() throws Exception {
        MobileTogetherWorkingActivity a = working();
        a.getWorkflow().setNfcFlags(false, true);   // the engine waits for a tag
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", new android.nfc.NdefMessage(android.nfc.NdefRecord.createTextRecord("en", "Club night")));
        // The NDEF extras give the message, a maximum size of 137 (reported back as nfc 3=137), a
        // card state and a type.
        ndef.putInt("ndefmaxlength", 137);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        // a tag as the device hands it over (Tag.createMockTag is the framework's own, not public)
        android.nfc.Tag tag = (android.nfc.Tag) android.nfc.Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                .invoke(null, new byte[]{1, 2, 3, 4}, new int[]{6}, new Bundle[]{ndef}, 0L);

        // The tag arrives as a new intent with ACTION_NDEF_DISCOVERED, the way a screen already in
        // front receives a discovered tag.
        a.onNewIntent(new Intent(android.nfc.NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(android.nfc.NfcAdapter.EXTRA_TAG, tag));

        // the tag: read-only not possible, writable, its size and type; the text record: TNF, mime type, type code, language, text
        assertEquals(Arrays.asList("nfc 1=0", "nfc 2=1", "nfc 3=137", "nfc 4=org.nfcforum.ndef.type2", "nfc record 0.-1 1=1",
                "nfc record 0.-1 8=text/plain", "nfc record 0.-1 2=5", "nfc record 0.-1 5=en", "nfc record 0.-1 4=Club night", "nfc complete"),
                ShadowMobileTogetherCoreAPI.reported);
    }

    /** Starts a solution of the app's design under the design path in the stand-in, as the first-page task does, and returns its workflow key. */
    static long runningSolution(String path) throws Exception {
        // The design content is handed to an API made with key 0, and the solution is initialized
        // through it. Initialize writes the new workflow's key into key[0].
        MobileTogetherCoreAPI api = new MobileTogetherCoreAPI(0);
        // The design is the app's raw content resource, read in full and closed by the
        // try-with-resources.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(com.jalnolix.rotaryyeoportal8.R.raw.content)) {
            api.SetCustomizedAppDesignFileContent("content", in.readAllBytes(), 1, "", false);
        }
        long[] key = new long[1];
        // The long argument list is passed by position. Only the design path differs between
        // calls, and each call starts another solution.
        assertTrue(api.Initialize(false, "", null, false, "RotaryYEOPortal", "127.0.0.1", "", false, "", false, 0, 0, path, "", "", false, "", "", 1,
                "", "", "", "", '.', ',', "en", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0f, 0f, false, null, null, 0, 0, 0f, 0f, key));
        return key[0];
    }

    @Test
    public void switchingSolutionsSuspendsTheShownOneWithItsStateAndResumesIt() throws Exception {
        MobileTogetherAppBase.SetCustomizedApp(new com.jalnolix.rotaryyeoportal8.RotaryYEOPortal());
        // Two design paths give two running solutions with their own workflow keys.
        long first = runningSolution("content"), second = runningSolution("other");
        // The entry gets the name that the intents and the state use, and the design path that the
        // first intent shows.
        AppSettings.ServerEntry entry = AppSettings.getInstance().createServer();   // as the splash takes it from the server configuration
        entry.name = "RotaryYEOPortal";
        entry.address = "127.0.0.1";
        entry.addDesign("content");
        String server = entry.name;
        WorkflowState state = new WorkflowState(server, "");
        state.setNfcFlags(false, true);
        // The first solution's state has NFC receive on, so it can be recognized after it is
        // suspended and resumed.
        WorkflowManager.getInstance().addWorkflow(first, state);
        Intent showFirst = new Intent().putExtra("WorkflowKey", first).putExtra("ServerName", server).putExtra("DesignPath", "content");
        MobileTogetherWorkingActivity a = Robolectric.buildActivity(MobileTogetherWorkingActivity.class, showFirst).setup().get();

        // the second solution is opened: the first is suspended, its state kept by the engine
        a.onNewIntent(new Intent(showFirst).putExtra("WorkflowKey", second).putExtra("StartNotResume", true));
        // The screen now shows the second workflow, and the first has left WorkflowManager.
        assertEquals(second, a.m_nWorkflowKey);
        assertNull(WorkflowManager.getInstance().getWorkflow(first));
        String saved = new MobileTogetherCoreAPI(first).runningSolutionStateInfo();
        // The engine's saved state info holds the NFC flags as an NFC element. The string itself
        // is the failure message.
        assertTrue(saved, saved.contains("<NFC Receive=\"true\" Start=\"false\"/>"));

        // the first is resumed with the state it had
        a.onNewIntent(new Intent(showFirst).putExtra("StartNotResume", false));
        // Without a new WorkflowKey the first key comes back, and its state is restored from the
        // engine with NFC receive on.
        assertEquals(first, a.m_nWorkflowKey);
        assertTrue(WorkflowManager.getInstance().getWorkflow(first).isNfcReceive());
    }

    @Test
    public void locationServicesOffTakeTheLocationDialogWhoseSettingsButtonOpensTheLocationSettings() throws Exception {
        // The permission is granted, but both the GPS and the network providers are off, so
        // location services count as disabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);

        MobileTogetherWorkingActivity a = tracking(working());

        // The dialog with id 25 is expected to carry the location-disabled title.
        android.app.AlertDialog dialog = (android.app.AlertDialog) shadowOf(a).getDialogById(25);
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(com.jalnolix.mobiletogether.R.string.location_service_disabled_title), shadowOf(dialog).getTitle().toString());
        // The device gets an app for the location settings intent before the button is pressed.
        deviceApp(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the location source settings.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test
    public void audioThatCannotBeLoadedReportsItsErrorToTheEngine() throws Exception {
        // The engine names a file that does not exist, so loading it fails.
        ShadowMobileTogetherCoreAPI.request.put("AudioUrl", "file:///sdcard/missing.mp3");
        MobileTogetherWorkingActivity a = working();

        // Each of the two calls reports one error carrying the operation passed: 2 with the
        // missing file, then 3 with no URL at all.
        a.controlMediaPlayer(2, 0, 0);
        ShadowMobileTogetherCoreAPI.request.remove("AudioUrl");
        a.controlMediaPlayer(3, 0, 0);
        // Idling lets errors posted to the main thread be reported.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("audio error 2", "audio error 3"), ShadowMobileTogetherCoreAPI.reported);
    }

    @Test
    public void audioIsRecordedOnceThePermissionIsGrantedAndItsEndReachesTheEngine() throws Exception {
        // The recording goes to a file in the app's files directory, named through the engine's
        // request.
        String file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "greeting.3gp").getPath();
        ShadowMobileTogetherCoreAPI.request.put("AudioRecordingUrl", file);
        Bundle request = new Bundle();
        // The pending operation is kept as a long under this key in the saved state.
        request.putLong("RequestPermission_RecordAudioOperation", 0);   // start recording
        MobileTogetherWorkingActivity a = recreated(request);

        // Request code 3 granted (0): the pending recording starts at once.
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{0});

        AudioRecorder recorder = MobileTogetherWorkingActivity.audioRecorder;
        // The recorder writes to the file that the engine named and is in the recording state.
        assertEquals(file, shadowOf(recorder).getOutputPath());
        assertEquals(org.robolectric.shadows.ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // the recorder stops at its maximum duration
        org.robolectric.util.ReflectionHelpers.<android.media.MediaRecorder.OnInfoListener>getField(shadowOf(recorder), "infoListener")
                .onInfo(recorder, android.media.MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // Reaching the maximum duration is reported to the engine as a finished recording, and
        // nothing else is reported.
        assertEquals(Arrays.asList("recording finished"), ShadowMobileTogetherCoreAPI.reported);
    }

    @Test
    public void deniedOrImpossibleRecordingReportsItsErrorToTheEngine() throws Exception {
        Bundle request = new Bundle();
        request.putLong("RequestPermission_RecordAudioOperation", 0);
        MobileTogetherWorkingActivity a = recreated(request);
        // Denied: the first error names the missing permission.
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        idle(a);
        // granted, but the engine named no file: the error waits until the action handling ends
        a.toggleAudioPlayer(0);
        // This call releases the waiting error, so the second error is reported only after it.
        a.checkTimersAndActionsToContinue();
        idle(a);

        // The second error uses the start error text with {file} replaced by an empty string,
        // since no file was named.
        assertEquals(Arrays.asList("recording error " + a.getString(com.jalnolix.mobiletogether.R.string.missing_permission_audio_recording),
                "recording error " + a.getString(com.jalnolix.mobiletogether.R.string.error_onstartingaudiorecording).replace("{file}", "")),
                ShadowMobileTogetherCoreAPI.reported);
    }
}
