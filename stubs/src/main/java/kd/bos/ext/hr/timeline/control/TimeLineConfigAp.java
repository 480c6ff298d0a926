/* Stand-in for the HR timeline configuration control of a form design; the flags default to the control's defaults. */
package kd.bos.ext.hr.timeline.control;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class TimeLineConfigAp extends ControlAp<TimeLineConfigAp> {
    private String timeConstraintMode;
    private List<Map<String, Object>> logicKey;
    private Boolean startDateLimit = Boolean.FALSE;
    private Boolean cover = Boolean.FALSE;
    private Boolean enableSaveConfirm;
    private Boolean needTimerDealCurrent = Boolean.TRUE;
    private Boolean logicDelete = Boolean.FALSE;
    private Boolean addCarriedData = Boolean.FALSE;

    public String getTimeConstraintMode() {
        return timeConstraintMode;
    }

    public void setTimeConstraintMode(String timeConstraintMode) {
        this.timeConstraintMode = timeConstraintMode;
    }

    public List<Map<String, Object>> getLogicKey() {
        return logicKey;
    }

    public void setLogicKey(List<Map<String, Object>> logicKey) {
        this.logicKey = logicKey;
    }

    public Boolean getStartDateLimit() {
        return startDateLimit;
    }

    public void setStartDateLimit(Boolean startDateLimit) {
        this.startDateLimit = startDateLimit;
    }

    public Boolean getCover() {
        return cover;
    }

    public void setCover(Boolean cover) {
        this.cover = cover;
    }

    public Boolean getEnableSaveConfirm() {
        return enableSaveConfirm;
    }

    public void setEnableSaveConfirm(Boolean enableSaveConfirm) {
        this.enableSaveConfirm = enableSaveConfirm;
    }

    public Boolean getNeedTimerDealCurrent() {
        return needTimerDealCurrent;
    }

    public void setNeedTimerDealCurrent(Boolean needTimerDealCurrent) {
        this.needTimerDealCurrent = needTimerDealCurrent;
    }

    public Boolean getLogicDelete() {
        return logicDelete;
    }

    public void setLogicDelete(Boolean logicDelete) {
        this.logicDelete = logicDelete;
    }

    public Boolean getAddCarriedData() {
        return addCarriedData;
    }

    public void setAddCarriedData(Boolean addCarriedData) {
        this.addCarriedData = addCarriedData;
    }
}
