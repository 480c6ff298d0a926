/* Stand-in for the host's application metadata cache: an application's id is its number. */
package kd.bos.entity;

public class AppMetadataCache {
    public static AppInfo getAppInfoByNumber(String appNumber) {
        return new AppInfo(appNumber);
    }
}
