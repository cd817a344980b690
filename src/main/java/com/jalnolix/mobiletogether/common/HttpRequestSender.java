/*
 * Sends one HTTP request through HttpURLConnection with up to three attempts, streams a successful
 * response body in 8 KB pieces into the core API, and reports failures as localized text plus a
 * numeric result code. sendWithRetries drives attemptRequest, which opens the connection, sets
 * headers, writes the body, follows 301/302/303 redirects by calling itself, and turns exceptions
 * into error text through appendErrorMessage. Each instance keeps its current connection and a
 * cancellation flag that the read loop checks before every read. The last final result code is
 * static, so all instances share it. Callers pass StringBuilders for the response and the error,
 * plus a one-element int array that receives the result.
 */
package com.jalnolix.mobiletogether.common;

import android.net.TrafficStats;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Base64;

import com.jalnolix.mobiletogether.R;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Sends HTTP requests with a limited number of attempts and remembers the result code of the
 * most recent request.
 */
class HttpRequestSender {

    // constants
    private static final int RETRY_LIMIT = 3;
    private static final String INTERNAL_ERROR_PREFIX = "Internal error:\n";

    /**
     * Size of each block written in chunked mode and of each read from the response stream.
     */
    private static final int CHUNK_SIZE = 8192;
    /**
     * Request bodies longer than 512000 bytes are sent in chunked streaming mode; shorter ones are
     * sent with a fixed length.
     */
    private static final int CHUNK_THRESHOLD = 500 * 1024;

    // Shared buffer for passing the response body to the core API.
    private static final byte[] readBuffer = new byte[CHUNK_SIZE];

    /**
     * Non-negative result values are either this code or an HTTP status code; the negative codes
     * are set only by attemptRequest and its callers.
     */
    static final int RESULT_OK = 0;
    static final int RESULT_ERROR = -1;
    static final int RESULT_TIMEOUT = -2;
    static final int RESULT_CANCELLED = -3;
    static final int RESULT_CONNECT_FAILED = -4;

    /**
     * Holds the final result[0] of the latest sendWithRetries call, so it can be an HTTP status, a
     * negative RESULT_ code or 0.
     */
    private static AtomicInteger lastResponseCode = new AtomicInteger(0);

    /**
     * True if the most recent result code is set and is not a 2xx HTTP response code - otherwise false.
     *
     * @return true if the most recent result code is set and is not a 2xx HTTP response code - otherwise false
     */
    static boolean isLastResponseError() {
        // A value of 0 counts as unset, and it is also RESULT_OK, so a clean run reports no error.
        if (HttpRequestSender.lastResponseCode.get() == 0) {
            return false;
        }
        // Example: 204 gives false, while 404 or RESULT_TIMEOUT (-2) gives true.
        return !(HttpRequestSender.lastResponseCode.get() >= 200 && HttpRequestSender.lastResponseCode.get() < 300);
    }

    /**
     * Resets the most recent HTTP response code.
     */
    static void resetLastResponse() {
        HttpRequestSender.lastResponseCode.set(0);
    }

