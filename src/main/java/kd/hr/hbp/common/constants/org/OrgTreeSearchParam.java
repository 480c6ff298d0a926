/*
 * An immutable holder that passes a tree view, the root node of its current tree and the id a
 * search found as one argument.
 */
package kd.hr.hbp.common.constants.org;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

/**
 * 组织树搜索参数：树控件、当前树的根节点、搜索到的节点id。
 */
public class OrgTreeSearchParam {

    private final TreeView treeView;

    private final TreeNode rootNode;

    /**
     * A boxed Long, so it may hold null.
     */
    private final Long searchIdVal;

    public OrgTreeSearchParam(TreeView treeView, TreeNode rootNode, Long searchIdVal) {
        this.treeView = treeView;
        this.rootNode = rootNode;
        this.searchIdVal = searchIdVal;
    }

    public TreeView getTreeView() {
        return treeView;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public Long getSearchIdVal() {
        return searchIdVal;
    }
}
