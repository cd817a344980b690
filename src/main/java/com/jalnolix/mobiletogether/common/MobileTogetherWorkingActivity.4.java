package com.jalnolix.mobiletogether.common;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase
		implements ActivityCompat.OnRequestPermissionsResultCallback {
	private static final int ACTION_CODE_2 = 2;
	private static final int CODE_3 = 3;
	private static final int ACTION_FOUR = 4;
	private static final int STYLE_GRAVITY = 24;
	private static final int ACTION_CODE_8 = 8;
	private static final int CODE_28 = 28;
	private static final int ACTION_TENTH_A = 9;
	private static final int ACTION_ELEVENTH = 11;
	private static final int ACTION_CLEAR = 12;
	private static final int ACTION_EIGHTEENTH = 18;
	private static final int NO_VALUE = -1;
	private static ArrayList<MobileTogetherWorkingSubActivity> subActivities = new ArrayList<MobileTogetherWorkingSubActivity>();

	private static float sDefaultTextSize = 0.0f;
	private static int textSizeStep3 = 3;
	final static int[] scratchInts = new int[4];

	final static long[] longTripleBuffer = new long[3];
	static LocationTracker currentItem = null;
	static BillingManager purchaseHelper;

	static NfcAdapter nfcAdapter = null;
	static boolean inTaskUpdate;
	Paint paint;

	private long dateStateLong;

	private int month;
	private int day;

	private int pickerHour;

	private int pickerMinute;
	private boolean isPaused;
	private boolean setDefaultTime;

	private Uri pendingUri = null;

	final ViewIdMap viewIds = new ViewIdMap();
	final LongSparseArray<View> viewsById = new LongSparseArray<View>();
	private final ArrayList<Long> idList = new ArrayList<Long>();

	MyTabHost tabHost = null;
	boolean activityWasPaused = false;

	private Handler handler = null;
	private RefreshTask deferredRunnable = null;

	private boolean timerDuringActionHandling = false;

	long[] changedInstanceIds = null;

	String activeSolutionDesignPath = "";

	Handler handler2 = null;

	boolean mainHadRefresh = false;

	boolean mainHadSubmit = false;

	Set<MyVideoView> dirtyTables = new HashSet<MyVideoView>();
	Set<TableAbsoluteLayout> layoutViews = new HashSet<TableAbsoluteLayout>();
	ArrayList<GeoMapView> pendingActions = new ArrayList<GeoMapView>();

	private final AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue();

	private int currentPageNr = NO_VALUE;
	private int actionCounter = 0;
	private String currentTabTitle = null;
	private int activeIndex = NO_VALUE;
	LongSparseArray<Boolean> actionStates = new LongSparseArray<Boolean>();

	View focusedView = null;

	ArrayList<View> pendingViews = new ArrayList<View>();

	MyEditText currentPageView = null;

	private ControlUtils.IntTriple pendingDate = null;

	private byte[] pendingImageBytes = null;
	private String mImageKey = null;
	boolean isMenuVisible = false;
	int lastResultCode = 0;

	final LongSparseArray<Drawable> drawablesById = new LongSparseArray<Drawable>();

	final LongSparseArray<Integer> integersById = new LongSparseArray<Integer>();

	final LongSparseArray<Rect> mSavedPaddings = new LongSparseArray<Rect>();

	boolean inUpdateAutoTextSize = false;
	boolean continueActionHandling = false;

	SparseArray<DelayedSeekBarListener> mTabs = new SparseArray<DelayedSeekBarListener>();

	private String pendingAction = null;

	private String pendingText = null;

	private Intent pendingIntent = null;

	private MobileTogetherContacts pendingContacts = null;

	private MobileTogetherCalendar pendingCalendar = null;

	private long pendingAudioKey = -1;
	private Intent pendingIntent2 = null;
	private Intent pendingIntent3 = null;
	private long activeNodeId = -1;
	private Intent pendingIntent4 = null;
	private long lastActionId = -1;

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

	/**
	 * Holds a saved page state. saveViewState fills it as (scroll Y, active tab, focused text,
	 * selection start, selection end). The getters below do not all return the field their name
	 * suggests, so go by what each one returns.
	 */
	static class ControlInfo {
		private int index;
		private int tabIndex;
		private String label;
		private int focusedIndex;
		private int endOffset;

		ControlInfo(int index, int tabIndex, String label, int focusedIndex, int endOffset) {
			this.index = index;
			this.tabIndex = tabIndex;
			this.label = label;
			this.focusedIndex = focusedIndex;
			this.endOffset = endOffset;
		}

		/**
		 * Returns the second constructor argument. saveViewState passes the active tab index here,
		 * and restoreViewState uses it as the page number.
		 */
		int getColumnIndex() {
			return tabIndex;
		}

		String getLabel() {
			return label;
		}

		/**
		 * Returns the first constructor argument, which saveViewState fills with the page scroll
		 * position, not a tab index.
		 */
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

	class SeekBarStopListener extends BaseSeekBarListener {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Reports once, when the finger is lifted. SeekBarProgressListener reports every
			// change instead.
			updateProgress(seekBar, seekBar.getProgress());
		}
	}

	class SeekBarProgressListener extends BaseSeekBarListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			updateProgress(seekBar, progress);
		}
	}

	class MultiSelectionListener
			implements MultiSelectSpinner.SelectionListener {
		@Override
		public void onSelectionChanged(MultiSelectSpinner spinner,
									   String[] selectedStrings) {
			long id = viewIds.getViewId(spinner);
			// Id 0 means the spinner is not registered. Changes made while busy are logged and
			// dropped, not queued.
			if (id != 0) {
				if (MobileTogetherWorkingActivity.this.isBusy()) {
					MobileTogetherWorkingActivity.this
							.LogW("IGNORE onItemsSelected MultiSelectionSpinner");
					return;
				}

				MobileTogetherWorkingActivity.this.beginAction();
				long[] baNodesToValidate = MobileTogetherWorkingActivity.this
						.GetApi().a(id, selectedStrings);
				MobileTogetherWorkingActivity.this
						.playSequence(baNodesToValidate);
			}
		}

		@Override
		public void onCancel() {
			MobileTogetherWorkingActivity.this
					.checkTimersAndActionsToContinue();
		}
	}

	/**
	 * return true if the layout can be updated
	 * @param panelHolders
	 * @return
	 */
	boolean canApplyViews(ViewHolder[] panelHolders) {
		// Short-circuit: restoreFocus is not called while busy.
		return !isBusy() && restoreFocus(panelHolders);
	}

	void clearPendingFocus() {
		pendingActions2.queuePhoneSettingsChanged();
	}

	/**
	 * Scroll targets are applied now, then again after the next global layout, and again in a
	 * posted runnable. Layout can reset scrollY after each step. A true entry scrolls to the
	 * bottom of the first child and false scrolls to its top.
	 */
	void restoreScrollPositions() {
		View rootView = getCurrentPageView();
		if (rootView != null) {
			for( int i=0; i<actionStates.size(); ++i) {
				FixedHeightScrollView scrollView = getRowForView( actionStates.keyAt(i));
				int bottom;
				if( scrollView != null && scrollView.getChildCount() > 0) {
					if( actionStates.valueAt(i)) {
						bottom = scrollView.getChildAt(0).getBottom();
					} else {
						bottom = scrollView.getChildAt(0).getTop();
					}
					scrollView.setScrollY( bottom);
				}
			}

			rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					// The listener removes itself on its first call, so the restore runs after one
					// layout pass only.
					getCurrentPageView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
					for( int i=0; i<actionStates.size(); ++i) {
						final FixedHeightScrollView scrollView = getRowForView( actionStates.keyAt(i));
						int bottom;
						if( scrollView != null && scrollView.getChildCount() > 0) {
							if( actionStates.valueAt(i)) {
								bottom = scrollView.getChildAt(0).getBottom();
							} else {
								bottom = scrollView.getChildAt(0).getTop();
							}
							final int savedBottom = bottom;
							scrollView.setScrollY( savedBottom);
							// apply again after the pending layout pass
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.setScrollY( savedBottom);
								}
							});
						}
					}
					// The saved targets are cleared, so a later layout does not scroll the views
					// again.
					actionStates.clear();
				}
			});
		}
	}

	void setIntValue(int index) {
		// Input that arrives while an action runs or a dialog shows is queued rather than dropped.
		// Otherwise beginAction always runs before the API call that returns the nodes to play.
		if( isBusy() || IsShowingDialog()) {
			pendingActions2.queueAudioCompleted(index);
		} else {
			beginAction();
			playSequence(GetApi().s(index));
		}
	}

	void refreshPending() {
		pendingActions2.queuePushNotification((HashMap) null);
	}

	void updatePageTitleAndIcon() {
		ActionBar bar = getSupportActionBar();
		if( null == bar)
			return;
		
		String designFile = GetApi().Z();			
		WorkflowState workflow = getWorkflowState();
								
		if (workflow != null && designFile != null && !designFile.isEmpty()) {			
			String serverName = workflow.getServerUrl();
			MobileTogetherSettings settings = getSettings();
			MobileTogetherSettings.ServerEntry currentServer = settings.findServerByName(serverName);
			MobileTogetherSettings.DesignFile file = currentServer.findDesignFile(designFile);
						
			// Set title
			bar.setTitle(file.fileName);			
			
			// Set icon
			if(!designFile.isEmpty()) {								
				Bitmap bmp = currentServer.getThumbnailBitmap(file);
				if(bmp != null) {					
					// The thumbnail is scaled to a square of the icon height. Without a thumbnail,
					// the launcher icon is used.
					int maxHeight = MobileTogetherWorkingActivity.getIconHeight(this);					
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, maxHeight, maxHeight, true);
					BitmapDrawable sizedBitmap = new BitmapDrawable(this.getResources(), scaledBitmap);					
					bar.setIcon(sizedBitmap);					
				}
				else {					
					bar.setIcon(MobileTogetherAppBase.GetInstance().GetResourceId_LauncherIcon());					
				}
			}

			bar.setDisplayShowTitleEnabled(true);			
			bar.setDisplayShowHomeEnabled(true);			
		}
		else {
			LogE("MobileTogetherWorkingActivity", "setPageTitleAndIcon: Workflow is null");
		}
	}

	@Override
	void checkTimersAndActionsToContinue() {
		refreshPlayback(false);
	}

	void setIntValueWithApi(int position) {
		if( isBusy() || IsShowingDialog()) {
			pendingActions2.queueAudioStarted(position);
		} else {
			beginAction();
			playSequence(GetApi().t(position));
		}
	}

	void refreshWorkflow() {
		beginAction();
		playSequence(GetApi().I1());
	}

	public void enableNfcForegroundDispatch() {
		if (nfcAdapter != null) {
			WorkflowState workflow = getWorkflowState();
			if (workflow != null && workflow.isNfcReceive()) {
				Intent nfcIntent = new Intent(
						getApplicationContext(), this.getClass());
				nfcIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// From Android 12 on, a PendingIntent must declare mutability. SINGLE_TOP delivers
				// the tag intent to this instance instead of starting a new one.
				int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0;
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, nfcIntent, flags);
				IntentFilter[] filters = new IntentFilter[1];
				String[][] techList = new String[][] { new String[] { android.nfc.tech.Ndef.class
						.getName() } };

				filters[0] = new IntentFilter();
				filters[0].addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
				filters[0].addCategory(Intent.CATEGORY_DEFAULT);
				try {
					filters[0].addDataType("*/*");
				} catch (IntentFilter.MalformedMimeTypeException e) {
					throw new RuntimeException("Check your mime type.");
				}

				// Failures while enabling dispatch are printed and ignored, so NFC stays off
				// without ending the activity.
				try {
					nfcAdapter.enableForegroundDispatch(this,
							pendingIntent, filters, techList);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	void showViewDialog(View broadcastSender) {
		if (broadcastSender != null) {
			long id = viewIds.getViewId(broadcastSender);
			Bundle dateBundle = getTimeBundle(id);
			if (dateBundle != null) {
				showDialog(19, dateBundle);
			}
		}
	}

	boolean isShowingPending() {
		return handleSubmitOptions(true);
	}

	void updateDialogBeforeShow() {
		selectItem(getWorkflowState());
	}

	void setStringValue(String value) {
		if( isBusy() || IsShowingDialog()) {
			pendingActions2.queueAudioRecordingError(value);
		} else {
			beginAction();
			playSequence(GetApi().e(value));
		}
	}

	void reloadAll() {
		beginAction();
		playSequence(GetApi().L1());
	}

	void updateDialogAfterShow() {
		handleNfcState(getWorkflowState());
	}

	@Override
	public void finish() {
		// Ids in idList are released through the API only when no task is set. A sub-activity also
		// removes itself from the static list before finishing.
		if( MobileTogetherActivityBase.m_Task == null) {
			for (long id : idList) {
				GetApi().b(id);
			}
			idList.clear();
		}

		if (isSubActivity()) {
			subActivities.remove(this);
		}
		stopNdefPush(false);

		super.finish();
	}

	void setStringValueWithApi(String value) {
		if( isBusy() || IsShowingDialog()) {
			pendingActions2.queueTextToSpeechError(value);
		} else {
			beginAction();
			playSequence(GetApi().f(value));
		}
	}

	void refreshSelectionState() {
		if( isBusy() || IsShowingDialog()) {
			pendingActions2.queueTextToSpeechCompleted();
		} else {
			beginAction();
			playSequence(GetApi().M1());
		}
	}

	void startTimer() {
		int mtime = GetApi().v1();
		// A timer starts only for a positive interval, which postDelayed treats as milliseconds.
		if (mtime > 0) {
			handler = new Handler();
			deferredRunnable = new RefreshTask(mtime);
			handler.postDelayed(deferredRunnable, mtime);
			LogI("StartTimer");
		}
	}

	/**
	 * for automatically resizing elements
	 */
	@SuppressWarnings("deprecation")
	Object getRecalcMinSizes_WrapContentAutoSize(long[] withList, float ratio) {
		// Holds one width/height pair per id, at 2*i and 2*i+1. For example, 3 ids give 6 entries.
		// An id that is neither a text view, a spinner nor a background cell leaves its pair at 0.
		long[] sizes = new long[2 * withList.length];

		float scaledDensity = getDisplayMetrics().scaledDensity;
		for (int i = 0; i < withList.length; i++) {
			View view = viewsById.get(withList[i]);

			TextView textView = view instanceof TextView ? (TextView) view : null;
			MultiSelectSpinner spinner = view instanceof MultiSelectSpinner ? (MultiSelectSpinner) view
					: null;

			// Is it a text view or a spinner?
			if (textView != null || spinner != null) {
				boolean wrapContentSpinner = false;
				if (spinner != null) {
					// Only spinners whose API value is 6 are measured through measureWidth. All
					// other views get a forced layout and measure pass.
					wrapContentSpinner = (GetApi().a(withList[i], true) == 6);
				}
				float oldSize = textView != null ? textView.getTextSize()
						: ((CheckableSpinnerAdapter)spinner.getAdapter()).getEffectiveTextSize();
				// The size is scaled in pixels. A 20px text with ratio 0.9 becomes 18px.
				float newSize = oldSize * ratio;
				// Reduce the text size
				if (textView != null) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
				} else {
					TableAbsoluteLayout.setSpinnerTextSize(spinner, newSize);
				}

				// Resize the changed layout
				if (wrapContentSpinner) {
					spinner.measureWidth(GetApi(), withList[i]);
				} else {
					view.forceLayout();
					view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}

				sizes[2 * i] = view.getMeasuredWidth();
				sizes[2 * i + 1] = view.getMeasuredHeight();
			} else if (MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout != null && view == null) {
				// This is a background text cell
				CellStyle cs = MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout
						.getCell(withList[i]);
				// This branch runs only when no view exists for the id and a layout is currently
				// being calculated. The cell's measured size is read back from padding.right and
				// padding.bottom.
				if (cs != null) {
					{
						float oldSize = cs.getTextSize();
						float newSize = oldSize * ratio;
						cs.styleIndex = findTextSizeIndex(newSize);
					}

					// Resize the changed text cell
					MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout.measureCellText(cs,
							scaledDensity, 0, false);
					sizes[2 * i] = cs.padding.right;
					sizes[2 * i + 1] = cs.padding.bottom;
				}
			}
		}

		// The size array is wrapped as the single element of an Object array.
		return new Object[] { sizes };
	}

	void selectRowOrItem(long id) {
		if( isBusy() || IsShowingDialog()) {
			// delayMillis is post-incremented, so every queued event gets its own key. The row id
			// is registered under that key before it is queued, and toggleRowOrItem follows the
			// same pattern.
			long nodeId = pendingActions2.delayMillis++;
			GetApi().b(id, nodeId);
			pendingActions2.queueVideoCompleted(nodeId);
		} else {
			beginAction();
			playSequence(GetApi().a0(id));
		}
	}

	void refreshActionState() {
		if( isBusy() || IsShowingDialog()) {
			pendingActions2.queueTextToSpeechStarted();
		} else {
			beginAction();
			playSequence(GetApi().N1());
		}
	}

	void toggleRowOrItem(long id) {
		if( isBusy() || IsShowingDialog()) {
			long nodeId = pendingActions2.delayMillis++;
			GetApi().b(id, nodeId);
			pendingActions2.queueVideoStarted(nodeId);
		} else {
			beginAction();
			playSequence(GetApi().b0(id));
		}
	}

	/** save the current state of the page */
	void saveViewState() {
		View pageView = getCurrentPageView();
		int pagePosition = pageView != null ? pageView.getScrollY() : 0;
		int tabIndex = getActiveTabIndex();
		View currentFocus = getCurrentFocus();
		String text = null;
		int selectionStart = NO_VALUE;
		int selectionEnd = NO_VALUE;
		// Text and selection are saved only for a focused EditText with a nonzero id. Otherwise
		// they stay null and -1.
		if (currentFocus != null) {
			Long id = viewIds.getViewId(currentFocus);
			if (id != null && id != 0) {
				GetApi().c0(id);
				// save text and cursor position of a focused edit field
				if (currentFocus instanceof EditText) {
					EditText editText = (EditText) currentFocus;
					text = editText.getText().toString();
					selectionStart = editText.getSelectionStart();
					selectionEnd = editText.getSelectionEnd();
				}
			}
		}
		ControlInfo control = new ControlInfo(pagePosition, tabIndex, text,
				selectionStart, selectionEnd);
		if (getWorkflowState() != null) {
			getWorkflowState().pushPageState(control);
		}
		updateTextViews();
		resetMapViews();
	}

	boolean isGeolocationStarted() {
		return currentItem != null && currentItem.hasEnabledProvider();

	}

	boolean isInAppPurchaseServiceStarted() {
		return purchaseHelper != null && purchaseHelper.isReady2();

	}

	boolean isNfcStarted() {
		return nfcAdapter != null && nfcAdapter.isEnabled();
	}

	void onCheckBoxClicked(long id, View view) {
		if (id == 0 || view == null) {
			return;
		}
		boolean checked;
		// Check which checkbox was clicked
		if (view instanceof CheckedTextView) {
			CheckedTextView textView = (CheckedTextView) view;
			// A CheckedTextView does not toggle on click, so it is flipped here. A CheckBox has
			// already changed state by the time this runs.
			checked = !textView.isChecked();
			textView.setChecked(checked);
		} else if (view instanceof CheckBox) {
			CheckBox textView = (CheckBox) view;
			checked = textView.isChecked();
		} else {
			LogE("wrong view for OnDesignControlCheckBox_OnClick");
			return;
		}
		beginAction();
		// The id is stored under key ACTION_TENTH_A before the value changes. The control is
		// rebound only if that slot still holds this id afterwards.
		GetApi().b(id, ACTION_TENTH_A);
		long baNodesToValidate[] = GetApi().f(id, checked);
		if (GetApi().Z(ACTION_TENTH_A) == id) {
			bindControl(view, id);
		}
		playSequence(baNodesToValidate);
	}

	void clearAllPending() {
		pendingActions2.queueReloadOnReshow();
	}

	public void disableNfcForegroundDispatch() {
		try {
			if (nfcAdapter != null) {
				nfcAdapter.disableForegroundDispatch(this);
			}
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	void onRadioButtonClicked(long id, View view) {
		if (id == 0 || view == null) {
			return;
		}
		// Is the button now checked?
		boolean checked;

		// Check which radio button was clicked
		if (view instanceof CheckedTextView) {
			CheckedTextView textView = (CheckedTextView) view;
			checked = textView.isChecked();
			// A radio item is only ever set to checked here, never cleared by a click.
			if (!checked) {
				checked = !checked;
				textView.setChecked(checked);
			}
		} else if (view instanceof RadioButton) {
			RadioButton textView = (RadioButton) view;
			checked = textView.isChecked();
		} else {
			LogE("wrong view for OnDesignControlRadioButton_OnClick");
			return;
		}
		// Nothing to do if the state did not change
		if (GetApi().K(id) == checked) {
			return;
		}

		beginAction();
		long baNodesToValidate[] = GetApi().f(id, checked);
		if (!GetApi().V(id)) {
			bindControl(view, id);
		}
		playSequence(baNodesToValidate);
	}

	/**
	 * remove all design views from their parents
	 */
	void clearViewsAndPending() {
		clearTabAndFocusViews();
		removeAllDesignViews();

		for (GeoMapView view : pendingActions) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		pendingActions.clear();
	}

	void onToggleButtonClicked(long id, View view) {
		if (id == 0 || !(view instanceof ToggleButton)) {
			return;
		}

		// Is the toggle on?
		ToggleButton textView = (ToggleButton) view;
		boolean on = textView.isChecked();
		// The drawable is updated from the new checked state before the action starts.
		setButtonDrawableForInstance(textView, id);

		beginAction();
		long baNodesToValidate[] = GetApi().f(id, on);
		playSequence(baNodesToValidate);
	}

	void clearTabAndFocusViews() {
		// The focused view is detached only when key CODE_3 holds 0. Pending views are always
		// detached, and keys CODE_3, ACTION_FOUR and 7 are reset to 0.
		boolean inTabContainer = GetApi().Z(CODE_3) != 0;
		boolean hasFocus = focusedView != null;
		if (!inTabContainer && hasFocus) {
			ViewGroup parent = (ViewGroup) focusedView.getParent();
			if (parent != null) {
				parent.removeView(focusedView);
			}
		}

		for (int i = 0; i < pendingViews.size(); i++) {
			View view = pendingViews.get(i);
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}

		focusedView = null;
		currentPageView = null;

		pendingViews.clear();
		GetApi().b(0, CODE_3);
		GetApi().b(0, ACTION_FOUR);
		GetApi().b(0, 7L);
	}

	float getSpFromPixelSize(int pixels) {
		return getPxToSp(getThemeTextSize(this, pixels));
	}

	void removeAllDesignViews() {
		for (MyVideoView table : dirtyTables) {
			// Only tables whose pendingToken is set are detached, but the whole set is cleared.
			if (table.pendingToken != NO_VALUE) {
				ViewGroup parent = (ViewGroup) table.getParent();
				if (parent != null) {
					parent.removeView(table);
				}
			}
		}
		dirtyTables.clear();
	}

	void stopTimer() {
		// Can be called repeatedly; with no timer running it only resets the fields.
		if (handler != null) {
			handler.removeCallbacks(deferredRunnable);
		}
		handler = null;
		deferredRunnable = null;
	}

	@Override
	public void myInvalidateOptionsMenu() {
		// Redraw is deferred while action handling will continue and no progress indicator is
		// shown. It is also skipped while finishing.
		if (isActionContinuing() && !m_bIsSupportProgressBarIndeterminateVisibility) {
			LogI("ignore myInvalidateOptionsMenu because action handling will continue after redraw");
		} else if (!isFinishing()) {
			super.myInvalidateOptionsMenu();
		}
	}

	@Override
	protected void my_setProgressBarIndeterminateVisibility(boolean visible) {
		// Nothing to show while the wait cursor is visible
		if (visible && MobileTogetherActivityBase.isShowingWaitCursor())
			return;
		// A sub-activity forwards the indicator to the main activity when one exists.
		if (isSubActivity() && getMainActivity() != null) {
			getMainActivity()
					.my_setProgressBarIndeterminateVisibility(visible);
		} else {
			super.my_setProgressBarIndeterminateVisibility(visible);
		}

	}

	DelayedSeekBarListener getTimerState(long id) {
		// The id is cut to int for the SparseArray key, so ids equal in their low 32 bits share
		// one entry. Entries are created on first use.
		DelayedSeekBarListener progress = mTabs.get((int) id);
		if (progress == null) {
			progress = new DelayedSeekBarListener(id);
			mTabs.append((int) id, progress);
		}
		return progress;
	}

	void restoreViewState() {
		WorkflowState workflow = getWorkflowState();

		if (workflow != null) {
			ControlInfo topPageState = workflow.getTopPageState();
			activeIndex = topPageState.getTabIndex();
			currentPageNr = topPageState.getColumnIndex();
			currentTabTitle = topPageState.getLabel();
			// The tab changes only for a valid page number that differs from the current tab.
			if (tabHost != null && currentPageNr >= 0
					&& tabHost.getCurrentTab() != currentPageNr) {
				tabHost.setCurrentTab(currentPageNr);
			}
			redrawLayout();
		}
	}

	void sendPushNotificationTokenIfNeeded() {

		MobileTogetherSettings.ServerEntry currentServer = getSettings().getCurrentServer();
		if (currentServer != null && currentServer.mustSendPushToken) {
			// When x1() is false, the completion callback runs directly with true instead of
			// starting the async task.
			if (GetApi().x1()) {
				onExecuteAsyncTask(new MtAsyncTask(this,
						MtAsyncTask.TaskType.k_nSendPushNotificationToken));
			} else {
				OnAfterAsyncTaskSendPushNotificationToken( true);
			}
		}
	}

	/**
	 * Returns null for id 0. Otherwise the id is stored under key ACTION_CODE_8 before the date is
	 * read. If the stored value starts with "$$ERROR$$", today's date is used and setDefaultDate
	 * is true. A null result falls through to the else branch and uses the buffer.
	 */
	Bundle getDatePickerArguments(long id) {
		if (id == 0) {
			return null;
		}
		dateStateLong = id;
		GetApi().b(dateStateLong, ACTION_CODE_8);
		Bundle dateBundle = new Bundle();
		String error = GetApi().c(
				id, longTripleBuffer);

		if (error != null && error.startsWith("$$ERROR$$")) {
			if (error.length() == 0 || error.startsWith("$$ERROR$$")) {
				Calendar c = Calendar.getInstance();
				dateBundle.putInt("day", c.get(Calendar.DAY_OF_MONTH));
				dateBundle.putInt("month", c.get(Calendar.MONTH));
				dateBundle.putInt("year", c.get(Calendar.YEAR));

				dateBundle.putBoolean(
						"setDefaultDate", true);
			}
		} else {
			dateBundle.putInt("day", (int) longTripleBuffer[0]);
			// Calendar months are 0-based, so a stored month of 3 is passed on as 2.
			dateBundle.putInt("month", (int) longTripleBuffer[1] - 1);
			dateBundle.putInt("year", (int) longTripleBuffer[2]);
			dateBundle.putBoolean(
					"setDefaultDate", false);
		}
		return dateBundle;
	}

	void beginAction() {
		focusCurrent(false);
	}
}
