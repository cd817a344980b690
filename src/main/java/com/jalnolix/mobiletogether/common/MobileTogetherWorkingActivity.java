package com.jalnolix.mobiletogether.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsSpinner;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.jalnolix.mobiletogether.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Activity that builds and refreshes the working pages, scrolls to requested controls and plays
 * the action sequences returned by the core API. Much of its state is static, so it is shared by
 * every instance in the process.
 * <p>
 * It also turns the per-instance style values from GetApi() into Android view state. A
 * control is either a real View or, when the view is null and a CanvasLayout is given, a cell that
 * the canvas draws itself.
 */
public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Maps each control view to its id; a view that is not registered maps to 0.
	 */
	static class ViewInstanceMap extends HashMap<View, Long> {
		private long lookupViewId(View view) {
			return getViewId(view);
		}

		long getViewId(View key) {
			Long v = super.get(key);
			return v != null ? v : 0;
		}

		long idOf(View view) { return getViewId(view); }
	}

	class ControlLongClickListener extends ClickableBase implements View.OnLongClickListener {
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

	class ControlClickListener extends ClickableBase implements View.OnClickListener {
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

    static class SizeInfo
    {
        float textSize;
        int height;
        int baseline;
        int extraHeight;
    }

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
		
		class SignatureTouchListener implements View.OnTouchListener {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				LogE("MobileTogetherWorkingActivity", "MySignatureControlTouchListener: " + MotionEvent.actionToString(event.getAction()));
				if (v != null) {
					if (!(v instanceof SignatureView)) {
						LogE("MobileTogetherWorkingActivity", "   Control is not a signature");
						return false;
					}
					SignatureView signature = (SignatureView)v;
					if (signature.touchEnabled) {
						final int action = event.getAction();
						// While signature drawing is enabled, down and move events mark scrolling
						// as prevented. They return false so the signature view handles them
						// itself. All other events go to the action-handling listener, which
						// clears preventingScroll again.
						if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
							LogE("MobileTogetherWorkingActivity", "   Preventing scroll");
							preventingScroll = true;
							return false;
						}
					} 
				}
				return getActionHandlingOnTouchListener().onTouch(v, event);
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
						.GetApi().setValueMultiSelectCombo(id, selectedStrings);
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
	private static int textSizeIndexSmallest = 0;
	/**
	 * textSizeIndexMedium is also the fallback index for an invalid step in GetPixelsForTextSize.
	 */
	private static int textSizeIndexSmall = 1;
	private static int textSizeIndexMedium = 2;
	private static int textSizeIndexLarge = 3;
	private static int textSizeIndexLargest = 4;

	/**
	 * These scratch arrays are static and shared by every instance, so a caller must read the
	 * results before any other call fills the same array again.
	 */
	static final int[] intPairBuffer = new int[2];
	static final int[] colorBuffer = new int[3];
	static final int[] marginBuffer = new int[4];
	static final int[] scratchInts = new int[4];
	static final int[] cellRectBuffer = new int[8];
	static final long[] longBuffer = new long[1];
	static final long[] longTripleBuffer = new long[3];
	static final boolean[] boolBuffer = new boolean[1];
	static final double[] doubleBuffer = new double[4];
	static final float[] floatBuffer = new float[3];
	private static int launcherIconWidth = -1;
	private static int launcherIconHeight = -1;
	private static int launcherIconSize = -1;
	static LocationTracker locationTracker = null;
	static SparseArray<AudioPlayer> activePlayers = new SparseArray<>();
	static AudioRecorder audioRecorder = null;
	static TextToSpeechController contentHelper = null;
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
	final ViewInstanceMap viewIds = new ViewInstanceMap();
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
	Handler highlightHandler = null;
	DelayedViewUpdate highlightRestore = null;
	boolean awaitingChanges = false;
	int subActivityWidth = -1;
	int subActivityHeight = -1;
	int subActivityLandscapeWidth = -1;
	int subActivityLandscapeHeight = -1;
	boolean scrollContextPending = false;
	boolean showingFindDialog = false;
	Set<MyVideoView> reusableVideoViews = new HashSet<>();
	Set<CanvasLayout> reusableTables = new HashSet<>();
	Set<ContextView> reusableContextViews = new HashSet<>();
	ArrayList<GeoMapView> mapViews = new ArrayList<>();
	ArrayList<GeoMapView> pendingMapViews = new ArrayList<>();
	ArrayList<Bundle> mSavedStates = null;
	ArrayList<GeoMapView> reusableMapViews = new ArrayList<GeoMapView>();
	private int currentPageNr = -1;
	private int focusSelectionStart = 0;
	private int focusSelectionEnd = 0;
	private String focusText = null;
	private int activeIndex = -1;
	HashMap<View, ScrollState> scrollPositions = new HashMap<>();
	LongSparseArray<Boolean> actionStates = new LongSparseArray<>();
	private boolean fromHomeButton = false;
	View focusedView = null;
	ArrayList<View> pendingViews = new ArrayList<>();
	boolean dialogShowing = false;
	boolean showTitleBar = true;
	MyEditText lastCommittedEditText = null;
	View lastFocusedView = null;
	Dialog currentDialog = null;

	private ControlUtils.IntTriple pendingDate = null;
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
	View.OnClickListener clickListener = null;
	ViewLongClickListener longClickListener = null;
	View.OnClickListener buttonClickListener = null;
	View.OnClickListener imageClickListener = null;
	View.OnClickListener linkClickListener = null;
	View.OnClickListener checkBoxClickListener = null;
	View.OnClickListener radioClickListener = null;
	View.OnClickListener switchClickListener = null;
	View.OnLongClickListener itemLongClickListener = null;
	View.OnTouchListener controlTouchListener = null;
	MultiSelectionListener multiSelectionListener = null;
	SignatureTouchListener defaultSeekListener = null;
	SeekBarProgressListener progressListener = null;
	SeekBarStopListener stopTrackingListener = null;
	SparseArray<DelayedSeekBarListener> delayedSeekBarListeners = new SparseArray<>();
	private MenuItem optionsMenuItem = null;
	private boolean isShortcutStarted = false;
	private String smsNumbersToSend = null;
	private String smsTextToSend = null;
	private Intent callPhoneIntent = null;
	private MobileTogetherContacts pendingContacts = null;
	private MobileTogetherCalendar pendingCalendar = null;
	private long pendingAudioKey = -1;
	private Intent chooseImageCameraIntent = null;
	private Intent recordVideoIntent = null;
	private Intent chooseImageGalleryIntent = null;
	private Intent pendingEditIntent = null;
	private long locationProviderToStart = -1;
	private long locationKindToRead = -1;
	private Intent userChosenFileIntent = null;
	private long[] pendingLongIds = null;
	private boolean geoMapLocation = false;
	private long lastActionId = -1;
	private long lastItemId = -1;
	private boolean locationDialogShown = false;

	/**
	 * Frees per-view resources while viewIds still lists every view, and only then clears the
	 * maps. Clearing first would leave views unreleased.
	 */
	private void clearAllViews() {
		for (HashMap.Entry<View, Long> entry : viewIds.entrySet()) {
			View view = entry.getKey();
			releaseImageView(view);
			// Video playback is stopped only when reusableVideoViews is empty.
			if (reusableVideoViews.isEmpty() && view instanceof MyVideoView) {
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
						null);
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
			index = textSizeIndexMedium;
		}
		MobileTogetherActivityBase act = activeInstance;
		if (act == null) {
			if (MobileTogetherActivity.GetCreatedActivity() != null) {
				int sizeS = getTextSizeFromTheme(
						MobileTogetherActivity.GetCreatedActivity(),
						android.R.attr.textAppearanceSmall);
				int sizeM = getTextSizeFromTheme(
						MobileTogetherActivity.GetCreatedActivity(),
						android.R.attr.textAppearanceMedium);
				int sizeL = getTextSizeFromTheme(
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
			return Math.round(cachedViewStates[index].textSize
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
	
		private static final int REQUEST_CODE_0 = 0;
		private static final int REQUEST_CODE_1 = 1;
		private static final int REQUEST_CODE_4 = 4;
		private static final int REQUEST_CODE_5 = 5;
		private static final int REQUEST_CODE_24 = 24;
		private static final int REQUEST_CODE_8 = 8;
		private static final int REQUEST_CODE_28 = 28;
		private static final int REQUEST_CODE_97 = 97;
		private static final int REQUEST_CODE_10 = 10;
		final static int REQUEST_CODE = 2;
		
		static BillingManager purchaseHelper;
		
		private static boolean initialized = false;
		private static float sDefaultTextSize = 0f;
		private static float textSizeSmall = 0f;
		static float textSizeMedium = 0F;
		private static float textSizeLarge = 0f;
		private static float textSizeLargeStep = 0f;
		
		private static boolean buttonHeightMeasured = false;
		private static int cachedButtonHeight = 0;

		private static int maxTextureSize = -1;
		private static int cachedIconHeight = -1;

		TextView placeholderView;
		Rect rect;
		Paint paint;
	private RefreshTask deferredRunnable = null;
		
		boolean mainHadRefresh = false;

	private final AsyncActionEventQueue pendingActionEvents = new AsyncActionEventQueue();
		boolean mustRebuildLayoutWhenActionsAreHandled = false;
		boolean ignoreAsyncStartupActionEvents = false;
		ViewClickListener viewClickListener = null;
		ViewLongClickListener longClickHandler = null;
		View.OnClickListener cellClickListener = null;
		View.OnLongClickListener buttonLongClickListener = null;
		View.OnTouchListener cellTouchListener = null;
		SignatureTouchListener signatureTouchListener = null;

    class ViewClickListener extends ClickableBase implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            MobileTogetherActivityBase.LogI("1", "onClick");
            handleClick(v, false);
        }
    }

    /**
     * Results passed to onVerificationResult from dialog 36; this activity never produces
     * k_nVerificationNone.
     */
    enum VerificationState {
        k_nVerificationNone, k_nVerificationOk, k_nVerificationNok
    }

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
		 * Gets the maximum texture size in pixels.
		 */
		static int getMaxTextureSize () {
			// Computed once and cached in a static field, with -1 meaning not yet queried. Later
			// calls return the cached value without touching EGL.
			if (MobileTogetherWorkingActivity.maxTextureSize == -1) {
				EGL10 egl = (EGL10)EGLContext.getEGL();
				EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
				
				int[] vers = new int[2];
				egl.eglInitialize(dpy, vers);
				
				int[] numConfig = new int[1];
				// The first call passes no array so that only the number of configs is reported.
				// The second call then fills an array of exactly that size.
				egl.eglGetConfigs(dpy, null, 0, numConfig);
				int configSize = numConfig[0];
				EGLConfig[] configs = new EGLConfig[configSize];
				egl.eglGetConfigs(dpy, configs, configSize, numConfig);
			
				int[] value = new int[1];
				int maxSize = 0;
				// The result is the largest pbuffer width reported by any config. Opening the
				// display and terminating it afterwards keeps this query self-contained.
				for (int i = 0; i < numConfig[0]; i++) {
					egl.eglGetConfigAttrib(dpy, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
					if (maxSize < value[0])
					maxSize = value[0];
				}
		
				egl.eglTerminate(dpy);
				if (maxSize < 0)
					maxSize = 2048;
				MobileTogetherWorkingActivity.LogI("MobileTogetherWorkingAc", "Maximum Open GL texture size: " + Integer.toString(maxSize));
				MobileTogetherWorkingActivity.maxTextureSize = maxSize;
			}
			return MobileTogetherWorkingActivity.maxTextureSize;
		}
		
		static boolean isAndroidROrNewer() {
			return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R;
		}
		
		static void releasePurchaseHelper()  {
			// The reference is cleared even when it was already null, so repeated release calls do
			// nothing.
			if (purchaseHelper != null)
				purchaseHelper.release();
			purchaseHelper = null;
		}
		
		static public void releaseLocationTracker() {
			if (locationTracker != null)
				locationTracker.release();
			locationTracker = null;
		}
	
		static void releasePlayers()  {
			// Every non-null player is released before the whole map is emptied.
			for (int i = 0; i < activePlayers.size(); ++i) {
				final AudioPlayer player = activePlayers.valueAt(i);
				if (player != null) {
					player.release();
				}
			}
			activePlayers.clear();
		}
		
		static void releaseVideoPlayer() {
			if (audioRecorder != null) {
				audioRecorder.release();
			}
			audioRecorder = null;
		}
		
		public static void finishAllActivities() {
			// Sub-activities are finished newest first and the list is emptied, then the main
			// instance is finished if one exists.
			for (int i = subActivities.size() - 1; i >= 0; --i) 
				subActivities.get(i).finish();
			subActivities.clear();
			MobileTogetherWorkingActivity activity = getCurrentInstance();
			if (activity != null)
				activity.finish();
		}
		
		private boolean postPendingImageWithKey () {
			if (pendingImageBytes != null && mImageKey != null) {
				final byte[] bytes = pendingImageBytes;
				final String key = mImageKey;
				pendingImageBytes = null;
				mImageKey = null;
					// The fields are cleared before posting, so a second call posts nothing and
					// returns false. The image is applied on a later pass of this thread's message
					// loop.
					new Handler().post(new Runnable() { public void run() {
						GetApi().setChosenFileContent(bytes, key, 0);
						refreshPlayback(true);
					} });
				return true;
			}
			return false;
		}
		
		private boolean postPendingImage () {
			// Unlike the keyed variant, this needs only the bytes.
			if (pendingImageBytes != null) {
				final byte[] bytes = pendingImageBytes;
				pendingImageBytes = null;
					new Handler().post(new Runnable() { public void run() {
						GetApi().setChosenImage(bytes, false);
						refreshPlayback(true);
					} });
				return true;
			}
			return false;
		}
		
		String getActiveSolutionServer() {
			return activeSolutionServer;
		}
		
		ItemSelectionListener createItemSelectionListener() {
			return new ItemSelectionListener();
		}
		
		View.OnClickListener getCellClickListener() {
			if (cellClickListener == null) {
				cellClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v instanceof CanvasLayout) {
							CanvasLayout layout = (CanvasLayout)v;
							layout.clickAtLastTouch(false);
						}
					}
				};
			}
			return cellClickListener;
		}
		
		View.OnLongClickListener getButtonLongClickListener() {
			if (buttonLongClickListener == null) {
				buttonLongClickListener = new View.OnLongClickListener() {
					@Override
					public boolean onLongClick (View v) {
						if (v instanceof CanvasLayout) {
							CanvasLayout layout = (CanvasLayout)v;
							return layout.clickAtLastTouch(true);
						}
						return false;
					}
				};
			}
			return buttonLongClickListener;
		}
		
		int getCurrentTabIndex() {
			// Without a tab host the first tab, index 0, is reported.
			if (tabHost != null) {
				return tabHost.getCurrentTab();
			}
			return 0;
		}
		
		View.OnTouchListener getCellTouchListener() {
			if (cellTouchListener == null) {
				cellTouchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (v instanceof CanvasLayout) {
							CanvasLayout layout = (CanvasLayout)v;
							CellStyle attr = layout.findCellAt(Math.round(event.getX()), Math.round(event.getY())).first;
							if (attr != null)
								preventingScroll = false;
							// The down position is stored on the layout. The click and long-click
							// listeners later resolve their cell from it through clickAtLastTouch.
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								layout.touchX = (int)event.getX();
								layout.touchY = (int)event.getY();
							}
						}
						return false;
					}
				};
			}
			return cellTouchListener;
		}
		
		@Override
		void EndWorkflow() {
			finishWorkflow(true);
		}
		
		long getCurrentNodeId() {
			long pageId = GetApi().getCurrentPageId();
			long nodeId = GetApi().loadInstanceDataInfo(pageId);
			// A focused id of 0 means nothing has focus, and the page's first node is used
			// instead.
			return nodeId == 0L ? GetApi().getFirstNodeId(pageId) : nodeId;
		}
		
		View.OnTouchListener getActionHandlingOnTouchListener() {
			if (touchListener == null) {
				touchListener = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						LogD("MobileTogetherWorkingActivity", "getActionHandlingOnTouchListener - onTouch: " + MotionEvent.actionToString(event.getAction()));
						preventingScroll = false;
						// Returning true swallows the event. A spinner may only open when no step
						// is running and canApplyViews accepts it without swapping the held view.
						if (event.getAction() == MotionEvent.ACTION_DOWN && v != null && v instanceof Spinner) {
							viewHolders[0].view = v;
							if (!hasCurrentStep() && canApplyViews(viewHolders) && viewHolders[0].view == v) {
								return false;
							}
							LogW("IGNORE onTouch1 - " + v.getClass().getSimpleName());
							return true;
						}
						// Releases are swallowed while actions are still being handled, so that no
						// new action starts mid-handling.
						if (event.getAction() == MotionEvent.ACTION_UP && (isBusy() || hasCurrentStep())) {
							LogW("IGNORE onTouch2 - " + v.getClass().getSimpleName());
							return true;
						}
						return false;
					}
				};
			}
			return touchListener;
		}

		@Override
		protected void FetchDesignInfo(long mode) {
			UpdateDesignFiles(mode, true); 
		}

		CanvasLayout findCurrentLayout() {
			if (focusedView != null) {
				if (focusedView.getParent() instanceof CanvasLayout) {
					CanvasLayout layout = (CanvasLayout)focusedView.getParent();
					// Inside a ContextView, the enclosing table layout is two levels further up.
					if (layout instanceof ContextView) {
						layout = (CanvasLayout)layout.getParent().getParent();
					}
					return layout;
				}
			}
			return null;
		}
		
		SignatureTouchListener getSignatureTouchListener() {
			if (signatureTouchListener == null) {
				signatureTouchListener = new SignatureTouchListener();
			}
			return signatureTouchListener;
		}
		
		String GetContentOffset(long id) {
			try {
				// Creating views can need a Looper on the calling thread, so one is prepared if
				// this thread has none.
				Looper looper = Looper.myLooper();
				if (looper == null) {
					Looper.prepare();
				}
				final View view = createView(id, null);
				if (view == null) {
					Log.e("GetContentOffset", "No View");
					return null;
				}
				// A button that shows a drawable gets one character of text before it is measured.
				if (view instanceof ScaledButton && ((ScaledButton)view).getVisibleDrawable() != null) {
					((ScaledButton)view).setText("A");
				}
				view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				String dimensions;
				// The result is "left;top;right;bottom". For a TextView, total padding also
				// includes compound drawables, for example "40;8;8;8". The temporary view is
				// released afterwards, and any exception yields null.
				if (view instanceof TextView) {
					dimensions = ((TextView)view).getTotalPaddingLeft() + ";" + ((TextView)view).getTotalPaddingTop() + ";" + ((TextView)view).getTotalPaddingRight() + ";" + ((TextView)view).getTotalPaddingBottom();
				} else {
					dimensions = view.getPaddingLeft() + ";" + view.getPaddingTop() + ";" + view.getPaddingRight() + ";" + view.getPaddingBottom();
				}
				releaseView(view, viewIds.getViewId(view));
				return dimensions;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		// args: [0] view id, [1] width limit; fills [2] with the width and [3] with the height
		boolean GetSizeForConstrainedWidth(long[] args) {
			
			// The slots are read in, then written back. Slots [2] and [3] are overwritten on every
			// path that returns true.
			long nViewId = args[0];
			long nWidth = args[1];
			final View v = viewsById.get(nViewId);
			if (v != null) {
				// Path drawings take the full offered width and report a height of 0.
				if (v instanceof PathDrawingView) {
					args[2] = nWidth;
					args[3] = 0;
					return true;
				}
				// Width is limited AT_MOST to the offered width, and height is left unconstrained.
				v.measure(View.MeasureSpec.makeMeasureSpec((int) nWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,
				           View.MeasureSpec.UNSPECIFIED));
				args[2] = v.getMeasuredWidth();
				
				if (v instanceof UnderlineView )
					args[3] = v.getLayoutParams().height;
				else if (v instanceof CustomTextView && v.getLayoutParams() != null) {
					args[3] = v.getLayoutParams().height;
					if (args[3] == ViewGroup.LayoutParams.WRAP_CONTENT) {
						args[3] = v.getMeasuredHeight();
					}
				} else if (v instanceof MyRichTextView && ((MyRichTextView)v).m_CallBack.m_bFixedHeightSet) {
					MyRichTextView.MyHtmlCallback callback = ((MyRichTextView)v).m_CallBack; 
					args[3] = callback.m_nHeight;
				} else {
					args[3] = v.getMeasuredHeight();
				}
				
				return true;
			} else {
				// A view that is not registered yet can still be measured through the layout whose
				// cells are being calculated. Without such a layout the call returns false and
				// leaves args untouched.
				if (MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout != null) {
					CanvasLayout layout = MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout;
					layout.measureCellInto(nViewId, nWidth, args);
					return true;
				}
				return false;
			}
		}
		
		@Override
		void GoBackToSolutionsOverview() {
			// A cloud app has no solutions overview to return to, so all activities are closed
			// instead.
			if (MobileTogetherAppBase.GetInstance().IsCloudApp()) {
				LogE("Error on GoBackToSolutionsOverview");
				finishAllActivities();
			} else {
				super.GoBackToSolutionsOverview();
			}
		}
		
		HashMap<String, String> getAudioPlayersState() {
			SparseArray<AudioPlayer> players = activePlayers;
			HashMap<String, String> map;
			// Returns null when there are no players. Keys carry the slot index as a suffix, for
			// example "nChannel0" = "3". Null slots are skipped but still counted in nChannels, so
			// the indices can have gaps.
			if (players != null && players.size() != 0) {
				map = new HashMap<String, String>();
				for (int i = 0; i < activePlayers.size(); i++) {
					int channel = activePlayers.keyAt(i);
					AudioPlayer player = activePlayers.valueAt(i);
					if (player != null) {
						map.put("nChannel" + String.valueOf(i), String.valueOf(channel));
						map.put("nPredefined" + String.valueOf(i), String.valueOf(player.predefined));
						String pathKey = "sPath" + String.valueOf(i);
						String path = player.path;
						// A missing path is stored as an empty string, so the map never holds a
						// null value.
						if (path == null) {
							path = "";
						}
						map.put(pathKey, path);
						map.put("nPlayFrom" + String.valueOf(i), String.valueOf(player.getCurrentPosition()));
						map.put("nPlayTo" + String.valueOf(i), String.valueOf(player.playTo));
						map.put("isPlaying" + String.valueOf(i), String.valueOf(player.isPlayingNow()));
					}
				}
				map.put("nChannels", String.valueOf(activePlayers.size()));
			} else {
				map = null;
			}
			return map;
		}
		
		int getIconHeight() {
			if (cachedIconHeight == -1) {
				ScaledButton button = new ScaledButton(this);
				button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_email, 0, 0, 0);
				cachedIconHeight = button.getCompoundDrawables()[0].getIntrinsicHeight();
			}
			return cachedIconHeight;
		}
		
		int[] getDefaultMediaSize() {
			MobileTogetherActivityBase.DisplayMetricsInfo displayMetrics = getDisplayMetrics();
			// The size is the shorter screen side and half of it. For example, 1080x1920 gives
			// {1080, 540}.
			int min = Math.min(displayMetrics.width, displayMetrics.height);
			return new int[] {min, min / 2};
		}
		
		WorkflowState getWorkflow() {
			return WorkflowManager.getInstance().getWorkflow(m_nWorkflowKey);
		}
		
		int getButtonHeight() {
			// The flag is static and set before measuring, so the measurement is made once per
			// process, using the medium text size with all minimum sizes cleared.
			if (!buttonHeightMeasured) {
				buttonHeightMeasured = true;
				Button button = new Button(this);
				button.setTextSize(getTextSizeMedium());
				button.setSingleLine(true);
				button.setMinWidth(0);
				button.setMinimumWidth(0);
				button.setMinHeight(0);
				button.setMinimumHeight(0);
				button.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				cachedButtonHeight = button.getMeasuredHeight();
			}
			return cachedButtonHeight;
		}
		
		boolean dispatchPendingEvent() {
			// The progress state is hidden before the next queued event is dispatched.
			beginAction ();
			return pendingActionEvents.dispatchNextEvent(this);
		}
		
		int getTextSizeIndexMedium () {
			return textSizeIndexMedium;
		}
		
		void hideKeyboardAfterLayout() {
			final View v = getCurrentPageView();
			if (v != null) {
				// The listener removes itself on the first layout pass, so the keyboard is hidden
				// once. A throwaway View stands in when nothing has focus.
				v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { public void onGlobalLayout() {
					final View v = getCurrentPageView();
					v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					View view = getCurrentFocus();
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					if (view == null) {
						view = new View(MobileTogetherWorkingActivity.this);
					}
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				} });
			} else {
				// Without a page view, hiding is deferred through this flag.
				mustHideKeyBoardAfterLayout = true;
			}
		}
		
		float getTextSizeMedium() {
			if (!initialized) {
				initialized = true;
				textSizeSmall = getSpFromPixelSize(android.R.attr.textAppearanceSmall);
				textSizeMedium = getSpFromPixelSize(android.R.attr.textAppearanceMedium);
				textSizeLarge = getSpFromPixelSize(android.R.attr.textAppearanceLarge);
				// These values are derived from the platform text appearances and computed only
				// once per process, because the flag and the fields are static. For example, small
				// 14, medium 18 and large 22 give a default of 2*14-18 = 10 and a large step of
				// 2*22-18 = 26.
				sDefaultTextSize = textSizeSmall * 2.0F - textSizeMedium;
				textSizeLargeStep = textSizeLarge * 2.0F - textSizeMedium;
			}
			return textSizeMedium;
		}
		
		boolean isBusy() {
			// Any pending, continuing or running work counts as busy, as does a finishing
			// activity. Input is deferred or ignored while this is true.
			return handlingActions || continueActionHandling ||
					continueActionHandlingAfterUpdateDisplay ||
					pendingActionEvents.hasPendingEvents() || inActionHandlingAudioVideo || 
					pendingUpdateTableWithNextRowGroupChunk || 
					MobileTogetherActivityBase.m_Task != null ||
					isFinishing();
		}
		
		View.OnClickListener getCheckBoxClickListener() {
			if (checkBoxClickListener == null) {
				checkBoxClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// viewHolders is a one-element in/out holder. canApplyViews can replace
						// the view, so the view is read back from the holder afterwards.
						viewHolders[0].view = v;
						if (!canApplyViews(viewHolders)) {
							LogW("IGNORE onClick CheckBox"); //$NON-NLS-1$
							// A rejected click is queued only while busy, and otherwise it is
							// dropped.
							if (isBusy()) {
								pendingActionEvents.queueCheckBoxClick();
							}
							return;
						}
						View view = viewHolders[0].view;
						Long id = viewIds.getViewId(view);
						if (id != null) {
							onCheckBoxClicked(id.longValue(), view);
						}
					}
				};
			}
			return checkBoxClickListener;
		}
		
		boolean continueActionHandlingAfterUpdate() {
			return continueActionHandling;
		}
		
		ViewClickListener getViewClickListener() {
			if (viewClickListener == null) {
				viewClickListener = new ViewClickListener();
			}
			return viewClickListener;
		}
		
		boolean hasCurrentStep() {
			return currentStepIndex >= 0;
		}
		
		View.OnClickListener getDateClickListener() {
			if (checkClickListener == null) {
				checkClickListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// As with check boxes, a rejected date click is queued only while busy.
						viewHolders[0].view = v;
						if (canApplyViews(viewHolders)) {
							showDialogFor (viewHolders[0].view);
						} else {
							LogW("IGNORE onClick Date"); //$NON-NLS-1$
							if (isBusy()) {
								pendingActionEvents.queueDateClick();
							}
						}
					}
				};
			}
			return checkClickListener;
		}
		
		@Override
		void OnAfterAsyncTaskCheckLicense(boolean success) {
			// On a failed license check the workflow is ended before the base handler runs.
			if (!success)
				EndWorkflow();
			super.OnAfterAsyncTaskCheckLicense(success);
		}
		
		@Override
		void OnAfterAsyncTaskFailed(long[] codes, final MobileTogetherAsyncTask.TaskType task) {
			ensureWaitCursorClosed();
			
			final int action = GetApi().getAsyncTaskMode();
			// Async task modes 0 and 1 count as silent. The base failure handling is skipped only
			// when the task is silent and codes are present. Any codes are always played back,
			// after the failed task (still the current one) is cleared, so that the tasks that
			// play them back can start.
			final boolean isSilent = action == 0 || action == 1;
			
			if (!isSilent || codes == null)
				super.OnAfterAsyncTaskFailed(codes, task);
			if (codes != null ) {
				ResetTask(m_Task);
				playSequence(codes);
			}
		}
		
		@Override
		void OnAfterAsyncTaskFileDownloaded(String result, final boolean bSilent ,long pageOrViewId) {
			if (result != null) {
				if (!bSilent) {
					final View view;
					// A completed download stops the loading state of a video view, and only for
					// non-silent downloads.
					if ((view = viewsById.get(pageOrViewId)) != null) {
						if (view instanceof MyVideoView) {
							final MyVideoView videoView;
							(videoView = (MyVideoView) view).loading = false;
							videoView.invalidate();
						}
					}
				}
				// For silent downloads pageOrViewId is used as a page number, narrowed to int.
				// Otherwise it is a view id that receives the result.
				if (bSilent) 
					openPage((int)pageOrViewId, result);
				else
					applyAttribute(pageOrViewId, result);
			} else {
				GetApi().setAudioVideoCached();
				refreshPlayback(true);
			}
		}
	/**
	 * Shared across instances: -2 means playback not started, and -1 means playback is pending.
	 */
	static int currentStepIndex = -2;
	static boolean ignorePlaybackRequests;
	/** Set while the step that scheduleNextStep posted waits to run. */
	static boolean playbackStepPosted;
	private static final int CODE_ZERO = 0;
	private static final int CODE_ONE = 1;
	private static final int CODE_EIGHT = 8;
	private static final int CODE_NINETY_SEVEN = 97;
	private static final int CODE_NINE = 9;
	private static final int CODE_NINE_SECOND = 9;
	private static final int CODE_ELEVEN = 11;
	private static int sequenceNumber = 1;
	private String lastMediaFilePath = null;
	boolean mainHadSubmit = false;
	boolean mustScrollPageAfterLayout = false;
	View.OnClickListener radioButtonClickListener = null;
	View.OnClickListener extraClickListener = null;
	View.OnClickListener timeClickListener = null;
	View.OnClickListener auxClickListener = null;

	class ViewLongClickListener extends ClickableBase implements View.OnLongClickListener
	{
		@Override
		public boolean onLongClick(View v) { handleClick(v, true); return true; }
	}

	/**
	 * Holds a saved page state. saveViewState fills it as (scroll Y, active tab, focused text,
	 * selection start, selection end). The getters below do not all return the field their name
	 * suggests, so go by what each one returns.
	 */
	static class PageState {
		private int index;
		private int tabIndex;
		private String label;
		private int focusedIndex;
		private int endOffset;

		PageState(int index, int tabIndex, String label, int focusedIndex, int endOffset) {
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

		// The names under which WorkflowState saves the five values.
		int getScrollY() { return index; }
		int getActiveTab() { return tabIndex; }
		String getSelText() { return label; }
		int getSelStart() { return focusedIndex; }
		int getSelEnd() { return endOffset; }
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
			if ((GetApi().getLastMessageBoxMessageKind() == 2) && (which == DialogInterface.BUTTON_NEGATIVE))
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
				if (hasCurrentStep() && GetApi().lastErrorId() == 12)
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
		AppSettings mts = MobileTogetherActivityBase.getSettings();
		AppSettings.ServerEntry server = mts.getCurrentServer();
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
			if (hasCurrentStep())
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
		return hasCurrentStep() || currentStepIndex == -1;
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

	/** A started playback goes on at once on Resume unless a posted step waits: that step goes on when it runs. */
	boolean canResumePlayback()
	{
		return !isPlaybackNotStarted() && !playbackStepPosted;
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
							MobileTogetherWorkingActivity.this.pendingActionEvents.queueRadioButtonClick();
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
							MobileTogetherWorkingActivity.this.pendingActionEvents.queueSwitchClick();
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
		pendingUri = savedInstanceState.getParcelable("LastMediaFileUri");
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
		smsNumbersToSend = savedInstanceState.getString("RequestPermission_SMSNumbersToSend");
		smsTextToSend = savedInstanceState.getString("RequestPermission_SMSTextToSend");
		callPhoneIntent = savedInstanceState.getParcelable("RequestPermission_Intent_CallPhone");
		pendingContacts = savedInstanceState.getParcelable("RequestPermission_ReadContacts");
		pendingCalendar = savedInstanceState.getParcelable("RequestPermission_ReadCalendar");
		pendingAudioKey = savedInstanceState.getLong("RequestPermission_RecordAudioOperation");
		chooseImageCameraIntent = savedInstanceState.getParcelable("RequestPermission_Intent_ChooseImageCamera");
		recordVideoIntent = savedInstanceState.getParcelable("RequestPermission_Intent_RecordVideo");
		chooseImageGalleryIntent = savedInstanceState.getParcelable("RequestPermission_Intent_ChooseImageGallery");
		locationKindToRead = savedInstanceState.getLong("RequestPermission_ClientLocationKindToRead");
		userChosenFileIntent = savedInstanceState.getParcelable("RequestPermission_Intent_UserChosenFile");
		geoMapLocation = savedInstanceState.getBoolean("RequestPermission_GeoMapLocation");
		currentStepIndex = savedInstanceState.getInt("CurrentPlaybackStep");
		ignorePlaybackRequests = savedInstanceState.getBoolean("IgnorePlaybackRequests");
		currentPageNr = savedInstanceState.getInt("CurrentPageNr");
		final AppSettings settings = MobileTogetherActivityBase.getSettings();
		final int serverNr = savedInstanceState.getInt("CurrentServerNr");
		MobileTogetherCoreAPI api = GetApi();
		showTitleBar = savedInstanceState.getBoolean("ShowTitleBar");
		{
			ArrayList pendingActions = savedInstanceState.getParcelableArrayList("ActionEventsToHandleAfterActionHandling");
			pendingActionEvents.addAll(pendingActions);
			pendingActionEvents.delayMillis = savedInstanceState.getLong("NextInstanceDataLocationID");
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
				wfm.addWorkflow(api.m_workflowKey, wfs);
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
		boolean reinit = !isSubActivity() && (this != MobileTogetherWorkingActivity.getRootInstance());
		if (reinit)
		{
			GetApi().setActiveInstanceRoot(0, 0);
		}
		buildPage(null, false, false, true);
		mSavedStates = null;
		if (reinit)
		{
			PageState ci = (getWorkflow() != null) ? getWorkflow().getPageState(0) : null;

			activeIndex = ci != null ? ci.getTabIndex() : 0;
			currentPageNr = ci != null ? ci.getColumnIndex() : 0;
			focusText = ci != null ? ci.getLabel() : null;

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
							MobileTogetherWorkingActivity.this.pendingActionEvents.queueTimeClick();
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

	MultiSelectionListener getMultiSelectionListener()
	{
		if (multiSelectionListener == null)
			multiSelectionListener = new MultiSelectionListener();
		return multiSelectionListener;
	}

	void clearInstanceLocation()
	{
		releaseLocationTracker();
		WorkflowState state = getWorkflow();
		// The provider id is reset to -1 after the active instance has been cleared.
		if (state != null)
			state.setProviderId(-1L);
	}

	SeekBarProgressListener getProgressListener()
	{
		if (progressListener == null)
			progressListener = new SeekBarProgressListener();
		return progressListener;
	}

	String getBarcodeFormatsText()
	{
		long[] ids = GetApi().getLastBarcodeToScanFilter();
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
		if (stopTrackingListener == null)
			stopTrackingListener = new SeekBarStopListener();
		return stopTrackingListener;
	}

	void setupNfcPush()
	{
		int recordCount = GetApi().getNfcMessageRecordCount();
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
								MobileTogetherWorkingActivity.getRootInstance().navigateToLastPage();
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
						MobileTogetherWorkingActivity.getRootInstance().navigateToLastPage();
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
			pendingActionEvents.queueAudioRecordingCompleted();
		else
		{
			beginAction();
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
			pendingActionEvents.queueNfcPushCompleted();
		else
		{
			beginAction();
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
			pendingActionEvents.queueAudioError(id, text);
		else
		{
			beginAction();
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
				pendingActionEvents.queueRefreshClick();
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
	private static final int ACTION_CODE_2 = 2;
	private static final int INFO_KEY_FOCUSED_CONTROL = 3;
	private static final int INFO_KEY_FOCUSED_TABLE = 4;
	private static final int STYLE_GRAVITY = 24;
	private static final int INFO_KEY_PICKER_CONTROL = 8;
	private static final int CODE_28 = 28;
	private static final int INFO_KEY_CLICKED_CHECKBOX = 9;
	private static final int ACTION_ELEVENTH = 11;
	private static final int ACTION_CLEAR = 12;
	private static final int NO_VALUE = -1;
	static boolean inTaskUpdate;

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
		pendingActionEvents.queuePhoneSettingsChanged();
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
			pendingActionEvents.queueAudioCompleted(index);
		} else {
			beginAction();
			playSequence(GetApi().onAudioCompleted(index));
		}
	}

	void refreshPending() {
		pendingActionEvents.queuePushNotification(null);
	}

	void updatePageTitleAndIcon() {
		ActionBar bar = getSupportActionBar();
		if( null == bar)
			return;
		
		String designFile = GetApi().getLastInitializedFilePath();			
		WorkflowState workflow = getWorkflow();
								
		if (workflow != null && designFile != null && !designFile.isEmpty()) {			
			String serverName = workflow.getServerUrl();
			AppSettings settings = getSettings();
			AppSettings.ServerEntry currentServer = settings.findServerByName(serverName);
			AppSettings.DesignFile file = currentServer.findDesignFile(designFile);
						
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
			pendingActionEvents.queueAudioStarted(position);
		} else {
			beginAction();
			playSequence(GetApi().onAudioStarted(position));
		}
	}

	void refreshWorkflow() {
		beginAction();
		playSequence(GetApi().onPageRefreshButtonPressed());
	}

	public void enableNfcForegroundDispatch() {
		if (nfcAdapter != null) {
			WorkflowState workflow = getWorkflow();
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
				showDialog(TIME_DIALOG_ID, dateBundle);
			}
		}
	}

	boolean isShowingPending() {
		return onSubmitButtonPressed(true);
	}

	void updateDialogBeforeShow() {
		selectItem(getWorkflow());
	}

	void setStringValue(String value) {
		if( isBusy() || IsShowingDialog()) {
			pendingActionEvents.queueAudioRecordingError(value);
		} else {
			beginAction();
			playSequence(GetApi().onAudioRecordingError(value));
		}
	}

	void reloadAll() {
		beginAction();
		playSequence(GetApi().reloadPageOnReshow());
	}

	void updateDialogAfterShow() {
		handleNfcState(getWorkflow());
	}

	@Override
	public void finish() {
		// Ids in idList are released through the API only when no task is set. A sub-activity also
		// removes itself from the static list before finishing.
		if( MobileTogetherActivityBase.m_Task == null) {
			for (long id : idList) {
				GetApi().deleteFinallyRoot(id);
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
			pendingActionEvents.queueTextToSpeechError(value);
		} else {
			beginAction();
			playSequence(GetApi().onTextToSpeechError(value));
		}
	}

	void refreshSelectionState() {
		if( isBusy() || IsShowingDialog()) {
			pendingActionEvents.queueTextToSpeechCompleted();
		} else {
			beginAction();
			playSequence(GetApi().onTextToSpeechCompleted());
		}
	}

	void startTimer() {
		int mtime = GetApi().isReloadPageOnTimer();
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
					wrapContentSpinner = (GetApi().getSizeMode(withList[i], true) == 6);
				}
				float oldSize = textView != null ? textView.getTextSize()
						: ((CheckableSpinnerAdapter)spinner.getAdapter()).getEffectiveTextSize();
				// The size is scaled in pixels. A 20px text with ratio 0.9 becomes 18px.
				float newSize = oldSize * ratio;
				// Reduce the text size
				if (textView != null) {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
				} else {
					CanvasLayout.setSpinnerTextSize(spinner, newSize);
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
					sizes[2 * i] = cs.bounds.right;
					sizes[2 * i + 1] = cs.bounds.bottom;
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
			long nodeId = pendingActionEvents.delayMillis++;
			GetApi().saveInstanceDataInfo(id, nodeId);
			pendingActionEvents.queueVideoCompleted(nodeId);
		} else {
			beginAction();
			playSequence(GetApi().onVideoCompleted(id));
		}
	}

	void refreshActionState() {
		if( isBusy() || IsShowingDialog()) {
			pendingActionEvents.queueTextToSpeechStarted();
		} else {
			beginAction();
			playSequence(GetApi().onTextToSpeechStarted());
		}
	}

	void toggleRowOrItem(long id) {
		if( isBusy() || IsShowingDialog()) {
			long nodeId = pendingActionEvents.delayMillis++;
			GetApi().saveInstanceDataInfo(id, nodeId);
			pendingActionEvents.queueVideoStarted(nodeId);
		} else {
			beginAction();
			playSequence(GetApi().onVideoStarted(id));
		}
	}

	/** save the current state of the page */
	void saveViewState() {
		View pageView = getCurrentPageView();
		int pagePosition = pageView != null ? pageView.getScrollY() : 0;
		int tabIndex = getCurrentTabIndex();
		View currentFocus = getCurrentFocus();
		String text = null;
		int selectionStart = NO_VALUE;
		int selectionEnd = NO_VALUE;
		// Text and selection are saved only for a focused EditText with a nonzero id. Otherwise
		// they stay null and -1.
		if (currentFocus != null) {
			Long id = viewIds.getViewId(currentFocus);
			if (id != null && id != 0) {
				GetApi().saveFocusedInstanceDataInfo(id);
				// save text and cursor position of a focused edit field
				if (currentFocus instanceof EditText) {
					EditText editText = (EditText) currentFocus;
					text = editText.getText().toString();
					selectionStart = editText.getSelectionStart();
					selectionEnd = editText.getSelectionEnd();
				}
			}
		}
		PageState control = new PageState(pagePosition, tabIndex, text,
				selectionStart, selectionEnd);
		if (getWorkflow() != null) {
			getWorkflow().pushPageState(control);
		}
		updateTextViews();
		resetMapViews();
	}

	boolean isGeolocationStarted() {
		return locationTracker != null && locationTracker.hasEnabledProvider();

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
		// The id is stored under key INFO_KEY_CLICKED_CHECKBOX before the value changes. The control is
		// rebound only if that slot still holds this id afterwards.
		GetApi().saveInstanceDataInfo(id, INFO_KEY_CLICKED_CHECKBOX);
		long baNodesToValidate[] = GetApi().setValueBool(id, checked);
		if (GetApi().loadInstanceDataInfo(INFO_KEY_CLICKED_CHECKBOX) == id) {
			applyCheckState(view, id);
		}
		playSequence(baNodesToValidate);
	}

	void clearAllPending() {
		pendingActionEvents.queueReloadOnReshow();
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
		if (GetApi().getValueBool(id) == checked) {
			return;
		}

		beginAction();
		long baNodesToValidate[] = GetApi().setValueBool(id, checked);
		if (!GetApi().isDiscarded(id)) {
			applyCheckState(view, id);
		}
		playSequence(baNodesToValidate);
	}

	/**
	 * remove all design views from their parents
	 */
	void clearViewsAndPending() {
		clearTabAndFocusViews();
		removeAllDesignViews();

		for (GeoMapView view : reusableMapViews) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		reusableMapViews.clear();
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
		long baNodesToValidate[] = GetApi().setValueBool(id, on);
		playSequence(baNodesToValidate);
	}

	void clearTabAndFocusViews() {
		// The focused view is detached only when key INFO_KEY_FOCUSED_CONTROL holds 0. Pending views
		// are always detached, and keys INFO_KEY_FOCUSED_CONTROL, INFO_KEY_FOCUSED_TABLE and 7 are
		// reset to 0.
		boolean focusedControlSaved = GetApi().loadInstanceDataInfo(INFO_KEY_FOCUSED_CONTROL) != 0;
		boolean hasFocus = focusedView != null;
		if (!focusedControlSaved && hasFocus) {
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
		lastCommittedEditText = null;

		pendingViews.clear();
		GetApi().saveInstanceDataInfo(0, INFO_KEY_FOCUSED_CONTROL);
		GetApi().saveInstanceDataInfo(0, INFO_KEY_FOCUSED_TABLE);
		GetApi().saveInstanceDataInfo(0, 7L);
	}

	float getSpFromPixelSize(int pixels) {
		return getPxToSp(getTextSizeFromTheme(this, pixels));
	}

	void removeAllDesignViews() {
		for (MyVideoView table : reusableVideoViews) {
			// Only tables whose pendingToken is set are detached, but the whole set is cleared.
			if (table.pendingToken != NO_VALUE) {
				ViewGroup parent = (ViewGroup) table.getParent();
				if (parent != null) {
					parent.removeView(table);
				}
			}
		}
		reusableVideoViews.clear();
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
		if (continueActionHandlingAfterUpdate() && !m_bIsSupportProgressBarIndeterminateVisibility) {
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
		if (isSubActivity() && getRootInstance() != null) {
			getRootInstance()
					.my_setProgressBarIndeterminateVisibility(visible);
		} else {
			super.my_setProgressBarIndeterminateVisibility(visible);
		}

	}

	DelayedSeekBarListener getDelayedSeekBarListener(long id) {
		// The id is cut to int for the SparseArray key, so ids equal in their low 32 bits share
		// one entry. Entries are created on first use.
		DelayedSeekBarListener progress = delayedSeekBarListeners.get((int) id);
		if (progress == null) {
			progress = new DelayedSeekBarListener(id);
			delayedSeekBarListeners.append((int) id, progress);
		}
		return progress;
	}

	void restoreViewState() {
		WorkflowState workflow = getWorkflow();

		if (workflow != null) {
			PageState topPageState = workflow.getTopPageState();
			activeIndex = topPageState.getTabIndex();
			currentPageNr = topPageState.getColumnIndex();
			focusText = topPageState.getLabel();
			// The tab changes only for a valid page number that differs from the current tab.
			if (tabHost != null && currentPageNr >= 0
					&& tabHost.getCurrentTab() != currentPageNr) {
				tabHost.setCurrentTab(currentPageNr);
			}
			redrawLayout();
		}
	}

	void sendPushNotificationTokenIfNeeded() {

		AppSettings.ServerEntry currentServer = getSettings().getCurrentServer();
		if (currentServer != null && currentServer.mustSendPushToken) {
			// When server access is set to never, the completion callback runs directly with true
			// instead of starting the async task.
			if (!GetApi().isServerAccessModeNever()) {
				onExecuteAsyncTask(new MtAsyncTask(this,
						MtAsyncTask.TaskType.k_nSendPushNotificationToken));
			} else {
				OnAfterAsyncTaskSendPushNotificationToken( true);
			}
		}
	}

	/**
	 * Returns null for id 0. Otherwise the id is stored under key INFO_KEY_PICKER_CONTROL before the date is
	 * read. If the stored value starts with "$$ERROR$$", today's date is used and setDefaultDate
	 * is true. A null result falls through to the else branch and uses the buffer.
	 */
	Bundle getDatePickerArguments(long id) {
		if (id == 0) {
			return null;
		}
		dateStateLong = id;
		GetApi().saveInstanceDataInfo(dateStateLong, INFO_KEY_PICKER_CONTROL);
		Bundle dateBundle = new Bundle();
		String error = GetApi().getValueDate(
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
    static boolean suspendedFlag;
    static boolean m_finishEditingPending;
    static boolean m_itemSelectedPending;
    static boolean m_isAppendingRepeatingElement;
    private static final int NONE = 0;
    private static final int REQUEST_IMAGE = 4;
    private static final int SDK_PIE = 28;
    private static final int NOT_SET = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String path = "";
        // Request codes 4 and 5 are the picture and video captures handled in the last branches.
        // Every other code is dispatched here.
        if (requestCode != 4 && requestCode != 5) {
            if (requestCode == 11) { // file path picked
                // Under scoped storage the result may arrive only through pendingUri, with no
                // data Intent, so either source counts as a result.
                if ((resultCode == RESULT_OK) && ((pendingUri != null) || (data != null && data.getData() != null))) {
                    Pair<String, Uri> pathUriPair = getActivityResultFilePath(data);
                    String filePath = pathUriPair.first;
                    // When no file system path can be resolved, the Uri's own path is passed on
                    // instead.
                    if (filePath == null) {
                        Uri fileUri = pathUriPair.second;
                        if (fileUri != null)
                            filePath = fileUri.getPath();
                    }
                    // The second argument is false for a picked file and true only on the cancel
                    // or failure path.
                    GetApi().setPickedFilePath(filePath, false);
                    refreshPlayback(true);
                } else {
                    GetApi().setPickedFilePath(null, true);
                    refreshPlayback(true);
                }
            } else if (requestCode == 8) { // QR scan
                // Set before checking the result code, so the layout is rebuilt after both a scan
                // and a cancel.
                mustRebuildLayoutWhenActionsAreHandled = true;
                if (resultCode == RESULT_OK) {
                    String scanResult = data.getStringExtra("SCAN_RESULT");
                    String scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT");
                    GetApi().setScanResult(scanResult, findBarcodeFormatIndex(scanFormat), scanFormat, false);
                    refreshPlayback(true);
                } else {
                    GetApi().setScanResult(null, 0, "", true);
                    refreshPlayback(true);
                }
            } else if ((requestCode == 6) && resultCode == RESULT_OK) {
                EndWorkflow();
            } else if (requestCode == 7) { // save action from filesystem
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    // A null buffer means the core wants the chosen document's contents read in. A
                    // non-null buffer is written out to the chosen location.
                    byte[] buf = GetApi().getLastContentToSave();
                    try {
                        if (buf == null) {
                            InputStream in = getContentResolver().openInputStream(uri);
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            int anz;
                            byte[] tmpBuf = getByteReadBuffer();
                            while ((anz = in.read(tmpBuf)) != -1) {
                                bout.write(tmpBuf, 0, anz);
                            }
                            in.close();
                            // The third argument reports the outcome: 0 for success, 1 for
                            // failure, 2 for cancel.
                            GetApi().setSaveFileResult(bout.toByteArray(), getDisplayName(uri), 0);
                        } else {
                            OutputStream out = getContentResolver().openOutputStream(uri);
                            out.write(buf);
                            out.flush();
                            out.close();
                            GetApi().setSaveFileResult(null, getDisplayName(uri), 0);
                        }
                    } catch (Exception e) {
                        GetApi().setSaveFileResult(null, null, 1); // tell core, save failed
                        e.printStackTrace();
                    }
                    refreshPlayback(true);
                } else {
                    GetApi().setSaveFileResult(null, null, 2); // tell core, save canceled
                    refreshPlayback(true);
                }
            } else if (requestCode == 10) {
                awaitingChanges = false;
                if (!mapViews.isEmpty())
                    removeDescendantViewsForRebuild(getCurrentPageView());
                // data can be null here, so restorePageState may receive null ids.
                long[] outIds = (data != null) ? data.getLongArrayExtra("ArrChangedInstanceData") : null;
                restorePageState(outIds);
                // When playback is not paused, the step index moves back by one before
                // refreshIfReady runs.
                if (!isPlaybackNotStarted()) {
                    if (!GetApi().isPlaybackPaused())
                        currentStepIndex--;
                    ignorePlaybackRequests = false;
                    refreshIfReady();
                }
            } else {
                refreshLayout(true, false);
            }
        } else if ((resultCode == RESULT_OK) && ((pendingUri != null) || (data != null && data.getData() != null))) {
            // picture or video
            Uri resultUri;
            // Under scoped storage the Uri prepared before the capture takes precedence over the
            // one returned in data.
            if (isAndroidROrNewer()) {
                resultUri = pendingUri;
                if (resultUri == null)
                    resultUri = data.getData();
            } else {
                Pair<String, Uri> pathUriPair = getActivityResultFilePath(data);
                path = pathUriPair.first;
                resultUri = pathUriPair.second;
            }

            try {
                byte buf[] = getByteReadBuffer();
                int anz;
                InputStream in;
                // Without scoped storage, a resolved file path is read directly, and the content
                // resolver is the fallback when no path was found.
                if (isAndroidROrNewer())
                    in = getContentResolver().openInputStream(resultUri);
                else if (path != null)
                    in = new FileInputStream(path);
                else
                    in = getContentResolver().openInputStream(resultUri);

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                while ((anz = in.read(buf)) != -1) {
                    bout.write(buf, 0, anz);
                }

                in.close();

                // delete local file after copy
                if (lastMediaFilePath != null) {
                    new File(lastMediaFilePath).delete();
                }

                byte[] mediaBytes = bout.toByteArray();
                GetApi().setMediaData(mediaBytes, false);
                refreshPlayback(true);
            } catch (Exception e) {
                showMessageBox(R.string.Error, e.getLocalizedMessage());
                e.printStackTrace();
                // The first argument is null here, but the second stays false, unlike the cancel
                // branch below where it is true.
                GetApi().setMediaData(null, false);
                refreshPlayback(true);
            }
        } else {
            GetApi().setMediaData(null, true);
            refreshPlayback(true);
        }

        // Cleared for every request code, so a Uri or path left over from one request cannot be
        // reused by the next result.
        pendingUri = null;
        lastMediaFilePath = null;
    }

    @Override
    public void onBackPressed() {

        if (!isPlaybackNotStarted()) {
            // Playback requests are ignored while abort dialog 37 is open.
            ignorePlaybackRequests = true;
            Bundle dlgArgs = new Bundle();
            dlgArgs.putString("Title", getResources().getString(R.string.mobcore_PlaybackAbortTitle));
            dlgArgs.putString("Question", getResources().getString(R.string.mobcore_PlaybackAbortQuestion));
            this.showDialog(37, dlgArgs);
        } else
            handleBackPressed(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the activity currently in front reacts to the configuration change.
        if (getCurrentActivity() != this)
            return;

        resetDisplayMetrics();
        // When a rebuild is needed, the layout work is left until the pending actions have been
        // handled.
        mustRebuildLayoutWhenActionsAreHandled = isBusy();

        if (!mustRebuildLayoutWhenActionsAreHandled) {
            updateDisplaySize();
            // A full layout is needed when the new orientation differs from the one the current
            // layout was built for. Scrolling to the top first keeps an offset from the old
            // orientation from carrying over.
            boolean needsFullLayout = getDisplayMetrics().orientation != GetApi().getLayoutOrientation();

            WorkingScrollView scrollView = getCurrentPageView();
            if (scrollView != null && needsFullLayout)
                scrollView.scrollTo(0, 0);

            refreshLayout(true, false);

            if (scrollView != null) {
                final WorkingScrollView scrollViewRef = scrollView;
                final boolean _needsFullLayout = needsFullLayout;

                // Posting and then waiting for the next global layout restores the scroll position
                // only after the refreshed views have been measured.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollViewRef.requestLayout();
                        scrollViewRef.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {

                                        // The listener removes itself first, so the restore runs
                                        // once per configuration change.
                                        scrollViewRef.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                        if (_needsFullLayout && getCurrentActivity().isSubActivity())
                                            updateDisplaySize();

                                        restoreScrollPosition(false, true);
                                    }
                                });
                    }
                });
            }
        }

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (s_m_oApplicationContext == null) {
            LogW("set missing application context");
            s_m_oApplicationContext = getApplicationContext();
        }
        // Sub activities are collected in a shared list, and the contains check keeps repeated
        // onCreate calls from adding duplicates.
        if (isSubActivity()) {
            if (!subActivities.contains(this)) {
                subActivities.add((MobileTogetherWorkingSubActivity) this);
            }
        } else {
            activeInstance = this;
        }

        // The argument is true only when the activity is recreated and is not the theme color
        // activity.
        checkSystemDefaultTheme(savedInstanceState != null && !isMobileTogetherWorkingThemeColorActivity());
        Intent mainIntent = getIntent();
        if (mainIntent != null) {
            m_nWorkflowKey = mainIntent.getLongExtra("WorkflowKey", 0L);
            if (m_nWorkflowKey == 0L)
                MobileTogetherActivityBase.LogE("MobileTogetherWorkingActivity", "Workflow key is not valid");
        }

        boolean mustResumeSuspended = (mainIntent != null && mainIntent.getBooleanExtra("IsResumeSuspended", false) == true);
        int themeColorsKey = GetApi().getTheme();
        if ((savedInstanceState != null || mustResumeSuspended) && !isMobileTogetherWorkingThemeColorActivity()) {
            int defaultStyleId = GetAppDefaultTheme();
            // A theme colors key of 0 means none is set, so the app default style is used instead.
            if (themeColorsKey == 0)
                themeColorsKey = defaultStyleId;
            DisplayMetricsInfo metrics = getDisplayMetrics();
            if (GetApi().setControlColors(GetRGBValuesOfControls(themeColorsKey), themeColorsKey, defaultStyleId, metrics.width, metrics.height)) {
                clearPendingFocus();
                if (GetApi().isPushActionPending()) {
                    clearAllPending();
                }
            }
        }

        // The theme is applied before super.onCreate so it takes effect on the views created
        // afterwards.
        if (themeColorsKey != 0)
            setWorkingTheme(themeColorsKey, isSubActivity());

        if (isSubActivity()) {
            if (!subActivities.contains(this)) {
                subActivities.add((MobileTogetherWorkingSubActivity) this);
            }
            setFinishOnTouchOutside(false);
            getWindow().setFlags(0x00040000, 0x00040000);

        } else {
            activeInstance = this;
            // The static playback and editing flags are reset only on a fresh start of the main
            // activity. A recreation keeps their values.
            if (savedInstanceState == null) {
                ignorePlaybackRequests = false;
                suspendedFlag = false;
                m_finishEditingPending = false;
                m_itemSelectedPending = false;
                m_isAppendingRepeatingElement = false;
            }
        }

        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set.
        if (isSubActivity())
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // Initialize the member visual controls
        LinearLayout.LayoutParams placeholderParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        measureTextView = new TextView(this);
        measureTextView.setLayoutParams(placeholderParams);

        paint = new Paint();
        clipBounds = new Rect();

        // The scale factor and float settings are reinitialized for the main activity, and for a
        // sub activity only when no cached view states exist.
        if (!initialized || cachedViewStates == null || !isSubActivity()) {
            initialized = false;
            getTextSizeMedium();

            initFloatSettings();
        }

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        initDeviceInfos();

        if (contentHelper == null && GetApi().isNeedsTextToSpeech())
            contentHelper = new TextToSpeechController(getApplicationContext());

        // Entries in the core are cleared only on a fresh start, never when restoring from saved
        // state.
        if (savedInstanceState == null) {
            GetApi().clearEntries(0L, INFO_KEY_FOCUSED_CONTROL);
            GetApi().clearEntries(0L, INFO_KEY_FOCUSED_TABLE);
            GetApi().clearEntries(0L, 7L);
        }

        Intent oIntent = getIntent();
        isShortcutStarted = oIntent.getBooleanExtra("IsShortcutStart", false);
        String serverName = oIntent.getStringExtra("ServerName");
        String designPath = oIntent.getStringExtra("DesignPath");

        if (serverName == null)
            LogE("MobileTogetherWorkingActivity.onNewIntent: Server name missing");
        if (designPath == null)
            LogE("MobileTogetherWorkingActivity.onNewIntent: Design path is null");

        activeSolutionServer = serverName;
        activeSolutionDesignPath = designPath;

        if (getWorkflow() == null) {
            // relaunch splashscreen when started again from the recent apps list
            if ((oIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                LogE("onCreate: Workflow is null");
            } else {
                Intent splashscreenIntent = MobileTogetherAppBase.GetInstance().GetIntentForSplashscreenActivity(s_m_oApplicationContext);
                if (splashscreenIntent != null) {
                    if (oIntent.getBooleanExtra("IsShortcutStart", false)) {
                        // A shortcut launch passes its server and design path on, so the splash
                        // screen can reopen the same solution.
                        splashscreenIntent.putExtra("ShortcutServer", oIntent.getStringExtra("ServerName"));
                        splashscreenIntent.putExtra("ShortcutPath", oIntent.getStringExtra("DesignPath"));
                    }
                    startActivity(splashscreenIntent);
                }
                finishAllActivities();
                // All activities are finished, and the rest of onCreate is skipped.
                return;
            }
        }

        final boolean isColdStart = (savedInstanceState == null);

        if (isColdStart) {
            // The extra defaults to true, so an Intent without it counts as a start, not a resume.
            final boolean isResume = oIntent != null && oIntent.getBooleanExtra("StartNotResume", true) == false;
            long[] intentActions = null;

            if (!isResume) {
                long[] requestedActions = oIntent.getLongArrayExtra("ActionsToHandle");
                if (oIntent.getBooleanExtra("MustPushNotifications", false)) {
                    if (requestedActions == null) {
                        // Without explicit actions in the Intent, the core's pending actions are
                        // used for a push start.
                        requestedActions = GetApi().getPendingActions();
                    } else
                        refreshPending();
                }
                // While storage permission is outstanding, the requested actions are parked in
                // m_pendingLongIds and intentActions stays null, so the page starts without them.
                // Request code 10 identifies this permission request in the result callback.
                if (!GetApi().isInPlayback() && !isAndroidROrNewer() == true
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && GetApi().needsStoragePermission() == true) {
                    m_pendingLongIds = requestedActions;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    intentActions = requestedActions;
                }

                if (!GetApi().isInPlayback() && MobileTogetherAppBase.GetInstance() != null) {
                    if (MobileTogetherAppBase.GetInstance().IsAppCustomized() &&
                            MobileTogetherAppBase.GetInstance().GetIsReceivePushNotifications()) {
                        // Request code 16 identifies the notification permission request.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 16);
                    }
                }

                if (intentActions != null && GetApi().isInPlayback() && !isSubActivity()) {
                    // Step index -1, with playback requests ignored, shows the main activity as
                    // suspended at the start of playback.
                    currentStepIndex = -1;

                    ignorePlaybackRequests = true;
                }

                if (isSubActivity()) {
                    // -1 marks a size that was not passed in the Intent.
                    subActivityWidth = oIntent.getIntExtra("Width", -1);
                    subActivityHeight = oIntent.getIntExtra("Height", -1);
                    subActivityLandscapeWidth = oIntent.getIntExtra("LandscapeWidth", -1);
                    subActivityLandscapeHeight = oIntent.getIntExtra("LandscapeHeight", -1);
                    buildPageAll(intentActions);
                } else {
                    // Asynchronous startup action events are ignored only while the page is being
                    // built synchronously, and re-enabled right after.
                    ignoreAsyncStartupActionEvents = true;
                    buildPageWithFocus(intentActions, isShortcutStarted);
                    ignoreAsyncStartupActionEvents = false;
                }

                if (GetApi().isInPlayback()) {
                    if (isSubActivity()) {
                        if (!isPlaybackNotStarted()) {
                            ignorePlaybackRequests = false;
                            refreshIfReady();
                        }
                    } else
                        restartPlayback();   // from the first step
                }

                boolean showErrorInCallbackIntent = oIntent.getBooleanExtra("ShowLastError", false);
                if (showErrorInCallbackIntent)
                    showLastErrorMessageBox();
            } else {
                if (!GetApi().isInitialized()) {
                    AppSettings settings = MobileTogetherActivityBase.getSettings();
                    // One-element array that receives the workflow key from initializeSolution. A
                    // mismatch with the Intent's key is only logged.
                    long[] workflowKeys = new long[1];
                    if (!GetApi().initializeWithConnection(this, settings.findServerByName(activeSolutionServer), activeSolutionDesignPath, getDisplayMetrics(), workflowKeys)) {
                        LogE("Error Initialize Running solution");
                    } else if (m_nWorkflowKey != workflowKeys[0]) {
                        LogE("Error Initialize Running solution (returned wrong key)");
                    }
                }
                // A resume is treated as if the activity had been paused before.
                activityWasPaused = true;

                long[] requestedActions = oIntent.getLongArrayExtra("ActionsToHandle");
                if (!GetApi().isInPlayback() && !isAndroidROrNewer()
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        && GetApi().needsStoragePermission() == true) {
                    m_pendingLongIds = requestedActions;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
                } else {
                    intentActions = requestedActions;
                }
                HashMap payload = (HashMap) oIntent.getSerializableExtra("PushPayload");
                if (payload != null) {
                    GetApi().applyStringMap(payload);
                    // The core's pending actions are taken only if nothing else is queued.
                    // Otherwise pending state is cleared, unless a page reload on reshow is
                    // queued, and then refreshed.
                    if (intentActions == null && !GetApi().isPushActionPending() && !pendingActionEvents.hasPendingEvents()) {
                        intentActions = GetApi().getPendingActions();
                    } else {
                        if (GetApi().isPushActionPending() && !pendingActionEvents.hasReloadPageOnReshow())
                            clearAllPending();
                        refreshPending();
                    }
                }
                ignoreAsyncStartupActionEvents = true;
                buildPage(intentActions, false, false, false);
                ignoreAsyncStartupActionEvents = false;
            }
            if (isResume)
                restoreViewState();
        } else {
            this.RestoreInstanceState(savedInstanceState);
        }

        initPurchaseHelper(this);

        updateDialogBeforeShow();
        updateDialogAfterShow();

        if (getWorkflow() != null) {
            WorkflowState current = getWorkflow();
            restorePlaybackState(current.getMediaPlayerAttributes());
        }

        if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
            sendPushNotificationTokenIfNeeded();
        }
    }
    Rect clipBounds;
    private int savedWidth;
    private int savedHeight;

    // Uri remembered for the result of a media or file request
    private Uri m_pendingUri = null;
    private String m_lastMediaFilePath = null;
    final LongSparseArray<View> m_MapNameIdToViewOrTag = new LongSparseArray<>();
    boolean hasPendingViews = false;
    private ActionRequest.Info pendingRequestInfo = null;
    private String pendingRequestKey = null;

    private MobileTogetherContacts m_pendingContacts = null;
    private MobileTogetherCalendar m_pendingCalendar = null;
    private Intent m_pendingIntent = null;
    private long[] m_pendingLongIds = null;
    private static final int ACTION_CODE_5 = 5;
    private static final int ACTION_CODE_6 = 6;
    private static final int ACTION_CODE_7 = 7;
    private static final int ACTION_NINTH = 9;

    static final int BUTTON_INDEX_THIRD = 2;

    private static final int ACTION_NINTH_ALT = 9;
    private int pickerYear;
    private boolean optionsMenuFlag = false;

    /**
     * Builds each managed dialog from the Bundle passed when it is shown. The framework caches a
     * created dialog per id and reuses it, so handlers call removeDialog to make the next show
     * rebuild it from fresh args.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 20: {
                // modal dialog
                boolean cancelable = false;
                AlertDialog.Builder b = new AlertDialog.Builder(this);

                final int cancelBtn = args.getInt("backBtn");
                final int kind = args.getInt("kind");
                final int nBtns = args.getInt("buttons");

                b.
                        setMessage(args.getString("msg")).
                        setIcon(android.R.drawable.ic_dialog_alert).
                        setTitle(args.getString("title"));
                if (nBtns == 1)
                    b.setNeutralButton(args.getString("button0"), new DialogChoiceListener(0));
                else if (nBtns == 2) {
                    int btnIdx;
                    int notBtnIdx;
                    // Kind 5 puts button1 in the positive slot and button0 in the negative one.
                    // The listener still reports the original index, so the API sees the same
                    // numbers whatever the placement.
                    if (kind == 5) {
                        btnIdx = 1;
                        notBtnIdx = 0;
                    } else {
                        btnIdx = 0;
                        notBtnIdx = 1;
                    }
                    b.setPositiveButton(args.getString("button" + String.valueOf(btnIdx)), new DialogChoiceListener(btnIdx));
                    b.setNegativeButton(args.getString("button" + String.valueOf(notBtnIdx)), new DialogChoiceListener(notBtnIdx));
                } else if (nBtns == 3) {
                    final int androidVer = Build.VERSION.SDK_INT;
                    final boolean atLeast22 = (androidVer >= 22);
                    final boolean atLeast23 = (androidVer >= 23);

                    int positiveIdx;
                    int negativeIdx;
                    int neutralIdx;

                    // With three buttons and kind 6, button2 always takes the positive slot. On
                    // API 22 only, button1 goes to neutral and button0 to negative; on every other
                    // level the two swap. All other kinds map 0, 1 and 2 to positive, negative and
                    // neutral.
                    if (kind == 6) {
                        positiveIdx = 2;
                        if (!atLeast23 && atLeast22) {
                            neutralIdx = 1;
                            negativeIdx = 0;
                        } else {
                            neutralIdx = 0;
                            negativeIdx = 1;
                        }
                    } else {
                        positiveIdx = 0;
                        neutralIdx = 2;
                        negativeIdx = 1;
                    }

                    b.setPositiveButton(args.getString("button" + String.valueOf(positiveIdx)), new DialogChoiceListener(positiveIdx));
                    b.setNegativeButton(args.getString("button" + String.valueOf(negativeIdx)), new DialogChoiceListener(negativeIdx));
                    b.setNeutralButton(args.getString("button" + String.valueOf(neutralIdx)), new DialogChoiceListener(neutralIdx));
                }

                // Kinds 4, 5 and 6 can be dismissed with Back only when a back-button index was
                // given; -1 means none, so the dialog is not cancelable. All other kinds are
                // always cancelable.
                final boolean byBack = (kind == 4 || kind == 5 || kind == 6);
                cancelable = !(byBack && cancelBtn == -1);
                if (cancelable) {
                    b.setCancelable(true);
                    b.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            removeDialog(20);
                            fromHomeButton = false;
                            if (byBack) { // back button index
                                GetApi().onDialogButtonClicked(cancelBtn);
                            } else { // last button
                                // Cancelling a kind outside 4 to 6 reports the last button, nBtns
                                // - 1. For example, three buttons report 2; with nBtns 0 or a
                                // missing key, which reads as 0, this reports -1.
                                GetApi().onDialogButtonClicked(nBtns - 1);
                            }
                            refreshPlayback(true);
                        }
                    });
                } else {
                    b.setOnCancelListener(null);
                    b.setCancelable(false);
                }

                final AlertDialog result = b.create();
                // Taps outside never close the dialog; only a button or, when allowed, Back does.
                result.setCanceledOnTouchOutside(false);
                return result;
            }

            // date picker dialog
            case DATE_DIALOG_ID: {
                // Must run before the constructor, which reads the year (kept in lastTab), month
                // and day from the restored state.
                restoreDateState(args);
                DatePickerDialog d = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // The month arrives zero-based from DatePicker, so January is 0,
                                // and it is passed on unchanged.
                                applyChosenDate(dateStateLong, year, month, dayOfMonth);
                                removeDialog(18);
                            }
                        },
                        lastTab, month, day);
                d.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    // A date of -1, -1, -1 is reported only for the cancel button
                                    // and only when dateStateLong is 0. Dismissing with Back just
                                    // resumes timers and actions.
                                    final boolean tryReleaseApi = (dateStateLong == 0);
                                    if (tryReleaseApi)
                                        GetApi().setChosenDate(-1L, -1L, -1L);
                                    checkTimersAndActionsToContinue();
                                    removeDialog(18);
                                }
                            }
                        });
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        checkTimersAndActionsToContinue();
                    }
                });
                Calendar c = Calendar.getInstance(TimeZone.getDefault());
                // Calendar.set(year, month, date) with month 0 is January, so the earliest date is
                // 1 January of year 1 in the default time zone. The time of day keeps its current
                // value.
                c.set(1, 0, 1);
                d.getDatePicker().setMinDate(c.getTimeInMillis());
                d.setCanceledOnTouchOutside(false);
                return d;
            }

            case 36: {
                String dlgTitle = args.getString("Title");
                String dlgText = args.getString("Question");

                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Yes maps to k_nVerificationOk and No to k_nVerificationNok. The
                                // dialog cannot be cancelled, so one of the two is always
                                // reported.
                                onVerificationResult(VerificationState.k_nVerificationNok);
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                onVerificationResult(VerificationState.k_nVerificationOk);
                                break;
                            default:
                                break;
                        }

                    }
                };


                builder.setTitle(dlgTitle)
                        .setMessage(dlgText)
                        .setPositiveButton(R.string.mobcore_MessageBox_Yes, dlgListener)
                        .setNegativeButton(R.string.mobcore_MessageBox_No, dlgListener)
                        .setCancelable(false);

                AlertDialog resultDialog = builder.create();
                resultDialog.setCanceledOnTouchOutside(false);
                return resultDialog;
            }

            // time picker dialog
            case TIME_DIALOG_ID: {
                // Must run before the constructor, which reads pickerHour and pickerMinute.
                restoreTimePickerState(args);
                TimePickerDialog tpd = new TimePickerDialog(this,
                        new TimePickerDialog.OnTimeSetListener() {

                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                applyChosenTime(dateStateLong, hourOfDay, minute);
                                removeDialog(19);
                            }
                        },
                        pickerHour, pickerMinute,
                        DateFormat.is24HourFormat(this));
                tpd.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(19);
                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                    final boolean tryReleaseApi = (dateStateLong == 0);
                                    if (tryReleaseApi)
                                        GetApi().setChosenTime(-1, -1);
                                    checkTimersAndActionsToContinue();
                                }
                            }
                        });
                tpd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        removeDialog(19);
                        checkTimersAndActionsToContinue();
                    }
                });
                tpd.setCanceledOnTouchOutside(false);
                return tpd;
            }

            case 41:
            case 42: {
                // Ids 41 and 42 share this dialog; only the title and message differ by id.
                final int nfcTitle = getNfcDisabledTitle(id);
                final int nfcTextMessage = getNfcDisabledMessage(id);
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                builder.setMessage(nfcTextMessage)
                        .setTitle(nfcTitle)
                        .setPositiveButton(R.string.dlg_settings,
                                new DialogInterface.OnClickListener() {

                                    // Unlike the ignore and cancel paths, going to settings does
                                    // not resume timers and actions.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        // The static adapter is read into a local, so the null
                                        // check and the call use the same reference. If the
                                        // adapter is null, neither settings screen opens.
                                        final NfcAdapter adapter = nfcAdapter;
                                        if (adapter != null && !adapter.isEnabled()) {
                                            // A disabled adapter takes priority; the NFC sharing
                                            // settings open only when NFC is on but NDEF push is
                                            // off.
                                            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                                        } else {
                                            final NfcAdapter sharingAdapter = nfcAdapter;
                                            if (sharingAdapter != null && !sharingAdapter.isNdefPushEnabled())
                                                startActivity(new Intent(Settings.ACTION_NFCSHARING_SETTINGS));
                                        }
                                    }
                                }).setNegativeButton(R.string.dlg_ignore,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        checkTimersAndActionsToContinue();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        checkTimersAndActionsToContinue();
                                    }
                                });

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }

            case 25:
            case 26:
            case 27:
            case 46: {
                final int locationTitle = getLocationErrorTitle(id);
                final int locationTextMessage = getLocationDisabledMessage(id);
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                builder.setMessage(locationTextMessage)
                        .setTitle(locationTitle)
                        .setPositiveButton(R.string.dlg_settings,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    }
                                }).setNegativeButton(R.string.dlg_ignore,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        // For id 46, ignoring or cancelling does not resume timers
                                        // and actions; ids 25, 26 and 27 do.
                                        if (id != 46)
                                            checkTimersAndActionsToContinue();
                                    }
                                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        if (id != 46)
                                            checkTimersAndActionsToContinue();
                                    }
                                });

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;

            }

            case 37: {
                String dlgTitle = args.getString("Title");
                String dlgText = args.getString("Question");

                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);

                DialogInterface.OnClickListener dlgListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Resume has an effect only when canResumePlayback() allows it.
                                // Otherwise the dialog closes and playback requests stay ignored.
                                if (canResumePlayback()) {
                                    ignorePlaybackRequests = false;
                                    refreshLayout();
                                }
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                stopPlaybackTest();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                };

                builder.setTitle(dlgTitle)
                        .setMessage(dlgText)
                        .setPositiveButton(R.string.playback_abortquery_abort, dlgListener)
                        .setNegativeButton(R.string.playback_abortquery_resume, dlgListener)
                        .setCancelable(false);


                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                return dialog;
            }

            case 44: {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                builder.setMessage(R.string.mobcommon_CannotSuspendSolutionWhenModalDialogIsOpen).
                        setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (dialog != null)
                                            dialog.dismiss();
                                        checkTimersAndActionsToContinue();
                                    }
                                }
                        ).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (dialog != null)
                                    dialog.dismiss();
                                checkTimersAndActionsToContinue();
                            }
                        });

                AlertDialog result = builder.create();
                result.setCanceledOnTouchOutside(false);
                return result;
            }

            case 40: {
                AlertDialog.Builder builder = new AlertDialog.Builder(MobileTogetherWorkingActivity.this);
                builder.setMessage("")
                        .setMessage(R.string.playback_automated_test_run)
                        .setPositiveButton(R.string.playback_next_step, null)
                        .setNegativeButton(android.R.string.cancel, null);

                final AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialog) {
                        // we override the action to keep the dialog box open and visible after the click
                        Button b = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                        // The positive button's listener is replaced in onShow because buttons
                        // only exist once the dialog is shown. The default listener would also
                        // close the dialog, but here it stays open across steps.
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                doPlaybackPostNextStepOrStop(true);
                            }
                        });

                        b = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                        b.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Cancel closes the dialog first and then stops the playback test.
                                dialog.cancel();
                                stopPlaybackTest();
                            }
                        });
                    }
                });

                // allow the user to interact with the UI below the dialog
                Window window = alert.getWindow();
                window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                // FLAG_NOT_TOUCH_MODAL sends touches outside the dialog to the activity beneath,
                // so the solution stays usable while the step bar sits at the bottom.
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                // remove the dimmed background
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);

                return alert;
            }

            default:
                return super.onCreateDialog(id, args);
        }
    }

    /**
     * Menu item ids are string resource ids, so a selection handler has to match on those. Items
     * are added only when m_Task is null; otherwise optionsMenuItem is cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Nothing is added while the activity is finishing, and the superclass result is returned
        // as is.
        if (isFinishing())
            return result;

        if (m_Task == null) {
            MenuItem item;
            // Customized apps show neither the finish/back item nor the suspend item.
            if (!MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                // The same slot offers either finishing the solution or plain Back, depending on
                // whether the solution can be finished.
                if (GetApi().isCurrentPageMainPage()) {
                    item = menu.add(0, R.string.mobcore_FinishSolutionBackToOverview, 0,
                            this.getString(R.string.mobcore_FinishSolutionBackToOverview));

                } else {
                    item = menu.add(0, R.string.mobcore_Back, 0, this.getString(R.string.mobcore_Back));
                }
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                result = true;
            }
            if (GetApi().hasWorkflowManagement() && !MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                item = menu.add(0, R.string.mobcore_SuspendSolutionBackToOverview, 0,
                        this.getString(R.string.mobcore_SuspendSolutionBackToOverview));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                result = true;
            }

            // add "Refresh" option
            boolean hasSubViews = !subActivities.isEmpty() || awaitingChanges;
            // With sub views open, Refresh still appears if the main view had it, using the
            // disabled icon when refresh is not enabled. This keeps the item in place across
            // views.
            if (GetApi().isRefreshEnabled() || (hasSubViews && getRootInstance().mainHadRefresh)) {
                item = menu.add(0, R.string.mobcore_Refresh, 0, this.getString(R.string.mobcore_Refresh));
                int resId = 0;
                if (GetApi().isRefreshEnabled())
                    resId = R.drawable.ic_refresh;
                else
                    resId = R.drawable.ic_refresh_disabled;
                item.setIcon(resId);
                if (isLightTheme()) {
                    item.getIcon().setColorFilter(s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                } else {
                    // Clears any filter a light theme applied, so the icon does not keep that
                    // tint.
                    item.getIcon().setColorFilter(null);
                }
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                result = true;
            }

            final AppSettings.ServerEntry currentServer = getSettings().findServerByName(GetApi().getLastInitializedServerName());
            // Sending the infoset is offered only for an embedded server entry; an unknown server
            // key gives null and no item.
            if (currentServer != null && currentServer.embeddedServer) {
                item = menu.add(0, R.string.mobcore_SendInfosetToEmbeddedServerMenu, 0,
                        this.getString(R.string.mobcore_SendInfosetToEmbeddedServerMenu));
                result = true;
            }

            if (addSubmitMenuItem(menu)) {
                // The submit item is shown only as a disabled placeholder when addSubmitMenuItem
                // adds none but sub views exist and the main view had Submit.
                result = true;
            } else if (hasSubViews && getRootInstance().mainHadSubmit) {
                // show the submit button as disabled
                item = menu.add(0, R.string.mobcore_Submit, 0, this.getString(R.string.mobcore_Submit));
                item.setIcon(R.drawable.send_disabled);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                if (isLightTheme()) {
                    item.getIcon().setColorFilter(s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                } else {
                    item.getIcon().setColorFilter(null);
                }
            }

            if (MobileTogetherAppBase.GetInstance().IsAppCustomized()) {
                if (!MobileTogetherAppBase.GetInstance().GetIsServerAccessAlwaysAnonymous()) {
                    // The item id is the settings command, while the title shows the user name and
                    // password entry.
                    item = menu.add(0, R.string.mobcore_menu_cmd_settings, 0, R.string.mobcore_UsernameAndPassword);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }

                if (MobileTogetherAppBase.GetInstance().GetMayResetPersistentData()) {
                    final AppSettings.DesignFile design = this.GetDesignData();
                    // Reset is offered only when the current server holds file content for this
                    // design.
                    if (design != null && this.getSettings().getCurrentServer().hasFileContent(design)) {
                        item = menu.add(0, R.string.mobcore_reset_solution, 0, R.string.mobcore_reset_solution);
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    }
                }

                item = menu.add(0, R.string.mobcore_menu_cmd_about, 0, R.string.mobcore_menu_cmd_about);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                result = true;
            }

            if (GetApi().isPlaybackDataAvailable()) {
                // The step item appears only once a running playback has actually started.
                if (!isPlaybackNotStarted()) {

                    item = menu.add(0, R.string.playback_step, 0,
                            this.getString(R.string.playback_step));
                    item.setIcon(R.drawable.ic_arrow_forward_white_24dp);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (isLightTheme()) {
                        item.getIcon().setColorFilter(s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                    } else {
                        item.getIcon().setColorFilter(null);
                    }
                    result = true;
                }
            }
        } else
            optionsMenuItem = null;

        return result;
    }

    private static final int ACTION_NONE = 0;
    private static final int ACTION_TWO = 2;
    private static final int ACTION_EIGHT = 8;

    static boolean showGeoMapViewport;
    boolean finishRequested = false;

    @Override
    protected void onDestroy()
    {
        LogD("MobileTogetherWorking", "onDestroy");
        // Static references are dropped here so that a destroyed activity is not kept by
        // subActivities or activeInstance.
        if (isSubActivity()) {
            subActivities.remove(this);
        }
        if (this == activeInstance) {
            activeInstance = null;
        }
        stopTimer();
        // Map views get the activity lifecycle calls forwarded: destroy here, and low memory,
        // pause and resume below.
        for (GeoMapView view: mapViews) {
            view.onDestroy();
        }
        clearAllViews();
        tabHost = null;
        super.onDestroy();
    }

    @Override
    void onExecuteAsyncTask(MobileTogetherAsyncTask task) {
        super.onExecuteAsyncTask(task);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        for (GeoMapView view: mapViews) {
            view.onLowMemory();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        // NFC intents always return early and never switch solutions; the tag is read only while
        // the workflow is waiting for an NFC receive, and otherwise it is dropped.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) ||
            NfcAdapter.ACTION_TECH_DISCOVERED.equals(action))
        {
            WorkflowState workflowState = getWorkflow();
            if (workflowState != null && workflowState.isNfcReceive())
            {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                Ndef ndef = null;
                if (tag != null) {
                    ndef = Ndef.get(tag);
                }

                if (tag != null) {
                    MobileTogetherNfcMessage message = new MobileTogetherNfcMessage();
                    if (message.readTag(tag)) {
                        handleNfcMessage(message);
                    }
                }

                // The Ndef handle is closed whether or not reading succeeded; close failures are
                // only printed.
                if (ndef != null) {
                    try {
                        ndef.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }

        boolean isShortcutStart = intent.getBooleanExtra("IsShortcutStart", false);
        String serverName = intent.getStringExtra("ServerName");
        String designPath = intent.getStringExtra("DesignPath");
        if (serverName == null) {
            LogE("MobileTogetherWorkingActivity.onNewIntent: Server name missing");
        }
        if (designPath == null) {
            LogE("MobileTogetherWorkingActivity.onNewIntent: Design path is null");
        }
        // The running solution counts as the same only if server name, design path and workflow
        // key all match; a key missing from the intent reads as 0.
        boolean sameSolution = serverName != null && serverName.equals(activeSolutionServer) && designPath.equals(activeSolutionDesignPath) &&
                               intent.getLongExtra("WorkflowKey", 0) == m_nWorkflowKey;

        // Before switching, the old solution is either kept running in the background (it has a
        // running workflow key and must not be cancelled on a switch) or shut down, with its
        // workflow removed and the key reset to 0.
        if (sameSolution != true) {

            MobileTogetherCoreAPI mtApi = GetApi();
            if (mtApi.isRunningSolutionWorkflowKey() && !mtApi.isCancelOnSwitchToOtherSolution()) {
                minimizeWorkflow(false);
            } else {
                mtApi.unInitialize();

                WorkflowManager workflowManager = WorkflowManager.getInstance();
                workflowManager.removeWorkflow(m_nWorkflowKey);
                m_nWorkflowKey = 0;
            }

            WorkflowManager workflowManager = WorkflowManager.getInstance();
            workflowManager.removeClosedWorkflows();

            // A missing or 0 key is only logged; the switch carries on with key 0.
            m_nWorkflowKey = intent.getLongExtra("WorkflowKey", 0);
            if (m_nWorkflowKey == 0) {
                LogE("MobileTogetherWorkingActivity.onNewIntent", "Workflow key is not valid");
            }

            MobileTogetherCoreAPI api = GetApi();
            AppSettings settings = AppSettings.getInstance();
            AppSettings.ServerEntry server = settings.findServerByName(serverName);
            if (server == null) {
                LogE("MobileTogetherWorkingActivity.onNewIntent: Server not found");
            }
            else {
                isShortcutStarted = isShortcutStart;
                // A missing extra means a fresh start; false restores a running solution instead.
                boolean startNotResume = intent.getBooleanExtra("StartNotResume", true);
                if (startNotResume) {
                    rebuildPageWithFocus(intent.getLongArrayExtra("ActionsToHandle"), isShortcutStart);
                }
                else {
                    long[] workflowKeys = new long[1];
                    if (GetApi().initializeWithConnection(this, server, designPath, getDisplayMetrics(), workflowKeys) == false)
                    {
                        LogE("MobileTogetherWorkingActivity.onNewIntent: Error calling RestoreRunningSolutionState");
                    }
                    else {
                        // initializeWithConnection writes the restored key into workflowKeys[0]; a
                        // mismatch is only logged, and the state is still stored under
                        // m_nWorkflowKey.
                        if (workflowKeys[0] != m_nWorkflowKey) {
                            LogE("MobileTogetherWorkingActivity.onNewIntent: Mismatching workflow keys");
                        }
                        String stateInfo = api.runningSolutionStateInfo();
                        WorkflowState workflowState = new WorkflowState(serverName, stateInfo);
                        WorkflowManager.getInstance().addWorkflow(m_nWorkflowKey, workflowState);

                        buildPage(intent.getLongArrayExtra("ActionsToHandle"), false, false, false);
                    }
                }

                restoreViewState();
            }

            // These are updated even when the server was not found, so a repeat of the same intent
            // is then treated as the same solution.
            activeSolutionServer = serverName;
            activeSolutionDesignPath = designPath;
        }
        // Runs for every non-NFC intent, whether or not the solution changed.
        updateDialogBeforeShow();
        updateDialogAfterShow();
        if (getWorkflow() != null) {
            restorePlaybackState(getWorkflow().getMediaPlayerAttributes());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.string.dump_instancedata) {
            Log.i("InstanceData", GetApi().traceInstanceDataStr(true, false));
            return true;
        }
        if (id == R.string.dump_views) {
            String str = getCurrentViewKey();
            Log.i("Views", str);
            return true;
        }

        if (id == R.string.show_geomap_viewport) {
            // There is no return here: after toggling, the id is checked against the remaining
            // items and then passed to super.
            showGeoMapViewport = !showGeoMapViewport;
            item.setChecked(showGeoMapViewport);
            for (GeoMapView view : mapViews) {
                view.fitCamera();
            }
        }


        if (id == R.string.mobcore_Refresh)
        {
            // While views cannot be applied or the activity is busy, a refresh click is queued
            // only if a task is running; otherwise it is dropped.
            if (!canApplyViews(null) || isBusy()) {
                LogW("IGNORE onOptionsItemSelected OnPageRefreshButtonPressed");
                if (isBusy()) {
                    pendingActionEvents.queueRefreshClick();
                }
            }
            else {
                refreshWorkflow();
            }
            return true;
        }

        if (id == R.string.mobcore_SendInfosetToEmbeddedServerMenu) {
            if (!isBusy()) {
                onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nSendInfosetToEmbeddedServer));
            }
            return true;
        }

        if (id == R.string.mobcore_Submit) {
            return isShowingPending();
        }

        if (id == R.string.mobcore_FinishSolutionBackToOverview) {
            if (!isBusy()) {
                // Set before handleBackPressed so that the back handling finishes the solution
                // rather than just navigating back.
                finishRequested = true;
                handleBackPressed(true);
            }
            return true;
        }

        if (id == R.string.mobcore_Back) {
            if (!isBusy()) {
                finishRequested = true;
                handleBackPressed(true);
            }
            return true;
        }

        if (id == R.string.mobcore_SuspendSolutionBackToOverview) {
            if (!isBusy()) {
                minimizeWorkflow(true);
                GoBackToSolutionsOverview();
            }
            return true;
        }

        if (id == R.string.mobcore_menu_cmd_settings)
        {
            if (!isBusy()) {
                Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForCustomAppCredentialsActivity(this);
                if (intent != null) {
                    // Request code 6 identifies the credentials screen result.
                    startActivityForResult(intent, 6);
                }
            }
            return true;
        }

        if (id == R.string.mobcore_menu_cmd_about) {
            if (!isBusy()) {
                showDialog(13);
            }
            return true;
        }

        if (id == R.string.mobcore_reset_solution) {
            if (!isBusy())
            {
                Bundle bundle = new Bundle();
                bundle.putBoolean("CustomApp", MobileTogetherAppBase.GetInstance().IsAppCustomized());
                showDialog(31, bundle);
            }
            return true;
        }

        if (id == R.string.playback_step) {
            MobileTogetherCoreAPI mtApi = GetApi();
            // Enables the step button only if the step after currentStepIndex exists; with the
            // initial -2, the first check asks for step -1.
            if (mtApi.playbackModeStepping()) {
                if (mtApi.playbackStepAvailable(currentStepIndex + 1)) {
                    item.setEnabled(true);
                    item.setIcon(R.drawable.ic_arrow_forward_white_24dp);
                }
                else {
                    item.setEnabled(false);
                    item.setIcon(R.drawable.ic_arrow_forward_black_24dp);
                }
            }
            doPlaybackPostNextStepOrStop(true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        activityWasPaused = true;
        stopTimer();

        // The state is saved only for a live workflow, never for a sub-activity that is finishing,
        // and only by the activity currently in front while no changes are awaited.
        if (m_nWorkflowKey != 0) {
            if (!isSubActivity() || !isFinishing()) {
                boolean isCurrent = getCurrentActivity() == this;
                if (awaitingChanges == false && isCurrent) {
                        showPendingErrorMessage();
                        saveSolutionState();

                        try {
                            if (!GetApi().saveRunningSolutionState(getSaveRunningSolutionDirectory(), false))
                                showLastErrorMessageBox();
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogE("Exception in GetApi().SaveRunningSolutionState");
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            LogE("OOM Error in GetApi().SaveRunningSolutionState");
                        }
                }
                awaitingChanges = false;
                inSaveInstanceState = true;
            }
        }
        for (GeoMapView view: mapViews) {
            view.onPause();
        }
        super.onPause();

        // Pairs with enableNfcForegroundDispatch in onResume.
        if (nfcAdapter != null) {
            disableNfcForegroundDispatch();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
    {
        switch (id) {
            case 19:
                // showDialog reuses a created dialog, so the stored hour and minute are pushed in
                // again on every show.
                restoreTimePickerState(args);
                ((TimePickerDialog)dialog).updateTime(pickerHour, pickerMinute);
                break;
            case 40:
                // Keeps a reference to the dialog that is showing, for later updates.
                currentDialog = dialog;
                break;
        }
        super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        updateSendButton();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every branch clears its pending request data whatever the outcome, so a later callback
        // with the same code cannot reuse stale data. Grants are checked with isAllZero, and
        // PERMISSION_GRANTED is 0.
        if (requestCode == 0) {
            if (smsNumbersToSend != null && smsTextToSend != null) {
                if (isAllZero(grantResults)) {
                    sendSmsToNumbers(smsNumbersToSend, smsTextToSend);
                }
            }
            smsNumbersToSend = null;
            smsTextToSend = null;
        }
        else if (requestCode == 1) {
            if (callPhoneIntent != null) {
                if (isAllZero(grantResults)) {
                    startActivity(callPhoneIntent);
                }
            }
            callPhoneIntent = null;
        }
        else if (requestCode == 3) {
            if (isAllZero(grantResults) && pendingAudioKey >= 0) {
                toggleAudioPlayer(pendingAudioKey);
            }
            else {
                setStringValue(getString(R.string.missing_permission_audio_recording));
            }
            pendingAudioKey = -1;
        }
        else if (requestCode == 15) {
            if (lastActionId >= 0 && isAllZero(grantResults)) {
                inActionHandlingAudioVideo = true;
                controlMediaView(lastActionId, lastItemId);
                inActionHandlingAudioVideo = false;
            }
            else {
                String msg = getString(R.string.missing_permission_external_storage_for_video);
                applyAttribute(lastItemId, msg);
            }
            lastActionId = -1;
            lastItemId = -1;
        }

        // On denial, the capture and pick branches hand the core an empty result and refresh
        // playback, so the action waiting for that result still completes.
        if (requestCode == 4) {
            if (chooseImageCameraIntent != null && isAllZero(grantResults)) {
                // Cleared before the activity is launched so that onResume, on return, runs
                // handlePendingActions rather than continuing the action chain.
                continueActionHandling = false;
                startActivityForResult(chooseImageCameraIntent, 4);
            }
            else {
                GetApi().setChosenImage(null, true);
                refreshPlayback(true);
            }
            chooseImageCameraIntent = null;
        }
        else if (requestCode == 13) {
            if (recordVideoIntent != null && isAllZero(grantResults)) {
                continueActionHandling = false;
                startActivityForResult(recordVideoIntent, 11);
            }
            else {
                GetApi().setRecordedVideo(null, true);
                refreshPlayback(true);
            }
            recordVideoIntent = null;
        }
        else if (requestCode == 5) {
            if (chooseImageGalleryIntent != null && (isAndroidROrNewer() || isAllZero(grantResults))) {
                continueActionHandling = false;
                startActivityForResult(chooseImageGalleryIntent, 5);
            }
            else {
                GetApi().setChosenImage(null, true);
                refreshPlayback(true);
            }
            chooseImageGalleryIntent = null;
        }
        else if (requestCode == 2) {
            if (pendingContacts != null && isAllZero(grantResults)) {
                onExecuteAsyncTask(new MobileTogetherAsyncTask(this, pendingContacts));
            }
            else {
                GetApi().setContactsComplete();
            }
            pendingContacts = null;
        }
        else if (requestCode == 12) {
            if (pendingCalendar != null && isAllZero(grantResults)) {
                if (pendingCalendar.isReadMode()) {
                    onExecuteAsyncTask(new MobileTogetherAsyncTask(this, pendingCalendar));
                }
                else {
                    pendingCalendar.execute(this);
                }
            }
            else {
                GetApi().setCalendarReadWriteComplete(false);
            }
            pendingCalendar = null;
        }
        else if (requestCode == 6) {
            if (isAllZero(grantResults) && locationProviderToStart >= 0) {
                startLocationTracking(locationProviderToStart, true);
            }
            locationProviderToStart = -1;
        }
        else if (requestCode == 7) {
            if (isAllZero(grantResults) && locationKindToRead >= 0) {
                readLocation(locationKindToRead);
            }
            // Set whether or not the permission was granted.
            continueActionHandling = true;
            locationKindToRead = -1;
        }
        else if (requestCode == 8) {
            if (isAllZero(grantResults)) {
                clearInstanceLocation();
            }
        }
        else if (requestCode == 9) {
            if (userChosenFileIntent != null && isAllZero(grantResults)) {
                startActivityForResult(userChosenFileIntent, 7);
                continueActionHandling = false;
            }
            else {
                GetApi().setChosenFilePath(null, true);
                continueActionHandling = true;
            }
            userChosenFileIntent = null;
        }
        else if (requestCode == 10) {
            // This branch ignores grantResults; the changed infoset is handled either way, with
            // orientation check and layout rebuild deferred until the actions are done.
            if (pendingLongIds != null) {
                mustCheckOrientationWhenActionsAreHandled = true;
                mustRebuildLayoutWhenActionsAreHandled = true;
                handleChangedInfoset(pendingLongIds, 0, false, true);
            }
            pendingLongIds = null;
        }
        else if (requestCode == 11) {
            if (pendingEditIntent != null && isAllZero(grantResults)) {
                continueActionHandling = false;
                startActivityForResult(pendingEditIntent, 8);
            }
            else {
                GetApi().setScannedBarcode(null, 0, "", true);
                refreshPlayback(true);
            }
            pendingEditIntent = null;
        }
        else if (requestCode == 14) {
            if (isAllZero(grantResults) && geoMapLocation) {
                // A single location update request is made and stopped at once; if it reports any
                // updates, dialog 46 is shown, and locationDialogShown keeps it from showing again
                // while it stays true.
                if (!locationDialogShown && !isBusy()) {
                    LocationTracker loc = new LocationTracker();
                    int updates = loc.requestUpdates(0L);
                    loc.stopTracking();
                    if (updates > 0) {
                        locationDialogShown = true;
                        showDialog(46);
                    }
                }
                for (GeoMapView mapView : mapViews) {
                    mapView.applyMyLocation();
                }
            }
            geoMapLocation = false;
        }

        // Cleared last, so onResume stops ignoring resumes only after the result is handled.
        isWaitingForPermission = false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        LogD("MobileTogetherWorking", "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first resume after creation does nothing here; only a resume after onPause reloads
        // or continues actions.
        if (activityWasPaused) {
            if (m_Task != null || isWaitingForPermission) {
                LogW("IGNORE onResume - task is running or permission is checked");
            }
            else {
                if (!continueActionHandling && !startedActivity && GetApi().isReloadPageOnReshow()) {
                    // wait briefly for a network connection before reloading
                    ConnectivityManager connectivityManager = (ConnectivityManager)s_m_oApplicationContext.getSystemService(CONNECTIVITY_SERVICE);
                    // At most five polls 500 ms apart, about 2.5 s in all; an interrupted sleep
                    // just moves on to the next poll.
                    for (int i = 0; i < 5; i++) {
                        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                        if (netInfo == null || !netInfo.isConnected()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        else {
                            break;
                        }
                    }

                    // The reload is skipped while queued action events remain.
                    if (!pendingActionEvents.hasPendingEvents()) {
                        beginAction();
                        finishIfIdle(playSequence(GetApi().reloadPageOnReshow()));
                    }
                }

                // When an activity was started for a result and action handling was paused for it,
                // pending actions are handled; otherwise timers and interrupted actions are
                // checked.
                if (continueActionHandling || !startedActivity) {
                    checkTimersAndActionsToContinue();
                }
                else {
                    handlePendingActions();
                }
            }
        }
        // Reset on every resume so that each pause and start is seen only once.
        activityWasPaused = false;
        startedActivity = false;
        enableNfcForegroundDispatch();
        for (GeoMapView view: mapViews) {
            view.onResume();
        }
    }
	ArrayList<GeoMapView> otherMapViews = new ArrayList<>();

	private boolean stateFlag = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogI("onSaveInstanceState BEGIN");
		if (MobileTogetherActivityBase.m_Task == null)
			restoreFocus(null);

		outState.putString("CurrentDesignFileName", GetApi().getLastInitializedFilePath());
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

		outState.putString("RequestPermission_SMSNumbersToSend", smsNumbersToSend);
		outState.putString("RequestPermission_SMSTextToSend", smsTextToSend);
		outState.putParcelable("RequestPermission_Intent_CallPhone", callPhoneIntent);
		outState.putParcelable("RequestPermission_ReadContacts", pendingContacts);
		outState.putParcelable("RequestPermission_ReadCalendar", pendingCalendar);
		outState.putLong("RequestPermission_RecordAudioOperation", pendingAudioKey);
		outState.putParcelable("RequestPermission_Intent_ChooseImageCamera", chooseImageCameraIntent);
		outState.putParcelable("RequestPermission_Intent_RecordVideo", recordVideoIntent);
		outState.putParcelable("RequestPermission_Intent_ChooseImageGallery", chooseImageGalleryIntent);
		outState.putLong("RequestPermission_ClientLocationProviderToStart", locationProviderToStart);
		outState.putLong("RequestPermission_ClientLocationKindToRead", locationKindToRead);
		outState.putParcelable("RequestPermission_Intent_UserChosenFile", userChosenFileIntent);
		outState.putBoolean("RequestPermission_GeoMapLocation", geoMapLocation);

		// Store the currently selected page number
		outState.putInt("CurrentPageNr", tabHost != null ? getCurrentTabIndex() : 0);

		// Store the server that is currently used
		outState.putInt("CurrentServerNr", MobileTogetherActivityBase.getSettings().getCurrentServerIndex());


		outState.putBoolean("ShowTitleBar", showTitleBar);

		//make sure we store the arrayList
		outState.putParcelableArrayList("ActionEventsToHandleAfterActionHandling", pendingActionEvents);
		outState.putLong("NextInstanceDataLocationID", pendingActionEvents.delayMillis);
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

		GetApi().saveInstanceDataInfo(dateStateLong, INFO_KEY_PICKER_CONTROL);

		Bundle args = new Bundle();

		// This aliases the shared intPairBuffer array; index 0 receives the hour and index 1 the
		// minute.
		int[] hourAndMinute = intPairBuffer;
		String sTime = GetApi().getValueTime(instanceId, hourAndMinute);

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
		final WorkflowState state = m_nWorkflowKey != 0 ? getWorkflow() : null;

		if (state != null) {
			boolean bHasHistory = GetApi() != null && GetApi().hasLastError() && !GetApi().checkErrorState(!m_bCustomAppHasResetPersistentData) && !GetApi().lastErrorString().isEmpty();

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
			String text = GetApi().getHasStyleValueText(activeInputRootId, 56);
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
		GetApi().setPlaybackUserChosenDateResult(currentStepIndex);   // the step of a chosen date
		refreshPlayback(true);
	}

	void saveSolutionState() {
		// The top page state is set before the current page state is pushed, and both happen
		// before serialize, so the serialized string includes them.
		WorkflowState state = m_nWorkflowKey != 0 ? MobileTogetherWorkingActivity.this.getWorkflow() : null;

		if (state != null) {
			state.setTopPageState(getInputState());

			state.pushPageState(MobileTogetherWorkingActivity.this.getInputState());

			String serializedState = state.serialize();
			GetApi().setRunningSolutionStateInfo(serializedState);

			saveScrollPositions();

			updateTextViews();

			resetMapViews();
		}
	}

	void stepPlayback() {
		GetApi().setPlaybackUserChosenFileResult(currentStepIndex);   // the step of a chosen file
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

					// Only a non-zero related instance whose view is a CanvasLayout and
					// whose chunk base is 0 or more takes the row-window path; a base of -1 skips
					// it.
					long idOnDemandChunkingStart = GetApi().findAncestorOrSelfOfDesignDataKind(entry.getValue(), 3);
					View v = idOnDemandChunkingStart != 0 ? viewsById.get(idOnDemandChunkingStart) : null;

					long idOnDemandChunkingStartBase = idOnDemandChunkingStart != 0 ? GetApi().getParentTableCreatedRowGroupFrom(idOnDemandChunkingStart) : -1;

					if (v != null && v instanceof CanvasLayout && idOnDemandChunkingStartBase >= 0)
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
						View nestedView = v;
						int itemBottom;
						int itemTop;
						// walk the chain of nested table layouts
						while (nestedView instanceof CanvasLayout) {
							CanvasLayout layout = ((CanvasLayout)nestedView);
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
									itemBottom = r.bottom;
									itemTop = r.top;

									// Picks the row with the smallest top whose bottom reaches the
									// window top. The offset is how far the window top sits below
									// that row's top: a row at 100 to 180 with the window top at
									// 120 gives 20. Strict less-than keeps the first of equal
									// tops.
									if (itemBottom >= top) {
										if (itemTop < firstRowTop)
										{
											firstRowTop = r.top;
											firstRowOffsetY = top - r.top;
											idfirstRowTopInst = viewIds.lookupViewId(child);
										}
									}
									// Picks the row with the largest top that still starts inside
									// the window. Greater-or-equal lets a later row with an equal
									// top replace an earlier one.
									if (itemTop <= bottom) {
										if (itemTop >= firstRowBottom)

										{
											idxFirstRowBottomInst = viewIds.lookupViewId(child);
											firstRowBottom = itemTop;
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
									Rect cellRect = cs.bounds;
									// надо быть ниже, чем верхний край или пересекаться
									itemBottom = cellRect.bottom;
									itemTop = cellRect.top;

									if (itemBottom >= top) {
										if (itemTop < firstRowTop)
										{
											firstRowTop = cellRect.top;
											firstRowOffsetY = top - cellRect.top;
											idfirstRowTopInst = layout.cellsByHandle.keyAt(i);
										}
									}
									if (itemTop <= bottom) {
										if (itemTop >= firstRowBottom)

										{
											idxFirstRowBottomInst = layout.cellsByHandle.keyAt(i);
											firstRowBottom = itemTop;
										}
									}
								}
							}

							nestedView = layout.nestedLayout;
						}

						// The stored range covers rows first to last inclusive. With first 4, last
						// 11 and chunk base 40, OnDemandScrollingFrom is 44 and
						// OnDemandScrollingCount is 8.
						long first = GetApi().getRowIndex(idfirstRowTopInst);
						long last = GetApi().getRowIndex(idxFirstRowBottomInst);
						long idxFirstRowTopInstBase = GetApi().saveInstanceDataInfoGetId(idfirstRowTopInst);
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
		if (!isPlaybackNotStarted() && GetApi().getLastErrorId() == 12) {
			doPlaybackHandleError(5);
		}

		super.showLastErrorMessageBox();
	}

	@Override
	void showMessageBox(String title, String text, boolean error, boolean isCatchable, boolean isFatal) {
		// The playback message replaces the {title} and {message} placeholders with shortened
		// texts. The regular message box is still shown afterwards.
		if (!isPlaybackNotStarted() && GetApi().IsPlaybackBatchMode()) {
			String str = getResourceString(R.string.mobcore_Playback_Messagebox);
			str = str.replace("{title}", shortenText(title));
			str = str.replace("{message}", shortenText(text));
			showMessageText(str);
		}

		showMessageBox_Intern(title, text, error, isCatchable, isFatal, !isPlaybackNotStarted());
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
		GetApi().setPlaybackUserChosenTimeResult(currentStepIndex);   // the step of a chosen time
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

		return describeViewTree(sv);
	}

	/**
	 * Also saves the current page's scroll state as a side effect. getViewId yields 0 for unmapped
	 * views, so only a focused EditText that is known to viewIds updates focusText.
	 */
	PageState getInputState() {
		saveScrollState(getCurrentPageView());
		View focusedView = getCurrentFocus();
		if (focusedView != null) {
			Long activeInputRootId = viewIds.getViewId(focusedView);
			if (activeInputRootId != null && activeInputRootId != 0 && focusedView instanceof EditText) {
				focusText = ((EditText) focusedView).getText().toString();
			}
		}
		return new PageState(activeIndex, currentPageNr, focusText, 0, 0);
	}

	void updateSendButton() {
		if (optionsMenuItem != null) {
			// Set the send button state
			if (GetApi().isSubmitButtonEnabled()) {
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
		calculateMaximumAllowedTableHeight(getCurrentPageView(), true);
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
		return hasMediaReadPermission(this);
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
		if (MobileTogetherActivityBase.m_Task == null && handler == null && !handlingActions && !inActionHandlingRecreatePage) {
			// Handle queued action events until one of them stops the loop
			while (!continueActionHandling && !inActionHandlingAudioVideo && !pendingActionEvents.isEmpty() && !ignoreAsyncStartupActionEvents &&
					!dispatchPendingEvent());

			// The timer work is resolved only after the queue drains. A timer that fired during
			// action handling is completed here in place of a restart.
			if (pendingActionEvents.isEmpty()) {
				if (timerDuringActionHandling) {
					timerDuringActionHandling = false;

					beginAction();
					playSequence(GetApi().reloadPageOnTimer());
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

    static boolean suspendedFlagD;
    static boolean itemSelectedPending;
    private static final int CONTROL_TOGGLE = 8;
    private static final int CONTROL_LABEL = 9;
    private static final int ACTION_FIRST = 1;
    private static final int ACTION_FIFTH = 5;

    private int year;
    private boolean pickerPending;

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
                refreshLayout(!mustRebuildLayoutWhenActionsAreHandled, false);
            }

            View currentPageView = getCurrentPageView();
            if (currentPageView != null) {
                currentPageView.invalidate();
            }
            else{
                continueActionHandlingAfterUpdateDisplay = false;
            }
        }
        return continueActionHandlingAfterUpdateDisplay;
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
            View mappedView = viewsById.get(id);
            if (mappedView == null || !mappedView.equals(view)) {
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
            returnValue = audioRecorder != null ? "1" : "0";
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
    static CanvasLayout findContainerOf(View control) {
        return control != null ? findNearestTable(control.getParent()) : null;
    }

    void applyAttribute(long np, String attrName) {
        if (!isBusy() && !IsShowingDialog()) {
            beginAction();
            playSequence(GetApi().onVideoError(np, attrName));
        } else {
            // queue the change under a new event id until action handling is finished
            long eventId = pendingActionEvents.delayMillis;
            pendingActionEvents.delayMillis = eventId + 1;
            GetApi().saveInstanceDataInfo(np, eventId);
            pendingActionEvents.queueVideoError(eventId, attrName);
        }
    }

    /**
     * An id of 0 means there is no control, and nothing is requested.
     */
    void initialControlWidthOrHeight(long np, boolean isHeight) {
        if (np == 0L) return;
        long[] idsAction = GetApi().initControlSize(np, isHeight);
        if (idsAction != null) {
            beginAction();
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
        showDialog(DATE_DIALOG_ID, args);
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
    void readLocation(long id) {
        if (locationTracker != null) {
            locationTracker.handleRequest(id, GetApi());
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
    private CanvasLayout resolveContainer(View control, long instanceDataIdOfContainer) {
        CanvasLayout parent = null;
        if (control != null)
            parent = MobileTogetherWorkingActivity.findContainerOf(control);
        else {
            long parentId = GetApi().getParent(instanceDataIdOfContainer);
            if (parentId != 0)
                parent = (CanvasLayout) viewsById.get(parentId);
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
                && MobileTogetherActivityBase.GetApiWithoutWorkflow().IsPlaybackBatchMode() && !(view instanceof LoadingTextView)) {
            view.setContentDescription(GetApi().getInstanceDataLocationDebugStr(id));
        }
        viewIds.put(view, id);
        viewsById.put(id, view);
    }

    /**
     * The event always counts as handled. A click rejected while actions are being handled is
     * queued for replay instead of dropped.
     */
    boolean onSubmitButtonPressed(boolean checkBlocked) {
        if (canApplyViews(null) && (!checkBlocked || optionsMenuItem != null)) {
            submitPage();
            return true;
        }
        LogW("IGNORE onOptionsItemSelected - OnSubmitButtonPressed");
        if (isBusy()) {
            pendingActionEvents.queueSubmitClick();
        }
        return true;
    }

    void focusCurrent(boolean immediately) {
        View oldFocus = getCurrentFocus();
        saveFocusState(immediately, oldFocus, false);
    }

    // scrollpositions
    FixedHeightScrollView getRowForView(long id) {
        View v = viewsById.get(id);
        FixedHeightScrollView svOuter = null;
        if (v != null && v.getParent() != null && (v.getParent() instanceof FixedHeightScrollView))
            svOuter = (FixedHeightScrollView) v.getParent();
        else if (v instanceof CanvasLayout) { //id is id of container
            for (int i = 0; i < ((CanvasLayout) v).getChildCount(); ++i) {
                View child = ((CanvasLayout) v).getChildAt(i);
                if (child instanceof FixedHeightScrollView) {
                    svOuter = (FixedHeightScrollView) child;
                    break;
                }
            }
        }
        return svOuter;
    }
    /**
     * A ContextView is skipped even though it is a CanvasLayout, so the search continues to
     * the next ancestor.
     */
    static CanvasLayout findNearestTable(ViewParent parent) {
        while (true) {
            if (parent == null) {
                return null;
            }
            if ((parent instanceof CanvasLayout) && !(parent instanceof ContextView)) {
                return (CanvasLayout) parent;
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
    HorizontalScrollWrapper findFrameForView(long id) {
        View v = viewsById.get(id);
        ViewParent parent = (v != null) ? v.getParent() : null;
        if (parent instanceof HorizontalScrollWrapper) {
            return (HorizontalScrollWrapper) parent;
        }
        ViewParent grandParent = (parent != null) ? parent.getParent() : null;
        if (grandParent instanceof HorizontalScrollWrapper) {
            return (HorizontalScrollWrapper) grandParent;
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
        if (!isBusy() && !IsShowingDialog()) {
            beginAction();
            playSequence(message.process(GetApi()));
        } else {
            pendingActionEvents.queueNfcMessageReceived(message);
        }
    }

    void addChildView(View view, CanvasLayout parent, long id, int index) {
        updateControlValue(view, parent, id, index, null);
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
                Long id = GetApi().loadFocusedInstanceDataInfo();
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
                            if (focusText != null && !focusText.equals(text))
                                edittext.setText(focusText);
                            if (focusSelectionStart >= 0 && focusSelectionEnd >= 0)
                            {
                                // Both selection bounds are clamped to the text read before
                                // setText. For example, focusSelectionStart 5 and
                                // focusSelectionEnd 12 on "hello" select 5..5. A negative value
                                // in either field skips the selection entirely.
                                int start = Math.min(focusSelectionStart, text.length());
                                int stop = Math.min(focusSelectionEnd, text.length());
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
                            if (bestChild instanceof CanvasLayout) {
                                Iterator<View> it = ((CanvasLayout) bestChild).childViews.iterator();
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
            String data = api.getPlaybackStepText(MobileTogetherWorkingActivity.currentStepIndex);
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
                releaseVideoPlayer();
                audioRecorder = new AudioRecorder();
                audioRecorder.startRecording();
                break;
            }
            case 1: {
                if (audioRecorder != null) {
                    audioRecorder.stop();
                    audioRecorder.reset();
                    releaseVideoPlayer();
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
        if (GetApi().isOnAsyncProgressSubPage()) {
            LogW("IGNORE onBackPressed (IsOnAsyncProgressSubPage)");
        } else if (m_Task != null) {
            if (m_Task.isProgressNeeded() && GetApi().onCancelButtonPressed()) {
                m_Task.cancelTask(false);
            } else {
                LogW("IGNORE onBackPressed (m_Task != null)");
            }
        } else {
            if (!canApplyViews(null)) {
                LogW("IGNORE onBackPressed");
                if (isBusy()) {
                    pendingActionEvents.queueBackButtonClick(immediately);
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
        requestMediaReadPermission(this, resId);
    }

    /**
     * Steps are shown 1-based. For example, index 2 gives step 3, which counts as 2 done until the
     * current step is finished. Done steps are capped at the total, and both run counts are shown
     * as at least 1.
     */
    void updateSubtitle() {
        final ActionBar actionBar = getSupportActionBar();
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
            updateSubtitle(GetApi().getCurrentPageId());
        }
    }

    void abortPlaybackAndRefresh() {
        GetApi().abortPlayback();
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

    private static final int REQUEST_CODE_88 = 88;

    private static final int ACTION_SEVEN = 7;
    private static final int ACTION_TENTH = 10;
    private static final int CODE_17 = 17;
    private static final int CODE_31 = 31;

    static final int REQUEST_CODE_18 = 18;
    private static final int CODE_87 = 87;
    private static final int ACTION_SIXTEEN = 16;
    static final int BUTTON_INDEX_2 = 2;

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


    /**
     * While an action runs or a dialog is shown, the options are queued in pendingActionEvents instead
     * of being applied, so the current sequence is not interrupted. Otherwise they are applied
     * before pushNotificationReceived is asked for the sequence to play.
     */
    void applyOptions(java.util.HashMap<String, String> options) {
        if (isBusy() || IsShowingDialog()) {
            pendingActionEvents.queuePushNotification(options);
        } else {
            beginAction();

            MobileTogetherCoreAPI api = GetApi();
            api.applyStringMap(options);

            // Start action.
            long[] actl = api.pushNotificationReceived();
            playSequence(actl);
        }
    }


    /**
     * Scrolls after a layout pass. scrollPageAfterLayout takes priority: 1 goes to the end and 2
     * to the start. Otherwise the controls in pendingIds are brought into view. scrollToViewMode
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
            CellStyle cellStyle = null;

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
                if (tableView == null && (!(highestQualifiableView instanceof CanvasLayout)
                        || ((CanvasLayout) highestQualifiableView).fixedRows != ((CanvasLayout) highestQualifiableView).totalRows))
                    tableView = (shownRootNodeSetId != 0) ? getRowForView(shownRootNodeSetId) : null;
                if (rowScrollView == null)
                    rowScrollView = (shownRootNodeSetId != 0) ? findFrameForView(shownRootNodeSetId) : null;

                // Only a table root collects a rectangle. A live view gives its own bounds in its
                // parent's coordinates. A cell with no view gives its bounds in the table's
                // coordinates. For any other root the rectangle stays null, and the last view
                // found is scrolled to directly.
                if (topLevelView instanceof CanvasLayout) {
                    if (highestQualifiableView != null) {
                        final Rect qualifiableRect = new Rect(highestQualifiableView.getLeft(), highestQualifiableView.getTop(), highestQualifiableView.getRight(), highestQualifiableView.getBottom());
                        // extend rect, do not set
                        if (highestQualifiableRect == null) {
                            highestQualifiableRect = qualifiableRect;
                        } else {
                            highestQualifiableRect.union(qualifiableRect);
                        }
                    } else {
                        cellStyle = ((CanvasLayout) topLevelView).getCell(id);
                        if (cellStyle != null) {
                            if (highestQualifiableRect == null) {
                                highestQualifiableRect = new Rect(cellStyle.padding);
                            } else {
                                highestQualifiableRect.union(cellStyle.padding);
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
                    if (rowGroupView instanceof CanvasLayout) {
                        final CanvasLayout rootTable = (CanvasLayout) rowGroupView;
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
                    if (vertStartDesignPage < oldScrollY || vertEndDesignPage > visibleBottom || scrollToViewMode != 4L) {
                        if (visibleBottom < vertEndDesignPage && scrollToViewMode == 4L || scrollToViewMode == 2L) {
                            layout.scrollTo(0, vertEndDesignPage - layout.getHeight());
                        } else if (scrollToViewMode == 1L || scrollToViewMode == 4L) {
                            layout.scrollTo(0, vertStartDesignPage);
                        } else if (scrollToViewMode == 3L) {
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

                    if (!completelyVisible || scrollToViewMode != 4L) {
                        final int tableTop = tableView.getTop() + offset;
                        final int tableBottom = offset + tableView.getBottom();
                        if (visibleInTable) {
                            if (visibleBottom < tableBottom && scrollToViewMode == 4L || scrollToViewMode == 2L) {
                                layout.scrollTo(0, tableTop + highestQualifiableRect.bottom - oldTableScrollY - layout.getHeight());
                            } else if (scrollToViewMode == 1L || scrollToViewMode == 4L) {
                                layout.scrollTo(0, tableTop + highestQualifiableRect.top - oldTableScrollY);
                            } else if (scrollToViewMode == 3L) {
                                layout.scrollTo(0, (tableTop + tableBottom - layout.getHeight()) / 2);
                            }
                        } else if ((visibleBottom >= tableBottom || scrollToViewMode != 4L) && scrollToViewMode != 2L) {
                            if (tableTop < oldScrollY && scrollToViewMode == 4L || scrollToViewMode == 1L) {
                                layout.scrollTo(0, tableTop);
                            } else if (scrollToViewMode == 3L) {
                                layout.scrollTo(0, (tableTop + tableBottom - layout.getHeight()) / 2);
                            }
                        } else if (tableBottom > visibleBottom) {
                            layout.scrollTo(0, tableBottom - layout.getHeight());
                        }
                    }
                } else if (!highestQualifiableView.getLocalVisibleRect(r) || scrollToViewMode != 4L) {
                    final int top = highestQualifiableView.getTop();
                    final int bottom = highestQualifiableView.getBottom();
                    if (visibleBottom < bottom && scrollToViewMode == 4L || scrollToViewMode == 2L) {
                        layout.scrollTo(0, bottom - layout.getHeight());
                    } else if (scrollToViewMode == 1L || scrollToViewMode == 4L) {
                        layout.scrollTo(0, top);
                    } else if (scrollToViewMode == 3L) {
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
                if (top < tableScrollY || highestQualifiableRect.bottom > tableVisibleBottom || scrollToViewMode != 4L) {
                    final int bottom = highestQualifiableRect.bottom;
                    if (bottom > tableVisibleBottom && scrollToViewMode == 4L || scrollToViewMode == 2L) {
                        tableView.setScrollY(bottom - tableView.getHeight());
                    } else if (scrollToViewMode == 1L || scrollToViewMode == 4L) {
                        tableView.setScrollY(top);
                    } else if (scrollToViewMode == 3L) {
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
            ArrayList<CanvasLayout> rootLayouts = new ArrayList<CanvasLayout>();

            // Flush the focused view to the model first
            saveFocusState(true, null, false);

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
                for (CanvasLayout l : rootLayouts)
                    l.requestRemeasure();

                restoreScrollPosition(false, false);
                if (isMainTable) {
                    calculateMaximumAllowedTableHeight(getCurrentPageView(), false);
                }
            }
        }
    }


    /**
     * Clears mustRebuildLayoutWhenTaskIsFinished, because the page has just been built.
     */
    ViewGroup buildPageView(long rootTable) {
        final ViewGroup ctrl = (ViewGroup) createView(rootTable, null);
        calculateMaximumAllowedTableHeight(ctrl, false);

        CanvasLayout.applyRowTextSizes(this, GetApi().getTextSizeAutoFitGroups(0L), 0);

        mustRebuildLayoutWhenTaskIsFinished = false;

        return ctrl;
    }

    void refreshIfReady() {
        if (!isPlaybackNotStarted() && (!GetApi().isPlaybackPaused() || GetApi().playbackDataAvailable())) {
            refreshLayout();
        }
    }
    /**
     * With one page, the page view goes straight into the working layout. With more pages, a tab
     * host is built or reused. A page count of zero or less shows the last error instead.
     */
    void buildMainLayout( int pagecount) {
        LogI("1", "buildAndSetMainLayout");
        // When there are no instance data changes, reusable video or map views, the stored
        // focus is dropped, because nothing will restore it.
        boolean hasWorkToDo = GetApi().loadInstanceDataInfo(INFO_KEY_FOCUSED_CONTROL) != 0 || !reusableVideoViews.isEmpty() || !reusableMapViews.isEmpty() ;
        if (!hasWorkToDo) {
            // Nothing is shown, so the stored focus must not be applied again.
            focusedView = null;
            pendingViews.clear();
        }
        clearViewsAndPending();

        if (pagecount > 0) {
            if (pagecount == 1) {
                tabHost = mTabHost = null;
                // Set the only page effectively in focus.
                GetApi().setFocusedPage(0);

                LogI("1", "buildAndSetMainLayout 2");

                long pageId = GetApi().currentPageInstanceData();
                final ViewGroup pageView = buildPageView(pageId);

                LogI("1", "buildAndSetMainLayout 3");

                ViewGroup workingLayout = findViewById(R.id.workinglayout);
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
                updateActionBarVisibility(pageId);
            } else {
                // while building the layout, temporarily disable recording focused tab changes
                boolean oldFocusedTab = GetApi().setRecordFocusedTabSwitch(false);

                // Recording of tab switches is off while tabs are rebuilt, so the tab changes made
                // during the build are not reported. It is restored after the listener and current
                // tab are set.
                LinearLayout mainlayout = findViewById(R.id.workinglayout);
                // Everything is rebuilt when there is no work to do, no tab host, or no working
                // layout. Otherwise only the tab content is cleared and refilled.
                final boolean recreateAll = (!hasWorkToDo || mTabHost == null || mainlayout == null);
                FrameLayout frameLayout;
                if (recreateAll) {
                    // tabHost is mTabHost under the name that the rest of the class reads
                    tabHost = mTabHost = new MyTabHost(this, null);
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
                    frameLayout = findViewById(android.R.id.tabcontent);
                }

                if (hasWorkToDo) {
                    removeDescendantViewsForRebuild(frameLayout);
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
                            tabName = GetApi().getName(pageTableDesignData);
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
                                beginAction();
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
        beginAction();

        MobileTogetherCoreAPI api = GetApi();
        long[] actl = api.onGeoMapMarkerClicked(parentMgr, index);
        playSequence(actl);
    }

    void refreshLayout() {
        doPlaybackPostNextStepOrStop(false);
    }
    private static float textSizeValue1 = 0;
    static float textSizeValue2 = 0;
    private static float textSizeValue3 = 0;
    private static float textSizeValue4 = 0;

    private static int defaultState = 1;
    private static int defaultSpan = 4;

    /**
     * Fills five slots, using the static step fields as indices. The array is sized 5, so those
     * indices must stay within 0..4.
     */
    private void initFloatSettings() {
        cachedViewStates = new MobileTogetherWorkingActivity.SizeInfo[5];
        fillSizeInfo(cachedViewStates, textSizeIndexSmallest, sDefaultTextSize);
        fillSizeInfo(cachedViewStates, defaultState, textSizeSmall);
        fillSizeInfo(cachedViewStates, textSizeIndexMedium, textSizeMedium);
        fillSizeInfo(cachedViewStates, textSizeIndexLarge, textSizeLarge);
        fillSizeInfo(cachedViewStates, defaultSpan, textSizeLargeStep);
    }
    private long savedId;
    private int savedIndex;
    // viewsById (filled by onAddView) under the name that the refresh and the scroll to focus read
    final LongSparseArray<View> mTableCellsById = viewsById;
    private final ArrayList<Long> pendingRowIds = new ArrayList<Long>();
    MyTabHost mTabHost = null;
    private int handledTimers = 0;

    private LayoutHelper.LayoutState layoutState = null;

    // Mapping from IDs to resources managed by a MobileTogetherWorkingActivity
    final LongSparseArray<Drawable> resources = new LongSparseArray<Drawable>();
    final LongSparseArray<Integer> integers = new LongSparseArray<Integer>();


    long scrollToViewMode = 4L;

    private MenuItem pendingMenuItem = null;

    void restartPlayback() {
        currentStepIndex = -1;
        ignorePlaybackRequests = false;
        updateSubtitle();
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
            saveFocusState(true, null, false);
        }
        tabHost = mTabHost = null;
        clearViewsAndPending();
        View pageView = buildPageView(GetApi().rootInstanceData());
        if (pageView == null || pageView.getParent() == null) {
            LinearLayout mainLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.workingactivity, null);
            setupToolbar(mainLayout);
            if (pageView != null) {
                mainLayout.addView(pageView);
            }
            setContentView(mainLayout);
        }
        if (!showTitleBar && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        updateActionBarVisibility(GetApi().rootInstanceData());
        if (!skipFocusHandling) {
            restoreFocus(null);
        }
    }

    void onReloadRequested() {
        reloadAll();
    }

    void applyCurrentStep() {
        GetApi().setPlaybackScannedBarcode(currentStepIndex);   // the step of a scanned barcode
        refreshPlayback(true);
    }

    /**
     * Shows a marker only when the design data kind is 31 and the view is a map. Index 0 is valid
     * only if the map has a marker. Out-of-range indices and other views each show their own
     * message dialog.
     */
    void showMarkerForCurrentStep(long id, View view) {
        MobileTogetherCoreAPI api = GetApi();
        if (api.designDataKind(id) == 31 && view instanceof GeoMapView) {
            int markerIndex = api.getPlaybackStepGeoMapMarkerClicked(currentStepIndex);
            if (markerIndex < ((GeoMapView) view).getMarkerCount()) {
                showPage(id, markerIndex);
            } else {
                doPlaybackHandleError(18);
            }
        } else {
            doPlaybackHandleError(12);
        }
    }
    
    static boolean appendingRepeatingElement;
    private static final int REQUEST_CODE_2 = 2;
    private static final int REQUEST_CODE_21 = 21;
    private static final int REQUEST_CODE_5_ALT = 5;
    private static final int REQUEST_CODE_6 = 6;
    private static final int REQUEST_CODE_9 = 9;
    static final int REQUEST_CODE_2_ALT = 2;
    private static final int REQUEST_CODE_9_ALT = 9;
    private static final int REQUEST_CODE_11 = 11;
    private static final int REQUEST_CODE_31 = 31;
    private boolean setDefaultDate;

    private TableJson.Entry tableEntry = null;
    final LongSparseArray<Integer> valuesById = new LongSparseArray<>();
    boolean inplaceProcessing = false;

    private boolean backNavigationPending = false;
    private boolean resultPending = false;

    void applyControlValue(long lDesignNodeHandle, View myView)
    {
        MobileTogetherCoreAPI api = GetApi();
        switch (api.designDataKind(lDesignNodeHandle))
        {
        case 11:
            // Only a multi-select combo with a custom adapter can replay a text array. Every other
            // view is a playback error.
            if (myView instanceof MultiSelectSpinner && ((MultiSelectSpinner)myView).customAdapter)
            {
                String[] textArray = api.getPlaybackStepTextArray(currentStepIndex);
                finishIfIdle(playSequence(GetApi().setValueMultiSelectCombo(lDesignNodeHandle, textArray)));
            }
            else
                doPlaybackHandleError(12);
            break;
        default:
            doPlaybackHandleError(12);
        }
    }

    private File createMediaFile(int nKind)
    {
        // Create an image file name
        String csTimeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File mediaFile = null;
    
        try
        {
            // Kind 1 makes a .jpg and kind 2 makes a .mp4, both under the pictures directory. Any
            // other kind returns null without creating a file.
            if (nKind == 1)
                mediaFile = File.createTempFile(
                    "IMG_" + csTimeStamp, /* prefix */
                    ".jpg", /* suffix */
                    storageDir.getAbsoluteFile() /* directory */
                );
            else if (nKind == 2)
                mediaFile = File.createTempFile(
                    "VID_" + csTimeStamp, /* prefix */
                    ".mp4", /* suffix */
                    storageDir.getAbsoluteFile() /* directory */
                );
            else 
                return mediaFile;
    
            // Only set after the file exists. On IOException the previous path is kept and null is
            // returned.
            lastMediaFilePath = mediaFile.getAbsolutePath();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    
        return mediaFile;
    }

    /**
     * Returns a stable index into cachedViewStates. Entries are only appended, never removed, so
     * earlier indices stay valid. cachedViewStates must be non-null here.
     */
    int findTextSizeIndex(float textSize)
    {
        for (int n = 0; n < cachedViewStates.length; ++n)
        {
            if (cachedViewStates[n].textSize == textSize)
                return n;
        }
        // On a miss the array grows by one. The new size's metrics are measured into the last
        // slot.
        SizeInfo states[] = new SizeInfo[cachedViewStates.length + 1];
        System.arraycopy(cachedViewStates, 0, states, 0, cachedViewStates.length);
        fillSizeInfo(states, cachedViewStates.length, textSize);
        cachedViewStates = states;
        return cachedViewStates.length - 1;
    }

    void completeStep()
    {
        MobileTogetherCoreAPI api = GetApi();
        long lEventData = api.playbackStepLong(currentStepIndex);

        int nCount = api.getLastMessageBoxButtonCount();
        // Rejected when there are no buttons or the recorded button number is larger than the
        // button count.
        if (nCount == 0 || nCount < lEventData)
        {
            doPlaybackHandleError(11);
        }
        else
        {
            if (api.playbackModeScrollToControls())
            {
                String csText = api.getLastMessageBoxButtonText((int)lEventData);
                if (csText != null)
                    showMessageBox(getResourceString(R.string.mobcore_Playback_MessageboxButton).replace("{button}", csText));
            }

            DialogChoiceListener choiceListener = new DialogChoiceListener((int)lEventData);
            // Called directly with which = 0. BUTTON_NEGATIVE is negative, so a replayed choice
            // never takes the run-mode-2 cancel branch.
            choiceListener.onClick(null, 0);
        }
    }

    private void fillSizeInfo(SizeInfo[] states, int nIndex, float textSize)
    {
        // Height and baseline come from one line of text. extraHeight comes from a two-line text.
        // For example, 40 px for one line and 76 px for two lines gives extraHeight = 36, the
        // height each further line adds.
        SizeInfo state = states[nIndex] = new SizeInfo();
        TextView tv = new TextView(this);
        state.textSize = textSize;
        tv.setSingleLine(true);
        tv.setTextSize(textSize);
        tv.setGravity((tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL);
        // We must take measure to get correct results
        tv.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        state.height = tv.getMeasuredHeight();
        state.baseline = tv.getBaseline();
        TextView tvNext = new TextView(this);
        tvNext.setText("X\nX");
        tvNext.setSingleLine(false);
        tvNext.setTextSize(textSize);
        tvNext.setGravity((tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL);
        tvNext.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        state.extraHeight = tvNext.getMeasuredHeight()-state.height;
    }

    void startPlaybackRange(long lRepeatingTableHandleThroughUserInterface)
    {
        MobileTogetherCoreAPI api = GetApi();

        if (api.designDataKind(lRepeatingTableHandleThroughUserInterface) != 13)
        {
            doPlaybackHandleError(12);
        }
        else
        {
            // Reuses the shared two-int buffer, filled with hour and minute.
            int[] hourAndMinute = intPairBuffer;

            api.getPlaybackStepTime(currentStepIndex, hourAndMinute);
            // Set before the callback so the callback knows the time came from playback.
            setDefaultTime = true;
            applyChosenTime(lRepeatingTableHandleThroughUserInterface, hourAndMinute[0], hourAndMinute[1]);
        }
    }

    boolean playSequence(long[] sequence)
    {
        return handleChangedInfoset(sequence, 0, true, false);
    }

    // Walks up the view hierarchy to the nearest enclosing page scroll view
    static WorkingScrollView findContainerHost(View view)
    {
        // The walk stops at the first parent that is not a View, such as the view root, so the
        // cast never fails.
        for (; view != null; view = (View) view.getParent())
        {
            if (view instanceof WorkingScrollView)
                return (WorkingScrollView) view;
            if (!(view.getParent() instanceof View))
                break;
        }
        return null;
    }

    public String getTableDescription(String top)
    {
        CanvasLayout canvasLayout = TableJson.findControlByDescription(viewIds, top);
        if (canvasLayout != null)
        {
            return TableJson.toJson(canvasLayout, GetApi());
        }
        return "Error - no table found";
    }

    void refreshPlayback(boolean fSuppressRestoreInstanceState)
    {
        // Either resume action handling in a new async task, or apply any deferred layout work and
        // run pending actions.
        if (continueActionHandling || fSuppressRestoreInstanceState)
        {
            continueActionHandling = false;
            onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nHandleActions));
        }
        else
        {
            // A pending rebuild wins: the first argument is false whenever a rebuild was
            // requested.
            if (mustCheckOrientationWhenActionsAreHandled || mustRebuildLayoutWhenActionsAreHandled)
                refreshLayout(!mustRebuildLayoutWhenActionsAreHandled, false);
            handlePendingActions();
        }
    }

    void applyAndRefresh(boolean fCommit)
    {
        // The home-button flag is only updated when back navigation is pending on the main page.
        if (GetApi().currentPageMainPage() && backNavigationPending)
            fromHomeButton = fCommit;
        
        beginAction();
        boolean boDisplayMessageBox = playSequence(GetApi().onBackButtonPressed(fCommit));
        finishIfIdle(boDisplayMessageBox);
    }

    void finishIfIdle(boolean boDisplayMessageBox)
    {
        // Deferred layout work waits while a message box is shown.
        if (!boDisplayMessageBox)
        {
            if (mustCheckOrientationWhenActionsAreHandled || mustRebuildLayoutWhenActionsAreHandled)
                refreshLayout(!mustRebuildLayoutWhenActionsAreHandled, false);
        }
    }

    void updateProgressView(long lDesignNodeHandle, final View view)
    {
        MobileTogetherCoreAPI api = GetApi();
        if (api.designDataKind(lDesignNodeHandle) != 29)
            doPlaybackHandleError(12);
        else
        {
            // Captured as final so the posted runnable sees the step's value. The cast to int
            // keeps only the low 32 bits.
            final long value = api.playbackStepLong(currentStepIndex);
            
            // Posted to this thread's looper so the progress is set after the current step's work
            // has finished.
            new Handler().post(new Runnable()
            {
                
                @Override
                public void run()
                {
                    if (view instanceof OffsetSeekBar)
                        ((OffsetSeekBar)view).setOffsetProgress((int)value);
                }
            });
        }
    }

    /**
     * Only one image may be pending at a time. Returns "" on success, otherwise the error text.
     * Malformed Base64 throws, and the exception text is returned.
     */
    public String setImageBase64(String value)
    {
        if (pendingImageBytes != null)
            return "Error - set image pending";
        try
        {
        byte[] result = Base64.decode(value, Base64.DEFAULT);
        if (result == null)
            return "Error - decoding image";
        pendingImageBytes = result;
        }
        catch(Exception ex)
        {
            return ex.toString();
        }
        return "";
    }

    void deleteRepeatingElement(long lDesignNodeHandle, View view)
    {
        // The flag stays true for the whole deletion. It is cleared on every path that returns
        // normally.
        appendingRepeatingElement = true;
        int nKind = GetApi().designDataKind(lDesignNodeHandle);
        if (nKind == 3)
        {
            // The delete button follows the element in its parent
            ViewGroup parent = (ViewGroup) view.getParent();
            int nIndex = 0;
            while (parent.getChildAt(nIndex) != view)
                nIndex++;
            View next = parent.getChildAt(nIndex + 1);
            if (!(next instanceof PlusMinusButton))
            {
                LogE("DoPlayback_DeleteRepeatingElement: Unable to find the delete button");
            }
            else
            {
                PlusMinusButton button = (PlusMinusButton) next;
                button.deleteRepeatingTable(button);
            }
        }
        else if (nKind == 22)
        {
            PlusMinusButton button = (PlusMinusButton) view;
            button.deleteRepeatingRowGroup(button);
        }
        else
        {
            LogE("DoPlayback_DeleteRepeatingElement: Unexpected control kind");
        }
        appendingRepeatingElement = false;
    }

    /**
     * Compares against the first 15 barcode format names. 15 is returned when none matches. csTitle
     * must not be null.
     */
    int findBarcodeFormatIndex(String csTitle)
    {
        int index = 15;
        for (int n = 0; n < 15; ++n)
        {
            if (csTitle.equals(barcodeFormatName(n)))
            {
                index = n;
                break;
            }
        }
        return index;
    }

    private void saveFocusedControl(View view)
    {
        focusedView = view;
        if (focusedView != null)
        {
            // Store instance data for the focused control and its enclosing table
            long lViewId = viewIds.getViewId(focusedView);

            GetApi().saveInstanceDataInfo(lViewId, INFO_KEY_FOCUSED_CONTROL);
            
            // Two parent chains are accepted: ContextView -> FixedHeightScrollView ->
            // CanvasLayout, or CanvasLayout directly. Anything else is logged and saves no table
            // data.
            ViewParent iter = focusedView.getParent();
            
            CanvasLayout contextView = null;
            
            if (iter != null)
            {
                if (iter instanceof ContextView)
                {
                    iter = iter.getParent();
                    if (!(iter instanceof FixedHeightScrollView))
                        LogE("SaveDataForReusingFocusedControl: Unexpected parent");
                    else
                    {
                        iter = iter.getParent();
                        if (iter instanceof CanvasLayout)
                            contextView = (CanvasLayout)iter;
                        else
                            LogE("SaveDataForReusingFocusedControl: Unexpected parent");
                    }
                }
                else if (iter instanceof CanvasLayout)
                {
                    contextView = (CanvasLayout)iter;
                }

                if (contextView != null)
                {
                    // A table handle of 0 means the layout has no instance data to save.
                    if (contextView.tableHandle == 0)
                        LogE("SaveDataForReusingFocusedControl: Instance data not found");
                    else
                        GetApi().saveInstanceDataInfo(contextView.tableHandle, INFO_KEY_FOCUSED_TABLE);
                    if (contextView.scrollHandle != 0)
                        GetApi().saveInstanceDataInfo(contextView.scrollHandle, 7L);
                }
            }
        }
    }

    int getNfcDisabledTitle(int nKind)
    {
        // Only kind 41 gets the plain title. Every other kind gets the push title.
        if (nKind == 41)
            return R.string.nfc_service_disabled_title;
        return R.string.nfc_service_disabled_push_title;
    }

    void showCurrentTab()
    {
        // Without a tab host there is no tab to select, so the layout is rebuilt instead.
        if (tabHost == null)
        {
            rebuildMainLayout(false);
        }
        else
        {
            long nTab = GetApi().playbackStepLong(currentStepIndex);
            tabHost.setCurrentTab((int) nTab);
        }
    }
    
    void stopPlayback(String csReason)
    {
        stopPlayback(csReason, false);
    }

    void stopPlayback(String csReason, boolean bIsSuccess)
    {        
        // A second stop is logged and ignored, so the results are sent only once.
        if (currentStepIndex == -2)
        {
            LogE("DoPlayback_Stop: playback is already stopped");
            return;
        }
        showToast(csReason);
        currentStepIndex = -2;
        
        // Clearing every continuation flag stops a queued action from resuming playback after the
        // stop.
        continueActionHandling = false;
        continueActionHandlingAfterUpdateDisplay = false;
        continueActionHandlingAfterScrollPage = false;
        inActionHandlingAudioVideo = false;
        if (currentDialog != null)
        {
            currentDialog.dismiss();
            currentDialog = null;
        }
        if (m_Task != null)
        {
            LogE("DoPlayback_Stop: m_Task should be null");
            m_Task.cancelTask(false);
        }
        // The core is stopped before the results task is queued.
        GetApi().stopPlayback(bIsSuccess, false);
        onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nSendPlaybackResultsToServer));
    }

    // Fills the shared buffer with the cell position, its margins and the available page area
    int[] calcCellContentRect(View view, int nX, int nY, long lDesignNodeHandle)
    {
        int[] rect = cellRectBuffer;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null && layoutParams instanceof LinearLayout.LayoutParams)
        {
            View iter = view;
            int nPaddingTop = 0;
            // Sums the top padding of ancestors only. The view's own padding is excluded.
            while (iter != null)
            {
                if (iter != view)
                    nPaddingTop += iter.getPaddingTop();
                if (iter.getParent() instanceof View)
                    iter = (View) iter.getParent();
                else
                    iter = null;
            }
            MobileTogetherActivityBase.DisplayMetricsInfo displayMetrics = getDisplayMetrics();
            int nTabHeight;
            if (tabHost != null)
            {
                if (displayMetrics.hasTabBarHeight())
                {
                    nTabHeight = displayMetrics.getTabBarHeight();
                }
                else
                {
                    // Before layout the tab widget reports 0. A nonzero height is cached in the
                    // display metrics, and 0 falls back to the cached value.
                    nTabHeight = tabHost.getTabWidget().getHeight();
                    if (nTabHeight != 0)
                        getDisplayMetrics().setTabBarHeight(nTabHeight);
                    else
                        nTabHeight = displayMetrics.getTabBarHeight();
                }
            }
            else
            {
                nTabHeight = 0;
            }
            int nTopInset = displayMetrics.getTopInset();
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            rect[0] = nX;
            rect[1] = nY;
            rect[2] = params.leftMargin;
            rect[3] = 0;
            // With width 1080 and margins 16/16, [4] = 1064 and [6] = 1048. With height 1920,
            // padding 24, inset 63 and tab bar 120, [7] = 1713.
            rect[4] = displayMetrics.getWidthPixels() - params.rightMargin;
            rect[5] = nY;
            rect[6] = displayMetrics.getWidthPixels() - params.leftMargin - params.rightMargin;
            rect[7] = displayMetrics.getHeightPixels() - nPaddingTop - nTopInset - nTabHeight;
            if (!GetApi().calcCellContentRect(lDesignNodeHandle, rect))
                LogE("Error calling CalcCellContentRect");
        }
        return rect;
    }

    int getHorizontalGravity(long lDesignNodeHandle)
    {
        // An empty, missing or unknown alignment returns 0, meaning no horizontal gravity is
        // added.
        String csAlign = GetApi().hasStyleValueText(lDesignNodeHandle, 24);
        if (csAlign != null && csAlign.length() > 0)
        {
            switch (csAlign)
            {
            case "center":
                return Gravity.CENTER_HORIZONTAL;
            case "left":
                return Gravity.START;
            case "right":
                return Gravity.END;
            default:
                break;
            }
        }
        return 0;
    }

    /**
     * Checks only that the permission is declared in the manifest, not that it was granted. Any
     * lookup failure returns false.
     */
    boolean hasPermission(String csPermission)
    {
        try 
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 
                PackageManager.GET_PERMISSIONS);
            String[] permissions = packageInfo.requestedPermissions;
            if (permissions != null)
            {
                for (String csTest : permissions)
                {
                    if (csTest.equals(csPermission))
                        return true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }
    
    void scheduleNextStep()
    {
        boolean boStepping = GetApi().playbackModeStepping();
        
        final Runnable executeNextStepAction = new Runnable() {
            
            @Override
            public void run()
            {
                playbackStepPosted = false;
                // The step is skipped if another activity took over or this one is finishing while
                // the step waited.
                if (getVisibleInstance() != MobileTogetherWorkingActivity.this || MobileTogetherWorkingActivity.this.isFinishing())
                    return;
                MobileTogetherWorkingActivity.ignorePlaybackRequests = false;
                executePlaybackStep();
            }
        };
        
        playbackStepPosted = true;
        // In stepping mode the next step is posted at once and incoming playback requests are not
        // blocked.
        if (boStepping)
        {
            new Handler().post(executeNextStepAction);
        }
        else
        {
            long nDelay = GetApi().getPlaybackDelayBeforeStep(currentStepIndex);
            MobileTogetherActivityBase.LogI("MobileTogether", "DoPlayback_PostNextStep: Received delay: " + nDelay);
            // A negative delay from the core is clamped to 0, so the step is posted immediately.
            if (nDelay < 0)
            {
                MobileTogetherActivityBase.LogE("MobileTogether", "DoPlayback_PostNextStep: Unexpected negative delay, using 0ms");
                nDelay = 0;
            }
            
            // Playback requests are ignored until the posted step runs and clears this flag.
            ignorePlaybackRequests = true;
            if (nDelay == 0)
                new Handler().post(executeNextStepAction);
            else
                new Handler().postDelayed(executeNextStepAction, nDelay);
        }
    }

    void handleBackPress()
    {
        LogI("Executing onBackPressed");
        handleBackPressed(false);
    }

    void loadPreviewBitmap(long lDesignNodeHandle, View myView)
    {
        MobileTogetherCoreAPI api = GetApi();

        if (api.designDataKind(lDesignNodeHandle) != 25)
        {
            doPlaybackHandleError(12);
        }
        else
        {
            byte[] rgBuffer = api.getPlaybackStepImage(currentStepIndex);

            SignatureView sigview = (SignatureView)myView;
            // The decoded bitmap may be immutable. The ARGB_8888 mutable copy lets the signature
            // view draw on it.
            Bitmap bitmap = BitmapFactory.decodeByteArray(rgBuffer, 0, rgBuffer.length);
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

            sigview.setBitmap(bitmap);
            sigview.saveSignature();
        }
    }

    void applyRepeatIndex(long lDesignNodeHandle, View myView, int offset)
    {
        if (lDesignNodeHandle != 0 && myView instanceof OffsetSeekBar )
        {
            beginAction();

            OffsetSeekBar progressBar = (OffsetSeekBar)myView;
            // The value is the offset plus the bar's base, e.g. offset 2 with base 100 is 102. It
            // goes to the engine as SetValueLong.
            playSequence(GetApi().setValueLong(lDesignNodeHandle, offset + progressBar.base));
        }
    }

    /**
     * holders[0] is both input and output. If focus handling moves the focused control, the slot
     * is replaced with the view found from saved instance data.
     */
    boolean restoreFocus(ViewHolder[] holders)
    {
        View focusedControl = getCurrentFocus();

        if (focusedControl != null && focusedControl instanceof MyEditText)
        {
            View view = holders != null ? (holders[0].view) : null;
            long lFocusedControlHandle = view != null ? viewIds.getViewId(view) : 0;

            if (lFocusedControlHandle != 0)
            {
                GetApi().saveInstanceDataInfo(lFocusedControlHandle, 1L);
            }

            // Committing the edit may trigger actions. If any are pending, false is returned so
            // the caller stops.
            boolean fDefer = ((MyEditText)focusedControl).commitCurrent();
            if (isBusy())
            {
                return false;
            }
            else if (fDefer && holders != null && lFocusedControlHandle != 0)
            {
                // Id 0 or a view no longer in viewsById means the focused control is gone, so
                // false is returned.
                long newFocusHandle = GetApi().loadInstanceDataInfo(1L);
                view = newFocusHandle != 0 ? viewsById.get( newFocusHandle) : null;
                holders[0].view = view;
                if (view == null)
                    return false;
            }
        }

        return true;
    }

    void resetPlayback()
    {
        GetApi().setPlaybackVideoRecordingResult(currentStepIndex);
        refreshPlayback(true);
    }
    
    void playStepRange(long lRepeatingTableHandleThroughUserInterface)
    {
        MobileTogetherCoreAPI api = GetApi();
        if (api.designDataKind(lRepeatingTableHandleThroughUserInterface) != 12)
        {
            doPlaybackHandleError(12);
        }
        else
        {
            // Reuses the shared three-int buffer, filled with year, month and day.
            int[] yearMonthDay = colorBuffer;

            api.getPlaybackStepDate(currentStepIndex, yearMonthDay);

            // The month is decremented before the callback, e.g. a stored 3 is passed as 2. This
            // matches the zero-based months of Android's date picker.
            --yearMonthDay[1];
            setDefaultDate = true;
            applyChosenDate(lRepeatingTableHandleThroughUserInterface, yearMonthDay[0], yearMonthDay[1], yearMonthDay[2]);
        }
    }

    static int getTextSizeFromTheme(Activity activity, int nAttr)
    {
        TypedValue value = new TypedValue();
        // The theme attribute resolves to a style resource, and the style's textSize is read from
        // it. -1 means the style sets no size.
        activity.getTheme().resolveAttribute(nAttr, value, true);
        int[] attrs = { android.R.attr.textSize };
        TypedArray array = activity.obtainStyledAttributes(value.data, attrs);
        int nSize = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return nSize;
    }

    // Splits an image larger than the maximum bitmap size into tiles of a layer drawable
    static Drawable createTiledDrawable(Context context, byte[] ass)
    {
        BitmapRegionDecoder decoder = null;
        
        int nMax = getMaxTextureSize();
        try
        {
            decoder = BitmapRegionDecoder.newInstance(ass, 0, ass.length, true);
            if (decoder.getWidth() > nMax || decoder.getHeight() > nMax)
            {
                // Tiles per axis are rounded up. A 5000 x 3000 image with a maximum of 4096 gives
                // 2 columns and 1 row; the second column covers x 4096 to 5000.
                int nVertical = (int)Math.ceil(((float)decoder.getHeight()) / ((float)nMax));
                int nHorizontal = (int)Math.ceil(((float)decoder.getWidth()) / ((float)nMax));
                // Tiles are stored row by row at y * nHorizontal + x. The inset loop below relies
                // on the same order.
                BitmapDrawable[] drawables = new BitmapDrawable[nVertical * nHorizontal];
                for (int y = 0; y < nVertical; ++y)  
                {
                    int nLayoutTop = y * nMax;
                    int nLayoutBottom = y == nVertical - 1 ? decoder.getHeight() - 1 : (nLayoutTop + nMax);
                    for (int x = 0; x < nHorizontal; ++x)
                    {
                        int nLayoutLeft = x * nMax;
                        int nLayoutRight = x == nHorizontal - 1 ? decoder.getWidth() : (nLayoutLeft + nMax);

                        Rect limits = new Rect(nLayoutLeft, nLayoutTop, nLayoutRight, nLayoutBottom);

                        Bitmap tileBitmap = decoder.decodeRegion(limits, null);
                        BitmapDrawable bitmap = new BitmapDrawable(context.getResources(), tileBitmap);
                        bitmap.setGravity(Gravity.TOP | Gravity.START);
                        drawables[y * nHorizontal + x] = bitmap;
                    }
                }

                LayerDrawable drawable = new LayerDrawable(drawables);
                for (int y = 0; y < nVertical; ++y)
                {
                    for (int x = 0; x < nHorizontal; ++x)
                    {
                        int nIndex = y * nHorizontal + x;
                        int nInsetLeft = x * nMax;
                        int nInsetTop = y * nMax;
                        // Each layer is shifted by its tile's offset so the tiles line up into the
                        // full image.
                        drawable.setLayerInset(nIndex, nInsetLeft, nInsetTop, 0, 0);
                    }
                }
                return drawable;
            }
            return null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return  null;
        }
        finally
        {
            // Recycled on every path. The decoded tile bitmaps remain usable after the decoder is
            // released.
            if (decoder != null)
                decoder.recycle();
        }
    }
    
    void showToast(String csReason)
    {
        // An empty reason shows no toast. A null reason throws.
        if (!csReason.isEmpty())
        {
            int duration = Toast.LENGTH_SHORT;
    
            Toast toast = Toast.makeText(this, csReason, duration);
            toast.show();
        }
    }

    void sendPlaybackChoice(int nChoice, final String phoneNumber, final String[] phoneNumbers)
    {
        // The choice is stored in the core before action handling resumes.
        GetApi().setQueryPurchasesResponse(nChoice, phoneNumber, phoneNumbers);
        refreshPlayback(true);
    }
    private static final int DIALOG_DATE_PICKER = 31;

    private int scrollIdleReceivedCount;
    private boolean workflowStartedFromAnotherApp = false;
    final ValueHolder[] valueHolders = {new ValueHolder(null)};
    private MenuItem currentMenuItem = null;
    private Intent deferredIntent = null;
    private long[] pendingInstanceIds = null;
    private long pendingInstanceId = -1L;
    private boolean isPending = false;



    /**
     * Rebuilds audio channels from a saved map. The count is under "nChannels" and each entry is
     * keyed by name plus index, e.g. the first path is "sPath0" and its channel id is "nChannel0".
     * A missing "isPlaying" entry reads as false. A null map keeps the main channel and releases
     * the rest.
     */
    void restorePlaybackState(HashMap<String,String> pState) {
        if (pState != null) {
            Integer nCount     = Integer.valueOf(pState.get("nChannels"));
            for (int i=0; i<nCount; ++i) {
                String sUrl    = pState.get("sPath"+String.valueOf(i));
                Integer nChannel    = Integer.valueOf(pState.get("nChannel"+String.valueOf(i)));
                Integer nPredefined = Integer.valueOf(pState.get("nPredefined"+String.valueOf(i)));
                boolean bIsPlaying=Boolean.valueOf(pState.get("isPlaying"+String.valueOf(i)));
                AudioPlayer oChannel = activePlayers.get(nChannel);
                // A player is kept only if its id, URL and playing state all match the saved
                // entry, so a running channel is not restarted.
                boolean bPlayerValid = oChannel != null &&
                        oChannel.playerId == nChannel &&
                        oChannel.sourceUrl != null &&
                        oChannel.sourceUrl.equals(sUrl) &&
                        oChannel.isPlayingSafe() == bIsPlaying;
                if (!bPlayerValid) {
                    // The old player is released before the new one takes its slot in
                    // activePlayers.
                    releasePlayer(nChannel);
                    AudioPlayer oNewPlayer = new AudioPlayer(nChannel, nPredefined);
                    oNewPlayer.sourceUrl = sUrl;
                    // Seek and stop positions are set before reloadAndResume, so the reload starts
                    // from them.
                    oNewPlayer.seekPosition = Integer.valueOf(pState.get("nPlayFrom"+String.valueOf(i)));
                    oNewPlayer.pendingStopTime = Integer.valueOf(pState.get("nPlayTo"+String.valueOf(i)));
                    oNewPlayer.reloadAndResume(bIsPlaying);
                    activePlayers.put(nChannel, oNewPlayer);
                }
            }
        }
        else {
            // Release all channels but not main one
            releasePlayers();
        }
    }


    /**
     * Saves and detaches the workflow only when the solution cannot resume by itself. Players,
     * page resources and views are released in both cases. Background tasks and NDEF push stop
     * only for a user action.
     */
    void minimizeWorkflow(boolean isFromUserAction) {


        if (isFromUserAction) {
            stopTimer();
            stopNdefPush(true);
        }

        if (!GetApi().canResumeRunningSolution()) {
            showPendingErrorMessage();

            saveSolutionState();

			String fileName = getSaveRunningSolutionDirectory();
            // A false return shows the API's last error. Exceptions and OutOfMemoryError are only
            // logged, so the release steps below still run.
            try {
				if (!GetApi().saveRunningSolutionState(fileName, true))
                    showLastErrorMessageBox();
            } catch (Exception ex) {
                ex.printStackTrace();
                LogE("Exception in GetApi().SaveRunningSolutionState");
            } catch (OutOfMemoryError er) {
                er.printStackTrace();
                LogE("OOM Error in GetApi().SaveRunningSolutionState");
            }

            // The key is cleared only after the manager has removed the workflow under it.
            WorkflowManager.getInstance().removeWorkflow(m_nWorkflowKey);
            m_nWorkflowKey = 0;

            // Last, set flag that the list of draft files should be refreshed in MainActivity.onResume()
            MobileTogetherActivity.SetRefreshDesignFileListOnResume(true);
        }
        else {
            LogE("why do you call MinimizeWorkflow ?");
        }
        releasePlayers();
        releaseVideoPlayer();

        // Dispose media player
        disposeMainPlayer(true);

        clearAllViews();

        HttpRequestSender.resetLastResponse();

    }

    /**
     * Writes the instance value from the API into the view chosen by actionCode. inUpdateValue is
     * true while this runs. Codes not listed leave the view unchanged.
     */
    void updateControlValue(View v, CanvasLayout table, long lInstanceId, int actionCode, ArrayList<CanvasLayout> pendingRemeasureTables) {

        inUpdateValue = true;
        switch (actionCode) {

            // Check buttons, radio buttons and toggle buttons: only the check mark is updated
            case CONTROL_TOGGLE:
            // Codes 8, 16 and 24 share the check-mark update. A view that is not a CheckedTextView
            // must be a CompoundButton, and code 8 needs a ToggleButton.
            case 16:
            case 24: {
                boolean isChecked = GetApi().getValueBool(lInstanceId);

                if (v instanceof CheckedTextView) {
                    final CheckedTextView checkedTextView = (CheckedTextView) v;
                    checkedTextView.setChecked(isChecked);
                }
                else {
                    final CompoundButton button = (CompoundButton) v;
                    button.setChecked(isChecked);
                }

                if (actionCode==16 || actionCode==24) {
                    applyCheckState(v, lInstanceId);
                }
                else if (actionCode==CONTROL_TOGGLE) {
                    // Update button drawable on selection instead
                    setButtonDrawableForInstance((ToggleButton)v, lInstanceId);
                }

                break;
            } // Case Check Button / Radio button

            // Text controls
            case CONTROL_LABEL:
            case 10:
            case 19: {
                String sValue = GetApi().getInstanceValue(lInstanceId);
                // A missing value shows as empty text.
                if (sValue == null)
                    sValue = "";
                // Code 9 with no view but a table writes the value straight into the table cell.
                if (actionCode == CONTROL_LABEL && v == null && table != null) {
                    table.setCellText(lInstanceId, sValue);
                    table.invalidate();
                    break;
                }
                if (v != null) {
                    // A focused field that is scrolled out of the visible page gives up its focus
                    if (v instanceof MyEditText && v.equals(getCurrentFocus())) {
                        View page = getCurrentPageView();
                        if (page != null) {
                            Rect rect = new Rect();
                            page.getHitRect(rect);
                            if (!v.getLocalVisibleRect(rect)) {
                                ((TextView) v).clearFocus();
                            }
                        }
                    }
                    TextView textView = (TextView) v;
                    textView.setText(sValue);
                    // The style from attribute 24 is applied only for code 10, and only when a
                    // movement method is set and attributes 24 and 78 both exist.
                    if (actionCode == 10 && textView.getMovementMethod() != null
                            && GetApi().getAttribute(lInstanceId, 24) != null
                            && GetApi().getAttribute(lInstanceId, 78) != null) {
                        applyStyle(v, table, lInstanceId, 24);
                    }
                    if (actionCode == CONTROL_LABEL) {
                        // Only code 9 turns links in the text into links.
                        linkifyText(lInstanceId, textView, sValue);
                    }
                    applyLayoutWidth(v, table, lInstanceId);
                }
                break;
            }

            // Combo box
            case 11: {
                MultiSelectSpinner mySpinner = null;
                Spinner spinner = null;
                if ((v instanceof MultiSelectSpinner)) {
                    mySpinner = (MultiSelectSpinner) v;
                }
                // A multi-select spinner with a custom adapter shows the value as its placeholder.
                // Any other view must be a Spinner with an ArrayAdapter<String> and an
                // ItemSelectionListener.
                if (mySpinner != null && mySpinner.customAdapter) {
                    mySpinner.setPlaceholder(GetApi().getInstanceValue(lInstanceId));
                    applyLayoutWidth(v, table, lInstanceId);
                } else {
                    spinner = (Spinner) v;
                    ArrayAdapter<String> spinnerArrayAdapter = (ArrayAdapter<String>) spinner.getAdapter();
                    String val = GetApi().getInstanceValue(lInstanceId);
                    if (val != null) {

                        final ItemSelectionListener sl = (ItemSelectionListener) spinner.getOnItemSelectedListener();
                        // lastSelection is set before setSelection, so the listener already holds
                        // the new value when any selection callback runs. A null value leaves both
                        // selection and style unchanged.
                        sl.lastSelection = val;
                        spinner.setSelection(spinnerArrayAdapter.getPosition(val));

                        applyLayoutWidth(v, table, lInstanceId);
                    }
                }

                break;
            }

            // Date Button
            case 12: {
                updateDateButton(lInstanceId, (Button) v);
                break;
            }

            // Button time
            case 13: {
                bindTimeButton(lInstanceId, (Button) v);
                break;
            }

            case 17: {
                final String value = GetApi().getInstanceValue(lInstanceId);
                TextView textView = (TextView) v;
                textView.setText(value != null ? value : "");
                applyLayoutWidth(v, table, lInstanceId);
                break;
            }

            case 29: {
                final long progress = GetApi().getValueLong(lInstanceId);
                // Views that are not OffsetSeekBar ignore the value.
                if (v instanceof OffsetSeekBar) {
                    final OffsetSeekBar offsetSeekBar = (OffsetSeekBar) v;
                    offsetSeekBar.setOffsetProgress(progress);
                }
                break;
            }

            // Rich Text
            case 32: {
                final MyRichTextView rich = (MyRichTextView) v;
                String sVal = GetApi().getValueRichTextHtml(lInstanceId);
                // A null rich text keeps the current content.
                if (sVal != null) {
                    rich.setContent(sVal);
                }
                break;
            }

            case 15:
            case 18:
            case 25: {

                // The previous image is released before the new one is decoded.
                releaseImageView(v);

                // Image refresh
                Pair<Boolean, Pair<Bitmap, Drawable>> result
                        = decodeImageForView(v, table, lInstanceId, false, -1);
                boolean bImageLoaded = result.first;
                Bitmap bitmap = result.second.first;
                Drawable drawable = result.second.second;

                final boolean isAspectRatio = (v instanceof StateImageView);

                if (actionCode == 25) { // Signature

                    if (!(v instanceof SignatureView)) {
                        LogE("MobileTogetherWorkingActivity","updateValue: Control is not a signature");
                        return;
                    }
                    SignatureView c = (SignatureView) v;
                    if (!bImageLoaded) {
                        // No signature yet: start with an empty bitmap of the configured size
                        int[] sizeDip = getSignatureSize(lInstanceId);
                        // With no stored signature, a blank bitmap of the configured size is used.
                        // Assigning it to bitmap keeps the not-found branch below from running.
                        c.replaceBitmap(sizeDip[0], sizeDip[1]);
                        bitmap = c.getBitmap();
                    } else if (bitmap != null) {
                        // copy(ARGB_8888, true) gives the signature its own mutable bitmap,
                        // separate from the decoded one.
                        c.setBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    }
                }

                // Handle image not found:
                if (bitmap == null && drawable == null && !bImageLoaded) {
                    // An instance listed in changedInstanceIds is still reloading and gets the
                    // loading animation. Any other missing image gets the not-found icon.
                    boolean isLoading = false;
                    if (changedInstanceIds != null) {
                        for (int i = 0; !isLoading && i < changedInstanceIds.length; i++) {
                            isLoading = changedInstanceIds[i] == lInstanceId;
                        }
                    }
                    try {
                        if (isLoading) {
                            ((ImageView) v).setImageResource(R.drawable.bitmap_loading_anim);
                            ((AnimationDrawable) (((ImageView) v).getDrawable())).start();
                            if (v instanceof StateImageView) {
                                 ((StateImageView) v).loading = true;
                            }
                        } else {
                            // Not found/ Not loading: use bitmap not found:
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bitmapnotfound);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogE("Error on loading bitmap not found/reloading");
                    } catch (OutOfMemoryError er) {
                        er.printStackTrace();
                        LogE("Error on loading bitmap not found/reloading");
                    }
                }

                if (bitmap != null || drawable != null || isAspectRatio || !bImageLoaded) {
                    // Clear control with current style (if any)
                    v.setBackgroundResource(0);

                    final ImageView imageView = (ImageView) v;
                    // Stays true when there is no current bitmap to compare, so a table is then
                    // remeasured.
                    boolean sizeChanged = true;
                    if (table != null) {
                        // Check if the bitmap was different from what is in the control

                        Bitmap currentBitmap = null;
                        if ((imageView instanceof SignatureView)) {
                            SignatureView c = (SignatureView) imageView;
                            currentBitmap = c.getBitmap();
                        } else {
                            Drawable d = imageView.getDrawable();
                            if (d != null && d instanceof BitmapDrawable) {
                                BitmapDrawable b = (BitmapDrawable) d;
                                currentBitmap = b.getBitmap();
                            }
                        }

                        if (currentBitmap != null) {
                            // Aspect-ratio views compare against their fixed size, not the new
                            // bitmap.
                            if (isAspectRatio) {
                                sizeChanged =
                                        currentBitmap.getWidth() != ((AspectRatioImageView) imageView).fixedWidth
                                                || currentBitmap.getHeight() != ((AspectRatioImageView) imageView).fixedHeight;

                            } else {
                                sizeChanged = currentBitmap.getWidth() != bitmap.getWidth()
                                        || currentBitmap.getHeight() != bitmap.getHeight();
                            }
                        }
                    }

                    // Set bitmap to control
                    if ((!isAspectRatio && bImageLoaded) || bitmap != null) {
                        setImageViewContent(imageView, bitmap, drawable, lInstanceId);
                    }

                    // A table is never remeasured while it is measuring. With a pending list, each
                    // table is added once and left for the caller. Otherwise it is remeasured now,
                    // with focus saved first and scroll restored after.
                    if (table != null && !table.measuring && sizeChanged) {
                        if (pendingRemeasureTables != null) {
                            if (!pendingRemeasureTables.contains(table)) {
                                pendingRemeasureTables.add(table);
                            }
                        } else if (getCurrentPageView() != null) {
                            // Save focus before resize so we can restore:
                            saveFocusState(true, null, false);

                            table.requestRemeasure();
                            // Restore focus and cursor pos

                            restoreScrollPosition(false, false);
                        }
                    }
                }

                // false asks for the short-click action and true for the long-click action.
                if (GetApi().hasClickAction(lInstanceId, false)) {
                    v.setOnClickListener(getViewClickListener());
                }

                if (GetApi().hasClickAction(lInstanceId, true)) {
                    v.setOnLongClickListener(getLongClickListener());
                }

                break;
            }
        }

        inUpdateValue = false;
    }

    /**
     * Returns true when the caller may go on. With the permission granted, startLocationTracking
     * decides. Without it and outside playback, the permission is requested with code 6, the
     * instance is kept in locationProviderToStart for the result, and false is returned.
     * During playback, error 7 is reported and true is returned.
     */
    boolean ensureLocationPermission(long lInstanceId, boolean isSilent) {
        boolean isGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED;
        if (isGranted) {
            if (!startLocationTracking(lInstanceId, isSilent))
                return false;
        }
        else {
            finishIfIdle(isSilent);
            if (!hasCurrentStep()) {
                locationProviderToStart = lInstanceId;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        6);
                return false;
            }
            doPlaybackHandleError(7);
        }

        return true;
    }

    int[] getSignatureSize(long instanceId) {
        int [] defaultSize = getDefaultMediaSize();
        // Both attribute reads share one static buffer. Each result is taken out of size[0] before
        // the next read overwrites it.
        final long[] size = longBuffer;
        // Attribute 59 gives the first entry and 60 the second. Each one falls back to its own
        // default entry, so one can be set while the other stays default.
        return new int[]{
                GetApi().getLongAttribute(instanceId, 59, size) ? (int) size[0] : defaultSize[0],
                GetApi().getLongAttribute(instanceId, 60, size) ? (int) size[0] : defaultSize[1]};
    }

    /**
     * Tears down the running workflow: it stops tasks, clears the provider and NFC flags, and
     * releases media and views. Then it removes the workflow, closes the solution and only after
     * that clears the key.
     */
    void finishWorkflow(boolean isFinite) {

        stopTimer();
        stopNdefPush(true);

        WorkflowState state = getWorkflow();
        if (state != null) {
            state.setProviderId(-1L);
            state.setNfcFlags(false, false);
        }

        releasePlayers();
        releaseVideoPlayer();
        // Dispose media player
        disposeMainPlayer(true);
        clearAllViews();

        HttpRequestSender.resetLastResponse();

        // Last, set flag that the list of draft files should be refreshed in MainActivity.onResume()
        MobileTogetherActivity.SetRefreshDesignFileListOnResume(true);

        showPendingErrorMessage();

        // cleanUpWorkflow runs only for a finite workflow.
        if (isFinite)
            releasePurchaseHelper();


        WorkflowManager.getInstance().removeWorkflow(m_nWorkflowKey);
        GetApi().unInitialize();
        m_nWorkflowKey = 0L;

        // A pending finish request reopens MobileTogetherActivity only in a non-customized app and
        // only if that activity is not already created. The request flag is then cleared.
        if (finishRequested && !MobileTogetherAppBase.GetInstance().IsAppCustomized())
        {
            if (!MobileTogetherActivity.IsCreated()) {
                Intent intent = MobileTogetherAppBase.GetInstance().GetIntentForMobileTogetherActivity(MobileTogetherActivityBase.s_m_oApplicationContext);
                if (intent!=null) {
                    startActivity(intent);
                }
            }
            finishRequested=false;
        }
    }

    /**
     * false when no text-to-speech controller exists.
     */
    boolean hasFeature(String ttsFeature) {
        return contentHelper != null && contentHelper.isLanguageSupported(ttsFeature);

    }

    private static int requestSequence = 1;

    private long numRows = -1L;

    void executePlaybackStep() {
        LogI("DoPlayback_ExecuteNextStep: Begin step " + currentStepIndex);

        if (currentStepIndex >= 0) {
            MobileTogetherCoreAPI api = GetApi();
            if (!api.playbackStepAvailable(currentStepIndex)) {
                LogE("DoPlayback_ExecuteNextStep: Unexpectedly missing playback step");
            } else {
                LogI("DoPlayback_ExecuteNextStep: Play back the step...");
                int actionIndex = api.getPlaybackStepType(currentStepIndex);
                // Step types map onto ControlUpdateKind by ordinal, so the enum order must match
                // the numbering the core uses. Inserting or reordering a constant shifts every
                // later type. Values at or past the end are logged and the step is skipped.
                if (actionIndex >= ControlUpdateKind.values().length) {
                    LogE("ExecutePlaybackStep: Unexpected playback type " + actionIndex);
                } else {
                    ControlUpdateKind action = ControlUpdateKind.values()[actionIndex];

                    long instanceId = api.getPlaybackStepInstanceData(currentStepIndex);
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
                                                if (cs.aligned)
                                                    reason = 2;
                                                else if (!cs.verticallyAligned)
                                                    reason = 3;
                                                else
                                                    reason = -1;

                                                if (GetApi().playbackModeScrollToControls()) {
                                                    // The same cell is still highlighted, so only the
                                                    // 700 ms restore timer is restarted. Capturing its
                                                    // colour again would record the red highlight as the
                                                    // original.
                                                    if (highlightRestore != null && highlightRestore.layout != null && highlightRestore.cellHandle == instanceId && highlightRestore.layout.equals(layout)) {
                                                        highlightHandler.removeCallbacks(highlightRestore);
                                                        highlightHandler.postDelayed(highlightRestore, 700);
                                                    } else {
                                                        // A different control is still highlighted, so its
                                                        // restore runs now to give it back its colour before
                                                        // the new highlight starts.
                                                        if (highlightRestore != null) {
                                                            highlightHandler.removeCallbacks(highlightRestore);
                                                            highlightRestore.run();
                                                        }
                                                        // Saved before painting, so DelayedViewUpdate can
                                                        // put the cell's own colour back after 700 ms. Alpha
                                                        // 127 of 255 makes the red about half transparent.
                                                        int textColor = cs.getLineStep();
                                                        // Cells are drawn by the layout, not by views of
                                                        // their own, so the layout must be invalidated to
                                                        // show the new colour.
                                                        layout.setCellBackground(instanceId, Color.argb(127, 255, 0, 0));
                                                        layout.invalidate();
                                                        highlightHandler = new Handler();
                                                        highlightRestore = new DelayedViewUpdate(layout, instanceId, textColor);
                                                        highlightHandler.postDelayed(highlightRestore, 700);
                                                    }

                                                    // cs.padding are in the layout's scrolled content
                                                    // space. Adding the layout position and subtracting
                                                    // its scroll gives parent coordinates: left 40,
                                                    // layout left 10, scrollX 30 gives 20.
                                                    Rect r = new Rect(cs.padding);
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
                                if (highlightRestore != null && highlightRestore.view != null && highlightRestore.view.equals(view)) {
                                    highlightHandler.removeCallbacks(highlightRestore);
                                    highlightHandler.postDelayed(highlightRestore,  700);
                                } else {
                                    if (highlightRestore != null) {
                                        highlightHandler.removeCallbacks(highlightRestore);
                                        highlightRestore.run();
                                    }
                                    // Kept so DelayedViewUpdate can restore the exact drawable,
                                    // not just a colour, once the highlight ends.
                                    Drawable backgroundDrawable = view.getBackground();
                                    view.setBackgroundColor(Color.argb(127, 255, 0, 0));
                                    highlightHandler = new Handler();
                                    highlightRestore = new DelayedViewUpdate(view, backgroundDrawable);
                                    highlightHandler.postDelayed(highlightRestore, 700);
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
                                showMarkerForCurrentStep(instanceId, view);
                                break;
                            }
                            case k_nSetValueText: {
                                handleTextInput(instanceId, view);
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
                                executeSubmitButtonPressed();
                                break;
                            }
                            case k_nTabChange: {
                                showCurrentTab();
                                break;
                            }
                            case k_nSnapshot: {
                                abortPlaybackAndRefresh();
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
                                onOptionsItemSelectedRefresh();
                                break;
                            }
                            case k_nScanBarcodeResult: {
                                applyCurrentStep();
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

    void restoreTimePickerState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            pickerHour = savedInstanceState.getInt("hour");
            pickerMinute = savedInstanceState.getInt("minute");
            setDefaultTime = savedInstanceState.getBoolean("setDefaultTime");

            // 0 means the date state has not been loaded yet, so it is fetched only once.
            if (dateStateLong == 0)
                dateStateLong = GetApi().loadInstanceDataInfo(INFO_KEY_PICKER_CONTROL);
        }
    }

    void bindTimeButton(long instanceId, Button view) {
        if (view == null)
            return;

        int[] timeArray = intPairBuffer;
        String timeString = GetApi().getValueTime(instanceId, timeArray);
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
            String outputText = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(c.getTime());
            view.setText(outputText);
        }
        else
            view.setText(timeString);

        // applyLayoutWidth does nothing when the button sits inside a CanvasLayout.
        CanvasLayout p = findContainerOf(view);
        applyLayoutWidth(view, p, instanceId);
    }
    private static final int ACTION_FIVE = 5;
    private static final int ACTION_SIX = 6;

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
        GetApi().setPlaybackChooseImageResult(currentStepIndex);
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

    void linkifyText(long instanceId, TextView boundTextView, String label) {
        int detectSetting = GetApi().labelLinkDetection(instanceId);
        if (detectSetting == 0)
            return;

        // 0 turns link detection off. 2 finds only links meant for a browser; any other value
        // finds them all.
        boolean browserOnly = detectSetting == 2;
        int linkCount = GetApi().getLabelLinkCount(instanceId, label, browserOnly);
        if (linkCount > 0) {
            SpannableString ss = SpannableString.valueOf(label);

            for (int i = 0; i < linkCount; i++) {
                // These calls take no instance id, so they refer to the links found by the
                // labelLinkCount call above. They must stay right after it. Offsets index into
                // label.
                int linkBegin = GetApi().labelLinkBeginOrEnd(i, true);
                int linkEnd = GetApi().labelLinkBeginOrEnd(i, false);

                String linkUrl = GetApi().getLabelLinkUrl(i);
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
	private static final int DEFAULT_MODE = 0;
	private static final int STYLE_VISIBLE = 2;
	private static final int CONTROL_TABLE = 3;
	private static final int PICTURE_FROM_DATA = 4;
	private static final int ICON_SHARE = 5;
	private static final int STYLE_TEXT_ALIGN = 24;
	private static final int STYLE_SELECTED = 93;
	private static final int STYLE_TEXT = 7;
	private static final int STYLE_MARGIN = 28;
	static final int CONTROL_CHECK = 2;
	private static final int STYLE_FONT_SIZE = 12;
	static final int FIRST_INDEX = 0;
	private static final int STYLE_BACKGROUND_COLOR = 18;
	static boolean sMediaFlag;
	static final int SIZE_MODE_MEASURED = 2;
	static final int MARGIN_COUNT = 4;
	static SharedResources sSharedResources;
	/**
	 * Scratch arrays shared by every call and every instance of this class. A value read into one
	 * must be copied out before any other call fills the same array, including the nested
	 * applyStyle calls.
	 */
	static final int[] pairBuffer = new int[2];
	static final int[] rectBuffer = new int[4];
	private final UpdateTracker updateTracker = new UpdateTracker();
	private int pendingRequestCode = -1;
	boolean layoutDirty = false;
	Dialog activeDialog = null;
	private byte[] pendingData = null;
	private String pendingFileName = null;
	boolean hintColorSaved = false;
	int defaultHintColor = 0;
	/**
	 * Original backgrounds keyed by instance id. Each is captured the first time a colour is
	 * applied, so clearing the colour can restore it.
	 */
	final LongSparseArray<Drawable> savedBackgrounds = new LongSparseArray<>();
	/**
	 * Default text colours are keyed by control type, not by instance. The first TextView of each
	 * type seen fixes the restore colour for all controls of that type.
	 */
	final LongSparseArray<Integer> savedTextColors = new LongSparseArray<>();
	final LongSparseArray<Integer> savedDisabledTextColors = new LongSparseArray<>();
	/**
	 * Keyed by control type, with selected type 17 controls stored under type + 10000.
	 */
	final LongSparseArray<Rect> savedPaddings = new LongSparseArray<>();
	/**
	 * Set while ellipsize re-applies font size and size, so the size style does not cascade into
	 * re-aligning the view.
	 */
	boolean suppressLayoutCascade = false;
	boolean busy = false;
	boolean loadingShown = false;
	boolean keyboardShown = false;
	PendingDialog pendingDialog = null;
	PendingPrompt pendingPrompt = null;
	private long[] pendingImageIds = null;
	/**
	 * Each flag is set once per activity, so the permission request and the GPS dialog appear at
	 * most once.
	 */
	private boolean locationPermissionRequested = false;
	private boolean gpsDialogShown = false;

	/**
	 * Applies one style id to one control. With a null view and a non-null canvas, the value goes
	 * to the canvas cell, which is then invalidated. Integer.MIN_VALUE is what the clearing paths
	 * here hand to adapters and canvases.
	 */
	void applyStyle(View view, CanvasLayout canvas, long instanceId, int style) {
		switch (style) {
			case 2: { // visible
				boolean[] bvalue = boolBuffer;
				int visibility = View.VISIBLE;
				// A missing visible value keeps the control shown; only an explicit false hides
				// it.
				if (GetApi().getStyleBool(instanceId, 2, bvalue)) {
					if (!bvalue[0]) {
						visibility = View.GONE;
					}
				}
				if (view == null && canvas != null) {
					canvas.setCellVisible(instanceId, visibility == View.VISIBLE);
					canvas.invalidate();
				} else if (view != null) {
					boolean willChangeVisibility = view.getVisibility() != visibility;
					ViewParent pview = view.getParent();
					// Wrappers around the control are hidden too. A HorizontalScrollView two
					// levels up takes precedence over the direct wrapper.
					if (pview != null && (pview instanceof FixedHeightScrollView || pview instanceof HorizontalScrollView)) {
						if (pview.getParent() != null && pview.getParent() instanceof HorizontalScrollView) {
							((View) pview.getParent()).setVisibility(visibility);
						} else {
							((View) pview).setVisibility(visibility);
						}
					}
					// Inside a GridLayout the grid is toggled in place of the control itself.
					if (pview != null && pview instanceof GridLayout) {
						((View) pview).setVisibility(visibility);
					} else {
						view.setVisibility(visibility);
					}
					// Re-apply size dependent styles when the view becomes visible again
					if (visibility == View.VISIBLE && willChangeVisibility && view instanceof BorderedView)
						applyStyle(view, canvas, instanceId, 54);
					if (visibility == View.VISIBLE && willChangeVisibility && view instanceof PathDrawingView)
						applyStyle(view, canvas, instanceId, 53);
					if (visibility == View.VISIBLE && willChangeVisibility && view instanceof MyRichTextView)
						applyStyle(view, canvas, instanceId, 85);
					// A hidden canvas drops its child views and a hidden video releases its
					// player, so both are rebuilt when shown again.
					if (visibility == View.GONE && view instanceof CanvasLayout) {
						((CanvasLayout) view).removeAllViews();
					}
					if (visibility == View.GONE && view instanceof MyVideoView) {
						((MyVideoView) view).releasePlayer();
						((MyVideoView) view).setVideoURI(null);
					}
				}
				break;
			}

			case 6: { // value
				final long apiValueInstanceId;
				apiValueInstanceId = GetApi().getControl(instanceId);
				// Zero means no control is bound, and nothing is rebuilt.
				if (apiValueInstanceId != 0) {
					updateControlValue(view, canvas, instanceId, GetApi().getControlType(apiValueInstanceId), null);
				}
				break;
			}
			case 7: { // text
				final String text;
				String value = GetApi().getStyleString(instanceId, style);
				// A missing text is shown as empty, never as the previous text.
				if (value == null)
					text = "";
				else
					text = value;
				if (view == null && canvas != null) {
					canvas.setCellText(instanceId, text);
					canvas.invalidate();
				} else if (view instanceof TextView) {
					((TextView) view).setText(text);
					long enumId;
					enumId = GetApi().getControl(instanceId);
					// Control type 9 additionally gets its links made clickable.
					if (GetApi().getControlType(enumId) == CONTROL_LABEL) {
						linkifyText(instanceId, ((TextView) view), text);
					}
				}
				break;
			}

			case 9: { // ellipsize
				boolean isEllipsize = GetApi().isTextSizeAutoFitEllipsis(instanceId);
				boolean hasEllipsize = GetApi().getStyleFlag(instanceId, 9);
				// The ellipsize is written when it is on or when the flag is absent. With the flag
				// set and ellipsizing off, the current setting is kept.
				if (isEllipsize || !hasEllipsize) {
					if (view == null && canvas != null) {
						canvas.setEllipsize(instanceId, isEllipsize);
						canvas.invalidate();
					}
					else if (view instanceof TextView) {
						((TextView) view).setEllipsize(isEllipsize ? TextUtils.TruncateAt.END : null);
					} else if (view instanceof Spinner) {
						AbsSpinner spinner = (AbsSpinner) view;
						if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
							((CheckableSpinnerAdapter) (spinner.getAdapter())).ellipsize = isEllipsize;
						}
					}
				}
				// Without the flag, font size and size are applied again, with
				// suppressLayoutCascade blocking the alignment restyling the size style would
				// otherwise trigger.
				if (!hasEllipsize) {
					suppressLayoutCascade = true;
					applyStyle(view, canvas, instanceId, 12);
					applyStyle(view, canvas, instanceId, 41);
					suppressLayoutCascade = false;
				}
				break;
			}
			case 11: { // enabled
				boolean[] bval = boolBuffer;
				// Disabled only on an explicit false; a missing value means enabled.
				boolean disabled = GetApi().getStyleBool(instanceId, 11, bval) && !bval[0];
				if (view == null && canvas != null) {
					canvas.setCellEnabled(instanceId, !disabled);
					canvas.invalidate();
					return;
				}
				long enumId = GetApi().getControl(instanceId);
				int type = GetApi().getControlType(enumId);
				if (view != null) {
					view.setEnabled(!disabled);
					// Type 10 also loses focusability when disabled.
					if (type == 10) {
						view.setFocusable(!disabled);
						view.setFocusableInTouchMode(!disabled);
					}
				}
				// The keyboard style takes the disabled state, so it is reapplied here, with a
				// missing keyboard value treated as 0.
				if (type == 10) {
					long[] i = longBuffer;
					if (!GetApi().getStyleLong(instanceId, 19, i)) {
						i[0] = 0;
					}

					applyKeyboardStyle(((TextView) view), (int) i[0], disabled);
					// Password inputs skip setSingleLine, so their input type stays as the
					// keyboard style left it.
					if ((((TextView) view).getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0) {
						((TextView) view).setSingleLine(!(GetApi().getStyleBool(instanceId, 39, bval) && bval[0]));
					}
				}
				if (type == 11) {
					int[] colour = colorBuffer;
					// Without an explicit font colour, a disabled type 11 spinner takes the
					// platform's disabled colour from a fresh TextView, falling back to the fixed
					// colour. Enabled resets it to Integer.MIN_VALUE.
					if (!GetApi().getStyleColor(instanceId, 16, colour)) {
						CheckableSpinnerAdapter adapter = (CheckableSpinnerAdapter) ((Spinner) view).getAdapter();
						if (disabled) {
							int[] stateSet = {-android.R.attr.state_enabled};
							adapter.textColor = new TextView(this).getTextColors().getColorForState(stateSet, Color.parseColor("#00555A"));
						} else {
							adapter.textColor = Integer.MIN_VALUE;
						}
						adapter.notifyDataSetChanged();
					}
				}
				if (type == 25) {
					((SignatureView) view).touchEnabled = GetApi().getStyleFlag(instanceId, 11);
				}
				if (type == 17) {
					int picSize = GetApi().getPictureType(instanceId);
					// Picture types of 1000 and above are folded back, so 1004 is handled as 4.
					// Only type 4 is dimmed to half opacity when disabled.
					if (picSize >= 1000) {
						picSize -= 1000;
					}
					if (picSize == 4)
						view.setAlpha(disabled ? 0.5f : 1.0f);
				}
				break;
			}

			case 12: { // font size
				int cfv = GetApi().getTextSize(instanceId);
				int pixelSize = 0;
				int id;
				// Negative values are pixel sizes: -14 becomes 14 px converted to sp. Values 1 to
				// 5 select cachedViewStates[0..4] through the step fields. Zero and anything above
				// 5 use the default size.
				if (cfv < 0) {
					pixelSize = -cfv;
					id = -1;
				} else if (cfv == 1) {
					id = textSizeIndexSmallest;
				} else if (cfv == 2) {
					id = textSizeIndexSmall;
				} else if (cfv == 3) {
					id = textSizeIndexMedium;
				} else if (cfv == 4) {
					id = textSizeIndexLarge;
				} else if (cfv == 5) {
					id = textSizeIndexLargest;
				} else {
					id = -1;
				}

				float textSize;
				float textSizePixel;
				if (pixelSize != 0) {
					textSize = getPxToSp(pixelSize);
					textSizePixel = textSize;
				} else if (id == -1) {
					textSize = getDefaultTextSize();
					id = textSizeIndexMedium;
					// The default path passes -1 to the spinner adapter instead of the default
					// size, while the canvas gets the default index.
					textSizePixel = -1;
				} else {
					final SizeInfo sizeInfo = cachedViewStates[id];
					textSize = sizeInfo.textSize;
					textSizePixel = textSize;
				}

				if (view == null && canvas != null) {
					// The canvas works with size indexes, so a pixel size is mapped to an index
					// first.
					canvas.setFontSize(instanceId, pixelSize != 0 ? findTextSizeIndex(textSize) : id);
					canvas.invalidate();
					return;
				}
				if (view instanceof TextView) {
					((TextView) view).setTextSize(textSize);
				} else if (view instanceof Spinner) {
					AbsSpinner spinner = (AbsSpinner) view;
					if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
						((CheckableSpinnerAdapter) (spinner.getAdapter())).textSize = textSizePixel;
						((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();

						// With style flag 9 set, the multi-select spinner's own text size is
						// updated too.
						if (GetApi().getStyleFlag(instanceId, 9)) {
							CanvasLayout.setSpinnerTextSize((MultiSelectSpinner) view, textSizePixel);
						}
					}
				}
				break;
			}
			case 13: { // underline
				boolean[] bval = boolBuffer;
				// An unset underline means no underline.
				if (!GetApi().getStyleBool(instanceId, 13, bval))
					bval[0] = false;
				boolean underline = bval[0];
				if (view == null && canvas != null) {
					canvas.setUnderline(instanceId, underline);
					canvas.invalidate();
					return;
				}
				if (view instanceof TextView) {
					TextView d = (TextView) view;
					// Only the underline bit of the paint flags changes; strike-through and other
					// flags are kept.
					d.setPaintFlags(underline ? d.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG : d.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
				} else if (view instanceof Spinner) {
					AbsSpinner spinner = (AbsSpinner) view;
					if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
						((CheckableSpinnerAdapter) (spinner.getAdapter())).underline = underline;
						((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
					}
				}
				break;
			}
			case 14: { // strike-through
				boolean[] bval = boolBuffer;
				if (!GetApi().getStyleBool(instanceId, 14, bval))
					bval[0] = false;
				boolean strikeThrough = bval[0];
				if (view == null && canvas != null) {
					canvas.setStrikeThrough(instanceId, strikeThrough);
					canvas.invalidate();
					return;
				}
				if (view instanceof TextView) {
					TextView d = (TextView) view;
					d.setPaintFlags(strikeThrough ? d.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG : d.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				}
				break;
			}
			case 15: { // hint
				String text = GetApi().getStyleString(instanceId, 15);
				String hint = (text != null) ? text : "";
				if (view instanceof TextView) {
					((TextView) view).setHint(hint);
				} else if (view instanceof MyRichTextView) {
					((MyRichTextView) view).setHint(hint);
				}
				break;
			}
			case 16: { // font colour
				long controlId = GetApi().getControl(instanceId);
				int type = GetApi().getControlType(controlId);
				long key = type;
				// The index is read before the put below. On the first call for a type it stays
				// negative, so the no-colour branch leaves the TextView's colour alone.
				int saved = savedTextColors.indexOfKey(key);
				if (saved < 0 && view instanceof TextView) {
					int[] colors = { -android.R.attr.state_enabled };
					int currentColorNormal = ((TextView) view).getTextColors().getDefaultColor();
					int currentColorDisabled = ((TextView) view).getTextColors().getColorForState(colors, currentColorNormal);

					savedTextColors.put(key, currentColorNormal);
					savedDisabledTextColors.put(key, currentColorDisabled);
				}

				int[] colour = colorBuffer;
				boolean hasColor = GetApi().getStyleColor(instanceId, 16, colour);
				if (hasColor) {

					int color = MobileTogetherActivityBase.GetColorFromRGB(colour);
					if (view == null && canvas != null) {
						canvas.setTextColor(instanceId, color);
						canvas.invalidate();
					} else if (view instanceof TextView) {
						((TextView) view).setTextColor(color);
					} else if (view instanceof Spinner) {
						AbsSpinner spinner = (AbsSpinner) view;
						if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
							((CheckableSpinnerAdapter) (spinner.getAdapter())).textColor = color;
							((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
						}
					}

				} else if (view == null && canvas != null) {
					canvas.setTextColor(instanceId, s_m_LabelTextColor);
					canvas.invalidate();
				} else if (view instanceof TextView) {
					// The restored colour follows the view's current enabled state, so a disabled
					// view gets the captured disabled colour.
					if (saved >= 0) {
						if (view.isEnabled()) {
							((TextView) view).setTextColor(savedTextColors.valueAt(saved).intValue());
						} else
							((TextView) view).setTextColor(savedDisabledTextColors.valueAt(saved).intValue());
					}
				} else if (view instanceof Spinner) {
					AbsSpinner spinner = (AbsSpinner) view;
					if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
						((CheckableSpinnerAdapter) (spinner.getAdapter())).textColor = Integer.MIN_VALUE;
						((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
					}
				}

				boolean isMultiBox = view instanceof Spinner && ((Spinner) view).getAdapter() instanceof CheckableSpinnerAdapter;
				if (isMultiBox) {
					((MultiSelectSpinner) view).setNoBackground(hasColor);
				}
				// Background drawables for multi-select spinners and MyEditText are rebuilt after
				// every font colour change.
				if (view instanceof Spinner && ((Spinner) view).getAdapter() instanceof CheckableSpinnerAdapter ||
						view instanceof MyEditText) {
					setBackgroundDrawableForInstance(view, instanceId);
				}

				break;
			}
			case 17: // hint colour
				if (view instanceof TextView) {
					// The first TextView's hint colour is kept once for the whole activity. It is
					// used whenever any hint colour is cleared.
					if (!hintColorSaved) {
						hintColorSaved = true;
						defaultHintColor = ((TextView) view).getCurrentHintTextColor();
					}
					int[] colour = colorBuffer;
					if (GetApi().getStyleColor(instanceId, 17, colour)) {
						((TextView) view).setHintTextColor(GetColorFromRGB(colour));
					} else {
						((TextView) view).setHintTextColor(defaultHintColor);
					}
				}
				break;
			case 18: { // background colour
				long enumId = GetApi().getControl(instanceId);
				int type = GetApi().getControlType(enumId);
				final int[] rgb = colorBuffer;
				if (GetApi().getStyleColor(instanceId, 18, rgb)) {

					// The original background is captured only on the first coloured apply per
					// instance. Type 2 takes it from the enclosing WorkingScrollView.
					if (view != null && savedBackgrounds.indexOfKey(instanceId) < 0) {
						if (type == 2)
							savedBackgrounds.put(instanceId, findContainerHost(view).getBackground());
						else
							savedBackgrounds.put(instanceId, view.getBackground());
					}
					int colour = MobileTogetherActivityBase.GetColorFromRGB(rgb);
					// Table controls colour their cells through the canvas instead of the view
					// background.
					if ((type == 3) && (view instanceof CanvasLayout)) {
						((CanvasLayout) view).setTableCellBackground(instanceId, colour);
					} else if (view == null && canvas != null) {
						canvas.setCellBackground(instanceId, colour);
						canvas.invalidate();
					} else {
						boolean isSpinner = view instanceof Spinner && ((Spinner) view).getAdapter() instanceof CheckableSpinnerAdapter;
						boolean isEditText = view instanceof MyEditText;
						boolean isSignature = view instanceof SignatureView && !GetApi().hasChartOrImage(instanceId);
						if (isSpinner) {
							MultiSelectSpinner ss = ((MultiSelectSpinner) view);
							if (ss != null) {
								ss.setFillColor(colour);
							}
						} else if (isEditText) {
							((MyEditText) view).highlight(colour);
						} else if (isSignature) {
							// Signature views without a fixed background are re-added to show the
							// new colour, but only while attached to a parent.
							if (view.getParent() != null)
								updateControlValue(view, canvas, instanceId, type, null);
						} else {
							if (type == 16 || type == 24)
								applyCheckState(view, instanceId);
							// The background is copied and mutated before tinting. Drawables from
							// the same resource share state, so a filter on the shared one would
							// tint every view using it.
							if (type == 17 && view.getBackground() != null) {
								Drawable bg = view.getBackground().getConstantState().newDrawable();
								bg.mutate();
								bg.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
								view.setBackground(bg);
							} else {
								view.setBackgroundColor(colour);
							}
						}
						// Type 2 also colours its scroll host.
						if (type == 2) {
							WorkingScrollView sv = findContainerHost(view);
							sv.setBackgroundColor(colour);
						}
						if (isSpinner) {
							Spinner spinner = ((Spinner) view);
							((CheckableSpinnerAdapter) (spinner.getAdapter())).backgroundColor = colour;
							((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
						}
					}
				} else {
					// Table cells are cleared only when the table has cell colours.
					if ((type == 3) && (view instanceof CanvasLayout) && ((CanvasLayout) view).cellBackground != null) {
						((CanvasLayout) view).clearCellBackground(instanceId);
					} else if (view == null && canvas != null) {
						canvas.setCellBackground(instanceId, Integer.MIN_VALUE);
						canvas.invalidate();
					} else if (view != null) {
						// Without a captured background, meaning no colour was ever applied, the
						// view keeps what it has.
						int index = savedBackgrounds.indexOfKey(instanceId);

						if (index >= 0) {
							Drawable bg = savedBackgrounds.valueAt(index);
							view.setBackground(bg);
							if (type == 2) {
								WorkingScrollView sv = findContainerHost(view);
								sv.setBackground(bg);
							}
							if (view instanceof MyEditText) {
								((MyEditText) view).clearHighlight();
							} else if (view instanceof MultiSelectSpinner) {
								MultiSelectSpinner spinner = (MultiSelectSpinner) view;
								if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
									CheckableSpinnerAdapter adapter = (CheckableSpinnerAdapter) (spinner.getAdapter());
									spinner.hideBackground();
									adapter.backgroundColor = Integer.MIN_VALUE;
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
				if (view instanceof Spinner && ((Spinner) view).getAdapter() instanceof CheckableSpinnerAdapter ||
						view instanceof MyEditText) {
					setBackgroundDrawableForInstance(view, instanceId);
				}
				break;
			}
			case 19: // keyboard
				if (view instanceof TextView) {
					long[] keyboardType;
					keyboardType = longBuffer;
					if (!GetApi().getStyleLong(instanceId, 19, keyboardType)) {
						keyboardType[0] = 0;
					}
					boolean[] bval = boolBuffer;
					boolean dis = GetApi().getStyleBool(instanceId, 11, bval) && !bval[0];
					applyKeyboardStyle(((TextView) view), (int) keyboardType[0], dis);
				}
				break;
			case 20: { // bold
				boolean[] bval = boolBuffer;
				if (!GetApi().getStyleBool(instanceId, 20, bval))
					bval[0] = false;
				boolean isBold = bval[0];
				if (view == null && canvas != null) {
					canvas.setBold(instanceId, isBold);
					canvas.invalidate();
					return;
				}
				if (view instanceof TextView) {
					TextView t = (TextView) view;
					// Only the bold bit changes, and italic from the current typeface is kept.
					// Bold on an italic view gives BOLD + ITALIC = 3, i.e. BOLD_ITALIC. The family
					// is always reset to Typeface.DEFAULT.
					int s = (isBold ? Typeface.BOLD : Typeface.NORMAL) + (t.getTypeface() != null && t.getTypeface().isItalic() ? Typeface.ITALIC : 0);
					t.setTypeface(Typeface.DEFAULT, s);
				} else if (view instanceof Spinner) {
					AbsSpinner spinner = (AbsSpinner) view;
					if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
						((CheckableSpinnerAdapter) (spinner.getAdapter())).bold = isBold;
						((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
					}
				}
				break;
			}
			case 21: { // italic
				boolean[] bval = boolBuffer;
				if (!GetApi().getStyleBool(instanceId, 21, bval))
					bval[0] = false;
				boolean isItalic = bval[0];
				if (view == null && canvas != null) {
					canvas.setItalic(instanceId, isItalic);
					canvas.invalidate();
					return;
				}
				if (view instanceof TextView) {
					// Same as bold: only italic changes, and the current bold bit is kept.
					int typefaceStyle = (isItalic ? Typeface.ITALIC : 0)
							+ (((TextView) view).getTypeface() != null && ((TextView) view).getTypeface().isBold() ? Typeface.BOLD : 0);
					((TextView) view).setTypeface(Typeface.DEFAULT, typefaceStyle);
				} else if (view instanceof Spinner) {
					AbsSpinner spinner = (AbsSpinner) view;
					if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
						((CheckableSpinnerAdapter) (spinner.getAdapter())).italic = isItalic;
						((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
					}
				}
				break;
			}
			case 24: { // horizontal alignment
				if (view == null && canvas != null) {
					String sv = GetApi().getStyleString(instanceId, 24);
					Paint.Align align = Paint.Align.LEFT;
					// Only "left", "center" and "right" are recognised. Null, empty or any other
					// string leaves the cell left aligned.
					if (sv != null && sv.length() > 0) {
						switch (sv) {
							case "left":
								align = Paint.Align.LEFT;
								break;
							case "center":
								align = Paint.Align.CENTER;
								break;
							case "right":
								align = Paint.Align.RIGHT;
								break;
						}
					}
					canvas.setCellAlign(instanceId, align);
					canvas.invalidate();
					return;
				}
				ViewGroup.LayoutParams params = (view != null) ? view.getLayoutParams() : null;
				LinearLayout.LayoutParams linearLayoutParams = (params != null && params instanceof LinearLayout.LayoutParams) ? (LinearLayout.LayoutParams) params : null;
				boolean wrapWidth = linearLayoutParams != null && linearLayoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT;
				boolean textview = view instanceof TextView;
				boolean fillWidth = (textview || view instanceof MultiSelectSpinner) && GetApi().getSizeMode(instanceId, true) == 1;
				// Text that fills the width aligns through its own gravity: the vertical bits are
				// kept and the horizontal part replaced. The + works because the two bit groups
				// are disjoint. Wrap-width views align through the parent's layout gravity below.
				if (!wrapWidth && textview && fillWidth) {
					TextView t = (TextView) view;

					t.setGravity((t.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) + getHorizontalGravity(instanceId));

					// The re-attach is posted to the current thread's looper, so it runs after
					// this style pass returns.
					if (GetApi().getControlKind(instanceId) == CONTROL_LABEL && t.getMovementMethod() != null) {
						// Re-attach the link movement method after the gravity change
						t.setMovementMethod(null);
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
							}
						});
					}
					break;
				}
				// A filling multi-select spinner aligns its items through the adapter. Other
				// spinners fall through to layout gravity.
				if (!wrapWidth && view instanceof Spinner && fillWidth) {
					AbsSpinner spinner = (AbsSpinner) view;
					if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
						((CheckableSpinnerAdapter) (spinner.getAdapter())).horizontalGravity = getHorizontalGravity(instanceId);
						((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
						break;
					}
				}
				// Only LinearLayout children get a layout gravity; under other parents the style
				// has no effect.
				if (linearLayoutParams != null)
					linearLayoutParams.gravity = (linearLayoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) + getHorizontalGravity(instanceId);
				break;
			}
			case 25: // vertical alignment
				if (view == null && canvas != null) {
					String sv = GetApi().getStyleString(instanceId, 25);
					int align = Gravity.CENTER;
					// Only "top" and "bottom" are recognised; anything else centres the cell
					// vertically.
					if (sv != null && sv.length() > 0) {
						switch (sv) {
							case "top":
								align = Gravity.TOP;
								break;
							case "bottom":
								align = Gravity.BOTTOM;
								break;
						}
					}
					canvas.setVerticalAlign(instanceId, align);
					canvas.invalidate();
					return;
				}
				if (view instanceof TextView) {
					TextView t = (TextView) view;
					// Mask 7 keeps the horizontal gravity bits while the vertical part is
					// recomputed.
					t.setGravity((t.getGravity() & 7) + gravityFor(t, instanceId));
				} else if (view instanceof Spinner) {
					AbsSpinner spinner = (AbsSpinner) view;
					if (spinner.getAdapter() instanceof CheckableSpinnerAdapter) {
						((CheckableSpinnerAdapter) (spinner.getAdapter())).verticalGravity = gravityFor(null, instanceId);
						((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
					}
				}
				break;
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77: // margins
				// Every margin style rereads all four margins at once.
				applyMargins(view, instanceId, null);
				break;
			case 36: // text when checked
				if (view instanceof ToggleButton) {
					String text = GetApi().getStyleString(instanceId, 36);
					if (text != null) {
						((ToggleButton) view).setTextOn(text);
					} else {
						((ToggleButton) view).setTextOn("");
					}
					ToggleButton button = (ToggleButton) view;
					// Setting the same checked state again makes the ToggleButton show the new
					// on/off text immediately.
					button.setChecked(button.isChecked());
					setBackgroundDrawableForInstance(button, instanceId);
				}
				break;
			case 37: // text when unchecked
				if (view instanceof ToggleButton) {
					String text = GetApi().getStyleString(instanceId, 37);
					if (text != null) {
						((ToggleButton) view).setTextOff(text);
					} else {
						((ToggleButton) view).setTextOff("");
					}
					ToggleButton button = (ToggleButton) view;
					button.setChecked(button.isChecked());
					setBackgroundDrawableForInstance(button, instanceId);
				}
				break;
			case 39: { // multi-line
				boolean[] bval = boolBuffer;
				// Multi-line only on an explicit true.
				boolean multi = GetApi().getStyleBool(instanceId, 39, bval) && bval[0];
				if (view == null && canvas != null) {
					canvas.setMultiLine(instanceId, multi);
					break;
				}
				if (view instanceof TextView) {
					TextView t = (TextView) view;
					// EditTexts switch only when their multi-line input flag differs from the
					// request, since setSingleLine rewrites the input type. Other TextViews always
					// switch.
					boolean cntrl = !(t instanceof EditText) || multi != ((t.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
					if (cntrl) {
						t.setSingleLine(!multi);
						// setSingleLine(false) lifts the line limit, so max lines is applied
						// again, but only for attached views.
						if (multi && view.getParent() != null) {
							applyStyle(view, canvas, instanceId, 66);
						}
					}
					break;
				}
				if (view instanceof MultiSelectSpinner) {
					((MultiSelectSpinner) view).setAdapterFlag(multi, instanceId);
				}
				break;
			}
			case 40: { // picture
				int picSize = GetApi().getPictureType(instanceId);
				if (picSize >= 1000) {
					picSize -= 1000;
				}
				// Only folded picture type 4 is decoded here.
				if (picSize == 4) {
					releaseImageView(view);

					byte[] raw = GetApi().getImageData(instanceId);
					Bitmap result = null;
					if (raw != null) {
						Bitmap decoded = null;
						try {
							// Decode image size
							BitmapFactory.Options o = new BitmapFactory.Options();
							// A bounds-only pass reads width and height without allocating pixels.
							o.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
							o.inJustDecodeBounds = false;

							// The new size we want to scale to
							int imageHeight = o.outHeight;
							int imageWidth = o.outWidth;
							// The target is scaled to the default image height, then shrunk to the
							// usable width minus padding and margins. For example, 1200x400 with a
							// default height of 200 gives 600x200, and with 300 px usable width it
							// gives 300x100.
							float hscale = (float) imageHeight / (float) getIconHeight();
							int outHeight = (int) (imageHeight / hscale);
							int outWidth = (int) (imageWidth / hscale);
							int sw = getDisplayMetrics().getUsableWidth(false, false) - view.getPaddingLeft()
									- view.getPaddingRight();
							if (canvas == null && view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
								sw = sw - ((LinearLayout.LayoutParams) view.getLayoutParams()).leftMargin - ((LinearLayout.LayoutParams) view.getLayoutParams()).rightMargin;
							}

							if (sw < outWidth) {
								float fscale = ((float) outWidth) / ((float) sw);
								outHeight = (int) (outHeight / fscale);
								outWidth = (int) (outWidth / fscale);
							}
							// inSampleSize cuts memory in the full decode; extractThumbnail then
							// brings the bitmap to the exact target size.
							o.inSampleSize = calculateInSampleSize(o, outWidth, outHeight);

							// Decode with inSampleSize
							decoded = BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
							if (decoded != null) {
								// Images already at target size are used as decoded.
								if (imageHeight == outHeight && imageWidth == outWidth) {
									result = decoded;
								} else {
									result = ThumbnailUtils.extractThumbnail(decoded, outWidth, outHeight,
											ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
									decoded.recycle();
								}
							}
						} catch (OutOfMemoryError e) {
							if (decoded != null)
								decoded.recycle();
							// After an out-of-memory error the partial bitmap is recycled. The
							// result stays null, so the button keeps its old image.
							showMessageBox(R.string.Error, getString(R.string.out_of_memory));
						} catch (Exception e) {
							showMessageBox(R.string.Error, e.getLocalizedMessage());
						}
					}

					// Placeholders appear only when there is no image data at all: a loading icon
					// for instances listed in changedInstanceIds, otherwise the not-found icon.
					// Either is scaled to a square of the default image height. When data exists
					// but fails to decode, nothing is set.
					if (result == null && raw == null) {
						boolean loadingImage = false;
						if (changedInstanceIds != null)
							for (long picInstanceId : changedInstanceIds) {
								if (picInstanceId == instanceId) {
									loadingImage = true;
									break;
								}
							}
						Bitmap decodeResource;
						if (loadingImage)
							decodeResource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bitmaploading_01);
						else {
							decodeResource = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bitmapnotfound);
						}
						if (decodeResource != null) {
							result = Bitmap.createScaledBitmap(decodeResource, getIconHeight(), getIconHeight(), true);
							decodeResource.recycle();
						}
					}
					// Only ScaledButton receives the picture.
					if (result != null && view instanceof ScaledButton) {
						boolean[] useIcons = boolBuffer;
						boolean replaceText = GetApi().getStyleBool(instanceId, 94, useIcons) && useIcons[0];
						((ScaledButton) view).setBitmap(result, replaceText);
						applyLayoutWidth(view, canvas, instanceId);
					}
				}
				break;
			}
			case 41:
			case 42:
			case 82:
			case 112: { // size
				// The canvas only learns whether width and height fill.
				if (view == null && canvas != null) {
					long r = GetApi().getSizeMode(instanceId, true);
					long c = GetApi().getSizeMode(instanceId, false);
					canvas.setAligned(instanceId, r == 1);
					canvas.setVerticalAlignEnabled(instanceId, c == 1);
					canvas.invalidate();
					return;
				}
				// Outside a canvas, only views with LinearLayout params are resized.
				if (canvas != null || view.getLayoutParams() == null || !(view.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
					break;
				}
				long r = GetApi().getSizeMode(instanceId, true);
				long c = GetApi().getSizeMode(instanceId, false);
				// Size modes 0 and 6 wrap the width and any other mode fills; height fills only
				// for mode 1.
				int width = (r == 0 || r == 6) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
				int height = (c == 1) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

				int nControlType = GetApi().getControlKind(instanceId);
				boolean isTextview = (nControlType == 15 || nControlType == 18 || nControlType == 25);
				if (!isTextview) {
					// Modes 2, 3 and 5, and kind 31, take their size from the measured content
					// rect. An unattached kind 19 control is added first.
					if (r == 2 || r == 3 || r == 5 || nControlType == 31) {
						if (view.getParent() == null && nControlType == 19) {
							updateControlValue(view, canvas, instanceId, nControlType, null);
						}
						view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						int maxwidth = view.getMeasuredWidth();
						int maxheight = view.getMeasuredHeight();
						if (view instanceof UnderlineView) {
							maxheight = view.getLayoutParams().height;
						}
						// m_CurrentCalculatingActivity is set only for the duration of the
						// calculation.
						m_CurrentCalculatingActivity = this;
						int[] padding = calcCellContentRect(view, maxwidth, maxheight, instanceId);
						m_CurrentCalculatingActivity = null;
						// The rect is left, top, right, bottom, so {4, 2, 104, 42} gives 100x40.
						width = padding[2] - padding[0];
						height = padding[3] - padding[1];
					} else if (view instanceof UnderlineView) {
						// Separators outside those modes take their thickness from the border
						// width, defaulting to 1.
						long[] scratchLongs = longBuffer;
						if (GetApi().getStyleLong(instanceId, 54, scratchLongs))
							height = (int) scratchLongs[0];
						else
							height = 1;
					}
				}
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				if (lp != null && lp instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams vlp = ((LinearLayout.LayoutParams) lp);
					boolean heightChange = vlp.height != height;
					boolean widthChange = vlp.width != width;
					vlp.height = height;
					vlp.width = width;
					// Text kinds request layout even when width and height are unchanged.
					if (heightChange || widthChange || isTextview) {
						view.requestLayout();
					}
					// A changed width re-applies horizontal alignment and a changed height
					// re-applies vertical alignment, unless the ellipsize case suppresses it.
					if (view.getParent() != null && !suppressLayoutCascade) {
						if (widthChange) {
							applyStyle(view, canvas, instanceId, 24);
						}
						if (heightChange) {
							applyStyle(view, canvas, instanceId, 25);
						}
					}
				}
				break;
			}
			case 43: { // table cell colour
				// The colour lands on the parent table's canvas, found through viewsById. Zero
				// means no parent table, and a missing colour clears the cell.
				long tableId = GetApi().getParentTopLevelTableInstanceData(instanceId);
				if (tableId != 0) {
					View table = viewsById.get(tableId);
					if (table != null && table instanceof CanvasLayout) {
						int[] colour = colorBuffer;
						if (GetApi().getStyleColor(instanceId, 43, colour)) {
							((CanvasLayout) table).setCellColor(instanceId, MobileTogetherActivityBase.GetColorFromRGB(colour));
							break;
						}
						((CanvasLayout) table).clearCellBackground(instanceId);
					}
				}
				break;
			}
			case 48:
				updateSendButton();
				break;
			case 50:
				if (view instanceof MyEditText) {
					((MyEditText) view).showSuggestions();
				}
				break;
			case 53: { // height
				ViewGroup.LayoutParams lp = null;
				if (view != null)
					lp = view.getLayoutParams();
				// A fresh LayoutParams holds the height when the view has none. With a null view
				// the value is computed and dropped.
				if (lp == null) {
					lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
				}
				long[] w = longBuffer;
				if (GetApi().getStyleLong(instanceId, 53, w))
					lp.height = (int) w[0];
				else
					lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				if (view == null)
					return;
				view.setLayoutParams(lp);
				break;
			}
			case 54: { // border width
				ViewGroup.LayoutParams params = view.getLayoutParams();
				// The casts require a BorderedView with layout params. A separator's thickness is
				// its height; any other bordered view uses its width.
				int width = 1; // Default: 1 if not set
				long[] w = longBuffer;
				if (GetApi().getStyleLong(instanceId, 54, w)) {
					width = (int) w[0];
				}
				if (view instanceof UnderlineView)
					params.height = width;
				else
					params.width = width;
				view.setLayoutParams(params);
				BorderedView o = ((BorderedView) view);
				o.border.strokeWidth = width;
				o.updateBackground();
				break;
			}
			case 55: // border colour
				if (view instanceof BorderedView) {
					int[] colors = colorBuffer;
					BorderedView o = ((BorderedView) view);
					o.border.useColor = GetApi().getStyleColor(instanceId, 55, colors);
					BorderStyle border = o.border;
					// Without an explicit colour, the border falls back to the default border
					// colour.
					border.color = border.useColor ? MobileTogetherActivityBase.GetColorFromRGB(colors) : getDarkGrayColor();
					o.updateBackground();
				}
				break;
			case 56:
				updateSubtitle(instanceId);
				break;
			case 57: // button icon
				if (view instanceof ScaledButton) {
					int iconType = GetApi().getPictureType(instanceId);
					releaseImageView(view);

					ScaledButton button = (ScaledButton) view;
					// Drawables are cleared first so a previous icon never stays beside the new
					// one.
					button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					int resource = 0;
					switch (iconType) {
						case 1:
							resource = R.drawable.plus;
							break;
						case 2:
							resource = R.drawable.minus;
							break;
						case 3: // Set the ButtonArrowDrawable() dynamically
							Button btn = (Button) view;
							btn.setCompoundDrawablesWithIntrinsicBounds(null, null, new ButtonArrowDrawable(btn), null);
							btn.forceLayout();
							break;
						case 5:
							resource = R.drawable.share;
							break;
						case 6:
							resource = R.drawable.email;
							break;
						case 7:
							resource = R.drawable.delete;
							break;
						case 8:
							resource = R.drawable.edit;
							break;
						case 9:
							resource = R.drawable.play;
							break;
						case 10:
							resource = R.drawable.stop_playing;
							break;
						case 11:
							resource = R.drawable.pause;
							break;
						case 12:
							resource = R.drawable.resume;
							break;
						case 13:
							resource = R.drawable.microphone;
							break;
						case 14:
							resource = R.drawable.fast_forward;
							break;
						case 15:
							resource = R.drawable.rewind;
							break;
						case 16:
							resource = R.drawable.search;
							break;
						case 17:
							resource = R.drawable.print;
							break;
						case 18:
							resource = R.drawable.play_reverse;
							break;
						case 19:
							resource = R.drawable.action_import;
							break;
						case 20:
							resource = R.drawable.action_export;
							break;
						case 21:
							resource = R.drawable.calendar;
							break;
						case 22:
							resource = R.drawable.time;
							break;
						case 23:
							resource = R.drawable.undo;
							break;
						case 24:
							resource = R.drawable.redo;
							break;
						case 25:
							resource = R.drawable.copy;
							break;
						case 26:
							resource = R.drawable.cut;
							break;
						case 27:
							resource = R.drawable.paste;
							break;
						case 28:
							resource = R.drawable.stop;
							break;
						case 29:
							resource = R.drawable.snooze;
							break;
						case 30:
							resource = R.drawable.refresh;
							break;
						case 31:
							resource = R.drawable.settings;
							break;
						case 32:
							resource = R.drawable.print_pdf;
							break;
						case 33:
							resource = R.drawable.print_word;
							break;
						case 34:
							resource = R.drawable.open_tree;
							break;
						case 35:
							resource = R.drawable.close_tree;
							break;
						case 36:
							resource = R.drawable.offline;
							break;
						case 37:
							resource = R.drawable.report;
							break;
						case 38:
							resource = R.drawable.view;
							break;
						case 39:
							resource = R.drawable.web;
							break;
					}

					// Type 3 leaves resource at 0 and skips setResource. Type 4 and unlisted types
					// also end at 0, and type 4 hands over to the picture style.
					if (resource != 0) {
						button.applyState(instanceId, GetApi().isSelected(instanceId));

						boolean[] useIcons = boolBuffer;
						boolean replaceText = GetApi().getStyleBool(instanceId, 94, useIcons) && useIcons[0];
						button.setResource(resource, replaceText);
					} else if (iconType == 4) { // Picture button
						applyStyle(view, canvas, instanceId, 40);
					}

					// Apply color filter after setResource
					if (iconType != 4 && isLightTheme())
						button.tintDrawables(s_m_nLightThemeColorFilter);
				}
				break;
			case 58: // border line style
				if (view instanceof BorderedView) {
					int highlightValue = GetApi().getLineStyle(instanceId);
					BorderedView o = ((BorderedView) view);
					o.border.lineStyle = highlightValue;
					o.updateBackground();
				}
				break;
			case 62:
			case 63: // range
				if (view instanceof OffsetSeekBar) {
					// Minimum and maximum are always read together, each defaulting to 0 when
					// unset.
					long[] i = longBuffer;
					if (!GetApi().getStyleLong(instanceId, 62, i))
						i[0] = 0;
					long min = i[0];
					if (!GetApi().getStyleLong(instanceId, 63, i))
						i[0] = 0;
					((OffsetSeekBar) view).setRange(min, i[0]);
				}
				break;
			case 66: { // max lines
				long[] i = longBuffer;
				// A missing or non-positive value means no line limit (Integer.MAX_VALUE).
				int imin = Integer.MAX_VALUE;
				if (GetApi().getStyleLong(instanceId, 66, i))
					if (i[0] > 0)
						imin = (int) i[0];
				if (view == null && canvas != null) {
					canvas.setMaxLines(instanceId, imin);
				} else if (view instanceof TextView) {
					((TextView) view).setMaxLines(imin);
				}
				break;
			}
			case 67:
				updateActionBarVisibility(instanceId);
				break;
			case 70:
			case 72: // video width / height
				if (view instanceof MyVideoView) {
					MyVideoView video = (MyVideoView) view;
					// Fixed-size videos ignore these styles. Only positive sizes are taken: style
					// 72 as height, 70 as width.
					if (!video.sizeKnown) {
						long size = GetApi().getControlWidthOrHeight(instanceId, style != 72);
						if (size > 0) {
							if (style == 72) {
								video.videoHeight = (int) size;
								break;
							}
							video.videoWidth = (int) size;
						}
					}
				}
				break;
			case 71: // video controller
				if (view instanceof MyVideoView) {
					boolean showController = GetApi().getStyleFlag(instanceId, 71);
					// The controller is replaced only when its presence changes, so an existing
					// one is not recreated.
					if (showController != ((MyVideoView) view).hasMedia) {
						((MyVideoView) view).setMediaController(showController ? (new MediaController(this)) : null);
					}
				}
				break;
			case 78:
			case 79:
			case 80:
			case 92:
				// These styles rebuild the control only when no explicit text (style 7) is set.
				if (GetApi().getStyleString(instanceId, 7) == null) {
					final long controlId;
					controlId = GetApi().getControl(instanceId);
					if (controlId != 0) {
						updateControlValue(view, canvas, instanceId, GetApi().getControlType(controlId), null);
					}
				}
				break;
			case 84:
				if (view instanceof MultiSelectSpinner) {
					boolean enabled = GetApi().getStyleFlag(instanceId, 84);
					((MultiSelectSpinner) view).setFilterEnabled(enabled, instanceId);
				}
				break;
			case 85: // rich text height
				if (view instanceof MyRichTextView) {
					ViewGroup.LayoutParams richTextParams = null;
					// Inside a canvas no layout params are touched. The height only goes to the
					// view, with 100 as its fallback.
					if (canvas == null) {
						if (view != null)
							richTextParams = view.getLayoutParams();
						if (richTextParams == null) {
							richTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
						}
					}
					long[] w = longBuffer;
					if (GetApi().getControlHeight(instanceId, w) != 0) {
						if (richTextParams != null) {
							richTextParams.height = (int) w[0];
							((MyRichTextView) view).setRichTextHeight(richTextParams.height, true);
						} else {
							((MyRichTextView) view).setRichTextHeight((int) w[0], true);
						}
					} else {
						if (richTextParams != null) {
							richTextParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
							((MyRichTextView) view).setRichTextHeight(0, false);
							((MyRichTextView) view).updateHeight();
						} else {
							((MyRichTextView) view).setRichTextHeight(100, false);
						}
					}
					if (richTextParams != null)
						view.setLayoutParams(richTextParams);
				}
				break;
			case 86:
			case 87:
			case 88:
			case 89:
			case 90:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108: // padding
				if (!(view instanceof CanvasLayout)) {
					int type = GetApi().getControlType(GetApi().getControl(instanceId));
					// Default paddings are captured once per control type, before any style
					// padding is set. A selected type 17 control uses its own key, 10017, so its
					// default is kept apart from the unselected one.
					long key = (type == 17 && GetApi().isSelected(instanceId)) ? type + 10000 : type;
					int index = savedPaddings.indexOfKey(key);

					if (index < 0) {
						if (view == null && canvas != null) {
							// Canvas cells have no view, so the defaults come from a new TextView.
							View probe = new TextView(this);
							savedPaddings.put(key, new Rect(probe.getPaddingLeft(), probe.getPaddingTop(), probe.getPaddingRight(), probe.getPaddingBottom()));
						} else
							savedPaddings.put(key,
									new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));

						index = savedPaddings.indexOfKey(key);
					}

					Rect r = GetApi().getPaddingRect(instanceId, savedPaddings.valueAt(index));
					if (view == null && canvas != null) {
						canvas.setCellPadding(instanceId, r);
						break;
					}
					view.setPadding(r.left, r.top, r.right, r.bottom);
				}
				break;
			case 93: // selected
				if (view instanceof ScaledButton) {
					boolean selected = GetApi().isSelected(instanceId);
					((ScaledButton) view).applyState(instanceId, selected);
				}
				break;
			case 94: // icon replaces text
				if (view instanceof ScaledButton) {
					boolean[] useIcons = boolBuffer;
					boolean replaceText = GetApi().getStyleBool(instanceId, 94, useIcons) && useIcons[0];
					((ScaledButton) view).setDrawableSide(replaceText);
				}
				break;
			case 95: // icon spacing
				if (view instanceof ScaledButton) {
					long[] spacing = longBuffer;
					if (GetApi().getStyleLong(instanceId, 95, spacing))
						((ScaledButton) view).setIconSpacing(spacing[0]);
					else
						((ScaledButton) view).resetIconSpacing();
				}
				break;
			case 97:
				if (view instanceof GeoMapView) {
					((GeoMapView) view).applyCenter();
				}
				break;
			case 98:
				if (view instanceof GeoMapView) {
					((GeoMapView) view).fitCamera();
				}
				break;
			case 99:
				if (view instanceof GeoMapView) {
					((GeoMapView) view).applyMapType();
				}
				break;
			case 100: // show own location
				if (view instanceof GeoMapView) {
					boolean enableMyLocation = GetApi().getStyleFlag(instanceId, 100);
					if (enableMyLocation) {
						// 0 is PackageManager.PERMISSION_GRANTED. With permission, a one-off
						// location check may show dialog 46 once per activity before the location
						// layer is turned on.
						if (ActivityCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
							if (!gpsDialogShown && isPlaybackNotStarted()) {
								LocationTracker tracker = new LocationTracker();
								int locationStatus = tracker.requestUpdates(0L);
								tracker.stopTracking();
								if (locationStatus > 0) {
									gpsDialogShown = true;
									showDialog(46);
								}
							}
							((GeoMapView) view).enableMyLocation(enableMyLocation);
							break;
						}
						// Without permission the layer stays off. The permission is requested at
						// most once per activity, with request code 14.
						if (!locationPermissionRequested) {
							ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 14);
							locationPermissionRequested = true;
						}
						break;
					}
					((GeoMapView) view).enableMyLocation(enableMyLocation);
				}
				break;
			case 101:
				if (view instanceof GeoMapView) {
					((GeoMapView) view).updateMarkers();
				}
				break;
			case 103: // icon colour
				if (view instanceof ScaledButton) {
					int[] colour = colorBuffer;
					if (GetApi().getStyleColor(instanceId, 103, colour)) {
						((ScaledButton) view).tintDrawables(GetColorFromRGB(colour));
					} else if (isLightTheme()) {
						((ScaledButton) view).tintDrawables(s_m_nLightThemeColorFilter);
					} else {
						((ScaledButton) view).clearColorFilters();
					}
				}
				break;
			case 109: // progress colour
				if (view instanceof OffsetSeekBar) {
					int[] colour = colorBuffer;
					if (GetApi().getStyleColor(instanceId, 109, colour)) {
						ProgressBar bar = (OffsetSeekBar) view;
						Drawable seekBarProgress = bar.getProgressDrawable();
						// mutate keeps the colour filter from reaching other seek bars that share
						// the drawable state.
						seekBarProgress.mutate();
						seekBarProgress.setColorFilter(GetColorFromRGB(colour), PorterDuff.Mode.SRC_IN);
						bar.setProgressDrawable(seekBarProgress);
					} else {
						ProgressBar bar = (OffsetSeekBar) view;
						if (bar.getProgressDrawable() != null) {
							bar.getProgressDrawable().clearColorFilter();
						}
					}
				}
				break;
			case 110: // thumb colour
				if (view instanceof OffsetSeekBar) {
					int[] colour = colorBuffer;
					if (GetApi().getStyleColor(instanceId, 110, colour)) {
						Drawable seekBarThumb = ((OffsetSeekBar) view).getThumb();
						// Mutated for the same reason as the progress drawable.
						seekBarThumb.mutate();
						seekBarThumb.setColorFilter(GetColorFromRGB(colour), PorterDuff.Mode.SRC_IN);
						((OffsetSeekBar) view).setThumb(seekBarThumb);
					} else {
						SeekBar bar = (OffsetSeekBar) view;
						if (bar.getThumb() != null) {
							bar.getThumb().clearColorFilter();
						}
					}
				}
				break;
			case 111: // tooltip
				// Disabled tooltips are neither set nor cleared.
				if (GetApi().getStyleString(instanceId, 111) != null) {
					String tooltip = GetApi().getStyleString(instanceId, 111);
					if (view != null) {
						TooltipCompat.setTooltipText(view, tooltip);
						break;
					}
					if (canvas != null) {
						canvas.setTooltip(instanceId, tooltip);
					}
				}
				break;
			default:
				// Unknown style ids are logged and otherwise ignored.
				LogE("Unknown Style " + String.valueOf(style));
				break;
		}
	}

	/**
	 * Writes the instance's margins in the order left, top, right, bottom. A null margins argument
	 * uses the shared marginBuffer; a given array is filled in as well.
	 */
	void applyMargins(final View view, final long instanceId, final int[] margins) {
		// Skip wrapper containers and apply the margins to the outermost one
		View container = view;
		// Margins go on the outermost FixedHeightScrollView or HorizontalScrollView around the view.
		while (container != null && container.getParent() != null && (container.getParent() instanceof FixedHeightScrollView || container.getParent() instanceof HorizontalScrollView))
			container = (View) container.getParent();

		// Only LinearLayout params take margins here; other params are left alone.
		if (container != null && container.getLayoutParams() != null && container.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) container.getLayoutParams();
			final int[] table;
			final int[] margin = table = (margins == null) ? marginBuffer : margins;
			GetApi().getMargins(instanceId, table);
			p.leftMargin = margin[0];
			p.topMargin = margin[1];
			p.rightMargin = margin[2];
			p.bottomMargin = margin[3];
			container.setLayoutParams(p);
		}
	}

	/**
	 * Registers the view under its instance id and sets its basic layout size when not in a
	 * canvas. It then applies every id from getStyleIds in the order given; a null list applies
	 * nothing.
	 */
	void applyStyles(final View newView, final long instanceId, final CanvasLayout canvas) {

		final int[] styleIds;
		int n, i;

		// saves View ID:
		if (instanceId != 0 && newView != null) {
			registerView(newView, instanceId);
		}

		// Without a canvas, set up the layout size and margins of the view
		if (canvas == null && (!(newView instanceof ViewGroup) || newView instanceof Spinner || newView instanceof GeoMapView || newView instanceof MyRichTextView)) {
			// Non-group views, spinners, maps and rich text get layout params here; other view
			// groups keep theirs.
			ViewGroup.LayoutParams p = null;
			LinearLayout.LayoutParams lp = null;

			if (!(newView instanceof BorderedView)) {
				long r = GetApi().getSizeMode(instanceId, true);
				int width = (r == 0 || r == 6) ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
				long c = GetApi().getSizeMode(instanceId, false);
				int height = (c == 1) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;

				p = newView.getLayoutParams();

				if (p != null) {
					if (p instanceof android.widget.LinearLayout.LayoutParams) {
						lp = (LinearLayout.LayoutParams) p;
					} else
						lp = new LinearLayout.LayoutParams(p); // create LinearLayout params from the existing ones
				}

				// Other params types are converted so width and height can be set on LinearLayout
				// params.
				if (lp != null) {
					lp.height = height;
					lp.width = width;
				} else {
					lp = new LinearLayout.LayoutParams(width, height);
				}
			} else {
				// For bordered views, keep the existing layout params
				lp = (LinearLayout.LayoutParams) newView.getLayoutParams();
			}
			// Margins come after the params are set, since applyMargins reads them from the view.
			newView.setLayoutParams(lp);
			applyMargins(newView, instanceId, null);
		}
		if ((styleIds = GetApi().getStyleKindsToSet(instanceId)) != null) {
			for (n = styleIds.length, i = 0; i < n; i++) {
				applyStyle(newView, canvas, instanceId, styleIds[i]);
			}
		}
	}
	private static final int TYPE_NESTED = 30;
	private static final int ACTION_CODE_TWO = 2;
	private static final int ACTION_CODE_SIX = 6;
	private static final int ACTION_TWELVE = 12;
	boolean viewReused = false;

	
	static int lastDesignsHandle = NO_VALUE;
	View.OnClickListener checkClickListener = null;
	
	View.OnClickListener clickListenerC = null;

	/**
	 * Builds the view for one data node and returns it, or null when no standalone view is made.
	 * viewReused is set here and can be read by the caller after return to tell a reused view from
	 * a new one.
	 */
	View createView(long dataNodeId, CanvasLayout layout)
	{
		// Reset first so the flag describes only this call; the recursive call for kind 34 resets
		// it again.
		viewReused = false;
		MobileTogetherCoreAPI api = GetApi();
		if (api.isAppendRepeatingElementPlaceholder(dataNodeId))
		{
			// If style 35 is present and false, a hidden TextView is registered so the node still
			// maps to a view. If the style is absent, a plus button is built instead.
			if (api.hasStyleValueBool(dataNodeId, 35, boolBuffer))	// placeholder needed?
			{
				if (!boolBuffer[0]) // no placeholder
				{
					View ph = new TextView(this);
					ph.setVisibility(View.GONE);
					registerView(ph, dataNodeId);
					return ph;
				}
			}
			PlusMinusButton newButton = new PlusMinusButton(this);
			newButton.setBackgroundResource(R.drawable.plus);
			if (isLightTheme())
				newButton.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
			else
				newButton.getBackground().setColorFilter(null);
			registerView(newButton, dataNodeId);
			// Kind 22 returns before the size, gravity and margins below are applied.
			if (api.designDataKind(dataNodeId) == 22)
			{
				newButton.bindAddRepeatingRowGroup();
				return newButton;
			}
			// Sizes the button to its drawable; skipped when there is no background.
			if (newButton.getBackground() != null)
			{
				newButton.setHeight(newButton.getBackground().getIntrinsicHeight());
				newButton.setWidth(newButton.getBackground().getIntrinsicWidth());
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.END;
			newButton.setLayoutParams(params);
			
			long topLevelTable = api.parentTopLevelTableInstanceData(dataNodeId);
			applyMargins(newButton, topLevelTable, null);
			
			newButton.bindAddRepeatingTable();
			return newButton;
		}
		long designHandle = api.designData(dataNodeId);
		if (designHandle != 0)
		{
			int k = api.kind(designHandle);
			switch (k)
			{
				case 2:
				{
					WorkingScrollView scrollView = null;
					// Assumes the current tab view is a WorkingScrollView.
					WorkingScrollView existingView = tabHost != null ? (WorkingScrollView) tabHost.getCurrentView() : null;
					LinearLayout ll = null;
					if (tabHost == null)
					{
						View vv = null;
						ViewGroup g = findViewById(R.id.workinglayout);
						// The second child is only examined when the layout holds exactly two
						// children. An old TabHost is dropped; a ScrollView becomes the candidate
						// for reuse.
						if (g != null &&
								g.getChildCount() == 2)
							vv = g.getChildAt(1);
						if (vv instanceof TabHost)
							g.removeView(vv);
						else if (vv instanceof ScrollView)
							existingView = (WorkingScrollView) vv;
					}
					// The existing page is reused only when an edit is in progress or tables or
					// maps are waiting to be reused. Otherwise a fresh scroll view is built.
					if (existingView != null && ((focusedView != null && api.loadInstanceDataInfo(INFO_KEY_FOCUSED_CONTROL) != 0) || !reusableVideoViews.isEmpty() || !reusableMapViews.isEmpty()))
					{
						// reuse existing view
						removeDescendantViewsForRebuild(existingView);
						scrollView = existingView;
						ll = (LinearLayout) scrollView.getChildAt(0);
						// The reused column must no longer be listed in pendingViews.
						if (ll != null)
							pendingViews.remove(ll);
					}
					else
					{
						scrollView = new WorkingScrollView(this);
				        if(this.activeIndex != -1)
				        	scrollView.setVerticalScrollBarEnabled(false);
				        if (!isSubActivity())
				        {
							scrollView.setFillViewport(true);
							scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				        }
				        ll = new LinearLayout(this);
						ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						ll.setOrientation(LinearLayout.VERTICAL);
						scrollView.addView(ll);
						applyStyles(ll, dataNodeId, layout);
					}
					updateActionBarVisibility(dataNodeId);
					
					// The node is recorded before its children are added.
					idList.add(dataNodeId);
					addChildViews(dataNodeId, ll, layout);
					return scrollView;
				}

				case 3:
				{
					CanvasLayout tal = null;
					boolean reusedEdited = false;
					boolean reusedExisting = false;

					if (focusedView != null)
					{
						// The edited table is reused only when instance info 4 names this node and
						// info 3 is nonzero.
						if (api.loadInstanceDataInfo(INFO_KEY_FOCUSED_TABLE) == dataNodeId && api.loadInstanceDataInfo(INFO_KEY_FOCUSED_CONTROL) != 0)
						{
							reusedEdited = true;
							tal = findCurrentLayout();
							if (tal == null)
								LogE("layout == null");
						}
					}
					
					if (tal == null)
					{
						// Otherwise a kept table matches when the instance info at its
						// nestingLevel slot equals this node.
						for (CanvasLayout item : reusableTables)
						{
							if (api.loadInstanceDataInfo(item.nestingLevel) == dataNodeId)
							{
								tal = item;
								reusedExisting = true;
								break;
							}
						}
					}
					
					// A reused table is reset before its group is requested, so old cells do not
					// carry over.
					if (tal != null)
						tal.reset();
					else
						tal = new CanvasLayout(this);
					
					final ViewGroup layoutCont = tal.getOrCreateGroup(dataNodeId);
					
					boolean re = reusedEdited || reusedExisting;
					if (re)
					{
						// the edited table takes its scroll handle from instance info 7
						int usedNestLev = reusedEdited ? 7 : tal.nestingLevel;
						tal.tableHandle = dataNodeId;
						tal.scrollHandle = api.loadInstanceDataInfo(usedNestLev);
						viewReused = true;
					}

					if (layoutCont instanceof CanvasLayout
							&& ((CanvasLayout)(layoutCont)).noMargins)
					{
						HorizontalScrollWrapper scrollViewHor = null;

						final CanvasLayout table = (CanvasLayout)(layoutCont);
						// Scroll wrappers are only created for tables that were not reused. A
						// reused table gets no wrapper and returns its group directly.
						if (table.horizontalScroll && !re)
							scrollViewHor = new HorizontalScrollWrapper(this);
						
						FixedHeightScrollView scrollViewVert = null;
						if (table.verticalScroll && !re)
						{
							scrollViewVert = new FixedHeightScrollView(this);
							scrollViewVert.setFixedHeight(table.pendingScrollY);
						}
						
						ScrollState scHor = table.getHorizontalScrollState();
						ScrollState scVer = table.getVerticalScrollState();
						
						FrameLayout sc;
						// With both wrappers, horizontal is outermost and vertical sits inside it,
						// with the table inside that. scrollHandle is registered on the innermost
						// wrapper.
						if (scrollViewHor != null && scrollViewVert != null)
						{
							sc = scrollViewHor;
							scrollViewHor.addView(scrollViewVert);
							scrollViewVert.addView(layoutCont);
							registerView(scrollViewVert, table.scrollHandle);
							if (scHor != null)
								scrollPositions.put(scrollViewHor, scHor);
							if (scVer != null)
								scrollPositions.put(scrollViewVert, scVer);
						}
						else if (scrollViewHor != null)
						{
							sc = scrollViewHor;
							scrollViewHor.addView(layoutCont);
							registerView(scrollViewHor, table.scrollHandle);
							if (scHor != null)
								scrollPositions.put(scrollViewHor, scHor);
						}
						else if (scrollViewVert != null)
						{
							scrollViewVert.addView(layoutCont);
							registerView(scrollViewVert, table.scrollHandle);
							if (scVer != null)
								scrollPositions.put(scrollViewVert, scVer);
							sc = scrollViewVert;
						}
						else
							sc = null;
						
						if (sc != null)
						{
							sc.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
							applyMargins(sc, table.tableHandle, null);
						}
						else if (re && viewReused)
							return layoutCont;
						
						return (sc);
					}
					
					return (layoutCont);
				}
				
				case CONTROL_TOGGLE:
				{
					ToggleButton toggle = new ToggleButton(this);
					toggle.setSingleLine(true);
					toggle.setTextSize(getDefaultTextSize());
					toggle.setOnTouchListener(getTouchListener());
					toggle.setOnClickListener(getToggleButtonClickListener());
					applyStyles(toggle, dataNodeId, layout);
					if (toggle.getVisibility() == View.VISIBLE)
						updateControlValue(toggle, layout, dataNodeId, k, null);
					return toggle;
				}
				
				case CONTROL_LABEL:
				case 19:
				{
					// Kind 9 becomes a real TextView only with link detection or outside a layout.
					// Otherwise its text is written into the layout cell and null is returned.
					boolean isBtn = k == CONTROL_LABEL && api.labelLinkDetection(dataNodeId) != 0;
					if (k == CONTROL_LABEL && layout != null && !isBtn)
					{
						CellStyle cellStyle = layout.setCellText(dataNodeId, "");
						applyStyles(null, dataNodeId, layout);
						// The cell is added as an item only when it wraps text and ends up empty.
						if (cellStyle.visible && layout.getCellText(dataNodeId).isEmpty())
							updateControlValue(null, layout, dataNodeId, k, null);
						
						return null;
					}
					
					TextView tv = new TextView(this);
					tv.setTextSize(this.getDefaultTextSize());
					tv.setSingleLine(true);
					// Keeps the horizontal gravity bits and forces the vertical part to center.
					tv.setGravity(tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_VERTICAL);
					if (k == CONTROL_LABEL)
					{
						if (api.hasAnyControlAction(dataNodeId, /*longPressActions*/false))
							tv.setOnClickListener(getViewClickListener());
	
						if (api.hasAnyControlAction(dataNodeId, /*longPressActions*/true))
							tv.setOnLongClickListener(getLongClickListener());

						tv.setOnTouchListener(getTouchListener());
					}
					applyStyles(tv, dataNodeId, layout);
					if (tv.getVisibility() == View.VISIBLE)
					{
						// Views that already have text get cell styling; empty ones are added as
						// items.
						if (tv.getText().length() > 0)
							applyLayoutWidth(tv, layout, dataNodeId);
						else
							updateControlValue(tv, layout, dataNodeId, k, null);
					}
					
					return tv;
				}
				
				case 10:
				{
					MyEditText et = null;
					String prevVal = null;
					
					int backgroundColor = 0;
					boolean hasBackgroundColor = api.hasStyleValueColor(dataNodeId, 18, colorBuffer);
					if (hasBackgroundColor)
						backgroundColor = GetColorFromRGB(colorBuffer);				 
					// focusedHandle is 0 when nothing has focus, so no edit field is reused then.
					long focusedHandle = focusedView != null? api.loadInstanceDataInfo(INFO_KEY_FOCUSED_CONTROL) : 0;
					if (dataNodeId == focusedHandle)
					{
						// The focused edit field is rebound instead of recreated. focusedView and
						// pendingViews are cleared so this reuse happens only once.
						et = (MyEditText) focusedView;
						focusedView = null;
						pendingViews.clear();
						viewReused = true;
						if (et == lastCommittedEditText)
							lastCommittedEditText = null;
						else if (lastCommittedEditText != null)
							LogE("m_oFocusedEditFieldToReuse != m_oFocusBeforeFinishedEditing");
						prevVal = et.getText().toString();
						focusText = null;
						et.bind(dataNodeId);
					}
					
					if (et == null)
						et = new MyEditText(this, dataNodeId, hasBackgroundColor, backgroundColor);
					
					et.setTextSize(getDefaultTextSize());
					applyStyles(et, dataNodeId, layout);
					if (et.getVisibility() == View.VISIBLE && api.hasStyleValueText(dataNodeId, 7) == null)
						updateControlValue(et, layout, dataNodeId, k, null);
					// If rebinding changed the shown text, focusSelectionStart and focusSelectionEnd are
					// set to -1.
					if (prevVal != null && !prevVal.equals(et.getText().toString()))
					{
						focusSelectionStart = -1;
						focusSelectionEnd = -1;
					}
					// Attached after applyStyles has set the value.
					et.attachTextListener();
					return et;
				}
				
				case 11:
				{
					int backgroundColor = 0;
					boolean hasBackgroundColor = api.hasStyleValueColor(dataNodeId, 18, colorBuffer);
					if (hasBackgroundColor)
						backgroundColor = GetColorFromRGB(colorBuffer);

					boolean tab = api.hasStyleValueColor(dataNodeId, 16, colorBuffer);
					boolean custom = api.hasStyleValueBool(dataNodeId, 84, boolBuffer) && boolBuffer[0];
					com.jalnolix.mobiletogether.common.MultiSelectSpinner ss = new com.jalnolix.mobiletogether.common.MultiSelectSpinner(this, tab, hasBackgroundColor, backgroundColor, custom, dataNodeId);
					ss.setOnTouchListener(getTouchListener());
					applyStyles(ss, dataNodeId, layout);
					if (ss.getVisibility() == View.VISIBLE)
					{
						ss.refreshItems(dataNodeId);
						// refreshItems sets the adapter anew, which drops the selection that the value style made on the empty list
						updateControlValue(ss, layout, dataNodeId, k, null);

						// The minimum width is only set outside a layout and when the width value
						// is 6.
						if (layout == null)
							if (api.getControlWidthOrHeight(dataNodeId, true) == 6L)
								ss.setMinimumWidth(ss.measureWidth(api, dataNodeId));
					}
					return ss;
				}
				
				case 12:
				case 13:
				{
					Button btn = new Button(this);
					btn.setTextSize(getDefaultTextSize());
					btn.setSingleLine(true);
					// Clears the platform minimum sizes so the button can shrink to its content.
					btn.setMinWidth(0);
					btn.setMinimumWidth(0);
					if (Build.VERSION.SDK_INT >= 23)
						btn.setMinimumHeight(0);

					applyStyles(btn, dataNodeId, layout);
					if (btn.getVisibility() == View.VISIBLE)
						updateControlValue(btn, layout, dataNodeId, k, null);
					
					// Kind 13 gets the time listener; kind 12 gets the plain button listener.
					btn.setOnTouchListener(getTouchListener());
					if (k == 13)
						btn.setOnClickListener(getTimeClickListener());
					else
					{
						btn.setOnClickListener(getDateClickListener());
					}
					
					return btn;
				}
				
				case 15:
				{
					View imageView = null;
					if (layout != null)
						imageView = new com.jalnolix.mobiletogether.common.StateImageView(this);
					else
						imageView = new com.jalnolix.mobiletogether.common.AspectRatioImageView(this, dataNodeId);
					imageView.setOnTouchListener(getTouchListener());
					
					applyStyles(imageView, dataNodeId, layout);
					if (imageView.getVisibility() == View.VISIBLE)
						updateControlValue(imageView, layout, dataNodeId, k, null);
					return imageView;
				}
				
				case 16:
				{
					TextView checkView;
					if (api.hasStyleValueBool(dataNodeId, 52, boolBuffer) && boolBuffer[0])
						checkView = new CheckMarkTextView(this, true);
					else
						checkView = new CheckBox(this);
					checkView.setSingleLine(true);
					checkView.setTextSize(getDefaultTextSize());
					checkView.setOnTouchListener(getTouchListener());
					checkView.setOnClickListener(getCheckBoxClickListener());
					applyStyles(checkView, dataNodeId, layout);
					if (checkView.getVisibility() == View.VISIBLE)
					{
						updateControlValue(checkView, layout, dataNodeId, k, null);
						applyLayoutWidth(checkView, layout, dataNodeId);
					}
					return checkView;
				}
				
				case 17:
				{
					ScaledButton scaledButton = new ScaledButton(this);

					applyStyles(scaledButton, dataNodeId, layout);
					// The else belongs to the inner if: an empty button is added as an item, and
					// one with text gets cell styling. Nothing happens when the button is hidden.
					if (scaledButton.getVisibility() == View.VISIBLE)
						if (scaledButton.getText().length() == 0)
							updateControlValue(scaledButton, layout, dataNodeId, k, null);
						else
							applyLayoutWidth(scaledButton, layout, dataNodeId);

					scaledButton.setOnTouchListener(getTouchListener());
					
					if (api.hasAnyControlAction(dataNodeId, /*longPressActions*/false))
						scaledButton.setOnClickListener(getViewClickListener());
					if (api.hasAnyControlAction(dataNodeId, /*longPressActions*/true))
						scaledButton.setOnLongClickListener(getLongClickListener());
					
					return scaledButton;
				}
				
				case 18:
				{
					View imageView = null;
					if (layout != null)
						imageView = new ImageView(this);
					else
						imageView = new com.jalnolix.mobiletogether.common.AspectRatioImageView(this, dataNodeId);
					imageView.setOnTouchListener(getTouchListener());

					applyStyles(imageView, dataNodeId, layout);
					if (imageView.getVisibility() == View.VISIBLE)
						updateControlValue(imageView, layout, dataNodeId, k, null);
					return imageView;
				}
				
				case 20:
				{
					com.jalnolix.mobiletogether.common.CustomTextView tv = new com.jalnolix.mobiletogether.common.CustomTextView(this);

					applyStyles(tv, dataNodeId, layout);
					
					return tv;
				}
				
				case 21:
				{
					View hrView = new UnderlineView(this);
					hrView.setBackgroundResource(android.R.color.darker_gray);
					// One pixel high, full width.
					hrView.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, 1));
					applyStyles(hrView, dataNodeId, layout);
					return hrView;
				}
				
				case 24:
				{
					TextView radioView = api.hasStyleValueBool(dataNodeId, 52, boolBuffer) && boolBuffer[0] ? new CheckMarkTextView(this, false) : new RadioButton(this);
					radioView.setTextSize(getDefaultTextSize());
					radioView.setSingleLine(true);
					radioView.setOnTouchListener(getTouchListener());
					radioView.setOnClickListener(getRadioButtonClickListener());
					applyStyles(radioView, dataNodeId, layout);
					if (radioView.getVisibility() == View.VISIBLE)
					{
						updateControlValue(radioView, layout, dataNodeId, k, null);
						applyLayoutWidth(radioView, layout, dataNodeId);
					}
					return radioView;
				}
				
				case 25:
				{
					// A bitmap is only requested when the view is outside a layout.
					boolean needsBitmap = (layout == null);
					View signatureView = null;
					// Keeps 100 x 100 when the stored bytes decode to no positive size or decoding
					// throws.
					int width = 100, height = 100;
					byte[] bytes = api.getChartOrImage(dataNodeId);
					if (bytes == null)						
					{
						int[] wh = getDefaultMediaSize();
						width = wh[0];
						height = wh[1];
					}
					else
					{
						try
						{
							BitmapFactory.Options opts = new BitmapFactory.Options();
							// Reads only the image bounds, without allocating pixels.
							opts.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
							if (opts.outWidth > 0 && opts.outHeight > 0)
							{
								width = opts.outWidth;
								height = opts.outHeight;
							}
						}
						catch (Exception e)
						{
							showMessageBox(R.string.Error, e.getLocalizedMessage());
						}
					}
					signatureView = new com.jalnolix.mobiletogether.common.SignatureView(needsBitmap, this, dataNodeId, width, height);
					signatureView.setOnTouchListener(getSignatureTouchListener());
					applyStyles(signatureView, dataNodeId, layout);
					if (signatureView.getVisibility() == View.VISIBLE)
						updateControlValue(signatureView, layout, dataNodeId, k, null);
					return signatureView;
				}
				
				case 28:
				{
					View labelView = new com.jalnolix.mobiletogether.common.PathDrawingView(this);
					labelView.setBackgroundResource(android.R.color.darker_gray);
					// One pixel wide, full height.
					labelView.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
					applyStyles(labelView, dataNodeId, layout);
					return labelView;
				}
				
				case 29:
				{
					SeekBar sb = new OffsetSeekBar(this);
					// Style 63 is applied before the general styles. Unlike other kinds, the
					// slider is always added as an item, even when hidden.
					applyStyle(sb, layout, dataNodeId, 63);
					applyStyles(sb, dataNodeId, layout);
					updateControlValue(sb, layout, dataNodeId, 29, null);
					int triggerAction = api.getSliderTriggerAction(dataNodeId);
					if (triggerAction == 1)
					{
						// A missing style 65 counts as 0, which selects the default progress
						// listener.
						if (!api.getHasStyleValueLong(dataNodeId, 65, longBuffer))
							longBuffer[0] = 0;
						long actionHandle = longBuffer[0];
						if (actionHandle == 0)
							sb.setOnSeekBarChangeListener(getProgressListener());
						else
							sb.setOnSeekBarChangeListener(getDelayedSeekBarListener(actionHandle));
					}
					else
						sb.setOnSeekBarChangeListener(getStopTrackingListener());
					
					return sb;
				}
				
				case 30:
				{
					com.jalnolix.mobiletogether.common.MyVideoView videoView = null;
					// A reusable video is matched through the instance info at its pendingToken.
					// It leaves reusableVideoViews as a reused map leaves its list, so that the next page
					// built (another tab) does not take it.
					Iterator<com.jalnolix.mobiletogether.common.MyVideoView> it = reusableVideoViews.iterator();
					while (it.hasNext())
					{
						com.jalnolix.mobiletogether.common.MyVideoView temp = it.next();
						if (api.loadInstanceDataInfo(temp.pendingToken) == dataNodeId)
						{
							videoView = temp;
							videoView.setItemHandle(dataNodeId);
							it.remove();
							viewReused = true;
							break;
						}
					}
					boolean createdVideo = videoView == null;
					if (createdVideo)
						videoView = new com.jalnolix.mobiletogether.common.MyVideoView(this, dataNodeId);
					
					applyStyles(videoView, dataNodeId, layout);
					// Width and height styles are only applied where applyStyles left the hint at
					// -1.
					if (videoView.widthHint == -1)
						applyStyle(videoView, layout, dataNodeId, 72);
					if (videoView.heightHint == -1)
						applyStyle(videoView, layout, dataNodeId, 70);
					if (videoView.getVisibility() == View.VISIBLE)
						updateControlValue(videoView, layout, dataNodeId, k, null);
					// Only newly created videos with video details are switched off restoring.
					if (createdVideo && !videoView.restoring && api.getHasStyleVideoDetails(dataNodeId))
						videoView.setRestoring(false);
					return videoView;
				}

				case 31:
				{
					GeoMapView mapViewTemp = null;
					Iterator<GeoMapView> it = reusableMapViews.iterator();
					while (it.hasNext())
					{
						GeoMapView temp = it.next();
						if (api.loadInstanceDataInfo(temp.lastSelected) == dataNodeId)
						{
							mapViewTemp = temp;
							mapViewTemp.setTargetId(dataNodeId);
							// The loop breaks right after remove, so the iterator is not advanced
							// after the list changes.
							reusableMapViews.remove(mapViewTemp);
							viewReused = true;
							break;
						}
					}
					if (mapViewTemp == null)
						mapViewTemp = new GeoMapView(this, dataNodeId);
					
					try
					{
						Bundle preState = null;
						// Saved states are matched by position. The map created nth in this pass
						// takes mSavedStates.get(n - 1); for example, the third map takes index 2.
						if (mSavedStates != null && mSavedStates.size() > mapViews.size())
							preState = mSavedStates.get(mapViews.size());
						// Lifecycle calls run only for new maps; a reused map keeps its running
						// state.
						if (!viewReused)
						{
							mapViewTemp.onCreate(preState);
							mapViewTemp.onStart();
							mapViewTemp.onResume();
							mapViewTemp.getMapAsync(mapViewTemp);
						}
						// An exception before this line leaves the map out of mapViews, though it
						// is still styled and returned.
						mapViews.add(mapViewTemp);
						
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					
					applyStyles(mapViewTemp, dataNodeId, layout);
					return mapViewTemp;
				}
				
				case 32:
				{
					MyRichTextView rtv = new MyRichTextView(this);

					applyStyles(rtv, dataNodeId, layout);
					if (rtv.getVisibility() == View.VISIBLE)
						updateControlValue(rtv, layout, dataNodeId, k, null);
					
					return rtv;
				}
				
				case 34:
				{
					long[] children = GetApi().getChildren(dataNodeId);
					// A node with exactly one child is replaced by that child's view. A table
					// child inside a layout yields null instead.
					if (children != null && children.length == 1)
					{
						long childKind = GetApi().designDataKind(children[0]);
						if (layout != null && childKind == 3L)
							break;
						return createView(children[0], layout);
					}

					break;
				}

				default:
					break;
			}
		}
		return null;
	}
	private static final int ACTION_SEVENTH = 7;
	static final int ACTION_SECOND = 2;

	private static final int ACTION_CLEAR_STATE = 8;

	static boolean s_ExtendedActionsAreActive;

	static BillingManager s_BillingHelper;

	
	private static int s_SCREEN_BORDER_PIXELS = 4;
	static final int[] getOuterTrbl = new int[4];
	

	static final long[] getLongId = new long[1];
	static final long[] getPageEventHandler = new long[3];
	private int lastHeight;

	private Uri m_uri = null;

	private boolean m_bInActionHandlingRecreatePage = false;
 

	boolean m_bShowTitleBar = true;

	final LongSparseArray<Drawable> drawableCache = new LongSparseArray<Drawable>();

	boolean pageLoaded = false;

	SparseArray<RequestHandler> requestHandlers = new SparseArray<RequestHandler>();

	private boolean resumed = false;

    
	/**
	 * Inserts a view for each child handle at consecutive positions starting at index, and returns
	 * the position after the last one. A child that yields no view and has element type 34 (only
	 * when table is null) has its own children inserted inline at the same level. For example,
	 * with index 0, a view, then a type-34 child with two views, then a view: positions 0 to 3 are
	 * used and 4 is returned.
	 */
	int addChildViewsAt(final long parentHandle, final ViewGroup parent, final CanvasLayout table, int index) {
		if (parent==null || parentHandle==0)
			return index;

		final long[] hnds = GetApi().getChildren(parentHandle);
		if (hnds==null)
			return index;

		for (long hnd : hnds) {
			final View v = this.createView(hnd, table);
			if (v != null) {
				// While a dialog is showing, views are created and the index still advances, but
				// nothing is attached to the parent. A kept video or map view is still in its place
				// and is not added again.
				if (!dialogShowing && v.getParent() != parent)
					parent.addView(v, index);
				++index;
			}
			else if (GetApi().getKind(hnd) == 34 && table == null)
			{
				index = addChildViewsAt(hnd, parent, table, index);
			}
		}
		return index;
	}
	void addChildViews(long parentHandle, ViewGroup parent, CanvasLayout table)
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
		if (isSubActivity() && getCurrentPageView() != null && getCurrentPageView().getViewTreeObserver() != null)
		{
			final DisplayMetricsInfo dm = new DisplayMetricsInfo(getApplicationContext());
			int nWidth = dm.getAvailableWidth(tabHost!=null, m_bShowTitleBar);
			int nHeight = dm.getAvailableHeight(tabHost!=null, m_bShowTitleBar);

			if (nWidth != _width || nHeight != _height)
			{
				// Calculate the maximum possible table height only once the new layout is ready
				getCurrentPageView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						// The listener removes itself first, so it runs once per call and not on
						// every later layout pass.
						getCurrentPageView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
						calculateMaximumAllowedTableHeight(getCurrentPageView(), false, _width, _height);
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
		long instance = GetApi().getActiveInstanceRoot();

		boolean bFillVertically = false;
		long tableParent = GetApi().getTableToFillRestOfScreenAlways(instance);
		
		if (tableParent != 0)
			bFillVertically = true;
		else
		{
			tableParent = GetApi().getTableToFillRestOfScreenMax(instance);
			if (tableParent == 0)
				bFillVertically = true;
		}

		if (tableParent == 0)
			return;

		final View tmpView = viewsById.get(tableParent);
		if (tmpView == null || ! (tmpView instanceof CanvasLayout))
		{
			LogE("CalculateMaximumAllowedTableHeight: Error determining table");
			return;
		}

		final CanvasLayout tableView = (CanvasLayout) tmpView;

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
		CanvasLayout innerTable = null;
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
					innerTable = (CanvasLayout)vScr.getChildAt(0);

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
					GetApi().getTopLevelControlMargin(viewIds.lookupViewId(v), oTrbl);
					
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
					
					shiftTableRows(tableView, nRemainingHeight, SVParams.y);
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
	void shiftTableRows(CanvasLayout tableView, final int delta, final float fromY) {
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
			CellStyle cell = tableView.cellsByHandle.valueAt(nCnt);
			
			if (cell.padding.top >= fromY)
			{
				cell.padding.top += delta;
				cell.padding.bottom += delta;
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
		focusSelectionStart = 0;
		focusSelectionEnd = 0;
		focusText = null;
		
		View focusedView = null;
		if (!skipFocusedView)
			focusedView = getCurrentFocus();
		Long hFocusedControl = (focusedView != null) ? viewIds.getViewId(focusedView) : 0;

		if (focusedView != null && hFocusedControl != null && hFocusedControl != 0)
		{
			GetApi().saveFocusedInstanceDataInfo(hFocusedControl);
			
			 if (focusedView instanceof EditText)
			{
				// Save the edited text and the cursor position
				if (determineContent)
					focusText = ((EditText)focusedView).getText().toString();

				focusSelectionStart = ((EditText)focusedView).getSelectionStart();
				focusSelectionEnd = ((EditText)focusedView).getSelectionEnd();
			}
		}
		else
		{
			GetApi().saveFocusedInstanceDataInfo(0L);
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
			final WorkingScrollView mainScroller = getCurrentPageView();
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
					
					final int nPos = GetApi().getLastAudioSeekTo();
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
						final int nPos = GetApi().getLastVideoSeekTo();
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


	boolean startLocationTracking(final long instanceId, boolean isOnCreate) {
		boolean isHandled = true;

		// The tracker is static and created on first use, so it is shared across instances.
		if (locationTracker==null)
			locationTracker = new LocationTracker();
		
		int dialogId = locationTracker.startTracking(instanceId);
		
		// For a non-zero dialog id, an interactive run shows the dialog and returns false so
		// action handling resumes later. An automated run reports the error through playback and
		// returns true.
		if (dialogId!=0)
		{
			finishIfIdle(isOnCreate);
			if (isPlaybackNotStarted())
			{
				showDialog(dialogId);
				continueActionHandling = true;
				isHandled = false;
			}
			else
			{
				if (GetApi().isPlaybackDataAvailable())
				{
					final String tmpMsg = getResourceString(com.jalnolix.mobiletogether.R.string.mobcore_Playback_Messagebox).
							replace("{title}", shortenText( getResourceString( getLocationErrorTitle(dialogId) ) )).
							replace("{message}", shortenText( getResourceString( getLocationDisabledMessage(dialogId) ) ));

					showMessageText(tmpMsg);
				}
				
				doPlaybackHandleError(7);
			}
		}
		WorkflowState state = getWorkflow();
		if (state!=null)
		{
			// Runs whether or not an error dialog was shown.
			state.setProviderId(locationTracker.updateInterval);
		}
		return isHandled;
	}

	void attachFilesToIntent(String[] urls, Intent intent) {
		// The paths are encoded and the file:// scheme is stripped before they are passed to the FileProvider
		if (urls != null)
		{
			// One file goes into EXTRA_STREAM as a single Uri. Several files go in as an ArrayList
			// of Uris, which the receiver may read only under ACTION_SEND_MULTIPLE.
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
					
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_STREAM, uris);
			}
		}  
	}

    static final int RESULT_OK_CODE = 0;
    private static final int REQUEST_CODE_92 = 92;
    static final int REQUEST_CODE_100 = 100;
    private static final int ACTION_SIXTH = 5;
    private static final int ACTION_CODE_FIVE = 5;
    private static final int OPTION_FIVE = 5;
    private static final int ACTION_CODE_EIGHT = 8;
    private static final int CODE_16 = 16;
    private static final int REQUEST_CODE_RECORD_VIDEO = 12;
    private Intent pendingResultIntent = null;

    boolean continueWithHelp(MobileTogetherActivityBase.WorkflowEndMode endMode) {
        // Expected layout is name, address, port, "1" for SSL, then any number of input
        // parameters. At least four entries are required.
        String[] queryParams = GetApi().getWorkflowRemoteExecutionInfo();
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
                se = appSettings.createServer();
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
            AppSettings.DesignFile de = se.findDesign(serverName);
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

            MobileTogetherActivityBase.s_m_sInputParametersToStart = inputParams.toArray(new String[inputParams.size()]);
            appSettings.setCurrentServer(se);
            startOrRestoreRunningSolutionState(de, null, isShortcutStarted, false, endMode);
            return true;
        }
    }

    void refreshLayout(boolean refreshScreen, boolean keepFocusInCanvasLayouts) {
        // While a task is running, the layout is not touched. The flag makes it rebuild once the
        // task finishes.
        if (m_Task == null) {
            MobileTogetherActivityBase.DisplayMetricsInfo dmh = getDisplayMetrics();
            boolean focusExceedsViewport = GetApi().isFocusBeyondViewport();
            boolean hasOrientationChanged = dmh.orientation != GetApi().getLayoutOrientation();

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
            boolean layoutViewChanged = GetApi().trySetOrientationLocally(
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
                        removeDescendantViewsForRebuild(getCurrentPageView());
                    }

                    if (focusExceedsViewport) {
                        buildPageWithFocus(GetApi().getFocusPath(), keepFocusInCanvasLayouts);
                    }
                    else {
                        rebuildMainLayout(keepFocusInCanvasLayouts);
                    }
                }
                long[] pages = GetApi().getPendingActions();
                if (pages != null) {
                    playSequence(pages);
                }
            }
            else {      // view sizes stay the same, but the layout must be updated
                long orientationResult = focusExceedsViewport ?
                    GetApi().setIsSubPageOrientationPortraitInstanceData(dmh.orientation, windowWidth, windowHeight, layoutViewWidth, layoutViewHeight, sliderPaneWidth, sliderPaneHeight, relevantRowSpanOnSliderPane, relevantControlSpanOnSliderPane, drawerViewWidth, drawerViewHeight) :
                    GetApi().setOrientationRemotePageCount(dmh.orientation, windowWidth, windowHeight, layoutViewWidth, layoutViewHeight, sliderPaneWidth, sliderPaneHeight, relevantRowSpanOnSliderPane, relevantControlSpanOnSliderPane, drawerViewWidth, drawerViewHeight);

                removeDescendantViewsForRebuild(getCurrentPageView());

                if (!focusExceedsViewport && orientationResult != 0) {             // rebuilt layout → update subtitle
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
                    MobileTogetherActivityBase.DisplayMetricsInfo dmh = getDisplayMetrics();
                    // For example, a 1080 px screen with a 16 px right margin clips the image at
                    // 1064.
                    int clipWidth = dmh.getScreenWidth() - linlp.rightMargin;
                    int clipHeight = bmpHeight;

                    // Shared static buffer. Slots 0-7 carry the bitmap size, left margin, 0, clip
                    // size and two zero offsets into the call. Callers on other threads must not
                    // use it at the same time.
                    cellRectBuffer[0] = bmpWidth;
                    cellRectBuffer[1] = bmpHeight;
                    cellRectBuffer[2] = linlp.leftMargin;
                    cellRectBuffer[3] = 0;
                    cellRectBuffer[4] = clipWidth;
                    cellRectBuffer[5] = clipHeight;
                    cellRectBuffer[6] = 0;
                    cellRectBuffer[7] = 0;

                    if (GetApi().calcCellContentRect(state, cellRectBuffer)) {
                        iv.setScaleType(ImageView.ScaleType.FIT_XY);

                        int offsetX =       cellRectBuffer[6];
                        int clippedWidth =  cellRectBuffer[4];
                        int offsetY =       cellRectBuffer[7];
                        int clippedHeight = cellRectBuffer[5];

                        // After computeImageBounds succeeds, slots 0-3 are read as a rectangle, so
                        // width is [2]-[0] and height is [3]-[1].
                        linlp.width = cellRectBuffer[2] - cellRectBuffer[0];
                        linlp.height = cellRectBuffer[3] - cellRectBuffer[1];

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

                    // When the size may be taken from the view, the StateImageView's imageWidth and
                    // imageHeight fields stand in for a bounds-only decode. They hold width and height
                    // stored by an earlier call.
                    if (canExtractViewSize && iv instanceof StateImageView) {
                        options.outWidth = ((StateImageView)iv).imageWidth;
                        options.outHeight = ((StateImageView)iv).imageHeight;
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
                            ((StateImageView)iv).imageWidth = iImageWidth;
                            ((StateImageView)iv).imageHeight = iImageHeight;
                        }
                        if (canRecycleOptions) {
                            continue;
                        }
                    }

                    final float ratio = (float)iImageHeight / iImageWidth;

                    // a horizontally scrolling parent keeps the image's own size
                    boolean keepImageSize = parent != null && parent.scrollHandle != 0 && parent.horizontalScroll;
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
                    if (viewHeight <= getMaxTextureSize() && iImageWidth <= viewWidth) {
                        bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    else {
                        boolean scrollable = viewHeight > getMaxTextureSize();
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
                        GetApi().tryToFreeMemory();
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
            // applyChosenDate compares against both.
            day = args.getInt("day");
            month = args.getInt("month");
            lastTab = args.getInt("year");
            isPaused = args.getBoolean("setDefaultDate");

            // The active control is looked up only if no date control state is stored yet.
            if (dateStateLong == 0) {
                dateStateLong = GetApi().loadInstanceDataInfo(INFO_KEY_PICKER_CONTROL);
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
        String date = GetApi().getValueDate(state, values);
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

        applyLayoutWidth(btn, findContainerOf(btn), state);
    }

    private void applyChosenDate(long statePtr, int year, int zeroBasedMonth, int dayOfMonth) {
        // A state of 0 means no control is bound. The date is then always stored as the pending
        // date in the API instead of a control value.
        boolean applyImmediately = statePtr == 0;

        // A stored pending date overrides the picker's arguments. Its fields are day, 1-based
        // month and year.
        ControlUtils.IntTriple pending = pendingDate;
        if (pending != null) {
            year = pending.third;
            zeroBasedMonth = pending.second - 1;
            dayOfMonth = pending.first;
            pendingDate = null;
        }

        // An unchanged date on a bound control does nothing, unless the default-date flag is still
        // set.
        if (!(
            (isPaused || lastTab != year || month != zeroBasedMonth || day != dayOfMonth) ||
            applyImmediately)) {
        }
        else {
            boolean canApplyViews = applyImmediately || canApplyViews(null);

            // Returns early without checking timers and actions when the views cannot be applied
            // yet.
            if (!canApplyViews) {
                LogW("IGNORE onDateSet");
                return;
            }
            lastTab = year;
            month = zeroBasedMonth;
            day = dayOfMonth;
            isPaused = false;

            if (applyImmediately) {
                // month is kept 0-based here, so it is sent as month + 1.
                GetApi().setChosenDate(year, month + 1, day);
            } else {
                beginAction();

                long[] outActions = GetApi().setValueDate(statePtr, year, month + 1, day);

                Button btn = (Button) viewsById.get(statePtr);
                updateDateButton(statePtr, btn);

                playSequence(outActions);
            }
        }

        checkTimersAndActionsToContinue();
    }

    private void applyChosenTime(long state_, int hour, int minute) {
        boolean applyImmediately = state_ == 0;

        // Same rule as applyChosenDate: an unchanged time on a bound control is ignored unless the
        // default time is still pending.
        if (!(
                (setDefaultTime || pickerHour != hour || pickerMinute != minute) ||
                        applyImmediately)) {

        } else {
            boolean canApplyViews = applyImmediately || canApplyViews(null);

            if (!canApplyViews)
            {
                LogW("IGNORE onTimeSet");
                return;
            }
            pickerHour = hour;
            pickerMinute = minute;
            setDefaultTime = false;

            if (applyImmediately) {
                GetApi().setChosenTime(hour, minute);
            } else {
                beginAction();

                long[] outActions = GetApi().setValueTime(state_, hour, minute);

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
            releaseLocationTracker();
        }
        else {
            // Permission is requested only for an item other than the current one, and only while
            // no item id is set.
            if ((locationTracker == null || locationTracker.updateInterval != items.getId())
                    && locationProviderToStart < 0) {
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
	private static final int DIALOG_CHOOSE_TIME = 19;
	
	

	static final int REQUEST_CODE_SMS_SEND		= 7;
    SparseArray<BaseSeekBarListener> seekBarListeners = new SparseArray<BaseSeekBarListener>();
	
	/**
	 * Returns null when the query yields no cursor or no row, the row lacks a display name, or the
	 * path has no '/'. For example, "/data/x/b.txt" gives "b.txt".
	 */
	String getDisplayName(Uri uri) {
		String  displayName = null;
		if (uri.getScheme().equals ("content")) {
	        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
	    	if (cursor != null) {
	    		if (cursor.moveToFirst()) {
	        		int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	        		if (columnIndex != -1)
	        			displayName = cursor.getString (columnIndex);
	    		}
	        	cursor.close();
	        }
		}
		else {
			String  filePath = uri.getPath();
	    	final int cut = filePath.lastIndexOf('/');
	    	if (cut != -1)    		
	    		displayName = filePath.substring (cut + 1);				
		}
		return displayName;
	}
	
	/**
	 * Builds an XML-like dump of the view subtree; a null view gives "". Text and content
	 * descriptions are XML-encoded.
	 */
	String describeViewTree(View v) {
		
		if(null == v)
			return "";
		
		String result = "";
		
		result += "<" + v.getClass().getSimpleName();
		if (v.getVisibility() == View.VISIBLE)
			result += " Visibility='VISIBLE'";
		else if (v.getVisibility() == View.INVISIBLE)
			result += " Visibility='INVISIBLE'";
		else if (v.getVisibility() == View.GONE)
			result += " Visibility='GONE'";
			
		// A null result means the view is not registered; zero instance data skips the design
		// lookups.
		Long nInstanceData = viewIds.get(v);
		if (nInstanceData != null){
			result += " InstanceData='" + nInstanceData + "'";
			long nDesignData = (nInstanceData != 0) ? GetApi().designData(nInstanceData) : 0;
			long nDesignDataID = (nDesignData!=0)? GetApi().instanceId(nDesignData) : 0;
			if (nDesignDataID!=0)
				result += " DesignDataID='" + String.valueOf(nDesignDataID) + "'";
		}	
		
		if (v.getId() != View.NO_ID) {
			result += " ID='" + String.valueOf(v.getId()) + "'";
		}
		
		if ((v.getContentDescription() != null) && (v.getContentDescription().length() > 0))
		{
			result += " contentDescription='" + GetApi().XMLEncode(v.getContentDescription().toString()) + "'";
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			result += " Text='" + GetApi().XMLEncode(tv.getText().toString()) + "'";
			result += " TextSize='" + String.valueOf(tv.getTextSize()) + "'";
		}
		result += " MeasuredWidth='" + Integer.toString(v.getMeasuredWidth()) + "'";
		result += " MeasuredHeight='" + Integer.toString(v.getMeasuredHeight()) + "'";
		result += " MinimumWidth='" + Integer.toString(v.getMinimumWidth()) + "'";
		result += " MinimumHeight='" + Integer.toString(v.getMinimumHeight()) + "'";
		if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
			result += " leftMargin='" + Integer.toString(params.leftMargin) + "'";
			result += " rightMargin='" + Integer.toString(params.rightMargin) + "'";
			result += " topMargin='" + Integer.toString(params.topMargin) + "'";
			result += " bottomMargin='" + Integer.toString(params.bottomMargin) + "'";
		}

		if (v instanceof CanvasLayout) {
			CanvasLayout lay = (CanvasLayout) v;
			if (lay.getLayoutParams() != null)
			{
				if (lay.getLayoutParams() instanceof LinearLayout.LayoutParams) {
					LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lay.getLayoutParams();
					result += " leftMargin2='" + Integer.toString(params.leftMargin) + "'";
					result += " rightMargin2='" + Integer.toString(params.rightMargin) + "'";
					result += " topMargin2='" + Integer.toString(params.topMargin) + "'";
					result += " bottomMargin2='" + Integer.toString(params.bottomMargin) + "'";
					result += " width2='" + Integer.toString(params.width) + "'";
					result += " height2='" + Integer.toString(params.height) + "'";
				}
				else
				{
					ViewGroup.LayoutParams params = lay.getLayoutParams();
					result += " width2='" + Integer.toString(params.width) + "'";
					result += " height2='" + Integer.toString(params.height) + "'";
				}

				result += " m_nTableWidth='" + String.valueOf(lay.contentWidth) + "'";
				result += " m_nTableHeight='" + String.valueOf(lay.contentHeight) + "'";
				result += " m_nStaticTableHeight='" + String.valueOf(lay.lastContentHeight) + "'";
				result += " m_nTableScrollableHeight='" + String.valueOf(lay.pendingScrollY) + "'";
			}
		}

		if (v instanceof FixedHeightScrollView) {
			FixedHeightScrollView sv = (FixedHeightScrollView) v;
			result += " scrollY='" + Integer.toString(sv.getScrollY()) + "'";
			result += " m_nMaxHeight='" + String.valueOf(sv.getFixedHeight()) + "'";
		}

		result += " leftPadding='" + String.valueOf(v.getPaddingLeft()) + "'";
		result += " rightPadding='" + String.valueOf(v.getPaddingRight()) + "'";
		result += " topPadding='" + String.valueOf(v.getPaddingTop()) + "'";
		result += " bottomPadding='" + String.valueOf(v.getPaddingBottom()) + "'";
		result += " left='" + Integer.toString(v.getLeft()) + "'";
		result += " top='" + Integer.toString(v.getTop()) + "'";
		result += " right='" + Integer.toString(v.getRight()) + "'";
		result += " bottom='" + Integer.toString(v.getBottom()) + "'";


		result += ">";
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				result += describeViewTree(((ViewGroup) v).getChildAt(i));
			}
		}

		if (v instanceof CanvasLayout) {
			CanvasLayout lay = (CanvasLayout)v;
			for (int j = 0; j < lay.cellsByHandle.size(); j++) {
				result += "<MyAbsoluteLayoutLabelText";

				CellStyle chld = lay.cellsByHandle.valueAt(j);
				// The visible flag of a cell is reported as its Visibility attribute.
				if (chld.visible)
					result += " Visibility='VISIBLE'";
				else
					result += " Visibility='INVISIBLE'";
				result += " InstanceData='" + String.valueOf(lay.cellsByHandle.keyAt(j)) + "'";
				long nDesignData = GetApi().designData(lay.cellsByHandle.keyAt(j));
				long nDesignDataID = (nDesignData!=0)? GetApi().instanceId(nDesignData) : 0;
				if (nDesignDataID!=0)
					result += " DesignDataID='" + String.valueOf(nDesignDataID) + "'";

				result += " Text='" + GetApi().XMLEncode(chld.text) + "'";
				result += " TextSize='" + String.valueOf(chld.getTextSize()) + "'";

				result += " left='" + Integer.toString(chld.bounds.left) + "'";
				result += " top='" + Integer.toString(chld.bounds.top) + "'";
				result += " right='" + Integer.toString(chld.bounds.right) + "'";
				result += " bottom='" + Integer.toString(chld.bounds.bottom) + "'";
				result += "></MyAbsoluteLayoutLabelText>";
			}
			for (DiagonalLine chld : lay.decorations) {
				result += "<MyAbsoluteLayoutLine";

				result += " left='" + Integer.toString(chld.bounds.left) + "'";
				result += " top='" + Integer.toString(chld.bounds.top) + "'";
				result += " right='" + Integer.toString(chld.bounds.right) + "'";
				result += " bottom='" + Integer.toString(chld.bounds.bottom) + "'";
				result += " width='" + Integer.toString(chld.strokeWidth) + "'";
				// Alpha is masked off; for example, 0x80FF0000 prints as "#FF0000".
				result += " color='" + String.format("#%06X", (0xFFFFFF & chld.color)) + "'";
				result += "></MyAbsoluteLayoutLine>";
			}
			final RectListDrawable shad = lay.cellBackground;
			if (shad != null) {
				result += "<MyAbsoluteLayoutBackground>";
				for (int j = 0; j < shad.rects.size(); j++) {
					RectListDrawable.RectEntry chld = shad.rects.get(j);
					result += "<BackgroundRect";
					result += " InstanceData='" + chld.rectId + "'";
					result += " left='" + Integer.toString(chld.bounds.left) + "'";
					result += " top='" + Integer.toString(chld.bounds.top) + "'";
					result += " right='" + Integer.toString(chld.bounds.right) + "'";
					result += " bottom='" + Integer.toString(chld.bounds.bottom) + "'";
					result += " bActive='" + (chld.visible ? "ACTIVE" : "INACTIVE") + "'";
					result += " color='" + String.format("#%06X", (0xFFFFFF & chld.color)) + "'";
					result += "></BackgroundRect>";
				}
				result += "</MyAbsoluteLayoutBackground>";
			}
		}

		result += "</" + v.getClass().getSimpleName() + ">";
		return result;
	}

	static void applyKeyboardStyle(TextView tv, int nKeyboardStyle, boolean isMultiline) {
		int inputType = -1;
		if (isMultiline) {
			
			// In multi-line mode only styles 3 and 4 are honoured. Every other style, including
			// -1, becomes TYPE_NULL.
			switch (nKeyboardStyle) {
			case 3:
				inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD |
							InputType.TYPE_CLASS_TEXT;
				break;
			case 4:
				inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
							InputType.TYPE_CLASS_TEXT;
				break;
			default:
				inputType = InputType.TYPE_NULL;
				break;
			}
		}
		else {
			switch (nKeyboardStyle) {
			case -1:
				inputType = tv.getInputType();
				break;
			case 0:
			case 1:
				inputType = InputType.TYPE_CLASS_TEXT;
				break;
			case 2:
				inputType = InputType.TYPE_NUMBER_FLAG_DECIMAL |
							InputType.TYPE_NUMBER_FLAG_SIGNED |
							InputType.TYPE_CLASS_NUMBER;
				break;
			case 3:
				inputType = InputType.TYPE_TEXT_VARIATION_PASSWORD |
				    		InputType.TYPE_CLASS_TEXT;
				break;
			case 4:
				inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
				    		InputType.TYPE_CLASS_TEXT;
				break;
			case 5:
				inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
				    		InputType.TYPE_CLASS_TEXT;
				break;
			case 6:
				inputType = InputType.TYPE_TEXT_VARIATION_URI |
				    		InputType.TYPE_CLASS_TEXT;
				break;
			case 7:
				inputType = InputType.TYPE_CLASS_PHONE;
				break;
			default:
				Log.e("MTWorkingActivity", "Unknown keyboard style");
				break;
			}
		}
		
		// Style -1 sets inputType to the current type, so the second clause forces the re-apply
		// anyway. An unknown style leaves inputType at -1, and the view is not changed.
		if ((inputType != -1) && ((inputType != tv.getInputType()) || (nKeyboardStyle == -1))) {
			// preserve the selection
			int selStart = tv.getSelectionStart();
			int selEnd = tv.getSelectionEnd();
			// keep the multi-line flag as the view currently has it
			if((tv.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0) {
				inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			} else {
				inputType &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			}
			tv.setInputType(inputType);
			// Restores the selection read before setInputType; only EditText gets it back.
			if(tv instanceof EditText)
				((EditText)tv).setSelection(selStart, selEnd);
		}
	}
	
	private boolean addSubmitMenuItem(Menu menu) {
		// The submit item is offered only with no running task and no wait cursor, on the main
		// page, when the core allows it. Otherwise optionsMenuItem is reset to null.
		if ((m_Task==null) && !MobileTogetherActivityBase.isShowingWaitCursor() && GetApi().currentPageMainPage() && GetApi().isShowSubmitButton()) {
			int id = R.string.mobcore_Submit;
			optionsMenuItem = menu.add(Menu.NONE, id, Menu.NONE, getString(id));
			optionsMenuItem.setIcon(R.drawable.send_enabled);
			optionsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			return true;
		} else {
			optionsMenuItem = null;
			return false;
		}
	}
	
	private String pendingValue = null;
	
	private String pendingExtraValue = null;
	
	private Intent nextIntent = null;
	
	private void buildPage(long[] instanceRoots, boolean fromStack, boolean shortcutStarted,boolean pagePositionChanged) {
		
		
		if (m_Task!=null)
			LogE ("BuildPage: m_Task should be null");
		
		refreshDisplay();
		// A rebuilt main page hides the keyboard after layout instead of focusing a control.
		final boolean rebuild = GetApi().currentPageMainPage();
		if (rebuild) {
			mustHideKeyBoardAfterLayout = true;
		}
		stopTimer();

		View v = getCurrentFocus();
		if (v != null) {
		    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

		MobileTogetherCoreAPI api = GetApi();

		if (api.currentPageMainPage()) {
			// With new instance roots, the orientation check and layout rebuild wait until actions
			// are handled; without them, layout refreshes now.
			if (instanceRoots != null) {
					
					
					mustCheckOrientationWhenActionsAreHandled = true;
					mustRebuildLayoutWhenActionsAreHandled = true;
					
			}
			else {
				refreshLayout(false,true);
			}
		} else {
			if (instanceRoots != null) {
												
				mustCheckOrientationWhenActionsAreHandled = true;
				mustRebuildLayoutWhenActionsAreHandled = true;
			} else {
				refreshLayout(false,true);
			}
		}

		updatePageTitleAndIcon();

		my_setProgressBarIndeterminateVisibility(m_Task!=null && !m_Task.isBlockingTask());
		// Changed instances go through action handling. Otherwise the wait cursor has to be closed
		// here, since nothing else will close it.
		if (instanceRoots != null)
			handleChangedInfoset (instanceRoots, 0, false,shortcutStarted);
		else
		    ensureWaitCursorClosed();
		
		// Auto-focus applies only to pages not restored from the stack. After a page position
		// change, it applies only if this is the current activity.
		if ((!fromStack) && ((!pagePositionChanged) || (this == getCurrentActivity()))) {
			long nTableRoot = api.getFirstChildOfDesignDataKind(api.getActiveInstanceRoot(), 10);
			if (nTableRoot!=0) {
			   	// A pending hide request wins over focusing, and consuming it here keeps the later
			   	// hide from running.
			   	if (mustHideKeyBoardAfterLayout) {
					mustHideKeyBoardAfterLayout = false;
			   	} else {
					View controlToFocus = viewsById.get(nTableRoot);
					if (controlToFocus != null) {
						if(controlToFocus.getVisibility() == View.VISIBLE )
							showKeyboard(controlToFocus);
					}
				}
			}
		}

		
	    myInvalidateOptionsMenu();
	    
	    		
		if (mustScrollPageAfterLayout) {
			scrollPageToControls();
		}
		
		if (actionStates.size() != 0) {
			restoreScrollPositions();
		}
		
		if (mustHideKeyBoardAfterLayout) {
			hideKeyboardAfterLayout();
		}
		// Both flags apply to one build only.
		mustScrollPageAfterLayout = false;
		mustHideKeyBoardAfterLayout = false;
	}
	private void restorePageState(long [] RestoredInstances){
		
		// Recording of focused-tab switches is off during the restore and set back to its prior
		// value at the end.
		boolean saved = GetApi().setRecordFocusedTabSwitch(false);
		if (GetApi().currentPageMainPage()) {
			GetApi().setFocusedPage(getCurrentTabIndex());
			myInvalidateOptionsMenu();
		}
		// The argument is true only when nothing was restored.
		GetApi().clearInstanceDataChanges(RestoredInstances == null);
		buildPage(RestoredInstances, true, false,false);
		if (!isFinishing()) {
			PageState poppedControl = null;
			if(getWorkflow() != null)
				poppedControl = getWorkflow().popPageState();
			if(poppedControl == null)
				LogE("invalid PageState!!");
			
			if (tabHost != null && poppedControl != null) {
				int columnToSelect = poppedControl.getColumnIndex();
				tabHost.setCurrentTab(columnToSelect);
			}
			// Without a saved page state, the first tab index is used.
			activeIndex = poppedControl != null ? poppedControl.getTabIndex() : 0;
			focusText = null;
			focusSelectionStart = 0;
			focusSelectionEnd = 0;							
			redrawLayout();			
		}
		GetApi().setRecordFocusedTabSwitch(saved);
	}

	void buildPageWithFocus(long[] instanceRoots, boolean shortcutStarted) {
		isShortcutStarted = shortcutStarted;
		buildPage(instanceRoots, false, true,false);

	}

	/**
	 * An empty array returns false, not true.
	 */
	static boolean isAllZero(int[] colors) {
		if (colors.length < 1)
			return false;
		for (int color : colors) {
			if (color != 0)
				return false;
		}
		return true;
	}

	/**
	 * @param bmp the bitmap to check for transparent pixels
	 * @param a_x x in pixel position
	 * @param a_y y in pixel position
     * @return true if pixel is transparent
     */
	boolean isTransparentPixel(Bitmap bmp, int a_x, int a_y) {
		int nAlpha = bmp.getPixel(a_x, a_y);
		// getPixel returns ARGB with alpha in the top byte, and >>24 is a signed shift. For
		// example, 0x80FFFFFF gives 0xFFFFFF80 (-128), so the 0xFF mask is needed to recover alpha
		// 128.
		nAlpha = nAlpha>>24;
		nAlpha = nAlpha & 0xFF;
		// (255 - alpha) == 255 holds only when alpha is 0, so only fully transparent pixels count.
		return (255 - nAlpha) == 255;
	}

	void setBackgroundDrawableForInstance(View view, long nInstance) {
    	// Only logs; a zero instance still proceeds and gets color 0.
    	if (nInstance == 0)
    		LogE("SetBackgroundDrawable_SpinnerOrText: nInstanceData must not be 0");
    	setBackgroundDrawable(view, nInstance, 0);
	}

	void setBackgroundDrawable(View view, long nInstance, int defaultColor) {
		Drawable drawable = view.getBackground();
		if(drawable == null)
			return;
		// With no instance, defaultColor is used. Otherwise style color 16 is used, falling back
		// to the label text color.
		int color = defaultColor;
	    if(nInstance != 0) {
	    	if (GetApi().hasStyleValueColor (nInstance, 16, colorBuffer))
	    		color = GetColorFromRGB (colorBuffer);
	    	else
	    		color = s_m_LabelTextColor;
	    }
	    
	    // The copy plus mutate() keeps the color filter off other views that share this drawable's
	    // constant state.
	    drawable = drawable.getConstantState().newDrawable();
	    drawable.mutate();
	    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	    
	    int pl = 0, pt = 0, pr = 0, pb = 0;
		// the spinner keeps its padding across the background change
		boolean isSpinner = view instanceof MultiSelectSpinner;
	    // setBackground adopts the new drawable's padding, so the spinner's padding is read first
	    // and written back after.
	    if (isSpinner) {
		    pl = view.getPaddingLeft();
		    pt = view.getPaddingTop();
		    pr = view.getPaddingRight();
		    pb = view.getPaddingBottom();
	    }
	    
		view.setBackground(drawable);
		
		if (isSpinner)
		    view.setPadding(pl, pt, pr, pb);
	}

	void setButtonDrawableForInstance(CompoundButton view, long nInstance) {
	    boolean isCheckbox = view instanceof CheckBox;
		Drawable drawable = getTintedDrawable(view, isCheckbox, nInstance);
	    if (drawable != null) {
	    	view.setButtonDrawable(drawable);
	    }
	}

	void setCheckMarkDrawableForInstance(CheckMarkTextView checkMarkTextView, long nInstance) {
		Drawable drawable = getTintedDrawable(checkMarkTextView, checkMarkTextView.multipleChoice, nInstance);
	    if (drawable != null) {
			checkMarkTextView.setCheckMarkDrawable(drawable);
	    }

	}

	Drawable getTintedDrawable(View buttonControl, boolean isCheckbox, long nInstance) {
	    Drawable drawable = null;
	    GetApi().getValueBool(nInstance);
	    long valueInstance = viewIds.getViewId(buttonControl);
		if (valueInstance != 0) {
			if (GetApi().hasStyleValueColor (valueInstance, 18, colorBuffer)) {
				if (isDrawableBlank(isCheckbox, colorBuffer)) {
					drawable = getChoiceIndicator(isCheckbox);
					if (drawable != null) {
						float[] hsv = new float[3];
						Color.RGBToHSV(colorBuffer[0], colorBuffer[1], colorBuffer[2], hsv);
						// Value is moved 0.3 away from the style color's brightness so the
						// indicator contrasts with it. For example, white (V=1.0) gives 0.7, black
						// (0.0) gives 0.3 and 0.5 gives 0.8, so the result stays within 0..1.
						double brightness = hsv[2];
						if (brightness > 0.5)
							hsv[2] = (float) (brightness - 0.3);
						else
							hsv[2] = (float) (brightness + 0.3);
						int color = Color.HSVToColor(hsv);

					    drawable = drawable.getConstantState().newDrawable();
					    drawable.mutate();
					    drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					}
				}
			}
		}
	    // Without an instance, a style color or a blank drawable, the untinted indicator is
	    // returned.
	    if (drawable == null)
	    	drawable = getChoiceIndicator(isCheckbox);

	    return drawable;
	}

    static boolean finishEditingPending = false;

    View viewKeptOnRemoval = null;
    private long pendingControlId = -1L;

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
          if (continueActionHandlingAfterUpdate() && !appendingRepeatingElement) {
            return;
          }
          if (isBusy()) {
            return;
          }
          // Only the activity in front handles clicks
          if (getVisibleInstance() != MobileTogetherWorkingActivity.this) {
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
              MobileTogetherWorkingActivity.this.onControlClick(id, isLongClick);
            }
            else
            {
              MobileTogetherWorkingActivity.this.LogW("IGNORE onClick/onLongClick");
              // The click is queued only if action handling is running by now. Otherwise it is
              // dropped.
              if (MobileTogetherWorkingActivity.this
                  .isBusy())
              {
                MobileTogetherWorkingActivity.this.pendingActionEvents.queueControlClick(isLongClick);
              }
            }
          }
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
          if ((isBusy()) || (IsShowingDialog()))
          {
            MobileTogetherWorkingActivity.this.timerDuringActionHandling = true;
            MobileTogetherWorkingActivity.this.stopTimer();
          }
          else
          {
            MobileTogetherWorkingActivity.this.stopTimer();
            MobileTogetherWorkingActivity.this.restoreFocus(null);
            MobileTogetherWorkingActivity.this.beginAction();

            MobileTogetherWorkingActivity.this.playSequence(MobileTogetherWorkingActivity.this.GetApi().reloadPageOnTimer());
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
      else if (continueActionHandlingAfterUpdateDisplay)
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
              if (api.isPlaybackFinalVerificationRequired())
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
                if(child instanceof CanvasLayout) {
                    child.requestLayout();
                    CanvasLayout table = (CanvasLayout)child;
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
                            updateControlValue(child, null, id, 15, null);
                        }
                    }
                } else if(child instanceof TextView || child instanceof MultiSelectSpinner) {
                    long id = viewIds.lookupViewId(child);
                    applyStyles(child, id, null);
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
                        // the Toolbar's action bar class is not public
                        setShowHideAnimationEnabled.setAccessible(true);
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
          // the user's OK in dialog 36 reaches the engine as the run's success
          stopPlayback(getResourceString(R.string.playback_message_stop_complete), nState == VerificationState.k_nVerificationOk);
        }


    void requestRectOnScreen(View child, Rect rectangle)
    {
        // Ask each parent up to the page view to bring the rectangle on screen.
        WorkingScrollView scrollParent = getCurrentPageView();
        // Without a current page view nothing is scrolled.
        if (scrollParent != null)
        {
            View currentChild = child;
            ViewParent cur = currentChild.getParent();

            for (;;)
            {
                // The rectangle is in the current child's coordinates.
                cur.requestChildRectangleOnScreen(currentChild, rectangle, true);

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
                currentChild = (View) cur;
                cur = currentChild.getParent();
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
      reusableVideoViews.clear();
      reusableMapViews.clear();
      reusableTables.clear();
      reusableContextViews.clear();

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

                // If no EditText is kept, the last committed edit text is used instead.
                if (focusedView == null)
                    focusedView = lastCommittedEditText;
                viewKeptOnRemoval = focusedView;
                removeDescendantViewsRecursive((ViewGroup)rootViewParent, focusedView, new int[]{nOffsetCmd}, flag);
                viewKeptOnRemoval = null;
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
                                GetApi().setControlOrder(id, nextOrder[0]);
                            // the token that createView matches
                            videoView.pendingToken = nextOrder[0];
                            reusableVideoViews.add(videoView);
                        }
                        else
                        {
                            long id = viewIds.lookupViewId(child);
                            if (id != 0L)
                                GetApi().setControlOrder(id, nextOrder[0]);
                            GeoMapView mapView = (GeoMapView) child;
                            // the token that createView matches
                            mapView.lastSelected = nextOrder[0];
                            reusableMapViews.add(mapView);
                        }

                        if (parentGroup instanceof CanvasLayout)
                        {
                            ContextView contextView;
                            CanvasLayout table;
                            if (parentGroup instanceof ContextView)
                            {
                                contextView = (ContextView) parentGroup;
                                // Inside a ContextView the owning table is the grandparent.
                                table = (CanvasLayout) contextView.getParent().getParent();
                            }
                            else
                            {
                                table = (CanvasLayout) parentGroup;
                                contextView = null;
                            }

                            long id = viewIds.lookupViewId(table);
                            if (id != 0L)
                                GetApi().setControlOrder(id, nextOrder[0] + 1);
                            table.layoutOrder = nextOrder[0] + 1;
                            reusableTables.add(table);

                            if (table.contextControlId != 0L)
                                GetApi().setControlOrder(table.contextControlId, nextOrder[0] + 2);

                            if (contextView != null)
                            {
                                contextView.layoutOrder = nextOrder[0] + 2;
                                reusableContextViews.add(contextView);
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
        if (!isBusy() && !IsShowingDialog())
        {
            beginAction();
            playSequence(GetApi().runCommand(command, name, args));
        }
        else
        {
            pendingActionEvents.queueCommand(command, name, args);
        }
    }

    void setCoreValue(int command, String name, String value)
    {
        GetApi().setCommandValue(command, name, value);
        // Unlike sendCoreCommand, this is never queued and refreshes the display at once.
        refreshDisplay();
    }

    public String handleLabelClick( String tableClientId, String cellSelector, boolean isLongClick )
    {
      CanvasLayout layout = ControlUtils.findControlByDescription( viewIds, tableClientId );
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
            final Toolbar toolbar = layout.findViewById(R.id.toolbar);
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
	static boolean inProgressUpdate;
	private static final int REQUEST_CODE_17 = 17;
	private static final int REQUEST_CODE_3 = 3;
	private static int requestCounter = 1;
	private DelayedTask delayedTask = null;
	int currentIndex = -1;
	private int pendingCount = 0;
	private int lastValue = -1;
	boolean firstRun = true;
	View currentView = null;

	class BaseSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// inProgressUpdate is static, so it blocks re-entry across all seek bar listeners
			// while one update is running, including progress changes caused by that update.
			if (!inProgressUpdate && !inUpdateValue)
			{
				inProgressUpdate = true;
				updateProgress(seekBar, progress);
				inProgressUpdate = false;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) 
		{
		}

		void updateProgress(SeekBar seekBar, int progress)
		{
			if (!seekBar.isEnabled())
				return;

			long id = viewIds.getViewId(seekBar);
			if (id == 0) 
				// we are not listening on that view; ignore it
				return;
			
	 		// The shared one-element holder lets canApplyViews substitute another view, so the id
	 		// is read again from whatever view it leaves there.
	 		viewHolders[0].view = seekBar;
	 		if (canApplyViews(viewHolders))
	 		{
				View view = viewHolders[0].view;
				id = viewIds.getViewId(view);
				applyRepeatIndex(id, view, progress);
	 		}
	 		else
	 		{
	 			LogW("IGNORE updateProgress");
	 			
	 			// Only a busy state queues the progress; otherwise the change is dropped.
	 			if (isBusy())
					pendingActionEvents.queueSeekBarProgress(progress);
	 		}
		}
	}
	
	/**
	 * Reports the progress periodically while the thumb is being dragged.
	 */
	class DelayedSeekBarListener extends BaseSeekBarListener
	{
		long delayMillis;
        long lastProgress = -1;

		DelayedSeekBarListener(long delayMillis)
		{
            super();
			this.delayMillis = delayMillis;
		}

        boolean tracking = false;

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) 
		{
            tracking = true;
            // Reset so the first poll of a new drag is not compared with the last value polled in
            // the previous drag.
            lastProgress = -1;
            // The cast requires every seek bar given this listener to be an OffsetSeekBar; any
            // other SeekBar throws ClassCastException when a drag starts.
            seekBar.postDelayed(new ProgressPoller((OffsetSeekBar)seekBar,this), delayMillis);
		}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            tracking = false;
            // The final value is only reported when it differs from the last polled one, so a drag
            // ending on an already reported value is not sent twice.
            if (seekBar.getProgress() != lastProgress)
                updateProgress(seekBar, seekBar.getProgress());
        }

        class ProgressPoller implements Runnable
        {
            OffsetSeekBar seekBar;
            DelayedSeekBarListener owner;
            
            ProgressPoller(OffsetSeekBar slider, DelayedSeekBarListener owner)
            {
                this.seekBar = slider;
                this.owner = owner;
            }
            
            @Override
            public void run() 
            {
                // This reads and writes the enclosing listener's lastProgress, which is the same
                // instance as owner because onStartTrackingTouch passes this.
                if (seekBar != null)
                {
                    if (seekBar.getProgress() != lastProgress)
                    {
                        lastProgress = seekBar.getProgress();
                        updateProgress(seekBar, seekBar.getProgress());
                    }
                }
                
                // is there another tick?
                if (seekBar != null && owner != null)
                {
                    // Each tick schedules the next one only while the drag lasts, so with
                    // delayMillis 200 the progress is reported at most every 200 ms. Once tracking
                    // ends, the references are dropped and the chain stops.
                    if (owner.tracking)
                        seekBar.postDelayed(new ProgressPoller(seekBar,owner), owner.delayMillis);
                    else
                    {
                        seekBar = null; owner = null;
                    }
                }
            }
        }
		
	}

	class ItemSelectionListener implements AdapterView.OnItemSelectedListener 
	{
		String lastSelection = null;

		@Override
		public void onItemSelected(AdapterView<?> av, View view, int position,
				long id) {
			long vId = viewIds.getViewId(av);
			if (vId != 0)
			{
				String selectedText = av.getItemAtPosition(position).toString();

				// a repeated selection of the same item is only handled
				// when the bound value still differs from it
				if (lastSelection == null || 
                    !lastSelection.equals(selectedText) || 
                    (!GetApi().isDiscarded(vId) && 
                     GetApi().isOnActiveInstanceRoot(vId) &&
                     !selectedText.equals(GetApi().getValueText(vId))))
				{
					lastSelection = null;
					// While busy, the selection is dropped, not queued.
					if (isBusy())
					{
						LogW("IGNORE onItemSelected Spinner");
					}
					else
					{
						applyLayoutWidth(av, findContainerOf(av), vId);
						beginAction();
						playSequence(GetApi().setValueText(vId, selectedText, false));
					}
				}
			}

			// handle a deferred refresh
			if (itemSelectedPending)
			{
				itemSelectedPending = false;
				refreshIfReady();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/** The activity that engine callbacks go to: the newest sub-activity, else the root. */
	static MobileTogetherWorkingActivity getInstance() { return getTopInstance(); }
	static MobileTogetherWorkingActivity getCurrentActivity() { return getVisibleInstance(); }
	// the shown one, as for getCurrentActivity, so that a playback in a modal subpage gets its next step
	static MobileTogetherWorkingActivity getCurrentInstance() { return getVisibleInstance(); }
	static void clearInstance() { activeInstance = null; }

	/** Puts the playback state shared by all instances back to "not started". */
	static void resetState() {
		currentStepIndex = -2;
		ignorePlaybackRequests = false;
	}

	/** A newly started solution begins with the static suspend and editing flags cleared. */
	static void resetRunningState() {
		suspendedFlag = false;
		m_finishEditingPending = false;
		m_itemSelectedPending = false;
		m_isAppendingRepeatingElement = false;
	}

	void endWorkflow(boolean isFinite) { finishWorkflow(isFinite); }

	/** The page's timer must not fire while another solution is being started from this one. */
	void prepareSolutionStart() { stopTimer(); }

	boolean isSuspended() { return suspendedFlag; }

	/** Set while a next page is requested; displayNextPage clears it. */
	boolean nextPagePending = false;

	/** True while the main page itself is shown: no subpage is open on top of it. */
	boolean isMainPageDisplayed() {
		return !isSubActivity() && (getWorkflow() == null || getWorkflow().isPageStateStackEmpty());
	}

	void displayNextPage(long[] actions, boolean isMainPage) {
		nextPagePending = false;
		buildPage(actions, false, false, !isMainPage);
	}

	/** The current page's state is saved so that closing the subpage restores it (restorePageState). */
	void prepareSubnavigation() { saveViewState(); }

	/** A sub-activity opens further non-modal subpages with its own size. */
	boolean hasCachedSubnavigationPage() { return isSubActivity(); }

	void displaySubnavigationPage(long[] actions) { buildPage(actions, false, false, true); }

	void setSubActivityStarting(boolean starting) { isStarting = starting; }

	// In-app purchase results from BillingManager go to the engine, which then continues its actions.
	void onSkuDetailsResult(int responseCode, String debugMessage, String[] productDetails) { applyQueryResponse(responseCode, debugMessage, productDetails); }

	void onQueryPurchasesResult(int responseCode, String debugMessage, String[] productIds) {
		sendPlaybackChoice(responseCode, debugMessage, productIds);
	}

	void onConsumeResult(int responseCode, String debugMessage, String purchaseToken) {
		GetApi().setAcknowledgePurchaseResponse(responseCode, debugMessage, purchaseToken);
		refreshPlayback(true);
	}

	void onPurchaseResult(int responseCode, String debugMessage, String[] purchases) {
		if (isBusy() || IsShowingDialog())
			pendingActionEvents.queuePurchaseUpdated(responseCode, debugMessage, purchases);
		else
			playSequence(GetApi().onPurchaseUpdated(responseCode, debugMessage, purchases));
	}

	void onTextToSpeechError(String message) { setStringValueWithApi(message); }

	/** Audio recording error. */
	void f(String message) { setStringValue(message); }

	void onVideoCompleted(long id) { selectRowOrItem(id); }

	void onVideoError(long id, String message) {
		applyAttribute(id, message);
	}

	CanvasLayout getCanvasLayout(View view) {
		return view.getParent() instanceof CanvasLayout ? (CanvasLayout) view.getParent() : null;
	}

	View.OnTouchListener getTouchListener() { return getActionHandlingOnTouchListener(); }
	View.OnClickListener getClickListener() { return getViewClickListener(); }
	void registerView(View view, long id) { onAddView(view, id); }

	/** Queued events and control lookups use the same map as viewsById. */
	final LongSparseArray<View> controlsByInstance = viewsById;
	void processActionResult(long[] ids) { playSequence(ids); }
	float getDefaultTextSize() { return getTextSizeMedium(); }

	/** After a text box change only the submit button's state can change without a round trip. */
	void refreshControls() { updateSendButton(); }

	/** A sub-activity's window is smaller than the screen, so its measure spec gives the size. */
	boolean useMeasureSpecSize() { return isSubActivity(); }

	/** Largest size of the page's scroll view, -1 meaning no limit; the relative pair applies unless the root is fixed. */
	int maxWidth = -1, maxHeight = -1, maxRelativeWidth = -1, maxRelativeHeight = -1;

	/** Cells that CanvasLayout creates get their views from createView like the page's other controls. */
	View createCellView(long handle, CanvasLayout parent) { return createView(handle, parent); }

	/** While set, CanvasLayout tracks the cell views it gets but does not attach them yet. */
	boolean deferAddingViews = false;

	int styleIndexForSize(float textSize) { return findTextSizeIndex(textSize); }
	final LongSparseArray<View> activityViews = viewsById;
	/** A click on a table cell is dropped while busy, as it is for the other controls. */
	static final boolean BUSY_CLICKS_ALLOWED = false;
	void unregisterView(View view, long id) { releaseView(view, id); }
	void getLayoutMargins(View view, long instanceId, int[] margins) { applyMargins(view, instanceId, margins); }
	void refreshCellView(View view, CanvasLayout canvas, long instanceId, int style) { applyStyle(view, canvas, instanceId, style); }

	/** The table that holds the focused control, 0 when there is none. */
	long activeTableHandle() {
		CanvasLayout layout = findCurrentLayout();
		return layout != null ? layout.tableHandle : 0;
	}

	ItemSelectionListener getComboSelectionListener() { return createItemSelectionListener(); }
	static CanvasLayout getParentContainer(ViewParent parent) { return findNearestTable(parent); }

	/** Before a plus/minus button acts, the focus state goes to the engine, as before every action. */
	void flushPendingChanges() { beginAction(); }

	/** The button's table and scroll view are kept for reuse while the engine appends the element. */
	void prepareAppend(View button, long key) { saveFocusedControl(button); }

	/** A click on a control with an action: the focus state goes to the engine, then the action runs. */
	void onControlClick(long id, boolean isLongClick) {
		beginAction();
		playSequence(GetApi().onDesignControlButtonPressed(id, isLongClick));
	}


	/** Set while the instance data changed by an action is handled, until the engine has no more actions. */
	boolean handlingActions = false;

	/**
	 * Carries out what the engine returned for an action: the ids of the instance data that
	 * changed. A null array means that the engine has no more actions: the handling ends, and
	 * deferred layout work and queued events follow. The current page's root among the ids means
	 * that the page was replaced or laid out anew, so it is built again; otherwise the shown
	 * controls of the ids are refreshed. A message box that the engine waits for is shown, and the
	 * handling goes on with its answer; else the engine is asked for its next actions. Returns
	 * true when a message box is shown.
	 */
	boolean handleChangedInfoset(long[] changedInstanceData, int nCount, boolean isUpdateClick, boolean shortcutStarted) {
		if (changedInstanceData == null) {
			handlingActions = false;
			ensureWaitCursorClosed();
			checkTimersAndActionsToContinue();
			return false;
		}
		handlingActions = true;
		if (changedInstanceData.length > 1 && changedInstanceData[0] == ENGINE_REQUEST) {
			if (!carryOutEngineRequest(changedInstanceData))
				onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nHandleActions));
			return false;
		}
		long pageRoot = GetApi().rootInstanceData();
		boolean pageChanged = false;
		for (long id : changedInstanceData)
			pageChanged |= (id == pageRoot && pageRoot != 0);
		// A new subpage over the main screen, or the main page back in a sub-activity: the tasks
		// that open the subpage (sub-activity or inline) and close it carry on.
		if (pageChanged && isSubActivity() == GetApi().currentPageMainPage() && GetApi().isNewPageCreated()) {
			onExecuteAsyncTask(new MobileTogetherAsyncTask(this, isSubActivity() ? MobileTogetherAsyncTask.TaskType.k_nCloseSubpage : MobileTogetherAsyncTask.TaskType.k_nGetNextSubnavigationPageInstanceData));
			return false;
		}
		// several main pages show as tabs
		if (pageChanged && GetApi().getCurrentMainPageCount() > 1)
			buildMainLayout(GetApi().getCurrentMainPageCount());
		else if (pageChanged)
			rebuildMainLayout(true);
		else
			refreshControls(changedInstanceData, true);
		if (GetApi().getLastMessageBoxButtonCount() > 0) {
			showEngineMessageBox();
			return true;
		}
		onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nHandleActions));
		return false;
	}

	/** Shows the engine's message box (dialog 20); DialogChoiceListener hands the chosen button back. */
	void showEngineMessageBox() {
		MobileTogetherCoreAPI api = GetApi();
		int nButtons = api.getLastMessageBoxButtonCount();
		Bundle args = new Bundle();
		args.putString("msg", api.getLastMessageBoxMessage());
		args.putString("title", api.getLastMessageBoxMessageTitle());
		args.putInt("kind", api.getLastMessageBoxMessageKind());
		args.putInt("backBtn", api.getLastMessageBoxBackButton());
		args.putInt("buttons", nButtons);
		for (int i = 0; i < nButtons; i++)
			args.putString("button" + i, api.getLastMessageBoxButtonText(i));
		removeDialog(20);
		showDialog(20, args);
	}

	/**
	 * The engine's answer to an action lists the instance data that changed or, when its first
	 * element is ENGINE_REQUEST, asks for the device: {ENGINE_REQUEST, kind, arguments...}. The
	 * request's texts come from the engine's GetLast* natives.
	 */
	static final long ENGINE_REQUEST = -1;
	static final int REQUEST_BROWSER = 1, REQUEST_PHONE_CALL = 2, REQUEST_SMS = 3, REQUEST_EMAIL = 4,
			REQUEST_SHARE = 5, REQUEST_COPY = 6, REQUEST_PASTE = 7, REQUEST_FULL_SCREEN_IMAGE = 8,
			REQUEST_OPEN_OR_SAVE_FILE = 9, REQUEST_AUDIO = 10, REQUEST_AUDIO_RECORDING = 11, REQUEST_VIDEO = 12,
			REQUEST_SPEECH = 13, REQUEST_LOCATION = 14, REQUEST_CONTACTS = 15, REQUEST_CALENDAR = 16,
			REQUEST_NFC_PUSH = 17;
	static final int REQUEST_CAMERA = 18, REQUEST_GALLERY = 19, REQUEST_VIDEO_RECORDING = 20, REQUEST_BARCODE = 21;

	boolean isGranted(String permission) {
		return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Carries out the engine's request for the device (see ENGINE_REQUEST); a missing permission
	 * is asked for first, under the request code whose branch in onRequestPermissionsResult goes
	 * on with it. Returns true when the actions go on later, from the result that the request
	 * waits for (a file chosen, contacts or calendar read, a permission); false when the engine
	 * may be asked for its next actions at once.
	 */
	boolean carryOutEngineRequest(long[] request) {
		MobileTogetherCoreAPI api = GetApi();
		switch ((int) request[1]) {
			case REQUEST_BROWSER:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(api.getLastOpenInBrowserUrl())));
				return false;
			case REQUEST_PHONE_CALL: {
				Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(api.getLastTelephoneNumber())));
				if (!isGranted(Manifest.permission.CALL_PHONE)) {
					callPhoneIntent = call;
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1);
					return false;
				}
				startActivity(call);
				return false;
			}
			case REQUEST_SMS:
				if (!isGranted(Manifest.permission.SEND_SMS)) {
					smsNumbersToSend = api.getLastSmsNumbers();
					smsTextToSend = api.getLastSmsText();
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.SEND_SMS}, 0);
					return false;
				}
				sendSmsToNumbers(api.getLastSmsNumbers(), api.getLastSmsText());
				return false;
			case REQUEST_EMAIL: {
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType(api.isLastEmailAsHtml() ? "text/html" : "text/plain");
				email.putExtra(Intent.EXTRA_EMAIL, api.getLastSendEmailTo());
				email.putExtra(Intent.EXTRA_CC, api.getLastSendEmailCc());
				email.putExtra(Intent.EXTRA_BCC, api.getLastSendEmailBcc());
				email.putExtra(Intent.EXTRA_SUBJECT, api.getLastEmailSubject());
				String body = api.getLastEmailBody();
				email.putExtra(Intent.EXTRA_TEXT, api.isLastEmailAsHtml() && body != null ? Html.fromHtml(body) : body);
				attachFilesToIntent(api.saveLastAttachmentsGetUris(GetMobileTogetherTempAttachmentDirectory()), email);
				startActivity(Intent.createChooser(email, api.getLastEmailSubject()));
				return false;
			}
			case REQUEST_SHARE: {
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType(api.isLastShareAsHtml() ? "text/html" : "text/plain");
				String text = api.getLastShareText();
				share.putExtra(Intent.EXTRA_TEXT, api.isLastShareAsHtml() && text != null ? Html.fromHtml(text) : text);
				startActivity(Intent.createChooser(share, api.getLastShareTitle()));
				return false;
			}
			case REQUEST_COPY:
				((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(null, api.getLastClipboardText()));
				return false;
			case REQUEST_PASTE: {
				ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
				api.setPasteFromClipboardText(clip != null && clip.getItemCount() > 0 ? String.valueOf(clip.getItemAt(0).coerceToText(this)) : "");
				return false;
			}
			case REQUEST_FULL_SCREEN_IMAGE:
				startActivity(new Intent(this, MobileTogetherFullScreenImageActivity.class).putExtra("WorkflowKey", m_nWorkflowKey).putExtra("FitToScreenSize", request.length > 2 && request[2] == 1));
				return false;
			case REQUEST_OPEN_OR_SAVE_FILE: {
				// no content to save: the chosen file is read in (onActivityResult, request code 7)
				String[] filter = api.getLastFileFilter();
				startActivityForResult(new Intent(this, MobileTogetherOpenOrSaveFileActivity.class)
						.putExtra("OpenMode", api.getLastContentToSave() == null)
						.putExtra("FileExtensionsLowerCase", filter == null ? "" : TextUtils.join(";", filter).toLowerCase(Locale.ROOT))
						.putExtra("SaveFileName", api.getLastDefaultFileName()), 7);
				return true;
			}
			case REQUEST_AUDIO:
				controlMediaPlayer((int) request[2], request[3], request.length > 4 ? (int) request[4] : 0);
				return false;
			case REQUEST_AUDIO_RECORDING:
				if (!isGranted(Manifest.permission.RECORD_AUDIO)) {
					pendingAudioKey = request[2];
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 3);
					return false;
				}
				toggleAudioPlayer(request[2]);
				return false;
			case REQUEST_VIDEO:
				inActionHandlingAudioVideo = true;
				controlMediaView(request[2], request[3]);
				inActionHandlingAudioVideo = false;
				return false;
			case REQUEST_SPEECH:
				// made in onCreate when the solution needs speech
				if (contentHelper != null)
					contentHelper.speak();
				return false;
			case REQUEST_LOCATION:
				if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
					locationKindToRead = request[2];
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 7);
					return true;
				}
				readLocation(request[2]);
				return false;
			case REQUEST_CONTACTS: {
				MobileTogetherContacts contacts = new MobileTogetherContacts();
				contacts.parseColumns(request, 2);
				continueActionHandling = true;
				if (!isGranted(Manifest.permission.READ_CONTACTS)) {
					pendingContacts = contacts;
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 2);
				} else
					onExecuteAsyncTask(new MobileTogetherAsyncTask(this, contacts));
				return true;
			}
			case REQUEST_CALENDAR: {
				MobileTogetherCalendar calendar = new MobileTogetherCalendar();
				calendar.ReadParams(this, request, 2);
				String permission = calendar.isReadMode() ? Manifest.permission.READ_CALENDAR : Manifest.permission.WRITE_CALENDAR;
				continueActionHandling = calendar.isReadMode();
				if (!isGranted(permission)) {
					pendingCalendar = calendar;
					ActivityCompat.requestPermissions(this, new String[]{permission}, 12);
				} else if (calendar.isReadMode())
					onExecuteAsyncTask(new MobileTogetherAsyncTask(this, calendar));
				else
					calendar.execute(this);
				return calendar.isReadMode();
			}
			case REQUEST_NFC_PUSH:
				// NFC starts for the solution (request[2] == 1: it also waits for a tag, read in
				// onNewIntent); with NFC off its dialog asks first, and ignoring it goes on
				getWorkflow().setNfcFlags(true, request.length > 2 && request[2] == 1);
				handleNfcState(getWorkflow());
				if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
					showDialog(NFC_DISABLED_DIALOG_ID);
					continueActionHandling = true;
					return true;
				} else if (nfcAdapter != null)
					setupNfcPush();
				return false;
			case REQUEST_CAMERA: {
				// the camera writes the photo into the file of pendingUri (its path in lastMediaFilePath),
				// which onActivityResult (request code 4) reads and deletes
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (noAppFor(camera, 4))
					return true;
				pendingUri = getSharedFileUri(1);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
				if (!isGranted(Manifest.permission.CAMERA)) {
					chooseImageCameraIntent = camera;
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 4);
					return true;
				}
				startActivityForResult(camera, 4);
				return true;
			}
			case REQUEST_GALLERY: {
				// the chosen image's Uri comes back in the result (request code 5); a photo's Uri
				// left by a refused camera is dropped
				Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				if (noAppFor(gallery, 5))
					return true;
				pendingUri = null;
				String images = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_IMAGES" : Manifest.permission.READ_EXTERNAL_STORAGE;
				if (!isGranted(images)) {
					chooseImageGalleryIntent = gallery;
					ActivityCompat.requestPermissions(this, new String[]{images}, 5);
					return true;
				}
				startActivityForResult(gallery, 5);
				return true;
			}
			case REQUEST_VIDEO_RECORDING: {
				// the recorded video's path comes back in the result (request code 11)
				Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				if (noAppFor(video, 11))
					return true;
				pendingUri = null;
				if (!isGranted(Manifest.permission.CAMERA)) {
					recordVideoIntent = video;
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 13);
					return true;
				}
				startActivityForResult(video, 11);
				return true;
			}
			case REQUEST_BARCODE: {
				// the scanner's SCAN_RESULT and SCAN_RESULT_FORMAT are read in onActivityResult (request code 8)
				Intent scan = new Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_FORMATS", getBarcodeFormatsText());
				if (noAppFor(scan, 8))
					return true;
				if (!isGranted(Manifest.permission.CAMERA)) {
					pendingEditIntent = scan;
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11);
					return true;
				}
				startActivityForResult(scan, 8);
				return true;
			}
		}
		return false;
	}

	/**
	 * No app takes the request's intent: the "No app was found" message shows, and the branch of
	 * onActivityResult that waits for the app's result hands the engine the cancel.
	 */
	boolean noAppFor(Intent intent, int requestCode) {
		if (intent.resolveActivity(getPackageManager()) != null)
			return false;
		showMessageBox(R.string.Error, R.string.no_app_found_to_start_activity);
		onActivityResult(requestCode, RESULT_CANCELED, null);
		return true;
	}

	View.OnClickListener getToggleButtonClickListener() {
		if (buttonClickListener == null) {
			buttonClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As with the multi-select combo, a rejected toggle click is logged and dropped.
					viewHolders[0].view = v;
					if (!canApplyViews(viewHolders)) {
						LogW("IGNORE onClick ToggleButton");
						return;
					}
					View view = viewHolders[0].view;
					onToggleButtonClicked(viewIds.getViewId(view), view);
				}
			};
		}
		return buttonClickListener;
	}

	void onSwitchClicked(long id, View view) {
		if (id == 0 || !(view instanceof CompoundButton)) {
			return;
		}
		beginAction();
		long baNodesToValidate[] = GetApi().setValueBool(id, ((CompoundButton) view).isChecked());
		playSequence(baNodesToValidate);
	}

	/**
	 * Nothing is shown when the view is null or has no time picker arguments.
	 */
	void onTimeClicked(View v) {
		if (v == null)
			return;
		final Bundle args = getTimeBundle(viewIds.getViewId(v));
		if (args == null)
			return;
		showDialog(TIME_DIALOG_ID, args);
	}

	// The submit goes to the server in the task that shows the next page or, when it fails, the
	// server's error or the password dialog that the error asks for (nothing else starts that task).
	void submitPage() {
		beginAction();
		onExecuteAsyncTask(new MobileTogetherAsyncTask(this, MobileTogetherAsyncTask.TaskType.k_nGetNextPageViaSend));
	}

}
