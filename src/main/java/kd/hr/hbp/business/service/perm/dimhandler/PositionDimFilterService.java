/*
 * Rewrites position data-permission filters so that standard positions escape the admin-org
 * conditions and are instead limited to those whose applicable orgs the user may see. dealQFilter
 * folds all filters into the first one: that filter's admin-org conditions apply only to
 * non-standard positions, and an OR branch admits permitted standard positions through a copy
 * whose admin-org conditions are relaxed. The permitted set comes from a remote permission call
 * and a SQL match of applicable orgs, split into chunks when the org list is large.
 */
package kd.hr.hbp.business.service.perm.dimhandler;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 岗位维度的数据权限 QFilter 处理
 */
public class PositionDimFilterService {

    private static final String ISSTANDARDPOS = "isstandardpos";

    /**
     * 改写岗位数据权限的 QFilter：
     * 标准岗位不受行政组织条件控制的副本，与有权限的标准岗位条件组合后，以 or 拼接到原条件上；
     * 原条件中的行政组织条件只对非标准岗位生效。
     */
    public static void dealQFilter(List<QFilter> filterList, List<Long> stdPosApplicableorgList, Map<String, Object> customParam) {

        List<QFilter> newQFilter = new ArrayList<>(10); // 存放特殊处理后的 QFilter
        for (QFilter qFilter : filterList) { // 逐个处理数据权限控制的 QFilter
            // 第一步，复制 QFilter
            QFilter allDataQFilter0 = new QFilter("1", "=", 1);
            // The copy is taken before step four changes the original, so the copy keeps the
            // original admin-org conditions.
            QFilter qFilterCopy = qFilter.copy();
            allDataQFilter0.and(qFilterCopy);

            // 第二步，在副本中查找行政组织条件
            List<QFilter.QFilterNest> nestList = allDataQFilter0.getNests(true);
            if (!CollectionUtils.isEmpty(nestList)) {
                for (QFilter.QFilterNest nest : nestList) {
                    if (nest == null) {
                        continue;
                    }
                    QFilter qFilterNest = nest.getFilter();
                    // Matches conditions on adminorg, adminorg.id or adminorg.structlongnumber.
                    if (qFilterNest != null && (HRStringUtils.isNotEmpty(qFilterNest.getProperty()) && (qFilterNest.getProperty().equals("adminorg") || qFilterNest.getProperty().equals("adminorg.id") || qFilterNest.getProperty().equals("adminorg.structlongnumber")))) {
                        /* addFirstNest,把标准岗位排除数据权限对行政组织的控制 */
                        qFilterNest.addFirstNest(new QFilter(ISSTANDARDPOS, "=", "1"), "OR");
                    }
                }
            }
            newQFilter.add(qFilterCopy);

            // 第三步，用原始的 QFilter 对象构造新的 QFilter 对象
            QFilter allDataQFilter1 = new QFilter("1", "=", 1);
            // From here the caller's own filter object is changed, so the caller sees the
            // rewritten condition.
            allDataQFilter1.and(qFilter);

            // 第四步，在原始条件中查找行政组织条件
            nestList = allDataQFilter1.getNests(true);
            if (!CollectionUtils.isEmpty(nestList)) {
                for (QFilter.QFilterNest nest : nestList) {
                    if (nest == null) {
                        continue;
                    }
                    QFilter qFilterNest = nest.getFilter();
                    if (qFilterNest != null && (HRStringUtils.isNotEmpty(qFilterNest.getProperty()) && (qFilterNest.getProperty().equals("adminorg") || qFilterNest.getProperty().equals("adminorg.id") || qFilterNest.getProperty().equals("adminorg.structlongnumber")))) {
                        // 行政组织条件只对非标准岗位生效
                        qFilterNest.addFirstNest(new QFilter(ISSTANDARDPOS, "=", "0"), "AND");
                    }
                }
            }
        }
        QFilter allDataQFilter = new QFilter("1", "=", 1);
        // 第五步：超过1个组合条件 将后面的条件合并到第一个qfilter,并让后面的qfilter恒成立
        if (filterList.size() > 1) {
            for (int i = 1; i < filterList.size(); i++) {
                filterList.get(0).and(filterList.get(i).copy());  //第一个与第二个同时成立。
                filterList.get(i).or(allDataQFilter);   // 排除第二个条件
            }
        }

        if (newQFilter.size() > 1) {
            for (int i = 1; i < newQFilter.size(); i++) {
                // The relaxed copies are merged the same way, so newQFilter[0] is A' and B'.
                newQFilter.get(0).and(newQFilter.get(i).copy());
            }
        }
        boolean existStdPosData = existStdPosData(); // 是否有标准岗位的数据
        QFilter stdPositionIdInPermQFilter; // 有权限的标准岗位的过滤条件
        if (!existStdPosData) {
            // No standard position has an applicable org, so the OR branch can never match.
            stdPositionIdInPermQFilter = new QFilter("1", "!=", 1);
        } else {
            stdPositionIdInPermQFilter = getStdPositionInPermQFilter(stdPosApplicableorgList, customParam);
        }
        // Final shape of the first filter: (A and B) or (A' and B' and permitted standard
        // positions).
        QFilter selectStdPositionQFilter = newQFilter.get(0).copy().and(stdPositionIdInPermQFilter);
        filterList.get(0).or(selectStdPositionQFilter);
    }

