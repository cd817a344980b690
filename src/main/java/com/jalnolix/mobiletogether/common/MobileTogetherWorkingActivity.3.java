package com.jalnolix.mobiletogether.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;
import android.widget.Toast;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Shared across instances: -2 means playback not started, and -1 means playback is pending.
	 */
	static int currentStepIndex = -2;
	static boolean ignorePlaybackRequests;
	private static final int CODE_ZERO = 0;
	private static final int CODE_ONE = 1;
	private static final int CODE_EIGHT = 8;
	private static final int CODE_NINETY_SEVEN = 97;
	private static final int CODE_NINE = 9;
	private static final int CODE_NINE_SECOND = 9;
	private static final int CODE_ELEVEN = 11;
	private static int sequenceNumber = 1;
	static TextToSpeechController contentHelper = null;
	Paint paint;
	private Uri pendingUri = null;
	private String lastMediaFilePath = null;
	final ViewIdMap viewIds = new ViewIdMap();
	final LongSparseArray<View> viewsById = new LongSparseArray<View>();
	MyTabHost tabHost = null;
	private boolean inActionHandlingRecreatePage = false;
	private boolean inActionHandlingAudioVideo = false;
	boolean activityWasPaused = false;
	boolean inSaveInstanceState = false;
	private Handler handler = null;
	private ActionHandler deferredRunnable = null;
	private boolean timerDuringActionHandling = false;
	long[] changedInstanceIds = null;
	String activeSolutionServer = "";
	String activeSolutionDesignPath = "";
	int subActivityWidth = -1;
	int subActivityHeight = -1;
	int subActivityLandscapeWidth = -1;
	int subActivityLandscapeHeight = -1;
	boolean mainHadRefresh = false;
	boolean mainHadSubmit = false;
	Set<ContextView> activeViews = new HashSet<ContextView>();
	ArrayList<Bundle> mSavedStates = null;
	final private AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue();
	private int currentPageNr = -1;
	private int actionCounter = 0;
	private String currentTabTitle = null;
	private int activeIndex = -1;
	HashMap<View, ScrollState> scrollPositions = new HashMap<View, ScrollState>();
	LongSparseArray<Boolean> actionStates = new LongSparseArray<Boolean>();
	private boolean fromHomeButton = false;
	ArrayList<View> pendingViews = new ArrayList<View>();
	boolean showTitleBar = true;
	Dialog currentDialog = null;
	/**
	 * One holder shared by all click listeners on this activity, reused on every click.
	 */
	final ViewHolder[] viewHolders = new ViewHolder[] { new ViewHolder(null) };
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
	ViewLongClickListener longClickListener = null;
	View.OnClickListener switchClickListener = null;
	View.OnClickListener radioButtonClickListener = null;
	View.OnClickListener extraClickListener = null;
	View.OnClickListener timeClickListener = null;
	View.OnClickListener auxClickListener = null;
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
	private long activeNodeId = -1;
	private Intent pendingIntent4 = null;
	private long[] pendingLongIds = null;
	private boolean geoMapLocation = false;
	private boolean isPaused = false;

	static class ViewIdMap extends HashMap<View, Long>
	{
		private long lookupViewId(View v)
		{
			return getViewId(v);
		}
		long getViewId(View v)
		{
			// Views with no mapping get id 0.
			Long l = super.get(v);
			return l != null ? l : 0;
		}
	}

	class ViewLongClickListener extends ClickableBase implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v) { handleClick(v, true); return true; }
	}

	class ViewClickListener extends ClickableBase implements View.OnClickListener
	{
		@Override
		public void onClick(View v) { MobileTogetherActivityBase.LogI("1", "onClick"); handleClick(v, false); }
	}

	static class ViewHolder
	{
		View view;
		private ViewHolder(View v) { this.view = v; }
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
		private int tabIndex;
		private int columnIndex;
		private String title;
		private int itemIndex;
		private int pageOffset;

		ControlInfo(int tabIndex, int columnIndex, String title, int itemIndex, int pageOffset)
		{
			this.tabIndex = tabIndex;
			this.columnIndex = columnIndex;
			this.title = title;
			this.itemIndex = itemIndex;
			this.pageOffset = pageOffset;
		}
		int getColumnIndex()
		{
			return columnIndex;
		}
		String getLabel()
		{
			return title;
		}
		int getTabIndex()
		{
			return tabIndex;
		}
		int getEndOffset()
		{
			return pageOffset;
		}
		int getFocusedIndex()
		{
			return itemIndex;
		}
	}

	class SeekBarStopListener extends BaseSeekBarListener
	{
		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			updateProgress(seekBar, seekBar.getProgress());
		}
	}

	class SeekBarProgressListener extends BaseSeekBarListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			updateProgress(seekBar, progress);
		}
	}

	class DialogChoiceListener implements DialogInterface.OnClickListener
	{
		int choice;

		DialogChoiceListener(int choice)
		{
			this.choice = choice;
		}
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only for message box kind 2 does the negative button clear finishRequested and
			// fromHomeButton. This happens before the dialog is removed and the result is stored.
			if ((GetApi().lastMessageBoxMessageKind() == 2) && (which == DialogInterface.BUTTON_NEGATIVE))
			{
				finishRequested = false;
				fromHomeButton = false;
			}
			removeDialog(20);
			GetApi().setMessageBoxResult(choice);
			refreshPlayback(true);
		}
	}

	@Override
	protected void OnAfterAsyncTaskFinished(MobileTogetherAsyncTask task, boolean bSuccess)
	{
		super.OnAfterAsyncTaskFinished(task, bSuccess);
		// The ids are taken and the field is cleared before refreshing, so each batch of changed
		// ids is applied once.
		long[] ids = changedInstanceIds;
		if (ids != null)
		{
			changedInstanceIds = null;
			refreshControls(ids, false);
		}
		if (bSuccess)
		{
			refreshLayout(!mustRebuildLayoutWhenActionsAreHandled, false);
		}
		else
		{
			// On failure the layout is not refreshed, and an orientation check is flagged for
			// after action handling instead.
			mustCheckOrientationWhenActionsAreHandled = true;
		}
		myInvalidateOptionsMenu();
	}

	@Override
	void OnAfterAsyncTaskSendPlaybackResultToServer(boolean bSuccess)
	{
		// In batch mode a failed send is only reported by a toast and the batch continues. Outside
		// batch mode a failure clears all test runs and shows the error box.
		if (bSuccess || GetApi().IsPlaybackBatchMode())
		{
			if (!bSuccess)
			{
				// Error id 12 during active playback is passed to doPlaybackHandleError with code
				// 5 before the toast.
				if (isPlaybackActive() && GetApi().lastErrorId() == 12)
					doPlaybackHandleError(5);
				Toast.makeText(this, GetApi().lastErrorString(), Toast.LENGTH_SHORT).show();
			}
			// More runs remain when single-file mode has completed fewer runs than requested. For
			// example, 1 of 3 runs done means more runs remain.
			boolean bMoreRunsAvailable = GetApi().IsPlaybackSingleFileMode() && (GetApi().GetCurrentPlaybackTestRunCount() < GetApi().GetPlaybackTestRunCount());
			if (GetApi().IsPlaybackBatchMode() || bMoreRunsAvailable)
			{
				EndWorkflow();
				GetApi().RemoveCurrentPlaybackTestRun();
				// The count is checked after the current run has been removed, so 0 means this was
				// the last one.
				if (GetApi().GetPlaybackSolutionCount() == 0)
				{
					Toast.makeText(this, MobileTogetherActivityBase.getResourceString(R.string.playback_message_all_test_runs_finished), Toast.LENGTH_SHORT).show();
					GetApi().ClearPlaybackTestRuns();
				}
				if (!MobileTogetherAppBase.GetInstance().IsAppCustomized())
				{
					GoBackToSolutionsOverview();
				}
				else
				{
					RestartCustomizedApp();
				}
			}
			else
			{
				GetApi().ClearPlaybackTestRuns();
				VerifyEndWorkflowAfterPlayback();
			}
		}
		else
		{
			GetApi().ClearPlaybackTestRuns();
			showLastErrorMessageBox();
		}
		updateSubtitle();
	}

	@Override
	void OnAfterAsyncTaskSendPushNotificationToken(boolean bSuccess)
	{
		MobileTogetherSettings mts = MobileTogetherActivityBase.getSettings();
		MobileTogetherSettings.ServerEntry server = mts.getCurrentServer();
		// The token flag is cleared only after a successful send with a current server. Otherwise
		// it stays set.
		if (bSuccess && server != null)
		{
			server.mustSendPushToken = false;
			MobileTogetherActivityBase.getSettings().saveSettings(false);
		}
	}

	@Override
	void OnAfterAsyncTaskUpdateChartsOrImages(long[] components, long[] updateIds)
	{
		int err = GetApi().lastErrorId();
		// Error ids 0 and 1 are both treated as success here and in OnAfterCloseSubpage.
		// playSequence runs in either case.
		if (err == 0 || err == 1)
		{
			changedInstanceIds = null;
			if (updateIds != null)
				refreshControls(updateIds, true);
		}
		else
			OnAfterAsyncTaskFailed(null, MobileTogetherAsyncTask.TaskType.k_nUpdateChartsOrImages);
		playSequence(components);
	}

	@Override
	void OnAfterCloseSubpage(long[] components)
	{
		int err = GetApi().lastErrorId();
		if (err != 0 && err != 1)
		{
			showLastErrorMessageBox();
			return;
		}
		// A sub-activity hands its changed instance data back and finishes, dismissing any open
		// dialog first. Only the main activity restores page state.
		if (isSubActivity())
		{
			if (currentDialog != null)
			{
				currentDialog.dismiss();
				currentDialog = null;
			}
			returnChangedInstanceData(components);
			finish();
			return;
		}
		restorePageState(components);
	}

	@Override
	void OnAfterHandleActions(long[] components, int nCount, boolean isUpdateClick)
	{
		handleChangedInfoset(components, nCount, isUpdateClick, false);
		MobileTogetherActivity.SyncStopProgressInstanceDataChanges(GetApi());
	}

	@Override
	void OnAfterReadCalendar()
	{
		checkTimersAndActionsToContinue();
	}

	@Override
	void OnAfterReadContacts()
	{
		checkTimersAndActionsToContinue();
	}

	@Override
	void OnAfterSubmitAndExitWorkflow(long workflowKey, long[] components)
	{
		// Null components means the workflow has been exited. Otherwise there are further actions
		// to play.
		if (components == null)
		{
			super.OnAfterSubmitAndExitWorkflow(isShortcutStarted);
			if (isPlaybackActive())
			{
				// During playback the shared task is cleared so refreshIfReady can continue with
				// the next step.
				MobileTogetherActivityBase.m_Task = null;
				refreshIfReady();
			}
		}
		else
			playSequence(components);
	}

	@Override
	boolean OnPauseSavedRunningSolutionState()
	{
		return inSaveInstanceState;
	}

	boolean isPlaybackPending()
	{
		return isPlaybackActive() || currentStepIndex == -1;
	}

	ViewLongClickListener getLongClickListener()
	{
		if (longClickListener == null)
			longClickListener = new ViewLongClickListener();
		return longClickListener;
	}

	boolean isPlaybackNotStarted()
	{
		return currentStepIndex == -2;
	}

	View.OnClickListener getRadioButtonClickListener()
	{
		if (radioButtonClickListener == null)
		{
			radioButtonClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.this;
					ViewHolder[] holders = activity.viewHolders;
					// The clicked view is passed through the shared one-element holder and read
					// back from it after canApplyViews. Whatever the holder contains at that point
					// is what gets handled.
					holders[0].view = v;
					// A click is queued for later only while busy. When views cannot be applied
					// for any other reason, the click is dropped.
					if (!activity.canApplyViews(holders))
					{
						MobileTogetherWorkingActivity.this.LogW("IGNORE onClick RadioButton");
						if (MobileTogetherWorkingActivity.this.isBusy())
						{
							MobileTogetherWorkingActivity.this.pendingActions2.queueRadioButtonClick();
						}
						return;
					}
					MobileTogetherWorkingActivity current = MobileTogetherWorkingActivity.this;
					View clicked = current.viewHolders[0].view;
					// getViewId returns a primitive, and an unmapped view yields 0 rather than
					// null.
					Long id = current.viewIds.getViewId(clicked);
					if (id != null)
					{
						MobileTogetherWorkingActivity.this.onRadioButtonClicked(id.longValue(), clicked);
					}
				}
			};
		}
		return radioButtonClickListener;
	}

	boolean isShortcutStarted()
	{
		return isShortcutStarted;
	}

	View.OnClickListener getSwitchClickListener()
	{
		if (switchClickListener == null)
		{
			switchClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.this;
					ViewHolder[] holders = activity.viewHolders;
					holders[0].view = v;
					if (!activity.canApplyViews(holders))
					{
						MobileTogetherWorkingActivity.this.LogW("IGNORE onClick Switch CANCELED");
						if (MobileTogetherWorkingActivity.this.isBusy())
						{
							MobileTogetherWorkingActivity.this.pendingActions2.queueSwitchClick();
						}
						return;
					}
					MobileTogetherWorkingActivity current = MobileTogetherWorkingActivity.this;
					View clicked = current.viewHolders[0].view;
					Long id = current.viewIds.getViewId(clicked);
					if (id != null)
					{
						MobileTogetherWorkingActivity.this.onSwitchClicked(id.longValue(), clicked);
					}
				}
			};
		}
		return switchClickListener;
	}

	@Override
	protected void RestoreInstanceState(Bundle savedInstanceState)
	{
		LogI("RestoreInstanceState BEGIN");
		initDeviceInfos();
		super.RestoreInstanceState(savedInstanceState);
		// Each value is read back by key name. Bundle getters return false, 0 or null for an
		// absent key, so a renamed key silently yields those defaults. For example, the
		// sub-activity sizes then become 0 rather than -1.
		String designFileName = savedInstanceState.getString("CurrentDesignFileName");
		inUpdateValue = savedInstanceState.getBoolean("InUpdateValue");
		inUpdateAutoTextSize = savedInstanceState.getBoolean("InUpdateAutoTextSize");
		timerDuringActionHandling = savedInstanceState.getBoolean("TimerDuringActionHandling");
		activityWasPaused = savedInstanceState.getBoolean("ActivityWasPaused");
		continueActionHandling = savedInstanceState.getBoolean("ContinueActionHandling");
		continueActionHandlingAfterUpdateDisplay = savedInstanceState.getBoolean("ContinueActionHandlingAfterUpdateDisplay");
		continueActionHandlingAfterScrollPage = savedInstanceState.getBoolean("ContinueActionHandlingAfterScrollPage");
		startedActivity = savedInstanceState.getBoolean("StartedActivity");
		pendingUpdateTableWithNextRowGroupChunk = savedInstanceState.getBoolean("PendingUpdateTableWithNextRowGroupChunk");
		mustRebuildLayoutWhenTaskIsFinished = savedInstanceState.getBoolean("MustRebuildLayoutWhenTaskIsFinished");
		mustCheckOrientationWhenActionsAreHandled = savedInstanceState.getBoolean("MustCheckOrientationWhenActionsAreHandled");
		mustRebuildLayoutWhenActionsAreHandled = savedInstanceState.getBoolean("MustRebuildLayoutWhenActionsAreHandled");
		ignoreAsyncStartupActionEvents = savedInstanceState.getBoolean("IgnoreAsyncStartupActionEvents");
		mustScrollPageAfterLayout = savedInstanceState.getBoolean("MustScrollPageAfterLayout");
		scrollPageAfterLayout = savedInstanceState.getLong("ScrollPageAfterLayout");
		mustHideKeyBoardAfterLayout = savedInstanceState.getBoolean("MustHideKeyBoardAfterLayout");
		pendingUri = (Uri) savedInstanceState.getParcelable("LastMediaFileUri");
		lastMediaFilePath = savedInstanceState.getString("LastMediaFilePath");
		inActionHandlingRecreatePage = savedInstanceState.getBoolean("IsInActionHandlingRecreatePage");
		inActionHandlingAudioVideo = savedInstanceState.getBoolean("IsInActionHandlingAudioVideo");
		activeSolutionServer = savedInstanceState.getString("ActiveSolutionServer");
		activeSolutionDesignPath = savedInstanceState.getString("ActiveSolutionDesignPath");
		isShortcutStarted = savedInstanceState.getBoolean("IsShortcutStarted");
		fromHomeButton = savedInstanceState.getBoolean("FromHomeButton");
		subActivityWidth = savedInstanceState.getInt("SubActivityWidth");
		subActivityHeight = savedInstanceState.getInt("SubActivityHeight");
		subActivityLandscapeWidth = savedInstanceState.getInt("SubActivityLandscapeWidth");
		subActivityLandscapeHeight = savedInstanceState.getInt("SubActivityLandscapeHeight");
		mainHadRefresh = savedInstanceState.getBoolean("MainHadRefresh");
		mainHadSubmit = savedInstanceState.getBoolean("MainHadSubmit");
		pendingAction = savedInstanceState.getString("RequestPermission_SMSNumbersToSend");
		pendingText = savedInstanceState.getString("RequestPermission_SMSTextToSend");
		pendingIntent = (Intent) savedInstanceState.getParcelable("RequestPermission_Intent_CallPhone");
		pendingContacts = (MobileTogetherContacts) savedInstanceState.getParcelable("RequestPermission_ReadContacts");
		pendingCalendar = (MobileTogetherCalendar) savedInstanceState.getParcelable("RequestPermission_ReadCalendar");
		pendingAudioKey = savedInstanceState.getLong("RequestPermission_RecordAudioOperation");
		chooseImageCameraIntent = (Intent) savedInstanceState.getParcelable("RequestPermission_Intent_ChooseImageCamera");
		pendingIntent2 = (Intent) savedInstanceState.getParcelable("RequestPermission_Intent_RecordVideo");
		pendingIntent3 = (Intent) savedInstanceState.getParcelable("RequestPermission_Intent_ChooseImageGallery");
		activeNodeId = savedInstanceState.getLong("RequestPermission_ClientLocationKindToRead");
		pendingIntent4 = (Intent) savedInstanceState.getParcelable("RequestPermission_Intent_UserChosenFile");
		geoMapLocation = savedInstanceState.getBoolean("RequestPermission_GeoMapLocation");
		currentStepIndex = savedInstanceState.getInt("CurrentPlaybackStep");
		ignorePlaybackRequests = savedInstanceState.getBoolean("IgnorePlaybackRequests");
		currentPageNr = savedInstanceState.getInt("CurrentPageNr");
		final MobileTogetherSettings settings = MobileTogetherActivityBase.getSettings();
		final int serverNr = savedInstanceState.getInt("CurrentServerNr");
		MobileTogetherCoreAPI api = GetApi();
		showTitleBar = savedInstanceState.getBoolean("ShowTitleBar");
		{
			ArrayList pendingActions = savedInstanceState.getParcelableArrayList("ActionEventsToHandleAfterActionHandling");
			pendingActions2.addAll(pendingActions);
			pendingActions2.delayMillis = savedInstanceState.getLong("NextInstanceDataLocationID");
		}
		// Map view states are stored under consecutive keys MapViewKey0, MapViewKey1 and so on,
		// and reading stops at the first missing index. With keys 0 and 1 present and 2 absent,
		// two bundles are collected. mSavedStates stays null when there are none, and it is
		// dropped again after buildPage has used it.
		int i = 0;
		while (true)
		{
			Bundle b = savedInstanceState.getBundle("MapViewKey" + i);
			if (b == null)
				break;
			if (mSavedStates == null)
				mSavedStates = new ArrayList<Bundle>();
			mSavedStates.add(b);
			++i;
		}
		// Without workflow management the running solution has to be reconnected from the saved
		// server number and design file. The new workflow key comes back through the one-element
		// params array.
		if (!api.hasWorkflowManagement())
		{
			long[] params = new long[1];
			boolean success = api.initializeWithConnection(this, settings.getServerAt(serverNr), designFileName, getDisplayMetrics(), params);
			if (success)
			{
				m_nWorkflowKey = params[0];
				// GetApi() is read again after initialization instead of reusing the earlier
				// reference.
				api = GetApi();
				WorkflowManager wfm = WorkflowManager.getInstance();
				WorkflowState wfs = new WorkflowState(settings.getServerAt(serverNr).name, api.runningSolutionStateInfo());
				wfm.addWorkflow(api.workflowKey, wfs);
				selectItem(wfs);
				handleNfcState(wfs);
				restorePlaybackState(wfs.getMediaPlayerAttributes());
			}
			else
			{
				LogE("Error Initialize Running solution");
			}
		}
		// Only the main activity that is not the registered instance is rebuilt with the active
		// instance root at (0, 0). The root is reset to (-1, -1) once the saved page state has
		// been read.
		boolean reinit = !isSubActivity() && (this != MobileTogetherWorkingActivity.getActivityInstance());
		if (reinit)
		{
			GetApi().setActiveInstanceRoot(0, 0);
		}
		buildPage(null, false, false, true);
		mSavedStates = null;
		if (reinit)
		{
			ControlInfo ci = (getActiveInstance() != null) ? getActiveInstance().getPageState(0) : null;

			activeIndex = ci != null ? ci.getTabIndex() : 0;
			currentPageNr = ci != null ? ci.getColumnIndex() : 0;
			currentTabTitle = ci != null ? ci.getLabel() : null;

			// The tab is switched only to a non-negative page that differs from the current one.
			// With no saved page state, the index and page default to 0.
			if (tabHost != null && currentPageNr >= 0 && tabHost.getCurrentTab() != currentPageNr)
			{
				tabHost.setCurrentTab(currentPageNr);
			}
			if (reinit)
			{
				GetApi().setActiveInstanceRoot(-1, -1);
			}
		}
		// Scroll positions are restored only after the page has been rebuilt.
		restoreScrollPosition(true, true);
		LogI("RestoreInstanceState END");
	}

	boolean isSharedMonitorActive()
	{
		// The static is read once into a local, so the null check and the call use the same
		// instance.
		TextToSpeechController helper = contentHelper;
		return helper != null && helper.isSpeaking();
	}

	View.OnClickListener getTimeClickListener()
	{
		if (timeClickListener == null)
		{
			timeClickListener = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.this;
					ViewHolder[] holders = activity.viewHolders;
					holders[0].view = v;
					if (!activity.canApplyViews(holders))
					{
						MobileTogetherWorkingActivity.this.LogW("IGNORE onClick Time");
						if (MobileTogetherWorkingActivity.this.isBusy())
						{
							MobileTogetherWorkingActivity.this.pendingActions2.queueTimeClick();
						}
						return;
					}
					MobileTogetherWorkingActivity current = MobileTogetherWorkingActivity.this;
					current.onTimeClicked(current.viewHolders[0].view);
				}
			};
		}
		return timeClickListener;
	}

	boolean isSubActivity()
	{
		return this instanceof MobileTogetherWorkingSubActivity;
	}

	MultiSelectionListener getHelperListener()
	{
		if (scrollListener == null)
			scrollListener = new MultiSelectionListener();
		return scrollListener;
	}

	void clearInstanceLocation()
	{
		clearActiveInstance();
		WorkflowState state = getActiveInstance();
		// The provider id is reset to -1 after the active instance has been cleared.
		if (state != null)
			state.setProviderId(-1L);
	}

	SeekBarProgressListener getProgressListener()
	{
		if (layoutListener == null)
			layoutListener = new SeekBarProgressListener();
		return layoutListener;
	}

	String getLocationsText()
	{
		long[] ids = GetApi().lastBarcodeToScanFilter();
		if (ids == null)
			return null;

		// The result is null when there is no filter. It is an empty string when the filter is
		// empty or no format has a name. Unnamed formats are skipped, so names A, unnamed, B give
		// "A,B".
		String text = "";
		for (long l : ids)
		{
			String symbName = barcodeFormatName((int) l);
			if (!symbName.isEmpty())
			{
				if (!text.isEmpty())
					text += ",";
				text += symbName;
			}
		}
		return text;
	}

	SeekBarStopListener getStopTrackingListener()
	{
		if (dialogListener == null)
			dialogListener = new SeekBarStopListener();
		return dialogListener;
	}

	void setupNfcPush()
	{
		int recordCount = GetApi().nfcMessageRecordCount();
		// With zero records no push message is registered.
		if (recordCount > 0)
		{
			NdefRecord[] records = new NdefRecord[recordCount];
			for (int i = 0; i < recordCount; i++)
			{
				NdefRecord record = MobileTogetherNfcMessage.buildRecord(GetApi(), i, -1);
				if (record != null)
					records[i] = record;
				else
					return;
			}
			try
			{
				nfcAdapter.setNdefPushMessage(new NdefMessage(records), this);
				nfcAdapter.setOnNdefPushCompleteCallback(new NfcAdapter.OnNdefPushCompleteCallback()
				{
					@Override
					public void onNdefPushComplete(NfcEvent event)
					{
						// The push-complete callback can arrive off the UI thread, so the
						// continuation is posted to the main looper.
						new Handler(Looper.getMainLooper()).post(new Runnable()
						{
							@Override
							public void run()
							{
								MobileTogetherWorkingActivity.getActivityInstance().navigateToLastPage();
							}
						});
					}
				}, this);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				new Handler(Looper.getMainLooper()).post(new Runnable()
				{
					@Override
					public void run()
					{
						MobileTogetherWorkingActivity.getActivityInstance().navigateToLastPage();
					}
				});
			}
		}
	}

	void refreshDisplay()
	{
		hideKeyboard(false);
	}

	void navigateToFirstPage()
	{
		// While busy or while a dialog is showing, the completion is queued instead of played, so
		// it does not interleave with running action handling. navigateToLastPage and openPage
		// follow the same rule.
		if (isBusy() || IsShowingDialog())
			pendingActions2.queueAudioRecordingCompleted();
		else
		{
			hideProgressState();
			playSequence(GetApi().audioRecordingFinished());
		}
	}

	void redrawLayout()
	{
		restoreScrollPosition(true, false);
	}

	void navigateToLastPage()
	{
		if (isBusy() || IsShowingDialog())
			pendingActions2.queueNfcPushCompleted();
		else
		{
			hideProgressState();
			playSequence(GetApi().nfcPushMessageCompleted());
		}
	}

	void saveCurrentScrollState()
	{
		saveScrollState(getCurrentPageView());
	}

	void openPage(int id, String text)
	{
		if (isBusy() || IsShowingDialog())
			pendingActions2.queueAudioError(id, text);
		else
		{
			hideProgressState();
			playSequence(GetApi().onAudioError(id, text));
		}
	}

	void onOptionsItemSelectedRefresh()
	{
		// A refresh is queued only while busy. When views cannot be applied otherwise, it is
		// dropped.
		if (!canApplyViews(null))
		{
			LogW("IGNORE OnOptionsItemSelectedRefresh");
			if (isBusy())
				pendingActions2.queueRefreshClick();
		}
		else
			refreshWorkflow();
	}

	void scrollPageToControls()
	{
		WorkingScrollView view = getCurrentPageView();
		if (view != null)
		{
			scrollToFocus(view);

			// The scroll is repeated three times: after the next layout pass, on the following
			// message, and 100 ms later. This lets it land once late layout changes settle. The
			// listener removes itself, so it fires only once per call.
			ViewTreeObserver vto = view.getViewTreeObserver();
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					final WorkingScrollView view = getCurrentPageView();
					ViewTreeObserver vto = view.getViewTreeObserver();
					vto.removeOnGlobalLayoutListener(this);

					scrollToFocus(view);
					view.post(new Runnable()
					{
						@Override
						public void run()
						{
							scrollToFocus(view);
						}
					});
					view.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							scrollToFocus(view);
							// pendingIds is cleared, and deferred action handling resumes, only
							// after the last delayed scroll has run.
							pendingIds = null;
							if (continueActionHandlingAfterScrollPage)
							{
								continueActionHandlingAfterScrollPage = false;
								LogI("Continue action handling after ScrollPageToControls");
								onExecuteAsyncTask(new MobileTogetherAsyncTask(MobileTogetherWorkingActivity.this, MobileTogetherAsyncTask.TaskType.k_nHandleActions));
							}
						}
					}, 100);
				}
			});
		}
		else
		{
			// With no page view yet, the scroll is deferred until after layout.
			mustScrollPageAfterLayout = true;
		}
	}
}
