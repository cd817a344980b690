package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.jalnolix.rotaryyeoportal8.RotaryYEOPortal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The geo map control (GeoMapView): off in the app's settings, where the splash screen does not ask
 * for Google Play services and the page still builds the map view, which without Play services shows
 * their notice and gets no map; with maps on, the splash screen stops at Play services' error dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeoMapTest {

    @After
    public void tearDown() {
        // The customized app is held in a static. Setting the plain portal back keeps the maps-on
        // subclass out of later tests.
        MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal());
    }

    static final String NO_PLAY_SERVICES = "RotaryYEOPortal won't run without Google Play services, which are not supported by your device.";

    @Test
    public void withMapsOffTheMapViewIsBuiltAndShowsThatPlayServicesAreMissing() throws Exception {
        Screen s = new Screen(PageDisplayTest.allControls());
        GeoMapView map = s.view(GeoMapView.class);
        // The map view is registered with the activity even though maps are off.
        assertTrue(s.activity.mapViews.contains(map));
        assertTrue(Screen.find(map, NO_PLAY_SERVICES, null) instanceof TextView);
        // Without Play services, no map is attached.
        assertNull(map.map);
    }

    @Test
    public void withMapsOnTheSplashScreenStopsAtPlayServicesErrorDialog() throws Exception {
        MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal() {
            @Override
            public boolean GetIsUsesGeolocationMapControl() {
                return true;
            }
        });
        Activity splash = Robolectric.buildActivity(com.jalnolix.mobiletogether.custom.MobileTogetherSplashScreenActivity.class).setup().get();
        // the theme activities report back; no solution is started
        for (int i = 0; i < 40; i++) {
            Screen.settle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next == null)
                break;
            // A working activity here would mean a solution had started despite the missing Play
            // services.
            assertFalse(next.getComponent().getClassName().endsWith("WorkingActivity"));
            Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(splash).receiveResult(next, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(NO_PLAY_SERVICES, ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // No solution task was started.
        assertNull(MobileTogetherActivityBase.m_Task);
    }
}
