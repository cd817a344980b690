package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * -2 marks playback as stopped: stopPlayback() tests for it to return early and sets it again
     * after stopping.
     */
    static int currentStepIndex = -2;
    static boolean ignorePlaybackRequests;    
    static boolean appendingRepeatingElement;
    
    static SizeInfo[] cachedViewStates;

    private static final int REQUEST_CODE_0 = 0;
    private static final int REQUEST_CODE_1 = 1;
    private static final int REQUEST_CODE_2 = 2;
    private static final int REQUEST_CODE_4 = 4;
    private static final int REQUEST_CODE_5 = 5;
    private static final int REQUEST_CODE_21 = 21;
    private static final int REQUEST_CODE_5_ALT = 5;
    private static final int REQUEST_CODE_6 = 6;
    private static final int REQUEST_CODE_8 = 8;
    private static final int REQUEST_CODE_28 = 28;
    private static final int REQUEST_CODE_97 = 97;
    private static final int REQUEST_CODE_9 = 9;
    static final int REQUEST_CODE_2_ALT = 2;
    private static final int REQUEST_CODE_9_ALT = 9;
    private static final int REQUEST_CODE_10 = 10;
    private static final int REQUEST_CODE_11 = 11;
    private static final int REQUEST_CODE_31 = 31;
    private static final int REQUEST_CODE_18 = 18;

    static boolean inTaskUpdate;
    
    private static int defaultState = 1;

    /**
     * Shared scratch arrays for every instance. An array handed back by a method is overwritten by
     * that method's next call, so callers must read it before calling again.
     */
    static final int[] scratchInts2 = new int[2];
    static final int[] colorBuffer = new int[3];
    static final int[] scratchInts = new int[4];
    static final int[] scratchInts8 = new int[8];
    static final long[] longTripleBuffer = new long[3];

    private int pickerHour;
    private boolean setDefaultDate;
    private boolean setDefaultTime;

    private Uri pendingUri = null;
    private String lastMediaFilePath = null;

    final ViewIdMap viewIds = new ViewIdMap();
    
    final LongSparseArray<View> viewsById = new LongSparseArray<View>();
    
    private final ArrayList<Long> idList = new ArrayList<>();

    MyTabHost tabHost = null;

    private boolean inActionHandlingAudioVideo = false;
    boolean activityWasPaused = false;

    private Handler handler = null;

    long[] changedInstanceIds = null;

    boolean awaitingChanges = false;

    Set<ContextView> activeViews = new HashSet<ContextView>();

    private int actionCounter = 0;
    private boolean fromHomeButton = false;
    
    View focusedView = null;
    Dialog currentDialog = null;

    private TableJson.Entry tableEntry = null;
    private byte[] pendingImageBytes = null;

    final LongSparseArray<Drawable> drawablesById = new LongSparseArray<>();
    final LongSparseArray<Integer> valuesById = new LongSparseArray<>();

    boolean continueActionHandling = false;
    boolean continueActionHandlingAfterUpdateDisplay = false;
    boolean continueActionHandlingAfterScrollPage = false;
    boolean inplaceProcessing = false;
    boolean mustCheckOrientationWhenActionsAreHandled = false;
    boolean mustRebuildLayoutWhenActionsAreHandled = false;

    View.OnTouchListener touchListener = null;

    private boolean backNavigationPending = false;
    private Intent pendingIntent = null;
    private boolean resultPending = false;
    
    /**
     * A view with no mapping gets id 0. Callers treat 0 as "no control".
     */
    static class ViewIdMap extends HashMap<View, Long> {
        private long lookupViewId(View view)
        {
            return getViewId(view);
        }

        long getViewId(View v) {
            Long lId = super.get(v);
            return lId != null ? lId : 0;
        }
    }

    class ViewClickListener extends ClickListenerBase implements View.OnClickListener
    {
        ViewClickListener()
        {
            super();
        }

        @Override
        public void onClick(View arg0)
        {
            MobileTogetherActivityBase.LogI("1", "onClick");
            handleClick(arg0, false);
        }
    }
    
    static class ViewHolder
    {
        View view;

        private ViewHolder(View view) { this.view = view; }
    }

    static class SizeInfo
    {
        float textSize;
        int height;
        int baseline;
        int extraHeight;
    }

    enum VerificationState
    {        
        k_nVerificationNone,
        k_nVerificationOk,
        k_nVerificationNok
    }

    class DialogChoiceListener implements DialogInterface.OnClickListener
    {
        int choice;
        
        DialogChoiceListener(int n)
        {
            choice = n;
        }
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // In run mode 2, the negative button clears the pending finish and the home-button
            // flag, so the activity is not closed.
            if (GetApi().getRunMode() == 2)
            {
                if (which == DialogInterface.BUTTON_NEGATIVE)
                {
                    finishRequested = false;
                    fromHomeButton = false;
                }
            }
            // The dialog is removed before the choice is reported and action handling resumes.
            removeDialog(20);
            GetApi().setMessageBoxResult(choice);
            refreshPlayback(true);
        }
    }

    void applyControlValue(long lDesignNodeHandle, View myView)
    {
        MobileTogetherCoreAPI api = GetApi();
        switch (api.designDataKind(lDesignNodeHandle))
        {
        case 11:
            // Only a multi-select combo with a custom adapter can replay a text array. Every other
            // view is a playback error.
            if (myView instanceof MultiSelectComboView && ((MultiSelectComboView)myView).customAdapter)
            {
                String[] textArray = api.playbackStepTextArray(currentStepIndex);
                finishIfIdle(GetApi().setValueMultiSelectCombo(lDesignNodeHandle, textArray));
            }
            else
                doPlaybackHandleError(12);
            break;
        default:
            doPlaybackHandleError(12);
        }
    }

    private File createMediaFile(int nKind)
    {
        // Create an image file name
        String csTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    
        String directoryKind = Environment.DIRECTORY_PICTURES;
    
        File storageDir = getExternalFilesDir(directoryKind);
        File mediaFile = null;
    
        try
        {
            // Kind 1 makes a .jpg and kind 2 makes a .mp4, both under the pictures directory. Any
            // other kind returns null without creating a file.
            if (nKind == 1)
                mediaFile = File.createTempFile(
                    "IMG_" + csTimeStamp, /* prefix */
                    ".jpg", /* suffix */
                    storageDir.getAbsoluteFile() /* directory */
                );
            else if (nKind == 2)
                mediaFile = File.createTempFile(
                    "VID_" + csTimeStamp, /* prefix */
                    ".mp4", /* suffix */
                    storageDir.getAbsoluteFile() /* directory */
                );
            else 
                return mediaFile;
    
            // Only set after the file exists. On IOException the previous path is kept and null is
            // returned.
            lastMediaFilePath = mediaFile.getAbsolutePath();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    
        return mediaFile;
    }

    /**
     * Returns a stable index into cachedViewStates. Entries are only appended, never removed, so
     * earlier indices stay valid. cachedViewStates must be non-null here.
     */
    int findTextSizeIndex(float textSize)
    {
        for (int n = 0; n < cachedViewStates.length; ++n)
        {
            if (cachedViewStates[n].textSize == textSize)
                return n;
        }
        // On a miss the array grows by one. The new size's metrics are measured into the last
        // slot.
        SizeInfo states[] = new SizeInfo[cachedViewStates.length + 1];
        System.arraycopy(cachedViewStates, 0, states, 0, cachedViewStates.length);
        fillSizeInfo(states, cachedViewStates.length, textSize);
        cachedViewStates = states;
        return cachedViewStates.length - 1;
    }

    void completeStep()
    {
        MobileTogetherCoreAPI api = GetApi();
        long lEventData = api.playbackStepLong(currentStepIndex);

        int nCount = api.lastMessageBoxButtonCount();
        // Rejected when there are no buttons or the recorded button number is larger than the
        // button count.
        if (nCount == 0 || nCount < lEventData)
        {
            doPlaybackHandleError(11);
        }
        else
        {
            if (api.playbackModeScrollToControls())
            {
                String csText = api.lastMessageBoxButtonText((int)lEventData);
                if (csText != null)
                    showMessageBox(getResourceString(R.string.mobcore_Playback_MessageboxButton).replace("{button}", csText));
            }

            DialogChoiceListener choiceListener = new DialogChoiceListener((int)lEventData);
            // Called directly with which = 0. BUTTON_NEGATIVE is negative, so a replayed choice
            // never takes the run-mode-2 cancel branch.
            choiceListener.onClick(null, 0);
        }
    }

    private void fillSizeInfo(SizeInfo[] states, int nIndex, float textSize)
    {
        // Height and baseline come from one line of text. extraHeight comes from a two-line text.
        // For example, 40 px for one line and 76 px for two lines gives extraHeight = 36, the
        // height each further line adds.
        SizeInfo state = states[nIndex] = new SizeInfo();
        TextView tv = new TextView(this);
        state.textSize = textSize;
        tv.setSingleLine(true);
        tv.setTextSize(textSize);
        tv.setGravity((tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL);
        // We must take measure to get correct results
        tv.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        state.height = tv.getMeasuredHeight();
        state.baseline = tv.getBaseline();
        TextView tvNext = new TextView(this);
        tvNext.setText("X\nX");
        tvNext.setSingleLine(false);
        tvNext.setTextSize(textSize);
        tvNext.setGravity((tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL);
        tvNext.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        state.extraHeight = tvNext.getMeasuredHeight()-state.height;
    }

    void startPlaybackRange(long lRepeatingTableHandleThroughUserInterface)
    {
        MobileTogetherCoreAPI api = GetApi();

        if (api.designDataKind(lRepeatingTableHandleThroughUserInterface) != 13)
        {
            doPlaybackHandleError(12);
        }
        else
        {
            // Reuses the shared two-int buffer, filled with hour and minute.
            int[] colors = scratchInts2;

            api.playbackStepTime(currentStepIndex, colors);
            // Set before the callback so the callback knows the time came from playback.
            setDefaultTime = true;
            onTimeSet2(lRepeatingTableHandleThroughUserInterface, colors[0], colors[1]);
        }
    }

    boolean playSequence(long[] sequence)
    {
        return handleChangedInfoset(sequence, 0, true, false);
    }

    // Walks up the view hierarchy to the nearest enclosing control host
    static ControlHost findControlHost(View view)
    {
        // The walk stops at the first parent that is not a View, such as the view root, so the
        // cast never fails.
        for (; view != null; view = (View) view.getParent())
        {
            if (view instanceof ControlHost)
                return (ControlHost) view;
            if (!(view.getParent() instanceof View))
                break;
        }
        return null;
    }

    public String getTableDescription(String top)
    {
        CanvasLayout canvasLayout = TableJson.findControlByDescription(viewIds, top);
        if (canvasLayout != null)
        {
            return TableJson.toJson(canvasLayout, GetApi());
        }
        return "Error - no table found";
    }

    void refreshPlayback(boolean fSuppressRestoreInstanceState)
    {
        // Either resume action handling in a new async task, or apply any deferred layout work and
        // run pending actions.
        if (continueActionHandling || fSuppressRestoreInstanceState)
        {
            continueActionHandling = false;
            onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nHandleActions));
        }
        else
        {
            // A pending rebuild wins: the first argument is false whenever a rebuild was
            // requested.
            if (mustCheckOrientationWhenActionsAreHandled || mustRebuildLayoutWhenActionsAreHandled)
                refreshLayout(!mustRebuildLayoutWhenActionsAreHandled, false);
            handlePendingActions();
        }
    }

    void applyAndRefresh(boolean fCommit)
    {
        // The home-button flag is only updated when back navigation is pending on the main page.
        if (GetApi().currentPageMainPage() && backNavigationPending)
            fromHomeButton = fCommit;
        
        hideProgressState();
        boolean boDisplayMessageBox = GetApi().onBackButtonPressed(fCommit);
        finishIfIdle(boDisplayMessageBox);
    }

    void finishIfIdle(boolean boDisplayMessageBox)
    {
        // Deferred layout work waits while a message box is shown.
        if (!boDisplayMessageBox)
        {
            if (mustCheckOrientationWhenActionsAreHandled || mustRebuildLayoutWhenActionsAreHandled)
                refreshLayout(!mustRebuildLayoutWhenActionsAreHandled, false);
        }
    }

    void updateProgressView(long lDesignNodeHandle, final View view)
    {
        MobileTogetherCoreAPI api = GetApi();
        if (api.designDataKind(lDesignNodeHandle) != 29)
            doPlaybackHandleError(12);
        else
        {
            // Captured as final so the posted runnable sees the step's value. The cast to int
            // keeps only the low 32 bits.
            final long value = api.playbackStepLong(currentStepIndex);
            
            // Posted to this thread's looper so the progress is set after the current step's work
            // has finished.
            new Handler().post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    if (view instanceof OffsetSeekBar)
                        ((OffsetSeekBar)view).setOffsetProgress((int)value);
                }
            });
        }
    }

    /**
     * Only one image may be pending at a time. Returns "" on success, otherwise the error text.
     * Malformed Base64 throws, and the exception text is returned.
     */
    public String setImageBase64(String value)
    {
        if (pendingImageBytes != null)
            return "Error - set image pending";
        try
        {
        byte[] result = Base64.decode(value, Base64.DEFAULT);
        if (result == null)
            return "Error - decoding image";
        pendingImageBytes = result;
        }
        catch(Exception ex)
        {
            return ex.toString();
        }
        return "";
    }

    void deleteRepeatingElement(long lDesignNodeHandle, View view)
    {
        // The flag stays true for the whole deletion. It is cleared on every path that returns
        // normally.
        appendingRepeatingElement = true;
        int nKind = GetApi().designDataKind(lDesignNodeHandle);
        if (nKind == 3)
        {
            // The delete button follows the element in its parent
            ViewGroup parent = (ViewGroup) view.getParent();
            int nIndex = 0;
            while (parent.getChildAt(nIndex) != view)
                nIndex++;
            View next = parent.getChildAt(nIndex + 1);
            if (!(next instanceof RepeatingElementButton))
            {
                LogE("DoPlayback_DeleteRepeatingElement: Unable to find the delete button");
            }
            else
            {
                RepeatingElementButton button = (RepeatingElementButton) next;
                button.deleteElement(button);
            }
        }
        else if (nKind == 22)
        {
            RepeatingElementButton button = (RepeatingElementButton) view;
            button.deleteRow(button);
        }
        else
        {
            LogE("DoPlayback_DeleteRepeatingElement: Unexpected control kind");
        }
        appendingRepeatingElement = false;
    }

    /**
     * Compares against the first 15 message-box names. 15 is returned when none matches. csTitle
     * must not be null.
     */
    int findTabIndex(String csTitle)
    {
        int nResult24 = 15;
        for (int n = 0; n < 15; ++n)
        {
            if (csTitle.equals(getLastMessageBoxName(n)))
            {
                nResult24 = n;
                break;
            }
        }
        return nResult24;
    }

    private void saveFocusedControl(View view)
    {
        focusedView = view;
        if (focusedView != null)
        {
            // Store instance data for the focused control and its enclosing table
            long lViewId = viewIds.getViewId(focusedView);

            GetApi().saveInstanceDataInfo(lViewId, 3L);
            
            // Two parent chains are accepted: ContextView -> FixedHeightScrollView ->
            // CanvasLayout, or CanvasLayout directly. Anything else is logged and saves no table
            // data.
            ViewParent iter = focusedView.getParent();
            
            CanvasLayout contextView = null;
            
            if (iter != null)
            {
                if (iter instanceof ContextView)
                {
                    iter = iter.getParent();
                    if (!(iter instanceof FixedHeightScrollView))
                        LogE("SaveDataForReusingFocusedControl: Unexpected parent");
                    else
                    {
                        iter = iter.getParent();
                        if (iter instanceof CanvasLayout)
                            contextView = (CanvasLayout)iter;
                        else
                            LogE("SaveDataForReusingFocusedControl: Unexpected parent");
                    }
                }
                else if (iter instanceof CanvasLayout)
                {
                    contextView = (CanvasLayout)iter;
                }

                if (contextView != null)
                {
                    // A table handle of 0 means the layout has no instance data to save.
                    if (contextView.tableHandle == 0)
                        LogE("SaveDataForReusingFocusedControl: Instance data not found");
                    else
                        GetApi().saveInstanceDataInfo(contextView.tableHandle, 4L);
                    if (contextView.scrollHandle != 0)
                        GetApi().saveInstanceDataInfo(contextView.scrollHandle, 7L);
                }
            }
        }
    }

    int getNfcDisabledTitle(int nKind)
    {
        // Only kind 41 gets the plain title. Every other kind gets the push title.
        if (nKind == 41)
            return R.string.nfc_service_disabled_title;
        return R.string.nfc_service_disabled_push_title;
    }

    void showCurrentTab()
    {
        // Without a tab host there is no tab to select, so the layout is rebuilt instead.
        if (tabHost == null)
        {
            rebuildLayout();
        }
        else
        {
            long nTab = GetApi().playbackStepLong(currentStepIndex);
            tabHost.setCurrentTab((int) nTab);
        }
    }
    
    void stopPlayback(String csReason)
    {        
        // A second stop is logged and ignored, so the results are sent only once.
        if (currentStepIndex == -2)
        {
            LogE("DoPlayback_Stop: playback is already stopped");
            return;
        }
        showToast(csReason);
        currentStepIndex = -2;
        
        // Clearing every continuation flag stops a queued action from resuming playback after the
        // stop.
        continueActionHandling = false;
        continueActionHandlingAfterUpdateDisplay = false;
        continueActionHandlingAfterScrollPage = false;
        inActionHandlingAudioVideo = false;
        if (currentDialog != null)
        {
            currentDialog.dismiss();
            currentDialog = null;
        }
        if (m_Task != null)
        {
            LogE("DoPlayback_Stop: m_Task should be null");
            m_Task.cancelTask(false);
        }
        // The core is stopped before the results task is queued.
        GetApi().stopPlayback(false, false);
        onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nSendPlaybackResultsToServer));
    }

    // Fills the shared buffer with the cell position, its margins and the available page area
    int[] calcCellContentRect(View view, int nX, int nY, long lDesignNodeHandle)
    {
        int[] rect = scratchInts8;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null && layoutParams instanceof LinearLayout.LayoutParams)
        {
            View iter = view;
            int nPaddingTop = 0;
            // Sums the top padding of ancestors only. The view's own padding is excluded.
            while (iter != null)
            {
                if (iter != view)
                    nPaddingTop += iter.getPaddingTop();
                if (iter.getParent() instanceof View)
                    iter = (View) iter.getParent();
                else
                    iter = null;
            }
            MobileTogetherActivityBase.ScreenMetrics displayMetrics = getDisplayMetrics();
            int nTabHeight;
            if (tabHost != null)
            {
                if (displayMetrics.hasTabBarHeight())
                {
                    nTabHeight = displayMetrics.getTabBarHeight();
                }
                else
                {
                    // Before layout the tab widget reports 0. A nonzero height is cached in the
                    // display metrics, and 0 falls back to the cached value.
                    nTabHeight = tabHost.getTabWidget().getHeight();
                    if (nTabHeight != 0)
                        getDisplayMetrics().setTabBarHeight(nTabHeight);
                    else
                        nTabHeight = displayMetrics.getTabBarHeight();
                }
            }
            else
            {
                nTabHeight = 0;
            }
            int nTopInset = displayMetrics.getTopInset();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            rect[0] = nX;
            rect[1] = nY;
            rect[2] = params.leftMargin;
            rect[3] = 0;
            // With width 1080 and margins 16/16, [4] = 1064 and [6] = 1048. With height 1920,
            // padding 24, inset 63 and tab bar 120, [7] = 1713.
            rect[4] = displayMetrics.getWidthPixels() - params.rightMargin;
            rect[5] = nY;
            rect[6] = displayMetrics.getWidthPixels() - params.leftMargin - params.rightMargin;
            rect[7] = displayMetrics.getHeightPixels() - nPaddingTop - nTopInset - nTabHeight;
            if (!GetApi().calcCellContentRect(lDesignNodeHandle, rect))
                LogE("Error calling CalcCellContentRect");
        }
        return rect;
    }

    int getHorizontalGravity(long lDesignNodeHandle)
    {
        // An empty, missing or unknown alignment returns 0, meaning no horizontal gravity is
        // added.
        String csAlign = GetApi().hasStyleValueText(lDesignNodeHandle, 24);
        if (csAlign != null && csAlign.length() > 0)
        {
            switch (csAlign)
            {
            case "center":
                return Gravity.CENTER_HORIZONTAL;
            case "left":
                return Gravity.START;
            case "right":
                return Gravity.END;
            default:
                break;
            }
        }
        return 0;
    }

    /**
     * Checks only that the permission is declared in the manifest, not that it was granted. Any
     * lookup failure returns false.
     */
    boolean hasPermission(String csPermission)
    {
        try 
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 
                PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null)
            {
                for (String csTest : permissions)
                {
                    if (csTest.equals(csPermission))
                        return true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }
    
    void scheduleNextStep()
    {
        boolean boStepping = GetApi().playbackModeStepping();
        
        final Runnable executeNextStepAction = new Runnable() {
            
            @Override
            public void run()
            {
                // The step is skipped if another activity took over or this one is finishing while
                // the step waited.
                if (currentActivity() != MobileTogetherWorkingActivity.this || MobileTogetherWorkingActivity.this.isFinishing())
                    return;
                MobileTogetherWorkingActivity.ignorePlaybackRequests = false;
                executePlaybackStep();
            }
        };
        
        // In stepping mode the next step is posted at once and incoming playback requests are not
        // blocked.
        if (boStepping)
        {
            new Handler().post(executeNextStepAction);
        }
        else
        {
            long nDelay = GetApi().playbackDelayBeforeStep(currentStepIndex);
            MobileTogetherActivityBase.LogI("DoPlayback_PostNextStep: Received delay: " + nDelay);
            // A negative delay from the core is clamped to 0, so the step is posted immediately.
            if (nDelay < 0)
            {
                MobileTogetherActivityBase.LogE("DoPlayback_PostNextStep: Unexpected negative delay, using 0ms");
                nDelay = 0;
            }
            
            // Playback requests are ignored until the posted step runs and clears this flag.
            ignorePlaybackRequests = true;
            if (nDelay == 0)
                new Handler().post(executeNextStepAction);
            else
                new Handler().postDelayed(executeNextStepAction, nDelay);
        }
    }

    void handleBackPress()
    {
        String message = "Executing onBackPressed";
        LogI(message);
        handleBackPressed(false);
    }

    void loadPreviewBitmap(long lDesignNodeHandle, View myView)
    {
        MobileTogetherCoreAPI api = GetApi();

        if (api.designDataKind(lDesignNodeHandle) != 25)
        {
            doPlaybackHandleError(12);
        }
        else
        {
            byte[] rgBuffer = api.playbackStepImage(currentStepIndex);

            SignatureView sigview = (SignatureView)myView;
            // The decoded bitmap may be immutable. The ARGB_8888 mutable copy lets the signature
            // view draw on it.
            Bitmap bitmap = BitmapFactory.decodeByteArray(rgBuffer, 0, rgBuffer.length);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            sigview.setBitmap(bitmap);
            sigview.saveSignature();
        }
    }

    void applyRepeatIndex(long lDesignNodeHandle, View myView, int offset)
    {
        if (lDesignNodeHandle != 0 && myView instanceof OffsetSeekBar )
        {
            hideProgressState();

            OffsetSeekBar progressBar = (OffsetSeekBar)myView;
            // The style id is the offset plus the bar's base, e.g. offset 2 with base 100 reads
            // style 102.
            showToast(GetApi().hasStyleValueText(lDesignNodeHandle, offset + progressBar.base));
        }
    }

    /**
     * holders[0] is both input and output. If focus handling moves the focused control, the slot
     * is replaced with the view found from saved instance data.
     */
    boolean restoreFocus(ViewHolder[] holders)
    {
        View focusedControl = getCurrentFocus();

        if (focusedControl != null && focusedControl instanceof MyEditText)
        {
            View view = holders != null ? (holders[0].view) : null;
            long lFocusedControlHandle = view != null ? viewIds.getViewId(view) : 0;

            if (lFocusedControlHandle != 0)
            {
                GetApi().saveInstanceDataInfo(lFocusedControlHandle, 1L);
            }

            // Committing the edit may trigger actions. If any are pending, false is returned so
            // the caller stops.
            boolean fDefer = ((MyEditText)focusedControl).commitCurrent();
            if (isActionPending())
            {
                return false;
            }
            else if (fDefer && holders != null && lFocusedControlHandle != 0)
            {
                // Id 0 or a view no longer in viewsById means the focused control is gone, so
                // false is returned.
                long newFocusHandle = GetApi().loadInstanceDataInfo(1L);
                view = newFocusHandle != 0 ? viewsById.get( newFocusHandle) : null;
                holders[0].view = view;
                if (view == null)
                    return false;
            }
        }

        return true;
    }

    void resetPlayback()
    {
        GetApi().setPlaybackVideoRecordingResult(currentStepIndex);
        refreshPlayback(true);
    }
    
    void playStepRange(long lRepeatingTableHandleThroughUserInterface)
    {
        MobileTogetherCoreAPI api = GetApi();
        if (api.designDataKind(lRepeatingTableHandleThroughUserInterface) != 12)
        {
            doPlaybackHandleError(12);
        }
        else
        {
            // Reuses the shared three-int buffer, filled with year, month and day.
            int[] coordinates = colorBuffer;

            api.playbackStepDate(currentStepIndex, coordinates);

            // The month is decremented before the callback, e.g. a stored 3 is passed as 2. This
            // matches the zero-based months of Android's date picker.
            --coordinates[1];
            setDefaultDate = true;
            onDateSet2(lRepeatingTableHandleThroughUserInterface, coordinates[0], coordinates[1], coordinates[2]);
        }
    }

    static int getTextSizeFromTheme(Activity activity, int nAttr)
    {
        TypedValue value = new TypedValue();
        // The theme attribute resolves to a style resource, and the style's textSize is read from
        // it. -1 means the style sets no size.
        activity.getTheme().resolveAttribute(nAttr, value, true);
        int[] attrs = { android.R.attr.textSize };
        TypedArray array = activity.obtainStyledAttributes(value.data, attrs);
        int nSize = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return nSize;
    }

    // Splits an image larger than the maximum bitmap size into tiles of a layer drawable
    static Drawable createTiledDrawable(Context context, byte[] ass)
    {
        BitmapRegionDecoder decoder = null;
        
        int nMax = getMaxBitmapSize();
        try
        {
            decoder = BitmapRegionDecoder.newInstance(ass, 0, ass.length, true);
            if (decoder.getWidth() > nMax || decoder.getHeight() > nMax)
            {
                // Tiles per axis are rounded up. A 5000 x 3000 image with a maximum of 4096 gives
                // 2 columns and 1 row; the second column covers x 4096 to 5000.
                int nVertical = (int)Math.ceil(((float)decoder.getHeight()) / ((float)nMax));
                int nHorizontal = (int)Math.ceil(((float)decoder.getWidth()) / ((float)nMax));
                // Tiles are stored row by row at y * nHorizontal + x. The inset loop below relies
                // on the same order.
                BitmapDrawable[] drawables = new BitmapDrawable[nVertical * nHorizontal];
                for (int y = 0; y < nVertical; ++y)  
                {
                    int nLayoutTop = y * nMax;
                    int nLayoutBottom = y == nVertical - 1 ? decoder.getHeight() - 1 : (nLayoutTop + nMax);
                    for (int x = 0; x < nHorizontal; ++x)
                    {
                        int nLayoutLeft = x * nMax;
                        int nLayoutRight = x == nHorizontal - 1 ? decoder.getWidth() : (nLayoutLeft + nMax);

                        Rect limits = new Rect(nLayoutLeft, nLayoutTop, nLayoutRight, nLayoutBottom);

                        Bitmap bitmap2 = decoder.decodeRegion(limits, null);
                        BitmapDrawable bitmap = new BitmapDrawable(context.getResources(), bitmap2);
                        bitmap.setGravity(Gravity.TOP | Gravity.START);
                        drawables[y * nHorizontal + x] = bitmap;
                    }
                }

                LayerDrawable drawable = new LayerDrawable(drawables);
                for (int y = 0; y < nVertical; ++y)
                {
                    for (int x2 = 0; x2 < nHorizontal; ++x2)
                    {
                        int nIndex = y * nHorizontal + x2;
                        int nInsetLeft = x2 * nMax;
                        int nInsetTop = y * nMax;
                        // Each layer is shifted by its tile's offset so the tiles line up into the
                        // full image.
                        drawable.setLayerInset(nIndex, nInsetLeft, nInsetTop, 0, 0);
                    }
                }
                return drawable;
            }
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return  null;
        }
        finally
        {
            // Recycled on every path. The decoded tile bitmaps remain usable after the decoder is
            // released.
            if (decoder != null)
                decoder.recycle();
        }
    }
    
    void showToast(String csReason)
    {
        // An empty reason shows no toast. A null reason throws.
        if (!csReason.isEmpty())
        {
            int duration = Toast.LENGTH_SHORT;
    
            Toast toast = Toast.makeText(this, csReason, duration);
            toast.show();
        }
    }

    void sendPlaybackChoice(int nChoice, final String phoneNumber, final String[] phoneNumbers)
    {
        // The choice is stored in the core before action handling resumes.
        GetApi().setQueryPurchasesResponse(nChoice, phoneNumber, phoneNumbers);
        refreshPlayback(true);
    }
}
