package com.jalnolix.mobiletogether.common;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase
		implements ActivityCompat.OnRequestPermissionsResultCallback {

	private static final int ACTION_NONE = 0;
	private static final int ACTION_FIRST = 1;
	private static final int CODE_3 = 3;
	private static final int ACTION_FOUR = 4;
	private static final int ACTION_FIFTH = 5;
	private static final int ACTION_SEVENTH = 7;
	private static final int ACTION_EIGHTH = 8;
	private static final int CODE_28 = 28;
	private static final int REQUEST_CODE_97 = 97;
	private static final int ACTION_NINTH = 9;
	static final int ACTION_SECOND = 2;
	private static final int ACTION_TENTH = 10;

	private static final int ACTION_ELEVENTH = 11;
	private static final int ACTION_CLEAR = 12;

	private static final int ACTION_CLEAR_STATE = 8;

	static boolean s_ExtendedActionsAreActive;

	static BillingManager s_BillingHelper;

	
	private static int s_SCREEN_BORDER_PIXELS = 4;
	static final int[] getOuterTrbl = new int[4];
	

	static final long[] getLongId = new long[1];
	static final long[] getPageEventHandler = new long[3];

	static LocationTracker currentItem = null;

	static SparseArray<AudioPlayer> activePlayers = new SparseArray<AudioPlayer>();

	
	
	Paint paint;
	private int lastTab;
	private int lastHeight;

	private Uri m_uri = null;

	final ViewIdMap viewIds = new ViewIdMap();
	final LongSparseArray<View> viewsById = new LongSparseArray<View>();
	private final java.util.ArrayList<Long> idList = new java.util.ArrayList<Long>();
	
	MyTabHost tabHost = null;

	private boolean m_bInActionHandlingRecreatePage = false;

	
	boolean activityWasPaused = false;
	
	boolean finishRequested = false;

	private Handler handler = null;

	static class ViewHolder
	{
		View view;

		private ViewHolder(View v)
		{
			this.view = v;
		}
	}
	long[] changedInstanceIds = null;
	
	int subActivityWidth = -1;

	boolean mainHadRefresh = false;	
	
	java.util.ArrayList<GeoMapView> pendingActions = new java.util.ArrayList<GeoMapView>();
	
	java.util.ArrayList<Bundle> mSavedStates = null;

	private int currentPageNr = -1;
	private int lastTouchX = 0;
	private int actionCounter = 0;
	private String currentTabTitle = null;
	private int activeIndex = -1;
	
	java.util.ArrayList<View> pendingViews = new ArrayList<View>();
	
	boolean dialogShowing = false; 

	boolean m_bShowTitleBar = true;
	
	private LayoutHelper.LayoutState pendingDate = null;

	boolean isMenuVisible = false;

	final LongSparseArray<Drawable> drawableCache = new LongSparseArray<Drawable>();

	boolean pageLoaded = false;

	boolean continueActionHandling = false;

	SparseArray<RequestHandler> requestHandlers = new SparseArray<RequestHandler>();

	private boolean resumed = false;

    
	/**
	 * Inserts a view for each child handle at consecutive positions starting at index, and returns
	 * the position after the last one. A child that yields no view and has element type 34 (only
	 * when table is null) has its own children inserted inline at the same level. For example,
	 * with index 0, a view, then a type-34 child with two views, then a view: positions 0 to 3 are
	 * used and 4 is returned.
	 */
	int addChildViewsAt(final long parentHandle, final ViewGroup parent, final TableAbsoluteLayout table, int index) {
		if (parent==null || parentHandle==0)
			return index;

		final long[] hnds = GetApi().getChildHandles(parentHandle);
		if (hnds==null)
			return index;

		for (long hnd : hnds) {
			final View v = this.createView(hnd, table);
			if (v != null) {
				// While a dialog is showing, views are created and the index still advances, but
				// nothing is attached to the parent.
				if (!dialogShowing)
					parent.addView(v, index);
				++index;
			}
			else if (GetApi().getElementType(hnd) == 34 && table == null)
			{
				index = addChildViewsAt(hnd, parent, table, index);
			}
		}
		return index;
	}
	void addChildViews(long parentHandle, ViewGroup parent, TableAbsoluteLayout table)
	{
		// add at position 0
		addChildViewsAt(parentHandle, parent, table, 0);
	}

	/**
	 * Sub-activities only. When the passed size differs from the current display size, the
	 * calculation waits for the next layout pass. If the sizes match, nothing is done here.
	 */
	void calculateTableHeightWhenLaidOut(final int _width, final int _height)
	{
		if (isSubActivity() && getMainScrollView() != null && getMainScrollView().getViewTreeObserver() != null)
		{
			final DisplayMetricsInfo dm = new DisplayMetricsInfo(getApplicationContext());
			int nWidth = dm.getAvailableWidth(tabHost!=null, m_bShowTitleBar);
			int nHeight = dm.getAvailableHeight(tabHost!=null, m_bShowTitleBar);

			if (nWidth != _width || nHeight != _height)
			{
				// Calculate the maximum possible table height only once the new layout is ready
				getMainScrollView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// The listener removes itself first, so it runs once per call and not on
						// every later layout pass.
						getMainScrollView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
						calculateMaximumAllowedTableHeight(getMainScrollView(), false, _width, _height);
					}

				});
			}
		}
	}

	void calculateMaximumAllowedTableHeight(ViewGroup mainScrollView, boolean bForceRequestLayout)
	{
		calculateMaximumAllowedTableHeight(mainScrollView, bForceRequestLayout, false);
	}
	void calculateMaximumAllowedTableHeight(ViewGroup mainScrollView, boolean bForceRequestLayout, boolean saveStatCalled)
	{
		int width, height;
		// The display size is used when the scroll view has no height yet (not laid out), during a
		// page recreate, or when saving state. Only a laid-out sub-activity uses its scroll view's
		// real size.
		if (! isSubActivity() || mainScrollView.getHeight() == 0 || m_bInActionHandlingRecreatePage || saveStatCalled)
		{
			// Determine available table size based on display size
			final DisplayMetricsInfo dm = new DisplayMetricsInfo(getApplicationContext());
			width = dm.getAvailableWidth(false, true);		// Can always use the full screen width
			height = dm.getAvailableHeight(tabHost!=null, m_bShowTitleBar);
		}
		else
		{
			// It's a sub-activity. Use the main ScrollView to determine available size
			width = mainScrollView.getWidth();
			height = mainScrollView.getHeight();
		}
		
		calculateMaximumAllowedTableHeight(mainScrollView, bForceRequestLayout, width, height);
	}

	void calculateMaximumAllowedTableHeight(ViewGroup mainScrollView, boolean bForceMeasure, int width, int height)
	{
		if (!(mainScrollView instanceof ScrollView))
		{
			LogE("CalculateMaximumAllowedTableHeight: Didn't pass a ScrollView");
			return;
		}

		// A filling table is preferred and fills vertically. Otherwise the limited table is capped
		// at its content height. With neither, there is nothing to size.
		long instance = GetApi().getCurrentInstance();

		boolean bFillVertically = false;
		long tableParent = GetApi().getFillingTableHandle(instance);
		
		if (tableParent != 0)
			bFillVertically = true;
		else
		{
			tableParent = GetApi().getLimitedTableHandle(instance);
			if (tableParent == 0)
				bFillVertically = true;
		}

		if (tableParent == 0)
			return;

		final View tmpView = viewsById.get(tableParent);
		if (tmpView == null || ! (tmpView instanceof TableAbsoluteLayout))
		{
			LogE("CalculateMaximumAllowedTableHeight: Error determining table");
			return;
		}

		final TableAbsoluteLayout tableView = (TableAbsoluteLayout) tmpView;

		ViewGroup container = (ViewGroup)mainScrollView.getChildAt(0); // LL_CONTAINER
		
		if (container==null || !(container instanceof LinearLayout)) 
		{
			LogE("CalculateMaximumAllowedTableHeight: ScrollView doesn't contain a LinearLayout");
			return;
		}

		// Adds up the height and vertical margins of every visible child except the table itself.
		// A scroller wrapping the table adds only its margins, since h stays 0.
		int nUsedHeight = 0;
		FixedHeightScrollView vScr = null;
		TableAbsoluteLayout innerTable = null;
		int nChildCount = container.getChildCount();

		for (int i = 0; i < nChildCount; i++)
		{
			final View v = container.getChildAt(i);
			int h = 0;

			if (v == null)
			{
				LogE("CalculateMaximumAllowedTableHeight: Child view is null");
				continue;
			}
			if (v.getVisibility() != View.VISIBLE)
				continue;

			if (v instanceof FixedHeightScrollView)
			{
				final FixedHeightScrollView myView = (FixedHeightScrollView)v;

				if (myView.getChildAt(0) == tableView)
					vScr = myView;
			}
			else if (v instanceof HorizontalScrollView)
			{				
				final HorizontalScrollView myView = (HorizontalScrollView)v;
				if (myView.getChildCount() == 0 || ! (myView.getChildAt(0) instanceof FixedHeightScrollView))
				{
					LogE("CalculateMaximumAllowedTableHeight: Expected a vertical ScrollView");
				}
				else
				{
					FixedHeightScrollView vScroll = (FixedHeightScrollView)myView.getChildAt(0);
					if (vScroll.getChildAt(0) == tableView)
						vScr = vScroll;
				}
			}
			else if (v == tableView)
			{
				for(int cnt = 0; cnt < tableView.getChildCount(); cnt++)
				{
					if (tableView.getChildAt(cnt) instanceof FixedHeightScrollView)
					{
						vScr = (FixedHeightScrollView)tableView.getChildAt(cnt);
						break;
					}
				}
				if (vScr == null)
				{
					LogE("CalculateMaximumAllowedTableHeight: Expected a vertical ScrollView");
				}
				else
				{
					innerTable = (TableAbsoluteLayout)vScr.getChildAt(0);

					h = tableView.lastContentHeight;
				}
			}
			else
			{
				// A child is measured only when forced measuring is off or it has no measured
				// height yet. Its width is width minus oTrbl[0] and oTrbl[2]. For example, 720 -
				// (8 + 8) = 704, passed as AT_MOST.
				if (!bForceMeasure || v.getMeasuredHeight() == 0)
				{
					// Shared static scratch buffer that each lookup overwrites.
					final int[] oTrbl = getOuterTrbl;
					GetApi().getOuterTrbl(viewIds.lookupViewId(v), oTrbl);
					
					final int effectiveWidth = width - (oTrbl[0] + oTrbl[2]);
					v.measure(
							View.MeasureSpec.makeMeasureSpec(effectiveWidth, View.MeasureSpec.AT_MOST)
							, -2);
				}

				h = v.getMeasuredHeight();

				// For these controls the height assigned in their layout params is used instead of the measured one
				if (v instanceof CustomTextView || v instanceof UnderlineView)
				{
					h = ((LinearLayout.LayoutParams)v.getLayoutParams()).height;
				}
				else if (v instanceof MyRichTextView)
				{
					MyRichTextView.MyHtmlCallback m_CallBack = ((MyRichTextView)v).m_CallBack; 
					if (m_CallBack.m_bFixedHeightSet)
					{
						h = m_CallBack.m_nHeight;
					}
				}
			}
			nUsedHeight += h;

			final ViewGroup.LayoutParams params = v.getLayoutParams();

			if (! (params instanceof ViewGroup.MarginLayoutParams))
			{
				LogE("CalculateMaximumAllowedTableHeight: Expected MarginLayoutParams");
			}
			else
			{
				final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)params;
				nUsedHeight += margins.topMargin + margins.bottomMargin;
			}
		}

		if (vScr != null)
		{
			// Example: height 1200 and used 900 give 300. Used 1300 is clamped to 0. A non-filling
			// table with content 200 then gets 200.
			int nRemainingHeight = height - nUsedHeight;
			if (nRemainingHeight < 0)
				nRemainingHeight = 0;

			int contentHeight = innerTable != null ? innerTable.contentHeight : tableView.contentHeight;
			
			// A table that doesn't fill vertically is not made taller than its content
			if (bFillVertically == false)
				nRemainingHeight = Math.min(contentHeight, nRemainingHeight);
			
			tableView.pendingScrollY = nRemainingHeight;

			vScr.setFixedHeight(nRemainingHeight);
			vScr.requestLayout();

			if (innerTable != null)
			{
				innerTable.pendingScrollY = nRemainingHeight;

				if (vScr.getLayoutParams() instanceof AbsoluteLayout.LayoutParams)
				{				
					// Also move all controls in the table that are below the vertical scrollview
					AbsoluteLayout.LayoutParams SVParams = (AbsoluteLayout.LayoutParams)vScr.getLayoutParams();				
					
					shiftTableRows(tableView, nRemainingHeight, (float)SVParams.y);
				}

				innerTable.requestLayout();

				// Built from lastContentHeight, not contentHeight, so repeated calls set the same
				// value instead of adding up. Example: 500 + 300 = 800.
				tableView.contentHeight = tableView.lastContentHeight + nRemainingHeight;
				
				tableView.requestLayout();
			}
			else
			{
				// This only ever grows the table height and never shrinks it.
				if (bFillVertically == true && tableView.contentHeight < nRemainingHeight)
				{
					tableView.contentHeight = nRemainingHeight;
					if (bForceMeasure)
						tableView.requestLayout();
				}
			}
		}
	}


	/**
	 * Moves every child whose top is at or below fromY down by delta, except the vertical scroller
	 * itself, along with the matching cell bounds. Layout params are changed in place, so the
	 * caller must request layout afterwards.
	 */
	void shiftTableRows(TableAbsoluteLayout tableView, final int delta, final float fromY) {
		final int nChildCount = tableView.getChildCount();
		
		// Offset the child views
		for (int i = 0; i < nChildCount; i++)
		{
			View view = tableView.getChildAt(i);			
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			
			if (params.y >= fromY && !(view instanceof FixedHeightScrollView))
				params.y += delta;
		}
		
		// Offset the cell rects
		final int nCellCount = tableView.cellsByHandle.size();
		int nCnt = 0;
		while (nCnt < nCellCount)
		{
			CellInfo cell = tableView.cellsByHandle.valueAt(nCnt);
			
			if (cell.bounds.top >= fromY)
			{
				cell.bounds.top += delta;
				cell.bounds.bottom += delta;
			}
			
			nCnt++;
		}
	}

	/**
	 * Clears the saved selection and text before reading them again, so values from an earlier
	 * focus never carry over. The text is read only when determineContent is set. The selection
	 * start and end are always read from a focused EditText.
	 */
	void saveFocusState(final boolean determineContent, View source, boolean skipFocusedView) {
		// Save the currently focused field and its state
		lastTouchX = 0;
		actionCounter = 0;
		currentTabTitle = null;
		
		View focusedView = null;
		if (!skipFocusedView)
			focusedView = getCurrentFocus();
		Long hFocusedControl = (focusedView != null) ? viewIds.getViewId(focusedView) : 0;

		if (focusedView != null && hFocusedControl != null && hFocusedControl != 0)
		{
			GetApi().setFocusedControl(hFocusedControl);
			
			 if (focusedView instanceof EditText)
			{
				// Save the edited text and the cursor position
				if (determineContent)
					currentTabTitle = ((EditText)focusedView).getText().toString();

				lastTouchX = ((EditText)focusedView).getSelectionStart();
				actionCounter = ((EditText)focusedView).getSelectionEnd();
			}
		}
		else
		{
			GetApi().clearFocusedControl();
		}

		if (source  instanceof EditText)
			saveFocusedControl(source);

		// Save scroll state of any scrollview in the current page
		saveScrollPositions();
	}

	
	void saveScrollState(WorkingScrollView scrollView) {
		// Save the Y position of the main scrollview

		if (scrollView != null)
			activeIndex = scrollView.getScrollY();
		else
			activeIndex = 0;

		// Save the tab page that is shown, if there is a tab bar
		currentPageNr = getCurrentTabIndex();
	}

	/**
	 * An activeIndex of -1 means no scroll position is saved yet. An earlier saved value is kept
	 * instead of being overwritten.
	 */
	void selectTabIndex(final int index, final boolean bIgnoreChange) {
		if (! bIgnoreChange && activeIndex == -1)
		{
			// Just before switching, save the Y scroll state of the page
			final WorkingScrollView mainScroller = getMainScrollView();
			if (mainScroller != null)
			{
				saveScrollState(mainScroller);
			}
		}
		
		this.buildMainLayout(index);
		
		if (! bIgnoreChange)
			redrawLayout();
	}

	
	
	
	/**
	 * Instruction codes: 0 load, 1 pause, 2 play, 3 stop, 4 seek. Commands for an unknown playerId
	 * are ignored. An IllegalStateException from the player is logged and not passed on.
	 */
	void controlMediaPlayer(int playerId, long instruction, int sourceHandle) {
		// Only the load instruction uses sourceHandle
		
		try {
			switch ((int)instruction) {
			case 0: // load
				// Any player already under this id is released before it is replaced, so one id
				// never has two players.
				releasePlayer(playerId);
				AudioPlayer audioPlayer = new AudioPlayer(playerId, sourceHandle);
				audioPlayer.loadSource(false);
				activePlayers.put(playerId, audioPlayer);
				break;
			case 3: // stop
				AudioPlayer player = activePlayers.get(playerId);
				if (player != null) {
					player.stop();
				}
				break;
			case 2: // play
				player = activePlayers.get(playerId);
				if (player != null) {
					player.start();
				}
				break;
			case 1: // pause
				player = activePlayers.get(playerId);
				if (player != null) {
					player.pause();
				}
				break;
				
			case 4: // seek
				// Reposition the playback marker. 
					player = activePlayers.get(playerId);
					
					final int nPos = GetApi().getAudioSeekPosition();
					// A negative seek position is ignored.
					if (player != null && nPos >= 0)
						player.seekToPosition(nPos);
				break;
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	void controlMediaView(long instruction, long viewId) {
		final View boundView = viewsById.get(viewId);
		if (boundView != null && boundView instanceof MyVideoView) {
			final MyVideoView videoView = (MyVideoView)boundView;

				switch ((int)instruction) {
					case 3: // stop
						videoView.clearPlayback();
						break;
					case 2: // play
						// A view still being restored is marked as playing and restarted through
						// its own playback path instead of start().
						if (videoView.restoring) {
							videoView.wasPlaying = true;
							videoView.startPlayback();
						}
						else {
							videoView.start();
						}
						break;
					case 1: // pause
						videoView.pause();
						break;
					case 0: // load
						videoView.setRestoring(false);
						break;
					case 4: // seek
						final int nPos = GetApi().getVideoSeekPosition();
						if (nPos >= 0)
							videoView.seekToPosition(nPos);
						break;
				}
		}
	}

	/**
	 * Recipients are split on ";" followed by any number of spaces. "1; 2;  3;" gives "1", "2",
	 * "3", because split drops the trailing empty entry. One failed send does not stop the others.
	 */
	void sendSmsToNumbers(java.lang.String strRecipients, java.lang.String strMessage) {
		final SmsManager smsManager = SmsManager.getDefault();
		final String strSemiColonPattern = "; *";		// no space, or multiple spaces
		final String[] recipients = strRecipients.split(strSemiColonPattern);
		for (final String recipient : recipients)
		{
			try {
				smsManager.sendTextMessage(recipient, null, strMessage, null, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	boolean handleErrorCode(final long errorCode, boolean isOnCreate) {
		boolean isHandled = true;

		// The tracker is static and created on first use, so it is shared across instances.
		if (currentItem==null)
			currentItem = new LocationTracker();
		
		int dialogId = currentItem.startTracking(errorCode);
		
		// For a non-zero dialog id, an interactive run shows the dialog and returns false so
		// action handling resumes later. An automated run reports the error through playback and
		// returns true.
		if (dialogId!=0)
		{
			finishIfIdle(isOnCreate);
			if (isRunningAutomated() == false)
			{
				showDialog(dialogId);
				continueActionHandling = true;
				isHandled = false;
			}
			else
			{
				if (GetApi().isPlaybackActive())
				{
					final String tmpMsg = getResourceString(com.jalnolix.mobiletogether.R.string.mobcore_Playback_Messagebox).
							replace("{title}", shortenText( getResourceString( getLocationErrorTitle(dialogId) ) )).
							replace("{message}", shortenText( getResourceString( getLocationMessageRes(dialogId) ) ));

					showPlaybackMessage(tmpMsg);
				}
				
				doPlaybackHandleError(7);
			}
		}
		WorkflowState state = getWorkflowState();
		if (state!=null)
		{
			// Runs whether or not an error dialog was shown.
			state.setProviderId(currentItem.updateInterval);
		}
		return isHandled;
	}

	void attachFilesToIntent(String[] urls, Intent intent) {
		// The paths are encoded and the file:// scheme is stripped before they are passed to the FileProvider
		if (urls != null)
		{
			// One file goes into EXTRA_STREAM as a single Uri. Several files go in as an ArrayList
			// of Uris.
			if (urls.length == 1)
			{
				final String filePath = Uri.encode( (urls[0])
						, "@#&=*+-_.,:!?()/~'%" // filter  
						)
						.replace("file://", "");

				try {
					final File file = new File(filePath);	

					file.deleteOnExit();
					
					final Uri uri = FileProvider.getUriForFile(this, MobileTogetherAppBase.GetInstance().GetFileProviderAuthority(), file);

	    			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    			intent.putExtra(Intent.EXTRA_STREAM, uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
			{
				final java.util.ArrayList<Uri> uris = new java.util.ArrayList<Uri>();
				
				for (String filePath : urls)
				{
					filePath = Uri.encode( filePath
							, "@#&=*+-_.,:!?()/~'%" // filter  
							)
							.replace("file://", "");
					try {
						final File file = new File(filePath);	
						file.deleteOnExit();
						uris.add(FileProvider.getUriForFile(this, MobileTogetherAppBase.GetInstance().GetFileProviderAuthority(), file));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					
				intent.putExtra(Intent.EXTRA_STREAM, uris);
			}
		}  
	}

}
