/*
 * Mutable result holder for resolving one filter field: the entity and property it belongs to, a
 * possibly rewritten QFilter, a multilingual flag, and the names of up to two levels of nested
 * base-data fields and entities. Fields are public and some also have accessors, so callers may
 * write either way; the class is not Serializable.
 */
package kd.hr.hbp.common.model.query.vo;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 过滤字段解析结果：字段所在实体、属性、（改写后的）过滤条件与是否多语
 */
public class NestedBasicDataPropertyVO {
    /** 字段所在实体 */
    public MainEntityType mainEntityType;
    /** 字段属性（嵌套基础资料时为一级基础资料属性） */
    public IDataEntityProperty dataEntityProperty;
    /** 改写后的过滤条件 */
    public QFilter filter;
    /** 是否多语字段 */
    public boolean mutileLang;
    /** 字段所在实体编码（关联实体别名或主实体编码） */
    public String entityName;
    /** 一级基础资料字段名 */
    public String firstBDName;
    /** 二级基础资料字段名 */
    public String secondBDName;
    /** 一级基础资料实体编码 */
    public String firstBDEntityName;
    /** 二级基础资料实体编码 */
    public String secondBDEntityName;

    public QFilter getFilter() {
        return filter;
    }

    /**
     * Writes the same field as the public filter, so a value set here is seen by direct field
     * reads.
     */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getEntityName() {
        return entityName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setFirstBDEntityName(String firstBDEntityName) {
        this.firstBDEntityName = firstBDEntityName;
    }

    public void setSecondBDEntityName(String secondBDEntityName) {
        this.secondBDEntityName = secondBDEntityName;
    }

    public IDataEntityProperty getDataEntityProperty() {
        return dataEntityProperty;
    }
}
