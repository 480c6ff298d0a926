/*
 * Serializable input for revising history versions of one entity, carrying the revised records and
 * a free-form map of custom parameters; every field is null until set.
 */
package kd.hr.hbp.common.model.history.param;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史模型修订参数
 */
public class HisReviseParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 实体编码 */
    private String entityNumber;

    /** 修订的版本 */
    private List<DynamicObject> dataList;

    /** 自定义参数 */
    private Map<String, Object> cusParams;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public Map<String, Object> getCusParams() {
        return cusParams;
    }

    /**
     * Values are typed as Object, so every value placed here must itself be serializable for this
     * parameter to serialize.
     */
    public void setCusParams(Map<String, Object> cusParams) {
        this.cusParams = cusParams;
    }
}
