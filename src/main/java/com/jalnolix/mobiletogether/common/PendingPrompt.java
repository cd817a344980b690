package com.jalnolix.mobiletogether.common;

/**
 * A prompt waiting to be shown. The working screen only declares a field of this type and never
 * reads it, so it has no members.
 */
class PendingPrompt {
}
