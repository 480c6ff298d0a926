package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 字段树节点
 */
public class FieldTreeNode {
    private LocaleString name;
    private String entityNumber;
    private String fieldAlias;
    private String fieldPath;
    private String valueType;
    private String complexType;

    public LocaleString getName() {
        return name;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFieldAlias() {
        return fieldAlias;
    }

    public String getFieldPath() {
        return fieldPath;
    }

    public String getValueType() {
        return valueType;
    }

    public String getComplexType() {
        return complexType;
    }
}
