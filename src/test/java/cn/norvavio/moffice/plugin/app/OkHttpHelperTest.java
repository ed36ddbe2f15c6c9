/*
 * Tests OkHttpHelper against a local HttpServer on a free loopback port. The server records each
 * request as method, Content-Type, X-Test header and body joined by "|", and answers "answer" with
 * status 500 for /fail and 200 otherwise. request() builds a Request with two form parameters and
 * two headers, one of them null. The sync test checks the POST and PUT forms, the headers and the
 * response fields. The async tests check which handler calls happen, that an error response is
 * closed, and what a HEAD sends.
 */
package cn.norvavio.moffice.plugin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.norvavio.moffice.open.sdk.interf.IRequestHandler;
import cn.norvavio.moffice.open.sdk.interf.IResponse;
import cn.norvavio.moffice.open.sdk.interf.Request;
import cn.norvavio.moffice.open.sdk.interf.RequestType;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OkHttpHelperTest {

    private HttpServer server;
    private String base;
    /** method, content type, header X-Test and body of each request received */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "|" + exchange.getRequestHeaders().getFirst("X-Test") + "|" + new String(body, StandardCharsets.UTF_8));
            // Only the path /fail gets 500, which drives the failure cases of both the sync and
            // the async tests.
            int code = exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200;
            byte[] answer = "answer".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, answer.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Request request(RequestType type, String path) {
        Request request = new Request();
        request.setRequestType(type);
        request.setUrl(base + path);
        // A LinkedHashMap keeps a=1 before b, so the sent body can be compared as an exact string.
        request.mParams = new LinkedHashMap<>();
        request.mParams.put("a", "1");
        request.mParams.put("b", "x y");
        request.mHeaders = new LinkedHashMap<>();
        request.mHeaders.put("X-Test", "v");
        // A header whose value is null. The request must still go through, and the record shows
        // X-Test only.
        request.mHeaders.put("X-Null", null);
        return request;
    }

    @Test
    public void postAndPutSendTheirFormsAndHeaders() throws Exception {
        OkHttpHelper helper = new OkHttpHelper();
        IResponse post = helper.connect(request(RequestType.POST, "/sign"));
        assertTrue(post.isSuccess());
        assertEquals(200, post.getHttpCode());
        // 6 is the byte length of "answer".
        assertEquals(6, post.getContentLength());
        assertEquals("answer", post.getResult());
        post.close();
        helper.connect(request(RequestType.PUT, "/put")).close();

        // The two methods encode differently. POST declares charset=utf-8 and sends the space as
        // +, while PUT has no charset and sends the space as %20.
        assertEquals("POST|application/x-www-form-urlencoded;charset=utf-8|v|a=1&b=x+y", received.get(0));
        assertEquals("PUT|application/x-www-form-urlencoded|v|a=1&b=x%20y", received.get(1));

        IResponse failed = helper.connect(request(RequestType.GET, "/fail"));
        assertFalse(failed.isSuccess());
        assertEquals(500, failed.getHttpCode());
        failed.close();
    }

    @Test
    public void asyncErrorCodeGoesToRequestErrorAndClosesTheResponse() throws Exception {
        // Evicting first leaves the pool empty, so the one idle connection counted afterwards is
        // the one this request used.
        OkHttpHelper.getClient().connectionPool().evictAll();
        assertEquals(List.of("start", "error"), asyncRun(request(RequestType.GET, "/fail")));
        assertEquals("http error, error code is 500", asyncError.getMessage());
        // A status error carries the code in its message, 500 here, and has no cause.
        assertNull(asyncError.getCause());
        // a closed response hands its connection back to the pool as idle
        assertEquals(1, OkHttpHelper.getClient().connectionPool().idleConnectionCount());
    }

    /** the error that the last async request ended with */
    private Exception asyncError;

    /** runs one async request and waits for its end; gives the handler calls it saw */
    private List<String> asyncRun(Request request) throws Exception {
        // Either requestFinish or requestError counts the latch down, so the wait ends at
        // whichever comes. After 10 seconds without either, await returns false and the assertion
        // fails.
        CountDownLatch done = new CountDownLatch(1);
        List<String> calls = new CopyOnWriteArrayList<>();
        new OkHttpHelper().asyncConnect(request, new IRequestHandler() {
            @Override
            public void startRequest(Request request) {
                calls.add("start");
            }

            @Override
            public void requestFinish(Request request, IResponse response) {
                calls.add("finish");
                done.countDown();
            }

            @Override
            public void requestError(Request request, Exception e) {
                calls.add("error");
                asyncError = e;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return calls;
    }

    @Test
    public void asyncHeadIsSentAsHead() throws Exception {
        asyncRun(request(RequestType.HEAD, "/file"));
        // HEAD sends no Content-Type and no body, so the record reads HEAD|null|v| with an empty
        // body field.
        assertEquals("HEAD|null|v|", received.get(0));
    }
}
