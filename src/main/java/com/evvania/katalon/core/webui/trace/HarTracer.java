/*
 * Records the browser's network traffic as HAR-style entries built from Chrome DevTools Protocol
 * Network events received through Selenium, and appends them as JSON lines to the trace session's
 * network file. attachIfNeeded enables the Network domain, disables the cache and registers six
 * listeners that share one static State; each handler is synchronized on the class and keeps one
 * EntryState per request id. Request and response events fill that entry, then a loadingFinished
 * or loadingFailed removes it and writes a resource-snapshot line and a resource line, storing
 * captured bodies under content-hash file names. awaitIdle waits for the map to drain, and
 * stopAndFlush detaches.
 */
package com.evvania.katalon.core.webui.trace;

import com.evvania.katalon.core.trace.TraceDebug;
import com.evvania.katalon.core.trace.TraceUtils;
import com.evvania.katalon.core.webui.driver.DriverFactory;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.devtools.v147.network.Network;
import org.openqa.selenium.devtools.v147.network.model.LoadingFailed;
import org.openqa.selenium.devtools.v147.network.model.LoadingFinished;
import org.openqa.selenium.devtools.v147.network.model.MonotonicTime;
import org.openqa.selenium.devtools.v147.network.model.Request;
import org.openqa.selenium.devtools.v147.network.model.RequestId;
import org.openqa.selenium.devtools.v147.network.model.RequestWillBeSent;
import org.openqa.selenium.devtools.v147.network.model.RequestWillBeSentExtraInfo;
import org.openqa.selenium.devtools.v147.network.model.ResourceTiming;
import org.openqa.selenium.devtools.v147.network.model.ResourceType;
import org.openqa.selenium.devtools.v147.network.model.Response;
import org.openqa.selenium.devtools.v147.network.model.ResponseReceived;
import org.openqa.selenium.devtools.v147.network.model.ResponseReceivedExtraInfo;
import org.openqa.selenium.devtools.v147.network.model.TimeSinceEpoch;

/**
 * Static-only holder: the private constructor blocks instances, and everything live sits in the
 * single volatile state field, so one State at a time receives events per class loader.
 */
public class HarTracer {
    /**
     * Connect and read timeout of a body re-fetch, so a server that never answers does not hold the
     * listener.
     */
    private static final int REFETCH_TIMEOUT_MS = 5000;

    /**
     * Replaced whole by attachIfNeeded and set to null by stopAndFlush. It is volatile because the
     * public methods read it without the class lock, and each reader copies it into a local first
     * so a concurrent stop cannot null it between the check and the use.
     */
    private static volatile State state;

    /**
     * Mutable record for one request id, from the first event that names it to the finish or
     * failure that writes it. request and response start as HAR-shaped defaults so every handler
     * can put into them without null checks.
     */
    private static final class EntryState {
        Map<String, Object> request = emptyRequest();
        Map<String, Object> response = emptyResponse();
        long startMonotonic = TraceUtils.monotonicMs();
        /**
         * Browser monotonic seconds of requestWillBeSent; -1 means not yet known, which makes
         * totalDuration fall back to local elapsed time.
         */
        double requestTimestampSeconds = -1;
        String startedDateIso = Instant.now().toString();
        String frameId;
        /**
         * The frame id when known, else the session's context id; it becomes the pageref and
         * pageId of the written lines.
         */
        String pageRef;
        String loaderId;
        String resourceType;
        ResourceTiming resourceTiming;
        boolean servedFromCache;
        boolean fromDiskCache;
        boolean fromServiceWorker;
        boolean loadingFailed;
        String failureText;
        /**
         * Byte count taken from loadingFinished, or 0 when that event carries none; set only in
         * handleFinished.
         */
        long encodedDataLength;
        /**
         * Whether requestWillBeSent and responseReceived have been handled for the entry.
         */
        boolean requestSeen;
        /**
         * requestSeen is set only by recordRequest and responseSeen only by recordResponse; the
         * extra-info handlers set neither.
         */
        boolean responseSeen;
        /**
         * A finish or failure handled before the events it needs. It runs again after each of them.
         */
        Runnable pending;
    }

    /**
     * Everything one attachment needs: the DevTools connection the listeners hang on, the session
     * the lines go to, and the in-flight entries. entries is a concurrent map because awaitIdle
     * and stopAndFlush read its size from outside the class lock while the handlers change it.
     */
    private static final class State {
        DevTools devTools;
        TraceSession session;
        Map<String, EntryState> entries = new ConcurrentHashMap<>();
        /**
         * Set true once attachIfNeeded has enabled the Network domain; ensureCacheDisabled, a
         * repeat attach and stopAndFlush all act only when it is true.
         */
        boolean enabled;
    }

    private HarTracer() {
    }

