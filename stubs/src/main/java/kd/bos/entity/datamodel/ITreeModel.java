/* Stand-in for the host's tree list model: the root node and the clicked node id. */
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    Object getCurrentNodeId();

    TreeNode getRoot();
}
