/*
 * A mutable tree node for the join relations of an analysis object. Each node holds entity and
 * alias strings and a selected flag, and owns a list of children. Callers mark nodes as selected
 * and then ask a parent for its direct children that are still unselected; grandchildren are never
 * included.
 */
package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 分析对象关联关系树节点：实体、别名、长别名（父级!当前）、长编码与是否已被拆分选中
 */
public class AnObjJoinRelationNode {
    private String entityNumber;
    private String entityAlias;
    private String longEntityAlias;
    private String longNumber;
    private boolean selected;
    /**
     * Final and created empty, so the list is never null. addChild appends without checking for
     * duplicates or cycles.
     */
    private final List<AnObjJoinRelationNode> children = new ArrayList<>(4);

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

    public String getLongEntityAlias() {
        return longEntityAlias;
    }

    public void setLongEntityAlias(String longEntityAlias) {
        this.longEntityAlias = longEntityAlias;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<AnObjJoinRelationNode> getChildren() {
        return children;
    }

    public void addChild(AnObjJoinRelationNode child) {
        children.add(child);
    }

    /**
     * 未选中的直接子节点
     */
    public List<AnObjJoinRelationNode> getUnSelectedChildren() {
        // Builds a new list on each call, so changing it leaves children untouched. For example,
        // three children with one selected give two.
        return children.stream().filter(child -> !child.isSelected()).collect(Collectors.toList());
    }

    /**
     * Builds the whole filtered list just to count it.
     */
    public int getUnSelectedChildSize() {
        return getUnSelectedChildren().size();
    }
}
