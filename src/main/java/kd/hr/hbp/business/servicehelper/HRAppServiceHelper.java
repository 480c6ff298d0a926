/*
 * Collects HR application ids from the platform app table bos_devportal_bizapp, the cloud ordering
 * table hbss_cloud_app and the custom permission service table. Base HR apps come from the cloud
 * ordering table. getAllHRAppIds widens them to deployed apps and apps whose masterid points at
 * them. The cloud-id methods return deployed apps ordered by the position of their cloud id in the
 * caller's list. Every lookup builds a new HRBaseServiceHelper and a fresh QFilter list, so
 * nothing is kept between calls, and each no-argument overload passes onlyVisible as false.
 */
package kd.hr.hbp.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR应用数据查询服务
 */
public class HRAppServiceHelper {

    /**
     * 应用
     */
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    /**
     * bizcloud.id
     */
    private static final String BIZ_CLOUD_ID = "bizcloud.id";

    /**
     * 部署状态
     */
    private static final String DEPLOY_STATUS = "deploystatus";

    /**
     * 应用类型
     */
    private static final String TYPE = "type";

    /**
     * 是否可见
     */
    private static final String VISIBLE = "visible";

    /**
     * 云排序表
     */
    private static final String HBSS_CLOUD_APP = "hbss_cloud_app";

    /**
     * app.id
     */
    private static final String HBSS_APP_ID = "app.id";

    /**
     * app.bizcloud.id
     */
    private static final String HBSS_CLOUD_ID = "app.bizcloud.id";

    /**
     * 自定义权限服务表
     */
    private static final String PERM_CUSTPERMSERV = "perm_custompermserv";

    /**
     * 服务所在应用
     */
    private static final String CUSTPERM_SERVAPP = "servapp";

    /**
     * 服务名称
     */
    private static final String CUSTPERM_SERVNAME = "servname";

    /**
     * app
     */
    private static final String CUSTPERM_APP = "app";

    /**
     * hrcs
     */
    private static final String CUSTPERM_SERVAPP_VALUE = "hrcs";

    /**
     * IHRCSDataPermissionService
     */
    private static final String CUSTPERM_SERVNAME_VALUE = "IHRCSDataPermissionService";

    /**
     * Unboxed into the boolean onlyVisible parameter by the no-argument overloads, so those
     * overloads include apps that are not visible.
     */
    private static Boolean FALSE = Boolean.FALSE;

    /**
     * 获取所有HR应用id（含扩展应用），不区分是否可见
     */
    public static Set<String> getAllHRAppIds() {
        return getAllHRAppIds(FALSE);
    }

    /**
     * 获取所有HR应用id（不含扩展应用），不区分是否可见
     */
    public static Set<String> getAllHRAppIdsExceptExt() {
        return getAllHRAppIdsExceptExt(FALSE);
    }

    /**
     * 根据appid获取包含masterid的所有应用id
     * @param appId 应用id
     */
    public static Set<String> getAppIdsAndExcId(String appId) {
        return getAppIdsAndExcId(appId, FALSE);
    }

    /**
     * 根据云id获取已部署的应用id，按云id顺序排列
     */
    public static List<String> getAPPByCloudIds(List<String> cloudIdList) {
        return getAPPByCloudIds(cloudIdList, FALSE);
    }

    /**
     * 根据云id获取已部署的非扩展应用id，按云id顺序排列
     */
    public static List<String> getAppExceptExtByCloudIds(List<String> cloudIdList) {
        return getAppExceptExtByCloudIds(cloudIdList, FALSE);
    }

    /**
     * 根据云id获取已部署的应用数据，按云id顺序排列
     */
    public static List<DynamicObject> getAPPDynByCloudIds(List<String> cloudIdList) {
        return getAPPDynByCloudIds(cloudIdList, FALSE);
    }

    /**
     * 获取排过序的应用id
     *
     * @return 排过序的应用id
     */
    public static List<String> getSortedHRAppIds() {
        return getSortedHRAppIds(FALSE);
    }

