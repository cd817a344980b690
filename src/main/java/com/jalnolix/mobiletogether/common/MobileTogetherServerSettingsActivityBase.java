package com.jalnolix.mobiletogether.common;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalnolix.mobiletogether.R;

import java.util.ArrayList;

/**
 * Base of the screens where the user enters the login data of a server: user name, password and
 * the login provider that the server offers. The subclass loads its layout (with the ids
 * editUsername, editPassword, provider and, optionally, the show-password check box) and
 * validates the input.
 */
public abstract class MobileTogetherServerSettingsActivityBase extends MobileTogetherActivityBase {

	/**
	 * A login provider of a server: the name shown to the user, and the prefix and suffix that
	 * make the login name from the user name.
	 */
	public static class LoginProvider
	{
		/**
		 * Empty defaults keep the equals calls in setupAuthenticationModeUI off null on the
		 * provider side.
		 */
		public String displayName = "";
		public String namePrefix = "";
		public String nameSuffix = "";

		/**
		 * The provider list shows the display name.
		 */
		@Override
		public String toString()
		{
			return displayName;
		}
	}

	/**
	 * A login provider as the engine reports it for the server (MobileTogetherCoreAPI.getLoginProvider).
	 */
	public static class LoginProviderInfo extends LoginProvider
	{
	}

	/**
	 * The providers in the order of the provider list.
	 */
	protected final ArrayList<LoginProviderInfo> authenticationProviders = new ArrayList<LoginProviderInfo>();
	/**
	 * Stays null until setupAuthenticationProvidersList runs; server results that arrive before
	 * that are ignored.
	 */
	private ArrayAdapter<LoginProviderInfo> authenticationProvidersAdapter = null;

	/**
	 * The server whose login data is edited.
	 */
	protected abstract AppSettings.ServerEntry loadServerSettings();

	/**
	 * Takes the input into the server entry and returns it, or returns null when the input is not
	 * valid.
	 */
	protected abstract AppSettings.ServerEntry validateServerSettings(boolean invalidArgument);

	/**
	 * Until the server has named its providers, the list holds the provider stored for the server;
	 * then the providers are asked for in a task (see OnAfterAsyncTaskGetLoginProviders).
	 */
	protected void setupAuthenticationProvidersList(AppSettings.ServerEntry loginData)
	{
		LoginProviderInfo storedProvider = new LoginProviderInfo();
		// A missing display name becomes empty. Prefix and suffix are copied as stored.
		storedProvider.displayName = loginData.loginDisplayName != null ? loginData.loginDisplayName : "";
		storedProvider.namePrefix = loginData.loginPrefix;
		storedProvider.nameSuffix = loginData.loginSuffix;
		authenticationProviders.clear();
		authenticationProviders.add(storedProvider);

		// The adapter wraps authenticationProviders itself, so refilling that list and calling
		// notifyDataSetChanged updates the spinner.
		authenticationProvidersAdapter = new ArrayAdapter<LoginProviderInfo>(this, android.R.layout.simple_spinner_item, authenticationProviders);
		authenticationProvidersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner)findViewById(R.id.provider)).setAdapter(authenticationProvidersAdapter);

		// The providers' count arrives in OnAfterAsyncTaskGetLoginProviders.
		onExecuteAsyncTask(new MobileTogetherAsyncTask(this, loginData.getName()));
	}

	/**
	 * The provider list is shown only when there is a choice or the provider has a name; the
	 * server's current provider is selected (the first one when it is not among them).
	 */
	protected void setupAuthenticationModeUI(AppSettings.ServerEntry loginData)
	{
		Spinner providers = (Spinner)findViewById(R.id.provider);
		// With no match the first provider stays selected.
		int selected = 0;
		for (int i = 0; i < authenticationProviders.size(); i++)
		{
			LoginProvider provider = authenticationProviders.get(i);
			// A provider matches only when name, prefix and suffix all equal the stored ones.
			if (provider.displayName.equals(loginData.loginDisplayName)
					&& provider.namePrefix.equals(loginData.loginPrefix)
					&& provider.nameSuffix.equals(loginData.loginSuffix))
			{
				selected = i;
				break;
			}
		}
		providers.setSelection(selected);
		// get(0) always exists here: the list holds the stored provider or at least one from the
		// server. A single provider with an empty name gives no choice, so the list is hidden.
		boolean showProviders = authenticationProviders.size() > 1 || authenticationProviders.get(0).displayName.length() > 0;
		providers.setVisibility(showProviders ? View.VISIBLE : View.GONE);
	}

	/**
	 * The password is hidden; the show-password check box, where the layout has one, shows it.
	 */
	protected void setupPasswordFields()
	{
		final EditText passwordEdit = (EditText)findViewById(R.id.editPassword);
		passwordEdit.setTransformationMethod(new PasswordTransformationMethod());
		// The check box is optional, so this is null when the layout has none.
		CheckBox showPassword = (CheckBox)findViewById(R.id.mobcore_ServerConnectionDetails_ShowPW_CheckBoxLeft);
		if (showPassword != null)
		{
			showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Changing the transformation method resets the selection, so it is saved
					// first and restored afterwards.
					final int selectionStart = passwordEdit.getSelectionStart();
					final int selectionEnd = passwordEdit.getSelectionEnd();
					// A null transformation method shows the password as plain text.
					passwordEdit.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
					passwordEdit.setSelection(selectionStart, selectionEnd);
				}
			});
		}
	}

	protected void setupStaticTexts()
	{
		setTitle(getString(R.string.mobcore_UsernameAndPassword));
	}

	/**
	 * A count below 1 (also when the server could not be asked) keeps the stored provider as the
	 * only entry.
	 */
	@Override
	void OnAfterAsyncTaskGetLoginProviders(long nLoginProviders)
	{
		// A null adapter means the list has not been set up yet.
		if (nLoginProviders < 1 || authenticationProvidersAdapter == null)
			return;

		MobileTogetherCoreAPI api = GetApi();
		authenticationProviders.clear();
		for (int i = 0; i < nLoginProviders; i++)
			authenticationProviders.add(api.getLoginProvider(i));
		authenticationProvidersAdapter.notifyDataSetChanged();

		// The list was replaced, so the selection is worked out again from the stored settings.
		AppSettings.ServerEntry loginData = loadServerSettings();
		if (loginData != null)
			setupAuthenticationModeUI(loginData);
	}
}
