package com.soltator.util.logging;

import com.soltator.util.Loggers;

import java.util.logging.Logger;

/**
 * Stand-in for the host platform's LoggingUtils: the same loggers as Loggers.
 */
public class LoggingUtils {

    public static Logger getLogger(Class<?> clazz) {
        return Loggers.getLogger(clazz);
    }
}
