/*
 * Tests the label-and-report field service against entities registered in the test host. The first
 * test builds field trees from joined entities and saved query fields. The second builds the
 * cloud, app and entity data-source catalogue from saved platform records. The third covers the
 * condition field tree and its lookup by alias. Each test starts the host in setUp before any save
 * or service call. The helpers join and child build join descriptors and pick a tree node by field
 * alias.
 */
package kd.hr.hbp.business.service.labelandreport;

import static kd.hr.hbp.business.HostSupport.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.complexobj.FieldComplexType;
import kd.hr.hbp.common.model.complexobj.SelectFieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceAppBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.DataSourceCloudBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.FieldTreeNode;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.QueryFieldCommonBo;

class FieldDefineServiceTest {

    @BeforeEach
    void setUp() {
        // Runs before every test, so the saves and service calls below run against a started host.
        HostSupport.start();
    }

    /**
     * Builds a join descriptor from a type, an entity number and an alias. The tests pass "main"
     * for the root entity and "join" for a joined one. The service receives them in that order,
     * and trees.get(0) and trees.get(1) rely on it.
     */
    private static JoinEntityCommonBo join(String type, String number, String alias) {
        JoinEntityCommonBo join = new JoinEntityCommonBo();
        join.setType(type);
        join.setEntityNumber(number);
        join.setEntityAlias(alias);
        return join;
    }

    /**
     * Searches only the direct children of the node and returns the first whose field alias equals
     * the given one, or null if none does. Deeper fields are reached by calling it on their parent
     * node. Calling equals on the argument keeps a child with a null alias from throwing, but the
     * alias passed must not be null.
     */
    private static FieldTreeNode child(FieldTreeNode node, String alias) {
        return node.getChildren().stream().filter(c -> alias.equals(c.getFieldAlias())).findFirst().orElse(null);
    }

    /** One tree per joined entity; saved fields selected and locked, base data expanded, a relation's name as title. */
    @Test
    void buildsTheFieldTreesOfJoinedEntities() {
        // The relation's display name "Department" is what the second tree is expected to show as
        // its title and as the entity name of its fields.
        JoinEntityCommonBo dept = join("join", "test_dept", "dept\u03b42");
        EntityRelationCommonBo relation = new EntityRelationCommonBo();
        relation.setRelationType("2");
        relation.setDisplayName(new LocaleString("Department"));
        dept.setEntityRelation(relation);
        // A saved field with its default selection, expected below to come back selected and
        // locked.
        QueryFieldCommonBo saved = new QueryFieldCommonBo();
        saved.setFieldAlias("dept.id");
        saved.setFieldName(new LocaleString("Dept"));
        // A saved field explicitly marked unselected, so the test can tell the selected flag apart
        // from the disabled one.
        QueryFieldCommonBo unselected = new QueryFieldCommonBo();
        unselected.setFieldAlias("age");
        unselected.setFieldName(new LocaleString("Age"));
        unselected.setSelectedField(false);

        // The result holds one tree per join, in the order of the join list.
        List<FieldTreeNode> trees = new FieldDefineService().getEntityAllFields(
                Arrays.asList(join("main", "test_anobjemp", "emp"), dept), Arrays.asList(saved, unselected), true);

        FieldTreeNode emp = trees.get(0);
        assertEquals("Employee", emp.getTitle());
        // dept.id is a saved field, so its node is both selected and disabled. Being base data, it
        // is expanded into child nodes and carries the base-data entity number.
        FieldTreeNode deptNode = child(emp, "dept.id");
        assertTrue(deptNode.isSelected() && deptNode.isDisabled());
        assertEquals(FieldComplexType.BASE_DATA.getValue(), deptNode.getComplexType());
        assertEquals("test_dept", deptNode.getBaseDataNum());
        assertEquals(Arrays.asList("dept.number", "dept.name"),
                deptNode.getChildren().stream().map(FieldTreeNode::getFieldAlias).collect(Collectors.toList()));
        // A child's name is the parent field name followed by the child field: "Dept" + "number"
        // gives "Deptnumber".
        assertEquals("Deptnumber", deptNode.getChildren().get(0).getName().getLocaleValue());
        // age was saved but unselected, so it is not selected yet still disabled. name was never
        // saved and stays unselected.
        FieldTreeNode age = child(emp, "age");
        assertFalse(age.isSelected());
        assertTrue(age.isDisabled());
        // An enum field carries the number of the entity it belongs to.
        assertEquals("test_anobjemp", child(emp, "status").getEnumEntityNum());
        assertFalse(child(emp, "name").isSelected());
        // the entry's node holds its field and its sub-entry's node
        FieldTreeNode edu = emp.getChildren().stream().filter(c -> "emp@eduentry".equals(c.getNumber())).findFirst().get();
        // In this tree the sub-entry node sits inside its parent entry. Its field's alias spells
        // the full path: "eduentry.awardentry.award".
        assertTrue(edu.getChildren().stream().anyMatch(c -> "emp@awardentry".equals(c.getNumber())
                && child(c, "eduentry.awardentry.award") != null));
        // An entry field's path starts with its entry key.
        assertEquals("eduentry.school", child(edu, "eduentry.school").getFieldPath());

        FieldTreeNode deptTree = trees.get(1);
        assertEquals("Department", deptTree.getTitle());
        // Fields of a joined tree take their alias prefix from the join alias and their entity
        // name from the relation display name.
        assertEquals("Department", child(deptTree, "dept\u03b42.number").getEntityName());
    }

