package com.jalnolix.mobiletogether.common;

/**
 * Helps with the layout of a page.
 */
class LayoutHelper {

	/**
	 * The state of a layout pass. The working screen only declares a field of this type and never
	 * reads it, so it has no members.
	 */
	static class LayoutState {
	}
}
