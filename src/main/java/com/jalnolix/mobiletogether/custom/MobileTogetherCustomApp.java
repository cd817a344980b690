/*
 * Marks the app as customized and connects the base app's credential hooks to
 * MobileTogetherCustomAppCredentialsActivity. It supplies the intent that opens that screen, and
 * it passes validation requests on to the screen when the given context is that screen.
 */
package com.jalnolix.mobiletogether.custom;

import android.content.Context;
import android.content.Intent;

import com.jalnolix.mobiletogether.common.AppSettings;
import com.jalnolix.mobiletogether.common.MobileTogetherAppBase;

public abstract class MobileTogetherCustomApp extends MobileTogetherAppBase {

	@Override
	public Intent GetIntentForCustomAppCredentialsActivity(Context context)
	{
		return new Intent(context, MobileTogetherCustomAppCredentialsActivity.class);
	}

	@Override
	public boolean IsAppCustomized() { return true; }

	//---------------------------------------------------------------------------------------
	// Gets the result of validating the user input in this user interface (e.g. while the credentials screen is displayed) 
	@Override
	public AppSettings.ServerEntry CustomAppValidateAndGetServerDataFromControls(Context activityContext, boolean invalidArgument) {
		AppSettings.ServerEntry res = null;
		
		// Any other context, including null, yields null, so callers must treat null as meaning no
		// validated server entry.
		if (activityContext != null && activityContext instanceof MobileTogetherCustomAppCredentialsActivity)
			res = ((MobileTogetherCustomAppCredentialsActivity) activityContext).validateServerSettings(invalidArgument);
		return res; 
	}
	//---------------------------------------------------------------------------------------

}
