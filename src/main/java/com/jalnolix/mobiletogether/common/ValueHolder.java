package com.jalnolix.mobiletogether.common;

/**
 * Holds one value, so that it can be set from inside an anonymous class.
 */
class ValueHolder {
	Object value;

	/**
	 * The value may be null; nothing here checks it.
	 */
	ValueHolder(Object value) {
		this.value = value;
	}
}
