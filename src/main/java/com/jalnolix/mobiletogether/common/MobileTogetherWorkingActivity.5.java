package com.jalnolix.mobiletogether.common;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

    static int currentStepIndex = -2;
    static boolean ignorePlaybackRequests;
    static boolean suspendedFlag;
    static boolean m_finishEditingPending;
    static boolean m_itemSelectedPending;
    static boolean m_isAppendingRepeatingElement;
    private static MobileTogetherWorkingActivity activeInstance;
    static SizeInfo[] cachedViewStates;
    private static final int NONE = 0;
    private static final int REQUEST_IMAGE = 4;
    private static final int SDK_PIE = 28;
    private static final int NOT_SET = -1;
    private static ArrayList<MobileTogetherWorkingSubActivity> subActivities = new ArrayList<>();
    static private boolean initialized = false;
    static TextToSpeechController contentHelper = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = "";
        // Request codes 4 and 5 are the picture and video captures handled in the last branches.
        // Every other code is dispatched here.
        if (requestCode != 4 && requestCode != 5) {
            if (requestCode == 11) { // file path picked
                // Under scoped storage the result may arrive only through m_pendingUri, with no
                // data Intent, so either source counts as a result.
                if ((resultCode == RESULT_OK) && ((m_pendingUri != null) || (data != null && data.getData() != null))) {
                    Pair<String, Uri> pathUriPair = getActivityResultFilePath(data);
                    String filePath = pathUriPair.first;
                    // When no file system path can be resolved, the Uri's own path is passed on
                    // instead.
                    if (filePath == null) {
                        Uri fileUri = pathUriPair.second;
                        if (fileUri != null)
                            filePath = fileUri.getPath();
                    }
                    // The second argument is false for a picked file and true only on the cancel
                    // or failure path.
                    GetApi().setPickedFilePath(filePath, false);
                    refreshPlayback(true);
                } else {
                    GetApi().setPickedFilePath(null, true);
                    refreshPlayback(true);
                }
            } else if (requestCode == 8) { // QR scan
                // Set before checking the result code, so the layout is rebuilt after both a scan
                // and a cancel.
                mustRebuildLayoutWhenActionsAreHandled = true;
                if (resultCode == RESULT_OK) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                    GetApi().setScanResult(scanResult, findTabIndex(scanFormat), scanFormat, false);
                    refreshPlayback(true);
                } else {
                    GetApi().setScanResult(null, 0, "", true);
                    refreshPlayback(true);
                }
            } else if ((requestCode == 6) && resultCode == RESULT_OK) {
                EndWorkflow();
            } else if (requestCode == 7) { // save action from filesystem
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // A null buffer means the core wants the chosen document's contents read in. A
                    // non-null buffer is written out to the chosen location.
                    byte[] buf = GetApi().getSaveFileData();
                    try {
                        if (buf == null) {
                            InputStream in = getContentResolver().openInputStream(uri);
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            int anz;
                            byte[] tmpBuf = getByteReadBuffer();
                            while ((anz = in.read(tmpBuf)) != -1) {
                                bout.write(tmpBuf, 0, anz);
                            }
                            in.close();
                            // The third argument reports the outcome: 0 for success, 1 for
                            // failure, 2 for cancel.
                            GetApi().setSaveFileResult(bout.toByteArray(), getDisplayName(uri), 0);
                        } else {
                            OutputStream out = getContentResolver().openOutputStream(uri);
                            out.write(buf);
                            out.flush();
                            out.close();
                            GetApi().setSaveFileResult(null, getDisplayName(uri), 0);
                        }
                    } catch (Exception e) {
                        GetApi().setSaveFileResult(null, null, 1); // tell core, save failed
                        e.printStackTrace();
                    }
                    refreshPlayback(true);
                } else {
                    GetApi().setSaveFileResult(null, null, 2); // tell core, save canceled
                }
            } else if (requestCode == 10) {
                awaitingChanges = false;
                if (!mapViews.isEmpty())
                    removeDescendantViewsForRebuild((ViewParent) getCurrentPageView());
                // data can be null here, so restorePageState may receive null ids.
                long[] outIds = (data != null) ? data.getLongArrayExtra("ArrChangedInstanceData") : null;
                restorePageState(outIds);
                // When playback is not paused, the step index moves back by one before
                // refreshIfReady runs.
                if (O_isPlaybackRunning()) {
                    if (!GetApi().isPlaybackPaused())
                        currentStepIndex--;
                    ignorePlaybackRequests = false;
                    refreshIfReady();
                }
            } else {
                refreshLayout(true, false);
            }
        } else if ((resultCode == RESULT_OK) && ((m_pendingUri != null) || (data != null && data.getData() != null))) {
            // picture or video
            Uri resultUri;
            // Under scoped storage the Uri prepared before the capture takes precedence over the
            // one returned in data.
            if (isScopedStorage()) {
                resultUri = m_pendingUri;
                if (resultUri == null)
                    resultUri = data.getData();
            } else {
                Pair<String, Uri> pathUriPair = getActivityResultFilePath(data);
                path = pathUriPair.first;
                resultUri = pathUriPair.second;
            }

            try {
                byte buf[] = getByteReadBuffer();
                int anz;
                InputStream in;
                // Without scoped storage, a resolved file path is read directly, and the content
                // resolver is the fallback when no path was found.
                if (isScopedStorage())
                    in = getContentResolver().openInputStream(resultUri);
                else if (path != null)
                    in = new FileInputStream(path);
                else
                    in = getContentResolver().openInputStream(resultUri);

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                while ((anz = in.read(buf)) != -1) {
                    bout.write(buf, 0, anz);
                }

                in.close();

                // delete local file after copy
                if (m_lastMediaFilePath != null) {
                    new File(m_lastMediaFilePath).delete();
                }

                byte[] mediaBytes = bout.toByteArray();
                GetApi().setMediaData(mediaBytes, false);
                refreshPlayback(true);
            } catch (Exception e) {
                showMessageBox(R.string.Error, e.getLocalizedMessage());
                e.printStackTrace();
                // The first argument is null here, but the second stays false, unlike the cancel
                // branch below where it is true.
                GetApi().setMediaData((byte[]) null, false);
                refreshPlayback(true);
            }
        } else {
            GetApi().setMediaData((byte[]) null, true);
            refreshPlayback(true);
        }

        // Cleared for every request code, so a Uri or path left over from one request cannot be
        // reused by the next result.
        m_pendingUri = null;
        m_lastMediaFilePath = null;
    }

    @Override
    public void onBackPressed() {

        if (O_isPlaybackRunning()) {
            // Playback requests are ignored while abort dialog 37 is open.
            ignorePlaybackRequests = true;
            Bundle dlgArgs = new Bundle();
            dlgArgs.putString("Title", getResources().getString(R.string.mobcore_PlaybackAbortTitle));
            dlgArgs.putString("Question", getResources().getString(R.string.mobcore_PlaybackAbortQuestion));
            this.showDialog(37, dlgArgs);
        } else
            handleBackPressed(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the activity currently in front reacts to the configuration change.
        if (getCurrentActivity() != this)
            return;

        resetDisplayMetrics();
        // When a rebuild is needed, the layout work is left until the pending actions have been
        // handled.
        mustRebuildLayoutWhenActionsAreHandled = isRebuildNeeded();

        if (!mustRebuildLayoutWhenActionsAreHandled) {
            updateDisplaySize();
            // A full layout is needed when the new orientation differs from the one the current
            // layout was built for. Scrolling to the top first keeps an offset from the old
            // orientation from carrying over.
            boolean needsFullLayout = getDisplayMetrics().orientation != GetApi().getLayoutOrientation();

            WorkingScrollView scrollView = getCurrentPageView();
            if (scrollView != null && needsFullLayout)
                scrollView.scrollTo(0, 0);

            refreshLayout(true, false);

            if (scrollView != null) {
                final WorkingScrollView scrollViewRef = scrollView;
                final boolean _needsFullLayout = needsFullLayout;

                // Posting and then waiting for the next global layout restores the scroll position
                // only after the refreshed views have been measured.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollViewRef.requestLayout();
                        scrollViewRef.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {

                                        // The listener removes itself first, so the restore runs
                                        // once per configuration change.
                                        scrollViewRef.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        if (_needsFullLayout && getCurrentActivity().isSubActivity())
                                            updateDisplaySize();

                                        restoreScrollState(getCurrentPageView(), true);
                                    }
                                });
                    }
                });
            }
        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (s_m_oApplicationContext == null) {
            LogW("set missing application context");
            s_m_oApplicationContext = getApplicationContext();
        }
        // Sub activities are collected in a shared list, and the contains check keeps repeated
        // onCreate calls from adding duplicates.
        if (isSubActivity()) {
            if (!subActivities.contains(this)) {
                subActivities.add((MobileTogetherWorkingSubActivity) this);
            }
        } else {
            activeInstance = this;
        }

        // The argument is true only when the activity is recreated and is not the theme color
        // activity.
        checkSystemDefaultTheme(savedInstanceState != null && !isMobileTogetherWorkingThemeColorActivity());
        Intent mainIntent = getIntent();
        if (mainIntent != null) {
            m_nWorkflowKey = mainIntent.getLongExtra("WorkflowKey", 0L);
            if (m_nWorkflowKey == 0L)
                MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "Workflow key is not valid");
        }

        boolean mustResumeSuspended = (mainIntent != null && mainIntent.getBooleanExtra("IsResumeSuspended", false) == true);
        int themeColorsKey = GetApi().getThemeColorsKey();
        if ((savedInstanceState != null || mustResumeSuspended) && !isMobileTogetherWorkingThemeColorActivity()) {
            int defaultStyleId = GetAppDefaultTheme();
            // A theme colors key of 0 means none is set, so the app default style is used instead.
            if (themeColorsKey == 0)
                themeColorsKey = defaultStyleId;
            DisplayMetricsInfo metrics = getDisplayMetrics();
            if (GetApi().applyTheme(GetRGBValuesOfControls(themeColorsKey), themeColorsKey, defaultStyleId, metrics.width, metrics.height)) {
                clearPendingFocus();
                if (GetApi().isPushActionPending()) {
                    clearAllPending();
                }
            }
        }

        // The theme is applied before super.onCreate so it takes effect on the views created
        // afterwards.
        if (themeColorsKey != 0)
            setWorkingTheme(themeColorsKey, isSubActivity());

        if (isSubActivity()) {
            if (!subActivities.contains(this)) {
                subActivities.add((MobileTogetherWorkingSubActivity) this);
            }
            setFinishOnTouchOutside(false);
            getWindow().setFlags(0x00040000, 0x00040000);

        } else {
            activeInstance = this;
            // The static playback and editing flags are reset only on a fresh start of the main
            // activity. A recreation keeps their values.
            if (savedInstanceState == null) {
                ignorePlaybackRequests = false;
                suspendedFlag = false;
                m_finishEditingPending = false;
                m_itemSelectedPending = false;
                m_isAppendingRepeatingElement = false;
            }
        }

        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set.
        if (isSubActivity())
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Initialize the member visual controls
        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        placeholderView = new TextView(this);
        placeholderView.setLayoutParams(placeholderParams);

        paint = new Paint();
        clipBounds = new Rect();

        // The scale factor and float settings are reinitialized for the main activity, and for a
        // sub activity only when no cached view states exist.
        if (!initialized || cachedViewStates == null || !isSubActivity()) {
            initialized = false;
            updateScaleFactor();

            initFloatSettings();
        }

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        initDeviceInfos();

        if (contentHelper == null && GetApi().isTextToSpeechEnabled())
            contentHelper = new TextToSpeechController(getApplicationContext());

        // Entries in the core are cleared only on a fresh start, never when restoring from saved
        // state.
        if (savedInstanceState == null) {
            GetApi().clearEntries(0L, 3L);
            GetApi().clearEntries(0L, 4L);
            GetApi().clearEntries(0L, 7L);
        }

        Intent oIntent = getIntent();
        isShortcutStarted = oIntent.getBooleanExtra("IsShortcutStart", false);
        String serverName = oIntent.getStringExtra("ServerName");
        String designPath = oIntent.getStringExtra("DesignPath");

        if (serverName == null)
            LogE("MobileTogetherWorkingActivity.onNewIntent: Server name missing");
        if (designPath == null)
            LogE("MobileTogetherWorkingActivity.onNewIntent: Design path is null");

        activeSolutionServer = serverName;
        activeSolutionDesignPath = designPath;

        if (getWorkflow() == null) {
            // relaunch splashscreen when started again from the recent apps list
            if ((oIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                LogE("onCreate: Workflow is null");
            } else {
                Intent splashscreenIntent = MobileTogetherAppBase.GetInstance().GetIntentForSplashscreenActivity(s_m_oApplicationContext);
                if (splashscreenIntent != null) {
                    if (oIntent.getBooleanExtra("IsShortcutStart", false)) {
                        // A shortcut launch passes its server and design path on, so the splash
                        // screen can reopen the same solution.
                        splashscreenIntent.putExtra("ShortcutServer", oIntent.getStringExtra("ServerName"));
                        splashscreenIntent.putExtra("ShortcutPath", oIntent.getStringExtra("DesignPath"));
                    }
                    startActivity(splashscreenIntent);
                }
                finishAllActivities();
                // All activities are finished, and the rest of onCreate is skipped.
                return;
            }
        }

        final boolean isColdStart = (savedInstanceState == null);

        if (isColdStart) {
            // The extra defaults to true, so an Intent without it counts as a start, not a resume.
            final boolean isResume = oIntent != null && oIntent.getBooleanExtra("StartNotResume", true) == false;
            long[] intentActions = null;

            if (!isResume) {
                long[] requestedActions = oIntent.getLongArrayExtra("ActionsToHandle");
                if (oIntent.getBooleanExtra("MustPushNotifications", false)) {
                    if (requestedActions == null) {
                        // Without explicit actions in the Intent, the core's pending actions are
                        // used for a push start.
                        requestedActions = GetApi().getPendingActions();
                    } else
                        refreshPending();
                }
                // While storage permission is outstanding, the requested actions are parked in
                // m_pendingLongIds and intentActions stays null, so the page starts without them.
                // Request code 10 identifies this permission request in the result callback.
                if (!GetApi().isInPlayback() && !isScopedStorage() == true
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && GetApi().needsStoragePermission() == true) {
                    m_pendingLongIds = requestedActions;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    intentActions = requestedActions;
                }

                if (!GetApi().isInPlayback() && MobileTogetherAppBase.GetInstance() != null) {
                    if (MobileTogetherAppBase.GetInstance().IsAppCustomized() &&
                            MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications()) {
                        // Request code 16 identifies the notification permission request.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 16);
                    }
                }

                if (intentActions != null && GetApi().isInPlayback() && !isSubActivity()) {
                    // Step index -1, with playback requests ignored, shows the main activity as
                    // suspended at the start of playback.
                    currentStepIndex = -1;

                    final boolean showAsSuspended = true;

                    ignorePlaybackRequests = showAsSuspended;
                }

                if (isSubActivity()) {
                    // -1 marks a size that was not passed in the Intent.
                    subActivityWidth = oIntent.getIntExtra("Width", -1);
                    subActivityHeight = oIntent.getIntExtra("Height", -1);
                    subActivityLandscapeWidth = oIntent.getIntExtra("LandscapeWidth", -1);
                    subActivityLandscapeHeight = oIntent.getIntExtra("LandscapeHeight", -1);
                    startSubActivityPage(intentActions);
                } else {
                    // Asynchronous startup action events are ignored only while the page is being
                    // built synchronously, and re-enabled right after.
                    ignoreAsyncStartupActionEvents = true;
                    startPageFromIntent(intentActions, isShortcutStarted);
                    ignoreAsyncStartupActionEvents = false;
                }

                if (GetApi().isInPlayback()) {
                    if (isSubActivity()) {
                        if (O_isPlaybackRunning()) {
                            ignorePlaybackRequests = false;
                            refreshIfReady();
                        }
                    } else
                        resetState();
                }

                boolean showErrorInCallbackIntent = oIntent.getBooleanExtra("ShowLastError", false);
                if (showErrorInCallbackIntent)
                    showLastErrorMessageBox();
            } else {
                if (!GetApi().isSolutionInitialized()) {
                    AppSettings settings = MobileTogetherActivityBase.getSettings();
                    // One-element array that receives the workflow key from initializeSolution. A
                    // mismatch with the Intent's key is only logged.
                    long[] workflowKeys = new long[1];
                    if (!GetApi().initializeSolution(this, settings.getServerAddress(activeSolutionServer), activeSolutionDesignPath, getDisplayMetrics(), workflowKeys)) {
                        LogE("Error Initialize Running solution");
                    } else if (m_nWorkflowKey != workflowKeys[0]) {
                        LogE("Error Initialize Running solution (returned wrong key)");
                    }
                }
                // A resume is treated as if the activity had been paused before.
                activityWasPaused = true;

                long[] requestedActions = oIntent.getLongArrayExtra("ActionsToHandle");
                if (!GetApi().isInPlayback() && !isScopedStorage()
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && GetApi().needsStoragePermission() == true) {
                    m_pendingLongIds = requestedActions;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    intentActions = requestedActions;
                }
                HashMap payload = (HashMap) oIntent.getSerializableExtra("PushPayload");
                if (payload != null) {
                    GetApi().setPushPayload(payload);
                    // The core's pending actions are taken only if nothing else is queued.
                    // Otherwise pending state is cleared, unless a page reload on reshow is
                    // queued, and then refreshed.
                    if (intentActions == null && !GetApi().isPushActionPending() && !pendingActions2.hasPendingEvents()) {
                        intentActions = GetApi().getPendingActions();
                    } else {
                        if (GetApi().isPushActionPending() && !pendingActions2.hasReloadPageOnReshow())
                            clearAllPending();
                        refreshPending();
                    }
                }
                ignoreAsyncStartupActionEvents = true;
                buildPage(intentActions, false, false, false);
                ignoreAsyncStartupActionEvents = false;
            }
            if (isResume)
                restoreViewState();
        } else {
            this.RestoreInstanceState(savedInstanceState);
        }

        initPurchaseHelper(this);

        updateDialogBeforeShow();
        updateDialogAfterShow();

        if (getWorkflow() != null) {
            WorkflowState current = getWorkflow();
            restorePlaybackState(current.getMediaPlayerAttributes());
        }

        if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
            sendPushNotificationTokenIfNeeded();
        }
    }

    /**
     * Reports progress only when the user releases the thumb.
     */
    class SeekBarStopListener extends BaseSeekBarListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            updateProgress(seekBar, seekBar.getProgress());
        }
    }

    /**
     * Reports progress on every change, including programmatic ones.
     */
    class SeekBarProgressListener extends BaseSeekBarListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateProgress(seekBar, progress);
        }
    }

    class DialogChoiceListener implements DialogInterface.OnClickListener {
        int choice;

        DialogChoiceListener(int c) {
            choice = c;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // A negative answer to message box kind 2 cancels a pending finish and home-button
            // request.
            if (GetApi().getMessageBoxKind() == 2 && which == DialogInterface.BUTTON_NEGATIVE) {
                finishRequested = false;
                fromHomeButton = false;
            }
            // Dialog 20 is removed before the choice goes to the core, so playback refreshes
            // without it.
            removeDialog(20);
            GetApi().setDialogResult(choice);
            refreshPlayback(true);
        }
    }

    // data members
    TextView placeholderView;
    Rect clipBounds;
    Paint paint;
    private int savedWidth;
    private int savedHeight;

    // Uri remembered for the result of a media or file request
    private Uri m_pendingUri = null;
    private String m_lastMediaFilePath = null;
    final LongSparseArray<View> m_MapNameIdToViewOrTag = new LongSparseArray<>();

    boolean activityWasPaused = false;

    private RefreshTask deferredRunnable = null;

    String activeSolutionServer = "";

    String activeSolutionDesignPath = "";

    boolean awaitingChanges = false;

    int subActivityWidth = -1;
    int subActivityHeight = -1;
    int subActivityLandscapeWidth = -1;
    int subActivityLandscapeHeight = -1;

    boolean mainHadRefresh = false;

    Set<ContextView> activeViews = new HashSet<ContextView>();
    ArrayList<GeoMapView> mapViews = new ArrayList<GeoMapView>();
    private final AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue();
    private int actionCounter = 0;
    private int activeIndex = -1;

    ArrayList<View> pendingViews = new ArrayList<View>();
    boolean hasPendingViews = false;
    private ActionRequest.Info pendingRequestInfo = null;
    private String pendingRequestKey = null;
    boolean mustRebuildLayoutWhenActionsAreHandled = false;
    boolean ignoreAsyncStartupActionEvents = false;

    ViewLongClickListener longClickHandler = null;

    private boolean isShortcutStarted = false;

    private MobileTogetherContacts m_pendingContacts = null;
    private MobileTogetherCalendar m_pendingCalendar = null;
    private Intent m_pendingIntent = null;
    private long[] m_pendingLongIds = null;
    private boolean geoMapLocation = false;
}
