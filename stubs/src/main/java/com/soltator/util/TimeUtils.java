package com.soltator.util;

/**
 * Stand-in for the host platform's TimeUtils: durations as text.
 */
public class TimeUtils {

    /**
     * For example 600000 gives "10m 0s", 1500 gives "1s 500ms".
     */
    public static String makeTimeString(long ms) {
        long hours = ms / 3600000, minutes = (ms / 60000) % 60, seconds = (ms / 1000) % 60, millis = ms % 1000;
        StringBuilder result = new StringBuilder();
        if (hours > 0) result.append(hours).append("h ");
        if (hours > 0 || minutes > 0) result.append(minutes).append("m ");
        if (ms >= 1000) result.append(seconds).append("s ");
        if (millis > 0 || ms == 0) result.append(millis).append("ms");
        return result.toString().trim();
    }
}
