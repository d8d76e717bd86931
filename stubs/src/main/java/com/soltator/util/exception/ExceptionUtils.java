package com.soltator.util.exception;

/**
 * Stand-in for the host platform's ExceptionUtils: a RuntimeException for the caller to throw.
 */
public class ExceptionUtils {

    public static RuntimeException throwRuntime(Throwable t) {
        return (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
    }

    public static RuntimeException throwRuntime(String message, Throwable t) {
        return new RuntimeException(message, t);
    }
}
