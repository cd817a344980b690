/*
 * Connects the Android client to a native engine through JNI declarations and Java wrappers. One
 * instance carries a workflow key that names one running solution on the native side. Almost every
 * wrapper reads that key at call time and passes it as the first native argument, often under
 * several alias names. initializeApi and initializeWithConnection gather server, app, locale and
 * display data, call the native Initialize, and take the new key from a one-element out-array.
 * Natives without a key, such as server configuration, available designs, login providers,
 * playback test runs and timing, carry no workflow state of their own. Java state is only the key,
 * a static scratch array and a static cache.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Rect;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Each instance targets one workflow key at a time. The key is passed with every per-workflow call
 * rather than held globally in Java, so separate instances can carry separate keys side by side.
 */
public class MobileTogetherCoreAPI {
    /**
     * The constructor checks nothing. The key is logged and stored exactly as given, so the first
     * native call that uses an unknown key is the first place it matters.
     */
    public MobileTogetherCoreAPI(long workflowKey) {
        MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI", "created with WorkflowKey=" + String.valueOf(workflowKey));
        m_workflowKey = workflowKey;
    }

    /**
     * The current workflow key. The constructor sets it, and only a successful initializeApi
     * overwrites it. initializeWithConnection leaves it alone and returns its key through the
     * caller's array instead.
     */
    long m_workflowKey = 0;

    /**
     * Every wrapper goes through this getter instead of capturing the key, so after initializeApi
     * replaces the key, all later calls on this instance reach the new workflow.
     */
    long getWorkflowKey() {
        return m_workflowKey;
    }

    /**
     * These overloads differ from the natives of the same name only by the missing leading key
     * argument. Overload resolution therefore tells wrapper and native apart by argument count.
     */
    boolean MaySetValueText(long pinst, String sValueText) { return MaySetValueText(getWorkflowKey(), pinst, sValueText); }
    boolean IsMustAskSetValueText(long pinst) { return IsMustAskSetValueText(getWorkflowKey(), pinst); }

    /**
     * True only when an app instance exists, it is customized, and it is not a cloud app. The null
     * test comes first so the short-circuit never calls methods on a missing instance. Example: a
     * customized cloud app gives false.
     */
    boolean isCustomizedNonCloudApp()
    {
        return MobileTogetherAppBase.GetInstance() != null && MobileTogetherAppBase.GetInstance().IsAppCustomized() && !MobileTogetherAppBase.GetInstance().IsCloudApp();
    }

    /**
     * Computes the customization flag anew on each call, so the native check always gets the app
     * instance's current state.
     */
    boolean ensureApiInitialized(String sRsdPath, boolean bInBackground) { return EnsureApiInitialized(sRsdPath, bInBackground, isCustomizedNonCloudApp()); }

    // ---------------------------------------------------------------------------------------------------------
    // implementation for modules

    boolean initializeApi(MobileTogetherActivityBase parent, final String sRsdPath, HashMap<String, String> vStringMap, boolean doCleanup, String[] parameters, MobileTogetherActivityBase.DisplayMetricsInfo displayMetricsInfo) {
        // The token request is asynchronous. Its listener calls SetPushNotificationToken only when
        // the task completes, which can be after Initialize below has already run, so the token is
        // not guaranteed to be set by then.
        ensureFirebaseToken();

        // The separators come from the default locale's number format. For a German locale the
        // decimal separator is a comma and the grouping separator a period, and these two chars
        // are what Initialize receives.
        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        final DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();

        // Out-parameter: the native writes the new key into element 0. The -1 start value stays if
        // nothing is written, but only bRet decides whether the element is read.
        final long[] workflowKey = new long[] { -1 };

        // Settings and app identity are read fresh on each call. appBase is used here without a
        // null test, so an app instance must exist before initialization or a NullPointerException
        // follows.
        AppSettings appSettings = MobileTogetherActivityBase.getSettings();
        AppSettings.ServerEntry selectedServer = appSettings.getSelectedServer();
        MobileTogetherAppBase appBase = MobileTogetherAppBase.GetInstance();
        String sWorkflowHashKey = appBase.GetWorkflowHashKey();
        String appName = appBase.GetName();
        long appVersion = appBase.GetVersion();

        // The design entry for this solution path feeds both the archive path and the theme, so
        // both refer to the same design.
        AppSettings.DesignFile selectedDesign = selectedServer.getDesign(sRsdPath);
        // A cleanup run passes -1 instead of the server's automatic-logout minutes for this
        // solution. Any other run passes the stored setting.
        int nLogoutModeAutomaticMinutes = doCleanup ? -1 : selectedServer.getLogoutModeAutomaticMinutes(sRsdPath);
        // The theme is computed once and used twice below: for the control colors and as
        // nHtmlTheme. The colors therefore always match the theme passed with them.
        final int htmlTheme = parent.GetRGBValuesTheme(selectedDesign);
        // The native takes dozens of positional arguments, many of the same type, so the order
        // must follow the Initialize declaration exactly; swapping two ints such as portrait width
        // and height still compiles. The leading false sets this call apart from
        // initializeWithConnection, which passes true. The screen size helpers take a landscape
        // flag and then a physical flag: false,true is physical portrait and true,false is layout
        // landscape.
        boolean bRet = Initialize(
                false,
                selectedServer.getArchiveFilePath(selectedDesign),
                parameters,
                MobileTogetherAppBase.GetInstance().IsCloudApp(),
                selectedServer.name, /*the server nick Name*/
                selectedServer.address, /*the server address*/
                selectedServer.getServerId(),
                selectedServer.embeddedServer,
                selectedServer.port, /*port*/
                selectedServer.useSsl, /*useSsl*/
                nLogoutModeAutomaticMinutes, /*logout mode automatic minutes*/
                selectedServer.getClientTimeout(), /*the client timeout for the selected solution*/
                sRsdPath, /*the solution*/
                selectedServer.getLoginName(), /*loginName*/
                selectedServer.password, /*password*/
                selectedServer.savePassword, /*savePassword*/

                sWorkflowHashKey,
                appName,
                appVersion,
                appSettings.getMobileId(),
                AppSettings.getAndroidId(),
                AppSettings.getDevice(),
                MobileTogetherActivityBase.s_m_sClientVersion,

                dfs.getDecimalSeparator(),
                dfs.getGroupingSeparator(),
                MobileTogetherActivityBase.getLanguage(),
                displayMetricsInfo.clientWidth,
                displayMetricsInfo.clientHeight,
                displayMetricsInfo.getXDpi(),
                displayMetricsInfo.getYDpi(),
                displayMetricsInfo.getScreenWidth(false, true),//physical portrait
                displayMetricsInfo.getScreenHeight(false, true),//physical portrait
                displayMetricsInfo.getScreenWidth(true, true), //physical landscape
                displayMetricsInfo.getScreenHeight(true, true), //physical landscape
                displayMetricsInfo.getScreenWidth(false, false),//portrait
                displayMetricsInfo.getScreenHeight(false, false),//portrait
                displayMetricsInfo.getScreenWidth(true, false), //landscape
                displayMetricsInfo.getScreenHeight(true, false), //landscape
                displayMetricsInfo.xDpi,
                displayMetricsInfo.yDpi,
                displayMetricsInfo.hasTouchScreen,
                parent.GetDeviceCapabilities(),
                parent.GetRGBValuesOfControls(htmlTheme),
                htmlTheme,
                parent.GetAppDefaultTheme(),
                displayMetricsInfo.defaultTextSize,
                displayMetricsInfo.minTextSize,
                workflowKey);
        // The key must be stored before applyStringMap runs. That method clears and adds push
        // notification topics through wrappers that read getWorkflowKey, so in the reverse order
        // they would target the previous key.
        if (bRet) {
            m_workflowKey = workflowKey[0];
            MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI", "Initialized with WorkflowKey=" + String.valueOf(m_workflowKey));

            // Each map entry becomes a push notification topic with its value. Because the list is
            // cleared first, topics registered before are dropped even when the map is null.
            applyStringMap(vStringMap);

            return true;
        }

        // On failure the stored key is unchanged, so this instance keeps addressing the workflow
        // it addressed before the call.
        return false;
    }

    /**
     * Initializes another workflow without rebinding this instance. The key goes to
     * workflowKeyReturn, which must have at least one element or an ArrayIndexOutOfBoundsException
     * follows on success. Unlike initializeApi, it passes true as the first flag and no input
     * parameters, always sends the server's logout minutes, and applies no string map.
     */
    public boolean initializeWithConnection(MobileTogetherActivityBase parent, AppSettings.ServerEntry selectedServer, final String sRsdPath, MobileTogetherActivityBase.DisplayMetricsInfo displayMetricsInfo, long[] workflowKeyReturn) {
        ensureFirebaseToken();

        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        final DecimalFormatSymbols dfs = decimalFormat.getDecimalFormatSymbols();

        // Same out-parameter pattern as initializeApi: -1 remains if the native writes no key.
        final long[] workflowKey = new long[] { -1 };

        AppSettings appSettings = MobileTogetherActivityBase.getSettings();
        // The selected server comes from the caller here, so the settings object is consulted only
        // for the mobile id.
        MobileTogetherAppBase appBase = MobileTogetherAppBase.GetInstance();

        String sWorkflowHashKey = appBase.GetWorkflowHashKey();
        String appName = appBase.GetName();
        long appVersion = appBase.GetVersion();

        AppSettings.DesignFile selectedDesign = selectedServer.getDesign(sRsdPath);
        final int htmlTheme = parent.GetRGBValuesTheme(selectedDesign);
        // The argument order mirrors initializeApi except for three slots: the leading true, the
        // null parameters, and the logout minutes. The minutes are never replaced by -1 here
        // because this method has no cleanup option.
        boolean bRet = Initialize(
                true,
                selectedServer.getArchiveFilePath(selectedDesign),
                null, /*parameters*/
                MobileTogetherAppBase.GetInstance().IsCloudApp(),
                selectedServer.name, /*the server nick Name*/
                selectedServer.address, /*the server address*/
                selectedServer.getServerId(),
                selectedServer.embeddedServer,
                selectedServer.port, /*port*/
                selectedServer.useSsl, /*useSsl*/
                selectedServer.getLogoutModeAutomaticMinutes(sRsdPath),
                selectedServer.getClientTimeout(), /*the client timeout for the selected solution*/
                sRsdPath, /*the solution*/
                selectedServer.getLoginName(), /*loginName*/
                selectedServer.password, /*password*/
                selectedServer.savePassword, /*savePassword*/

                sWorkflowHashKey,
                appName,
                appVersion,
                appSettings.getMobileId(),
                AppSettings.getAndroidId(),
                AppSettings.getDevice(),
                MobileTogetherActivityBase.s_m_sClientVersion,

                dfs.getDecimalSeparator(),
                dfs.getGroupingSeparator(),
                MobileTogetherActivityBase.getLanguage(),
                displayMetricsInfo.clientWidth,
                displayMetricsInfo.clientHeight,
                displayMetricsInfo.getXDpi(),
                displayMetricsInfo.getYDpi(),
                displayMetricsInfo.getScreenWidth(false, true),//physical portrait
                displayMetricsInfo.getScreenHeight(false, true),//physical portrait
                displayMetricsInfo.getScreenWidth(true, true), //physical landscape
                displayMetricsInfo.getScreenHeight(true, true), //physical landscape
                displayMetricsInfo.getScreenWidth(false, false),//portrait
                displayMetricsInfo.getScreenHeight(false, false),//portrait
                displayMetricsInfo.getScreenWidth(true, false), //landscape
                displayMetricsInfo.getScreenHeight(true, false), //landscape
                displayMetricsInfo.xDpi,
                displayMetricsInfo.yDpi,
                displayMetricsInfo.hasTouchScreen,
                parent.GetDeviceCapabilities(),
                parent.GetRGBValuesOfControls(htmlTheme),
                htmlTheme,
                parent.GetAppDefaultTheme(),
                displayMetricsInfo.defaultTextSize,
                displayMetricsInfo.minTextSize,
                workflowKey);
        // The caller's array is written only on success. On failure its element keeps whatever the
        // caller put there.
        if (bRet) {
            workflowKeyReturn[0] = workflowKey[0];
            MobileTogetherActivityBase.LogI("MobileTogetherCoreAPI", "Initialized with WorkflowKey=" + String.valueOf(m_workflowKey));
            return true;
        }

        return false;
    }

    /**
     * Asks the native side how many designs the server offers. No design data is returned here;
     * per-design details come afterwards through the index-taking getters, as used by
     * fillAvailableDesign. In async mode the embedded file names and versions are sent as null and
     * the timeout as -1, instead of the server entry's values.
     */
    int availableDesignFilePathCount(MobileTogetherActivityBase activityParent, AppSettings.ServerEntry serverEntry, MobileTogetherActivityBase.DisplayMetricsInfo displayMetricsInfo, boolean bAsync) {
        AppSettings appSettings = MobileTogetherActivityBase.getSettings();
        ensureFirebaseToken();
        int designCount = GetAvailableDesignFilePathAndDescriptionCount(
                serverEntry.address,
                serverEntry.port,
                serverEntry.useSsl,
                serverEntry.getLoginName(),
                serverEntry.password,
                serverEntry.savePassword,
                bAsync ? null : serverEntry.getEmbeddedFileNames(),
                bAsync ? null : serverEntry.getEmbeddedStandaloneVersions(),
                bAsync ? -1 : serverEntry.getClientTimeout(),
                appSettings.getMobileId(),
                AppSettings.getAndroidId(),
                AppSettings.getDevice(),
                MobileTogetherActivityBase.s_m_sClientVersion,
                MobileTogetherActivityBase.getLanguage(),
                displayMetricsInfo.clientWidth,
                displayMetricsInfo.clientHeight,
                displayMetricsInfo.getXDpi(),
                displayMetricsInfo.getYDpi(),
                displayMetricsInfo.getScreenWidth(false, true),//physical portrait
                displayMetricsInfo.getScreenHeight(false, true),//physical portrait
                displayMetricsInfo.getScreenWidth(true, true), //physical landscape
                displayMetricsInfo.getScreenHeight(true, true), //physical landscape
                displayMetricsInfo.getScreenWidth(false, false),//portrait
                displayMetricsInfo.getScreenHeight(false, false),//portrait
                displayMetricsInfo.getScreenWidth(true, false), //landscape
                displayMetricsInfo.getScreenHeight(true, false), //landscape
                displayMetricsInfo.xDpi,
                displayMetricsInfo.yDpi,
                displayMetricsInfo.hasTouchScreen,
                activityParent.GetDeviceCapabilities(),
                activityParent.GetRGBValuesOfControls(),
                displayMetricsInfo.defaultTextSize,
                displayMetricsInfo.minTextSize);
        // The server id is read and stored only after a count of one or more; a zero or negative
        // count leaves the entry unchanged. Settings are saved only when setServerId returns true,
        // so an unchanged id causes no write.
        if (designCount >= 1) {
            if (serverEntry.setServerId(GetServerID())) appSettings.save(false);
        }
        // The native's count is returned unchanged, whether or not the server id was stored.
        return designCount;
    }

    /**
     * A null server entry is allowed. Address and port then become empty strings and SSL false,
     * which the native declaration marks as permitted empty values.
     */
    public int loginProviderCount(boolean bAskContinue, AppSettings.ServerEntry serverEntry) {
        ensureFirebaseToken();
        return GetLoginProviderCount(
                bAskContinue,
                serverEntry != null ? serverEntry.address : "",
                serverEntry != null ? serverEntry.port : "",
                serverEntry != null ? serverEntry.useSsl : false);
    }

