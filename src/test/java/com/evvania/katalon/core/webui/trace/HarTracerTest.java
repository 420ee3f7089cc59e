/*
 * Tests the network tracer, which attaches to the browser for a trace session and writes one JSON
 * object per line to the session's network file, plus captured response bodies into its resources
 * folder. Pages come from the base class's PAGES map or from handlers added to its HTTP server.
 * After the browser acts, each test waits with awaitIdle or by polling the file, then checks HAR
 * fields such as query strings, statuses, body hashes and failures. stopAndFlush ends recording,
 * and a later session writes only to its own file.
 */
package com.evvania.katalon.core.webui.trace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.evvania.katalon.core.trace.TraceUtils;
import com.evvania.katalon.core.webui.BrowserTestBase;
import com.google.gson.Gson;

class HarTracerTest extends BrowserTestBase {

    /**
     * Known bodies whose SHA-1 names and stored bytes are checked later.
     */
    private static final String SVG = "<svg xmlns='http://www.w3.org/2000/svg' width='10' height='10'/>";

    private static final String CSS = "body { color: #123456; }";

    /** The network file's lines, once it holds at least the given number. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> lines(TraceSession session, int atLeast) throws Exception {
        // Polls every 100 ms for up to 100 tries, about ten seconds, then returns whatever it has
        // even if short, so the caller's size assertion reports the gap; a missing file counts as
        // no lines.
        for (int tries = 1;; tries++) {
            Thread.sleep(100);
            List<Map<String, Object>> lines = new ArrayList<>();
            if (session.getNetworkFile().exists()) {
                for (String line : Files.readAllLines(session.getNetworkFile().toPath())) {
                    lines.add(new Gson().fromJson(line, Map.class));
                }
            }
            if (lines.size() >= atLeast || tries == 100) {
                return lines;
            }
        }
    }

    /** The request of the resource line whose URL contains the text. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> resource(List<Map<String, Object>> lines, String urlPart) {
        // Matches by substring, so "/data" also finds "/at-once/data?a=1&b=x+y"; the first match
        // wins, and the error lists every line.
        return lines.stream().filter(line -> "resource".equals(line.get("type")))
                .map(line -> (Map<String, Object>) line.get("resource"))
                .filter(har -> ((Map<String, Object>) har.get("request")).get("url").toString().contains(urlPart))
                .findFirst().orElseThrow(() -> new AssertionError(urlPart + " not in " + lines));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> part(Map<String, Object> har, String key) {
        // Unchecked cast of one nested JSON object; null when the key is absent.
        return (Map<String, Object>) har.get(key);
    }

    @Test
    void recordsRequestsAndBodiesUntilStopped() throws Exception {
        // Served without pauses, so the browser's events for these requests come in any order.
        PAGES.put("/at-once/style.css", new String[] { "text/css", CSS });
        PAGES.put("/at-once/icon.svg", new String[] { "image/svg+xml", SVG });
        PAGES.put("/at-once/data", new String[] { "application/json", "{\"ok\":true}" });
        // The icon is a data: URL, so the browser makes no favicon request that would add lines to
        // the count.
        String html = "<!DOCTYPE html><html><head><link rel='icon' href='data:,'>"
                + "<link rel='stylesheet' href='/at-once/style.css'></head><body><img src='/at-once/icon.svg'></body></html>";
        PAGES.put("/at-once/traced.html", new String[] { "text/html", html });
        TraceSession session = new TraceSession(projectDir.resolve("trace").toFile());
        assertTrue(HarTracer.attachIfNeeded(session));

        driver.get(url("/at-once/traced.html"));
        driver.executeAsyncScript("var done = arguments[0];"
                + "Promise.allSettled([fetch('/at-once/data?a=1&b=x+y', {method: 'POST', body: 'hello'}),"
                + " fetch('/at-once/fail')]).then(() => done());");
        HarTracer.awaitIdle(5000);
        // Ten lines: one resource and one resource-snapshot for each of the page, style sheet,
        // image, POST and failing fetch.
        List<Map<String, Object>> lines = lines(session, 10);
        assertEquals(10, lines.size());
        assertEquals(5, lines.stream().filter(line -> "resource-snapshot".equals(line.get("type"))).count());
        assertEquals(5, lines.stream().filter(line -> session.getContextId().equals(line.get("contextId"))).count());

        for (String[] body : new String[][] { { "/traced.html", html, "html" }, { "/style.css", CSS, "css" },
                { "/icon.svg", SVG, "svg" } }) {
            byte[] bytes = body[1].getBytes(StandardCharsets.UTF_8);
            // A body file is named by the SHA-1 hex of its bytes plus a type extension; the HAR
            // refers to that name in content._sha1, and the file holds exactly those bytes.
            String name = TraceUtils.sha1Hex(bytes) + "." + body[2];
            assertEquals(name, part(part(resource(lines, body[0]), "response"), "content").get("_sha1"));
            assertArrayEquals(bytes, Files.readAllBytes(new File(session.getResourcesDir(), name).toPath()));
        }
        Map<String, Object> post = part(resource(lines, "/data"), "request");
        assertEquals("POST", post.get("method"));
        assertEquals("hello", part(post, "postData").get("text"));
        // The query string is decoded, so "b=x+y" becomes value "x y".
        assertEquals(List.of(Map.of("name", "a", "value", "1"), Map.of("name", "b", "value", "x y")),
                post.get("queryString"));
        // The request to the unregistered /at-once/fail path is marked failed in its response.
        assertEquals(true, part(resource(lines, "/fail"), "response").get("_failed"));
        Map<String, String> methodsAndTypes = new HashMap<>();
        for (Map<String, Object> line : lines) {
            if ("resource".equals(line.get("type"))) {
                Map<String, Object> har = part(line, "resource");
                // URLs are made relative to the server so the expected map stays independent of
                // the port.
                methodsAndTypes.put(part(har, "request").get("url").toString().replace(url(""), ""),
                        part(har, "request").get("method") + " " + part(part(har, "response"), "content").get("mimeType"));
                for (String side : new String[] { "request", "response" }) {
                    Object httpVersion = part(har, side).get("httpVersion");
                    // The HTTP version must be a single token such as "HTTP/1.1" on both request
                    // and response.
                    assertTrue(httpVersion.toString().matches("[\\w./]+"), side + ": " + httpVersion);
                }
            }
        }
        assertEquals(Map.of("/at-once/traced.html", "GET text/html", "/at-once/style.css", "GET text/css",
                "/at-once/icon.svg", "GET image/svg+xml", "/at-once/data?a=1&b=x+y", "POST application/json",
                "/at-once/fail", "GET application/octet-stream"), methodsAndTypes);

        HarTracer.stopAndFlush(5000);
        // Loaded after stopping, so it must reach neither session's file.
        driver.get(url("/at-once/traced.html"));
        TraceSession next = new TraceSession(projectDir.resolve("next").toFile());
        assertTrue(HarTracer.attachIfNeeded(next));
        driver.get(url("/at-once/traced.html"));
        // Six lines: a resource and a snapshot for the page, its style sheet and its image.
        assertEquals(6, lines(next, 6).size());
        HarTracer.stopAndFlush(5000);
        // The first session still has its ten lines, so nothing recorded after the stop leaked
        // into it.
        assertEquals(10, lines(session, 0).size());
    }

    @Test
    void recordsEachRedirectHopAndReFetchesOnlyIdempotentRequestsInTime() throws Exception {
        CountDownLatch testEnd = new CountDownLatch(1);
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        // Every answer has an empty body; a style sheet's second request, a re-fetch, gets none until
        // the test ends.
        server.createContext("/empty/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The request body is read before replying, so the POST is fully received.
            exchange.getRequestBody().readAllBytes();
            pause();
            if (hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet() > 1 && path.endsWith(".css")) {
                try {
                    testEnd.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".css") ? "text/css" : "application/json");
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.createContext("/moved", exchange -> {
            pause();
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.getResponseHeaders().set("Location", "/landing.html?to=2");
            // A 302 with no body that sends the browser on to the landing page, which links the
            // blocking style sheet.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        PAGES.put("/landing.html", new String[] { "text/html", "<!DOCTYPE html><html><head><link rel='icon' href='data:,'>"
                + "<link rel='stylesheet' href='/empty/style.css'></head><body>Landed</body></html>" });
        TraceSession session = new TraceSession(projectDir.resolve("trace").toFile());
        try {
            assertTrue(HarTracer.attachIfNeeded(session));
            driver.get(url("/moved?from=1"));
            driver.executeAsyncScript("var done = arguments[0];"
                    + "fetch('/empty/saved.json', {method: 'POST', body: 'once'}).then(r => r.text()).then(() => done());");
            // Eight lines: the redirect hop, the landing page, the style sheet and the POST, each
            // with a snapshot.
            List<Map<String, Object>> lines = lines(session, 8);

            Map<String, Object> hop = resource(lines, "/moved");
            assertEquals(List.of(Map.of("name", "from", "value", "1")), part(hop, "request").get("queryString"));
            assertEquals(302.0, part(hop, "response").get("status"));
            assertEquals("/landing.html?to=2", part(hop, "response").get("redirectURL"));
            // The redirect hop has no stored body, so it has no _sha1.
            assertNull(part(part(hop, "response"), "content").get("_sha1"));
            Map<String, Object> landing = resource(lines, "/landing.html");
            assertEquals(List.of(Map.of("name", "to", "value", "2")), part(landing, "request").get("queryString"));
            assertEquals(200.0, part(landing, "response").get("status"));
            // Written only once the re-fetch of the empty style sheet gives up.
            resource(lines, "/empty/style.css");
            // The POST was requested only once; unlike the style sheet's GET, it was not fetched
            // again.
            assertEquals(1, hits.get("/empty/saved.json").get());
        } finally {
            // Releases the held handler and stops the tracer without waiting, even when an
            // assertion fails.
            testEnd.countDown();
            HarTracer.stopAndFlush(0);
        }
    }
}
