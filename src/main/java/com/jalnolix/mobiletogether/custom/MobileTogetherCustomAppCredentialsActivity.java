/*
 * Shows and edits the login details of the current server entry for a customized app. onCreate
 * fills the username, password hint, store-password box and provider list from that entry.
 * validateServerSettings reads the fields back into the same entry and returns null when
 * validation fails or no server exists. Save either shows a confirmation dialog or, when the
 * screen was opened automatically, validates at once, marks credentials as entered and finishes
 * with RESULT_OK; back or home reports RESULT_CANCELED.
 */
package com.jalnolix.mobiletogether.custom;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.jalnolix.mobiletogether.R;
import com.jalnolix.mobiletogether.common.AppSettings;
import com.jalnolix.mobiletogether.common.MobileTogetherActivityBase;
import com.jalnolix.mobiletogether.common.MobileTogetherAppBase;
import com.jalnolix.mobiletogether.common.MobileTogetherServerSettingsActivityBase;

public class MobileTogetherCustomAppCredentialsActivity extends MobileTogetherServerSettingsActivityBase {

	boolean openedAutomatically = false;
	
	@Override
	protected AppSettings.ServerEntry loadServerSettings() {
		return MobileTogetherActivityBase.getSettings().getCurrentServer();
	}
	
	@Override
	protected AppSettings.ServerEntry validateServerSettings(boolean invalidArgument) {
		// Stays null on every failure path, so a null result means there is nothing valid to save.
		AppSettings.ServerEntry loginData = null;

		if (invalidArgument)
			MobileTogetherActivityBase.LogE("MobileTogetherCustomAppCredentialsActivity", "Invalid argument");
		else {
			EditText user = (EditText) findViewById (R.id.editUsername);
			EditText passw = (EditText) findViewById (R.id.editPassword);
			CheckBox storePW = (CheckBox) findViewById(R.id.mobcore_ServerConnectionDetails_ServerStorePW_CheckBoxLeft);
			Spinner provider = (Spinner)findViewById(R.id.provider);
			
			// An empty username means anonymous access, so a password without a username is
			// rejected, focus moves to the password field and the caller gets null.
			if (user.getText().length() == 0 && passw.getText().length() > 0) {
				showMessageBox(getString(R.string.no_password_for_anonymous));
				passw.requestFocus();
				return null;
			}
			
			// The field values are written into the entry returned here, and that same entry is
			// handed back to the caller.
			loginData = MobileTogetherActivityBase.getSettings().getCurrentServer();
			
			if (loginData == null)
				MobileTogetherActivityBase.LogE("MobileTogetherCustomAppCredentialsActivity", "Server not defined");
			else {
				String serverUserText = user.getText().toString();
				String passwText = passw.getText().toString();
				
				// An empty password field leaves the stored password as it is, which matches the
				// "unchanged" hint set in onCreate.
				if (passwText.length() > 0)
					loginData.setPassword(passwText, true);
				
				// If the user name changed, we need to check push notifications again
				if(loginData.getUsername().equals(serverUserText) == false)
				{
					// retrieve the push notification token, if any
					String token = MobileTogetherActivityBase.GetApiWithoutWorkflow().GetPushNotificationToken();
					
					if(token != null && !token.isEmpty())
					{
						// token not empty, so push notifications are enabled
						// and the registration is marked as pending
						loginData.setMustSendPushToken(true);
					}
				}
			    
				// The username is stored only after the comparison above, because that comparison
				// must still see the old name to detect a change. The selected spinner position is
				// then used as an index into authenticationProviders, so the spinner and that list
				// must keep the same order.
				loginData.setUsername(serverUserText);
				loginData.setSavePassword(storePW.isChecked());
				
				// Identify the authentication provider for the user
				loginData.setLoginInfo(authenticationProviders.get(provider.getSelectedItemPosition()));
			}
		}
		
		return loginData; 
	}

	/**
	 * Back navigation, including the home button handled below, reports RESULT_CANCELED to the
	 * activity that started this screen.
	 */
	@Override
	public void onBackPressed () {
		super.onBackPressed ();
		this.setResult(RESULT_CANCELED);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set by whoever starts this screen; onOptionsItemSelected reads it to decide whether
		// saving asks for confirmation first.
		openedAutomatically = getIntent().getBooleanExtra("OpenedAutomatically", false);
		
		setContentView(R.layout.custom_app_enter_credentials);
		
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

		AppSettings.ServerEntry loginData = MobileTogetherActivityBase.getSettings().getCurrentServer();
		
		if (loginData == null)
			MobileTogetherActivityBase.LogE("MobileTogetherCustomAppCredentialsActivity", "No server available");
		else {
			// slightly increase the top margin of the providers list
			Spinner providers = (Spinner)findViewById(R.id.provider);
			RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)providers.getLayoutParams();
			params.setMargins(params.leftMargin, params.topMargin + getDpToPx(1.0f), params.rightMargin, params.bottomMargin);
			
			EditText user = (EditText) findViewById (R.id.editUsername);
			EditText passw = (EditText) findViewById (R.id.editPassword);
			CheckBox storePW = (CheckBox) findViewById(R.id.mobcore_ServerConnectionDetails_ServerStorePW_CheckBoxLeft);
			
			user.setText(loginData.getUsername());
			
			// The "unchanged" hint appears only when a username exists and the password is stored,
			// which signals that leaving the field empty keeps the saved password.
			if (loginData.getUsername() != null && loginData.getUsername().length() > 0 && loginData.isSavePassword())
				passw.setHint(R.string.unchanged);

			storePW.setChecked(loginData.isSavePassword());

			setupAuthenticationProvidersList(loginData);
			setupAuthenticationModeUI(loginData);
			setupPasswordFields();
			setupStaticTexts();

			// Enables the up arrow, which onOptionsItemSelected handles the same way as back.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon (MobileTogetherAppBase.GetInstance().GetResourceId_LauncherIcon());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.custom_app_enter_credentials, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.Menu_Cmd_Save) {
			// If the screen was opened automatically, save without
			// asking for confirmation.
			if (!openedAutomatically)
				showDialog(CHANGE_AUTHENTICATION_AND_RESTART_WORKFLOW_DIALOG_ID);
			else {
				// The credentials flag is set and RESULT_OK is returned only when validation
				// succeeds.
				if (validateServerSettings(false) != null) {
					getSettings().setCredentialsEntered( true );

					setResult(RESULT_OK);
					finish();
				}
			}
			return true;
		} else if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Only defers to the base class; nothing extra is refreshed on resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
}