    /**
     * 获取所有HR应用及其扩展应用中已部署的应用id
     */
    public static Set<String> getAllHRAppIds(boolean onlyVisible) {
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        // The visibility flag is applied twice: once to the base ids read from the cloud ordering
        // table and again to the app rows found here.
        Set<String> allHRAppIds = getAllHRAppIdsExceptExt(onlyVisible);
        // Matching on masterid pulls in apps that name a base app as their master, so the result
        // can be larger than the base set.
        qFilters.add(new QFilter("id", "in", allHRAppIds).or(new QFilter("masterid", "in", allHRAppIds)));
        qFilters.add(new QFilter(DEPLOY_STATUS, "=", "2"));
        if (onlyVisible) {
            qFilters.add(new QFilter(VISIBLE, "=", true));
        }
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
        DynamicObject[] apps = appHelper.queryOriginalArray("id", qFilters.toArray(new QFilter[0]));
        // Only ids are returned, as a set with no order; getSortedHRAppIds gives the cloud
        // ordering table's order.
        return Stream.of(apps).map(dy -> dy.getString("id")).collect(Collectors.toSet());
    }

    /**
     * 从云排序表获取HR应用id（不含扩展应用）
     */
    public static Set<String> getAllHRAppIdsExceptExt(boolean onlyVisible) {
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper(HBSS_CLOUD_APP);
        // A null filter array reads every row of the cloud ordering table; visibility is then
        // checked in memory on the joined app.visible field.
        DynamicObject[] apps = appHelper.queryOriginalArray("app.id,app.visible", null);
        if (onlyVisible) {
            return Stream.of(apps).filter(dy -> dy.getBoolean("app.visible")).map(dy -> dy.getString("app.id"))
                .collect(Collectors.toSet());
        }
        // Collecting into a set drops an app id that appears on several rows.
        return Stream.of(apps).map(dy -> dy.getString("app.id")).collect(Collectors.toSet());
    }

    /**
     * 根据appid获取包含masterid的所有应用id
     * @param appId 应用id
     * @param onlyVisible 是否只取可见应用
     */
    public static Set<String> getAppIdsAndExcId(String appId, boolean onlyVisible) {
        HRBaseServiceHelper appHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        // Unlike getAllHRAppIds there is no deploy status filter here, so undeployed apps are
        // returned too; the id match includes appId itself when such an app exists.
        qFilters.add(new QFilter("id", "=", appId).or(new QFilter("masterid", "=", appId)));
        if (onlyVisible){
            qFilters.add(new QFilter(VISIBLE, "=", true));
        }
        DynamicObject[] apps = appHelper.queryOriginalArray("id", qFilters.toArray(new QFilter[0]));
        return Stream.of(apps).map(dy -> dy.getString("id")).collect(Collectors.toSet());
    }

