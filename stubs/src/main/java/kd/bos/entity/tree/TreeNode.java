/* Stand-in for the host's tree node: id, parent id, text, long number, data and children. */
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String longNumber;
    private Object data;
    private int labelShowType;
    private boolean expend;
    private boolean isOpened;
    private boolean leaf;
    private List<TreeNode> children;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean expend) {
        this(parentid, id, text);
        this.expend = expend;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setLabelShowType(int labelShowType) {
        this.labelShowType = labelShowType;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public void addChild(TreeNode node) {
        addChildren(java.util.Collections.singletonList(node));
    }

    /** Appends the given nodes to the children, creating the child list first if needed. */
    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** This node or a descendant with the id, searched at most maxLevel levels down. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId.equals(id)) {
            return this;
        }
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
