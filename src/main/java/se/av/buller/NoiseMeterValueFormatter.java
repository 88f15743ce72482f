package se.av.buller;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class NoiseMeterValueFormatter {
    private static final long MILLIS_PER_HOUR = 60L * 60L * 1000L;
    private static final int MILLIS_PER_MINUTE = 60 * 1000;
    private static final int MILLIS_PER_SECOND = 1000;
    private String formatReadableElapsedTime;

    public NoiseMeterValueFormatter(Context context) {
        this.formatReadableElapsedTime = context.getString(R.string.format_readable_elapsed_time);
    }

    /**
     * Hours are shown only when non-zero: 3,725,000 ms gives "01:02:05" and 125,000 ms gives
     * "02:05". Fractions of a second are dropped.
     */
    public String formatElapsedtime(long millis) {
        final long hours = getHoursFromMillis(millis);
        final long minutes = getMinutesFromMillis(millis, hours);
        final long seconds = getSecondsFromMillis(millis, hours, minutes);

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%02d:%02d", minutes, seconds);
        }
    }

    /**
     * Minutes are not capped at 60, so 3,725,000 ms gives 62 minutes and 5 seconds.
     */
    public String formatReadableElapsedtime(long millis) {
        final long minutes = getMinutesFromMillis(millis);
        long seconds = getSecondsFromMillis(millis, minutes);
        // Anything under one second is reported as 1 second rather than as zero.
        if (minutes == 0 && seconds == 0) {
            seconds = 1;
        }
        return String.format(formatReadableElapsedTime, minutes, seconds);
    }

    /**
     * @return Whole number of minutes left after the hours, truncated
     */
    public static long getMinutesFromMillis(long millis, long hours) {
        return (millis - hours * MILLIS_PER_HOUR) / MILLIS_PER_MINUTE;
    }

    /**
     * @return Whole number of seconds left after the hours and minutes, truncated
     */
    public static long getSecondsFromMillis(long millis, long hours, long minutes) {
        return (millis - hours * MILLIS_PER_HOUR - minutes * MILLIS_PER_MINUTE) / MILLIS_PER_SECOND;
    }

    /**
     * @return Whole number of seconds left after the minutes, truncated
     */
    private static long getSecondsFromMillis(long millis, long minutes) {
        return (millis - minutes * MILLIS_PER_MINUTE) / MILLIS_PER_SECOND;
    }

    /**
     * @return Whole number of hours in the specified timespan, truncated
     */
    public static long getHoursFromMillis(long millis) {
        return millis / MILLIS_PER_HOUR;
    }

    /**
     * @return Whole number of minutes in the specified timespan, truncated
     */
    private static long getMinutesFromMillis(long millis) {
        return millis / MILLIS_PER_MINUTE;
    }

    /**
     * One decimal and at least one integer digit, with '.' as the separator in every locale: 72.46
     * gives "72.5" and 0.3 gives "0.3".
     */
    public DecimalFormat createDecibelValueFormatter() {
        final DecimalFormat outputFormat = new DecimalFormat("#0.0");
        final DecimalFormatSymbols symbols = outputFormat.getDecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        outputFormat.setDecimalFormatSymbols(symbols);
        return outputFormat;
    }

    /**
     * Returns elapsed time in milliseconds from hour and minute values.
     */
    public static long getMillisFromHourAndMinute(long hour, long minute) {
        // 1 hour and 30 minutes gives 5,400,000.
        return (hour * MILLIS_PER_HOUR) + (minute * MILLIS_PER_MINUTE);
    }
}