    public static List<String> getAPPByCloudIds(List<String> cloudIdList, boolean onlyVisible) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        qFilters.add(new QFilter(DEPLOY_STATUS, "=", "2"));
        // An app matches when its bizcloud id is in cloudIdList, and deploystatus must equal "2"
        // as in getAllHRAppIds.
        qFilters.add(new QFilter(BIZ_CLOUD_ID, "in", cloudIdList));
        if (onlyVisible) {
            qFilters.add(new QFilter(VISIBLE, "=", true));
        }
        DynamicObject[] results = serviceHelper.query("id," + BIZ_CLOUD_ID, qFilters.toArray(new QFilter[0]));
        // Rows are ordered by the index of their cloud id in cloudIdList, and the stable sort
        // keeps query order for apps in the same cloud; distinct keeps the first occurrence.
        // Example: cloudIdList [c2, c1] with app A in c1 and app B in c2 gives [B, A].
        return Arrays.stream(results)
            .sorted(Comparator.comparingInt(x -> cloudIdList.indexOf(x.getString(BIZ_CLOUD_ID))))
            .map(result -> result.getString("id")).distinct().collect(Collectors.toList());
    }

    public static List<String> getAppExceptExtByCloudIds(List<String> cloudIdList, boolean onlyVisible) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        qFilters.add(new QFilter(DEPLOY_STATUS, "=", "2"));
        qFilters.add(new QFilter(BIZ_CLOUD_ID, "in", cloudIdList));
        // The type filter is the only difference from getAPPByCloudIds.
        qFilters.add(new QFilter(TYPE, "=", "0"));
        if (onlyVisible) {
            qFilters.add(new QFilter(VISIBLE, "=", true));
        }
        DynamicObject[] results = serviceHelper.query("id," + BIZ_CLOUD_ID, qFilters.toArray(new QFilter[0]));
        return Arrays.stream(results)
            .sorted(Comparator.comparingInt(x -> cloudIdList.indexOf(x.getString(BIZ_CLOUD_ID))))
            .map(result -> result.getString("id")).distinct().collect(Collectors.toList());
    }

    public static List<DynamicObject> getAPPDynByCloudIds(List<String> cloudIdList, boolean onlyVisible) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(BOS_DEVPORTAL_BIZAPP);
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(3);
        qFilters.add(new QFilter(DEPLOY_STATUS, "=", "2"));
        qFilters.add(new QFilter(BIZ_CLOUD_ID, "in", cloudIdList));
        if (onlyVisible) {
            qFilters.add(new QFilter(VISIBLE, "=", true));
        }
        // The loaded objects themselves are returned, ordered the same way as in getAPPByCloudIds
        // but with no distinct step.
        DynamicObject[] results = serviceHelper.loadDynamicObjectArray(qFilters.toArray(new QFilter[0]));
        return Arrays.stream(results).
            sorted(Comparator.comparingInt(x -> cloudIdList.indexOf(x.getString(BIZ_CLOUD_ID))))
            .collect(Collectors.toList());
    }

    /**
     * 获取按云排序表index排序的应用id
     */
    public static List<String> getSortedHRAppIds(boolean onlyVisible) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(HBSS_CLOUD_APP);
        DynamicObject[] results = serviceHelper.query(HBSS_APP_ID + ",app.bizcloud.id,app.visible,index", null);
        if (onlyVisible) {
            // Rows are sorted by ascending index before ids are taken, and distinct keeps the
            // first, lowest-index position of an app that appears more than once. Example: rows
            // (A, 3), (B, 1), (A, 0) give [A, B].
            return Arrays.stream(results).filter(dy -> dy.getBoolean("app.visible"))
                .sorted(Comparator.comparingInt(x -> x.getInt("index")))
                .map(result -> result.getString(HBSS_APP_ID)).distinct().collect(Collectors.toList());
        }
        return Arrays.stream(results).sorted(Comparator.comparingInt(x -> x.getInt("index")))
            .map(result -> result.getString(HBSS_APP_ID)).distinct().collect(Collectors.toList());
    }

    public static Set<String> getCustPermServAppIds() {
        HRBaseServiceHelper custPermServiceHelper = new HRBaseServiceHelper(PERM_CUSTPERMSERV);
        QFilter servappFilter = new QFilter(CUSTPERM_SERVAPP, "=", CUSTPERM_SERVAPP_VALUE);
        QFilter servnameFilter = new QFilter(CUSTPERM_SERVNAME, "=", CUSTPERM_SERVNAME_VALUE);
        // Both filters must match, so only rows whose service app is hrcs and whose service name
        // is IHRCSDataPermissionService are read, fetching just the app field.
        DynamicObject[] apps = custPermServiceHelper.queryOriginalArray(CUSTPERM_APP, new QFilter[] {servappFilter, servnameFilter});
        Set<String> appIds = new HashSet<>(16);
        for (DynamicObject app : apps) {
            String appId = app.getString(CUSTPERM_APP);
            // Rows with an empty app value are skipped, and the set removes repeated app ids.
            if (HRStringUtils.isNotEmpty(appId)) {
                appIds.add(appId);
            }
        }
        return appIds;
    }
}
