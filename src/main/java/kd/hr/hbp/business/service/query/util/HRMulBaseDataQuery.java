/*
 * Resolves filters on multi-select base data stored in a separate link table, where each row ties
 * an owner value (the configured field) to one FBASEDATAID. getHRMulBaseBaseDataFilterInfo turns a
 * QFilter's operator into a SQL template over that table and keeps the base data ids beside it
 * with the placeholder still unfilled. reAssembleMulBaseDataQFilter must run later on the same
 * filter: it fills the placeholder, runs the SQL on the entity's database route and swaps the
 * stored ids for the matching owner values. getMulBaseData is a separate lookup that returns the
 * link rows for given owner keys.
 */
package kd.hr.hbp.business.service.query.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseData;
import kd.hr.hbp.business.service.query.model.mulbasedata.HRMulBaseDataQueryInfo;

class HRMulBaseDataQuery {
    private HRMulBaseDataQuery() {

    }

    /**
     * 获取查询条件信息
     *
     * @param mulBaseDataQueryInfo
     * @param qFilter
     */
    static HRMulBaseDataQueryFilterInfo getHRMulBaseBaseDataFilterInfo(HRMulBaseDataQueryInfo mulBaseDataQueryInfo, QFilter qFilter) {

        // The operator chooses one of three templates, and every template selects only the owner
        // field, so the result is always a set of owner values.
        StringBuilder sqlBuilder = new StringBuilder();
        // Keeps owners with no link to any listed id. With ids {1,2}, an owner linked to {4}
        // passes, while one linked to {1,4} is excluded by the subquery.
        if ("not in".equals(qFilter.getCP())) {
            sqlBuilder.append("SELECT ").append(mulBaseDataQueryInfo.getFieldName())
                    .append(" FROM ").append(mulBaseDataQueryInfo.getTableName())
                    .append("  WHERE ");

            sqlBuilder.append("FBASEDATAID")
                    .append(" NOT IN (")
                    .append("$hrMultiBaseDataInTag$")
                    .append(") ")
                    .append(" AND ")
                    .append(mulBaseDataQueryInfo.getFieldName())
                    .append(" NOT IN (")
                    .append("SELECT ")
                    .append(mulBaseDataQueryInfo.getFieldName())
                    .append(" FROM ").append(mulBaseDataQueryInfo.getTableName())
                    .append("  WHERE ")
                    .append("FBASEDATAID")
                    .append(" IN (")
                    .append("$hrMultiBaseDataInTag$")
                    .append(") ")
                    .append(")");
        } else if ("not like".equals(qFilter.getCP())) {
            // Keeps owners whose links all fall inside the list. With ids {1,2}, an owner linked
            // to {1,2} passes, while one linked to {1,3} is dropped because its link to 3 shows up
            // in the NOT IN subquery.
            sqlBuilder.append("SELECT ").append(mulBaseDataQueryInfo.getFieldName())
                    .append(" FROM ").append(mulBaseDataQueryInfo.getTableName())
                    .append("  WHERE ");
            sqlBuilder.append("FBASEDATAID")
                    .append(" IN (")
                    .append("$hrMultiBaseDataInTag$")
                    .append(") ")
                    .append(" AND ")
                    .append(mulBaseDataQueryInfo.getFieldName())
                    .append(" NOT IN (")
                    .append("SELECT ")
                    .append(mulBaseDataQueryInfo.getFieldName())
                    .append(" FROM ").append(mulBaseDataQueryInfo.getTableName())
                    .append("  WHERE ")
                    .append("FBASEDATAID")
                    .append(" NOT IN (")
                    .append("$hrMultiBaseDataInTag$")
                    .append(") ")
                    .append(")");
        } else {
            // Any other operator keeps owners linked to at least one listed id.
            sqlBuilder.append("SELECT ").append(mulBaseDataQueryInfo.getFieldName())
                    .append(" FROM ").append(mulBaseDataQueryInfo.getTableName())
                    .append("  WHERE ")
                    .append("FBASEDATAID")
                    .append(" IN (")
                    .append("$hrMultiBaseDataInTag$")
                    .append(")");
        }

        // The SQL still contains the placeholder token, and the ids are taken from the query info,
        // not from the QFilter.
        HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo = new HRMulBaseDataQueryFilterInfo();
        hrMulBaseDataQueryFilterInfo.setSelectFieldFilterSql(sqlBuilder.toString());
        hrMulBaseDataQueryFilterInfo.setIdList(mulBaseDataQueryInfo.getPkList());
        return hrMulBaseDataQueryFilterInfo;
    }

