/*
 * Tests EventPublisher against a local HTTP server that plays both gateways: it records each
 * request's X-Twilio-Token header and body by path, and answers 200 on /metrics and 503 on any
 * other path. The metrics-host and event-host options point the publisher at those two paths. One
 * test publishes a metrics record and then a warning event, and checks what the server received
 * and what the listeners heard. The other test checks that a null token or name is refused with
 * NullPointerException. setUp starts a fresh server for each test, and tearDown stops it.
 */
package com.twilio.client.impl.analytics;

import static com.brilaro.twicall.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class EventPublisherTest {

    /** Gateways on this machine: metrics answer 200, events 503; each keeps what it was posted. */
    private HttpServer gateways;
    /**
     * Keyed by request path; each value holds the token header first and the body second. A later
     * post to the same path replaces the earlier one. The handler writes here on the server's
     * thread while the test reads on its own, so both sides lock on the map.
     */
    private final Map<String, String[]> posted = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back when it builds the
        // host URL.
        gateways = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateways.createContext("/", exchange -> {
            synchronized (posted) {
                posted.put(exchange.getRequestURI().getPath(), new String[]{exchange.getRequestHeaders().getFirst("X-Twilio-Token"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            // Only /metrics gets 200, so the post to /events gets 503 and exercises the
            // publisher's non-200 path.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/metrics") ? 200 : 503, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        gateways.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges, so each
        // test's port is released.
        gateways.stop(0);
    }

    private String[] posted(String path) {
        synchronized (posted) {
            return posted.get(path);
        }
    }

    @Test
    public void publishesMetricsAndEventsWithTokenAndReportsNon200() throws Exception {
        String host = "http://127.0.0.1:" + gateways.getAddress().getPort();
        HashMap<String, String> options = new HashMap<>();
        options.put("metrics-host", host + "/metrics");
        options.put("event-host", host + "/events");
        EventPublisher publisher = new EventPublisher("TwiCall", "capability-token", options);
        List<ErrorInfo> errors = new CopyOnWriteArrayList<>();
        publisher.addListener(errors::add);
        List<ErrorInfo> removedHeard = new CopyOnWriteArrayList<>();
        // This listener is added and then removed before anything is published, so the empty check
        // at the end shows that the removal took effect.
        EventPublisher.EventPublisherListener removed = removedHeard::add;
        publisher.addListener(removed);
        publisher.removeListener(removed);

        publisher.publishMetrics("calls", "quality", new JSONArray().put(new JSONObject().put("mos", 4.2)));
        // The post reaches the server on another thread, so the test waits until it is recorded
        // before reading the token and body.
        await(() -> posted("/metrics") != null);
        assertEquals("capability-token", posted("/metrics")[0]);
        JSONObject metrics = new JSONObject(posted("/metrics")[1]);
        assertEquals("quality", metrics.getString("event_name"));
        assertEquals("INFO", metrics.getString("level"));
        assertEquals(4.2, metrics.getJSONArray("payload").getJSONObject(0).getDouble("mos"), 0);

        publisher.publish(Constants.SeverityLevel.WARNING, "calls", "dropped", new JSONObject().put("CallsPlaced", "1"));
        // The 503 answer from /events should reach the remaining listener as one ErrorInfo
        // carrying that status code.
        await(() -> errors.size() == 1);
        assertEquals(503, errors.get(0).getCode());
        assertEquals("WARNING", new JSONObject(posted("/events")[1]).getString("level"));
        // Still exactly one error, because the 200 from /metrics produced none.
        assertEquals(1, errors.size());
        assertTrue(removedHeard.isEmpty());
    }

    @Test
    public void refusesNullTokenOrName() {
        // Each constructor is checked: the two-argument form with a null token, and the form
        // taking options with a null name.
        assertThrows(NullPointerException.class, () -> new EventPublisher("TwiCall", null));
        assertThrows(NullPointerException.class, () -> new EventPublisher(null, "capability-token", new HashMap<>()));
    }
}
