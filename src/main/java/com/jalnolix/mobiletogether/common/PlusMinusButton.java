/*
 * Button whose click adds or deletes a repeating table or row group, depending on which of
 * bindAddRepeatingTable, setKey, bindDeleteRepeatingTable or bindAddRepeatingRowGroup last set its
 * listener. Each handler ignores the click while the activity is busy, unless the static
 * appendingRepeatingElement flag is set. It then puts the clicked view into viewHolders[0] and
 * checks it with restoreFocus, flushes pending changes, and calls the core API. After that it
 * inserts or rebuilds views and hands the returned event array to playSequence.
 */
package com.jalnolix.mobiletogether.common;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

class PlusMinusButton extends Button {

	/**
	 * Element key used only by deleteRepeatingTable, set through setKey; stays 0 until then.
	 */
	private long key = 0;

	PlusMinusButton(Context context) {
		super(context);
		// Clearing both the TextView minimums and the View minimums lets the button shrink to its
		// content.
		setMinHeight(0);
		setMinimumHeight(0);
		setMinWidth(0);
		setMinimumWidth(0);
	}

	MobileTogetherWorkingActivity getActivity() {
		// The context must be a MobileTogetherWorkingActivity, or this cast throws
		// ClassCastException.
		return (MobileTogetherWorkingActivity) getContext();
	}
	void addRepeatingTable(View button) {
		MobileTogetherWorkingActivity activity = getActivity();
		// A busy activity swallows the click, except while an append of a repeating element is in
		// progress.
		if (activity.isBusy()) {
			if(!MobileTogetherWorkingActivity.appendingRepeatingElement)
				return;
		}

		// make sure the clicked view is still valid before acting on it
		activity.viewHolders[0].view = button;
		// If restoreFocus fails, nothing is flushed or changed.
		if (!activity.restoreFocus(activity.viewHolders)) {
			activity.LogW("IGNORE setOnClickListenerAddRepeatingTable");
			return;
		}
		
		activity.flushPendingChanges();
		
		// The view is read back from the holder, so whatever restoreFocus left there is the one
		// acted on.
		View btn = activity.viewHolders[0].view;
		long nKey = activity.viewIds.getViewId(btn);
		
		// Instance data slot 10 is nonzero afterwards only if the append succeeded; it is reloaded
		// below into bAppended.
		activity.GetApi().saveInstanceDataInfo(nKey, 10L);
		
		activity.prepareAppend(btn, nKey);

		// Shared static buffer; after the append, aS[0] holds the key of the new element, or 0.
		long aS[] = MobileTogetherWorkingActivity.longBuffer;
		
		long[] tabEvents = activity.GetApi().appendRepeatingElement(nKey, aS);
		
		boolean bAppended = (activity.GetApi().loadInstanceDataInfo(10L) != 0);
		if (bAppended) {
			long nElementKey = aS[0];
			if (nElementKey != 0) {
				// The button is re-registered under the new element's key and its add listener is
				// bound again.
				activity.registerView(btn, nElementKey);
				
				PlusMinusButton btnPl = (PlusMinusButton) btn;
				
				btnPl.bindAddRepeatingTable();
			}

			ViewGroup addView = (ViewGroup) btn.getParent();

			View newView = activity.createView(nKey, MobileTogetherWorkingActivity.findContainerOf(btn));
			if (newView != null) {
				// Inserting at the button's own index places the new view directly before the
				// button.
				addView.addView(newView, addView.indexOfChild(btn));
				
				View findNewView = activity.viewsById.get(nKey);
				// Without a CanvasLayout under nKey in viewsById, later lookups would fail, so
				// newView is registered by hand.
				if ((findNewView == null) || !(findNewView instanceof CanvasLayout)) {
					activity.LogE("Added repeating table has not been added to maps - how did you achieve this??");
					
					activity.registerView(newView, nKey);
				}
				newView.requestFocus();
			}
			
			activity.flushPendingChanges();
		}
		
		// Runs whether or not the append succeeded, so events returned by the API are still
		// played.
		activity.playSequence(tabEvents);
	}
	void bindAddRepeatingTable() {
		setOnClickListener(new OnClickListener() { public void onClick(View v) { addRepeatingTable(v);}});
	}
	void deleteRepeatingTable(View button) {
		MobileTogetherWorkingActivity activity = getActivity();
		
		if (activity.isBusy()) {
			if(!MobileTogetherWorkingActivity.appendingRepeatingElement)
				return;
		}

		// This button's key is stored in slot 2 before restoreFocus and read back after it; if the
		// value differs, the click is dropped.
		activity.GetApi().saveInstanceDataInfo(key, 2L); // save info about which button this is

		// make sure the clicked view is still valid before acting on it
		activity.viewHolders[0].view = button;
		if (!activity.restoreFocus(activity.viewHolders)) {
			activity.LogW("IGNORE setOnClickListenerDeleteRepeatingTable");
			return;
		}

		long nKey = activity.GetApi().loadInstanceDataInfo(2L); // restore info about which button this is
		if (nKey != key) {
			activity.LogW("IGNORE setOnClickListenerDeleteRepeatingTable (2)");
			return;
		}

		activity.flushPendingChanges();
		
		// The button's parent is removed from its grandparent, taking the whole wrapper out. The
		// element is deleted in the core only when that removal path is taken.
		ViewParent oParent = activity.viewHolders[0].view.getParent();
		if (oParent != null) {
			if (oParent instanceof View) {
				ViewParent oParentParent = oParent.getParent();
				if (oParentParent != null) {
					if (oParentParent instanceof ViewGroup) {
						((ViewGroup)oParentParent).removeView((View)oParent);

						activity.flushPendingChanges();

						long[] tabEvents = activity.GetApi().deleteRepeatingElement(key);
						activity.playSequence(tabEvents);
					}
				}
			}
		}
	}
	/**
	 * Remembers the element key and makes clicks delete the repeating table.
	 */
	void setKey(long nKey) {
		key = nKey;
		setOnClickListener(new OnClickListener() { public void onClick(View v) {
			deleteRepeatingTable(v);}
		});
	}

