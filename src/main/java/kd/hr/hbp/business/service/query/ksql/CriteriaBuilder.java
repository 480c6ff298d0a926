/*
 * Turns a QFilter array into the condition tail of a where clause by handing each filter to
 * QFilterUtilHR together with this builder's temp-table settings. qFilterToString reads those
 * settings only when it runs, so a setter takes effect only if it is called before that. The map
 * given to the constructor is the same map that getTmpTableMap returns.
 */
package kd.hr.hbp.business.service.query.ksql;

import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;

/**
 * 查询条件转 where 语句：每个条件（含嵌套）渲染后以 " and " 追加，接在 "where 1 = 1" 之后；
 * 开启临时表时，超过阈值的 in 值列表写入临时表，临时表记录在 tmpTableMap 中由调用方释放
 */
public class CriteriaBuilder {

    private final QFilter[] filters;

    private final DBRoute dbRoute;

    private boolean bTmpTable;

    private Map<String, PKTempTable> tmpTableMap;

    /**
     * Integer.MAX_VALUE by default; call setTmpTableThresh to lower the in-list size that goes to
     * temp tables.
     */
    private int tmpTableThresh = Integer.MAX_VALUE;

    public CriteriaBuilder(QFilter[] filters, DBRoute dbRoute) {
        // Temp tables are off and there is no map.
        this(filters, dbRoute, false, null);
    }

    public CriteriaBuilder(QFilter[] filters, DBRoute dbRoute, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap) {
        this.filters = filters;
        this.dbRoute = dbRoute;
        this.bTmpTable = bTmpTable;
        this.tmpTableMap = tmpTableMap;
    }

    public String qFilterToString() {
        StringBuilder where = new StringBuilder();
        // A null array yields an empty string, not an error.
        if (filters == null) {
            return where.toString();
        }
        for (QFilter filter : filters) {
            // Null entries are skipped, so filters {A, null, B} give " and A and B", where A and B
            // are the rendered filters.
            if (filter != null) {
                where.append(" and ").append(QFilterUtilHR.toQFilterString(filter, true, bTmpTable, tmpTableMap,
                    dbRoute, tmpTableThresh));
            }
        }
        return where.toString();
    }

    public void setTmpTableThresh(int tmpTableThresh) {
        this.tmpTableThresh = tmpTableThresh;
    }

    public void setbTmpTable(boolean bTmpTable) {
        this.bTmpTable = bTmpTable;
    }

    public void setTmpTableMap(Map<String, PKTempTable> tmpTableMap) {
        this.tmpTableMap = tmpTableMap;
    }

    public Map<String, PKTempTable> getTmpTableMap() {
        return tmpTableMap;
    }
}
