package kd.hr.hbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询实体（多实体关联）取数：按查询实体的字段、过滤与排序取数据集，可分页。
 */
public class HRQueryEntityHelper {
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * @param isLimitCount 是否分页：是则跳过 start 行后至多返回 limit 行
     */
    public DataSet getQueryDataSet(QueryEntityType queryEntityType, String selectFields, QFilter[] filters, String orderBys,
                                   boolean isLimitCount, int start, int limit) {
        DataSet dataSet = QueryServiceHelper.queryDataSet("HRQueryEntityHelper.getQueryDataSet", queryEntityType.getName(),
                selectFields, filters, orderBys, isLimitCount ? start + limit : -1);
        for (int i = 0; isLimitCount && i < start && dataSet.hasNext(); i++) {
            dataSet.next();
        }
        return dataSet;
    }
}
