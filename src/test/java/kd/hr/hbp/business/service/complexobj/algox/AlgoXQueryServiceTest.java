/*
 * Exercises the AlgoX query services against four saved employees in two departments. context()
 * builds a query over test_rptemp left-joined to test_rptdept as "d" on dept.id = d.id, selecting
 * number, age and d.name, filtered to age >= 20 and sorted by age descending; each test starts
 * from a fresh context. The detail test checks paging, full listing, counts and the page-size
 * guard; the dimension tests group by d.name and check the distinct values, the count with a
 * stored dimension count, and paging by department.
 */
package kd.hr.hbp.business.service.complexobj.algox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/** An AlgoX detail query over two joined entities with a filter, an order and paging. */
class AlgoXQueryServiceTest {

    @BeforeEach
    void setUp() {
        HostSupport.start();
        DynamicObject north = dept("D1", "North");
        DynamicObject south = dept("D2", "South");
        // Ages 30, 25, 40, 18: the filter age >= 20 drops E4, leaving E1, E2, E3, which the
        // descending age sort orders as E3, E1, E2.
        emp("E1", 30, north);
        emp("E2", 25, south);
        emp("E3", 40, north);
        emp("E4", 18, south);
    }

    private DynamicObject dept(String number, String name) {
        return HostSupport.save("test_rptdept", "number", number, "name", name);
    }

    private void emp(String number, int age, DynamicObject dept) {
        HostSupport.save("test_rptemp", "number", number, "age", age, "dept", dept);
    }

    private HRComplexObjContext context() {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("test_rptemp");
        context.setAlgoxJobKey("algox-test");
        HRComplexObjJoinRelation relation = new HRComplexObjJoinRelation("test_rptemp", "test_rptemp", "test_rptdept", "d",
                Collections.singletonList(new HRComplexObjConditionRow("dept.id", "d.id", true)));
        relation.setJoinType("LEFT");
        context.setJoinRelationList(new ArrayList<>(Collections.singletonList(relation)));
        context.setComplexObjFieldInfoList(new ArrayList<>(Arrays.asList(
                new HRComplexObjFieldInfo("number", "1", "number", null, null),
                new HRComplexObjFieldInfo("age", "1", "age", null, null),
                new HRComplexObjFieldInfo("d.name", "1", "d.name", null, null))));
        context.setGroupFieldList(new ArrayList<>());
        context.setQfilterList(new ArrayList<>(Collections.singletonList(new QFilter("age", ">=", 20))));
        SortFieldInfo sort = new SortFieldInfo();
        sort.setFieldAlias("age");
        sort.setSortord(SortFieldInfo.SORTORD_DESC);
        sort.setGroupField(false);
        context.setSortFieldInfoList(new ArrayList<>(Collections.singletonList(sort)));
        context.setColumnSortFieldInfoList(new ArrayList<>());
        context.setOrder(true);
        context.setTransferField(true);
        return context;
    }

    @Test
    void queriesJoinedRowsFilteredOrderedAndPaged() {
        AlgoXQueryService service = new AlgoXQueryService(context());
        // try-with-resources closes the DataSet once its rows have been read.
        try (DataSet dataSet = service.query4DataSet(0, 2)) {
            List<String> rows = new ArrayList<>();
            for (Row row : dataSet) {
                rows.add(row.getString("number") + "/" + row.get("age") + "/" + row.getString("d.name"));
            }
            // Page (0, 2) takes the first two of E3, E1, E2, both in North.
            assertEquals(Arrays.asList("E3/40/North", "E1/30/North"), rows);
        }
        List<Map<String, Object>> all = new AlgoXQueryService(context()).query4ListMap();
        assertEquals(3, all.size());
        // The third row of the ordered list is E2, whose department is South.
        assertEquals("South", all.get(2).get("d.name"));
        assertEquals(3L, new AlgoXQueryService(context()).queryDataCount(-1, -1));
        // queryDataCount(-1, -1) counts all three filtered rows, while (0, 2) is expected to count
        // only the two rows of that page.
        assertEquals(2L, new AlgoXQueryService(context()).queryDataCount(0, 2));
        // a page above the page-size guard is refused
        assertThrows(KDBizException.class, () -> new AlgoXQueryService(context()).query4DataSet(0, 500001));
    }

    /** The distinct department names of the filtered rows. */
    @Test
    void queriesDimensionValues() {
        HRComplexObjContext context = context();
        context.setGroupFieldList(new ArrayList<>(Collections.singletonList(new HRComplexObjFieldInfo("d.name", "1", "d.name", null, null))));
        context.setSortFieldInfoList(null);
        // With age >= 26 only E1 (30) and E3 (40) remain, both in North, so a single distinct name
        // is expected.
        context.setQfilterList(new ArrayList<>(Collections.singletonList(new QFilter("age", ">=", 26))));
        List<String> names = new ArrayList<>();
        try (DataSet dataSet = new DimensionAlgoXQueryService(context).query4DimDataSet(true)) {
            for (Row row : dataSet) {
                names.add(row.getString("d.name"));
            }
        }
        assertEquals(Collections.singletonList("North"), names);
        // with a stored dimension count over the filtered column, the count runs the filter optimization
        DynamicObject dimCount = BusinessDataServiceHelper.newDynamicObject("hrptmc_dimcount");
        dimCount.set("tablename", "t_test_rptemp");
        dimCount.set("fieldname", "fage");
        dimCount.set("dimcount", 5);
        SaveServiceHelper.save(new DynamicObject[]{dimCount});
        // Back at age >= 20, E1, E2 and E3 remain across North and South, so the expected
        // dimension count is 2.
        context.setQfilterList(new ArrayList<>(Collections.singletonList(new QFilter("age", ">=", 20))));
        assertEquals(2L, new DimensionAlgoXQueryService(context).queryDataCount(-1, -1));
    }

    /** Dimension paging: only the rows of the departments on the page, here the second one. */
    @Test
    void pagesRowsByDimension() {
        HRComplexObjContext context = context();
        context.setGroupFieldList(new ArrayList<>(Collections.singletonList(new HRComplexObjFieldInfo("d.name", "1", "d.name", null, null))));
        context.getSortFieldInfoList().get(0).setFieldAlias("number");
        context.getSortFieldInfoList().get(0).setSortord(SortFieldInfo.SORTORD_ASC);
        DimensionAlgoXQueryService service = new DimensionAlgoXQueryService(context);
        // The parser's start and limit are set to the same page as the query; with rows ordered by
        // number, North (E1) comes first, so start 1 leaves South, whose only row aged 20 or more
        // is E2.
        service.algoxParser.setStart(1);
        service.algoxParser.setLimit(5);
        List<String> numbers = new ArrayList<>();
        try (DataSet dataSet = service.query4DataSet(1, 5)) {
            for (Row row : dataSet) {
                numbers.add(row.getString("number"));
            }
        }
        assertEquals(Collections.singletonList("E2"), numbers);
    }
}
