package com.jalnolix.mobiletogether.common;

/**
 * The activity base that MobileTogetherActivityBase extends: the AppCompatDelegate routing lives in
 * ThemedActivity.
 */
public abstract class AppCompatDelegateActivity extends ThemedActivity {
}
