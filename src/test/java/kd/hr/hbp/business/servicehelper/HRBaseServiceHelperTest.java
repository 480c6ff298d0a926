/*
 * Exercises HRBaseServiceHelper, a helper bound to one entity name, against three saved persons:
 * P1 aged 30, P2 aged 45 and P3 aged 52. The tests go through its query, load, update, count,
 * delete and paging methods. They then cover updateSingleDynObjColl, which rebuilds an entry
 * collection from what a DynCollHandler supplies, and the inputs that are rejected with
 * KDBizException. The persons are saved anew before each test.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.common.function.DynCollHandler;

class HRBaseServiceHelperTest {
    /**
     * Bound to test_person; the paging test makes its own helper for the query entity
     * test_personquery.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("test_person");
    private DynamicObject[] persons;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        // Kept so tests can address each person by primary key: index 0 is P1, 1 is P2 and 2 is
        // P3.
        persons = HostSupport.savePersons(new Object[]{"P1", "Ann", 30}, new Object[]{"P2", "Bob", 45}, new Object[]{"P3", "Cid", 52});
    }

    @Test
    void savesQueriesLoadsUpdatesCountsAndDeletes() {
        QFilter older = new QFilter("age", ">", 40);
        // The filter age > 40 with "age desc" gives P3 then P2; dotted names reach the referenced
        // department and the workentry rows, whose values come from savePersons.
        DynamicObjectCollection rows = helper.queryOriginalCollection("number,dept.name,workentry.company", older.toArray(), "age desc");
        assertEquals(Arrays.asList("P3", "P2"), Arrays.asList(rows.get(0).getString("number"), rows.get(1).getString("number")));
        assertEquals("Finance", rows.get(0).getString("dept.name"));
        assertEquals("CP3", rows.get(0).getString("workentry.company"));
        // No match gives an empty collection from the list query and null from queryOriginalOne.
        assertEquals(0, helper.queryOriginalCollection("number", new QFilter("age", ">", 90).toArray()).size());
        assertNull(helper.queryOriginalOne("number", new QFilter("number", "=", "P9")));

        // loadSingle returns the full object with the dept reference loaded as an object, so it
        // can be changed and passed to updateOne.
        DynamicObject bob = helper.loadSingle(persons[1].getPkValue());
        assertEquals("Bob", bob.getString("name"));
        assertEquals("Finance", bob.getDynamicObject("dept").getString("name"));
        bob.set("age", 46);
        helper.updateOne(bob);
        assertEquals(46, helper.queryOne(persons[1].getPkValue()).getInt("age"));

        // A null filter counts every row.
        assertEquals(3, helper.count("test_person", null));
        assertEquals(2, helper.count("test_person", older.toArray()));
        assertTrue(helper.isExists(persons[0].getPkValue()));
        // queryTranPropList returns one property converted to the given class, ordered by the
        // third argument; P1 and P2, aged 30 and 45, are under 50.
        assertEquals(Arrays.asList("P1", "P2"), helper.queryTranPropList("number", new QFilter("age", "<", 50).toArray(), "number", String.class));

        helper.deleteOne(persons[0].getPkValue());
        assertFalse(helper.isExists(persons[0].getPkValue()));
        // deleteByFilter returns the number of rows it deleted, here the two remaining persons.
        assertEquals(2, helper.deleteByFilter(new QFilter("number", "in", Arrays.asList("P2", "P3")).toArray()));
        assertEquals(0, helper.count("test_person", null));
    }

    @Test
    void queriesADataSetPageOfTheQueryEntity() {
        // Sorted by number, the last two arguments 1 and 1 yield exactly one row, the second one,
        // P2; try-with-resources closes the DataSet.
        try (DataSet page = new HRBaseServiceHelper("test_personquery").queryMultiEntityDataSet("number", null, "number", true, 1, 1)) {
            assertEquals("P2", page.next().getString("number"));
            assertFalse(page.hasNext());
        }
        // All three persons belong to department D01, so the filter on dept.number loads three
        // objects.
        assertEquals(3, helper.loadDynamicObjectArray(new QFilter("dept.number", "=", "D01").toArray()).length);
    }

    @Test
    void rebuildsAnEntryThroughTheHandlerAndRefusesBadInput() {
        String pk = String.valueOf(persons[0].getPkValue());
        // getParams supplies two rows, buildEntryCollection adds one entry row per param, and the
        // delete hook does nothing.
        helper.updateSingleDynObjColl(pk, "workentry", new DynCollHandler<List<Map<String, Object>>>() {
            public List<Map<String, Object>> getParams() {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (String company : new String[]{"X", "Y"}) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("company", company);
                    rows.add(row);
                }
                return rows;
            }

            public void buildEntryCollection(DynamicObjectCollection coll, DynamicObjectType type, List<Map<String, Object>> params) {
                params.forEach(param -> coll.addNew().set("company", param.get("company")));
            }

            public void buildDelEntryCollection(DynamicObjectCollection coll, DynamicObjectType type) {
            }
        });
        DynamicObjectCollection entry = helper.loadSingle(persons[0].getPkValue()).getDynamicObjectCollection("workentry");
        // Only X and Y remain, in that order: the rows the person was saved with are not kept.
        assertArrayEquals(new Object[]{"X", "Y"}, entry.stream().map(row -> row.get("company")).toArray());

        // A blank pk, a map handler with no params and a property read as the wrong type each
        // throw KDBizException.
        assertThrows(KDBizException.class, () -> helper.updateSingleDynObjColl(" ", "workentry", null));
        assertThrows(KDBizException.class, () -> helper.updateMultDynObjColl(pk, new EmptyHandler(), "workentry"));
        assertThrows(KDBizException.class, () -> helper.queryTranPropList("number", null, "age", Long.class));
    }

    /**
     * A handler for the multi-entry update whose getParams returns an empty map, which is the
     * input the update refuses.
     */
    private static final class EmptyHandler implements DynCollHandler<Map<String, List<Map<String, Object>>>> {
        public Map<String, List<Map<String, Object>>> getParams() {
            return Collections.emptyMap();
        }

        public void buildEntryCollection(DynamicObjectCollection coll, DynamicObjectType type, List<Map<String, Object>> params) {
        }

        public void buildDelEntryCollection(DynamicObjectCollection coll, DynamicObjectType type) {
        }
    }
}
