/* Stand-in for the host's reference-object loading cache switch: a per-thread flag. */
package kd.bos.orm.datamanager;

public class CachedLoadReferenceObjectManager {
    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    public static void disableRefBasedataCache(boolean disable) {
        DISABLED.set(disable);
    }
}
