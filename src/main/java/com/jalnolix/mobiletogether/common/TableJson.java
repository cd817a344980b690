package com.jalnolix.mobiletogether.common;

/**
 * The table-to-JSON helpers of ControlUtils (findControlByDescription, toJson) under the name the
 * working screen uses for them.
 */
class TableJson extends ControlUtils {

	/**
	 * A table entry; the working screen keeps one in a field that it does not read.
	 */
	static class Entry {
	}
}
