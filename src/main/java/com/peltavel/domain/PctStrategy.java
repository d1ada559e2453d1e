/*
 * Holds the engine's start-up settings as a fluent builder: each setter stores one value and
 * returns this, so calls can be chained, and the getters read the values back. Setters for maps
 * and sets replace the whole collection with the caller's entries, while the two array setters
 * keep the caller's array itself. copy() builds an independent instance with fresh maps, sets and
 * arrays, sharing only immutable values and the callback reference. getCallback() returns a
 * built-in no-op callback instead of null when none was set. blacklist and whitelist are public,
 * so they can also be edited directly.
 */
package com.peltavel.domain;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 启动策略类， 用于指定TorEngine启动所需要的一些参数值
 */
public class PctStrategy {
    private String workPath;
    private String appKey;
    private String releaseId;
    private boolean startEngine = true;
    private boolean pctEnable = true;
    /**
     * The map object here, like engineParams and pctUrlMap, is never replaced: the setters and
     * copy() only clear and refill it, so a reference taken from a getter stays attached to this
     * strategy.
     */
    private Map<String, Boolean> pctEnableVersionMap = new HashMap<>();
    private String libPath;
    private String bikCorePath;
    private Map<String, String> engineParams = new HashMap<>();
    private long connectWaitTime = 10000;
    private long failedAffectTime = 0;
    /**
     * Stays null until trackerDomains(...) is called; the getter then returns null and copy()
     * keeps it null.
     */
    private String[] trackerDomains;
    private String[] seederProxyDomains;
    private PctEngine.ICallback callback;
    private Map<String, String> pctUrlMap = new HashMap<>();
    /**
     * Public and mutable, so entries can be added directly as well as through blacklist(...);
     * lookups through isBlacklist are exact string matches.
     */
    public Set<String> blacklist = new HashSet<>(); // 不走pct的链接
    public Set<String> whitelist = new HashSet<>(); // 走pct的链接

    private int logLevel = 4;
    private long callTimeout = 60 * 1000;
    private long readTimeout = 30 * 1000;
    /**
     * 5 * 60 * 1000 = 300000 ms; the other time fields use the same milliseconds unit.
     */
    private long statisticPostInterval = 5 * 60 * 1000;
    private boolean saveTaskMetric = true;
    /**
     * 设置工作路径
     *
     * @param workPath 工作路径
     */
    public PctStrategy workPath(String workPath) {
        this.workPath = workPath;
        return this;
    }

    /**
     * 设置appKey
     *
     * @param appKey appKey
     */
    public PctStrategy appKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    /**
     * 设置releaseId
     *
     * @param releaseId releaseId
     */
    public PctStrategy releaseId(String releaseId) {
        this.releaseId = releaseId;
        return this;
    }

    /**
     * 设置trackerDomains
     *
     * @param trackerDomains 服务端域名
     */
    public PctStrategy trackerDomains(String[] trackerDomains) {
        // Stores the caller's array itself, not a copy, so later writes into that array show
        // through getTrackerDomains().
        this.trackerDomains = trackerDomains;
        return this;
    }

    /**
     * 设置SeederProxy
     *
     * @param seederProxyDomains 服务端域名
     */
    public PctStrategy seederProxyDomains(String[] seederProxyDomains) {
        // Same as trackerDomains: the array reference is kept as given and only copy() duplicates
        // it.
        this.seederProxyDomains = seederProxyDomains;
        return this;
    }
    /**
     * 用于传递其他的启动参数
     *
     * @param engineParams 其他的引擎参数
     */
    public PctStrategy engineParams(Map<String, String> engineParams) {
        // clear() runs before putAll, so afterwards the map holds only the caller's entries,
        // copied so that later edits to the caller's map do not reach here; a null argument leaves
        // the map empty and then throws NullPointerException.
        this.engineParams.clear();
        this.engineParams.putAll(engineParams);
        return this;
    }

    /**
     * 是否启动点播引擎，默认开启
     *
     * @param startEngine Boolean值
     */
    public PctStrategy startEngine(boolean startEngine) {
        this.startEngine = startEngine;
        return this;
    }

