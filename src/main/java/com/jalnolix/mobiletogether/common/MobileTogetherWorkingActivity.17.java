package com.jalnolix.mobiletogether.common;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int CODE_17 = 17;
    static final int REQUEST_CODE_18 = 18;

    static final int RESULT_OK_CODE = 0;

    private static final int CODE_87 = 87;

    private static final int REQUEST_CODE_88 = 88;
    private static final int REQUEST_CODE_92 = 92;
    private static final int REQUEST_CODE_97 = 97;
    static final int REQUEST_CODE_100 = 100;
    private static final int ACTION_FIRST = 0;
    private static final int ACTION_SECOND = 1;
    private static final int ACTION_FIFTH = 4;
    private static final int REQUEST_CODE_21 = 21;
    private static final int ACTION_SIXTH = 5;
    private static final int ACTION_CODE_FIVE = 5;
    private static final int OPTION_FIVE = 5;
    private static final int ACTION_CODE_EIGHT = 8;
    private static final int CODE_28 = 28;
    private static final int ACTION_NINTH = 9;
    private static final int ACTION_ELEVENTH = 11;
    private static final int DIALOG_DATE_PICKER = 31;
    private static final int CODE_16 = 16;
    private static final int REQUEST_CODE_RECORD_VIDEO = 12;

    static BillingManager purchaseHelper;
    private static int defaultState = 1;
    private static int textSizeStep2 = 2;
    static final int[] scratchInts = new int[4];
    static final int[] scratchInts8 = new int[8];
    static final long[] longTripleBuffer = new long[3];


    class DialogChoiceListener implements DialogInterface.OnClickListener {
        int choice;

        DialogChoiceListener(int index) {
            choice = index;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // In close mode 2, the negative button cancels a pending finish, including one started
            // from the Home button.
            if (GetApi().getCloseMode() == 2 && which == DialogInterface.BUTTON_NEGATIVE) {
                finishRequested = false;
                fromHomeButton = false;
            }

            // Dialog 20 is removed before the choice is forwarded, so the API can open a new
            // dialog in response.
            removeDialog(20);
            GetApi().onDialogChoice(choice);
            refreshPlayback(true);
        }

    }

    static class ViewHolder {
        View view;

        private ViewHolder(View v) {
            view = v;
        }
    }

    static class ViewIdMap extends HashMap<View, Long> {

        private long lookupViewId(View v) {
            return getViewId(v);
        }

        /**
         * Views without a registered id map to 0.
         */
        long getViewId(View v) {
            Long resId = super.get(v);
            return resId != null ? resId.longValue() : 0;
        }
    }

    static LocationTracker currentItem = null;
    private long dateStateLong;
    private int lastTab;
    private int month;
    private int day;
    private int pickerHour;
    private int pickerMinute;
    private boolean isPaused;
    private boolean setDefaultTime;
    private Uri pendingUri = null;
    private String lastMediaFilePath = null;
    final ViewIdMap viewIds = new ViewIdMap();
    final LongSparseArray<View> viewsById = new LongSparseArray<View>();
    private final ArrayList<Long> idList = new ArrayList<Long>();
    boolean activityWasPaused = false;
    String activeSolutionDesignPath = "";
    Handler handler2 = null;
    boolean mainHadRefresh = false;

    private ControlUtils.IntTriple pendingDate = null;
    final LongSparseArray<Drawable> drawablesById = new LongSparseArray<Drawable>();
    final LongSparseArray<Integer> integersById = new LongSparseArray<Integer>();
    final ViewHolder[] viewHolders = new ViewHolder[] { new ViewHolder(null) };
    boolean continueActionHandling = false;
    boolean mustRebuildLayoutWhenTaskIsFinished = false;
    boolean mustCheckOrientationWhenActionsAreHandled = false;
    boolean mustRebuildLayoutWhenActionsAreHandled = false;
    boolean mustScrollPageAfterLayout = false;
    View.OnTouchListener touchListener2 = null;
    private boolean isShortcutStarted = false;
    private Intent pendingResultIntent = null;
    private long currentItemId = -1L;
    private long lastItemId = -1L;

    boolean continueWithHelp(MobileTogetherActivityBase.WorkflowEndMode endMode) {
        // Expected layout is name, address, port, "1" for SSL, then any number of input
        // parameters. At least four entries are required.
        String[] queryParams = GetApi().getPendingStartParameters();
        if (queryParams == null) {
            return false;
        }
        else {
            String serverName = queryParams[0];
            String serverAddress = queryParams[1];
            String serverPort = queryParams[2];
            boolean useSsl = queryParams[3].equals("1");

            ArrayList<String> inputParams = new ArrayList<String>();
            for (int i = 4; i < queryParams.length; i++) {
                inputParams.add(queryParams[i]);
            }

            boolean settingsChanged = false;
            AppSettings appSettings = AppSettings.getInstance();
            // The server is matched by address. A new entry takes the first parameter as its name.
            AppSettings.ServerEntry se = appSettings.findServerByAddress(serverAddress);
            if (se == null) {
                se = appSettings.addServer();
                se.name = serverName;
                settingsChanged = true;
            }

            if (!serverAddress.equals(se.address) || !serverPort.equals(se.port) || useSsl != se.useSsl) {
                se.address = serverAddress;
                se.port = serverPort;
                se.useSsl = useSsl;
                settingsChanged = true;
            }

            // The design is looked up under the same first parameter. A newly added one is marked
            // as a docker solution, and its files are fetched.
            AppSettings.DesignEntry de = se.findDesign(serverName);
            if (de == null) {
                de = se.addDesign(serverName);
                de.isDockerSolution = true;
                se.mustFetchDesignFiles = true;
                settingsChanged = true;
            }

            // Settings are written only when an entry was added or changed.
            if (settingsChanged) {
                appSettings.saveSettings(false);
            }

            MobileTogetherActivityBase.s_m_sInputParametersToStart = (String[])inputParams.toArray(new String[inputParams.size()]);
            appSettings.setCurrentServer(se);
            startOrRestoreRunningSolutionState(de, null, isShortcutStarted, false, endMode);
            return true;
        }
    }

    void refreshLayout(boolean refreshScreen, boolean keepFocusInCanvasLayouts) {
        // While a task is running, the layout is not touched. The flag makes it rebuild once the
        // task finishes.
        if (m_Task == null) {
            DisplayMetricsHelper dmh = getDisplayMetrics();
            boolean focusExceedsViewport = GetApi().isFocusBeyondViewport();
            boolean hasOrientationChanged = dmh.orientation != GetApi().getOrientation();

            int windowWidth = dmh.getWindowWidth();
            int windowHeight = dmh.getWindowHeight();

            int layoutViewWidth = dmh.getViewWidth(false, true);
            int layoutViewHeight = dmh.getViewHeight(false, true);

            int sliderPaneWidth = dmh.getViewWidth(true, true);
            int sliderPaneHeight = dmh.getViewHeight(true, true);

            int relevantRowSpanOnSliderPane = dmh.getViewWidth(false, false);
            int relevantControlSpanOnSliderPane = dmh.getViewHeight(false, false);

            int drawerViewWidth = dmh.getViewWidth(true, false);
            int drawerViewHeight = dmh.getViewHeight(true, false);

            // These flags are cleared before the display size is pushed, so requests raised during
            // this pass are not lost.
            mustCheckOrientationWhenActionsAreHandled = false;
            mustRebuildLayoutWhenActionsAreHandled = false;
            boolean layoutViewChanged = GetApi().updateDisplaySize(
                dmh.orientation,
                windowWidth, windowHeight,
                layoutViewWidth, layoutViewHeight,
                sliderPaneWidth, sliderPaneHeight,
                relevantRowSpanOnSliderPane, relevantControlSpanOnSliderPane,
                drawerViewWidth, drawerViewHeight);
            if (layoutViewChanged) {     // view sizes changed
                if (refreshScreen && !mustRebuildLayoutWhenTaskIsFinished) {     // can simply switch views
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (hasOrientationChanged) {
                            long[] pages = GetApi().getPendingActions();
                            if (pages != null) {
                                playSequence(pages);
                            }
                        }
                        // The first switchViews call passes true. If it reports failure, the call
                        // is repeated with false.
                        if (!GetApi().switchViews(true, windowWidth, windowHeight, layoutViewWidth, layoutViewHeight, sliderPaneWidth, sliderPaneHeight, relevantRowSpanOnSliderPane, relevantControlSpanOnSliderPane, drawerViewWidth, drawerViewHeight)) {
                            GetApi().switchViews(false, windowWidth, windowHeight, layoutViewWidth, layoutViewHeight, sliderPaneWidth, sliderPaneHeight, relevantRowSpanOnSliderPane, relevantControlSpanOnSliderPane, drawerViewWidth, drawerViewHeight);
                        }
                    }
                }
                else {     // need to build layout from scratch

                    // With keepFocusInCanvasLayouts set, the old child views are left in place for
                    // the rebuild.
                    if (!keepFocusInCanvasLayouts) {
                        removeDescendantViewsForRebuild((ViewParent) getCurrentPageView());
                    }

                    if (focusExceedsViewport) {
                        buildPageWithFocus(GetApi().getFocusPath(), keepFocusInCanvasLayouts);
                    }
                    else {
                        rebuildLayout(keepFocusInCanvasLayouts);
                    }
                }
                long[] pages = GetApi().getPendingActions();
                if (pages != null) {
                    playSequence(pages);
                }
            }
            else {      // view sizes stay the same, but the layout must be updated
                long handle2 = focusExceedsViewport ?
                    GetApi().relayoutWithFocus(dmh.orientation, windowWidth, windowHeight, layoutViewWidth, layoutViewHeight, sliderPaneWidth, sliderPaneHeight, relevantRowSpanOnSliderPane, relevantControlSpanOnSliderPane, drawerViewWidth, drawerViewHeight) :
                    GetApi().relayout(dmh.orientation, windowWidth, windowHeight, layoutViewWidth, layoutViewHeight, sliderPaneWidth, sliderPaneHeight, relevantRowSpanOnSliderPane, relevantControlSpanOnSliderPane, drawerViewWidth, drawerViewHeight);

                removeDescendantViewsForRebuild((ViewParent) getCurrentPageView());

                if (!focusExceedsViewport && handle2 != 0) {             // rebuilt layout → update subtitle
                    updateSubtitle(GetApi().getCurrentPageId());
                }

                long[] pages = GetApi().getPendingActions();
                playSequence(pages);
            }

            // The scroll request only applies to the layout pass that follows it. It is cleared
            // whether or not it ran.
            if (mustScrollPageAfterLayout) {
                scrollPageToControls();
            }
            mustScrollPageAfterLayout = false;
        }
        else {
            mustRebuildLayoutWhenTaskIsFinished = true;
        }
    }

    void setImageViewContent(ImageView iv, Bitmap bmp, Drawable tiledDrawable, long state) {
        releaseImageView(iv);

        ViewGroup.LayoutParams lp = iv.getLayoutParams();
        if (lp != null && lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams linlp = (LinearLayout.LayoutParams)lp;
            if (linlp.width == LinearLayout.LayoutParams.MATCH_PARENT) {
                int bmpWidth = tiledDrawable != null ? tiledDrawable.getIntrinsicWidth() : bmp.getWidth();
                int bmpHeight = tiledDrawable != null ? tiledDrawable.getIntrinsicHeight() : bmp.getHeight();

                if (iv instanceof AspectRatioImageView) {
                    AspectRatioImageView aiv = (AspectRatioImageView)iv;

                    aiv.fixedWidth = bmpWidth;
                    aiv.fixedHeight = bmpHeight;
                }
                else {
                    DisplayMetricsHelper dmh = getDisplayMetrics();
                    // For example, a 1080 px screen with a 16 px right margin clips the image at
                    // 1064.
                    int clipWidth = dmh.screenWidth - linlp.rightMargin;
                    int clipHeight = bmpHeight;

                    // Shared static buffer. Slots 0-7 carry the bitmap size, left margin, 0, clip
                    // size and two zero offsets into the call. Callers on other threads must not
                    // use it at the same time.
                    scratchInts8[0] = bmpWidth;
                    scratchInts8[1] = bmpHeight;
                    scratchInts8[2] = linlp.leftMargin;
                    scratchInts8[3] = 0;
                    scratchInts8[4] = clipWidth;
                    scratchInts8[5] = clipHeight;
                    scratchInts8[6] = 0;
                    scratchInts8[7] = 0;

                    if (GetApi().computeImageBounds(state, scratchInts8)) {
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);

                        int offsetX =       scratchInts8[6];
                        int clippedWidth =  scratchInts8[4];
                        int offsetY =       scratchInts8[7];
                        int clippedHeight = scratchInts8[5];

                        // After computeImageBounds succeeds, slots 0-3 are read as a rectangle, so
                        // width is [2]-[0] and height is [3]-[1].
                        linlp.width = scratchInts8[2] - scratchInts8[0];
                        linlp.height = scratchInts8[3] - scratchInts8[1];

                        iv.setLayoutParams(linlp);
                    }
                }
            }
            else {
                iv.setAdjustViewBounds(true);
            }
        }
        else {
            // Views outside a LinearLayout get no size computation. Tiled drawables are centred,
            // and plain bitmaps are stretched to the view.
            ImageView.ScaleType st = tiledDrawable != null ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.FIT_XY;
            iv.setScaleType(st);
        }

        if (tiledDrawable != null) {
            iv.setImageDrawable(tiledDrawable);
        } else {
            iv.setImageBitmap(bmp);
        }
    }

    Pair<Boolean, Pair<Bitmap, Drawable>> decodeImageForView(View iv, CanvasLayout parent, long state, boolean canExtractViewSize, int minWidth) {
        byte[] data = GetApi().getImageData(state);
        boolean dataOk = data != null;

        Drawable tiledDrawable = null;
        Bitmap bmp = null;

        if (dataOk) {
            boolean skipForLoop = false;
            // Runs at most two passes (i = 0 and 1). It stops early once a bitmap or tiled
            // drawable exists, or once a StateImageView only had its size recorded.
            for (int i = 0; bmp == null && tiledDrawable == null && !skipForLoop && i <= 1; i++) {
                Bitmap src = null;

                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();

                    // When the size may be taken from the view, the StateImageView's state and
                    // variant fields stand in for a bounds-only decode. They hold width and height
                    // stored by an earlier call.
                    if (canExtractViewSize && iv instanceof StateImageView) {
                        options.outWidth = ((StateImageView)iv).state;
                        options.outHeight = ((StateImageView)iv).variant;
                    }
                    else {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inJustDecodeBounds = false;
                    }

                    int iImageHeight = options.outHeight;
                    int iImageWidth = options.outWidth;

                    // Without a usable view size, a StateImageView only gets the image size
                    // written into it and no pixels are decoded. Other views go on to a full
                    // decode.
                    if (!canExtractViewSize) {
                        boolean canRecycleOptions = false;
                        if (iv instanceof StateImageView) {
                            canRecycleOptions = true;

                            skipForLoop = true;

                            // remember the image size in the view and stop without decoding
                            ((StateImageView)iv).state = iImageWidth;
                            ((StateImageView)iv).variant = iImageHeight;
                        }
                        if (canRecycleOptions) {
                            continue;
                        }
                    }

                    final float ratio = (float)iImageHeight / iImageWidth;

                    // a scrollable, line-wrapping parent keeps the image's own size
                    boolean keepImageSize = parent != null && parent.scrollHandle != 0 && parent.wrapsLines;
                    // For example, a 1080 px layout width gives 270, raised to minWidth if that is
                    // larger. An 800x600 image (ratio 0.75) shown 300 wide gets a height of 225.
                    int viewWidth = canExtractViewSize && iv instanceof StateImageView ?
                        Math.max(minWidth, (int) (getDisplayMetrics().getViewWidth(false, true) * 0.25)) :
                        keepImageSize ? iImageWidth : getDisplayMetrics().getViewWidth(false, true);
                    int viewHeight = canExtractViewSize && iv instanceof StateImageView ?
                        (int) (viewWidth * ratio) :
                        keepImageSize ? iImageHeight : (int) (viewWidth * ratio);

                    // Decodes at full size only if the image is both short enough and no wider
                    // than the target. Taller images become a tiled drawable. Wider ones are
                    // subsampled and then cropped to exactly viewWidth x viewHeight.
                    if (viewHeight <= getMaxImageHeight() && iImageWidth <= viewWidth) {
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    else {
                        boolean scrollable = viewHeight > getMaxImageHeight();
                        if (scrollable) {     // image taller than the maximum height
                            tiledDrawable = createTiledDrawable(this, data);
                        }
                        else {      // image wider than the view
                            // Determine how much to scale down the image
                            options.inSampleSize = calculateInSampleSize(options, viewWidth, viewHeight);

                            src = BitmapFactory.decodeByteArray(data, 0, data.length, options);

                            if (src != null) {
                                bmp = ThumbnailUtils.extractThumbnail(src, viewWidth,
                                        viewHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                src.recycle();
                            }
                        }
                    }
                }
                catch (OutOfMemoryError e) {
                    // free memory and retry once; report on the second failure
                    if (src != null) {
                        src.recycle();
                        src = null;
                    }

                    // The first out-of-memory failure frees native memory so the second pass can
                    // retry. Only a failure on the second pass is shown to the user.
                    if (i == 0) {
                        GetApi().releaseMemory();
                    }
                    else {
                        showMessageBox(R.string.Error, getString(R.string.out_of_memory));
                    }
                }
                catch (Exception ex) {
                    showMessageBox(R.string.Error, ex.getLocalizedMessage());
                }
            }
        }
        // The Boolean reports only whether image data existed. Both the bitmap and the drawable
        // can still be null, after a size-only pass or a failed decode.
        return Pair.create(dataOk, Pair.create(bmp, tiledDrawable));
    }

    void restoreDateState(Bundle args) {
        if (args != null) {
            // The year is kept in lastTab, and the setDefaultDate flag is kept in isPaused.
            // onDateSet2 compares against both.
            day = args.getInt("day");
            month = args.getInt("month");
            lastTab = args.getInt("year");
            isPaused = args.getBoolean("setDefaultDate");

            // The active control is looked up only if no date control state is stored yet.
            if (dateStateLong == 0) {
                dateStateLong = GetApi().getActiveControl(8);
            }
        }
    }

    void updateDateButton(long state, final Button btn) {
        if (btn == null) {
            return;
        }

        // getDateValue fills this shared buffer with day, 1-based month and year, and returns null
        // when it does so.
        long[] values = MobileTogetherWorkingActivity.longTripleBuffer;
        String date = GetApi().getDateValue(state, values);
        if (date != null && date.startsWith("$$ERROR$$")) {
            if (date.length() == 0 || date.equals("$$ERROR$$")) {
                btn.setText("");
            }
            else {      // set formatted error message
                // Strips the 9-character "$$ERROR$$" prefix and shows the rest as the message.
                btn.setText(date.substring(9));
            }
        }
        else if (date == null) {
            int day = (int)values[0];
            // Calendar months are 0-based, so month 3 from the API becomes index 2.
            int month = (int)values[1] - 1;
            int year = (int)values[2];

            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day);

            int dateFormat = java.text.DateFormat.MEDIUM;

            btn.setText(
                java.text.DateFormat.getDateInstance(dateFormat).format(calendar.getTime()));
        }
        else {
            btn.setText(date);
        }

        updateControlAppearance(btn, findContainerOf(btn), state);
    }

    private void onDateSet2(long statePtr, int year, int monthOrCount, int day0) {
        // A state of 0 means no control is bound. The date is then always stored as the pending
        // date in the API instead of a control value.
        boolean applyImmediately = statePtr == 0;

        // A stored pending date overrides the picker's arguments. Its fields are day, 1-based
        // month and year.
        ControlUtils.IntTriple date2 = pendingDate;
        if (date2 != null) {
            year = date2.third;
            monthOrCount = date2.second - 1;
            day0 = date2.first;
            pendingDate = null;
        }

        // An unchanged date on a bound control does nothing, unless the default-date flag is still
        // set.
        if (!(
            (isPaused || lastTab != year || month != monthOrCount || day != day0) ||
            applyImmediately)) {
        }
        else {
            boolean canApplyViews = applyImmediately || canApplyViews((ViewHolder[]) null);

            // Returns early without checking timers and actions when the views cannot be applied
            // yet.
            if (!canApplyViews) {
                LogW("IGNORE onDateSet");
                return;
            }
            lastTab = year;
            month = monthOrCount;
            day = day0;
            isPaused = false;

            if (applyImmediately) {
                // month is kept 0-based here, so it is sent as month + 1.
                GetApi().setPendingDate((long) day, (long) (month + 1), (long) year);
            } else {
                hideProgressState();

                long[] outActions = GetApi().setDateValue(statePtr, day, month + 1, year);

                View v = viewsById.get(statePtr);
                Button btn = (Button)v;
                updateDateButton(statePtr, btn);

                playSequence(outActions);
            }
        }

        checkTimersAndActionsToContinue();
    }

    private void onTimeSet2(long state_, int hour, int minute) {
        boolean applyImmediately = state_ == 0;

        // Same rule as onDateSet2: an unchanged time on a bound control is ignored unless the
        // default time is still pending.
        if (!(
                (setDefaultTime || pickerHour != hour || pickerMinute != minute) ||
                        applyImmediately)) {

        } else {
            boolean canApplyViews = applyImmediately || canApplyViews((ViewHolder[]) null);

            if (!canApplyViews)
            {
                LogW("IGNORE onTimeSet");
                return;
            }
            pickerHour = hour;
            pickerMinute = minute;
            setDefaultTime = false;

            if (applyImmediately) {
                GetApi().setPendingTime(hour, minute);
            } else {
                hideProgressState();

                long[] outActions = GetApi().setTimeValue(state_, hour, minute);

                Button btn = (Button) viewsById.get(state_);
                bindTimeButton(state_, btn);

                playSequence(outActions);
            }
        }

        checkTimersAndActionsToContinue();
    }

    static void initPurchaseHelper(Context context) {
        // Created once per process, and only when the app handles in-app purchases.
        if (MobileTogetherAppBase.GetInstance() != null && MobileTogetherAppBase.GetInstance().IsHandleInAppPurchases() && purchaseHelper == null) {
            BillingManager purchaseHelperF = new BillingManager(context);

            purchaseHelper = purchaseHelperF;
        }

    }

    void selectItem(WorkflowState items) {
        // A null item or an id of -1 clears the selection.
        if (items == null || items.getId() == -1) {
            clearSelection();
        }
        else {
            // Permission is requested only for an item other than the current one, and only while
            // no item id is set.
            if ((currentItem == null || currentItem.itemId != items.getId())
                    && currentItemId < 0) {
                ensureLocationPermission(items.getId(), true);
            }
        }
    }

    /**
     * Returns the largest power of two that keeps halving while both half-dimensions, divided by
     * the current factor, still exceed the request. It returns 1 when the image already fits. For
     * example, 4000x3000 with a request of 1000x750 gives halves 2000x1500. That goes to 2, and
     * stops because 1500/2 is not above 750.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            while (halfHeight/inSampleSize > reqHeight
                    && halfWidth/inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    Pair<String, Uri> getActivityResultFilePath(final Intent data) {
        String filePath = null;
        Uri inputUri = null;
        // A non-null pendingUri means the file came from this activity's own capture. The path
        // recorded at capture wins over the URI path, and the returned URI stays null.
        if (pendingUri != null) {
            filePath = lastMediaFilePath != null ?
                    lastMediaFilePath
                    : pendingUri.getPath();
        }
        else {
            // In this branch data must be non-null. The path is read from the "_data" column and
            // stays null if that column is missing.
            inputUri = data.getData();

            String[] projection = {"_data"};
            Cursor cursor = getContentResolver().query(inputUri, projection, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex >= 0 && columnIndex < cursor.getColumnCount()) {
                    try {
                        filePath = cursor.getString(columnIndex);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        LogE("getActivityResultFilePath: no column found! " + ex.getLocalizedMessage());
                    }
                }
                else {
                    LogE("getActivityResultFilePath: no column found!");
                }
                cursor.close();
            }
        }
        return Pair.create(filePath, inputUri);
    }
}
