/*
 * Tests the data preview built from a report's entity and field JSON, plus two related pieces:
 * serializing a joined entity and paging a report query. Before each test the host is started and
 * four employees are saved across two departments. The context from getContext drives both the
 * preview form parameter and ReportQueryService. The preview form carries its column list and row
 * values as custom parameters. The paging test adds a descending age sort to the context's sort
 * list before the first query.
 */
package kd.hr.hbp.business.service.labelandreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.ReportQueryService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.model.complexobj.labelandreport.EntityRelationCommonBo;
import kd.hr.hbp.common.model.complexobj.labelandreport.JoinEntityCommonBo;

/** The data preview of a report's entity and fields, id columns dropped and dots replaced. */
class DataPreviewServiceTest {

    /**
     * A single main entity with its alias equal to its number, so field aliases need no entity
     * prefix.
     */
    private static final String ENTITIES = "[{\"type\":\"main\",\"entityNumber\":\"test_rptemp\",\"entityAlias\":\"test_rptemp\"}]";
    /**
     * Five fields: text, integer, a base-data name and its id, then one with an empty alias
     * standing for the employee itself.
     */
    private static final String FIELDS = "[{\"fieldAlias\":\"number\",\"name\":{\"zh_CN\":\"工号\"},\"valueType\":\"text\"},"
            + "{\"fieldAlias\":\"age\",\"name\":{\"zh_CN\":\"年龄\"},\"valueType\":\"integer\"},"
            + "{\"fieldAlias\":\"dept.name\",\"name\":{\"zh_CN\":\"部门\"},\"valueType\":\"text\"},"
            + "{\"fieldAlias\":\"dept.id\",\"name\":{\"zh_CN\":\"部门ID\"},\"valueType\":\"long\"},"
            + "{\"fieldAlias\":\"\",\"name\":{\"zh_CN\":\"员工\"}}]";

    @BeforeEach
    void setUp() {
        // Ages are 30, 25, 40 and 18, with E1, E3 and E4 in North and E2 in South; the age filter
        // and the sort checks depend on these values.
        HostSupport.start();
        DynamicObject north = dept("North");
        emp("E1", 30, north);
        emp("E2", 25, dept("South"));
        emp("E3", 40, north);
        emp("E4", 18, north);
    }

    private DynamicObject dept(String name) {
        return HostSupport.save("test_rptdept", "name", name);
    }

    private void emp(String number, int age, DynamicObject dept) {
        HostSupport.save("test_rptemp", "number", number, "age", age, "dept", dept);
    }

    @Test
    void previewsTheFilteredRowsAsStrings() {
        // The filter age >= 20 drops only E4, who is 18, leaving three rows.
        HRComplexObjContext context = DataPreviewService.getContext(ENTITIES, FIELDS, Collections.singletonList(new QFilter("age", ">=", 20)));
        List<Map<String, String>> fields = new ArrayList<>(DataPreviewService.getDataPreviewField(FIELDS));
        // The field with the empty alias is dropped, so four of the five remain.
        assertEquals(4, fields.size());
        FormShowParameter parameter = DataPreviewService.getDataPreviewShowParameter(context, fields);
        assertEquals("hbp_datapreview", parameter.getFormId());
        List<Map<String, String>> columns = parameter.getCustomParam("fieldList");
        // The dept.id column is dropped, and the dot in dept.name becomes a hash in the column id.
        assertEquals(Arrays.asList("number", "age", "dept#name"), columns.stream().map(c -> c.get("id")).collect(Collectors.toList()));
        assertEquals("部门", columns.get(2).get("name"));
        List<Map<String, String>> values = parameter.getCustomParam("values");
        // Values come back as strings and in no set order, so each row is joined and sorted before
        // comparing; the list is 30, 25 and 40 with their departments.
        assertEquals(Arrays.asList("E1/30/North", "E2/25/South", "E3/40/North"),
                values.stream().map(v -> v.get("number") + "/" + v.get("age") + "/" + v.get("dept#name")).sorted().collect(Collectors.toList()));
        assertFalse(values.get(0).containsKey("dept#id"));
        // with no fields nothing is queried
        FormShowParameter empty = DataPreviewService.getDataPreviewShowParameter(context, new ArrayList<>());
        // An empty field list gives an empty values list rather than a query.
        assertTrue(((List<?>) empty.getCustomParam("values")).isEmpty());
    }

    @Test
    void aJoinedEntityWithItsRelationPassesBetweenServices() throws Exception {
        JoinEntityCommonBo joined = new JoinEntityCommonBo();
        joined.setEntityRelation(new EntityRelationCommonBo());
        joined.getEntityRelation().setJoinCondition("dept.id = d.id");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The joined entity and its relation are written with Java serialization and read back, so
        // both classes must be serializable.
        new ObjectOutputStream(bytes).writeObject(joined);
        JoinEntityCommonBo copy = (JoinEntityCommonBo) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("dept.id = d.id", copy.getEntityRelation().getJoinCondition());
    }

    @Test
    void reportPagesFollowItsSortFields() {
        // A null filter list keeps all four employees.
        HRComplexObjContext context = DataPreviewService.getContext(ENTITIES, FIELDS, null);
        SortFieldInfo byAge = new SortFieldInfo();
        byAge.setFieldAlias("age");
        byAge.setSortord(SortFieldInfo.SORTORD_DESC);
        byAge.setGroupField(false);
        byAge.setSqlSort(true);
        context.getSortFieldInfoList().add(byAge);
        ReportQueryService reports = new ReportQueryService(context);
        // Sorted by age descending, the order is E3 (40), E1 (30), E2 (25), E4 (18). queryMap(0,
        // 2) returns the first two rows and queryMap(2, 2) the next two.
        assertEquals(Arrays.asList("E3", "E1"), reports.queryMap(0, 2).stream().map(row -> row.get("number")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("E2", "E4"), reports.queryMap(2, 2).stream().map(row -> row.get("number")).collect(Collectors.toList()));
    }
}
