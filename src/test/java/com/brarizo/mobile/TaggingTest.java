/*
 * Drives the click-tagging side of the agent under Robolectric against a local collector. A shop
 * screen is built and its clickable views are scanned into element records. A configuration naming
 * one of those elements is then served, and clicks are checked to come back as events. The shake
 * test also plays the connecting peer over a loopback server socket: next reads messages split on
 * the two-character text backslash-zero, send replies, and awaitClosed waits out a disconnect. The
 * singleton AnalyticsControl, the collector's answer and online settings, and the pending buffer
 * are shared across steps; shake empties pending for each new connection.
 */
package com.brarizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarizo.mobile.analytics.AnalyticsControl;
import com.brarizo.mobile.analytics.ListenerControl;
import com.brarizo.mobile.analytics.MarsConfig;
import com.brarizo.mobile.datatype.ClickViewType;
import com.brarizo.mobile.datatype.ConfigView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class TaggingTest {
    private Collector collector;
    private Context context;
    /**
     * Text read from the socket but not yet split into messages. It carries over between next
     * calls on one connection, so a message split across two reads is joined before parsing.
     */
    private final StringBuilder pending = new StringBuilder();

    /**
     * Fixed layout for the scan with two buttons, a plain label and a checkbox. tall asks for 100
     * px inside a 60 px box, so clipping to the parent shows in its scanned height.
     */
    public static class ShopActivity extends Activity {
        Button buy;
        TextView label;
        Button tall;
        CheckBox gift;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            buy = new Button(this);
            buy.setOnClickListener(v -> { });
            root.addView(buy, new LinearLayout.LayoutParams(200, 80));
            label = new TextView(this);
            root.addView(label, new LinearLayout.LayoutParams(200, 40));
            LinearLayout box = new LinearLayout(this);
            root.addView(box, new LinearLayout.LayoutParams(200, 60));
            tall = new Button(this);
            tall.setOnClickListener(v -> { });
            // The scan test expects element_height 60 here, the box's height, not the 100
            // requested.
            box.addView(tall, new LinearLayout.LayoutParams(200, 100));
            gift = new CheckBox(this);
            root.addView(gift, new LinearLayout.LayoutParams(200, 40));
            setContentView(root);
        }
    }

    @Before
    public void setUp() throws Exception {
        // A fresh collector per test. An empty event list is the default answer, so no view is
        // tagged until a test swaps in taggedConfig.
        collector = new Collector();
        context = RuntimeEnvironment.getApplication();
        collector.answer = "{\"events\":[]}";
    }

    @After
    public void tearDown() {
        // The agent is stopped while the collector can still receive. TrackingTest shows this call
        // sends whatever is cached, so the server is stopped only afterwards.
        BfdAgent.onKillProcess(context);
        collector.server.stop(0);
    }

    /**
     * Matches by identity (==) against the controller's current list. Null means the last scan did
     * not keep the view, as asserted for label.
     */
    private static ClickViewType scanned(View view) {
        for (ClickViewType type : AnalyticsControl.getInstance().getCurrentClickViewList()) {
            if (type.view == view) return type;
        }
        return null;
    }

    /**
     * One-event configuration that names the given element id as buy_button on ShopActivity with
     * take_effect true; the other fields are fixed.
     */
    private static String taggedConfig(String id) {
        return "{\"events\":[{\"id\":\"" + id + "\",\"name\":\"buy_button\",\"path\":\"p\",\"pk\":\"k\","
                + "\"cur_class_name\":\"ShopActivity\",\"app_version\":\"1\",\"take_effect\":true}]}";
    }

    /**
     * The first init serves the empty configuration so the screen can be scanned and buy's id
     * read. The second init serves a configuration tagging that id. Clicking both buttons must
     * then give exactly one MarsEvent with the tag's name and id, so tall's untagged click adds
     * none.
     */
    @Test
    public void taggedClickArrivesAsMarsEvent() throws Exception {
        collector.online.put("mars_config", collector.host());
        collector.init();
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        // Runs work the agent posted to the main looper, so the scan list is filled before buy is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        String id = scanned(shop.buy).element_id;

        collector.answer = taggedConfig(id);
        collector.init();
        shadowOf(Looper.getMainLooper()).idle();
        shop.buy.performClick();
        shop.tall.performClick();

        JSONObject event = collector.await("MarsEvent");
        assertEquals("buy_button", event.getJSONObject("params").getString("name"));
        assertEquals(id, event.getJSONObject("params").getString("id"));
        // Counting after drain means a second MarsEvent sent later than the awaited one would
        // still fail the check.
        Collector.drain();
        assertEquals(1, collector.events("MarsEvent").size());
    }

    /**
     * mars_host points the agent at a loopback ServerSocket with backlog 1 and a 10 s accept
     * timeout. There are three shakes. The first is accepted, configured and closed by this side,
     * and the second is denied. The third is accepted and then dropped by leaving its try block,
     * after which isConnect must turn false within about one second.
     */
    @Test
    public void shakeConnectsToTheTaggingSocket() throws Exception {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The shadow SensorManager has no accelerometer until one is added; without it
        // getDefaultSensor in shake finds none.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        try (ServerSocket tagging = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            tagging.setSoTimeout(10000);
            collector.online.put("mars_host", "127.0.0.1:" + tagging.getLocalPort()).put("mars_config", collector.host());
            collector.init();
            ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();

            try (Socket phone = shake(sensors, tagging)) {
                JSONObject hello = next(phone, "phone_connection").getJSONObject("data");
                assertEquals("key1", hello.getString("appkey"));
                assertEquals("ShopActivity", hello.getString("cur_class_name"));
                // Three elements: buy, tall and gift, the same three the scan test counts.
                assertEquals(3, hello.getJSONArray("element_list").length());
                assertFalse(hello.getString("screenshot").isEmpty());

                send(phone, "accept_connection");
                // The message that follows acceptance lacks appkey, unlike the first hello.
                assertFalse(next(phone, "phone_connection").getJSONObject("data").has("appkey"));
                assertTrue(AnalyticsControl.getInstance().isConnect);

                collector.answer = taggedConfig(scanned(shop.buy).element_id);
                send(phone, "configuration");
                // Polls up to 100 × 50 ms (5 s) for listeners from the reloaded configuration,
                // then idles the looper before clicking.
                for (int i = 0; i < 100 && ListenerControl.getInstance().getList().isEmpty(); i++) Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                shop.buy.performClick();
                // While connected, a tagged click goes to the socket as simulate_click, and the
                // count below shows no MarsEvent reaches the collector.
                assertEquals("buy_button", next(phone, "simulate_click").getJSONObject("data").getString("name"));
                Collector.drain();
                assertEquals(0, collector.events("MarsEvent").size());

                send(phone, "close");
                // A close message from this side must make the agent shut its end; awaitClosed
                // returns only on end of stream.
                awaitClosed(phone);
                assertFalse(AnalyticsControl.getInstance().isConnect);
            }
            try (Socket again = shake(sensors, tagging)) {
                next(again, "phone_connection");
                send(again, "deny_connection");
                awaitClosed(again);
            }
            try (Socket gone = shake(sensors, tagging)) {
                next(gone, "phone_connection");
                send(gone, "accept_connection");
                next(gone, "phone_connection");
                assertTrue(AnalyticsControl.getInstance().isConnect);
            }
            // Waits up to 40 × 25 ms for the agent to notice the socket closed by the try block.
            for (int i = 0; i < 40 && AnalyticsControl.getInstance().isConnect; i++) Thread.sleep(25);
            assertFalse(AnalyticsControl.getInstance().isConnect);
        }
    }

    /**
     * Waits up to 200 × 25 ms (5 s) for the agent to register a sensor listener. It then sends
     * four readings of 20 on the x axis and accepts the agent's connection, which fails after the
     * 10 s socket timeout if none arrives. pending is emptied so text from an earlier connection
     * never mixes in. The 200 ms pause lets the agent start before reading.
     */
    private Socket shake(SensorManager sensors, ServerSocket tagging) throws Exception {
        for (int i = 0; i < 200 && shadowOf(sensors).getListeners().isEmpty(); i++) Thread.sleep(25);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (int i = 0; i < 4; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 0, 0}).build());
        }
        Socket phone = tagging.accept();
        pending.setLength(0);
        Thread.sleep(200);
        return phone;
    }

    /** The next message of this method from the phone, letting the main looper run meanwhile. */
    private JSONObject next(Socket phone, String method) throws Exception {
        // Each pass within the 10 s deadline does one of three things. It splits the first
        // complete message off pending, reads the available bytes without blocking, or idles the
        // main looper and sleeps 20 ms. Messages of other methods are parsed and dropped. For
        // example, pending "A\0B" yields message A and leaves B waiting for its delimiter.
        byte[] buffer = new byte[65536];
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            int cut = pending.indexOf("\\0");
            if (cut >= 0) {
                JSONObject message = new JSONObject(pending.substring(0, cut));
                // cut + 2 removes the message plus both delimiter characters.
                pending.delete(0, cut + 2);
                if (method.equals(message.getString("method"))) return message;
            } else if (phone.getInputStream().available() > 0) {
                int n = phone.getInputStream().read(buffer);
                // ISO-8859-1 maps each byte to exactly one char, so a read that ends inside a
                // multi-byte sequence loses no bytes.
                pending.append(new String(buffer, 0, n, "ISO-8859-1"));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no " + method + " from the phone");
    }

    /**
     * Writes one JSON message with empty data and no delimiter. It then pauses 300 ms so the agent
     * can act before the caller checks state.
     */
    private static void send(Socket phone, String method) throws Exception {
        phone.getOutputStream().write(("{\"method\":\"" + method + "\",\"data\":{}}").getBytes("UTF-8"));
        phone.getOutputStream().flush();
        Thread.sleep(300);
    }

    private static void awaitClosed(Socket phone) throws Exception {
        // A SocketTimeoutException after 10 s of silence fails the test if the agent never closes
        // its end.
        phone.setSoTimeout(10000);
        byte[] buffer = new byte[65536];
        while (phone.getInputStream().read(buffer) != -1) {
            // heartbeats may still come before the phone closes
        }
    }

    /**
     * Runs the scan directly with control.activity set and no collector. tall's height is clipped
     * to 60, the checkbox is kept, the label is skipped, and three records result. A second scan
     * gives buy the same 32-hex id again, while tall's id differs from buy's.
     */
    @Test
    public void scanKeepsClickableViewsClippedToTheirParentWithStableIds() throws Exception {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        AnalyticsControl control = AnalyticsControl.getInstance();
        control.activity = shop;
        control.getAllChildViews();
        String buyId = scanned(shop.buy).element_id;
        assertEquals(60, scanned(shop.tall).element_height);
        assertTrue(scanned(shop.gift) != null);
        assertTrue(scanned(shop.label) == null);
        assertEquals(3, control.getCurrentClickViewList().size());

        control.getAllChildViews();
        assertEquals(buyId, scanned(shop.buy).element_id);
        assertNotEquals(buyId, scanned(shop.tall).element_id);
        assertTrue(buyId.matches("[0-9a-f]{32}"));
    }

    /**
     * One event maps field by field onto ConfigView. An empty object, non-JSON text and null each
     * give an empty list instead of throwing.
     */
    @Test
    public void marsConfigParsesItsEventsAndToleratesBadInput() {
        List<ConfigView> views = MarsConfig.parseMarsConfig(taggedConfig("e1"));
        assertEquals(1, views.size());
        assertEquals("e1", views.get(0).getId());
        assertEquals("buy_button", views.get(0).getName());
        assertEquals("ShopActivity", views.get(0).getCur_class_name());
        assertTrue(views.get(0).getTake_effect());
        assertEquals(new ArrayList<ConfigView>(), MarsConfig.parseMarsConfig("{}"));
        assertEquals(new ArrayList<ConfigView>(), MarsConfig.parseMarsConfig("not json"));
        assertEquals(new ArrayList<ConfigView>(), MarsConfig.parseMarsConfig(null));
    }
}
