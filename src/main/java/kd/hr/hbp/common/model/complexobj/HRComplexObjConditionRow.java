/*
 * Plain mutable holder for one comparison. HRComplexObjJoinRelation keeps a list of these as the
 * condition that ties two entities together.
 */
package kd.hr.hbp.common.model.complexobj;

/**
 * 关联条件行：左项、比较符、右项（右项为字段或值）
 */
public class HRComplexObjConditionRow {
    private String leftItem;
    private String compareOp;
    private String rightItem;
    private boolean rightFieldItem;

    /**
     * compareOp is not a constructor argument, so it stays null until setCompareOp runs.
     */
    public HRComplexObjConditionRow(String leftItem, String rightItem, boolean rightFieldItem) {
        this.leftItem = leftItem;
        this.rightItem = rightItem;
        this.rightFieldItem = rightFieldItem;
    }

    public String getLeftItem() {
        return leftItem;
    }

    public void setLeftItem(String leftItem) {
        this.leftItem = leftItem;
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }

    public String getRightItem() {
        return rightItem;
    }

    public void setRightItem(String rightItem) {
        this.rightItem = rightItem;
    }

    public boolean isRightFieldItem() {
        return rightFieldItem;
    }

    public void setRightFieldItem(boolean rightFieldItem) {
        this.rightFieldItem = rightFieldItem;
    }
}
