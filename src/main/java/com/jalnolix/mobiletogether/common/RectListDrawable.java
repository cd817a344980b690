/*
 * Drawable that paints a list of filled rectangles in list order, so later entries cover earlier
 * ones. Each entry carries an id, a color and a visibility flag. Entries are appended by addRect
 * and addRectWithVisibility, or inserted at the front by showOrAddRect when the id is missing, and
 * are then changed by id. Ids need not be unique: hiding and recoloring affect every match, while
 * resizing and showOrAddRect stop at the first.
 */
package com.jalnolix.mobiletogether.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;

import java.util.ArrayList;

class RectListDrawable extends ShapeDrawable
{
    final ArrayList<RectEntry> rects;

    static class RectEntry
    {
        long rectId;
        Rect bounds;
        int color;
        boolean visible;

        private RectEntry(long rectId, Rect bounds, int color)
        {
            this.rectId = rectId;
            this.bounds = bounds;
            this.color = color;
            this.visible = true;
        }
    };

    RectListDrawable()
    {
        this.rects = new ArrayList<>();
    }

    /**
     * True only for an entry whose id, color and visibility match and whose bounds are equal by
     * value.
     */
    boolean hasRect(long rectId, Rect bounds, int color, boolean shown)
    {
        for(RectEntry e : rects)
            if(e.rectId == rectId && e.color == color && e.visible == shown && e.bounds.equals(bounds))
                return true;
        return false;
    }

    void addRectWithVisibility(long rectId, Rect bounds, int color, boolean shown)
    {
        insertRect(rectId, bounds, color, shown, -1);
    }

    @Override
    public void draw(Canvas canvas)
    {
        Paint p = getPaint();
        for(RectEntry e : rects)
        {
            if(!e.visible)
                continue;
            p.setColor(e.color);
            canvas.drawRect(e.bounds, p);
        }
    }

    private void insertRect(long rectId, Rect bounds, int color, boolean visible, int pos)
    {
        RectEntry e = new RectEntry(rectId, bounds, color);
        if(!visible)
            e.visible = false;

        // -1 appends; any other position inserts there and shifts later entries, which then draw
        // later.
        if(pos == -1)
            rects.add(e);
        else
            rects.add(pos, e);
    }

    void addRect(long rectId, Rect bounds, int color)
    {
        addRectWithVisibility(rectId, bounds, color, true);
    }

    void hideRect(long rectId)
    {
        for(RectEntry e : rects)
            if(e.rectId == rectId)
                e.visible = false;
    }

    /**
     * Recoloring also makes every matching entry visible again.
     */
    void setRectColor(long rectId, int color)
    {
        for(RectEntry e : rects)
            if(e.rectId == rectId)
            {
                e.color = color;
                e.visible = true;
            }
    }

    /**
     * Only right and bottom change, so the values act as width and height only when left and top
     * are 0, as for rects created by showOrAddRect. The Rect is edited in place.
     */
    void resizeRect(long rectId, int width, int height)
    {
        for(RectEntry e : rects)
            if(e.rectId == rectId)
            {
                e.bounds.right = width;
                e.bounds.bottom = height;
                break;
            }
    }

    void showOrAddRect(long rectId, int color, int width, int height)
    {
        for(RectEntry e : rects)
            if(e.rectId == rectId)
            {
                e.color = color;
                e.visible = true;
                return;
            }

        // Didn't find the rect, so we create a new one
        insertRect(rectId, new Rect(0,0, width, height), color, true, 0);
    }
}
