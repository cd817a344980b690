/*
 * Reuses the common splash screen unchanged under the custom package.
 */
package com.jalnolix.mobiletogether.custom;

public class MobileTogetherSplashScreenActivity extends com.jalnolix.mobiletogether.common.MobileTogetherSplashScreenActivity {

}
