/*
 * Serializable input for a history-model delete, naming the entity and the records to delete; both
 * fields are null until set and held by reference.
 */
package kd.hr.hbp.common.model.history.param;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史模型删除参数
 */
public class HisDeleteParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 实体编码 */
    private String entityNumber;

    /** 要删除的数据 */
    private List<DynamicObject> dataList;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    /**
     * Returns the stored list itself, or null if it was never set.
     */
    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }
}
