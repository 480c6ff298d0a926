/*
 * Holds the analysis of one join condition row. The row itself is set at construction, while the
 * two field details, the join flag and the level code are filled in later by setters.
 */
package kd.hr.hbp.business.service.query.model;

import kd.bos.entity.mulentities.QSConditionRow;

/**
 * 一行关联条件的解析结果：两侧字段、能否直接关联与关联层级（1 主表，2 分录，3 子分录，4 分表，9 与值比较）
 */
public class QueryJoinConditionRowDetail {
    private final QSConditionRow conditionRow;
    private QueryJoinFieldDetail leftField;
    private QueryJoinFieldDetail rightField;
    /**
     * False until set.
     */
    private boolean canJoin;
    /**
     * 0 until set, which is none of the listed levels.
     */
    private int joinNum;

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

    public boolean isCanJoin() {
        return canJoin;
    }

    public void setCanJoin(boolean canJoin) {
        this.canJoin = canJoin;
    }

    public int getJoinNum() {
        return joinNum;
    }

    public void setJoinNum(int joinNum) {
        this.joinNum = joinNum;
    }
}
