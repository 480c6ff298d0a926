/*
 * Stand-in for the host's tree view control: it keeps the nodes the code expands and the
 * child queries it asks for, in order, so they can be read back.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeView extends Control {
    private final List<String> expandedNodeIds = new ArrayList<>();
    private final List<String[]> childQueries = new ArrayList<>();

    public TreeView(String key) {
        super(key);
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    /** Asks for the children of a node to be loaded; kept as {parentId, nodeId}. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        childQueries.add(new String[]{parentId, nodeId});
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public List<String[]> getChildQueries() {
        return childQueries;
    }
}
