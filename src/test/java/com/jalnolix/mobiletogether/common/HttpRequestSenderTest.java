/*
 * Tests HttpRequestSender.sendWithRetries against a loopback HttpServer, or a raw ServerSocket
 * where the test writes the HTTP bytes itself. Each test registers a handler, sends one request,
 * then checks three outputs: the error text in err, the status or RESULT_ code in result[0], and
 * the body the engine received, rebuilt by body() from the entries that
 * MobileTogetherAsyncTaskTest.reported() returns. JUnit builds a new instance for each test, so
 * the counter and buffers start empty, and setUp resets the engine stub before every test.
 */
package com.jalnolix.mobiletogether.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import enginestub.ShadowMobileTogetherCoreAPI;

/** HttpRequestSender, which the engine calls for its requests, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestSenderTest {

    /**
     * Bound to port 0 so the system picks a free port; url() reads that port back.
     */
    HttpServer server;
    /**
     * Counts how often a handler ran, which is how the tests see the number of attempts.
     */
    final AtomicInteger requests = new AtomicInteger();
    final StringBuilder sb = new StringBuilder(), err = new StringBuilder();
    /**
     * One-element out parameter; the sender stores the HTTP status or one of its RESULT_ codes
     * here.
     */
    final int[] result = new int[1];

    @Before
    public void setUp() throws Exception {
        MobileTogetherActivityBase.s_m_oApplicationContext = RuntimeEnvironment.getApplication();
        // Clears what body() reads, so it holds only this test's reports; the redirect test resets
        // again between its two sends for the same reason.
        ShadowMobileTogetherCoreAPI.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The response body as the engine got it, chunk by chunk. */
    static String body() {
        StringBuilder b = new StringBuilder();
        // Keeps only entries that start with "response " and drops those 9 characters, so
        // "response abc" adds "abc".
        for (String r : MobileTogetherAsyncTaskTest.reported())
            if (r.startsWith("response "))
                b.append(r.substring(9));
        return b.toString();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void send(String url) {
        // POST with no token, no extra headers, a 45 s timeout and the body "{}".
        new HttpRequestSender().sendWithRetries("POST", null, url, null, 45, "{}".getBytes(StandardCharsets.UTF_8), sb, err, result);
    }

    static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray so that the gzip trailer is written;
        // without it even the whole answer would be cut.
        try (GZIPOutputStream z = new GZIPOutputStream(b)) {
            z.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    @Test
    public void aBrokenGzipBodyIsTriedAgainAndTheWholeOneReachesTheEngineDecoded() throws Exception {
        byte[] whole = gzip("{\"page\":\"Thanks\"}");
        server.createContext("/", ex -> {
            // the first two answers break off inside the gzip stream
            byte[] b = requests.incrementAndGet() < 3 ? Arrays.copyOf(whole, whole.length / 2) : whole;
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            // The declared length matches the cut array, so the HTTP framing stays complete and
            // only the gzip stream inside it is broken.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        send(url("/enginestub/submit"));
        // Two failed attempts and a third that succeeds.
        assertEquals(3, requests.get());
        assertEquals("", err.toString());
        assertEquals(200, result[0]);
        // Only the ending is checked, which allows for anything reported before the whole body.
        assertTrue(body(), body().endsWith("{\"page\":\"Thanks\"}"));
    }

    @Test
    public void aChunkedBodyReachesTheEngineWhole() throws Exception {
        StringBuilder expected = new StringBuilder();
        // A raw socket lets the test write the chunked framing by hand, flushing after each chunk.
        try (ServerSocket raw = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try (Socket s = raw.accept()) {
                    // Reads the request once and ignores it, so the answer is sent after the
                    // request has arrived.
                    s.getInputStream().read(new byte[65536]);
                    OutputStream out = s.getOutputStream();
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    for (int i = 0; i < 5; i++) {
                        byte[] chunk = new byte[5000];
                        Arrays.fill(chunk, (byte) ('a' + i));
                        // The chunk size is written in hex, so 5000 becomes "1388".
                        out.write((Integer.toHexString(chunk.length) + "\r\n").getBytes(StandardCharsets.US_ASCII));
                        out.write(chunk);
                        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                    }
                    // A zero-length chunk and an empty line end the chunked body.
                    out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            t.start();
            for (int i = 0; i < 5; i++)
                expected.append(String.valueOf((char) ('a' + i)).repeat(5000));
            send("http://127.0.0.1:" + raw.getLocalPort() + "/enginestub/submit");
            // Waits for the server thread before the try block closes the listening socket.
            t.join();
        }
        assertEquals("", err.toString());
        assertEquals(expected.toString(), body());
    }

    @Test
    public void aPutCarriesItsBodyAndA201AnswerIsReadAsSuccess() throws Exception {
        server.createContext("/", ex -> {
            // Echoes the method and the body it received, so the test can see both reached the
            // server.
            byte[] b = (ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(201, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        new HttpRequestSender().sendWithRetries("PUT", null, url("/members/4"), null, 45, "{\"name\":\"Ines\"}".getBytes(StandardCharsets.UTF_8), sb, err, result);
        assertEquals("", err.toString());
        // The 201 passes through as the result with no error text.
        assertEquals(201, result[0]);
        assertEquals("PUT {\"name\":\"Ines\"}", body());
    }

    /** A redirect on the same host carries the token, the headers and the body; one to another host none of them. */
    @Test
    public void aRedirectToAnotherHostCarriesNoTokenHeadersOrBody() throws Exception {
        server.createContext("/", ex -> {
            // getFirst gives null for a missing header, which shows up as the word "null" in the
            // echo.
            byte[] b = (ex.getRequestHeaders().getFirst("Jalnolix-OpaqueToken") + " " + ex.getRequestHeaders().getFirst("Authorization")
                    + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.createContext("/moved", ex -> {
            // The Location comes from the query, so "/moved?/stored" redirects to the relative
            // path "/stored" on the same host.
            ex.getResponseHeaders().add("Location", ex.getRequestURI().getQuery());
            // A length of -1 sends the 302 with no body.
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        String[] header = {"Authorization", "Basic cm9zYTpwdw=="};
        new HttpRequestSender().sendWithRetries("POST", "t1", url("/moved?/stored"), header, 45, "{\"a\":1}".getBytes(StandardCharsets.UTF_8), sb, err, result);
        // The token "t1" arrives as the Jalnolix-OpaqueToken header, next to the Authorization
        // header and the body.
        assertEquals("t1 Basic cm9zYTpwdw== {\"a\":1}", body());
        ShadowMobileTogetherCoreAPI.reset();
        String elsewhere = "http://localhost:" + server.getAddress().getPort() + "/stored";
        new HttpRequestSender().sendWithRetries("POST", "t1", url("/moved?" + elsewhere), header, 45, "{\"a\":1}".getBytes(StandardCharsets.UTF_8), sb, err, result);
        assertEquals("", err.toString());
        // No token, no Authorization header and an empty body reached the second host.
        assertEquals("null null ", body());
    }

    @Test
    public void eachFailureGivesItsErrorTextAfterOneAttempt() throws Exception {
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        send(url("/x"));
        // One request only: the 503 is not tried again.
        assertEquals(1, requests.get());
        assertEquals(503, result[0]);
        assertEquals("Cannot connect to " + url("/x") + ". Error 503: Service Unavailable\n", err.toString());
        assertTrue(HttpRequestSender.isLastResponseError());

        int port;
        // Opens a socket and closes it at once, leaving a port that nobody listens on.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        send("http://127.0.0.1:" + port + "/x");
        // err holds only this call's text, so the sender replaces the 503 message from the first
        // call.
        assertEquals("Cannot connect to 127.0.0.1:" + port + ".", err.toString());
        assertEquals(HttpRequestSender.RESULT_CONNECT_FAILED, result[0]);

        // a scoped address with an interface that does not exist: unknown without asking any DNS
        send("http://[::1%nosuchif]:9/x");
        // The address is reported in brackets as given, and no port is shown.
        assertEquals("Unknown host: [::1%nosuchif]", err.toString());
        assertEquals(HttpRequestSender.RESULT_ERROR, result[0]);
    }

    @Test
    public void aServerThatNeverAnswersTimesOutAfterTheLeastTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            long t0 = System.nanoTime();
            // 1 s is asked for; the sender waits at least 10 s
            new HttpRequestSender().sendWithRetries("POST", null, "http://127.0.0.1:" + silent.getLocalPort() + "/x", null, 1, new byte[1], sb, err, result);
            // Integer division truncates, so 10.9 s counts as 10.
            long seconds = (System.nanoTime() - t0) / 1_000_000_000L;
            // Ten seconds is the least the sender waits; the upper bound of 20 catches a wait that
            // goes on far longer.
            assertTrue("waited " + seconds, seconds >= 10 && seconds < 20);
        }
        assertEquals("The connection timed out.", err.toString());
        assertEquals(HttpRequestSender.RESULT_TIMEOUT, result[0]);
    }
}
