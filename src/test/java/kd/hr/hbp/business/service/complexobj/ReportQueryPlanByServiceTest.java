/*
 * Runs a report query plan for a virtual entity whose rows come from a query service class named
 * in the context. setUp saves three employees to test_rptemp. plan builds a context pointing at
 * EmpVirtualEntityService, parses a parameter info from JSON holding the given selected field plus
 * status as a common field and column dimension, and wraps ReportQueryPlanByService in
 * ReportQueryPlanCglibProxy. The test reads a page, the full map list, the count and the dimension
 * values through the proxy, then checks that a selected field the service lacks is reported.
 */
package kd.hr.hbp.business.service.complexobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.HostSupport;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.virtulentity.IVirtualEntityService;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;

/** A virtual-entity report served by the calling app's query service, through the cglib proxy. */
class ReportQueryPlanByServiceTest {

    /** The calling app's virtual-entity service: its employees from the store, by number. */
    public static class EmpVirtualEntityService implements IVirtualEntityService {
        /**
         * The service's data methods read from this one query over test_rptemp ordered by number,
         * so E1, E2, E3 is the row order the assertions rely on.
         */
        private DataSet all() {
            return QueryServiceHelper.queryDataSet("test", "test_rptemp", "number,status,age", null, "number");
        }

        public TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo paramInfo) {
            return new TotalRowValueInfo(all(), true);
        }

        public DataSet getDetailReportData(VirtualEntityQueryParamInfo paramInfo) {
            // The test's page of start 1 and limit 2 expects E2 and E3, which is what range gives
            // with those values over E1, E2, E3.
            return all().range(paramInfo.getStart(), paramInfo.getLimit());
        }

        public SummaryQueryResultInfo getSummaryReportData(VirtualEntityQueryParamInfo paramInfo) {
            return new SummaryQueryResultInfo(all(), true);
        }

        public long getTotalCount(VirtualEntityQueryParamInfo paramInfo) {
            return QueryServiceHelper.query("test_rptemp", "id", null).size();
        }

        public List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(VirtualEntityQueryParamInfo paramInfo) {
            // Collecting into a TreeSet drops duplicate statuses and sorts them, so A, C, A give
            // exactly two single-value dimension rows, A then C, matching the expected Active then
            // Closed.
            return QueryServiceHelper.query("test_rptemp", "status", null).stream().map(row -> row.getString("status"))
                    .collect(Collectors.toCollection(TreeSet::new)).stream()
                    .map(status -> Arrays.asList(new DimensionValueInfo(status, status, status)))
                    .collect(Collectors.toList());
        }

        public List<OrderField> getOrderFields() {
            return new ArrayList<>();
        }
    }

    @BeforeEach
    void setUp() {
        HostSupport.start();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("test_rptemp");
        // Statuses A and C are stored raw; the assertions expect them shown as Active and Closed,
        // with the stored value kept in ORIGINAL_ENUM_VALUE_status.
        Object[][] emps = {{"E1", "A", 30}, {"E2", "C", 41}, {"E3", "A", 25}};
        for (Object[] emp : emps) {
            DynamicObject obj = helper.generateEmptyDynamicObject();
            obj.set("number", emp[0]);
            obj.set("status", emp[1]);
            obj.set("age", emp[2]);
            helper.saveOne(obj);
        }
    }

    private IReportQueryPlan plan(String selectedFields) {
        HRComplexObjContext context = new HRComplexObjContext();
        context.setEntityNumber("test_rptemp");
        context.setVirtualEntity(true);
        context.setVirtualEntityQueryService(EmpVirtualEntityService.class.getName());
        context.setQueryMode("1");
        context.setJoinRelationList(new ArrayList<>());
        context.setComplexObjFieldInfoList(new ArrayList<>(Arrays.asList(new HRComplexObjFieldInfo("number", "1", "number", null, null),
                new HRComplexObjFieldInfo("status", "1", "status", null, null))));
        context.setSortFieldInfoList(new ArrayList<>());
        String status = "{\"number\":\"status\",\"fieldPath\":\"test_rptemp.status\",\"commonField\":true}";
        // Feature.SupportNonPublicField lets fastjson set non-public fields of
        // VirtualEntityQueryParamInfo; status appears both among the selected fields and as the
        // only column dimension.
        context.setVirtualEntityQueryParamInfo(JSON.parseObject("{\"selectedFieldInfoList\":[" + selectedFields + "," + status
                + "],\"columnDimensionList\":[" + status + "]}", VirtualEntityQueryParamInfo.class, Feature.SupportNonPublicField));
        return new ReportQueryPlanCglibProxy<>(new ReportQueryPlanByService(context)).getProxy();
    }

    @Test
    void queriesThroughTheAppServiceAndShowsEnumNames() {
        IReportQueryPlan plan = plan("{\"number\":\"number\"}");
        DataSet page = plan.queryDataSet(1, 2);
        List<String> rows = new ArrayList<>();
        for (Row row : page) {
            rows.add(row.getString("number") + ":" + row.getString("status") + ":" + row.getString("ORIGINAL_ENUM_VALUE_status"));
        }
        assertEquals(Arrays.asList("E2:Closed:C", "E3:Active:A"), rows);

        List<Map<String, Object>> all = plan.queryMap();
        assertEquals(3, all.size());
        assertEquals("Active", all.get(0).get("status"));
        // The first map is expected to carry age 30 although only number and status are selected;
        // the service's query returns age as well.
        assertEquals(30, all.get(0).get("age"));
        assertEquals(3L, plan.queryDataCount(0, 10));

        List<Map<String, DimensionData>> dims = plan.queryDimensionData();
        assertEquals(Arrays.asList("Active", "Closed"),
                dims.stream().map(dim -> String.valueOf(dim.get("status").getValue())).collect(Collectors.toList()));

        // a selected field the service does not return
        KDBizException error = assertThrows(KDBizException.class, () -> plan("{\"number\":\"phone\"}").queryMap());
        assertTrue(error.getMessage().contains("phone"), error.getMessage());
    }
}
