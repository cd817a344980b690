package com.jalnolix.mobiletogether.common;

import static com.jalnolix.mobiletogether.common.PageDisplayTest.collect;
import static com.jalnolix.mobiletogether.common.PageDisplayTest.find;
import static com.jalnolix.mobiletogether.common.PageDisplayTest.pump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridLayout;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * On the "All controls" page: the plus appends a repeating element (a table row with a minus
 * beside it), the minus deletes it, and the "More" tab shows the page beside it, whose table's
 * row group has a plus and minus of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class RowsAndTabsTest {

    /** The tables that the engine holds on the shown page, by id. */
    static List<Long> tables(MobileTogetherWorkingActivity a) {
        // Only children of kind 3 are kept, in the engine's child order.
        List<Long> tables = new ArrayList<>();
        for (long id : a.GetApi().getChildren(a.GetApi().currentPageInstanceData()))
            if (a.GetApi().kind(id) == 3)
                tables.add(id);
        return tables;
    }

    /** The appended rows on the screen, by id (each sits in a grid beside its minus). */
    static List<Long> rows(MobileTogetherWorkingActivity a) {
        List<GridLayout> grids = new ArrayList<>();
        collect(a.getWindow().getDecorView(), GridLayout.class, grids);
        List<Long> rows = new ArrayList<>();
        for (GridLayout grid : grids)
            rows.add(((CanvasLayout) grid.getChildAt(0)).tableHandle);
        return rows;
    }

    static void press(MobileTogetherWorkingActivity a, Class<? extends View> button) throws Exception {
        find(a.getWindow().getDecorView(), button, null).performClick();
        // A null text makes pump wait only until the screen is no longer busy.
        pump(a, null);
    }

    @Test
    public void plusAppendsARowAndMinusDeletesIt() throws Exception {
        MobileTogetherWorkingActivity a = PageDisplayTest.allControls();
        long clubs = tables(a).get(0);
        press(a, PlusMinusButton.class);
        // The engine puts the appended row ahead of the existing table.
        long row = tables(a).get(0);
        assertEquals(List.of(row, clubs), tables(a));
        assertEquals(List.of(row), rows(a));
        assertEquals("New club", ((CanvasLayout) a.viewsById.get(row)).cellsByHandle.valueAt(0).text);
        press(a, MyPlusMinusButton.class);
        assertEquals(List.of(clubs), tables(a));
        assertEquals(List.of(), rows(a));
    }

    @Test
    public void theNextRowFollowsTheLastAndNoneIsAppendedWhileBusy() throws Exception {
        MobileTogetherWorkingActivity a = PageDisplayTest.allControls();
        long placeholder = a.viewIds.getViewId(find(a.getWindow().getDecorView(), PlusMinusButton.class, null));
        press(a, PlusMinusButton.class);
        // the engine gave the placeholder that now follows the row; the plus stands for it
        PlusMinusButton plus = plus(a);
        long next = a.viewIds.getViewId(plus);
        assertTrue(a.GetApi().isAppendRepeatingElementPlaceholder(next));
        plus.performClick();
        pump(a, null);
        assertEquals(List.of(placeholder, next), rows(a));
        // While actions are being handled a click appends nothing. The count stays at the table
        // plus two rows.
        a.handlingActions = true;
        plus(a).performClick();
        a.handlingActions = false;
        assertEquals(3, tables(a).size());
    }

    /** The plus: the button that is no row's minus. */
    static PlusMinusButton plus(MobileTogetherWorkingActivity a) {
        List<PlusMinusButton> buttons = new ArrayList<>();
        collect(a.getWindow().getDecorView(), PlusMinusButton.class, buttons);
        for (PlusMinusButton b : buttons)
            if (!(b instanceof MyPlusMinusButton))
                return b;
        return null;
    }

    static TabHost showTab(MobileTogetherWorkingActivity a, int tab) throws Exception {
        TabHost tabs = find(a.getWindow().getDecorView(), TabHost.class, null);
        tabs.getTabWidget().getChildTabViewAt(tab).performClick();
        pump(a, null);
        Screen.settle();
        // Switching tabs keeps the same TabHost, so the screen is not built anew.
        assertEquals(tabs, find(a.getWindow().getDecorView(), TabHost.class, null));
        assertEquals(tab, tabs.getCurrentTab());
        return tabs;
    }

    @Test
    public void theMoreTabShowsThePageBesideAllControls() throws Exception {
        MobileTogetherWorkingActivity a = PageDisplayTest.allControls();
        TabHost tabs = showTab(a, 1);
        assertEquals("More", a.GetApi().getName(a.GetApi().currentPageInstanceData()));
        assertNotNull(find(tabs.getCurrentView(), TextView.class, "A second page, shown as a tab beside All controls"));
        assertNull(find(tabs.getCurrentView(), TextView.class, "Every kind of control"));
    }

    /** The texts of a table's cells, row by row. */
    static List<String> cells(CanvasLayout table) {
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < table.cellsByHandle.size(); i++)
            cells.add(table.cellsByHandle.valueAt(i).text);
        return cells;
    }

    /**
     * On the More tab a table's repeating row group: its plus appends a row to the table, that row's
     * minus deletes it; the table is laid out anew from what the engine then holds.
     */
    @Test
    public void aPlusInATableAppendsARowAndTheRowsMinusDeletesIt() throws Exception {
        MobileTogetherWorkingActivity a = PageDisplayTest.allControls();
        CanvasLayout members = find(showTab(a, 1).getCurrentView(), CanvasLayout.class, null);
        List<MyPlusMinusButton> buttons = new ArrayList<>();
        collect(members, MyPlusMinusButton.class, buttons);
        assertEquals(2, buttons.size());   // Ana's minus, then the plus
        buttons.get(1).performClick();
        pump(a, null);
        assertEquals(List.of("Member", "Club", "Ana", "Basel-Riehen", "New member", "New club"), cells(members));
        buttons.clear();
        collect(members, MyPlusMinusButton.class, buttons);
        assertEquals(3, buttons.size());
        // After the append the buttons are Ana's minus, the new row's minus, then the plus. The
        // engine reports kind 3 for the new row before the delete and 0 after it.
        long row = a.viewIds.getViewId(buttons.get(1));
        assertEquals(3, a.GetApi().kind(row));
        buttons.get(1).performClick();
        pump(a, null);
        assertEquals(List.of("Member", "Club", "Ana", "Basel-Riehen"), cells(members));
        assertEquals(0, a.GetApi().kind(row));
    }

    /** The append lays the page out anew, keeping its video and map; each tab then still shows its own page. */
    @Test
    public void afterARowIsAppendedEachTabShowsItsOwnPage() throws Exception {
        MobileTogetherWorkingActivity a = PageDisplayTest.allControls();
        press(a, PlusMinusButton.class);
        TabHost tabs = showTab(a, 1);
        // After the append, the More tab must still not show the first page's content.
        assertNull(find(tabs.getCurrentView(), TextView.class, "Every kind of control"));
        tabs = showTab(a, 0);
        assertEquals("AllControls", a.GetApi().getName(a.GetApi().currentPageInstanceData()));
        assertNull(find(tabs.getCurrentView(), TextView.class, "A second page, shown as a tab beside All controls"));
        // The row appended before the tab switches is still there.
        assertEquals(1, rows(a).size());
    }
}
