package com.jalnolix.mobiletogether.common;

import android.content.Context;

/**
 * The plus/minus button that a table layout places itself: a plus button appends a row group,
 * a minus button in a row deletes that row group, and the button beside a whole table (bound to
 * the table's cell) deletes the table.
 */
class MyPlusMinusButton extends PlusMinusButton {

	MyPlusMinusButton(Context context) {
		super(context);
	}

	/**
	 * Plus mode binds the action that appends a row group.
	 */
	void setPlusMode() {
		bindAddRepeatingRowGroup();
	}

	void setMinusMode() {
		// Minus mode binds the delete-table action.
		bindDeleteRepeatingTable();
	}

	/** The button sits in a grid beside the table, so deleting removes that grid with the table. */
	void bindToCell(long handle) {
		// The handle becomes the button's key.
		setKey(handle);
	}
}
