/*
 * Sends JSON HTTP requests through one shared OkHttp client and keeps an optional web socket to
 * the server. sendRequest runs executeRequest up to three times while it reports a retryable
 * failure. Successful bodies are streamed in chunks to MobileTogetherCoreAPI, and errors are
 * written into the caller's StringBuilder. The final code is recorded in the static lastStatus
 * that hasHttpError reads. Each request rebuilds the static httpClient from the previous one, and
 * updateWebSocket opens sockets from that client. Opening a socket publishes connectLatch, which
 * makes the next request wait until that socket opens, closes or fails.
 */
package com.jalnolix.mobiletogether.common;

import android.net.TrafficStats;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Base64;
import android.util.Log;

import com.jalnolix.mobiletogether.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.BufferedSink;
import okio.ByteString;

/**
 * Static fields are shared by all instances; only the cancel flag belongs to one instance.
 */
class OkHttpClientHelper {

    /**
     * Replaced on each executeRequest by a client built from the previous one's builder, so cookie
     * jar, connection pool and dispatcher carry over; updateWebSocket and cancelRequests use
     * whichever client is current.
     */
    static OkHttpClient httpClient;
    /**
     * The socket the listener callbacks treat as current; callbacks from any other socket leave
     * these fields alone.
     */
    static WebSocket webSocket;
    static boolean webSocketOpen;
    /**
     * Set by each new WebSocketEventListener and set back to null by executeRequest once it has
     * waited on it.
     */
    private static CountDownLatch connectLatch;

    /**
     * Counts total attempts, not extra retries.
     */
    private static final int maxRetries = 3;
    /**
     * executeRequest checks for this prefix with startsWith to decide whether a message box is
     * shown.
     */
    private static final String internalErrorPrefix = "Internal error:\n";
    private static final int bufferSize = 8192;

    static class JsonRequestBody extends RequestBody
    {
        final byte[] data;
        JsonRequestBody(byte[] a_data)
        {
            data = a_data;
        }

        /**
         * Length -1 tells OkHttp the length is unknown, so no fixed Content-Length is sent; null
         * or empty data reports 0.
         */
        @Override public long contentLength() throws IOException {
            if(data == null || data.length <= 0)
                return 0;
            return -1;
        }
        @Override public MediaType contentType() {

            return MediaType.parse("application/json; charset=utf-8");
        }
        @Override public void writeTo(BufferedSink sink) throws IOException {
            // Write the data in chunks of at most 8192 bytes.
            int dataLen = 0;
            if(data != null)
            {
                dataLen = data.length;
            }
            int offset = 0;
            while(offset < dataLen)
            {
                // For 20000 bytes the writes are 8192, 8192 and finally 20000 - 16384 = 3616.
                int nbytes = 8192;
                if(offset + 8192 > dataLen)
                {
                    nbytes = dataLen - offset;
                }

                sink.write(data, offset, nbytes);

                offset += nbytes;
            }
        }
    }

    static class WebSocketEventListener extends WebSocketListener {

        MobileTogetherCoreAPI api;
        /**
         * Counted down by whichever comes first of open, closing, closed or failure of this
         * listener's socket; later count-downs have no effect.
         */
        private final CountDownLatch latch;