    /**
     * Sends the same device and display description as the design query, minus the embedded-design
     * data and timeout. Unlike availableDesignFilePathCount, it does not request a push token
     * first.
     */
    boolean returnLicense(MobileTogetherActivityBase activityParent, AppSettings.ServerEntry serverEntry, MobileTogetherActivityBase.DisplayMetricsInfo displayMetricsInfo) {
        AppSettings appSettings = MobileTogetherActivityBase.getSettings();

        return ReturnLicense(
                serverEntry.address,
                serverEntry.port,
                serverEntry.useSsl,
                serverEntry.getLoginName(),
                serverEntry.password,
                serverEntry.savePassword,
                appSettings.getMobileId(),
                AppSettings.getAndroidId(),
                AppSettings.getDevice(),
                MobileTogetherActivityBase.s_m_sClientVersion,
                MobileTogetherActivityBase.getLanguage(),
                displayMetricsInfo.clientWidth,
                displayMetricsInfo.clientHeight,
                displayMetricsInfo.getXDpi(),
                displayMetricsInfo.getYDpi(),
                displayMetricsInfo.getScreenWidth(false, true),//physical portrait
                displayMetricsInfo.getScreenHeight(false, true),//physical portrait
                displayMetricsInfo.getScreenWidth(true, true), //physical landscape
                displayMetricsInfo.getScreenHeight(true, true), //physical landscape
                displayMetricsInfo.getScreenWidth(false, false),//portrait
                displayMetricsInfo.getScreenHeight(false, false),//portrait
                displayMetricsInfo.getScreenWidth(true, false), //landscape
                displayMetricsInfo.getScreenHeight(true, false), //landscape
                displayMetricsInfo.xDpi,
                displayMetricsInfo.yDpi,
                displayMetricsInfo.hasTouchScreen,
                activityParent.GetDeviceCapabilities(),
                activityParent.GetRGBValuesOfControls(),
                displayMetricsInfo.defaultTextSize,
                displayMetricsInfo.minTextSize);
    }

    /**
     * Only the login name identifies the user; no current password is passed from here. The new
     * password is passed twice, as entered and as repeated, exactly as the caller supplies them.
     */
    boolean changePassword(AppSettings.ServerEntry serverEntry, String sNew, final String sNewAgain) {
        ensureFirebaseToken();
        return ChangePassword(
                serverEntry.address, serverEntry.port, serverEntry.useSsl, serverEntry.getLoginName(), sNew, sNewAgain);
    }

    /**
     * Builds a fresh info object from three separate index lookups. Nothing here checks the index
     * against loginProviderCount, so callers must keep it in range.
     */
    public MobileTogetherServerSettingsActivityBase.LoginProviderInfo getLoginProvider(int nLoginProviderIndex) {
        MobileTogetherServerSettingsActivityBase.LoginProviderInfo loginProvider = new MobileTogetherServerSettingsActivityBase.LoginProviderInfo();
        loginProvider.displayName = GetLoginProviderDisplayName(nLoginProviderIndex);
        loginProvider.namePrefix = GetLoginProviderNamePrefix(nLoginProviderIndex);
        loginProvider.nameSuffix = GetLoginProviderNameSuffix(nLoginProviderIndex);
        return loginProvider;
    }

    // copies the data of the available design with the given index into the design entry and stores it
    public void fillAvailableDesign(int i, AppSettings.ServerEntry serverEntry, AppSettings.DesignFile designEntry) {
        // Description, timeout, theme, standalone version, test count and icon are copied before
        // the entry is added to the server, so the entry is complete when added. The archive path
        // is then computed from the added entry for both native calls. The persistent-data check
        // and reset runs before the new content is saved to that path.
        designEntry.description = GetAvailableDesignDescription(i);
        designEntry.timeoutSeconds = GetAvailableDesignClientTimeout(i);
        designEntry.theme = GetAvailableDesignTheme(i);
        designEntry.standVersion = GetAvailableStandaloneDesignFileVersion(i);
        designEntry.testRuns = GetAvailableAutomatedTestCount(i);
        designEntry.setIcon(GetAvailableDesignIcon(i));
        serverEntry.addDesign(designEntry);
        CheckResetAvailableStandaloneDesignFilePersistentData(i, serverEntry.getArchiveFilePath(designEntry));
        SaveAvailableStandaloneDesignFileContent(i, serverEntry.getArchiveFilePath(designEntry));
    }

    // ---------------------------------------------------------------------------------------------------------
    // wrappers passing the workflow key

    long[] getInstanceDataChanges() { return GetInstanceDataChanges(getWorkflowKey()); }
    /**
     * The wrappers below forward to the native with the current key; those returning long[] hand
     * the native array back unchanged. Latitude and longitude each come in two forms: false here
     * gives the plain value, and true in the adjusted variants gives the adjusted one.
     */
    double getLongitude() { return GetLongitude(getWorkflowKey(), false); }
    boolean isSubmitButtonEnabled() { return IsSubmitButtonEnabled(getWorkflowKey()); }
    long[] getInstanceDataChangesOnOrientationChange() { return GetInstanceDataChangesOnOrientationChange(getWorkflowKey()); }
    int getNfcMessageRecordCount() { return GetNFCMessageRecordCount(getWorkflowKey()); }
    boolean isSubpageAsModalDialog() { return IsSubpageAsModalDialog(getWorkflowKey()); }
    String getLastAudioCacheUrl() { return GetLastAudioCacheUrl(getWorkflowKey()); }
    int getNextPageCountViaSubmit() { return GetNextPageCountViaSubmit(getWorkflowKey()); }
    boolean isUserCancelAllowed() { return IsUserCancelAllowed(getWorkflowKey()); }
    int getLastAudioPlayFrom() { return GetLastAudioPlayFrom(getWorkflowKey()); }
    long getNextSubpageInstanceData() { return GetNextSubpageInstanceData(getWorkflowKey()); }
    long loadFocusedInstanceDataInfo() { return LoadFocusedInstanceDataInfo(getWorkflowKey()); }
    int getLastAudioPlayTo() { return GetLastAudioPlayTo(getWorkflowKey()); }
    String getPersistentLanguage() { return GetPersistentLanguage(getWorkflowKey()); }
    /**
     * The recording codec and format come from natives with an Android suffix; the other audio
     * recording settings use unsuffixed natives.
     */
    int getLastAudioRecordingCodec() { return GetLastAudioRecordingCodecAndroid(getWorkflowKey()); }
    String getPersistentTheme() { return GetPersistentTheme(getWorkflowKey()); }
    /**
     * onAudioRecordingFinished, onNfcPushMessageCompleted and onPushNotification each have an
     * alias further down (audioRecordingFinished, nfcPushMessageCompleted,
     * pushNotificationReceived) that calls the same native.
     */
    long[] onAudioRecordingFinished() { return OnAudioRecordingFinished(getWorkflowKey()); }
    int getLastAudioRecordingEncodingBitRate() { return GetLastAudioRecordingEncodingBitRate(getWorkflowKey()); }
    public int getPlaybackStepCount() { return GetPlaybackStepCount(getWorkflowKey()); }
    boolean onCancelButtonPressed() { return OnCancelButtonPressed(getWorkflowKey()); }
    int getLastAudioRecordingFormat() { return GetLastAudioRecordingFormatAndroid(getWorkflowKey()); }
    public String[] getPurchase() { return GetPurchase(getWorkflowKey()); }
    long[] onNfcPushMessageCompleted() { return OnNfcPushMessageCompleted(getWorkflowKey()); }
    long getLastAudioRecordingMaxDuration() { return GetLastAudioRecordingMaxDuration(getWorkflowKey()); }
    String[] getPushNotificationTopics() { return GetPushNotificationTopics(getWorkflowKey()); }
    long[] onPageRefreshButtonPressed() { return OnPageRefreshButtonPressed(getWorkflowKey()); }
    long getLastAudioRecordingMaxFileSize() { return GetLastAudioRecordingMaxFileSize(getWorkflowKey()); }
    public String[] getQueryAvailableProducts() { return GetQueryAvailableProducts(getWorkflowKey()); }
    long[] onPhoneSettingsChanged() { return OnPhoneSettingsChanged(getWorkflowKey()); }
    long getLastAudioRecordingSamplingRate() { return GetLastAudioRecordingSamplingRate(getWorkflowKey()); }
    String getReadContactId() { return GetReadContactID(getWorkflowKey()); }
    long[] onPushNotification() { return OnPushNotification(getWorkflowKey()); }
    String getLastAudioRecordingUrl() { return GetLastAudioRecordingUrl(getWorkflowKey()); }
    int getRouteMode() { return GetRouteMode(getWorkflowKey()); }
    long[] onSubmitButtonPressed() { return OnSubmitButtonPressed(getWorkflowKey()); }
    int getLastAudioSeekTo() { return GetLastAudioSeekTo(getWorkflowKey()); }
    public String getRunningSolutionStateInfo() { return GetRunningSolutionStateInfo(getWorkflowKey()); }
    long[] onTextToSpeechCompleted() { return OnTextToSpeechCompleted(getWorkflowKey()); }
    String getLastAudioUrl() { return GetLastAudioUrl(getWorkflowKey()); }
    int getSaveAndExitWorkflow() { return GetSaveAndExitWorkflow(getWorkflowKey()); }
    long[] onTextToSpeechStarted() { return OnTextToSpeechStarted(getWorkflowKey()); }
    long[] getLastBarcodeToScanFilter() { return GetLastBarcodeToScanFilter(getWorkflowKey()); }
    boolean getShowClosingSubpageMessage() { return GetShowClosingSubpageMessage(getWorkflowKey()); }
    public void recordPlaybackSnapshot() { RecordPlaybackSnapshot(getWorkflowKey()); }
    String getLastClipboardText() { return GetLastClipboardText(getWorkflowKey()); }
    boolean getShowLoadingSubpageMessage() { return GetShowLoadingSubpageMessage(getWorkflowKey()); }
    long[] reloadPageOnReshow() { return ReloadPageOnReshow(getWorkflowKey()); }
    byte[] getLastContentToSave() { return GetLastContentToSave(getWorkflowKey()); }
    boolean getShowLoadingToppageMessage() { return GetShowLoadingToppageMessage(getWorkflowKey()); }
    long[] reloadPageOnTimer() { return ReloadPageOnTimer(getWorkflowKey()); }
    String getLastDataToOpenFileExt() { return GetLastDataToOpenFileExt(getWorkflowKey()); }
    int getShowLocationType() { return GetShowLocationType(getWorkflowKey()); }
    boolean sendInfosetsToEmbeddedServer() { return SendInfosetsToEmbeddedServer(getWorkflowKey()); }
    boolean hasDiscardedEntries(long pinstParent) { return HasDiscardedEntries(getWorkflowKey(), pinstParent); }
    int getSubmitAndExitWorkflow() { return GetSubmitAndExitWorkflow(getWorkflowKey()); }
    public boolean sendPlaybackResultsToServer() { return SendPlaybackResultsToServer(getWorkflowKey()); }
    String getLastEmailBody() { return GetLastEmailBody(getWorkflowKey()); }
    String getTextToSpeechLanguage() { return GetTextToSpeechLanguage(getWorkflowKey()); }
    boolean sendPushNotificationTokenToServer() { return SendPushNotificationTokenToServer(getWorkflowKey()); }
    String getLastEmailSubject() { return GetLastEmailSubject(getWorkflowKey()); }
    String getTextToSpeechText() { return GetTextToSpeechText(getWorkflowKey()); }
    boolean setAudioVideoCached() { return SetAudioVideoCached(getWorkflowKey()); }
    boolean isDiscarded(long pinst) { return IsDiscarded(getWorkflowKey(), pinst); }
    /**
     * getTheme and getSolutionTheme further down return the same native theme value.
     */
    int getTheme() { return GetTheme(getWorkflowKey()); }
    boolean setContactsComplete() { return SetContactsComplete(getWorkflowKey()); }
    /**
     * getLastErrorString and lastErrorString further down are aliases over the same native.
     */
    String getLastErrorString() { return GetLastErrorString(getWorkflowKey()); }
    String getWaitCursorMessage() { return GetWaitCursorMessage(getWorkflowKey()); }
    boolean setDataManagerBuffer() { return SetDataManagerBuffer(getWorkflowKey()); }
    String[] getLastFileFilter() { return GetLastFileFilter(getWorkflowKey()); }
    long[] setNfcMessageComplete() { return SetNFCMessageComplete(getWorkflowKey()); }
    String getLastFileToOpen() { return GetLastFileToOpen(getWorkflowKey()); }
    String getWorkflowOpaqueToken() { return GetWorkflowOpaqueToken(getWorkflowKey()); }
    void syncStopProgressInstanceDataChanges() { SyncStopProgressInstanceDataChanges(getWorkflowKey()); }
    String getLastInitializedFilePath() { return GetLastInitializedFilePath(getWorkflowKey()); }
    String[] getWorkflowRemoteExecutionInfo() { return GetWorkflowRemoteExecutionInfo(getWorkflowKey()); }
    int traceInfosetApi() { return TraceInfosetApi(getWorkflowKey()); }
    /**
     * The two trace overloads map to different natives: with an instance argument the call goes to
     * TraceInstanceDataStr2, and without one to TraceInstanceDataStr.
     */
    String traceInstanceDataStr(long instanceData, boolean b, boolean d) { return TraceInstanceDataStr2(getWorkflowKey(), instanceData, b, d); }
    String getLastInitializedServerName() { return GetLastInitializedServerName(getWorkflowKey()); }
    String getWorkflowToStart() { return GetWorkflowToStart(getWorkflowKey()); }
    int traceInstanceData() { return TraceInstanceData(getWorkflowKey()); }
    boolean deleteFinallyRoot(long pinstRoot) { return DeleteFinallyRoot(getWorkflowKey(), pinstRoot); }
    long[] onVideoStarted(long pinst) { return OnVideoStarted(getWorkflowKey(), pinst); }
    /**
     * handleActions and getPendingActions further down call the same native and return its array
     * unchanged.
     */
    long[] handleActions() { return HandleActions(getWorkflowKey()); }
    boolean tryToFreeMemory() { return TryToFreeMemory(getWorkflowKey()); }
    String traceInstanceDataStr(boolean b, boolean d) { return TraceInstanceDataStr(getWorkflowKey(), b, d); }
    int getLastMessageBoxButtonCount() { return GetLastMessageBoxButtonCount(getWorkflowKey()); }
    public boolean hasWorkflowManagement() { return HasWorkflowManagement(getWorkflowKey()); }
    /**
     * unInitialize passes the key but does not reset m_workflowKey, so later wrapper calls on this
     * instance still pass the old key.
     */
    boolean unInitialize() { return UnInitialize(getWorkflowKey()); }
    String getLastMessageBoxMessage() { return GetLastMessageBoxMessage(getWorkflowKey()); }
    long[] onAudioRecordingError(String sError) { return OnAudioRecordingError(getWorkflowKey(), sError); }
    int getLastMessageBoxMessageKind() { return GetLastMessageBoxMessageKind(getWorkflowKey()); }
    boolean isAskRemoveDesignFile() { return IsAskRemoveDesignFile(getWorkflowKey()); }
    long[] onTextToSpeechError(String errorMessage) { return OnTextToSpeechError(getWorkflowKey(), errorMessage); }
    String getLastMessageBoxMessageTitle() { return GetLastMessageBoxMessageTitle(getWorkflowKey()); }
    boolean isCancelOnSwitchToOtherSolution() { return IsCancelOnSwitchToOtherSolution(getWorkflowKey()); }
    String getLastOpenInBrowserUrl() { return GetLastOpenInBrowserURL(getWorkflowKey()); }
    boolean isClientLocationAddressToShowOnMap() { return IsClientLocationAddressToShowOnMap(getWorkflowKey()); }
    String[] saveLastAttachmentsGetUris(String tempDir) { return SaveLastAttachmentsGetUris(getWorkflowKey(), tempDir); }
    String getLastSmsNumbers() { return GetLastSMSNumbers(getWorkflowKey()); }
    boolean isCloseSubpageNeedsServerCommunication() { return IsCloseSubpageNeedsServerCommunication(getWorkflowKey()); }
    boolean setPasteFromClipboardText(String sText) { return SetPasteFromClipboardText(getWorkflowKey(), sText); }
    String getLastSmsText() { return GetLastSMSText(getWorkflowKey()); }
    boolean isCurrentPageMainPage() { return IsCurrentPageMainPage(getWorkflowKey()); }
    boolean setRunningSolutionStateInfo(String sNameValuePairs) { return SetRunningSolutionStateInfo(getWorkflowKey(), sNameValuePairs); }
    String[] getLastSendEmailBcc() { return GetLastSendEmailBcc(getWorkflowKey()); }
    boolean isLastEmailAsHtml() { return IsLastEmailAsHtml(getWorkflowKey()); }
    int getAvailableDesignFileUpdateCount() { return GetAvailableDesignFileUpdateCount(getWorkflowKey()); }
    String[] getLastSendEmailCc() { return GetLastSendEmailCc(getWorkflowKey()); }
    boolean isLastShareAsHtml() { return IsLastShareAsHtml(getWorkflowKey()); }
    String getClientLocationAddress() { return GetClientLocationAddress(getWorkflowKey()); }
    String[] getLastSendEmailTo() { return GetLastSendEmailTo(getWorkflowKey()); }
    boolean isNeedsReadWriteExternalStorage() { return IsNeedsReadWriteExternalStorage(getWorkflowKey()); }
    /**
     * The Old-suffixed address and label wrappers pass true as the old-version flag. The plain
     * getClientLocationAddressToShowOnMap and getClientLocationLabelToShowOnMap pass false.
     */
    String getClientLocationAddressToShowOnMapOld() { return GetClientLocationAddressToShowOnMap(getWorkflowKey(), true); }
    String getLastSetValueErrorString() { return GetLastSetValueErrorString(getWorkflowKey()); }
    boolean isNeedsTextToSpeech() { return IsNeedsTextToSpeech(getWorkflowKey()); }
    int getInstanceDataLocationDebugId(long instanceData) { return GetInstanceDataLocationDebugID(getWorkflowKey(), instanceData); }
    String getLastShareText() { return GetLastShareText(getWorkflowKey()); }
    boolean isNewPageCreated() { return IsNewPageCreated(getWorkflowKey()); }
    String getInstanceDataLocationDebugStr(long instanceData) { return GetInstanceDataLocationDebugStr(getWorkflowKey(), instanceData); }
    String getLastShareTitle() { return GetLastShareTitle(getWorkflowKey()); }
    boolean isOnAsyncProgressSubPage() { return IsOnAsyncProgressSubPage(getWorkflowKey()); }
    String getClientLocationLabelToShowOnMap() { return GetClientLocationLabelToShowOnMap(getWorkflowKey(), false); }
    String getLastTelephoneNumber() { return GetLastTelephoneNumber(getWorkflowKey()); }
    /**
     * Returns the native boolean. getLayoutOrientation further down turns the same answer into 0
     * or 1.
     */
    boolean isOrientationPortrait() { return IsOrientationPortrait(getWorkflowKey()); }
    int getClientLocationZoomToShowOnMap() { return GetClientLocationZoomToShowOnMap(getWorkflowKey()); }
    String getLastVideoCacheUrl() { return GetLastVideoCacheUrl(getWorkflowKey()); }
    public boolean isPlaybackDataAvailable() { return IsPlaybackDataAvailable(getWorkflowKey()); }
    String getClosingSubpageMessage() { return GetClosingSubpageMessage(getWorkflowKey()); }
    int getLastVideoPlayFrom() { return GetLastVideoPlayFrom(getWorkflowKey()); }
    public boolean isPlaybackFinalVerificationRequired() { return IsPlaybackFinalVerificationRequired(getWorkflowKey()); }
    long[] onAudioCompleted(int token) { return OnAudioCompleted(getWorkflowKey(), token); }
    int getLastVideoPlayTo() { return GetLastVideoPlayTo(getWorkflowKey()); }
    public boolean isPlaybackModeScrollToControls() { return IsPlaybackModeScrollToControls(getWorkflowKey()); }
    long[] onAudioStarted(int token) { return OnAudioStarted(getWorkflowKey(), token); }
    int getLastVideoSeekTo() { return GetLastVideoSeekTo(getWorkflowKey()); }
    public boolean isPlaybackModeStepping() { return IsPlaybackModeStepping(getWorkflowKey()); }
    int getNextPageCount(long pinst) { return GetNextPageCount(getWorkflowKey(), pinst); }
    String getLastVideoUrl() { return GetLastVideoUrl(getWorkflowKey()); }
    /**
     * The same native also answers isPushActionPending further down.
     */
    boolean isReloadPageOnReshow() { return IsReloadPageOnReshow(getWorkflowKey()); }
    boolean setFocusedPage(int whichMainPage) { return SetFocusedPage(getWorkflowKey(), whichMainPage); }
    double getAdjustedLatitude() { return GetLatitude(getWorkflowKey(), true); }
    /**
     * Returns the native int unchanged, even though the name reads like a boolean.
     */
    int isReloadPageOnTimer() { return IsReloadPageOnTimer(getWorkflowKey()); }
    /**
     * onDialogButtonClicked further down is an alias of this result setter with the same int
     * argument.
     */
    boolean setMessageBoxResult(int whichMessageBoxButton) { return SetMessageBoxResult(getWorkflowKey(), whichMessageBoxButton); }
    double getLatitude() { return GetLatitude(getWorkflowKey(), false); }
    boolean isRunningSolutionWorkflowKey() { return IsRunningSolutionWorkflowKey(getWorkflowKey()); }
    long[] getCurrentPageTablesToScroll() { return GetCurrentPageTablesToScroll(getWorkflowKey()); }
    String getLoadingSubpageMessage() { return GetLoadingSubpageMessage(getWorkflowKey()); }
    boolean isServerAccessModeNever() { return IsServerAccessModeNever(getWorkflowKey()); }
    byte[] getImageToViewFullScreen() { return GetImageToViewFullScreen(getWorkflowKey()); }
    String getLoadingToppageMessage() { return GetLoadingToppageMessage(getWorkflowKey()); }
    boolean isShowPageRefreshButton() { return IsShowPageRefreshButton(getWorkflowKey()); }
    long[] getScrollToControls(long pinst) { return GetScrollToControls(getWorkflowKey(), pinst); }
    double getAdjustedLongitude() { return GetLongitude(getWorkflowKey(), true); }
    boolean isShowSubmitButton() { return IsShowSubmitButton(getWorkflowKey()); }