    /**
     * 根据 pk 获取 class HRMulBaseData
     * @param mulBaseDataQueryInfo
     */
    static List<HRMulBaseData> getMulBaseData(HRMulBaseDataQueryInfo mulBaseDataQueryInfo) {
        // A null or empty key list returns an empty list without touching the database.
        if (mulBaseDataQueryInfo.getPkList()== null || mulBaseDataQueryInfo.getPkList().isEmpty()) {
            return new ArrayList<>();
        }

        SqlBuilder sqlBuilder = new SqlBuilder();
        // Column order matters: the reader below takes column 1 as FPKID, 2 as the owner field and
        // 3 as FBASEDATAID, and the rows are filtered by the owner field, not by FPKID.
        sqlBuilder.append("SELECT FPKID, " + mulBaseDataQueryInfo.getFieldName() + " , FBASEDATAID FROM " + mulBaseDataQueryInfo.getTableName())
                .append("  WHERE ")
                .appendIn(mulBaseDataQueryInfo.getFieldName(), mulBaseDataQueryInfo.getPkList().toArray());
        try {
            return DB.query(new DBRoute(mulBaseDataQueryInfo.getDbRouteKey()), sqlBuilder, rs -> {
                List<HRMulBaseData> mulBaseDatas = new ArrayList<>();
                HRMulBaseData mulBaseData = null;
                try {
                    while (rs.next()) {
                        Object pkId;
                        Object fid;
                        // One flag covers both FPKID and the owner field, and a second flag covers
                        // FBASEDATAID, so each column is read either as a long taken from a
                        // BigDecimal or as a string.
                        if (mulBaseDataQueryInfo.isIDLongType()) {
                            pkId = rs.getBigDecimal(1).longValue();
                            fid = rs.getBigDecimal(2).longValue();
                        } else {
                            pkId = rs.getString(1);
                            fid = rs.getString(2);
                        }
                        Object fBaseDataId;
                        if (mulBaseDataQueryInfo.isBaseDataPkLongType()) {
                            fBaseDataId = rs.getBigDecimal(3).longValue();
                        } else {
                            fBaseDataId = rs.getString(3);
                        }

                        mulBaseData = new HRMulBaseData(pkId, fid, fBaseDataId);
                        mulBaseDatas.add(mulBaseData);
                    }
                } catch (SQLException e1) {
                    // A failure while reading rows is rethrown as a KDException with the SQL error
                    // code.
                    throw new KDException(e1,BosErrorCode.sQL, String.format(Locale.ROOT, "Error:%s", e1.getMessage()));
                }
                return mulBaseDatas;
            });
        } catch (Exception e) {
            // The message includes the generated SQL text to help diagnose the failure.
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sqlBuilder);
            throw new KDException(e,BosErrorCode.sQL,msg);
        }
    }

    /**
     * Builds a comma-separated list of question marks, e.g. size 3 gives "?,?,?", and size 0 or
     * less gives an empty string.
     */
    private static String getParamString(int size) {
        StringBuilder string = new StringBuilder();
        for (int i = 0; i < size; i++) {
            if (i == 0) {
                string = new StringBuilder("?");
            } else {
                string.append(",?");
            }
        }
        return string.toString();
    }


    /**
     * 先执行基础资料过滤sql，获取sql的结果作为In过滤条件
     *
     * @param entityName
     * @param mulBaseDataFilter
     */
    static QFilter reAssembleMulBaseDataQFilter(String entityName, QFilter mulBaseDataFilter) {

        // The filter's value must be the info object built by getHRMulBaseBaseDataFilterInfo, or
        // this cast fails.
        HRMulBaseDataQueryFilterInfo hrMulBaseDataQueryFilterInfo = (HRMulBaseDataQueryFilterInfo) mulBaseDataFilter.getValue();
        hrMulBaseDataQueryFilterInfo.getSelectFieldFilterSql();
        String multiDataFilterSql = hrMulBaseDataQueryFilterInfo.getSelectFieldFilterSql();
        // String.replace fills every occurrence, so both placeholders in the "not in" and "not
        // like" templates get the same id list.
        multiDataFilterSql = multiDataFilterSql.replace("$hrMultiBaseDataInTag$", QFilterUtilHR.parametertoString(hrMulBaseDataQueryFilterInfo.getIdList()));

        List<Object> idList = new ArrayList<>();

        // The query runs on the route of the entity being queried, so the link table has to be
        // reachable there.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        try (DataSet dataSet = DB.queryDataSet("getMulBaseDataPKList", new DBRoute(dataEntityType.getDBRouteKey()), multiDataFilterSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Only the first column, the owner value, is collected, and duplicates are kept.
                idList.add(row.get(0));
            }
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), multiDataFilterSql);
            throw new KDException(e,BosErrorCode.sQL,msg);
        }
        // The info object is changed in place: its ids become the owner values and its SQL becomes
        // just the placeholder token, so the same QFilter object, now carrying owner values, is
        // returned.
        hrMulBaseDataQueryFilterInfo.setIdList(idList);
        hrMulBaseDataQueryFilterInfo.setSelectFieldFilterSql("$hrMultiBaseDataInTag$");
        return mulBaseDataFilter;
    }

}
