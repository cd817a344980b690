package com.jalnolix.mobiletogether.common;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback
{
	private static final int NO_VALUE = -1;
	private static final int TYPE_NESTED = 30;
	private static final int REQUEST_CODE_97 = 97;
	static final int REQUEST_CODE = 2;
	
	/**
	 * These static buffers are shared by every instance and every call; a value is only meaningful
	 * right after the call that filled it.
	 */
	static final boolean[] boolBuffer = new boolean[1];	// To be used if you need a misc bool buffer.
	static final long[] longTripleBuffer = new long[3];	// To be used if you need a misc long triple buffer.
	static final int[] colorBuffer = new int[3];	// To be used if you need a misc color buffer.
	static final long[] longBuffer = new long[1];	// To be used if you need a misc long buffer.
	static final int[] scratchInts = new int[4];	// To be used if you need a misc int buffer.

	private static final int ACTION_NONE = 0;
	private static final int ACTION_CODE_TWO = 2;
	private static final int CODE_3 = 3;
	private static final int ACTION_FOUR = 4;
	private static final int ACTION_CODE_SIX = 6;
	private static final int CODE_28 = 28;
	private static final int ACTION_ELEVENTH = 11;
	private static final int ACTION_TWELVE = 12;

	private static int defaultState = 1;
	
	static boolean inTaskUpdate = false;
	
	private Uri pendingUri = null;
	
	final ViewIdMap viewIds = new ViewIdMap();
	final LongSparseArray<View> viewsById = new LongSparseArray<View>();

	private final ArrayList<Long> idList = new ArrayList<>();

	
	MyTabHost tabHost = null;

	boolean activityWasPaused = false;

	private Handler handler = null;

	private RefreshTask deferredRunnable = null;

	private boolean timerDuringActionHandling = false;
	long[] changedInstanceIds = null;
	String activeSolutionDesignPath = "";
	Handler handler2 = null;
	DelayedViewUpdate actionQueue = null;
	boolean awaitingChanges = false;
	int subActivityWidth = -1;
	int subActivityHeight = -1;
	boolean mainHadRefresh = false;
	boolean mainHadSubmit = false;
	Set<com.jalnolix.mobiletogether.common.MyVideoView> dirtyTables = new HashSet<com.jalnolix.mobiletogether.common.MyVideoView>();
	Set<TableAbsoluteLayout> layoutViews = new HashSet<TableAbsoluteLayout>();
	ArrayList<GeoMapView> mapViews = new ArrayList<GeoMapView>();
	ArrayList<GeoMapView> pendingActions = new ArrayList<GeoMapView>();
	ArrayList<Bundle> mSavedStates = null;
	private final AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue();
	private int activeIndex = -1;
	private int lastTouchX = 0;
	private int actionCounter = 0;
	private String currentTabTitle = null;
	private int day;
	private int pickerHour;
	HashMap<View,ScrollState> scrollPositions = new HashMap<View, ScrollState>();
	View focusedView = null;
	ArrayList<View> pendingViews = new ArrayList<View>();
	boolean viewReused = false;
	MyEditText currentPageView = null;
	int lastResultCode = 0;

	final LongSparseArray<Integer> actionRetryCounts = new LongSparseArray<>();
	
	final ViewHolder[] viewHolders = new ViewHolder[] {
			new ViewHolder(null),
			};

	
	static int lastDesignsHandle = NO_VALUE;
	boolean inUpdateValue = false;
	boolean inUpdateAutoTextSize = false;
	long[] pendingIds = null;
	long rootNodeId = 4;
	private LayoutHelper.LayoutState pendingDate = null;
	Rect clipBounds;
	private byte[] pendingImageBytes = null;
	private String mImageKey = null;

	static class ScrollState
	{
		ScrollState(Integer i, Boolean b, long h)
		{
			this.code = i;
			this.flag = b;
			this.id = h;
		}
		
		Integer code;
		Boolean flag;
		long id;
	}

	ViewLongClickListener longClickHandler = null;
	View.OnClickListener checkBoxClickListener = null;
	View.OnClickListener clickListener = null;
	View.OnClickListener buttonClickListener = null;
	View.OnClickListener checkClickListener = null;
	
	View.OnClickListener clickListenerC = null;
	View.OnClickListener clickListenerD = null;
	
	View.OnLongClickListener buttonLongClickListener = null;
	SignatureTouchListener defaultSeekListener = null;
	SeekBarProgressListener layoutListener = null;

	private boolean setDefaultTime;

	boolean isMenuVisible = false;

	private long activeNodeId = -1;
	private boolean geoMapLocation = false;

	private long dateStateLong;

	private boolean isPaused2 = false;

	/**
	 * Builds the view for one data node and returns it, or null when no standalone view is made.
	 * viewReused is set here and can be read by the caller after return to tell a reused view from
	 * a new one.
	 */
	View createView(long dataNodeId, TableAbsoluteLayout layout)
	{
		// Reset first so the flag describes only this call; the recursive call for kind 34 resets
		// it again.
		viewReused = false;
		MobileTogetherCoreAPI api = GetApi();
		if (api.appendRepeatingElementPlaceholder(dataNodeId))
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
			applyMargins((View) newButton, topLevelTable, (int[]) null);
			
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
						ViewGroup g = (ViewGroup) findViewById(R.id.workinglayout);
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
					if (existingView != null && ((focusedView != null && api.loadInstanceDataInfo(3L) != 0) || !dirtyTables.isEmpty() || !pendingActions.isEmpty()))
					{
						// reuse existing view
						removeDescendantViewsForRebuild((ViewParent) existingView);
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
					TableAbsoluteLayout tal = null;
					boolean reusedEdited = false;
					boolean reusedExisting = false;

					if (focusedView != null)
					{
						// The edited table is reused only when instance info 4 names this node and
						// info 3 is nonzero.
						if (api.loadInstanceDataInfo(4L) == dataNodeId && api.loadInstanceDataInfo(3L) != 0)
						{
							reusedEdited = true;
							tal = getEditedTableLayout();
							if (tal == null)
								LogE("layout == null");
						}
					}
					
					if (tal == null)
					{
						// Otherwise a kept table matches when the instance info at its
						// nestingLevel slot equals this node.
						for (TableAbsoluteLayout item : layoutViews)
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
						tal = new TableAbsoluteLayout(this);
					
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

					if (layoutCont instanceof TableAbsoluteLayout
							&& ((TableAbsoluteLayout)(layoutCont)).noMargins)
					{
						HorizontalScrollWrapper scrollViewHor = null;

						final TableAbsoluteLayout table = (TableAbsoluteLayout)(layoutCont);
						// Scroll wrappers are only created for tables that were not reused. A
						// reused table gets no wrapper and returns its group directly.
						if (table.wrapsLines && !re)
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
							applyMargins((View) sc, table.tableHandle, (int[]) null);
						}
						else if (re && viewReused)
							return layoutCont;
						
						return (sc);
					}
					
					return (layoutCont);
				}
				
				case 8:
				{
					ToggleButton toggle = new ToggleButton(this);
					toggle.setSingleLine(true);
					toggle.setTextSize(getDefaultTextSize());
					toggle.setOnTouchListener(getTouchListener());
					toggle.setOnClickListener(getToggleButtonClickListener());
					applyStyles(toggle, dataNodeId, layout);
					if (toggle.getVisibility() == View.VISIBLE)
						addItem(toggle, layout, dataNodeId, k);
					return toggle;
				}
				
				case 9:
				case 19:
				{
					// Kind 9 becomes a real TextView only with link detection or outside a layout.
					// Otherwise its text is written into the layout cell and null is returned.
					boolean isBtn = k == 9 && api.labelLinkDetection(dataNodeId) != 0;
					if (k == 9 && layout != null && !isBtn)
					{
						CellStyle cellStyle = layout.setCellText(dataNodeId, "");
						applyStyles(null, dataNodeId, layout);
						// The cell is added as an item only when it wraps text and ends up empty.
						if (cellStyle.wrapText && layout.getCellText(dataNodeId).isEmpty())
							addItem(null, layout, dataNodeId, k);
						
						return null;
					}
					
					TextView tv = new TextView(this);
					tv.setTextSize(this.getDefaultTextSize());
					tv.setSingleLine(true);
					// Keeps the horizontal gravity bits and forces the vertical part to center.
					tv.setGravity(tv.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.CENTER_VERTICAL);
					if (k == 9)
					{
						if (api.hasAnyControlAction(dataNodeId, /*longPressActions*/false))
							tv.setOnClickListener(getControlClickListener());
	
						if (api.hasAnyControlAction(dataNodeId, /*longPressActions*/true))
							tv.setOnLongClickListener(getLongClickHandler());

						tv.setOnTouchListener(getTouchListener());
					}
					applyStyles(tv, dataNodeId, layout);
					if (tv.getVisibility() == View.VISIBLE)
					{
						// Views that already have text get cell styling; empty ones are added as
						// items.
						if (tv.getText().length() > 0)
							applyCellStyle(tv, layout, dataNodeId);
						else
							addItem(tv, layout, dataNodeId, k);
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
					long focusedHandle = focusedView != null? api.loadInstanceDataInfo(3L) : 0;
					if (dataNodeId == focusedHandle)
					{
						// The focused edit field is rebound instead of recreated. focusedView and
						// pendingViews are cleared so this reuse happens only once.
						et = (MyEditText) focusedView;
						focusedView = null;
						pendingViews.clear();
						viewReused = true;
						if (et == currentPageView)
							currentPageView = null;
						else if (currentPageView != null)
							LogE("m_oFocusedEditFieldToReuse != m_oFocusBeforeFinishedEditing");
						prevVal = et.getText().toString();
						currentTabTitle = null;
						et.bind(dataNodeId);
					}
					
					if (et == null)
						et = new MyEditText(this, dataNodeId, hasBackgroundColor, backgroundColor);
					
					et.setTextSize(getDefaultTextSize());
					applyStyles(et, dataNodeId, layout);
					if (et.getVisibility() == View.VISIBLE && api.hasStyleValueText(dataNodeId, 7) == null)
						addItem(et, layout, dataNodeId, k);
					// If rebinding changed the shown text, lastTouchX and actionCounter are set to
					// -1.
					if (prevVal != null && !prevVal.equals(et.getText().toString()))
					{
						lastTouchX = -1;
						actionCounter = -1;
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

						// The minimum width is only set outside a layout and when the width value
						// is 6.
						if (layout == null)
							if (api.controlWidthOrHeight(dataNodeId, true) == 6L)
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
						addItem(btn, layout, dataNodeId, k);
					
					// Kind 13 gets the time listener; kind 12 gets the plain button listener.
					btn.setOnTouchListener(getTouchListener());
					if (k == 13)
						btn.setOnClickListener(getTimeClickListener());
					else
					{
						btn.setOnClickListener(getButtonClickListener());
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
						addItem(imageView, layout, dataNodeId, k);
					return imageView;
				}
				
				case 16:
				{
					TextView checkView;
					if (api.hasStyleValueBool(dataNodeId, 52, boolBuffer) && boolBuffer[0])
						checkView = new CustomCheckView(this, true);
					else
						checkView = new CheckBox(this);
					checkView.setSingleLine(true);
					checkView.setTextSize(getDefaultTextSize());
					checkView.setOnTouchListener(getTouchListener());
					checkView.setOnClickListener(getCheckBoxClickListener());
					applyStyles(checkView, dataNodeId, layout);
					if (checkView.getVisibility() == View.VISIBLE)
					{
						addItem(checkView, layout, dataNodeId, k);
						applyCellStyle(checkView, layout, dataNodeId);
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
							addItem(scaledButton, layout, dataNodeId, k);
						else
							applyCellStyle(scaledButton, layout, dataNodeId);

					scaledButton.setOnTouchListener(getTouchListener());
					
					if (api.hasAnyControlAction(dataNodeId, /*longPressActions*/false))
						scaledButton.setOnClickListener(getControlClickListener());
					if (api.hasAnyControlAction(dataNodeId, /*longPressActions*/true))
						scaledButton.setOnLongClickListener(getLongClickHandler());
					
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
						addItem(imageView, layout, dataNodeId, k);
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
					TextView radioView = api.hasStyleValueBool(dataNodeId, 52, boolBuffer) && boolBuffer[0] ? new CustomCheckView(this, false) : new RadioButton(this);
					radioView.setTextSize(getDefaultTextSize());
					radioView.setSingleLine(true);
					radioView.setOnTouchListener(getTouchListener());
					radioView.setOnClickListener(getRadioButtonClickListener());
					applyStyles(radioView, dataNodeId, layout);
					if (radioView.getVisibility() == View.VISIBLE)
					{
						addItem(radioView, layout, dataNodeId, k);
						applyCellStyle(radioView, layout, dataNodeId);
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
					byte[] bytes = api.chartOrImage(dataNodeId);
					if (bytes == null)						
					{
						int[] wh = getDefaultSignatureSize();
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
						addItem(signatureView, layout, dataNodeId, k);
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
					addItem(sb, layout, dataNodeId, 29);
					int triggerAction = api.sliderTriggerAction(dataNodeId);
					if (triggerAction == 1)
					{
						// A missing style 65 counts as 0, which selects the default progress
						// listener.
						if (!api.hasStyleValueLong(dataNodeId, 65, longBuffer))
							longBuffer[0] = 0;
						long actionHandle = longBuffer[0];
						if (actionHandle == 0)
							sb.setOnSeekBarChangeListener(getProgressListener());
						else
							sb.setOnSeekBarChangeListener(createSeekBarActionListener(actionHandle));
					}
					else
						sb.setOnSeekBarChangeListener(getStopTrackingListener());
					
					return sb;
				}
				
				case 30:
				{
					com.jalnolix.mobiletogether.common.MyVideoView videoView = null;
					// A reusable video is matched through the instance info at its pendingToken.
					// It stays in dirtyTables.
					Iterator<com.jalnolix.mobiletogether.common.MyVideoView> it = dirtyTables.iterator();
					while (it.hasNext())
					{
						com.jalnolix.mobiletogether.common.MyVideoView temp = it.next();
						if (api.loadInstanceDataInfo(temp.pendingToken) == dataNodeId)
						{
							videoView = temp;
							videoView.setItemHandle(dataNodeId);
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
						addItem(videoView, layout, dataNodeId, k);
					// Only newly created videos with video details are switched off restoring.
					if (createdVideo && !videoView.restoring && api.hasStyleVideoDetails(dataNodeId))
						videoView.setRestoring(false);
					return videoView;
				}

				case 31:
				{
					GeoMapView mapViewTemp = null;
					Iterator<GeoMapView> it = pendingActions.iterator();
					while (it.hasNext())
					{
						GeoMapView temp = it.next();
						if (api.loadInstanceDataInfo(temp.lastSelected) == dataNodeId)
						{
							mapViewTemp = temp;
							mapViewTemp.setTargetId(dataNodeId);
							// The loop breaks right after remove, so the iterator is not advanced
							// after the list changes.
							pendingActions.remove(mapViewTemp);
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
						addItem(rtv, layout, dataNodeId, k);
					
					return rtv;
				}
				
				case 34:
				{
					long[] children = GetApi().children(dataNodeId);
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
}
