package com.garravel.btsofflinemusic;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Minutes and seconds as "m:ss", for example 0 gives "0:00", 65000 gives "1:05" and 3600000
     * gives "60:00". Minutes are not split into hours. Negative values give "0:00".
     */
    public static String format(int millis) {
        if (millis < 0) {
            millis = 0;
        }

        int totalSeconds = millis / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;

        StringBuilder builder = new StringBuilder(8);

        builder.append(minutes).append(':');

        if (seconds < 10) {
            builder.append('0');
        }

        builder.append(seconds);

        return builder.toString();
    }
}
