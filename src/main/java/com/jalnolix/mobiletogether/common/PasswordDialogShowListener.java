/*
 * Hooks the change-password dialog's positive button to a PasswordSubmitListener once the dialog
 * is shown; that listener reads the fields in view and starts the change through activity.
 */
package com.jalnolix.mobiletogether.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * Attaches the submit listener to the positive button once the change-password dialog is shown.
 */
class PasswordDialogShowListener implements DialogInterface.OnShowListener {
	final MobileTogetherActivityBase activity;
	final AlertDialog dialog;
	final View view;

	PasswordDialogShowListener(MobileTogetherActivityBase activity, AlertDialog dialog, View view) {
		this.activity = activity;
		this.dialog = dialog;
		this.view = view;
	}

	@Override
	public void onShow(DialogInterface dialogInterface) {
		Button submitButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Replacing the button's default click handling keeps the dialog open, so a mismatch can
		// be reported without closing it.
		submitButton.setOnClickListener(new PasswordSubmitListener(this));
	}
}
