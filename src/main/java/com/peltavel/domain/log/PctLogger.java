package com.peltavel.domain.log;

import android.util.Log;

/**
 * 日志级别设置
 */
public class PctLogger {
    /**
     * An android.util.Log priority; the strategy's default 4 is Log.INFO.
     */
    private static int sLogLevel = Log.INFO;

    /**
     * Set from the strategy's log level, both on init and on updateStrategy.
     */
    public static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }
}
