/*
 * Answers a paged detail query for a report's complex-object context by choosing one of three
 * paths. Virtual entities go through a ReportQueryPlanByService wrapped in a cglib proxy. Contexts
 * that ComplexObjRouteUtil routes to AlgoX go through AlgoXQueryService. All others run one KSQL
 * query on the main entity. Each path returns a list of row maps.
 */
package kd.hr.hbp.business.service.complexobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.complexobj.algox.AlgoXQueryService;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjRouteUtil;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;

/**
 * 报表查询：虚拟实体走取数服务，其余按 ComplexObjRouteUtil 的判断走 AlgoX 或 KSQL 查询
 */
public class ReportQueryService {

    /**
     * 查询方案：自动选取查询方式
     */
    private static final String AUTO_QUERY_SCHEME = "0";

    private final HRComplexObjContext context;

    public ReportQueryService(HRComplexObjContext context) {
        this.context = context;
    }

    /**
     * 分页查询明细，每行以字段别名为键
     */
    public List<Map<String, Object>> queryMap(int start, int limit) {
        // Boolean.TRUE.equals treats a null virtual-entity flag as false.
        if (Boolean.TRUE.equals(context.getVirtualEntity())) {
            return new ReportQueryPlanCglibProxy<>(new ReportQueryPlanByService(context)).getProxy().queryMap(start, limit);
        }
        // The "0" scheme lets the route util decide between AlgoX and KSQL.
        if (ComplexObjRouteUtil.useAlgoXQuery(AUTO_QUERY_SCHEME, context)) {
            return new AlgoXQueryService(context).query4ListMap(start, limit);
        }
        return queryMapByKSql(start, limit);
    }

    /**
     * KSQL：主实体上一条查询，字段按 "路径 别名" 选取，按排序字段排序，取前 start + limit 行后跳过 start 行
     */
    private List<Map<String, Object>> queryMapByKSql(int start, int limit) {
        // Each column is selected as "fullPath alias", so the data set's column names, and hence
        // the map keys, are the aliases.
        StringJoiner selectFields = new StringJoiner(",");
        for (HRComplexObjFieldInfo fieldInfo : context.getComplexObjFieldInfoList()) {
            selectFields.add(fieldInfo.getFullPath() + " " + fieldInfo.getAlias());
        }
        // The report's asc and desc sort fields order the rows, so skipping start rows gives the next page.
        StringJoiner orderBys = new StringJoiner(",");
        for (SortFieldInfo sortFieldInfo : context.getSortFieldInfoList()) {
            // A sort entry contributes only if its alias matches a selected field and its order is
            // ASC or DESC. The first matching field's full path is used, and other entries add
            // nothing.
            context.getComplexObjFieldInfoList().stream()
                    .filter(fieldInfo -> fieldInfo.getAlias().equals(sortFieldInfo.getFieldAlias())
                            && Arrays.asList(SortFieldInfo.SORTORD_ASC, SortFieldInfo.SORTORD_DESC).contains(sortFieldInfo.getSortord()))
                    .findFirst().ifPresent(fieldInfo -> orderBys.add(fieldInfo.getFullPath() + " " + sortFieldInfo.getSortord()));
        }
        List<QFilter> qFilterList = context.getQfilterList();
        // A null filter list becomes an empty array, so the query runs with no filter.
        QFilter[] filters = qFilterList == null ? new QFilter[0] : qFilterList.toArray(new QFilter[0]);
        List<Map<String, Object>> dataList = new ArrayList<>(16);
        // The top count is start + limit, so start 20 with limit 10 fetches at most 30 rows.
        // Try-with-resources closes the data set even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("report_query_ksql", context.getEntityNumber(), selectFields.toString(), filters, orderBys.toString(), start + limit)) {
            Field[] fields = dataSet.getRowMeta().getFields();
            int index = 0;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The first start rows are read and discarded, so in the example rows 21 to 30 are
                // returned.
                if (index++ < start) {
                    continue;
                }
                Map<String, Object> data = new LinkedHashMap<>(fields.length);
                for (Field field : fields) {
                    data.put(field.getName(), row.get(field.getName()));
                }
                dataList.add(data);
            }
        }
        return dataList;
    }
}
