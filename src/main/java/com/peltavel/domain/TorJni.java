/*
 * Wraps a native engine behind a lazily created, process-wide singleton: initialize() creates the
 * instance and, when asked, loads the native library through the inner TorLib, after which
 * getTor() hands out the instance whose native methods do the work. Calls must follow that order,
 * since getTor() throws until initialize() has run. Results come back through static methods that
 * forward to the single ICallback stored by setCb(), which all callers share and which each later
 * setCb() replaces.
 */
package com.peltavel.domain;

import android.annotation.SuppressLint;

import java.util.Map;

public class TorJni {
    private static TorJni sInstance = null;

    public interface ICallback {
        void onReport(String eventName, Map<String, String> metrics);

        int onRequestData(long taskId, int result, byte[] data, int size, boolean end);

        int onInform(int eventId, long extra1, long extra2, String extra3);

        void onConnectionRestored();

        void onConnectionReady();

        void onTaskReport(long taskId, float ppr, int requestRetrys, int responseRetryPs, int requestPs,
                          int responsePs, int requestBytes, int responseBytes, int totalChannel, int reqChannel,
                          int respChannel);
    }

    /**
     * While this is null, each static forwarder below skips the call and returns its fallback
     * value.
     */
    private static ICallback sCallback = null;

    /**
     * Does no locking of its own; its only caller, initialize(), is static synchronized, so only
     * one thread creates the instance.
     */
    private static void createTor() {
        if (sInstance != null) {
            return;
        }
        sInstance = new TorJni();
    }


    /**
     * When startEngine is false, the instance is created but no native library is loaded. In that
     * case the native methods fail at call time.
     */
    public static synchronized void initialize(String library, String bikCorePath, boolean startEngine) {
        createTor();
        if (sInstance == null) {
            return;
        }
        // Later calls reuse the existing instance, and TorLib's own flag stops a second load when
        // startEngine is true again.
        if (startEngine) {
            sInstance.mPctEngineLib.loadLibraryFromDirectory(library, "torEngine");
        }
    }

    public static TorJni getTor() {
        if (sInstance == null) {
            throw new RuntimeException("TorJni is not initialized!");
        }
        return sInstance;
    }

    public static void setCb(ICallback cb) {
        sCallback = cb;
    }

    /**
     * Inner class, so each instance belongs to one TorJni; haveLoadLib and libPath record whether
     * and from where the library was loaded, libPath being "" before any load.
     */
    class TorLib {
        private boolean haveLoadLib = false;
        private String libPath = "";

        public String getLibraryDirectory() {
            return libPath;
        }

        /**
         * NDK引擎加载库操作，优先按指定路径加载，失败时按默认名称加载
         *
         * @param libDirectory so文件路径
         * @param defaultName  需要加载的默认名称
         */
        @SuppressLint({"UnsafeDynamicallyLoadedCode"})
        public void loadLibraryFromDirectory(String libDirectory, String defaultName) {
            // 从这里直接返回，不再加载
            if (true == haveLoadLib) {
                return;
            }
            // Second check under the TorJni.class monitor, the same one initialize() already
            // holds, so the lock is taken reentrantly there and still serialises any direct
            // caller.
            synchronized (TorJni.class) {
                if (true == haveLoadLib) {
                    return;
                }
                // A null or empty value skips straight to the load by name; otherwise the value
                // goes to System.load, which takes a full path to the library file, and any
                // Exception or Error is dropped so the load by name is tried next.
                if ((null != libDirectory) && (libDirectory.length() > 0)) {
                    try {

                        System.load(libDirectory);
                        haveLoadLib = true;
                        libPath = libDirectory;
                        return;
                    } catch (Exception ex) {
                    } catch (Error error) {
                    }
                }
                // Each retry calls loadLibrary again with the same name. If that retry fails, the
                // error propagates and haveLoadLib stays false.
                try {
                    // 通过软件包内部目录加载

                    System.loadLibrary(defaultName);
                } catch (Exception ex) {
                    System.loadLibrary(defaultName);
                } catch (Error error) {
                    System.loadLibrary(defaultName);
                }
                haveLoadLib = true;
                // "default" marks a load by name rather than by path and is what
                // getLibraryDirectory() then reports.
                libPath = "default";
            }
        }
    }

    /**
     * Created with each instance; getLibraryDirectory() delegates to it.
     */
    private TorJni.TorLib mPctEngineLib = new TorJni.TorLib();

    /**
     * 引擎加载库的目录路径
     *
     * @return 引擎加载库的目录路径
     */
    public String getLibraryDirectory() {
        return mPctEngineLib.getLibraryDirectory();
    }

    /**
     * 初始化核心参数
     */
    public native int initializeCore(String workPath, String appKey, String releaseId, String[] trackerDomains, String[] seederProxyDomains, String engineParams);

    /**
     * 释放内存
     */
    public native int unInitializeCore();

    /**
     * 获取连接状态
     */
    public native int getCnState();

    /**
     * 获取节点状态
     */
    public native int getTtState();

    /**
     * 请求资源
     */
    public native long excuteRequest(String url, byte[] requestData, int requestDataLen, String method, int respType, int timeoutSeconds);


    /**
     * 获取版本号
     */
    public native String getVersion();


    /**
     * 放弃任务
     */
    public native int cancelRequest(long requestId);

    /**
     * 是否存在请求任务
     */
    public native boolean hasRequest(long requestId);

    /**
     * 发送日志基本接口
     */
    public void sendLog(String logBuffer) {
        // Uses 0 as the id for the overload without one.
        sendLog(0, logBuffer);
    }

    /**
     * 发送日志基本接口
     */
    public native void sendLog(long id, String logBuffer);

    /**
     * 设置Socket超时
     */
    public native int setRequestTimeout(long requestId);

    /**
     * Hands the callback's return value back to the caller; -1 means no callback is registered.
     */
    public static int onRequestData(long requestId, int state, byte[] data, int len, boolean complete) {
        if (sCallback != null) {

            return sCallback.onRequestData(requestId, state, data, len, complete);
        }
        return -1;
    }

    public static int onInform(int code, long p1, long p2, String url) {
        if (sCallback != null) {
            sCallback.onInform(code, p1, p2, url);
        }
        // Returns 0 whether or not a callback is registered.
        return 0;
    }

    /**
     * 0 means the report reached the callback, -1 that none was registered.
     */
    public static int onReport(String reportType, Map<String, String> reportString) {
        if (sCallback != null) {
            sCallback.onReport(reportType, reportString);
            return 0;
        }
        return -1;
    }

    public static void onConnectionReady() {
        if (sCallback != null) {
            sCallback.onConnectionReady();
        }
    }

    public static void onConnectionRestored() {
        if (sCallback != null) {
            sCallback.onConnectionRestored();
        }
    }

    public static void onTaskReport(long requestId, float avgDedLoop, int requestFailRate,
                                    int responseDecryptFaildRate, int avgRequestSpeed, int avgResponseSpeed, int request
            , int response, int totalChannels, int requestChannels, int responseChannels) {
        // Arguments map onto ICallback.onTaskReport by position, e.g. avgDedLoop arrives as ppr
        // and requestFailRate as requestRetrys, so this order must match the interface's.
        if (sCallback != null) {
            sCallback.onTaskReport(requestId, avgDedLoop, requestFailRate, responseDecryptFaildRate, avgRequestSpeed, avgResponseSpeed, request, response, totalChannels, requestChannels, responseChannels);
        }
    }
}
