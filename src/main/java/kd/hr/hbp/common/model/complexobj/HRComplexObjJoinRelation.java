/*
 * Describes one join between an entity and a related entity, each named by number and alias,
 * together with the join type and the condition rows that tie them. Instances are built with the
 * entity pair and the conditions. The join type and the related entity's long number are filled in
 * afterwards through setters.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.List;

/**
 * 复杂对象实体关联：主实体、关联实体、关联方式与条件
 */
public class HRComplexObjJoinRelation {
    private String entityNumber;
    private String entityAlias;
    private String relEntityNumber;
    private String relEntityAlias;
    private String relEntityLongNumber;
    private String joinType;
    /**
     * Each row compares a left item with a right item. The list is kept by reference, so later
     * changes to it show through getCondition.
     */
    private List<HRComplexObjConditionRow> condition;

    /**
     * Leaves joinType and relEntityLongNumber null until their setters run.
     */
    public HRComplexObjJoinRelation(String entityNumber, String entityAlias, String relEntityNumber, String relEntityAlias, List<HRComplexObjConditionRow> condition) {
        this.entityNumber = entityNumber;
        this.entityAlias = entityAlias;
        this.relEntityNumber = relEntityNumber;
        this.relEntityAlias = relEntityAlias;
        this.condition = condition;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public void setEntityAlias(String entityAlias) {
        this.entityAlias = entityAlias;
    }

    public String getRelEntityNumber() {
        return relEntityNumber;
    }

    public void setRelEntityNumber(String relEntityNumber) {
        this.relEntityNumber = relEntityNumber;
    }

    public String getRelEntityAlias() {
        return relEntityAlias;
    }

    public void setRelEntityAlias(String relEntityAlias) {
        this.relEntityAlias = relEntityAlias;
    }

    public String getRelEntityLongNumber() {
        return relEntityLongNumber;
    }

    public void setRelEntityLongNumber(String relEntityLongNumber) {
        this.relEntityLongNumber = relEntityLongNumber;
    }

    public String getJoinType() {
        return joinType;
    }

    public void setJoinType(String joinType) {
        this.joinType = joinType;
    }

    public List<HRComplexObjConditionRow> getCondition() {
        return condition;
    }

    public void setCondition(List<HRComplexObjConditionRow> condition) {
        this.condition = condition;
    }
}
