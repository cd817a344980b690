/*
 * Spinner with two modes chosen by customAdapter. In list mode it acts as a single-choice combo:
 * items come from the core API and selections go to the activity's combo selection listener. In
 * multi-select mode the spinner shows only a placeholder row. A click then opens a dialog with a
 * checkbox list, and the confirmed result is reported to the multi-selection listener only if it
 * differs from the stored selection. setFilterEnabled and setAdapterFlag swap adapters and then
 * call refreshItems to reload items and reapply style, copying the old adapter's look across.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.Arrays;

class MultiSelectSpinner extends Spinner
{
    /**
     * Receives the dialog outcome: on OK, the new checked values (null when none are checked); on
     * Cancel, onCancel.
     */
    interface SelectionListener
    {
        void onSelectionChanged(MultiSelectSpinner spinner, String[] selection);
        void onCancel();
    }

    boolean noBackground;
    boolean drawBackground;
    int backgroundColor;
    Paint backgroundPaint = null;
    boolean customAdapter;
    /**
     * Set only by createAdapter in multi-select mode, and cleared when switching back to list
     * mode.
     */
    private SelectionListener listener = null;
    private String placeholder = "";
    private CheckableSpinnerAdapter defaultAdapter = null;

    public MultiSelectSpinner(MobileTogetherWorkingActivity context, boolean noBackground, boolean drawBG, int bgColor, boolean customAdapter, long comboNodeId)
    {
        super(context);
        this.noBackground = noBackground;
        this.drawBackground = drawBG;
        this.backgroundColor = bgColor;
        this.customAdapter = customAdapter;

        backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);

        // The multi-select path calls super.setAdapter because this class's own setAdapter throws
        // in that mode.
        if(this.customAdapter)
            super.setAdapter(createAdapter(comboNodeId));
        else
            setAdapter(createListAdapter(comboNodeId, new ArrayList<CharSequence>()));

        // Reduces the right padding to three quarters of its value, truncated; for example, 20 px
        // becomes 15.
        setPadding(getPaddingLeft(), getPaddingTop(), (int)(getPaddingRight() * 0.75), getPaddingBottom());
    }

    void setFillColor(int color)
    {
        backgroundColor = color;
    }

    void setFilterEnabled(boolean customAdapter, long comboNodeId)
    {
        // Does nothing when the mode is unchanged. The old adapter is captured before any swap so
        // its style can be copied onto whichever adapter refreshItems leaves in place.
        if(customAdapter != this.customAdapter)
        {
            CheckableSpinnerAdapter oldAdapter = (CheckableSpinnerAdapter)getAdapter();
            this.customAdapter = customAdapter;

            if (customAdapter)
            {
                setOnItemSelectedListener(null);
                super.setAdapter(createAdapter(comboNodeId));
            }
            else
            {
                // The current adapter stays installed; refreshItems clears it and refills it with
                // the entry values.
                defaultAdapter = null;
                listener = null;
                setOnItemSelectedListener(getActivity().getComboSelectionListener());
            }
            refreshItems(comboNodeId);
            if(getAdapter() != null)
                ((CheckableSpinnerAdapter) getAdapter()).copyStyleFrom(oldAdapter);
        }
    }

    void hideBackground()
    {
        drawBackground = false;
    }

    /**
     * Reinstalls the adapter: in multi-select mode the stored placeholder adapter, otherwise the
     * one already set.
     */
    void restoreAdapter()
    {
        if(customAdapter)
        {
            super.setAdapter(defaultAdapter);
        }
        else
            setAdapter(getAdapter());
    }

    @Override
    public void draw(Canvas c)
    {
        // The fill is painted before super.draw so the spinner content draws on top of it;
        // noBackground suppresses the fill even when drawBackground is true.
        if(drawBackground && !noBackground)
        {
            backgroundPaint.setColor(backgroundColor);
            c.drawRect(0, 0, c.getWidth(), c.getHeight(), backgroundPaint);
        }
        super.draw(c);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        // Temporarily set the adapter's flag so that it measures the selected item
        CheckableSpinnerAdapter spinnerAdapter = null;
        // Applies only in list mode with WRAP_CONTENT width. The flag is reset after measuring, so
        // later getView calls render the position they are asked for.
        if (!customAdapter && getLayoutParams() != null && getLayoutParams().width == LayoutParams.WRAP_CONTENT)
        {
            if (getAdapter() instanceof CheckableSpinnerAdapter)
            {
                spinnerAdapter = (CheckableSpinnerAdapter) getAdapter();
                spinnerAdapter.showSelection = true;
            }
        }

        super.onMeasure(widthSpec, heightSpec);

        if(spinnerAdapter != null)
            spinnerAdapter.showSelection = false;
    }

    @Override
    public boolean performClick()
    {
        if(customAdapter)
        {
            // When the id is 0, the default spinner popup is shown instead of the dialog.
            final long comboId = getActivity().viewIds.getViewId(this);

            if(comboId != 0)
            {
                ArrayList<CharSequence> values = getApi().visibleComboBoxEntryValues(comboId);
                // A new checkbox adapter is built on each click from the current visible entries,
                // styled like the placeholder adapter and pre-checked from the stored selection.
                CheckableSpinnerAdapter list = new CheckableSpinnerAdapter(getContext(), values, defaultAdapter.multiLine, true);
                list.copyStyleFrom(defaultAdapter);
                list.setCheckedItems(getApi().valueMultiSelectCombo(comboId));

                MultiSelectDialog ds = new MultiSelectDialog(getContext(), list, comboId);
                ds.show();
                return true;
            }
        }
        return super.performClick();
    }

    void setNoBackground(boolean noBackground)
    {
        this.noBackground = noBackground;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter)
    {
        // Stops outside code from replacing the placeholder adapter; internal multi-select paths
        // call super.setAdapter directly.
        if(customAdapter)
            throw new RuntimeException("setAdapter is not supported.");
        super.setAdapter(adapter);
    }

    MobileTogetherCoreAPI getApi()
    {
        return getActivity().GetApi();
    }

    CheckableSpinnerAdapter createAdapter(long comboNodeId)
    {
        // The boolean read for this node under style key 39 becomes the adapter's multiLine flag.
        boolean multiLine = getApi().styleValueBool(comboNodeId, 39);
        defaultAdapter = new CheckableSpinnerAdapter(getActivity(),new ArrayList<CharSequence>(), multiLine, false);

        // The placeholder adapter and the multi-selection listener are always installed together.
        listener = getActivity().getMultiSelectionListener();
        return defaultAdapter;
    }

    CheckableSpinnerAdapter createListAdapter(long comboNodeId, ArrayList<CharSequence> items)
    {
        boolean multiLine = getApi().styleValueBool(comboNodeId, 39);

        CheckableSpinnerAdapter adapter = new CheckableSpinnerAdapter(getActivity(), items, multiLine, false);
        // Side effect: attaches the activity's combo selection listener to this spinner.
        setOnItemSelectedListener(getActivity().getComboSelectionListener());
        return adapter;
    }

    void setAdapterFlag(boolean multiLine, long comboNodeId)
    {
        CheckableSpinnerAdapter oldAdapter = (CheckableSpinnerAdapter)getAdapter();
        // Acts only when the line mode changes. Multi-select mode gets a new placeholder adapter
        // that already holds the current placeholder. List mode drops its adapter, so refreshItems
        // builds a new one through createListAdapter, which rereads the multi-line style.
        if(oldAdapter.multiLine != multiLine)
        {
            if(customAdapter)
            {
                defaultAdapter = new CheckableSpinnerAdapter(getActivity(),new ArrayList<CharSequence>(), multiLine, false);
                defaultAdapter.add(placeholder);
                super.setAdapter(defaultAdapter);
            }
            else
                setAdapter(null);
            refreshItems(comboNodeId);
            if(getAdapter() != null)
                ((CheckableSpinnerAdapter)getAdapter()).copyStyleFrom(oldAdapter);
        }
    }

    MobileTogetherWorkingActivity getActivity()
    {
        return (MobileTogetherWorkingActivity) getContext();
    }

    void refreshItems(long comboNodeId)
    {
        // In multi-select mode no items are loaded; only the style is reapplied.
        if(!customAdapter)
        {
            ArrayList<CharSequence> items = getApi().visibleComboBoxEntryValues(comboNodeId);

            CheckableSpinnerAdapter adapter;
            if(getAdapter() != null && getAdapter() instanceof CheckableSpinnerAdapter)
            {
                adapter = (CheckableSpinnerAdapter)getAdapter();
                adapter.clear();
                adapter.addAll(items);
            }
            else
                adapter = createListAdapter(comboNodeId, items);
            setAdapter(adapter);
        }
        getActivity().applyStyle(this, MobileTogetherWorkingActivity.getParentContainer(getParent()), comboNodeId, 11);
    }

    /**
     * Needs multi-select mode, since defaultAdapter stays null in list mode. Null text becomes the
     * empty string and replaces the single row.
     */
    void setPlaceholder(String text)
    {
        placeholder = text != null ? text : "";
        defaultAdapter.clear();
        defaultAdapter.add(placeholder);
    }

    /**
     * Finds the widest entry by selecting each item in turn and measuring. It then remeasures that
     * entry with the width capped at the available display width and restores the original
     * selection. Before each setSelection, the listener's lastSelection is set to that item's
     * text. With no items, the current measured width is returned unchanged.
     */
    int measureWidth(MobileTogetherCoreAPI api, long nodeId)
    {
        ArrayList<CharSequence> items = api.visibleComboBoxEntryValues(nodeId);
        if (items != null && items.size() > 0)
        {
            int width = 0;
            int longestItem = 0;
            int initialSelection = getSelectedItemPosition();
            for (int i = 0; i < items.size(); ++i)
            {
                if (getOnItemSelectedListener() != null)
                    ((MobileTogetherWorkingActivity.ItemSelectionListener) getOnItemSelectedListener()).lastSelection = items.get(i).toString();
                setSelection(i);
                forceLayout();
                measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                if (getMeasuredWidth() > width)
                {
                    width = getMeasuredWidth();
                    longestItem = i;
                }
            }
            if (getOnItemSelectedListener() != null)
                ((MobileTogetherWorkingActivity.ItemSelectionListener) getOnItemSelectedListener()).lastSelection = items.get(longestItem).toString();
            setSelection(longestItem);
            forceLayout();
            measure(MeasureSpec.makeMeasureSpec(getActivity().getDisplayMetrics().getAvailableWidth(false,true), MeasureSpec.AT_MOST), LayoutParams.WRAP_CONTENT);
            width = getMeasuredWidth();
            // lastSelection is restored only for a valid initial position, but setSelection runs
            // in both cases.
            if (getOnItemSelectedListener() != null)
                if (initialSelection != INVALID_POSITION)
                    ((MobileTogetherWorkingActivity.ItemSelectionListener) getOnItemSelectedListener()).lastSelection = getItemAtPosition(initialSelection).toString();
            setSelection(initialSelection);
            return width;
        }
        else
            return getMeasuredWidth();
    }

    private class MultiSelectDialog extends AlertDialog
    {
        CheckableSpinnerAdapter adapter;
        long  listId;

        public MultiSelectDialog(Context context, CheckableSpinnerAdapter adapter, long listId)
        {
            super(context);
            this.adapter = adapter;
            this.listId = listId;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            // The dialog registers itself with the activity before building its content.
            getActivity().SetLastPreparedDialog(this);

            ListView list = new ListView(getContext());
            list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setId(android.R.id.list);
            list.setAdapter(adapter);

            setView(list);
            // The dialog cannot be cancelled, so it closes only through OK or Cancel, and one of
            // the two button handlers always runs.
            setCancelable(false);

            setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.mobcore_MessageBox_Ok), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(listener != null)
                    {
                        String[] selected = MultiSelectDialog.this.adapter.getCheckedItems();

                        ArrayList<CharSequence> oldSelection = getApi().valueMultiSelectCombo(MultiSelectDialog.this.listId);
                        // Null on exactly one side counts as a change; otherwise the two arrays
                        // are compared element by element in order. Example: old [A,B] and new
                        // [A,B] report nothing, while old null and new [A] report a change.
                        boolean nullityChanged = (oldSelection != null) != (selected != null);
                        if(nullityChanged || (oldSelection != null && selected != null && !Arrays.equals(selected, oldSelection.toArray(new String[oldSelection.size()]))))
                            listener.onSelectionChanged(MultiSelectSpinner.this, selected);
                    }
                }
            });

            setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.mobcore_MessageBox_Cancel), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if(listener != null)
                        listener.onCancel();
                }
            });
            // super.onCreate runs last so it installs the view and buttons configured above.
            super.onCreate(savedInstanceState);
        }
    }
}
