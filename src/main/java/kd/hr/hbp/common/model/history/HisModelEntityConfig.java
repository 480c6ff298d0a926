/*
 * Serializable snapshot of one entity's history-model settings: the mode, the revise-cover and
 * disable-date switches, the change-confirm and BO-sync switches, the fields excluded from update
 * or used for comparison, and the enabled custom plugin class names. The boxed switches
 * enableChangeConfirm and needSynBo default to TRUE, the primitive switches default to false, the
 * plugin list starts empty and the two field lists start null.
 */
package kd.hr.hbp.common.model.history;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.constants.history.HisModelTypeEnum;

/**
 * 历史模型实体配置，取自实体表单的历史模型配置控件
 */
public class HisModelEntityConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String entityNumber;

    /** 模式选择 */
    private HisModelTypeEnum modelType;

    /** 修订覆盖 */
    private boolean reviseCover;

    /** 允许设置失效日期 */
    private boolean allowSetDisableDate;

    /** 启用变动确认 */
    private Boolean enableChangeConfirm = Boolean.TRUE;

    /** 不更新字段 */
    private List<String> noUpdateFields;

    /** 比较字段 */
    private List<String> compareFields;

    /** 已启用的自定义插件类名 */
    private List<String> customPlugins = new ArrayList<>();

    /** 同步BO记录 */
    private Boolean needSynBo = Boolean.TRUE;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public HisModelTypeEnum getModelType() {
        return modelType;
    }

    public void setModelType(HisModelTypeEnum modelType) {
        this.modelType = modelType;
    }

    public boolean isReviseCover() {
        return reviseCover;
    }

    public void setReviseCover(boolean reviseCover) {
        this.reviseCover = reviseCover;
    }

    public void setAllowSetDisableDate(boolean allowSetDisableDate) {
        this.allowSetDisableDate = allowSetDisableDate;
    }

    public void setEnableChangeConfirm(Boolean enableChangeConfirm) {
        this.enableChangeConfirm = enableChangeConfirm;
    }

    /**
     * Returns null unless setNoUpdateFields was called, since this list has no default.
     */
    public List<String> getNoUpdateFields() {
        return noUpdateFields;
    }

    public void setNoUpdateFields(List<String> noUpdateFields) {
        this.noUpdateFields = noUpdateFields;
    }

    public void setCompareFields(List<String> compareFields) {
        this.compareFields = compareFields;
    }

    /**
     * Returns the live list, so adding to it changes this config's plugin set directly.
     */
    public List<String> getCustomPlugins() {
        return customPlugins;
    }

    public void setCustomPlugins(List<String> customPlugins) {
        this.customPlugins = customPlugins;
    }

    /**
     * TRUE by default; it is null only if a caller explicitly sets null.
     */
    public Boolean getNeedSynBo() {
        return needSynBo;
    }

    public void setNeedSynBo(Boolean needSynBo) {
        this.needSynBo = needSynBo;
    }
}
