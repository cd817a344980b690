package com.jalnolix.mobiletogether.common;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int ACTION_NONE = 0;
    private static final int ACTION_TWO = 2;
    private static final int ACTION_FOUR = 4;
    private static final int ACTION_EIGHT = 8;
    private static final int NO_VALUE = -1;

    private static MobileTogetherWorkingActivity activeInstance = null;

    static boolean showGeoMapViewport;

    /**
     * Static list shared by every instance; each sub-activity removes itself in onDestroy.
     */
    private static ArrayList<MobileTogetherWorkingSubActivity> subActivities = new ArrayList<>();

    static NfcAdapter nfcAdapter = null;
    private Uri pendingUri = null;
    final NodeCache viewIds = new NodeCache();
    private final ArrayList<Long> idList = new ArrayList<>();
    /**
     * Static, so shared by all instances; -2 is the start value before any playback step.
     */
    static int currentStepIndex = -2;

    Paint paint;

    MyTabHost tabHost = null;
    private boolean inActionHandlingAudioVideo = false;
    boolean activityWasPaused = false;
    boolean inSaveInstanceState = false;
    boolean finishRequested = false;
    String activeSolutionServer = "";
    String activeSolutionDesignPath = "";
    boolean awaitingChanges = false;
    int subActivityWidth = -1;
    boolean mainHadSubmit = false;
    Set<ContextView> activeViews = new HashSet<>();
    ArrayList<GeoMapView> mapViews = new ArrayList<>();
    private final AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue();
    private int actionCounter = 0;
    private int activeIndex = -1;
    ArrayList<View> pendingViews = new ArrayList<>();
    boolean dialogShowing = false;
    boolean showTitleBar = true;

    Dialog currentDialog = null;
    final LongSparseArray<Integer> integersById = new LongSparseArray<>();
    final LongSparseArray<Integer> actionRetryCounts = new LongSparseArray<>();
    final ViewHolder[] viewHolders = new ViewHolder[] { new ViewHolder(null) };
    boolean isWaitingForPermission = false;
    boolean continueActionHandling = false;
    boolean startedActivity = false;
    boolean inTaskUpdate = false;
    private int pickerHour;
    private int pickerMinute;
    boolean mustCheckOrientationWhenActionsAreHandled = false;
    boolean mustRebuildLayoutWhenActionsAreHandled = false;
    private boolean isShortcutStarted = false;
    private String pendingAction = null;
    private String pendingText = null;
    private Intent pendingIntent = null;
    private MobileTogetherContacts pendingContacts = null;
    private MobileTogetherCalendar pendingCalendar = null;
    /**
     * -1 means no request is pending; the permission callback acts only on values >= 0.
     */
    private long pendingAudioKey = -1;
    private Intent chooseImageCameraIntent = null;
    private Intent pendingIntent2 = null;
    private Intent pendingIntent3 = null;
    private Intent pendingEditIntent = null;
    /**
     * Same -1 rule as pendingAudioKey.
     */
    private long currentItemId = -1;
    private long activeNodeId = -1;
    private Intent pendingIntent4 = null;
    private long[] pendingLongIds = null;
    private boolean geoMapLocation = false;
    /**
     * Both -1 after the callback; the action is replayed only when lastActionId >= 0.
     */
    private long lastActionId = -1;
    private long lastItemId = -1;
    private int lastTab;
    private boolean isPaused2 = false;

    static class ViewHolder {
        View view;

        private ViewHolder(View view) {
            this.view = view;
        }
    }

    static class ScrollState {
        Integer code;
        Boolean flag;
        long id;

        ScrollState(Integer code, Boolean flag, long id) {
            this.code = code;
            this.flag = flag;
            this.id = id;
        }
    }

    static class ControlInfo {
        private String label;
        private int endOffset;
        private int index;
        private int tabIndex;
        private int focusedIndex;

        ControlInfo(int index, int tabIndex, String label, int focusedIndex, int endOffset) {
            this.index = index;
            this.tabIndex = tabIndex;
            this.label = label;
            this.focusedIndex = focusedIndex;
            this.endOffset = endOffset;
        }

        int getColumnIndex() {
            return tabIndex;
        }

        String getLabel() {
            return label;
        }

        int getTabIndex() {
            return index;
        }

        int getEndOffset() {
            return endOffset;
        }

        int getFocusedIndex() {
            return focusedIndex;
        }
    }
    class SignatureTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent e) {
            LogE("MobileTogetherWorkingActivity", "MySignatureControlTouchListener: " + MotionEvent.actionToString(e.getAction()));

            if (view != null) {
                if (view instanceof SignatureView) {
                    boolean isTouch = ((SignatureView)view).touchEnabled;
                    // While an enabled signature is drawn, DOWN and MOVE set preventingScroll and
                    // return false without consuming the event. A non-signature view returns false
                    // at once. A null view, a disabled signature or any other action goes to the
                    // shared touch listener.
                    if (isTouch) {
                        int action = e.getAction();
                        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                            LogE("MobileTogetherWorkingActivity", "   Preventing scroll");
                            preventingScroll = true;

                            return false;
                        }
                    }
                } else {
                    LogE("MobileTogetherWorkingActivity", "   Control is not a signature");
                    return false;
                }
            }

            return getTouchListener().onTouch(view, e);
        }
    }

    @Override
    protected void onDestroy()
    {
        LogD("MobileTogetherWorking", "onDestroy");
        // Static references are dropped here so that a destroyed activity is not kept by
        // subActivities or activeInstance.
        if (isSubActivity()) {
            subActivities.remove(this);
        }
        if (this == activeInstance) {
            activeInstance = null;
        }
        stopTimer();
        // Map views get the activity lifecycle calls forwarded: destroy here, and low memory,
        // pause and resume below.
        for (GeoMapView view: mapViews) {
            view.onDestroy();
        }
        releaseResources();
        tabHost = null;
        super.onDestroy();
    }

    @Override
    void onExecuteAsyncTask(MobileTogetherAsyncTask task) {
        super.onExecuteAsyncTask(task);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (GeoMapView view: mapViews) {
            view.onLowMemory();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        // NFC intents always return early and never switch solutions; the tag is read only while
        // the workflow is waiting for an NFC receive, and otherwise it is dropped.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
            NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
        {
            WorkflowState workflowState = getWorkflowState();
            if (workflowState != null && workflowState.isNfcReceive())
            {
                Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                Ndef ndef = null;
                if (tag != null) {
                    ndef = Ndef.get(tag);
                }

                if (tag != null) {
                    MobileTogetherNfcMessage message = new MobileTogetherNfcMessage();
                    if (message.readTag(tag)) {
                        sendNfcMessage(message);
                    }
                }

                // The Ndef handle is closed whether or not reading succeeded; close failures are
                // only printed.
                if (ndef != null) {
                    try {
                        ndef.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }

        boolean isShortcutStart = intent.getBooleanExtra("IsShortcutStart", false);
        String serverName = intent.getStringExtra("ServerName");
        String designPath = intent.getStringExtra("DesignPath");
        if (serverName == null) {
            LogE("MobileTogetherWorkingActivity.onNewIntent: Server name missing");
        }
        if (designPath == null) {
            LogE("MobileTogetherWorkingActivity.onNewIntent: Design path is null");
        }
        // The running solution counts as the same only if server name, design path and workflow
        // key all match; a key missing from the intent reads as 0.
        boolean sameSolution = serverName != null && serverName.equals(activeSolutionServer) && designPath.equals(activeSolutionDesignPath) &&
                               intent.getLongExtra("WorkflowKey", 0) == m_nWorkflowKey;

        // Before switching, the old solution is either kept running in the background (it has a
        // running workflow key and must not be cancelled on a switch) or shut down, with its
        // workflow removed and the key reset to 0.
        if (sameSolution != true) {

            MobileTogetherCoreAPI mtApi = GetApi();
            if (mtApi.runningSolutionWorkflowKey() && !mtApi.cancelOnSwitchToOtherSolution()) {
                minimizeWorkflow(false);
            } else {
                mtApi.unInitialize();

                WorkflowManager workflowManager = WorkflowManager.getInstance();
                workflowManager.removeWorkflow(m_nWorkflowKey);
                m_nWorkflowKey = 0;
            }

            WorkflowManager workflowManager = WorkflowManager.getInstance();
            workflowManager.removeClosedWorkflows();

            // A missing or 0 key is only logged; the switch carries on with key 0.
            m_nWorkflowKey = intent.getLongExtra("WorkflowKey", 0);
            if (m_nWorkflowKey == 0) {
                LogE("MobileTogetherWorkingActivity.onNewIntent", "Workflow key is not valid");
            }

            MobileTogetherCoreAPI api = GetApi();
            MobileTogetherSettings settings = MobileTogetherSettings.getInstance();
            MobileTogetherSettings.ServerEntry server = settings.findServerByName(serverName);
            if (server == null) {
                LogE("MobileTogetherWorkingActivity.onNewIntent: Server not found");
            }
            else {
                isShortcutStarted = isShortcutStart;
                // A missing extra means a fresh start; false restores a running solution instead.
                boolean startNotResume = intent.getBooleanExtra("StartNotResume", true);
                if (startNotResume) {
                    startSolution(intent.getLongArrayExtra("ActionsToHandle"), isShortcutStart);
                }
                else {
                    long[] workflowKeys = new long[1];
                    if (GetApi().initializeWithConnection(this, server, designPath, getDisplayMetrics(), workflowKeys) == false)
                    {
                        LogE("MobileTogetherWorkingActivity.onNewIntent: Error calling RestoreRunningSolutionState");
                    }
                    else {
                        // initializeWithConnection writes the restored key into workflowKeys[0]; a
                        // mismatch is only logged, and the state is still stored under
                        // m_nWorkflowKey.
                        if (workflowKeys[0] != m_nWorkflowKey) {
                            LogE("MobileTogetherWorkingActivity.onNewIntent: Mismatching workflow keys");
                        }
                        String stateInfo = api.runningSolutionStateInfo();
                        WorkflowState workflowState = new WorkflowState(serverName, stateInfo);
                        WorkflowManager.getInstance().addWorkflow(m_nWorkflowKey, workflowState);

                        buildPage(intent.getLongArrayExtra("ActionsToHandle"), false, false, false);
                    }
                }

                restoreViewState();
            }

            // These are updated even when the server was not found, so a repeat of the same intent
            // is then treated as the same solution.
            activeSolutionServer = serverName;
            activeSolutionDesignPath = designPath;
        }
        // Runs for every non-NFC intent, whether or not the solution changed.
        updateDialogBeforeShow();
        updateDialogAfterShow();
        if (getWorkflowState() != null) {
            restorePlaybackState(getWorkflowState().getMediaPlayerAttributes());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.string.dump_instancedata) {
            Log.i("InstanceData", GetApi().traceInstanceDataStr(true, false));
            return true;
        }
        if (id == R.string.dump_views) {
            String str = dumpViews();
            Log.i("Views", str);
            return true;
        }

        if (id == R.string.show_geomap_viewport) {
            // There is no return here: after toggling, the id is checked against the remaining
            // items and then passed to super.
            showGeoMapViewport = !showGeoMapViewport;
            item.setChecked(showGeoMapViewport);
            for (GeoMapView view : mapViews) {
                view.fitCamera();
            }
        }


        if (id == R.string.mobcore_Refresh)
        {
            // While views cannot be applied or the activity is busy, a refresh click is queued
            // only if a task is running; otherwise it is dropped.
            if (!canApplyViews(null) || isBusy()) {
                LogW("IGNORE onOptionsItemSelected OnPageRefreshButtonPressed");
                if (isTaskRunning()) {
                    pendingActions2.queueRefreshClick();
                }
            }
            else {
                onRefreshSelected();
            }
            return true;
        }

        if (id == R.string.mobcore_SendInfosetToEmbeddedServerMenu) {
            if (!isBusy()) {
                onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nSendInfosetToEmbeddedServer));
            }
            return true;
        }

        if (id == R.string.mobcore_Submit) {
            return isShowingPending();
        }

        if (id == R.string.mobcore_FinishSolutionBackToOverview) {
            if (!isBusy()) {
                // Set before handleBackPressed so that the back handling finishes the solution
                // rather than just navigating back.
                finishRequested = true;
                handleBackPressed(true);
            }
            return true;
        }

        if (id == R.string.mobcore_Back) {
            if (!isBusy()) {
                finishRequested = true;
                handleBackPressed(true);
            }
            return true;
        }

        if (id == R.string.mobcore_SuspendSolutionBackToOverview) {
            if (!isBusy()) {
                minimizeWorkflow(true);
                GoBackToSolutionsOverview();
            }
            return true;
        }

        if (id == R.string.mobcore_menu_cmd_settings)
        {
            if (!isBusy()) {
                Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(this);
                if (intent != null) {
                    // Request code 6 identifies the credentials screen result.
                    startActivityForResult(intent, 6);
                }
            }
            return true;
        }

        if (id == R.string.mobcore_menu_cmd_about) {
            if (!isBusy()) {
                showDialog(13);
            }
            return true;
        }

        if (id == R.string.mobcore_reset_solution) {
            if (!isBusy())
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("CustomApp", MobileTogetherAppBase.GetInstance().IsAppCustomized());
                showDialog(31, bundle);
            }
            return true;
        }

        if (id == R.string.playback_step) {
            MobileTogetherCoreAPI mtApi = GetApi();
            // Enables the step button only if the step after currentStepIndex exists; with the
            // initial -2, the first check asks for step -1.
            if (mtApi.playbackModeStepping()) {
                if (mtApi.playbackStepAvailable(currentStepIndex + 1)) {
                    item.setEnabled(true);
                    item.setIcon(R.drawable.ic_arrow_forward_white_24dp);
                }
                else {
                    item.setEnabled(false);
                    item.setIcon(R.drawable.ic_arrow_forward_black_24dp);
                }
            }
            doPlaybackPostNextStepOrStop(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        activityWasPaused = true;
        stopTimer();

        // The state is saved only for a live workflow, never for a sub-activity that is finishing,
        // and only by the activity currently in front while no changes are awaited.
        if (m_nWorkflowKey != 0) {
            if (!isSubActivity() || !isFinishing()) {
                boolean isCurrent = getCurrentActivity() == this;
                if (awaitingChanges == false && isCurrent) {
                        showPendingErrorMessage();
                        saveSolutionState();

                        try {
                            if (!GetApi().saveRunningSolutionState(getSaveRunningSolutionDirectory(), false))
                                showLastErrorMessageBox();
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogE("Exception in GetApi().SaveRunningSolutionState");
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            LogE("OOM Error in GetApi().SaveRunningSolutionState");
                        }
                }
                awaitingChanges = false;
                inSaveInstanceState = true;
            }
        }
        for (GeoMapView view: mapViews) {
            view.onPause();
        }
        super.onPause();

        // Pairs with enableNfcForegroundDispatch in onResume.
        if (nfcAdapter != null) {
            disableNfcForegroundDispatch();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id) {
            case 19:
                // showDialog reuses a created dialog, so the stored hour and minute are pushed in
                // again on every show.
                restoreTimePickerState(args);
                ((TimePickerDialog)dialog).updateTime(pickerHour, pickerMinute);
                break;
            case 40:
                // Keeps a reference to the dialog that is showing, for later updates.
                currentDialog = dialog;
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        updateSendButton();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every branch clears its pending request data whatever the outcome, so a later callback
        // with the same code cannot reuse stale data. Grants are checked with isAllZero, and
        // PERMISSION_GRANTED is 0.
        if (requestCode == 0) {
            if (pendingAction != null && pendingText != null) {
                if (isAllZero(grantResults)) {
                    sendSmsToNumbers(pendingAction, pendingText);
                }
            }
            pendingAction = null;
            pendingText = null;
        }
        else if (requestCode == 1) {
            if (pendingIntent != null) {
                if (isAllZero(grantResults)) {
                    startActivity(pendingIntent);
                }
            }
            pendingIntent = null;
        }
        else if (requestCode == 3) {
            if (isAllZero(grantResults) && pendingAudioKey >= 0) {
                toggleAudioPlayer(pendingAudioKey);
            }
            else {
                setStringValue(getString(R.string.missing_permission_audio_recording));
            }
            pendingAudioKey = -1;
        }
        else if (requestCode == 15) {
            if (lastActionId >= 0 && isAllZero(grantResults)) {
                inActionHandlingAudioVideo = true;
                controlMediaView(lastActionId, lastItemId);
                inActionHandlingAudioVideo = false;
            }
            else {
                String msg = getString(R.string.missing_permission_external_storage_for_video);
                applyAttribute(lastItemId, msg);
            }
            lastActionId = -1;
            lastItemId = -1;
        }

        // On denial, the capture and pick branches hand the core an empty result and refresh
        // playback, so the action waiting for that result still completes.
        if (requestCode == 4) {
            if (chooseImageCameraIntent != null && isAllZero(grantResults)) {
                // Cleared before the activity is launched so that onResume, on return, runs
                // handlePendingActions rather than continuing the action chain.
                continueActionHandling = false;
                startActivityForResult(chooseImageCameraIntent, 4);
            }
            else {
                GetApi().setChosenImage((byte[])null, true);
                refreshPlayback(true);
            }
            chooseImageCameraIntent = null;
        }
        else if (requestCode == 13) {
            if (pendingIntent2 != null && isAllZero(grantResults)) {
                continueActionHandling = false;
                startActivityForResult(pendingIntent2, 11);
            }
            else {
                GetApi().setRecordedVideo(null, true);
                refreshPlayback(true);
            }
            pendingIntent2 = null;
        }
        else if (requestCode == 5) {
            if (pendingIntent3 != null && (isStoragePermissionNotNeeded() || isAllZero(grantResults))) {
                continueActionHandling = false;
                startActivityForResult(pendingIntent3, 5);
            }
            else {
                GetApi().setChosenImage((byte[])null, true);
                refreshPlayback(true);
            }
            pendingIntent3 = null;
        }
        else if (requestCode == 2) {
            if (pendingContacts != null && isAllZero(grantResults)) {
                onExecuteAsyncTask(new MobileTogetherAsyncTask(this, pendingContacts));
            }
            else {
                GetApi().setContactsComplete();
            }
            pendingContacts = null;
        }
        else if (requestCode == 12) {
            if (pendingCalendar != null && isAllZero(grantResults)) {
                if (pendingCalendar.isReadMode()) {
                    onExecuteAsyncTask(new MobileTogetherAsyncTask(this, pendingCalendar));
                }
                else {
                    pendingCalendar.execute(this);
                }
            }
            else {
                GetApi().setCalendarReadWriteComplete(false);
            }
            pendingCalendar = null;
        }
        else if (requestCode == 6) {
            if (isAllZero(grantResults) && currentItemId >= 0) {
                handleErrorCode(currentItemId, true);
            }
            currentItemId = -1;
        }
        else if (requestCode == 7) {
            if (isAllZero(grantResults) && activeNodeId >= 0) {
                runPlaybackTask(activeNodeId);
            }
            // Set whether or not the permission was granted.
            continueActionHandling = true;
            activeNodeId = -1;
        }
        else if (requestCode == 8) {
            if (isAllZero(grantResults)) {
                clearInstanceLocation();
            }
        }
        else if (requestCode == 9) {
            if (pendingIntent4 != null && isAllZero(grantResults)) {
                startActivityForResult(pendingIntent4, 7);
                continueActionHandling = false;
            }
            else {
                GetApi().setChosenFilePath(null, true);
                continueActionHandling = true;
            }
            pendingIntent4 = null;
        }
        else if (requestCode == 10) {
            // This branch ignores grantResults; the changed infoset is handled either way, with
            // orientation check and layout rebuild deferred until the actions are done.
            if (pendingLongIds != null) {
                mustCheckOrientationWhenActionsAreHandled = true;
                mustRebuildLayoutWhenActionsAreHandled = true;
                handleChangedInfoset(pendingLongIds, 0, false, true);
            }
            pendingLongIds = null;
        }
        else if (requestCode == 11) {
            if (pendingEditIntent != null && isAllZero(grantResults)) {
                continueActionHandling = false;
                startActivityForResult(pendingEditIntent, 8);
            }
            else {
                GetApi().setScannedBarcode(null, 0, "", true);
                refreshPlayback(true);
            }
            pendingEditIntent = null;
        }
        else if (requestCode == 14) {
            if (isAllZero(grantResults) && geoMapLocation) {
                // A single location update request is made and stopped at once; if it reports any
                // updates, dialog 46 is shown, and isPaused2 keeps it from showing again while it
                // stays true.
                if (!isPaused2 && !isBusy()) {
                    LocationTracker loc = new LocationTracker();
                    int updates = loc.requestUpdates(0L);
                    loc.stopTracking();
                    if (updates > 0) {
                        isPaused2 = true;
                        showDialog(46);
                    }
                }
                for (GeoMapView mapView : mapViews) {
                    mapView.applyMyLocation();
                }
            }
            geoMapLocation = false;
        }

        // Cleared last, so onResume stops ignoring resumes only after the result is handled.
        isWaitingForPermission = false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        LogD("MobileTogetherWorking", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first resume after creation does nothing here; only a resume after onPause reloads
        // or continues actions.
        if (activityWasPaused) {
            if (m_Task != null || isWaitingForPermission) {
                LogW("IGNORE onResume - task is running or permission is checked");
            }
            else {
                if (!continueActionHandling && !startedActivity && GetApi().isReloadPageOnReshow()) {
                    // wait briefly for a network connection before reloading
                    ConnectivityManager connectivityManager = (ConnectivityManager)s_m_oApplicationContext.getSystemService(CONNECTIVITY_SERVICE);
                    // At most five polls 500 ms apart, about 2.5 s in all; an interrupted sleep
                    // just moves on to the next poll.
                    for (int i = 0; i < 5; i++) {
                        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                        if (netInfo == null || !netInfo.isConnected()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        else {
                            break;
                        }
                    }

                    // The reload is skipped while queued action events remain.
                    if (!pendingActions2.hasPendingEvents()) {
                        hideProgressState();
                        finishIfIdle(GetApi().reloadPageOnReshow());
                    }
                }

                // When an activity was started for a result and action handling was paused for it,
                // pending actions are handled; otherwise timers and interrupted actions are
                // checked.
                if (continueActionHandling || !startedActivity) {
                    checkTimersAndActionsToContinue();
                }
                else {
                    handlePendingActions();
                }
            }
        }
        // Reset on every resume so that each pause and start is seen only once.
        activityWasPaused = false;
        startedActivity = false;
        enableNfcForegroundDispatch();
        for (GeoMapView view: mapViews) {
            view.onResume();
        }
    }

    class DialogChoiceListener implements DialogInterface.OnClickListener {
        int choice;

        DialogChoiceListener(int choice) {
            this.choice = choice;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For message kind 2, the negative button cancels a requested finish, including one
            // started from the home button.
            if (GetApi().lastMessageBoxMessageKind() == 2 && which == DialogInterface.BUTTON_NEGATIVE) {
                finishRequested = false;
                fromHomeButton = false;
            }
            // The dialog is removed rather than dismissed, so the next showDialog(20) builds it
            // anew.
            removeDialog(20);
            GetApi().setMessageBoxResult(choice);
            refreshPlayback(true);
        }
    }

    class SeekBarProgressListener extends BaseSeekBarListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Reports every change, including programmatic ones where fromUser is false.
            updateProgress(seekBar, progress);
        }
    }

    class SeekBarStopListener extends BaseSeekBarListener {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports the final value once the user releases the thumb.
            updateProgress(seekBar, seekBar.getProgress());
        }
    }
}
