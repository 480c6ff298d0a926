package kd.hr.hbp.common.model.complexobj;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 分析对象关联树节点
 */
public class AnObjJoinRelationNode {
    private String entityAlias;
    private String longEntityAlias;
    private String longNumber;
    private boolean selected;
    private List<AnObjJoinRelationNode> children;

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
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }
    public List<AnObjJoinRelationNode> getUnSelectedChildren() {
        if (children == null) {
            return new ArrayList<>();
        }
        return children.stream().filter(c -> !c.isSelected()).collect(Collectors.toList());
    }
    public int getUnSelectedChildSize() {
        return getUnSelectedChildren().size();
    }
}