    int getSliderTriggerAction(long pinst) { return GetSliderTriggerAction(getWorkflowKey(), pinst); }
    int[] getStyleKindsToSet(long pinst) { return GetStyleKindsToSet(getWorkflowKey(), pinst); }
    long[] getTableInfosAbsoluteLayout(long pinst) { return GetTableInfosAbsoluteLayout(getWorkflowKey(), pinst); }
    long[] getTableInfosInvisibleAbsoluteLayout(long pinst) { return GetTableInfosInvisibleAbsoluteLayout(getWorkflowKey(), pinst); }
    long getTableToFillRestOfScreenAlways(long pinst) { return GetTableToFillRestOfScreenAlways(getWorkflowKey(), pinst); }
    long getTableToFillRestOfScreenMax(long pinst) { return GetTableToFillRestOfScreenMax(getWorkflowKey(), pinst); }
    int getTextSize(long pinst) { return GetTextSize(getWorkflowKey(), pinst); }
    long[] getTextSizeAutoFitControlsForTable(long pinst) { return GetTextSizeAutoFitControlsForTable(getWorkflowKey(), pinst); }
    long[] getTextSizeAutoFitGroups(long pinst) { return GetTextSizeAutoFitGroups(getWorkflowKey(), pinst); }
    int getTriggerAction(long pinst) { return GetTriggerAction(getWorkflowKey(), pinst); }
    boolean getValueBool(long pinst) { return GetValueBool(getWorkflowKey(), pinst); }
    long getValueLong(long pinst) { return GetValueLong(getWorkflowKey(), pinst); }

    /**
     * Converts the native array into a mutable list in the same order. A null array yields an
     * empty list, so callers never receive null. Example: a native result of {"a","b"} becomes the
     * list [a, b].
     */
    ArrayList<CharSequence> getValueMultiSelectCombo(long pinst) {
        ArrayList<CharSequence> list = new ArrayList<>();
        String[] values = GetValueMultiSelectCombo(getWorkflowKey(), pinst);
        if (values != null) {
            Collections.addAll(list, values);
        }
        return list;
    }

    String getValueRichTextHtml(long instanceData) { return GetValueRichTextHtml(getWorkflowKey(), instanceData); }
    /**
     * The one-argument form passes false as the flag; the two-argument overload further down lets
     * callers choose it.
     */
    String getValueText(long pinst) { return GetValueText(getWorkflowKey(), pinst, false); }

    /**
     * Same conversion as getValueMultiSelectCombo: null becomes an empty list, and order is
     * preserved.
     */
    ArrayList<CharSequence> getVisibleComboBoxEntryValues(long instanceData) {
        ArrayList<CharSequence> list = new ArrayList<>();
        String[] values = GetVisibleComboBoxEntryValues(getWorkflowKey(), instanceData);
        if (values != null) {
            Collections.addAll(list, values);
        }
        return list;
    }

    String getVisibleKindName(long pinst) { return GetVisibleKindName(getWorkflowKey(), pinst); }
    boolean hasChartOrImage(long pinst) { return HasChartOrImage(getWorkflowKey(), pinst); }
    String getLastDefaultFileName() { return GetLastDefaultFileName(getWorkflowKey()); }
    boolean isAppendRepeatingElementPlaceholder(long pinst) { return IsAppendRepeatingElementPlaceholder(getWorkflowKey(), pinst); }
    boolean isButtonImageTransparent(long pinst) { return IsButtonImageTransparent(getWorkflowKey(), pinst); }
    int getLastErrorId() { return GetLastErrorId(getWorkflowKey()); }
    boolean isOnActiveInstanceRoot(long instanceData) { return IsOnActiveInstanceRoot(getWorkflowKey(), instanceData); }
    boolean isTextSizeAutoFitEllipsis(long pinst) { return IsTextSizeAutoFitEllipsis(getWorkflowKey(), pinst); }
    long loadInstanceDataInfo(long pinstRoot) { return LoadInstanceDataInfo(getWorkflowKey(), pinstRoot); }
    long[] onVideoCompleted(long pinst) { return OnVideoCompleted(getWorkflowKey(), pinst); }
    public boolean saveRunningSolutionState(String sState, boolean bFlag) { return SaveRunningSolutionState(getWorkflowKey(), sState, bFlag); }
    int getLastMessageBoxBackButton() { return GetLastMessageBoxBackButton(getWorkflowKey()); }
    boolean savePersistentSettings(boolean bFlag) { return SavePersistentSettings(getWorkflowKey(), bFlag); }
    boolean saveFocusedInstanceDataInfo(long pinst) { return SaveFocusedInstanceDataInfo(getWorkflowKey(), pinst); }
    long saveInstanceDataInfoGetId(long pinst) { return SaveInstanceDataInfoGetID(getWorkflowKey(), pinst); }
    boolean setChosenTime(int nHour, int nMinute) { return SetChosenTime(getWorkflowKey(), nHour, nMinute); }
    long[] updateTableWithNextRowGroupChunk(long pinst) { return UpdateTableWithNextRowGroupChunk(getWorkflowKey(), pinst); }
    String getLastMessageBoxButtonText(int iIndex) { return GetLastMessageBoxButtonText(getWorkflowKey(), iIndex); }
    int getNfcMessageSmartPosterRecordCount(int nType) { return GetNFCMessageSmartPosterRecordCount(getWorkflowKey(), nType); }
    long getActiveInstanceRoot() { return GetActiveInstanceRoot(getWorkflowKey()); }
    int getGeoMapMarkerCount(long pinst) { return GetGeoMapMarkerCount(getWorkflowKey(), pinst); }
    int getGeoMapType(long pinst) { return GetGeoMapType(getWorkflowKey(), pinst); }
    boolean getHasStyleVideoDetails(long instanceData) { return GetHasStyleVideoDetails(getWorkflowKey(), instanceData); }
    long getId(long pinst) { return GetID(getWorkflowKey(), pinst); }
    String getClientLocationAddressToShowOnMap() { return GetClientLocationAddressToShowOnMap(getWorkflowKey(), false); }
    String getClientLocationLabelToShowOnMapOld() { return GetClientLocationLabelToShowOnMap(getWorkflowKey(), true); }
    int getKind(long pinst) { return GetKind(getWorkflowKey(), pinst); }
    String getKindName(long pinst) { return GetKindName(getWorkflowKey(), pinst); }
    int getLabelLinkDetection(long instanceData) { return GetLabelLinkDetection(getWorkflowKey(), instanceData); }
    int getCurrentMainPageCount() { return GetCurrentMainPageCount(getWorkflowKey()); }
    int getCurrentPageCount() { return GetCurrentPageCount(getWorkflowKey()); }
    boolean getCurrentPageHideKeyboard() { return GetCurrentPageHideKeyboard(getWorkflowKey()); }
    long getCurrentPageInstanceData() { return GetCurrentPageInstanceData(getWorkflowKey()); }
    long getCurrentPageScrollTo() { return GetCurrentPageScrollTo(getWorkflowKey()); }
    long getParentTableCreatedRowGroupFrom(long pinst) { return GetParentTableCreatedRowGroupFrom(getWorkflowKey(), pinst); }
    long getParentTopLevelTableInstanceData(long pinst) { return GetParentTopLevelTableInstanceData(getWorkflowKey(), pinst); }
    String[] getInputParametersFromDataManager() { return GetInputParametersFromDataManager(getWorkflowKey()); }

    /**
     * These playback setters take the instance as an int, unlike the long handles used by most
     * wrappers, so callers holding a long must narrow it.
     */
    public void setPlaybackUserChosenFileResult(int pinst) { SetPlaybackUserChosenFileResult(getWorkflowKey(), pinst); }
    public void setPlaybackUserChosenTimeResult(int pinst) { SetPlaybackUserChosenTimeResult(getWorkflowKey(), pinst); }
    public void setPlaybackVideoRecordingResult(int pinst) { SetPlaybackVideoRecordingResult(getWorkflowKey(), pinst); }

    long[] onAudioError(int token, String sError) { return OnAudioError(getWorkflowKey(), token, sError); }
    long[] onVideoError(long pinst, String sError) { return OnVideoError(getWorkflowKey(), pinst, sError); }
    boolean setNfcMessageStringField(int nType, String sValue) { return SetNFCMessageStringField(getWorkflowKey(), nType, sValue); }
    long[] onGeoMapMarkerClicked(long pinst, int markerIndex) { return OnGeoMapMarkerClicked(getWorkflowKey(), pinst, markerIndex); }
    long getDesignData(long pinst) { return GetDesignData(getWorkflowKey(), pinst); }
    int getDesignDataKind(long pinst) { return GetDesignDataKind(getWorkflowKey(), pinst); }
    String getAndroidBeamFile() { return GetAndroidBeamFile(getWorkflowKey()); }

    public int getPlaybackStepGeoMapMarkerClicked(int i) { return GetPlaybackStepGeoMapMarkerClicked(getWorkflowKey(), i); }
    public byte[] getPlaybackStepImage(int i) { return GetPlaybackStepImage(getWorkflowKey(), i); }
    public long getPlaybackStepInstanceData(int i) { return GetPlaybackStepInstanceData(getWorkflowKey(), i); }
    public long getPlaybackStepLong(int i) { return GetPlaybackStepLong(getWorkflowKey(), i); }
    public String getPlaybackStepText(int i) { return GetPlaybackStepText(getWorkflowKey(), i); }
    public String[] getPlaybackStepTextArray(int i) { return GetPlaybackStepTextArray(getWorkflowKey(), i); }
    public int getPlaybackStepType(int i) { return GetPlaybackStepType(getWorkflowKey(), i); }
    public boolean isPlaybackStepAvailable(int i) { return IsPlaybackStepAvailable(getWorkflowKey(), i); }

