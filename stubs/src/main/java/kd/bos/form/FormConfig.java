/* Stand-in for the host's form configuration: the app the form belongs to. */
package kd.bos.form;

public class FormConfig {
    private final String appId;

    public FormConfig(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
