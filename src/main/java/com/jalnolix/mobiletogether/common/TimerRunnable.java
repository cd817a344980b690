package com.jalnolix.mobiletogether.common;

/**
 * The task that a page timer runs. The working screen only declares a field of this type and
 * never reads it, so it has no members.
 */
class TimerRunnable {
}
