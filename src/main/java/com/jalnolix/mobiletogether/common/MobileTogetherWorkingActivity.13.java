package com.jalnolix.mobiletogether.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase  implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * These buffers are static and shared by all instances. A result written into one must be read
     * before the next call that reuses the same array.
     */
    static final int[] scratchInts2 = new int[2];
    static final int[] scratchInts = new int[4];
    static final long[] longBuffer = new long[1];
    static final long[] longTripleBuffer = new long[3];
    static final boolean[] boolBuffer = new boolean[1];

    static NfcAdapter nfcAdapter = null;

    private static int requestSequence = 1;

    private long numRows = -1L;

    final ViewIdMap viewIds = new ViewIdMap();
    final LongSparseArray<View> viewsById = new LongSparseArray<>();

    private final ArrayList<Long> idList = new ArrayList<>();

    boolean activityWasPaused = false;

    private RefreshTask deferredRunnable = null;

    private boolean timerDuringActionHandling = false;
    static boolean appendingRepeatingElement;

    private Intent deferredIntent = null;
    private boolean stateFlag = false;

    /**
     * Order matters: executePlaybackStep picks the constant by its ordinal, so new kinds go at the
     * end only.
     */
    enum ControlUpdateKind {
        k_nInvalid,
        k_nButtonPress,
        k_nSetValueText,
        k_nSetValueDate,
        k_nSetValueTime,
        k_nSetValueDateTime,
        k_nSetValueBool,
        k_nSetValueImage,
        k_nSetValueLong,
        k_nMessageBoxResult,
        k_nPlaybackError,
        k_nBackButton,
        k_nSubmitButton,
        k_nTabChange,
        k_nSnapshot,
        k_nAppendRepeatingElement,
        k_nDeleteRepeatingElement,
        k_nManualPageRefresh,
        k_nScanBarcodeResult,
        k_nChooseImageResult,
        k_nUserChosenFileResult,
        k_nChooseDateResult,
        k_nChooseTimeResult,
        k_SetValueMultiSelectCombo,
        k_GeoMapMarkerClicked,
        k_VideoRecordingResult
    }

    /**
     * -2 means no playback step is current. executePlaybackStep does nothing until this is 0 or
     * more.
     */
    static int currentStepIndex = -2;

    void executePlaybackStep() {
        LogI("DoPlayback_ExecuteNextStep: Begin step " + currentStepIndex);

        if (currentStepIndex >= 0) {
            MobileTogetherCoreAPI api = GetApi();
            if (!api.playbackStepAvailable(currentStepIndex)) {
                LogE("DoPlayback_ExecuteNextStep: Unexpectedly missing playback step");
            } else {
                LogI("DoPlayback_ExecuteNextStep: Play back the step...");
                int actionIndex = api.playbackStepType(currentStepIndex);
                // Step types map onto ControlUpdateKind by ordinal, so the enum order must match
                // the numbering the core uses. Inserting or reordering a constant shifts every
                // later type. Values at or past the end are logged and the step is skipped.
                if (actionIndex >= ControlUpdateKind.values().length) {
                    LogE("ExecutePlaybackStep: Unexpected playback type " + actionIndex);
                } else {
                    ControlUpdateKind action = ControlUpdateKind.values()[actionIndex];

                    long instanceId = api.playbackStepInstanceData(currentStepIndex);
                    View view = viewsById.get(instanceId);

                    boolean isCheckedView = action == ControlUpdateKind.k_nButtonPress
                            || action == ControlUpdateKind.k_nSetValueText
                            || action == ControlUpdateKind.k_nSetValueDate
                            || action == ControlUpdateKind.k_nSetValueTime
                            || action == ControlUpdateKind.k_nSetValueBool
                            || action == ControlUpdateKind.k_nSetValueImage
                            || action == ControlUpdateKind.k_nSetValueLong
                            || action == ControlUpdateKind.k_SetValueMultiSelectCombo
                            || action == ControlUpdateKind.k_nAppendRepeatingElement
                            || action == ControlUpdateKind.k_nDeleteRepeatingElement
                            || action == ControlUpdateKind.k_GeoMapMarkerClicked;

                    // -1 means the step can run, 1 the control's view is missing, 2 it is hidden,
                    // 3 it is disabled. A value other than -1 goes to doPlaybackHandleError.
                    int reason = -1;
                    if (isCheckedView) {
                        // With no view of its own, the control may be a cell drawn inside a
                        // CanvasLayout. Only design kind 9 inside a top-level table of kind 3 is
                        // looked up; anything else keeps reason 1.
                        if (view == null) {
                            reason = 1;

                            if (instanceId != 0) {
                                int designData = api.designDataKind(instanceId);
                                if (designData == 9) {
                                    long tableId = api.parentTopLevelTableInstanceData(instanceId);
                                    int tableKind = api.designDataKind(tableId);
                                    if (tableKind == 3) {
                                        View tableView = viewsById.get(tableId);
                                        if (tableView != null && (tableView instanceof CanvasLayout)) {
                                            CanvasLayout layout = (CanvasLayout) tableView;
                                            CellStyle cs = layout.cellsByHandle.get(instanceId);
                                            // The cell may belong to the nested layout, so that
                                            // layout is searched when the outer one has no entry.
                                            if (cs == null && layout.nestedLayout != null) {
                                                layout = layout.nestedLayout;
                                                cs = layout.cellsByHandle.get(instanceId);
                                            }
                                            if (cs != null) {
                                                if (!cs.isVisible)
                                                    reason = 2;
                                                else if (!cs.isEnabled)
                                                    reason = 3;
                                                else
                                                    reason = -1;

                                                if (GetApi().playbackModeScrollToControls()) {
                                                    // The same cell is still highlighted, so only the
                                                    // 700 ms restore timer is restarted. Capturing its
                                                    // colour again would record the red highlight as the
                                                    // original.
                                                    if (actionQueue != null && actionQueue.progressView != null && actionQueue.progress == instanceId && actionQueue.progressView.equals(layout)) {
                                                        handler2.removeCallbacks(actionQueue);
                                                        handler2.postDelayed(actionQueue, 700);
                                                    } else {
                                                        // A different control is still highlighted, so its
                                                        // restore runs now to give it back its colour before
                                                        // the new highlight starts.
                                                        if (actionQueue != null) {
                                                            handler2.removeCallbacks(actionQueue);
                                                            actionQueue.run();
                                                        }
                                                        // Saved before painting, so DelayedViewUpdate can
                                                        // put the cell's own colour back after 700 ms. Alpha
                                                        // 127 of 255 makes the red about half transparent.
                                                        int textColor = cs.backgroundColor;
                                                        // Cells are drawn by the layout, not by views of
                                                        // their own, so the layout must be invalidated to
                                                        // show the new colour.
                                                        layout.setCellBackground(instanceId, Color.argb(127, 255, 0, 0));
                                                        layout.invalidate();
                                                        handler2 = new Handler();
                                                        actionQueue = new DelayedViewUpdate(layout, instanceId, textColor);
                                                        handler2.postDelayed(actionQueue, 700);
                                                    }

                                                    // cs.bounds are in the layout's scrolled content
                                                    // space. Adding the layout position and subtracting
                                                    // its scroll gives parent coordinates: left 40,
                                                    // layout left 10, scrollX 30 gives 20.
                                                    Rect r = new Rect(cs.bounds);
                                                    r.offset(layout.getLeft() - layout.getScrollX(), layout.getTop() - layout.getScrollY());
                                                    requestRectOnScreen(layout, r);
                                                } // scroll into view
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (view.getVisibility() != View.VISIBLE) {
                                reason = 2;
                            }
                            else if (!view.isEnabled()) {
                                reason = 3;
                            }
                            else {
                                reason = -1;
                            }

                            if (GetApi().playbackModeScrollToControls()) {
                                Rect r = new Rect();
                                view.getHitRect(r);

                                // Same view as the pending highlight: the timer is restarted and
                                // its saved background is kept.
                                if (actionQueue != null && actionQueue.view != null && actionQueue.view.equals(view)) {
                                    handler2.removeCallbacks(actionQueue);
                                    handler2.postDelayed(actionQueue,  700);
                                } else {
                                    if (actionQueue != null) {
                                        handler2.removeCallbacks(actionQueue);
                                        actionQueue.run();
                                    }
                                    // Kept so DelayedViewUpdate can restore the exact drawable,
                                    // not just a colour, once the highlight ends.
                                    Drawable backgroundDrawable = view.getBackground();
                                    view.setBackgroundColor(Color.argb(127, 255, 0, 0));
                                    handler2 = new Handler();
                                    actionQueue = new DelayedViewUpdate(view, backgroundDrawable);
                                    handler2.postDelayed(actionQueue, 700);
                                }
                                requestRectOnScreen(view, r);
                            }
                        }
                    }

                    // doPlaybackHandleError is called only when a problem was found. The step
                    // still runs if it returns false.
                    if (reason == -1 || !doPlaybackHandleError(reason)) {
                        LogW("DoPlayback_ExecuteNextStep ===> " + currentStepIndex);
                        api.reportPlaybackExecuting(currentStepIndex);
                        switch (action) {
                            case k_nButtonPress:
                            {
                                // A button with no view of its own is a table cell, so the click
                                // is replayed through its table.
                                if (view == null)
                                    playStepOnRow(instanceId);
                                else
                                    performPlaybackClick(instanceId, view);
                                break;
                            }
                            case k_GeoMapMarkerClicked: {
                                handleRowClick(instanceId, view);
                                break;
                            }
                            case k_nSetValueText: {
                                updateTextView(instanceId, view);
                                break;
                            }
                            case k_nSetValueDate: {
                                playStepRange(instanceId);
                                break;
                            }
                            case k_nSetValueTime: {
                                startPlaybackRange(instanceId);
                                break;
                            }
                            case k_nSetValueBool: {
                                performToggleClick(instanceId, view);
                                break;
                            }
                            case k_nSetValueImage: {
                                loadPreviewBitmap(instanceId, view);
                                break;
                            }
                            case k_nSetValueLong: {
                                updateProgressView(instanceId, view);
                                break;
                            }
                            case k_SetValueMultiSelectCombo: {
                                applyControlValue(instanceId, view);
                                break;
                            }
                            case k_nMessageBoxResult: {
                                completeStep();
                                break;
                            }
                            case k_nBackButton: {
                                handleBackPress();
                                break;
                            }
                            case k_nSubmitButton: {
                                submitButtonPressed();
                                break;
                            }
                            case k_nTabChange: {
                                showCurrentTab();
                                break;
                            }
                            case k_nSnapshot: {
                                resetPlayback2();
                                break;
                            }
                            case k_nAppendRepeatingElement: {
                                doPlaybackAppendRepeatingElement(instanceId, view);
                                break;
                            }
                            case k_nDeleteRepeatingElement: {
                                deleteRepeatingElement(instanceId,view);
                                break;
                            }
                            case k_nManualPageRefresh: {
                                reloadView();
                                break;
                            }
                            case k_nScanBarcodeResult: {
                                unlockActive();
                                break;
                            }
                            case k_nChooseImageResult: {
                                endPlaybackWait();
                                break;
                            }
                            case k_VideoRecordingResult: {
                                resetPlayback();
                                break;
                            }
                            case k_nUserChosenFileResult: {
                                stepPlayback();
                                break;
                            }
                            case k_nChooseDateResult: {
                                retryCurrentStep();
                                break;
                            }
                            case k_nChooseTimeResult: {
                                continuePlayback();
                                break;
                            }
                            default:
                                LogE("DoPlayback_ExecuteNextStep: Unexpected playback type " + action);
                                break;
                        } // end of switch action

                        // Runs after every executed step type, including the default branch.
                        refreshIfReady();
                    } // end of playback action
                } // end action index sanity check
            } // end the step is alive
        }

        LogI("DoPlayback_ExecuteNextStep: End");
    } // End of executePlaybackStep

    long[] changedInstanceIds = null;

    Handler handler2 = null;
    DelayedViewUpdate actionQueue = null;

    boolean awaitingChanges = false;

    private long dateStateLong;
    private int pickerHour;
    private int pickerMinute;
    private boolean setDefaultTime;

    void restoreTimePickerState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pickerHour = savedInstanceState.getInt("hour");
            pickerMinute = savedInstanceState.getInt("minute");
            setDefaultTime = savedInstanceState.getBoolean("setDefaultTime");

            // 0 means the date state has not been loaded yet, so it is fetched only once.
            if (dateStateLong == 0)
                dateStateLong = GetApi().loadInstanceDataInfo(8L);
        }
    }

    private boolean isPaused;
    private Uri pendingUri = null;

    void bindTimeButton(long instanceId, Button view) {
        if (view == null)
            return;

        int[] timeArray = scratchInts2;
        String timeString = GetApi().valueTime(instanceId, timeArray);
        // "$$ERROR$$" is 9 characters long. The bare marker shows empty text; otherwise only the
        // text after it is shown, so "$$ERROR$$bad" shows "bad".
        if (timeString != null && timeString.startsWith("$$ERROR$$")) {
            if (timeString.length() == 0 || timeString.equals("$$ERROR$$"))
                view.setText("");
            else
                view.setText(timeString.substring(9));
        }
        else if (timeString == null) {
            int hour = timeArray[0];
            int minute = timeArray[1];

            Calendar c = Calendar.getInstance();
            // Only the time part is formatted, so year, month and day are set to 0.
            c.set(0,  0,  0,  hour, minute, 0);
            String outputText = DateFormat.getTimeInstance(DateFormat.SHORT).format(c.getTime());
            view.setText(outputText);
        }
        else
            view.setText(timeString);

        // applyLayoutWidth does nothing when the button sits inside a CanvasLayout.
        CanvasLayout p = findContainerOf(view);
        applyLayoutWidth(view, p, instanceId);
    }

    private static final int CODE_17 = 0x11;
    private static final int ACTION_NONE = 0x00;
    private static final int ACTION_CLEAR = 0x0C;

    private static final int ACTION_TWO = 2;
    private static final int ACTION_FIVE = 5;
    private static final int ACTION_SIX = 6;
    private static final int ACTION_EIGHT = 8;
    /**
     * 17 + 1 = 18.
     */
    private static final int ACTION_EIGHTEENTH = CODE_17 + 1;
    /**
     * 2 + 2 = 4.
     */
    private static final int ACTION_FOUR = ACTION_TWO + ACTION_TWO;
    /**
     * 4 + 5 = 9.
     */
    private static final int ACTION_TENTH_A = ACTION_FOUR + 5;
    /**
     * 9 + 1 = 10.
     */
    private static final int ACTION_RESTORE = ACTION_TENTH_A + 1;

    void handleNfcState(WorkflowState state) {
        if (state != null && state.isNfcStart()) {
            // Fetched once and kept in a static field. NfcAdapter.getDefaultAdapter returns null
            // on devices without NFC.
            if (nfcAdapter == null)
                nfcAdapter = NfcAdapter.getDefaultAdapter(s_m_oApplicationContext);
            enableNfcForegroundDispatch();
        }
        else
            stopNdefPush(true);
    }

    private void rebuildPageWithFocus(long[] data, boolean rebuild) {
        buildPageWithFocus(data, rebuild);
    }

    static BillingManager purchaseHelper;

    void buildPageAll(long[] events) {
        buildPage(events, false, true, false);
    }

    /**
     * 0 gives "d", 1 gives "w", 2 gives "r". Any other mode is logged and falls back to "d".
     */
    String routeModeToParam(int mapRouteMode) {
        switch (mapRouteMode) {
            case 0:
                return "d";
            case 2:
                return "r";
            case 1:
                return "w";
            default:
                MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "MapRouteModeEnumToParamValue: Unknown route mode " + mapRouteMode);
                return "d";
        }
    }

    /**
     * Whether read access to the device's media (or external storage before API 33) is granted.
     */
    static boolean hasMediaReadPermission(Context context) {
        // From API 33 storage reading is split into three media permissions, and all three must be
        // granted. requestMediaReadPermission asks for the same set, so the two lists must be
        // changed together.
        if (Build.VERSION.SDK_INT >= 33) {
            return ActivityCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_AUDIO") == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_IMAGES") == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, "android.permission.READ_MEDIA_VIDEO") == PackageManager.PERMISSION_GRANTED;
        }
        return ActivityCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    static void requestMediaReadPermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity,
                Build.VERSION.SDK_INT >= 33
                        ? new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}
                        : new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                requestCode);
    }

    private byte[] pendingImageBytes = null;
    private String mImageKey = null;

    void applyCheckState(View view, long instanceId) {
        if (view instanceof CheckBox || view instanceof RadioButton) {
            CompoundButton checkView = (CompoundButton) view;
            setButtonDrawableForInstance(checkView, instanceId);
        }
        else if (view instanceof CheckMarkTextView) {
            CheckMarkTextView checkView = (CheckMarkTextView) view;
            setCheckMarkDrawableForInstance(checkView, instanceId);
        }
    }

    /**
     * Replays a recorded click (or long click) on a button-like view.
     */
    void performPlaybackClick(long instanceId, View view) {
        MobileTogetherCoreAPI api = GetApi();
        int kind = api.designDataKind(instanceId);

        // Only design kinds 9, 17, 15 and 18 can replay a click. Any other kind reports error 12
        // and the view is not touched.
        if (kind != 9
                && kind != 17
                && kind != 15
                && kind != 18)
            doPlaybackHandleError(12);
        else
        {
            boolean isLong = api.playbackStepButtonClickIsLong(currentStepIndex);
            // The static flag is true only while the synthetic click runs. This lets handlers tell
            // a replayed click from a user's.
            appendingRepeatingElement = true;
            if (!isLong)
                view.performClick();
            else
                view.performLongClick();
            appendingRepeatingElement = false;
        }
    }

    void endPlaybackWait() {
        GetApi().playbackChooseImageResult(currentStepIndex);
        refreshPlayback(true);
    }

    void playStepOnRow(long instanceId) {
        MobileTogetherCoreAPI api = GetApi();
        long cId = api.parentTopLevelTableInstanceData(instanceId);

        View obj = viewsById.get(cId);
        if (obj != null) {
            // The top-level table view is assumed to be a CanvasLayout; the cast throws otherwise.
            // Without a view for the table the step does nothing.
            CanvasLayout w = (CanvasLayout) obj;
            CellStyle cs = w.getCell(instanceId);

            boolean playbackClickIsLong = api.playbackStepButtonClickIsLong(currentStepIndex);
            appendingRepeatingElement = true;
            w.performCellAction(cs, instanceId, playbackClickIsLong);
            appendingRepeatingElement = false;
        }
    }

    void showMessageText(String string) {
        showToast(string);
    }

    void applyQueryResponse(int queryNeededFlag, String a, String[] b) {
        GetApi().setQueryAvailableProductsResponse(queryNeededFlag, a, b);
        refreshPlayback(true);
    }

    /**
     * Only one binary can wait at a time; a second call fails until mImageKey is cleared. An empty
     * string means success; any other result is an error text.
     */
    public String setPendingBinary(String s, String key) {
        if (mImageKey != null)
            return "Error - set binary pending";

        try {
            // Flag 0 is Base64.DEFAULT. Malformed input throws, and the exception text is returned
            // as the result.
            byte[] decoded = Base64.decode(s, 0);
            if (decoded == null)
                return "Error - decoding binary";

            pendingImageBytes = decoded;
            mImageKey = key;
            return "";
        }
        catch (Exception e) {
            return e.toString();
        }
    }

    /**
     * Replays a recorded click on a check box, toggle button or radio button.
     */
    void performToggleClick(long instanceId, View view) {
        int designData = GetApi().designDataKind(instanceId);
        if (designData != 16
                && designData != 24
                && designData != 8)
            doPlaybackHandleError(12);
        else {
            appendingRepeatingElement = true;
            view.performClick();
            appendingRepeatingElement = false;
        }
    }

    void refreshToggleLayout(ToggleButton toggleButton, long instanceId) {
        if (toggleButton != null) {
            if (GetApi().styleValueBool(instanceId, 9)) {
                toggleButton.requestLayout();

                CanvasLayout w = resolveContainer(toggleButton, instanceId);
                // applyLayoutWidth acts only on views outside a CanvasLayout, so it is called only
                // when none was found.
                if (w == null)
                    applyLayoutWidth(toggleButton, w, instanceId);
            }
        }
    }

    boolean inUpdateAutoTextSize = false;

    /**
     * Fits a view that is not inside a canvas layout to the available width.
     * @param view  The view to fit
     * @param v     The containing canvas layout; nothing is done unless it is null
     * @param instanceId  The instance id
     */
    void applyLayoutWidth(View view, CanvasLayout v, long instanceId) {
        if (v != null)
            return;

        // Guards against re-entry while the styles are applied and the view is measured below. The
        // flag is cleared once fitting is done.
        if (inUpdateAutoTextSize)
            return;

        if (view.getLayoutParams() == null)
            return;

        // Only views in a LinearLayout whose style value 9 is set are fitted.
        if (view.getLayoutParams() instanceof LinearLayout.LayoutParams
                && GetApi().styleValueBool(instanceId, 9)) {

            inUpdateAutoTextSize = true;

            applyStyle(view, v, instanceId, 12);
            applyStyle(view, v, instanceId, 41);

            view.forceLayout();
            view.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) view.getLayoutParams();
            int width;
            // True for both WRAP_CONTENT and MATCH_PARENT. Either way the usable width minus the
            // margins is used: 1080 with margins of 16 and 16 gives 1048. A fixed width is used as
            // it is.
            boolean matchParent = p.width == LayoutParams.WRAP_CONTENT || p.width == LayoutParams.MATCH_PARENT;
            if (!matchParent)
                width = p.width;
            else
                width = getDisplayMetrics().getUsableWidth(false, false) - p.leftMargin - p.rightMargin;

            CanvasLayout.fitViewToWidth(this, instanceId, view, width);

            inUpdateAutoTextSize = false;
        }
    }

    /**
     * Picks the vertical gravity for a text view, from its style or else from the
     * gravity first seen on a view of the same kind.
     * @param staticText may be null
     * @param instanceId  The instance
     * @return vertical gravity bits to pass to setGravity
     */
    int gravityFor(TextView staticText, long instanceId) {
        // Only "top", "bottom" and "middle" are recognised. Any other value falls through to the
        // cached gravity.
        String vertTextAlignment = GetApi().hasStyleValueText(instanceId, 25);
        if (vertTextAlignment != null && vertTextAlignment.length() > 0) {

            switch (vertTextAlignment) {
                case "top":
                    return Gravity.TOP;
                case "bottom":
                    return Gravity.BOTTOM;
                case "middle":
                    return Gravity.CENTER_VERTICAL;
            }
        }
        if (staticText != null) {
            int instanceKind = GetApi().designDataKind(instanceId);
            // Cached per design kind: the first view seen of a kind decides the gravity for every
            // later one of that kind. With no view and no style value the result is 0.
            int ind = actionRetryCounts.indexOfKey(instanceKind);
            if (ind < 0) {
                int gravity = staticText.getGravity() & Gravity.VERTICAL_GRAVITY_MASK;

                actionRetryCounts.put(instanceKind, gravity);
                return gravity;
            }
            else {
                return actionRetryCounts.valueAt(ind);
            }
        }
        return 0;
    }

    /**
     * Maps a design kind to the vertical gravity that gravityFor cached for it.
     */
    final LongSparseArray<Integer> actionRetryCounts = new LongSparseArray<>();

    void linkifyText(long instanceId, TextView boundTextView, String label) {
        int detectSetting = GetApi().labelLinkDetection(instanceId);
        if (detectSetting == 0)
            return;

        // 0 turns link detection off. 2 finds only links meant for a browser; any other value
        // finds them all.
        boolean browserOnly = detectSetting == 2;
        int linkCount = GetApi().labelLinkCount(instanceId, label, browserOnly);
        if (linkCount > 0) {
            SpannableString ss = SpannableString.valueOf(label);

            for (int i = 0; i < linkCount; i++) {
                // These calls take no instance id, so they refer to the links found by the
                // labelLinkCount call above. They must stay right after it. Offsets index into
                // label.
                int linkBegin = GetApi().labelLinkBeginOrEnd(i, true);
                int linkEnd = GetApi().labelLinkBeginOrEnd(i, false);

                String linkUrl = GetApi().labelLinkUrl(i);
                ss.setSpan(new URLSpan(linkUrl), linkBegin, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            boundTextView.setText(ss);

            // The movement method makes the URLSpans respond to taps. It is applied 200 ms after
            // the text is set.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    boundTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            }, 200);
        }
    }
}
