/*
 * A process-wide engine that drives a native tunnelling core through TorJni and tracks the
 * requests sent through it. init checks the strategy, creates the single instance and registers
 * the JNI callback. When the strategy asks for the engine to start, init also runs initEngine on a
 * background thread. That thread initialises the core, reads its version and starts a
 * HandlerThread that marks initialisation and wakes any waiters. startTask hands a request to the
 * core and stores the Task in mTaskMap under the native id. The callback uses that id to route
 * data, events and reports to the task, and finishTask or cancelTask removes it. Connection and
 * init state can be awaited on their monitors until connectWaitTime after engine creation.
 */
package com.peltavel.domain;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.peltavel.domain.log.PctLogger;
import com.peltavel.domain.task.Task;
import com.peltavel.domain.task.TaskOptions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

/**
 * Only one instance exists, created by the first init call; getInstance throws until then.
 */
public class PctEngine {

    // tor engine instance
    private static PctEngine sInstance = null;

    // strategy
    private PctStrategy mStrategy;

    // object
    private Context mContext;

    /**
     * Native bridge taken from TorJni.getTor() at construction; every call into the core goes
     * through it.
     */
    private TorJni mTorJni;


    // connect state
    private boolean mConnected = false;
    /**
     * Set by taskTimeout when a call or read times out, and cleared only by onConnectionRestored;
     * read and written under the instance lock.
     */
    private boolean mTimedOut = false;
    /**
     * Taken from elapsedRealtime in the constructor; it is the base for mPctConnectedTime and for
     * the deadline used by shouldWaitConnect and both wait methods.
     */
    private long mPctInitStartTime;
    private long mPctConnectedTime = -1;
    private long mDnsStartTime = -1;
    /**
     * Each stage timestamp stays -1 until onInform records elapsedRealtime for its event code, so
     * -1 means the stage has not been reported yet.
     */
    private long mConnectNavigatorStartTime = -1;
    private long mConnectTrackerStartTime = -1;
    private long mConnectTrackerOKTime = -1;
    private long mConnectSeederOKTime = -1;
    private long mConnectRouterOKTime = -1;
    /**
     * Filled by whichever of events 1106 or 1108 arrives first, since both write it only while it
     * is still -1.
     */
    private long mConnectServerProxyStartTime = -1;
    private long mConnectServerProxyOKTime = -1;
    /**
     * Retry counters are copied, cast to int, from the sessionID argument of the matching onInform
     * event.
     */
    private int mNavigatorRetrys = 0;
    private int mTrackerRetrys = 0;
    private int mSeederRetrys = 0;
    private int mRouterRetrys = 0;

    /**
     * mInitMonitor guards hasInitialized for waitInitializedUntilNotified; mConnectedMonitor pairs
     * setConnected with waitConnectedUntilNotified.
     */
    private Object mInitMonitor = new Object();
    private Object mConnectedMonitor = new Object();

    // task management
    private Map<Long, Task> mTaskMap = new ConcurrentHashMap<>();

    // affect
    private boolean mIsFailedAffect = false;
    /**
     * Maps an original URL to the elapsedRealtime of its latest failure; written by finishTask
     * only when mIsFailedAffect is on, read by isFailedProtected.
     */
    private Map<String, Long> mFailedReqMap = new ConcurrentHashMap<>();

    // thread
    private HandlerThread mThread = null;
    /**
     * Created in onLooperPrepared on the core thread's looper; stays null until that hook runs.
     */
    private Handler mHandler = null;

    // has initialized
    private volatile boolean hasInitialized = false;

    // version
    private String mPctVersion = "";
    /**
     * Part of the core version before the first comma; it stays empty until getPctVersion reads
     * it, which happens only when the engine is started.
     */
    private String mPctVerOnly = "";


    // httpclient
    private OkHttpClient mOkHttpClient = null;


    /**
     * tor engine callback interface
     */
    public static interface ICallback {

