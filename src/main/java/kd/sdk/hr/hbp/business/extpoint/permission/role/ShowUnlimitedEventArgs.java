/*
 * Carries two strings, currentHRbuFunc and dimId, and two flags, originalValue and enable, for
 * beforeShowUnlimitedCheckBox hooks. The strings start null and both flags start false.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class ShowUnlimitedEventArgs {

    private String currentHRbuFunc;

    private String dimId;

    /**
     * The flags are independent: setting enable leaves originalValue unchanged, so both can be
     * read after a hook runs.
     */
    private boolean originalValue;

    private boolean enable;

    public String getCurrentHRbuFunc() {
        return currentHRbuFunc;
    }

    public void setCurrentHRbuFunc(String currentHRbuFunc) {
        this.currentHRbuFunc = currentHRbuFunc;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public boolean isOriginalValue() {
        return originalValue;
    }

    public void setOriginalValue(boolean originalValue) {
        this.originalValue = originalValue;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