    /** Clouds list the newest extension of each original app with the entities of its chain; other models and blank tables are left out. */
    @Test
    void listsTheDataSourceCatalogue() {
        // The cloud only appears once an hbss_cloud record with an index points at it.
        DynamicObject hr = save("bos_devportal_bizcloud", "id", "C1", "number", "HR", "name", "HR cloud");
        save("hbss_cloud", "cloud", hr, "index", 1);
        save("bos_devportal_bizapp", "id", "A", "name", "Core", "bizcloud", hr, "type", "0");
        // AX is a type "2" app whose inherit path is A, so it extends the original app A.
        save("bos_devportal_bizapp", "id", "AX", "name", "Core ext", "bizcloud", hr, "type", "2", "inheritpath", "A");
        // B is a second original app; both entities saved under it are expected to be refused.
        DynamicObject b = save("bos_devportal_bizapp", "id", "B", "name", "Other", "bizcloud", hr, "type", "0");
        save("bos_entityobject", "id", "E1", "name", "Person", "bizappid",
                new HRBaseServiceHelper("bos_devportal_bizapp").loadSingle("A"), "modeltype", "BillFormModel", "tablename", "t_p");
        save("bos_entityobject", "id", "E2", "name", "Person ext", "bizappid",
                new HRBaseServiceHelper("bos_devportal_bizapp").loadSingle("AX"), "modeltype", "BaseFormModel", "tablename", "t_px");
        // refused: a dynamic form and an entity without a table
        save("bos_entityobject", "id", "E3", "name", "Form", "bizappid", b, "modeltype", "DynamicFormModel", "tablename", "t_f");
        // The table name is a single space, which the service must treat as blank.
        save("bos_entityobject", "id", "E4", "name", "Blank", "bizappid", b, "modeltype", "BillFormModel", "tablename", " ");

        FieldDefineService service = new FieldDefineService();
        List<DataSourceCloudBo> clouds = service.getDataSourceTree();

        assertEquals(1, clouds.size());
        List<DataSourceAppBo> apps = clouds.get(0).getChildren();
        // The extension AX takes the place of its original A, and it is listed ahead of B.
        assertEquals(Arrays.asList("AX", "B"), apps.stream().map(DataSourceAppBo::getKey).collect(Collectors.toList()));
        // B has no accepted entity, so its children are null rather than an empty list.
        assertNull(apps.get(1).getChildren());
        // Both lookups flatten the tree to entity ids. E1 (from A) and E2 (from AX) make up AX's
        // chain, and the refused E3 and E4 are absent.
        assertEquals(Arrays.asList("E1", "E2"), service.getAllEntities(clouds));
        assertEquals(Arrays.asList("E1", "E2"), service.getAllEntitiesForVirtual(apps));
    }

    /** The condition field tree of an entity, and a node found by alias. */
    @Test
    void selectsEntityFieldsByAlias() {
        SelectFieldTreeNode tree = SelectEntityFieldUtil.getEntityFields("test_anobjemp", "emp\u03b42", false);

        assertEquals("Employee2", tree.getName());
        // Unlike the label tree above, both entries appear here as top-level children, after the
        // header fields and in this order.
        assertEquals(Arrays.asList("id", "number", "name", "status", "dept.id", "age", "joindate", "eduentry", "awardentry"),
                tree.getChildren().stream().map(SelectFieldTreeNode::getNumber).collect(Collectors.toList()));
        // Index 8 is awardentry. Its fields' aliases start with the root alias and follow the
        // entry path.
        assertTrue(tree.getChildren().get(8).getChildren().stream().anyMatch(c -> "emp\u03b42.eduentry.awardentry.award".equals(c.getFieldAlias())));
        List<SelectFieldTreeNode> found = new ArrayList<>();
        // findNode adds every match to the list passed in. The long name joins the tree name with
        // the field path: "Employee2" + ".dept.name".
        SelectEntityFieldUtil.findNode("emp\u03b42.dept.name", tree, found);
        assertEquals(1, found.size());
        assertEquals("Employee2.dept.name", found.get(0).getLongName());
        found.clear();
        // Without the root alias prefix the alias matches no node, so the list stays empty.
        SelectEntityFieldUtil.findNode("dept.name", tree, found);
        assertTrue(found.isEmpty());
    }
}
