/* Stand-in for the host's string helper: the commons-lang3 StringUtils. */
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    /** Null, or a value whose text is only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
