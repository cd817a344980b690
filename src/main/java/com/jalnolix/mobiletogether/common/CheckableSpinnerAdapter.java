/*
 * Array adapter for spinner rows shown either as plain text or as checkboxes whose checked state
 * sits in a parallel boolean array. Both getView and getDropDownView pass their row through
 * applyStyle, which applies the color, background, font, size, ellipsis and gravity fields. On
 * first use, applyStyle saves the view's original color, gravity and background so that UNSET or
 * NO_GRAVITY fields can fall back to them. copyStyleFrom carries the look into a replacement
 * adapter. setCheckedItems must run before getCheckedItems, because it allocates the checked
 * array.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class CheckableSpinnerAdapter extends ArrayAdapter<CharSequence>
{
    static final int UNSET = Integer.MIN_VALUE;
    /**
     * NONE equals the -1 that ArrayAdapter.getPosition returns for an item not in the list.
     */
    static final int NONE = -1;

    int textColor = UNSET;
    int backgroundColor = UNSET;
    boolean italic = false, bold = false, underline = false, ellipsize = false;
    /**
     * -1 means no explicit size was set, so getEffectiveTextSize and applyStyle use the activity's
     * default size instead.
     */
    float textSize = -1;
    int verticalGravity = Gravity.NO_GRAVITY, horizontalGravity = Gravity.NO_GRAVITY;
    boolean[] checked = null;
    boolean multiLine;
    View.OnClickListener checkListener = null;
    boolean showSelection = false;

    // index 0 is getview, 1 is getdropdownview
    boolean[] colorSaved = {false,false};
    int[] savedTextColors = {0,0};
    int[] savedGravity = {0,0};
    /**
     * Each slot is filled once, by applyStyle, from the first view it styles, and is used to
     * restore that look whenever a style field is UNSET or NO_GRAVITY.
     */
    Drawable[] savedBackgrounds = {null,null};

    CheckableSpinnerAdapter(Context context, List<CharSequence> items, boolean multiLine, boolean isCheckBox)
    {
        // Checkbox rows use the multiselect layouts and plain rows use the multiline layout or the
        // platform simple item, with multiLine choosing between each pair.
        super(context, isCheckBox ? multiLine ? R.layout.multiline_multiselect_spinner_item : R.layout.multiselect_spinner_item : multiLine ? R.layout.multiline_spinner_item : android.R.layout.simple_spinner_item, items);
        this.multiLine = multiLine;
        // Only plain rows get a separate dropdown layout; checkbox adapters keep their item layout
        // for dropdown rows as well.
        if(!isCheckBox)
            if(multiLine)
                setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
            else
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Only the look is copied; the checked array, the click listener and multiLine stay as
     * constructed. A null source keeps the defaults.
     */
    void copyStyleFrom(CheckableSpinnerAdapter oldAdapter)
    {
        if(oldAdapter != null)
        {
            textColor = oldAdapter.textColor;
            backgroundColor = oldAdapter.backgroundColor;
            italic = oldAdapter.italic;
            bold = oldAdapter.bold;
            underline = oldAdapter.underline;
            ellipsize = oldAdapter.ellipsize;
            textSize = oldAdapter.textSize;
            verticalGravity = oldAdapter.verticalGravity;
            horizontalGravity = oldAdapter.horizontalGravity;
        }
    }

    MobileTogetherWorkingActivity getActivity()
    {
        return (MobileTogetherWorkingActivity)getContext();
    }

    /**
     * Works in two passes: the first counts checked rows so the array is sized exactly, and the
     * second copies their text in list order. Returns null, not an empty array, when nothing is
     * checked. Example: checked {true,false,true} over A,B,C gives [A,C].
     */
    String[] getCheckedItems()
    {
        int numChecked = 0;
        for(int i = 0; i < getCount(); ++i)
            if(checked[i])
                ++numChecked;

        String[] selected = null;

        if(numChecked > 0)
        {
            selected = new String[numChecked];
            int current = 0;
            for (int i = 0; i < getCount(); ++i)
            {
                if (checked[i])
                {
                    selected[current] = getItem(i).toString();
                    ++current;
                }
            }
        }
        return selected;
    }

    float getEffectiveTextSize()
    {
        return textSize != -1 ? textSize : getActivity().getDefaultTextSize();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        View view = super.getDropDownView(position, convertView, parent);

        // The single-line flag is cleared in a runnable posted to the view, so it runs after the
        // view has been returned from this call.
        if(multiLine)
        {
            final TextView textView = (TextView)view;
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    textView.setSingleLine(false);
                }
            });
        }
        return applyStyle(view, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Hack: For WRAP_CONTENT we draw the selected item
        if(showSelection)
            position = ((MultiSelectSpinner)parent).getSelectedItemPosition();

        View view = super.getView(position, convertView, parent);

        // The row position is stored as the tag so the shared click listener knows which checked
        // slot to update. Only checkbox views are wired, and only after setCheckedItems has
        // supplied a list.
        if(view instanceof CheckBox && checked != null)
        {
            view.setTag(position);
            view.setOnClickListener(checkListener);
            ((CheckBox) view).setChecked(checked[position]);
        }

        return applyStyle(view, false);
    }

    void setTextSize(float size)
    {
        textSize = size;
    }

    private View applyStyle(View view, boolean dropDown)
    {
        if(view instanceof TextView)
        {
            // Originals are captured only once per slot, so later restores always use the first
            // view's look, not that of a view already styled.
            if(!colorSaved[dropDown ? 1 : 0])
            {
                colorSaved[dropDown ? 1 : 0] = true;
                savedTextColors[dropDown ? 1 : 0] = ((TextView) view).getTextColors().getDefaultColor();
                savedGravity[dropDown ? 1 : 0] = ((TextView) view).getGravity() & (Gravity.VERTICAL_GRAVITY_MASK | Gravity.HORIZONTAL_GRAVITY_MASK);
                savedBackgrounds[dropDown ? 1 : 0] = view.getBackground();
            }

            // Only the collapsed view loses its padding; dropdown rows keep theirs.
            if(!dropDown)
                view.setPadding(0, 0, 0, 0);

            // An explicit size wins; otherwise the activity default is applied, so a recycled view
            // never keeps an older size.
            if(textSize != -1)
                ((TextView) view).setTextSize(textSize);
            else
                ((TextView) view).setTextSize(getActivity().getDefaultTextSize());
            if(ellipsize)
                ((TextView) view).setEllipsize(TextUtils.TruncateAt.END);
            else
                ((TextView) view).setEllipsize(null);

            if(textColor != UNSET)
                ((TextView) view).setTextColor(textColor);
            else
                ((TextView) view).setTextColor(savedTextColors[dropDown?1:0]);
            if(backgroundColor != UNSET)
                view.setBackgroundColor(backgroundColor);
            else
                view.setBackground(savedBackgrounds[dropDown?1:0]);

            if(underline)
                ((TextView) view).setPaintFlags(((TextView) view).getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

            if(bold)
                if(italic)
                    ((TextView) view).setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                else
                    ((TextView) view).setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            else if(italic)
                ((TextView) view).setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
            else
                ((TextView) view).setTypeface(Typeface.DEFAULT, Typeface.NORMAL);


            // Gravity is merged one axis at a time: each step keeps the other axis's current bits
            // and replaces its own with the explicit value or the saved original. Example:
            // vertical NO_GRAVITY with horizontal RIGHT gives the saved vertical bits | RIGHT.
            if(verticalGravity == Gravity.NO_GRAVITY)
                ((TextView) view).setGravity((((TextView) view).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | (savedGravity[dropDown?1:0] & Gravity.VERTICAL_GRAVITY_MASK));
            else
                ((TextView) view).setGravity((((TextView) view).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | verticalGravity);
            if(horizontalGravity == Gravity.NO_GRAVITY)
                ((TextView) view).setGravity((((TextView) view).getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | (savedGravity[dropDown?1:0] & Gravity.HORIZONTAL_GRAVITY_MASK));
            else
                ((TextView) view).setGravity((((TextView) view).getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | horizontalGravity);
        }

        return view;
    }

    void setCheckedItems(ArrayList<CharSequence> selectedItems)
    {
        if(selectedItems != null)
        {
            // The array is rebuilt to the current item count, so items must be added first.
            // Selected items not found in the list are skipped, and a null list switches checkbox
            // handling off.
            checked = new boolean[getCount()];
            Arrays.fill(checked, false);
            for(CharSequence item : selectedItems)
            {
                int index = getPosition(item);
                if(index != NONE)
                    checked[index] = true;
            }
            // The listener is created once and reused; it writes each checkbox's new state back
            // into checked at the tagged position.
            if(checkListener == null)
                checkListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        checked[(Integer)view.getTag()] = ((CheckBox)view).isChecked();
                    }
                };
        }
        else
        {
            checked = null;
            checkListener = null;
        }
    }
};
