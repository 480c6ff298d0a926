/*
 * Reads cloud ids from two sources and returns them either as sets and ordered lists, or as a
 * quoted, comma-separated string for an SQL IN clause. getAllHRCloudId queries T_HRCS_HRCLOUD
 * directly on the hr route, and the two string builders are layered on top of it. The other
 * lookups go through HRBaseServiceHelper on the hbss_cloud and hrcs_hrcloud entities. No state is
 * kept between calls.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.tenant.TenantInfo;
import kd.hr.hbp.common.util.HRDBUtil;

public class HRCloudServiceHelper {

    private static final String SYS_CLOUD_ID = "0QLCSO6KKZC9";
    private static final String HBSS_CLOUD = "hbss_cloud";

    /**
     * 获取所有HR应用服务云ID
     */
    public static Set<String> getAllHRCloudId() {
        String sql = "SELECT FID FROM T_HRCS_HRCLOUD ";

        // Results are collected into a set, so duplicate FIDs collapse and no order is kept; an
        // empty table gives an empty set.
        return HRDBUtil.query(new DBRoute("hr"), sql, new Object[0], (rs) -> {
            Set<String> set = Sets.newHashSetWithExpectedSize(16);
            while(rs.next()) {
                set.add(rs.getString(1));
            }
            return set;
        });
    }
    /**
     * 获取所有的人事云ID,拼接称字符串using in
     */
    public static String getAllHRCloudIdInStr() {
        Set<String> hrCloudIds= getAllHRCloudId();
        // An empty set yields two single quotes rather than nothing, so an IN list built from the
        // result is never empty.
        if (CollectionUtils.isEmpty(hrCloudIds)) {
            return "''";
        }

        // Each id is wrapped in single quotes and the ids are joined with a comma and space, e.g.
        // ids A and B give 'A', 'B'; the ids are not escaped.
        return hrCloudIds.stream().map(hrcloudId -> "'" + hrcloudId + "'").collect(Collectors.joining(", "));
    }

    /**
     * 获取所有的人事云ID和系统设置云id,拼接称字符串using in
     */
    public static String getAllHRAndSYSCloudIdInStr() {
        StringBuilder cloudId = new StringBuilder(getAllHRCloudIdInStr());
        // The system-settings cloud id is always appended after a bare comma, so ids A and B give
        // 'A', 'B','<SYS_CLOUD_ID>' and an empty table gives '','<SYS_CLOUD_ID>'.
        cloudId.append(",'").append(SYS_CLOUD_ID).append("'");

        return cloudId.toString();
    }

    /**
     * 获取平台公共云下所有的云id
     */
    public static Set<String> getAllHRCommonCloudIds() {
        HRBaseServiceHelper hbssCloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);

        DynamicObject[] dys = hbssCloudHelper.queryOriginalArray("cloud.id", null);

        // A null filter selects every row; the set drops duplicates and order, unlike the sorted
        // variant below.
        return Stream.of(dys).map(dy -> dy.getString("cloud.id")).collect(Collectors.toSet());
    }

    /**
     * @description 获取平台公共云下所有的云id，并按排序字段顺序排列
     * @return java.util.List<java.lang.String>
     */
    public static List<String> getAllHRCommonCloudIdsSort() {
        HRBaseServiceHelper hbssCloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);
        // Rows are sorted by the entity's index field ascending and returned as a list, so both
        // order and duplicates are kept.
        DynamicObject[] dys = hbssCloudHelper.queryOriginalArray("cloud.id", null, "index asc");
        return Stream.of(dys).map(dy -> dy.getString("cloud.id")).collect(Collectors.toList());
    }
    /**
     * @description 按序获取所有hr云id
     * @return java.util.List<java.lang.String>
     */
    public static List<String> getAllHRPermCloudOrderByAsc() {
        HRBaseServiceHelper hrcsCloudHelper = new HRBaseServiceHelper("hrcs_hrcloud");
        DynamicObjectCollection dynoColl =  hrcsCloudHelper.queryOriginalCollection("id",null,"index asc");
        return dynoColl.stream().map(dyno -> dyno.getString("id")).collect(Collectors.toList());
    }

    /**
     * 判断是否是单云和公有云的多租户项目
     */
    public static boolean isMultiTenants() {
        boolean result = false;

        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        // The result is true only when the current environment reports more than three tenants; a
        // null list counts as false.
        if (tenantInfoList != null && tenantInfoList.size() > 3) {
            result = true;
        }

        return result;
    }

    /**
     * 获取所有hr云信息
     */
    public static DynamicObject[] getAllHRClouds() {
        HRBaseServiceHelper cloudHelper = new HRBaseServiceHelper(HBSS_CLOUD);

        // Loads every hbss_cloud row as an object carrying only the listed properties, ordered by
        // index ascending.
        return cloudHelper.load("cloud,cloud.name,cloud.number,index", null, "index asc");
    }
}
