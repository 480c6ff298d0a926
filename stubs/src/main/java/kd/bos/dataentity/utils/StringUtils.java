/* Stand-in for the host's data-entity string utility. */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
