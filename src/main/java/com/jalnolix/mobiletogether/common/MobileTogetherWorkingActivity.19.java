package com.jalnolix.mobiletogether.common;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase
                                            implements ActivityCompat.OnRequestPermissionsResultCallback
{
    /**
     * Starts two below the first step. Each accepted request adds one before playing, so the first
     * request reaches -1 and plays nothing, and the second plays step 0.
     */
    static int currentStepIndex = -2;

    /**
     * Once set, every later request to post a playback step is only logged and dropped.
     */
    static boolean ignorePlaybackRequests = false;

    static boolean finishEditingPending = false;
    static boolean itemSelectedPending = false;
    /**
     * While true, handleClick lets a click through even when action handling is set to continue,
     * so an append done by playback still works.
     */
    static boolean appendingRepeatingElement = false;

    private static final int ACTION_NONE = 0;
    private static final int CODE_17 = 17;

    private static final int CODE_87 = 0x57;
    private static final int ACTION_FIRST = 1;
    private static final int ACTION_CODE_2 = 2;
    private static final int CODE_3 = 3;
    private static final int ACTION_FOUR = 4;
    private static final int ACTION_CODE_6 = 6;
    private static final int ACTION_CODE_8 = 8;
    private static final int CODE_28 = 0x1C;
    private static final int REQUEST_CODE_97 = 0x61;
    private static final int ACTION_RESTORE = 10;
        private static final int ACTION_ELEVENTH = 11;
    private static final int ACTION_CLEAR = 12;
    static final int REQUEST_CODE_11 = 11;

    private Uri pendingUri = null;

    final ViewIdMap viewIds = new ViewIdMap();
    final LongSparseArray<View> viewsById = new LongSparseArray<View>();

        private Handler handler = null;
        private RefreshTask deferredRunnable = null;
        private boolean timerDuringActionHandling = false;

    long[] changedInstanceIds = null;

    Handler handler2 = null;

    boolean mainHadRefresh = false;
    boolean mainHadSubmit = false;

    Set<MyVideoView> dirtyTables = new HashSet<MyVideoView>();

    Set<TableAbsoluteLayout> layoutViews = new HashSet<TableAbsoluteLayout>();
    Set<ContextView> activeViews = new HashSet<ContextView>();
    ArrayList<GeoMapView> pendingActions = new ArrayList<GeoMapView>();

    private final AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue();
    private int actionCounter = 0;

    static boolean inTaskUpdate;
    private static final int NO_VALUE = -1;

        private static final int CODE_16 = 16;

        private static float sDefaultTextSize = 0;
        private static int defaultState = 1;
        private static int defaultSpan = 4;

    /**
     * Shared static buffers that core calls fill as out-parameters. Their contents are only valid
     * right after the call that filled them.
     */
    static final int[] scratchInts = new int[4];
    static final boolean[] boolBuffer = new boolean[]{false};

    private String currentTabTitle = null;
    private int activeIndex = -1;

    View focusedView = null;

    ArrayList<View> pendingViews = new ArrayList<View>();

    boolean showTitleBar = true;

    MyEditText currentPageView = null;

    View focusedView2 = null;

    private int pickerHour;
    private boolean setDefaultTime;
    Dialog currentDialog = null;
    private ControlUtils.IntTriple pendingDate = null;

    final LongSparseArray<Integer> integersById = new LongSparseArray<Integer>();

    /**
     * A one-slot holder, so canApplyViews can replace the clicked view with another one before its
     * id is read again.
     */
    final ViewHolder[] viewHolders = new ViewHolder[]{ new ViewHolder(null) };

    boolean continueActionHandling = false;
    boolean continueActionHandlingAfterUpdateDisplay = false;
    boolean continueActionHandlingAfterScrollPage = false;

    boolean startedActivity = false;

    boolean mustRebuildLayoutWhenTaskIsFinished = false;

    private String pendingText = null;

    private Intent pendingIntent2 = null;
    private Intent pendingIntent3 = null;
    private long activeNodeId = -1;
    private long[] pendingInstanceIds = null;
    private long pendingControlId = -1L;

    static class ViewHolder
    {
        View view;

        private ViewHolder(View view) {
            this.view = view;
        }
    }

    class ClickableBase
    {
        void handleClick(View view, boolean isLongClick)
        {
          // The guards run in this order: disabled view, pending continuation (unless a repeating
          // element is being appended), running action, and then whether this activity is the one
          // in front.
          if (!view.isEnabled()) {
            return;
          }
          if (isContinueActionHandling() && !appendingRepeatingElement) {
            return;
          }
          if (isActionHandling()) {
            return;
          }
          // Only the activity in front handles clicks
          if (activeInstance() != MobileTogetherWorkingActivity.this) {
            return;
          }
          // Unmapped views give 0, which means no control, so the click is dropped.
          long id = viewIds.getViewId(view);
          if ((id != 0L) && (GetApi().hasAnyControlAction(id, isLongClick))) {
            ViewHolder[] viewHolders = MobileTogetherWorkingActivity.this.viewHolders;
            viewHolders[0].view = view;
            if (MobileTogetherWorkingActivity.this
                .canApplyViews(viewHolders))
            {
              // The id is read again because canApplyViews may have put a different view into the
              // holder.
              id = MobileTogetherWorkingActivity.this.viewIds.getViewId(MobileTogetherWorkingActivity.this.viewHolders[0].view);
              MobileTogetherWorkingActivity.this.applyChangedIds(id, isLongClick);
            }
            else
            {
              MobileTogetherWorkingActivity.this.LogW("IGNORE onClick/onLongClick");
              // The click is queued only if action handling is running by now. Otherwise it is
              // dropped.
              if (MobileTogetherWorkingActivity.this
                  .isActionHandling())
              {
                MobileTogetherWorkingActivity.this.pendingActions2.queueControlClick(isLongClick);
              }
            }
          }
        }
    }

    class ViewClickListener extends MobileTogetherWorkingActivity.ClickableBase
      implements View.OnClickListener
    {
      ViewClickListener() {}

      @Override
      public void onClick(View paramView)
      {
        LogI("1", "onClick");
        handleClick(paramView, false);
      }
    }

    class ViewLongClickListener extends ClickableBase implements View.OnLongClickListener
    {
      ViewLongClickListener() {}

      @Override
      public boolean onLongClick(View paramView)
      {
        handleClick(paramView, true);
        // Returning true consumes the long click, so no ordinary click follows it.
        return true;
      }
    }

    class RefreshTask
            implements Runnable
        {
                private RefreshTask(int nTimer)
                {
                    delayMillis = nTimer;
                }

        @Override
        public void run()
        {
          // A tick that comes while an action or a dialog is busy only records that it happened
          // and stops the timer. The reload is not done then.
          if ((isActionHandling()) || (IsShowingDialog()))
          {
            MobileTogetherWorkingActivity.this.timerDuringActionHandling = true;
            MobileTogetherWorkingActivity.this.stopTimer();
          }
          else
          {
            MobileTogetherWorkingActivity.this.stopTimer();
            MobileTogetherWorkingActivity.this.restoreFocus(null);
            MobileTogetherWorkingActivity.this.hideProgressState();

            int nHandle = MobileTogetherWorkingActivity.this.GetApi().reloadPageOnTimer();
            MobileTogetherWorkingActivity.this.setIntValue(nHandle);
            // The timer is posted again only if both the handler and the runnable are still set
            // after the reload. Otherwise any pending timers and actions are checked.
            if ((MobileTogetherWorkingActivity.this
                                .handler != null) && (MobileTogetherWorkingActivity.this
                                .deferredRunnable != null))
                        {
                            MobileTogetherWorkingActivity.this.handler.postDelayed(MobileTogetherWorkingActivity.this.deferredRunnable, delayMillis);
                            LogI("checkTimers", "StartTimer");
                        }
            else
            {
              MobileTogetherWorkingActivity.this.checkTimersAndActionsToContinue();
            }
          }
        }

        private int delayMillis;
    }

    void doPlaybackPostNextStepOrStop(boolean bManual)
    {
      if (ignorePlaybackRequests)
      {
        LogW("DoPlayback_PostNextStepOrStop: Ignore request to execute step " + (currentStepIndex + 1) + " because ignore mode is active");
      }
      else if (MobileTogetherActivityBase.m_Task != null)
      {
        LogW("DoPlayback_PostNextStepOrStop: Ignore request to execute step " + (currentStepIndex + 1) + " because a task is running");
      }
      else if (isContinueActionHandlingAfterUpdateDisplay())
      {
        LogW("DoPlayback_PostNextStepOrStop: Ignore request to execute step " + (currentStepIndex + 1) + " because IsContinueActionHandlingAfterUpdateDisplay");
      }
      else if (finishEditingPending)
      {
        LogW("DoPlayback_PostNextStepOrStop: Ignore request to execute step " + (currentStepIndex + 1) + " because FinishEditing is pending");
      }
      else if (itemSelectedPending)
      {
        LogW("DoPlayback_PostNextStepOrStop: Ignore request to execute step " + (currentStepIndex + 1) + " because OnItemSelected is pending");
      }
      else
      {
        MobileTogetherCoreAPI api = GetApi();
        // In stepping mode an automatic request does not advance. The server triggers the next
        // step, and a sub-activity shows dialog 40 if no dialog is open.
        if ((api.playbackModeStepping()) && (!bManual))
        {
          LogI("DoPlayback_PostNextStepOrStop: Will execute the next step when triggered by server");
          if ((isSubActivity()) && (this.currentDialog == null)) {
            showDialog(40);
          }
        }
        else
        {
          currentStepIndex += 1;
          updateSubtitle();
          LogI("DoPlayback_PostNextStepOrStop: Begin step " + currentStepIndex);
          // Indices below zero only update the subtitle and play nothing.
          if (currentStepIndex >= 0) {
            if (!api.playbackStepAvailable(currentStepIndex))
            {
              LogI("DoPlayback_PostNextStepOrStop: No more steps to play back");
              if (api.playbackFinalVerificationRequired())
              {
                Bundle verifyPlaybackData = new Bundle();
                verifyPlaybackData.putString("Title", getResources().getString(R.string.mobcore_PlaybackVerifyTitle));
                verifyPlaybackData.putString("Question", getResources().getString(R.string.mobcore_PlaybackVerifyQuestion));
                showDialog(36, verifyPlaybackData);
              }
              else
              {
                // This is set before the result is posted, so requests that arrive in the meantime
                // cannot start another step.
                ignorePlaybackRequests = true;
                new Handler().post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    MobileTogetherWorkingActivity.this.onVerificationResult(MobileTogetherWorkingActivity.VerificationState.k_nVerificationNone);
                  }
                });
              }
            }
            else
            {
              scheduleNextStep();
            }
          }
        }
      }
      LogI("DoPlayback_PostNextStepOrStop: End");
        }

        String shortenText(String originalString)
        {
          // Strings longer than 25 characters become their first 25 characters plus "...", which
          // is 28 characters in all. A null argument throws.
          if (originalString.length() > 25)
            return originalString.substring(0, 25) + "...";
          else
            return originalString;
        }

    static class SizeInfo
    {
      int width;
      int height;
      int padding;
      float scale;
    }

    static class ScrollState
    {
      Integer code;
      Boolean flag;
      long id;

      ScrollState(Integer code, Boolean flag, long id)
      {
        this.code = code;
        this.flag = flag;
        this.id = id;
      }
    }

    static class ControlInfo
    {
      private int index;
      private int tabIndex;
      private String label;
      private int focusedIndex;
      private int endOffset;

      ControlInfo(int index, int tabIndex, String label, int focusedIndex, int endOffset)
      {
        this.index = index;
        this.tabIndex = tabIndex;
        this.label = label;
        this.focusedIndex = focusedIndex;
        this.endOffset = endOffset;
      }

      /**
       * Returns the field stored as tabIndex, which is the second constructor argument.
       */
      int getColumnIndex()
      {
        return this.tabIndex;
      }

      String getLabel()
      {
        return this.label;
      }

      /**
       * Returns the field stored as index, which is the first constructor argument.
       */
      int getTabIndex()
      {
        return this.index;
      }

      int getEndOffset() {
        return this.endOffset;
      }

      int getFocusedIndex() {
        return this.focusedIndex;
      }
    }

    static class ViewIdMap extends HashMap<View, Long>
    {
      private long lookupViewId(View view)
      {
        return getViewId(view);
      }

      /**
       * Returns 0 for a view with no mapping. Callers treat 0 as "no control".
       */
      long getViewId(View view)
      {
        Long localLong = (Long)super.get(view);
        return localLong != null ? localLong.longValue() : 0L;
      }
    }

    enum VerificationState {
    k_nVerificationNone, 
    k_nVerificationOk, 
    k_nVerificationNok;
    }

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

    boolean isDrawableBlank(boolean pressed, int[] rColors)
    {
        // A null drawable counts as blank.
        Drawable d = getChoiceIndicator(pressed);

        if(d != null) {
          int width = d.getIntrinsicWidth();
          int height = d.getIntrinsicHeight();

          // createBitmap throws for a width or height of zero or less, which includes drawables
          // without an intrinsic size (-1).
          Bitmap bOutput = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          Canvas cOutput = new Canvas(bOutput);

          d.setBounds(0, 0, cOutput.getWidth(), cOutput.getHeight());
          d.draw(cOutput);

          // Only the middle row is sampled
          int middleHeight = height / 2;
          int visiblePixels = 0;

          for( int i = 0; i < width; i++ )
          {
            if( isPixelInked( bOutput, rColors, i, middleHeight ) )
              visiblePixels++;
          }

          // The threshold is 5% of the whole area, but only the middle row is counted. For
          // example, 20x10 gives a threshold of 10 of the 20 sampled pixels.
          long minimumVisiblePixels = Math.round( width * height * 0.05 );

          if( visiblePixels >= minimumVisiblePixels )
            return false;
        }

        return true;
    }

    boolean isPixelInked(Bitmap bitmap, int[] fillColor, int x, int y)
    {
        int testColor = bitmap.getPixel( x, y );

        // This holds transparency, not alpha: 0 is fully opaque and 255 is fully transparent.
        double alpha =  255 - (Color.alpha( testColor ) & 0xff);

        boolean inked = false;

        if( alpha <= 127 ) // mostly opaque
        {
          int red         =  Color.red  ( testColor );
          int green       =  Color.green( testColor );
          int blue        =  Color.blue ( testColor );

          // The tolerance grows with the transparency
          double weight = 15 * (alpha/127.0 + 1); 

          // A pixel counts as inked when any one channel differs from the fill color by at least
          // the tolerance. fillColor must hold red, green and blue at indices 0 to 2.
          if(Math.abs(red - fillColor[0]) >= weight || Math.abs(green - fillColor[1]) >= weight || Math.abs(blue - fillColor[2]) >= weight)
              inked = true;
        }

        return inked;
    }

    void invalidateChildLayouts(ViewGroup parent, int sw)
    {
        if(parent != null) {
            int count = parent.getChildCount();
            for(int i = 0; i < count; ++i) {
                View child = parent.getChildAt(i);
                if(child instanceof TableAbsoluteLayout) {
                    child.requestLayout();
                    TableAbsoluteLayout table = (TableAbsoluteLayout)child;
                    // Cached sizes are reset to -1 so that the next layout pass measures them
                    // again.
                    table.needsRemeasure = true;
                    table.contentHeight = -1;
                    table.lastContentHeight = -1;
                    table.contentWidth = -1;
                    table.pendingScrollY = -1;
                } else if(child instanceof FixedHeightScrollView) {
                    ((FixedHeightScrollView)child).resetFixedHeight();
                } else if(child instanceof AspectRatioImageView) {
                    ViewGroup.LayoutParams lp = child.getLayoutParams();

                    if(lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams)lp).width == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        AspectRatioImageView xImageView = (AspectRatioImageView)child;

                        Drawable drawable = xImageView.getDrawable();
                        Bitmap b = null;
                        if(drawable instanceof BitmapDrawable) {
                            b = ((BitmapDrawable)drawable).getBitmap();
                        }
                        // An image with WRAP_CONTENT width is updated again only when sw is wider
                        // than its bitmap. If it holds no bitmap, its measured width is used
                        // instead.
                        if(sw > (b != null ? b.getWidth() : child.getMeasuredWidth())) {
                            long id = viewIds.lookupViewId(child);
                            addItem(child, null, id, 15);
                        }
                    }
                } else if(child instanceof TextView || child instanceof LXMDMultiSelectSpinner) {
                    long id = viewIds.lookupViewId(child);
                    applyStyles(child, null, id);
                }

                // Every view group is visited, including the tables and scroll views handled
                // above.
                if(child instanceof ViewGroup) {
                    invalidateChildLayouts((ViewGroup)child, sw);
                }
            }
        }
    }

    void updateActionBarVisibility(long nActionContextId)
    {
            boolean[] boolbuf = boolBuffer;
            // The title bar is hidden only when style 67 is present and false. Without the style
            // it stays shown.
            showTitleBar = !GetApi().hasStyleValueBool(nActionContextId, 67, boolbuf) || boolbuf[0];

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                try
                {
                    // Disable the show/hide animation of the action bar through reflection.
                    Method setShowHideAnimationEnabled = actionBar.getClass().getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
                    if (setShowHideAnimationEnabled != null)
                    {
                        setShowHideAnimationEnabled.invoke(actionBar, false);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                if (showTitleBar)
                    actionBar.show();
                else
                    actionBar.hide();
            }
    }

    void onStringListResult(ArrayList<String> selectedItems, boolean bCancelled, String sCancelledText)
    {
    }

    void doPlaybackAppendRepeatingElement(long controlId, View view) {
      int kind;
      // This lets handleClick accept the button click made by the add call below, even while
      // action handling continues.
      appendingRepeatingElement = true;
      kind = this.GetApi().designDataKind(controlId);
      switch(kind) {
          default: {
              LogE("DoPlayback_AppendRepeatingElement: Unexpected control kind");
              break;
          }
          case 22: {
              PlusMinusButton tableButton = (PlusMinusButton)view;
              tableButton.addRepeatingRowGroup(tableButton);
              break;
          }
          case 3: {
              PlusMinusButton rowButton = (PlusMinusButton)view;
              rowButton.addRepeatingTable(rowButton);
              break;
          }
      }
      appendingRepeatingElement = false;
    }

    String barcodeFormatName(int scanFormat)
    {
        switch(scanFormat)
        {
        case 0:
            return "UPC_A";

        case 1:
            return "UPC_E";

        case 2:
            return "EAN_8";

        case 3:
            return "EAN_13";

        case 4:
            return "CODE_39";

        case 5:
            return "CODE_93";

        case 6:
            return "CODE_128";

        case 7:
            return "CODABAR";

        case 8:
            return "ITF";

        case 9:
            return "RSS_14";

        case 10:
            return "RSS_EXPANDED";

        case 11:
            return "QR_CODE";

        case 12:
            return "DATA_MATRIX";

        case 13:
            return "AZTEC";

        case 14:
            return "PDF_417";

        // Unknown format numbers give an empty string.
        default:
            return "";
        }
    }

        boolean doPlaybackHandleError(int nError)
        {
            // Error 5 only adds a network toast. Whether playback stops is still decided by
            // recordPlaybackError.
            if (nError == 5)
            {
                showToast(getResourceString(R.string.playback_message_stop_network));
            }

            boolean bStop = GetApi().recordPlaybackError(currentStepIndex, nError);
            if (bStop)
                stopPlayback(getResourceString(R.string.playback_message_stop_error));
            return bStop;
        }

        void onVerificationResult(VerificationState nState) {
          stopPlayback(getResourceString(R.string.playback_message_stop_complete));
        }


    void requestRectOnScreen(View child, Rect rectangle)
    {
        // Ask each parent up to the page view to bring the rectangle on screen.
        WorkingScrollView scrollParent = getCurrentPageView();
        // Without a current page view nothing is scrolled.
        if (scrollParent != null)
        {
            View child2 = child;

            View localChild = child;
            ViewParent cur = localChild.getParent();

            for (;;)
            {
                // The rectangle is in the current child's coordinates.
                cur.requestChildRectangleOnScreen(child2, rectangle, true);

                if (cur.equals(scrollParent))
                    break;

                // The walk ends silently at a parent that is not a View, before reaching the page
                // view.
                if (!(cur instanceof View))
                    return;

                View parentView = (View) cur;
                // This moves the caller's rectangle into the parent's coordinates, taking its
                // scroll into account. The passed Rect is changed.
                rectangle.offset(parentView.getLeft() - parentView.getScrollX(), parentView.getTop() - parentView.getScrollY());
                child2 = (View) cur;
                localChild = (View) cur;
                cur = localChild.getParent();
            }
        }
   }

        boolean isAncestorOf(ViewParent parentView, View childView)
        {
            boolean ok = false;

            if (parentView != null && childView != null)
            {
                boolean isAncestor = false;
                View localChild = childView;
                // The search starts at the parent, so a view is never its own ancestor.
                ViewParent cur = localChild.getParent();
                boolean done = false;

                while (!done)
                {
                    if (cur == null)
                    {
                        done = true;
                    }
                    else if (cur == parentView)
                    {
                        isAncestor = true;
                        done = true;
                    }
                    else
                    {
                        cur = cur.getParent();
                    }
                }

                ok = isAncestor;
            }
            else
            {
                // A null argument is logged and gives false.
                LogE("IsViewAncestorOf: Invalid argument");
            }

            return ok;
        }

    void removeDescendantViewsForRebuild(ViewParent rootViewParent)
    {
      // These sets are refilled during the walk with the video, map, table and context views that
      // keep their place.
      dirtyTables.clear();
      pendingActions.clear();
      layoutViews.clear();
      activeViews.clear();

      // Orders start at 100 and use three values for each video or map view. For example, the
      // first gets 100, its table 101 and its context view 102, and the next one gets 103.
      int nOffsetCmd = 100;
      boolean[] flag = new boolean[]{ false };

            if (rootViewParent != null)
            {
                View focusedView = getCurrentFocus();

                // The stored focused view wins over the window's current focus. An EditText is the
                // only kind of view kept.
                if (this.focusedView != null && focusedView != this.focusedView)
                    focusedView = this.focusedView;

                if (!(focusedView instanceof EditText))
                    focusedView = null;

                // If no EditText is kept, the current page view is used instead.
                if (focusedView == null)
                    focusedView = currentPageView;
                focusedView2 = focusedView;
                removeDescendantViewsRecursive((ViewGroup)rootViewParent, focusedView, new int[]{nOffsetCmd}, flag);
                focusedView2 = null;
            }
    }

    // Removes the descendant views except the video and map views (which get a new order) and the
    // focused edit text; containsViewToKeep is set when that edit text lies below parentGroup.
    void removeDescendantViewsRecursive(ViewGroup parentGroup, View viewToKeep, int[] nextOrder, boolean[] containsViewToKeep)
    {
        if (parentGroup == null)
        {
            LogE("RemoveDescendantViewsForRebuild_Recursive: Argument is null");
        }
        else
        {
            int index = 0;
            // The index advances only for kept children, because removeView shifts the later
            // children down by one.
            while (index < parentGroup.getChildCount())
            {
                View child = parentGroup.getChildAt(index);
                boolean remove;
                // Spinners and map views are treated as leaves and are not walked into.
                if (child instanceof ViewGroup && !(child instanceof Spinner) && !(child instanceof GeoMapView))
                {
                    ViewGroup childGroup = (ViewGroup) child;
                    boolean[] childContainsViewToKeep = { false };
                    removeDescendantViewsRecursive(childGroup, viewToKeep, nextOrder, childContainsViewToKeep);
                    if (childContainsViewToKeep[0])
                        containsViewToKeep[0] = true;

                    // A group left empty after the walk is removed as well.
                    remove = childGroup.getChildCount() == 0;

                    // A remaining group that holds the kept view is added to pendingViews, at most
                    // once.
                    if (!remove && !pendingViews.contains(child) && childContainsViewToKeep[0])
                        pendingViews.add(child);
                }
                else
                {
                    boolean isVideoView = child instanceof MyVideoView;
                    boolean isMapView = child instanceof GeoMapView;
                    if (isVideoView || isMapView)
                    {
                        if (isVideoView)
                        {
                            MyVideoView videoView = (MyVideoView) child;
                            long id = viewIds.lookupViewId(videoView);
                            if (id != 0L)
                                GetApi().setControlOrder(id, (long) nextOrder[0]);
                            videoView.viewOrder = nextOrder[0];
                            dirtyTables.add(videoView);
                        }
                        else
                        {
                            long id = viewIds.lookupViewId(child);
                            if (id != 0L)
                                GetApi().setControlOrder(id, (long) nextOrder[0]);
                            GeoMapView mapView = (GeoMapView) child;
                            mapView.viewOrder = nextOrder[0];
                            pendingActions.add(mapView);
                        }

                        if (parentGroup instanceof TableAbsoluteLayout)
                        {
                            ContextView contextView;
                            TableAbsoluteLayout table;
                            if (parentGroup instanceof ContextView)
                            {
                                contextView = (ContextView) parentGroup;
                                // Inside a ContextView the owning table is the grandparent.
                                table = (TableAbsoluteLayout) contextView.getParent().getParent();
                            }
                            else
                            {
                                table = (TableAbsoluteLayout) parentGroup;
                                contextView = null;
                            }

                            long id = viewIds.lookupViewId(table);
                            if (id != 0L)
                                GetApi().setControlOrder(id, (long) (nextOrder[0] + 1));
                            table.layoutOrder = nextOrder[0] + 1;
                            layoutViews.add(table);

                            if (table.contextControlId != 0L)
                                GetApi().setControlOrder(table.contextControlId, (long) (nextOrder[0] + 2));

                            if (contextView != null)
                            {
                                contextView.layoutOrder = nextOrder[0] + 2;
                                activeViews.add(contextView);
                            }
                        }

                        // Three order values are used whether or not the parent is a table.
                        nextOrder[0] += 3;
                    }

                    boolean isViewToKeep = child == viewToKeep && viewToKeep instanceof EditText;
                    if (isViewToKeep)
                        containsViewToKeep[0] = true;

                    remove = !isViewToKeep && !isVideoView && !isMapView;
                }

                if (remove)
                    parentGroup.removeView(child);
                else
                    index++;
            }
        }
    }

    ViewParent findAncestorWithId(View view, int id)
    {
        // The search starts at the parent, so the view's own id is never matched.
        return view != null ? findAncestorWithId(view.getParent(), id) : null;
    }

    ViewParent findAncestorWithId(ViewParent parent, int id)
    {
        while (parent != null)
        {
            if (parent instanceof View && ((View) parent).getId() == id)
                return parent;
            parent = parent.getParent();
        }
        return null;
    }

    void sendCoreCommand(int command, String name, String[] args)
    {
        // While an action or a dialog is busy, the command is queued instead of sent.
        if (!isActionHandling() && !IsShowingDialog())
        {
            hideProgressState();
            setIntValue(GetApi().runCommand(command, name, args));
        }
        else
        {
            pendingActions2.queueCommand(command, name, args);
        }
    }

    void setCoreValue(int command, String name, String value)
    {
        GetApi().setCommandValue(command, name, value);
        // Unlike sendCoreCommand, this is never queued and refreshes the display at once.
        refreshDisplay(true);
    }

    public String handleLabelClick( String tableClientId, String cellSelector, boolean isLongClick )
    {
      TableAbsoluteLayout layout = ControlUtils.findControlByDescription( viewIds, tableClientId );
      if( layout == null )
        return "Error - no table found";

      Pair<Long, CellStyle> holder = ControlUtils.findIdByName( layout, cellSelector, GetApi() );
      if( holder == null )
        return "Error - no label found";

      if( layout.performCellAction( holder.second, holder.first, isLongClick ) )
        return "";
      else
        return "Error - label click not handled";
    }

    public String setDatePending( int month, int day, int year )
    {
      // There cannot be two pending dates at the same time
      if ( pendingDate != null )
        return "Error - set date pending";

      pendingDate = new ControlUtils.IntTriple( month, day, year );

      return "";
    }

        /**
         * T is inferred as an unchecked type, so any Throwable, including a checked one, is thrown
         * without being declared. The method never returns normally.
         */
        private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e)  throws T
        {
                throw (T)e;
        }

    void setupToolbar(LinearLayout layout) {
        if(layout != null) {
            final Toolbar toolbar = (Toolbar)layout.findViewById(R.id.toolbar);
            if(toolbar != null) {
                // Reads showTitleBar as last set. When it is false the toolbar is hidden and never
                // becomes the support action bar.
                if(showTitleBar) {
                    setSupportActionBar(toolbar);
                    updatePageTitleAndIcon();
                } else {
                    toolbar.setVisibility(View.GONE);
                }
            }
        }
    }
}
