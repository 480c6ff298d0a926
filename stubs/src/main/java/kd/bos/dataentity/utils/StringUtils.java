/* Stand-in for the host's string helper. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /** Null, or a value whose text is only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }
}
