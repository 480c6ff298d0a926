package kd.hr.hbp.business.service.query.model;

import kd.bos.entity.mulentities.QSConditionRow;

/**
 * 关联条件行明细：条件行、两侧字段、关联序号与能否关联
 */
public class QueryJoinConditionRowDetail {
    private QSConditionRow conditionRow;
    private QueryJoinFieldDetail leftField;
    private QueryJoinFieldDetail rightField;
    private int joinNum;
    private boolean canJoin;

    public QueryJoinConditionRowDetail(QSConditionRow conditionRow) {
        this.conditionRow = conditionRow;
    }

    public QSConditionRow getConditionRow() {
        return conditionRow;
    }

    public QueryJoinFieldDetail getLeftField() {
        return leftField;
    }

    public void setLeftField(QueryJoinFieldDetail leftField) {
        this.leftField = leftField;
    }

    public QueryJoinFieldDetail getRightField() {
        return rightField;
    }

    public void setRightField(QueryJoinFieldDetail rightField) {
        this.rightField = rightField;
    }

    public int getJoinNum() {
        return joinNum;
    }

    public void setJoinNum(int joinNum) {
        this.joinNum = joinNum;
    }

    public boolean isCanJoin() {
        return canJoin;
    }

    public void setCanJoin(boolean canJoin) {
        this.canJoin = canJoin;
    }
}
