package com.jalnolix.mobiletogether.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Started by the splash screen once for the light and once for the dark theme ("Theme" extra:
 * AppCompatDelegate.MODE_NIGHT_NO or MODE_NIGHT_YES). It applies that theme, reads the colors of
 * the controls in it, stores them for the theme and finishes with RESULT_OK.
 */
public class MobileTogetherWorkingThemeColorActivity extends MobileTogetherWorkingActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without the extra the light theme is used.
		final int nNightMode = getIntent().getIntExtra("Theme", AppCompatDelegate.MODE_NIGHT_NO);
		// The night mode must be set before super.onCreate so that the window is built in it.
		getDelegate().setLocalNightMode(nNightMode);
		super.onCreate(savedInstanceState);

		// Every mode other than MODE_NIGHT_YES reads the light colors.
		if (nNightMode == AppCompatDelegate.MODE_NIGHT_YES)
			initRGBValuesOfControls_Dark();
		else
			initRGBValuesOfControls_Light();

		setResult(RESULT_OK);
		// The screen exists only to read the colors, so it closes right away.
		finish();
	}

	@Override
	protected boolean isMobileTogetherWorkingThemeColorActivity() {
		return true;
	}
}