    /**
     * Converts a DevTools header map into HAR's list of name/value objects in the map's iteration
     * order. Keys and values pass through String.valueOf, so a null value becomes the text null.
     * The result is a new mutable list, empty for null or empty input.
     */
    private static List<Map<String, Object>> toHeaderList(Map<?, ?> headers) {
        if (headers == null || headers.isEmpty()) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<?, ?> e : headers.entrySet()) {
            Map<String, Object> h = new LinkedHashMap<>();
            h.put("name", String.valueOf(e.getKey()));
            h.put("value", String.valueOf(e.getValue()));
            list.add(h);
        }
        return list;
    }

    /**
     * Estimates the header block size as name length plus value length plus 4 per header, counting
     * characters rather than encoded bytes and leaving out the request or status line. Example:
     * Host with a.com counts 4 + 5 + 4 = 13. A null or empty list gives -1, HAR's value for
     * unknown.
     */
    private static int headerBytes(List<Map<String, Object>> headers) {
        if (headers == null || headers.isEmpty()) {
            return -1;
        }
        int total = 0;
        for (Map<String, Object> h : headers) {
            String name = h.get("name") != null ? String.valueOf(h.get("name")) : "";
            String value = h.get("value") != null ? String.valueOf(h.get("value")) : "";
            total += name.length() + value.length() + 4; // colon + space + CRLF
        }
        return total;
    }

    /**
     * Splits the raw query on & and each pair at its first =, then URL-decodes both as UTF-8,
     * which also turns + into a space. Example: ?a=1&b=x%20y&c gives a=1, b=x y, and c with an
     * empty value. Any failure, such as a URL that URI rejects or a bad percent escape, yields an
     * empty list instead of an exception.
     */
    private static List<Map<String, Object>> parseQueryString(String url) {
        if (url == null) {
            return new ArrayList<>();
        }
        try {
            URI uri = new URI(url);
            String query = uri.getRawQuery();
            if (query == null || query.isEmpty()) {
                return new ArrayList<>();
            }
            String[] pairs = query.split("&");
            List<Map<String, Object>> list = new ArrayList<>();
            for (String pair : pairs) {
                String[] nv = pair.split("=", 2);
                String name = URLDecoder.decode(nv[0], StandardCharsets.UTF_8.name());
                String value = nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8.name()) : "";
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", name);
                entry.put("value", value);
                list.add(entry);
            }
            return list;
        } catch (Throwable t) {
            return new ArrayList<>();
        }
    }

    /**
     * Reads the first header named cookie in any letter case and splits it on semicolons, each
     * token at its first =. Example: a=1; b gives a=1 and b with an empty value. Values stay raw,
     * with no decoding or unquoting.
     */
    private static List<Map<String, Object>> parseRequestCookies(Map<?, ?> headers) {
        String header = valueFromHeaderMap(headers, "cookie");
        if (header == null || header.isEmpty()) {
            return new ArrayList<>();
        }
        String[] tokens = header.split(";");
        List<Map<String, Object>> cookies = new ArrayList<>();
        for (String token : tokens) {
            String[] nv = token.trim().split("=", 2);
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("name", nv[0]);
            c.put("value", nv.length > 1 ? nv[1] : "");
            cookies.add(c);
        }
        return cookies;
    }

    /**
     * Case-insensitive linear lookup over a raw header map; the first match in iteration order
     * wins, and a missing header or a null value gives null.
     */
    private static String valueFromHeaderMap(Map<?, ?> headers, String name) {
        if (headers == null) {
            return null;
        }
        for (Map.Entry<?, ?> e : headers.entrySet()) {
            if (name.equalsIgnoreCase(String.valueOf(e.getKey()))) {
                Object v = e.getValue();
                return v != null ? v.toString() : null;
            }
        }
        return null;
    }

    /**
     * Picks out headers named set-cookie in any case and parses each one into exactly one cookie
     * map; every other header is skipped. A null or empty list gives an empty list.
     */
    private static List<Map<String, Object>> parseResponseCookies(List<Map<String, Object>> headers) {
        if (headers == null || headers.isEmpty()) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> cookies = new ArrayList<>();
        for (Map<String, Object> h : headers) {
            String name = h.get("name") != null ? String.valueOf(h.get("name")) : "";
            if (!"set-cookie".equalsIgnoreCase(name)) {
                continue;
            }
            String header = h.get("value") != null ? String.valueOf(h.get("value")) : "";
            cookies.add(parseSetCookie(header));
        }
        return cookies;
    }

    /**
     * The first semicolon-separated part is the name=value pair; later parts are attributes
     * matched case-insensitively. path, domain, expires, max-age (stored as maxAge) and samesite
     * keep their raw text, secure and httponly become true, and any other attribute is dropped.
     * Example: id=7; Path=/; HttpOnly gives name id, value 7, path / and httpOnly true. A null or
     * empty header yields empty name and value.
     */
    private static Map<String, Object> parseSetCookie(String header) {
        Map<String, Object> cookie = new LinkedHashMap<>();
        cookie.put("name", "");
        cookie.put("value", "");
        if (header == null || header.isEmpty()) {
            return cookie;
        }
        String[] parts = header.split(";");
        if (parts.length > 0) {
            String[] first = parts[0].trim().split("=", 2);
            cookie.put("name", first[0]);
            cookie.put("value", first.length > 1 ? first[1] : "");
        }
        for (int i = 1; i < parts.length; i++) {
            String attr = parts[i].trim();
            if (attr.isEmpty()) {
                continue;
            }
            String[] kv = attr.split("=", 2);
            String key = kv[0] != null ? kv[0].toLowerCase() : "";
            String value = kv.length > 1 ? kv[1] : "";
            switch (key) {
                case "path":
                    cookie.put("path", value);
                    break;
                case "domain":
                    cookie.put("domain", value);
                    break;
                case "expires":
                    cookie.put("expires", value);
                    break;
                case "max-age":
                    cookie.put("maxAge", value);
                    break;
                case "secure":
                    cookie.put("secure", true);
                    break;
                case "httponly":
                    cookie.put("httpOnly", true);
                    break;
                case "samesite":
                    cookie.put("sameSite", value);
                    break;
                default:
                    break;
            }
        }
        return cookie;
    }

    /**
     * DevTools wall time is epoch seconds with a fraction; multiplying by 1000 and flooring keeps
     * whole milliseconds, so 1.2345 s becomes 1234 ms. A null value falls back to the local clock
     * at the moment of the call.
     */
    private static String isoFrom(TimeSinceEpoch wallTime) {
        if (wallTime == null) {
            return Instant.now().toString();
        }
        double seconds = wallTime.toJson().doubleValue();
        long millis = (long) Math.floor(seconds * 1000d);
        return Instant.ofEpochMilli(millis).toString();
    }

    /**
     * Returns browser monotonic seconds, or -1 when the timestamp is missing, the sentinel that
     * totalDuration tests.
     */
    private static double secondsFrom(MonotonicTime ts) {
        if (ts == null) {
            return -1;
        }
        return ts.toJson().doubleValue();
    }

    /**
     * Builds HAR timings from the response's ResourceTiming, whose fields are millisecond offsets
     * from its request time, and returns them under detail with the overall milliseconds under
     * total. Phases that cannot be derived stay -1. receive then takes up whatever the earlier
     * phases leave of the total: with total 480, dns 10, connect 20, send 5, wait 300 and receive
     * 2, the non-negative phases consume 335, so receive becomes 145. A null event is how
     * handleFailure asks for local elapsed time.
     */
    private static Map<String, Object> timingsFor(EntryState entry, LoadingFinished event) {
        Map<String, Object> timings = new LinkedHashMap<>();
        timings.put("dns", -1);
        timings.put("connect", -1);
        timings.put("ssl", -1);
        timings.put("send", -1);
        timings.put("wait", -1);
        timings.put("receive", -1);

        ResourceTiming rt = entry.resourceTiming;
        if (rt != null) {
            timings.put("dns", duration(rt.getDnsStart(), rt.getDnsEnd()));
            timings.put("connect", duration(rt.getConnectStart(), rt.getConnectEnd()));
            timings.put("ssl", duration(rt.getSslStart(), rt.getSslEnd()));
            timings.put("send", duration(rt.getSendStart(), rt.getSendEnd()));
            // wait runs from the end of sending to the first response header, and receive
            // initially covers only the header span, until the adjustment below.
            timings.put("wait", duration(rt.getSendEnd(), rt.getReceiveHeadersStart()));
            timings.put("receive", duration(rt.getReceiveHeadersStart(), rt.getReceiveHeadersEnd()));
        }

        long total = totalDuration(entry, event);
        long consumed = 0;
        for (String key : new String[]{"dns", "connect", "ssl", "send", "wait"}) {
            Object v = timings.get(key);
            if (v instanceof Number) {
                int iv = ((Number) v).intValue();
                if (iv >= 0) {
                    consumed += iv;
                }
            }
        }
        Object receiveObj = timings.get("receive");
        int receive = receiveObj instanceof Number ? ((Number) receiveObj).intValue() : -1;
        // With no measured receive phase, receive becomes the whole remainder, floored at 0 when
        // the phases already exceed the total.
        if (receive < 0) {
            receive = (int) Math.max(0, total - consumed);
        } else if (total > 0 && consumed + receive < total) {
            receive = (int) Math.max(0, total - consumed);
        }
        timings.put("receive", receive);

        Map<String, Object> pack = new LinkedHashMap<>();
        pack.put("detail", timings);
        pack.put("total", total);
        return pack;
    }

    /**
     * Rounded milliseconds between two offsets. Negative offsets mark phases that did not happen,
     * such as DNS on a reused connection, and any missing, negative or reversed pair gives -1.
     * Example: 12.4 to 30.0 gives 17.6, rounded to 18.
     */
    private static int duration(Number start, Number end) {
        if (start == null || end == null) {
            return -1;
        }
        double s = start.doubleValue();
        double e = end.doubleValue();
        if (s < 0 || e < 0 || e < s) {
            return -1;
        }
        return (int) Math.round(e - s);
    }

    /**
     * Milliseconds from the request timestamp to the loadingFinished timestamp, both in browser
     * monotonic seconds. Example: 100.250 s to 100.730 s gives 480. Without an event, its
     * timestamp or the request's, it falls back to local monotonic time since the entry was last
     * started.
     */
    private static long totalDuration(EntryState entry, LoadingFinished event) {
        if (event == null) {
            return TraceUtils.monotonicMs() - entry.startMonotonic;
        }
        Double finish =
                event.getTimestamp() != null ? Double.valueOf(event.getTimestamp().toJson().doubleValue()) : null;
        if (finish == null || entry.requestTimestampSeconds < 0) {
            return TraceUtils.monotonicMs() - entry.startMonotonic;
        }
        // Clamped at 0 so a finish stamped earlier than the request cannot produce a negative
        // time.
        return (long) Math.max(0d, (finish.doubleValue() - entry.requestTimestampSeconds) * 1000d);
    }

    /**
     * Same lookup as valueFromHeaderMap but over the HAR header list: the first case-insensitive
     * name match wins, and absence or a null value gives null.
     */
    private static String headerValue(List<Map<String, Object>> headers, String name) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }
        for (Map<String, Object> h : headers) {
            String n = h.get("name") != null ? String.valueOf(h.get("name")) : "";
            if (name.equalsIgnoreCase(n)) {
                Object v = h.get("value");
                return v != null ? v.toString() : null;
            }
        }
        return null;
    }

    /**
     * HAR-shaped default for a request no event has filled yet, with -1 sizes meaning unknown. The
     * empty url is the marker recordRequest and recordResponse test before setting a URL.
     */
    private static Map<String, Object> emptyRequest() {
        Map<String, Object> req = new LinkedHashMap<>();
        req.put("method", "GET");
        req.put("url", "");
        req.put("httpVersion", "HTTP/1.1");
        req.put("cookies", new ArrayList<Map<String, Object>>());
        req.put("headers", new ArrayList<Map<String, Object>>());
        req.put("queryString", new ArrayList<Map<String, Object>>());
        req.put("headersSize", -1);
        req.put("bodySize", -1);
        return req;
    }

    /**
     * Status 0 is the marker for no status yet, which handleFinished replaces with the re-fetch
     * status or finally 200. The octet-stream MIME is likewise treated as replaceable by a
     * re-fetch content type, and -1 sizes as unknown.
     */
    private static Map<String, Object> emptyResponse() {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("status", 0);
        resp.put("statusText", "");
        resp.put("httpVersion", "HTTP/1.1");
        resp.put("cookies", new ArrayList<Map<String, Object>>());
        resp.put("headers", new ArrayList<Map<String, Object>>());
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("mimeType", "application/octet-stream");
        content.put("size", -1);
        resp.put("content", content);
        resp.put("redirectURL", "");
        resp.put("headersSize", -1);
        resp.put("bodySize", -1);
        return resp;
    }

    /**
     * Registers one listener per Network event. Each wraps its handler so a thrown error is logged
     * and dropped instead of escaping into DevTools event dispatch, and each gets the State
     * captured here rather than rereading the static field.
     */
    private static void addListeners(State st) {
        DevTools dt = st.devTools;
        dt.addListener(Network.requestWillBeSent(), event -> {
            try {
                recordRequest(st, event);
            } catch (Throwable t) {
                TraceDebug.writeLine("har: requestWillBeSent error " + t.getMessage());
            }
        });
        dt.addListener(Network.requestWillBeSentExtraInfo(), extra -> {
            try {
                applyRequestExtra(st, extra);
            } catch (Throwable t) {
                TraceDebug.writeLine("har: requestExtra error " + t.getMessage());
            }
        });
        dt.addListener(Network.responseReceived(), event -> {
            try {
                recordResponse(st, event);
            } catch (Throwable t) {
                TraceDebug.writeLine("har: responseReceived error " + t.getMessage());
            }
        });
        dt.addListener(Network.responseReceivedExtraInfo(), extra -> {
            try {
                applyResponseExtra(st, extra);
            } catch (Throwable t) {
                TraceDebug.writeLine("har: responseExtra error " + t.getMessage());
            }
        });
        dt.addListener(Network.loadingFinished(), event -> {
            try {
                handleFinished(st, event);
            } catch (Throwable t) {
                TraceDebug.writeLine("har: loadingFinished error " + t.getMessage());
            }
        });
        dt.addListener(Network.loadingFailed(), event -> {
            try {
                handleFailure(st, event);
            } catch (Throwable t) {
                TraceDebug.writeLine("har: loadingFailed error " + t.getMessage());
            }
        });
    }

    /**
     * Fills the entry's request from requestWillBeSent, stamps its start times, frame, loader and
     * page reference, then marks the request seen and replays any finish or failure held in
     * pending. Headers, header size, query string and cookies are set from this event whatever an
     * earlier handler stored; the URL only while still empty.
     */
    private static synchronized void recordRequest(State st, RequestWillBeSent event) {
        String id = event.getRequestId() != null ? event.getRequestId().toString() : null;
        if (id == null || id.isEmpty()) {
            return;
        }
        // A redirect reuses the request id: the hop ends with its redirect response and is written
        // as an entry of its own, and the new URL starts a new one.
        Optional<Response> redirect = event.getRedirectResponse();
        if (redirect.isPresent()) {
            // The synthetic finish carries this event's timestamp and the redirect response's
            // encoded length. Because the id still maps to the old hop's entry, handleFinished
            // removes it, so the computeIfAbsent below creates a fresh entry for the new URL.
            recordResponse(st, new ResponseReceived(event.getRequestId(), event.getLoaderId(), event.getTimestamp(),
                    event.getType().orElse(ResourceType.OTHER), redirect.get(), event.getRedirectHasExtraInfo(),
                    event.getFrameId()));
            handleFinished(st, new LoadingFinished(event.getRequestId(), event.getTimestamp(),
                    redirect.get().getEncodedDataLength()));
        }
        // Every handler creates the entry on demand. An event that arrives after the id was
        // closed therefore starts a new entry that waits for another finish.
        EntryState entry = st.entries.computeIfAbsent(id, k -> new EntryState());
        Map<String, Object> entryReq = entry.request != null ? entry.request : emptyRequest();

        Request req = event.getRequest();
        String url = req.getUrl();
        String currentUrl = entryReq.get("url") != null ? String.valueOf(entryReq.get("url")) : "";
        if (currentUrl.isEmpty()) {
            entryReq.put("url", url);
        }
        String method = req.getMethod();
        if (method != null) {
            entryReq.put("method", method);
        }
        // Keeps a version already copied from a response, else the default HTTP/1.1.
        String httpVersion = (String) entryReq.getOrDefault("httpVersion", "HTTP/1.1");
        entryReq.put("httpVersion", httpVersion);
        // The raw header map is kept because the cookie list and the post body's content type are
        // read from it as well as the HAR header list.
        Map<?, ?> headersMap = req.getHeaders() != null ? req.getHeaders().toJson() : Collections.emptyMap();
        List<Map<String, Object>> headerList = toHeaderList(headersMap);
        entryReq.put("headers", headerList);
        entryReq.put("headersSize", headerBytes(headerList));
        // Parsed from the stored URL rather than this event's, so the query list always matches
        // the URL the entry reports.
        entryReq.put("queryString", parseQueryString((String) entryReq.get("url")));
        entryReq.put("cookies", parseRequestCookies(headersMap));

        // bodySize is the UTF-8 byte length of the post text, so é=1 gives 4; without post data it
        // is 0 rather than -1.
        String postData = req.getPostData().orElse(null);
        if (postData != null) {
            Map<String, Object> post = new LinkedHashMap<>();
            String mime = valueFromHeaderMap(headersMap, "content-type");
            if (mime == null) {
                mime = "application/octet-stream";
            }
            post.put("mimeType", mime);
            post.put("text", postData);
            entryReq.put("postData", post);
            entryReq.put("bodySize", postData.getBytes(StandardCharsets.UTF_8).length);
        } else {
            entryReq.put("bodySize", 0);
        }

        entry.request = entryReq;
        // Restarting the local clock here makes totalDuration's fallback and handleFailure's time
        // measure from this event, not from whichever event first created the entry.
        entry.startMonotonic = TraceUtils.monotonicMs();
        entry.requestTimestampSeconds = secondsFrom(event.getTimestamp());
        entry.startedDateIso = isoFrom(event.getWallTime());
        entry.frameId = event.getFrameId().map(idObj -> idObj.toJson()).orElse(null);
        // pageRef prefers the frame id and falls back to the session's context id.
        entry.pageRef = entry.frameId != null ? entry.frameId : st.session.getContextId();
        entry.loaderId = event.getLoaderId() != null ? event.getLoaderId().toString() : null;
        entry.resourceType = event.getType().map(Object::toString).orElse(null);
        entry.requestSeen = true;
        // A finish or failure handled before this event only stored itself in pending. Running it
        // now lets it write the entry if its other events have arrived; a finish that still lacks
        // its response just stores itself again.
        if (entry.pending != null) {
            entry.pending.run();
        }
    }

    /**
     * When the extra-info event carries headers, they replace the request's headers, header size
     * and cookies; an empty set leaves earlier values alone. It sets no seen flag, so it never
     * releases a pending finish.
     */
    private static synchronized void applyRequestExtra(State st, RequestWillBeSentExtraInfo extra) {
        String id = extra.getRequestId() != null ? extra.getRequestId().toString() : null;
        if (id == null || id.isEmpty()) {
            return;
        }
        EntryState entry = st.entries.computeIfAbsent(id, k -> new EntryState());
        Map<String, Object> req = entry.request != null ? entry.request : emptyRequest();
        Map<?, ?> headersMap = extra.getHeaders() != null ? extra.getHeaders().toJson() : Collections.emptyMap();
        List<Map<String, Object>> headerList = toHeaderList(headersMap);
        if (!headerList.isEmpty()) {
            req.put("headers", headerList);
            req.put("headersSize", headerBytes(headerList));
            req.put("cookies", parseRequestCookies(headersMap));
        }
        entry.request = req;
    }

    /**
     * Merges a response into the entry: status and status text only when meaningful, headers with
     * their cookies, Location and Content-Type only when headers exist, then protocol, transfer
     * size, address, port, cache flags and TLS details. recordRequest also calls it with a
     * response built from a redirect. Afterwards it backfills the request's URL and version, marks
     * the response seen and replays any pending finish.
     */
    private static synchronized void recordResponse(State st, ResponseReceived event) {
        String id = event.getRequestId() != null ? event.getRequestId().toString() : null;
        if (id == null || id.isEmpty()) {
            return;
        }
        EntryState entry = st.entries.computeIfAbsent(id, k -> new EntryState());
        Response resp = event.getResponse();
        Map<String, Object> responseMap = entry.response != null ? entry.response : emptyResponse();
        // Rebuilds content if it is not a map, so the unchecked cast below always receives a map.
        Object contentObj = responseMap.get("content");
        if (!(contentObj instanceof Map)) {
            contentObj = new LinkedHashMap<>();
            ((Map) contentObj).put("mimeType", "application/octet-stream");
            ((Map) contentObj).put("size", -1);
            responseMap.put("content", contentObj);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> content = (Map<String, Object>) contentObj;

        Integer statusVal = resp.getStatus();
        // A status of 0 or less is ignored, leaving any earlier value, such as one from
        // extra-info, in place.
        if (statusVal != null && statusVal.intValue() > 0) {
            responseMap.put("status", statusVal);
        }
        String statusText = resp.getStatusText();
        if (statusText != null && !statusText.isEmpty()) {
            responseMap.put("statusText", statusText);
        }

        Map<?, ?> headersMap = resp.getHeaders() != null ? resp.getHeaders().toJson() : Collections.emptyMap();
        List<Map<String, Object>> headers = toHeaderList(headersMap);
        if (!headers.isEmpty()) {
            responseMap.put("headers", headers);
            responseMap.put("headersSize", headerBytes(headers));
            responseMap.put("cookies", parseResponseCookies(headers));
            // A Location header becomes redirectURL; without one the earlier value, empty by
            // default, stays.
            String redirect = headerValue(headers, "location");
            if (redirect != null) {
                responseMap.put("redirectURL", redirect);
            }
            String ct = headerValue(headers, "content-type");
            if (ct != null && !ct.isEmpty()) {
                content.put("mimeType", ct);
            }
        }

        // The protocol DevTools reports wins; otherwise the stored version, else HTTP/1.1.
        String httpVersion = resp.getProtocol().orElse((String) responseMap.getOrDefault("httpVersion", "HTTP/1.1"));
        responseMap.put("httpVersion", httpVersion);

        // Stored as _transferSize only when non-negative; handleFinished later prefers the count
        // from loadingFinished.
        Long transfer = resp.getEncodedDataLength() != null ? Long.valueOf(resp.getEncodedDataLength().longValue()) : null;
        if (transfer != null && transfer.longValue() >= 0) {
            responseMap.put("_transferSize", transfer);
        }

        // When DevTools omits the address or port, the value already in the map is kept, which may
        // be null.
        responseMap.put("serverIPAddress", resp.getRemoteIPAddress().orElse((String) responseMap.get("serverIPAddress")));
        responseMap.put("_remotePort", resp.getRemotePort().orElse((Integer) responseMap.get("_remotePort")));
        boolean servedFromCache = Boolean.TRUE.equals(resp.getFromDiskCache().orElse(false)) || Boolean.TRUE.equals(resp.getFromServiceWorker().orElse(false));
        responseMap.put("_servedFromCache", servedFromCache);
        // Added only when DevTools supplies security details; the five fields are copied as
        // returned.
        resp.getSecurityDetails().ifPresent(details -> {
            Map<String, Object> sec = new LinkedHashMap<>();
            sec.put("protocol", details.getProtocol());
            sec.put("subjectName", details.getSubjectName());
            sec.put("issuer", details.getIssuer());
            sec.put("validFrom", details.getValidFrom());
            sec.put("validTo", details.getValidTo());
            responseMap.put("_securityDetails", sec);
        });

        entry.response = responseMap;
        Map<String, Object> requestMap = entry.request != null ? entry.request : emptyRequest();
        // When the response is handled before requestWillBeSent, its URL seeds the request, and
        // the later event keeps it because it sets the URL only while empty.
        String reqUrl = (String) requestMap.get("url");
        if (reqUrl == null || reqUrl.isEmpty()) {
            String respUrl = resp.getUrl();
            if (respUrl != null) {
                requestMap.put("url", respUrl);
            }
        }
        // The request takes the response's protocol, since requestWillBeSent supplies none.
        requestMap.put("httpVersion", responseMap.get("httpVersion"));
        entry.request = requestMap;

        // The timing feeds timingsFor; without one every phase there stays -1 except receive,
        // which takes the whole total.
        entry.resourceTiming = resp.getTiming().orElse(null);
        entry.fromDiskCache = Boolean.TRUE.equals(resp.getFromDiskCache().orElse(false));
        entry.fromServiceWorker = Boolean.TRUE.equals(resp.getFromServiceWorker().orElse(false));
        // frameId and pageRef are set here only if requestWillBeSent has not already set them.
        if (entry.frameId == null) {
            entry.frameId = event.getFrameId().map(idObj -> idObj.toJson()).orElse(null);
        }
        if (entry.pageRef == null) {
            entry.pageRef = entry.frameId != null ? entry.frameId : st.session.getContextId();
        }
        entry.responseSeen = true;
        if (entry.pending != null) {
            entry.pending.run();
        }
    }

    /**
     * Applies extra-info response data: the protocol from the raw status line, headers with size
     * and cookies when any, the raw header text, the IP address space and the status code. Unlike
     * recordResponse it accepts any non-null status, including 0, and it sets no seen flag, so it
     * never releases a pending finish.
     */
    private static synchronized void applyResponseExtra(State st, ResponseReceivedExtraInfo extra) {
        String id = extra.getRequestId() != null ? extra.getRequestId().toString() : null;
        if (id == null || id.isEmpty()) {
            return;
        }
        EntryState entry = st.entries.computeIfAbsent(id, k -> new EntryState());
        Map<String, Object> responseMap = entry.response != null ? entry.response : emptyResponse();
        // The protocol is the text of the status line before its first space, e.g. "HTTP/1.1".
        String protocol = extra.getHeadersText().map(text -> StringUtils.substringBefore(text, " "))
                .orElse((String) responseMap.get("httpVersion"));
        if (protocol != null && !protocol.isEmpty()) {
            responseMap.put("httpVersion", protocol);
        }
        Map<?, ?> headersMap = extra.getHeaders() != null ? extra.getHeaders().toJson() : Collections.emptyMap();
        List<Map<String, Object>> headers = toHeaderList(headersMap);
        if (!headers.isEmpty()) {
            responseMap.put("headers", headers);
            responseMap.put("headersSize", headerBytes(headers));
            responseMap.put("cookies", parseResponseCookies(headers));
        }
        responseMap.put("headersText", extra.getHeadersText().orElse((String) responseMap.get("headersText")));
        // String.valueOf turns a null address space into the text null.
        responseMap.put("resourceIPAddressSpace", String.valueOf(extra.getResourceIPAddressSpace()));
        Integer statusCode = extra.getStatusCode();
        if (statusCode != null) {
            responseMap.put("status", statusCode);
        }
        entry.response = responseMap;
    }

    /**
     * Handles loadingFailed. A failure handled before its requestWillBeSent is kept on the entry
     * until that has been handled. Removing the entry first means the request is written once: a
     * later finish or failure for the same id starts a new entry. No body is fetched for a failed
     * request.
     */
    private static synchronized void handleFailure(State st, LoadingFailed event) {
        String id = event.getRequestId() != null ? event.getRequestId().toString() : null;
        if (id == null || id.isEmpty()) {
            return;
        }
        EntryState entry = st.entries.computeIfAbsent(id, k -> new EntryState());
        // A failure needs only requestWillBeSent, unlike a finish, so a request that fails before
        // any response is still written.
        if (!entry.requestSeen) {
            entry.pending = () -> handleFailure(st, event);
            return;
        }
        st.entries.remove(id);
        entry.loadingFailed = true;
        entry.failureText = event.getErrorText();
        Map<String, Object> req = entry.request != null ? entry.request : emptyRequest();
        Map<String, Object> resp = entry.response != null ? entry.response : emptyResponse();
        req.put("_failed", true);
        resp.put("_failed", true);
        resp.put("_errorText", entry.failureText);
        // With a null event timingsFor measures the total from local monotonic time; only its
        // detail map is used here.
        Map<String, Object> timingsPack = timingsFor(entry, null);
        Map<String, Object> harEntry = new LinkedHashMap<>();
        harEntry.put("startedDateTime", entry.startedDateIso);
        // time is local elapsed milliseconds since recordRequest reset the start, not the
        // browser's timestamps.
        harEntry.put("time", TraceUtils.monotonicMs() - entry.startMonotonic);
        harEntry.put("request", req);
        harEntry.put("response", resp);
        harEntry.put("cache", new LinkedHashMap<>());
        harEntry.put("timings", timingsPack.get("detail"));
        harEntry.put("pageref", entry.pageRef);

        // One clock reading serves as both the snapshot's _monotonicTime and the resource line's
        // ordinal, so the two lines of a failure share that value.
        long nowMono = TraceUtils.monotonicMs();
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("_requestId", id);
        snapshot.put("_loaderId", entry.loaderId);
        snapshot.put("_frameref", entry.frameId != null ? entry.frameId : entry.pageRef);
        snapshot.put("_resourceType", entry.resourceType);
        snapshot.put("_servedFromCache", entry.servedFromCache);
        snapshot.put("_monotonicTime", nowMono);
        snapshot.put("startedDateTime", entry.startedDateIso);
        snapshot.put("time", harEntry.get("time"));
        // page-1 is written when neither a frame id nor a context id was known.
        snapshot.put("pageref", entry.pageRef != null ? entry.pageRef : "page-1");
        snapshot.put("request", req);
        snapshot.put("response", resp);
        snapshot.put("cache", new LinkedHashMap<>());
        snapshot.put("timings", harEntry.get("timings"));
        snapshot.put("serverIPAddress", resp.get("serverIPAddress"));
        Map<String, Object> snapshotEnvelope = new LinkedHashMap<>();
        snapshotEnvelope.put("type", "resource-snapshot");
        snapshotEnvelope.put("snapshot", snapshot);
        // The snapshot line goes out before the resource line, the same order handleFinished uses.
        TraceUtils.appendJsonLine(st.session.getNetworkFile(), snapshotEnvelope);

        // Same envelope shape as handleFinished writes, with ended true, but its resource carries
        // none of the underscore fields that handleFinished adds.
        Map<String, Object> resourceEnvelope = new LinkedHashMap<>();
        resourceEnvelope.put("type", "resource");
        resourceEnvelope.put("contextId", st.session.getContextId());
        resourceEnvelope.put("pageId", entry.pageRef);
        resourceEnvelope.put("resourceId", id);
        resourceEnvelope.put("ordinal", nowMono);
        resourceEnvelope.put("ended", true);
        resourceEnvelope.put("resource", harEntry);
        TraceUtils.appendJsonLine(st.session.getNetworkFile(), resourceEnvelope);
    }

    /**
     * Handles loadingFinished. It closes the entry, captures the body for text-like or listed
     * resources, and stores that body once per content hash. It then fills gaps from a re-fetch
     * and writes the snapshot and resource lines. A finish handled before its requestWillBeSent or
     * responseReceived is kept on the entry until both have been handled.
     */
    private static synchronized void handleFinished(State st, LoadingFinished event) {
        String id = event.getRequestId() != null ? event.getRequestId().toString() : null;
        if (id == null || id.isEmpty()) {
            return;
        }
        EntryState entry = st.entries.computeIfAbsent(id, k -> new EntryState());
        // Both flags are needed because the body decision and the HAR response come from
        // responseReceived; extra-info events do not count.
        if (!entry.requestSeen || !entry.responseSeen) {
            entry.pending = () -> handleFinished(st, event);
            return;
        }
        // Removing the id here means a later event for it starts a fresh entry, and awaitIdle
        // stops counting this request before the body work.
        st.entries.remove(id);
        // Stored on the entry so the size fallbacks, _transferSize and _encodedDataLength below
        // all read one value.
        entry.encodedDataLength = event.getEncodedDataLength() != null ? event.getEncodedDataLength().longValue() : 0;
        Map<String, Object> request = entry.request != null ? entry.request : emptyRequest();
        Map<String, Object> response = entry.response != null ? entry.response : emptyResponse();
        // Timings are computed before any body fetch, so a fallback local total does not include
        // fetch time.
        Map<String, Object> timingsPack = timingsFor(entry, event);

        if (!response.containsKey("bodySize") || response.get("bodySize") == null) {
            response.put("bodySize", -1);
        }
        Object contentObj = response.get("content");
        if (!(contentObj instanceof Map)) {
            contentObj = new LinkedHashMap<>();
            ((Map) contentObj).put("mimeType", "application/octet-stream");
            ((Map) contentObj).put("size", -1);
            response.put("content", contentObj);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> content = (Map<String, Object>) contentObj;
        String mime = content.get("mimeType") != null ? String.valueOf(content.get("mimeType")) : "application/octet-stream";
        String reqUrl = request.get("url") != null ? String.valueOf(request.get("url")) : "";
        // Capture is decided by either the MIME type or the URL, so an image is captured only when
        // its URL path ends in a listed extension. A redirect hop has no body of its own.
        Object statusCode = response.get("status");
        // Integer division by 100 selects every 3xx status, e.g. 302 / 100 = 3.
        boolean redirectHop = statusCode instanceof Number && ((Number) statusCode).intValue() / 100 == 3;
        boolean captureBody = !redirectHop && (shouldCaptureBody(mime) || shouldCaptureUrl(reqUrl));
        byte[] bodyBytes = null;
        Map<String, Object> fallbackMeta = null;
        String shaName = null;

        if (captureBody) {
            // An exception or missing body here returns null, which the check below treats like an
            // empty body.
            bodyBytes = readResponseBody(st, new RequestId(id), entry);
            if (bodyBytes == null || bodyBytes.length == 0) {
                // An empty body counts as missing and triggers a separate HTTP request to the same
                // URL, made outside the browser, unless the method is POST or PATCH.
                fallbackMeta = httpFetchBody(entry);
                if (fallbackMeta != null) {
                    Object bytesObj = fallbackMeta.get("bytes");
                    if (bytesObj instanceof byte[]) {
                        bodyBytes = (byte[]) bytesObj;
                    }
                }
            }
            // The extension comes from the browser MIME, then the re-fetch Content-Type, then the
            // URL; with none the file name is the hash alone. Example: hash abc with text/css
            // gives abc.css.
            if (bodyBytes != null && bodyBytes.length > 0) {
                String ext = extensionForMime(mime);
                if (ext == null && fallbackMeta != null && fallbackMeta.get("contentType") != null) {
                    ext = extensionForMime(String.valueOf(fallbackMeta.get("contentType")));
                }
                if (ext == null) {
                    ext = extensionFromUrl(reqUrl);
                }
                String sha = TraceUtils.sha1Hex(bodyBytes);
                shaName = ext != null ? sha + "." + ext : sha;
                File out = new File(st.session.getResourcesDir(), shaName);
                // The file is written only when add reports the name as new, so identical bodies
                // from different requests share one file in the resources directory.
                if (st.session.getResourceKeys().add(shaName)) {
                    TraceUtils.writeBytes(out, bodyBytes);
                }
                content.put("_sha1", shaName);
                content.put("size", bodyBytes.length);
                response.put("bodySize", bodyBytes.length);
                // Whenever a re-fetch ran and reported a type, that type replaces the browser
                // MIME, even when the stored bytes came from the browser.
                if (fallbackMeta != null && fallbackMeta.get("contentType") != null) {
                    content.put("mimeType", fallbackMeta.get("contentType"));
                }
            }
        }

        // With no stored body, an unknown content size takes the encoded length from
        // loadingFinished, and an unknown bodySize takes that size. Example: size -1 and
        // encodedDataLength 2048 set both to 2048.
        if (shaName == null) {
            content.remove("_sha1");
            if (((Number) content.getOrDefault("size", Integer.valueOf(-1))).longValue() == -1) {
                long size = entry.encodedDataLength >= 0 ? entry.encodedDataLength : -1;
                content.put("size", size);
            }
            Object bodySizeObj = response.get("bodySize");
            long bodySize = bodySizeObj instanceof Number ? ((Number) bodySizeObj).longValue() : -1;
            if (bodySize == -1) {
                Object sizeObj = content.get("size");
                long s = sizeObj instanceof Number ? ((Number) sizeObj).longValue() : -1;
                response.put("bodySize", s);
            }
        }

        // A re-fetch fills only gaps: status while still 0, status text while empty, and MIME
        // while empty or octet-stream. Its headers, when it has any, replace the browser's
        // outright, with size, cookies and redirectURL recomputed.
        if (fallbackMeta != null) {
            Object statusObj = response.get("status");
            int status = statusObj instanceof Number ? ((Number) statusObj).intValue() : 0;
            if (status == 0) {
                Object fbStatus = fallbackMeta.get("status");
                response.put("status", fbStatus instanceof Number ? ((Number) fbStatus).intValue() : 200);
            }
            Object statusTextObj = response.get("statusText");
            String stText = statusTextObj != null ? String.valueOf(statusTextObj) : "";
            if (stText.isEmpty()) {
                Object fbStatusText = fallbackMeta.get("statusText");
                response.put("statusText", fbStatusText != null ? String.valueOf(fbStatusText) : "");
            }
            Object headersObj = fallbackMeta.get("headers");
            // The unchecked cast relies on httpFetchBody always storing a list of header maps
            // under headers.
            List<Map<String, Object>> metaHeaders = headersObj instanceof List ? (List<Map<String, Object>>) headersObj : null;
            if (metaHeaders != null && !metaHeaders.isEmpty()) {
                response.put("headers", metaHeaders);
                response.put("headersSize", headerBytes(metaHeaders));
                response.put("cookies", parseResponseCookies(metaHeaders));
                String redirect = headerValue(metaHeaders, "location");
                if (redirect != null) {
                    response.put("redirectURL", redirect);
                }
            }
            Object fbCt = fallbackMeta.get("contentType");
            if (fbCt != null && content != null) {
                String currentMime = content.get("mimeType") != null ? String.valueOf(content.get("mimeType")) : "";
                if (currentMime.isEmpty() || "application/octet-stream".equals(currentMime)) {
                    content.put("mimeType", fbCt);
                }
            }
            // The re-fetch Content-Length is kept only when the server sent one; the final value
            // below may replace it.
            Object transferObj = fallbackMeta.get("transferSize");
            long transfer = transferObj instanceof Number ? ((Number) transferObj).longValue() : -1;
            if (transfer >= 0) {
                response.put("_transferSize", transfer);
            }
        }

        // An entry still at status 0 is written as 200, and its text becomes OK only if none was
        // recorded.
        Object statusObj = response.get("status");
        int status = statusObj instanceof Number ? ((Number) statusObj).intValue() : 0;
        if (status == 0) {
            response.put("status", 200);
            Object stText = response.get("statusText");
            if (stText == null || String.valueOf(stText).isEmpty()) {
                response.put("statusText", "OK");
            }
        }

        // The loadingFinished count wins whenever it is not negative; because it is 0 when the
        // event has none, the stored _transferSize is used only for a negative count.
        long transferFinal = entry.encodedDataLength >= 0 ? entry.encodedDataLength : (response.get("_transferSize") instanceof Number ? ((Number) response.get("_transferSize")).longValue() : -1);
        response.put("_transferSize", transferFinal);
        // Cached when any of the response flag or the entry's cache, disk cache or service worker
        // flags is set.
        boolean servedFromCache = Boolean.TRUE.equals(response.get("_servedFromCache")) || entry.servedFromCache || entry.fromDiskCache || entry.fromServiceWorker;
        response.put("_servedFromCache", servedFromCache);

        // The snapshot is written first; the debug line reports the body size and stored file
        // name, or none.
        Map<String, Object> snapshot = buildSnapshot(id, entry, request, response, timingsPack);
        TraceUtils.appendJsonLine(st.session.getNetworkFile(),
                mapOf("type", "resource-snapshot", "snapshot", snapshot));
        TraceDebug.writeLine("har: wrote resource-snapshot " + request.get("url")
                + " bytes=" + String.valueOf(response.get("bodySize") != null ? response.get("bodySize") : -1)
                + " sha=" + String.valueOf(content.get("_sha1") != null ? content.get("_sha1") : "none"));

        // The resource entry shares the request and response maps with the snapshot and adds
        // underscore fields from the entry state; time is the timingsFor total.
        Map<String, Object> harEntry = new LinkedHashMap<>();
        harEntry.put("startedDateTime", entry.startedDateIso);
        harEntry.put("time", timingsPack.get("total"));
        harEntry.put("request", request);
        harEntry.put("response", response);
        harEntry.put("cache", new LinkedHashMap<>());
        harEntry.put("timings", timingsPack.get("detail"));
        harEntry.put("pageref", entry.pageRef);
        harEntry.put("_resourceType", entry.resourceType);
        harEntry.put("_fromDiskCache", entry.fromDiskCache);
        harEntry.put("_fromServiceWorker", entry.fromServiceWorker);
        harEntry.put("_encodedDataLength", entry.encodedDataLength);
        harEntry.put("_loaderId", entry.loaderId);
        harEntry.put("_frameId", entry.frameId);
        harEntry.put("_requestTimestamp", entry.requestTimestampSeconds);
        harEntry.put("_servedFromCache", entry.servedFromCache);

        Map<String, Object> resourceEnvelope = new LinkedHashMap<>();
        resourceEnvelope.put("type", "resource");
        resourceEnvelope.put("contextId", st.session.getContextId());
        resourceEnvelope.put("pageId", entry.pageRef);
        resourceEnvelope.put("resourceId", id);
        // A fresh clock reading, so the ordinal here is at or after the snapshot's _monotonicTime.
        resourceEnvelope.put("ordinal", TraceUtils.monotonicMs());
        resourceEnvelope.put("ended", true);
        resourceEnvelope.put("resource", harEntry);
        TraceUtils.appendJsonLine(st.session.getNetworkFile(), resourceEnvelope);
    }

    /**
     * Builds the snapshot body with the current monotonic time, frame reference, page reference
     * with page-1 as fallback, and the timings detail and total. serverIPAddress falls back to the
     * entry's stored response when the given map lacks one.
     */
    private static Map<String, Object> buildSnapshot(String requestId, EntryState entry, Map<String, Object> request, Map<String, Object> response, Map<String, Object> timingsPack) {
        long nowMono = TraceUtils.monotonicMs();
        Map<String, Object> snapshot = new LinkedHashMap<>();
        snapshot.put("_requestId", requestId);
        snapshot.put("_loaderId", entry.loaderId);
        snapshot.put("_frameref", entry.frameId != null ? entry.frameId : entry.pageRef);
        snapshot.put("_resourceType", entry.resourceType);
        snapshot.put("_servedFromCache", entry.servedFromCache);
        snapshot.put("_monotonicTime", nowMono);
        snapshot.put("startedDateTime", entry.startedDateIso);
        snapshot.put("time", timingsPack.get("total"));
        snapshot.put("pageref", entry.pageRef != null ? entry.pageRef : "page-1");
        snapshot.put("request", request);
        snapshot.put("response", response);
        snapshot.put("cache", new LinkedHashMap<>());
        snapshot.put("timings", timingsPack.get("detail"));
        Object serverIp = response.get("serverIPAddress");
        if (serverIp == null && entry.response != null) {
            serverIp = entry.response.get("serverIPAddress");
        }
        snapshot.put("serverIPAddress", serverIp);
        return snapshot;
    }

    /**
     * Asks DevTools for the body with getResponseBody. A base64 body is decoded to raw bytes and a
     * text body is encoded as UTF-8, so binary content survives. Any exception is logged and
     * returns null, which handleFinished treats like an empty body.
     */
    private static byte[] readResponseBody(State st, RequestId requestId, EntryState entry) {
        try {
            Network.GetResponseBodyResponse bodyObj = st.devTools.send(Network.getResponseBody(requestId));
            String bodyText = bodyObj.getBody();
            boolean b64 = bodyObj.getBase64Encoded();
            byte[] bytes = b64 ? Base64.getDecoder().decode(bodyText) : bodyText.getBytes(StandardCharsets.UTF_8);
            if (bytes != null && bytes.length > 0) {
                Object url = entry.request != null ? entry.request.get("url") : "";
                TraceDebug.writeLine("har: CDP body bytes=" + bytes.length
                        + " url=" + String.valueOf(url != null ? url : ""));
            }
            return bytes;
        } catch (Throwable t) {
            TraceDebug.writeLine("har: getResponseBody error " + t.getMessage());
            return null;
        }
    }

    /**
     * Re-requests the resource with HttpURLConnection. It copies the method, a few request
     * headers, the recorded cookies and, for PUT, the recorded text body. A POST or PATCH is not
     * sent again, since HTTP lets a client repeat only idempotent requests on its own. Returns
     * status, status text, headers, Content-Length, Content-Type and bytes, or null on any error
     * or for a POST or PATCH.
     */
    private static Map<String, Object> httpFetchBody(EntryState entry) {
        HttpURLConnection conn = null;
        InputStream stream = null;
        try {
            String url = entry.request != null && entry.request.get("url") != null
                    ? String.valueOf(entry.request.get("url"))
                    : (entry.response != null ? String.valueOf(entry.response.get("url")) : null);
            if (url == null || url.isEmpty()) {
                return null;
            }
            // A URL that Java cannot open as an HTTP connection throws here and is caught below,
            // giving null.
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(REFETCH_TIMEOUT_MS);
            conn.setReadTimeout(REFETCH_TIMEOUT_MS);
            // Redirects that HttpURLConnection follows are followed, so the status and body are
            // those of the last hop it reaches.
            conn.setInstanceFollowRedirects(true);
            // Asking for identity encoding keeps the body uncompressed, because HttpURLConnection
            // hands back compressed bytes as received and the stored file would otherwise hold
            // them.
            conn.setRequestProperty("Accept-Encoding", "identity");
            String method = entry.request != null && entry.request.get("method") != null
                    ? String.valueOf(entry.request.get("method")).toUpperCase()
                    : "GET";
            // openConnection has not contacted the server yet, so returning here sends nothing.
            if ("POST".equals(method) || "PATCH".equals(method)) {
                return null;
            }
            conn.setRequestMethod(method);

            @SuppressWarnings("unchecked")
            List<Map<String, Object>> headers = entry.request != null
                    ? (List<Map<String, Object>>) entry.request.getOrDefault("headers", new ArrayList<>())
                    : new ArrayList<>();
            // Only these five browser headers are copied, each under its canonical name; cookies
            // are rebuilt below from the parsed cookie list rather than copied as a header.
            applyPassthroughHeader(conn, headers, "user-agent", "User-Agent");
            applyPassthroughHeader(conn, headers, "accept", "Accept");
            applyPassthroughHeader(conn, headers, "accept-language", "Accept-Language");
            applyPassthroughHeader(conn, headers, "referer", "Referer");
            applyPassthroughHeader(conn, headers, "origin", "Origin");
            String cookieHeader = cookiesHeader(entry.request != null
                    ? (List<Map<String, Object>>) entry.request.get("cookies")
                    : null);
            if (cookieHeader != null && !cookieHeader.isEmpty()) {
                conn.setRequestProperty("Cookie", cookieHeader);
            }

            // The body is written before getResponseCode, which completes the exchange;
            // setDoOutput has to come before getOutputStream.
            Object postDataObj = entry.request != null ? entry.request.get("postData") : null;
            if (("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method))
                    && postDataObj instanceof Map && ((Map<?, ?>) postDataObj).get("text") != null) {
                Map<?, ?> postData = (Map<?, ?>) postDataObj;
                byte[] payload = String.valueOf(postData.get("text")).getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                Object mime = postData.get("mimeType");
                if (mime != null) {
                    conn.setRequestProperty("Content-Type", String.valueOf(mime));
                }
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(payload);
                } finally {
                    try { os.close(); } catch (Throwable ignored) {}
                }
            }

            // A status of 400 or above has its body on the error stream, since getInputStream
            // throws for those; the error stream may be null, leaving bytes out of the result.
            int code = conn.getResponseCode();
            stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] bytes = stream != null ? stream.readAllBytes() : null;
            Map<String, Object> meta = new LinkedHashMap<>();
            meta.put("status", code);
            meta.put("statusText", conn.getResponseMessage());
            Map<String, List<String>> headerFields = conn.getHeaderFields();
            List<Map<String, Object>> respHeaders = new ArrayList<>();
            if (headerFields != null) {
                // HttpURLConnection lists the status line under a null key, which is skipped;
                // repeated headers are joined with a comma and space into one entry.
                for (Map.Entry<String, List<String>> e : headerFields.entrySet()) {
                    if (e.getKey() == null) {
                        continue;
                    }
                    Map<String, Object> h = new LinkedHashMap<>();
                    h.put("name", e.getKey());
                    List<String> vals = e.getValue();
                    String joined = vals != null ? String.join(", ", vals) : "";
                    h.put("value", joined);
                    respHeaders.add(h);
                }
            }
            meta.put("headers", respHeaders);
            long len = conn.getContentLengthLong();
            // getContentLengthLong gives -1 when the header is missing or not a number.
            meta.put("transferSize", len >= 0 ? len : -1);
            meta.put("contentType", conn.getContentType());
            if (bytes != null) {
                meta.put("bytes", bytes);
            }
            return meta;
        } catch (Throwable t) {
            TraceDebug.writeLine("har: httpFetchBody error " + t.getMessage());
            return null;
        } finally {
            // The stream is closed and the connection released on every path, including the early
            // returns and errors.
            if (stream != null) {
                try { stream.close(); } catch (Throwable ignored) {}
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies the first header matching inName case-insensitively under outName. A match with a
     * null value ends the search without setting anything, and later duplicates are ignored.
     */
    private static void applyPassthroughHeader(HttpURLConnection conn, List<Map<String, Object>> headers, String inName, String outName) {
        if (headers == null) {
            return;
        }
        for (Map<String, Object> h : headers) {
            String name = h.get("name") != null ? String.valueOf(h.get("name")) : "";
            if (inName.equalsIgnoreCase(name)) {
                Object v = h.get("value");
                if (v != null) {
                    conn.setRequestProperty(outName, String.valueOf(v));
                }
                break;
            }
        }
    }

    /**
     * Joins cookies as name=value pairs separated by a semicolon and space, so a=1 and b=2 give
     * a=1; b=2. Null or empty input gives null so no Cookie header is set.
     */
    private static String cookiesHeader(List<Map<String, Object>> cookies) {
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map<String, Object> c : cookies) {
            String name = c.get("name") != null ? String.valueOf(c.get("name")) : "";
            String value = c.get("value") != null ? String.valueOf(c.get("value")) : "";
            if (!first) {
                sb.append("; ");
            }
            sb.append(name).append("=").append(value);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Substring test on the lowercased MIME, so text/html, application/javascript,
     * application/ld+json, image/svg+xml and font/woff2 all qualify, while image/png does not.
     */
    private static boolean shouldCaptureBody(String mime) {
        if (mime == null || mime.isEmpty()) {
            return false;
        }
        String lower = mime.toLowerCase();
        return lower.contains("text")
                || lower.contains("javascript")
                || lower.contains("json")
                || lower.contains("xml")
                || lower.contains("svg")
                || lower.contains("font");
    }

    /**
     * Matches the lowercased URL with the query removed against the extension list, so
     * /img/logo.PNG?v=2 qualifies through .png. URLs containing the one listed font host qualify
     * whatever their path.
     */
    private static boolean shouldCaptureUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String lower = url.toLowerCase();
        if (lower.contains("fonts.googleapis.com")) {
            return true;
        }
        int q = lower.indexOf("?");
        String base = q >= 0 ? lower.substring(0, q) : lower;
        for (String ext : new String[]{".css", ".js", ".mjs", ".json", ".html", ".htm", ".xml", ".svg",
            ".woff", ".woff2", ".ttf", ".otf", ".eot", ".png", ".jpg", ".jpeg", ".gif", ".ico"}) {
            if (base.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    private static String extensionFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int q = url.indexOf("?");
        String base = q >= 0 ? url.substring(0, q) : url;
        int dot = base.lastIndexOf('.');
        if (dot < 0 || dot == base.length() - 1) {
            return null;
        }
        String ext = base.substring(dot + 1).toLowerCase();
        switch (ext) {
            case "css":
            case "js":
            case "mjs":
            case "json":
            case "html":
            case "htm":
            case "xml":
            case "svg":
            case "woff":
            case "woff2":
            case "ttf":
            case "otf":
            case "eot":
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "ico":
                return ext;
            default:
                return null;
        }
    }

    /**
     * Checks run in order and the first substring hit wins, so "svg" must come before "xml" (for
     * image/svg+xml) and "woff2" before "woff".
     * Both jpeg and jpg types map to "jpeg".
     */
    private static String extensionForMime(String mime) {
        if (mime == null || mime.isEmpty()) {
            return null;
        }
        String lower = mime.toLowerCase();
        if (lower.contains("text/css")) return "css";
        if (lower.contains("javascript")) return "js";
        if (lower.contains("json")) return "json";
        if (lower.contains("html")) return "html";
        if (lower.contains("svg")) return "svg";
        if (lower.contains("xml")) return "xml";
        if (lower.contains("woff2")) return "woff2";
        if (lower.contains("woff")) return "woff";
        if (lower.contains("ttf")) return "ttf";
        if (lower.contains("otf")) return "otf";
        if (lower.contains("png")) return "png";
        if (lower.contains("jpeg") || lower.contains("jpg")) return "jpeg";
        if (lower.contains("gif")) return "gif";
        // The ico substring covers both image/x-icon and image/vnd.microsoft.icon. No MIME maps to
        // mjs or eot; those come only from the URL.
        if (lower.contains("ico")) return "ico";
        return null;
    }

    /**
     * Insertion-ordered map, so the JSON keys come out in argument order; keys pass through
     * String.valueOf.
     */
    private static Map<String, Object> mapOf(Object k1, Object v1, Object k2, Object v2) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(String.valueOf(k1), v1);
        m.put(String.valueOf(k2), v2);
        return m;
    }

    /**
     * Ten-pair form of the same builder; a repeated key keeps its first position but takes the
     * last value.
     */
    private static Map<String, Object> mapOf(
            Object k1, Object v1,
            Object k2, Object v2,
            Object k3, Object v3,
            Object k4, Object v4,
            Object k5, Object v5,
            Object k6, Object v6,
            Object k7, Object v7,
            Object k8, Object v8,
            Object k9, Object v9,
            Object k10, Object v10
    ) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(String.valueOf(k1), v1);
        m.put(String.valueOf(k2), v2);
        m.put(String.valueOf(k3), v3);
        m.put(String.valueOf(k4), v4);
        m.put(String.valueOf(k5), v5);
        m.put(String.valueOf(k6), v6);
        m.put(String.valueOf(k7), v7);
        m.put(String.valueOf(k8), v8);
        m.put(String.valueOf(k9), v9);
        m.put(String.valueOf(k10), v10);
        return m;
    }

    /**
     * Returns true when events will be recorded into session. An already enabled State is reused:
     * its session is swapped and its entry map replaced, so requests in flight for the previous
     * session are dropped instead of written to the new one. Otherwise it needs a driver with
     * DevTools, opens a DevTools session, enables the Network domain and disables the browser
     * cache before publishing a new State and its listeners. Any failure is logged and gives
     * false.
     */
    public static boolean attachIfNeeded(TraceSession session) {
        try {
            State current = state;
            if (current != null && current.enabled) {
                current.session = session;
                current.entries = new ConcurrentHashMap<>();
                return true;
            }
            WebDriver driver = DriverFactory.getWebDriver();
            if (!(driver instanceof HasDevTools)) {
                TraceDebug.writeLine("har: driver lacks DevTools");
                return false;
            }
            DevTools dt = ((HasDevTools) driver).getDevTools();
            if (dt == null) {
                TraceDebug.writeLine("har: getDevTools null");
                return false;
            }
            dt.createSession();
            dt.send(Network.enable(
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.of(false)
            ));
            // Disabling the cache makes the browser load resources over the network, so bodies and
            // timings are observed instead of coming from cache.
            dt.send(Network.setCacheDisabled(true));

            State st = new State();
            st.devTools = dt;
            st.session = session;
            st.enabled = true;
            // Published before the listeners are added, so ensureCacheDisabled and awaitIdle
            // already see the new State.
            state = st;
            addListeners(st);
            TraceDebug.writeLine("har: attached to DevTools Network domain");
            return true;
        } catch (Throwable t) {
            TraceDebug.writeLine("har: attach failed " + t.getMessage());
            return false;
        }
    }

    /**
     * Re-sends the cache-disable command on the attached DevTools session. It does nothing when
     * nothing is attached, and an error is only logged.
     */
    public static void ensureCacheDisabled() {
        try {
            State st = state;
            if (st == null || !st.enabled) {
                return;
            }
            st.devTools.send(Network.setCacheDisabled(true));
        } catch (Throwable t) {
            TraceDebug.writeLine("har: ensureCacheDisabled error " + t.getMessage());
        }
    }

    /**
     * Polls every 50 ms until no entries remain or the deadline passes; an entry whose finish
     * waits in pending still counts as in flight. Example: timeoutMs 2000 allows about 40 polls.
     * An interrupt ends the wait at once and restores the thread's interrupt flag, and a timeout
     * is only logged.
     */
    public static void awaitIdle(long timeoutMs) {
        State st = state;
        if (st == null) {
            return;
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!st.entries.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!st.entries.isEmpty()) {
            TraceDebug.writeLine("har: awaitIdle timed out with " + st.entries.size() + " inflight requests");
        }
    }

    /**
     * Clears the static reference, removes the listeners and detaches from the DevTools session,
     * so nothing more is written to the stopped session and a later attach records into its own
     * session alone.
     */
    public static void stopAndFlush(long timeoutMs) {
        // Entries still open after the wait are never written; only their count is logged.
        awaitIdle(timeoutMs);
        State st = state;
        if (st != null && st.enabled) {
            TraceDebug.writeLine("har: stop (remaining=" + st.entries.size() + ")");
            st.devTools.clearListeners();
            st.devTools.disconnectSession();
        }
        // Cleared even when nothing was attached, so the next attachIfNeeded always builds a new
        // State.
        state = null;
    }
}
