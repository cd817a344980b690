package com.jalnolix.mobiletogether.common;

/**
 * Short name under which the working screen starts a MobileTogetherAsyncTask of a given type.
 */
class MtAsyncTask extends MobileTogetherAsyncTask {

	/**
	 * Passes the activity and the task type on unchanged.
	 */
	MtAsyncTask(MobileTogetherActivityBase activity, TaskType taskType) {
		super(activity, taskType);
	}
}
