/*
 * Activity that registers a RotaryYEOPortal instance as the customized app and then runs the
 * inherited splash-screen startup.
 */
package com.jalnolix.rotaryyeoportal8;

import android.os.Bundle;

import com.jalnolix.mobiletogether.common.MobileTogetherAppBase;
import com.jalnolix.mobiletogether.custom.MobileTogetherSplashScreenActivity;

public class MainActivity extends MobileTogetherSplashScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the settings are in place when the superclass's creation
        // code runs.
        MobileTogetherAppBase.SetCustomizedApp(new RotaryYEOPortal());
        super.onCreate(savedInstanceState);
    }
}
