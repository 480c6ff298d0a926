/*
 * Tests EsStorageImpl on route "hr" against live indexes. It covers creating an index, adding a
 * mapping, bulk saving, filtered and sorted paging with search-after, counting, existence checks,
 * update and delete by query, and alias moves. It also checks that a partly failed bulk save, an
 * unknown filter operator and a failing call all surface as KDException. person() builds a
 * document with keyword, text and long properties. numbers() lists the "number" field of each
 * result row in result order.
 */
package kd.hr.hbp.business.service.query.es;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.query.es.storage.EsFilterField;
import kd.hr.hbp.business.service.query.es.storage.EsResultVo;
import kd.hr.hbp.business.service.query.es.storage.SortField;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsStorageImpl;
import kd.hr.hbp.business.service.query.es.storage.highlevel.EsStorageV8Impl;
import kd.hr.hbp.common.model.query.BosEsErrorCode;

class EsStorageImplTest {

    private EsStorageImpl storage;

    @BeforeEach
    void setUp() {
        HostSupport.start();
        storage = new EsStorageImpl("hr");
    }

    /**
     * The id becomes the document id, which delete later removes as the string "3".
     */
    private static EsBatchValue person(long id, String number, String name, long age) {
        return new EsBatchValue(id, new EsPropertyValue[]{
                new EsPropertyValue("number", EsDataType.KEYWORD, number),
                new EsPropertyValue("name", EsDataType.TEXT, name),
                new EsPropertyValue("age", EsDataType.LONG, age)});
    }

    private static List<Object> numbers(EsResultVo vo) {
        return vo.getResultData().stream().map(m -> m.get("number")).collect(Collectors.toList());
    }

    @Test
    void storesQueriesAndAdministersAnIndex() {
        storage.createIndex("hr", "hr_person", Arrays.asList(new EsMappingProperty("number", EsDataType.KEYWORD, 50),
                new EsMappingProperty("name", EsDataType.TEXT, 100)));
        assertTrue(storage.isIndexExist("hr_person"));
        // Adds a long-typed age field to an existing index; the mapping read back reports it as
        // "long".
        storage.addMappingIndex("hr_person", "t_data", new EsMappingProperty("age", EsDataType.LONG, 0));
        assertEquals("long", ((Map<?, ?>) ((Map<?, ?>) storage.getMapping("hr_person").get("properties")).get("age")).get("type"));

        storage.batchSave("hr_person", "t_data", person(1, "P001", "Li Lei", 30), person(2, "P002", "Han Meimei", 25),
                person(3, "P003", "Lily King", 41), person(4, "P004", "Lucy Li", 35));
        // Sorted by age, with ages 30, 35 and 41 returned in that order, so true gives ascending.
        SortField[] byAge = {new SortField("age", null, true)};
        List<EsFilterField> older = Collections.singletonList(new EsFilterField("age", ">=", 30));
        // From 0 with size 2 returns P001 (30) and P004 (35). name was not requested, so it is
        // absent from the rows.
        EsResultVo page = storage.query("hr_person", "t_data", new String[]{"number", "age"}, older, byAge, false, 0, 2);
        assertEquals(Arrays.asList("P001", "P004"), numbers(page));
        assertNull(page.getResultData().get(0).get("name"));
        // The sort values of the last row on the page continue the same query, leaving only P003
        // (41).
        EsResultVo next = storage.searchAfter("hr_person", "t_data", new String[]{"number"}, older, byAge, false, 0, 2,
                page.getObjSortValues());
        assertEquals(Collections.singletonList("P003"), numbers(next));

        // name.keyword like "L%" matches Li Lei, Lily King and Lucy Li. The nested "or" adds P002,
        // giving 4.
        EsFilterField likeL = new EsFilterField("name.keyword", "like", "L%");
        likeL.getNests().add(new EsFilterField.FilterFieldNest("or", new EsFilterField("number", "in", "P002")));
        assertEquals(4, storage.getCount("hr_person", "t_data", Collections.singletonList(likeL)));
        // match on the analysed text field finds "Lucy Li" from lowercase "lucy".
        assertTrue(storage.exist("hr_person", "t_data", Collections.singletonList(new EsFilterField("name", "match", "lucy"))));
        // "between" with a single value is refused with KDException.
        assertThrows(KDException.class, () -> storage.getCount("hr_person", "t_data",
                Collections.singletonList(new EsFilterField("age", "between", 1))));

        storage.updateByQuery("hr_person", "t_data", Collections.singletonList(new EsFilterField("number", "=", "P002")),
                new EsPropertyValue[]{new EsPropertyValue("age", EsDataType.LONG, 26)});
        assertEquals(26, ((Number) storage.query("hr_person", "t_data", new String[]{"age"},
                Collections.singletonList(new EsFilterField("number", "=", "P002")), null, false, 0, 10)
                .getResultData().get(0).get("age")).intValue());
        // P002, now 26, is removed by age < 30, and document 3 (P003) by id, leaving P001 and
        // P004.
        storage.deleteByQuery("hr_person", "t_data", Collections.singletonList(new EsFilterField("age", "<", 30)));
        storage.delete("hr_person", "t_data", "3");
        assertEquals(Arrays.asList("P001", "P004"), numbers(storage.query("hr_person", "t_data", new String[]{"number"},
                null, byAge, false, 0, 10)));

        // The second value gives "old" for a long field. The exception's message reports one save
        // and one failure.
        KDException bad = assertThrows(KDException.class,
                () -> storage.batchSave("hr_person", "t_data", person(5, "P005", "Tom", 20),
                        new EsBatchValue(6, new EsPropertyValue[]{new EsPropertyValue("age", EsDataType.LONG, "old")})));
        assertTrue(bad.getMessage().contains("success:1,failure:1"), bad.getMessage());

        assertTrue(storage.addAliases("hr_person", "hr_person_alias", null));
        assertTrue(storage.isAliasExists("hr_person_alias"));
        assertEquals(Collections.singleton("hr_person"), storage.getAliasIndex("hr_person_alias").keySet());
        storage.createIndex("hr", "hr_person_v2", Collections.emptyList());
        // Moves the alias from hr_person to hr_person_v2; the alias then resolves to the new index
        // only.
        assertTrue(storage.removeAndAddAliases("hr_person_v2", "hr_person_alias"));
        assertEquals(Collections.singleton("hr_person_v2"), storage.getAliasIndex("hr_person_alias").keySet());

        assertTrue(storage.deleteIndex("hr_person"));
        assertFalse(storage.isIndexExist("hr_person"));
    }

