/*
 * Serializable payload that each effect step argument reaches through
 * HisEffectBaseArgs.getTaskParam. All four fields are null until set and held by reference, so a
 * change that one holder of the object makes to a list is seen by every other holder of the same
 * instance.
 */
package kd.hr.hbp.common.model.history.task;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;

/**
 * 历史版本生效定时任务参数：实体编码、待生效版本、其业务数据（当前版本）与生效后要保存的附件
 */
public class HisVersionEffectTaskParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    private List<DynamicObject> toBeEffectVersions;

    private List<DynamicObject> boDataList;

    private List<HisModelAttachInfo> attachments;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<DynamicObject> getToBeEffectVersions() {
        return toBeEffectVersions;
    }

    public void setToBeEffectVersions(List<DynamicObject> toBeEffectVersions) {
        this.toBeEffectVersions = toBeEffectVersions;
    }

    public List<DynamicObject> getBoDataList() {
        return boDataList;
    }

    public void setBoDataList(List<DynamicObject> boDataList) {
        this.boDataList = boDataList;
    }

    /**
     * Each entry is a HisModelAttachInfo naming its record id and panel key.
     */
    public List<HisModelAttachInfo> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<HisModelAttachInfo> attachments) {
        this.attachments = attachments;
    }
}
