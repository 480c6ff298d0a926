/*
 * Tests that FormulaCreateControlService turns calculation items into three shapes: nested map
 * descriptions of page controls, Control objects, and properties registered on a MainEntityType.
 * setUp builds one item of each kind of data the service handles: text, number, enum, base data,
 * integer array, dynamic array with child items, and object array. The child items of the dynamic
 * array travel separately, keyed by the parent item's id. Each test passes the same items to the
 * service and reads the result back through the field, child and names helpers, which walk the
 * nested "field" and "items" maps and an entry's item type.
 */
package kd.hr.hbp.business.service.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.formula.entity.item.CalItem;
import kd.hr.hbp.business.service.formula.enums.CalItemTypeEnum;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

class FormulaCreateControlServiceTest {
    private CalItem name;
    private CalItem gender;
    private CalItem dept;
    private CalItem scores;
    private CalItem children;
    /**
     * The order here is the order the expected key and property lists are written in. The last
     * item, Raw, is an object array that appears in none of them.
     */
    private List<CalItem> items;
    /**
     * Keyed by the parent item's id, not its code, so only an item whose getId matches finds its
     * columns here.
     */
    private Map<String, List<CalItem>> childItems;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        name = Nodes.calItem("Name", DataTypeEnum.TEXT);
        gender = Nodes.calItem("Gender", DataTypeEnum.TEXT);
        // Marking Gender as ENUM with an entity and field number is what makes its field carry
        // combo items; the test expects "M" and "F" from that field.
        gender.setItemType(CalItemTypeEnum.ENUM);
        gender.setEntityNumber("test_formula_person");
        gender.setFieldNum("gender");
        dept = Nodes.calItem("Dept", DataTypeEnum.BASE);
        // This entity number comes back both as the control's baseEntityId and as the
        // BasedataProp's base entity.
        dept.setEntityNumber("test_dept");
        scores = Nodes.calItem("Scores", DataTypeEnum.ARRAY_INT);
        children = Nodes.calItem("Children", DataTypeEnum.ARRAY_DYNAMIC);
        CalItem childName = Nodes.calItem("childName", DataTypeEnum.TEXT);
        // childname, the entry column key asserted later, comes from this field number; birthday
        // has no field number and still gets the key "birthday", the same as its code.
        childName.setFieldNum("childname");
        // Only Children has child items. Scores, though also an array, gets its single column from
        // its own data type instead.
        childItems = Collections.singletonMap(children.getId(), Arrays.asList(childName, Nodes.calItem("birthday", DataTypeEnum.DATE)));
        // Keys come out as the lowercased code. For example, "Salary" becomes "salary" and
        // "Scores" becomes "scores" before the array suffixes are added.
        items = Arrays.asList(name, Nodes.calItem("Salary", DataTypeEnum.NUM), gender, dept, scores, children,
                Nodes.calItem("Raw", DataTypeEnum.ARRAY_OBJECT));
    }

    @Test
    void buildsControlsEditsAndPropertiesForCalculationItems() {
        List<Map<String, Object>> controls = FormulaCreateControlService.dynCreateControlBatch(items, childItems);

        // Six keys for seven items: Raw yields no control. Both arrays get the "advap" suffix on
        // their outer control.
        assertEquals(Arrays.asList("name", "salary", "gender", "dept", "scoresadvap", "childrenadvap"),
                controls.stream().map(control -> control.get("key")).collect(Collectors.toList()));
        assertEquals("TextField", field(controls.get(0)).get("type"));
        assertEquals(true, field(controls.get(0)).get("mustInput"));
        // The NUM item is given a scale of 2.
        assertEquals(2, field(controls.get(1)).get("scale"));
        assertEquals(Arrays.asList("M", "F"), field(controls.get(2)).get("items"));
        assertEquals("test_dept", field(controls.get(3)).get("baseEntityId"));
        // The array control nests two levels, a container and then the entry, hence
        // child(child(...)).
        Map<String, Object> scoreEntry = child(child(controls.get(4), 0), 0);
        // The entry id is the code plus "entry", so "scores" becomes "scoresentry". The dynamic
        // array's entry below keeps the plain key "children".
        assertEquals("scoresentry", scoreEntry.get("entryId"));
        assertEquals("IntegerField", field(child(scoreEntry, 0)).get("type"));
        Map<String, Object> childEntry = child(child(controls.get(5), 0), 0);
        assertEquals("children", childEntry.get("key"));
        // Entry columns follow the order of the childItems list: childName first, then birthday.
        assertEquals(Arrays.asList("childname", "birthday"), Arrays.asList(field(child(childEntry, 0)).get("key"), field(child(childEntry, 1)).get("key")));
        assertEquals("DateField", field(child(childEntry, 1)).get("type"));

        // A dynamic array yields an EntryGrid whose columns are the child items. A plain text item
        // yields a FieldEdit, as the next assertions show.
        Control grid = FormulaCreateControlService.dyCreateFieldApEdit(children, childItems, null);
        assertTrue(grid instanceof EntryGrid);
        assertEquals("children", grid.getKey());
        assertEquals(Arrays.asList("childname", "birthday"), ((EntryGrid) grid).getControls().stream().map(Control::getKey).collect(Collectors.toList()));
        assertTrue(FormulaCreateControlService.dyCreateFieldApEdit(name, childItems, null) instanceof FieldEdit);

        MainEntityType input = new MainEntityType("formula_input");
        // subList(0, 6) leaves Raw out; the second test passes it too and gets the same
        // properties.
        for (CalItem item : items.subList(0, 6)) {
            FormulaCreateControlService.dynCreateFieldProp(input, item, childItems);
        }
        // The base-data item registers two properties, dept and dept_id. The arrays register under
        // their entry keys, scoresentry and children.
        assertEquals(Arrays.asList("name", "salary", "gender", "dept", "dept_id", "scoresentry", "children"),
                input.getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.toList()));
        assertTrue(input.getProperty("gender") instanceof ComboProp);
        assertEquals("test_dept", ((BasedataProp) input.getProperty("dept")).getBaseEntityId());
        EntryProp scoreProp = (EntryProp) input.getProperty("scoresentry");
        // Each entry item type holds its value columns followed by id and seq.
        assertEquals(Arrays.asList("scores", "id", "seq"), names(scoreProp));
        assertEquals(Arrays.asList("childname", "birthday", "id", "seq"), names((EntryProp) input.getProperty("children")));
        // The dynamic array is also registered as an entity of the main type, under its key.
        assertTrue(input.getAllEntities().containsKey("children"));
    }

    @Test
    void registeringPropertiesKeepsArrayItemsAndSkipsObjectArrays() {
        MainEntityType input = new MainEntityType("formula_input");
        // Raw is included here, and the property list still matches the six-item run, so an object
        // array registers nothing.
        for (CalItem item : items) {
            FormulaCreateControlService.dynCreateFieldProp(input, item, childItems);
        }
        assertEquals(Arrays.asList("name", "salary", "gender", "dept", "dept_id", "scoresentry", "children"),
                input.getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.toList()));

        assertEquals("scoresadvap", FormulaCreateControlService.dynCreateControlBatch(items, childItems).get(4).get("key"));
        // For an integer array the edit is keyed by the entry (scoresentry), while its batch
        // control is keyed scoresadvap.
        assertEquals("scoresentry", FormulaCreateControlService.dyCreateFieldApEdit(scores, childItems, null).getKey());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> field(Map<String, Object> control) {
        return (Map<String, Object>) control.get("field");
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> child(Map<String, Object> container, int index) {
        return ((List<Map<String, Object>>) container.get("items")).get(index);
    }

    /**
     * Names of an entry's item-type properties, in registration order.
     */
    private static List<String> names(EntryProp entryProp) {
        return entryProp.getItemType().getProperties().stream().map(IDataEntityProperty::getName).collect(Collectors.toList());
    }
}
