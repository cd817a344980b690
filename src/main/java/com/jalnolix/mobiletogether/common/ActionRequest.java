package com.jalnolix.mobiletogether.common;

/**
 * A request of an action to the device.
 */
class ActionRequest {

	/**
	 * The details of a pending request. The working screen only declares a field of this type and
	 * never reads it, so it has no members.
	 */
	static class Info {
	}
}
