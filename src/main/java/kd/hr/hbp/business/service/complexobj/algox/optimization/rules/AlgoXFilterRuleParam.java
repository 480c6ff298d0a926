/*
 * Carries what the filter-based optimisation rules need for one entity: its alias and number, its
 * join relations, and its filters. The constructor used decides whether the entity counts as the
 * main entity. The value is immutable after construction, although the lists are kept by
 * reference.
 */
package kd.hr.hbp.business.service.complexobj.algox.optimization.rules;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;

/**
 * 过滤规则参数
 */
public class AlgoXFilterRuleParam {
    /**
     * 实体别名
     */
    private final String entityAlias;
    /**
     * 实体编码
     */
    private final String entityNumber;
    /**
     * 实体的关联关系
     * 注意：当该参数为主实体，可有多个关联关系；
     * 注意：当该参数为从实体，只有一个关联关系
     */
    private final List<HRComplexObjJoinRelation> joinRelations;
    /**
     * 实体过滤项
     */
    private final List<QFilter> qFilterList;

    /**
     * 是否主实体
     */
    private final boolean isMainEntity;

    /**
     * 构建参数：入参为主实体
     */
    public AlgoXFilterRuleParam(String entityAlias, String entityNumber, List<HRComplexObjJoinRelation> joinRelations, List<QFilter> qFilterList) {
        // Stores the relation list as passed, so it may be null or empty; DataCountRule skips
        // entities whose relation list is null.
        this.entityAlias = entityAlias;
        this.entityNumber = entityNumber;
        this.joinRelations = joinRelations;
        this.qFilterList = qFilterList;
        this.isMainEntity = true;
    }

    /**
     * 构建参数：入参为从实体
     * 从实体关联关系只能有一个
     */
    public AlgoXFilterRuleParam(String entityAlias, String entityNumber, HRComplexObjJoinRelation joinRelation, List<QFilter> qFilterList) {
        this.entityAlias = entityAlias;
        this.entityNumber = entityNumber;
        // Always wraps the single relation in a one-element list, even when it is null, so a
        // sub-entity's relation list is never null and passes DataCountRule's null check.
        this.joinRelations = Lists.newArrayList(joinRelation);
        this.qFilterList = qFilterList;
        this.isMainEntity = false;
    }

    public String getEntityAlias() {
        return entityAlias;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public List<HRComplexObjJoinRelation> getJoinRelations() {
        return joinRelations;
    }

    public List<QFilter> getqFilterList() {
        return qFilterList;
    }

    @ExcludeFromJacocoGeneratedReport
    public boolean isMainEntity() {
        return isMainEntity;
    }
}
