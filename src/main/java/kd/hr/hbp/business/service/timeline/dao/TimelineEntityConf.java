/*
 * Serializable holder for one entity's time-line settings, as built from the form's time-line
 * control: the ordered set of logic-key fields, the time-span constraint mode and several Boolean
 * switches. Fields left unset keep the defaults declared here, which are false for most switches
 * and true for save confirmation and for timer handling of the current-data flag.
 */
package kd.hr.hbp.business.service.timeline.dao;

import java.io.Serializable;
import java.util.Set;

import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class TimelineEntityConf implements Serializable {

    private static final long serialVersionUID = 4975818274227658672L;
    /**
     * Field keys that together identify one logical record across all its time spans.
     * TimelineService fills this with a LinkedHashSet, so configuration order is kept.
     */
    private Set<String> logicKey;//逻辑主键字段
    /**
     * Time-span constraint mode, taken from the control's type name through
     * TimelineModelTypeEnum.fromTypeName.
     */
    private TimelineModelTypeEnum modelTypeEnum;
    private Boolean startDateLimit = Boolean.FALSE; //开始日期限制
    private Boolean cover = Boolean.FALSE; //是否覆盖
    /**
     * Stays true unless the control supplies a non-null value, because TimelineService never
     * copies a null into this field.
     */
    private Boolean enableSaveConfirm = Boolean.TRUE; //是否启用保存确认
    /**
     * 是否由定时任务刷新当前数据标识
     */
    private Boolean needTimerDealCurrent = Boolean.TRUE;
    /**
     * Off by default. When TimelineService finds it true, the entity's "isdeleted" field must have
     * a database column alias.
     */
    private Boolean logicDelete = Boolean.FALSE;
    //追加携带数据
    private Boolean addCarriedData = Boolean.FALSE;

    /**
     * Leaves logicKey and modelTypeEnum null, while all switches keep their declared defaults.
     */
    public TimelineEntityConf(){

    }

    public TimelineEntityConf(TimelineModelTypeEnum modelTypeEnum, Set<String> logicKey) {
        this.modelTypeEnum = modelTypeEnum;
        this.logicKey = logicKey;
    }

    public Set<String> getLogicKey() {
        return logicKey;
    }

    public void setLogicKey(Set<String> logicKey) {
        this.logicKey = logicKey;
    }

    public TimelineModelTypeEnum getModelTypeEnum() {
        return modelTypeEnum;
    }

    public void setModelTypeEnum(TimelineModelTypeEnum modelTypeEnum) {
        this.modelTypeEnum = modelTypeEnum;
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

    @Override
    public String toString() {
        return "TimelineEntityConf{" +
                "logicKey=" + logicKey +
                ", modelTypeEnum=" + modelTypeEnum +
                ", startDateLimit=" + startDateLimit +
                ", cover=" + cover +
                ", enableSaveConfirm=" + enableSaveConfirm +
                ", needTimerDealCurrent=" + needTimerDealCurrent +
                ", logicDelete=" + logicDelete +
                ", addCarriedData=" + addCarriedData +
                '}';
    }
}
