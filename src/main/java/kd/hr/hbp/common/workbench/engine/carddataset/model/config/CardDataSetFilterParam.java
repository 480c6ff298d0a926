package kd.hr.hbp.common.workbench.engine.carddataset.model.config;

import java.util.Map;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 数据集筛选参数
 */
public class CardDataSetFilterParam {
    private String paramKey;
    private LocaleString paramName;
    private LocaleString paramShowName;
    private WbFieldType paramType;
    private String paramBDField;
    private boolean paramMustSelect;
    private boolean paramMulSelect;
    private Map<String, Object> other;

    public CardDataSetFilterParam(String paramKey, LocaleString paramName, WbFieldType paramType) {
        this.paramKey = paramKey;
        this.paramName = paramName;
        this.paramType = paramType;
    }

    public CardDataSetFilterParam(String paramKey, LocaleString paramName, WbFieldType paramType, String paramBDField) {
        this.paramKey = paramKey;
        this.paramName = paramName;
        this.paramType = paramType;
        this.paramBDField = paramBDField;
    }

    public CardDataSetFilterParam(String paramKey, LocaleString paramName, LocaleString paramShowName, WbFieldType paramType, String paramBDField, boolean paramMustSelect, boolean paramMulSelect, Map<String, Object> other) {
        this.paramKey = paramKey;
        this.paramName = paramName;
        this.paramShowName = paramShowName;
        this.paramType = paramType;
        this.paramBDField = paramBDField;
        this.paramMustSelect = paramMustSelect;
        this.paramMulSelect = paramMulSelect;
        this.other = other;
    }

    public WbFieldType getParamType() {
        return paramType;
    }

    public String getParamBDField() {
        return paramBDField;
    }

    public boolean isParamMustSelect() {
        return paramMustSelect;
    }

    public boolean isParamMulSelect() {
        return paramMulSelect;
    }

    public Map<String, Object> getOther() {
        return other;
    }

    public void setOther(Map<String, Object> other) {
        this.other = other;
    }
}
