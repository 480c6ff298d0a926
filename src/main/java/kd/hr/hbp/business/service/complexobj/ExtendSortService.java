/*
 * Names a business application's sort table and checks whether that table exists in the database
 * of a given route.
 */
package kd.hr.hbp.business.service.complexobj;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 报表扩展排序：业务应用在其数据库路由下的排序表
 */
public class ExtendSortService {

    /**
     * 业务应用的排序表名：t_&lt;应用&gt;_&lt;排序类型&gt;sort，应用为空时没有排序表
     */
    public String getBizSortTableByDbRouteKey(String bizAppNumber, String dbRouteKey, String sortType) {
        if (HRStringUtils.isEmpty(bizAppNumber) || HRStringUtils.isEmpty(dbRouteKey)) {
            return null;
        }
        // Example: app "hrpi" with sort type "org" gives "t_hrpi_orgsort". An empty route key also
        // gives null, even though the name does not use it.
        return "t_" + bizAppNumber + "_" + sortType + "sort";
    }

    /**
     * 排序表在该路由的库中是否存在
     */
    public boolean checkSortTable(String dbRouteKey, String sortTable) {
        return DB.exitsTable(DBRoute.of(dbRouteKey), sortTable);
    }
}
