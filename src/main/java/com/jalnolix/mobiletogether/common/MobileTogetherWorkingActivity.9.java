package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.jalnolix.mobiletogether.R;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

    class ViewClickListener extends ClickableBase implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            MobileTogetherActivityBase.LogI("1", "onClick");
            handleClick(v, false);
        }
    }

    // -2: no recording or playback step active
    static int currentStepIndex = -2;
    static class ViewHolder {
        View view;

        private ViewHolder(final View view) {
            this.view = view;
        }
    }

    static boolean suspendedFlagD;
    static boolean itemSelectedPending;

    private static final int ACTION_EIGHTEENTH = 18;
    private static final int ACTION_EIGHTH = 8;
    private static final int CODE_28 = 28;
    private static final int REQUEST_CODE_97 = 97;
    private static final int ACTION_NINTH = 9;
    private static final int ACTION_ELEVENTH = 11;

    private static final int ACTION_NONE = 0;
    private static final int ACTION_FIRST = 1;

    static boolean inTaskUpdate;

    private static final int ACTION_FOUR = 4;
    private static final int ACTION_FIFTH = 5;

    static BillingManager purchaseHelper;

    static final int[] scratchInts = new int[4];
    static final long[] longTripleBuffer = new long[3];
    private static final int NO_VALUE = -1;

    // launcher icon
    private static int launcherIconHeight = NO_VALUE;

    static LocationTracker currentItem = null;

    static SparseArray<AudioPlayer> activePlayers = new SparseArray<>();
    static AudioRecorder videoPlayer = null;

    static NfcAdapter nfcAdapter = null;

    private int year;
    private int month;
    private int day;
    private int pickerHour;
    private int pickerMinute;
    private boolean pickerPending;

    private Uri pendingUri = null;

    /**
     * viewIds and viewsById are kept as inverses: onAddView writes both and releaseView removes
     * from both. dumpInstanceData reports any mismatch between them.
     */
    final NodeCache viewIds = new NodeCache();
    final LongSparseArray<View> viewsById = new LongSparseArray<>();

    private final ArrayList<Long> idList = new ArrayList<>();

    private boolean inActionHandlingAudioVideo = false;

    boolean activityWasPaused = false;
    private Handler handler = null;
    private ActionHandler deferredRunnable = null;
    private boolean timerDuringActionHandling = false;

    long[] changedInstanceIds = null;

    String activeSolutionDesignPath = "";

    /**
     * code is the saved scroll offset, flag adds the loading view height, and id is the instance
     * whose serialized scroll info is cleared on restore.
     */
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

    enum VerificationState {
        k_nVerificationNone,
        k_nVerificationOk,
        k_nVerificationNok
    }

    static class ItemInfo {
        private int id;
        private int type;
        private String text;
        private int offset;
        private int length;

        ItemInfo(int id, int type, String text, int offset, int length) {
            this.id = id;
            this.type = type;
            this.text = text;
            this.offset = offset;
            this.length = length;
        }

        int getType() {
            return type;
        }

        String getText() {
            return text;
        }

        int getId() {
            return id;
        }

        int getLength() {
            return length;
        }

        int getOffset() {
            return offset;
        }
    }

    boolean awaitingChanges = false;

    int subActivityHeight = -1;
    boolean mainHadRefresh = false;
    boolean mainHadSubmit = false;

    Set<TableAbsoluteLayout> layoutViews = new HashSet<>();
    Set<ContextView> activeViews = new HashSet<>();
    ArrayList<GeoMapView> mapViews = new ArrayList<>();

    private final AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue();

    private int lastTouchX = 0;
    private int actionCounter = 0;
    private String currentTabTitle = null;
    private int activeIndex = -1;
    HashMap<View, ScrollState> scrollPositions = new HashMap<>();
    ArrayList<View> pendingViews = new ArrayList<>();
    private DatePickers.LayoutState pendingDate = null;

    final LongSparseArray<Drawable> drawablesById = new LongSparseArray<>();
    final LongSparseArray<Integer> integersById = new LongSparseArray<>();

    boolean continueActionHandling = false;

    boolean continueActionHandlingAfterUpdateDisplay = false;
    boolean mustCheckOrientationWhenActionsAreHandled = false;
    boolean mustRebuildLayoutWhenActionsAreHandled = false;
    private Intent pendingIntent3 = null;

    private long activeNodeId = -1;
    private long lastActionId = -1;

    private boolean isPaused2 = false;

    /**
     * Returns "" when no view is registered for nodeId or the name is unknown. Booleans are
     * rendered as "true"/"false", and positions are screen coordinates, with X at index 0 and Y at
     * index 1.
     */
    String GetAttributeForPlaybackSnapshot(long nodeId, String name) {
        String attr = "";
        View v = viewsById.get(nodeId);
        if (v != null) {
            switch (name) {
                case "Enabled": {
                    attr = v.isEnabled() + "";
                }
                break;
                case "Visible": {
                    attr = (v.getVisibility() == View.VISIBLE) + "";
                }
                break;
                case "Width": {
                    attr = v.getWidth() + "";
                }
                break;
                case "Height": {
                    attr = v.getHeight() + "";
                }
                break;
                case "PosX":
                case "PosY": {
                    int coordinate = 0;
                    if (!name.equals("PosX")) {
                        coordinate = 1;
                    }
                    int[] MapScreenPositions = new int[2];
                    v.getLocationOnScreen(MapScreenPositions);
                    attr = MapScreenPositions[coordinate] + "";
                }
                break;
                default: {
                    LogE("GetAttributeForPlaybackSnapshot: Unknown attribute name " + name);
                    break;
                }
            }
        }
        return attr;
    }

    /**
     * The rebuild gets true as its first argument only when the orientation check alone was
     * requested, not a full rebuild. With no current page view, the continuation flag is cleared
     * before updateDisplay runs.
     */
    boolean refreshOverlay(boolean continueActionHandling) {
        continueActionHandlingAfterUpdateDisplay = continueActionHandling;
        if (continueActionHandling) {
            if (mustCheckOrientationWhenActionsAreHandled || mustRebuildLayoutWhenActionsAreHandled) {
                rebuildLayout(!mustRebuildLayoutWhenActionsAreHandled, false);
            }

            View currentPageView = getCurrentPageView();
            if (currentPageView != null) {
                currentPageView.invalidate();
            }
            else{
                continueActionHandlingAfterUpdateDisplay = false;
            }
        }
        return updateDisplay();
    }

    /**
     * A size mismatch is reported once at the top. Each entry whose reverse lookup does not return
     * the same view adds its own error element.
     */
    String dumpInstanceData() {
        String res;
        if (viewIds.size() != viewsById.size())
            res = "<DumpView2InstanceData><Error reason='different map sizes'/>";
        else
            res = "<DumpView2InstanceData>";
        for (Map.Entry<View, Long> entry : viewIds.entrySet()) {
            View view = entry.getKey();
            Long id = entry.getValue();
            View v2 = viewsById.get(id);
            if (v2 == null || !v2.equals(view)) {
                res += "<Error reason='no view for instancedata'/>";
                continue;
            }
            res += "<Dump InstanceData='" + id.toString() + "' View='" + view.getClass().getSimpleName() + "'/>";
        }

        res += "</DumpView2InstanceData>";
        return res;
    }

    /**
     * The view-specific cleanup runs while the view is still registered; the map entries are
     * removed last. An id of 0 skips deleteFinally, but map entries under 0 are still removed.
     */
    void releaseView(View v, long id) {
        releaseImageView(v);

        if (v instanceof MyVideoView)
            ((MyVideoView) v).clearPlayback();

        if (v instanceof MyEditText) {
            ((MyEditText) v).unbind();
        }

        if (id != 0L) {
            GetApi().deleteFinally(id);
        }

        if (v instanceof GeoMapView) {
            ((GeoMapView) v).enableMyLocation(false);
            mapViews.remove(v);
        }

        viewIds.remove(v);
        viewsById.remove(id);
        drawablesById.remove(id);
    }

    /**
     * The result is {errorText, returnValue}. Controls 0 to 4 read the state, position, duration
     * and video size. Any other control leaves both entries null.
     */
    Object MakeVideoCallback(long id, int control) {
        String errorText = null;
        String returnValue = null;
        View v = viewsById.get(id);
        if (v != null && v instanceof VideoView) {
            MyVideoView videoView = (MyVideoView) v;
            switch (control) {
                case 0: {
                    returnValue = videoView.isMediaPlaying() ? "1" : "0";
                    break;
                }
                case 1:
                    returnValue = videoView.getCurrentPosition() + "";
                    break;
                case 2:
                    returnValue = videoView.getDuration() + "";
                    break;
                case 3:
                    returnValue = videoView.videoWidth + "";
                    break;
                case 4:
                    returnValue = videoView.videoHeight + "";
                    break;
            }
        } else {
            errorText = getString(R.string.mobcore_VideoControlNotFound);
        }

        return new Object[]{errorText, returnValue};
    }

    /**
     * Foreground dispatch is always disabled. A sub-activity that is not force-closed returns
     * early, which keeps the push message and the static adapter for the parent activity.
     */
    public void stopNdefPush(boolean forceClose) {
        if (nfcAdapter != null) {
            disableNfcForegroundDispatch();
            if (!forceClose && isSubActivity())
                return;

            try {
                nfcAdapter.setNdefPushMessage(null, this);
                nfcAdapter.setOnNdefPushCompleteCallback(null, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        nfcAdapter = null;
    }

    /**
     * The result is {errorText, returnValue}, and at most one of them is set. Control 3 only
     * reports whether a recorder exists and ignores recorderId. Control 0 on a missing player
     * reports "0" instead of an error.
     */
    Object MakeAudioCallback(int recorderId, int control) {
        String errorText = null;
        String returnValue = null;
        if (control == 3) {
            returnValue = videoPlayer != null ? "1" : "0";
        } else {
            AudioPlayer player = activePlayers.get(recorderId);
            if (player == null) {
                if (control == 0) {
                    returnValue = "0";
                } else {
                    errorText = getString(R.string.mobcore_ErrorAudioPlayerNotStarted);
                }
            } else {
                switch (control) {
                    case 0: {
                        returnValue = player.isPlaying() ? "1" : "0";
                        break;
                    }
                    case 1: {
                        int pos = player.getCurrentPosition();
                        // A negative position is reported as 0.
                        if (pos < 0)
                            pos = 0;
                        returnValue = pos + "";
                        break;
                    }
                    case 2:
                        returnValue = player.getDuration() + "";
                        break;
                }
            }
        }

        return new Object[]{errorText, returnValue};
    }

    /**
     * The search starts at the parent, so a control that is itself a table is never returned.
     */
    static TableAbsoluteLayout findContainerOf(View control) {
        return control != null ? findNearestTable(control.getParent()) : null;
    }

    void applyAttribute(long np, String attrName) {
        if (!isActionHandlingActive() && !IsShowingDialog()) {
            hideProgressState();
            playSequence(GetApi().onAttributeChange(np, attrName));
        } else {
            // queue the change under a new event id until action handling is finished
            long eventId = pendingActions2.delayMillis;
            pendingActions2.delayMillis = eventId + 1;
            GetApi().deferAttributeChange(np, eventId);
            pendingActions2.queueVideoError(eventId, attrName);
        }
    }

    /**
     * An id of 0 means there is no control, and nothing is requested.
     */
    void initialControlWidthOrHeight(long np, boolean isHeight) {
        if (np == 0L) return;
        long[] idsAction = GetApi().initControlSize(np, isHeight);
        if (idsAction != null) {
            hideProgressState();
            playSequence(idsAction);
        }
    }

    /**
     * Nothing is shown when the view is null or has no date picker arguments.
     */
    void showDialogFor(View v) {
        if (v == null)
            return;
        final Bundle args = getDatePickerArguments(viewIds.getViewId(v));
        if (args == null)
            return;
        showDialog(ACTION_EIGHTEENTH, args);
    }

    /**
     * Returns null when the media file could not be created or FileProvider rejects it.
     */
    private Uri getSharedFileUri(int code) {
        File imageFile = createMediaFile(code); // Continue only if the File was successfully created

        Uri outputFileUri = null;

        if (imageFile != null) {
            try {
                outputFileUri = FileProvider.getUriForFile(getCurrentActivity(), MobileTogetherAppBase.GetInstance().GetFileProviderAuthority(), imageFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return outputFileUri;
    }

    /**
     * Without a running tracker, a temporary one serves the request and is stopped right away.
     */
    void runPlaybackTask(long id) {
        if (currentItem != null) {
            currentItem.handleRequest(id, GetApi());
        } else {
            final LocationTracker task = new LocationTracker();
            task.handleRequest(id, GetApi());
            task.stopTracking();
        }
    }

    void stopPlaybackTest() {
        String msg = getResourceString(R.string.playback_message_stop_aborted);
        stopPlayback(msg);
        GetApi().ClearPlaybackTestRuns();
    }

    /**
     * With a null array no result is set, and any result set earlier stays in place.
     */
    void returnChangedInstanceData(long[] arrChangedInstanceData) {
        if (arrChangedInstanceData != null) {
            Intent result = new Intent();
            result.putExtra("ArrChangedInstanceData", arrChangedInstanceData);
            setResult(RESULT_OK, result);
        }
    }

    /**
     * A given control takes precedence over the id. A container id of 0 from the API means there
     * is no container, and null is returned.
     */
    private TableAbsoluteLayout resolveContainer(View control, long instanceDataIdOfContainer) {
        TableAbsoluteLayout parent = null;
        if (control != null)
            parent = MobileTogetherWorkingActivity.findContainerOf(control);
        else {
            long id2 = GetApi().getContainerId(instanceDataIdOfContainer);
            if (id2 != 0)
                parent = (TableAbsoluteLayout) viewsById.get(id2);
        }
        return parent;
    }

    /**
     * Both maps must stay inverse to each other. A conflicting earlier mapping is only logged; the
     * new pair still overwrites it in both maps.
     */
    void onAddView(View view, long id) {
        if (viewIds.containsKey(view) && viewIds.getViewId(view) != id) {
            MobileTogetherActivityBase.LogE("mobiletogether", "Error1 in onAddView");
        }
        if (viewsById.indexOfKey(id) >= 0 && viewsById.get(id) != view) {
            MobileTogetherActivityBase.LogE("mobiletogether", "Error2 in onAddView");
        }
        // expose the instance id to test automation
        if (MobileTogetherActivityBase.s_m_bIsAppiumEnabled && id != -1L && view != null
                && MobileTogetherActivityBase.GetApiWithoutWorkflow().isTestAutomationActive() && !(view instanceof LoadingTextView)) {
            view.setContentDescription(GetApi().getContentDescription(id));
        }
        viewIds.put(view, id);
        viewsById.put(id, view);
    }

    /**
     * The event always counts as handled. A click rejected while actions are being handled is
     * queued for replay instead of dropped.
     */
    boolean onSubmitButtonPressed(boolean checkBlocked) {
        if (canApplyViews((ViewHolder[]) null) && (!checkBlocked || !isSubmitBlocked())) {
            submitPage();
            return true;
        }
        LogW("IGNORE onOptionsItemSelected - OnSubmitButtonPressed");
        if (isActionHandlingActive()) {
            pendingActions2.queueSubmitButtonClick();
        }
        return true;
    }

    void focusCurrent(boolean immediately) {
        View oldFocus = getCurrentFocus();
        saveViewStateOfTab(immediately, oldFocus, false);
    }

    // scrollpositions
    FixedHeightScrollView getRowForView(long id) {
        View v = viewsById.get(id);
        FixedHeightScrollView svOuter = null;
        if (v != null && v.getParent() != null && (v.getParent() instanceof FixedHeightScrollView))
            svOuter = (FixedHeightScrollView) v.getParent();
        else if (v instanceof TableAbsoluteLayout) { //id is id of container
            for (int i = 0; i < ((TableAbsoluteLayout) v).getChildCount(); ++i) {
                View child = ((TableAbsoluteLayout) v).getChildAt(i);
                if (child instanceof FixedHeightScrollView) {
                    svOuter = (FixedHeightScrollView) child;
                    break;
                }
            }
        }
        return svOuter;
    }
    /**
     * A ContextView is skipped even though it is a TableAbsoluteLayout, so the search continues to
     * the next ancestor.
     */
    static TableAbsoluteLayout findNearestTable(ViewParent parent) {
        while (true) {
            if (parent == null) {
                return null;
            }
            if ((parent instanceof TableAbsoluteLayout) && !(parent instanceof ContextView)) {
                return (TableAbsoluteLayout) parent;
            }
            parent = parent.getParent();
        }
    }

    int getNfcDisabledMessage(int code) {
        if (code == 41) {
            return R.string.nfc_service_disabled_msg;
        }
        return R.string.nfc_service_disabled_push_msg;
    }

    // the frame is the parent or the grandparent of the view
    ControlFrame findFrameForView(long id) {
        View v = viewsById.get(id);
        ViewParent parent = (v != null) ? v.getParent() : null;
        if (parent instanceof ControlFrame) {
            return (ControlFrame) parent;
        }
        ViewParent grandParent = (parent != null) ? parent.getParent() : null;
        if (grandParent instanceof ControlFrame) {
            return (ControlFrame) grandParent;
        }
        return null;
    }

    /**
     * Code 27 selects the message that requires GPS, 25 and 46 the general one, and every other
     * code the GPS one.
     */
    int getLocationDisabledMessage(int code) {
        if (code == 27) {
            return R.string.location_service_disabled_needed_gps_msg;
        }
        if (code != 25 && code != 46) {
            return R.string.location_service_disabled_gps_msg;
        }
        return R.string.location_service_disabled_msg;
    }

    void executeSubmitButtonPressed() {
        LogE("Executing OnSubmitButtonPressed");
        onSubmitButtonPressed(false);
    }

    void handleNfcMessage(MobileTogetherNfcMessage message) {
        if (!isActionHandlingActive() && !IsShowingDialog()) {
            hideProgressState();
            playSequence(message.process(GetApi()));
        } else {
            pendingActions2.queueNfcMessage(message);
        }
    }

    void addChildView(View view, TableAbsoluteLayout parent, long id, int index) {
        insertChildView(view, parent, id, index, null);
    }

    /**
     * inJustDecodeBounds reads only the dimensions, so no bitmap is allocated. The height is
     * cached statically. If decoding fails, outHeight is -1, which equals NO_VALUE, so the next
     * call tries again.
     */
    static int getIconHeight(Context context) {
        if (launcherIconHeight == NO_VALUE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            int iconId = MobileTogetherAppBase.GetInstance().GetResourceId_LauncherIcon();
            BitmapFactory.decodeResource(context.getResources(), iconId, options);
            launcherIconHeight = options.outHeight;
        }
        return launcherIconHeight;
    }

    // requires the currentpageview to be initialized
    void restoreScrollPosition(final boolean select, final boolean doApi) {
        final int activeIndex = this.activeIndex;
        if (activeIndex == -1) {
            return;
        }

        final WorkingScrollView scroller = getCurrentPageView();
        if (scroller == null)
            return;
        if (scroller.getViewTreeObserver() == null)
            return;
        // The listener removes itself only once the layout has run with no task active and the
        // activity not finishing; until then it stays registered and retries on each later layout
        // pass. Scrolling and visibility checks need laid-out views, which is why the work waits
        // for a layout pass.
        scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (m_Task != null || isFinishing()) {
                    MobileTogetherActivityBase.LogW("MobileTogether", "ignore restoreScrollPosition");
                    return;
                }
                View currentPageView = getCurrentPageView();
                View scrollView = (currentPageView != null) ? currentPageView : scroller;
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (MobileTogetherWorkingActivity.this.activeIndex != -1) {
                    // activeIndex is reused here as the saved vertical scroll offset. It is reset
                    // to -1 so the offset is applied only once, even if another layout pass
                    // follows.
                    scrollView.scrollTo(0, MobileTogetherWorkingActivity.this.activeIndex);
                    scrollView.setVerticalScrollBarEnabled(true);
                    MobileTogetherWorkingActivity.this.activeIndex = -1;
                }

                // The playback selection is set to (-1, 0) before focus and scroll restoring and
                // to (-1, -1) afterwards, but only for a main activity that is not the current
                // activity.
                boolean canDoApi = doApi && !isSubActivity() && MobileTogetherWorkingActivity.getCurrentActivity() != MobileTogetherWorkingActivity.this;
                if (canDoApi) {
                    GetApi().setPlaybackSelection(-1, 0);
                }
                View v = null;
                Long id = GetApi().getFocusedInstanceId();
                if (id != 0L) {
                    v = viewsById.get(id);
                }
                if (v != null) {
                    View focus = getCurrentFocus();

                    Rect scrollBounds = new Rect();
                    scrollView.getHitRect(scrollBounds);
                    // getLocalVisibleRect overwrites scrollBounds and returns true when any part
                    // of v is visible. Only a visible view takes focus; otherwise an edit text
                    // that holds focus loses it.
                    if (v.getLocalVisibleRect(scrollBounds)) {
                        if (focus == null || !focus.equals(v))
                            v.requestFocus();

                        if (select && (v instanceof EditText)) {
                            EditText edittext = (EditText) v;
                            String text = edittext.getText().toString();
                            if (currentTabTitle != null && !currentTabTitle.equals(text))
                                edittext.setText(currentTabTitle);
                            if (lastTouchX >= 0 && actionCounter >= 0)
                            {
                                // Both selection bounds are clamped to the text read before
                                // setText. For example, lastTouchX 5 and actionCounter 12 on
                                // "hello" select 5..5. A negative value in either field skips the
                                // selection entirely.
                                int start = Math.min(lastTouchX, text.length());
                                int stop = Math.min(actionCounter, text.length());
                                edittext.setSelection(start, stop);
                            }
                        }
                    } else {
                        if (focus instanceof MyEditText)
                            focus.clearFocus();
                    }
                }
                for (Map.Entry<View, ScrollState> entry : scrollPositions.entrySet()) {
                    // Views released since their position was saved are no longer in viewIds. They
                    // are skipped rather than scrolled.
                    if (!viewIds.containsKey(entry.getKey())) {
                        LogE("ignore table scrolling");
                        continue;
                    }

                    if (entry.getKey() instanceof HorizontalScrollView) {

                        GetApi().setExternalInfoToSerialize(entry.getValue().id, "ScrollX", null);

                        entry.getKey().scrollTo(entry.getValue().code, 0);
                    }
                    if (entry.getKey() instanceof FixedHeightScrollView) {
                        int scrollDiff = entry.getValue().code;
                        // When flag is set, the height of the first LoadingTextView that scrolls
                        // down is added. For example, a saved offset of 200 and a loading view 48
                        // pixels high scroll to 248.
                        if (entry.getValue().flag) {
                            View container = ((FixedHeightScrollView) entry.getKey()).getChildAt(0);

                            // A ContextView child is not searched; the scroll view's parent is
                            // searched instead.
                            if (container instanceof ContextView)
                                container = (View) entry.getKey().getParent();
                            // add the height of the first loading text view that scrolls down
                            View bestChild = container;
                            if (bestChild instanceof TableAbsoluteLayout) {
                                Iterator<View> it = ((TableAbsoluteLayout) bestChild).childViews.iterator();
                                while (it.hasNext()) {
                                    View tv = it.next();
                                    if ((tv instanceof LoadingTextView) && ((LoadingTextView) tv).scrollsDown) {
                                        scrollDiff += tv.getHeight();
                                        break;
                                    }
                                }
                            }

                        }
                        GetApi().setExternalInfoToSerialize(entry.getValue().id, "ScrollY", null);
                        entry.getKey().scrollTo(0, scrollDiff);

                    }
                }
                // Saved positions are consumed once; a later layout pass starts with an empty map.
                MobileTogetherWorkingActivity.this.scrollPositions.clear();
                if (canDoApi) {
                    GetApi().setPlaybackSelection(-1, -1);
                }
            }
        });
    }

    /**
     * Only control types 10 and 11 accept playback step data. A spinner with a custom adapter or
     * any other view reports error 12. A value that is missing or already selected reports error
     * 14.
     */
    void handleTextInput(long control, View view) {
        MobileTogetherCoreAPI api = GetApi();
        int controlType = api.getControlType(control);
        if ((controlType == 10) || (controlType == 11)) {
            String data = api.getPlaybackStepData(MobileTogetherWorkingActivity.currentStepIndex);
            if (view instanceof MultiSelectSpinner) {
                MultiSelectSpinner spinner = (MultiSelectSpinner) view;
                if (!spinner.customAdapter) {
                    CheckableSpinnerAdapter adapter = (CheckableSpinnerAdapter) spinner.getAdapter();
                    int position = adapter.getPosition(data);
                    if ((position >= 0) && (position != spinner.getSelectedItemPosition())) {
                        // The pending flag is raised before setSelection, which may fire the
                        // item-selected callback.
                        MobileTogetherWorkingActivity.itemSelectedPending = true;
                        spinner.setSelection(position);
                    } else {
                        doPlaybackHandleError(14);
                    }
                } else {
                    doPlaybackHandleError(12);
                }
            } else if (view instanceof TextView) {
                ((TextView) view).setText(data);
            } else {
                doPlaybackHandleError(12);
            }
        } else {
            doPlaybackHandleError(12);
        }
    }

    /**
     * The flag is set only for the duration of this switch. Stopping keeps the recorder object, so
     * MakeAudioCallback control 3 still reports "1" after a stop.
     */
    void toggleAudioPlayer(long type) {
        inActionHandlingAudioVideo = true;
        switch ((int) type) {
            case 0: {
                updateRecorderControls();
                videoPlayer = new AudioRecorder();
                videoPlayer.startRecording();
                break;
            }
            case 1: {
                if (videoPlayer != null) {
                    videoPlayer.stop();
                    videoPlayer.reset();
                    updateRecorderControls();
                }
                break;
            }
        }
        inActionHandlingAudioVideo = false;
    }

    /**
     * Checks run in priority order: an async progress sub-page ignores back; a running task may be
     * cancelled; otherwise the views are applied, or the press is queued while actions are
     * handled.
     */
    void handleBackPressed(boolean immediately) {
        if (GetApi().onAsyncProgressSubPage()) {
            LogW("IGNORE onBackPressed (IsOnAsyncProgressSubPage)");
        } else if (m_Task != null) {
            if (m_Task.isProgressNeeded() && GetApi().cancelButtonPressed()) {
                m_Task.cancelTask(false);
            } else {
                LogW("IGNORE onBackPressed (m_Task != null)");
            }
        } else {
            if (!canApplyViews((ViewHolder[]) null)) {
                LogW("IGNORE onBackPressed");
                if (isActionHandlingActive()) {
                    pendingActions2.queueBackButtonClick(immediately);
                }
                return;
            }
            applyAndRefresh(immediately);
        }

    }

    /**
     * Hidden views are ignored. The window's soft input mode is also set, so the keyboard stays
     * visible.
     */
    void showKeyboard(View edittext) {
        if (edittext != null && edittext.getVisibility() == View.VISIBLE) {
            edittext.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(edittext, InputMethodManager.SHOW_IMPLICIT);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    void showMessage(int resId) {
        requestMediaPermission(this, resId);
    }

    /**
     * Steps are shown 1-based. For example, index 2 gives step 3, which counts as 2 done until the
     * current step is finished. Done steps are capped at the total, and both run counts are shown
     * as at least 1.
     */
    void updateSubtitle() {
        final ActionBar actionBar = getCompatActivity().getSupportActionBar();
        if (actionBar == null)
            return;
        if (currentStepIndex != -2) {
            int step = currentStepIndex >= 0 ? currentStepIndex + 1 : 0;

            int totalNrSteps = GetApi().getPlaybackStepCount();
            int doneNrSteps = GetApi().isCurrentStepDone() ? step : step - 1;
            doneNrSteps = Math.min(doneNrSteps, totalNrSteps);
            int x = GetApi().GetCurrentPlaybackTestRunCount();
            int y = GetApi().GetPlaybackTestRunCount();
            x = Math.max(x, 1);
            y = Math.max(y, 1);
            String subtitle = getResourceString(R.string.mobcore_StepNofMShort);
            subtitle = subtitle.replace("{x}", String.valueOf(x));
            subtitle = subtitle.replace("{y}", String.valueOf(y));
            subtitle = subtitle.replace("{n}", String.valueOf(doneNrSteps));
            subtitle = subtitle.replace("{m}", String.valueOf(totalNrSteps));
            actionBar.setSubtitle(subtitle);
        } else {
            updateSubtitle(GetApi().getCurrentPage());
        }
    }

    void resetPlayback2() {
        GetApi().resetPlayback();
        refreshLayout();
    }

    /**
     * The page view is used as a fallback only when nothing has focus and the caller asks for it.
     */
    void hideKeyboard(boolean fallBackOnCurrentView) {
        View v = getCurrentFocus();
        if (v == null && fallBackOnCurrentView) {
            v = getCurrentPageView();
        }
        if (v != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

}
