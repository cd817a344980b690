package com.jalnolix.mobiletogether.common;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import enginestub.ShadowMobileTogetherCoreAPI;

/**
 * The engine stand-in plus a record of what the Java side hands to the engine's natives that the
 * stand-in leaves out: response bodies, web socket messages, the push token.
 */
@Implements(MobileTogetherCoreAPI.class)
public class RecordingEngine extends ShadowMobileTogetherCoreAPI {
    static final ByteArrayOutputStream body = new ByteArrayOutputStream();
    static final List<String> webSocketMessages = new ArrayList<>();
    static String pushToken;
    /** Other calls into the engine, as "Name arguments". */
    static final List<String> calls = new ArrayList<>();

    @Resetter
    public static void reset() {
        ShadowMobileTogetherCoreAPI.reset();
        synchronized (body) {
            body.reset();
        }
        webSocketMessages.clear();
        pushToken = null;
        calls.clear();
    }

    static String body() {
        synchronized (body) {
            return body.toString();
        }
    }

    @Implementation
    protected static boolean TransferUtf8ResponseChunk(byte[] chunk, int nLength) {
        synchronized (body) {
            body.write(chunk, 0, nLength);
        }
        return true;
    }

    @Implementation
    protected void ProgressWebSocketReceivedMessage(long workflowKey, String msg) {
        synchronized (webSocketMessages) {
            webSocketMessages.add(msg);
        }
    }

    @Implementation
    protected boolean SetPushNotificationToken(String token) {
        pushToken = token;
        return true;
    }

    static synchronized void call(String what) {
        calls.add(what);
    }

    static synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    @Implementation
    protected long[] OnPurchaseUpdated(long workflowKey, int responseCode, String debugMessage, String[] purchasesJson) {
        call("OnPurchaseUpdated " + responseCode + " " + debugMessage + " " + java.util.Arrays.toString(purchasesJson));
        return null;
    }

    @Implementation
    protected void SetQueryPurchasesResponse(long workflowKey, int responseCode, String debugMessage, String[] productIds) {
        call("SetQueryPurchasesResponse " + responseCode + " " + debugMessage + " " + java.util.Arrays.toString(productIds));
    }

    @Implementation
    protected boolean AddPushNotification(long workflowKey, String sTopic, String sEnabled) {
        call("AddPushNotification " + sTopic + "=" + sEnabled);
        return true;
    }

    @Implementation
    protected long[] OnPushNotification(long workflowKey) {
        call("OnPushNotification");
        return null;
    }

    @Implementation
    protected boolean SendPushNotificationTokenToServer(long workflowKey) {
        call("SendPushNotificationTokenToServer");
        return false;
    }
}
