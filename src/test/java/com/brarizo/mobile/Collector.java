/*
 * Test HTTP server on a free localhost port that records every request URI and every accepted
 * event body. Online-config paths get online, "multi" paths get eventStatus, and everything else
 * gets answer. init points the SDK at it and waits for the start-up tasks. drain waits for
 * background work, after which tests read events or await.
 */
package com.brarizo.mobile;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;

import com.brarizo.mobile.config.Constant;
import com.brarizo.mobile.helper.MobileAgentHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test helper: a collector on localhost that keeps what the SDK sends and answers from its fields. */
class Collector {
    final HttpServer server;
    /**
     * Only multi requests answered with 200 are kept, just as the SDK keeps its cache when a post
     * fails.
     */
    final List<JSONObject> bodies = new CopyOnWriteArrayList<>();
    final List<URI> requests = new CopyOnWriteArrayList<>();
    /**
     * These fields are volatile because tests set them on their own thread while the server thread
     * reads them.
     */
    volatile JSONObject online;
    volatile int eventStatus = 200;
    volatile String answer = "{}";

    Collector(HttpServer server) throws Exception {
        this.server = server;
        // BY_REALTIME makes the SDK flush on every event, so tests see events without waiting 60 s
        // or for 20 events.
        online = new JSONObject().put("report_policy", Constant.BY_REALTIME).put("report_interval", 60000)
                .put("report_num", 20).put("session_timeout", 30000);
        server.createContext("/", this::handle);
        server.start();
    }

    Collector() throws Exception {
        // Port 0 lets the system pick a free port, which host reads back.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) {
        try {
            requests.add(exchange.getRequestURI());
            String path = exchange.getRequestURI().getPath().toLowerCase();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) body.write(b);
            int status = 200;
            String out = answer;
            if (path.contains("onlineconfig")) {
                out = online.toString();
            } else if (path.contains("multi")) {
                status = eventStatus;
                if (status == 200) bodies.add(new JSONObject(body.toString("UTF-8")));
            }
            byte[] bytes = out.getBytes(UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    List<JSONObject> events(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject body : bodies) {
            JSONArray events = body.optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (type.equals(events.optJSONObject(i).optString("type"))) found.add(events.optJSONObject(i));
            }
        }
        return found;
    }

    /** The first event of this type, waiting up to 10 s for it. */
    JSONObject await(String type) throws Exception {
        for (int i = 0; i < 200 && events(type).isEmpty(); i++) Thread.sleep(50);
        if (events(type).isEmpty()) throw new AssertionError("no " + type + " arrived");
        return events(type).get(0);
    }

    /** Initialises the SDK against this collector and waits until the start-up work is done. */
    Context init(BfdAgent.Config config) throws Exception {
        BfdAgent.onInit(config.setAppkey("key1").setHost(host()).setChannel("market"));
        // onInit queues the config fetch and the flush; waiting for them means the online settings
        // are in place when init returns.
        drain();
        return config.context;
    }

    Context init() throws Exception {
        return init(BfdAgent.getConfigInstance(RuntimeEnvironment.getApplication()));
    }

    /** Waits until the SDK's background work queued so far is done. */
    static void drain() throws Exception {
        // Reads BfdAgent's static helper and its executor by reflection. The empty task submitted
        // and waited on finishes only after every task queued earlier, because that executor runs
        // one task at a time in order.
        Field helper = BfdAgent.class.getDeclaredField("helper");
        Field executor = MobileAgentHelper.class.getDeclaredField("executor");
        helper.setAccessible(true);
        executor.setAccessible(true);
        ((ExecutorService) executor.get(helper.get(null))).submit(() -> { }).get();
    }
}