        WebSocketEventListener(MobileTogetherCoreAPI a_api)
        {
            api = a_api;
            latch = new CountDownLatch(1);
            // Publishing the latch before the socket exists makes the next executeRequest block
            // until this socket opens, closes or fails.
            connectLatch = latch;
        }
        @Override
        public void onClosed(WebSocket a_webSocket, int code, String reason) {
            super.onClosed(a_webSocket, code, reason);
            latch.countDown();
            // A socket that updateWebSocket has already replaced still reports here; the identity
            // check keeps it from clearing the newer socket's state.
            if(a_webSocket == webSocket)
            {
                webSocketOpen = false;
                webSocket = null;
                if(connectLatch != null)
                {
                    connectLatch.countDown();
                }
            }
        }
        @Override
        public void onClosing(WebSocket a_webSocket, int code, String reason) {
            super.onClosing(a_webSocket, code, reason);
            latch.countDown();
            if(a_webSocket == webSocket)
            {
                webSocketOpen = false;
                webSocket = null;
                if(connectLatch != null)
                {
                    connectLatch.countDown();
                }
            }
        }
        @Override
        public void onFailure(WebSocket a_webSocket, Throwable t, Response response) {
            // A failure is handled like a close: the socket is dropped, so the next
            // updateWebSocket opens a new one.
            super.onFailure(a_webSocket, t, response);
            latch.countDown();
            if(a_webSocket == webSocket)
            {
                webSocketOpen = false;
                webSocket = null;
                if(connectLatch != null)
                {
                    connectLatch.countDown();
                }
            }
        }
        @Override
        public void onMessage(WebSocket a_webSocket, String text) {
            super.onMessage(a_webSocket, text);

            // Text frames go only to the core API and are dropped when api is null.
            if(api != null)
            {
                api.progressWebSocketReceivedMessage(text);
            }
        }
        @Override
        public void onOpen(WebSocket a_webSocket, Response response) {
            super.onOpen(a_webSocket, response);
            latch.countDown();
            // Skip if not the current websocket.
            if(a_webSocket == webSocket)
            {
                // updateWebSocket reuses a socket only after this flag is set; before that, a
                // repeat call replaces the socket.
                webSocketOpen = true;
                if(connectLatch != null)
                {
                    connectLatch.countDown();
                }
            }
        }
        @Override
        public void onMessage(WebSocket a_webSocket, ByteString bytes) {
            super.onMessage(a_webSocket, bytes);
            // Binary frames are only logged.
            Log.e("MyWebSocketListener", "Received binary data");
        }
    }

    /**
     * One read buffer shared by all instances and filled by executeRequest's streaming loop.
     */
    private static final byte[] buffer = new byte[bufferSize];

    /**
     * Zero and negative values are local codes; positive values in a_statusCode are HTTP codes
     * from the server, or 60 for a certificate failure.
     */
    static final int STATUS_OK = 0;
    static final int STATUS_FAILED = -1;
    static final int STATUS_TIMEOUT = -2;
    static final int STATUS_CONNECTION_FAILED = -3;
    static final int STATUS_HOST_UNREACHABLE = -4;

