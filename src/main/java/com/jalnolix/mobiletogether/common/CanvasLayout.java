/*
 * Lays out and draws one table of a page. Each cell becomes either a child view placed at an
 * absolute position or a text style drawn directly on this canvas, and backgrounds, diagonal lines
 * and plus/minus buttons are added around them. A layout pass packs the measured sizes of all
 * children and drawn cells and hands them, with the available width, to the core API. It then
 * reads back positions, backgrounds, alignment lists and lines from the returned long array. Rows
 * of a scrolling region go to a nested ContextView inside a FixedHeightScrollView, and many
 * lookups and resets fall through to it. Per-table state such as childViews and the content sizes
 * also serves as a cache, so reset, resetMeasurements and removeAllViews decide when the next pass
 * starts from scratch.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.widget.AbsoluteLayout;
import android.widget.GridLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.TooltipCompat;
import androidx.collection.LongSparseArray;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Children must carry AbsoluteLayout.LayoutParams because measureChild casts to them.
 * measureMyChildren gives each cell view an explicit x, y, width and height.
 */
class CanvasLayout extends AbsoluteLayout {
    /**
     * Last touch position, in the same coordinates as the cell bounds, so clickAtLastTouch can
     * compare it with them directly.
     */
    int touchX = 0;
    int touchY = 0;
    /**
     * Core handle of the table laid out here. 0 means no table yet: the next measureMyChildren is
     * then a first load, and measureChildren runs no table pass.
     */
    long tableHandle = 0;
    /**
     * Handle the core reports for the table's scroll position. It is used to read ScrollX and
     * ScrollY, and the nested scroll view is registered under it.
     */
    long scrollHandle = 0;
    /**
     * Layout inside the nested scroll view that holds the rows of the scrolling region, or null
     * when there is none. Cells whose design data has a kind-26 ancestor are routed to it.
     */
    ContextView nestedLayout = null;
    /**
     * Depth of this layout among nested layouts, -1 by default. measureMyChildren looks for a
     * reusable ContextView whose level is exactly one deeper.
     */
    int nestingLevel = -1;
    /** Order that the page gave this table among its controls. */
    int layoutOrder = 0;
    /** Id under which the scroll view of the nested layout is registered; 0 without one. */
    long contextControlId = 0;
    /** Rows of the table, and those of them that are not in the nested (scrolling) layout. */
    int totalRows = 0;
    int fixedRows = 0;
    /**
     * Views this table tracks as its cells. The list is null until the first successful
     * measureMyChildren, and a null list makes the next pass a first load.
     */
    ArrayList<View> childViews = null;
    /**
     * Diagonal lines, rebuilt on every layout pass and painted by onDraw before the cell text.
     */
    final ArrayList<DiagonalLine> decorations = new ArrayList<>();
    /**
     * Views grouped by the handle of their kind-22 ancestor. detachView removes a whole group when
     * the plus/minus button registered under that handle is removed.
     */
    final LongSparseArray<ArrayList<View>> viewsByHandle = new LongSparseArray<>();
    /**
     * Handles of repeating groups that got no minus button on first load.
     */
    ArrayList<Long> pendingHandles = new ArrayList<>();
    /**
     * Scroll options as the core reported them. Together with noMargins they decide which scroll
     * containers wrap a hidden table, and whether layoutContent applies margins.
     */
    boolean horizontalScroll = false;
    boolean verticalScroll = false;
    boolean noMargins = false;
    /**
     * When true, measureMyChildren skips its cache check, and an UNSPECIFIED width spec triggers a
     * pass, after which the flag is cleared.
     */
    boolean needsRemeasure = false;
    /**
     * Set when any scrollable area reported a leading or trailing plus/minus sign. Together with
     * the expanded state, these flags decide whether width is reserved for the button.
     */
    boolean hasLeadingSign = false;
    boolean hasTrailingSign = false;
    /**
     * Intrinsic size of the plus/minus drawable, measured once per table and kept until reset. 0
     * means not measured yet.
     */
    int plusMinusWidth = 0;
    int plusMinusHeight = 0;
    /**
     * Width of the last layout pass, used as the cache key. -1 differs from any real width and so
     * forces the next pass.
     */
    int measureWidthSpec = -1;
    /**
     * Expanded flag of the last pass. It is compared with the next call's flag, so a change in
     * plus/minus need forces a new pass.
     */
    boolean lastExpanded = false;
    /**
     * Size of the table content from the last pass, -1 while unknown. onMeasure overrides the
     * AbsoluteLayout size only when both are known.
     */
    int contentWidth = -1;
    int contentHeight = -1;
    /**
     * Height as first set from the table's own type-3 entry, before any fixed scroll height is
     * added to contentHeight.
     */
    int lastContentHeight = -1;
    /**
     * Height handed to a parent FixedHeightScrollView as its fixed height. It takes the previous
     * content height when this table is not the active one, and is -1 after resets.
     */
    int pendingScrollY = -1;
    /**
     * Record whether the last pass changed the content width or height of a table without a nested
     * layout.
     */
    boolean widthChanged = false;
    boolean heightChanged = false;
    /**
     * Text color a default TextView uses when disabled. onDraw uses it for disabled cells that
     * still have the default label color.
     */
    int disabledTextColor;
    /**
     * Drawable holding the cell background rectangles. getCellBackground creates it on demand and
     * installs it as this view's background.
     */
    RectListDrawable cellBackground = null;
    /**
     * Styles of the cells drawn by this layout rather than by child views, keyed by cell handle.
     * LongSparseArray keeps its keys sorted, so drawing and hit testing go in handle order.
     */
    final LongSparseArray<CellStyle> cellsByHandle = new LongSparseArray<>();
    /**
     * Shared by measuring and drawing. Each use sets the attributes it needs first, because the
     * previous cell's settings are still on it.
     */
    TextPaint paint = new TextPaint();
    /**
     * Lazily built cache of the four default-family typefaces, indexed as getTypeface describes.
     */
    Typeface[] typefaces = null;
    /**
     * True while layoutContent runs its pass.
     */
    boolean measuring = false;
    /**
     * Scratch rectangle for the padded text area of the cell being drawn, reused so onDraw does
     * not allocate.
     */
    final Rect cellRect = new Rect();

    /**
     * Requires a MobileTogetherWorkingActivity as context, since getActivity casts to it. The
     * disabled color comes from a plain TextView's color list, falling back to the given gray when
     * the list has no match.
     */
    CanvasLayout(Context context) {
        super(context);
        // A negative state attribute matches states in which enabled is not set.
        int[] disabledState = {-android.R.attr.state_enabled};
        disabledTextColor = new TextView(context).getTextColors().getColorForState(disabledState, Color.parseColor("#4C4C4C"));
        // ViewGroups skip onDraw by default. Cell text, backgrounds and lines are drawn there, so
        // drawing must be turned on.
        setWillNotDraw(false);
        MobileTogetherWorkingActivity activity = getActivity();
        // Touch, click and long-click handling all go to the activity's shared listeners; reset
        // attaches the same listeners again.
        setOnTouchListener(activity.getTouchListener());
        setOnClickListener(activity.getClickListener());
        setOnLongClickListener(activity.getLongClickListener());
    }

    /**
     * A trailing sign always needs a button, a leading sign only while expanded. With only a
     * leading sign, expand false gives false and expand true gives true.
     */
    private boolean needsPlusMinus(boolean expand) {
        return (expand && this.hasLeadingSign) || this.hasTrailingSign;
    }

    /**
     * Creates cell views for cellHandles from start up to but not including end. Each view goes to
     * the nested layout when its design data has a kind-26 ancestor, and to this layout otherwise.
     * Kind-3 cells get no view. With deferAddingViews set, views are created and tracked but not
     * attached. childViews must be non-null.
     */
    void addChildViews(MobileTogetherWorkingActivity activity, long tableHandle, long[] cellHandles, int start, int end) {
        for (int i = start; i < end; i++) {
            long cellHandle = cellHandles[i];
            CanvasLayout parentView = (this.nestedLayout == null || activity.GetApi().findAncestorOrSelfOfDesignDataKind(cellHandle, 26) == 0) ? this : this.nestedLayout;
            if (activity.GetApi().getKind(cellHandle) != 3) {
                View childView = activity.createCellView(cellHandle, parentView);
                if (childView != null) {
                    if (!activity.deferAddingViews) {
                        if (parentView != null) {
                            parentView.addView(childView);
                        } else {
                            addView(childView);
                        }
                    }
                    // addView may already have recorded the child when it was attached here, so
                    // the check keeps the list free of duplicates.
                    if (!this.childViews.contains(childView)) {
                        this.childViews.add(childView);
                    }
                    // Views are grouped under their kind-22 ancestor so that removing that group's
                    // button takes them out together.
                    long layoutHandle = activity.GetApi().findAncestorOrSelfOfDesignDataKind(cellHandle, 22);
                    if (layoutHandle != 0) {
                        ArrayList<View> childViews = this.viewsByHandle.get(layoutHandle);
                        if (childViews == null) {
                            childViews = new ArrayList<>();
                            this.viewsByHandle.append(layoutHandle, childViews);
                        }
                        childViews.add(childView);
                    }
                }
            }
        }
    }

