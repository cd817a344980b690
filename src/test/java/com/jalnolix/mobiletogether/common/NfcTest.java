package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import enginestub.ShadowMobileTogetherCoreAPI;

/**
 * NFC that the engine starts with a button's action ("Share by NFC" on the design's "Device
 * features" page), from the app's start: the engine's message pushed, or NFC off and its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    Screen s;
    NfcAdapter adapter;

    @Before
    public void devicePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);   // a device with NFC
        adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        assertNotNull(adapter);
        s = DeviceRequestsTest.deviceFeatures();
    }

    @After
    public void clear() {
        ShadowMobileTogetherCoreAPI.reset();
    }

    @Test
    public void enginesMessageIsPushedTagsGoToTheScreenAndThePushsEndReachesTheEngine() throws Exception {
        shadowOf(adapter).setEnabled(true);
        s.press("Share by NFC");

        assertArrayEquals(new NdefRecord[]{NdefRecord.createTextRecord("en", "Club night")}, shadowOf(adapter).getNdefPushMessage().getRecords());
        assertSame(s.activity, shadowOf(adapter).getEnabledActivity());   // foreground dispatch: a tag comes to onNewIntent
        shadowOf(adapter).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        Screen.settle();
        assertEquals(Arrays.asList("nfc push completed"), ShadowMobileTogetherCoreAPI.reported);
        assertFalse(s.activity.isBusy());
    }

    @Test
    public void nfcOffTakesItsDialogWhoseSettingsButtonOpensTheNfcSettings() throws Exception {
        s.press("Share by NFC");

        AlertDialog dialog = (AlertDialog) shadowOf(s.activity).getDialogById(MobileTogetherActivityBase.NFC_DISABLED_DIALOG_ID);
        assertTrue(dialog.isShowing());
        assertEquals(s.activity.getString(com.jalnolix.mobiletogether.R.string.nfc_service_disabled_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(adapter).getOnNdefPushCompleteCallback());   // nothing pushed
        DeviceFeaturesTest.deviceApp(new Intent(Settings.ACTION_NFC_SETTINGS));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(s.activity).getNextStartedActivity().getAction());
    }
}
