package com.jalnolix.mobiletogether.common;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsSpinner;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.widget.TooltipCompat;
import androidx.collection.LongSparseArray;
import androidx.core.app.ActivityCompat;

import com.jalnolix.mobiletogether.R;
import java.util.ArrayList;

/**
 * Activity that turns the per-instance style values from GetApi() into Android view state. A
 * control is either a real View or, when the view is null and a CanvasLayout is given, a cell that
 * the canvas draws itself.
 */
public class MobileTogetherWorkingActivity extends MobileTogetherActivityBase implements
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Indexed through textSizeStep0..4 by the font size style, so it must hold at least five
	 * entries before that style runs with sizes 1 to 5.
	 */
	static SizeInfo[] cachedViewStates;
	private static final int DEFAULT_MODE = 0;
	private static final int STYLE_VISIBLE = 2;
	private static final int CONTROL_TABLE = 3;
	private static final int PICTURE_FROM_DATA = 4;
	private static final int ICON_SHARE = 5;
	private static final int TEXT_SIZE_COUNT = 5;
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
	private static final int NO_VALUE = -1;
	private static float sDefaultTextSize = 0.0f;
	private static int textSizeStep0 = 0;
	private static int textSizeStep1 = 1;
	private static int textSizeStep2 = 2;
	private static int textSizeStep3 = 3;
	private static int textSizeStep4 = 4;
	/**
	 * Scratch arrays shared by every call and every instance of this class. A value read into one
	 * must be copied out before any other call fills the same array, including the nested
	 * applyStyle calls.
	 */
	static final int[] pairBuffer = new int[2];
	static final int[] colorBuffer = new int[3];
	static final int[] marginBuffer = new int[4];
	static final int[] rectBuffer = new int[4];
	static final long[] longBuffer = new long[1];
	static final long[] longTripleBuffer = new long[3];
	static final boolean[] boolBuffer = new boolean[1];

	private int pickerHour;
	private Uri pendingUri = null;
	final NodeCache viewIds = new NodeCache();
	final LongSparseArray<View> viewsById = new LongSparseArray<>();
	private final ArrayList<Long> idList = new ArrayList<>();
	boolean activityWasPaused = false;
	private Handler handler = null;
	private ActionHandler deferredRunnable = null;
	private boolean timerDuringActionHandling = false;
	long[] changedInstanceIds = null;
	String activeSolutionDesignPath = "";
	DelayedViewUpdate actionQueue = null;
	boolean awaitingChanges = false;
	int subActivityWidth = -1;
	int subActivityHeight = -1;
	int subActivityLandscapeHeight = -1;
	boolean mainHadRefresh = false;
	boolean mainHadSubmit = false;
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

	static class ViewHolder {
		View view;

		private ViewHolder(View view) {
			this.view = view;
		}
	}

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
					if (pview != null && (pview instanceof WrapperLayout || pview instanceof HorizontalScrollView)) {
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
					if (visibility == View.VISIBLE && willChangeVisibility && view instanceof SizedView)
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
					addItem(view, canvas, instanceId, GetApi().getControlType(apiValueInstanceId));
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
					if (GetApi().getControlType(enumId) == 9) {
						linkifyText(instanceId, ((TextView) view), text);
					}
				}
				break;
			}

			case 9: { // ellipsize
				boolean isEllipsize = GetApi().isEllipsized(instanceId);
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
						CheckableSpinnerAdapter adap1 = (CheckableSpinnerAdapter) ((Spinner) view).getAdapter();
						if (disabled) {
							int[] stateSet = {-android.R.attr.state_enabled};
							adap1.textColor = new TextView(this).getTextColors().getColorForState(stateSet, Color.parseColor("#00555A"));
						} else {
							adap1.textColor = Integer.MIN_VALUE;
						}
						adap1.notifyDataSetChanged();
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
				int cfv = GetApi().getFontSize(instanceId);
				int pixelSize = 0;
				int id;
				// Negative values are pixel sizes: -14 becomes 14 px converted to sp. Values 1 to
				// 5 select cachedViewStates[0..4] through the step fields. Zero and anything above
				// 5 use the default size.
				if (cfv < 0) {
					pixelSize = -cfv;
					id = -1;
				} else if (cfv == 1) {
					id = textSizeStep0;
				} else if (cfv == 2) {
					id = textSizeStep1;
				} else if (cfv == 3) {
					id = textSizeStep2;
				} else if (cfv == 4) {
					id = textSizeStep3;
				} else if (cfv == 5) {
					id = textSizeStep4;
				} else {
					id = -1;
				}

				float textSize;
				float textSizePixel;
				if (pixelSize != 0) {
					textSize = getPxToSp(pixelSize);
					textSizePixel = textSize;
				} else if (id == -1) {
					textSize = getDefaultFontSize();
					id = getDefaultFontSizeIndex();
					// The default path passes -1 to the spinner adapter instead of the default
					// size, while the canvas gets the default index.
					textSizePixel = -1;
				} else {
					final SizeInfo sizeInfo = cachedViewStates[id];
					textSize = sizeInfo.size;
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
				long enumId1 = GetApi().getControl(instanceId);
				int type = GetApi().getControlType(enumId1);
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
						final int color2 = GetColorFromRGB(colour);
						((TextView) view).setHintTextColor(color2);
					} else {
						((TextView) view).setHintTextColor(defaultHintColor);
					}
				}
				break;
			case 18: { // background colour
				long enumId = GetApi().getControl(instanceId);
				int type = GetApi().getControlType(enumId);
				final int[] colorBuffer1 = colorBuffer;
				if (GetApi().getStyleColor(instanceId, 18, colorBuffer1)) {

					// The original background is captured only on the first coloured apply per
					// instance. Type 2 takes it from the enclosing WorkingScrollView.
					if (view != null && savedBackgrounds.indexOfKey(instanceId) < 0) {
						if (type == 2)
							savedBackgrounds.put(instanceId, findContainerHost(view).getBackground());
						else
							savedBackgrounds.put(instanceId, view.getBackground());
					}
					int colour = MobileTogetherActivityBase.GetColorFromRGB(colorBuffer1);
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
						boolean isSignature = view instanceof SignatureView && !GetApi().isBackgroundFixed(instanceId);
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
								addItem(view, canvas, instanceId, type);
						} else {
							if (type == 16 || type == 24)
								setBackgroundTint(view, instanceId);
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
					if ((type == 3) && (view instanceof CanvasLayout) && ((CanvasLayout) view).cellColors != null) {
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
									CheckableSpinnerAdapter adap1 = (CheckableSpinnerAdapter) (spinner.getAdapter());
									spinner.hideBackground();
									adap1.backgroundColor = Integer.MIN_VALUE;
									adap1.notifyDataSetChanged();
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
					long[] i1;
					i1 = longBuffer;
					if (!GetApi().getStyleLong(instanceId, 19, i1)) {
						i1[0] = 0;
					}
					boolean[] bval = boolBuffer;
					boolean dis = GetApi().getStyleBool(instanceId, 11, bval) && !bval[0];
					applyKeyboardStyle(((TextView) view), (int) i1[0], dis);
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
					int s1 = (isItalic ? Typeface.ITALIC : 0)
							+ (((TextView) view).getTypeface() != null && ((TextView) view).getTypeface().isBold() ? Typeface.BOLD : 0);
					((TextView) view).setTypeface(Typeface.DEFAULT, s1);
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

					t.setGravity((t.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) + getHorizontalAlignment(instanceId));

					// The re-attach is posted to the current thread's looper, so it runs after
					// this style pass returns.
					if (GetApi().getControlKind(instanceId) == 9 && t.getMovementMethod() != null) {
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
						((CheckableSpinnerAdapter) (spinner.getAdapter())).horizontalGravity = getHorizontalAlignment(instanceId);
						((CheckableSpinnerAdapter) (spinner.getAdapter())).notifyDataSetChanged();
						break;
					}
				}
				// Only LinearLayout children get a layout gravity; under other parents the style
				// has no effect.
				if (linearLayoutParams != null)
					linearLayoutParams.gravity = (linearLayoutParams.gravity & Gravity.VERTICAL_GRAVITY_MASK) + getHorizontalAlignment(instanceId);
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
						((CheckableSpinnerAdapter) (spinner.getAdapter())).verticalGravity = gravityFor((TextView) null, instanceId);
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
							float hscale = (float) imageHeight / (float) getDefaultImageHeight();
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
							result = Bitmap.createScaledBitmap(decodeResource, getDefaultImageHeight(), getDefaultImageHeight(), true);
							decodeResource.recycle();
						}
					}
					// Only ScaledButton receives the picture.
					if (result != null && view instanceof ScaledButton) {
						boolean[] useIcons = boolBuffer;
						boolean replaceText = GetApi().getStyleBool(instanceId, 94, useIcons) && useIcons[0];
						((ScaledButton) view).setBitmap(result, replaceText);
						repaintView(view, canvas, instanceId);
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
							addItem(view, canvas, instanceId, nControlType);
						}
						view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						int maxwidth = view.getMeasuredWidth();
						int maxheight = view.getMeasuredHeight();
						if (view instanceof VerticalSeparator) {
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
					} else if (view instanceof VerticalSeparator) {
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
				long tableId = GetApi().getParentTableId(instanceId);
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
				ViewGroup.LayoutParams params1 = view.getLayoutParams();
				// The casts require a BorderedView with layout params. A separator's thickness is
				// its height; any other bordered view uses its width.
				int width = 1; // Default: 1 if not set
				long[] w = longBuffer;
				if (GetApi().getStyleLong(instanceId, 54, w)) {
					width = (int) w[0];
				}
				if (view instanceof VerticalSeparator)
					params1.height = width;
				else
					params1.width = width;
				view.setLayoutParams(params1);
				BorderedView o = ((BorderedView) view);
				o.border.width = width;
				o.updateBackground();
				break;
			}
			case 55: // border colour
				if (view instanceof BorderedView) {
					int[] colors = colorBuffer;
					BorderedView o = ((BorderedView) view);
					o.border.useColor = GetApi().getStyleColor(instanceId, 55, colors);
					BorderInfo border = o.border;
					// Without an explicit colour, the border falls back to the default border
					// colour.
					border.color = border.useColor ? MobileTogetherActivityBase.GetColorFromRGB(colors) : getDefaultBorderColor();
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
					int highlightValue = GetApi().getBorderStyle(instanceId);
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
					long min2 = i[0];
					if (!GetApi().getStyleLong(instanceId, 63, i))
						i[0] = 0;
					((OffsetSeekBar) view).setRange(min2, i[0]);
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
				refreshInstance(instanceId);
				break;
			case 70:
			case 72: // video width / height
				if (view instanceof MyVideoView) {
					MyVideoView video = (MyVideoView) view;
					// Fixed-size videos ignore these styles. Only positive sizes are taken: style
					// 72 as height, 70 as width.
					if (!video.sizeFixed) {
						long size = GetApi().getVideoSize(instanceId, style == 72);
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
					if (showController != ((MyVideoView) view).hasController) {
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
					final long apiValueInstanceId1;
					apiValueInstanceId1 = GetApi().getControl(instanceId);
					if (apiValueInstanceId1 != 0) {
						addItem(view, canvas, instanceId, GetApi().getControlType(apiValueInstanceId1));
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
					ViewGroup.LayoutParams lp1 = null;
					// Inside a canvas no layout params are touched. The height only goes to the
					// view, with 100 as its fallback.
					if (canvas == null) {
						if (view != null)
							lp1 = view.getLayoutParams();
						if (lp1 == null) {
							lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
						}
					}
					long[] w = longBuffer;
					if (GetApi().getRichTextHeight(instanceId, w) != 0) {
						if (lp1 != null) {
							lp1.height = (int) w[0];
							((MyRichTextView) view).setRichTextHeight(lp1.height, true);
						} else {
							((MyRichTextView) view).setRichTextHeight((int) w[0], true);
						}
					} else {
						if (lp1 != null) {
							lp1.height = ViewGroup.LayoutParams.MATCH_PARENT;
							((MyRichTextView) view).setRichTextHeight(0, false);
							((MyRichTextView) view).updateHeight();
						} else {
							((MyRichTextView) view).setRichTextHeight(100, false);
						}
					}
					if (lp1 != null)
						view.setLayoutParams(lp1);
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
					int paddingKey = (type == 17 && GetApi().isSelected(instanceId)) ? type + 10000 : type;
					long key = paddingKey;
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

					Rect r = GetApi().getPadding(instanceId, savedPaddings.valueAt(index));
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
							if (!gpsDialogShown && !isLocationCheckSuppressed()) {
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
					int[] colour5 = colorBuffer;
					if (GetApi().getStyleColor(instanceId, 103, colour5)) {
						((ScaledButton) view).tintDrawables(GetColorFromRGB(colour5));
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
					int[] colour1 = colorBuffer;
					if (GetApi().getStyleColor(instanceId, 110, colour1)) {
						Drawable seekBarThumb = ((OffsetSeekBar) view).getThumb();
						// Mutated for the same reason as the progress drawable.
						seekBarThumb.mutate();
						seekBarThumb.setColorFilter(GetColorFromRGB(colour1), PorterDuff.Mode.SRC_IN);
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
				if (!GetApi().isTooltipDisabled(instanceId, true)) {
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
		// Margins go on the outermost WrapperLayout or HorizontalScrollView around the view.
		while (container != null && container.getParent() != null && (container.getParent() instanceof WrapperLayout || container.getParent() instanceof HorizontalScrollView))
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
		if ((styleIds = GetApi().getStyleIds(instanceId)) != null) {
			for (n = styleIds.length, i = 0; i < n; i++) {
				applyStyle(newView, canvas, instanceId, styleIds[i]);
			}
		}
	}
}
