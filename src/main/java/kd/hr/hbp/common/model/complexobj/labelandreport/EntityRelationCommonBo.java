package kd.hr.hbp.common.model.complexobj.labelandreport;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 标签与报表的实体关联关系：关联类型（"2" 时以显示名替换实体标题）与显示名
 */
public class EntityRelationCommonBo {
    private String relationType;
    private LocaleString displayName;

    public String getRelationType() {
        return relationType;
    }

    public void setRelationType(String relationType) {
        this.relationType = relationType;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
