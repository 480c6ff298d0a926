/*
 * Describes one permission item of an HR card data set with the same key, localized name, field
 * type and optional base-data field code that CardDataSetFilterParam carries, but without a
 * display name, selection flags or extra settings. The constructors set every field and nothing
 * changes it afterwards.
 */
package kd.hr.hbp.common.workbench.hr.carddataset.model;

import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.common.workbench.engine.carddataset.model.config.WbFieldType;

/**
 * HR数据集权限项：参数key、名称、字段类型和基础数据编码
 */
public class HRCardDataSetAuth {
    private String paramKey;
    private LocaleString paramName;
    private WbFieldType paramType;
    private String paramBDField;

    /**
     * Leaves paramBDField null for items that point at no base data.
     */
    public HRCardDataSetAuth(String paramKey, LocaleString paramName, WbFieldType paramType) {
        this.paramKey = paramKey;
        this.paramName = paramName;
        this.paramType = paramType;
    }

    public HRCardDataSetAuth(String paramKey, LocaleString paramName, WbFieldType paramType, String paramBDField) {
        this.paramKey = paramKey;
        this.paramName = paramName;
        this.paramType = paramType;
        this.paramBDField = paramBDField;
    }

    public String getParamKey() {
        return paramKey;
    }

    public LocaleString getParamName() {
        return paramName;
    }

    public WbFieldType getParamType() {
        return paramType;
    }

    public String getParamBDField() {
        return paramBDField;
    }
}
