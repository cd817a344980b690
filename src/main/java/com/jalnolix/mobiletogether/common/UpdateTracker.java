package com.jalnolix.mobiletogether.common;

/**
 * Tracks the pending updates of the page's views. The working screen only declares a field of
 * this type and never reads it, so it has no members.
 */
class UpdateTracker {
}
