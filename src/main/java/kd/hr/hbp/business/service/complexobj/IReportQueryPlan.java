/*
 * Abstract base for report query plans. It holds the complex-object context given at construction,
 * and subclasses implement the detail, count and column-dimension queries and the order fields
 * against that context.
 */
package kd.hr.hbp.business.service.complexobj;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.service.complexobj.model.DimensionData;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;

/**
 * 报表查询方案：按一个复杂对象上下文查询明细、总数及列维度数据
 */
public abstract class IReportQueryPlan {

    /**
     * The context is fixed at construction; subclasses read it through getContext.
     */
    private final HRComplexObjContext context;

    protected IReportQueryPlan(HRComplexObjContext context) {
        this.context = context;
    }

    public HRComplexObjContext getContext() {
        return context;
    }

    public abstract DataSet queryDataSet();

    public abstract DataSet queryDataSet(int start, int limit);

    public abstract List<Map<String, Object>> queryMap();

    public abstract List<Map<String, Object>> queryMap(int start, int limit);

    public abstract long queryDataCount(int start, int limit);

    public abstract List<Map<String, DimensionData>> queryDimensionData();

    public abstract List<OrderField> getOrderFields();
}
