/*
 * Robolectric tests for recommendation and search requests against a local Collector. The callback
 * must run on the main looper with the answer's rid and result. The query must carry the SDK and
 * caller fields, and failed requests must never call back. HTTPS must work only with the
 * certificate from assets. settle waits for the SDK executor, then runs pending main-looper
 * messages, where the callback is delivered.
 */
package com.brarizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.config.Constant;
import com.brarizo.mobile.utils.SaveUtils;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    private Collector collector;
    private Context context;
    private String requestId;
    /**
     * Written only by the callback; both stay null unless a request succeeds, which
     * failedRequestsNeverCallBack relies on.
     */
    private JSONArray items;

    private final BfdAgent.Runnable callback = new BfdAgent.Runnable() {
        @Override
        public void run(String recReqId, JSONArray jsonArray) {
            // Fails if the reply is delivered on the SDK worker thread instead of through a
            // main-looper handler.
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            requestId = recReqId;
            items = jsonArray;
        }
    };

    @Before
    public void setUp() throws Exception {
        collector = new Collector();
        context = RuntimeEnvironment.getApplication();
        collector.answer = "{\"rid\":\"req-9\",\"result\":[{\"iid\":\"a1\"}]}";
    }

    @After
    public void tearDown() {
        collector.server.stop(0);
    }

    private static void settle() throws Exception {
        Collector.drain();
        // Runs the queued main-looper messages, including the handler message sent from the
        // worker.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Query string of the first recorded request with exactly this path, or null when there is
     * none.
     */
    private static String query(Collector server, String path) {
        for (URI uri : server.requests) {
            if (uri.getPath().equals(path)) return uri.getQuery();
        }
        return null;
    }

    @Test
    public void recommendCallsBackOnTheMainThreadAndFeedbackReachesTheCollector() throws Exception {
        collector.init(BfdAgent.getConfigInstance(context).setRecHost(collector.host())
                .setUserDefaultPolicy(false).setServerType(2));
        BfdAgent.onAddUser(context, "u1");
        BfdAgent.recommend(context, "home", Collections.singletonMap("num", "5"), callback);
        settle();

        assertEquals("req-9", requestId);
        assertEquals("[{\"iid\":\"a1\"}]", items.toString());
        String query = query(collector, "/rec");
        for (String part : new String[] {"appkey=key1", "uid=u1", "rec_id=home", "num=5", "def_policy=false",
                "server_type=2", "gid=" + SaveUtils.getSPString(context, Constant.TOKEN)}) {
            // Wrapping both sides in "&" matches whole pairs only, e.g. "uid=u1" cannot match
            // inside "xuid=u12". This works because request ends every pair with "&".
            assertEquals(part, true, ("&" + query).contains("&" + part + "&"));
        }
        BfdAgent.onFeedback(context, requestId, "a1");
        assertEquals("req-9", collector.await("MFeedBack").getJSONObject("params").getString("rid"));
        // Configuration is a shared singleton, so the values changed above are put back for later
        // tests.
        BfdAgent.setUseDefPolicy(true);
        Configuration.getInstance().setServerType(1);
    }

    @Test
    public void searchGoesToTheSearchHostOfTheOnlineConfiguration() throws Exception {
        // Set before init so the online config fetched during init supplies the search host.
        collector.online.put("search_host", collector.host());
        collector.init();
        Map<String, String> params = new HashMap<>();
        params.put("qstr", "shoe");
        BfdAgent.recommendSearch(context, "box", params, callback);
        settle();
        assertEquals("req-9", requestId);
        assertEquals(true, query(collector, "/2.0/Search.do").contains("qstr=shoe"));
    }

    @Test
    public void failedRequestsNeverCallBack() throws Exception {
        // The first request goes to port 1, where the connection is expected to fail. The second
        // gets a non-JSON answer. Neither may set requestId.
        collector.init(BfdAgent.getConfigInstance(context).setRecHost("127.0.0.1:1"));
        BfdAgent.recommend(context, "home", null, callback);
        settle();
        collector.init(BfdAgent.getConfigInstance(context).setRecHost(collector.host()));
        collector.answer = "not json";
        BfdAgent.recommend(context, "home", null, callback);
        settle();
        assertNull(requestId);
    }

    @Test
    public void httpsTrustsOnlyTheCertificateFromAssets() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The server side of TLS uses the key pair from this PKCS12 file, while the SDK side
        // trusts only the asset certificate named below.
        try (FileInputStream in = new FileInputStream("target/test-tls.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Collector https = new Collector(server);
        https.answer = collector.answer;
        try {
            // A certificate name switches the SDK to https, and both the event post and the
            // recommendation must pass the handshake.
            https.init(BfdAgent.getConfigInstance(context).setCertificateFileName("localhost.crt").setRecHost(https.host()));
            BfdAgent.onVisit(context, "a");
            BfdAgent.recommend(context, "home", null, callback);
            settle();
            assertEquals(1, https.events("MVisit").size());
            assertEquals("req-9", requestId);

            // No asset with this name exists, so building the trust fails, the post returns null,
            // the visit stays cached and the count stays at 1.
            https.init(BfdAgent.getConfigInstance(context).setCertificateFileName("missing.crt"));
            BfdAgent.onVisit(context, "b");
            Collector.drain();
            assertEquals(1, https.events("MVisit").size());
        } finally {
            server.stop(0);
        }
    }
}
