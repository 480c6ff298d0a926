/* Stand-in for the HR history-model configuration control of a form design. */
package kd.bos.ext.hr.metadata.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class HisModelConfigAp extends ControlAp<HisModelConfigAp> {
    private String modelType;
    private Boolean reviseCover;
    private Boolean allowSetDisableDate;
    private Boolean enableChangeConfirm;
    private List<Map<String, String>> noUpdateFields;
    private List<Map<String, String>> compareFields;
    private List<Map<String, Object>> customPlugins;
    private Boolean needSynBo;

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public Boolean getReviseCover() {
        return reviseCover;
    }

    public void setReviseCover(Boolean reviseCover) {
        this.reviseCover = reviseCover;
    }

    public Boolean getAllowSetDisableDate() {
        return allowSetDisableDate;
    }

    public void setAllowSetDisableDate(Boolean allowSetDisableDate) {
        this.allowSetDisableDate = allowSetDisableDate;
    }

    public Boolean getEnableChangeConfirm() {
        return enableChangeConfirm;
    }

    public void setEnableChangeConfirm(Boolean enableChangeConfirm) {
        this.enableChangeConfirm = enableChangeConfirm;
    }

    public List<Map<String, String>> getNoUpdateFields() {
        return noUpdateFields;
    }

    public void setNoUpdateFields(List<Map<String, String>> noUpdateFields) {
        this.noUpdateFields = noUpdateFields;
    }

    public List<Map<String, String>> getCompareFields() {
        return compareFields;
    }

    public void setCompareFields(List<Map<String, String>> compareFields) {
        this.compareFields = compareFields;
    }

    public List<Map<String, Object>> getCustomPlugins() {
        return customPlugins;
    }

    public void setCustomPlugins(List<Map<String, Object>> customPlugins) {
        this.customPlugins = customPlugins;
    }

    public Boolean getNeedSynBo() {
        return needSynBo;
    }

    public void setNeedSynBo(Boolean needSynBo) {
        this.needSynBo = needSynBo;
    }
}