    /**
     * 获取有权限的标准岗位id的条件
     *
     * @param customParam 自定义参数
     * @param stdPosApplicableorgList 标准岗位的适用组织，为 null 时按权限内的行政组织过滤
     */
    private static QFilter getStdPositionInPermQFilter(List<Long> stdPosApplicableorgList, Map<String, Object> customParam) {

        // An explicit empty applicable-org list means no standard position qualifies.
        if (stdPosApplicableorgList != null && stdPosApplicableorgList.size() == 0){
            return new QFilter("1", "!=", 1);
        } else {
            AuthorizedOrgTeamResult authorizedOrgTeamResult = getAuthorizedOrgTeamResult(customParam);
            if (stdPosApplicableorgList == null) {
                // 用权限包含的行政组织过滤标准岗位的适用行政组织
                if (authorizedOrgTeamResult.isHasAllOrgPerm()) {
                    //查询全部行政组织中的标准岗位
                    QFilter qFilter = new QFilter(ISSTANDARDPOS, "=", "1");
                    qFilter.and(QFilter.isNotNull("applicableorgentity"));// 标准岗位的适用组织不能为空
                    return qFilter;
                } else {
                    // The permitted orgs are read from the map entry keyed 1010L. If that entry is
                    // absent, nothing qualifies.
                    Map<Long, List<Long>> resultMap = authorizedOrgTeamResult.getHasPermOrgTeamMap();
                    if (resultMap != null && resultMap.get(1010L) != null) {//有权限行政组织存在
                        List<Long> adminorgList = resultMap.get(1010L);
                        // 行政组织过多时转为当前版本的行政组织id，仍过多则按 60000 个一组分批拼接
                        if (CollectionUtils.isEmpty(adminorgList)) {
                            return new QFilter("1", "!=", 1);
                        } else if (adminorgList.size() < 60000) {
                            return getStdQFilterByAdminorgList(adminorgList);
                        } else {
                            // With 60000 or more ids, only the current-version ids are kept. The
                            // list can only shrink.
                            List<Long> adminorgBoIdList = getAdminOrgBoIdByIds(adminorgList);
                            if (adminorgBoIdList.size() < 60000) {
                                return getStdQFilterByAdminorgList(adminorgBoIdList);
                            } else {
                                // Example: 130000 ids give chunks of 60000, 60000 and 10000. Their
                                // queries are OR-ed onto a filter that is always false.
                                List<List<Long>> adminOrgListList = Lists.partition(adminorgBoIdList, 60000);
                                QFilter qFilter = new QFilter("1", "!=", 1);
                                for (List<Long> adminOrgIds : adminOrgListList) {
                                    qFilter.or(getStdQFilterByAdminorgList(adminOrgIds));
                                }
                                return qFilter;
                            }
                        }
                    } else {//有权限行政组织不存在
                        return new QFilter("1", "!=", 1);
                    }
                }
            } else {
                // With permission on every org, the caller's applicable orgs are used unchanged.
                if (authorizedOrgTeamResult.isHasAllOrgPerm()) {
                    return getStdQFilterByAdminorgList(stdPosApplicableorgList);
                }
                Map<Long, List<Long>> resultMap = authorizedOrgTeamResult.getHasPermOrgTeamMap();
                if (resultMap != null && resultMap.get(1010L) != null) {
                    List<Long> adminorgList = resultMap.get(1010L);//有权限行政组织存在
                    // 岗位过滤的行政组织 需要有权限， 这是一个交集的逻辑
                    adminorgList.retainAll(stdPosApplicableorgList);
                    if (CollectionUtils.isEmpty(adminorgList)) {
                        return new QFilter("1", "!=", 1);
                    } else {
                        return getStdQFilterByAdminorgList(adminorgList);
                    }
                } else {
                    //有权限行政组织不存在
                    return new QFilter("1", "!=", 1);
                }
            }
        }
    }

