/*
 * Tests the Bgent facade end to end over real HTTP. Each test gets a fresh server on a free port
 * and a fresh default configuration. The server records every request's path and decoded form
 * fields, then answers through whichever portal or resolver function the test has installed. A
 * normal call makes two requests: the portal returns the resolver's address, and Bgent then posts
 * to that address. Tests replace the two functions to force failures and retries.
 */
package com.landavan.tracking.bgentlib.impl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.landavan.tracking.bgentlib.Bgent;
import com.landavan.tracking.bgentlib.Bgent.Result;
import com.landavan.tracking.bgentlib.Bgent.SaveMode;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs Bgent against a server on localhost that plays portal (any path) and resolver (/resolver...).
 * A handler returning null answers 500.
 */
public class BgentServiceTest {

    /**
     * Normal saves send this code to the portal as the path below /agent/, so the expected portal
     * path is "/agent/" followed by it.
     */
    private static final String FULL_CODE = "1111.2222.A123.9999/10001";
    /**
     * It mixes non-ASCII text, quotes and slashes, to check that the resolver receives exactly
     * this string after the server decodes it.
     */
    private static final String DATA = "{\"环节\":\"物流\",\"时间\":\"2015/11/31\",\"Lon\":120.23232}";

    private HttpServer server;
    private String base;
    /**
     * Both lists are synchronized because the server's handler thread appends to them while the
     * test thread reads them.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * By default the portal answers success and names this server's own /resolver as the address
     * in data.
     */
    private BiFunction<String, Map<String, String>, String> portal =
            (path, p) -> "{\"success\":true,\"data\":\"" + base + "/resolver\"}";
    /**
     * A save carries Data and gets a bare success; a query has no Data and gets data true.
     */
    private BiFunction<String, Map<String, String>, String> resolver =
            (path, p) -> p.containsKey("Data") ? "{\"success\":true}" : "{\"success\":true,\"data\":true}";

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system choose a free port, so base must be read from the server after
        // it is created.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            // Each pair is split at its first '=' only, so an '=' inside a value stays in that
            // value; values are then URL-decoded.
            for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(kv[0], URLDecoder.decode(kv[1], UTF_8));
            }
            paths.add(path);
            requests.add(params);
            String reply = (path.startsWith("/resolver") ? resolver : portal).apply(path, params);
            byte[] body = reply == null ? new byte[0] : reply.getBytes(UTF_8);
            // A length of -1 tells HttpServer there is no body, which matches the empty array
            // written next.
            ex.sendResponseHeaders(reply == null ? 500 : 200, reply == null ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The configuration is set again before every test because tests change it through the
        // static Bgent.
        Bgent.setConfig(base + "/agent");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Result save() {
        return Bgent.saveTracking("11111", FULL_CODE, "足迹", SaveMode.LIST, DATA);
    }

    /**
     * In the normal flow the last request is the resolver call.
     */
    private Map<String, String> last() {
        return requests.get(requests.size() - 1);
    }

    @Test
    public void saveReachesTheResolverWithTheOriginalData() {
        Result result = save();

        assertTrue(result.Message, result.Success);
        // Exactly two requests are expected: the portal under /agent with the code as path, then
        // the resolver the portal named.
        assertEquals(List.of("/agent/" + FULL_CODE, "/resolver"), paths);
        assertEquals("update", requests.get(0).get("Oper"));
        assertEquals("11111", last().get("AuthenticationCode"));
        assertEquals(FULL_CODE, last().get("FullCode"));
        assertEquals("足迹", last().get("FieldName"));
        // LIST is sent as "2" and SINGLE as "1", and a null field name goes out as an empty
        // string.
        assertEquals("2", last().get("SaveMode"));
        assertEquals(DATA, last().get("Data"));

        assertTrue(Bgent.saveTracking("11111", FULL_CODE, null, SaveMode.SINGLE, DATA).Success);
        assertEquals("1", last().get("SaveMode"));
        assertEquals("", last().get("FieldName"));
    }

    @Test
    public void queryExistsReturnsTheResolversFlagForTheUrlsLastTwoSegments() {
        // The resolver answers with whether FullCode is "A/1", so the B/1 query below must give
        // FALSE.
        resolver = (path, p) -> "{\"success\":true,\"data\":" + p.get("FullCode").equals("A/1") + "}";

        // The last two path segments of the URL, "A/1", become both the portal path and the
        // FullCode.
        Result found = Bgent.queryExists("http://host:1/x/A/1", "11111");
        assertTrue(found.Message, found.Success);
        assertEquals(Boolean.TRUE, found.Data);
        assertEquals(List.of("/agent/A/1", "/resolver"), paths);
        assertEquals("query", requests.get(0).get("Oper"));

        assertEquals(Boolean.FALSE, Bgent.queryExists("http://host:1/x/B/1", "11111").Data);
    }

    @Test
    public void setConfigNormalizesTheAddressToEndInAgent() {
        // All four forms must end up at /t/agent/..., so the address is lower-cased, a trailing
        // slash is dropped and /agent is kept or appended.
        for (String url : new String[] {"/T/agent", "/T/AGENT/", "/T/", "/T"}) {
            paths.clear();
            Bgent.setConfig("http://LOCALHOST:" + server.getAddress().getPort() + url);
            assertTrue(url, save().Success);
            assertEquals(url, "/t/agent/" + FULL_CODE, paths.get(0));
        }
    }

    @Test
    public void invalidAddressThrowsAndKeepsThePreviousOne() {
        // None of these is http or https with a host and valid syntax; afterwards save() still
        // reaches /agent, so the address from startServer was kept.
        for (String url : new String[] {null, "localhost/agent", "ftp://localhost/agent", "http:///agent", "http://a b"})
            assertThrows(url, IllegalArgumentException.class, () -> Bgent.setConfig(url));

        assertTrue(save().Success);
        assertEquals("/agent/" + FULL_CODE, paths.get(0));
    }

    @Test
    public void saveFailsWithoutConfigOrWithANullArgument() {
        // A BgentService with no configuration throws, whereas Bgent reports null arguments as a
        // failed Result whose message is "ExceptionType:message".
        assertThrows(IllegalStateException.class,
                () -> new BgentService().saveTracking("11111", FULL_CODE, "", SaveMode.LIST, DATA));

        assertEquals("IllegalArgumentException:the dataCode cannot be null!",
                Bgent.saveTracking(null, FULL_CODE, "", SaveMode.LIST, DATA).Message);
        assertEquals("IllegalArgumentException:the fullCode cannot be null!",
                Bgent.saveTracking("11111", null, "", SaveMode.LIST, DATA).Message);
        assertEquals("IllegalArgumentException:the saveMode cannot be null!",
                Bgent.saveTracking("11111", FULL_CODE, "", null, DATA).Message);
        Result result = Bgent.saveTracking("11111", FULL_CODE, "", SaveMode.LIST, null);
        assertFalse(result.Success);
        assertEquals("IllegalArgumentException:the data cannot be null!", result.Message);
        // Argument checks happen before any request is sent.
        assertTrue(paths.isEmpty());
    }

    @Test
    public void failingPortalIsAskedOnceMoreWithUseUrl() {
        // The default portal is captured into a local, because a lambda that named the portal
        // field would call itself after the reassignment below.
        BiFunction<String, Map<String, String>, String> namesResolver = portal;
        // The failures are a 500, success false, a missing success flag, unparseable text and
        // blank data; each must trigger a second portal call with UseURL=true, making three
        // requests in all.
        for (String failure : new String[] {null, "{\"success\":false,\"message\":\"no\"}",
                "{\"data\":\"" + base + "/resolver\"}", "not json", "{\"success\":true,\"data\":\" \"}"}) {
            paths.clear();
            requests.clear();
            portal = (path, p) -> p.containsKey("UseURL") ? namesResolver.apply(path, p) : failure;
            assertTrue(failure, save().Success);
            assertEquals(failure, 3, paths.size());
            assertFalse(requests.get(0).containsKey("UseURL"));
            assertEquals("true", requests.get(1).get("UseURL"));
        }

        // When both attempts fail, the save message carries both portal messages, while the query
        // message must contain the second one.
        portal = (path, p) -> "{\"success\":false,\"message\":\"" + (p.containsKey("UseURL") ? "proxy" : "direct") + "\"}";
        Result saved = save();
        assertFalse(saved.Success);
        assertTrue(saved.Message, saved.Message.contains("direct") && saved.Message.contains("proxy"));
        Result queried = Bgent.queryExists("http://host/" + FULL_CODE, "11111");
        assertFalse(queried.Success);
        assertTrue(queried.Message, queried.Message.contains("proxy"));

        portal = (path, p) -> null;
        // An empty 500 reply must give a message that names the non-200 status.
        assertTrue(save().Message.contains("返回码非200"));
    }

    @Test
    public void unreachablePortalFailsBothAttempts() throws IOException {
        int closedPort;
        // Binding and closing a socket yields a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Bgent.setConfig("http://localhost:" + closedPort + "/agent");

        Result result = save();
        assertFalse(result.Success);
        // Both attempts fail, and the message must number each error, 1 and 2, with its connection
        // error text.
        assertTrue(result.Message, result.Message.contains("1，Connection refused")
                && result.Message.contains("2，Connection refused"));
    }

    @Test
    public void failingResolverIsRetriedThroughThePortalWithUseUrl() {
        // The portal names a different resolver path depending on whether UseURL was sent.
        portal = (path, p) -> "{\"success\":true,\"data\":\"" + base
                + (p.containsKey("UseURL") ? "/resolver/proxy" : "/resolver/direct") + "\"}";
        BiFunction<String, Map<String, String>, String> answers = resolver;
        // Only the direct resolver answers 500, so success means Bgent went back to the portal
        // with UseURL and posted the data to the proxy path.
        resolver = (path, p) -> path.endsWith("direct") ? null : answers.apply(path, p);

        assertTrue(save().Success);
        assertEquals("/resolver/proxy", paths.get(paths.size() - 1));
        assertEquals(DATA, last().get("Data"));

        Result queried = Bgent.queryExists("http://host/" + FULL_CODE, "11111");
        assertTrue(queried.Success);
        assertEquals(Boolean.TRUE, queried.Data);
    }

    @Test
    public void queryOnAUrlWithFewerThanTwoSegmentsFails() {
        // A single segment cannot supply two path parts, so the query fails before any request is
        // sent.
        Result result = Bgent.queryExists("10001", "11111");

        assertFalse(result.Success);
        assertNotNull(result.Message);
        assertTrue(paths.isEmpty());
    }
}
