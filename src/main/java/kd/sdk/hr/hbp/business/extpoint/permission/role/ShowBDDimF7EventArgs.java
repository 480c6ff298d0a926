/*
 * Bundles the BeforeF7SelectEvent being handled with two strings, currentHRbuCaFunc and dimId, for
 * beforeShowBDDimF7 hooks. All three start null and are plain get/set pairs.
 */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "角色维度范围自定义过滤埋点入参")
public class ShowBDDimF7EventArgs {

    /**
     * The getter returns the event object itself, so changes made through it act on that same
     * event.
     */
    private BeforeF7SelectEvent evt;
    private String currentHRbuCaFunc;

    private String dimId;

    public BeforeF7SelectEvent getEvt() {
        return evt;
    }

    public void setEvt(BeforeF7SelectEvent evt) {
        this.evt = evt;
    }

    public String getCurrentHRbuCaFunc() {
        return currentHRbuCaFunc;
    }

    public void setCurrentHRbuCaFunc(String currentHRbuCaFunc) {
        this.currentHRbuCaFunc = currentHRbuCaFunc;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }
}
