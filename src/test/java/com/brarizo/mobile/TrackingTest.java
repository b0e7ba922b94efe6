/*
 * Exercises the agent's event pipeline end to end under Robolectric. Each test shapes a fresh
 * collector through its online settings or eventStatus, calls init, fires BfdAgent calls, and
 * reads back what arrived with await, events or bodies. Other tests check local state: the cache
 * file read through SaveUtils, the stored device token, and device fields taken from shadowed
 * telephony, location and connectivity services. Collector.drain precedes counts of events that
 * are not awaited. Configuration and debug mode are process-wide, so tests that change them put
 * them back in finally blocks.
 */
package com.brarizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.config.Constant;
import com.brarizo.mobile.datatype.TBuyList;
import com.brarizo.mobile.datatype.TCoordList;
import com.brarizo.mobile.datatype.TIntList;
import com.brarizo.mobile.datatype.TIntPair;
import com.brarizo.mobile.datatype.TIntPairList;
import com.brarizo.mobile.datatype.TJsonPtree;
import com.brarizo.mobile.datatype.TStrIntList;
import com.brarizo.mobile.utils.DeviceUtils;
import com.brarizo.mobile.utils.SaveUtils;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Collector collector;
    private Context context;

    @Before
    public void setUp() throws Exception {
        collector = new Collector();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        collector.server.stop(0);
    }

    /**
     * Caller-supplied values sit under params; envelope fields such as uid, sid and time sit
     * beside it.
     */
    private static JSONObject params(JSONObject event) throws Exception {
        return event.getJSONObject("params");
    }

    /**
     * Fires one of each built-in event and checks that each arrives under its own type with the
     * values given. The visit also checks the envelope: uid from onAddUser, a non-empty session
     * id, and a time value. The first request body must carry appkey, channel and version, plus a
     * gid equal to the stored token.
     */
    @Test
    public void eventsArriveWithTheValuesGiven() throws Exception {
        collector.init();
        BfdAgent.onAddUser(context, "u7");
        BfdAgent.onVisit(context, "i1");
        BfdAgent.onAddCart(context, "i1", 9.5, 2);
        BfdAgent.onRmCart(context, "i2");
        BfdAgent.onOrder(context, "o1", new String[] {"i1"}, new double[] {9.5}, new int[] {2}, 19.0);
        BfdAgent.onPay(context, "u7", "o1", new String[] {"i1"}, new double[] {9.5}, new int[] {2}, 19.0);
        BfdAgent.onSearch(context, "shoe", true);
        BfdAgent.onEvent(context, "share", "e1");
        BfdAgent.onPosition(context, 39.9, 116.4);
        BfdAgent.onFeedback(context, "r1", "i1");
        BfdAgent.onAddItem(context, "i3");
        BfdAgent.onRmItem(context, "i3");

        JSONObject visit = collector.await("MVisit");
        assertEquals("i1", params(visit).getString("iid"));
        assertEquals("u7", visit.getString("uid"));
        assertFalse(visit.getString("sid").isEmpty());
        // Digits, a dot or comma, then exactly three digits: "12.345" and "12,345" match, "12.3"
        // does not.
        assertTrue(visit.getString("time").matches("\\d+[.,]\\d{3}"));
        JSONObject body = collector.bodies.get(0);
        assertEquals("key1", body.getString("appkey"));
        assertEquals("market", body.getString("channel"));
        assertEquals(Constant.VERSION, body.getString("version"));
        assertEquals(SaveUtils.getSPString(context, Constant.TOKEN), body.getString("gid"));

        // Parallel id, price and count arrays become one object per item with keys i, p and n;
        // onOrder's list uses the same form.
        String items = "[{\"i\":\"i1\",\"p\":9.5,\"n\":2}]";
        assertEquals(items, params(collector.await("MAddCart")).getString("lst"));
        assertEquals("i2", params(collector.await("MRmCart")).getString("iid"));
        JSONObject order = params(collector.await("MOrder"));
        assertEquals("o1", order.getString("oid"));
        assertEquals(items, order.getString("lst"));
        assertEquals(19.0, order.getDouble("total"), 0);
        assertEquals("u7", params(collector.await("MPay")).getString("uid"));
        assertEquals("shoe", params(collector.await("MSearch")).getString("qstr"));
        assertTrue(params(collector.await("MSearch")).getBoolean("emp"));
        assertEquals("e1", params(collector.await("MEvent")).getString("id"));
        assertEquals(116.4, params(collector.await("MPosition")).getDouble("lng"), 0);
        assertEquals("r1", params(collector.await("MFeedBack")).getString("rid"));
        assertEquals("i3", params(collector.await("MAddItem")).getString("iid"));
        assertEquals("i3", params(collector.await("MRmItem")).getString("iid"));
    }

    /**
     * Each typed helper's getValue goes into one event map and must arrive as the JSON text shown.
     * Parallel arrays are zipped by index: TIntPairList({1,2},{5,6}) gives [[1,5],[2,6]]. TBuyList
     * produces the same i/p/n objects as onAddCart.
     */
    @Test
    public void typedValuesArriveIntact() throws Exception {
        collector.init();
        Map<String, Object> values = new HashMap<>();
        values.put("int", new TIntList(1, 2, 3).getValue());
        values.put("pair", new TIntPair(3, 4).getValue());
        values.put("pairs", new TIntPairList(new int[] {1, 2}, new int[] {5, 6}).getValue());
        values.put("tree", new TJsonPtree(new String[] {"k1"}, new String[] {"v1"}).getValue());
        values.put("strint", new TStrIntList(new String[] {"a"}, new int[] {7}).getValue());
        values.put("coord", new TCoordList(new double[] {39.9}, new double[] {116.4}).getValue());
        values.put("buy", new TBuyList(new String[] {"a1"}, new double[] {9.5}, new int[] {2}).getValue());
        BfdAgent.onEvent(context, "typed", values);

        JSONObject typed = params(collector.await("typed"));
        assertEquals("[1,2,3]", typed.getString("int"));
        assertEquals("[3,4]", typed.getString("pair"));
        assertEquals("[[1,5],[2,6]]", typed.getString("pairs"));
        assertEquals("[[\"k1\",\"v1\"]]", typed.getString("tree"));
        assertEquals("[[\"a\",7]]", typed.getString("strint"));
        assertEquals("[[39.9,116.4]]", typed.getString("coord"));
        assertEquals("[{\"i\":\"a1\",\"p\":9.5,\"n\":2}]", typed.getString("buy"));
    }

    /**
     * session_timeout 300 must be shorter than the 400 ms sleep for the session to end, so it
     * counts in milliseconds here. Three MPage events are expected. Home comes first, with at
     * least 20 ms. Next is an APP entry named after the context class, sharing Home's session.
     * Cart comes last, under a new session id.
     */
    @Test
    public void pageTimingGivesOneEventPerPageEndAndSessionsTimeOut() throws Exception {
        collector.online.put("session_timeout", 300);
        collector.init();
        BfdAgent.onResume(context);
        BfdAgent.onPageStart(context, "Home");
        Thread.sleep(20);
        BfdAgent.onPageEnd(context, "Home");
        BfdAgent.onPause(context);
        Thread.sleep(400);
        BfdAgent.onPageStart(context, "Cart");
        BfdAgent.onPageEnd(context, "Cart");
        Collector.drain();

        List<JSONObject> pages = collector.events("MPage");
        assertEquals(3, pages.size());
        assertEquals("Home", params(pages.get(0)).getString("name"));
        assertEquals(Constant.PAGE, params(pages.get(0)).getString("type"));
        assertTrue(params(pages.get(0)).getLong("duration") >= 20);
        assertEquals(context.getClass().getSimpleName(), params(pages.get(1)).getString("name"));
        assertEquals(Constant.APP, params(pages.get(1)).getString("type"));
        assertEquals(pages.get(0).getString("sid"), pages.get(1).getString("sid"));
        assertNotEquals(pages.get(1).getString("sid"), pages.get(2).getString("sid"));
    }

    /**
     * With report_num 3, two visits are held back, and a visit flagged REALTIME goes out alone at
     * once. The third ordinary visit reaches the count and sends a, b and c together, making 4.
     * Re-init with count 20 and interval 0 shows the time rule: d is sent without reaching the
     * count.
     */
    @Test
    public void intervalPolicySendsByCountByTimeAndRealtimeEventsAtOnce() throws Exception {
        collector.online.put("report_policy", Constant.BY_INTERVAL).put("report_num", 3);
        collector.init();
        BfdAgent.onVisit(context, "a");
        BfdAgent.onVisit(context, "b");
        Collector.drain();
        assertEquals(0, collector.events("MVisit").size());

        Map<String, String> realtime = new HashMap<>();
        realtime.put(BfdAgent.REALTIME, "true");
        BfdAgent.onVisit(context, "now", realtime);
        Collector.drain();
        assertEquals(1, collector.events("MVisit").size());

        BfdAgent.onVisit(context, "c");
        Collector.drain();
        assertEquals(4, collector.events("MVisit").size());

        collector.online.put("report_num", 20).put("report_interval", 0);
        collector.init();
        BfdAgent.onVisit(context, "d");
        Collector.drain();
        assertEquals(5, collector.events("MVisit").size());
    }

    /**
     * LTE cell with operator 460/01 and the given cell id; registered marks it as serving.
     */
    private static CellInfo cell(boolean registered, int id) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("460").setMnc("01").setCi(id).build()).build();
    }

    /**
     * Both permissions are marked granted in the package info the shadow package manager hands
     * out. Operator 46001 must be split into mcc 460 and mnc 01. Of the two cells, the registered
     * one, 11, must be reported.
     */
    @Test
    public void deviceInfoCarriesOperatorCodesServingCellAndNetworkLocation() throws Exception {
        PackageInfo app = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.requestedPermissions = new String[] {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
        app.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED, PackageInfo.REQUESTED_PERMISSION_GRANTED};
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setNetworkOperator("46001");
        shadowOf(phone).setNetworkCountryIso("cn");
        shadowOf(phone).setAllCellInfo(Arrays.asList(cell(true, 11), cell(false, 22)));
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        // gpsLat is zeroed so 39.9 can only come from this call. Running on a thread without a
        // Looper checks that getLocation still takes the last known network fix there.
        DeviceUtils.gpsLat = 0;
        Thread noLooper = new Thread(() -> DeviceUtils.getLocation(context));
        noLooper.start();
        noLooper.join();
        assertEquals(39.9, DeviceUtils.gpsLat, 0);

        collector.init();
        BfdAgent.onVisit(context, "a");
        collector.await("MVisit");
        JSONObject device = collector.bodies.get(0).getJSONObject("device");
        assertEquals("460", device.getString("mcc"));
        assertEquals("01", device.getString("mnc"));
        assertEquals(11, device.getJSONObject("cell").getInt("cell_id"));
    }

    /**
     * With status 500 the visit stays in the cache file. After switching to 200, init alone
     * delivers it and the file empties.
     */
    @Test
    public void failedSendKeepsTheCacheUntilTheServerTakesIt() throws Exception {
        collector.init();
        collector.eventStatus = 500;
        BfdAgent.onVisit(context, "a");
        Collector.drain();
        assertEquals(1, SaveUtils.loadMessages(context, Constant.CACHE_FILENAME).length());

        collector.eventStatus = 200;
        collector.init();
        assertEquals("a", params(collector.await("MVisit")).getString("iid"));
        assertEquals(0, SaveUtils.loadMessages(context, Constant.CACHE_FILENAME).length());
    }

    @Test
    public void cacheKeepsOnlyTheNewestUpToItsLimit() throws Exception {
        collector.init();
        collector.eventStatus = 500;
        // Configuration is a singleton shared with later tests, hence the restore to 5000 in
        // finally.
        Configuration.getInstance().setCacheLimit(2);
        try {
            BfdAgent.onVisit(context, "a");
            BfdAgent.onVisit(context, "b");
            BfdAgent.onVisit(context, "c");
            Collector.drain();
        } finally {
            Configuration.getInstance().setCacheLimit(5000);
        }
        JSONArray cached = SaveUtils.loadMessages(context, Constant.CACHE_FILENAME);
        // Three failed visits with limit 2 keep b and c, so the oldest entry, a, is the one
        // dropped.
        assertEquals(2, cached.length());
        assertEquals("b", params(cached.getJSONObject(0)).getString("iid"));
    }

    /**
     * BY_INTERVAL holds the visit back. With no await or drain before the count, onKillProcess
     * must deliver it before returning.
     */
    @Test
    public void killProcessSendsWhatIsCached() throws Exception {
        collector.online.put("report_policy", Constant.BY_INTERVAL);
        collector.init();
        BfdAgent.onVisit(context, "a");
        BfdAgent.onKillProcess(context);
        assertEquals(1, collector.events("MVisit").size());
    }

    @Test
    public void wifiOnlySendsNothingOnMobileData() throws Exception {
        // Net type WIFI limits sending to Wi-Fi. The first count shows the default shadowed
        // network does not qualify. Once a connected Wi-Fi network is set, the next send carries
        // both a and b.
        collector.init(BfdAgent.getConfigInstance(context).setNetType(Constant.WIFI));
        BfdAgent.onVisit(context, "a");
        Collector.drain();
        assertEquals(0, collector.events("MVisit").size());

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        BfdAgent.onVisit(context, "b");
        Collector.drain();
        assertEquals(2, collector.events("MVisit").size());
    }

    /**
     * init stores a 32-hex token in shared preferences. A value overwritten there must survive the
     * next init and be sent as the body's gid.
     */
    @Test
    public void deviceTokenIsKeptAcrossStarts() throws Exception {
        collector.init();
        String token = SaveUtils.getSPString(context, Constant.TOKEN);
        assertTrue(token.matches("[0-9a-f]{32}"));
        SaveUtils.saveString2Sp(context, Constant.TOKEN, "token-1");
        collector.init();
        BfdAgent.onVisit(context, "a");
        collector.await("MVisit");
        assertEquals("token-1", collector.bodies.get(0).getString("gid"));
    }

    /**
     * Save and load under prefix probe_ must round-trip exactly. The file is named prefix plus
     * package name, and its raw bytes must not contain the event type text.
     */
    @Test
    public void cacheFileRoundTripsEncrypted() throws Exception {
        collector.init();
        JSONArray events = new JSONArray().put(new JSONObject().put("type", "MVisit"));
        assertTrue(SaveUtils.saveMessages(context, events, "probe_"));
        assertEquals(events.toString(), SaveUtils.loadMessages(context, "probe_").toString());
        String raw = new String(Files.readAllBytes(context.getFileStreamPath("probe_" + context.getPackageName()).toPath()));
        assertFalse(raw.contains("MVisit"));
    }

    /**
     * With debug off, an empty event name logs nothing under tag BfdAgent. With debug on, the
     * first line logged is the null-name message. Neither invalid call sends anything, since the
     * order is the only body. An order with two ids but one price and count is still sent, with
     * lst null.
     */
    @Test
    public void invalidEventsAreDroppedOrFlaggedAndDebugModeGatesTheLog() throws Exception {
        collector.init();
        BfdAgent.setDebugMode(false);
        ShadowLog.clear();
        BfdAgent.onEvent(context, "", new HashMap<String, Object>());
        assertTrue(ShadowLog.getLogsForTag("BfdAgent").isEmpty());
        BfdAgent.setDebugMode(true);
        try {
            BfdAgent.onEvent(context, (String) null, new JSONObject());
            BfdAgent.onEvent(context, "", new HashMap<String, Object>());
            assertEquals("eventName is null when call onEvent()", ShadowLog.getLogsForTag("BfdAgent").get(0).msg);
        } finally {
            BfdAgent.setDebugMode(false);
        }
        BfdAgent.onOrder(context, "o2", new String[] {"a", "b"}, new double[] {1}, new int[] {1}, 1);
        JSONObject order = collector.await("MOrder");
        assertTrue(params(order).isNull("lst"));
        assertEquals(1, collector.bodies.size());
    }

    /**
     * setJSInterface installs a chrome client that reads the prompt message as an event name and
     * the default value as JSON. Bad JSON is still consumed (true) and an empty name is not
     * (false). A valid pair sends jsTag with its params. The single body shows the bad-JSON prompt
     * sent nothing.
     */
    @Test
    public void webViewPromptSendsItsTagAsAnEvent() throws Exception {
        collector.init();
        WebView webView = new WebView(context);
        BfdAgent.setJSInterface(context, webView);
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // The result's callback does nothing; only the handler's return value is checked.
        JsPromptResult result = new JsPromptResult(r -> { });

        assertTrue(client.onJsPrompt(webView, "file:///a.html", "badJson", "{params", result));
        assertFalse(client.onJsPrompt(webView, "file:///a.html", "", "{\"params\":{}}", result));
        assertTrue(client.onJsPrompt(webView, "file:///a.html", "jsTag", "{\"params\":{\"k\":\"v\"}}", result));
        assertEquals("v", params(collector.await("jsTag")).getString("k"));
        assertEquals(1, collector.bodies.size());
    }
}
