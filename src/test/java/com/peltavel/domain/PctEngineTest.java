/*
 * Drives one process-wide engine through init, connection, requests, failure and timeout
 * bookkeeping, cancelation, strategy updates and uninit. NAME_ASCENDING makes the step prefixes
 * the run order, and later steps rely on state that earlier ones leave behind. engine() starts the
 * server and initialises once, guarded by server being null, and step8 uninits last. The shared
 * CALLBACK collects events and "request" metrics into static lists that the steps read afterwards.
 */
package com.peltavel.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.peltavel.domain.task.TaskOptions;
import com.sun.net.httpserver.HttpServer;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * PctEngine's uses through the engine stand-in, target/libtorEngine.so, in the order an app meets
 * them. The engine is process-wide, so it is started once for the whole class.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PctEngineTest {
    /**
     * PctEngineStartLaterTest uses this too. It is absolute so step1 can compare
     * getLibraryDirectory against this exact string.
     */
    static final String LIB = new File("target/libtorEngine.so").getAbsolutePath();
    static final List<String> events = new CopyOnWriteArrayList<>();
    static final List<Map<String, Object>> metrics = new CopyOnWriteArrayList<>();
    static HttpServer server;

    /**
     * onGetTrueTime returns the local clock, resolveDNS returns null, and onPctConnected does
     * nothing.
     */
    static final PctEngine.ICallback CALLBACK = new PctEngine.ICallback() {
        @Override
        public long onGetTrueTime() {
            return System.currentTimeMillis();
        }

        @Override
        public String[] resolveDNS(String hostname) {
            return null;
        }

        @Override
        public void onMetric(String eventName, Map<String, Object> metric) {
            // Only "request" metrics are kept, and step3 looks one up by its task id.
            if (eventName.equals("request")) {
                metrics.add(metric);
            }
        }

        @Override
        public int onEvent(int event, long sessionID, long err_code, String err_msg) {
            // Stored as "event:sessionID" so that step6 can match an event code to a task id.
            events.add(event + ":" + sessionID);
            return 0;
        }

        @Override
        public void onPctConnected(Map<String, Object> metrics) {
        }
    };

    /**
     * The synchronized method and the null check on server make setup run once per class,
     * whichever step calls first. LinkedHashMap keeps a then b in insertion order, and step1
     * depends on that order in the version string.
     */
    static synchronized PctEngine engine() throws Exception {
        if (server == null) {
            server = PageTask.startServer();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("a", "1");
            params.put("b", "2");
            PctEngine.init(new PctStrategy()
                    .workPath(System.getProperty("java.io.tmpdir"))
                    .libPath(LIB)
                    .engineParams(params)
                    .failedAffectTime(5000)
                    .connectWaitTime(5000)
                    .callback(CALLBACK));
        }
        return PctEngine.getInstance();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Requires startTask to accept the task and the final onData call to arrive within ten
     * seconds. Returns the same task so steps can read its fields.
     */
    static PageTask run(PageTask task) throws Exception {
        assertTrue(engine().startTask(task));
        assertTrue(task.ended.await(10, TimeUnit.SECONDS));
        return task;
    }

    @Test
    public void step1_initStartsTheCoreWithItsParamsAndVersion() throws Exception {
        PctEngine engine = engine();
        assertTrue(engine.waitInitializedUntilNotified());
        assertTrue(engine.hasInitialized());
        assertEquals(LIB, TorJni.getTor().getLibraryDirectory());
        // The full version is the short version followed by the engine params, joined in insertion
        // order as "a=1&b=2".
        assertEquals("1.0.0-stub,a=1&b=2", engine.getPctVersion());
        assertEquals("1.0.0-stub", engine.getPctShortVersion());
    }

    @Test
    public void step2_connectSignalReachesTheEngine() throws Exception {
        PctEngine engine = engine();
        assertTrue(engine.waitConnectedUntilNotified());
        assertTrue(engine.isConnected());
        assertTrue(engine.getPctConnectedTime() >= 0);
        // shouldWaitConnect stays true until the clock that ShadowSystemClock moves has advanced
        // 5000 ms, so the window is not measured in wall time.
        assertTrue(engine.shouldWaitConnect());
        ShadowSystemClock.advanceBy(Duration.ofMillis(5000));
        assertFalse(engine.shouldWaitConnect());
    }

    @Test
    public void step3_requestAnswerArrivesInPiecesOrAtOnce() throws Exception {
        // In streamed mode the first onData call carries a piece. The last call is ALLEND with
        // zero bytes and finish true.
        PageTask streamed = run(new PageTask(url("/page"), false, 5000));
        assertTrue(streamed.getTaskId() > 0);
        assertEquals(PageTask.PAGE, streamed.body());
        assertTrue(streamed.calls.get(0).startsWith(TaskOptions.RSP_TYPE_PIECE + ":"));
        assertEquals(TaskOptions.RSP_TYPE_ALLEND + ":0:true", streamed.calls.get(streamed.calls.size() - 1));
        // The test expects the engine to report tunnel 1.
        assertEquals(1, streamed.tunnelId);
        assertTrue(streamed.reported.await(5, TimeUnit.SECONDS));
        // By position in PageTask's array, the fifth report value equals the bytes sent and the
        // sixth equals the bytes received.
        assertEquals(streamed.requestData().length, streamed.sla[4]);
        assertEquals(streamed.received.size(), streamed.sla[5]);

        // In oneshot mode the whole answer arrives in a single ALLEND call that carries every
        // byte.
        PageTask oneshot = run(new PageTask(url("/page"), true, 5000));
        assertEquals(1, oneshot.calls.size());
        assertEquals(TaskOptions.RSP_TYPE_ALLEND + ":" + oneshot.received.size() + ":true", oneshot.calls.get(0));
        assertEquals(PageTask.PAGE, oneshot.body());
        assertTrue(oneshot.reported.await(5, TimeUnit.SECONDS));
        String id = String.valueOf(oneshot.getTaskId());
        // Metrics can arrive after the task ends. The loop polls every 20 ms, for up to five
        // seconds, for an entry whose "id" is this task id before checking its url.
        long deadline = System.currentTimeMillis() + 5000;
        while (metrics.stream().noneMatch(m -> id.equals(m.get("id"))) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(metrics.stream().anyMatch(m -> id.equals(m.get("id")) && url("/page").equals(m.get("url"))));

        // Only getOriginalUrl is overridden to a path-less URL. requestData still reads the url
        // field, so the request still fetches /page.
        PageTask noPath = run(new PageTask(url("/page"), true, 5000) {
            @Override
            public String getOriginalUrl() {
                return url("");
            }
        });
        assertEquals(PageTask.PAGE, noPath.body());

        PageTask rejected = new PageTask(url("/page").substring("http://".length()), true, 5000);
        assertFalse(engine().startTask(rejected));
        assertEquals(0, rejected.getTaskId());
    }

    @Test
    public void step4_failuresAreProtectedAndTimeoutsRestored() throws Exception {
        PctEngine engine = engine();
        // The distinct query strings give each task its own URL. Protection is per URL:
        // "/page?failed" is protected while "/page" is not.
        PageTask failed = run(new PageTask(url("/page?failed"), true, 5000));
        engine.finishTask(failed.getTaskId(), TaskOptions.FINISH_FLAG_ERROR, null);
        assertTrue(engine.isFailedProtected(failed.getOriginalUrl()));
        assertFalse(engine.isFailedProtected(url("/page")));
        // 5001 ms is one past failedAffectTime of 5000, so the protection has lapsed.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5001));
        assertFalse(engine.isFailedProtected(failed.getOriginalUrl()));

        PageTask done = run(new PageTask(url("/page?done"), true, 5000));
        engine.finishTask(done.getTaskId(), TaskOptions.FINISH_FLAG_DONE, null);
        assertFalse(engine.isFailedProtected(done.getOriginalUrl()));
        assertFalse(engine.isTimedOut());

        PageTask timedOut = run(new PageTask(url("/page?timeout"), true, 5000));
        // A read-timeout finish sets isTimedOut and makes the core's TtState 1. The next completed
        // task clears both, back to false and 0.
        engine.finishTask(timedOut.getTaskId(), TaskOptions.FINISH_FLAG_READ_TIMEOUT, null);
        assertTrue(engine.isTimedOut());
        assertEquals(1, TorJni.getTor().getTtState());
        // Waiting for the report makes sure that task is fully handled before the state is checked
        // again.
        run(new PageTask(url("/page?later"), true, 5000)).reported.await(5, TimeUnit.SECONDS);
        assertFalse(engine.isTimedOut());
        assertEquals(0, TorJni.getTor().getTtState());
    }

    @Test
    public void step5_cancelStopsTheTaskAndTheEngineRequest() throws Exception {
        PageTask task = new PageTask(url("/slow"), false, 5000);
        assertTrue(engine().startTask(task));
        // The core holds the request until cancelTask, which removes it. Afterwards, no onData
        // call arrives within three seconds, even though /slow answers after two.
        assertTrue(TorJni.getTor().hasRequest(task.getTaskId()));
        engine().cancelTask(task);
        assertTrue(task.isCanceled());
        assertFalse(TorJni.getTor().hasRequest(task.getTaskId()));
        assertFalse(task.ended.await(3, TimeUnit.SECONDS));
        assertTrue(task.calls.isEmpty());
    }

    @Test
    public void step6_connectFailureAndReadTimeoutReachTheApp() throws Exception {
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection to it is refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PageTask refused = run(new PageTask("http://127.0.0.1:" + closedPort + "/page", true, 5000));
        // Both failures end in one onData call with type 0, zero bytes and finish true.
        assertEquals(Collections.singletonList("0:0:true"), refused.calls);
        // A 1000 ms timeout against /slow's two-second delay forces the read timeout.
        PageTask slow = run(new PageTask(url("/slow"), true, 1000));
        assertEquals(Collections.singletonList("0:0:true"), slow.calls);
        // The test expects event 1400 for the refused task and 1401 for the timed-out task.
        assertTrue(events.contains("1400:" + refused.getTaskId()));
        assertTrue(events.contains("1401:" + slow.getTaskId()));
    }

    @Test
    public void step7_strategyRoutesAndUpdates() throws Exception {
        PctEngine engine = engine();
        // copyStrategy hands back a copy, so the lookups at the next lines still see the old
        // settings until updateStrategy applies it.
        PctStrategy strategy = engine.copyStrategy()
                .pctUrlMap(Collections.singletonMap("http://a.example/", "pct://a"))
                .blacklist("http://b.example/")
                .whitelist("http://c.example/")
                .callTimeout(1000)
                .readTimeout(2000)
                .pctEnable(false)
                .pctEnableVersionMap(Collections.singletonMap("1.0.0-stub", false));
        assertNull(engine.getPctHost("http://a.example/"));
        // Still true here because the version map that switches off "1.0.0-stub", the running
        // short version, has not been applied yet.
        assertTrue(engine.isPctVersionEnable());

        engine.updateStrategy(strategy);
        assertEquals("pct://a", engine.getPctHost("http://a.example/"));
        assertTrue(engine.isBlacklist("http://b.example/"));
        assertTrue(engine.isWhitelist("http://c.example/"));
        assertFalse(engine.isBlacklist("http://c.example/"));
        assertEquals(1000, engine.getCallTimeout());
        assertEquals(2000, engine.getReadTimeout());
        assertFalse(engine.isPctEnable());
        assertFalse(engine.isPctVersionEnable());

        // Editing this copy leaves the engine unchanged. Applying a version map that names only
        // another version makes isPctVersionEnable true again.
        PctStrategy copy = engine.copyStrategy();
        copy.blacklist("http://d.example/");
        assertFalse(engine.isBlacklist("http://d.example/"));
        engine.updateStrategy(copy.pctEnableVersionMap(Collections.singletonMap("0.9", false)));
        assertTrue(engine.isPctVersionEnable());
    }

    @Test
    public void step8_uninitStopsTheCore() throws Exception {
        PctEngine engine = engine();
        assertTrue(engine.waitConnectedUntilNotified());
        // uninit drops the core's CnState to 0 but keeps the instance, so getInstance still
        // returns the same object.
        PctEngine.uninit();
        assertEquals(0, TorJni.getTor().getCnState());
        assertSame(engine, PctEngine.getInstance());
    }
}
