/*
 * A test Task that sends a plain HTTP/1.1 GET built from its URL and records every engine
 * callback. onData appends the bytes and a call summary, and it releases ended on the final call.
 * onTaskSLA stores the report and releases reported. onTunnelSelected keeps the tunnel id.
 * startServer supplies the local pages it fetches. Tests read the public fields only after
 * awaiting the matching latch.
 */
package com.peltavel.domain;

import com.peltavel.domain.task.Task;
import com.peltavel.domain.task.TaskOptions;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * An app's own Task: one HTTP GET sent through the engine, recording what the engine hands back.
 */
public class PageTask extends Task {
    public static final String PAGE = "<html>hello through the engine</html>";

    /**
     * A localhost server: /page answers at once, /slow after two seconds.
     */
    public static HttpServer startServer() throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is compared, so "/slow?x" also waits. Every other path, including
            // unknown ones, gets the same 200 page.
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and still sends the page.
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
            // Passing the exact body length makes the server send a fixed Content-Length instead
            // of a chunked body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    private final String url;
    private final boolean oneshot;
    private final long timeoutMillis;
    /** Each onData call as "type:length:end". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public final CountDownLatch ended = new CountDownLatch(1);
    public final CountDownLatch reported = new CountDownLatch(1);
    public volatile long tunnelId = -1;
    /** The engine's task report, by position. */
    public volatile int[] sla;

    public PageTask(String url, boolean oneshot, long timeoutMillis) {
        this.url = url;
        this.oneshot = oneshot;
        this.timeoutMillis = timeoutMillis;
    }

    public String body() {
        String answer = new String(received.toByteArray(), StandardCharsets.UTF_8);
        // Cuts after the first blank line to drop the status line and headers. For example,
        // "HTTP/1.1 200 OK\r\nContent-length: 37\r\n\r\n<html>…" yields "<html>…".
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }

    @Override
    public byte[] requestData() {
        String path = url.substring(url.indexOf('/', url.indexOf("://") + 3));
        // Connection: close asks the server to close the connection after this one answer.
        return ("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public Map<String, String> getProperties() {
        return Collections.singletonMap(TaskOptions.OPTION_HTTP_METHOD, "GET");
    }

    @Override
    public InputStream getInputStream() {
        // This task passes its request through requestData and takes its answer through onData
        // rather than through streams.
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }

    @Override
    public void onTaskSLA(float SLARate, int totalCount, int errCount, int directCount, int abroadCount,
                          int highCostCount, int averageTotalCost, int averageCallCost,
                          int averageReadCost0_3, int averageReadCostL3) {
        // Keeps the nine int counts in declared order and does not store the float rate. So sla[4]
        // holds highCostCount and sla[5] holds averageTotalCost.
        sla = new int[]{totalCount, errCount, directCount, abroadCount, highCostCount, averageTotalCost,
                averageCallCost, averageReadCost0_3, averageReadCostL3};
        reported.countDown();
    }

    @Override
    public void onTunnelSelected(long tunnelId) {
        this.tunnelId = tunnelId;
    }

    @Override
    public boolean oneshotResponse() {
        return oneshot;
    }

    @Override
    public long executeTimeout() {
        return timeoutMillis;
    }

    @Override
    public String getOriginalUrl() {
        return url;
    }

    @Override
    public String getPctUrl() {
        return url;
    }

    @Override
    public int onData(int type, byte[] buf, int bufOffset, boolean finish) {
        // The parameter named bufOffset is used as the number of bytes, because the write always
        // starts at index 0 of buf.
        calls.add(type + ":" + bufOffset + ":" + finish);
        received.write(buf, 0, bufOffset);
        if (finish) {
            ended.countDown();
        }
        return bufOffset;
    }

    @Override
    public synchronized void cancel() {
        // Only sets the inherited canceled flag. The latches are left alone, so ended stays closed
        // after a cancel.
        canceled = true;
    }
}
