/* Stand-in for the host's resource manager: returns the given text, untranslated. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
