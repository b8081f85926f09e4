/*
 * Logs to the "Server" logger, joining arguments with commas and prefixing each line with the
 * calling class, method, file and line.
 */
package com.server.util;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ServerLogger {

    private static Logger logger = Logger.getLogger("Server");

    public static void info(Object... info) {
        if (!logger.isInfoEnabled()) {
            return;
        }
        logger.info(wrapper(StringUtils.join(info, ",")));
    }

    public static void debug(Object... debug) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        logger.debug(wrapper(StringUtils.join(debug, ",")));
    }

    public static void warn(Object... warn) {
        logger.warn(wrapper(StringUtils.join(warn, ",")));
    }

    public static void err(Throwable t, String msg) {
        logger.error(wrapper(msg), t);
    }

    private static String wrapper(Object... info) {
        // Frame 3 is the caller of info, debug, warn or err, because frames 0 to 2 are
        // getStackTrace, wrapper and the logging method itself.
        StackTraceElement e = Thread.currentThread().getStackTrace()[3];
        return String.format("%s.%s(%s:%d): %s", e.getClassName(), e.getMethodName(), e.getFileName(), e.getLineNumber(), StringUtils.join(info, ","));
    }

}
