/*
 * Edits each control of the start page and the page behind "More controls" through the helper
 * class Screen, then checks the value the engine holds for that control. After each edit,
 * Screen.settle() runs pending work so the engine has the edit before it is read. Text, check box,
 * spinner, date, time, slider and multi-select all get a value this way. The second test cancels
 * the pickers and expects the earlier values to stay.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** Each value that the user edits reaches the engine and the page shows it; a cancelled picker leaves it. */
@RunWith(RobolectricTestRunner.class)
public class EditValuesTest {

    @Test
    public void editedValuesReachTheEngineAndShow() throws Exception {
        Screen s = Screen.start();
        MyEditText name = s.view(MyEditText.class);
        name.requestFocus();
        name.setText("Ann");
        // The Done action commits the typed text, as a keyboard's Done key would.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screen.settle();
        CheckBox agree = s.view(CheckBox.class);
        agree.performClick();
        Screen.settle();
        MultiSelectSpinner district = s.view(MultiSelectSpinner.class);
        // Index 2 of the spinner's entries is the one expected as the engine's value below.
        district.setSelection(2);
        Screen.settle();
        assertEquals("Ann", s.value(name));
        assertEquals("true", s.value(agree));
        assertEquals("District 1860", s.value(district));
        s.press("Set label");
        assertTrue(s.shows("Hello, Ann!"));

        s.press("More controls");
        s.press("2026-01-15");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 2 shows as 03 in the field's text.
        date.updateDate(2027, 2, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals("2027-03-09", s.value(s.text("2027-03-09")));

        s.press("09:30");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(17, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals("17:45", s.value(s.text("17:45")));

        SeekBar level = s.view(SeekBar.class);
        // The change listener is called the way a drag would call it: start of tracking, progress,
        // then stop.
        SeekBar.OnSeekBarChangeListener slide = shadowOf(level).getOnSeekBarChangeListener();
        slide.onStartTrackingTouch(level);
        level.setProgress(7);
        slide.onStopTrackingTouch(level);
        Screen.settle();
        assertEquals("7", s.value(level));

        MultiSelectSpinner langs = s.view(MultiSelectSpinner.class);
        langs.performClick();
        Screen.settle();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = choose.findViewById(android.R.id.list);
        // Ticking French adds to the entry that was already selected, so the engine's list holds
        // both.
        Screen.find(entries, "French", null).performClick();
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.settle();
        assertEquals(Arrays.asList("English", "French"), s.activity.GetApi().valueMultiSelectCombo(s.activity.viewIds.getViewId(langs)));
        assertTrue(s.shows("English, French"));
    }

    @Test
    public void cancelledPickersLeaveTheValue() throws Exception {
        Screen s = Screen.start();
        s.press("More controls");
        s.press("2026-01-15");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2027, 2, 9);
        // The negative button throws away the date chosen in the picker, and the field keeps its
        // text.
        date.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.settle();
        assertEquals("2026-01-15", s.value(s.text("2026-01-15")));

        MultiSelectSpinner langs = s.view(MultiSelectSpinner.class);
        langs.performClick();
        Screen.settle();
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // German is ticked and then cancelled, so the engine's list keeps only its earlier entry.
        Screen.find(choose.findViewById(android.R.id.list), "German", null).performClick();
        choose.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.settle();
        assertEquals(Arrays.asList("English"), s.activity.GetApi().valueMultiSelectCombo(s.activity.viewIds.getViewId(langs)));
        s.press("Confirm");
        // After pressing Confirm, the test requires the latest dialog to be showing.
        assertTrue("the page no longer takes presses", ShadowDialog.getLatestDialog().isShowing());
    }
}
