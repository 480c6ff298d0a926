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

    public IDataEntityProperty getDataEntityProperty() {
        return dataEntityProperty;
    }
}
