/*
 * Runs one request end to end: it starts a local HTTP server, initialises the process-wide engine
 * with the system temp directory as its work path and the library from target, waits for the
 * connection, sends a PageTask through it and prints what comes back. The task is finished before
 * uninit, and the server is stopped last.
 */
package com.peltavel.domain;

import static org.junit.Assert.assertTrue;

import com.peltavel.domain.task.TaskOptions;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: an app sends one request through the engine. Run it with
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void fetchAPageThroughTheEngine() throws Exception {
        HttpServer server = PageTask.startServer();
        // init must come before getInstance. The library path is made absolute, so the run needs
        // libtorEngine.so to already be in target.
        PctEngine.init(new PctStrategy()
                .workPath(System.getProperty("java.io.tmpdir"))
                .libPath(new File("target/libtorEngine.so").getAbsolutePath()));
        PctEngine engine = PctEngine.getInstance();
        System.out.println("engine connected: " + engine.waitConnectedUntilNotified());

        PageTask task = new PageTask("http://127.0.0.1:" + server.getAddress().getPort() + "/page", true, 5000);
        System.out.println("task started: " + engine.startTask(task) + ", id " + task.getTaskId());
        // PageTask counts this latch down only on the onData call whose finish flag is true, so
        // this waits up to ten seconds for the last piece.
        assertTrue(task.ended.await(10, TimeUnit.SECONDS));
        System.out.println("Task.onData received:\n" + new String(task.received.toByteArray(), StandardCharsets.UTF_8));
        System.out.println("engine version: " + engine.getPctVersion());

        engine.finishTask(task.getTaskId(), TaskOptions.FINISH_FLAG_DONE, null);
        PctEngine.uninit();
        server.stop(0);
    }
}
