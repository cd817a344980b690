package com.jalnolix.mobiletogether.common;

import android.view.View;
import android.widget.EditText;

import com.jalnolix.mobiletogether.R;

/***
 * Listener for a click on the password submit button. Verify the two entered password are equal and trigger action.
 */
class PasswordSubmitListener implements View.OnClickListener {
	/**
	 * Shared holder of the activity, dialog and inflated view; onClick reads all three fields from
	 * it.
	 */
	final PasswordDialogShowListener m_listener;

	PasswordSubmitListener(PasswordDialogShowListener listener) {
		m_listener = listener;
	}

	@Override
	public void onClick(View v) {
		EditText oldEdit = m_listener.view.findViewById(R.id.oldpassword_edit);
		EditText newEdit = m_listener.view.findViewById(R.id.newpassword_edit);
		EditText retypeEdit = m_listener.view.findViewById(R.id.retype_password_edit);
		String oldPassword = oldEdit.getText().toString();
		String newPassword = newEdit.getText().toString();
		// Checks run in order: retyped match first, then difference from the old password, so only
		// one message box is shown per click.
		if (newPassword.equals(retypeEdit.getText().toString())) {
			// new password correctly retyped?
			if (!newPassword.equals(oldPassword)) {
				// new password same as old password?
				if (m_listener.activity.m_TaskSettingsSafe != null) {
					// pending task settings: change the password at the server to handle
					String sServerToHandle = m_listener.activity.m_sServerNameToHandle;
					// A null server to handle falls back to the currently selected server from the
					// settings.
					if (sServerToHandle == null)
						sServerToHandle = MobileTogetherActivityBase.getSettings().getCurrentServer().name;
					m_listener.activity.onExecuteAsyncTask(new MobileTogetherAsyncTask(m_listener.activity,
							MobileTogetherActivityBase.getSettings(), sServerToHandle, oldPassword, newPassword));
				} else if (m_listener.activity.m_ServerToChangePassword != null) {
					m_listener.activity.onExecuteAsyncTask(new MobileTogetherAsyncTask(m_listener.activity,
							m_listener.activity.m_ServerToChangePassword.name, oldPassword, newPassword));
				}
				// Pending task settings are cleared even when the server-to-change branch ran or
				// neither branch started a task.
				m_listener.activity.m_TaskSettingsSafe = null; // Clear pending task settings
				// The dialog closes only after a valid entry; on a mismatch it stays open so the
				// user can correct the fields.
				m_listener.dialog.dismiss();
			} else {
				m_listener.activity.showMessageBox(R.string.mobcore_PasswordMustBeDifferent);
			}
		} else {
			m_listener.activity.showMessageBox(R.string.mobcore_PasswordsDoNotMatchText);
		}
	}
}