    @Test
    void likeWithoutWildcardTakesTheValueAsText() {
        storage.createIndex("hr", "hr_staff", Arrays.asList(new EsMappingProperty("number", EsDataType.KEYWORD, 50),
                new EsMappingProperty("name", EsDataType.TEXT, 100)));
        // "HR/Admin" has no wildcard, so it is matched as text and only P002 comes back.
        storage.batchSave("hr_staff", "t_data", person(1, "P001", "Li Lei", 30), person(2, "P002", "HR/Admin", 25));
        EsResultVo found = storage.query("hr_staff", "t_data", new String[]{"number"},
                Collections.singletonList(new EsFilterField("name", "like", "HR/Admin")), null, false, 0, 10);
        assertEquals(Collections.singletonList("P002"), numbers(found));
    }

    @Test
    void bulkSaveSkipsAValueWithoutProperties() {
        storage.createIndex("hr", "hr_bulk", Collections.singletonList(new EsMappingProperty("number", EsDataType.KEYWORD, 50)));
        // The V8 implementation skips the value with an empty property array; only P001 is stored.
        new EsStorageV8Impl("hr").batchSave("hr_bulk", "t_data", person(1, "P001", "Li Lei", 30),
                new EsBatchValue(9, new EsPropertyValue[0]));
        assertEquals(Collections.singletonList("P001"), numbers(storage.query("hr_bulk", "t_data", new String[]{"number"},
                null, null, false, 0, 10)));
    }

    @Test
    void wrapsAnEsFailureInTheModulesErrorCode() {
        storage.createIndex("hr", "books", Collections.emptyList());
        // The failure on this index keeps the module's esException code and the original exception
        // as its cause.
        KDException failure = assertThrows(KDException.class, () -> storage.getMaxWindow("books"));
        assertEquals(BosEsErrorCode.esException, failure.getErrorCode());
        assertNotNull(failure.getCause());
    }
}
