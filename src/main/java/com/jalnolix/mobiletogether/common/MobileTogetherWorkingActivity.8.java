package com.jalnolix.mobiletogether.common;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

	static boolean ignorePlaybackRequests = false;

	private static final int NO_VALUE = -1;
	/**
	 * While this is -2, updateSubtitle sets the action bar subtitle; any other value makes it
	 * return early. Because it is static, every instance shares it.
	 */
	static int currentStepIndex = -2;

	private Uri pendingUri = null;
	private String lastMediaFilePath = null;

	MyTabHost tabHost = null;

	boolean activityWasPaused = false;
	boolean inSaveInstanceState = false;
	private boolean timerDuringActionHandling = false;

	String activeSolutionServer = "";
	String activeSolutionDesignPath = "";

	ArrayList<GeoMapView> mapViews = new ArrayList<>();
	ArrayList<GeoMapView> otherMapViews = new ArrayList<>();

	private final ActionEventList pendingActions2 = new ActionEventList();

	boolean showTitleBar = true;

	private boolean stateFlag = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogI("onSaveInstanceState BEGIN");
		if (MobileTogetherActivityBase.m_Task == null)
			restoreFocus((ViewHolder[])null);

		outState.putString("CurrentDesignFileName", GetApi().getCurrentDesignFileName());
		outState.putBoolean("InUpdateValue", inUpdateValue);
		outState.putBoolean("InUpdateAutoTextSize", inUpdateAutoTextSize);
		outState.putBoolean("TimerDuringActionHandling", timerDuringActionHandling);
		outState.putBoolean("ActivityWasPaused", activityWasPaused);
		outState.putBoolean("ContinueActionHandling", continueActionHandling);
		outState.putBoolean("ContinueActionHandlingAfterUpdateDisplay", continueActionHandlingAfterUpdateDisplay);
		outState.putBoolean("ContinueActionHandlingAfterScrollPage", continueActionHandlingAfterScrollPage);
		outState.putBoolean("StartedActivity", startedActivity);
		outState.putBoolean("PendingUpdateTableWithNextRowGroupChunk", pendingUpdateTableWithNextRowGroupChunk);
		outState.putBoolean("MustRebuildLayoutWhenTaskIsFinished", mustRebuildLayoutWhenTaskIsFinished);
		outState.putBoolean("MustCheckOrientationWhenActionsAreHandled", mustCheckOrientationWhenActionsAreHandled);
		outState.putBoolean("MustRebuildLayoutWhenActionsAreHandled", mustRebuildLayoutWhenActionsAreHandled);
		outState.putBoolean("IgnoreAsyncStartupActionEvents", ignoreAsyncStartupActionEvents);
		outState.putBoolean("MustScrollPageAfterLayout", mustScrollPageAfterLayout);
		outState.putLong("ScrollPageAfterLayout", scrollPageAfterLayout);
		outState.putBoolean("MustHideKeyBoardAfterLayout", mustHideKeyBoardAfterLayout);

		outState.putParcelable("LastMediaFileUri", pendingUri);
		outState.putString("LastMediaFilePath", lastMediaFilePath);

		outState.putBoolean("IsInActionHandlingRecreatePage", inActionHandlingRecreatePage);
		outState.putBoolean("IsInActionHandlingAudioVideo", inActionHandlingAudioVideo);

		outState.putString("ActiveSolutionServer", activeSolutionServer);
		outState.putString("ActiveSolutionDesignPath", activeSolutionDesignPath);
		outState.putBoolean("IsShortcutStarted", isShortcutStarted);
		outState.putBoolean("FromHomeButton", fromHomeButton);

		outState.putInt("SubActivityWidth", subActivityWidth);
		outState.putInt("SubActivityHeight", subActivityHeight);
		outState.putInt("SubActivityLandscapeWidth", subActivityLandscapeWidth);
		outState.putInt("SubActivityLandscapeHeight", subActivityLandscapeHeight);

		outState.putBoolean("MainHadRefresh", mainHadRefresh);
		outState.putBoolean("MainHadSubmit", mainHadSubmit);

		outState.putString("RequestPermission_SMSNumbersToSend", pendingAction);
		outState.putString("RequestPermission_SMSTextToSend", pendingText);
		outState.putParcelable("RequestPermission_Intent_CallPhone", pendingIntent);
		outState.putParcelable("RequestPermission_ReadContacts", pendingContacts);
		outState.putParcelable("RequestPermission_ReadCalendar", pendingCalendar);
		outState.putLong("RequestPermission_RecordAudioOperation", pendingAudioKey);
		outState.putParcelable("RequestPermission_Intent_ChooseImageCamera", chooseImageCameraIntent);
		outState.putParcelable("RequestPermission_Intent_RecordVideo", pendingIntent2);
		outState.putParcelable("RequestPermission_Intent_ChooseImageGallery", pendingIntent3);
		outState.putLong("RequestPermission_ClientLocationProviderToStart", currentItemId);
		outState.putLong("RequestPermission_ClientLocationKindToRead", activeNodeId);
		outState.putParcelable("RequestPermission_Intent_UserChosenFile", pendingIntent4);
		outState.putBoolean("RequestPermission_GeoMapLocation", geoMapLocation);

		// Store the currently selected page number
		outState.putInt("CurrentPageNr", tabHost != null ? getCurrentPageNr() : 0);

		// Store the server that is currently used
		outState.putInt("CurrentServerNr", MobileTogetherActivityBase.getSettings().getCurrentServerIndex());


		outState.putBoolean("ShowTitleBar", showTitleBar);

		//make sure we store the arrayList
		outState.putParcelableArrayList("ActionEventsToHandleAfterActionHandling", pendingActions2);
		outState.putLong("NextInstanceDataLocationID", pendingActions2.nextInstanceDataLocationId);
		// This field is static, so it is also written to the bundle to survive the loss of the
		// process.
		outState.putInt("CurrentPlaybackStep", currentStepIndex);
		outState.putBoolean("IgnorePlaybackRequests", ignorePlaybackRequests);

		// Save GeoMapView states
		int i = 0;
		// Map states are keyed by list position (MapViewKey0, MapViewKey1, and so on), so the list
		// must be in the same order when the states are restored. An existing bundle under the key
		// is reused.
		for (GeoMapView view : mapViews) {
			String key = "MapViewKey" + i;
			Bundle bundle = outState.getBundle(key);
			if (bundle == null) {
				bundle = new Bundle();
				outState.putBundle(key, bundle);
			}

			view.onSaveInstanceState(bundle);
			i++;
		}

		// saveSolutionState pushes a new page state on every call. It is skipped when onPause
		// already saved, so the same page is not pushed twice.
		if (!OnPauseSavedRunningSolutionState()) {
			saveSolutionState();
		}

		super.onSaveInstanceState(outState);

		inSaveInstanceState = false;
		LogI("onSaveInstanceState END");
	}

	@Override
	protected void onStart() {
		super.onStart();

		// forward events to MapView
		for (GeoMapView view : mapViews) {
			view.onStart();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();

		// forward events to MapView
		for (GeoMapView view : mapViews) {
			view.onStop();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// In a sub-activity, lifting a finger outside the current page acts as Back. The local
		// visible rect is shifted by the view's screen position to match raw coordinates: a view
		// at (100,200) with local rect (0,0,400,300) covers (100,200) to (500,500), so a tap at
		// (50,250) closes.
		if (isSubActivity() && MotionEvent.ACTION_UP == event.getAction()) {
			WorkingScrollView svOuter = getCurrentPageView();

			if (svOuter != null) {
				int outerLocation[] = new int[2];
				svOuter.getLocationOnScreen(outerLocation);
				Rect rectOuter = new Rect();
				svOuter.getLocalVisibleRect(rectOuter);
				rectOuter.offset(outerLocation[0], outerLocation[1]);
				if (!rectOuter.contains((int)event.getRawX(), (int)event.getRawY())) {
					onBackPressed();

					return true;
				}
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Restarts frame animations on image backgrounds each time focus changes, both on gain and
		// on loss, once the views are attached to the window.
		if (changedInstanceIds != null) {
			for (Map.Entry<View, Long> entry : viewIds.entrySet()) {
				if (entry.getKey() instanceof ImageView) {
					ImageView v = (ImageView) entry.getKey();
					if (v.getBackground() instanceof AnimationDrawable)
					{
						AnimationDrawable animation = (AnimationDrawable) v.getBackground();
						animation.start();
					}
				}
			}
		}
	}

	/**
	 * Returns null for instance 0. Only a result that starts with the error marker falls back to
	 * the current time with setDefaultTime true. Any other result, null included, takes the hour
	 * and minute from the array filled by getTimeValue.
	 */
	Bundle getTimeBundle(long instanceId) {
		if (instanceId == 0)
			return null;

		dateStateLong = instanceId;

		GetApi().setInstanceFlags(dateStateLong, 8L);

		Bundle args = new Bundle();

		// This aliases the shared scratchInts2 array; index 0 receives the hour and index 1 the
		// minute.
		int[] hourAndMinute = scratchInts2;
		String sTime = GetApi().getTimeValue(instanceId, hourAndMinute);

		if (sTime != null && sTime.startsWith("$$ERROR$$")) {
			if (sTime.length() == 0 || sTime.startsWith("$$ERROR$$")) { // Error
				Calendar cal = Calendar.getInstance();

				args.putInt("hour", cal.get(Calendar.HOUR_OF_DAY));
				args.putInt("minute", cal.get(Calendar.MINUTE));
				args.putBoolean("setDefaultTime", true);
			}
		} else {
			args.putInt("hour", hourAndMinute[0]);
			args.putInt("minute", hourAndMinute[1]);
			args.putBoolean("setDefaultTime", false);
		}

		return args;
	}

	void showPendingErrorMessage() {
		final WorkflowState state = m_nWorkflowKey != 0 ? getWorkflowState() : null;

		if (state != null) {
			boolean bHasHistory = GetApi() != null && GetApi().hasErrorMessages() && !GetApi().checkErrorState(!m_bCustomAppHasResetPersistentData) && !GetApi().getErrorMessages().isEmpty();

			if (bHasHistory) {
				showLastErrorMessageBox();
			}
		}
	}

	void updateSubtitle(long activeInputRootId) {
		if (currentStepIndex != -2) {
			return;
		}

		ActionBar actionBar = getSupportActionBar();
		if (activeInputRootId != 0 && actionBar != null) {
			String text = GetApi().getControlProperty(activeInputRootId, 56);
			if (text != null) {
				actionBar.setSubtitle(text);
			}
		}
	}

	void resetMapViews() {
		for (GeoMapView view : mapViews) {
			view.saveVisibleRegion();
		}
	}

	/**
	 * Retry, step and continue all act on the shared step index and then refresh playback.
	 */
	void retryCurrentStep() {
		GetApi().playbackRetry(currentStepIndex);
		refreshPlayback(true);
	}

	void saveSolutionState() {
		// The top page state is set before the current page state is pushed, and both happen
		// before serialize, so the serialized string includes them.
		WorkflowState state = m_nWorkflowKey != 0 ? MobileTogetherWorkingActivity.this.getWorkflowState() : null;

		if (state != null) {
			state.setTopPageState(getInputState());

			state.pushPageState(MobileTogetherWorkingActivity.this.getPageState());

			String serializedState = state.serialize();
			GetApi().setSolutionState(serializedState);

			saveScrollPositions();

			updateTextViews();

			resetMapViews();
		}
	}

	void stepPlayback() {
		GetApi().playbackStep(currentStepIndex);
		refreshPlayback(true);
	}

	/**
	 * Writes ScrollX and ScrollY attributes for every horizontal and fixed-height scroll view. A
	 * live offset of 0 falls back to the remembered ScrollState code, so a view that was reset
	 * before layout keeps its earlier position.
	 */
	void saveScrollPositions() {
		for (Map.Entry<View, Long> entry : viewIds.entrySet()) {
			boolean bScrollView = entry.getKey() instanceof HorizontalScrollView;
			boolean bFixedScrollView = entry.getKey() instanceof FixedHeightScrollView;
			if (bScrollView || bFixedScrollView) {
				int scrollX = 0;
				int scrollY = 0;

				if (bFixedScrollView) {
					scrollY = ((FixedHeightScrollView)entry.getKey()).getScrollY();

					if (scrollY == 0) {
						ScrollState state = scrollPositions.get(entry.getKey());
						if (state != null && state.code != null) {
							scrollY = state.code;
						}
					}

					// Only a non-zero related instance whose view is a TableAbsoluteLayout and
					// whose chunk base is 0 or more takes the row-window path; a base of -1 skips
					// it.
					long idOnDemandChunkingStart = GetApi().getRelatedInstance(entry.getValue(), 3);
					View v = idOnDemandChunkingStart != 0 ? viewsById.get(idOnDemandChunkingStart) : null;

					long idOnDemandChunkingStartBase = idOnDemandChunkingStart != 0 ? GetApi().getChunkBase(idOnDemandChunkingStart) : -1;

					if (v != null && v instanceof TableAbsoluteLayout && idOnDemandChunkingStartBase >= 0)
					{
						// The visible window in content coordinates runs from scrollY to scrollY
						// plus the viewport height; with scrollY 120 and a height of 500 that is
						// 120 to 620.
						int top = scrollY;
						int bottom = entry.getKey().getHeight() + scrollY;

						long idfirstRowTopInst = 0;
						long idxFirstRowBottomInst = 0;
						// The extreme start values let the first matching row always win. If no
						// row or cell matches, both ids stay 0 and the offset stays
						// Integer.MAX_VALUE, and these are written out unchanged.
						int firstRowTop = Integer.MAX_VALUE;
						int firstRowOffsetY = Integer.MAX_VALUE;
						int firstRowBottom = Integer.MIN_VALUE;

						Rect r = new Rect();
						View v2 = v;
						int d;
						int d2;
						// walk the chain of nested table layouts
						while (v2 instanceof TableAbsoluteLayout) {
							TableAbsoluteLayout layout = ((TableAbsoluteLayout)v2);
							if (layout.childViews != null) {
								for (int i = 0; i < layout.childViews.size(); i++)
								{
									View child = layout.childViews.get(i);
									if (child instanceof FixedHeightScrollView)
										continue;
									if (child instanceof LoadingTextView)
										continue;
									if (child.getVisibility() == View.GONE)
										continue;

									r.bottom = child.getBottom();
									r.top = child.getTop();

									// надо быть ниже, чем верхний край или пересекаться
									d = r.bottom;
									d2 = r.top;

									// Picks the row with the smallest top whose bottom reaches the
									// window top. The offset is how far the window top sits below
									// that row's top: a row at 100 to 180 with the window top at
									// 120 gives 20. Strict less-than keeps the first of equal
									// tops.
									if (d >= top) {
										if (d2 < firstRowTop)
										{
											firstRowTop = r.top;
											firstRowOffsetY = top - r.top;
											idfirstRowTopInst = viewIds.lookupViewId(child);
										}
									}
									// Picks the row with the largest top that still starts inside
									// the window. Greater-or-equal lets a later row with an equal
									// top replace an earlier one.
									if (d2 <= bottom) {
										if (d2 >= firstRowBottom)

										{
											idxFirstRowBottomInst = viewIds.lookupViewId(child);
											firstRowBottom = d2;
										}
									}
								}
							}

							// Cells are measured by the rect held in their style, and are keyed by
							// handle instead of by view id.
							if (layout.cellsByHandle != null) {
								for (int i = 0; i < layout.cellsByHandle.size(); i++)
								{
									CellStyle cs = layout.cellsByHandle.valueAt(i);
									Rect cellRect = cs.padding;
									// надо быть ниже, чем верхний край или пересекаться
									d = cellRect.bottom;
									d2 = cellRect.top;

									if (d >= top) {
										if (d2 < firstRowTop)
										{
											firstRowTop = cellRect.top;
											firstRowOffsetY = top - cellRect.top;
											idfirstRowTopInst = layout.cellsByHandle.keyAt(i);
										}
									}
									if (d2 <= bottom) {
										if (d2 >= firstRowBottom)

										{
											idxFirstRowBottomInst = layout.cellsByHandle.keyAt(i);
											firstRowBottom = d2;
										}
									}
								}
							}

							v2 = layout.nextLayout;
						}

						// The stored range covers rows first to last inclusive. With first 4, last
						// 11 and chunk base 40, OnDemandScrollingFrom is 44 and
						// OnDemandScrollingCount is 8.
						long first = GetApi().getRowIndex(idfirstRowTopInst);
						long last = GetApi().getRowIndex(idxFirstRowBottomInst);
						long idxFirstRowTopInstBase = GetApi().getRowInfo(idfirstRowTopInst);
						GetApi().setInstanceAttribute(idOnDemandChunkingStart, "OnDemandScrollingFirstRowInfo", String.valueOf(idxFirstRowTopInstBase));
						GetApi().setInstanceAttribute(idOnDemandChunkingStart, "OnDemandScrollingFirstRow", String.valueOf(first));
						GetApi().setInstanceAttribute(idOnDemandChunkingStart, "OnDemandScrollingFirstRowOffsetY", String.valueOf(firstRowOffsetY));
						GetApi().setInstanceAttribute(idOnDemandChunkingStart, "OnDemandScrollingCreatedFrom", String.valueOf(idOnDemandChunkingStartBase));
						GetApi().setInstanceAttribute(idOnDemandChunkingStart, "OnDemandScrollingFrom", String.valueOf(idOnDemandChunkingStartBase+first));
						GetApi().setInstanceAttribute(idOnDemandChunkingStart, "OnDemandScrollingCount", String.valueOf((last-first)+1));
					}

					// For a fixed-height view, the horizontal offset comes from a
					// HorizontalScrollView parent, if it has one.
					ViewParent parent = entry.getKey().getParent();
					if (parent instanceof HorizontalScrollView) {
						scrollX = ((HorizontalScrollView)parent).getScrollX();
						if (scrollX == 0) {
							ScrollState state = scrollPositions.get(entry.getKey());
							if (state != null && state.code != null)
								scrollX = state.code;
						}
					}
				} else if (bScrollView) {
					scrollX = ((HorizontalScrollView) entry.getKey()).getScrollX();
					if (scrollX == 0) {
						ScrollState state = scrollPositions.get(entry.getKey());
						if (state != null && state.code != null)
							scrollX = state.code;
					}
				}

				// Zero offsets are never written, so an attribute from an earlier save is left in
				// place.
				if (scrollX != 0)
					GetApi().setInstanceAttribute(entry.getValue(), "ScrollX", String.valueOf(scrollX));
				if (scrollY != 0)
					GetApi().setInstanceAttribute(entry.getValue(), "ScrollY", String.valueOf(scrollY));

			}
		}
	}

	@Override
	void showLastErrorMessageBox() {
		if (isPlaybackMode() && GetApi().getLastErrorCode() == 12) {
			doPlaybackHandleError(5);
		}

		super.showLastErrorMessageBox();
	}

	@Override
	void showMessageBox(String title, String text, boolean error, boolean isCatchable, boolean isFatal) {
		// The playback message replaces the {title} and {message} placeholders with shortened
		// texts. The regular message box is still shown afterwards.
		if (isPlaybackMode() && GetApi().isPlaybackMessageEnabled()) {
			String str = getResourceString(R.string.mobcore_Playback_Messagebox);
			str = str.replace("{title}", shortenText(title));
			str = str.replace("{message}", shortenText(text));
			showPlaybackMessage(str);
		}

		showMessageBox_Intern(title, text, error, isCatchable, isFatal, isPlaybackMode());
	}

	@Override
	public void startActivity(Intent intent) {
		// An intent that no app can resolve shows a message instead of launching. startedActivity
		// is set only after a successful launch, and any exception becomes a message box.
		try {
			if (intent.resolveActivity(getPackageManager()) == null) {
				showMessageBox(R.string.Error, R.string.no_app_found_to_start_activity);
			} else {
				super.startActivity(intent);

				startedActivity = true;
			}
		} catch (Exception ex) {
			showMessageBox(R.string.Error, ex.getLocalizedMessage());
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		try {
			if (intent.resolveActivity(getPackageManager()) == null) {
				showMessageBox(R.string.Error, R.string.no_app_found_to_start_activity);
			} else {
				super.startActivityForResult(intent, requestCode);

				startedActivity = true;
			}
		} catch (Exception ex) {
			showMessageBox(R.string.Error, ex.getLocalizedMessage());
		}
	}

	void continuePlayback() {
		GetApi().playbackContinue(currentStepIndex);
		refreshPlayback(true);
	}

	void updateTextViews() {
		for (Map.Entry<View, Long> entry : viewIds.entrySet()) {
			if (entry.getKey() instanceof MyVideoView) {
				((MyVideoView)entry.getKey()).saveState();
			}
		}
	}

	String getCurrentViewKey() {
		WorkingScrollView sv = getCurrentPageView();

		return describeViewTree((View) sv);
	}

	/**
	 * Also saves the current page's scroll state as a side effect. getViewId yields 0 for unmapped
	 * views, so only a focused EditText that is known to viewIds updates currentTabTitle.
	 */
	ControlInfo getInputState() {
		saveScrollState(getCurrentPageView());
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			Long activeInputRootId = viewIds.getViewId(focusedView);
			if (activeInputRootId != null && activeInputRootId != 0 && focusedView instanceof EditText) {
				currentTabTitle = ((EditText) focusedView).getText().toString();
			}
		}
		ControlInfo controlInfo = new ControlInfo(activeIndex, currentPageNr, currentTabTitle, 0, 0);
		return controlInfo;
	}

	void updateSendButton() {
		if (optionsMenuItem != null) {
			// Set the send button state
			if (GetApi().canSubmit()) {
				optionsMenuItem.setEnabled(true);
				optionsMenuItem.setIcon(R.drawable.send_enabled);
			} else {
				optionsMenuItem.setEnabled(false);
				optionsMenuItem.setIcon(R.drawable.send_disabled);
			}
			// The icon was just replaced, so the tint is applied or cleared again on every call.
			if (isLightTheme())
				optionsMenuItem.getIcon().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
			else
				optionsMenuItem.getIcon().setColorFilter(null);
		}
	}

	void updateDisplaySize() {
		applyDisplaySize(getCurrentPageView(), getDisplayMetrics().computeDisplaySize(false, true));
	}

	/**
	 * Without tabs, the page is the second child of workinglayout, and only when that layout has
	 * exactly two children. Otherwise this logs and returns null, which callers must handle.
	 */
	WorkingScrollView getCurrentPageView() {
		if (tabHost != null) {
			return (WorkingScrollView) tabHost.getCurrentView();
		} else {
			ViewGroup layout = findViewById(R.id.workinglayout);
			if (layout != null && layout.getChildCount() == 2)
				return (WorkingScrollView) layout.getChildAt(1);
			else
				LogE("ScrollView not found!");
		}
		return null;
	}

	boolean isTabletLayout() {
		return hasMediaPermission(this);
	}

	String getActiveSolutionDesignPath() {
		return activeSolutionDesignPath;
	}

	/**
	 * Runs only when no task, handler or event is active and the page is not being recreated. The
	 * empty-bodied loop keeps processing queued events until one returns true, a guard flag
	 * becomes set, or the queue is empty.
	 */
	void handlePendingActions() {
		// Only without a running task and when the page is not being recreated
		if (MobileTogetherActivityBase.m_Task == null && handler == null && !isHandlingEvent() && !inActionHandlingRecreatePage) {
			// Handle queued action events until one of them stops the loop
			while (!continueActionHandling && !inActionHandlingAudioVideo && !pendingActions2.isEmpty() && !ignoreAsyncStartupActionEvents &&
					!processNextActionEvent());

			// The timer work is resolved only after the queue drains. A timer that fired during
			// action handling is completed here in place of a restart.
			if (pendingActions2.isEmpty()) {
				if (timerDuringActionHandling) {
					timerDuringActionHandling = false;

					hideProgressState();
					setIntValue(GetApi().getIntValue());
				} else
					startTimer();
			}
		}
	}

	/**
	 * The drawable is cleared after recycling so the view never draws a recycled bitmap. A null
	 * bitmap leaves the view untouched.
	 */
	private void releaseImageView(View view) {
		if (view instanceof ImageView) {
			ImageView iv = ((ImageView)view);
			if (iv.getDrawable() instanceof BitmapDrawable) {
				Bitmap bmp = ((BitmapDrawable)iv.getDrawable()).getBitmap();
				if (bmp != null) {
					bmp.recycle();
					iv.setImageDrawable(null);
				}
			}
		} else if (view instanceof ScaledButton) {
			ScaledButton scaledButton = ((ScaledButton)view);
			scaledButton.clearDrawables();
		}
	}





	/**
	 * Views that are not in the map yield 0 in place of null.
	 */
	static class ViewIdMap extends HashMap<View, Long> {
		private long lookupViewId(View view) {
			return getViewId(view);
		}
		long getViewId(View view) {
			Long v = super.get(view);
			return v != null ? v : 0L;
		}
	}

	static class ViewHolder {
		private ViewHolder(View view) {
			this.view = view;
		}
		View view;
	}
	final ViewHolder[] viewHolders = new ViewHolder[]{new ViewHolder(null)};

	/**
	 * code holds a remembered scroll offset that saveScrollPositions uses when the live offset is
	 * 0; null means there is none.
	 */
	static class ScrollState {
		ScrollState(Integer code, Boolean visElts, long controlId) {
			this.code = code;
			this.flag = visElts;
			this.id = controlId;
		}
		Integer code;
		Boolean flag;
		long id;
	}


	static class ControlInfo {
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

		private int index;
		private int tabIndex;
		private String label;
		private int focusedIndex;
		private int endOffset;
	}

	boolean inUpdateValue = false;
	boolean inUpdateAutoTextSize = false;
	boolean continueActionHandling = false;
	boolean continueActionHandlingAfterUpdateDisplay = false;
	boolean continueActionHandlingAfterScrollPage = false;

	boolean startedActivity = false;

	boolean mustRebuildLayoutWhenTaskIsFinished = false;
	boolean mustCheckOrientationWhenActionsAreHandled = false;
	boolean mustRebuildLayoutWhenActionsAreHandled = false;

	boolean ignoreAsyncStartupActionEvents = false;

	boolean mustScrollPageAfterLayout = false;
	long scrollPageAfterLayout = 0;

	boolean mustHideKeyBoardAfterLayout = false;

	boolean pendingUpdateTableWithNextRowGroupChunk = false;


	private boolean inActionHandlingRecreatePage = false;
	private boolean inActionHandlingAudioVideo = false;

	private boolean isShortcutStarted = false;

	private String pendingAction = null;
	private String pendingText = null;
	private Intent pendingIntent = null;
	private MobileTogetherContacts pendingContacts = null;
	private MobileTogetherCalendar pendingCalendar = null;
	private long pendingAudioKey = -1;
	private Intent chooseImageCameraIntent = null;
	private Intent pendingIntent2 = null;
	private Intent pendingIntent3 = null;
	private long currentItemId = -1;
	private long activeNodeId = -1;
	private Intent pendingIntent4 = null;

	private boolean geoMapLocation = false;

	private boolean fromHomeButton = false;

	/**
	 * NO_VALUE marks a sub-activity size that has not been set.
	 */
	int subActivityWidth = NO_VALUE;
	int subActivityHeight = NO_VALUE;
	int subActivityLandscapeWidth = NO_VALUE;
	int subActivityLandscapeHeight = NO_VALUE;

	boolean mainHadRefresh = false;
	boolean mainHadSubmit = false;



	class ViewClickListener extends ClickableBase implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			MobileTogetherActivityBase.LogI("1", "onClick");
			handleClick(v, false);
		}
	}

	class ViewLongClickListener extends ClickableBase implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			handleClick(v, true);
			return true;
		}
	}

	class SeekBarProgressListener extends BaseSeekBarListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
		                              boolean fromUser) {
			// Reports every change, including changes not made by the user, because fromUser is
			// ignored.
			updateProgress(seekBar, progress);
		}
	}

	class DialogChoiceListener implements DialogInterface.OnClickListener {
		int choice;

		DialogChoiceListener(int choice) {
			this.choice = choice;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			// Only for this dialog kind does the negative button cancel the pending finish and the
			// home-button flag. The dialog is removed before its result is passed on.
			if (GetApi().getDialogKind() == 2)
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					MobileTogetherWorkingActivity.this.finishRequested = false;

					MobileTogetherWorkingActivity.this.fromHomeButton = false;
				}

			MobileTogetherWorkingActivity.this.removeDialog(20);

			GetApi().setDialogResult(choice);

			MobileTogetherWorkingActivity.this.refreshPlayback(true);
		}
	}

	class SeekBarStopListener extends BaseSeekBarListener {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			updateProgress(seekBar, seekBar.getProgress());
		}
	}

	class SignatureTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On down or move over an enabled signature, scrolling is blocked and false is
			// returned without forwarding. Other events on a signature go to the shared touch
			// listener. Views that are not signatures return false at once.
			MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "MySignatureControlTouchListener: " + MotionEvent.actionToString(event.getAction()));
			if (v != null) {
				if (!(v instanceof SignatureView)) {
					LogE("MobileTogetherWorkingActivity", "   Control is not a signature");
					return false;
				} else {
					if (((SignatureView) v).touchEnabled) {
						int action = event.getAction();
						if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
							LogE("MobileTogetherWorkingActivity", "   Preventing scroll");
							MobileTogetherWorkingActivity.preventingScroll = true;
							return false;
						}
					}
				}
			}
			return MobileTogetherWorkingActivity.this.getTouchListener().onTouch(v, event);
		}
	}


}
