/*
 * Contract for a virtual entity data source. Every query method takes the same
 * VirtualEntityQueryParamInfo and returns totals, a detail DataSet, summary batches, a row count
 * or column-dimension values.
 */
package kd.hr.hbp.business.virtulentity;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.hr.hbp.business.service.complexobj.model.OrderField;
import kd.hr.hbp.common.model.virtulentity.SummaryQueryResultInfo;
import kd.hr.hbp.common.model.virtulentity.TotalRowValueInfo;
import kd.hr.hbp.common.model.virtulentity.VirtualEntityQueryParamInfo;
import kd.hr.hbp.common.model.virtulentity.dimvalue.DimensionValueInfo;

/**
 * 虚实体查询服务：业务应用实现，报表按类名加载后取数
 */
public interface IVirtualEntityService {

    /**
     * 不分页查询全部数据
     */
    TotalRowValueInfo getTotalRow(VirtualEntityQueryParamInfo paramInfo);

    /**
     * 明细报表分页数据
     */
    DataSet getDetailReportData(VirtualEntityQueryParamInfo paramInfo);

    /**
     * 汇总报表分批数据
     */
    SummaryQueryResultInfo getSummaryReportData(VirtualEntityQueryParamInfo paramInfo);

    /**
     * Counts rows for the same parameters the data methods take, returned as a long.
     */
    long getTotalCount(VirtualEntityQueryParamInfo paramInfo);

    /**
     * 列维度数据，每行按列维度字段顺序给出值
     */
    List<List<DimensionValueInfo>> getSummaryReportColumnDimensionData(VirtualEntityQueryParamInfo paramInfo);

    /**
     * Takes no query parameters, so the order fields it gives cannot depend on one query.
     */
    List<OrderField> getOrderFields();
}
