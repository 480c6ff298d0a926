package kd.hr.hbp.common.model.query.vo;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * 嵌套基础数据属性：过滤所在实体、属性、第一层与第二层基础数据
 */
public class NestedBasicDataPropertyVO {
    public String entityName;
    public MainEntityType mainEntityType;
    public IDataEntityProperty dataEntityProperty;
    public QFilter filter;
    public boolean mutileLang;
    public String firstBDName;
    public String firstBDEntityName;
    public String secondBDName;
    public String secondBDEntityName;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public MainEntityType getMainEntityType() {
        return mainEntityType;
    }

    public IDataEntityProperty getDataEntityProperty() {
        return dataEntityProperty;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setFirstBDEntityName(String firstBDEntityName) {
        this.firstBDEntityName = firstBDEntityName;
    }

    public void setSecondBDEntityName(String secondBDEntityName) {
        this.secondBDEntityName = secondBDEntityName;
    }
}
