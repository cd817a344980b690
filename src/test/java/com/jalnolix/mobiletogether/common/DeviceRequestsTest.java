package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import enginestub.ShadowMobileTogetherCoreAPI;

/**
 * What the engine asks of the device after a button's action, from the app's start: the design's
 * "Device features" page (src/main/res/raw/content) has a button for each request.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRequestsTest {

    Screen s;

    /** The apps of the device: a browser, a phone, what takes a text to send, a gallery, a camera and a scanner. */
    static void deviceApps() {
        android.content.ComponentName app = new android.content.ComponentName("org.example.device", "org.example.device.Screen");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(app);
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_CALL, Intent.ACTION_CHOOSER, Intent.ACTION_PICK}) {
            android.content.IntentFilter filter = new android.content.IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            filter.addDataScheme("tel");
            filter.addDataScheme("content");
            pm.addIntentFilterForActivity(app, filter);
        }
        android.content.IntentFilter chooser = new android.content.IntentFilter(Intent.ACTION_CHOOSER);
        chooser.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE, "com.google.zxing.client.android.SCAN"})
            chooser.addAction(action);
        pm.addIntentFilterForActivity(app, chooser);
    }

    /** The activities that the working screen started since the last call, leaving out the permission screens. */
    List<String> started() {
        List<String> actions = new ArrayList<>();
        for (Intent i; (i = shadowOf(s.activity).getNextStartedActivity()) != null; )
            if (!i.getAction().endsWith("REQUEST_PERMISSIONS"))
                actions.add(i.getAction());
        return actions;
    }

    @Before
    public void devicePage() throws Exception {
        deviceApps();
        s = deviceFeatures();
    }

    /** The app started, its "Device features" page shown. */
    static Screen deviceFeatures() throws Exception {
        // each test is a fresh process: this test's app with its folders, no speech engine or location tracker
        MobileTogetherActivityBase.s_m_oApplicationContext = RuntimeEnvironment.getApplication();
        MobileTogetherWorkingActivity.contentHelper = null;
        MobileTogetherWorkingActivity.locationTracker = null;
        org.robolectric.util.ReflectionHelpers.setStaticField(MobileTogetherActivityBase.class, "s_m_sTemporaryDirectory", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(MobileTogetherActivityBase.class, "s_m_sTemporaryAttachmentDirectory", null);
        // Robolectric has no OpenGL: the device's texture limit for the page's image is given as the query would cache it
        org.robolectric.util.ReflectionHelpers.setStaticField(MobileTogetherWorkingActivity.class, "maxTextureSize", 4096);
        Screen s = Screen.start();
        s.press("Device features");
        ShadowMobileTogetherCoreAPI.reported.clear();
        return s;
    }

    @After
    public void clear() {
        ShadowMobileTogetherCoreAPI.reset();
    }

    Intent pressAndStarted(String button) throws Exception {
        s.press(button);
        Intent started = shadowOf(s.activity).getNextStartedActivity();
        assertNotNull(button + " starts nothing", started);
        return started;
    }

    static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void browserShareEmailAndClipboardCarryTheEnginesTexts() throws Exception {
        Intent web = pressAndStarted("Open website");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://www.rotary.org/"), web.getData());

        Intent share = pressAndStarted("Share");
        assertEquals("Share with", share.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Rotary Youth Exchange", chosen(share).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", chosen(share).getType());

        Intent email = chosen(pressAndStarted("Send email"));
        assertArrayEquals(new String[]{"yeo@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[]{"club@example.org"}, email.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("My exchange", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // an HTML body goes as styled text
        assertEquals("text/html", email.getType());
        assertEquals("Hello", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
        // the attachments that the engine saved go through the app's FileProvider, readable by the mail app
        assertEquals("[content://com.jalnolix.rotaryyeoportal8.fileprovider/files/Temp/Attachments/entries.txt, content://com.jalnolix.rotaryyeoportal8.fileprovider/files/Temp/Attachments/club.txt]", String.valueOf(email.getExtras().get(Intent.EXTRA_STREAM)));
        assertEquals(2, email.getClipData().getItemCount());

        ClipboardManager clipboard = (ClipboardManager) s.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        s.press("Copy");
        assertEquals("District 1800", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "Basel"));
        s.press("Paste");
        assertEquals(Arrays.asList("paste Basel"), ShadowMobileTogetherCoreAPI.reported);
        assertFalse(s.activity.isBusy());
    }

    @Test
    public void smsAndCallAskForTheirPermissionFirst() throws Exception {
        s.press("Send SMS");
        assertEquals(Arrays.asList(), started());
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(s.activity).getLastRequestedPermission().requestedPermissions[0]);

        // granted: the messages go out to each number, and the call starts
        grant();
        org.robolectric.shadows.ShadowSmsManager.TextSmsParams sms = shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+41 79 000 00 02", sms.getDestinationAddress());
        assertEquals("See you at the club", sms.getText());
        s.press("Call the office");
        assertEquals(Arrays.asList(), started());
        grant();
        assertEquals(Arrays.asList(Intent.ACTION_CALL), started());
        // with the permission, a press calls at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = pressAndStarted("Call the office");
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+41 61 000 00 00", Uri.decode(call.getDataString()));
    }

    /** The user grants what the permission screen that the working screen opened last asks for; Android hands the answer back. */
    void grant() throws Exception {
        Intent asked = shadowOf(s.activity).getNextStartedActivityForResult().intent;
        shadowOf(s.activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        Screen.settle();
    }

    /** The file browser that the request opens, for the working screen's result (request code 7). */
    MobileTogetherOpenOrSaveFileActivity browser(String button) throws Exception {
        s.press(button);
        ShadowActivity.IntentForResult asked = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(7, asked.requestCode);
        return Robolectric.buildActivity(MobileTogetherOpenOrSaveFileActivity.class, asked.intent).setup().get();
    }

    /** The browser's answer goes back to the working screen, which goes on with the engine's actions. */
    void answer(MobileTogetherOpenOrSaveFileActivity browser) throws Exception {
        shadowOf(s.activity).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        Screen.settle();
    }

    @Test
    public void savedFileHoldsTheEnginesContentAndAnOpenedFileReachesTheEngine() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "entries.txt");
        MobileTogetherOpenOrSaveFileActivity save = browser("Save entries");
        LinearLayout saveRow = (LinearLayout) ((LinearLayout) shadowOf(save).getContentView()).getChildAt(1);
        ((Button) saveRow.getChildAt(1)).performClick();   // under the default name
        answer(save);
        assertEquals("Anna, District 1800", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        Files.write(saved.toPath(), "Paulo, District 4700".getBytes(StandardCharsets.UTF_8));
        MobileTogetherOpenOrSaveFileActivity open = browser("Open entries");
        assertTrue(OpenOrSaveFileTest.shown(open).contains("entries.txt"));
        OpenOrSaveFileTest.click(open, "entries.txt");
        answer(open);
        // the browser left with Back: the engine hears of the cancel, and the screen takes presses again
        MobileTogetherOpenOrSaveFileActivity canceled = browser("Open entries");
        canceled.onBackPressed();
        answer(canceled);
        assertEquals(Arrays.asList("file entries.txt 0", "file entries.txt 0 Paulo, District 4700", "file null 2"), ShadowMobileTogetherCoreAPI.reported);
        assertFalse(s.activity.isBusy());
    }

    @Test
    public void contactsCalendarLocationSpeechAndAudioAskedByTheEngineReachIt() throws Exception {
        DeviceFeaturesTest.provider(ContactsContract.AUTHORITY)
                .row("table", "contacts", "_id", 7)
                .row("mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, "contact_id", 7, "data2", "Anna", "data3", "Berg")
                .row("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "contact_id", 7, "data1", "+41 61 000", "data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        DeviceFeaturesTest.provider(android.provider.CalendarContract.AUTHORITY)
                .row("table", "instances", "_id", 11, "event_id", 5, "title", "Board meeting", "allDay", 0,
                        "begin", new java.text.SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss").parse("2026-12-14T18:00:00").getTime())
                .row("table", "attendees", "event_id", 5, "attendeeName", "Anna Berg")
                .row("table", "reminders", "event_id", 5, "minutes", 15);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // contacts and calendar are read once their permission is granted
        s.press("Contacts");
        grant();
        DeviceFeaturesTest.await("contacts complete");
        s.press("Events");
        grant();
        DeviceFeaturesTest.await("calendar complete true");
        assertEquals(Arrays.asList("contact 7", "chapter 3", "12=Anna", "14=Berg", "chapter 7", "25=10", "26=+41 61 000", "contacts complete",
                "event 11", "17=Board meeting", "19=2026-12-14T18:00:00", "attendee", "32=Anna Berg", "reminder", "38=15", "calendar complete true"),
                ShadowMobileTogetherCoreAPI.reported);
        assertFalse(s.activity.isBusy());

        ShadowMobileTogetherCoreAPI.reported.clear();
        android.location.LocationManager lm = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(47.5596);
        fix.setLongitude(7.5886);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        s.press("Where am I");
        // provider, latitude, longitude and time
        assertTrue(ShadowMobileTogetherCoreAPI.reported.toString(), ShadowMobileTogetherCoreAPI.reported.get(0).startsWith("location [0, 1, 2, 7] [gps, 47.5596, 7.5886, "));

        org.robolectric.shadows.ShadowTextToSpeech speech = shadowOf(MobileTogetherWorkingActivity.contentHelper.tts);
        speech.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        ShadowMobileTogetherCoreAPI.reported.clear();
        s.press("Read aloud");
        assertEquals("Welcome to the portal", speech.getLastSpokenText());
        speech.getUtteranceProgressListener().onError("myMessageID", android.speech.tts.TextToSpeech.ERROR_NETWORK);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("speech started", "speech completed", "speech error Text to speech failed: network error."),
                ShadowMobileTogetherCoreAPI.reported);

        // the audio is loaded, then played to its end
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(
                RuntimeEnvironment.getApplication(), Uri.parse("file:///sdcard/anthem.mp3")), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMobileTogetherCoreAPI.reported.clear();
        s.press("Play anthem");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertEquals(Arrays.asList("audio started 1", "audio completed 1"), ShadowMobileTogetherCoreAPI.reported);
    }

    @Test
    public void videoIsPlayedInItsViewAndItsEndAndErrorsReachTheEngine() throws Exception {
        s.press("Play film");   // load: the engine's video plays in the page's video control
        MyVideoView video = s.view(MyVideoView.class);
        org.robolectric.shadows.ShadowVideoView device = shadowOf(video);
        // the user info of the address goes as basic authorization
        assertEquals(Uri.parse("https://club:secret@127.0.0.1/welcome.mp4"), org.robolectric.util.ReflectionHelpers.getField(video, "mUri"));
        assertEquals("Basic Y2x1YjpzZWNyZXQ=", org.robolectric.util.ReflectionHelpers.<java.util.Map<String, String>>getField(video, "mHeaders").get("Authorization"));
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, device.getCurrentVideoState());
        device.getOnCompletionListener().onCompletion(null);
        device.getOnErrorListener().onError(new android.media.MediaPlayer(), android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_IO);
        long id = s.activity.viewIds.getViewId(video);
        assertEquals(Arrays.asList("video completed " + id, "video error " + id), ShadowMobileTogetherCoreAPI.reported);
    }

    /** The started app's result for the working screen. */
    void answer(ShadowActivity.IntentForResult started, Intent result) throws Exception {
        shadowOf(s.activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        Screen.settle();
    }

    /** The picture that the page's image control of that name shows. */
    Bitmap shown(String name) {
        for (int i = 0; i < s.activity.mTableCellsById.size(); i++)
            if (name.equals(s.activity.GetApi().getName(s.activity.mTableCellsById.keyAt(i))))
                return ((BitmapDrawable) ((ImageView) s.activity.mTableCellsById.valueAt(i)).getDrawable()).getBitmap();
        throw new AssertionError(name + " is not on the page");
    }

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoAndChosenImageShowOnThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES");
        s.press("Take photo");
        ShadowActivity.IntentForResult camera = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera app writes its photo where the app asks
        try (java.io.OutputStream out = s.activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(png(Color.RED));
        }
        answer(camera, null);
        assertEquals(Color.RED, shown("photo").getPixel(0, 0));

        s.press("Choose image");
        ShadowActivity.IntentForResult gallery = shadowOf(s.activity).getNextStartedActivityForResult();
        File chosen = new File(RuntimeEnvironment.getApplication().getCacheDir(), "chosen.png");
        Files.write(chosen.toPath(), png(Color.GREEN));
        answer(gallery, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(Color.GREEN, shown("photo").getPixel(0, 0));
        assertEquals(Arrays.asList("image " + png(Color.RED).length + " bytes", "image " + chosen.length() + " bytes"), ShadowMobileTogetherCoreAPI.reported);
        assertFalse(s.activity.isBusy());
    }

    @Test
    public void scannedCodeAndRecordedVideoShowOnThePageARefusedCameraIsACancel() throws Exception {
        s.press("Scan code");
        assertEquals(Arrays.asList(), started());
        assertEquals(Manifest.permission.CAMERA, shadowOf(s.activity).getLastRequestedPermission().requestedPermissions[0]);
        s.activity.onRequestPermissionsResult(shadowOf(s.activity).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        Screen.settle();
        assertEquals(Arrays.asList("barcode canceled"), ShadowMobileTogetherCoreAPI.reported);
        assertFalse(s.activity.isBusy());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        s.press("Scan code");
        ShadowActivity.IntentForResult scan = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals("QR_CODE,EAN_13", scan.intent.getStringExtra("SCAN_FORMATS"));
        answer(scan, new Intent().putExtra("SCAN_RESULT", "RYE 1800-2026").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertTrue(s.shows("RYE 1800-2026"));

        s.press("Record video");
        ShadowActivity.IntentForResult video = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        answer(video, new Intent().setData(Uri.parse("file:///sdcard/DCIM/club.mp4")));
        assertTrue(s.shows("/sdcard/DCIM/club.mp4"));
        assertEquals(Arrays.asList("barcode canceled", "barcode QR_CODE 11 RYE 1800-2026", "path /sdcard/DCIM/club.mp4"), ShadowMobileTogetherCoreAPI.reported);
        assertFalse(s.activity.isBusy());
    }
}
