/*
 * Serializable input for enabling or disabling business objects of one entity: the entity number,
 * the business-object records and an operation date, all null until set.
 */
package kd.hr.hbp.common.model.history.param;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 历史模型启用停用参数
 */
public class HisEnableDisableParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 实体编码 */
    private String entityNumber;

    /** 业务对象数据 */
    private List<DynamicObject> dataList;

    /** 操作日期（停用日期） */
    private Date operateDate;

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

    public Date getOperateDate() {
        return operateDate;
    }

    /**
     * The Date reference is stored as given, so mutating that Date afterwards changes this
     * parameter.
     */
    public void setOperateDate(Date operateDate) {
        this.operateDate = operateDate;
    }
}
