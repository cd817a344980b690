package com.jalnolix.mobiletogether.common;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

	public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase 
	implements ActivityCompat.OnRequestPermissionsResultCallback
	{
	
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
		
		// sub-activities that are closed by finishAllActivities()
		private static ArrayList<MobileTogetherWorkingSubActivity> subActivities = new ArrayList<MobileTogetherWorkingSubActivity>();
		
		private static boolean initialized = false;
		private static float sDefaultTextSize = 0f;
		private static float textSizeSmall = 0f;
		static float textSizeMedium = 0F;
		private static float textSizeLarge = 0f;
		private static float textSizeLargeStep = 0f;
		
		private static boolean buttonHeightMeasured = false;
		private static int cachedButtonHeight = 0;
		
		static boolean preventingScroll = false;
		
		private static int textSizeStep2 = 2;
	
		final static int[] scratchInts2 = new int[2];
		final static int[] scratchInts = new int[4];

		private static int maxTextureSize = -1;
		private static int cachedIconHeight = -1;
		
		static LocationTracker currentItem = null;
		
		static SparseArray<AudioPlayer> activePlayers = new SparseArray<AudioPlayer>();
		
		static AudioRecorder videoPlayer = null;

		TextView placeholderView;
		Rect rect;
		Paint paint;
		
		private int lastTab;
		
		private Uri pendingUri = null;

		final ViewIdMap viewIds = new ViewIdMap ();
		
		final LongSparseArray<View> viewsById = new LongSparseArray<View> ();
		
		private final ArrayList<Long> idList = new ArrayList<Long> ();
		
		MyTabHost tabHost = null;
		
		private boolean inActionHandlingAudioVideo = false;
		
		boolean activityWasPaused = false;
		
		private ActionHandler deferredRunnable = null;
		long[] changedInstanceIds = null;

		String activeSolutionServer = ""; //$NON-NLS-1$
		Handler handler2 = null;
		
		int subActivityWidth = -1;
		int subActivityHeight = -1;
		int subActivityLandscapeWidth = -1;
		
		boolean mainHadRefresh = false;
		Set<MyVideoView> dirtyTables = new HashSet<MyVideoView> ();
		Set<TableAbsoluteLayout> layoutViews = new HashSet<TableAbsoluteLayout> ();
		
		ArrayList<GeoMapView> mapViews = new ArrayList<GeoMapView>();
		ArrayList<GeoMapView> pendingActions = new ArrayList<GeoMapView>();
		
		ArrayList<Bundle> mSavedStates = null;

		private final AsyncActionEventQueue pendingActions2 = new AsyncActionEventQueue ();
		
		private int currentPageNr = -1;
		private int lastTouchX = 0;

		private int actionCounter = 0;
		private int activeIndex = -1;
		
		View focusedView = null;
		boolean dialogShowing = false;
		
		private byte[] pendingImageBytes = null;
		private String mImageKey = null;
		
		final LongSparseArray<Integer> integersById = new LongSparseArray<Integer> ();
		/**
		 * A single shared holder is used for passing a view in and out of canApplyViews.
		 */
		final ViewHolder [] viewHolders = new ViewHolder [] {new ViewHolder ()};
		
		boolean continueActionHandling = false;
		boolean continueActionHandlingAfterUpdateDisplay = false;
		boolean continueActionHandlingAfterScrollPage = false;
		boolean mustRebuildLayoutWhenActionsAreHandled = false;
		boolean ignoreAsyncStartupActionEvents = false;
		long scrollPageAfterLayout = 0;
		long[] pendingIds = null;
		long rootNodeId = 4;

		boolean mustHideKeyBoardAfterLayout = false;
		View.OnTouchListener touchListener = null;
		ViewClickListener mLabelStyle = null;
		ViewLongClickListener longClickHandler = null;
		View.OnClickListener clickListenerD = null;
		View.OnLongClickListener buttonLongClickListener = null;
		View.OnTouchListener touchListener2 = null;
		SignatureTouchListener signatureTouchListener = null;
		
		private String pendingText = null;
		
		private Intent chooseImageCameraIntent = null;
		private Intent pendingIntent2 = null;
		
		private boolean isPaused2 = false;
		
		class ViewClickListener extends ClickableBase implements View.OnClickListener {
			
			@Override
			public void onClick (View v) {
				MobileTogetherActivityBase.LogI("1", "onClick"); //$NON-NLS-1$
				handleClick(v, false);
			}
		};
		
		enum VerificationState {
			k_nVerificationNone,
			k_nVerificationOk,
			k_nVerificationNok,
		};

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
		};
		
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
		
		static public void releaseCurrentItem() {
			if (currentItem != null)
				currentItem.release();
			currentItem = null;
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
			if (videoPlayer != null) {
				videoPlayer.release();
			}
			videoPlayer = null;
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
						GetApi().setImageWithKey(bytes, key, 0);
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
						GetApi().setImage(bytes, false);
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
		
		View.OnClickListener getClickListenerD() {
			if (clickListenerD == null) {
				clickListenerD = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v instanceof TableAbsoluteLayout) {
							TableAbsoluteLayout layout = (TableAbsoluteLayout)v;
							layout.clickAtLastTouch(false);
						}
					}
				};
			}
			return clickListenerD;
		}
		
		View.OnLongClickListener getButtonLongClickListener() {
			if (buttonLongClickListener == null) {
				buttonLongClickListener = new View.OnLongClickListener() {
					@Override
					public boolean onLongClick (View v) {
						if (v instanceof TableAbsoluteLayout) {
							TableAbsoluteLayout layout = (TableAbsoluteLayout)v;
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
		
		View.OnTouchListener getTouchListener2() {
			if (touchListener2 == null) {
				touchListener2 = new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (v instanceof TableAbsoluteLayout) {
							TableAbsoluteLayout layout = (TableAbsoluteLayout)v;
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
			return touchListener2;
		}
		
		@Override
		void EndWorkflow() {
			finishWorkflow(true);
		}
		
		long getCurrentNodeId() {
			long pageId = GetApi().getCurrentPageId();
			long nodeId = GetApi().getFocusedNodeId(pageId);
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

		TableAbsoluteLayout findCurrentLayout() {
			if (focusedView != null) {
				if (focusedView.getParent() instanceof TableAbsoluteLayout) {
					TableAbsoluteLayout layout = (TableAbsoluteLayout)focusedView.getParent();
					// Inside a ContextView, the enclosing table layout is two levels further up.
					if (layout instanceof ContextView) {
						layout = (TableAbsoluteLayout)layout.getParent().getParent();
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
				final View view = createView(id, (TableAbsoluteLayout) null);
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
				int specDimension = View.MeasureSpec.UNSPECIFIED;
				final int SPEC_CONSTANT = View.MeasureSpec.AT_MOST;
				// Width is limited AT_MOST to the offered width, and height is left unconstrained.
				v.measure(View.MeasureSpec.makeMeasureSpec((int) nWidth, SPEC_CONSTANT), View.MeasureSpec.makeMeasureSpec(0,
				           specDimension));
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
					TableAbsoluteLayout layout = MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout;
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
			MobileTogetherActivityBase.DisplaySize displayMetrics = getDisplayMetrics();
			// The size is the shorter screen side and half of it. For example, 1080x1920 gives
			// {1080, 540}.
			int min = Math.min(displayMetrics.width, displayMetrics.height);
			return new int[] {min, min / 2};
		}
		
		Workflow getWorkflow() {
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
			hideProgressState ();
			return pendingActions2.dispatchNextEvent(this);
		}
		
		int getTextSizeStep2 () {
			return textSizeStep2;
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
				textSizeSmall = getTextSizeForAppearance(android.R.attr.textAppearanceSmall);
				textSizeMedium = getTextSizeForAppearance(android.R.attr.textAppearanceMedium);
				textSizeLarge = getTextSizeForAppearance(android.R.attr.textAppearanceLarge);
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
					pendingActions2.hasPendingEvents() || inActionHandlingAudioVideo || 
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
								pendingActions2.queueCheckBoxClick();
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
			if (mLabelStyle == null) {
				mLabelStyle = new ViewClickListener();
			}
			return mLabelStyle;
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
								pendingActions2.queueDateClick();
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
			// when the task is silent and codes are present. Any codes are always played back.
			final boolean isSilent = action == 0 || action == 1;
			
			if (!isSilent || codes == null)
				super.OnAfterAsyncTaskFailed(codes, task);
			if (codes != null ) {
				
				playSequence(codes);
			}
		}
		
		@Override
		void OnAfterAsyncTaskFileDownloaded(String result, final boolean bSilent ,long arg4) {
			if (result != null) {
				if (!bSilent) {
					final View view;
					// A completed download stops the loading state of a video view, and only for
					// non-silent downloads.
					if ((view = viewsById.get(arg4)) != null) {
						if (view instanceof MyVideoView) {
							final MyVideoView videoView;
							(videoView = (MyVideoView) view).loading = false;
							videoView.invalidate();
						}
					}
				}
				// For silent downloads arg4 is used as a page number, narrowed to int. Otherwise
				// it is a view id that receives the result.
				if (bSilent) 
					openPage((int)arg4, result);
				else
					applyAttribute(arg4, result);
			} else {
				GetApi().handleDownloadFailure();
				refreshPlayback(true);
			}
		}
		
	}
