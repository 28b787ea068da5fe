/*
 * Runs the network helper against a JDK HttpServer on a free loopback port, whose single handler
 * answers by path: text with extra headers, a 100,000-byte pattern, that pattern gzip-encoded, or
 * a status code taken from a numeric path. The handler records the method, headers and body of
 * every request, so tests can check what the helper sent. Requests run asynchronously, and
 * response(i) waits for the (i+1)th response call, whose arguments are the request id, a code, the
 * body or file path or error text, the response headers as JSON and the URL. One test instead
 * checks connectivity broadcasts.
 */
package com.company.ahxinterface;

import static com.company.ahxinterface.TestHost.await;
import static com.company.ahxinterface.TestHost.config;
import static com.company.ahxinterface.TestHost.idle;
import static com.company.ahxinterface.TestHost.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.company.ahxhost.Engine;
import com.company.ahxhost.HostActivity;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** HTTP requests against a server on 127.0.0.1, and connectivity broadcasts, through the host. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * Byte i of the pattern is (i * 31) mod 251; it is refilled before each test with the same
     * values.
     */
    private static final byte[] BIG = new byte[100_000];
    private HttpServer server;
    private String base;
    /** What the server received: method, request headers and body of each request, in order. */
    private final List<String> methods = new ArrayList<>();
    private final List<Headers> headers = new ArrayList<>();
    private final List<byte[]> bodies = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < BIG.length; i++) BIG[i] = (byte) (i * 31 % 251);
        // Port 0 lets the system pick a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            methods.add(exchange.getRequestMethod());
            headers.add(exchange.getRequestHeaders());
            bodies.add(exchange.getRequestBody().readAllBytes());
            String path = exchange.getRequestURI().getPath();
            Headers out = exchange.getResponseHeaders();
            byte[] body = "fine".getBytes(StandardCharsets.UTF_8);
            int status = 200;
            if (path.equals("/text")) {
                out.add("Content-Type", "text/plain; charset=utf-8");
                out.add("X-Ahx-hash", "abc");
                out.add("X-Ahx-Data-Version", "7");
                body = "héllo".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/big")) {
                body = BIG;
            } else if (path.equals("/gzip")) {
                out.add("Content-Encoding", "gzip");
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) { gz.write(BIG); }
                body = zipped.toByteArray();
            } else if (path.matches("/\\d+")) {
                status = Integer.parseInt(path.substring(1));
                body = status == 503 ? "down for maintenance".getBytes(StandardCharsets.UTF_8) : new byte[0];
            }
            // A length of -1 tells the JDK server that there is no body, which is required for
            // HEAD and for empty bodies.
            boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(status, empty ? -1 : body.length);
            if (!empty) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static List<Object> response(int index) throws InterruptedException {
        return await("onNetworkRequestResponse", index + 1).get(index).args;
    }

    @Test
    public void getAnswersWithBodyOrFile() throws Exception {
        HostActivity host = start(config()).get();
        AHXInterface.setNetworkDelegate(5);
        // No headers, no file, no body and no flags make a plain GET.
        AHXInterface.request(base + "/text", "r1", "", "", "", "", 0);
        List<Object> text = response(0);
        assertEquals(List.of("r1", 0, "héllo"), text.subList(0, 3));
        // The whole header JSON is lowercased, so the lookups work whatever case the names arrive
        // in.
        JSONObject received = new JSONObject(((String) text.get(3)).toLowerCase());
        assertEquals("text/plain; charset=utf-8", received.getString("content-type"));
        assertEquals(List.of("abc", "7"), List.of(received.getString("x-ahx-hash"), received.getString("x-ahx-data-version")));
        assertEquals(base + "/text", text.get(4));

        // A non-empty fourth argument saves the body under the data folder, creating "sub" as
        // needed, and the response gives that path relative to the writable root.
        AHXInterface.request(base + "/big", "r2", "", "sub/big.bin", "", "", 0);
        assertEquals(List.of("r2", 0, "data/sub/big.bin"), response(1).subList(0, 3));
        File stored = new File(host.getFilesDir(), "data/sub/big.bin");
        assertArrayEquals(BIG, Files.readAllBytes(stored.toPath()));
        // A large download reports progress, and the first progress call carries -111.
        assertTrue(Engine.calls("onNetworkRequestProgress").size() > 0);
        assertEquals(-111, Engine.calls("onNetworkRequestProgress").get(0).arg(1));

        // The gzip-encoded response is decoded before it is stored, so the file matches the
        // pattern.
        AHXInterface.request(base + "/gzip", "r3", "", "unzipped.bin", "", "", 0);
        assertEquals(0, response(2).get(1));
        assertArrayEquals(BIG, Files.readAllBytes(new File(host.getFilesDir(), "data/unzipped.bin").toPath()));
    }

    @Test
    public void postBodiesAndMethods() throws Exception {
        start(config());
        AHXInterface.setNetworkDelegate(5);
        // Headers are name@value pairs joined by "|". A body with no flags is posted form-encoded
        // and gzipped: "a=b&c" encodes to "a%3Db%26c", 1+3+1+3+1 = 9 bytes, which is sent as the
        // uncompressed length.
        AHXInterface.request(base + "/form", "p1", "X-One@1|X-Two@2", "", "a=b&c", "", 0);
        // The sixth argument's second field sets the content type, and the gzip-off flag sends the
        // body unchanged.
        AHXInterface.request(base + "/raw", "p2", "", "", "{\"k\":1}", "|application/json", AHXCodes.REQUEST_GZIP_OFF);
        // For multipart, the fields are disposition type, part content type and extra disposition
        // text, and the body is wrapped in the boundary named in the header.
        AHXInterface.request(base + "/part", "p3", "", "", "DATA", "form-data|image/png|name=\"f\"",
                AHXCodes.REQUEST_CONTENT_TYPE_MULTIPART | AHXCodes.REQUEST_GZIP_OFF);
        AHXInterface.request(base + "/head", "p4", "", "", "", "", AHXCodes.REQUEST_METHOD_HEAD);
        List<String> order = new ArrayList<>();
        // Responses arrive in request order.
        for (int i = 0; i < 4; i++) order.add((String) response(i).get(0));
        assertEquals(List.of("p1", "p2", "p3", "p4"), order);

        // Every request with a body is posted, and the HEAD flag sends HEAD.
        assertEquals(List.of("POST", "POST", "POST", "HEAD"), methods);
        Headers form = headers.get(0);
        assertEquals("gzip", form.getFirst("Content-Encoding"));
        assertEquals("9", form.getFirst("X-Uncompressed-Content-Length"));
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", form.getFirst("Content-Type"));
        assertEquals(List.of("1", "2"), List.of(form.getFirst("X-One"), form.getFirst("X-Two")));
        assertEquals("a%3Db%26c", new String(new GZIPInputStream(new ByteArrayInputStream(bodies.get(0))).readAllBytes()));

        assertEquals(null, headers.get(1).getFirst("Content-Encoding"));
        assertEquals("application/json", headers.get(1).getFirst("Content-Type"));
        assertEquals("{\"k\":1}", new String(bodies.get(1)));

        assertEquals("multipart/form-data; boundary=Dr3YxCpK", headers.get(2).getFirst("Content-Type"));
        assertEquals("\r\n--Dr3YxCpK\r\nContent-Disposition: form-data; name=\"f\"\r\nContent-Type: image/png\r\n\r\n"
                + "DATA\r\n--Dr3YxCpK--\r\n", new String(bodies.get(2)));
    }

    @Test
    public void statusCodesAndErrors() throws Exception {
        start(config());
        AHXInterface.setNetworkDelegate(5);
        int closedPort;
        // Closing the socket after binding leaves a loopback port with no listener, so connecting
        // to it should be refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        AHXInterface.request(base + "/304", "s1", "", "", "", "", 0);
        AHXInterface.request(base + "/503", "s2", "", "", "", "", 0);
        AHXInterface.request(base + "/404", "s3", "", "", "", "", 0);
        AHXInterface.request("http://127.0.0.1:" + closedPort + "/", "s4", "", "", "", "", 0);

        // 304 and 503 report the negated status, and 503 also passes its body. Other failures, a
        // 404 or a refused connection, report -110 with the error text.
        assertEquals(List.of("s1", -304), response(0).subList(0, 2));
        assertEquals(List.of("s2", -503, "down for maintenance"), response(1).subList(0, 3));
        assertEquals(List.of("s3", -110), response(2).subList(0, 2));
        assertTrue(((String) response(2).get(2)).startsWith("Server returned HTTP 404 Not Found"));
        assertEquals(List.of("s4", -110), response(3).subList(0, 2));
        assertTrue(((String) response(3).get(2)).contains("ConnectException"));
    }

    @Test
    public void connectivityChangesReachTheEngineUntilDestroy() throws Exception {
        ActivityController<HostActivity> host = start(config());
        AHXInterface.setNetworkDelegate(5);
        ConnectivityManager cm = (ConnectivityManager) host.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // The first broadcast sees the default active network and reports 1, and the second sees a
        // disconnected Wi-Fi network and reports 0.
        host.get().sendBroadcast(change);
        idle();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        host.get().sendBroadcast(change);
        idle();
        // After destroy the third broadcast adds nothing, so only two state changes are expected.
        host.pause().stop().destroy();
        host.get().sendBroadcast(change);
        idle();

        List<Object> states = new ArrayList<>();
        for (Engine.Call call : Engine.calls("onNetworkStateChange")) states.add(call.arg(0));
        assertEquals(List.of(1, 0), states);
    }
}
