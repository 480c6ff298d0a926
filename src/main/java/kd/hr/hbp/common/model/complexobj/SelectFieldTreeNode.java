package kd.hr.hbp.common.model.complexobj;

/**
 * SelectFieldTreeNode
 */
public class SelectFieldTreeNode {
}
