/* Stand-in for the host's QSConditionRow: one "left op right" row of a query entity's join. */
package kd.bos.entity.mulentities;

public class QSConditionRow {
    private Object leftItem;
    private Object rightItem;
    private String compareOp;
    private String logicOp;

    public Object getLeftItem() {
        return leftItem;
    }

    public void setLeftItem(Object leftItem) {
        this.leftItem = leftItem;
    }

    public Object getRightItem() {
        return rightItem;
    }

    public void setRightItem(Object rightItem) {
        this.rightItem = rightItem;
    }

    public String getCompareOp() {
        return compareOp;
    }

    public void setCompareOp(String compareOp) {
        this.compareOp = compareOp;
    }

    public void setLogicOp(String logicOp) {
        this.logicOp = logicOp;
    }
}