    int getLineStyle(long pinst) { return GetLineStyle(getWorkflowKey(), pinst); }
    String getName(long pinst) { return GetName(getWorkflowKey(), pinst); }
    public void reportPlaybackExecuting(int i) { ReportPlaybackExecuting(getWorkflowKey(), i); }
    long getParent(long pinst) { return GetParent(getWorkflowKey(), pinst); }
    long getParentRowGroupNumber(long pinst) { return GetParentRowGroupNumber(getWorkflowKey(), pinst); }

    public void setPlaybackChooseImageResult(int pinst) { SetPlaybackChooseImageResult(getWorkflowKey(), pinst); }
    public void setPlaybackScannedBarcode(int pinst) { SetPlaybackScannedBarcode(getWorkflowKey(), pinst); }
    public void setPlaybackUserChosenDateResult(int pinst) { SetPlaybackUserChosenDateResult(getWorkflowKey(), pinst); }

    int getNfcMessageTypeNameFormat(int nType, int nField) { return GetNFCMessageTypeNameFormat(getWorkflowKey(), nType, nField); }
    boolean setChosenFilePath(String filePath, boolean orientationChanged) { return SetChosenFilePath(getWorkflowKey(), filePath, orientationChanged); }
    boolean setCalendarReadWriteComplete(boolean bCancel) { return SetCalendarReadWriteComplete(getWorkflowKey(), bCancel); }
    boolean setContactChapterLabelField(int nType, int nLabel) { return SetContactChapterLabelField(getWorkflowKey(), nType, nLabel); }
    public String getAcknowledgePurchaseToken() { return GetAcknowledgePurchaseToken(getWorkflowKey()); }
    public long getPlaybackDelayBeforeStep(int i) { return GetPlaybackDelayBeforeStep(getWorkflowKey(), i); }
    public boolean getPlaybackStepButtonClickIsLong(int i) { return GetPlaybackStepButtonClickIsLong(getWorkflowKey(), i); }
    String getNfcMessageRecordStringField(int nType, int nIndex, int nField) { return GetNFCMessageRecordStringField(getWorkflowKey(), nType, nIndex, nField); }
    boolean setContactChapterStringField(int nType, String sValue) { return SetContactChapterStringField(getWorkflowKey(), nType, sValue); }
    boolean setLastError(int errorId, String sErrorString) { return SetLastError(getWorkflowKey(), errorId, sErrorString); }
    boolean isKindOf(long instanceData, int kind) { return IsKindOf(getWorkflowKey(), instanceData, kind); }
    long[] closeSubpage() { return CloseSubpage(getWorkflowKey()); }
    long[] getChildren(long pinst) { return GetChildren(getWorkflowKey(), pinst); }
    boolean setNfcMessageByteArrayField(int nType, byte[] bValue) { return SetNFCMessageByteArrayField(getWorkflowKey(), nType, bValue); }
    String[] getCalendarStringArrayField(int nType) { return GetCalendarStringArrayField(getWorkflowKey(), nType); }
    String getLastDataToOpen(String sParam) { return GetLastDataToOpen(getWorkflowKey(), sParam); }
    byte[] getChartOrImage(long pinst) { return GetChartOrImage(getWorkflowKey(), pinst); }
    String getChartOrImageHash(long pinst) { return GetChartOrImageHash(getWorkflowKey(), pinst); }
    void progressWebSocketReceivedMessage(String msg) { ProgressWebSocketReceivedMessage(getWorkflowKey(), msg); }
    boolean addContact(String sAccount) { return AddContact(getWorkflowKey(), sAccount); }
    boolean addEvent(String sTitle) { return AddEvent(getWorkflowKey(), sTitle); }
    boolean setRecordedVideo(String sVideoPathParam, boolean bOrientationChanged) { return SetRecordedVideo(getWorkflowKey(), sVideoPathParam, bOrientationChanged); }
    long[] onDesignControlButtonPressed(long instanceData, boolean bViaKeyboard) { return OnDesignControlButtonPressed(getWorkflowKey(), instanceData, bViaKeyboard); }
    long[] setValueBool(long pinst, boolean bNewVal) { return SetValueBool(getWorkflowKey(), pinst, bNewVal); }
    int getCalendarIntField(int nType) { return GetCalendarIntField(getWorkflowKey(), nType); }
    boolean addEventReminder() { return AddEventReminder(getWorkflowKey()); }
    String getCalendarStringField(int nType) { return GetCalendarStringField(getWorkflowKey(), nType); }
    boolean clearPushNotifications() { return ClearPushNotifications(getWorkflowKey()); }
    boolean setRecordFocusedTabSwitch(boolean bRecord) { return SetRecordFocusedTabSwitch(getWorkflowKey(), bRecord); }
    boolean addEventAttendee() { return AddEventAttendee(getWorkflowKey()); }

    /**
     * Callers pass the display's orientation index (0 portrait, 1 landscape) first; the natives take
     * whether it is portrait.
     */
    int setOrientationRemotePageCount(int nOrientationIndex, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait) {
        // Only index 0 maps to portrait. Every other value, including 1 and any out-of-range
        // index, is sent as landscape. Example: nOrientationIndex 1 passes false as the portrait
        // flag.
        return SetOrientationRemotePageCount(getWorkflowKey(), nOrientationIndex == 0, nWidth, nHeight, nMobileID, nMobileVersion, nDevice, nOrientation, nWidthLandscape, nHeightLandscape, nWidthPortrait, nHeightPortrait);
    }

    /**
     * Callers set the orientation and then play its changes, so this never only checks.
     */
    boolean trySetOrientationLocally(int nOrientationIndex, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait) {
        // nOrientationIndex is not forwarded. For orientation, the native receives only
        // nOrientation and the size arguments.
        return TrySetOrientationLocally(getWorkflowKey(), false, nWidth, nHeight, nMobileID, nMobileVersion, nDevice, nOrientation, nWidthLandscape, nHeightLandscape, nWidthPortrait, nHeightPortrait);
    }

    String getLabelLinkUrl(int ofs) { return GetLabelLinkUrl(getWorkflowKey(), ofs); }
    boolean saveInstanceDataInfo(long toBeRefreshed, long oldFocus) { return SaveInstanceDataInfo(getWorkflowKey(), toBeRefreshed, oldFocus); }
    boolean getTopLevelControlMargin(long pinst, int[] r) { return GetTopLevelControlMargin(getWorkflowKey(), pinst, r); }
    /**
     * setPlaybackSelection further down is an alias that forwards the same two ints to this
     * native.
     */
    boolean setActiveInstanceRoot(int k3, int whichRootFunc) { return SetActiveInstanceRoot(getWorkflowKey(), k3, whichRootFunc); }
    boolean deleteFinally(long pinst) { return DeleteFinally(getWorkflowKey(), pinst); }

    long setIsSubPageOrientationPortraitInstanceData(int nOrientationIndex, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait) {
        // Same index-to-portrait mapping as setOrientationRemotePageCount: 0 is portrait, and
        // anything else is landscape.
        return SetIsSubPageOrientationPortraitInstanceData(getWorkflowKey(), nOrientationIndex == 0, nWidth, nHeight, nMobileID, nMobileVersion, nDevice, nOrientation, nWidthLandscape, nHeightLandscape, nWidthPortrait, nHeightPortrait);
    }

    String getHasStyleValueText(long pinst, int which) { return GetHasStyleValueText(getWorkflowKey(), pinst, which); }
    boolean getStyleValueBool(long pinst, int which) { return GetStyleValueBool(getWorkflowKey(), pinst, which); }
    long[] onBackButtonPressed(boolean preventGoBack) { return OnBackButtonPressed(getWorkflowKey(), preventGoBack); }
    long getInitialControlWidthOrHeight(long pinst, boolean bWidth) { return GetInitialControlWidthOrHeight(getWorkflowKey(), pinst, bWidth); }
    String getValueText(long pinst, boolean bFlag) { return GetValueText(getWorkflowKey(), pinst, bFlag); }
    boolean setControlColors(int[] RGBValuesOfControls, int whichColorExtend, int nMaxBackGroundColorParts, float blackOrWhiteContentThreshold, float valueToIntensifyOn) { return SetControlColors(getWorkflowKey(), RGBValuesOfControls, whichColorExtend, nMaxBackGroundColorParts, blackOrWhiteContentThreshold, valueToIntensifyOn); }
    long getFirstChildOfDesignDataKind(long pinst, int designDataKind) { return GetFirstChildOfDesignDataKind(getWorkflowKey(), pinst, designDataKind); }
    /**
     * The native receives the caller's dateAsInts array alongside returning a String. The array
     * length is not checked here, so the caller must size it.
     */
    String getValueDate(long pinst, long[] dateAsInts) { return GetValueDate(getWorkflowKey(), pinst, dateAsInts); }
    String getValueTime(long pinst, int[] timeAsInts) { return GetValueTime(getWorkflowKey(), pinst, timeAsInts); }
    public boolean setExternalInfoToSerialize(long instanceDataToAnnotate, String sDelim, String sStringToAnnotate) { return SetExternalInfoToSerialize(getWorkflowKey(), instanceDataToAnnotate, sDelim, sStringToAnnotate); }
    /**
     * Named fill rather than get because the native works on the caller's four-int array.
     * getPaddingRect near the end wraps this call into a Rect.
     */
    boolean fillPaddingRect(long pinst, int[] r) { return GetPaddingRect(getWorkflowKey(), pinst, r); }
    long[] setValueLong(long pinst, long lNewVal) { return SetValueLong(getWorkflowKey(), pinst, lNewVal); }
    int getButtonImage(long pinst) { return GetButtonImage(getWorkflowKey(), pinst); }
    public String getExternalInfoToSerialize(long pinst, String sDelim) { return GetExternalInfoToSerialize(getWorkflowKey(), pinst, sDelim); }
    long getControlHeight(long pinst, long[] maxHeight) { return GetControlHeight(getWorkflowKey(), pinst, maxHeight); }
    long[] deleteRepeatingElement(long pinst) { return DeleteRepeatingElement(getWorkflowKey(), pinst); }
    boolean setAuthenticated(boolean success) { return SetAuthenticated(getWorkflowKey(), success); }
    boolean setChosenFileContent(byte[] data, String fileExt, int fileSizeError) { return SetChosenFileContent(getWorkflowKey(), data, fileExt, fileSizeError); }
    public boolean recordPlaybackError(int pinst, int errorId) { return RecordPlaybackError(getWorkflowKey(), pinst, errorId); }
    boolean setChosenImage(byte[] data, boolean orientationChanged) { return SetChosenImage(getWorkflowKey(), data, orientationChanged); }
    long[] setValueText(long pinst, String sText, boolean bCalledFromOnUpdateText) { return SetValueText(getWorkflowKey(), pinst, sText, bCalledFromOnUpdateText); }
    void setQueryPurchasesResponse(int responseCode, String debugMessage, String[] productIds) { SetQueryPurchasesResponse(getWorkflowKey(), responseCode, debugMessage, productIds); }
    /**
     * The image bytes come before the instance here, while most value setters take the instance
     * first.
     */
    long[] setImageValue(byte[] imageData, long pinst) { return SetImageValue(getWorkflowKey(), imageData, pinst); }
    boolean getHasAnyControlAction(long pinstRoot, boolean bVisible) { return GetHasAnyControlAction(getWorkflowKey(), pinstRoot, bVisible); }
    boolean setScannedBarcode(String sBarcodeFormat, int nBarcodeType, String sBarcodePathParam, boolean bOrientationChanged) { return SetScannedBarcode(getWorkflowKey(), sBarcodeFormat, nBarcodeType, sBarcodePathParam, bOrientationChanged); }
    boolean setChosenDate(long nYear, long nMonth, long nDay) { return SetChosenDate(getWorkflowKey(), nYear, nMonth, nDay); }
    /**
     * The native writes into the caller's array. Its required length is decided natively and not
     * checked here.
     */
    public void getPlaybackStepTime(int i, int[] snapshotTimeParts_Out) { GetPlaybackStepTime(getWorkflowKey(), i, snapshotTimeParts_Out); }
    boolean setClientLocation(int[] pInt, Object[] pO, int[] pInt2, Object[] pO2) { return SetClientLocation(getWorkflowKey(), pInt, pO, pInt2, pO2); }
    public void stopPlayback(boolean bIsSuccess, boolean bSendResults) { StopPlayback(getWorkflowKey(), bIsSuccess, bSendResults); }
    boolean getHasGeoMapViewport(long pinst, double[] geoMapViewport) { return GetHasGeoMapViewport(getWorkflowKey(), pinst, geoMapViewport); }
    public void setQueryAvailableProductsResponse(int responseCode, String debugMessage, String[] productDetailsJson) { SetQueryAvailableProductsResponse(getWorkflowKey(), responseCode, debugMessage, productDetailsJson); }
    int getNfcMessageRecordTypeDefinition(int nIndex, int nType) { return GetNFCMessageRecordTypeDefinition(getWorkflowKey(), nIndex, nType); }
    byte[] getNfcMessageRecordByteArrayField(int nType, int nIndex, int nField) { return GetNFCMessageRecordByteArrayField(getWorkflowKey(), nType, nIndex, nField); }
    boolean setNfcRecordStringField(int nType, int nIndex, int nField, String sValue) { return SetNFCRecordStringField(getWorkflowKey(), nType, nIndex, nField, sValue); }
    boolean setNfcRecordByteArrayField(int nType, int nIndex, int nField, byte[] bValue) { return SetNFCRecordByteArrayField(getWorkflowKey(), nType, nIndex, nField, bValue); }
    boolean addContactChapter(int nLabel) { return AddContactChapter(getWorkflowKey(), nLabel); }
    boolean setContactChapterByteArrayField(int nType, byte[] bValue) { return SetContactChapterByteArrayField(getWorkflowKey(), nType, bValue); }
    boolean addCalendar(String sTitle) { return AddCalendar(getWorkflowKey(), sTitle); }
    boolean addCalendarStringField(int nType, String sValue) { return AddCalendarStringField(getWorkflowKey(), nType, sValue); }

    boolean setChangedCanvas(boolean d, int topLeftBottomRight, int PlusOrMinus, int x, int y, int j, int itsAppLeft, int nAppTop, int nAppRight, int nAppBottom, int nScrollPosition) {
        return SetChangedCanvas(getWorkflowKey(), d, topLeftBottomRight, PlusOrMinus, x, y, j, itsAppLeft, nAppTop, nAppRight, nAppBottom, nScrollPosition);
    }

