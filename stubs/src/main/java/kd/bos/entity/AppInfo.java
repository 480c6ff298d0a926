/* Stand-in for the host's application info. */
package kd.bos.entity;

public class AppInfo {
    private final String appId;

    public AppInfo(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getId() {
        return appId;
    }
}
