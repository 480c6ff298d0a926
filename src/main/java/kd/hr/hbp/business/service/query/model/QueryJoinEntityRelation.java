package kd.hr.hbp.business.service.query.model;

import java.util.List;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;

/**
 * 实体关联关系及其条件行明细
 */
public class QueryJoinEntityRelation {
    private QuerySourceJoinRelation joinRelation;
    private List<QueryJoinConditionRowDetail> joinRowList;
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

    public boolean isJoinAble() {
        return joinAble;
    }

    public void setJoinAble(boolean joinAble) {
        this.joinAble = joinAble;
    }
}
