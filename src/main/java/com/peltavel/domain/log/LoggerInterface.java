package com.peltavel.domain.log;

/**
 * 提供日志打印的定义
 *
 */

public interface LoggerInterface {
    /**
     * @param level Log打印级别
     * @param tag log tag
     * @param format Log format
     * @param t Throwable
     */
     void log(int level, String tag, String format, Throwable t);
}
