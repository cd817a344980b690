/*
 * A Robolectric test that turns in-app purchases on through a subclass of the app and checks that
 * both a purchase and a purchase query end in the store's disconnected error. Setup resets
 * ShadowMobileTogetherCoreAPI, drops the current task and releases the static purchase helper.
 * Teardown releases the helper again, so no helper carries over to the next test.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnolix.rotaryyeoportal8.RotaryYEOPortal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import enginestub.ShadowMobileTogetherCoreAPI;

/** In-app purchases (off in the app's settings) turned on: the store can't be reached here and nothing is paid. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Before
    public void setUp() {
        ShadowMobileTogetherCoreAPI.reset();
        MobileTogetherActivityBase.m_Task = null;
        MobileTogetherWorkingActivity.releasePurchaseHelper();
    }

    @After
    public void tearDown() {
        MobileTogetherWorkingActivity.releasePurchaseHelper();
    }

    @Test
    public void withPurchasesOnTheStoreIsNotReachedAndTheEngineHearsNothingPaid() throws Exception {
        // The anonymous subclass overrides only IsHandleInAppPurchases, so every other setting of
        // the app stays as it is.
        MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal() {
            @Override
            public boolean IsHandleInAppPurchases() {
                return true;
            }
        });
        MobileTogetherWorkingActivity w = MobileTogetherAsyncTaskTest.workingScreen();
        BillingManager billing = MobileTogetherWorkingActivity.purchaseHelper;
        assertNotNull(billing);
        // The helper exists once the working screen is up, though the purchase service has not
        // been started.
        assertFalse(MobileTogetherActivity.isInAppPurchaseServiceStarted());

        // One product is given as JSON with an id and a type, the form that launchPurchaseFlow
        // takes.
        billing.launchPurchaseFlow(new String[]{"{\"productId\":\"premium\",\"type\":\"inapp\"}"}, w);
        billing.queryPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        String disconnected = w.getString(com.jalnolix.mobiletogether.R.string.inapp_error_service_disconnected);
        // Both answers arrive asynchronously, so the test waits until two are reported. A set then
        // compares them in any order.
        MobileTogetherAsyncTaskTest.runUntil(() -> MobileTogetherAsyncTaskTest.reported().size() == 2);
        // nothing paid: both answers are the refusal of a store that can't be reached
        assertEquals(new HashSet<>(Arrays.asList("purchase -1 " + disconnected + " null", "purchases -1 " + disconnected + " null")),
                new HashSet<>(MobileTogetherAsyncTaskTest.reported()));
    }
}