	void deleteRepeatingRowGroup(View button) {
		MobileTogetherWorkingActivity activity = getActivity();
		
		if (activity.isBusy()) {
			if(!MobileTogetherWorkingActivity.appendingRepeatingElement)
				return;
		}
		
		// make sure the clicked view is still valid before acting on it
		activity.viewHolders[0].view = button;
		if (!activity.restoreFocus(activity.viewHolders)) {
			activity.LogW("IGNORE setOnClickListenerDeleteRepeatingRowGroup");
			return;
		}
		
		View btn = activity.viewHolders[0].view;
		long nKey = activity.viewIds.getViewId(btn);

		// Kept boxed and null-checked because the focused view may be absent or unregistered; a
		// new focus target is only computed for a nonzero key.
		Long nKeyFocus = activity.viewIds.getViewId(activity.getCurrentFocus());
		long nKeyFocusNew = 0;
		if (nKeyFocus != null && nKeyFocus != 0) {
			// figure out where the focus should go after deleting the group
			nKeyFocusNew = activity.GetApi().getElementToFocusAfterDeleteRepeating(nKey, nKeyFocus);
		}
		
		// The button's parent must be a CanvasLayout.
		CanvasLayout canvas = (CanvasLayout)btn.getParent();
		
		activity.flushPendingChanges();
		
		// Delete element
		long[] tabEvents = activity.GetApi().deleteRepeatingElement(nKey);

		// The table handle is read before reset and then used to recreate the canvas group.
		long nTableKey = canvas.tableHandle;
		
		// Rebuild: reset the canvas, drop its descendant views, then recreate the group for the
		// same table.
		canvas.reset();
		activity.removeDescendantViewsForRebuild((ViewParent) canvas);
		canvas.getOrCreateGroup(nTableKey);
		
		activity.playSequence(tabEvents);
		
		
		View currentFocus = null;
		// Focus is restored only after the rebuild and event playback, by looking the new key up
		// in viewsById.
		if (nKeyFocusNew != 0) {
			currentFocus = activity.viewsById.get(nKeyFocusNew);
		}
		if (currentFocus != null) {
			currentFocus.requestFocus();
		}

		// Clears this button's listener, so further clicks on it do nothing.
		setOnClickListener(null);
	}

	void addRepeatingRowGroup(View button) {
		MobileTogetherWorkingActivity activity = getActivity();
		if (activity.isBusy()) {
			if(!MobileTogetherWorkingActivity.appendingRepeatingElement)
				return;
		}
			
		// make sure the clicked view is still valid before acting on it
		activity.viewHolders[0].view = button;
		if (!activity.restoreFocus(activity.viewHolders)) {
			activity.LogW("IGNORE setOnClickListenerAddRepeatingRowGroup");
			return;
		}

		View btn = activity.viewHolders[0].view;
		long nKey = activity.viewIds.getViewId(btn);
		
		activity.flushPendingChanges();


		// Same slot 10 success check as addRepeatingTable.
		activity.GetApi().saveInstanceDataInfo(nKey, 10L);

		activity.prepareAppend(btn, nKey);
		
		long aS[] = MobileTogetherWorkingActivity.longBuffer;
		
		long[] tabEvents = activity.GetApi().appendRepeatingElement(nKey, aS);

		boolean bAppended = (activity.GetApi().loadInstanceDataInfo(10L) != 0);
		if (bAppended) {
			CanvasLayout canvas = (CanvasLayout)btn.getParent();
			
			long nTableKey = canvas.tableHandle;
			
			canvas.reset();
			
			activity.removeDescendantViewsForRebuild((ViewParent) canvas);
			canvas.getOrCreateGroup(nTableKey);
	
			// Focuses the first child of design data kind 10 under nKey, if one exists and has a
			// view.
			long nNewFirstControl = activity.GetApi().getFirstChildOfDesignDataKind(nKey, 10);
			if (nNewFirstControl != 0) {
				View oNewFirstControl = activity.viewsById.get(nNewFirstControl);
				if (oNewFirstControl != null) {
					oNewFirstControl.requestFocus();
				}
			}
	
			activity.flushPendingChanges();
		}
		
		activity.playSequence(tabEvents);
	}
	/**
	 * Installs deleteRepeatingRowGroup as the click handler.
	 */
	void bindDeleteRepeatingTable() {
		setOnClickListener(new OnClickListener() { public void onClick(View v) {
				deleteRepeatingRowGroup(v);}
			});
	}
	void bindAddRepeatingRowGroup() {
		setOnClickListener(new OnClickListener() { public void onClick(View v) {
				addRepeatingRowGroup(v);}
			});
	}
}