    int getFirstPageCount(int nIndex, boolean bFlag, String sValue) { return GetFirstPageCount(getWorkflowKey(), nIndex, bFlag, sValue); }
    int getSubpageAsModalDialogWidthOrHeight(boolean bWidth, boolean bFlag) { return GetSubpageAsModalDialogWidthOrHeight(getWorkflowKey(), bWidth, bFlag); }
    int clearInstanceDataChanges(boolean bKeepOrientationChange) { return ClearInstanceDataChanges(getWorkflowKey(), bKeepOrientationChange); }
    long findAncestorOrSelfOfDesignDataKind(long pinst, int designDataKind) { return FindAncestorOrSelfOfDesignDataKind(getWorkflowKey(), pinst, designDataKind); }
    boolean calcCellContentRect(long pinst, int[] out_rcContent) { return CalcCellContentRect(getWorkflowKey(), pinst, out_rcContent); }
    long[] getTableCellContentsAbsoluteLayout(long pinstRow, long pinstCell, long pinstDestTable, long[] tableRectPlusTopBorder) { return GetTableCellContentsAbsoluteLayout(getWorkflowKey(), pinstRow, pinstCell, pinstDestTable, tableRectPlusTopBorder); }
    boolean getHasStyleValueBool(long pinst, int which, boolean[] br) { return GetHasStyleValueBool(getWorkflowKey(), pinst, which, br); }
    boolean getHasStyleValueLong(long pinst, int which, long[] lr) { return GetHasStyleValueLong(getWorkflowKey(), pinst, which, lr); }
    boolean getHasStyleValueColor(long pinst, int whichColorExtstyle, int[] pcr) { return GetHasStyleValueColor(getWorkflowKey(), pinst, whichColorExtstyle, pcr); }
    long getControlWidthOrHeight(long pinst, boolean bWidth) { return GetControlWidthOrHeight(getWorkflowKey(), pinst, bWidth); }
    long[] setValueDate(long pinst, long nYear, long nMonth, long nDay) { return SetValueDate(getWorkflowKey(), pinst, nYear, nMonth, nDay); }
    long[] setValueTime(long pinst, int nHour, int nMinute) { return SetValueTime(getWorkflowKey(), pinst, nHour, nMinute); }
    long[] setValueMultiSelectCombo(long pinst, String[] vals) { return SetValueMultiSelectCombo(getWorkflowKey(), pinst, vals); }
    long[] appendRepeatingElement(long pinst, long[] pinstBefore) { return AppendRepeatingElement(getWorkflowKey(), pinst, pinstBefore); }
    long getElementToFocusAfterDeleteRepeating(long pinst, long originalFocus) { return GetElementToFocusAfterDeleteRepeating(getWorkflowKey(), pinst, originalFocus); }
    long[] updateChartsOrImages(long[] pinsts) { return UpdateChartsOrImages(getWorkflowKey(), pinsts); }
    boolean addPushNotification(String sTopic, String sEnabled) { return AddPushNotification(getWorkflowKey(), sTopic, sEnabled); }
    int getLabelLinkCount(long instanceData, String prefix, boolean includeNext) { return GetLabelLinkCount(getWorkflowKey(), instanceData, prefix, includeNext); }
    int getLabelLinkBeginOrEnd(int ofs, boolean isEnd) { return GetLabelLinkBeginOrEnd(getWorkflowKey(), ofs, isEnd); }
    public void getPlaybackStepDate(int i, int[] snapshotDateParts_Out) { GetPlaybackStepDate(getWorkflowKey(), i, snapshotDateParts_Out); }
    public void abortPlayback() { AbortPlayback(getWorkflowKey()); }
    public long[] onPurchaseUpdated(int responseCode, String debugMessage, String[] purchasesJson) { return OnPurchaseUpdated(getWorkflowKey(), responseCode, debugMessage, purchasesJson); }
    public void setAcknowledgePurchaseResponse(int responseCode, String debugMessage, String purchaseToken) { SetAcknowledgePurchaseResponse(getWorkflowKey(), responseCode, debugMessage, purchaseToken); }

    // ---------------------------------------------------------------------------------------------------------
    // wrappers under the names their callers use

    int lastErrorId() { return GetLastErrorId(getWorkflowKey()); }
    String lastErrorString() { return GetLastErrorString(getWorkflowKey()); }
    int getLastErrorType() { return GetLastErrorId(getWorkflowKey()); }
    /**
     * Any error id other than 0 (none, continue) counts as a last error.
     */
    boolean hasLastError() { return GetLastErrorId(getWorkflowKey()) != 0; }
    int getSolutionTheme() { return GetTheme(getWorkflowKey()); }
    boolean isCancelAllowed() { return IsUserCancelAllowed(getWorkflowKey()); }
    /**
     * Asks whether the native API is initialized at all. No workflow key is involved, so the
     * answer says nothing about this instance's workflow.
     */
    boolean isInitialized() { return IsApiInitialized(); }
    long[] instanceDataChanges() { return GetInstanceDataChanges(getWorkflowKey()); }
    boolean currentPageMainPage() { return IsCurrentPageMainPage(getWorkflowKey()); }
    long currentPageInstanceData() { return GetCurrentPageInstanceData(getWorkflowKey()); }
    boolean subpageAsModalDialog() { return IsSubpageAsModalDialog(getWorkflowKey()); }
    /**
     * Callers pass the orientation first and the dimension second, the native takes them the other
     * way round.
     */
    int subpageAsModalDialogWidthOrHeight(boolean bPortrait, boolean bWidth) { return GetSubpageAsModalDialogWidthOrHeight(getWorkflowKey(), bWidth, bPortrait); }
    public boolean playbackDataAvailable() { return IsPlaybackDataAvailable(getWorkflowKey()); }
    /**
     * An alias: beginContactEntry adds a contact chapter with the given label through the same
     * native as addContactChapter.
     */
    boolean beginContactEntry(int nLabel) { return AddContactChapter(getWorkflowKey(), nLabel); }
    /**
     * Named values kept on an instance (scroll positions, row infos, saved view state) are the
     * native's external info to serialize, looked up by their name.
     */
    String getProperty(long pinst, String sName) { return GetExternalInfoToSerialize(getWorkflowKey(), pinst, sName); }
    /**
     * Several names share one native pair. externalInfoToSerialize and getItemState read the same
     * value as getProperty, while setItemState and setInstanceAttribute write through
     * SetExternalInfoToSerialize. A value set under one of these names is therefore read back
     * under any of them.
     */
    String externalInfoToSerialize(long pinst, String sName) { return GetExternalInfoToSerialize(getWorkflowKey(), pinst, sName); }
    String getItemState(long pinst, String sName) { return GetExternalInfoToSerialize(getWorkflowKey(), pinst, sName); }
    boolean setItemState(long pinst, String sName, String sValue) { return SetExternalInfoToSerialize(getWorkflowKey(), pinst, sName, sValue); }
    boolean setInstanceAttribute(long pinst, String sName, String sValue) { return SetExternalInfoToSerialize(getWorkflowKey(), pinst, sName, sValue); }
    boolean styleValueBool(long pinst, int which) { return GetStyleValueBool(getWorkflowKey(), pinst, which); }
    boolean getMargins(long pinst, int[] r) { return GetTopLevelControlMargin(getWorkflowKey(), pinst, r); }
    boolean hasStyleValueColor(long pinst, int whichColorExtstyle, int[] pcr) { return GetHasStyleValueColor(getWorkflowKey(), pinst, whichColorExtstyle, pcr); }
    boolean hasStyleValueBool(long pinst, int which, boolean[] br) { return GetHasStyleValueBool(getWorkflowKey(), pinst, which, br); }
    /**
     * These aliases reuse the list builders above, so they share their null-to-empty handling.
     */
    ArrayList<CharSequence> visibleComboBoxEntryValues(long instanceData) { return getVisibleComboBoxEntryValues(instanceData); }
    ArrayList<CharSequence> valueMultiSelectCombo(long pinst) { return getValueMultiSelectCombo(pinst); }
    String instanceDataLocationDebugStr(long instanceData) { return GetInstanceDataLocationDebugStr(getWorkflowKey(), instanceData); }
    /**
     * hasAnyControlAction and hasClickAction both forward the flag unchanged to
     * GetHasAnyControlAction.
     */
    boolean hasAnyControlAction(long pinstRoot, boolean bLongClick) { return GetHasAnyControlAction(getWorkflowKey(), pinstRoot, bLongClick); }
    long[] audioRecordingFinished() { return OnAudioRecordingFinished(getWorkflowKey()); }
    long[] nfcPushMessageCompleted() { return OnNfcPushMessageCompleted(getWorkflowKey()); }
    long[] pushNotificationReceived() { return OnPushNotification(getWorkflowKey()); }
    String getNfcRecordFieldText(int nType, int nIndex, int nField) { return GetNFCMessageRecordStringField(getWorkflowKey(), nType, nIndex, nField); }
    byte[] getNfcRecordFieldBytes(int nType, int nIndex, int nField) { return GetNFCMessageRecordByteArrayField(getWorkflowKey(), nType, nIndex, nField); }
    /**
     * Returns the native must-ask answer as is, not negated: true from IsMustAskSetValueText is
     * true here.
     */
    boolean canCommitTextBox(long pinst) { return IsMustAskSetValueText(getWorkflowKey(), pinst); }
    /**
     * Negation of IsDiscarded: a discarded instance counts as invalid, and every other instance as
     * valid.
     */
    boolean isTextBoxValid(long pinst) { return !IsDiscarded(getWorkflowKey(), pinst); }
    /**
     * designDataKind and getControlType, and designData and getControl, are two pairs of aliases
     * over the same two natives.
     */
    int designDataKind(long pinst) { return GetDesignDataKind(getWorkflowKey(), pinst); }
    long designData(long pinst) { return GetDesignData(getWorkflowKey(), pinst); }
    long getControl(long pinst) { return GetDesignData(getWorkflowKey(), pinst); }
    int getControlType(long pinst) { return GetDesignDataKind(getWorkflowKey(), pinst); }
    /**
     * kind and getControlKind both return GetKind, instanceId returns GetID, and getRowIndex
     * returns the parent row group number.
     */
    int kind(long pinst) { return GetKind(getWorkflowKey(), pinst); }
    int getControlKind(long pinst) { return GetKind(getWorkflowKey(), pinst); }
    long instanceId(long pinst) { return GetID(getWorkflowKey(), pinst); }
    long parentTopLevelTableInstanceData(long pinst) { return GetParentTopLevelTableInstanceData(getWorkflowKey(), pinst); }
    long getRowIndex(long pinst) { return GetParentRowGroupNumber(getWorkflowKey(), pinst); }
    /**
     * getStyleBool, getStyleLong, getLongAttribute and getStyleColor pass a caller array to the
     * native in addition to returning a boolean. styleValueBool and getStyleFlag return only a
     * boolean.
     */
    boolean getStyleBool(long pinst, int which, boolean[] br) { return GetHasStyleValueBool(getWorkflowKey(), pinst, which, br); }
    boolean getStyleLong(long pinst, int which, long[] lr) { return GetHasStyleValueLong(getWorkflowKey(), pinst, which, lr); }
    boolean getLongAttribute(long pinst, int which, long[] lr) { return GetHasStyleValueLong(getWorkflowKey(), pinst, which, lr); }
    boolean getStyleColor(long pinst, int whichColorExtstyle, int[] pcr) { return GetHasStyleValueColor(getWorkflowKey(), pinst, whichColorExtstyle, pcr); }
    /**
     * getStyleString and getAttribute read a text style with an int id; hasStyleValueText below
     * accepts a long id and narrows it.
     */
    String getStyleString(long pinst, int which) { return GetHasStyleValueText(getWorkflowKey(), pinst, which); }
    String getAttribute(long pinst, int which) { return GetHasStyleValueText(getWorkflowKey(), pinst, which); }
    /**
     * Some callers compute the style id as a long (offset plus a base); style ids fit in an int.
     */
    String hasStyleValueText(long pinst, long which) { return GetHasStyleValueText(getWorkflowKey(), pinst, (int) which); }
    boolean getStyleFlag(long pinst, int which) { return GetStyleValueBool(getWorkflowKey(), pinst, which); }
    /**
     * getSizeMode returns the control width-or-height native result under another name.
     */
    long getSizeMode(long pinst, boolean bWidth) { return GetControlWidthOrHeight(getWorkflowKey(), pinst, bWidth); }
    /**
     * getInstanceValue is getValueText with the flag false.
     */
    String getInstanceValue(long pinst) { return GetValueText(getWorkflowKey(), pinst, false); }
    /**
     * isSelected, getPictureType and getImageData are plain aliases of the bool value, button
     * image and chart-or-image natives.
     */
    boolean isSelected(long pinst) { return GetValueBool(getWorkflowKey(), pinst); }
    int getPictureType(long pinst) { return GetButtonImage(getWorkflowKey(), pinst); }
    byte[] getImageData(long pinst) { return GetChartOrImage(getWorkflowKey(), pinst); }
    boolean hasClickAction(long pinstRoot, boolean bLongClick) { return GetHasAnyControlAction(getWorkflowKey(), pinstRoot, bLongClick); }
    int labelLinkDetection(long instanceData) { return GetLabelLinkDetection(getWorkflowKey(), instanceData); }
    int labelLinkBeginOrEnd(int ofs, boolean isEnd) { return GetLabelLinkBeginOrEnd(getWorkflowKey(), ofs, isEnd); }
    /**
     * Instance data infos are saved under a key and loaded back by it: saveInstanceDataInfo(id, key)
     * stores id, saveInstanceDataInfo(0, key) and clearEntries(0, key) clear the key,
     * loadInstanceDataInfo(key) reads it.
     */
    boolean clearEntries(long pinst, long key) { return SaveInstanceDataInfo(getWorkflowKey(), pinst, key); }
    /**
     * rootInstanceData and getCurrentPageId both return the current page's instance data, not a
     * separate root or id.
     */
    long rootInstanceData() { return GetCurrentPageInstanceData(getWorkflowKey()); }
    long getCurrentPageId() { return GetCurrentPageInstanceData(getWorkflowKey()); }
    /**
     * Returns the same result as handleActions above.
     */
    long[] getPendingActions() { return HandleActions(getWorkflowKey()); }
    long[] instanceDataChangesOnOrientationChange() { return GetInstanceDataChangesOnOrientationChange(getWorkflowKey()); }
    /**
     * A page reload on reshow is what a push start leaves pending.
     */
    boolean isPushActionPending() { return IsReloadPageOnReshow(getWorkflowKey()); }
    boolean isRefreshEnabled() { return IsShowPageRefreshButton(getWorkflowKey()); }
    boolean needsStoragePermission() { return IsNeedsReadWriteExternalStorage(getWorkflowKey()); }
    /**
     * onDialogButtonClicked, setMediaData and setPickedFilePath are aliases for the message box
     * result, chosen image and chosen file path natives.
     */
    boolean onDialogButtonClicked(int whichMessageBoxButton) { return SetMessageBoxResult(getWorkflowKey(), whichMessageBoxButton); }
    public String runningSolutionStateInfo() { return GetRunningSolutionStateInfo(getWorkflowKey()); }
    boolean setMediaData(byte[] data, boolean orientationChanged) { return SetChosenImage(getWorkflowKey(), data, orientationChanged); }
    boolean setPickedFilePath(String filePath, boolean orientationChanged) { return SetChosenFilePath(getWorkflowKey(), filePath, orientationChanged); }
    /**
     * Callers pass the scanned text first and its format third, the native takes the format first.
     */
    boolean setScanResult(String sResult, int nBarcodeType, String sBarcodeFormat, boolean bOrientationChanged) { return SetScannedBarcode(getWorkflowKey(), sBarcodeFormat, nBarcodeType, sResult, bOrientationChanged); }
    /**
     * The outcome is 0 for success, 1 for failure and 2 for cancel, passed as the file size error.
     */
    boolean setSaveFileResult(byte[] data, String fileExt, int fileSizeError) { return SetChosenFileContent(getWorkflowKey(), data, fileExt, fileSizeError); }
    /**
     * setPlaybackSelection calls the same native as setActiveInstanceRoot with the same two ints.
     */
    boolean setPlaybackSelection(int k3, int whichRootFunc) { return SetActiveInstanceRoot(getWorkflowKey(), k3, whichRootFunc); }
    /**
     * isInPlayback and playbackDataAvailable both report that playback data is available.
     * isPlaybackPaused and playbackModeStepping both report stepping mode.
     */
    boolean isInPlayback() { return IsPlaybackDataAvailable(getWorkflowKey()); }
    boolean isPlaybackPaused() { return IsPlaybackModeStepping(getWorkflowKey()); }
    public boolean playbackModeStepping() { return IsPlaybackModeStepping(getWorkflowKey()); }
    public boolean playbackModeScrollToControls() { return IsPlaybackModeScrollToControls(getWorkflowKey()); }
    public boolean playbackStepAvailable(int i) { return IsPlaybackStepAvailable(getWorkflowKey(), i); }
    public long playbackStepLong(int i) { return GetPlaybackStepLong(getWorkflowKey(), i); }
    public boolean playbackStepButtonClickIsLong(int i) { return GetPlaybackStepButtonClickIsLong(getWorkflowKey(), i); }
    /**
     * switchViews forwards all eleven arguments unchanged to the same native as setChangedCanvas.
     */
    boolean switchViews(boolean d, int topLeftBottomRight, int PlusOrMinus, int x, int y, int j, int itsAppLeft, int nAppTop, int nAppRight, int nAppBottom, int nScrollPosition) {
        return SetChangedCanvas(getWorkflowKey(), d, topLeftBottomRight, PlusOrMinus, x, y, j, itsAppLeft, nAppTop, nAppRight, nAppBottom, nScrollPosition);
    }
    /**
     * The orientation is the layout's orientation index, 0 for portrait and 1 for landscape.
     */
    int getLayoutOrientation() { return IsOrientationPortrait(getWorkflowKey()) ? 0 : 1; }
    /** minimizeWorkflow keeps (suspends) a solution only when this is false: a solution that is cancelled on a switch is not kept. */
    boolean canResumeRunningSolution() { return IsCancelOnSwitchToOtherSolution(getWorkflowKey()); }
    /**
     * A null or empty child array yields 0, so callers see 0 when there is no first child.
     * Otherwise the first element in native order is returned.
     */
    long getFirstNodeId(long pinst) {
        long[] children = GetChildren(getWorkflowKey(), pinst);
        return children != null && children.length > 0 ? children[0] : 0L;
    }
    /** The engine keeps a kept video's or map's instance under its order; createView reads it back with loadInstanceDataInfo. */
    void setControlOrder(long pinst, long order) { SaveInstanceDataInfo(getWorkflowKey(), pinst, order); }
    /**
     * Two natives run in sequence: the saved focused instance is loaded first, then used as the
     * instance whose scroll-to controls are fetched. Whatever LoadFocusedInstanceDataInfo returns
     * is passed on unchecked.
     */
    long[] getFocusPath() { return GetScrollToControls(getWorkflowKey(), LoadFocusedInstanceDataInfo(getWorkflowKey())); }
    boolean isFocusBeyondViewport() { return IsFocusBeyondViewport(getWorkflowKey()); }
    boolean isCurrentStepDone() { return IsPlaybackCurrentStepDone(getWorkflowKey()); }
    int getAsyncTaskMode() { return GetAsyncTaskMode(getWorkflowKey()); }
    boolean checkErrorState(boolean bFlag) { return CheckErrorState(getWorkflowKey(), bFlag); }
    long[] initControlSize(long pinst, boolean bHeight) { return InitControlSize(getWorkflowKey(), pinst, bHeight); }
    long[] runCommand(int nCommand, String sName, String[] args) { return RunCommand(getWorkflowKey(), nCommand, sName, args); }
    boolean setCommandValue(int nCommand, String sName, String sValue) { return SetCommandValue(getWorkflowKey(), nCommand, sName, sValue); }

