/* Stand-in for the host's date utils: the system time zone. */
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {
    public static TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }
}
