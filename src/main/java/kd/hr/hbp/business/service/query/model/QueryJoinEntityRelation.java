/*
 * Pairs one join relation with the parsed details of its condition rows. The relation is set at
 * construction and the rest through setters.
 */
package kd.hr.hbp.business.service.query.model;

import java.util.List;

import kd.bos.entity.mulentities.QuerySourceJoinRelation;

/**
 * 一个关联实体的关联关系及其各条件行的解析结果
 */
public class QueryJoinEntityRelation {
    private final QuerySourceJoinRelation joinRelation;
    /**
     * Null until setJoinRowList is called.
     */
    private List<QueryJoinConditionRowDetail> joinRowList;
    /**
     * False until set, so a relation not yet analysed counts as not joinable.
     */
    private boolean joinAble;

    public QueryJoinEntityRelation(QuerySourceJoinRelation joinRelation) {
        this.joinRelation = joinRelation;
    }

    public QuerySourceJoinRelation getJoinRelation() {
        return joinRelation;
    }

    public List<QueryJoinConditionRowDetail> getJoinRowList() {
        return joinRowList;
    }

    public void setJoinRowList(List<QueryJoinConditionRowDetail> joinRowList) {
        this.joinRowList = joinRowList;
    }

    /**
     * 至少一行条件两侧都在主表上时可直接关联
     */
    public boolean isJoinAble() {
        return joinAble;
    }

    public void setJoinAble(boolean joinAble) {
        this.joinAble = joinAble;
    }
}