    /**
     * These natives back the last few wrappers above; like the other per-workflow natives, each
     * takes the workflow key first.
     */
    native boolean IsFocusBeyondViewport(long workflowKey);
    native boolean IsPlaybackCurrentStepDone(long workflowKey);
    native int GetAsyncTaskMode(long workflowKey);
    native boolean CheckErrorState(long workflowKey, boolean bFlag);
    native long[] InitControlSize(long workflowKey, long pinst, boolean bHeight);
    native long[] RunCommand(long workflowKey, int nCommand, String sName, String[] args);
    native boolean SetCommandValue(long workflowKey, int nCommand, String sName, String sValue);

    // ---------------------------------------------------------------------------------------------------------

    native String[] VerifyPortalLoginAndEnsureDockerRunning(long workflowKey, String[] parameters, String sServerAddress, String sPort, boolean bUseSsl, String sServerID, String sFirstSrsdFilePath, String sFirstRunningWorkflowPathToCheckStart, int nClientTimeout);

    /**
     * ChangePassword and the login provider natives take server connection data or an index, not a
     * workflow key.
     */
    native boolean ChangePassword(final String sServerAddress, final String sPort, final boolean bUseSsl, final String sLoginName, final String sNew, final String sNewAgain);

    /**
     * The three per-index provider getters take only an index, with no key or server.
     */
    native int GetLoginProviderCount(boolean bAskContinue, final String sServerAddress/*may be empty*/, final String sPort/*may be empty*/, final boolean bUseSSL);
    native String GetLoginProviderDisplayName(int nLoginProviderIndex);
    native String GetLoginProviderNamePrefix(int nLoginProviderIndex);
    native String GetLoginProviderNameSuffix(int nLoginProviderIndex);

    /**
     * The Java callers fill these slots in the same order as the display metrics passed to
     * Initialize. The decimal separators and the two theme ints are left out.
     */
    native int GetAvailableDesignFilePathAndDescriptionCount(
            final String sServerAddress, final String sPort, final boolean bUseSsl, final String sLoginName, final String sPassword, final boolean bSavePassword,
            String sEmbeddedFileNames[],
            int sEmbeddedStandVersions[],
            int nClientTimeout,
            final String sMobileID,
            final String sAndroidId,
            final String sDevice,
            final String sClientVersion,
            final String sLanguage,
            int ClientWidth,
            int ClientHeight,
            int nXDpi,                  //xdpi used on screen
            int nYDpi,                  //ydpi used on screen
            int PhysicalScreenPortraitWidth,
            int PhysicalScreenPortraitHeight,
            int PhysicalScreenLandscapeWidth,
            int PhysicalScreenLandscapeHeight,
            int ScreenPortraitWidth,    //layout with of the screen in portrait orientation
            int ScreenPortraitHeight,
            int ScreenLandscapeWidth,
            int ScreenLandscapeHeight,
            float fXDpi,
            float fYDpi,
            boolean bHasTouchScreen,
            boolean[] aDeviceCapabilities,
            int RGBValuesOfControls[],
            float fDefaultTextSize,
            float fMinTextSize);

    /**
     * The available-design getters take only an index, with no server or key, like the login
     * provider getters.
     */
    public native String GetAvailableDesignFilePath(int i);
    native String GetAvailableDesignDescription(int i);

    native byte[] GetAvailableDesignIcon(int i);
    native int GetAvailableDesignTheme(int i);
    native int GetAvailableAutomatedTestCount(int i);
    native int GetAvailableDesignClientTimeout(int i);
    public native int GetAvailableNewerDesignFileCount();

    native int GetAvailableStandaloneDesignFileVersion(int i);
    public native boolean GetAvailableDesignsAreFromEmbeddedServer();

    /**
     * The only available-design native here that takes a workflow key.
     */
    native int GetAvailableDesignFileUpdateCount(long workflowKey);
    public native int GetCurrentArchiveVersion();

    native boolean CheckResetAvailableStandaloneDesignFilePersistentData(int i, final String sArchiveFile);
    public native boolean SaveAvailableStandaloneDesignFileContent(int i, final String sArchiveFile);

    native String SetCustomizedAppDesignFileContent(
            String sSavedFileName,
            byte[] fileContent,
            long nAppVersion,
            String sServerName,
            boolean bResetLicense);

    /**
     * Same layout as GetAvailableDesignFilePathAndDescriptionCount without the embedded names,
     * versions and timeout, which matches what returnLicense supplies.
     */
    native boolean ReturnLicense(
            final String sServerAddress, final String sPort, final boolean bUseSsl, final String sLoginName, final String sPassword, final boolean bSavePassword,
            final String sMobileID,
            final String sAndroidId,
            final String sDevice,
            final String sClientVersion,
            final String sLanguage,
            int ClientWidth,
            int ClientHeight,
            int nXDpi,
            int nYDpi,
            int PhysicalScreenPortraitWidth,
            int PhysicalScreenPortraitHeight,
            int PhysicalScreenLandscapeWidth,
            int PhysicalScreenLandscapeHeight,
            int ScreenPortraitWidth,     // layout width of the screen in portrait orientation
            int ScreenPortraitHeight,
            int ScreenLandscapeWidth,
            int ScreenLandscapeHeight,
            float fXDpi,
            float fYDpi,
            boolean bHasTouchScreen,
            boolean[] aDeviceCapabilities,
            int RGBValuesOfControls[],
            float fDefaultTextSize,
            float fMinTextSize);

    /**
     * IsApiInitialized takes no key. UnInitialize takes one, while UnInitializeAllSolutions
     * further down takes none.
     */
    native boolean IsApiInitialized();
    native boolean UnInitialize(long workflowKey);

    /**
     * The server configuration natives take no workflow key. SetServerConfigAppendServer takes the
     * save-password setting as a String, while GetServerConfigServerDataSavePassword returns a
     * boolean.
     */
    public native void SetServerConfigActiveServerIndex(int nActiveServerIndex);
    public native int GetServerConfigActiveServerIndex();
    native void SetServerConfigAppendServer(final String sServerName, final String sServerAddress, final String sServerID, boolean hasEmbeddedServer, final String sPort, final String sLoginName, final String sPassword, final String sSavePassword, final String loginProvider, final boolean bAutoConvertHttpToSsl);
    public native void SetServerConfigDetailsView(boolean bShowDetails);
    public native void SetServerConfigDeleteAllServers();
    public native boolean GetServerConfigDetailsView();
    public native void SetServerConfigRefreshSolutionsOnStart(boolean bRefresh);
    public native boolean GetServerConfigRefreshSolutionsOnStart();

    public native int GetServerConfigServerCount();
    native String GetServerConfigServerDataName(int nIndex);
    public native String GetServerConfigServerDataAddress(int nIndex);
    native String GetServerConfigServerDataPort(int nIndex);
    native String GetServerConfigServerDataUserName(int nIndex);
    native String GetServerConfigServerDataPassword(int nIndex);
    native String GetServerConfigServerDataLoginProviderPrefix(int nIndex);
    native String GetServerConfigServerDataLoginProviderDisplayName(int nIndex);
    native String GetServerConfigServerDataLoginProviderSuffix(int nIndex);
    native boolean GetServerConfigServerDataUseSsl(int nIndex);
    native boolean GetServerConfigServerDataSavePassword(int nIndex);
    native boolean GetServerConfigDeleteOtherServers();

    /**
     * QueryMergeServerConfig takes a boolean array alongside its String result; MergeServerConfig
     * takes no arguments.
     */
    public native String QueryMergeServerConfig(boolean[] deleteOtherServers);

    public native void MergeServerConfig();

    /**
     * Static, so execution-time measurement can be called without an instance or workflow.
     * MeasureExecutionTimeSectionEnd takes no section name, unlike its begin and count partners.
     */
    static native void ClearExecutionTimes();
    static native String DumpExecutionTimes();
    static native boolean MeasureExecutionTimeSectionBegin(String sSectionName);
    static native boolean MeasureExecutionTimeSectionEnd();
    static native boolean MeasureExecutionTimeSetCount(String sSectionName, int nCount);

    /**
     * The public two-argument method and the native differ by the leading key, so overload
     * resolution keeps them apart, as with MaySetValueText.
     */
    public void SetWorkflowCredentials(String sUserName, String sPassword) { SetWorkflowCredentials(getWorkflowKey(), sUserName, sPassword); }
    native void SetWorkflowCredentials(long workflowKey, String sUserName, String sPassword);


    // ---------------------------------------------------------------------------------------------------------
    // implementation for modules
    native long[] SetNFCMessageComplete(long workflowKey);
    native boolean SetNFCMessageStringField(long workflowKey, int nType, String sValue);
    native boolean SetNFCMessageByteArrayField(long workflowKey, int nType, byte[] bValue);

    native long[] OnNfcPushMessageCompleted(long workflowKey);
    native String GetAndroidBeamFile(long workflowKey);

    native boolean IsNewPageCreated(long workflowKey);

    native int GetRouteMode(long workflowKey);
    native String GetReadContactID(long workflowKey);
    native boolean SetContactsComplete(long workflowKey);
    native boolean SetContactChapterStringField(long workflowKey, int nType, String sValue);
    native boolean SetContactChapterLabelField(long workflowKey, int nType, int nLabel);
    native boolean SetContactChapterByteArrayField(long workflowKey, int nType, byte[] bValue);
    /**
     * AddContact, AddContactChapter and the SetContactChapter field setters pass no contact or
     * chapter identifier, only the key, a label, a type code or a value.
     */
    native boolean AddContactChapter(long workflowKey, int nLabel);
    native boolean AddContact(long workflowKey, String sAccount);

    native String GetCalendarStringField(long workflowKey, int nType);
    native String[] GetCalendarStringArrayField(long workflowKey, int nType);
    native int GetCalendarIntField(long workflowKey, int nType);
    native boolean SetCalendarReadWriteComplete(long workflowKey, boolean bCancel);
    /**
     * AddEvent, AddEventReminder and AddEventAttendee likewise pass no event identifier, only the
     * key and, for events, a title.
     */
    native boolean AddEvent(long workflowKey, String sTitle);
    native boolean AddEventReminder(long workflowKey);
    native boolean AddEventAttendee(long workflowKey);
    native boolean AddCalendar(long workflowKey, String sTitle);
    native boolean AddCalendarStringField(long workflowKey, int nType, String sValue);

    /**
     * The NFC record natives address a record by index and a field by int code; the message-level
     * natives use a type code only.
     */
    native int GetNFCMessageRecordTypeDefinition(long workflowKey, int nIndex, int nType);
    native int GetNFCMessageTypeNameFormat(long workflowKey, int nType, int nField);
    native int GetNFCMessageSmartPosterRecordCount(long workflowKey, int nType);
    native String GetNFCMessageRecordStringField(long workflowKey, int nType, int nIndex, int nField);
    native byte[] GetNFCMessageRecordByteArrayField(long workflowKey, int nType, int nIndex, int nField);
    native boolean SetNFCRecordStringField(long workflowKey, int nType, int nIndex, int nField, String sValue);
    native boolean SetNFCRecordByteArrayField(long workflowKey, int nType, int nIndex, int nField, byte[] bValue);

    native int GetTheme(long workflowKey);
    native int GetButtonImage(long workflowKey, long pinst);
    native boolean GetPaddingRect(long workflowKey, long pinst, int[] r);
    native boolean GetTopLevelControlMargin(long workflowKey, long pinst, int[] r);

    native boolean GetStyleValueBool(long workflowKey, long pinst, int which/*extstyle_*/);
    native boolean GetHasStyleValueBool(long workflowKey, long pinst, int which/*extstyle_*/, boolean[] br);
    native boolean GetHasStyleValueLong(long workflowKey, long pinst, int which/*extstyle_*/, long[] lr);
    native boolean GetHasStyleValueColor(long workflowKey, long pinst, int whichColorExtstyle, int[] pcr);
    native String GetHasStyleValueText(long workflowKey, long pinst, int which/*extstyle_*/);
    native boolean GetHasStyleVideoDetails(long workflowKey, long instanceData);

    native int[] GetStyleKindsToSet(long workflowKey, long pinst);

    native int GetShowLocationType(long workflowKey);
    native String GetClientLocationAddressToShowOnMap(long workflowKey, boolean bOldVersion);
    native String GetClientLocationLabelToShowOnMap(long workflowKey, boolean bOldVersion);
    native int GetClientLocationZoomToShowOnMap(long workflowKey);
    native boolean IsClientLocationAddressToShowOnMap(long workflowKey);
    native double GetLatitude(long workflowKey, boolean bAdjusted);
    native double GetLongitude(long workflowKey, boolean bAdjusted);
    native int GetGeoMapType(long workflowKey, long pinst);
    /**
     * The geo map marker getters take only a marker index and no key, unlike GetGeoMapMarkerCount,
     * which takes the key and an instance.
     */
    native double GetGeoMapMarkerLatitudeLongitude(int nIndex, boolean bIsLatitude);
    native boolean GetHasMapMarkerColor(int nIndex, int pcr[]);
    native String GetGeoMapMarkerID(int nIndex);
    native String GetGeoMapMarkerTitle(int nIndex);
    native String GetGeoMapMarkerText(int nIndex);
    native int GetGeoMapMarkerCount(long workflowKey, long pinst);
    native boolean GetHasGeoMapViewport(long workflowKey, long pinst, double[] retval);

    native String GetWorkflowOpaqueToken(long workflowKey);
    native String[] GetWorkflowRemoteExecutionInfo(long workflowKey);
    native String GetWorkflowToStart(long workflowKey);
    native int GetSaveAndExitWorkflow(long workflowKey);

    native String[] GetInputParametersFromDataManager(long workflowKey);

