/*
 * Serializable bean describing how one entity relates to another for labels and reports. Unlike
 * HRComplexObjJoinRelation, it keeps the join condition as a single text expression rather than as
 * structured condition rows.
 */
package kd.hr.hbp.common.model.complexobj.labelandreport;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 标签与报表的实体关联关系：关联类型（"2" 时以显示名替换实体标题）与显示名，
 * 左右实体别名、连接类型（LEFT、INNER...）与关联条件（如 "dept.id = d.id and number = d.number"）
 */
public class EntityRelationCommonBo implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after field changes
     * that remain compatible under Java serialization rules.
     */
    private static final long serialVersionUID = 1L;

    private String relationType;
    /**
     * LocaleString keeps a separate value for each language.
     */
    private LocaleString displayName;
    private String entityAlias;
    private String relEntityAlias;
    private String joinType;
    /**
     * Stored as raw text; nothing in this class parses or checks it.
     */
    private String joinCondition;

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

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getRelEntityAlias() {
        return relEntityAlias;
    }

    public void setRelEntityAlias(String relEntityAlias) {
        this.relEntityAlias = relEntityAlias;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public String getJoinCondition() {
        return joinCondition;
    }

    public void setJoinCondition(String joinCondition) {
        this.joinCondition = joinCondition;
    }
}
