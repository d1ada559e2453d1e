/*
 * Describes one request. Subclasses supply the request bytes, properties, streams, URLs and
 * timeout, and receive callbacks for response data, the chosen tunnel and SLA figures. The base
 * class holds only an id and a cancel flag.
 */
package com.peltavel.domain.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 一次请求的抽象信息数据
 */
public abstract class Task {
    /**
     * Read under the instance lock by isCanceled; nothing in the base class sets it, so only
     * subclasses can.
     */
    protected boolean canceled;
    /**
     * Stays 0 until setTaskId is called.
     */
    protected long taskId = 0;

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public long getTaskId() {
        return taskId;
    }

    /**
     * May throw IOException while the request body is being produced.
     */
    public abstract byte[] requestData() throws IOException;

    public abstract Map<String, String> getProperties();

    public abstract InputStream getInputStream();

    public abstract OutputStream getOutputStream();

    /**
     * Reports aggregate success rate, counts and average costs to the task.
     */
    public abstract void onTaskSLA(float SLARate, int totalCount, int errCount,
                                   int directCount, int abroadCount, int highCostCount,
                                   int averageTotalCost, int averageCallCost,
                                   int averageReadCost0_3, int averageReadCostL3);

    /**
     * Called with the id of the tunnel chosen to carry this task.
     */
    public abstract void onTunnelSelected(long tunnelId);

    public abstract boolean oneshotResponse();

    public abstract long executeTimeout();

    /**
     * @return 需要处理的请求
     */
    public abstract String getOriginalUrl();

    /**
     * 如果需要通过 tor 链路发送请求，根据这个方法的返回值，修改请求的 url
     *
     * @return pct 协议的 url
     */
    public abstract String getPctUrl();

    public synchronized boolean isCanceled() {
        return canceled;
    }

    /**
     * 执行返回数据的回调
     *
     * @param type      0 返回全部数据完成， 1 group 结束,2 仅返回分片
     * @param buf       错误信息
     * @param bufOffset 信息偏移量
     * @return 表示处理的字节数
     */
    public abstract int onData(int type, byte[] buf, int bufOffset, boolean finish);

    public abstract void cancel();
}
