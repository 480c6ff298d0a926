/* Stand-in for the host's runtime facts: the host's own platform apps. */
package kd.bos.entity;

public class BOSRuntime {
    public static boolean isBOSApp(String appId) {
        return appId != null && appId.startsWith("bos");
    }
}