    /**
     * 是否开启pct,Tor
     *
     * @param pctEnable 默认true，false 关闭，true开启
     */
    public PctStrategy pctEnable(boolean pctEnable) {
        this.pctEnable = pctEnable;
        return this;
    }

    /**
     * blik核心加载路径
     *
     * @param bikCorePath blik的Core文件路径
     */
    public PctStrategy setBikCorePath(String bikCorePath) {
        this.bikCorePath = bikCorePath;
        return this;
    }

    /**
     * 按版本设置是否开启pct，默认为空
     */
    public PctStrategy pctEnableVersionMap(Map<String, Boolean> pctVersionMap) {
        // Same replace-all rule as engineParams: keys missing from pctVersionMap are dropped, so
        // an entry for one version is gone after passing a map that lists only another.
        pctEnableVersionMap.clear();
        pctEnableVersionMap.putAll(pctVersionMap);
        return this;
    }

    /**
     * 设置动态库路径
     *
     * @param libPath 动态库路径名字
     */
    public PctStrategy libPath(String libPath) {
        this.libPath = libPath;
        return this;
    }

    /**
     * 设置连接的等待时间（Pct ) 默认10000ms=10s
     *
     * @param connectWaitTime 以毫秒为单位
     */
    public PctStrategy connectWaitTime(long connectWaitTime) {

        // No range check: zero or negative values are stored as given.
        this.connectWaitTime = connectWaitTime;
        return this;
    }


    /**
     * 设置当使用pct的链接返回错误的时候，pct会被暂时禁用的时间
     * @param passedTime 以毫秒为单位,默认0s,代表没有使用
     */
    public PctStrategy failedAffectTime( long passedTime) {

        this.failedAffectTime = passedTime;
        return this;
    }

    public PctStrategy callback(PctEngine.ICallback callback) {
        this.callback = callback;
        return this;
    }


    public PctStrategy logLevel(int logLevel) {
        this.logLevel = logLevel;
        return this;
    }

    /**
     * 设置http请求call超时的时间，默认60s
     */
    public PctStrategy callTimeout(long callTimeout) {
        this.callTimeout = callTimeout;
        return this;
    }

    /**
     * 设置http请求读取数据超时时间， 默认30s
     */
    public PctStrategy readTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    /**
     * 上报mertic数据的时间配置， 默认为5分钟
     */
    public PctStrategy statisticPostInterval(long statisticPostInterval) {
        this.statisticPostInterval = statisticPostInterval;
        return this;
    }

    /**
     * 是否单个下载完成后，上报metric数据
     */
    public PctStrategy saveTaskMetric(boolean saveTaskMetric) {
        this.saveTaskMetric = saveTaskMetric;
        return this;
    }

    /**
     * 设置pct策略
     */
    public PctStrategy pctUrlMap(Map<String, String> pctUrlMap) {
        this.pctUrlMap.clear();
        this.pctUrlMap.putAll(pctUrlMap);
        return this;
    }

    /**
     * 黑名单，不走pct直接请求
     */
    public PctStrategy blacklist(Set<String> blacklist) {
        // Replaces the whole set; blacklist(String) adds a single entry without losing the rest.
        this.blacklist.clear();
        this.blacklist.addAll(blacklist);
        return this;
    }

    /**
     * Adds to the existing set; a duplicate leaves the HashSet unchanged, and a null domain is
     * stored as a null element.
     */
    public PctStrategy blacklist(String domain) {
        this.blacklist.add(domain);
        return this;
    }

    /**
     * 白名单，走pct下载
     */
    public PctStrategy whitelist(Set<String> whitelist) {
        this.whitelist.clear();
        this.whitelist.addAll(whitelist);
        return this;
    }

    public PctStrategy whitelist(String domain) {
        this.whitelist.add(domain);
        return this;
    }


