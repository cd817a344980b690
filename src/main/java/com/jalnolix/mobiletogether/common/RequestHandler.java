package com.jalnolix.mobiletogether.common;

/**
 * Handles the result of one request code. The working screen only declares a field of this type
 * and never reads it, so it has no members.
 */
class RequestHandler {
}