    /**
     * Static, so it reflects the last sendRequest of any instance.
     */
    private static AtomicInteger lastStatus = new AtomicInteger(0);
    /**
     * Once set, it stays set, so each later streaming loop on this instance stops before its first
     * read.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    static void resetStatus() {
        lastStatus.set(STATUS_OK);
    }

    static void closeWebSocket() {
        if(webSocket != null)
        {
            // 1000 is the web socket normal-closure code; the static fields are cleared later by
            // the listener callbacks, not here.
            webSocket.close(1000, "stopWebSocket");
        }
    }

    boolean isCancelled() {
        return cancelled.get();
    }
    void cancel() {
        cancelled.set(true);
    }

    static boolean hasHttpError() {
        // Any non-zero status outside 200 to 299 counts, local codes included: 404, -2 and 60 give
        // true, and 204 gives false.
        if(lastStatus.get() == STATUS_OK)
            return false;
        return lastStatus.get() < 200 || lastStatus.get() >= 300;
    }

    /**
     * Returns true only when the root cause is an EOFException, meaning the connection closed
     * early.
     */
    private boolean appendError(StringBuilder a_errorMessage, Exception ex, URL a_url) {
        boolean retry = false;

        if(ex != null) {
            ex.printStackTrace();
            // Find the root cause of the error
            Exception cause = ex;
            // Walks to the deepest Exception in the cause chain. The walk stops at an
            // UnknownHostException so that the host message can be used. A cause that is not an
            // Exception also ends the walk.
            while(cause.getCause() != null && cause.getCause() instanceof Exception && !(cause instanceof UnknownHostException))
                cause = (Exception) cause.getCause();

            if(cause instanceof EOFException) {
                retry = true; // retry if connection closed prematurely
            }

            if(cause instanceof UnknownHostException && a_url != null && a_url.getHost() != null && MobileTogetherActivityBase.s_m_oApplicationContext != null) {
                // The host name replaces %s in the unknown-host text.
                a_errorMessage.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.unknown_host).replace("%s", a_url.getHost()));
            }
            else if(cause.getLocalizedMessage() != null) {
                a_errorMessage.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
                a_errorMessage.append(cause.getLocalizedMessage());
            }
            else if(cause.getMessage() != null) {
                a_errorMessage.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
                a_errorMessage.append(cause.getMessage());
            }
            else if(ex instanceof NetworkOnMainThreadException) {
                a_errorMessage.append(internalErrorPrefix);
                a_errorMessage.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
            }
            else {
                a_errorMessage.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
                a_errorMessage.append("IO Error");
            }
        }
        else {
            a_errorMessage.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
            a_errorMessage.append("IO Error");
        }

        return retry;

    }

    /**
     * Closes the body so the connection is released; failures are printed and swallowed so they
     * never replace the request's own result.
     */
    private void closeResponse(Response a_response)
    {
        if(a_response != null)
        {
            try
            {
                a_response.body().close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Results come back through the parameters: body data through the core API chunk transfer,
     * error text in a_errorMessage, and the HTTP or local code in a_statusCode[0].
     */
    void sendRequest(String a_httpMethod, String a_opaqueToken, String a_urlStr, String[] headers, int timeout, byte[] a_postContent, StringBuilder a_response, StringBuilder a_errorMessage, int[] a_statusCode) {

        boolean retry;
        int numRetry = 0;

        a_statusCode[0] = STATUS_OK;
        resetStatus();
        // Trace: a retryable failure on attempts one and two loops again with numRetry 1, then 2;
        // after the third, ++numRetry gives 3 and the loop ends.
        do {
            retry = executeRequest(a_httpMethod, a_opaqueToken,  a_urlStr, headers, timeout, a_postContent, a_response, a_errorMessage, a_statusCode);
            if(!retry)
                break;
            MobileTogetherActivityBase.LogE("MobileTogether", "Must retry http request");
        } while(++numRetry < maxRetries);

        // Failures that set no code of their own still leave status 0, for example a malformed URL
        // or a cancelled read; the error text turns this into STATUS_FAILED.
        if(a_statusCode[0] == STATUS_OK && a_errorMessage.length() > 0)
        {
            a_statusCode[0] = STATUS_FAILED;
        }

        lastStatus.set(a_statusCode[0]);

    }

    private boolean executeRequest(String a_httpMethod
                               ,String a_opaqueToken
                               ,String a_urlStr
                               ,String[] headers
                               , int timeout
                               ,byte[] a_postContent
                               ,StringBuilder a_response
                               ,StringBuilder a_errorMessage
                               ,int[] a_statusCode) {

        Response response = null;
        URL url = null;
        boolean retry = false;

        int timeoutSecs = timeout;

        // Without a place for error text, no request is made and no retry is asked for.
        if(a_errorMessage == null)
            return false;

        // Cleared on each attempt, so after retries only the last attempt's error remains.
        a_errorMessage.setLength(0);
        try {
            url = new URL(a_urlStr);

            OkHttpClient.Builder clientBuilder = null;
            // clone to reuse thread pools from existing client.
            if(httpClient != null)
                clientBuilder = httpClient.newBuilder();
            else {
                // The first client gets an in-memory cookie store, which later clients inherit
                // through newBuilder.
                clientBuilder = new OkHttpClient.Builder().cookieJar(new JavaNetCookieJar(new CookieManager()));
            }

            Request.Builder requestBuilder = new Request.Builder().url(a_urlStr);

            if(url.getUserInfo() != null)
            {
                // Credentials in the URL, such as user:pw@host, become a Basic header carrying the
                // Base64 of user:pw.
                requestBuilder.addHeader("Authorization", "Basic " + Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP));
            }
            requestBuilder.addHeader("Content-Type", "application/json");
            requestBuilder.addHeader("Charset", "utf-8");
            requestBuilder.addHeader("Jalnolix-Language", MobileTogetherActivityBase.getLanguage());
            if(a_opaqueToken != null)
                requestBuilder.addHeader("Jalnolix-OpaqueToken", a_opaqueToken);

            // Add the header parameters
            if(headers != null) {
                // headers holds name and value pairs; an odd length overruns the array, and the
                // RuntimeException catch below handles it.
                for(int i = 0; i < headers.length; i += 2) {
                    requestBuilder.addHeader(headers[i], headers[i + 1]);
                }
            }

            clientBuilder.followRedirects(true);

            // Timeouts below 10 seconds are raised to 10: 5 gives 10, and 30 stays 30.
            timeoutSecs = Math.max(10, timeoutSecs);
            int readTimeoutSecs = timeoutSecs;
            // longer read timeout when requesting the available design files
            if(a_urlStr.endsWith("availabledesignfiles"))
                readTimeoutSecs = 120;
            // Set timeout Connection and read
            clientBuilder.readTimeout(readTimeoutSecs, TimeUnit.SECONDS);
            clientBuilder.connectTimeout(timeoutSecs, TimeUnit.SECONDS);

            // Methods other than GET and POST carry a body only when there is content.
            if(!a_httpMethod.equals("GET")) {
                if(a_httpMethod.equals("POST")) {
                    // POST always gets a body, a zero-length one when a_postContent is null.
                    requestBuilder.post(new JsonRequestBody(a_postContent));
                }
                else
                    requestBuilder.method(a_httpMethod, a_postContent != null ? new JsonRequestBody(a_postContent) : null);
            }

            // tag the socket so that we can attribute network traffic, if desired
            android.net.TrafficStats.setThreadStatsTag(17);

            // Prepare the http client
            OkHttpClient newHttpClient = clientBuilder.build();
            // Stored before the call so that sockets and cancelRequests use this client's
            // dispatcher.
            httpClient = newHttpClient;

            Logger.getLogger(OkHttpClient.class.getName()).setLevel(Level.FINE);

            // Wait until a pending web socket connection is opened or closed.
            if(connectLatch != null)
            {
                try {
                    // On interrupt the latch is kept, so the next request waits on it again.
                    connectLatch.await();
                    connectLatch = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            response = httpClient.newCall(requestBuilder.build()).execute();

            // The code of the final response after redirects, as received from the network.
            int responseCode = response.networkResponse().code();

            a_statusCode[0] = responseCode;

            if(responseCode >= 200 && responseCode < 300) {
                // Output received data chunk.
                InputStream in = response.body().byteStream();
                int length = 0;
                // Reads until read returns -1; chunks go to the core API, not into a_response.
                while(length >= 0) {
                    // Cancel support
                    if(isCancelled()) {
                        // Cancelling resets the code to 0 and throws. The IOException catch then
                        // writes the error without asking for a retry, and sendRequest reports
                        // STATUS_FAILED.
                        a_statusCode[0] = STATUS_OK;
                        a_response.setLength(0);
                        throw new IOException("Cancelled");
                    }
                    try {
                        length = in.read(buffer, 0, bufferSize);

                        if(length > 0)
                        {
                            MobileTogetherCoreAPI.TransferUtf8ResponseChunk(buffer, length);
                        }
                    }
                    catch(OutOfMemoryError oom) {
                        // The partial response is dropped and the loop ends, but the status keeps
                        // its 2xx code, so sendRequest does not turn it into STATUS_FAILED.
                        oom.printStackTrace();
                        a_response.delete(0, a_response.length());
                        if(MobileTogetherActivityBase.s_m_oApplicationContext != null) {
                            a_errorMessage.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.out_of_memory));
                        }
                        else {
                            MobileTogetherActivityBase.LogE("MobileTogetherHttpUrlConnection", "no TopActivity");
                            a_errorMessage.append("Out Of Memory!");
                        }
                        break;
                    }
                }

                in.close();
            }
            else {
                // Fills the template's {url}, {error} and {reason}: a 401 with message
                // Unauthorized gives reason Unauthorized plus a newline. a_statusCode keeps the
                // HTTP code.
                String errMsg = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_ErrorCannotConnectToServerWithError).replace("{url}", a_urlStr).replace("{error}", String.valueOf(responseCode));
                // If a reason was given (e.g. AuthorizationError) add this to error.
                if(response.networkResponse().message() != null && !response.networkResponse().message().isEmpty()) {
                    errMsg = errMsg.replace("{reason}", response.networkResponse().message() + "\n");
                }
                else {
                    errMsg = errMsg.replace("{reason}", "Unknown connection error" + "\n");
                }
                a_errorMessage.append(errMsg);
            }

        }
        catch(MalformedURLException ex) {
            // url is still null here, so appendError cannot produce the unknown-host text.
            retry = appendError(a_errorMessage, ex, url);
        }
        catch(SocketTimeoutException ex) {
            // Caught before its superclass IOException, so timeouts get STATUS_TIMEOUT and are
            // never retried.
            a_errorMessage.append(MobileTogetherActivityBase.getResourceString(R.string.connection_timedout));
            a_statusCode[0] = STATUS_TIMEOUT;
        }
        catch(IOException ex) {
            if (ex instanceof ConnectException && url != null && url.getHost() != null) {
                // Reports host and port (-1 when the URL names no port) with
                // STATUS_HOST_UNREACHABLE, without a retry.
                a_errorMessage.append(String.format(MobileTogetherActivityBase.getResourceString(R.string.cannot_connect), url.getHost(), url.getPort()));
                a_statusCode[0] = STATUS_HOST_UNREACHABLE;
            } else {
                if(ex instanceof SSLException || ex instanceof SSLHandshakeException) {
                    if (ex.getCause() instanceof java.security.cert.CertificateException) {
                        // Set next mobile error code to be 60 or 0x3c
                        a_statusCode[0] = 60;
                    }
                }
                boolean appendRetry = false;

                // Treat a socket exception with cause of ErrnoException as retryable.
                if(ex instanceof java.io.EOFException
                    || (ex instanceof SocketException
                           && ex.getCause() != null
                           && ex.getCause().getClass().getName().equals("libcore.io.ErrnoException")
                       )
                  )
                {
                    appendRetry = true; // retry if connection closed prematurely
                }

                // The non-short-circuit | makes appendError run and write the message even when
                // appendRetry is already true.
                retry = appendRetry | appendError(a_errorMessage, ex, url);
            }
        }
        catch(RuntimeException ex) {
            // Runtime failures such as NetworkOnMainThreadException end up here; a retry is asked
            // for only when the root cause is an EOFException.
            retry = appendError(a_errorMessage, ex, url);

            // Error message
            if(Looper.myLooper() == Looper.getMainLooper() // only show from the main thread
                    && (a_errorMessage.length() == 0 || !a_errorMessage.toString().startsWith(internalErrorPrefix))
                    ) {
                // The box goes to the current task's activity and is skipped when there is none.
                final MobileTogetherActivityBase activity = MobileTogetherActivityBase.m_Task != null && MobileTogetherActivityBase.m_Task.state != null ? MobileTogetherActivityBase.m_Task.state.activity : null;
                if(activity != null) {
                    activity.showMessageBox(a_errorMessage.length() > 0 ? (internalErrorPrefix + " (" + a_errorMessage + ")") : internalErrorPrefix);
                }
            }
        }

        finally {
            // Runs after success and after every caught failure.
            closeResponse(response);
        }

        return retry;
    }

    /**
     * Keeps at most one socket. A request for the URL of the current open socket reuses it, and
     * any other request closes the old socket and opens a new one through httpClient. httpClient
     * must already have been built by executeRequest.
     */
    static void updateWebSocket(boolean a_bWebSocketOpen, String a_webSocketUrl, MobileTogetherCoreAPI a_api) {
        if(a_bWebSocketOpen)
        {
            Request request = new Request.Builder().url(a_webSocketUrl).build();

            if(webSocket != null && webSocketOpen && webSocket.request().url().equals(request.url())){
// An already open socket for the same URL only receives this fixed text.
webSocket.send("hello world!");

            }
            else
            {
                if(webSocket != null)
                {
                    webSocket.close(1000, "normal shutdown");
                }
                // The listener is constructed first, so connectLatch is set before the socket is
                // stored; a null httpClient here throws NullPointerException.
                webSocket = httpClient.newWebSocket(request, new WebSocketEventListener(a_api));
            }
        }
        else
        {
            closeWebSocket();
        }
    }

    static void sendWebSocketMessage(String messageText)
    {
        if(OkHttpClientHelper.webSocket != null)
        {
            // send returns false when OkHttp does not enqueue the message, for example once the
            // socket has begun closing.
            if(!OkHttpClientHelper.webSocket.send(messageText))
            {
                Log.e("MTOkHttpClient", "SendAsyncProgressUpdate send error");
            }
        }
        else
        {
            Log.e("MTOkHttpClient", "SendAsyncProgressUpdate error - no web socket");
        }
    }

    void cancelRequests() {
        try
        {
            if(httpClient != null)
            {
                // Flags this instance's read loop and cancels every call on the dispatcher.
                // Clients built from one another share that dispatcher, so other instances'
                // requests are cancelled too.
                cancel();
                if(httpClient.dispatcher() != null)
                    httpClient.dispatcher().cancelAll();
            }
        }
        catch (RuntimeException rx)
        {
            rx.printStackTrace();
        }
    }
}
