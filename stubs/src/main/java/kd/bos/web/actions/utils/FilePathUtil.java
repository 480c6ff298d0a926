/* Stand-in for the host's file path helper: normalises a stored file path. */
package kd.bos.web.actions.utils;

public class FilePathUtil {
    /** Turns backslashes into slashes, folds repeated slashes and drops ".." segments; the path type is not used. */
    public static String dealPath(String path, String type) {
        return path.replace('\\', '/').replaceAll("/{2,}", "/").replace("../", "");
    }
}
