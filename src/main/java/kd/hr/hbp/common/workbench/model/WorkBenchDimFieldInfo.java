/*
 * Mutable bean that describes one dashboard dimension: a key, a localized name and display name, a
 * field type code, a base-data field code, a dimension type code and a drilling flag. Unlike the
 * card data set types, it keeps the field type as a plain String rather than a WbFieldType, and
 * none of its setters check their values.
 */
package kd.hr.hbp.common.workbench.model;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 看板维度字段
 */
public class WorkBenchDimFieldInfo {
    private String dimKey;
    private LocaleString dimName;
    private LocaleString dimShowName;
    private String dimFieldType;
    private String dimBDField;
    private String dimType;
    /**
     * Defaults to false until setDimDrillingDrl is called.
     */
    private boolean dimDrillingDrl;

    public String getDimKey() {
        return dimKey;
    }

    public void setDimKey(String dimKey) {
        this.dimKey = dimKey;
    }

    public LocaleString getDimName() {
        return dimName;
    }

    public void setDimName(LocaleString dimName) {
        this.dimName = dimName;
    }

    public LocaleString getDimShowName() {
        return dimShowName;
    }

    public void setDimShowName(LocaleString dimShowName) {
        this.dimShowName = dimShowName;
    }

    public String getDimFieldType() {
        return dimFieldType;
    }

    public void setDimFieldType(String dimFieldType) {
        this.dimFieldType = dimFieldType;
    }

    public String getDimBDField() {
        return dimBDField;
    }

    public void setDimBDField(String dimBDField) {
        this.dimBDField = dimBDField;
    }

    public String getDimType() {
        return dimType;
    }

    public void setDimType(String dimType) {
        this.dimType = dimType;
    }

    public boolean isDimDrillingDrl() {
        return dimDrillingDrl;
    }

    public void setDimDrillingDrl(boolean dimDrillingDrl) {
        this.dimDrillingDrl = dimDrillingDrl;
    }
}
