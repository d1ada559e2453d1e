/*
 * Implements the logging interface on top of android.util.Log: log() folds the caller's tag into
 * the message text and routes it by priority to the level helpers, all of which write under one
 * fixed tag. Each helper runs String.format only when extra arguments are given and passes any
 * Throwable on to Log, which appends its stack trace.
 */
package com.peltavel.domain.log;

import android.util.Log;

/**
 * 日志
 */

public class AndroidDefaultLogger implements LoggerInterface {
    /**
     * All output goes out under this one Android tag; the caller's tag only appears inside the
     * message text.
     */
    private static String TAG = "torOs";

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        String TOR_FORMAT = "%s: %s";
        // Example: tag "Net" and message "ok" become "Net: ok"; a null tag or message prints as
        // "null".
        message = String.format(TOR_FORMAT, tag, message);

        // Only the five priorities VERBOSE through ERROR are handled; any other value, such as
        // Log.ASSERT, falls through and nothing is logged.
        switch (priority) {
            case Log.VERBOSE:
                if (throwable == null) {
                    // The message goes in as the format with no arguments, so String.format is
                    // skipped and a literal % in it is printed unchanged rather than parsed.
                    v(message);
                } else {
                    v(throwable, message);
                }
                break;
            case Log.DEBUG:
                if (throwable == null) {
                    d(message);
                } else {
                    d(throwable, message);
                }
                break;
            case Log.INFO:
                if (throwable == null) {
                    i(message);
                } else {
                    i(throwable, message);
                }
                break;
            case Log.WARN:
                if (throwable == null) {
                    w(message);
                } else {
                    w(throwable, message);
                }
                break;
            case Log.ERROR:
                if (throwable == null) {
                    e(message);
                } else {
                    e(throwable, message);
                }
                break;
        }
    }

    /**
     * With arguments, a format that does not fit them makes String.format throw; with none or a
     * null array, the text is logged as it is.
     */
    public void v(String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.v(TAG, format);
    }

    public void v(Throwable t, String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.v(TAG, format, t);
    }

    public void d(String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.d(TAG, format);
    }


    public void d(Throwable t, String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.d(TAG, format, t);
    }

    public void i(String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.i(TAG, format);
    }

    public void i(Throwable t, String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.i(TAG, format, t);
    }

    public void w(String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.w(TAG, format);
    }

    public void w(Throwable t, String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.w(TAG, format, t);
    }

    public void e(String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.e(TAG, format);
    }

    public void e(Throwable t, String format, Object... args) {
        if (args != null && args.length > 0) {
            format = String.format(format, args);
        }
        Log.e(TAG, format, t);
    }
}
