package com.jalnolix.mobiletogether.common;

/**
 * A task waiting to be run after a delay. The working screen only declares a field of this type
 * and never reads it, so it has no members.
 */
class DelayedTask {
}