    /**
     * Finds a running solution's key by path and parameters; it needs no workflow key.
     */
    public native long GetRunningSolutionWorkflowKey(final String sRsdPath, final String sSolutionParams);
    native boolean SetDataManagerBuffer(long workflowKey);

    /**
     * These natives take the portrait flag computed by the wrappers. For TrySetOrientationLocally
     * that slot is the only-check flag instead, which trySetOrientationLocally sets to false.
     */
    native long SetIsSubPageOrientationPortraitInstanceData(long workflowKey, boolean bIsPhonePortrait, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait);
    native boolean TrySetOrientationLocally(long workflowKey, boolean bOnlyCheckIfPossible, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait);
    native int SetOrientationRemotePageCount(long workflowKey, boolean bIsPhonePortrait, int nWidth, int nHeight, int nMobileID, int nMobileVersion, int nDevice, int nOrientation, int nWidthLandscape, int nHeightLandscape, int nWidthPortrait, int nHeightPortrait);
    native boolean SetJalnolixInternalInfoSentToServer(final String unused);

    native long GetNextSubpageInstanceData(long workflowKey);

    native long GetCurrentPageInstanceData(long workflowKey);
    native boolean IsCurrentPageMainPage(long workflowKey);
    native int GetCurrentPageCount(long workflowKey);
    native boolean GetCurrentPageHideKeyboard(long workflowKey);
    native int GetCurrentMainPageCount(long workflowKey);
    native long GetCurrentPageScrollTo(long workflowKey);
    native long[] GetCurrentPageTablesToScroll(long workflowKey);
    native int GetSubmitAndExitWorkflow(long workflowKey);
    native boolean SetChangedCanvas(long workflowKey, boolean d, int topLeftBottomRight, int PlusOrMinus, int x, int y, int j, int itsAppLeft, int nAppTop, int nAppRight, int nAppBottom, int nScrollPosition);

    native int GetNFCMessageRecordCount(long workflowKey);

    native boolean SetChosenImage(long workflowKey, byte[] data, boolean orientationChanged);
    native boolean SetChosenFileContent(long workflowKey, byte[] data, String fileExt, int fileSizeError);
    native boolean SetChosenFilePath(long workflowKey, String filePath, boolean orientationChanged);
    native boolean SetChosenDate(long workflowKey, long nYear, long nMonth, long nDay);
    native boolean SetChosenTime(long workflowKey, int nHour, int nMinute);
    native boolean SetRecordedVideo(long workflowKey, String sVideoPathParam, boolean bOrientationChanged);
    native boolean SetScannedBarcode(long workflowKey, String sBarcodeFormat, int nBarcodeType, String sBarcodePathParam, boolean bOrientationChanged);

    native void OnBeforeProgressHandlingStarts();
    native void OnBeforeProgressHandlingCloseSubPage();
    native void ProgressWebSocketReceivedMessage(long workflowKey, String msg);

    native long[] GetInstanceDataChanges(long workflowKey);
    native long[] GetInstanceDataChangesOnOrientationChange(long workflowKey);
    native void SyncStopProgressInstanceDataChanges(long workflowKey);
    native int ClearInstanceDataChanges(long workflowKey, boolean bKeepOrientationChange);

    /**
     * The static tracing natives need no instance; the per-workflow trace natives below take the
     * key.
     */
    static native String TraceCurrentHttpBodyToPost();
    static native int EnableTracing(boolean b);
    native int TraceInfosetApi(long workflowKey);
    native int TraceInstanceData(long workflowKey);
    native String TraceInstanceDataStr(long workflowKey, boolean b, boolean d);
    native String TraceInstanceDataStr2(long workflowKey, long instanceData, boolean b, boolean d);

    native boolean SetControlColors(long workflowKey, int[] RGBValuesOfControls, int whichColorExtend, int nMaxBackGroundColorParts, float blackOrWhiteContentThreshold, float valueToIntensifyOn);

    /**
     * The String slot named sDelim is where getProperty, getItemState, setItemState and
     * setInstanceAttribute pass their value name.
     */
    native String GetExternalInfoToSerialize(long workflowKey, long pinst, String sDelim);
    native boolean SetExternalInfoToSerialize(long workflowKey, long instanceDataToAnnotate, final String sDelim, final String sStringToAnnotate);

    // ---------------------------------------------------------------------------------------------------------

    native boolean EnsureApiInitialized(String rsd, boolean bInBackground, boolean isCustomizedNonCloudApp);

    /**
     * Loads the native library by name and returns null on success, or the exception's localized
     * message on failure. UnsatisfiedLinkError is an Error, so it needs its own catch.
     * SecurityException would also be caught by the Exception clause, and Errors other than
     * UnsatisfiedLinkError are not caught and propagate.
     */
    public String tryLoadNativeLibrary() {
        try {
            System.loadLibrary("JalnolixMobileTogetherClientAndroid");
        }
        catch (java.lang.UnsatisfiedLinkError exc) {
            return exc.getLocalizedMessage();
        }
        catch (java.lang.SecurityException exc) {
            return exc.getLocalizedMessage();
        }
        catch (Exception exc) {
            return exc.getLocalizedMessage();
        }
        return null;
    }

    /**
     * Static helpers that need no workflow: a double-to-string conversion, XML encoding, and a
     * two-way string transform chosen by bEncrypt.
     */
    static native String ConvertFromDouble(double d);

    static native String XMLEncode(String str);

    static native String EncryptDecrypt(String str, boolean bEncrypt);

    /**
     * DeleteFinally takes one instance and DeleteFinallyRoot a root instance; they are reached
     * through deleteFinally and deleteFinallyRoot.
     */
    native boolean DeleteFinally(long workflowKey, long pinst);
    native boolean DeleteFinallyRoot(long workflowKey, long pinstRoot);

    /**
     * Used by applyStringMap: the clear call runs first, then one add per map entry.
     */
    native boolean ClearPushNotifications(long workflowKey);
    native boolean AddPushNotification(long workflowKey, String sTopic, String sEnabled);

    /**
     * The token setter takes no key, so the token set from the messaging listener is not tied to a
     * workflow. SendPushNotificationTokenToServer is the key-taking counterpart.
     */
    public native String GetPushNotificationToken();
    native boolean SetPushNotificationToken(String pushToken);
    native boolean SendPushNotificationTokenToServer(long workflowKey);
    native long[] OnPushNotification(long workflowKey);

    native long[] OnPhoneSettingsChanged(long workflowKey);

    public native String GetServerID();
    native String GetRunningSolutionStateInfo(long workflowKey);
    native boolean SetRunningSolutionStateInfo(long workflowKey, String sNameValuePairs);
    /**
     * The playback error recorder takes the instance as an int, like the playback result setters.
     */
    public native boolean RecordPlaybackError(long workflowKey, int pinst, int errorId );
    public native void RemoveCurrentPlaybackTestRun();

    native void RecordPlaybackSnapshot(long workflowKey);
    native void ReportPlaybackExecuting(long workflowKey, int i);

    /**
     * These running-solution natives identify solutions by path and parameters rather than by key;
     * GetRunningSolutionWorkflowKeys lists keys instead.
     */
    public native boolean HasRunningSolution(String sRsdPath);
    public native boolean IsRunningSolution(final String sRsdPath, final String sSolutionParams);
    public native boolean UnInitializeSolution(final String sRsdPath, final String sSolutionParams);
    public native String[] GetRunningSolutionFilePaths();
    native long[] GetRunningSolutionWorkflowKeys();
    native String[] GetPushNotificationTopics(long workflowKey);
    native long[] SetImageValue(long workflowKey, byte[] imageData, long pinst);

    public native boolean SendPlaybackResultsToServer(long workflowKey);

    public native String[] ParseMobileTogetherUrl(String url, String defaultMobileTogetherUrl, String sLanguage);

    native long[] OnPageRefreshButtonPressed(long workflowKey);
    native long[] ReloadPageOnReshow(long workflowKey);
    native boolean IsReloadPageOnReshow(long workflowKey);
    native long[] ReloadPageOnTimer(long workflowKey);
    /**
     * Returns an int, not a boolean, and isReloadPageOnTimer passes it through as an int.
     */
    native int IsReloadPageOnTimer(long workflowKey);

    native boolean IsServerAccessModeNever(long workflowKey);
    native boolean IsShowSubmitButton(long workflowKey);
    native boolean IsShowPageRefreshButton(long workflowKey);
    native boolean IsSubmitButtonEnabled(long workflowKey);
    native boolean IsCancelOnSwitchToOtherSolution(long workflowKey);
    native boolean IsUserCancelAllowed(long workflowKey);

    /**
     * The playback natives mix global queries without a key, such as single-file and batch mode,
     * with per-workflow ones.
     */
    public native boolean IsPlaybackSingleFileMode();
    public native boolean IsPlaybackDataAvailable(long workflowKey);
    public native boolean IsPlaybackFinalVerificationRequired(long workflowKey);
    public native boolean IsPlaybackBatchMode();
    public native boolean IsPlaybackModeScrollToControls(long workflowKey);
    public native boolean IsPlaybackModeStepping(long workflowKey);
    native int GetPlaybackStepCount(long workflowKey);
    native int GetPlaybackStepType(long workflowKey, int i);
    native long GetPlaybackStepInstanceData(long workflowKey, int i);
    native long GetPlaybackStepLong(long workflowKey, int i);
    public native boolean IsPlaybackStepAvailable(long workflowKey, int i);
    /**
     * Time and date parts are written into caller arrays whose lengths are decided natively and
     * not checked here.
     */
    native void GetPlaybackStepTime(long workflowKey, int i, int[] snapshotTimeParts_Out);
    native void GetPlaybackStepDate(long workflowKey, int i, int[] snapshotDateParts_Out);
    native String GetPlaybackStepText(long workflowKey, int i);
    native byte[] GetPlaybackStepImage(long workflowKey, int i);
    native long GetPlaybackDelayBeforeStep(long workflowKey, int i);

    native int GetPlaybackStepGeoMapMarkerClicked(long workflowKey, int i);
    native String[] GetPlaybackStepTextArray(long workflowKey, int i);

    native boolean GetPlaybackStepButtonClickIsLong(long workflowKey, int i);

    native boolean HasWorkflowManagement(long workflowKey);

    public native void SetPlaybackUserChosenTimeResult(long workflowKey, int pinst);
    public native void SetPlaybackUserChosenDateResult(long workflowKey, int pinst);
    public native void SetPlaybackUserChosenFileResult(long workflowKey, int pinst);
    public native void SetPlaybackScannedBarcode(long workflowKey, int pinst);
    public native void SetPlaybackChooseImageResult(long workflowKey, int pinst);
    public native void SetPlaybackVideoRecordingResult(long workflowKey, int pinst);

    // Billing

    public native void SetQueryAvailableProductsResponse(long workflowKey, int responseCode, String debugMessage, String[] productDetailsJson);
    /**
     * The billing natives exchange response codes, debug messages and JSON strings. The
     * Set...Response natives pass results in, and the Get natives read per-workflow values out.
     */
    public native String[] GetQueryAvailableProducts(long workflowKey);

    native void SetQueryPurchasesResponse(long workflowKey, int responseCode, String debugMessage, String[] productIds);
    public native String[] GetPurchase(long workflowKey);

    public native void SetAcknowledgePurchaseResponse(long workflowKey, int responseCode, String debugMessage, String purchaseToken);
    public native String GetAcknowledgePurchaseToken(long workflowKey);

    /**
     * The only billing native that returns long[], like the other event natives.
     */
    public native long[] OnPurchaseUpdated(long workflowKey, int responseCode, String debugMessage, String[] purchasesJson);

    public native void AbortPlayback(long workflowKey);
    public native void StopPlayback(long workflowKey, boolean bIsSuccess, boolean bSendResults);

    public native String GetCurrentPlaybackSolutionFilePath();
    public native int GetCurrentPlaybackTestRunCount();

    public native void TerminateSolutionsForServerMerge();

    /**
     * The test-run bookkeeping natives take no key.
     */
    public native void ClearPlaybackTestRuns();
    public native int GetPlaybackTestRunCount();
    public native int GetPlaybackSolutionCount();

    // ---------------------------------------------------------------------------------------------------------
    //

    native boolean Initialize(
            boolean bVirtual,
            final String sArchiveFile,
            String[] parameters,
            boolean isCloudVersion,
            final String sServerName,
            final String sServerAddress,
            final String sServerID,
            boolean hasEmbeddedServer,
            final String sPort,
            final boolean bUseSsl,
            int nLogoutModeAutomaticMinutes,
            int nClientTimeout,
            final String sRsdPath,
            final String sLoginName,
            final String sPassword,
            boolean bSavePassword,

            final String sAppHashKey,
            final String sAppName,
            long nAppVersion,

            final String sMobileID,
            final String sAndroidId,
            final String sDevice,
            final String sClientVersion,

            char cDecimalSep,
            char cThousandsSep,
            final String sLanguage,

            // display orientation info
            int ScrWidthCurrentOrientation,
            int ScrHeightCurrentOrientation,

            int nXDpi,
            int nYDpi,

            int PhysicalScreenPortraitWidth,
            int PhysicalScreenPortraitHeight,
            int PhysicalScreenLandscapeWidth,
            int PhysicalScreenLandscapeHeight,
            int ScreenPortraitWidth,     // width of the layout
            int ScreenPortraitHeight,
            int ScreenLandscapeWidth,
            int ScreenLandscapeHeight,

            float fXDpi,
            float fYDpi,

            boolean bHasTouchScreen,
            boolean[] aDeviceCapabilities,
            int RGBValuesOfControls[],
            int nHtmlTheme,
            int nAppDefaultHtmlTheme,
            float fDefaultTextSize,
            float fMinTextSize,
            long[] workflowKey);


    native boolean HasCustomizedAppDesignFileContent(String appDesignFilePath);

    /**
     * Returns long[] like the other event natives; bViaKeyboard is forwarded unchanged by
     * onDesignControlButtonPressed.
     */
    native long[] OnDesignControlButtonPressed(long workflowKey, long instanceData, boolean bViaKeyboard);
    native boolean IsKindOf(long workflowKey, long instanceData, int kind);

    /**
     * The label link natives address a link by an int offset. GetLabelLinkCount is the only one
     * that takes an instance and a prefix.
     */
    native String GetLabelLinkUrl(long workflowKey, int ofs);
    native int GetLabelLinkCount(long workflowKey, long instanceData, String prefix, boolean includeNext);
    native int GetLabelLinkBeginOrEnd(long workflowKey, int ofs, boolean isEnd);
    native String[] GetVisibleComboBoxEntryValues(long workflowKey, long instanceData);

    native int GetLabelLinkDetection(long workflowKey, long instanceData);

    native String[] GetLastSendEmailBcc(long workflowKey);
    native String[] GetLastSendEmailCc(long workflowKey);

    native long[] SetValueDate(long workflowKey, long pinst,
                                                 long nYear, long nMonth, long nDay);

    native String GetLastFileToOpen(long workflowKey);
    native String GetLastDefaultFileName(long workflowKey);

    native String GetLastDataToOpenFileExt(long workflowKey);


    /**
     * The message box natives: a button count, then per-index button text; the wrappers forward
     * indices unchecked.
     */
    native String GetLastMessageBoxMessage(long workflowKey);
    native int GetLastMessageBoxButtonCount(long workflowKey);
    native String GetLastMessageBoxButtonText(long workflowKey, int iIndex);
    native String GetLastMessageBoxMessageTitle(long workflowKey);
    native int GetLastMessageBoxMessageKind(long workflowKey);
    native int GetLastMessageBoxBackButton(long workflowKey);

    native String[] SaveLastAttachmentsGetUris(long workflowKey, String tempDir);
    native byte[] GetImageToViewFullScreen(long workflowKey);

    native String GetLastSetValueErrorString(long workflowKey);

    native boolean SetActiveInstanceRoot(long workflowKey, int k3, int whichRootFunc);
    native long GetActiveInstanceRoot(long workflowKey);
    native boolean IsOnActiveInstanceRoot(long workflowKey, long instanceData);