    // private members
    private HttpURLConnection connection = null;
    /**
     * Only cancel() writes this flag, and it only ever sets it to true, so once it is set, every
     * later read loop of this instance stops before its first read.
     */
    private AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * Executes the HTTP request, retrying a limited number of times, and sets the final error message
     * as well as the result code.
     *
     * @param sMethod    the HTTP request method (GET, POST, PUT, etc...)
     * @param opaqueToken optional value of the Jalnolix-OpaqueToken header
     * @param sURL       the URL to which the HTTP request should be sent
     * @param header     the header fields of the HTTP request packaged as a list of key-value pairs
     * @param timeoutSec the HTTP connection read/write timeout
     * @param data       the data which to be sent in the body of the HTTP request
     * @param sb         the response string builder, cleared on cancellation or when out of memory
     * @param sbErr      the string builder which will be filled with the error text, if any error occurs
     * @param result     the HTTP response code or one of the RESULT_ codes
     */
    void sendWithRetries(String sMethod, String opaqueToken, String sURL, String[] header, int timeoutSec, byte[] data, StringBuilder sb, StringBuilder sbErr, int[] result) {

        // A first attempt must not see a stale RESULT_CANCELLED, because that value would turn off
        // chunked sending.
        result[0] = RESULT_OK;
        HttpRequestSender.resetLastResponse();

        for (int i = 0; i < HttpRequestSender.RETRY_LIMIT; i++) {

            boolean bRetry = true;
            // The previous attempt's result decides chunking: after a SocketException during
            // chunked writing, the result is RESULT_CANCELLED and the next attempt sends with a
            // fixed length.
            boolean repeat = attemptRequest(sMethod, opaqueToken, sURL, header, timeoutSec, data, result[0] == RESULT_CANCELLED, sb, sbErr, result);
            // An error text containing "size=0" forces another attempt even when attemptRequest
            // asked for none; bRetry stays true whether or not the text is replaced.
            if (!repeat
                    && sbErr.toString().contains("size=0")) {
                // replaced by the generic connection error; the request is tried again
                if (MobileTogetherActivityBase.s_m_oApplicationContext != null) {
                    sbErr.setLength(0);
                    sbErr.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.connection_error));
                }
            } else {
                // Otherwise the loop repeats only when attemptRequest flagged the failure as
                // transient, such as an EOFException or a chunked-write SocketException.
                bRetry = repeat;
            }

            if (!bRetry) {
                break;
            }