    public String getWorkPath() {
        return workPath;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getReleaseId() {
        return releaseId;
    }

    /**
     * Returns the live map, not a copy, so edits made by the caller change this strategy.
     */
    public Map<String, String> getEngineParams() {
        return engineParams;
    }

    public long getConnectWaitTime() {
        return connectWaitTime;
    }

    public String[] getTrackerDomains() {
        return trackerDomains;
    }

    public String[] getSeederProxyDomains() {
        return seederProxyDomains;
    }

    public String getLibPath() {
        return libPath;
    }

    public PctEngine.ICallback getCallback() {
        // Falls back to defaultCallback when callback(...) was never called or was given null.
        if (callback != null) {
            return callback;
        }
        return defaultCallback;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public long getCallTimeout() {
        return callTimeout;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public long getFailedAffectTime() { return failedAffectTime; }

    public long getStatisticPostInterval() {
        return statisticPostInterval;
    }

    public boolean isSaveTaskMetric() {
        return saveTaskMetric;
    }

    public Map<String, String> getPctUrlMap() {
        return pctUrlMap;
    }

    public boolean isStartEngine() {
        return startEngine;
    }

    public boolean isPctEnable() {
        return pctEnable;
    }

    public String getBikCorePath() {
        return bikCorePath;
    }

    public Map<String, Boolean> getPctEnableVersionMap() {
        return pctEnableVersionMap;
    }

    public boolean isBlacklist(String url) {
        return blacklist.contains(url);
    }

    public boolean isWhitelist(String url) {
        return whitelist.contains(url);
    }
    public PctStrategy copy() {
        // The new instance's maps and sets come from its own field initialisers, so the putAll and
        // addAll calls below fill fresh collections instead of sharing this one's.
        PctStrategy copyStrategy = new PctStrategy();

        copyStrategy.workPath = this.workPath;
        copyStrategy.appKey = this.appKey;
        copyStrategy.releaseId = this.releaseId;
        copyStrategy.startEngine = this.startEngine;
        copyStrategy.pctEnable = this.pctEnable;
        copyStrategy.pctEnableVersionMap.putAll(this.pctEnableVersionMap);
        copyStrategy.libPath = this.libPath;
        copyStrategy.bikCorePath = this.bikCorePath;
        copyStrategy.engineParams.putAll(this.engineParams);
        copyStrategy.connectWaitTime = this.connectWaitTime;
        copyStrategy.failedAffectTime = this.failedAffectTime;
        // Arrays.copyOf gives a new array of the same length, so editing one strategy's domain
        // list leaves the other's alone; the String elements themselves are shared.
        copyStrategy.trackerDomains = this.trackerDomains == null ? null : Arrays.copyOf(this.trackerDomains, this.trackerDomains.length);
        copyStrategy.seederProxyDomains = this.seederProxyDomains == null ? null : Arrays.copyOf(this.seederProxyDomains, this.seederProxyDomains.length);
        // The callback reference is shared, not duplicated; the copy's defaultCallback is its own
        // new instance from the field initialiser.
        copyStrategy.callback = this.callback;
        copyStrategy.pctUrlMap.putAll(this.pctUrlMap);
        copyStrategy.blacklist.addAll(this.blacklist);
        copyStrategy.whitelist.addAll(this.whitelist);
        copyStrategy.logLevel = this.logLevel;
        copyStrategy.callTimeout = this.callTimeout;
        copyStrategy.readTimeout = this.readTimeout;
        copyStrategy.statisticPostInterval = this.statisticPostInterval;
        copyStrategy.saveTaskMetric = this.saveTaskMetric;

        return copyStrategy;
    }

    /**
     * Built per instance as the fallback for getCallback(): resolveDNS returns null, onEvent
     * returns 0, onGetTrueTime reports System.currentTimeMillis(), and the metric and connection
     * hooks do nothing.
     */
    PctEngine.ICallback defaultCallback = new PctEngine.ICallback() {
        @Override
        public String[] resolveDNS(String host) {
            return null;
        }

        @Override
        public void onMetric(String metricTag, Map<String, Object> statisticMap) {

        }

        @Override
        public int onEvent(int eventCode, long p1, long p2, String message) {
            return 0;
        }

        @Override
        public long onGetTrueTime() {
            return System.currentTimeMillis();
        }

        @Override
        public void onPctConnected(Map<String, Object> infoMap) {

        }
    };
}
