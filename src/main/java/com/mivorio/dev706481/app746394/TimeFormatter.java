/*
 * Splits whole seconds by integer division, dropping the leftover milliseconds.
 */
package com.mivorio.dev706481.app746394;

/** Formats a play time in milliseconds as m:ss (h:mm:ss from an hour on); an unknown (negative) time is 0:00. */
public class TimeFormatter
{
    public static String format(int millis)
    {
        // For example, 3725000 ms gives 3725 s: 3725/3600 is 1 hour, 3725/60%60 is 2 minutes and
        // 3725%60 is 5 seconds, giving "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0)
            return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
        return String.format("%d:%02d", minutes, seconds % 60);
    }
}
