package com.soltator.util;

import java.util.logging.Logger;

/**
 * Stand-in for the host platform's Loggers: java.util.logging loggers named after their class.
 */
public class Loggers {

    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz.getName());
    }
}