            // At most three attempts are made, so the error text and result of the last attempt
            // are the ones the caller sees.
            MobileTogetherActivityBase.LogE("MobileTogether", "Must retry http request");
        }

        // A 2xx response can still have failed, for example after running out of memory while
        // reading or after a cancellation, which leaves error text behind. In that case the result
        // becomes RESULT_ERROR.
        if (result[0] == RESULT_OK && sbErr.length() > 0) {
            result[0] = RESULT_ERROR;
        }

        HttpRequestSender.lastResponseCode.set(result[0]);   // remembered for isLastResponseError()
    }

    /**
     * The flag is set before the disconnect, so a running read loop stops at its next check
     * instead of only seeing a stream failure. RuntimeExceptions from the disconnect are printed
     * and then swallowed.
     */
    void disconnectConnection() {
        try {
            if (connection != null) {
                cancel();
                connection.disconnect();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    boolean isCancelled() {
        return cancelled.get();
    }

    void cancel() {
        cancelled.set(true);
    }

    /**
     * Helper for constructing error messages with context
     */
    private void appendErrorMessage(StringBuilder sbErr, Exception e, URL url) {
        // A null exception gives the generic "cannot connect" text followed by "IO Error".
        if (e != null) {
            e.printStackTrace();
            // Walks down the cause chain to the innermost Exception and stops early at an
            // UnknownHostException. For example, an IOException that wraps an UnknownHostException
            // for host "a.b" produces the unknown_host text with %s replaced by "a.b".
            Exception exceptionToCheck = e;
            while (true) {
                if (exceptionToCheck.getCause() == null || !(exceptionToCheck.getCause() instanceof Exception) ||
                        exceptionToCheck instanceof UnknownHostException)
                    break;
                exceptionToCheck = (Exception) exceptionToCheck.getCause();
            }
            if (exceptionToCheck instanceof UnknownHostException && url != null && url.getHost() != null
                    && MobileTogetherActivityBase.s_m_oApplicationContext != null) {
                String msg = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.unknown_host);
                msg = msg.replace("%s", url.getHost());
                sbErr.append(msg);
            } else if (exceptionToCheck.getLocalizedMessage() != null) {
                sbErr.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
                sbErr.append(exceptionToCheck.getLocalizedMessage());
            } else if (exceptionToCheck.getMessage() != null) {
                sbErr.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
                sbErr.append(exceptionToCheck.getMessage());
            } else if (e instanceof NetworkOnMainThreadException) {
                sbErr.append(INTERNAL_ERROR_PREFIX);
                sbErr.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
            } else {
                sbErr.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
                sbErr.append("IO Error");
            }
        } else {
            sbErr.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.cannot_connect_to_server));
            sbErr.append("IO Error");
        }
    }

    /**
     * The error stream is non-null only after the server sent an error status. Any exception here
     * is printed and ignored, so cleanup never masks the request's own error.
     */
    private void closeErrorStream() {
        try {
            InputStream errStr = connection.getErrorStream();
            if (errStr != null)
                errStr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Makes a single attempt and returns true when the failure looks transient and the request
     * should be sent again. It fills result[0] with the HTTP status or a RESULT_ code, writes
     * error text into sbErr, and always sets connection back to null before returning.
     */
    private boolean attemptRequest(String sMethod, String opaqueToken, String sURL, String[] header, int timeoutSec, final byte[] data, boolean disableChunked, StringBuilder sb, StringBuilder sbErr, int[] result) {

        // Without an error builder there is nowhere to report failures, so nothing is sent and no
        // retry is requested.
        if (sbErr == null)
            return false;

        // Each attempt, including a redirect follow-up, starts with empty error text, so only the
        // last attempt's error survives.
        sbErr.setLength(0);

        boolean repeat = false;

        URL url = null;

        try {
            url = new URL(sURL);
            connection = (HttpURLConnection) url.openConnection();
            // Credentials in the URL, such as "user:pw@host", are sent as a Basic Authorization
            // header: "user:pw" is Base64-encoded without line breaks.
            if (url.getUserInfo() != null) {
                String auth = "Basic " + Base64.encodeToString(url.getUserInfo().getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", auth);
            }
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Charset", "utf-8");
            connection.setRequestProperty("Jalnolix-Language", MobileTogetherActivityBase.getLanguage());

            if (opaqueToken != null) {
                connection.setRequestProperty("Jalnolix-OpaqueToken", opaqueToken);
            }

            // The header array holds alternating names and values. An odd length throws
            // ArrayIndexOutOfBoundsException, which the RuntimeException handler reports.
            if (header != null) {
                for (int i = 0; i < header.length; i += 2)
                    connection.setRequestProperty(header[i], header[i + 1]);
            }

            // Redirects are handled in the response switch below, so the opaque token, custom
            // headers and body can be dropped for another host.
            connection.setInstanceFollowRedirects(false);

            // Example: timeoutSec 5 gives 10000 ms and timeoutSec 30 gives 30000 ms, used for both
            // connect and read.
            int timeoutMs = Math.max(10000, timeoutSec * 1000);  // at least 10 seconds

            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);

            // GET is the connection's default method. Enabling output turns the request into a
            // POST, and any other method is set by name and only gets a body when data is
            // non-null.
            if (!sMethod.equals("GET")) {
                if (sMethod.equals("POST"))
                    connection.setDoOutput(true); // makes the request a POST
                else {
                    connection.setRequestMethod(sMethod);
                    if (data != null)
                        connection.setDoOutput(true);
                }
            }

            boolean bOK = true;

            // Installing a process-wide CookieManager once lets cookies set by one response be
            // sent with later HttpURLConnection requests.
            if (CookieHandler.getDefault() == null) {
                CookieManager manager = new CookieManager();
                CookieHandler.setDefault(manager);
            }

            // Example: a 600000-byte body with chunking allowed is written as 73 blocks of 8192
            // bytes and a final block of 1984 bytes.
            boolean bChunked = (!disableChunked && data != null && data.length > CHUNK_THRESHOLD);

            if (bChunked) {
                connection.setChunkedStreamingMode(CHUNK_SIZE);
            } else {
                // Without data, a zero length is declared, so no body is expected.
                connection.setFixedLengthStreamingMode(data != null ? data.length : 0);
            }

            // Tags this thread's socket traffic for Android network statistics before the
            // connection opens.
            TrafficStats.setThreadStatsTag(17);
            connection.connect();
            if (data != null) {
                OutputStream os = connection.getOutputStream();
                try {
                    if (bChunked) {
                        try {
                            int offset = 0;
                            final int size = data.length;
                            // The last block is shortened to the bytes that remain, so the write
                            // never reads past the end of data.
                            while (offset < size) {
                                final int block = (offset + CHUNK_SIZE > size) ? (size - offset) : CHUNK_SIZE;
                                os.write(data, offset, block);
                                offset += block;
                            }
                            os.flush();
                        } catch (SocketException e) {
                            MobileTogetherActivityBase.LogE("MobileTogetherHttpUrlConnection", "chunked sending failed - try fixed length...");
                            // the next attempt sends the data without chunked streaming
                            result[0] = RESULT_CANCELLED;
                            bOK = false;
                            repeat = true;
                        }
                    } else {
                        os.write(data);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    if (MobileTogetherActivityBase.s_m_oApplicationContext != null)
                        sbErr.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.out_of_memory));
                    else {
                        MobileTogetherActivityBase.LogE("MobileTogetherHttpUrlConnection", "no TopActivity");
                        sbErr.append("Out Of Memory!");
                    }
                    bOK = false;
                }

                // Closing the stream completes the body. A failure here is reported only if no
                // earlier error, such as out of memory, was recorded.
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (sbErr.length() == 0)
                        appendErrorMessage(sbErr, e, url);
                    bOK = false;
                }
            }

            if (bOK) {
                // Reading the status code waits for the server's reply; a timeout here becomes
                // RESULT_TIMEOUT in the IOException handler.
                int code = connection.getResponseCode();

                result[0] = code;
                switch (code) {
                    case HttpURLConnection.HTTP_SEE_OTHER:
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                        // a relative Location is resolved against the request's URL
                        String location = new URL(url, connection.getHeaderField("Location")).toString();
                        // another host gets neither the opaque token, the custom headers nor the body
                        boolean sameHost = new URL(location).getHost().equalsIgnoreCase(url.getHost());
                        // The old connection is released before the recursive attempt, whose
                        // returned retry flag and result become this attempt's. Only 301, 302 and
                        // 303 are followed; other 3xx codes go to the default error branch.
                        connection.disconnect();
                        connection = null;
                        closeErrorStream();
                        return attemptRequest(sMethod, sameHost ? opaqueToken : null, location, sameHost ? header : null, timeoutSec, sameHost ? data : null, disableChunked, sb, sbErr, result);
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_CREATED:
                    case HttpURLConnection.HTTP_NO_CONTENT:

                        // For 200, 201 and 204 the body is passed to the core API rather than
                        // appended to sb, which is only cleared on cancellation or out-of-memory.
                        InputStream inputStream = connection.getInputStream();
                        String encoding = connection.getHeaderField("Content-Encoding");
                        // A gzip-encoded response is unpacked on the fly, so the core API receives
                        // plain bytes.
                        if (null != encoding && encoding.equalsIgnoreCase("gzip")) {
                            inputStream = new GZIPInputStream(inputStream);
                        }
                        // The loop ends when read returns -1 at end of stream; a read of 0 simply
                        // loops again.
                        int read = 0;
                        while (read >= 0) {
                            try {

                                // Cancellation is turned into an IOException, so it leaves through
                                // the IOException handler, which adds error text; the final result
                                // then becomes RESULT_ERROR in sendWithRetries.
                                if (isCancelled()) {
                                    result[0] = RESULT_OK;
                                    sb.setLength(0);  // discard data
                                    throw new IOException("Cancelled");
                                }

                                read = inputStream.read(readBuffer, 0, CHUNK_SIZE);
                                if (read > 0) { // useless to process if nothing was read
                                    MobileTogetherCoreAPI.TransferUtf8ResponseChunk(readBuffer, read);
                                }

                            } catch (OutOfMemoryError e) {
                                // On running out of memory, the partial response is dropped and
                                // the loop ends, while result[0] keeps the HTTP status; the error
                                // text later turns it into RESULT_ERROR.
                                e.printStackTrace();
                                sb.delete(0, sb.length());
                                if (MobileTogetherActivityBase.s_m_oApplicationContext != null)
                                    sbErr.append(MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.out_of_memory));
                                else {
                                    MobileTogetherActivityBase.LogE("MobileTogetherHttpUrlConnection", "no TopActivity");
                                    sbErr.append("Out Of Memory!");
                                }
                                break;
                            }
                        }
                        inputStream.close();
                        break;
                    default:
                        // Fills the {url}, {error} and {reason} placeholders. Example: a 404 with
                        // the message "Not Found" gives {error} "404" and {reason} "Not Found"
                        // plus a newline.
                        String connectErr = MobileTogetherActivityBase.s_m_oApplicationContext.getString(R.string.mobcore_ErrorCannotConnectToServerWithError).replace("{url}", sURL);
                        connectErr = connectErr.replace("{error}", String.valueOf(code));
                        if (connection.getResponseMessage() != null) {
                            connectErr = connectErr.replace("{reason}", connection.getResponseMessage() + "\n");
                        } else {
                            connectErr = connectErr.replace("{reason}", "Unknown connection error\n");
                        }
                        sbErr.append(connectErr);
                        break;
                }
            }
        } catch (MalformedURLException e) { // url is bad - no retry
            appendErrorMessage(sbErr, e, url);
        } catch (IOException e) { // http read & write error
            // Timeouts and refused connections get their own result codes and are never retried.
            if (e instanceof SocketTimeoutException) {
                sbErr.append(MobileTogetherActivityBase.getResourceString(R.string.connection_timedout));
                result[0] = RESULT_TIMEOUT;
            } else if (e instanceof ConnectException && url.getHost() != null) {
                sbErr.append(String.format(MobileTogetherActivityBase.getResourceString(R.string.cannot_connect), url.getHost(), url.getPort()));
                result[0] = RESULT_CONNECT_FAILED;
            } else  {
                // certificate validation failed
                if (e instanceof SSLException || e instanceof SSLHandshakeException) {
                    // A TLS failure caused by certificate validation sets result[0] to 60 instead
                    // of leaving the previous value.
                    if (e.getCause() instanceof CertificateException) {
                        result[0] = 60;
                    }
                }
                // A connection closed early or a low-level socket errno failure is treated as
                // transient and requested again.
                if (e instanceof EOFException) {
                    repeat = true;
                }
                // The cause is matched by class name, so this check does not depend on that class
                // being available to compile against.
                if (e instanceof SocketException && e.getCause() != null && e.getCause().getClass().getName().equals("libcore.io.ErrnoException")) {
                    repeat = true;
                }

                appendErrorMessage(sbErr, e, url);
            }
        } catch (RuntimeException e) {

            // Runtime failures, such as a network call on the main thread or a malformed header
            // array, are reported as error text and never retried.
            appendErrorMessage(sbErr, e, url);

            // the message box is only shown on the main thread
            if (Looper.myLooper() == Looper.getMainLooper() &&
                    !(sbErr.length() > 0 && sbErr.toString().startsWith(INTERNAL_ERROR_PREFIX))) {
                // The activity comes from the current task's state, if one exists; without it,
                // only the error text remains.
                MobileTogetherActivityBase activity = MobileTogetherActivityBase.m_Task != null && MobileTogetherActivityBase.m_Task.state != null
                        ? MobileTogetherActivityBase.m_Task.state.activity : null;
                if (activity != null)
                    activity.showMessageBox(sbErr.length() > 0 ? (INTERNAL_ERROR_PREFIX + " (" + sbErr + ")") : INTERNAL_ERROR_PREFIX);
            }
        } finally {

            // The finally block also runs when the redirect branch returns from inside the try.
            closeErrorStream();

            if (connection != null) {
                connection.disconnect();
            }
        }
        // Clearing the field makes a later disconnectConnection call do nothing once this attempt
        // has finished.
        connection = null;
        return repeat;
    }
}
