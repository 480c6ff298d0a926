/*
 * Serializable input asking that pending versions of one entity take effect immediately; it
 * carries the entity number and those version records, both null until set.
 */
package kd.hr.hbp.common.model.history.param;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史模型待生效版本立即生效参数
 */
public class HisEffectVersionParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 实体编码 */
    private String entityNumber;

    /** 待生效版本 */
    private List<DynamicObject> toBeEffectVersions;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<DynamicObject> getToBeEffectVersions() {
        return toBeEffectVersions;
    }

    /**
     * Keeps the caller's list reference rather than a copy.
     */
    public void setToBeEffectVersions(List<DynamicObject> toBeEffectVersions) {
        this.toBeEffectVersions = toBeEffectVersions;
    }
}
