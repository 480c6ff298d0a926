/*
 * A plain holder for two content URLs, one general and one for mobile, each set and read
 * independently through its accessors.
 */
package kd.hr.hbp.business.service.warn;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class EarlyWarnMsgInfo {

    private String contentUrl;

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    /**
     * Declared after its accessors, but it is an ordinary private field like contentUrl.
     */
    private String mobContentUrl;
}
