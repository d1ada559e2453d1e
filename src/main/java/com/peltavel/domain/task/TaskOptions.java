/*
 * Shared constants for task handling: option key names, negative error codes, response-chunk
 * types, finish flags and a result error code.
 */
package com.peltavel.domain.task;

public class TaskOptions {
    public static final String OPTION_HOST = "host";
    public static final String OPTION_PORT = "port";
    public static final String OPTION_PCT_HOST = "tor_host";
    public static final String OPTION_CGI_PATH = "cgi_path";
    public static final String OPTION_HTTP_METHOD = "http_method";

    /**
     * These error codes are negative, which keeps them apart from zero and positive values.
     */
    public static final int ERROR_INVALID_TASK = -10;
    public static final int ERROR_TRY_AGAIN = -11;
    public static final int ERROR_TASK_CANCELED = -12;

    /**
     * The values 0, 1 and 2 match the type argument described for Task.onData: all data done,
     * group end and piece.
     */
    public static final int RSP_TYPE_ALLEND = 0;
    public static final int RSP_TYPE_GROUPEND = 1;
    public static final int RSP_TYPE_PIECE = 2;

    /**
     * FINISH_FLAG_DONE is 0, errors are -1, and the timeout flags are positive.
     */
    public static final int FINISH_FLAG_ERROR = -1;
    public static final int FINISH_FLAG_DONE = 0;
    public static final int FINISH_FLAG_CALL_TIMEOUT = 1;
    public static final int FINISH_FLAG_READ_TIMEOUT = 2;

    public static final int TASK_RESULT_ERROR_CODE = 900;
}
