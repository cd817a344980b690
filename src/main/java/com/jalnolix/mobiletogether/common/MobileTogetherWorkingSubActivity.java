package com.jalnolix.mobiletogether.common;

/**
 * The working screen of a subpage shown as a modal dialog on top of the working activity. All its
 * behaviour is in MobileTogetherWorkingActivity, which checks isSubActivity().
 */
public class MobileTogetherWorkingSubActivity extends MobileTogetherWorkingActivity {
}
