/*
 * Robolectric tests for error reporting. Reported errors wait in the error cache until the next
 * delivery. A crash on another thread is saved, then handed to the handler that was installed
 * before. With catching off, that handler stays in place. Each test sets a recording handler as
 * the default and clears it afterwards.
 */
package com.brarizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarizo.mobile.config.Constant;
import com.brarizo.mobile.utils.SaveUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    private Collector collector;
    private Context context;
    private final List<Throwable> seenByPrevious = new CopyOnWriteArrayList<>();
    /**
     * Set as the process default before each test, so the SDK finds it as the handler to chain to.
     */
    private final Thread.UncaughtExceptionHandler previous = (thread, ex) -> seenByPrevious.add(ex);

    @Before
    public void setUp() throws Exception {
        collector = new Collector();
        context = RuntimeEnvironment.getApplication();
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @After
    public void tearDown() {
        // Clears the SDK handler a test installed so it does not carry over to the next test.
        Thread.setDefaultUncaughtExceptionHandler(null);
        collector.server.stop(0);
    }

    private static String error(JSONObject event) throws Exception {
        return event.getJSONObject("params").getString("error");
    }

    /**
     * The exception escapes run, so the default handler receives it; join waits until that
     * handling is done.
     */
    private static void crash(String message) throws Exception {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }

    @Test
    public void reportedErrorsAreKeptAndSentWithTheNextDelivery() throws Exception {
        collector.init();
        BfdAgent.onReportError(context, "disk full");
        BfdAgent.onReportError(context, new IllegalArgumentException("bad input"));
        // Checked right after the calls, which relies on errors being written on the caller's
        // thread.
        assertEquals(2, SaveUtils.loadMessages(context, Constant.CACHE_ERROR).length());

        BfdAgent.onVisit(context, "a");
        // Under the realtime policy the visit flushes its file together with the error file; after
        // drain the errors arrive in call order and the error file is gone.
        Collector.drain();
        List<JSONObject> errors = collector.events("MError");
        assertEquals("disk full", error(errors.get(0)));
        assertTrue(error(errors.get(1)).startsWith("java.lang.IllegalArgumentException: bad input"));
        assertEquals(0, SaveUtils.loadMessages(context, Constant.CACHE_ERROR).length());
    }

    @Test
    public void crashIsSavedBeforeThePreviousHandlerAndSentAtNextStart() throws Exception {
        collector.init();
        crash("boom");
        assertEquals(1, seenByPrevious.size());
        assertEquals(1, SaveUtils.loadMessages(context, Constant.CACHE_ERROR).length());
        // Saving a crash sends nothing; the flush queued by the second init below posts it.
        assertEquals(0, collector.events("MError").size());

        collector.init();
        assertTrue(error(collector.await("MError")).contains("IllegalStateException: boom"));
    }

    @Test
    public void noHandlerIsInstalledWithCatchingOff() throws Exception {
        collector.init(BfdAgent.getConfigInstance(context).setCatchException(false));
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
        crash("ignored");
        assertEquals(1, seenByPrevious.size());
        assertEquals(0, SaveUtils.loadMessages(context, Constant.CACHE_ERROR).length());
    }
}
