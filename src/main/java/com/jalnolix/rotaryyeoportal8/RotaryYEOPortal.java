/*
 * Supplies fixed configuration to the MobileTogether custom app base: server connection settings,
 * workflow identity, feature flags and Android resource IDs. Every override returns a constant, so
 * the object keeps no state and gives the same answer on each call. MainActivity registers one
 * instance before its superclass starts.
 */
package com.jalnolix.rotaryyeoportal8;

import com.jalnolix.mobiletogether.custom.MobileTogetherCustomApp;

public class RotaryYEOPortal extends MobileTogetherCustomApp {

    @Override
    public String GetWorkflowHashKey()
    {
        return "WORKFLOW_HASH_KEY";
    }

    @Override
    public long GetWorkflowID()
    {
        return 136;
    }

    @Override
    public int GetServerPort()
    {
        // Port 443 goes with GetServerUsesSsl returning true, since 443 is the standard HTTPS
        // port.
        return 443;
    }

    @Override
    public String GetServerAddress()
    {
        return "portal.example";
    }

    @Override
    public String GetWorkflowDeploymentPath()
    {
        return "/public/Exchange Hub";
    }

    @Override
    public long GetVersion()
    {
        // Returns 8, the same value as BuildConfig.VERSION_CODE, but the two are separate literals
        // and are not linked.
        return 8;
    }

    @Override
    public boolean IsHandleInAppPurchases()
    {
        return false;
    }

    @Override
    public boolean GetServerUsesSsl()
    {
        return true;
    }

    @Override
    public String GetName()
    {
        return "RotaryYEOPortal";
    }

    @Override
    public boolean GetIsServerAccessAlwaysAnonymous()
    {
        return true;
    }

    @Override
    public boolean GetIsReceivePushNotifications()
    {
        return false;
    }

    @Override
    public boolean GetIsUsesGeolocationMapControl()
    {
        return false;
    }

    @Override
    public boolean GetMayResetPersistentData()
    {
        return true;
    }

    @Override
    public String GetFileProviderAuthority()
    {
        // This is the application ID with ".fileprovider" added, written as a literal, so it does
        // not change if APPLICATION_ID does.
        return "com.jalnolix.rotaryyeoportal8.fileprovider";
    }

    @Override
    public int GetAppTheme()
    {
        return 1;
    }

    @Override
    public int GetResourceID_DesignFileContent()
    {
        // Resource IDs come from the generated R class, so each one names a file under res, here
        // res/raw/content.
        return R.raw.content;
    }

    @Override
    public int GetResourceId_AppName()
    {
        return R.string.custom_app_name;
    }

    @Override
    public int GetClientTimeout()
    {
        return 45;
    }

    @Override
    public int GetResourceId_LauncherIcon()
    {
        return R.drawable.ic_launcher;
    }

    @Override
    public int GetResourceId_AboutTitle()
    {
        return R.string.custom_about_title;
    }

    @Override
    public int GetResourceId_AboutVersionAndCopyright()
    {
        return R.string.custom_about_version_and_copyright;
    }

    @Override
    public int GetResourceId_AboutLegal()
    {
        return R.string.custom_about_legal;
    }

    @Override
    public int GetResourceId_SplashScreenPortrait()
    {
        return R.drawable.custom_splash_portrait;
    }

    @Override
    public int GetResourceId_SplashScreenLandscape()
    {
        return R.drawable.custom_splash_landscape;
    }

    @Override
    public int GetResourceId_PushNotificationIcon()
    {
        // Zero is never a valid Android resource ID, and push notifications are turned off above,
        // so no icon is given.
        return 0;
    }

    @Override
    public String GetRunSolutionUrlHost()
    { 
        return "";
    }

    @Override
    public String GetRunSolutionUrlScheme()
    { 
        return "";
    }

}