    /**
     * 获取权限的结果
     * @param customParam
     * @return
     */
    private static AuthorizedOrgTeamResult getAuthorizedOrgTeamResult(Map<String, Object> customParam) {
        AuthorizedOrgTeamResult authorizedOrgTeamResult;
        // Without custom parameters, the result is built with true and no remote call is made.
        if (CollectionUtils.isEmpty(customParam)) {
            authorizedOrgTeamResult = new AuthorizedOrgTeamResult(true);
        } else {
            String entityNum = (String) customParam.get("hr_dataperm_entity_number");
            String propKey =  (String)customParam.get("hr_dataperm_dimmap_key");
            String appId = (String) customParam.get("hr_dataperm_app_id");

            // The remote permission service receives the current user, app id, entity number, a
            // fixed string and the dimension map key, all except the fixed string taken from
            // customParam.
            authorizedOrgTeamResult = (AuthorizedOrgTeamResult) HRMServiceHelper.invokeBizService(
                    "hrmp",
                    "hrcs",
                    "IHRCSBizDataPermissionService",
                    "getAuthorizedOrgTeamsF7",
                    RequestContext.getOrCreate().getCurrUserId(),
                    appId,/*customParam获取 */
                    entityNum,/*customParam获取 */
                    "47150e89000000ac",
                    propKey);//customParam获取
            // A null reply is replaced by a result built with false. This keeps callers free of
            // null checks.
            if (authorizedOrgTeamResult == null) {
                authorizedOrgTeamResult = new AuthorizedOrgTeamResult(false);
            }
        }
        return authorizedOrgTeamResult;
    }

    /**
     * 使用sql查出适用组织与给定行政组织匹配的标准岗位
     *
     * @param adminorgList 行政组织的id的集合
     */
    private static QFilter getStdQFilterByAdminorgList(List<Long> adminorgList) {
        Set<Long> stdPositionId = new HashSet<>(); // 有数据权限标准岗位id
        // Each id adds one "?," placeholder and one bind parameter, in the same order.
        int size = adminorgList.size();
        Object[] paramFinal = new Object[size];
        StringBuilder condition = new StringBuilder();
        for (int i = 0; i < size; i++) {
            condition.append("?,");
            paramFinal[i] = adminorgList.get(i);
        }
        // Standard-position entries joined to their current-version admin org are kept when a
        // permitted org matches them. With include-sub set to 1, the match needs the entry org's
        // struct long number to begin the permitted org's number at a '!' boundary, so "01!02" matches
        // "01!02!05". With the flag set to 0, the org ids must be equal.
        StringBuilder sql = new StringBuilder(" select tmptbl.fid from ( " +
                "\t\tselect posentry.fid fid,org.fstructlongnumber fstructlongnumber,posentry.fadminorgid fadminorgid,posentry.fisincludesuborg fisincludesuborg" +
                "\t\t from t_hbpm_standposentry posentry " +
                "  inner join t_haos_adminorg org on posentry.fadminorgid=org.fid and org.fiscurrentversion='1' " +
                "\t ) tmptbl  " +
                "   where exists (select 1 from t_haos_adminorg permorg " +
                "\t\t\twhere ( " +
                "\t((charindex(tmptbl.fstructlongnumber,permorg.fstructlongnumber)=1 and (permorg.fstructlongnumber=tmptbl.fstructlongnumber or substring(permorg.fstructlongnumber,len(tmptbl.fstructlongnumber)+1,1)='!')) and tmptbl.fisincludesuborg='1') "+
                " or (tmptbl.fadminorgid = permorg.fid and tmptbl.fisincludesuborg='0') ) " +
                "\t\t\t\tand fid in (");
        // Drops the trailing comma, so three ids give "?,?,?", then closes the IN list and the
        // EXISTS clause.
        sql.append(condition).deleteCharAt(sql.length() - 1).append("))");
        // 构造返回行政组织对应的标准岗位集合
        try (DataSet dataSet = HRDBUtil.queryDataSet("hbpm_querystdposition", new DBRoute("hr"), sql.toString(), paramFinal)) {
            for (Row row : dataSet) {
                stdPositionId.add(row.getLong("fid"));
            }
        }
        // No matching entries yields a filter that is always false.
        if (CollectionUtils.isEmpty(stdPositionId)) {
            return new QFilter("1", "!=", 1);
        }
        // The entry fid values become an id IN filter.
        return new QFilter("id", "in", stdPositionId);
    }

    /**
     * 查询当前版本的行政组织id
     */
    private static List<Long> getAdminOrgBoIdByIds(List<Long> adminorgList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorgdetail");
        QFilter idFilter = new QFilter("id", "in", adminorgList);
        QFilter iscurrentVersionFilter = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] adminBoIds = helper.queryOriginalArray("id", new QFilter[]{idFilter, iscurrentVersionFilter});
        // Returns the ids of matching current-version rows, not new ids.
        return Arrays.stream(adminBoIds).map(bo -> (Long) bo.get("id")).collect(Collectors.toList());
    }

    /**
     * 判断是否存在设置了适用组织的标准岗位数据
     */
    private static boolean existStdPosData() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhrf7");
        // True when at least one standard position has a non-null applicable org entity.
        return helper.isExists(new QFilter(ISSTANDARDPOS, "=", "1").and(QFilter.isNotNull("applicableorgentity")));
    }

}