    /**
     * Undoes the bookkeeping for a child that is leaving: the group members of a removed
     * plus/minus button, loading-view links, the activity registration and the childViews entry.
     * It does not remove the child itself; removeView and removeAllViews do that after calling it.
     */
    private void detachView(View child) {
        MobileTogetherWorkingActivity activity = getActivity();
        if (child instanceof MyPlusMinusButton) {
            long layoutHandle = activity.viewIds.idOf(child);
            if (layoutHandle != 0) {
                ArrayList<View> childViews = this.viewsByHandle.get(layoutHandle);
                if (childViews != null) {
                    for (int i = 0; i < childViews.size(); i++) {
                        View currentChild = childViews.get(i);
                        // The view the activity marked to keep survives. The rest of the group is
                        // removed, which re-enters detachView for each of them.
                        if (currentChild != activity.viewKeptOnRemoval) {
                            removeView(currentChild);
                        }
                    }
                    childViews.clear();
                }
                this.viewsByHandle.remove(layoutHandle);
            }
        }
        if (child instanceof LoadingTextView) {
            LoadingTextView loadingTextView = (LoadingTextView) child;
            loadingTextView.detachScrollView();
            // measureMyChildren also lists the loading views of a nested layout in the outer
            // table's childViews, so that entry must be dropped from the nearest enclosing
            // CanvasLayout.
            if (this instanceof ContextView) {
                for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
                    if (parent instanceof CanvasLayout) {
                        CanvasLayout tableLayout = (CanvasLayout) parent;
                        if (tableLayout.childViews != null) {
                            tableLayout.childViews.remove(child);
                        }
                        break;
                    }
                }
            }
        }
        activity.unregisterView(child, activity.viewIds.idOf(child));
        if (this.childViews != null) {
            this.childViews.remove(child);
        }
    }

    /**
     * Looks in this layout first, then in the nested layout, whose getCell recurses the same way.
     * Returns null when no level holds the handle.
     */
    final CellStyle getCell(long rowHandle) {
        CellStyle cell = this.cellsByHandle.get(rowHandle);
        if (cell != null) {
            return cell;
        }
        if (this.nestedLayout != null) {
            return this.nestedLayout.getCell(rowHandle);
        }
        return null;
    }

    /**
     * Resizes an existing background drawable only. Without one nothing happens, and no drawable
     * is created.
     */
    private void setCellSize(long handle, int width, int height) {
        if (this.cellBackground != null) {
            getCellBackground(handle).resizeRect(handle, width, height);
            invalidate();
        }
    }

    /**
     * Stores the core's position for a drawn cell; the long values are truncated to int.
     */
    private void setCellBounds(long handle, long left, long top, long right, long bottom) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            // Drawing, hit testing and measuring all read these bounds.
            Rect bounds = cell.bounds;
            bounds.left = (int) left;
            bounds.top = (int) top;
            bounds.right = (int) right;
            bounds.bottom = (int) bottom;
        }
    }

    /**
     * A maxLines of 0 or less means no limit.
     */
    void setMaxLines(long handle, int maxLines) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            if (maxLines > 0) {
                cell.maxLines = maxLines;
            } else {
                cell.maxLines = Integer.MAX_VALUE;
            }
        }
    }

    /**
     * Only single-line drawing reads this flag.
     */
    void setEllipsize(long handle, boolean ellipsize) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.ellipsize = ellipsize;
        }
    }

    /**
     * resetCellFlags clears this flag before each pass, and the pass's lists then set it again.
     */
    void setVerticalAlignEnabled(long handle, boolean enabled) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.verticallyAligned = enabled;
        }
    }

    void setVerticalAlign(long handle, int gravity) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.gravity = gravity;
        }
    }

    /**
     * Disabled cells take no clicks. They draw in the disabled color only while they keep the
     * default label color.
     */
    void setCellEnabled(long handle, boolean enabled) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.enabled = enabled;
        }
    }

    /**
     * When false, onDraw draws from the left edge whatever the stored alignment is.
     */
    void setAligned(long handle, boolean aligned) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.aligned = aligned;
        }
    }

    /**
     * Multi-line cells measure and draw through lineStarts. Single-line cells use one line and may
     * be ellipsized.
     */
    void setMultiLine(long handle, boolean multiLine) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.multiLine = multiLine;
        }
    }

    /**
     * The Rect is stored as given, so any later change the caller makes to it shows in this cell.
     */
    void setCellPadding(long handle, Rect padding) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.padding = padding;
        }
    }

    /**
     * Creates the style on first use. It is the only setter that adds a cell; the other style
     * setters ignore handles that have none.
     */
    CellStyle setCellText(long handle, String text) {
        CellStyle cell = getCell(handle);
        if (cell == null) {
            MobileTogetherWorkingActivity activity = getActivity();
            cell = new CellStyle();
            // New cells start at the activity's medium text size.
            cell.styleIndex = activity.getTextSizeIndexMedium();
            // Starting with the label color lets onDraw swap in the disabled color for cells
            // that are not enabled.
            cell.textColor = MobileTogetherActivityBase.s_m_LabelTextColor;
            this.cellsByHandle.append(handle, cell);
        }
        cell.text = text;
        return cell;
    }

    void setCellAlign(long handle, Paint.Align alignment) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.alignment = alignment;
        }
    }

    /**
     * Invisible cells measure as empty and are skipped by onDraw.
     */
    void setCellVisible(long handle, boolean visible) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.visible = visible;
        }
    }

    void setFontSize(long handle, int styleIndex) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.styleIndex = styleIndex;
        }
    }

    void setBold(long handle, boolean bold) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.selectable = bold;
        }
    }

    void setItalic(long handle, boolean italic) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.italic = italic;
        }
    }

    void setUnderline(long handle, boolean underline) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.underlined = underline;
        }
    }

    void setStrikeThrough(long handle, boolean strike) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.strikethrough = strike;
        }
    }

    void setTextColor(long handle, int color) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.textColor = color;
        }
    }

    /**
     * CellStyle.UNSET leaves the cell unfilled.
     */
    void setCellBackground(long handle, int color) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.backgroundColor = color;
        }
    }

    /**
     * The hint is shown on a long click when the cell has no core action.
     */
    void setTooltip(long handle, String hint) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            cell.hint = hint;
        }
    }

    /**
     * Shows or adds the background rect for the handle, sized from the current content size, in
     * whichever layout getCellBackground picks.
     */
    void setTableCellBackground(long handle, int size) {
        getCellBackground(handle).showOrAddRect(handle, size, this.contentWidth, this.contentHeight);
        invalidate();
    }

    /**
     * Bold is bit 0 of the index and italic is bit 1, so bold and italic together give 3,
     * BOLD_ITALIC. The array is built once and dropped by reset.
     */
    Typeface getTypeface(boolean bold, boolean italic) {
        if (this.typefaces == null) {
            this.typefaces = new Typeface[4];
            this.typefaces[0] = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            this.typefaces[1] = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
            this.typefaces[2] = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            this.typefaces[3] = Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
        }
        return this.typefaces[(bold ? 1 : 0) + (italic ? 2 : 0)];
    }

    /**
     * Measures a drawn cell at the given width and writes its padded width and height into
     * result[2] and result[3], leaving the other slots untouched. An unknown handle leaves result
     * as it was. result needs at least four slots.
     */
    void measureCellInto(long handle, long width, long[] result) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            // A non-zero width makes multi-line cells wrap through the activity's measuring
            // TextView.
            measureCellText(cell, getActivity().getDisplayMetrics().density, width, false);
            result[2] = cell.bounds.right;
            result[3] = cell.bounds.bottom;
        }
    }

    /**
     * Measures without a width limit, so multi-line text breaks only at newlines.
     */
    private void measureCell(CellStyle cell, float scale, boolean autoFit) {
        measureCellText(cell, scale, 0L, autoFit);
    }

    /**
     * Fills cell.bounds with the cell size: (0,0) up to the text size plus the insets in
     * cell.padding. When visible is false, the cell measures as empty.
     */
    void measureCellText(CellStyle cell, float scale, long width, boolean autoFit) {
        if (!cell.visible) {
            cell.bounds.setEmpty();
            return;
        }
        // These paint settings use the same typeface arguments and flag choices as onDraw, so the
        // measured size matches what is drawn.
        this.paint.setAntiAlias(true);
        this.paint.setTextSize(cell.getTextSize() * scale);
        this.paint.setTextAlign(cell.alignment);
        this.paint.setTypeface(getTypeface(cell.underlined, cell.selectable));
        this.paint.setUnderlineText(cell.strikethrough);
        this.paint.setStrikeThruText(cell.italic);
        // Left and top stay 0, so right and bottom are the padded width and height.
        // measureMyChildren later moves the bounds to the cell's final position through
        // setCellBounds.
        cell.bounds.left = 0;
        cell.bounds.top = 0;
        // The multi-line path fills lineStarts with the start character offset of each drawn
        // line.
        if (cell.multiLine) {
            if (width == 0) {
                // With no width limit, lines break only at '\n', capped at maxLines. For "ab\ncd"
                // the offsets are {0, 3}, because each line advances by its length plus one.
                String[] lines = cell.text.split("\\n");
                // Text with more lines than maxLines keeps only the first maxLines. split already
                // drops trailing empty strings, so "ab\n" counts as one line.
                int numLines = lines.length > cell.maxLines ? cell.maxLines : lines.length;
                cell.lineStarts = new int[numLines];
                float maxLineWidth = 0.0f;
                int len = 0;
                for (int i = 0; i < numLines; i++) {
                    maxLineWidth = Math.max(maxLineWidth, this.paint.measureText(lines[i]));
                    cell.lineStarts[i] = len;
                    len += lines[i].length() + 1;
                }
                // Height is one full line plus one step per extra line: 3 lines with line height
                // 20 and step 24 give 20 + 48 = 68.
                cell.bounds.bottom = cell.getLineHeight() + (cell.getLineStep() * (numLines - 1));
                cell.bounds.right = Math.round(maxLineWidth);
            } else if (!autoFit) {
                // The activity's measuring TextView is shared, so every setting that affects
                // wrapping is applied before it measures this cell.
                MobileTogetherWorkingActivity activity = getActivity();
                activity.measureTextView.setSingleLine(false);
                activity.measureTextView.setMaxLines(cell.maxLines);
                activity.measureTextView.setTextSize(cell.getTextSize());
                activity.measureTextView.setTypeface(getTypeface(cell.underlined, cell.selectable));
                activity.measureTextView.setText(cell.text);
                if (cell.strikethrough) {
                    // This must match the paint setup above.
                    activity.measureTextView.setPaintFlags(activity.measureTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
                if (cell.italic) {
                    activity.measureTextView.setPaintFlags(activity.measureTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                activity.measureTextView.forceLayout();
                // The width is exact at the cell width minus the horizontal padding, and the
                // height is unbounded. A 200 px cell with 8 px padding on each side wraps text at
                // 184 px.
                activity.measureTextView.measure(View.MeasureSpec.makeMeasureSpec((int) (width - (cell.padding.left + cell.padding.right)), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                cell.bounds.right = activity.measureTextView.getMeasuredWidth();
                cell.bounds.bottom = activity.measureTextView.getMeasuredHeight();
                activity.measureTextView.setTop(0);
                activity.measureTextView.setLeft(0);
                activity.measureTextView.setBottom(activity.measureTextView.getMeasuredHeight());
                activity.measureTextView.setRight(activity.measureTextView.getMeasuredWidth());
                // Each line's start offset is found by hit testing a point at the left edge and
                // vertical middle of that line's bounds. Lines beyond maxLines are ignored.
                int lineCount = activity.measureTextView.getLineCount();
                if (lineCount > cell.maxLines) {
                    lineCount = cell.maxLines;
                }
                cell.lineStarts = new int[lineCount];
                for (int line = 0; line < lineCount; line++) {
                    activity.measureTextView.getLineBounds(line, activity.clipBounds);
                    int offset = activity.measureTextView.getOffsetForPosition(activity.clipBounds.left, activity.clipBounds.top + (activity.clipBounds.height() / 2));
                    cell.lineStarts[line] = offset;
                }
            }
        } else {
            // Single-line cells are as wide as the rounded text width and one line high.
            cell.bounds.right = Math.round(this.paint.measureText(cell.text));
            cell.bounds.bottom = cell.getLineHeight();
        }
        // Padding is added last on every path: text 50 px wide with 4 px of left and right padding
        // gives a width of 58.
        cell.bounds.right += cell.padding.left + cell.padding.right;
        cell.bounds.bottom += cell.padding.top + cell.padding.bottom;
    }

    /**
     * Shrinks or grows a drawn cell's text size so its measured width lands just under
     * targetWidth. The first guess divides the size by the overflow ratio: size 16 at width 200
     * for target 100 gives (int)(8 + 0.5) = 8. If that is still too wide, it steps down by 1, not
     * below 1. Otherwise it steps up until the width reaches the target, then settles one step
     * below. Cells whose style index changed go into changedCells.
     */
    private final void fitCellToWidth(MobileTogetherWorkingActivity activity, long cellHandle, int targetWidth, ArrayList<CellStyle> changedCells) {
        CellStyle cell;
        // A zero target width, or a handle without a drawn cell, ends with no change.
        if (targetWidth == 0 || (cell = getCell(cellHandle)) == null) {
            return;
        }
        float scale = activity.getDisplayMetrics().density;
        float textSize = cell.getTextSize();
        float relative = (float) cell.bounds.width() / targetWidth;
        // Cells that already fit are left alone; only overflowing cells are resized.
        if (relative > 1.0f) {
            int oldStyle = cell.styleIndex;
            float newTextSize = (int) ((textSize / relative) + 0.5d);
            // Each candidate size goes through styleIndexForSize and a full measure with autoFit
            // set.
            cell.styleIndex = activity.styleIndexForSize(newTextSize);
            measureCell(cell, scale, true);
            int width = cell.bounds.width();
            if (width > targetWidth) {
                while (width > targetWidth && newTextSize > 1.0f) {
                    newTextSize -= 1.0f;
                    cell.styleIndex = activity.styleIndexForSize(newTextSize);
                    measureCell(cell, scale, true);
                    width = cell.bounds.width();
                }
            } else {
                while (width < targetWidth) {
                    newTextSize += 1.0f;
                    cell.styleIndex = activity.styleIndexForSize(newTextSize);
                    measureCell(cell, scale, true);
                    width = cell.bounds.width();
                }
                cell.styleIndex = activity.styleIndexForSize(newTextSize - 1.0f);
                measureCell(cell, scale, true);
            }
            if (oldStyle != cell.styleIndex) {
                changedCells.add(cell);
            }
        }
    }

    /**
     * Changes a spinner's text size while keeping its selection: the selected position is read
     * before restoreAdapter and selected again afterwards. The adapter must be a
     * CheckableSpinnerAdapter; without an adapter nothing changes.
     */
    static final void setSpinnerTextSize(MultiSelectSpinner spinner, float textSize) {
        CheckableSpinnerAdapter adapter = (CheckableSpinnerAdapter) spinner.getAdapter();
        if (adapter != null) {
            int pos = spinner.getSelectedItemPosition();
            adapter.setTextSize(textSize);
            spinner.restoreAdapter();
            // Any listener present must be an ItemSelectionListener. Its lastSelection is set to
            // the text of the item about to be selected again. Position -1 skips this step but is
            // still passed to setSelection.
            if (spinner.getOnItemSelectedListener() != null && pos != -1) {
                ((MobileTogetherWorkingActivity.ItemSelectionListener) spinner.getOnItemSelectedListener()).lastSelection = adapter.getItem(pos).toString();
            }
            spinner.setSelection(pos);
        }
    }

    /**
     * Runs the same fitting loop as fitCellToWidth, but for a TextView or MultiSelectSpinner child
     * and in pixels. TextView sizes are set with unit 0, TypedValue.COMPLEX_UNIT_PX. Any other
     * view type has no text size source and fails with a NullPointerException. The view's measured
     * width must be current, as it is in measureMyChildren after packLayoutData has measured it.
     */
    static final void fitViewToWidth(MobileTogetherWorkingActivity activity, long cellHandle, View v, int targetWidth) {
        if (targetWidth == 0) {
            return;
        }
        TextView text = v instanceof TextView ? (TextView) v : null;
        MultiSelectSpinner spin = v instanceof MultiSelectSpinner ? (MultiSelectSpinner) v : null;
        // Spinners of size mode 6 are measured through measureWidth instead of measure().
        boolean wrap = spin != null && activity.GetApi().getSizeMode(cellHandle, true) == 6;
        float textSize = text != null ? text.getTextSize() : ((CheckableSpinnerAdapter) spin.getAdapter()).getEffectiveTextSize();
        float relative = (float) v.getMeasuredWidth() / targetWidth;
        if (relative > 1.0f) {
            // Text at 30 px measured 300 wide for a 200 target gives 30 / 1.5 + 0.5 = 20.5, so 20
            // px.
            float newTextSize = (int) ((textSize / relative) + 0.5d);
            if (text != null) {
                text.setTextSize(0, newTextSize);
            } else {
                setSpinnerTextSize(spin, newTextSize);
            }
            int width;
            if (wrap) {
                width = spin.measureWidth(activity.GetApi(), cellHandle);
            } else {
                v.forceLayout();
                v.measure(-2, -2);
                width = v.getMeasuredWidth();
            }
            if (width > targetWidth) {
                while (width > targetWidth && newTextSize > 1.0f) {
                    newTextSize -= 1.0f;
                    if (text != null) {
                        text.setTextSize(0, newTextSize);
                    } else {
                        setSpinnerTextSize(spin, newTextSize);
                    }
                    if (wrap) {
                        width = spin.measureWidth(activity.GetApi(), cellHandle);
                    } else {
                        v.forceLayout();
                        v.measure(-2, -2);
                        width = v.getMeasuredWidth();
                    }
                }
            } else {
                while (width < targetWidth) {
                    newTextSize += 1.0f;
                    if (text != null) {
                        text.setTextSize(0, newTextSize);
                    } else {
                        setSpinnerTextSize(spin, newTextSize);
                    }
                    if (wrap) {
                        width = spin.measureWidth(activity.GetApi(), cellHandle);
                    } else {
                        v.forceLayout();
                        v.measure(-2, -2);
                        width = v.getMeasuredWidth();
                    }
                }
                // The grow loop stops at the first size whose width reaches the target, so the
                // size one below it is applied.
                if (text != null) {
                    text.setTextSize(0, newTextSize - 1.0f);
                } else {
                    setSpinnerTextSize(spin, newTextSize - 1.0f);
                }
            }
        }
    }

    /**
     * Reads auto-fit groups from packed starting at rpos: a row count, then for each row a cell
     * count followed by that many cell handles. All visible TextViews, visible spinners and drawn
     * cells of one row are set to the smallest text size among them. Returns the index just past
     * the consumed data; a null array returns rpos unchanged.
     */
    static final int applyRowTextSizes(MobileTogetherWorkingActivity activity, long[] packed, int rpos) {
        if (packed == null) {
            return rpos;
        }
        int pos = rpos + 1;
        long rowCount = packed[rpos];
        for (int iRow = 0; iRow < rowCount; iRow++) {
            ArrayList<View> views = new ArrayList<>();
            ArrayList<CellStyle> cells = new ArrayList<>();
            long cellCount = packed[pos];
            // Float.MAX_VALUE means no candidate yet. TextView sizes are in pixels, while spinner
            // and drawn-cell sizes are in sp and converted below.
            float textSize = Float.MAX_VALUE;
            pos++;
            float spinnerTextSize = Float.MAX_VALUE;
            for (int iCell = 0; iCell < cellCount; iCell++) {
                long cellHandle = packed[pos];
                pos++;
                View child = activity.activityViews.get(cellHandle);
                if (child instanceof TextView) {
                    if (child.getVisibility() == View.VISIBLE) {
                        textSize = Math.min(textSize, ((TextView) child).getTextSize());
                        views.add(child);
                    }
                } else if (child instanceof MultiSelectSpinner) {
                    if (child.getVisibility() == View.VISIBLE) {
                        spinnerTextSize = Math.min(spinnerTextSize, ((CheckableSpinnerAdapter) ((MultiSelectSpinner) child).getAdapter()).getEffectiveTextSize());
                        views.add(child);
                    }
                } else if (child == null) {
                    long tableHandle = activity.GetApi().getParentTopLevelTableInstanceData(cellHandle);
                    if (tableHandle != 0) {
                        View layout = activity.activityViews.get(tableHandle);
                        if (layout != null && (layout instanceof CanvasLayout)) {
                            CellStyle cell = ((CanvasLayout) layout).getCell(cellHandle);
                            if (cell != null) {
                                spinnerTextSize = Math.min(spinnerTextSize, cell.getTextSize());
                                cells.add(cell);
                            }
                        }
                    }
                }
            }
            // A TextView at 30 px and a spinner at 12 sp, with getSpToPx(12) = 24, give 24 px for
            // the TextViews and the matching sp value for spinners and drawn cells.
            float minTextSize = Math.min(textSize, activity.getSpToPx(spinnerTextSize));
            float minTextSizeSp = activity.getPxToSp(minTextSize);
            Iterator<View> it = views.iterator();
            while (it.hasNext()) {
                View child = it.next();
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // Wrap-content heights in linear layouts are frozen at the current measured height
                // before the text changes, so the view keeps its height.
                if ((lp instanceof LinearLayout.LayoutParams) && lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    lp.height = child.getMeasuredHeight();
                }
                if (child instanceof TextView) {
                    ((TextView) child).setTextSize(0, minTextSize);
                } else {
                    CheckableSpinnerAdapter adapter = (CheckableSpinnerAdapter) ((MultiSelectSpinner) child).getAdapter();
                    if (adapter != null) {
                        adapter.textSize = minTextSizeSp;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            // Drawn cells take the style index that styleIndexForSize gives for the row size, and
            // are marked for vertical alignment.
            if (!cells.isEmpty()) {
                int style = activity.styleIndexForSize(minTextSizeSp);
                Iterator<CellStyle> cellIterator = cells.iterator();
                while (cellIterator.hasNext()) {
                    CellStyle cell = cellIterator.next();
                    cell.styleIndex = style;
                    cell.verticallyAligned = true;
                }
            }
        }
        return pos;
    }

    /**
     * A linear scan in handle order; the first cell whose bounds contain the point wins. Returns
     * that cell with its index in cellsByHandle, or null with an index equal to the cell count.
     */
    Pair<CellStyle, Integer> findCellAt(int x, int y) {
        int size = this.cellsByHandle.size();
        int i = 0;
        while (i < size) {
            CellStyle cell = this.cellsByHandle.valueAt(i);
            if (cell.bounds.contains(x, y)) {
                return Pair.create(cell, Integer.valueOf(i));
            }
            i++;
        }
        return Pair.create(null, Integer.valueOf(i));
    }

    MobileTogetherWorkingActivity getActivity() {
        return (MobileTogetherWorkingActivity) getContext();
    }

    /**
     * Handles a click or long click at the stored touch position. With no cell there, a long click
     * on API 26 or later clears this view's tooltip text, and false is returned.
     */
    boolean clickAtLastTouch(boolean isLongClick) {
        Pair<CellStyle, Integer> result = findCellAt(this.touchX, this.touchY);
        if (result.first != null) {
            return performCellAction(result.first, this.cellsByHandle.keyAt(result.second.intValue()), isLongClick);
        }
        if (isLongClick && Build.VERSION.SDK_INT >= 26) {
            TooltipCompat.setTooltipText(this, "");
        }
        return false;
    }

    /**
     * Runs the core action bound to a drawn cell. Returns false for a missing or disabled cell,
     * when the activity is busy and busy clicks are off, or for handle 0. For handle 0,
     * beginAction has already run. A cell with an action plays the sequence the core returns, and
     * the call yields true.
     */
    boolean performCellAction(CellStyle cell, long cellHandle, boolean isLongClick) {
        MobileTogetherWorkingActivity activity = getActivity();
        // Cells that are not enabled take no clicks.
        if (cell == null || !cell.enabled) {
            return false;
        }
        if (activity.isBusy() && !MobileTogetherWorkingActivity.BUSY_CLICKS_ALLOWED) {
            return false;
        }
        activity.beginAction();
        if (cellHandle == 0) {
            return false;
        }
        if (activity.GetApi().getHasAnyControlAction(cellHandle, isLongClick)) {
            activity.restoreFocus(null);
            MobileTogetherActivityBase.LogI("1", "onClick");
            activity.playSequence(activity.GetApi().onDesignControlButtonPressed(cellHandle, isLongClick));
        } else if (!isLongClick || cell.hint == null || cell.hint.isEmpty()) {
            if (!isLongClick || Build.VERSION.SDK_INT < 26) {
                return false;
            }
        } else {
            // From API 26 the hint becomes this view's tooltip text and false is returned.
            if (Build.VERSION.SDK_INT >= 26) {
                TooltipCompat.setTooltipText(this, cell.hint);
                return false;
            }
            // Below API 26 the hint is shown in a toast built from the AppCompat tooltip layout. A
            // failure while inflating or showing only prints the stack trace.
            try {
                Toast toast = new Toast(getContext());
                View inflatedView = LayoutInflater.from(getContext()).inflate(R.layout.abc_tooltip, (ViewGroup) null);
                TextView hintView = inflatedView != null ? (TextView) inflatedView.findViewById(R.id.message) : null;
                if (hintView != null) {
                    hintView.setText(cell.hint);
                    toast.setDuration(Toast.LENGTH_SHORT);
                    toast.setView(inflatedView);
                    positionToast(toast, cell.bounds, activity.getWindow(), cell.bounds.left, cell.bounds.top);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Places the toast horizontally centered over this view. With TOP|LEFT gravity the offsets
     * are absolute within the visible frame.
     */
    void positionToast(Toast toast, Rect rect, Window window, int touchX, int touchY) {
        // x and y are this view's position relative to the visible display frame. The toast is
        // measured against the usable screen size: from API 30 that is the window bounds minus the
        // system bar insets. The spec mode is 0, UNSPECIFIED, so the toast takes its natural size.
        int width;
        int height;
        Rect displayFrame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(displayFrame);
        int[] coords = new int[2];
        getLocationInWindow(coords);
        int x = coords[0] - displayFrame.left;
        int y = coords[1] - displayFrame.top;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowMetrics metrics = window.getWindowManager().getCurrentWindowMetrics();
            Insets systemInsets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            width = (metrics.getBounds().width() - systemInsets.left) - systemInsets.right;
            height = (metrics.getBounds().height() - systemInsets.top) - systemInsets.bottom;
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, 0);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, 0);
        toast.getView().measure(widthMeasureSpec, heightMeasureSpec);
        int toastWidth = toast.getView().getMeasuredWidth();
        int toastHeight = toast.getView().getMeasuredHeight();
        // The vertical offset is the view top plus the cell height, minus twice the toast height,
        // plus touchY. A view at 300, a cell 40 high, a toast 50 high and touchY 100 give 340.
        int centerX = x + ((getWidth() - toastWidth) / 2);
        toast.setGravity(Gravity.TOP | Gravity.LEFT, centerX, (y + (rect.height() - (toastHeight * 2))) + touchY);
    }

    /**
     * Returns true only when the handle's view is the focused view, which is then left in place.
     * Otherwise the view is removed; with no view, the drawn cell style is dropped from this
     * layout and the nested one.
     */
    boolean removeCellView(MobileTogetherWorkingActivity activity, long handle) {
        View view = activity.activityViews.get(handle);
        if (view != null) {
            if (view == activity.focusedView) {
                return true;
            }
            removeView(view);
            return false;
        }
        this.cellsByHandle.remove(handle);
        if (this.nestedLayout != null) {
            this.nestedLayout.cellsByHandle.remove(handle);
            return false;
        }
        return false;
    }

    /**
     * Redrawing the table also redraws the nested layout, whose cells and lines it draws itself.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if (this.nestedLayout != null) {
            this.nestedLayout.invalidate();
        }
    }

    /**
     * Recolors the background rect for the handle in whichever layout owns it.
     */
    void setCellColor(long handle, int color) {
        getCellBackground(handle).setRectColor(handle, color);
        invalidate();
    }

    /**
     * Drops the rects of both background drawables and the references to them. The view background
     * itself changes only when setBackground runs again, as in layoutContent.
     */
    void clearBackgrounds() {
        if (this.nestedLayout != null && this.nestedLayout.cellBackground != null) {
            this.nestedLayout.cellBackground.rects.clear();
            this.nestedLayout.cellBackground = null;
        }
        if (this.cellBackground != null) {
            this.cellBackground.rects.clear();
            this.cellBackground = null;
        }
    }

    /**
     * Hides the rect in the nested layout when the cell belongs to it, and also in this layout's
     * drawable whenever one exists.
     */
    void clearCellBackground(long handle) {
        MobileTogetherWorkingActivity activity = getActivity();
        if (this.nestedLayout != null && activity.GetApi().findAncestorOrSelfOfDesignDataKind(handle, 26) != 0) {
            this.nestedLayout.clearCellBackground(handle);
        }
        if (this.cellBackground != null) {
            this.cellBackground.hideRect(handle);
            invalidate();
        }
    }

    /**
     * Cells under a kind-26 ancestor use the nested layout's drawable. Otherwise the drawable is
     * created on first need and installed as this view's background, so it paints under the
     * children.
     */
    RectListDrawable getCellBackground(long handle) {
        MobileTogetherWorkingActivity activity = getActivity();
        if (this.nestedLayout != null && activity.GetApi().findAncestorOrSelfOfDesignDataKind(handle, 26) != 0) {
            return this.nestedLayout.getCellBackground(handle);
        }
        if (this.cellBackground == null) {
            this.cellBackground = new RectListDrawable();
            setBackground(this.cellBackground);
        }
        return this.cellBackground;
    }

    /**
     * Returns an empty string for unknown handles.
     */
    String getCellText(long handle) {
        CellStyle cell = getCell(handle);
        if (cell != null) {
            return cell.text;
        }
        return "";
    }

    /**
     * Paints, in order: the background drawable when it is not already the view background, the
     * diagonal lines, then each visible drawn cell clipped to its bounds with an optional fill and
     * its text. Child views are drawn by the framework after this.
     */
    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When the drawable is installed as the background, the framework has already drawn it,
        // and drawing it here would paint it twice.
        if (this.cellBackground != null && getBackground() != this.cellBackground) {
            this.cellBackground.draw(canvas);
        }
        MobileTogetherWorkingActivity activity = getActivity();
        Iterator<DiagonalLine> it = this.decorations.iterator();
        while (it.hasNext()) {
            DiagonalLine lineData = it.next();
            lineData.drawDiagonal(canvas);
        }
        int size = this.cellsByHandle.size();
        for (int i = 0; i < size; i++) {
            CellStyle cell = this.cellsByHandle.valueAt(i);
            if (cell.visible) {
                canvas.save();
                canvas.clipRect(cell.bounds, Region.Op.INTERSECT);
                // UNSET means no fill.
                if (cell.backgroundColor != CellStyle.UNSET) {
                    this.paint.setStyle(Paint.Style.FILL);
                    this.paint.setColor(cell.backgroundColor);
                    canvas.drawRect(cell.bounds, this.paint);
                }
                this.paint.setAntiAlias(true);
                this.paint.setTextSize(activity.getSpToPx(cell.getTextSize()));
                // The aligned flag enables the stored alignment. It is set true by resetCellFlags
                // and cleared for handles reported in the aligned list, so those handles draw left
                // aligned.
                this.paint.setTextAlign(cell.aligned ? cell.alignment : Paint.Align.LEFT);
                // The disabled color is used only while the text color is still the default label
                // color; a custom color stays even on a disabled cell.
                int color = cell.enabled || cell.textColor != MobileTogetherActivityBase.s_m_LabelTextColor ? cell.textColor : this.disabledTextColor;
                this.paint.setColor(color);
                this.paint.setTypeface(getTypeface(cell.underlined, cell.selectable));
                this.paint.setUnderlineText(cell.strikethrough);
                this.paint.setStrikeThruText(cell.italic);
                this.cellRect.left = cell.bounds.left + cell.padding.left;
                this.cellRect.top = cell.bounds.top + cell.padding.top;
                this.cellRect.right = cell.bounds.right - cell.padding.right;
                this.cellRect.bottom = cell.bounds.bottom - cell.padding.bottom;
                // Center alignment draws from the midpoint, so left 10 and right 110 give 60. The
                // paint's CENTER alignment then centers the text on that point.
                int xPos = this.cellRect.left;
                if (cell.aligned) {
                    switch (cell.alignment) {
                        case CENTER:
                            xPos = (this.cellRect.left + this.cellRect.right) >> 1;
                            break;
                        case RIGHT:
                            xPos = this.cellRect.right;
                            break;
                    }
                }
                // Without vertical alignment the text starts at the top of the padded area.
                int yPos = 0;
                if (!cell.verticallyAligned) {
                    yPos = this.cellRect.top;
                } else {
                    switch (cell.gravity) {
                        case Gravity.TOP:
                            yPos = this.cellRect.top;
                            break;
                        case Gravity.CENTER_VERTICAL:
                        default: {
                            // Block height is one line plus one step per extra line. The line
                            // count comes from lineStarts for aligned cells and from the newline
                            // count otherwise. An area from 0 to 100, line height 20 and 3 lines
                            // at step 24 give 68, so y = (100 + 0 - 68) / 2 = 16.
                            int blockHeight = cell.getLineHeight();
                            if (cell.multiLine) {
                                int countLines = 1;
                                if (cell.aligned) {
                                    countLines = cell.lineStarts != null ? cell.lineStarts.length : 0;
                                } else {
                                    int len = cell.text != null ? cell.text.length() : 0;
                                    for (int p = 0; p < len; p++) {
                                        if (cell.text.charAt(p) == '\n') {
                                            countLines++;
                                        }
                                    }
                                }
                                blockHeight += (countLines - 1) * cell.getLineStep();
                            }
                            yPos = (this.cellRect.bottom + this.cellRect.top - blockHeight) / 2;
                            break;
                        }
                        case Gravity.BOTTOM:
                            int blockHeight = cell.getLineHeight();
                            if (cell.multiLine) {
                                int countLines = 1;
                                if (cell.aligned) {
                                    countLines = cell.lineStarts != null ? cell.lineStarts.length : 0;
                                } else {
                                    int len = cell.text != null ? cell.text.length() : 0;
                                    for (int p = 0; p < len; p++) {
                                        if (cell.text.charAt(p) == '\n') {
                                            countLines++;
                                        }
                                    }
                                }
                                blockHeight += (countLines - 1) * cell.getLineStep();
                            }
                            // Bottom gravity puts the block's bottom at the padded area's bottom:
                            // area bottom 100 and block height 68 give 32.
                            yPos = this.cellRect.bottom - blockHeight;
                            break;
                    }
                }
                // getBaseline is the offset from the block top to the first baseline.
                int baseline = yPos + cell.getBaseline();
                // Multi-line text is drawn line by line from lineStarts; with no lineStarts
                // nothing is drawn.
                if (cell.multiLine) {
                    activity.paint.setAntiAlias(true);
                    activity.paint.setTextSize(activity.getSpToPx(cell.getTextSize()));
                    activity.paint.setTypeface(getTypeface(cell.underlined, cell.selectable));
                    activity.paint.setUnderlineText(cell.strikethrough);
                    activity.paint.setStrikeThruText(cell.italic);
                    int count = cell.lineStarts != null ? cell.lineStarts.length : 0;
                    int len = cell.text != null ? cell.text.length() : 0;
                    float inc = cell.getLineStep();
                    int lineStart = baseline;
                    for (int line = 0; line < count; line++) {
                        int startOffset = cell.lineStarts[line];
                        int end = line + 1;
                        int endOffset = end == count ? cell.text.indexOf('\n', startOffset) == -1 ? len : cell.text.indexOf('\n', startOffset) : cell.lineStarts[end];
                        // trailing line breaks of a line are not drawn
                        int n = 0;
                        int r = endOffset - 1;
                        while (r >= 0 && r >= startOffset && cell.text.charAt(r) == '\n') {
                            n++;
                            r--;
                        }
                        canvas.drawText(cell.text, startOffset, endOffset - n, xPos, lineStart, this.paint);
                        // Baselines advance by the line step, truncated to whole pixels at each
                        // line.
                        lineStart = (int) (lineStart + inc);
                    }
                } else {
                    // Single-line text may be cut with an ellipsis at the end to fit the padded
                    // width.
                    String text = cell.ellipsize ? TextUtils.ellipsize(cell.text, this.paint, this.cellRect.width(), TextUtils.TruncateAt.END).toString() : cell.text;
                    canvas.drawText(text, xPos, baseline, this.paint);
                }
                canvas.restore();
            }
        }
    }

    /**
     * Until a layout pass has set the content size, the AbsoluteLayout measurement stands.
     * Afterwards the content size plus padding is resolved against the specs. Content 300 wide
     * with 4 px padding on each side wants 308, so AT_MOST 280 yields 280 and UNSPECIFIED yields
     * 308.
     */
    @Override // android.widget.AbsoluteLayout, android.view.ViewGroup, android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (this.contentWidth != -1 && this.contentHeight != -1) {
            int measuredWidth = this.contentWidth + getPaddingLeft() + getPaddingRight();
            int measuredHeight = this.contentHeight + getPaddingTop() + getPaddingBottom();
            int resWidth = resolveSizeAndState(measuredWidth, widthMeasureSpec, 0);
            int resHeight = resolveSizeAndState(measuredHeight, heightMeasureSpec, 0);
            setMeasuredDimension(resWidth, resHeight);
        }
    }

    /**
     * Children must have AbsoluteLayout.LayoutParams. Measuring uses only their width and height
     * together with this view's padding, not their x and y.
     */
    @Override // android.widget.AbsoluteLayout, android.view.ViewGroup, android.view.View
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
        int childWidthMeasureSpec = getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight(), lp.width);
        int childHeightMeasureSpec = getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom(), lp.height);
        child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
    }

    /**
     * The table pass runs before super measures the children, so they measure against the params
     * it has just set. measureMyChildren's cache check makes repeated passes at the same width
     * return early.
     */
    @Override // android.view.ViewGroup, android.view.View
    protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec) {
        if (this.tableHandle != 0) {
            int mode = View.MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
            // Only the EXACTLY spec lays out collapsed. An UNSPECIFIED spec re-lays out only when a
            // remeasure was asked for.
            if (mode == View.MeasureSpec.AT_MOST) {
                measureMyChildren(this.tableHandle, widthSize, true, true);
            } else if (mode == View.MeasureSpec.EXACTLY) {
                measureMyChildren(this.tableHandle, widthSize, false, true);
            } else if (mode == View.MeasureSpec.UNSPECIFIED && this.needsRemeasure) {
                measureMyChildren(this.tableHandle, widthSize, true, true);
                this.needsRemeasure = false;
            }
        }
        super.measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean performLongClick() {
        return super.performLongClick();
    }

    /**
     * A disabled layout is enabled again before dispatch, with an error log, so touches keep
     * reaching the cells.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            Log.e("MyAbsoluteLayout", "dispatchTouchEvent: have to enable view");
            setEnabled(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Clears the whole table: grouped views, tracked children, drawn cells, lines and pending
     * handles. It also unregisters the remaining children and the scroll container, then clears
     * the core's saved row-info slot. childViews ends as null, so the next measureMyChildren is a
     * first load.
     */
    @Override
    public void removeAllViews() {
        for (int i = 0; i < this.viewsByHandle.size(); i++) {
            ArrayList<View> views = this.viewsByHandle.valueAt(i);
            Iterator<View> it = views.iterator();
            while (it.hasNext()) {
                View view = it.next();
                removeView(view);
            }
            views.clear();
        }
        if (this.childViews != null) {
            // detachView removes the head of childViews on every call, so this loop ends once all
            // entries have been detached.
            while (this.childViews.size() > 0) {
                detachView(this.childViews.get(0));
            }
            this.childViews.clear();
            this.childViews = null;
        }
        this.decorations.clear();
        this.pendingHandles.clear();
        this.cellsByHandle.clear();
        // Drawn cells and lines of the nested layout go too, since they belong to this table.
        if (this.nestedLayout != null) {
            this.nestedLayout.decorations.clear();
            this.nestedLayout.cellsByHandle.clear();
        }
        MobileTogetherWorkingActivity activity = getActivity();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != null) {
                Long handle = activity.viewIds.idOf(child);
                if (handle != null && handle.longValue() != 0) {
                    activity.unregisterView(child, handle.longValue());
                }
            }
        }
        View scrollView = null;
        if (getParent() instanceof FixedHeightScrollView) {
            scrollView = (View) getParent();
        } else if (getParent() instanceof HorizontalScrollView) {
            scrollView = (View) getParent();
        }
        if (scrollView != null && this.scrollHandle != 0) {
            activity.unregisterView(scrollView, this.scrollHandle);
        }
        activity.GetApi().getProperty(this.tableHandle, "OnDemandScrollingFirstRowOffsetY");
        activity.GetApi().getProperty(this.tableHandle, "OnDemandScrollingFirstRow");
        activity.GetApi().getProperty(this.tableHandle, "OnDemandScrollingCreatedFrom");
        String rowInfoStr = activity.GetApi().getProperty(this.tableHandle, "OnDemandScrollingFirstRowInfo");
        // When the core has an on-demand row-info slot, that slot is reset to 0.
        if (rowInfoStr != null) {
            activity.GetApi().saveInstanceDataInfo(0L, Integer.parseInt(rowInfoStr));
        }
        super.removeAllViews();
    }

    /**
     * Every removal goes through detachView first, so registrations and tracked lists stay in step
     * with the children.
     */
    @Override
    public void removeView(View view) {
        detachView(view);
        super.removeView(view);
    }

    /**
     * addView(View) passes index -1 to this method, so cell views are recorded here. addView with
     * explicit LayoutParams takes another path and is not recorded. Plus/minus buttons are never
     * recorded here.
     */
    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
        if (this.childViews != null && !(child instanceof MyPlusMinusButton)) {
            this.childViews.add(child);
        }
    }

    /**
     * Returns the layout to its unconfigured state so a reusable ContextView can host another
     * table. Handles, caches, sizes, flags and lookup tables go back to their defaults, the nested
     * link and background drawable are dropped, and the listeners are attached again. Child views
     * are not removed.
     */
    void reset() {
        this.tableHandle = 0L;
        if (this.childViews != null) {
            this.childViews.clear();
        }
        if (this.decorations != null) {
            this.decorations.clear();
        }
        if (this.pendingHandles != null) {
            this.pendingHandles.clear();
        }
        if (this.viewsByHandle != null) {
            this.viewsByHandle.clear();
        }
        this.hasLeadingSign = false;
        this.hasTrailingSign = false;
        this.measureWidthSpec = -1;
        this.lastExpanded = false;
        this.contentWidth = -1;
        this.contentHeight = -1;
        this.lastContentHeight = -1;
        this.pendingScrollY = -1;
        this.widthChanged = false;
        this.heightChanged = false;
        this.scrollHandle = 0L;
        this.contextControlId = 0L;
        this.totalRows = 0;
        this.fixedRows = 0;
        this.noMargins = false;
        this.horizontalScroll = false;
        this.verticalScroll = false;
        this.nestedLayout = null;
        this.plusMinusWidth = 0;
        this.plusMinusHeight = 0;
        this.cellBackground = null;
        if (this.cellsByHandle != null) {
            this.cellsByHandle.clear();
        }
        this.paint = new TextPaint();
        this.typefaces = null;
        this.measuring = false;
        MobileTogetherWorkingActivity activity = getActivity();
        setOnTouchListener(activity.getTouchListener());
        setOnClickListener(activity.getClickListener());
        setOnLongClickListener(activity.getLongClickListener());
    }

    /**
     * Gives every drawn cell, here and in the nested layout, its default flags before a pass
     * applies the core's alignment lists.
     */
    void resetCellFlags() {
        int size = this.cellsByHandle.size();
        for (int i = 0; i < size; i++) {
            CellStyle cell = this.cellsByHandle.valueAt(i);
            if (cell != null) {
                cell.aligned = true;
                cell.verticallyAligned = false;
            }
        }
        if (this.nestedLayout != null) {
            this.nestedLayout.resetCellFlags();
        }
    }

    /**
     * Returns null when the core has no ScrollX; a non-numeric value throws NumberFormatException.
     */
    MobileTogetherWorkingActivity.ScrollState getHorizontalScrollState() {
        String value = getActivity().GetApi().getProperty(this.scrollHandle, "ScrollX");
        if (value != null) {
            return new MobileTogetherWorkingActivity.ScrollState(Integer.parseInt(value), false, this.scrollHandle);
        }
        return null;
    }

    /**
     * When on-demand scrolling data exists, the row group and created-from values the core now
     * reports for the saved row are compared with the stored ones. If either differs, the stored
     * pixel offset of the first row is returned with the flag set to true; otherwise the plain
     * ScrollY is returned. The saved row-info slot is reset to 0 on the way.
     */
    MobileTogetherWorkingActivity.ScrollState getVerticalScrollState() {
        MobileTogetherCoreAPI api = getActivity().GetApi();
        String value = api.getProperty(this.scrollHandle, "ScrollY");
        if (value == null) {
            return null;
        }
        String rowOffsetStr = api.getProperty(this.tableHandle, "OnDemandScrollingFirstRowOffsetY");
        String rowStr = api.getProperty(this.tableHandle, "OnDemandScrollingFirstRow");
        String rowInfoStr = api.getProperty(this.tableHandle, "OnDemandScrollingFirstRowInfo");
        String scrollSetByCoreStr = api.getProperty(this.tableHandle, "OnDemandScrollingCreatedFrom");
        if (rowStr != null && rowInfoStr != null && scrollSetByCoreStr != null) {
            long row = Long.parseLong(rowStr);
            long scrollSetByCore = Long.parseLong(scrollSetByCoreStr);
            long rowInfo = api.loadInstanceDataInfo(Integer.parseInt(rowInfoStr));
            api.saveInstanceDataInfo(0L, Integer.parseInt(rowInfoStr));
            // A zero row info gives -1 for both values.
            long rowFromCore = rowInfo != 0 ? api.getParentRowGroupNumber(rowInfo) : -1L;
            long scrollSetByCoreFromCore = rowInfo != 0 ? api.getParentTableCreatedRowGroupFrom(rowInfo) : -1L;
            if (rowFromCore != row || scrollSetByCoreFromCore != scrollSetByCore) {
                return new MobileTogetherWorkingActivity.ScrollState(Integer.parseInt(rowOffsetStr), true, this.scrollHandle);
            }
        }
        return new MobileTogetherWorkingActivity.ScrollState(Integer.parseInt(value), false, this.scrollHandle);
    }

    void requestRemeasure() {
        remeasure(true);
    }

    /**
     * Forces a fresh expanded pass at the screen width minus this table's margins: a screen 1080
     * wide with margins 16 and 16 gives 1048. A table wrapped in a GridLayout takes its margins
     * from the grid. The plus/minus button that follows the grid in its LinearLayout gets the same
     * margins.
     */
    void remeasure(boolean findNested) {
        MobileTogetherWorkingActivity activity = getActivity();
        MobileTogetherActivityBase.DisplayMetricsInfo dm = activity.getDisplayMetrics();
        int[] margins = MobileTogetherWorkingActivity.marginBuffer;
        resetAllMeasurements();
        if (getParent() != null && getParent() instanceof GridLayout) {
            GridLayout gridLayout = (GridLayout) getParent();
            activity.getLayoutMargins(gridLayout, this.tableHandle, margins);
            if (gridLayout.getParent() != null && gridLayout.getParent() instanceof LinearLayout) {
                ViewGroup outer = (LinearLayout) gridLayout.getParent();
                int nextIndex = outer.indexOfChild(gridLayout) + 1;
                if (nextIndex < outer.getChildCount()) {
                    View next = outer.getChildAt(nextIndex);
                    if (next != null && next instanceof MyPlusMinusButton && next.getLayoutParams() != null
                            && next.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) next.getLayoutParams();
                        lp.leftMargin = margins[0];
                        lp.topMargin = margins[1];
                        lp.rightMargin = margins[2];
                        lp.bottomMargin = margins[3];
                        next.setLayoutParams(lp);
                    }
                }
            }
        } else {
            activity.getLayoutMargins(this, this.tableHandle, margins);
        }
        int maxLayoutWidth = dm.widthPx - (margins[0] + margins[2]);
        // -1 differs from any real width, so the cache check in measureMyChildren lets this pass
        // through.
        this.measureWidthSpec = -1;
        measureMyChildren(this.tableHandle, maxLayoutWidth, true, findNested);
    }

    void resetAllMeasurements() {
        resetMeasurements(true);
    }

    /**
     * Clears the content sizes, so onMeasure falls back to the AbsoluteLayout size until the next
     * pass. With including set, the outer scroll container's fixed height is reset too, and the
     * nested layout clears its own sizes without recursing further.
     */
    void resetMeasurements(boolean including) {
        this.contentWidth = -1;
        this.contentHeight = -1;
        this.lastContentHeight = -1;
        this.pendingScrollY = -1;
        if (including) {
            FixedHeightScrollView outer = findOuterContainer();
            if (outer != null) {
                outer.resetFixedHeight();
            }
            if (this.nestedLayout != null) {
                this.nestedLayout.resetMeasurements(false);
            }
        }
    }

    /**
     * Lays out the table expanded and returns the view to insert into the page.
     */
    ViewGroup getOrCreateGroup(long handle) {
        return layoutContent(handle, true);
    }

    /**
     * Builds the size array sent to the core: a (width, height, handle) triple for each tracked
     * child view, then for each drawn cell here, then for each drawn cell of the nested layout.
     * childViews must be non-null. Views that are GONE report 0 by 0, and drawn cells are measured
     * without a width limit.
     */
    final long[] packLayoutData() {
        int count = (this.childViews.size() + this.cellsByHandle.size()) * 3;
        long[] packed = new long[this.nestedLayout != null ? count + this.nestedLayout.cellsByHandle.size() * 3 : count];
        MobileTogetherWorkingActivity activity = getActivity();
        MobileTogetherCoreAPI api = activity.GetApi();
        int pos = 0;
        for (View view : this.childViews) {
            long cellHandle = activity.viewIds.idOf(view);
            int width;
            int height;
            if (view.getVisibility() != View.GONE) {
                // Flag-9 cells are refreshed before measuring; drawn ones are then measured with
                // autoFit set.
                if ((view instanceof TextView || view instanceof MultiSelectSpinner) && api.getStyleFlag(cellHandle, 9)) {
                    activity.refreshCellView(view, this, cellHandle, 12);
                }
                view.forceLayout();
                // Spinners in size mode 6 compute their width with measureWidth instead of
                // measure, so their height is the one from their last measure pass.
                if (view instanceof MultiSelectSpinner && api.getSizeMode(cellHandle, true) == 6L) {
                    width = ((MultiSelectSpinner) view).measureWidth(api, cellHandle);
                } else {
                    view.measure(-2, -2);
                    // A path drawing reports the width of its layout params rather than its
                    // measured width.
                    if (view instanceof PathDrawingView) {
                        width = view.getLayoutParams().width;
                    } else if (view instanceof StateImageView) {
                        StateImageView imageView = (StateImageView) view;
                        // An image that is not loading reports its intrinsic image size when one
                        // is known. Otherwise it reports its measured size.
                        if (!imageView.loading) {
                            width = imageView.imageWidth;
                            if (width == 0) {
                                width = view.getMeasuredWidth();
                            }
                        } else {
                            width = view.getMeasuredWidth();
                        }
                    } else {
                        width = view.getMeasuredWidth();
                    }
                }
                // Heights likewise prefer declared sizes: an underline view's params height, a
                // rich text view's text height, an image's intrinsic height, and a custom text
                // view's params height unless that is wrap-content.
                if (view instanceof UnderlineView) {
                    height = view.getLayoutParams().height;
                } else if (view instanceof MyRichTextView) {
                    height = ((MyRichTextView) view).getRichTextHeight();
                } else if (view instanceof StateImageView && !((StateImageView) view).loading) {
                    height = ((StateImageView) view).imageHeight;
                    if (height == 0) {
                        height = view.getMeasuredHeight();
                    }
                } else if (view instanceof CustomTextView && view.getLayoutParams() != null) {
                    height = view.getLayoutParams().height;
                    if (height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                        height = view.getMeasuredHeight();
                    }
                } else {
                    height = view.getMeasuredHeight();
                }
            } else {
                width = 0;
                height = 0;
            }
            packed[pos++] = width;
            packed[pos++] = height;
            packed[pos++] = cellHandle;
        }
        float scale = activity.getDisplayMetrics().density;
        int size = this.cellsByHandle.size();
        for (int i = 0; i < size; i++) {
            long cellHandle = this.cellsByHandle.keyAt(i);
            boolean autoFit;
            if (api.getStyleFlag(cellHandle, 9)) {
                activity.refreshCellView(null, this, cellHandle, 12);
                autoFit = true;
            } else {
                autoFit = false;
            }
            CellStyle cell = this.cellsByHandle.valueAt(i);
            measureCell(cell, scale, autoFit);
            packed[pos++] = cell.bounds.width();
            packed[pos++] = cell.bounds.height();
            packed[pos++] = cellHandle;
        }
        if (this.nestedLayout != null) {
            int nestedSize = this.nestedLayout.cellsByHandle.size();
            for (int i = 0; i < nestedSize; i++) {
                long cellHandle = this.nestedLayout.cellsByHandle.keyAt(i);
                boolean autoFit;
                if (api.getStyleFlag(cellHandle, 9)) {
                    activity.refreshCellView(null, this, cellHandle, 12);
                    autoFit = true;
                } else {
                    autoFit = false;
                }
                CellStyle cell = this.nestedLayout.cellsByHandle.valueAt(i);
                measureCell(cell, scale, autoFit);
                packed[pos++] = cell.bounds.width();
                packed[pos++] = cell.bounds.height();
                packed[pos++] = cellHandle;
            }
        }
        return packed;
    }

    /**
     * Lays out the table for insertion into a page and returns the view to insert, which may be
     * this layout, a scroll wrapper or a GridLayout. Backgrounds are cleared and the view
     * background is set to null first, because the pass rebuilds them. When the pass returns null,
     * the activity adds the children itself and this layout is used.
     */
    ViewGroup layoutContent(long handle, boolean isExpanded) {
        clearBackgrounds();
        this.measuring = true;
        setBackground(this.cellBackground);
        MobileTogetherWorkingActivity activity = getActivity();
        MobileTogetherActivityBase.DisplayMetricsInfo dm = activity.getDisplayMetrics();
        int[] margins = MobileTogetherWorkingActivity.scratchInts;
        activity.GetApi().getMargins(handle, margins);
        // The available width is the screen width minus the left and right margins the core gives.
        int maxLayoutWidth = dm.widthPx - (margins[0] + margins[2]);
        ViewGroup newParent = measureMyChildren(handle, maxLayoutWidth, true, isExpanded);
        if (newParent == null) {
            activity.addChildViews(handle, this, null);
            newParent = this;
        }
        ViewGroup.LayoutParams lp = newParent.getLayoutParams();
        // Params are replaced only when missing or linear: MATCH_PARENT wide and WRAP_CONTENT
        // high, with the core's margins unless noMargins is set.
        if (lp == null || (lp instanceof LinearLayout.LayoutParams)) {
            LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (!this.noMargins) {
                newParams.leftMargin = margins[0];
                newParams.topMargin = margins[1];
                newParams.rightMargin = margins[2];
                newParams.bottomMargin = margins[3];
            }
            newParent.setLayoutParams(newParams);
        }
        this.measuring = false;
        return newParent;
    }

    /**
     * Compares size and position so unchanged params are not set again, since setLayoutParams
     * requests a new layout each time. Params of any other type count as different.
     */
    private boolean sameLayoutParams(AbsoluteLayout.LayoutParams left, ViewGroup.LayoutParams right) {
        if (left == null || right == null || !(right instanceof AbsoluteLayout.LayoutParams)) {
            return false;
        }
        AbsoluteLayout.LayoutParams customRight = (AbsoluteLayout.LayoutParams) right;
        return left.width == customRight.width && left.height == customRight.height && left.x == customRight.x && left.y == customRight.y;
    }

    /**
     * Runs one layout pass for the table handle at availableWidth. On first load it reads the
     * table structure from the core and creates child views, nested scroll layouts, loading views
     * and row counts. Every pass then packs sizes, asks the core for positions, and applies them
     * to views, drawn cells, buttons, backgrounds, alignment and lines. Returns this when the pass
     * is skipped, and null when the core has no table info or no entry is a root; otherwise it
     * returns the view that now holds the table.
     */
    private ViewGroup measureMyChildren(long handle, int availableWidth, boolean isExpanded, boolean findNested) {
        MobileTogetherWorkingActivity activity = getActivity();
        // The pass is skipped while this activity is not current, a task is running, the activity
        // is finishing or the handle is discarded; each check logs its own message.
        if (activity != MobileTogetherWorkingActivity.getCurrentActivity()) {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (0)");
            return this;
        }
        MobileTogetherCoreAPI api = activity.GetApi();
        MobileTogetherActivityBase.LogD("MobileTogether", "measureMyChildren");
        if (MobileTogetherActivityBase.m_Task != null || activity.isFinishing()) {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (1)");
            return this;
        }
        if (api.isDiscarded(handle)) {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (2)");
            return this;
        }
        api.syncStopProgressInstanceDataChanges();
        // Plus/minus need is compared between this call's expanded flag and the last one's, since
        // a leading sign's button depends on it.
        boolean isPlusMinus = needsPlusMinus(isExpanded);
        boolean wasPlusMinus = needsPlusMinus(this.lastExpanded);
        boolean plusMinusUnchanged = isPlusMinus == wasPlusMinus;
        // Cache check: with children tracked, the same table, the same width, no change in
        // plus/minus need and no remeasure pending, the previous layout stands. A measureWidthSpec
        // of 0 never counts as cached.
        if (this.childViews != null && this.tableHandle == handle && this.measureWidthSpec != 0 && plusMinusUnchanged && !this.needsRemeasure && this.measureWidthSpec == availableWidth) {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (3)");
            return this;
        }
        // A table without flag 2 is registered but hidden. On first attach it is
        // wrapped in scroll containers according to its scroll options.
        if (!api.getStyleFlag(handle, 2)) {
            MobileTogetherActivityBase.LogW("MobileTogether", "ignore measureMyChildren (4)");
            this.tableHandle = handle;
            activity.registerView(this, handle);
            setVisibility(View.GONE);
            // Scroll wrappers are built only while the layout is not yet attached and noMargins is
            // set. The returned wrapper is what the caller inserts.
            if (getParent() == null) {
                long[] options = api.getTableInfosInvisibleAbsoluteLayout(handle);
                this.noMargins = options[0] == 1;
                this.horizontalScroll = options[1] == 1;
                this.verticalScroll = options[2] == 1;
                if (this.noMargins) {
                    if (this.horizontalScroll) {
                        HorizontalScrollWrapper hscroll = new HorizontalScrollWrapper(activity);
                        if (this.verticalScroll) {
                            FixedHeightScrollView vscroll = new FixedHeightScrollView(activity);
                            hscroll.addView(vscroll);
                            vscroll.addView(this);
                            return hscroll;
                        }
                        hscroll.addView(this);
                        return hscroll;
                    } else if (this.verticalScroll) {
                        FixedHeightScrollView vscroll = new FixedHeightScrollView(activity);
                        vscroll.addView(this);
                        return vscroll;
                    }
                }
            }
            return this;
        }
        // The cache key is recorded before any work, so a failed first load still records it.
        this.measureWidthSpec = availableWidth;
        this.lastExpanded = isExpanded;
        long cellAreaWidth = availableWidth;
        // First load means nothing is tracked yet, as after construction, reset or removeAllViews.
        boolean isFirstLoad = this.childViews == null || this.tableHandle == 0;
        if (isFirstLoad) {
            this.tableHandle = handle;
            MobileTogetherActivityBase.LogI("1", "GetTableInfosAbsoluteLayout");
            // tableInfos layout: [scroll handle, two empty-area handles, noMargins, horizontalScroll,
            // verticalScroll, area count], then per area: leading, trailing, row groups, cells,
            // surrounded flag.
            long[] tableInfos = api.getTableInfosAbsoluteLayout(handle);
            MobileTogetherActivityBase.LogI("1", "GetTableInfosAbsoluteLayout END");
            if (tableInfos == null) {
                return null;
            }
            // tableInfos is read strictly in order, with idx advancing past each value, so a count
            // or marker out of step shifts everything after it.
            this.scrollHandle = tableInfos[0];
            long[] emptyAreaHandles = {tableInfos[1], tableInfos[2]};
            boolean[] layoutEmptyAreas = {false, false};
            this.noMargins = tableInfos[3] == 1;
            this.horizontalScroll = tableInfos[4] == 1;
            this.verticalScroll = tableInfos[5] == 1;
            long countScrollableAreas = tableInfos[6];
            // childViews and the row counts start over on each first load.
            this.childViews = new ArrayList<>();
            this.totalRows = 0;
            this.fixedRows = 0;
            int idx = 7;
            // Each area sets a sign flag when its entry is 1, so a flag ends true if any area has
            // that sign.
            for (int iScrollableArea = 0; iScrollableArea < countScrollableAreas; iScrollableArea++) {
                if (tableInfos[idx++] == 1) {
                    this.hasLeadingSign = true;
                }
                if (tableInfos[idx++] == 1) {
                    this.hasTrailingSign = true;
                }
                long countRowGroups = tableInfos[idx++];
                long countCells = tableInfos[idx++];
                boolean surroundedByEmptyAreas = tableInfos[idx++] == 1;
                boolean appendEmpty = false;
                boolean skipArea = false;
                // The first area with no row groups and no cells, while no trailing sign has been
                // seen, carries its marker up front. 999 runs it as an appended empty area and 998
                // hides the table; any other value logs an error and acts like 998.
                if (countRowGroups == 0 && countCells == 0 && iScrollableArea == 0 && !this.hasTrailingSign) {
                    long marker = tableInfos[idx++];
                    if (marker != 998 && marker != 999) {
                        activity.LogE("INVALID AppendEmptyScrollableArea value");
                    }
                    appendEmpty = marker == 999;
                    skipArea = !appendEmpty;
                }
                if (!skipArea) {
                    setVisibility(View.VISIBLE);
                    ContextView targetLayout = surroundedByEmptyAreas ? this.nestedLayout : null;
                    // The rows are read once, and a second time when the marker after them is 999.
                    // The second time a single entry is read in appended-empty mode, which adds no
                    // row count. Every path ends at the break at the bottom.
                    while (true) {
                        rows:
                        for (int rowIndex = 0; rowIndex < countRowGroups || appendEmpty; rowIndex++) {
                            int cellIndex = 0;
                            while (cellIndex < countCells || appendEmpty) {
                                int cellInfo = (int) tableInfos[idx++];
                                // -1 marks an empty slot and consumes only that one value.
                                if (cellInfo == -1) {
                                    cellIndex++;
                                    continue;
                                }
                                // -2 and -4 open the nested scrolling layout that later cells go
                                // into; -3 and -4 add loading views. Every entry, whatever its
                                // marker, is then followed by the cell handle and type.
                                if (cellInfo == -2 || cellInfo == -4) {
                                    long tfrom_Scrolling = api.loadInstanceDataInfo(4L);
                                    long tfrom_Layout = api.loadInstanceDataInfo(3L);
                                    View boundView = activity.focusedView;
                                    ViewParent boundViewParent = boundView != null ? boundView.getParent() : null;
                                    FixedHeightScrollView newScrollView;
                                    // With instance-data slots 4 and 3 both set and the focus
                                    // inside a ContextView, that layout and its scroll view are
                                    // reset and reused, so the focused view keeps its container.
                                    if (tfrom_Scrolling != 0 && tfrom_Layout != 0 && activity.focusedView != null && boundViewParent != null && (boundViewParent instanceof ContextView)) {
                                        targetLayout = (ContextView) boundViewParent;
                                        newScrollView = (FixedHeightScrollView) targetLayout.getParent();
                                        targetLayout.reset();
                                        newScrollView.clearFixedHeight();
                                    } else {
                                        // Otherwise, when the slot for the next nesting level is
                                        // set, a reusable ContextView of that level is taken from
                                        // the activity; if none matches, targetLayout keeps its
                                        // value. Without that slot, a new scroll view and layout
                                        // are created, added here and registered under the scroll
                                        // handle.
                                        int reuseLevel = this.nestingLevel + 1;
                                        if (api.loadInstanceDataInfo(reuseLevel) != 0) {
                                            newScrollView = null;
                                            Iterator<ContextView> it = activity.reusableContextViews.iterator();
                                            while (it.hasNext()) {
                                                ContextView reusableLayout = it.next();
                                                if (reusableLayout.nestingLevel == reuseLevel) {
                                                    newScrollView = (FixedHeightScrollView) reusableLayout.getParent();
                                                    reusableLayout.reset();
                                                    newScrollView.clearFixedHeight();
                                                    targetLayout = reusableLayout;
                                                    break;
                                                }
                                            }
                                        } else {
                                            targetLayout = new ContextView(activity);
                                            newScrollView = new FixedHeightScrollView(activity);
                                            newScrollView.addView(targetLayout);
                                            addView(newScrollView);
                                            activity.registerView(newScrollView, this.scrollHandle);
                                        }
                                    }
                                    this.nestedLayout = targetLayout;
                                    this.contextControlId = this.scrollHandle;
                                    // The scroll position to restore is stored against the scroll
                                    // view just chosen.
                                    MobileTogetherWorkingActivity.ScrollState scrollYState = getVerticalScrollState();
                                    if (scrollYState != null) {
                                        activity.scrollPositions.put(newScrollView, scrollYState);
                                    }
                                }
                                if (cellInfo == -3 || cellInfo == -4) {
                                    LoadingTextView lastView = null;
                                    // Each non-zero empty-area handle gets a loading view; the
                                    // first is inserted at index 0 and the second appended. The
                                    // second is linked as nextView of the first and does not
                                    // listen itself. Marking them in layoutEmptyAreas keeps the
                                    // end-of-table step from adding them twice.
                                    for (int iLoadingView = 0; iLoadingView < 2; iLoadingView++) {
                                        if (emptyAreaHandles[iLoadingView] != 0) {
                                            LoadingTextView loadingView = new LoadingTextView(activity, this, emptyAreaHandles[iLoadingView], iLoadingView == 0);
                                            if (lastView == null) {
                                                lastView = loadingView;
                                            } else {
                                                lastView.nextView = loadingView;
                                                loadingView.listening = false;
                                            }
                                            if (this.nestedLayout != null) {
                                                this.childViews.add(loadingView);
                                            }
                                            CanvasLayout addTo = this.nestedLayout;
                                            if (addTo == null) {
                                                addTo = this;
                                            }
                                            addTo.addView(loadingView, iLoadingView == 0 ? 0 : -1);
                                            activity.registerView(loadingView, emptyAreaHandles[iLoadingView]);
                                            layoutEmptyAreas[iLoadingView] = true;
                                        }
                                    }
                                    // After the loading views, later cells go to this layout
                                    // again.
                                    targetLayout = null;
                                }
                                long cellHandle = tableInfos[idx++];
                                long cellType = tableInfos[idx++];
                                // Type-3 entries and the appended empty entry create no view; the
                                // others go to the current target layout.
                                if (cellType != 3 && !appendEmpty) {
                                    View child = activity.createCellView(cellHandle, targetLayout != null ? targetLayout : this);
                                    if (child != null) {
                                        if (!activity.deferAddingViews) {
                                            if (targetLayout != null) {
                                                targetLayout.addView(child);
                                            } else {
                                                addView(child);
                                            }
                                        }
                                        if (!this.childViews.contains(child)) {
                                            this.childViews.add(child);
                                        }
                                        long layoutHandle = api.findAncestorOrSelfOfDesignDataKind(cellHandle, 22);
                                        if (layoutHandle != 0) {
                                            ArrayList<View> childViews = this.viewsByHandle.get(layoutHandle);
                                            if (childViews == null) {
                                                childViews = new ArrayList<>();
                                                this.viewsByHandle.append(layoutHandle, childViews);
                                            }
                                            childViews.add(child);
                                        }
                                    }
                                }
                                // an appended empty area consists of a single entry
                                if (appendEmpty) {
                                    break rows;
                                }
                                cellIndex++;
                            }
                            // Rows placed outside the nested layout also count as fixed rows.
                            this.totalRows++;
                            if (targetLayout == null) {
                                this.fixedRows++;
                            }
                        }
                        if (!appendEmpty) {
                            long marker = tableInfos[idx++];
                            if (marker != 998 && marker != 999) {
                                activity.LogE("INVALID AppendEmptyScrollableArea value");
                            }
                            appendEmpty = marker == 999;
                            if (appendEmpty) {
                                continue;
                            }
                        }
                        // When the areas are not surrounded by empty areas, the last area adds any
                        // loading views not added yet.
                        if (!surroundedByEmptyAreas && iScrollableArea == countScrollableAreas - 1) {
                            LoadingTextView lastView = null;
                            for (int iLoadingView = 0; iLoadingView < 2; iLoadingView++) {
                                if (!layoutEmptyAreas[iLoadingView] && emptyAreaHandles[iLoadingView] != 0) {
                                    LoadingTextView loadingView = new LoadingTextView(activity, this, emptyAreaHandles[iLoadingView], iLoadingView == 0);
                                    if (lastView == null) {
                                        lastView = loadingView;
                                    } else {
                                        lastView.nextView = loadingView;
                                        loadingView.listening = false;
                                    }
                                    if (this.nestedLayout != null) {
                                        this.childViews.add(loadingView);
                                    }
                                    CanvasLayout addTo = this.nestedLayout;
                                    if (addTo == null) {
                                        addTo = this;
                                    }
                                    addTo.addView(loadingView, iLoadingView == 0 ? 0 : -1);
                                    activity.registerView(loadingView, emptyAreaHandles[iLoadingView]);
                                }
                            }
                        }
                        break;
                    }
                } else {
                    setVisibility(View.GONE);
                }
            }
        }
        // When a button is needed, its width comes off the cell area: 1048 available with a
        // 74-wide button leaves 974. The drawable size is read once per table and kept until
        // reset; a non-positive size logs an error and falls back to fixed values.
        if (needsPlusMinus(isExpanded)) {
            if (this.plusMinusWidth == 0 || this.plusMinusHeight == 0) {
                MyPlusMinusButton plusMinus = new MyPlusMinusButton(activity);
                plusMinus.setBackgroundResource(R.drawable.minus);
                if (activity.isLightTheme()) {
                    plusMinus.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                } else {
                    plusMinus.getBackground().setColorFilter(null);
                }
                if (plusMinus.getBackground() != null) {
                    this.plusMinusHeight = plusMinus.getBackground().getIntrinsicHeight();
                    this.plusMinusWidth = plusMinus.getBackground().getIntrinsicWidth();
                }
                if (this.plusMinusWidth <= 0 || this.plusMinusHeight <= 0) {
                    activity.LogE("error measuring MyPlusMinusButton width & height");
                    this.plusMinusWidth = 74;
                    this.plusMinusHeight = 54;
                }
            }
            cellAreaWidth -= this.plusMinusWidth;
        }
        ViewGroup result = null;
        int fixedHeight = 0;
        int scrollViewTop = 0;
        if (this.childViews != null) {
            ArrayList<CellStyle> adjustableCells = new ArrayList<>();
            // The static fields name this activity and this layout only while the core computes
            // the layout, and are cleared right after the call.
            long[] packed = packLayoutData();
            MobileTogetherActivityBase.m_CurrentCalculatingActivity = activity;
            MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout = this;
            MobileTogetherActivityBase.LogI("1", "GetTableCellContentsAbsoluteLayout");
            long[] measured = api.getTableCellContentsAbsoluteLayout(handle, cellAreaWidth, this.plusMinusHeight, packed);
            MobileTogetherActivityBase.LogI("1", "GetTableCellContentsAbsoluteLayout END");
            MobileTogetherActivityBase.m_CurrentCalculatingActivity = null;
            MobileTogetherActivityBase.m_CurrentCalculatingAbsoluteLayout = null;
            // Backgrounds are cleared again because the entries below add them anew.
            clearBackgrounds();
            // measured[0] is the index where the per-entry section ends. Each entry holds the
            // handle, layout type, root flag, left, top, right, bottom and background kind. Unless
            // the kind is -1, RGB follows when the kind is 1, then four bounds values.
            long valueCount = measured[0];
            int pos = 1;
            boolean adjustSize = false;
            while (pos < valueCount) {
                long cellHandle = measured[pos++];
                long layoutType = measured[pos++];
                boolean isRoot = measured[pos++] == 1;
                int left = (int) measured[pos++];
                int top = (int) measured[pos++];
                int right = (int) measured[pos++];
                int bottom = (int) measured[pos++];
                long backgroundKind = measured[pos++];
                Rect bounds = null;
                // Kind 1 adds a visible colored rect and kind 0 adds a rect that is not visible;
                // other kinds only consume their bounds.
                if (backgroundKind != -1) {
                    boolean hasColor = backgroundKind == 1;
                    boolean hasFrame = backgroundKind == 0;
                    int r = 0;
                    int g = 0;
                    int b = 0;
                    if (hasColor) {
                        r = (int) measured[pos++];
                        g = (int) measured[pos++];
                        b = (int) measured[pos++];
                    }
                    int boundsLeft = (int) measured[pos++];
                    int boundsTop = (int) measured[pos++];
                    int boundsRight = (int) measured[pos++];
                    int boundsBottom = (int) measured[pos++];
                    bounds = new Rect(boundsLeft, boundsTop, boundsRight, boundsBottom);
                    if (hasColor || hasFrame) {
                        getCellBackground(cellHandle).addRectWithVisibility(cellHandle, bounds, Color.rgb(r, g, b), hasColor);
                    }
                }
                // A type-3 entry may carry a style-18 color fill, added only when an equal rect is
                // not already there. The table's own entry sets the content size and applies its
                // styles.
                if (layoutType == 3) {
                    int[] colorBuffer = MobileTogetherWorkingActivity.colorBuffer;
                    if (api.getStyleColor(cellHandle, 18, colorBuffer)) {
                        Rect colorRect = new Rect(left, top, right, bottom);
                        int color = MobileTogetherActivityBase.GetColorFromRGB(colorBuffer);
                        RectListDrawable rectListDrawable = getCellBackground(cellHandle);
                        if (!rectListDrawable.hasRect(cellHandle, colorRect, color, true)) {
                            rectListDrawable.addRect(cellHandle, colorRect, color);
                        }
                    }
                    if (handle == cellHandle) {
                        this.contentWidth = right - left;
                        this.lastContentHeight = this.contentHeight = bottom - top;
                        activity.applyStyles(this, handle, this);
                    }
                } else if (layoutType == 22) {
                    // An append placeholder gets a plus button at the right edge of the available
                    // width. When style bool 35 is present and false, it gets a hidden TextView
                    // instead, registered on first load. Buttons are created on first load and
                    // looked up by handle later.
                    if (api.isAppendRepeatingElementPlaceholder(cellHandle)) {
                        boolean[] buffer = MobileTogetherWorkingActivity.boolBuffer;
                        if (api.getStyleBool(cellHandle, 35, buffer) && !buffer[0]) {
                            if (isFirstLoad) {
                                View cachedView = new TextView(activity);
                                cachedView.setVisibility(View.GONE);
                                activity.registerView(cachedView, cellHandle);
                                addView(cachedView);
                            }
                        } else {
                            View plusMinusButton;
                            if (isFirstLoad) {
                                MyPlusMinusButton newButton = new MyPlusMinusButton(activity);
                                plusMinusButton = newButton;
                                plusMinusButton.setBackgroundResource(R.drawable.plus);
                                if (activity.isLightTheme()) {
                                    plusMinusButton.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    plusMinusButton.getBackground().setColorFilter(null);
                                }
                                activity.registerView(plusMinusButton, cellHandle);
                                newButton.setPlusMode();
                            } else {
                                plusMinusButton = activity.activityViews.get(cellHandle);
                            }
                            if (plusMinusButton != null) {
                                // The button is centered on the row: top 100 and bottom 160 with
                                // height 54 give y = (260 - 54) / 2 = 103.
                                AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(this.plusMinusWidth, this.plusMinusHeight, availableWidth - this.plusMinusWidth, ((bottom + top) - this.plusMinusHeight) / 2);
                                if (isFirstLoad) {
                                    addView(plusMinusButton, lp);
                                } else if (!sameLayoutParams(lp, plusMinusButton.getLayoutParams())) {
                                    plusMinusButton.setLayoutParams(lp);
                                }
                            }
                        }
                    } else {
                        // Other repeating groups get a minus button just right of the row, at x =
                        // right. With style bool 35 false on first load, the handle is queued in
                        // pendingHandles and no button is placed.
                        View minusButton;
                        if (isFirstLoad) {
                            boolean[] buffer = MobileTogetherWorkingActivity.boolBuffer;
                            if (api.getStyleBool(cellHandle, 35, buffer) && !buffer[0]) {
                                this.pendingHandles.add(Long.valueOf(cellHandle));
                                minusButton = null;
                            } else {
                                MyPlusMinusButton newButton = new MyPlusMinusButton(activity);
                                minusButton = newButton;
                                minusButton.setBackgroundResource(R.drawable.minus);
                                if (activity.isLightTheme()) {
                                    minusButton.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                                } else {
                                    minusButton.getBackground().setColorFilter(null);
                                }
                                newButton.setMinusMode();
                                activity.registerView(minusButton, cellHandle);
                            }
                        } else {
                            minusButton = activity.activityViews.get(cellHandle);
                        }
                        if (minusButton != null) {
                            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(this.plusMinusWidth, this.plusMinusHeight, right, ((bottom + top) - this.plusMinusHeight) / 2);
                            if (isFirstLoad) {
                                addView(minusButton, lp);
                            } else if (!sameLayoutParams(lp, minusButton.getLayoutParams())) {
                                minusButton.setLayoutParams(lp);
                            }
                        }
                    }
                } else if (layoutType == 26) {
                    // A nested scrolling region takes its position from the entry's background
                    // bounds, so such entries must carry bounds. For the active table, the scroll
                    // view keeps its fixed height, which is added to contentHeight, and its top is
                    // kept for shiftTableRows. Other tables get the region's height as their fixed
                    // height.
                    if (this.nestedLayout != null) {
                        long targetTable = activity.activeTableHandle();
                        AbsoluteLayout.LayoutParams scrollParams = new AbsoluteLayout.LayoutParams(bounds.width(), bounds.height(), bounds.left, bounds.top);
                        FixedHeightScrollView scrollView = (FixedHeightScrollView) this.nestedLayout.getParent();
                        scrollView.setLayoutParams(scrollParams);
                        if (this.tableHandle != targetTable) {
                            scrollView.setFixedHeight(bounds.height());
                        } else if (targetTable != 0) {
                            fixedHeight = scrollView.getFixedHeight();
                            if (scrollView.hasFixedHeight()) {
                                this.contentHeight += fixedHeight;
                                scrollViewTop = ((AbsoluteLayout.LayoutParams) scrollView.getLayoutParams()).y;
                            }
                        }
                        ContextView nested = this.nestedLayout;
                        nested.contentWidth = right - left;
                        nested.contentHeight = bottom - top;
                        nested.requestLayout();
                    } else {
                        int newWidth = right - left;
                        this.widthChanged = this.contentWidth != newWidth;
                        int newHeight = bottom - top;
                        this.heightChanged = this.contentHeight != newHeight;
                        if (this.tableHandle != activity.activeTableHandle()) {
                            // A table that is not the active one keeps its previous content height
                            // as its fixed scroll height.
                            this.pendingScrollY = this.contentHeight;
                        }
                        this.contentWidth = newWidth;
                        this.contentHeight = newHeight;
                        ViewParent parent = getParent();
                        if (parent instanceof FixedHeightScrollView) {
                            ((FixedHeightScrollView) parent).setFixedHeight(this.pendingScrollY);
                            requestLayout();
                        } else if (parent instanceof HorizontalScrollView) {
                            requestLayout();
                        }
                        setCellSize(this.tableHandle, this.contentWidth, this.contentHeight);
                    }
                } else {
                    // Any other type is a cell. A root cell with a leading sign is wrapped once in
                    // a two-column grid, with the button right-centered on first load.
                    if (isRoot) {
                        result = this;
                    }
                    if (isFirstLoad && isRoot && this.hasLeadingSign) {
                        MyPlusMinusButton leadingButton = new MyPlusMinusButton(activity);
                        leadingButton.setBackgroundResource(R.drawable.minus);
                        if (activity.isLightTheme()) {
                            leadingButton.getBackground().setColorFilter(MobileTogetherActivityBase.s_m_nLightThemeColorFilter, PorterDuff.Mode.SRC_ATOP);
                        } else {
                            leadingButton.getBackground().setColorFilter(null);
                        }
                        leadingButton.setHeight(this.plusMinusHeight);
                        leadingButton.setWidth(this.plusMinusWidth);
                        leadingButton.bindToCell(handle);
                        GridLayout gridLayout;
                        if (getParent() != null && (getParent() instanceof GridLayout)) {
                            gridLayout = (GridLayout) getParent();
                            result = gridLayout;
                        } else {
                            gridLayout = new GridLayout(activity);
                            result = gridLayout;
                            if (getParent() != null && (getParent() instanceof ViewGroup)) {
                                ViewGroup parentGroup = (ViewGroup) getParent();
                                int viewIndex = parentGroup.indexOfChild(this);
                                parentGroup.removeView(this);
                                parentGroup.addView(gridLayout, viewIndex);
                            }
                            gridLayout.addView(this);
                        }
                        gridLayout.setColumnCount(2);
                        gridLayout.setRowCount(1);
                        GridLayout.LayoutParams childParams = new GridLayout.LayoutParams(GridLayout.spec(0, 1, GridLayout.FILL), GridLayout.spec(0, 1, GridLayout.FILL));
                        // The table's linear margins move onto its grid params, so the table keeps
                        // the same spacing inside the grid.
                        if (getLayoutParams() != null && (getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                            LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) getLayoutParams();
                            childParams.leftMargin = linearLayoutParams.leftMargin;
                            childParams.topMargin = linearLayoutParams.topMargin;
                            childParams.rightMargin = linearLayoutParams.rightMargin;
                            childParams.bottomMargin = linearLayoutParams.bottomMargin;
                        }
                        setLayoutParams(childParams);
                        // The leading button sits in the second column of the single row, aligned
                        // to the end and vertically centered.
                        GridLayout.LayoutParams plusMinusParams = new GridLayout.LayoutParams(GridLayout.spec(0), GridLayout.spec(1));
                        plusMinusParams.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        gridLayout.addView(leadingButton, plusMinusParams);
                    }
                    // Cells with a registered view are placed with absolute params at (left, top).
                    // Cells without a view are drawn cells and only get new bounds.
                    View childLayout = activity.activityViews.get(cellHandle);
                    if (childLayout != null) {
                        int cellWidth = right - left;
                        AbsoluteLayout.LayoutParams cellParams = new AbsoluteLayout.LayoutParams(cellWidth, bottom - top, left, top);
                        if (childLayout instanceof StateImageView) {
                            StateImageView imageView = (StateImageView) childLayout;
                            // Images with no drawable or still loading are loaded again at the
                            // final cell width.
                            if (imageView.getDrawable() == null || imageView.loading) {
                                // The second element of the decode result holds a bitmap and a
                                // drawable; the view is updated only when at least one is present.
                                Pair loadedContent = (Pair) activity.decodeImageForView(childLayout, this, cellHandle, true, cellWidth).second;
                                if (loadedContent.first != null || loadedContent.second != null) {
                                    activity.setImageViewContent(imageView, (Bitmap) loadedContent.first, (Drawable) loadedContent.second, cellHandle);
                                    imageView.loading = false;
                                }
                            }
                        }
                        // Auto-fit views shrink or grow their text to the cell width, and
                        // adjustSize then allows the row text-size groups below.
                        if ((childLayout instanceof TextView || childLayout instanceof MultiSelectSpinner) && api.getStyleFlag(cellHandle, 9)) {
                            fitViewToWidth(activity, cellHandle, childLayout, cellWidth);
                            adjustSize = true;
                        }
                        if (!sameLayoutParams(cellParams, childLayout.getLayoutParams())) {
                            childLayout.setLayoutParams(cellParams);
                        }
                        // Rich text checks its height against the final cell width.
                        if (childLayout instanceof MyRichTextView) {
                            ((MyRichTextView) childLayout).verifyRichTextHeight(cellParams.width);
                        }
                    } else {
                        // Auto-fit drawn cells are fitted before their bounds are stored, and
                        // those whose style changed are collected for vertical alignment.
                        if (api.getStyleFlag(cellHandle, 9)) {
                            fitCellToWidth(activity, cellHandle, right - left, adjustableCells);
                            adjustSize = true;
                        }
                        setCellBounds(cellHandle, left, top, right, bottom);
                    }
                }
            }
            // A 999 marker closes each section of measured; any other value logs an internal
            // error, but reading continues.
            if (measured[pos++] != 999) {
                activity.LogE("measureMyChildren: Internal error");
            }
            // Flags go back to their defaults before the lists below apply. Auto-fitted drawn
            // cells become vertically aligned, handles in the aligned list lose their alignment,
            // and handles in the vertical list gain vertical alignment.
            resetCellFlags();
            Iterator<CellStyle> it = adjustableCells.iterator();
            while (it.hasNext()) {
                CellStyle cell = it.next();
                cell.verticallyAligned = true;
            }
            if (findNested && adjustSize && this.childViews != null) {
                // Row text sizes are evened out only when findNested is set and some cell was
                // auto-fitted.
                applyRowTextSizes(activity, api.getTextSizeAutoFitGroups(this.tableHandle), 0);
            }
            long alignedCount = measured[pos++];
            for (int i = 0; i < alignedCount; i++) {
                setAligned(measured[pos++], false);
            }
            if (measured[pos++] != 999) {
                activity.LogE("measureMyChildren: Internal error");
            }
            long verticalAlignedCount = measured[pos++];
            for (int i = 0; i < verticalAlignedCount; i++) {
                CellStyle cell = getCell(measured[pos++]);
                if (cell != null) {
                    cell.verticallyAligned = true;
                }
            }
            if (measured[pos++] != 999) {
                activity.LogE("measureMyChildren: Internal error");
            }
            // Lines are rebuilt from scratch. Each holds four bounds values, a stroke width, a
            // style, a nested flag and a color marker, with RGB following unless the marker is -1.
            // Lines flagged as nested go to the nested layout when it exists.
            this.decorations.clear();
            if (this.nestedLayout != null) {
                this.nestedLayout.decorations.clear();
            }
            long lineCount = measured[pos++];
            for (int i = 0; i < lineCount; i++) {
                DiagonalLine line = new DiagonalLine();
                Rect lineRect = line.bounds;
                lineRect.left = (int) measured[pos++];
                lineRect.top = (int) measured[pos++];
                lineRect.right = (int) measured[pos++];
                lineRect.bottom = (int) measured[pos++];
                line.strokeWidth = (int) measured[pos++];
                line.lineStyle = (int) measured[pos++];
                boolean inNestedLayout = measured[pos++] == 1;
                if (measured[pos++] != -1) {
                    int red = (int) measured[pos++];
                    int green = (int) measured[pos++];
                    int blue = (int) measured[pos++];
                    line.color = Color.rgb(red, green, blue);
                }
                line.applyStyle(this);
                if (this.nestedLayout != null && inNestedLayout) {
                    this.nestedLayout.decorations.add(line);
                } else {
                    this.decorations.add(line);
                }
            }
            // The last marker is checked without advancing.
            if (measured[pos] != 999) {
                activity.LogE("measureMyChildren: Internal error");
            }
        }
        // When the active table's nested region kept a fixed height and has a non-zero top, the
        // activity's shiftTableRows gets that height and that top.
        if (scrollViewTop != 0) {
            activity.shiftTableRows(this, fixedHeight, (float) scrollViewTop);
        }
        return result;
    }

    /**
     * Returns the scroll view this table sits in, or else the first scroll view among its
     * children, which is the nested region's container. Returns null when there is neither.
     */
    FixedHeightScrollView findOuterContainer() {
        ViewParent parent = getParent();
        if (parent instanceof FixedHeightScrollView) {
            return (FixedHeightScrollView) parent;
        }
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof FixedHeightScrollView) {
                return (FixedHeightScrollView) child;
            }
        }
        return null;
    }
}