        /**
         * get truetime
         */
        public long onGetTrueTime();

        public String[] resolveDNS(String hostname);

        public void onMetric(String eventName, Map<String, Object> metrics);

        /**
         * The int returned here is passed straight back to the native core by onInform for events
         * 1400 to 1402.
         */
        public int onEvent(int event, long sessionID, long err_code, String err_msg);

        public void onPctConnected(Map<String, Object> metrics);
    }


    /**
     * engine init
     */
    public static synchronized void init(PctStrategy strategy) {
        // Validation runs first, so a bad strategy throws before the log level or native libraries
        // are touched.
        checkStrategy(strategy);
        PctLogger.setLogLevel(strategy.getLogLevel());
        // Called on every init call, before the null check; only the first call creates the
        // instance.
        TorJni.initialize(strategy.getLibPath(), strategy.getBikCorePath(), strategy.isStartEngine());
        if (sInstance == null) {
            sInstance = new PctEngine(strategy, TorJni.getTor());
            // Registered after construction because mPctJniCallback is an instance field.
            TorJni.setCb(sInstance.mPctJniCallback);
            // Without isStartEngine the core is not initialised here; updateStrategy can start it
            // later.
            if (strategy.isStartEngine()) {
                // engine prepare
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Core init runs off the caller's thread; callers can block on
                        // waitInitializedUntilNotified for it.
                        sInstance.initEngine();
                    }
                }, "tor-initial").start();

            }
        }
    }

    /**
     * uninit
     */
    public static void uninit() {
        // Throws through getInstance if init was never called.
        getInstance().uninitEngine();
    }

    public static PctEngine getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("tor not reday!");
        }
        return sInstance;
    }

    /**
     * The start time is taken here, so wait deadlines count from engine creation rather than from
     * when initEngine runs.
     */
    private PctEngine(PctStrategy strategy, TorJni torJni) {
        this.mStrategy = strategy;
        this.mTorJni = torJni;
        this.mPctInitStartTime = SystemClock.elapsedRealtime();
    }

    /**
     * check strategy
     */
    private static void checkStrategy(PctStrategy strategy) {
        // Requires a non-null strategy, a non-empty work path and a callback; any other case
        // throws IllegalArgumentException.
        if (strategy == null) {
            throw new IllegalArgumentException("tor: param is null!");
        }
        if (TextUtils.isEmpty(strategy.getWorkPath())) {
            throw new IllegalArgumentException("tor: deriectory is null!");
        }
        if (strategy.getCallback() == null) {
            throw new IllegalArgumentException("tor: cb is error!");
        }
    }

    /**
     * Synchronized on the instance, so calls from init and updateStrategy run one after the other.
     */
    private synchronized void initEngine() {

        // parse params
        boolean first = true;
        StringBuilder paramsBuilder = new StringBuilder();
        Map<String, String> paramsMap = mStrategy.getEngineParams();
        // Joins the params as key=value pairs with "&" in map iteration order, with no escaping:
        // {a=1, b=2} gives "a=1&b=2", and an empty map gives "".
        for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
            if (first) {
                first = false;
            } else {
                paramsBuilder.append("&");
            }
            paramsBuilder.append(entry.getKey()).append("=").append(entry.getValue());
        }

        // init core
        this.mTorJni.initializeCore(mStrategy.getWorkPath(), mStrategy.getAppKey(), mStrategy.getReleaseId(), mStrategy.getTrackerDomains(), mStrategy.getSeederProxyDomains(), paramsBuilder.toString());

        // get version
        getPctVersion();

        // thread looper
        if (mThread != null) {
            return;
        }

        mThread = new HandlerThread("tor-core-thread") {
            @Override
            protected void onLooperPrepared() {
                // Runs on the new thread before its loop starts.
                Looper looper = null;
                try {
                    looper = mThread.getLooper();
                    mHandler = new Handler(looper);
                    // Failed-URL tracking turns on only for a positive failedAffectTime; nothing
                    // in this class turns it off again.
                    if (mStrategy.getFailedAffectTime() > 0) {
                        mIsFailedAffect = true;
                    }
                    if (mStrategy.getStatisticPostInterval() > 0) {
                    }
                    // report init
                    synchronized (mInitMonitor) {
                        // Set under the monitor, then notifyAll, so threads blocked in
                        // waitInitializedUntilNotified wake at once.
                        hasInitialized = true;
                        mInitMonitor.notifyAll();
                    }
                } catch (Exception e) {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Logs 1 or 0 for whether the looper and handler were obtained; hasInitialized
                    // stays false, so waiters run until their deadline.
                    stringBuilder.append("tor, init core: looper error: ").append(looper != null ? 1 : 0).append(", ").append(mHandler != null ? 1 : 0);
                    mTorJni.sendLog(stringBuilder.toString());
                }
            }
        };
        if (mThread != null) {
            mThread.start();
        } else {
            mTorJni.sendLog("tor, init core: create thread fail!!!");
        }
    }

    /**
     * uninit
     */
    private void uninitEngine() {
        // Only the native core is shut down; the instance, its thread and tracked tasks remain.
        this.mTorJni.unInitializeCore();
    }

    /**
     * start
     */
    public boolean startTask(Task task) {
        Map<String, String> props = task.getProperties();
        String method = "";
        // The HTTP method comes from the task properties and stays "" when absent.
        if (props != null) {
            if (props.get(TaskOptions.OPTION_HTTP_METHOD) != null) {
                method = props.get(TaskOptions.OPTION_HTTP_METHOD);
            }
        }
        byte[] reqData;
        try {
            // If reading the body fails, nothing is sent to the core and the task is not tracked.
            reqData = task.requestData();
        } catch (IOException e) {
            return false;
        }
        // A one-shot task gets its whole response at once; otherwise the response arrives in
        // pieces.
        int respType = task.oneshotResponse() ? TaskOptions.RSP_TYPE_ALLEND : TaskOptions.RSP_TYPE_PIECE;
        // The timeout goes from milliseconds to whole seconds by integer division, so 2500 becomes
        // 2 and anything under 1000 becomes 0.
        long taskId = this.mTorJni.excuteRequest(task.getPctUrl(), reqData, reqData.length, method, respType, (int) (task.executeTimeout() / 1000));
        // A non-positive id means the core rejected the request.
        if (taskId <= 0) {
            return false;
        }
        task.setTaskId(taskId);
        // Stored under the native id so that callbacks keyed by sessionID can find the task.
        this.mTaskMap.put(taskId, task);
        String originalUrl = task.getOriginalUrl();
        int pathStart = originalUrl.indexOf('/', 7);
        originalUrl.substring(pathStart < 0 ? originalUrl.length() : pathStart);
        return true;
    }

    /**
     * finish the task
     */
    public void finishTask(long taskId, int res_code, Exception messager) {
        // The task is removed first, so a repeated finish for the same id returns here.
        Task task = this.mTaskMap.remove(taskId);
        if (task == null) {
            return;
        }
        boolean isFailed = false;
        // An error code marks the task failed; a call or read timeout also flags the engine timed
        // out; any other code counts as success.
        switch (res_code) {
            case TaskOptions.FINISH_FLAG_ERROR:
                isFailed = true;
                break;
            case TaskOptions.FINISH_FLAG_CALL_TIMEOUT:
            case TaskOptions.FINISH_FLAG_READ_TIMEOUT:
                this.taskTimeout(task);
                isFailed = true;
                break;
            default:
                break;
        }
        if (isFailed && this.mIsFailedAffect) {
            // The failure time is keyed by the original URL and later checked by
            // isFailedProtected.
            this.mFailedReqMap.put(task.getOriginalUrl(), SystemClock.elapsedRealtime());
        }
    }

    public synchronized void taskTimeout(Task task) {
        // Tasks never given a positive native id are ignored.
        if (task == null || task.getTaskId() <= 0) {
            return;
        }
        // Engine-wide flag that stays set until onConnectionRestored clears it.
        this.setTimedOut(true);
        if (this.mStrategy.isStartEngine()) {
            this.mTorJni.setRequestTimeout(task.getTaskId());
        }
    }

    /**
     * cancel the task
     */
    public void cancelTask(Task task) {
        if (task == null) {
            return;
        }
        // Locks the task so that reading its id and cancelling happen as one step relative to
        // other code synchronized on the task.
        synchronized (task) {
            long id = task.getTaskId();
            // A task that was never started (id not positive) is left untouched, not even marked
            // cancelled.
            if (id > 0) {
                task.cancel();
                if (this.mStrategy.isStartEngine()) {
                    this.mTorJni.cancelRequest(id);
                }
                this.mTaskMap.remove(id);
            }
        }
    }


    /**
     * tor engine callback
     */
    private TorJni.ICallback mPctJniCallback = new TorJni.ICallback() {
        @Override
        public void onReport(String event, Map<String, String> params) {
            // Copies the string map into an Object map to match ICallback.onMetric.
            Map<String, Object> objectParams = new HashMap<>();
            objectParams.putAll(params);
            mStrategy.getCallback().onMetric(event, objectParams);
        }

        @Override
        public int onRequestData(long sessionID, int event, byte[] bytes, int size, boolean finish) {
            // Unknown sessions get ERROR_INVALID_TASK and cancelled ones get ERROR_TASK_CANCELED;
            // otherwise the task's own return code goes back to the core.
            Task task = mTaskMap.get(sessionID);
            if (task == null) {
                return TaskOptions.ERROR_INVALID_TASK;
            }
            if (task.isCanceled()) {
                return TaskOptions.ERROR_TASK_CANCELED;
            }
            return task.onData(event, bytes, size, finish);
        }

        @Override
        public int onInform(int event, long sessionID, long err_code, String err_msg) {
            // Records connection-stage timing; it returns 0 for every event except 1400 to 1402,
            // whose result comes from the strategy callback.
            switch (event) {
                case 1101:
                    // navigator
                    mConnectNavigatorStartTime = SystemClock.elapsedRealtime();
                    break;
                case 1102:
                    mConnectTrackerStartTime = SystemClock.elapsedRealtime();
                    // For stage events, sessionID carries a retry count rather than a session.
                    mNavigatorRetrys = (int) sessionID;
                    break;
                case 1104:
                    mConnectTrackerOKTime = SystemClock.elapsedRealtime();
                    mTrackerRetrys = (int) sessionID;
                    break;
                case 1106:
                    mConnectSeederOKTime = SystemClock.elapsedRealtime();
                    if (mConnectServerProxyStartTime == -1) {
                        mConnectServerProxyStartTime = mConnectSeederOKTime;
                    }
                    mSeederRetrys = (int) sessionID;
                    break;
                case 1108:
                    mConnectRouterOKTime = SystemClock.elapsedRealtime();
                    if (mConnectServerProxyStartTime == -1) {
                        mConnectServerProxyStartTime = mConnectRouterOKTime;
                    }
                    mRouterRetrys = (int) sessionID;
                    break;
                case 1000:
                    // Only the first event 1000 with err_code 0 sets the time; later ones keep it.
                    if (mConnectServerProxyOKTime == -1 && err_code == 0) {
                        mConnectServerProxyOKTime = SystemClock.elapsedRealtime();
                    }
                    break;
                case 1003:
                    Task task = mTaskMap.get(sessionID);
                    if (task != null) {
                        // For event 1003, err_code is passed to the task as the selected tunnel.
                        task.onTunnelSelected(err_code);
                    }
                    break;
                case 1400:
                case 1401:
                case 1402:
                    return mStrategy.getCallback().onEvent(event, sessionID, err_code, err_msg);
                default:
                    break;
            }
            return 0;
        }

        @Override
        public void onConnectionRestored() {
            setTimedOut(false);
        }

        @Override
        public void onConnectionReady() {
            // Sets mConnected and wakes threads in waitConnectedUntilNotified.
            setConnected();
        }

        @Override
        public void onTaskReport(long sessionID, float ppr, int totalReqs, int totalResps, int addReqs, int addResps, int addReqBytes, int addRespBytes, int tunnelCount, int reqSlots, int respSlots) {
            Task task = mTaskMap.get(sessionID);
            // Reports for tasks already finished or cancelled are dropped.
            if (task == null) {
                return;
            }
            task.onTaskSLA(ppr, totalReqs, totalResps, addReqs, addResps, addReqBytes, addRespBytes, tunnelCount, reqSlots, respSlots);
        }
    };


    private void setConnected() {
        synchronized (this.mConnectedMonitor) {
            this.mConnected = true;
            // Stored as a duration since engine creation: start 10000 and now 13500 give 3500 ms.
            this.mPctConnectedTime = SystemClock.elapsedRealtime() - this.mPctInitStartTime;
            this.mConnectedMonitor.notifyAll();
        }
    }

    public synchronized boolean isConnected() {
        // Once true it stays true; until then it polls the core's state when the engine is
        // started. A true result from polling does not notify waiters.
        if (!this.mConnected && this.mStrategy.isStartEngine()) {
            this.mConnected = this.mTorJni.getCnState() == 1;
        }
        return this.mConnected;
    }

    public boolean shouldWaitConnect() {
        long now = SystemClock.elapsedRealtime();
        long waitTimeMillis = this.mStrategy.getConnectWaitTime();
        // True while still within connectWaitTime of engine creation: start 10000 with wait 5000
        // stays true until 15000.
        return now < this.mPctInitStartTime + waitTimeMillis;
    }

    public boolean waitInitializedUntilNotified() {
        synchronized (this.mInitMonitor) {
            if (this.hasInitialized) {
                return true;
            }
            long now = SystemClock.elapsedRealtime();
            long bootTime = this.mStrategy.getConnectWaitTime();
            // Waits only for the time left before the deadline: start 10000, wait 5000 and now
            // 12000 give a 2000 ms wait; past the deadline it returns false at once.
            long waitTimeMillis = this.mPctInitStartTime + bootTime - now;
            if (waitTimeMillis <= 0) {
                return false;
            }
            try {
                // A single wait is used, so an early wakeup or an interrupt returns the current
                // state; the interrupt flag is not restored.
                this.mInitMonitor.wait(waitTimeMillis);
                return this.hasInitialized;
            } catch (InterruptedException e) {
                return this.hasInitialized;
            }
        }
    }

    public boolean waitConnectedUntilNotified() {
        synchronized (this.mConnectedMonitor) {
            // isConnected locks the instance while mConnectedMonitor is held, so the lock order
            // here is monitor first, then this.
            if (this.isConnected()) {
                return true;
            }
            long now = SystemClock.elapsedRealtime();
            long bootTime = this.mStrategy.getConnectWaitTime();
            long waitTimeMillis = this.mPctInitStartTime + bootTime - now;
            if (waitTimeMillis <= 0) {
                return false;
            }
            try {
                this.mConnectedMonitor.wait(waitTimeMillis);
                // It wakes early on setConnected; otherwise it returns the polled state once the
                // remaining time has passed.
                return this.isConnected();
            } catch (InterruptedException e) {
                return this.isConnected();
            }
        }
    }

    public synchronized void setTimedOut(boolean timedout) {
        this.mTimedOut = timedout;
    }

    public synchronized boolean isTimedOut() {
        if (this.mTimedOut) {
            if (!this.mStrategy.isStartEngine()) {
                return this.mTimedOut;
            }
            boolean engineTimedOut = this.mTorJni.getTtState() == 1;
            if (engineTimedOut != this.mTimedOut) {

            }
        }
        return this.mTimedOut;
    }

    public long getCallTimeout() {
        return this.mStrategy.getCallTimeout();
    }

    public long getReadTimeout() {
        return this.mStrategy.getReadTimeout();
    }

    public boolean isFailedProtected(String hostname) {
        if (!this.mIsFailedAffect) {
            return false;
        }
        Long time = this.mFailedReqMap.get(hostname);
        // Protected only while the recorded failure is within failedAffectTime: a failure at 20000
        // with affect 30000 protects through 50000 inclusive.
        return time != null && time + this.mStrategy.getFailedAffectTime() >= SystemClock.elapsedRealtime();
    }

    public String getPctHost(String oldurl) {
        // Returns null when the URL has no mapping.
        return this.mStrategy.getPctUrlMap().get(oldurl);
    }

    public void onTaskMetric(Map<String, Object> metric) {

    }

    public boolean hasInitialized() {
        return this.hasInitialized;
    }

    public boolean isStartEngine() {
        return this.mStrategy.isStartEngine();
    }

    public boolean isPctEnable() {
        return this.mStrategy.isPctEnable();
    }

    public boolean isBlacklist(String url) {
        return this.mStrategy.isBlacklist(url);
    }

    public boolean isWhitelist(String url) {
        return this.mStrategy.isWhitelist(url);
    }

    public boolean isPctVersionEnable() {
        Map<String, Boolean> versionMap = mStrategy.getPctEnableVersionMap();
        // The result is true unless the engine is started and the map gives false for the short
        // version; a null or empty map also gives true.
        if (versionMap == null || versionMap.isEmpty()) {
            return true;
        }
        if (!mStrategy.isStartEngine()) {
            return true;
        }
        if (versionMap.containsKey(mPctVerOnly)) {
            return versionMap.get(mPctVerOnly);
        }
        return true;
    }

    public synchronized void updateStrategy(PctStrategy strategy) {
        checkStrategy(strategy);
        PctLogger.setLogLevel(strategy.getLogLevel());
        // Read before the swap, so the engine starts only on a change from not started to started;
        // a change the other way leaves the core running.
        boolean start = mStrategy.isStartEngine();
        mStrategy = strategy;
        if (!start && strategy.isStartEngine()) {
            TorJni.initialize(strategy.getLibPath(), strategy.getBikCorePath(), strategy.isStartEngine());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sInstance.initEngine();
                }
            }, "tor-initial").start();
        }
    }

    public PctStrategy copyStrategy() {
        return this.mStrategy.copy();
    }

    /**
     * Stays -1 until setConnected runs.
     */
    public long getPctConnectedTime() {
        return this.mPctConnectedTime;
    }

    public long getPctInitStartTime() {
        return this.mPctInitStartTime;
    }

    public String getPctVersion() {
        // Checked twice around a class lock so the core is asked for its version at most once
        // after a non-empty value exists; when the engine is not started it stays empty and is
        // retried on each call.
        if (TextUtils.isEmpty(mPctVersion)) {
            synchronized (PctEngine.class) {
                if (TextUtils.isEmpty(mPctVersion)) {
                    if (mStrategy.isStartEngine()) {
                        mPctVersion = mTorJni.getVersion();
                        // The short version is the text before the first comma: "x,y" gives "x",
                        // and with no comma the whole string is kept.
                        int first_comma = mPctVersion.indexOf(',');
                        if (first_comma >= 0) {
                            mPctVerOnly = mPctVersion.substring(0, first_comma);
                        } else {
                            mPctVerOnly = mPctVersion;
                        }
                    }
                }
            }
        }
        return mPctVersion;
    }

    public String getPctShortVersion() {
        return mPctVerOnly;
    }

    Map<String, Object> getInitMetrics() {
        return null;
    }
}
