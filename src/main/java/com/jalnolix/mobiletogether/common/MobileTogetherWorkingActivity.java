package com.jalnolix.mobiletogether.common;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Maps each control view to its id; a view that is not registered maps to 0.
	 */
	static class ViewIdMap extends HashMap<View, Long> {
		private long lookupViewId(View view) {
			return getViewId(view);
		}

		long getViewId(View key) {
			Long v = super.get(key);
			return v != null ? v : 0;
		}
	}

	class ControlLongClickListener extends ControlClickHandler implements View.OnLongClickListener {
		ControlLongClickListener() {
			super();
		}

		@Override
		public boolean onLongClick(View view) {
			handleClick(view, true);
			// Returning true consumes the long press, so Android does not also deliver a normal
			// click for the same touch.
			return true;
		}
	}

	class ControlClickListener extends ControlClickHandler implements View.OnClickListener {
		ControlClickListener() {
			super();
		}

		@Override
		public void onClick(View view) {
			MobileTogetherActivityBase.LogI("1", "onClick");
			handleClick(view, false);
		}
	}

	static class ViewHolder {
		View view;

		private ViewHolder(View view) {
			this.view = view;
		}
	}

	static class SizeInfo {
		float scale;
		int minSize;
		int maxSize;
		int lineSpacing;
	}

	static class ScrollState {
		Integer code;
		Boolean flag;
		long id;

		ScrollState(Integer c, Boolean f, long i) {
			code = c;
			flag = f;
			id = i;
		}
	}

	/**
	 * Keeps the surrounding scroll view from scrolling while a signature is being drawn.
	 */
	class SignatureTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity",
					"MySignatureControlTouchListener: " + MotionEvent.actionToString(event.getAction()));
			if (view != null) {
				if (!(view instanceof SignatureControl)) {
					MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "   Control is not a signature");
					return false;
				}
				if (((SignatureControl) view).isSigning) {
					int action = event.getAction();
					if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
						MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "   Preventing scroll");
						// This static flag is only set here, never cleared. Whoever reads it
						// decides when to reset it.
						MobileTogetherWorkingActivity.preventingScroll = true;
						return false;
					}
				}
			}
			return MobileTogetherWorkingActivity.this.getTouchListener().onTouch(view, event);
		}
	}

	class SeekBarStopListener extends SeekBarListener {
		SeekBarStopListener() {
			super();
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			handleProgress(bar, bar.getProgress());
		}
	}

	class SeekBarProgressListener extends SeekBarListener {
		SeekBarProgressListener() {
			super();
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			handleProgress(bar, progress);
		}
	}

	class MultiSelectionListener implements MultiSelectionSpinner.OnSelectionListener {
		@Override
		public void onItemsSelected(MultiSelectionSpinner spinner, String[] items) {
			long id = MobileTogetherWorkingActivity.this.viewIds.getViewId(spinner);
			if (id != 0L) {
				if (MobileTogetherWorkingActivity.this.isHandlingAction()) {
					MobileTogetherWorkingActivity.this.LogW("IGNORE onItemsSelected MultiSelectionSpinner");
				} else {
					MobileTogetherWorkingActivity.this.prepareActionHandling();
					MobileTogetherWorkingActivity activity = MobileTogetherWorkingActivity.this;
					activity.handleApiResult(activity.GetApi().setSelectedItems(id, items));
				}
			}
		}

		@Override
		public void onSelectionDone() {
			MobileTogetherWorkingActivity.this.checkTimersAndActionsToContinue();
		}
	}

	private static final int WRAP_CONTENT_SIZE = -2;
	private static final int TYPE_17 = 17;
	private static final int COMMAND_56 = 56;
	private static final int STATUS_1 = 1;
	private static final int EVENT_27 = 27;
	static final int CATEGORY_3 = 3;
	static int defaultLayoutSize = -2;
	private static final int TYPE_18 = 18;
	private static final int COMMAND_57 = 57;
	private static final int STATUS_2 = 2;
	private static final int EVENT_28 = 28;
	static final int CATEGORY_4 = 4;
	static boolean needsRelayout;
	private static final int TYPE_19 = 19;
	private static final int COMMAND_58 = 58;
	private static final int STATUS_3 = 3;
	private static final int EVENT_29 = 29;
	static final int CATEGORY_5 = 5;
	static boolean needsMenuUpdate;
	private static final int TYPE_20 = 20;
	private static final int COMMAND_59 = 59;
	private static final int STATUS_4 = 4;
	private static final int EVENT_30 = 30;
	static final int CATEGORY_6 = 6;
	static boolean isRestoring;
	private static final int TYPE_21 = 21;
	private static final int COMMAND_60 = 60;
	private static final int STATUS_5 = 5;
	private static final int EVENT_31 = 31;
	static final int CATEGORY_7 = 7;
	static boolean isOrientationLocked;
	static final int TYPE_22 = 22;
	static final int COMMAND_61 = 61;
	private static final int STATUS_6 = 6;
	private static final int EVENT_32 = 32;
	static final int CATEGORY_8 = 8;
	static boolean isKeyboardShown;
	private static final int TYPE_24 = 24;
	private static final int COMMAND_62 = 62;
	private static final int STATUS_7 = 7;
	private static final int EVENT_33 = 33;
	static final int CATEGORY_9 = 9;
	private static MobileTogetherWorkingActivity activeInstance;
	private static final int MODE_0 = 0;
	private static final int TYPE_25 = 25;
	private static final int COMMAND_63 = 63;
	private static final int STEP_0 = 0;
	private static final int EVENT_34 = 34;
	static final int CATEGORY_10 = 10;
	private static final int MODE_1 = 1;
	static final int TYPE_26 = 26;
	private static final int COMMAND_65 = 65;
	private static final int STEP_1 = 1;
	private static final int EVENT_35 = 35;
	static final int CATEGORY_11 = 11;
	static final int OPTION_1 = 1;
	private static final int MODE_2 = 2;
	private static final int TYPE_28 = 28;
	private static final int COMMAND_66 = 66;
	private static final int STEP_2 = 2;
	private static final int EVENT_36 = 36;
	static final int CATEGORY_12 = 12;
	static final int OPTION_3 = 3;
	private static final int MODE_3 = 3;
	private static final int TYPE_29 = 29;
	private static final int COMMAND_67 = 67;
	private static final int STEP_3 = 3;
	private static final int EVENT_37 = 37;
	static final int CATEGORY_13 = 13;
	static final int OPTION_4 = 4;
	private static final int MODE_4 = 4;
	private static final int TYPE_30 = 30;
	private static final int COMMAND_70 = 70;
	private static final int STEP_4 = 4;
	private static final int EVENT_38 = 38;
	static final int CATEGORY_14 = 14;
	private static final int OPTION_7 = 7;
	private static final int MODE_5 = 5;
	private static final int TYPE_31 = 31;
	private static final int COMMAND_71 = 71;
	private static final int STEP_5 = 5;
	private static final int EVENT_39 = 39;
	static final int CATEGORY_15 = 15;
	private static final int OPTION_8 = 8;
	private static final int MODE_6 = 6;
	private static final int TYPE_32 = 32;
	private static final int COMMAND_72 = 72;
	protected static final int STEP_6 = 6;
	static final int CATEGORY_MAX = 15;
	private static final int OPTION_9 = 9;
	private static final int MODE_7 = 7;
	private static final int TYPE_34 = 34;
	private static final int COMMAND_73 = 73;
	private static final int SLOT_0 = 0;
	static final int RESULT_0 = 0;
	static final int OPTION_10 = 10;
	private static final int MODE_8 = 8;
	static final int COMMAND_2 = 2;
	private static final int COMMAND_74 = 74;
	private static final int SLOT_1 = 1;
	static final int RESULT_1 = 1;
	static final int OPTION_11 = 11;
	private static final int MODE_9 = 9;
	private static final int COMMAND_6 = 6;
	private static final int COMMAND_75 = 75;
	private static final int SLOT_2 = 2;
	static final int ALIGN_0 = 0;
	static final int RESULT_2 = 2;
	private static final int INTERVAL_100 = 100;
	private static final int MODE_10 = 10;
	private static final int COMMAND_7 = 7;
	private static final int COMMAND_76 = 76;
	private static final int SLOT_3 = 3;
	static final int ALIGN_1 = 1;
	static final int INTERVAL_1000 = 1000;
	private static final int MODE_11 = 11;
	static final int COMMAND_9 = 9;
	private static final int COMMAND_77 = 77;
	private static final int SLOT_4 = 4;
	static final int ALIGN_2 = 2;
	private static final int INTERVAL_2000 = 2000;
	private static final int MODE_12 = 12;
	private static final int COMMAND_10 = 10;
	private static final int COMMAND_78 = 78;
	private static final int SLOT_5 = 5;
	static final int ALIGN_3 = 3;
	static final int LEVEL_1 = 1;
	private static final int MODE_13 = 13;
	private static final int COMMAND_11 = 11;
	private static final int COMMAND_79 = 79;
	private static final int POSITION_NONE = -1;
	static final int SCALE_0 = 0;
	static final int LEVEL_2 = 2;
	private static final int MODE_14 = 14;
	static final int COMMAND_12 = 12;
	private static final int COMMAND_80 = 80;
	private static final int POSITION_2 = 2;
	static final int SCALE_1 = 1;
	static final int LEVEL_3 = 3;
	private static final int MODE_15 = 15;
	private static final int COMMAND_13 = 13;
	private static final int COMMAND_82 = 82;
	private static final int POSITION_4 = 4;
	static final int SCALE_2 = 2;
	static final int VARIANT_1 = 1;
	public static final int MODE_16 = 16;
	private static final int COMMAND_14 = 14;
	private static final int COMMAND_84 = 84;
	private static final int POSITION_5 = 5;
	static final int SCALE_3 = 3;
	static final int VARIANT_2 = 2;
	static SizeInfo[] cachedViewStates;
	private static final int COMMAND_15 = 15;
	private static final int COMMAND_85 = 85;
	private static final int POSITION_6 = 6;
	static final int SCALE_4 = 4;
	private static final int STATE_NONE = -1;
	static final int COMMAND_16 = 16;
	private static final int COMMAND_86 = 86;
	private static final int EVENT_0 = 0;
	static final int SHAPE_0 = 0;
	private static final int STATE_0 = 0;
	private static final int COMMAND_17 = 17;
	private static final int COMMAND_87 = 87;
	private static final int EVENT_1 = 1;
	static final int SHAPE_1 = 1;
	private static final int STATE_1 = 1;
	static final int COMMAND_18 = 18;
	private static final int COMMAND_88 = 88;
	private static final int EVENT_2 = 2;
	static final int SHAPE_2 = 2;
	private static final int STATE_2 = 2;
	private static final int COMMAND_19 = 19;
	private static final int COMMAND_89 = 89;
	private static final int EVENT_3 = 3;
	static final int SHAPE_3 = 3;
	private static final int STATE_3 = 3;
	private static final int COMMAND_20 = 20;
	private static final int COMMAND_90 = 90;
	private static final int EVENT_4 = 4;
	static final int SHAPE_4 = 4;
	private static final int STATE_4 = 4;
	/* Number of text size steps, see GetPixelsForTextSize */
	private static final int TEXT_SIZE_COUNT = 5;
	private static final int COMMAND_21 = 21;
	private static final int COMMAND_92 = 92;
	private static final int EVENT_5 = 5;
	static final int TOGGLE_0 = 0;
	private static final int STATE_5 = 5;
	private static final int COMMAND_24 = 24;
	private static final int COMMAND_93 = 93;
	private static final int EVENT_6 = 6;
	static final int TOGGLE_1 = 1;
	private static final int STATE_6 = 6;
	private static final int COMMAND_25 = 25;
	private static final int COMMAND_94 = 94;
	private static final int EVENT_7 = 7;
	static final int STYLE_0 = 0;
	private static final int STATE_7 = 7;
	private static final int COMMAND_27 = 27;
	private static final int COMMAND_95 = 95;
	private static final int EVENT_8 = 8;
	static final int STYLE_1 = 1;
	private static final int STATE_8 = 8;
	private static final int COMMAND_28 = 28;
	private static final int COMMAND_97 = 97;
	private static final int EVENT_9 = 9;
	static final int STYLE_2 = 2;
	private static final int STATE_9 = 9;
	private static final int COMMAND_29 = 29;
	private static final int COMMAND_98 = 98;
	private static final int EVENT_10 = 10;
	static final int STYLE_3 = 3;
	private static final int STATE_10 = 10;
	private static final int COMMAND_30 = 30;
	private static final int COMMAND_99 = 99;
	private static final int EVENT_11 = 11;
	static final int STYLE_4 = 4;
	private static final int STATE_11 = 11;
	private static final int COMMAND_31 = 31;
	static final int COMMAND_100 = 100;
	private static final int EVENT_12 = 12;
	static final int FORMAT_0 = 0;
	private static final int STATE_12 = 12;
	static final int COMMAND_35 = 35;
	static final int COMMAND_101 = 101;
	private static final int EVENT_13 = 13;
	static final int FORMAT_1 = 1;
	private static final int STATE_13 = 13;
	private static final int COMMAND_36 = 36;
	static final int COMMAND_102 = 102;
	private static final int EVENT_14 = 14;
	static final int FORMAT_2 = 2;
	private static final int STATE_14 = 14;
	private static final int COMMAND_37 = 37;
	private static final int COMMAND_103 = 103;
	private static final int EVENT_15 = 15;
	static final int FORMAT_3 = 3;
	private static final int STATE_15 = 15;
	private static final int TYPE_2 = 2;
	static final int COMMAND_39 = 39;
	private static final int COMMAND_104 = 104;
	private static final int EVENT_16 = 16;
	static final int FORMAT_4 = 4;
	private static final int STATE_16 = 16;
	static final int TYPE_3 = 3;
	private static final int COMMAND_40 = 40;
	private static final int COMMAND_105 = 105;
	private static final int EVENT_17 = 17;
	static final int FORMAT_5 = 5;
	private static final int STATE_17 = 17;
	private static final int TYPE_6 = 6;
	private static final int COMMAND_41 = 41;
	private static final int COMMAND_106 = 106;
	private static final int EVENT_18 = 18;
	static final int FORMAT_6 = 6;
	private static final int STATE_18 = 18;
	private static final int TYPE_8 = 8;
	private static final int COMMAND_42 = 42;
	private static final int COMMAND_107 = 107;
	private static final int EVENT_19 = 19;
	static final int FORMAT_7 = 7;
	static boolean isStarting;
	static final int TYPE_9 = 9;
	private static final int COMMAND_43 = 43;
	private static final int COMMAND_108 = 108;
	private static final int EVENT_20 = 20;
	static final int FORMAT_8 = 8;
	static final int KIND_1 = 1;
	private static final int PHASE_1 = 1;
	static final int TYPE_10 = 10;
	private static final int COMMAND_48 = 48;
	private static final int COMMAND_109 = 109;
	private static final int EVENT_21 = 21;
	static final int FORMAT_9 = 9;
	static final int KIND_2 = 2;
	private static final int PHASE_2 = 2;
	static final int TYPE_11 = 11;
	static final int COMMAND_50 = 50;
	private static final int COMMAND_110 = 110;
	private static final int EVENT_22 = 22;
	static final int FORMAT_10 = 10;
	static final int KIND_3 = 3;
	static final boolean DEBUG = false;
	private static final int TYPE_12 = 12;
	private static final int COMMAND_52 = 52;
	private static final int COMMAND_111 = 111;
	private static final int EVENT_23 = 23;
	static final int ORIGIN_0 = 0;
	static final int KIND_4 = 4;
	private static final String ERROR_VALUE = "$$ERROR$$";
	private static final int TYPE_13 = 13;
	private static final int COMMAND_53 = 53;
	private static final int COMMAND_112 = 112;
	private static final int EVENT_24 = 24;
	static final int CATEGORY_0 = 0;
	static BillingManager billingManager;
	private static final int TYPE_15 = 15;
	private static final int COMMAND_54 = 54;
	static final int STATUS_NONE = -1;
	private static final int EVENT_25 = 25;
	static final int CATEGORY_1 = 1;
	private static final int MATCH_PARENT_SIZE = -1;
	private static final int TYPE_16 = 16;
	private static final int COMMAND_55 = 55;
	private static final int STATUS_0 = 0;
	private static final int EVENT_26 = 26;
	static final int CATEGORY_2 = 2;

	/**
	 * Stack of open sub-activities; the last element is the top one used by getTopInstance.
	 */
	private static ArrayList<MobileTogetherWorkingSubActivity> subActivities = new ArrayList<MobileTogetherWorkingSubActivity>();
	static int cachedDarkGrayColor = -1;
	private static boolean isScaling = false;
	private static float touchDownX = 0;
	private static float touchDownY = 0;
	static float touchScale = 0;
	private static float touchMoveX = 0;
	private static float touchMoveY = 0;
	private static boolean isDragging = false;
	private static int dragCount = 0;
	static boolean preventingScroll = false;

	/* Indices into cachedViewStates, from smallest to largest text size */
	private static int textSizeStep0 = 0;
	/**
	 * textSizeStep2 is also the fallback index for an invalid step in GetPixelsForTextSize.
	 */
	private static int textSizeStep1 = 1;
	private static int textSizeStep2 = 2;
	private static int textSizeStep3 = 3;
	private static int textSizeStep4 = 4;

	/**
	 * These scratch arrays are static and shared by every instance, so a caller must read the
	 * results before any other call fills the same array again.
	 */
	static final int[] scratchInts2 = new int[2];
	static final int[] colorBuffer = new int[3];
	static final int[] marginBuffer = new int[4];
	static final int[] scratchInts = new int[4];
	static final int[] scratchInts8 = new int[8];
	static final long[] longBuffer = new long[1];
	static final long[] longTripleBuffer = new long[3];
	static final boolean[] boolBuffer = new boolean[1];
	static final double[] doubleBuffer = new double[4];
	static final float[] floatBuffer = new float[3];
	private static int launcherIconWidth = -1;
	private static int launcherIconHeight = -1;
	private static int launcherIconSize = -1;
	static LocationTracker currentItem = null;
	static SparseArray<AudioPlayer> activePlayers = new SparseArray<>();
	static AudioRecorder videoPlayer = null;
	static ContentHelper contentHelper = null;
	static NfcAdapter nfcAdapter = null;

	TextView measureTextView;
	Rect measureBounds;
	Paint measurePaint;
	private long dateStateLong;
	private int lastTab;
	private int month;
	private int day;
	private int pickerHour;
	private int pickerMinute;
	private boolean isPaused;
	private boolean setDefaultTime;
	private Uri pendingUri = null;
	private String pendingUriPath = null;
	/**
	 * viewIds and viewsById map in opposite directions and are cleared together in clearAllViews.
	 */
	final ViewIdMap viewIds = new ViewIdMap();
	final LongSparseArray<View> viewsById = new LongSparseArray<>();
	private final ArrayList<Long> idList = new ArrayList<>();
	MyTabHost tabHost = null;
	private boolean inActionHandlingRecreatePage = false;
	private boolean inActionHandlingAudioVideo = false;
	boolean activityWasPaused = false;
	boolean inBuildUserInterface = false;
	boolean inSaveInstanceState = false;
	private Handler handler = null;
	private TimerRunnable timerRunnable = null;
	private boolean timerDuringActionHandling = false;
	long[] changedInstanceIds = null;
	String activeSolutionServer = "";
	String activeSolutionDesignPath = "";
	Handler handler2 = null;
	DelayedViewUpdate actionQueue = null;
	boolean awaitingChanges = false;
	int subActivityWidth = -1;
	int subActivityHeight = -1;
	int subActivityLandscapeWidth = -1;
	int subActivityLandscapeHeight = -1;
	boolean scrollContextPending = false;
	boolean showingFindDialog = false;
	Set<MyVideoView> dirtyTables = new HashSet<>();
	Set<TableAbsoluteLayout> layoutViews = new HashSet<>();
	Set<ContextView> activeViews = new HashSet<>();
	ArrayList<GeoMapView> mapViews = new ArrayList<>();
	ArrayList<GeoMapView> pendingMapViews = new ArrayList<>();
	ArrayList<Bundle> mSavedStates = null;
	private final AsyncActionEventQueue pendingActions = new AsyncActionEventQueue();
	private int currentPageNr = -1;
	private int lastTouchX = 0;
	private int actionCounter = 0;
	private String currentTabTitle = null;
	private int activeIndex = -1;
	HashMap<View, ScrollState> scrollPositions = new HashMap<>();
	LongSparseArray<Boolean> actionStates = new LongSparseArray<>();
	private boolean fromHomeButton = false;
	View focusedView = null;
	ArrayList<View> pendingViews = new ArrayList<>();
	boolean dialogShowing = false;
	boolean showTitleBar = true;
	MyEditText currentPageView = null;
	View lastFocusedView = null;
	Dialog currentDialog = null;
	private LayoutHelper.LayoutState pendingDate = null;
	private byte[] pendingImageBytes = null;
	private String mImageKey = null;
	boolean isMenuVisible = false;
	int lastResultCode = 0;
	final LongSparseArray<Drawable> drawablesById = new LongSparseArray<>();
	final LongSparseArray<Integer> mSavedTextColors = new LongSparseArray<>();
	final LongSparseArray<Integer> integersById = new LongSparseArray<>();
	final LongSparseArray<Integer> actionRetryCounts = new LongSparseArray<>();
	final LongSparseArray<Rect> mSavedPaddings = new LongSparseArray<>();
	/**
	 * A single holder whose view starts out null.
	 */
	final ViewHolder[] viewHolders = new ViewHolder[] {new ViewHolder(null)};
	boolean isLayingOut = false;
	boolean inUpdateValue = false;
	boolean inUpdateAutoTextSize = false;
	boolean isWaitingForPermission = false;
	boolean clearHandled = false;
	boolean changeOrientationFromLayout = false;
	boolean continueActionHandling = false;
	boolean continueActionHandlingAfterUpdateDisplay = false;
	boolean continueActionHandlingAfterScrollPage = false;
	boolean startedActivity = false;
	boolean mustRebuildLayoutWhenTaskIsFinished = false;
	boolean mustCheckOrientationWhenActionsAreHandled = false;
	long scrollPageAfterLayout = 0;
	long[] pendingIds = null;
	long rootNodeId = 4;
	boolean mustHideKeyBoardAfterLayout = false;
	boolean pendingUpdateTableWithNextRowGroupChunk = false;
	View.OnTouchListener touchListener = null;
	ControlClickListener clickListener = null;
	ControlLongClickListener longClickListener = null;
	View.OnClickListener buttonClickListener = null;
	View.OnClickListener imageClickListener = null;
	View.OnClickListener linkClickListener = null;
	View.OnClickListener checkBoxClickListener = null;
	View.OnClickListener radioClickListener = null;
	View.OnClickListener switchClickListener = null;
	View.OnLongClickListener itemLongClickListener = null;
	View.OnTouchListener controlTouchListener = null;
	MultiSelectionListener scrollListener = null;
	SignatureTouchListener defaultSeekListener = null;
	SeekBarProgressListener layoutListener = null;
	SeekBarStopListener dialogListener = null;
	SparseArray<DelayedSeekBarListener> mTabs = new SparseArray<>();
	private MenuItem optionsMenuItem = null;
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
	private Intent pendingEditIntent = null;
	private long currentItemId = -1;
	private long activeNodeId = -1;
	private Intent pendingIntent4 = null;
	private long[] pendingLongIds = null;
	private boolean geoMapLocation = false;
	private long lastActionId = -1;
	private long lastItemId = -1;
	private boolean isPaused2 = false;

	/**
	 * Frees per-view resources while viewIds still lists every view, and only then clears the
	 * maps. Clearing first would leave views unreleased.
	 */
	private void clearAllViews() {
		for (HashMap.Entry<View, Long> entry : viewIds.entrySet()) {
			View view = entry.getKey();
			releaseImageView(view);
			// Video playback is stopped only when dirtyTables is empty.
			if (dirtyTables.isEmpty() && view instanceof MyVideoView) {
				((MyVideoView) view).clearPlayback();
			}
			if (view instanceof MyEditText) {
				((MyEditText) view).unbind();
			}
		}

		if (!idList.isEmpty()) {
			// Roots are deleted only when no task is running; otherwise the deletion is skipped
			// and logged. idList is cleared below in either case.
			if (m_Task == null)
				for (Long id : idList)
					GetApi().deleteFinallyRoot(id);
			else
				LogE("Cannot call DeleteFinallyRoot");
		}

		// Location updates are switched off before the map views are forgotten; once the list is
		// cleared they can no longer be reached to turn them off.
		for (GeoMapView view : mapViews) {
			view.enableMyLocation(false);
		}
		mapViews.clear();

		idList.clear();
		viewIds.clear();
		viewsById.clear();
		drawablesById.clear();
	}

	/**
	 * The root working activity. It may be null when none has been created, so callers must check.
	 */
	static MobileTogetherWorkingActivity getRootInstance() {
		return activeInstance;
	}

	/**
	 * The most recently added sub-activity, or the root when there is none. A sub-activity that is
	 * already finishing is still returned; see getVisibleInstance.
	 */
	static MobileTogetherWorkingActivity getTopInstance() {
		return subActivities.isEmpty() ? getRootInstance() : subActivities
				.get(subActivities.size() - 1);
	}

	/**
	 * Walks the sub-activities from the newest down and skips those that are finishing. Falls back
	 * to the root, which may be null.
	 */
	static MobileTogetherWorkingActivity getVisibleInstance() {
		for (int i = subActivities.size() - 1; i >= 0; i--)
			if (!subActivities.get(i).isFinishing())
				return subActivities.get(i);
		return getRootInstance();
	}

	/**
	 * Measures the width each string in content would need in the control viewID. The results go
	 * into width, which must be at least as long as content. One temporary view is created, reused
	 * for every string and released at the end. Any exception is only printed, so entries not
	 * reached keep their old values.
	 */
	static void GetControlWidth(long viewID, String[] content, int[] width) {
		try {
			// Creating a view on a thread that has no Looper can fail, so one is prepared for the
			// calling thread first.
			if (Looper.myLooper() == null)
				Looper.prepare();
			MobileTogetherWorkingActivity activity = getTopInstance();
			if (activity != null) {
				View view = activity.createView(viewID,
						(TableAbsoluteLayout) null);
				if (view != null) {
					for (int i = 0; i < content.length; i++) {
						if (view instanceof TextView)
							((TextView) view).setText(content[i]);
						view.measure(-2, -2);
						width[i] = view.getMeasuredWidth();
					}
					// The temporary view is released under whatever id it is registered with, or 0
					// if it was never registered.
					activity.releaseView(view, activity.viewIds.getViewId(view));
				} else
					Log.e("GetControlWidth", "No View");
			} else
				Log.e("GetControlWidth", "No Activity");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts a text size step from 1 to 5 into pixels; any other value is logged and treated as
	 * step 3 (index 2, the middle size). With an active working activity the size comes from
	 * cachedViewStates, otherwise from the theme text appearances of the created activity,
	 * otherwise a fixed 24.
	 */
	static int GetPixelsForTextSize(int state) {
		int index = state - 1;
		if (index < 0 || index > 4) {
			MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity",
					"GetPixelsForTextSize: Invalid argument " + state);
			index = textSizeStep2;
		}
		MobileTogetherActivityBase act = activeInstance;
		if (act == null) {
			if (MobileTogetherActivity.GetCreatedActivity() != null) {
				int sizeS = getThemeTextSize(
						MobileTogetherActivity.GetCreatedActivity(),
						android.R.attr.textAppearanceSmall);
				int sizeM = getThemeTextSize(
						MobileTogetherActivity.GetCreatedActivity(),
						android.R.attr.textAppearanceMedium);
				int sizeL = getThemeTextSize(
						MobileTogetherActivity.GetCreatedActivity(),
						android.R.attr.textAppearanceLarge);
				switch (index) {
				case 0:
					// Below small by the same gap that separates small from medium, e.g. small 14
					// and medium 18 give 14 * 2 - 18 = 10.
					return sizeS * 2 - sizeM;
				case 1:
					return sizeS;
				case 2:
					return sizeM;
				case 3:
					return sizeL;
				case 4:
					// Above large by the same gap that separates medium from large, e.g. medium 18
					// and large 22 give 22 * 2 - 18 = 26.
					return sizeL * 2 - sizeM;
				}
			}
			MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "GetPixelsForTextSize: Need an activity");
			// Returned when no activity at all exists yet, so callers always get a positive size.
			return 24;
		} else {
			// Scales the cached size by the display density, e.g. scale 14 at density 2.0 gives 28
			// pixels. cachedViewStates must be set and hold at least five entries by the time an
			// instance is active, or this throws.
			return Math.round(cachedViewStates[index].scale
					* act.getDisplayMetrics().density);
		}
	}

	static int getDarkGrayColor() {
		// The value -1 marks "not loaded yet". getTopInstance must return an activity on the first
		// call, or this throws.
		if (cachedDarkGrayColor == -1) {
			cachedDarkGrayColor = getTopInstance().getResources().getColor(android.R.color.darker_gray);
		}
		return cachedDarkGrayColor;
	}
}
