/*
 * Serializable input for creating history versions: the target entity number, the version records
 * and their attachment info, all stored by reference and null until set.
 */
package kd.hr.hbp.common.model.history.param;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.model.history.HisModelAttachInfo;

/**
 * 历史模型生成版本参数
 */
public class HisCreateVersionParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 实体编码 */
    private String entityNumber;

    /** 版本数据 */
    private List<DynamicObject> dataList;

    /** 版本的附件信息 */
    private List<HisModelAttachInfo> hisModelAttachInfoList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    /**
     * Stores the caller's list itself, so later changes to that list are seen here.
     */
    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public List<HisModelAttachInfo> getHisModelAttachInfoList() {
        return hisModelAttachInfoList;
    }

    public void setHisModelAttachInfoList(List<HisModelAttachInfo> hisModelAttachInfoList) {
        this.hisModelAttachInfoList = hisModelAttachInfoList;
    }
}
