package com.jalnolix.mobiletogether.common;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MobileTogetherWorkingActivity extends	MobileTogetherActivityBase implements ActivityCompat.OnRequestPermissionsResultCallback{
	
	
	private static final int ACTION_FIRST = 1;
	
	private static final int CODE_3 = 3;
	
	private static final int ACTION_SEVENTH = 7;	
	private static final int ACTION_EIGHTH = 8;
	private static final int ACTION_NINTH = 9;
	private static final int ACTION_RESTORE = 10;	
	private static final int ACTION_CLEAR = 12;
	
	
	private static final int ACTION_EIGHTEENTH = 18;
	private static final int DIALOG_CHOOSE_TIME = 19;
	
	

	static final int REQUEST_CODE_SMS_SEND		= 7;
	private Uri pendingUri = null;
	private static final int NO_VALUE=-1;
    private static int defaultState = 1;
	
	/**
	 * Shared static buffers that are reused on every call. A value is valid only until the next
	 * call fills them. colorBuffer holds the red, green and blue components.
	 */
	static final int[] colorBuffer = new int[3]; // buffer to use when you need a color
	static final boolean[] boolBuffer = new boolean[1]; // buffer to use when you need a boolean
	Paint paint;
	private int pickerHour;


	final NodeCache viewIds = new NodeCache();
	final LongSparseArray<View> viewsById = new LongSparseArray<View>();
	MyTabHost tabHost = null;
	
	private Handler handler = null;
	private RefreshTask deferredRunnable = null;

    private boolean timerDuringActionHandling = false;

	DelayedViewUpdate actionQueue = null;
	Set<ContextView> activeViews = new HashSet<ContextView>();
	
	ArrayList<GeoMapView> pendingActions = new ArrayList<GeoMapView>();
    private int currentPageNr = -1;
    private int lastTouchX = 0;
    private int actionCounter = 0;
    private String currentTabTitle = null;
    private int activeIndex = -1;	
	
    enum VerificationState {
    	k_nVerificationNone,
    	k_nVerificationOk,
    	k_nVerificationNok
    }
	
    static class ControlInfo{
    	private int index;
    	private int tabIndex;
    	private String label;
    	private int focusedIndex;
    	private int endOffset;
		
		ControlInfo(int index, int tabIndex,String label, int focusedIndex,int endOffset){
			this.index = index;
			this.tabIndex = tabIndex;
			this.label= label;
			this.focusedIndex = focusedIndex;
			this.endOffset = endOffset;						
		}
    	/**
    	 * getColumnIndex returns the tabIndex argument, and getTabIndex returns the index
    	 * argument.
    	 */
    	int getColumnIndex(){return tabIndex;}
    	String getLabel() {return label;}
    	int getTabIndex() {return index;}
    	int getEndOffset(){return endOffset;}
    	int getFocusedIndex(){return focusedIndex;}
    } 
	
    LongSparseArray<Boolean> actionStates = new LongSparseArray<Boolean>();
    
    int lastResultCode = 0;
    boolean mustCheckOrientationWhenActionsAreHandled = false;
    boolean mustRebuildLayoutWhenActionsAreHandled = false;
    boolean mustScrollPageAfterLayout = false;
    boolean mustHideKeyBoardAfterLayout = false;
   
    SeekBarStopListener dialogListener = null;
    SparseArray<SeekBarValueListener> seekBarListeners = new SparseArray<SeekBarValueListener>();
    
    
    class MultiSelectionListener implements MultiSelectSpinner.SelectionListener {
        @Override
        public void onSelectionChanged(MultiSelectSpinner spinner, final String[] indexes) {
            // Zero means the spinner has no bound instance. Selections made while busy are
            // dropped, not queued.
            long nInstanceData = viewIds.findInstanceData(spinner);
            if (nInstanceData != 0) {
                if (isBusy()) {
                    LogW("IGNORE onItemsSelected MultiSelectionSpinner");
                    return;
                }
                hideProgressState();

                setIntValue(GetApi().setValueMultiSelectCombo(nInstanceData, indexes));

            }
        }

        @Override
        public void onCancel() {
            checkTimersAndActionsToContinue();
        }
    }
	
	class DialogChoiceListener implements DialogInterface.OnClickListener {
        int choice = 0;

        DialogChoiceListener(int nChoice) {
            choice = nChoice;
        }

		@Override
		public void onClick(DialogInterface dialog, int which) {
            // Declining a kind-2 message box clears the pending finish and home-button flags.
            if ((GetApi().lastMessageBoxMessageKind()==2)   &&   (which==DialogInterface.BUTTON_NEGATIVE)) {
                finishRequested = false;
                fromHomeButton = false;
            }
			// The result is stored before playback refreshes so the refresh sees the chosen
			// button.
			removeDialog(20);
			GetApi().setMessageBoxResult(choice);
			refreshPlayback(true);
		}
	}
	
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
		Long nInstanceData = viewIds.findInstanceData(v);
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
					ViewGroup.LayoutParams params2 = lay.getLayoutParams();
					result += " width2='" + Integer.toString(params2.width) + "'";
					result += " height2='" + Integer.toString(params2.height) + "'";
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
				// The wrapText flag of a cell is reported as its Visibility attribute.
				if (chld.wrapText)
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

				result += " left='" + Integer.toString(chld.padding.left) + "'";
				result += " top='" + Integer.toString(chld.padding.top) + "'";
				result += " right='" + Integer.toString(chld.padding.right) + "'";
				result += " bottom='" + Integer.toString(chld.padding.bottom) + "'";
				result += "></MyAbsoluteLayoutLabelText>";
			}
			for (DiagonalLine chld : lay.decorations) {
				result += "<MyAbsoluteLayoutLine";

				result += " left='" + Integer.toString(chld.bounds.left) + "'";
				result += " top='" + Integer.toString(chld.bounds.top) + "'";
				result += " right='" + Integer.toString(chld.bounds.right) + "'";
				result += " bottom='" + Integer.toString(chld.bounds.bottom) + "'";
				result += " width='" + Integer.toString(chld.width) + "'";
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
		if ((m_Task==null) && !MobileTogetherActivityBase.isShowingWaitCursor() && GetApi().currentPageMainPage() && GetApi().showSubmitButton()) {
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
	
	private MenuItem optionsMenuItem = null;
	
	private boolean isShortcutStarted = false;
	
	private String pendingValue = null;
	
	private String pendingExtraValue = null;
	
	private Intent pendingIntent = null;
	
	private Intent nextIntent = null;
	
	private void buildPage(long[] instanceRoots, boolean fromStack, boolean shortcutStarted,boolean pagePositionChanged) {
		
		
		if (m_Task!=null)
			LogE ("BuildPage: m_Task should be null");
		
		refreshDisplay();
		// A rebuilt main page hides the keyboard after layout instead of focusing a control.
		final boolean rebuild = needsMainPageRebuild();
		if (rebuild) {
			mustHideKeyBoardAfterLayout = true;
		}
		prepareForRebuild();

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
			long nTableRoot = api.firstChildOfDesignDataKind(api.activeInstanceRoot(), 10);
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
			hideKeyboardNow();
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
			GetApi().setFocusedPage(getFocusedPage());
			myInvalidateOptionsMenu();
		}
		// The argument is true only when nothing was restored.
		GetApi().clearInstanceDataChanges(RestoredInstances == null);
		buildPage(RestoredInstances, true, false,false);
		if (!isFinishing()) {
			ControlInfo poppedControl = null;
			if(getWorkflowState() != null)
				poppedControl = getWorkflowState().popPageState();
			if(poppedControl == null)
				LogE("invalid PageState!!");
			
			if (tabHost != null && poppedControl != null) {
				int columnToSelect = poppedControl.getColumnIndex();
				tabHost.setCurrentTab(columnToSelect);
			}
			// Without a saved page state, the first tab index is used.
			activeIndex = poppedControl != null ? poppedControl.getTabIndex() : 0;
			currentTabTitle = null;
			lastTouchX = 0;
			actionCounter = 0;							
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
	    GetApi().valueBool(nInstance);
	    long valueInstance = viewIds.getInstanceData(buttonControl);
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
		
}
