/*
 * Walks TreeTemplateHelper and OrgTreeUtils through a permitted admin-org tree. The steps are:
 * build the permission filter from sub-org flags, find the root, assemble the nodes, resolve a
 * click on a node, expand a searched node's ancestors, and resolve a virtual node from page-cache
 * values. setUp saves two roots and a small tree whose structlongnumbers chain six-digit segments
 * with "!". The single test then runs each step against the same permission.
 */
package kd.hr.hbp.business.servicehelper.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.PermTestData;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

class TreeTemplateHelperTest {
    private static final String STRUCT = "haos_adminorg";
    /**
     * Limits the helper calls that take this filter to current versions.
     */
    private static final QFilter CURRENT = new QFilter("iscurrentversion", "=", "1");

    /**
     * Ids of the orgs under 000001; the second root, 000005, is outside every permission used
     * here.
     */
    private long root;
    private long sales;
    private long shop;
    private long finance;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        // The tree is 000001, holding sales (000002, parent of shop 000003) and finance (000004);
        // 000005 is a separate root.
        root = org("000001", 0L);
        sales = org("000001!000002", root);
        shop = org("000001!000002!000003", sales);
        finance = org("000001!000004", root);
        org("000005", 0L);
    }

    /**
     * Saves an org numbered by the last six characters of its long number, then sets boid to the
     * id it was just given and saves again, since that id exists only after the first save.
     */
    private static long org(String longNumber, long parent) {
        long id = PermTestData.save(STRUCT, "number", longNumber.substring(longNumber.length() - 6), "name", "org " + longNumber,
                "structlongnumber", longNumber, "iscurrentversion", "1", "parentorg", parent);
        DynamicObject org = BusinessDataServiceHelper.loadSingle(id, STRUCT);
        org.set("boid", id);
        SaveServiceHelper.save(new DynamicObject[]{org});
        return id;
    }

    /**
     * Returns the matching ids sorted, so the assertions do not depend on query order.
     */
    private static List<Long> ids(QFilter filter) {
        List<Long> ids = new ArrayList<>();
        QueryServiceHelper.query(STRUCT, "id", new QFilter[]{filter}).forEach(row -> ids.add(row.getLong("id")));
        Collections.sort(ids);
        return ids;
    }

    /**
     * A page cache over a plain map; remove changes that map, which lets the test check what was
     * removed.
     */
    private static IPageCache pageCache(Map<String, String> values) {
        return new IPageCache() {
            public String get(String key) {
                return values.get(key);
            }

            public void remove(String key) {
                values.remove(key);
            }
        };
    }

    @Test
    void buildsThePermittedOrgTreeAndResolvesClicksOnIt() {
        // Not all orgs are permitted: sales counts with its sub-orgs, finance without them.
        AuthorizedOrgResultWithSub perm = new AuthorizedOrgResultWithSub(false, Arrays.asList(
                new OrgSubInfo(sales, "000001!000002", true), new OrgSubInfo(finance, "000001!000004", false)));

        // permission filter: sales with its sub-orgs, finance alone; no permission, no org
        QFilter permFilter = TreeTemplateHelper.getPermStructLongNumberFilter(perm, "id");
        assertEquals(Arrays.asList(sales, shop, finance), ids(permFilter));
        assertTrue(ids(TreeTemplateHelper.getPermStructLongNumberFilter(new AuthorizedOrgResultWithSub(false, new ArrayList<>()), "id")).isEmpty());
        // The long numbers come back in order: sales, shop, then finance.
        List<String> longNumbers = TreeTemplateHelper.getPermissionStructLongNumbersWithSub(perm, STRUCT, CURRENT, "id", "structlongnumber");
        assertEquals(Arrays.asList("000001!000002", "000001!000002!000003", "000001!000004"), longNumbers);
        // Each long number contributes the segment right after 000001, so shop adds 000002 again
        // and the set ends up with two entries.
        assertEquals(new TreeSet<>(Arrays.asList("000002", "000004")), new TreeSet<>(OrgTreeUtils.getSubStructNumbers("000001", longNumbers, false)));

        // root node: the common parent of the permitted orgs
        DynamicObject rootDyn = TreeTemplateHelper.getCurTreeRootNodeDynamicObj(STRUCT, "id,name,structlongnumber,boid", permFilter, CURRENT);
        assertEquals(root, rootDyn.getLong("id"));
        TreeNode rootNode = new TreeNode(null, null, null);
        // The node takes the root's id as its id and its structlongnumber as its long number.
        TreeTemplateHelper.encapsulateRootOrgTeamNode(rootNode, rootDyn, new OrgTreeModel(STRUCT, STRUCT));
        assertEquals(String.valueOf(root), rootNode.getId());
        assertEquals("000001", rootNode.getLongNumber());

        // the tree's nodes, then a click on sales with its sub-orgs under the permission
        List<TreeNode> nodes = new ArrayList<>();
        // The like filter keeps 000005 out, so the nodes form one tree.
        TreeTemplateHelper.assemblyCurTreeSearchNodes(nodes, STRUCT, "id,name,structlongnumber,boid,parentorg.id parent", "parent",
                new QFilter[]{new QFilter("structlongnumber", "like", "000001%")}, "structlongnumber");
        List<TreeNode> roots = OrgTreeUtils.buildTreeNodes(nodes);
        assertEquals(1, roots.size());
        TreeNode tree = roots.get(0);
        OrgTreeModel model = new OrgTreeModel(STRUCT, STRUCT);
        // includeChild and filterTreePerm make the click return sales together with shop, which
        // the permission allows.
        model.setIncludeChild(true);
        model.setFilterTreePerm(true);
        ITreeModel clickSales = new ITreeModel() {
            public Object getCurrentNodeId() {
                return sales;
            }

            public TreeNode getRoot() {
                return tree;
            }
        };
        assertEquals(Arrays.asList(sales, shop), TreeTemplateHelper.getAllOrgBoId(clickSales, model, perm, null, CURRENT, "id", false, "parentorg"));

        // the searched shop: its ancestors are expanded and only its parent's children are reloaded
        TreeView treeView = new TreeView("orgtree");
        OrgTreeSearchParam search = new OrgTreeSearchParam(treeView, tree, shop);
        DynamicObjectCollection path = QueryServiceHelper.query(STRUCT, "id,parentorg.id parent",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(root, sales))}, "structlongnumber");
        TreeNode shopNode = OrgTreeUtils.getNode(tree, shop);
        // Expansion walks up from shop, so the expanded ids are shop, sales and then root.
        OrgTreeUtils.expandParentNode(search, String.valueOf(shop), new HashSet<>(), null, 0);
        assertEquals(Arrays.asList(String.valueOf(shop), String.valueOf(sales), String.valueOf(root)), treeView.getExpandedNodeIds());
        // The path rows are root and sales, and the single child query lists exactly those two
        // ids.
        TreeTemplateHelper.lazyCurTreeNodeChildren(path, search, shopNode, "id", "parent");
        assertEquals(1, treeView.getChildQueries().size());
        assertEquals(Arrays.asList(String.valueOf(root), String.valueOf(sales)), Arrays.asList(treeView.getChildQueries().get(0)));

        // virtual node: nothing cached yet gives no org; then the cached orgs; the reset clears the tree's keys
        Map<String, String> cache = new HashMap<>();
        assertTrue(ids(TreeTemplateHelper.buildVirtualNodeClickFilter(pageCache(cache), true)).isEmpty());
        // all_conditional_org holds the org ids as an array in brackets, and org_root_node holds
        // the root id.
        cache.put("all_conditional_org", "[" + sales + "," + shop + "]");
        cache.put("org_root_node", String.valueOf(root));
        cache.put("other", "kept");
        assertEquals(Arrays.asList(sales, shop), ids(TreeTemplateHelper.buildVirtualNodeClickFilter(pageCache(cache), true)));
        // The reset removes both tree keys and leaves any other key in place.
        TreeTemplateHelper.removeRootAndStructLongNumberCache(pageCache(cache));
        assertEquals(Collections.singletonMap("other", "kept"), cache);
    }
}
