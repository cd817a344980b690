package com.jalnolix.mobiletogether.common;

import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Activity that builds and refreshes the working pages, scrolls to requested controls and plays
 * the action sequences returned by the core API. Much of its state is static, so it is shared by
 * every instance in the process.
 */
public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {
    static class ViewHolder {
        private ViewHolder(View view) {
            this.view = view;
        }

        View view;
    }

    // Maps views back to the ids they were created for
    static class ViewIdMap extends java.util.HashMap<View, Long> {
        private long lookupViewId(View ctrl) {
            return getViewId(ctrl);
        }

        /**
         * A view with no entry yields 0, which cannot be told apart from a view that was mapped to
         * 0.
         */
        long getViewId(View view) {
            Long id = super.get(view);
            return id != null ? id : 0;
        }
    }

    private static final int REQUEST_CODE_88 = 88;

    private static final int ACTION_NONE = 0;
    private static final int ACTION_FIRST = 1;
    private static final int ACTION_CODE_2 = 2;
    private static final int CODE_3 = 3;
    private static final int ACTION_FOUR = 4;
    private static final int ACTION_CODE_5 = 5;

    private static final int ACTION_SEVEN = 7;
    private static final int ACTION_NINTH = 9;
    private static final int ACTION_TENTH = 10;
    private static final int CODE_17 = 17;
    private static final int ACTION_ELEVENTH = 11;
    private static final int ACTION_CLEAR = 12;
    private static final int CODE_28 = 28;
    private static final int CODE_31 = 31;
    private static final int REQUEST_CODE_97 = 97;

    static final int REQUEST_CODE_18 = 18;
    private static final int CODE_87 = 87;

    private static final int ACTION_TWO = 2;
    private static final int ACTION_SIXTEEN = 16;
    static final int BUTTON_INDEX_2 = 2;

    static class SizeInfo {
        float textSize;
        int width;
        int height;
        int padding;
    }

    /**
     * The slot is removed even when no player was stored, so a second call for the same number
     * does nothing.
     */
    static void releasePlayer(int nPlayer) {
        final AudioPlayer mp = activePlayers.get(nPlayer);
        if (mp != null)
            mp.release();
        activePlayers.remove(nPlayer);
    }

    static int currentStepIndex = -2;
    static boolean ignorePlaybackRequests;
    static final long[] longTripleBuffer = new long[3];
    static final int[] scratchInts = new int[4];
    static SparseArray<AudioPlayer> activePlayers = new SparseArray<AudioPlayer>();
    static TextToSpeechController contentHelper = null;


    /**
     * While an action runs or a dialog is shown, the options are queued in pendingActions2 instead
     * of being applied, so the current sequence is not interrupted. Otherwise they are applied
     * before pushNotificationReceived is asked for the sequence to play.
     */
    void applyOptions(java.util.HashMap<String, String> options) {
        if (isActionRunning() || IsShowingDialog()) {
            pendingActions2.queuePushNotification(options);
        } else {
            hideProgressState();

            MobileTogetherCoreAPI api = GetApi();
            api.applyStringMap(options);

            // Start action.
            long[] actl = api.pushNotificationReceived();
            playSequence(actl);
        }
    }


    /**
     * Scrolls after a layout pass. scrollPageAfterLayout takes priority: 1 goes to the end and 2
     * to the start. Otherwise the controls in pendingIds are brought into view. ROOT_NODESET2
     * picks the alignment: 1 aligns the top, 2 aligns the bottom and 3 centres. With 4 the view
     * moves only when the target is not fully visible. It then aligns the bottom if the target
     * runs past the visible bottom, and the top otherwise. refreshDisplay runs at the end unless
     * the target was an edit field that got the keyboard.
     */
    void scrollToFocus(final WorkingScrollView layout) {
        boolean requestedRedraw;
        // Scroll to end
        if (scrollPageAfterLayout == 1L) {
            layout.fullScroll(View.FOCUS_DOWN);
            requestedRedraw = true;
        }
        // Scroll to beginning
        else if (scrollPageAfterLayout == 2L) {
            layout.fullScroll(View.FOCUS_UP);
            requestedRedraw = true;
        }
        // Scroll to view
        else if (pendingIds != null) {
            long shownRootNodeSetId = 0;
            View topLevelView = null;
            Rect highestQualifiableRect = null;
            HorizontalScrollWrapper rowScrollView = null;
            View highestQualifiableView = null;
            FixedHeightScrollView tableView = null;
            OrientGrid cellStyle = null;

            // All ids are merged into one rectangle by union. The root table, the row scroll view
            // and the table scroll view come from the first id that yields them. Later ids never
            // replace them.
            for (long id : pendingIds) {
                highestQualifiableView = mTableCellsById.get(id);

                if (shownRootNodeSetId == 0)
                    shownRootNodeSetId = GetApi().parentTopLevelTableInstanceData(id);
                if (topLevelView == null)
                    topLevelView = shownRootNodeSetId != 0 ? mTableCellsById.get(shownRootNodeSetId) : null;
                // A table scroll view is looked up only when the target is not a table whose fixed
                // rows equal its total rows. Such a table scrolls with the page.
                if (tableView == null && (!(highestQualifiableView instanceof TableAbsoluteLayout)
                        || ((TableAbsoluteLayout) highestQualifiableView).fixedRows != ((TableAbsoluteLayout) highestQualifiableView).totalRows))
                    tableView = (shownRootNodeSetId != 0) ? getRowForView(shownRootNodeSetId) : null;
                if (rowScrollView == null)
                    rowScrollView = (shownRootNodeSetId != 0) ? getParentOf(shownRootNodeSetId) : null;

                // Only a table root collects a rectangle. A live view gives its own bounds in its
                // parent's coordinates. A cell with no view gives its bounds in the table's
                // coordinates. For any other root the rectangle stays null, and the last view
                // found is scrolled to directly.
                if (topLevelView instanceof TableAbsoluteLayout) {
                    if (highestQualifiableView != null) {
                        final Rect qualifiableRect = new Rect(highestQualifiableView.getLeft(), highestQualifiableView.getTop(), highestQualifiableView.getRight(), highestQualifiableView.getBottom());
                        // extend rect, do not set
                        if (highestQualifiableRect == null) {
                            highestQualifiableRect = qualifiableRect;
                        } else {
                            highestQualifiableRect.union(qualifiableRect);
                        }
                    } else {
                        cellStyle = ((TableAbsoluteLayout) topLevelView).getCell(id);
                        if (cellStyle != null) {
                            if (highestQualifiableRect == null) {
                                highestQualifiableRect = new Rect(cellStyle.bounds);
                            } else {
                                highestQualifiableRect.union(cellStyle.bounds);
                            }
                        } else {
                            LogE("Unused design data kind for scroll to control/rowgroup: " + String.valueOf(GetApi().designDataKind(id)));
                        }
                    }

                    // The view to focus and position against becomes the table scroll view when
                    // there is one. Otherwise it is the table itself, unless a real cell view was
                    // found.
                    if (tableView != null) {
                        highestQualifiableView = tableView;
                    } else if (highestQualifiableView == null) {
                        highestQualifiableView = topLevelView;
                    }
                }
            }

            if (highestQualifiableView != null) {
                final Rect r = new Rect();
                layout.getHitRect(r);

                // Show soft keyboard if required
                if (highestQualifiableView instanceof MyEditText) {
                    // This path sets requestedRedraw to false, so refreshDisplay is skipped after
                    // the keyboard is shown.
                    showKeyboard((MyEditText) highestQualifiableView);
                    requestedRedraw = false;
                } else {
                    highestQualifiableView.requestFocus();
                    requestedRedraw = true;
                }

                // The rectangle is placed either on the page or inside the scrolling table, never
                // both. The check below turns a fully fixed root table back into page scrolling.
                boolean scrollCellInPage = highestQualifiableRect != null && tableView == null;
                boolean scrollCellInTable = highestQualifiableRect != null && tableView != null;
                if (tableView != null && shownRootNodeSetId != 0 && scrollCellInTable && !scrollCellInPage) {
                    final View rowGroupView = mTableCellsById.get(shownRootNodeSetId);
                    if (rowGroupView instanceof TableAbsoluteLayout) {
                        final TableAbsoluteLayout rootTable = (TableAbsoluteLayout) rowGroupView;
                        if (rootTable.fixedRows == rootTable.totalRows) {
                            // Whole table scrolls with the page
                            scrollCellInPage = true;
                            scrollCellInTable = false;
                        }
                    }
                }

                // Rectangles built from cell bounds are relative to the positioning view itself.
                // Rectangles built from a view's getTop/getBottom are relative to its parent, so
                // the walk starts at the parent.
                View positionView;
                if (scrollCellInPage && cellStyle != null) {
                    positionView = highestQualifiableView;
                } else {
                    positionView = (View) highestQualifiableView.getParent();
                }

                // Traversal up the hierarchy to compute the position of the view
                int offset = 0;
                // Adds up getTop of each ancestor until the scroll layout is reached. If the
                // layout is not an ancestor, the walk stops at the first parent that is not a
                // View.
                while (!positionView.equals(layout)) {
                    offset += positionView.getTop();
                    final ViewParent parent = positionView.getParent();
                    if (!(parent instanceof View)) {
                        break;
                    }
                    positionView = (View) parent;
                }
                final int oldScrollY = layout.getScrollY();
                final int visibleBottom = layout.getHeight() + oldScrollY;

                if (scrollCellInPage) {
                    final int vertStartDesignPage = highestQualifiableRect.top + offset;
                    final int vertEndDesignPage = offset + highestQualifiableRect.bottom;

                    // Worked example for mode 3: a span of 1000..1200 in an 800 px high layout
                    // scrolls to (1000 + 1200 - 800) / 2 = 700. That shows 700..1500 with the span
                    // centred at 1100.
                    if (vertStartDesignPage < oldScrollY || vertEndDesignPage > visibleBottom || ROOT_NODESET2 != 4L) {
                        if (visibleBottom < vertEndDesignPage && ROOT_NODESET2 == 4L || ROOT_NODESET2 == 2L) {
                            layout.scrollTo(0, vertEndDesignPage - layout.getHeight());
                        } else if (ROOT_NODESET2 == 1L || ROOT_NODESET2 == 4L) {
                            layout.scrollTo(0, vertStartDesignPage);
                        } else if (ROOT_NODESET2 == 3L) {
                            layout.scrollTo(0, (vertStartDesignPage + vertEndDesignPage - layout.getHeight()) / 2);
                        }
                    }
                } else if (scrollCellInTable) {
                    final int oldTableScrollY = tableView.getScrollY();
                    final int tableVisibleBottom = tableView.getHeight() + oldTableScrollY;
                    boolean visibleInTable;
                    boolean completelyVisible;
                    // The cell counts as visible in the table only if it lies fully inside the
                    // table's current scroll window. Only then is its page position worked out, by
                    // subtracting the table's own scroll offset.
                    if (highestQualifiableRect.top >= oldTableScrollY && highestQualifiableRect.bottom <= tableVisibleBottom) {
                        final int vertStartCell = tableView.getTop() + offset + highestQualifiableRect.top - oldTableScrollY;
                        final int vertEndCell = tableView.getTop() + offset + highestQualifiableRect.bottom - oldTableScrollY;
                        visibleInTable = true;
                        completelyVisible = oldScrollY <= vertStartCell && vertEndCell <= visibleBottom;
                    } else {
                        visibleInTable = false;
                        completelyVisible = false;
                    }

                    if (!completelyVisible || ROOT_NODESET2 != 4L) {
                        final int tableTop = tableView.getTop() + offset;
                        final int tableBottom = offset + tableView.getBottom();
                        if (visibleInTable) {
                            if (visibleBottom < tableBottom && ROOT_NODESET2 == 4L || ROOT_NODESET2 == 2L) {
                                layout.scrollTo(0, tableTop + highestQualifiableRect.bottom - oldTableScrollY - layout.getHeight());
                            } else if (ROOT_NODESET2 == 1L || ROOT_NODESET2 == 4L) {
                                layout.scrollTo(0, tableTop + highestQualifiableRect.top - oldTableScrollY);
                            } else if (ROOT_NODESET2 == 3L) {
                                layout.scrollTo(0, (tableTop + tableBottom - layout.getHeight()) / 2);
                            }
                        } else if ((visibleBottom >= tableBottom || ROOT_NODESET2 != 4L) && ROOT_NODESET2 != 2L) {
                            if (tableTop < oldScrollY && ROOT_NODESET2 == 4L || ROOT_NODESET2 == 1L) {
                                layout.scrollTo(0, tableTop);
                            } else if (ROOT_NODESET2 == 3L) {
                                layout.scrollTo(0, (tableTop + tableBottom - layout.getHeight()) / 2);
                            }
                        } else if (tableBottom > visibleBottom) {
                            layout.scrollTo(0, tableBottom - layout.getHeight());
                        }
                    }
                } else if (!highestQualifiableView.getLocalVisibleRect(r) || ROOT_NODESET2 != 4L) {
                    final int top = highestQualifiableView.getTop();
                    final int bottom = highestQualifiableView.getBottom();
                    if (visibleBottom < bottom && ROOT_NODESET2 == 4L || ROOT_NODESET2 == 2L) {
                        layout.scrollTo(0, bottom - layout.getHeight());
                    } else if (ROOT_NODESET2 == 1L || ROOT_NODESET2 == 4L) {
                        layout.scrollTo(0, top);
                    } else if (ROOT_NODESET2 == 3L) {
                        layout.scrollTo(0, (top + bottom - layout.getHeight()) / 2);
                    }
                }
            } else {
                requestedRedraw = true;
            }

            // Scroll the table itself so that the cell is visible
            if (highestQualifiableRect != null && tableView != null && tableView.getChildCount() > 0) {
                // Scrolls the table itself with the same alignment rules. For example, a cell at
                // 600..650 in a 400 px table at scrollY 0 gets scrollY 650 - 400 = 250 in mode 2.
                final int tableScrollY = tableView.getScrollY();
                final int tableVisibleBottom = tableView.getHeight() + tableScrollY;
                final int top = highestQualifiableRect.top;
                if (top < tableScrollY || highestQualifiableRect.bottom > tableVisibleBottom || ROOT_NODESET2 != 4L) {
                    final int bottom = highestQualifiableRect.bottom;
                    if (bottom > tableVisibleBottom && ROOT_NODESET2 == 4L || ROOT_NODESET2 == 2L) {
                        tableView.setScrollY(bottom - tableView.getHeight());
                    } else if (ROOT_NODESET2 == 1L || ROOT_NODESET2 == 4L) {
                        tableView.setScrollY(top);
                    } else if (ROOT_NODESET2 == 3L) {
                        tableView.setScrollY((top + bottom - tableView.getHeight()) / 2);
                    }
                }
            }

            if (highestQualifiableRect != null && rowScrollView != null) {
                final int startX = rowScrollView.getScrollX();
                final int endX = startX + rowScrollView.getWidth();
                // When the rectangle is wider than the row view, both checks pass and the right
                // edge wins.
                if (highestQualifiableRect.left < startX || highestQualifiableRect.right > endX) {
                    if (highestQualifiableRect.right > endX)
                        rowScrollView.setScrollX(highestQualifiableRect.right - rowScrollView.getWidth());
                    else
                        rowScrollView.setScrollX(highestQualifiableRect.left);
                }
            }
        } else {
            requestedRedraw = true;
        }
        if (requestedRedraw) {
            refreshDisplay();
        }
    }
    /**
     * Does nothing for a null array. The focused view is flushed to the model before any control
     * is overwritten, so an edit in progress is not lost. Tables collected by updateControlValue
     * are remeasured, the scroll position is restored, and for the main table the page view is
     * updated.
     */
    void refreshControls(final long[] instanceRoots, boolean isMainTable) {
        if (instanceRoots != null) {
            ArrayList<TableAbsoluteLayout> rootLayouts = new ArrayList<TableAbsoluteLayout>();

            // Flush the focused view to the model first
            applyFocusedView();

            // Notify views that the underlying data has changed and they
            // need update.
            for (long instanceRoot : instanceRoots) {
                final View viewToRefresh = mTableCellsById.get(instanceRoot);
                final long designRoot = GetApi().designData(instanceRoot);

                if (designRoot != 0 && viewToRefresh != null) {
                    // Buttons only get their style reapplied. Every other control gets its value
                    // updated.
                    if (viewToRefresh instanceof ScaledButton) {
                        applyStyle(viewToRefresh, findContainerOf(viewToRefresh), instanceRoot, 40);
                    }
                    else {
                        updateControlValue(viewToRefresh, findContainerOf(viewToRefresh), instanceRoot, GetApi().kind(designRoot), rootLayouts);
                    }
                }
            }

            if (!rootLayouts.isEmpty()) {
                for (TableAbsoluteLayout l : rootLayouts)
                    l.requestRemeasure();

                restoreScrollPosition(false, false);
                if (isMainTable) {
                    updatePageView(getCurrentPageView(), false);
                }
            }
        }
    }


    /**
     * Clears mustRebuildLayoutWhenTaskIsFinished, because the page has just been built.
     */
    ViewGroup buildPageView(long rootTable) {
        final ViewGroup ctrl = (ViewGroup) createView(rootTable, (TableAbsoluteLayout) null);
        updatePageView(ctrl, false);

        TableAbsoluteLayout.applyRowTextSizes(this, GetApi().textSizeAutoFitGroups(0L), 0);

        mustRebuildLayoutWhenTaskIsFinished = false;

        return ctrl;
    }

    void refreshIfReady() {
        if (!isPlaybackNotStarted() && (isAutoRefreshEnabled() || GetApi().playbackDataAvailable())) {
            refreshLayout();
        }
    }
    /**
     * With one page, the page view goes straight into the working layout. With more pages, a tab
     * host is built or reused. A page count of zero or less shows the last error instead.
     */
    void buildMainLayout( int pagecount) {
        LogI("1", "buildAndSetMainLayout");
        // When there are no instance data changes, dirty tables or pending actions, the stored
        // focus is dropped, because nothing will restore it.
        boolean hasWorkToDo = GetApi().loadInstanceDataInfo(3L) != 0 || !dirtyTables.isEmpty() || !pendingActions.isEmpty() ;
        if (!hasWorkToDo) {
            // Nothing is shown, so the stored focus must not be applied again.
            focusedView = null;
            pendingViews.clear();
        }
        clearMainLayoutViews();

        if (pagecount > 0) {
            if (pagecount == 1) {
                mTabHost = null;
                // Set the only page effectively in focus.
                GetApi().setFocusedPage(0);

                LogI("1", "buildAndSetMainLayout 2");

                long pageId = GetApi().currentPageInstanceData();
                final ViewGroup pageView = buildPageView(pageId);

                LogI("1", "buildAndSetMainLayout 3");

                ViewGroup workingLayout = (ViewGroup) findViewById(R.id.workinglayout);
                // The page view sits at child index 1 of the working layout. If the rebuilt view
                // is that same object, only the title and icon are refreshed.
                View oldPageView = (workingLayout == null || workingLayout.getChildCount() != 2) ? null : workingLayout.getChildAt(1);
                if (pageView == null || pageView == oldPageView) {
                    // The old page is the same as the new page.
                    updatePageTitleAndIcon();
                } else {
                    LinearLayout mainLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.workingactivity, null);
                    setupToolbar(mainLayout);
                    mainLayout.addView(pageView);
                    setContentView(mainLayout);
                }
                applyPageSettings(pageId);
            } else {
                // while building the layout, temporarily disable recording focused tab changes
                boolean oldFocusedTab = GetApi().setRecordFocusedTabSwitch(false);

                // Recording of tab switches is off while tabs are rebuilt, so the tab changes made
                // during the build are not reported. It is restored after the listener and current
                // tab are set.
                LinearLayout mainlayout = (LinearLayout) findViewById(R.id.workinglayout);
                // Everything is rebuilt when there is no work to do, no tab host, or no working
                // layout. Otherwise only the tab content is cleared and refilled.
                final boolean recreateAll = (!hasWorkToDo || mTabHost == null || mainlayout == null);
                FrameLayout frameLayout;
                if (recreateAll) {
                    mTabHost = new MyTabHost(this, null);
                    mTabHost.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                    mainlayout = (LinearLayout) getLayoutInflater().inflate(R.layout.workingactivity, null);

                    GetApi().setFocusedPage(0);
                    updateActionBarVisibility(GetApi().currentPageInstanceData());

                    setupToolbar(mainlayout);

                    mainlayout.addView(mTabHost);

                    LinearLayout tabHost = new LinearLayout(this);
                    tabHost.setOrientation(LinearLayout.VERTICAL);
                    mTabHost.addView(tabHost);

                    TabWidget tabWidget = new TabWidget(this);
                    tabWidget.setId(android.R.id.tabs);
                    tabHost.addView(tabWidget);

                    frameLayout = new FrameLayout(this);
                    frameLayout.setId(android.R.id.tabcontent);
                    frameLayout.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                    tabHost.addView(frameLayout);
                } else {
                    frameLayout = (FrameLayout) findViewById(android.R.id.tabcontent);
                }

                if (hasWorkToDo) {
                    removeDescendantViewsForRebuild((ViewParent) frameLayout);
                } else {
                    setContentView(mainlayout);
                }
                // TabHost.setup() finds the tabs and tabcontent children by their ids. It must run
                // after they are added and before any addTab call.
                mTabHost.setup(); //must be called here to create tabwidget

                final int oldTabIndex = mTabHost.getCurrentTab();
                ViewGroup oldCurrentTabView = (ViewGroup) mTabHost.getCurrentView();

                mTabHost.clearAllTabs();
                boolean nullInstanceRootCompleted = false;

                // Pages are added in order until the first page with instance data 0. Later pages
                // get no tab.
                for (int i = 0; !nullInstanceRootCompleted && i < pagecount; ++i) {
                    GetApi().setFocusedPage(i);
                    long pageTableInstanceData = GetApi().currentPageInstanceData();
                    nullInstanceRootCompleted = (pageTableInstanceData == 0);

                    if (!nullInstanceRootCompleted) {
                        String tabName = GetApi().hasStyleValueText(pageTableInstanceData, 56);
                        // The tab name comes from the page's style text first, then the design
                        // name. If both are empty, it is the PageName string with the 1-based page
                        // number.
                        if (tabName == null) {
                            long pageTableDesignData = GetApi().designData(pageTableInstanceData);
                            tabName = GetApi().name(pageTableDesignData);
                        }
                        if (tabName == null || tabName.length() == 0) {
                            tabName = String.format(getString(R.string.PageName), i + 1);
                        }

                        TabHost.TabSpec ts = mTabHost.newTabSpec(tabName);
                        ts.setIndicator(tabName);
                        // Only the tab at the previously current index may reuse the old content
                        // view.
                        ts.setContent(new TabContentCreator(i, (i == oldTabIndex) ? oldCurrentTabView : null));

                        mTabHost.addTab(ts);
                        if (i == 0/*firstPageIndex*/) {
                            if (mTabHost.getCurrentTab() != 0)
                                mTabHost.setCurrentTabUnchecked(0);
                        }
                    }
                }

                // Return to the state with page 0 in focus.
                GetApi().setFocusedPage(0);

                // On a tab switch, the core's focused page follows the tab. If the core accepts
                // the orientation locally, the returned change sequences are played. The second
                // one is played only outside page recreation during action handling. Otherwise the
                // page number is stored and the orientation is forwarded with the same metrics.
                mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                    @Override
                    public void onTabChanged(String tabId) {

                        GetApi().setFocusedPage(getCurrentTabIndex());

                        myInvalidateOptionsMenu();

                        MobileTogetherActivityBase.DisplayMetricsInfo dmi = getDisplayMetrics();
                        final int screen_width = dmi.getScreenWidth();
                        final int screen_height = dmi.getScreenHeight();
                        final int safe_left = dmi.getHorizontalInset(false, true);
                        final int safe_top = dmi.getVerticalInset(false, true);
                        final int safe_right = dmi.getHorizontalInset(true, true);
                        final int safe_bottom = dmi.getVerticalInset(true, true);
                        final int server_left = dmi.getHorizontalInset(false, false);
                        final int server_top = dmi.getVerticalInset(false, false);
                        final int server_right = dmi.getHorizontalInset(true, false);
                        final int server_bottom = dmi.getVerticalInset(true, false);
                        if (GetApi().trySetOrientationLocally(dmi.orientation, screen_width, screen_height, safe_left, safe_top, safe_right, safe_bottom, server_left, server_top, server_right, server_bottom)) {
                            final long[] orientActl = GetApi().instanceDataChangesOnOrientationChange();
                            if (orientActl != null)
                                playSequence(orientActl);

                            if (!inActionHandlingRecreatePage) {
                                hideProgressState();
                                playSequence(GetApi().instanceDataChanges());
                            }
                        } else {
                            currentPageNr = getCurrentTabIndex();
                            GetApi().setOrientationRemotePageCount(dmi.orientation, screen_width, screen_height, safe_left, safe_top, safe_right, safe_bottom, server_left, server_top, server_right, server_bottom);
                            final long[] orientActl = GetApi().instanceDataChangesOnOrientationChange();
                            playSequence(orientActl);
                        }
                    }
                });

                // Restores the stored page without triggering the change listener. currentPageNr
                // stays -1 until a tab switch stores one.
                if (mTabHost != null && currentPageNr >= 0) {
                    if (mTabHost.getTabWidget() != null) {
                        mTabHost.setCurrentTabUnchecked(currentPageNr);
                        mTabHost.getTabWidget().focusCurrentTab(currentPageNr);
                    }
                }

                GetApi().setRecordFocusedTabSwitch(oldFocusedTab);
                mustRebuildLayoutWhenTaskIsFinished = false;


            }

            // Past-due timers are checked only when no action handling is to continue. Pending
            // actions resume only if no timer fired during action handling.
            if (!continueActionHandling) {
                // Check for a past due timer.
                checkTimersAndActionsToContinue();
            } else if (!timerDuringActionHandling) {
                handlePendingActions();
            }

        } else {
            showLastErrorMessageBox();
        }
    }
    /**
     * Speech is always stopped. The engine is shut down and the static reference cleared only when
     * shutDown is true.
     */
    static void disposeMainPlayer(boolean shutDown) {
        if (contentHelper != null)
            contentHelper.stopSpeaking();
        if (shutDown) {
            if (contentHelper != null) {
                contentHelper.shutdown();
                contentHelper = null;
            }
        }
    }
    /**
     * The drawable is read before the TypedArray is recycled. The array must not be used after
     * recycle().
     */
    Drawable getChoiceIndicator(boolean multiple) {
        int[] attrs = {multiple ? android.R.attr.listChoiceIndicatorMultiple : android.R.attr.listChoiceIndicatorSingle};
        TypedArray a = getTheme().obtainStyledAttributes(attrs);
        Drawable d = a.getDrawable(0);
        a.recycle();
        return d;
    }
    /**
     * 27 and the pair 25 and 46 get their own titles. Every other value falls back to the GPS
     * title.
     */
    int getLocationErrorTitle(int locationFlagsWiFiProviderAndGPSProvider) {
        if (locationFlagsWiFiProviderAndGPSProvider == 27) {
            return R.string.location_service_disabled_needed_gps_title;
        }
        if (locationFlagsWiFiProviderAndGPSProvider == 25 || locationFlagsWiFiProviderAndGPSProvider == 46) {
            return R.string.location_service_disabled_title;
        }
        return R.string.location_service_disabled_gps_title;
    }
    void showPage(long parentMgr, int index) {
        hideProgressState();

        MobileTogetherCoreAPI api = GetApi();
        long[] actl = api.onGeoMapMarkerClicked(parentMgr, index);
        playSequence(actl);
    }

    void refreshLayout() {
        doPlaybackPostNextStepOrStop(false);
    }
    static MobileTogetherWorkingActivity.SizeInfo[] cachedViewStates;
    private static float sDefaultTextSize =0;
    private static float textSizeValue1 = 0;
    static float textSizeValue2 = 0;
    private static float textSizeValue3 = 0;
    private static float textSizeValue4 = 0;

    private static int textSizeStep0 = 0;

    private static int defaultState = 1;
    private static int textSizeStep2 = 2;
    private static int textSizeStep3 = 3;
    private static int defaultSpan = 4;

    /**
     * Fills five slots, using the static step fields as indices. The array is sized 5, so those
     * indices must stay within 0..4.
     */
    private void initFloatSettings() {
        cachedViewStates = new MobileTogetherWorkingActivity.SizeInfo[5];
        setTextSizeStep(cachedViewStates, textSizeStep0, sDefaultTextSize);
        setTextSizeStep(cachedViewStates, defaultState, textSizeValue1);
        setTextSizeStep(cachedViewStates, textSizeStep2, textSizeValue2);
        setTextSizeStep(cachedViewStates, textSizeStep3, textSizeValue3);
        setTextSizeStep(cachedViewStates, defaultSpan, textSizeValue4);
    }
    private long savedId;
    private int savedIndex;
    private int savedWidth;
    private int savedHeight;
    private Uri pendingUri = null;
    final ViewIdMap viewIds = new ViewIdMap();
    final LongSparseArray<View> mTableCellsById = new LongSparseArray<View>();
    private final ArrayList<Long> pendingRowIds = new ArrayList<Long>();
    MyTabHost mTabHost = null;

    private boolean inActionHandlingRecreatePage = false;
    private Handler handler = null;
    private ActionHandler deferredRunnable = null;
    private boolean timerDuringActionHandling = false;
    long[] changedInstanceIds = null;

    String activeSolutionDesignPath = "";

    boolean awaitingChanges = false;
    int subActivityHeight = -1;
    boolean mainHadRefresh = false;
    boolean mainHadSubmit = false;


    Set<MyVideoView> dirtyTables = new HashSet<MyVideoView>();
    Set<TableAbsoluteLayout> layoutViews = new HashSet<TableAbsoluteLayout>();

    ArrayList<GeoMapView> pendingActions = new ArrayList<GeoMapView>();

    private final AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue();
    private int currentPageNr = -1;
    private int handledTimers = 0;
    private int activeIndex = -1;


    LongSparseArray<java.lang.Boolean> actionStates = new LongSparseArray<java.lang.Boolean>();

    // When the task is finished we also need to set back the focus on the last edited control
    View focusedView = null;
    ArrayList<View> pendingViews = new ArrayList<View>();

    private LayoutHelper.LayoutState layoutState = null;

    // Mapping from IDs to resources managed by a MobileTogetherWorkingActivity
    final LongSparseArray<Drawable> resources = new LongSparseArray<Drawable>();
    final LongSparseArray<Integer> integers = new LongSparseArray<Integer>();


    boolean continueActionHandling = false;
    boolean mustRebuildLayoutWhenTaskIsFinished = false;
    boolean mustCheckOrientationWhenActionsAreHandled = false;


    long scrollPageAfterLayout = 0;
    long[] pendingIds = null;


    long ROOT_NODESET2 = 4L;

    SeekBarStopListener dialogListener = null;

    SparseArray<DelayedSeekBarListener> mTabs = new SparseArray<DelayedSeekBarListener>();

    private MenuItem pendingMenuItem = null;
    private String pendingText = null;
    private boolean isPaused2 = false;

    void restartPlayback() {
        currentStepIndex = -1;
        ignorePlaybackRequests = false;
        resetPlaybackState();
        refreshLayout();
    }

    /**
     * Rebuilds from the root instance data with no tab host. A new content view is set only when
     * the page view is null or not yet attached. Focus is flushed before the rebuild and restored
     * after it unless skipFocusHandling is set.
     */
    void rebuildMainLayout(boolean skipFocusHandling) {
        if (!skipFocusHandling) {
            if (activeIndex != -1) {
                Log.e("verify",
                        "verify if we need same behavior as for buildAndSetMainLayout_KeepFocusAndScrollPosition");
            }
            applyFocusedView();
        }
        mTabHost = null;
        clearMainLayoutViews();
        View pageView = buildPageView(GetApi().rootInstanceData());
        if (pageView == null || pageView.getParent() == null) {
            LinearLayout mainLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.workingactivity, null);
            setupToolbar(mainLayout);
            if (pageView != null) {
                mainLayout.addView(pageView);
            }
            setContentView(mainLayout);
        }
        if (isFullScreenPage() && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        applyPageSettings(GetApi().rootInstanceData());
        if (!skipFocusHandling) {
            restoreFocus();
        }
    }

    void onReloadRequested() {
        reloadPage();
    }

    void applyCurrentStep() {
        GetApi().applyStep(currentStepIndex);
        updateNavigation(true);
    }

    /**
     * Shows a marker only when the design data kind is 31 and the view is a map. Index 0 is valid
     * only if the map has a marker. Out-of-range indices and other views each show their own
     * message dialog.
     */
    void showMarkerForCurrentStep(long id, View view) {
        MobileTogetherCoreAPI api = GetApi();
        if (api.designDataKind(id) == 31 && view instanceof GeoMapView) {
            int markerIndex = api.getStepIndex(currentStepIndex);
            if (markerIndex < ((GeoMapView) view).getMarkerCount()) {
                showPage(id, markerIndex);
            } else {
                showMessageDialog(18);
            }
        } else {
            showMessageDialog(12);
        }
    }

}
