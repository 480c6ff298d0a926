/* Stand-in for the host's date helper: the system time zone is the JVM's default. */
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getSysTimeZone() {
        return TimeZone.getDefault();
    }

    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