    static native String GetBuildInformation();

    native long[] SetValueText(long workflowKey, long pinst, final String sText, boolean bCalledFromOnUpdateText);

    native String GetLoadingSubpageMessage(long workflowKey);
    native String GetClosingSubpageMessage(long workflowKey);
    native String GetWaitCursorMessage(long workflowKey);

    native String GetLastOpenInBrowserURL(long workflowKey);

    native String GetLastTelephoneNumber(long workflowKey);

    native String GetLastSMSNumbers(long workflowKey);
    native String GetLastSMSText(long workflowKey);

    native String GetLastEmailSubject(long workflowKey);
    native String GetLastEmailBody(long workflowKey);
    native boolean IsLastEmailAsHtml(long workflowKey);

    native String GetLastShareText(long workflowKey);
    native String GetLastShareTitle(long workflowKey);
    native boolean IsLastShareAsHtml(long workflowKey);
    native int GetLastErrorId(long workflowKey);
    native String GetLastErrorString(long workflowKey);

    native String GetLastAudioUrl(long workflowKey);
    native int GetLastAudioSeekTo(long workflowKey);
    native int GetLastAudioPlayFrom(long workflowKey);
    native int GetLastAudioPlayTo(long workflowKey);
    native int GetLastAudioRecordingCodecAndroid(long workflowKey);
    native int GetLastAudioRecordingFormatAndroid(long workflowKey);
    native int GetLastAudioRecordingEncodingBitRate(long workflowKey);
    native long GetLastAudioRecordingSamplingRate(long workflowKey);
    native long GetLastAudioRecordingMaxFileSize(long workflowKey);
    native long GetLastAudioRecordingMaxDuration(long workflowKey);
    native String GetLastAudioCacheUrl(long workflowKey);

    native String GetPersistentLanguage(long workflowKey);
    native String GetLastAudioRecordingUrl(long workflowKey);

    native String GetLastVideoUrl(long workflowKey);
    native int GetLastVideoSeekTo(long workflowKey);
    native int GetLastVideoPlayFrom(long workflowKey);
    native int GetLastVideoPlayTo(long workflowKey);
    native String GetLastVideoCacheUrl(long workflowKey);

    native String GetTextToSpeechText(long workflowKey);
    native String GetTextToSpeechLanguage(long workflowKey);

    native long[] HandleActions(long workflowKey);

    native boolean TryToFreeMemory(long workflowKey);

    native byte[] GetLastContentToSave(long workflowKey);

    native String[] GetLastFileFilter(long workflowKey);

    native String GetPersistentTheme(long workflowKey);

    native byte[] GetChartOrImage(long workflowKey, long pinst);
    native String GetChartOrImageHash(long workflowKey, long pinst);

    native String GetLastClipboardText(long workflowKey);

    native long[] GetLastBarcodeToScanFilter(long workflowKey);

    native boolean HasChartOrImage(long workflowKey, long pinst);
    native long[] UpdateChartsOrImages(long workflowKey, long[] phances);
    native long[] UpdateTableWithNextRowGroupChunk(long workflowKey, long pinst);

    native boolean IsDiscarded(long workflowKey, long pinst);

    /**
     * Static and public, so they work without an instance: one reserves by size, the other takes a
     * chunk array with a separate length.
     */
    public static native boolean ReserveUtf8Response(int nSize);
    public static native boolean TransferUtf8ResponseChunk(byte[] chunk, int nLength);

    /**
     * The per-workflow natives from here on back most of the wrappers above; each takes the key
     * first.
     */
    native long[] AppendRepeatingElement(long workflowKey, long pinst, long[] pinstBefore);
    native boolean CalcCellContentRect(long workflowKey, long pinst, int[] out_rcContent);
    native long[] CloseSubpage(long workflowKey);
    native long[] DeleteRepeatingElement(long workflowKey, long pinst);
    native long FindAncestorOrSelfOfDesignDataKind(long workflowKey, long pinst, int designDataKind);
    native long[] GetChildren(long workflowKey, long pinst);
    native String GetClientLocationAddress(long workflowKey);
    native long GetControlHeight(long workflowKey, long pinst, long[] maxHeight);
    native long GetControlWidthOrHeight(long workflowKey, long pinst, boolean bWidth);
    native long GetDesignData(long workflowKey, long pinst);
    native int GetDesignDataKind(long workflowKey, long pinst);
    native long GetElementToFocusAfterDeleteRepeating(long workflowKey, long pinst, long originalFocus);
    native long GetFirstChildOfDesignDataKind(long workflowKey, long pinst, int designDataKind);
    native int GetFirstPageCount(long workflowKey, int nIndex, boolean bFlag, String sValue);
    native boolean GetHasAnyControlAction(long workflowKey, long pinstRoot, boolean bVisible);
    native long GetID(long workflowKey, long pinst);
    native long GetInitialControlWidthOrHeight(long workflowKey, long pinst, boolean bWidth);
    native int GetInstanceDataLocationDebugID(long workflowKey, long instanceData);
    native String GetInstanceDataLocationDebugStr(long workflowKey, long instanceData);
    native int GetKind(long workflowKey, long pinst);
    native String GetKindName(long workflowKey, long pinst);
    native String GetLastDataToOpen(long workflowKey, String sParam);
    native String GetLastInitializedFilePath(long workflowKey);
    native String GetLastInitializedServerName(long workflowKey);
    native String[] GetLastSendEmailTo(long workflowKey);
    native int GetLineStyle(long workflowKey, long pinst);
    native String GetLoadingToppageMessage(long workflowKey);
    native String GetName(long workflowKey, long pinst);
    native int GetNextPageCount(long workflowKey, long pinst);
    native int GetNextPageCountViaSubmit(long workflowKey);
    native long GetParent(long workflowKey, long pinst);
    native long GetParentRowGroupNumber(long workflowKey, long pinst);
    native long GetParentTableCreatedRowGroupFrom(long workflowKey, long pinst);
    native long GetParentTopLevelTableInstanceData(long workflowKey, long pinst);
    native long[] GetScrollToControls(long workflowKey, long pinst);
    native boolean GetShowClosingSubpageMessage(long workflowKey);
    native boolean GetShowLoadingSubpageMessage(long workflowKey);
    native boolean GetShowLoadingToppageMessage(long workflowKey);
    native int GetSliderTriggerAction(long workflowKey, long pinst);
    /**
     * The width flag comes first and the second flag after it; subpageAsModalDialogWidthOrHeight
     * swaps its arguments into this order.
     */
    native int GetSubpageAsModalDialogWidthOrHeight(long workflowKey, boolean bWidth, boolean bFlag);
    native long[] GetTableCellContentsAbsoluteLayout(long workflowKey, long pinstRow, long pinstCell, long pinstDestTable, long[] tableRectPlusTopBorder);
    native long[] GetTableInfosAbsoluteLayout(long workflowKey, long pinst);
    native long[] GetTableInfosInvisibleAbsoluteLayout(long workflowKey, long pinst);
    native long GetTableToFillRestOfScreenAlways(long workflowKey, long pinst);
    native long GetTableToFillRestOfScreenMax(long workflowKey, long pinst);
    native int GetTextSize(long workflowKey, long pinst);
    native long[] GetTextSizeAutoFitControlsForTable(long workflowKey, long pinst);
    native long[] GetTextSizeAutoFitGroups(long workflowKey, long pinst);
    native int GetTriggerAction(long workflowKey, long pinst);
    native boolean GetValueBool(long workflowKey, long pinst);
    native String GetValueDate(long workflowKey, long pinst, long dateAsInts[]);
    native long GetValueLong(long workflowKey, long pinst);
    native String[] GetValueMultiSelectCombo(long workflowKey, long pinst);
    native String GetValueRichTextHtml(long workflowKey, long instanceData);
    native String GetValueText(long workflowKey, long pinst, boolean bFlag);
    native String GetValueTime(long workflowKey, long pinst, int timeAsInts[]);
    native String GetVisibleKindName(long workflowKey, long pinst);
    native boolean HasDiscardedEntries(long workflowKey, long pinstParent);
    native boolean IsAppendRepeatingElementPlaceholder(long workflowKey, long pinst);
    native boolean IsAskRemoveDesignFile(long workflowKey);
    native boolean IsButtonImageTransparent(long workflowKey, long pinst);
    native boolean IsCloseSubpageNeedsServerCommunication(long workflowKey);
    native boolean IsMustAskSetValueText(long workflowKey, long pinst);
    native boolean IsNeedsReadWriteExternalStorage(long workflowKey);
    native boolean IsNeedsTextToSpeech(long workflowKey);
    native boolean IsOnAsyncProgressSubPage(long workflowKey);
    native boolean IsOrientationPortrait(long workflowKey);
    native boolean IsRunningSolutionWorkflowKey(long workflowKey);
    native boolean IsSubpageAsModalDialog(long workflowKey);
    native boolean IsTextSizeAutoFitEllipsis(long workflowKey, long pinst);
    native long LoadFocusedInstanceDataInfo(long workflowKey);
    native long LoadInstanceDataInfo(long workflowKey, long pinstRoot);
    native boolean MaySetValueText(long workflowKey, long pinst, String sValueText);
    native long[] OnAudioCompleted(long workflowKey, int token);
    native long[] OnAudioError(long workflowKey, int token, String sError);
    native long[] OnAudioRecordingError(long workflowKey, String sError);
    native long[] OnAudioRecordingFinished(long workflowKey);
    native long[] OnAudioStarted(long workflowKey, int token);
    native long[] OnBackButtonPressed(long workflowKey, boolean preventGoBack);
    native boolean OnCancelButtonPressed(long workflowKey);
    native long[] OnGeoMapMarkerClicked(long workflowKey, long pinst, int markerIndex);
    native long[] OnSubmitButtonPressed(long workflowKey);
    native long[] OnTextToSpeechCompleted(long workflowKey);
    native long[] OnTextToSpeechError(long workflowKey, String errorMessage);
    native long[] OnTextToSpeechStarted(long workflowKey);
    native long[] OnVideoCompleted(long workflowKey, long pinst);
    native long[] OnVideoError(long workflowKey, long pinst, String sError);
    native long[] OnVideoStarted(long workflowKey, long pinst);
    native boolean ResetPersistentXMLAlsoResetsStandaloneDesignFileContent(String sArchiveFile);
    native boolean SaveFocusedInstanceDataInfo(long workflowKey, long pinst);
    /**
     * Backs saveInstanceDataInfo, clearEntries and setControlOrder, which all pass their two longs
     * in the same order.
     */
    native boolean SaveInstanceDataInfo(long workflowKey, long toBeRefreshed, long oldFocus);
    native long SaveInstanceDataInfoGetID(long workflowKey, long pinst);
    native boolean SavePersistentSettings(long workflowKey, boolean bFlag);
    native boolean SaveRunningSolutionState(long workflowKey, String sState, boolean bFlag);
    native boolean SendInfosetsToEmbeddedServer(long workflowKey);
    native boolean SetAudioVideoCached(long workflowKey);
    native boolean SetClientLocation(long workflowKey, int[] pInt, Object[] pO, int[] pInt2, Object[] pO2);
    native boolean SetFocusedPage(long workflowKey, int whichMainPage);
    native boolean SetLastError(long workflowKey, int errorId, String sErrorString);
    native boolean SetPasteFromClipboardText(long workflowKey, String sText);
    native boolean SetRecordFocusedTabSwitch(long workflowKey, boolean bRecord);
    native long[] SetValueBool(long workflowKey, long pinst, boolean bNewVal);
    native long[] SetValueLong(long workflowKey, long pinst, long lNewVal);
    native long[] SetValueMultiSelectCombo(long workflowKey, long pinst, String[] vals);
    native long[] SetValueTime(long workflowKey, long pinst, int nHour, int nMinute);
    /**
     * Takes no key, so it is not limited to this instance's workflow.
     */
    public native boolean UnInitializeAllSolutions();

    /**
     * Clearing first makes the map replace the whole topic list, so a null or empty map leaves
     * none. HashMap iteration has no defined order, so topics are added in an unspecified order.
     * Example: {news: true, sport: false} gives one clear call and then two add calls.
     */
    void applyStringMap(HashMap<String, String> properties) {
        clearPushNotifications();
        if (properties != null) {
            for (String key : properties.keySet()) {
                addPushNotification(key, properties.get(key));
            }
        }
    }

    /**
     * The rectangle passed in supplies the start values and is not modified. On success a new Rect
     * holds what the native wrote; on failure an empty Rect is returned rather than tmp. Example:
     * tmp (1,2,3,4) with a failing native gives Rect(0,0,0,0).
     */
    Rect getPaddingRect(long pinst, Rect tmp) {
        int[] r = rectBuffer;
        r[0] = tmp.left;
        r[1] = tmp.top;
        r[2] = tmp.right;
        r[3] = tmp.bottom;
        if (fillPaddingRect(pinst, r))
            return new Rect(r[0], r[1], r[2], r[3]);

        return new Rect();
    }

    /**
     * A static scratch array shared by every instance and every getPaddingRect call. Its contents
     * matter only between the copy-in and the Rect built right after the native call.
     */
    static final int[] rectBuffer = new int[4];

    native boolean SetAuthenticated( long workflowKey, boolean success );

    native boolean SetMessageBoxResult(long workflowKey, int whichMessageboxButton);

    /**
     * Uses the app's configured server address and deployment path rather than the settings'
     * selected server, and sends the design's stored timeout seconds. If the server or its design
     * is not found, the native is not called; a single-element array with an internal-error
     * message is returned instead.
     */
    String[] verifyPortalLogin(MobileTogetherActivityBase parent) {
        final AppSettings appSettings = MobileTogetherActivityBase.getSettings();
        String sSelectedServerAddress = MobileTogetherAppBase.GetInstance().GetServerAddress();
        AppSettings.ServerEntry selectedServer = appSettings.getServer(sSelectedServerAddress);
        String sDefaultSolution = MobileTogetherAppBase.GetInstance().GetWorkflowDeploymentPath();
        AppSettings.DesignFile selectedDesign = selectedServer != null ? selectedServer.getDesign(sDefaultSolution) : null;

        // The parameters are fetched before the existence check, so they are read even when the
        // fallback is returned.
        String[] params = MobileTogetherAppBase.GetInstance().GetCloudPortalSolutionInputParameters(true);

        if (selectedServer != null && selectedDesign != null)
            return VerifyPortalLoginAndEnsureDockerRunning(this.getWorkflowKey(), params, sSelectedServerAddress, selectedServer.port, selectedServer.useSsl, selectedServer.getServerId(), selectedServer.getArchiveFilePath(selectedDesign), sDefaultSolution, selectedDesign.timeoutSeconds);

        String[] ret = new String[1];
        ret[0] = "Internal error in VerifyPortalLoginAndEnsureDockerRunning";
        return ret;
    }

    /**
     * Requests a messaging token only when the app is set to receive push notifications; the
     * result arrives later through the listener. Any exception thrown while starting the request
     * is printed and swallowed, so callers continue without a token.
     */
    void ensureFirebaseToken()
    {
        if((MobileTogetherAppBase.GetInstance() == null) || MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications()) try {
            if (MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications())
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A failed fetch is logged and leaves the native token unchanged.
                        if (task.isSuccessful() == false) {
                            Log.e("EnsureFirebaseToken", "Fetching FCM registration token failed");
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        // Task listeners added without an executor run on the main thread, so the
                        // native token setter is called there.
                        SetPushNotificationToken(token);
                    }
                });

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------------------------------------------------------------------------------------------
    // implementation

    static int intermediateBuildCache = -1;
    /**
     * Caches the native answer in a static int: -1 means not asked yet, then 1 or 0. The first
     * call on any instance asks the native, and later calls on all instances reuse the answer.
     */
    public boolean isIntermediateBuild() {
        if (intermediateBuildCache == -1)
            intermediateBuildCache = IsIntermediateBuild() ? 1 : 0;

        return intermediateBuildCache == 1;
    }

    native boolean IsIntermediateBuild();
}
