package com.jalnolix.mobiletogether.common;

/**
 * Resources shared by all working screens. The working screen only declares a field of this type
 * and never reads it, so it has no members.
 */
class SharedResources {
}
