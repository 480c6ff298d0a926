/*
 * Builds the query filters, root-node lookups and node-id lists behind HR organization trees, for
 * both the current structure and historical snapshots at a date. The usual path starts by turning
 * a user's authorized organizations (AuthorizedOrgResultWithSub or an org-team id set) into
 * QFilters on structlongnumber prefixes and org ids. It then finds the tree root as the node whose
 * struct long number is the common "!"-separated prefix of the permitted rows. Finally it resolves
 * the ids under a clicked node for list filtering. Historical lookups pair a main entity row,
 * found by version filters, with a struct entity row matched through boid, then copy the main
 * row's id and name onto the struct row. Page-cache keys are shared with callers, and
 * removeRootAndStructLongNumberCache clears them so that buildVirtualNodeClickFilter and others
 * read fresh values.
 */
package kd.hr.hbp.business.servicehelper.org;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.util.OrgTreeUtils;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.org.model.OrgTreeModel;

/**
 * Stateless utility: every member is static and takes its entities, filters and page cache as
 * arguments, so callers own all state between calls.
 */
public class TreeTemplateHelper {

    /**
     * Shared logger for timing and diagnostic messages in the tree-building methods below.
     */
    protected final static Log logger = LogFactory.getLog(TreeTemplateHelper.class);

    /**
     * 根据权限组织中"最大组织"的业务过滤条件查询出动态对象,定位出获取树的根节点的条件（公共业务过滤条件同时作为业务过滤条件）
     *
     * @param structEntityName      struct实体
     * @param selectFields          struct实体的查询字段
     * @param curPermOrgRootFilter  当前权限组织中"最大组织"的业务过滤条件
     * @param commonBussinessFilter 公共业务过滤条件
     * @return
     */
    public static DynamicObject getCurTreeRootNodeDynamicObj(String structEntityName, String selectFields,
                                                             QFilter curPermOrgRootFilter, QFilter commonBussinessFilter) {
        // Passes commonBussinessFilter as both the business filter and the common filter. The
        // first query and the common-parent re-query therefore use the same business condition.
        return getCurTreeRootNodeDynamicObj(structEntityName, selectFields, curPermOrgRootFilter,
                commonBussinessFilter, commonBussinessFilter);
    }

    /**
     * 根据权限组织中"最大组织"的业务过滤条件查询出动态对象,定位出获取树的根节点的条件
     *
     * @param structEntityName      struct实体
     * @param selectFields          struct实体的查询字段
     * @param curPermOrgRootFilter  当前权限组织中"最大组织"的业务过滤条件
     * @param bussFilter            业务过滤条件(包含当前树根节点的定位结构)
     * @param commonBussinessFilter 公共业务过滤条件
     * @return
     */
    public static DynamicObject getCurTreeRootNodeDynamicObj(String structEntityName, String selectFields,
                                                             QFilter curPermOrgRootFilter, QFilter bussFilter, QFilter commonBussinessFilter) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityName);
        // Both filters are applied together, so only rows inside the permitted root scope that
        // also pass the business filter are candidates for the root.
        DynamicObject[] dynamicObjServiceArray = serviceHelper.queryOriginalArray(selectFields,
                new QFilter[]{curPermOrgRootFilter, bussFilter});
        // No candidate means no root; callers get null rather than an empty object.
        if (null == dynamicObjServiceArray || 1 > dynamicObjServiceArray.length) {
            return null;
        }
        if (1 == dynamicObjServiceArray.length) {
            return dynamicObjServiceArray[0];
        }

        // 多个根节点时取它们的共同父节点
        String commonParentStructLongNumber = getParentOrgStructLongNumberByOrgArray(dynamicObjServiceArray);
        QFilter orgLNTreeFilter =
                new QFilter("structlongnumber", "=", commonParentStructLongNumber);
        // The re-query matches the common prefix exactly and drops curPermOrgRootFilter. The
        // shared ancestor is found even when it lies above the permitted root scope itself.
        return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{orgLNTreeFilter, commonBussinessFilter});
    }

    /**
     * 获取组织树形2.0-组织人事业务可见范围下的动态对象
     *
     * @param structEntityName         选定树的struct实体名称
     * @param selectFields             选定树的struct实体查询字段
     * @param orgTeamTreeBussFilter    组织树业务过滤
     * @param orgTeamCommonBussFilter  组织树公共业务过滤
     * @return
     */
    public static DynamicObject getCurOrgTeamTreeRootNodeDyn(String structEntityName, String selectFields,
                                                             QFilter orgTeamTreeBussFilter, QFilter orgTeamCommonBussFilter) {
        // Root resolution for the org-team tree walks from the permitted rows up to the deepest
        // ancestor whose otclassify is "1010". That ancestor's structlongnumber then locates the
        // root row with the caller's selectFields.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(structEntityName);
        // 根节点定位逻辑
        // 1、获取业务有权限的组织
        String selectFieldsNew = "id,adminorg.boid boid,structlongnumber,adminorg.otclassify.id otclassify";
        // A fixed projection is used here instead of selectFields, because the steps below need
        // otclassify, boid and structlongnumber whatever the caller asked for.
        DynamicObject[] dynamicObjServiceArray = serviceHelper.queryOriginalArray(selectFieldsNew,
                new QFilter[]{orgTeamTreeBussFilter, orgTeamCommonBussFilter});
        // 2、仅有一个维度 则取该维度
        if (ObjectUtils.isEmpty(dynamicObjServiceArray)) {
            return null;
        }
        // A single row becomes the root directly only when its otclassify is "1010". A single row
        // of another classify falls through to the common-prefix search, which then walks up to a
        // qualifying ancestor.
        if (1 == dynamicObjServiceArray.length) {
            DynamicObject dyn = dynamicObjServiceArray[0];
            String otClassify = dyn.getString("otclassify");
            if ("1010".equals(otClassify)) {
                // 如果第一个就是组织类型
                return serviceHelper.queryOriginalOne(selectFields,dyn.getLong("id"));
            }
        }
        // 3、多个维度，取维度的根节点的共同父节点
        String commonPrefixLongNumber = getParentOrgStructLongNumberByOrgArray(dynamicObjServiceArray);
        // When the common prefix has exactly the length held by
        // TreeTemplateConstants.TWO_LONG_NUMBER_LENGTH, it is used as the root without checking
        // its otclassify.
        if (commonPrefixLongNumber.length() == TreeTemplateConstants.TWO_LONG_NUMBER_LENGTH.intValue()) {
            // 共同父节点长度满足时直接返回
            QFilter orgLNTreeFilter =
                    new QFilter("structlongnumber", "=", commonPrefixLongNumber);
            return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{orgLNTreeFilter, orgTeamCommonBussFilter});
        }
        // 4、获取共同父节点structnumber
        List<String> structNumberList = Arrays.asList(commonPrefixLongNumber.split("!"));
        QFilter structNumberFilter = new QFilter("adminorg.structnumber", "in", structNumberList);
        DynamicObjectCollection dynCol = serviceHelper.queryOriginalCollection(selectFieldsNew,
                new QFilter[]{structNumberFilter,orgTeamCommonBussFilter}, null);
        // 5、重新排序，保证长编码短的先比较
        if (!ObjectUtils.isEmpty(dynCol)) {
            // Sorting by long-number length puts ancestors before descendants. With "A" (1), "A!B"
            // (3) and "A!B!C" (5), index 0 is the top ancestor and the last index is the deepest
            // node.
            dynCol.sort(Comparator.comparing((o) -> o.getString("structlongnumber")
                    .length()));
        }
        String commonPrefixLongNumberNew = null;
        // Walking from the last index checks the deepest ancestor first. The break keeps the
        // closest qualifying ancestor to the permitted rows. If no row has otclassify "1010",
        // commonPrefixLongNumberNew stays null.
        for (int i = dynCol.size() - 1; i >= 0; i--) {
            DynamicObject dyn = dynCol.get(i);
            // 6、从长到短比较，第一个命中的直接退出。
            String otClassify = dyn.getString("otclassify");
            if ("1010".equals(otClassify)) {
                commonPrefixLongNumberNew = dyn.getString("structlongnumber");
                break;
            }
        }
        QFilter orgLNTreeFilter = new QFilter("structlongnumber", "="
                , commonPrefixLongNumberNew);
        return serviceHelper.queryOriginalOne(selectFields, new QFilter[]{orgLNTreeFilter, orgTeamCommonBussFilter});
    }

    public static QFilter getAllPermissionStructNumbers(String curPermOrgRootSLN, String entityName,
                                                        QFilter curPermOrgRootFilter, QFilter bussFilter, String structNumberPropName) {

        // Collects every permitted long number first, then narrows it to the struct numbers under
        // curPermOrgRootSLN with OrgTreeUtils.getSubStructNumbers. The resulting "in" filter goes
        // on whichever property name the caller supplies.
        List<String> allPermissionStructLNs =
                TreeTemplateHelper.getAllPermissionStructLongNumbers(entityName, curPermOrgRootFilter, bussFilter);
        List<String> subStructNumbers = OrgTreeUtils.getSubStructNumbers(curPermOrgRootSLN, allPermissionStructLNs,
                false);
        return new QFilter(structNumberPropName, "in", subStructNumbers);
    }

    public static List<String> getAllPermissionStructLongNumbers(String entityName, QFilter curPermOrgRootFilter,
                                                                 QFilter bussFilter) {
        // Only structlongnumber is projected and no order is requested, so the returned list
        // follows whatever order the data layer yields.
        DynamicObjectCollection tmpResultColl =
                (DynamicObjectCollection) HRBaseDaoFactory.getInstance(entityName).queryColl("structlongnumber",
                        new QFilter[]{curPermOrgRootFilter, bussFilter}, (String) null);
        return (List) tmpResultColl.stream().map((dynamicObject) ->
                dynamicObject.getString("structlongnumber")).collect(Collectors.toList());
    }

    /**
     * Same projection as the overload above, but the caller supplies the full filter array and the
     * ordering.
     */
    public static List<String> getAllPermissionStructLongNumbers(String entityName, QFilter[] filters, String orderBys) {
        DynamicObjectCollection tmpResultColl =
                (DynamicObjectCollection) HRBaseDaoFactory.getInstance(entityName).queryColl("structlongnumber",
                        filters, orderBys);
        return (List) tmpResultColl.stream().map((dynamicObject) ->
                dynamicObject.getString("structlongnumber")).collect(Collectors.toList());
    }

    /**
     * 用户关联的“可见的组织”包含下级组织,即：用户有上级的权限，是包含上级的数据权限
     * <pre>
     *     1、如果有上级的有权限的要查询所有下级的数据（查询上级的structlongnumber）
     *     2、如果有下级有权限的要查询的是自己的数据（查询自己的id）
     *     3、以上两种结合起来所要查询的数据
     * </pre>
     *
     * @param permissionModel 组织权限的长编码
     * @param entityName      数据实体名称
     * @param orgTreeFilter   业务过滤条件
     * @param orgIdProperty   权限过滤字段
     * @param orderBys        排序规则
     * @return
     */
    public static List<String> getPermissionStructLongNumbersWithSub(AuthorizedOrgResultWithSub permissionModel,
                                                                     String entityName, QFilter orgTreeFilter, String orgIdProperty, String orderBys) {
        // A null filter means the permission model produced neither prefix conditions nor direct
        // ids, and an empty list is returned without querying. The always-false filter from
        // getPermStructLongNumberFilter is not null, so that case still queries and yields no
        // rows.
        QFilter likeQFilter = getPermStructLongNumberFilter(permissionModel, orgIdProperty);
        if (likeQFilter == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection tmpResultColl =
                (DynamicObjectCollection) HRBaseDaoFactory.getInstance(entityName).queryColl("structlongnumber",
                        new QFilter[]{orgTreeFilter, likeQFilter}, orderBys);
        return tmpResultColl.stream().map((dynamicObject) -> dynamicObject.getString("structlongnumber"))
                .collect(Collectors.toList());
    }

    /**
     * 各维度下查询权限的structLongNumber
     *
     * @param permissionModel 当前业务被授权的组织
     * @param entityName      当前创数据源的结构实体
     * @param orgTreeFilter   业务过滤条件
     * @param otTreeFocusFilter   维度归属过滤条件
     * @param orgIdProperty   权限过滤字段
     * @param leafTreeOtClass 此次查询的树的集合
     * @return
     */
    public static List<String> getPermStructLongNumberWithSubInOrgTeam(AuthorizedOrgResultWithSub permissionModel,
            String entityName, QFilter orgTreeFilter,QFilter otTreeFocusFilter, String orgIdProperty, Set<Long> leafTreeOtClass) {
        // Uses the same permission filter as getPermissionStructLongNumbersWithSub. It also
        // fetches adminorg.structnumber and adminorg.id so getTreeOrgTypeStructLongNumber can
        // widen the result by dimension.
        QFilter likeQFilter = getPermStructLongNumberFilter(permissionModel, orgIdProperty);
        if (likeQFilter == null) {
            return new ArrayList<>();
        }
        String selectFiled = String.join(",","adminorg.structnumber","structlongnumber"
                ,"adminorg.id");
        DynamicObjectCollection tmpResultColl = HRBaseDaoFactory.getInstance(entityName)
                .queryColl(selectFiled, new QFilter[]{orgTreeFilter, likeQFilter}, null);
        return getTreeOrgTypeStructLongNumber(entityName, tmpResultColl, leafTreeOtClass,otTreeFocusFilter);
    }

    public static QFilter getPermStructLongNumberFilter(AuthorizedOrgResultWithSub permissionModel, String orgIdProperty) {
        // A user without global permission and with no authorized entries gets the always-false
        // condition 1 != 1, so queries built from it return nothing instead of everything.
        if (!permissionModel.isHasAllOrgPerm() && CollectionUtils.isEmpty(permissionModel.getHasPermOrgsWithSub())) {
            return new QFilter("1", "!=", 1);
        }
        // 不包含下级
        List<Long> orgIdWithOutSub = Lists.newArrayList();
        // 包含下级
        AtomicReference<QFilter> structLongNumberFilters = new AtomicReference<>();
        assemblyStructLongNumberFilterInPerm(permissionModel, orgIdWithOutSub, structLongNumberFilters);
        QFilter orgIdWithOutSubFilter = getOrgIdWithSubFilter(orgIdWithOutSub, orgIdProperty);
        QFilter likeQFilter = structLongNumberFilters.get();
        // Combines the two kinds of grant by OR. For example, entries {A!B with subordinates, org
        // 42 without} give structlongnumber like 'A!B%' OR orgIdProperty in (42). It is null only
        // when neither kind exists.
        if (likeQFilter == null && orgIdWithOutSubFilter != null) {
            likeQFilter = orgIdWithOutSubFilter;
        } else if (likeQFilter != null && orgIdWithOutSubFilter != null) {
            likeQFilter.or(orgIdWithOutSubFilter);
        }
        return likeQFilter;
    }

    public static QFilter getOrgIdWithSubFilter(List<Long> orgIdWithOutSub, String orgIdProperty) {
        // Despite the name, it receives the ids of organizations granted without subordinates.
        // Null or empty input returns null, so callers can tell "no direct ids" apart from an
        // empty "in" filter.
        if (!CollectionUtils.isEmpty(orgIdWithOutSub)) {
            return new QFilter(orgIdProperty, "in", orgIdWithOutSub);
        }
        return null;
    }

    public static void assemblyStructLongNumberFilterInPerm(AuthorizedOrgResultWithSub permissionModel,
                                                            List<Long> orgIdWithOutSub, AtomicReference<QFilter> structLongNumberFilters) {
        // Each authorized entry is routed by its containsSub flag. Entries with subordinates go
        // into the shared filter holder, and the rest go into orgIdWithOutSub, which this call
        // fills as an output parameter.
        List<OrgSubInfo> permOrgWithSub = permissionModel.getHasPermOrgsWithSub();
        permOrgWithSub.forEach((adminOrg) -> getPermStructLongNumberLikeAndOutSub(orgIdWithOutSub,
                structLongNumberFilters, adminOrg));
    }

    public static void getPermStructLongNumberLikeAndOutSub(List<Long> orgIdWithOutSub,
                                                            AtomicReference<QFilter> structLongNumberFilters, OrgSubInfo orgSubInfo) {
        String longStructNumber = orgSubInfo.getLongStructNumber();
        // A grant that includes subordinates becomes a prefix match. "A!B" turns into like 'A!B%',
        // which covers A!B itself and every descendant A!B!….
        if (orgSubInfo.isContainsSub()) {
            QFilter structLongNumberFilter =
                    new QFilter("structlongnumber", "like", longStructNumber + "%");
            // The first prefix condition seeds the holder, and later ones are OR-ed into that same
            // QFilter object, so the holder ends up with one combined filter.
            if (null == structLongNumberFilters.get()) {
                structLongNumberFilters.set(structLongNumberFilter);
            } else {
                structLongNumberFilters.get().or(structLongNumberFilter);
            }
        } else {
            // Grants without subordinates match only the organization itself, so its id is
            // collected for an exact "in" condition instead of a prefix.
            orgIdWithOutSub.add(orgSubInfo.getOrgId());
        }

    }

    public static QFilter getOrgAndSubInPermFilter(AuthorizedOrgResultWithSub permissionModel, String orgIdProperty) {
        // 不包含下级
        List<Long> orgIdWithOutSub = Lists.newArrayList();
        // 包含下级
        AtomicReference<QFilter> structLongNumberFilters = new AtomicReference<>();
        // Same assembly as getPermStructLongNumberFilter, without the always-false guard for an
        // empty permission list. When there are no entries of either kind, the result is null.
        assemblyStructLongNumberFilterInPerm(permissionModel, orgIdWithOutSub, structLongNumberFilters);
        QFilter structLongNumberFilter = structLongNumberFilters.get();
        if (ObjectUtils.isEmpty(structLongNumberFilters.get()) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
            return new QFilter(orgIdProperty, "in", orgIdWithOutSub);
        } else if (!ObjectUtils.isEmpty(structLongNumberFilters.get()) && !CollectionUtils.isEmpty(orgIdWithOutSub)) {
            // Prefix grants and direct-id grants are OR-ed, so a row qualifies when it lies under
            // any granted subtree or is one of the directly granted organizations.
            return structLongNumberFilter.or(new QFilter(orgIdProperty, "in", orgIdWithOutSub));
        } else {
            return structLongNumberFilter;
        }
    }


    /**
     * 有全局组织权限则查询当前组织下所有的structLongNumber，没有则查询某些组织下的structLongNumber
     *
     * @param orgTreeModel        多组织tree实体
     * @param orgTreeFilter       多组织树业务过滤条件
     * @param permissionModel     用户当前组织权限
     * @param orgIdProperty       主结构实体的组织
     * @param orderBys            排序规则
     * @return
     */
    public static List<String> getOrgStructLongNumberByPermOrg(OrgTreeModel orgTreeModel, QFilter orgTreeFilter,
                                                               AuthorizedOrgResultWithSub permissionModel, String orgIdProperty, String orderBys) {
        // With global permission no permission filter is built at all: every row passing
        // orgTreeFilter is returned. Otherwise the result is limited to the authorized subtrees
        // and ids.
        String entityName = orgTreeModel.getEntityName();
        if (permissionModel.isHasAllOrgPerm()) {
            return TreeTemplateHelper.getAllPermissionStructLongNumbers(entityName, new QFilter[]{orgTreeFilter},
                    orderBys);
        }
        return TreeTemplateHelper.getPermissionStructLongNumbersWithSub(permissionModel, entityName,
                orgTreeFilter, orgIdProperty, orderBys);
    }

    /**
     * 获取根据组织查询到的共同父节点
     *
     * @param adminStructDyObjs 组织
     * @return 共同父节点structlongnumber
     */
    public static String getParentOrgStructLongNumberByOrgArray(DynamicObject[] adminStructDyObjs) {
        // 去除重复的组织
        Set<String> structLongNumSet = new HashSet<>(4);
        // The HashSet drops rows that share a long number. The list passed on is in hash order,
        // not query order.
        for (DynamicObject adminStructDy : adminStructDyObjs) {
            structLongNumSet.add(adminStructDy.getString("structlongnumber"));
        }
        return OrgTreeUtils.getCommonPrefixStructLongNumber(new ArrayList<>(structLongNumSet));
    }

    /**
     * 封装根节点数据的树形对象
     *
     * @param rootNode     树的根节点
     * @param dyn          树根节点的动态对象
     * @param orgTreeModel 树的model对象
     */
    public static void encapsulateRootOrgTeamNode(TreeNode rootNode, DynamicObject dyn, OrgTreeModel orgTreeModel) {
        // An empty node id or text key on the model falls back to the "id" and "name" fields. dyn
        // must also carry structlongnumber and boid, which are read unconditionally.
        String nodeIdKey = orgTreeModel.getNodeIdKey();
        String nodeTextKey = orgTreeModel.getNodeTextKey();

        rootNode.setId(dyn.getString(StringUtils.isEmpty(nodeIdKey) ? "id" : nodeIdKey));
        rootNode.setText(dyn.getString(StringUtils.isEmpty(nodeTextKey) ? "name" : nodeTextKey));
        rootNode.setLongNumber(dyn.getString("structlongnumber"));
        // The root is marked opened and given a fresh empty children list. Children are then added
        // lazily instead of being carried over from an earlier tree.
        rootNode.setIsOpened(true);
        rootNode.setChildren(new ArrayList<>(16));
        // The node's data holds the boid as a string. getAllOrgBoId and getAllOrgTeamBoId later
        // parse this value with Long.parseLong, so it must stay numeric.
        rootNode.setData(dyn.getString("boid"));
    }

    /**
     * 历史树获取根节点数据
     *
     * @param orgTreeModel    组织树对象
     * @param currentVersionQFilter   当前版本
     * @return
     */
    public static DynamicObject getHisTreeRootMainDynByRootId(OrgTreeModel orgTreeModel, QFilter currentVersionQFilter) {
        // Looks up the main entity row whose boid is the admin root organization from
        // OrgServiceUtil, limited to the supplied version filter.
        String mainEntityFields = "id, name, boid";
        return getHisTreeMainDynByBoid(mainEntityFields, orgTreeModel.getMainEntityName(), OrgServiceUtil.getAdminRootOrgId(),
                currentVersionQFilter);
    }

    public static DynamicObject getHisTreeRootMainDynByRootId(OrgTreeModel orgTreeModel, QFilter currentVersionQFilter,long rootId) {
        // Unlike the overload above, this takes the root boid from the caller and also ANDs the
        // model's org-type filter onto currentVersionQFilter before querying.
        String mainEntityFields = "id, name, boid";
        return getHisTreeMainDynByBoid(mainEntityFields, orgTreeModel.getMainEntityName(), rootId,
                currentVersionQFilter.and(orgTreeModel.getOrgTypeQFilter()));
    }

    public static DynamicObject getHisTreeMainDynByBoid(String mainEntityFields, String mainEntityName, Long boId,
                                                        QFilter hisFilter) {
        // The history filter is ANDed onto the boid condition, so the single row returned is the
        // version of that business object that the filter selects.
        QFilter mainFilter = new QFilter("boid", "=", boId);
        return HRBaseDaoFactory.getInstance(mainEntityName).queryOriginalOne(mainEntityFields, new QFilter[]{mainFilter.and(hisFilter)});
    }

    /**
     * 历史树获取根节点struct实体数据
     *
     * @param structEntityFields struct实体查询的字段
     * @param idFilterProperty   struct实体中组织id的过滤字段
     * @param orgTreeModel       多组织对象
     * @return
     */
    public static DynamicObject getHisTreeRootStructDynByRootId(String structEntityFields, String idFilterProperty,
                                                                OrgTreeModel orgTreeModel, QFilter timeLineQFilter) {
        // Anchors on the admin root organization through the caller-chosen id property, then ANDs
        // the timeline filter so only the struct row valid at the queried date matches.
        QFilter structFilter = new QFilter(idFilterProperty, "=", OrgServiceUtil.getAdminRootOrgId());
        structFilter.and(timeLineQFilter);

        return HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryOriginalOne(structEntityFields, new QFilter[]{structFilter});
    }

    /**
     * 根据权限及组织条件获取历史树的根节点
     *
     * @param structEntityFields     历史struct实体查询的字段
     * @param mainEntityFields       主实体查询的字段
     * @param orgTreeModel           多组织对象
     * @param structLongNumberFilter 组织范围
     * @return
     */
    public static DynamicObject getHisTreeRootDynInPerm(String structEntityFields, String mainEntityFields,
            OrgTreeModel orgTreeModel, QFilter structLongNumberFilter, QFilter structFilter, QFilter orgFilter) {
        // structLongNumberFilter limits rows to the permitted scope and structFilter applies the
        // history and struct conditions. No rows means no root.
        DynamicObjectCollection structDyns = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl(structEntityFields, new QFilter[]{structLongNumberFilter, structFilter}, null);
        if (null == structDyns || structDyns.size() == 0) {
            return null;
        }
        List<String> structLongNumberList = new ArrayList<>(16);
        Map<String, DynamicObject> structIdLongNUmberMap = new HashMap<>(16);
        // Each long number is recorded for the prefix calculation and mapped to its row. If two
        // rows share a long number, the later row replaces the earlier one in the map.
        structDyns.forEach(dyn -> {
            String structLongNumber = dyn.getString("structlongnumber");
            structLongNumberList.add(structLongNumber);
            structIdLongNUmberMap.put(structLongNumber, dyn);
        });

        // 公共父节点的结构层级编码
        String commonPrefixStructLongNumber = OrgTreeUtils.getCommonPrefixStructLongNumber(structLongNumberList);
        if (HRStringUtils.isEmpty(commonPrefixStructLongNumber)) {
            return null;
        }
        // If the common prefix is itself one of the permitted rows, that row is the root and its
        // boid links to the main entity.
        DynamicObject rootNodeStructHisDyn = structIdLongNUmberMap.get(commonPrefixStructLongNumber);
        Long rootNodeBoId = null;
        if (null == rootNodeStructHisDyn) {
            // Otherwise the common ancestor lies outside the permitted rows and is fetched
            // separately with the same structFilter. The first returned row is used, and its "boid"
            // field becomes the key for the main-entity lookup.
            structLongNumberFilter =
                    new QFilter("structlongnumber", "in", commonPrefixStructLongNumber);
            DynamicObjectCollection dynamicObjects = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                    .queryColl(structEntityFields, new QFilter[]{structLongNumberFilter, structFilter}, null);
            if (!ObjectUtils.isEmpty(dynamicObjects)) {
                rootNodeStructHisDyn = dynamicObjects.get(0);
                rootNodeBoId = rootNodeStructHisDyn.getLong("boid");
            }
        } else {
            rootNodeBoId = rootNodeStructHisDyn.getLong("boid");
        }
        DynamicObject hisMainTreeDyn = getHisTreeMainDynByBoid(mainEntityFields, orgTreeModel.getMainEntityName(),
                rootNodeBoId, orgFilter);
        // The struct row's id and name are overwritten with the main entity's values, so the node
        // shows the main entity identity. If the main row is missing, the struct row is returned
        // unchanged.
        if (null != rootNodeStructHisDyn && hisMainTreeDyn != null) {
            rootNodeStructHisDyn.set("id", hisMainTreeDyn.get("id"));
            rootNodeStructHisDyn.set("name", hisMainTreeDyn.get("name"));
        }
        return rootNodeStructHisDyn;
    }

    public static String getStructLongNumberByBoId(Long adminOrgId, OrgTreeModel orgTreeModel, QFilter orgTreeQFilter,
            String filterProperty) {

        // Returns null when no struct row matches both the id property and the tree filter.
        // Callers must handle a missing long number.
        DynamicObject dyn = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName()).queryOne(
                "structlongnumber",
                new QFilter[]{new QFilter(filterProperty, "=", adminOrgId), orgTreeQFilter});
        if (dyn != null) {
            return dyn.getString("structlongnumber");
        }
        return null;

    }

    /**
     * 根据基础组织信息id+struct查询条件
     *
     * @param boIdStr                   基础组织信息id
     * @param structQFilter             struct的查询过滤条件
     * @param mainOrgQFilter            main实体的查询过滤条件
     * @param hisMainBoIdFilterProperty struct获取main实体的字段
     * @param orgTreeModel              多组织对象
     * @return structlongnumber
     */
    public static String getHisStructLongNumberByBoId(String boIdStr, QFilter structQFilter, QFilter mainOrgQFilter,
            String hisMainBoIdFilterProperty, OrgTreeModel orgTreeModel) {
        // boIdStr must parse as a long, or Long.parseLong throws NumberFormatException. It is
        // matched against the main entity's id, and the boid from that row then drives the struct
        // lookup.
        QFilter adminOrgFilter = new QFilter("id", "=", Long.parseLong(boIdStr));

        QFilter[] hisMainFilter = {adminOrgFilter, mainOrgQFilter};
        DynamicObject mainEntityInfo = HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName())
                .queryOne("id, boid", hisMainFilter);
        if (null == mainEntityInfo) {
            return null;
        }
        // 通过历史表的主实体的boid到历史struct实体中获取数据
        QFilter hisMainBoIdFilter =
                new QFilter(hisMainBoIdFilterProperty, "=", mainEntityInfo.get("boid"));
        // 包含orgId的数据dto
        DynamicObject structEntityInfo = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryOne("structlongnumber", new QFilter[]{hisMainBoIdFilter,
                        structQFilter});
        if (null == structEntityInfo) {
            return null;
        }
        return structEntityInfo.getString("structlongnumber");
    }

    /**
     * 组装当前树的子节点
     *
     * @param structDynCols        重组所有搜索到的树形中的节点
     * @param searchParam          当前树
     * @param node                 当前点击的树
     * @param nodeIdPropertyName   节点的ID名称
     * @param parentIdPropertyName 节点的父节点ID名称
     */
    public static void lazyCurTreeNodeChildren(DynamicObjectCollection structDynCols, OrgTreeSearchParam searchParam
            , TreeNode node, String nodeIdPropertyName, String parentIdPropertyName) {

        // The tree view and the rebuilt root come from searchParam, and searchIdVal is the node
        // the search is trying to reveal.
        TreeView treeView = searchParam.getTreeView();
        // 先重组所有存在的节点
        TreeNode parentNode = searchParam.getRootNode();
        // 当前的搜索节点
        Long searchIdVal = searchParam.getSearchIdVal();
        for (DynamicObject dynamicObject : structDynCols) {
            String orgId = dynamicObject.getString(nodeIdPropertyName);
            // Each lookup starts from the node found for the previous row, not from the root.
            // structDynCols must therefore list the path top-down, each row being a descendant of
            // the one before.
            parentNode = OrgTreeUtils.getNode(parentNode, orgId);
            // A node is left as is only when its children are already loaded, it is not the
            // clicked node's parent, and the search target is already within it. Reloading it
            // would discard a branch that already shows the result.
            if (parentNode != null && !ObjectUtils.isEmpty(parentNode.getChildren())
                    && !node.getParentid().equals(orgId) && null != OrgTreeUtils.getNode(parentNode, searchIdVal)) {
                continue;
            }
            // Clearing cached children before the re-query stops stale child nodes from being
            // duplicated with the freshly loaded ones.
            if (parentNode != null && !ObjectUtils.isEmpty(parentNode.getChildren())) {
                // 移除下面的缓存
                parentNode.getChildren().clear();
            }
            String parentId = dynamicObject.getString(parentIdPropertyName);
            // 查询子节点只查询当前节点
            treeView.queryTreeNodeChildren(parentId, orgId);
        }
    }

    /**
     * 懒加载历史树单个树形节点下的所有子节点
     *
     * @param dynCol    历史树查询到的动态对象
     * @param node      历史树当前节点
     * @param parentKey 历史树父节点数据key
     */
    public static void lazyHisTreeNodeChildren(DynamicObjectCollection dynCol, OrgTreeSearchParam searchParam,
            TreeNode node, String parentKey) {
        TreeView treeView = searchParam.getTreeView();
        // 先重组所有存在的节点
        TreeNode parentNode = searchParam.getRootNode();
        // Same top-down walk as lazyCurTreeNodeChildren, using "id" as the node key. It has no
        // search-target check and no clearing, so any node with loaded children other than the
        // clicked node's parent is skipped.
        for (DynamicObject dynamicObject : dynCol) {
            String nodeId = dynamicObject.getString("id");
            parentNode = OrgTreeUtils.getNode(parentNode, nodeId);
            if (parentNode != null && !ObjectUtils.isEmpty(parentNode.getChildren())
                    && !node.getParentid().equals(nodeId)) {
                continue;
            }
            String parentId = dynamicObject.getString(parentKey);
            // 查询子节点只查询当前节点
            treeView.queryTreeNodeChildren(parentId, nodeId);
        }
    }

    /**
     * The query requests no ordering, and sortDynColsOrderBys then sorts the rows in memory by
     * orderBy, so nodes are appended to treeNodes in that order.
     */
    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName, String selectFields,
            String parentFieldName, QFilter[] filters, String orderBy) {
        // 结构实体
        DynamicObjectCollection dynamicObjects =
                (DynamicObjectCollection) HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields, filters,
                        (String) null);
        if (dynamicObjects == null) {
            return;
        }
        // 重新排序OrderBy
        OrgTreeUtils.sortDynColsOrderBys(dynamicObjects, orderBy);
        // Each row becomes a node with parentFieldName as its parent id, "id" as its own id and
        // boid as its data. Rows must therefore include id, name, structlongnumber and boid plus
        // the parent field.
        dynamicObjects.forEach((dynamicObject) -> {
            String boId = dynamicObject.getString("id");
            TreeNode treeNode =
                    new TreeNode(dynamicObject.getString(parentFieldName), boId,
                            dynamicObject.getString("name"));
            treeNode.setLongNumber(dynamicObject.getString("structlongnumber"));
            treeNode.setData(dynamicObject.getString("boid"));
            treeNodes.add(treeNode);
        });
    }

    /**
     * Variant that appends to treeNodes like the overload above, but can take the node id from a
     * different field depending on the tree model.
     */
    public static void assemblyCurTreeSearchNodes(List<TreeNode> treeNodes, String entityName,
            OrgTreeModel orgTreeModel, String selectFields, String parentFieldName, QFilter[] filters, String orderBy) {
        DynamicObjectCollection orgDynCol =
                (DynamicObjectCollection) HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields, filters,
                        (String) null);
        if (orgDynCol == null) {
            return;
        }
        // 重新排序OrderBy
        OrgTreeUtils.sortDynColsOrderBys(orgDynCol, orderBy);
        boolean isResetId = false;
        // Only a history tree viewed at the current date switches node ids to sourcevid, so they
        // line up with the ids the current tree uses. Any other case keeps the row's own id.
        if (orgTreeModel.isHisTree() && orgTreeModel.isCurNowDate()) {
            isResetId = true;
        }
        for (DynamicObject dyn : orgDynCol) {
            String orgId;
            if (isResetId) {
                orgId = dyn.getString("sourcevid");
            } else {
                orgId = dyn.getString("id");
            }
            TreeNode treeNode =
                    new TreeNode(dyn.getString(parentFieldName), orgId, dyn.getString("name"));
            treeNode.setLongNumber(dyn.getString("structlongnumber"));
            treeNode.setData(dyn.getString("boid"));
            treeNodes.add(treeNode);
        }
    }

    public static Map<Long, DynamicObject> getHisMainDynMap(String structEntityName, String mainEntityFields,
            QFilter[] filters) {
        // The query runs against the entity name the caller passes, although the parameter is
        // named for the struct entity.
        DynamicObjectCollection hisMainDynCol =
                (DynamicObjectCollection) HRBaseDaoFactory.getInstance(structEntityName).queryColl(mainEntityFields,
                        filters, (String) null);
        if (hisMainDynCol == null) {
            return new HashMap<>();
        }
        // Keyed by boid. When several rows share a boid, the merge function keeps the first one
        // met, so which version wins depends on query order.
        return hisMainDynCol.stream().collect(Collectors.toMap(dyn -> {
            return dyn.getLong("boid");
        }, (dyn) -> {
            return dyn;
        }, (k1, k2) -> {
            return k1;
        }));
    }

    public static DynamicObject getMainDynByVidAndCommonFilter(String mainEntityName, QFilter orgEnableFilter,
            QFilter dataStatusAndBsedFilter, Long vid) {
        String selectFields = "id,boid";
        // Despite the parameter name vid, it is compared against the main entity's id. Only id and
        // boid are fetched, and the row must also pass the enable and data-status filters.
        QFilter boIdFilter = new QFilter("id", "=", vid);
        return (DynamicObject) HRBaseDaoFactory.getInstance(mainEntityName).queryOriginalOne(selectFields,
                        new QFilter[]{boIdFilter, orgEnableFilter, dataStatusAndBsedFilter});
    }

    /**
     * Same id lookup as the overload above, without the enable and data-status filters, so a
     * disabled or out-of-status row can still be returned.
     */
    public static DynamicObject getMainDynByVidAndCommonFilter(String mainEntityName, Long vid) {
        String selectFields = "id,boid";
        QFilter idFilter = new QFilter("id", "=", vid);
        return (DynamicObject) HRBaseDaoFactory.getInstance(mainEntityName).queryOriginalOne(selectFields,
                        new QFilter[]{idFilter});
    }

    public static Map<Long, DynamicObject> getHisMainOrgMap(Set<Long> orgBoIdSet, QFilter orgEnableFilter,
            QFilter dataStatusAndBsedFilter, OrgTreeModel orgTreeModel) {
        // Fetches the main rows for the given boids. Duplicate boids are collapsed the same way as
        // in getHisMainDynMap, keeping the first row.
        String selectProperties = "id, name, boid, enable";
        DynamicObjectCollection hisMainDyns =
                getHisMainOrgDynCol(orgBoIdSet, selectProperties, orgEnableFilter, dataStatusAndBsedFilter, orgTreeModel);
        return hisMainDyns.stream().collect(Collectors.toMap(dyn -> {
            return dyn.getLong("boid");
        }, dyn -> {
            return dyn;
        }, (k1, k2) -> {
            return k1;
        }));
    }

    private static DynamicObjectCollection getHisMainOrgDynCol(Set<Long> orgBoIdSet, String selectProperties,
                                                               QFilter orgEnableFilter, QFilter dataStatusAndBsedFilter, OrgTreeModel orgTreeModel) {
        // The "in" condition takes the whole boid set, so an empty set is passed through unchanged
        // to the query layer.
        QFilter mainFilter = new QFilter("boid", "in", orgBoIdSet);
        QFilter[] filters = new QFilter[]{mainFilter, orgEnableFilter, dataStatusAndBsedFilter};
        return (DynamicObjectCollection) HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName()).queryColl(selectProperties, filters, null);
    }

    public static List<Long> getAllOrgBoId(ITreeModel treeModel, OrgTreeModel orgTreeModel,
            AuthorizedOrgResultWithSub permOrgResultWithSub, Map<String, Boolean> orgSubStructLongNumberPermMap,
            QFilter orgTreeFilter, String orgIdProperty, boolean isDefDirectlySubOrg, String dynParentProperty) {
        logger.info(
                "TreeTemplateHelper.getAllOrgBoId start, orgTreeModel={}, orgTreeFilter={}, orgIdProperty={}",
                orgTreeModel, orgTreeFilter.getValue());
        // startTime feeds the cost figure logged at the end of the permission-filtered path.
        long startTime = System.currentTimeMillis();
        List<Long> list = new ArrayList<>(16);
        // The clicked node id is resolved against the current tree root. A missing node id, a node
        // not in the tree, or a node without boid data all give an empty list.
        Object currentNodeId = treeModel.getCurrentNodeId();
        if (currentNodeId == null) {
            return list;
        }
        String curNodeIdStr = currentNodeId.toString();
        TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), curNodeIdStr);
        if (treeNode == null) {
            logger.info("TreeTemplateHelper.getAllOrgBoId, rootNode is null");
            return list;
        }
        if (treeNode.getData() == null) {
            logger.info("TreeTemplateHelper.getAllOrgBoId, treeNode.getData() is null,treeNode={}", SerializationUtils
                    .toJsonString(treeNode));
            return list;
        }
        // The node data is the boid string stored by encapsulateRootOrgTeamNode or
        // assemblyCurTreeSearchNodes, and curLongNumber is the prefix that scopes the descendant
        // query.
        long orgBoId = Long.parseLong(treeNode.getData().toString());
        String curLongNumber = treeNode.getLongNumber();
        // Without include-child the result is the node alone, plus its direct children when
        // isDefDirectlySubOrg is set, so no prefix query is made.
        if (!orgTreeModel.isIncludeChild()) {
            return getNotIncludeChildIdList(orgTreeModel, permOrgResultWithSub, orgSubStructLongNumberPermMap,
                    treeNode, orgTreeFilter, orgIdProperty, isDefDirectlySubOrg, dynParentProperty);
        }
        logger.info("TreeTemplateHelper.getAllOrgBoId,orgBoId={}, curLongNumber={}", orgBoId,
                curLongNumber);
        // Permission filtering applies only when the model asks for it and the user lacks global
        // permission. Otherwise every descendant under curLongNumber that passes orgTreeFilter is
        // returned.
        if (orgTreeModel.isFilterTreePerm() && !permOrgResultWithSub.isHasAllOrgPerm()) {
            return getHasOrgPermId(orgTreeModel, permOrgResultWithSub, orgTreeFilter, orgIdProperty,
                    startTime, curLongNumber);
        } else {
            return getHasAllOrgPerm(orgTreeModel, orgTreeFilter, orgIdProperty, list, orgBoId,
                    curLongNumber);
        }
    }

    /**
     * 获取选中节点的节点id
     *
     * @param treeModel 树模型
     * @return
     */
    public static List<Long> getAllOrgTeamBoId(ITreeModel treeModel, OrgTreeModel orgTreeModel,
            AuthorizedOrgTeamResult permOrgTeamResult, Set<Long> hasPermOrgTeamIdSet, QFilter orgTreeFilter,
            boolean isDefDirectlySubOrg, String dynParentProperty, List<Long> orgTreeListClassify) {
        logger.info("TreeTemplateHelper.getAllOrgTeamBoId start, orgTreeModel={}, orgTreeFilter={}, orgIdProperty={}",
                orgTreeModel, orgTreeFilter.getValue());
        long startTime = System.currentTimeMillis();
        List<Long> list = new ArrayList<>(16);
        // Same node resolution as getAllOrgBoId: a missing node id, a node not in the tree, or a
        // node without boid data gives an empty list.
        Object currentNodeId = treeModel.getCurrentNodeId();
        if (currentNodeId == null) {
            return list;
        }
        String curNodeIdStr = currentNodeId.toString();
        TreeNode treeNode = OrgTreeUtils.getNode(treeModel.getRoot(), curNodeIdStr);
        if (treeNode == null) {
            logger.info("TreeTemplateHelper.getAllOrgTeamBoId, rootNode is null");
            return list;
        }
        if (treeNode.getData() == null) {
            logger.info("TreeTemplateHelper.getAllOrgTeamBoId, treeNode.getData() is null,treeNode={}",
                    SerializationUtils.toJsonString(treeNode));
            return list;
        }
        long orgBoId = Long.parseLong(treeNode.getData().toString());
        String curLongNumber = treeNode.getLongNumber();
        logger.info("getNotIncludeChildOrgTeamId,orgBoId={}", orgBoId);
        // The clicked organization's otclassify is stored on the model before branching.
        // getNotIncludeChildOrgTeamId reads it back through getCurTreeOtClassify, so this lookup
        // must run first.
        DynamicObject cunMainDyn = HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName())
                .queryOne("otclassify.id", orgBoId);
        if (cunMainDyn != null) {
            orgTreeModel.setCurTreeOtClassify(cunMainDyn.getLong("otclassify.id"));
        }
        if (!orgTreeModel.isIncludeChild()) {
            return getNotIncludeChildOrgTeamId(orgTreeModel, permOrgTeamResult, hasPermOrgTeamIdSet, treeNode,
                    orgTreeFilter, isDefDirectlySubOrg, dynParentProperty, orgTreeListClassify);
        }
        logger.info("TreeTemplateHelper.getAllOrgTeamBoId,orgBoId={}, curLongNumber={}", orgBoId, curLongNumber);
        // The returned filter is not kept; the dimension condition is expected to be carried by
        // orgTreeFilter itself for both branches below.
        orgTreeFilter.and(new QFilter("adminorg.otclassify", "in",
                orgTreeModel.getListOtClassify()));
        if (orgTreeModel.isFilterTreePerm() && !permOrgTeamResult.isHasAllOrgPerm()) {
            return getHasOrgPermOrgTeamId(orgTreeModel, hasPermOrgTeamIdSet, orgTreeFilter, startTime,
                    curLongNumber, orgTreeListClassify);
        } else {
            return getHasAllOrgTeamPerm(orgTreeModel, orgTreeFilter, "adminorg.boid", list, orgBoId,
                    curLongNumber, orgTreeListClassify);
        }
    }

    private static List<Long> getNotIncludeChildIdList(OrgTreeModel orgTreeModel,
            AuthorizedOrgResultWithSub permOrgResultWithSub, Map<String, Boolean> orgSubStructLongNumberPermMap,
            TreeNode treeNode, QFilter orgTreeFilter, String orgIdProperty, boolean isDefDirectlySubOrg,
            String dynParentProperty) {
        List<Long> list = new ArrayList<>(16);
        // Like the caller, it parses the node's boid from its data string; the node was already
        // checked for non-null data.
        Long orgBoId = Long.parseLong(treeNode.getData().toString());
        if (orgTreeModel.isFilterTreePerm() && !permOrgResultWithSub.isHasAllOrgPerm()) {
            // Without the map of permitted long numbers, nothing can be proven permitted, so an
            // empty list is returned.
            if (orgSubStructLongNumberPermMap == null) {
                return list;
            }
            String curLongNumber = treeNode.getLongNumber();
            List<Long> retList = getNotIncludeChildIdInPerm(orgSubStructLongNumberPermMap, list, orgBoId, curLongNumber);
            if (!isDefDirectlySubOrg) {
                return retList;
            }
            // Permitted direct children come first and the clicked node, if permitted, is appended
            // after them.
            List<Long> retData = getDefDirectlySubOrgList(orgTreeModel, permOrgResultWithSub, orgTreeFilter,
                    orgIdProperty, dynParentProperty, orgBoId);
            retData.addAll(retList);
            return retData;
        } else {
            // With global or unfiltered permission, the clicked node is always included. Direct
            // children are then added from a query on the parent property, with no permission
            // check.
            list.add(orgBoId);
            if (!isDefDirectlySubOrg) {
                return list;
            }
            QFilter parentFilter = new QFilter(dynParentProperty, "=", orgBoId);
            DynamicObjectCollection dynCol =
                    HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName()).queryColl(orgIdProperty, new QFilter[]{parentFilter, orgTreeFilter,orgTreeModel.getOrgTypeQFilter()}, null);
            List<Long> queryRetIdList = dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
            list.addAll(queryRetIdList);
            return list;
        }
    }

    private static List<Long> getNotIncludeChildOrgTeamId(OrgTreeModel orgTreeModel,
                                                          AuthorizedOrgTeamResult permOrgTeamResult, Set<Long> hasPermOrgTeamIdSet, TreeNode treeNode,
                                                          QFilter orgTreeFilter, boolean isDefDirectlySubOrg, String dynParentProperty,
                                                          List<Long> orgTreeListClassify) {
        Long orgBoId = Long.parseLong(treeNode.getData().toString());
        List<Long> list = new ArrayList<>(16);
        if (orgTreeModel.isFilterTreePerm() && !permOrgTeamResult.isHasAllOrgPerm()) {
            // The clicked org-team is included only when its boid is in the permitted set and its
            // stored otclassify is one of the tree's dimensions.
            if (hasPermOrgTeamIdSet.contains(orgBoId)) {
                addOrgBoId(orgTreeListClassify, orgBoId, orgTreeModel.getCurTreeOtClassify(),
                        list);
            }
            if (!isDefDirectlySubOrg) {
                return list;
            }
            List<Long> retData =
                    getDefDirectlySubOrgTeam(orgTreeModel, hasPermOrgTeamIdSet, orgTreeFilter, dynParentProperty,
                            orgBoId, orgTreeListClassify);
            // Permitted direct children first, then the clicked node if it qualified, matching the
            // order in getNotIncludeChildIdList.
            retData.addAll(list);
            return retData;
        } else {
            // Even without permission filtering, the clicked node is subject to the dimension
            // check in addOrgBoId. Its children are limited by the dimension filter in the query
            // below.
            addOrgBoId(orgTreeListClassify, orgBoId, orgTreeModel.getCurTreeOtClassify(),
                    list);
            if (!isDefDirectlySubOrg) {
                return list;
            }
            QFilter parentFilter = new QFilter(dynParentProperty, "=", orgBoId);
            DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                    .queryColl("adminorg.boid", new QFilter[]{parentFilter, orgTreeFilter,
                            getOtClassifyFilter(orgTreeListClassify),orgTreeModel.getOrgTypeQFilter()}, null);
            List<Long> queryRetIdList =
                    dynCol.stream().map(dyn -> dyn.getLong("adminorg.boid")).collect(Collectors.toList());
            list.addAll(queryRetIdList);
            return list;
        }
    }

    private static QFilter getOtClassifyFilter(List<Long> orgTeamTreeListClassify) {
        // Matches rows whose admin org classify id is in the tree's dimension list.
        return new QFilter("adminorg.otclassify.id", "in",
                orgTeamTreeListClassify);
    }

    private static void addOrgBoId(List<Long> OrgTreeListClassify, Long orgBoId, Long curOtClassify,
            List<Long> list) {
        // A null curOtClassify is possible when the main row was not found in getAllOrgTeamBoId.
        // The node is then added only if the list itself contains null.
        if (OrgTreeListClassify.contains(curOtClassify)) {
            list.add(orgBoId);
        }
    }

    private static List<Long> getHasOrgPermId(OrgTreeModel orgTreeModel,
            AuthorizedOrgResultWithSub permOrgResultWithSub, QFilter orgTreeFilter, String orgIdProperty,
            long startTime, String curLongNumber) {
        // Restricts the scope to authorized organizations and then to the clicked subtree. For
        // example, curLongNumber "A!B" adds like 'A!B%', so only permitted rows at or below A!B
        // remain.
        QFilter longNumberAndOrgIdFilterInPerm = getOrgAndSubInPermFilter(permOrgResultWithSub, orgIdProperty);
        longNumberAndOrgIdFilterInPerm = andLikeLongNumberFilter(longNumberAndOrgIdFilterInPerm,
                curLongNumber);
        DynamicObjectCollection dynCol =
                HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName()).queryColl(orgIdProperty, new QFilter[]{longNumberAndOrgIdFilterInPerm, orgTreeFilter}, null);
        if (dynCol == null) {
            return Lists.newArrayList();
        }
        List<Long> retData = dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
        logger.info("TreeTemplateHelper.getAllOrgBoId end, cost={}ms,retData.size={}",
                System.currentTimeMillis() - startTime, retData);
        return retData;
    }

    private static QFilter andLikeLongNumberFilter(QFilter filter, String curLongNumber) {
        // A null permission filter, possible from getOrgAndSubInPermFilter, is replaced by the
        // prefix condition alone rather than ANDed onto null.
        if (filter == null) {
            return new QFilter("structlongnumber", "like", curLongNumber + "%");
        }
        return filter.and(
                new QFilter("structlongnumber", "like", curLongNumber + "%"));
    }

    private static List<Long> getHasOrgPermOrgTeamId(OrgTreeModel orgTreeModel, Set<Long> hasPermOrgTeamIdSet,
            QFilter orgTreeFilter, long startTime, String curLongNumber, List<Long> orgTreeListClassify) {
        // Permission here is the explicit set of org-team boids, not prefix grants. Intersecting
        // it with the clicked node's prefix keeps permitted teams inside that subtree.
        QFilter orgTeamFilter = new QFilter("adminorg.boid", "in", hasPermOrgTeamIdSet);
        orgTeamFilter = andLikeLongNumberFilter(orgTeamFilter, curLongNumber);
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl("adminorg.boid",
                        new QFilter[]{orgTeamFilter, orgTreeFilter, getOtClassifyFilter(orgTreeListClassify),
                                orgTreeModel.getOrgTypeQFilter()}, null);
        if (dynCol == null) {
            return Lists.newArrayList();
        }
        List<Long> retData = dynCol.stream().map(dyn -> dyn.getLong("adminorg.boid"))
                .collect(Collectors.toList());
        logger.info("TreeTemplateHelper.getHasOrgPermOrgTeamId end, cost={}ms,retData.size={}",
                System.currentTimeMillis() - startTime, retData);
        return retData;
    }

    private static List<Long> getNotIncludeChildIdInPerm(Map<String, Boolean> orgSubStructLongNumberPermMap,
            List<Long> list, long orgBoId,
            String curLongNumber) {
        // An exact match on the node's own long number means it was granted directly, whatever its
        // containsSub flag.
        if (orgSubStructLongNumberPermMap.get(curLongNumber) != null) {
            list.add(orgBoId);
            return list;
        }
        // Otherwise an ancestor grant counts only if it includes subordinates. For example,
        // {"A!B": true} admits "A!B!C", but {"A!B": false} does not, and the first such match ends
        // the search.
        for (Map.Entry<String, Boolean> entry : orgSubStructLongNumberPermMap.entrySet()) {
            String structLongNumber = entry.getKey();
            Boolean isContainSub = entry.getValue();
            if (curLongNumber.startsWith(structLongNumber) && isContainSub) {
                list.add(orgBoId);
                break;
            }
        }
        return list;
    }

    private static List<Long> getDefDirectlySubOrgList(OrgTreeModel orgTreeModel,
            AuthorizedOrgResultWithSub permOrgResultWithSub, QFilter orgTreeFilter, String orgIdProperty,
            String dynParentProperty, long orgBoId) {
        // The permission filter is narrowed to rows whose parent property equals the clicked boid,
        // so only permitted direct children are returned, not deeper descendants.
        QFilter longNumberAndOrgIdFilterInPerm = getOrgAndSubInPermFilter(permOrgResultWithSub, orgIdProperty);
        longNumberAndOrgIdFilterInPerm = longNumberAndOrgIdFilterInPerm.and(
                new QFilter(dynParentProperty, "=", orgBoId));
        DynamicObjectCollection dynCol =
                HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName()).queryColl(orgIdProperty, new QFilter[]{longNumberAndOrgIdFilterInPerm,
                        orgTreeFilter,orgTreeModel.getOrgTypeQFilter()}, null);
        return dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
    }

    private static List<Long> getDefDirectlySubOrgTeam(OrgTreeModel orgTreeModel, Set<Long> hasPermOrgTeamIdSet,
            QFilter orgTreeFilter, String dynParentProperty, long orgBoId, List<Long> orgTreeListClassify) {
        // Direct children of the clicked team that are in the permitted set, further limited to
        // the tree's dimensions and org type.
        QFilter orgTeamFilter = new QFilter("adminorg.boid", "in", hasPermOrgTeamIdSet);
        orgTeamFilter.and(new QFilter(dynParentProperty, "=", orgBoId));
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryColl("adminorg.boid",
                        new QFilter[]{orgTeamFilter, orgTreeFilter,
                                getOtClassifyFilter(orgTreeListClassify),orgTreeModel.getOrgTypeQFilter()}, null);
        return dynCol.stream().map(dyn -> dyn.getLong("adminorg.boid"))
                .collect(Collectors.toList());
    }

    private static List<Long> getHasAllOrgTeamPerm(OrgTreeModel orgTreeModel, QFilter orgTreeFilter,
            String orgIdProperty, List<Long> list, long orgBoId, String curLongNumber, List<Long> orgTreeListClassify) {
        // A prefix match on the clicked node's long number returns the node and all its
        // descendants in the tree's dimensions.
        QFilter structLongNumberFilter =
                new QFilter("structlongnumber", "like", curLongNumber + "%");
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName()).queryColl(orgIdProperty, new QFilter[]{structLongNumberFilter,
                orgTreeFilter, getOtClassifyFilter(orgTreeListClassify),orgTreeModel.getOrgTypeQFilter()}, null);
        if (dynCol == null) {
            return list;
        }
        return dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
    }

    private static List<Long> getHasAllOrgPerm(OrgTreeModel orgTreeModel, QFilter orgTreeFilter, String orgIdProperty,
            List<Long> list, long orgBoId, String curLongNumber) {
        // Returns the clicked node and all descendants passing orgTreeFilter. If the query result
        // is null, it falls back to the clicked boid alone.
        QFilter structLongNumberFilter =
                new QFilter("structlongnumber", "like", curLongNumber + "%");
        DynamicObjectCollection dynCol = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName()).queryColl(orgIdProperty, new QFilter[]{structLongNumberFilter, orgTreeFilter},
                null);
        if (dynCol == null) {
            list.add(orgBoId);
            return list;
        }
        return dynCol.stream().map(dyn -> dyn.getLong(orgIdProperty)).collect(Collectors.toList());
    }


    public static DynamicObjectCollection getHisAdminOrgDynCol (StringBuilder sqlStr,
                                                                List<Object> paramList, String algoKey) {
        // Runs raw SQL on the "hr" route. paramList supplies positional parameters in the order
        // their placeholders appear in sqlStr.
        logger.info("AdminOrgTreeListTemplate.getHisAdminOrgDynCol begin, algoKey={}, paramList={}", algoKey, paramList);
        long startTime = System.currentTimeMillis();
        ORM orm = ORM.create();
        // Try-with-resources closes the DataSet once it has been copied into a plain
        // DynamicObjectCollection, so the returned collection does not depend on the open result
        // set.
        try (DataSet rs = HRDBUtil.queryDataSet(algoKey, new DBRoute("hr"), sqlStr.toString(),
                paramList.toArray());) {
            DynamicObjectCollection retDynCol = orm.toPlainDynamicObjectCollection(rs);
            logger.info("AdminOrgTreeListTemplate.getHisAdminOrgDynCol end, cost={} ms,retDynCol.size={}",
                    System.currentTimeMillis() - startTime, retDynCol.size());
            return retDynCol;
        }
    }

    /**
     * 获取此次树对于维度的structLongNumber
     * @param entityName      维度数据实体名称
     * @param structDynCol    维度数据
     * @param leafTreeOtClassify 当前的树据维度
     * @param otTreeFocusFilter 重点关注维度的过滤条件
     * @return struct结构树对应维度的structLongNumber
     */
    public static List<String> getTreeOrgTypeStructLongNumber(String entityName, DynamicObjectCollection structDynCol,
                                                              Set<Long> leafTreeOtClassify, QFilter otTreeFocusFilter) {
        logger.info("getTreeOrgTypeStructLongNumber, structDynCol.size={}", structDynCol.size());
        // With no dimension restriction, the permitted long numbers are returned as queried.
        if (leafTreeOtClassify == null || leafTreeOtClassify.size() == 0) {
            return (List)structDynCol.stream().map((dyn) -> {
                return dyn.getString("structlongnumber");
            }).collect(Collectors.toList());
        } else {
            List retList;
            // With exactly one dimension, every ancestor of each permitted node is added when it
            // passes otTreeFocusFilter. The tree can then show the path from the root down to each
            // permitted node.
            if (leafTreeOtClassify.size() == 1) {
                Set<String> structNumberSet = new HashSet (structDynCol.size());
                Set<String> curLongNumberSet = new HashSet(structDynCol.size());
                structDynCol.forEach((dyn) -> {
                    String longNumber = dyn.getString("structlongnumber");
                    // Each long number must contain "!", since substring with an index of -1
                    // throws. For "A!B!C", endIdx is 3, the prefix is "A!B" and the ancestor
                    // struct numbers A and B are collected.
                    int endIdx = longNumber.lastIndexOf("!");
                    String newLongNumber = longNumber.substring(0, endIdx);
                    String[] split = newLongNumber.split("!");
                    Collections.addAll(structNumberSet, split);
                    curLongNumberSet.add(longNumber);
                });
                QFilter structNumberFilter = new QFilter("adminorg.structnumber", "in", structNumberSet);
                String selectFiled = String.join(",","structlongnumber","adminorg.id");
                DynamicObjectCollection structLNBDynCol =
                        HRBaseDaoFactory.getInstance(entityName).queryColl(selectFiled,
                                new QFilter[]{structNumberFilter, otTreeFocusFilter}, null);
                Set<String> longNumberSet = (Set)structLNBDynCol.stream().map((dyn) -> {
                    return dyn.getString("structlongnumber");
                }).collect(Collectors.toSet());
                // The permitted nodes' own long numbers are merged back in, and the Set removes
                // duplicates. The returned order is therefore hash order, not query order.
                longNumberSet.addAll(curLongNumberSet);
                retList = new ArrayList(longNumberSet);
            } else {
                // With several dimensions, the list is returned as queried without ancestor
                // expansion.
                retList = (List)structDynCol.stream().map((dyn) -> {
                    return dyn.getString("structlongnumber");
                }).collect(Collectors.toList());
            }

            logger.info("getTreeOrgTypeStructLongNumber, retList.size={}", retList.size());
            return retList;
        }
    }

    public static QFilter getOTClassifyFilter(QFilter dataStatusAndBSedFilter, QFilter orgEnableFilter,
            List<Long> otTreeFocusList) {
        // filter is the same object as dataStatusAndBSedFilter, not a copy. The caller receives
        // back its own argument with the enable and dimension conditions attached.
        QFilter filter = dataStatusAndBSedFilter;
        Set<Long> otTreeFocus = new HashSet<>(otTreeFocusList);
        filter.and(orgEnableFilter).and(new QFilter("adminorg.otclassify", "in", otTreeFocus));
        return filter;
    }

    /**
     * 初始化，清除根元素和最小概括组织的缓存数据
     *
     * @param pageCache 页面缓存
     */
    public static void removeRootAndStructLongNumberCache(IPageCache pageCache) {
        // The keys removed here are the same ones that buildVirtualNodeClickFilter and other tree
        // code read, so it must run before a tree is rebuilt to avoid reusing an earlier load's
        // roots and permission lists.
        pageCache.remove("all_struct_long_number_in_perm");
        // 根节点
        pageCache.remove("org_root_node");
        // 当前权限下所有组织的structLongNumber
        pageCache.remove("all_struct_long_number");
        // 权限组织
        pageCache.remove("perm_org_result_withsub");
        pageCache.remove("perm_org_result");
        // (默认组织树)有权限的组织
        pageCache.remove("all_conditional_org");
        // (默认组织树)没有权限的组织当前组织，下级有权限
        pageCache.remove("do_not_have_parent_org_structlongnumber");
        // (默认组织树)权限组织的共同公共父节点
        pageCache.remove("common_prefix_struct_long_number");
        // (默认组织树)权限组织的共同公共父节点
        pageCache.remove("common_prefix_struct_long_number");
        // 组织团队树权限组织梳理缓存
        pageCache.remove("CACHE_PERM_ORG_TEAM_RESULT");
        // 组织团队权限组织长编码
        pageCache.remove("CACHE_PERM_ORG_TEAM_LONG_NUMBER");
        // 重置历史树当前版本标识
        pageCache.remove("CACHE_PERM_RESET_HIS_TREE_MARK");
        // 权限组织id
        pageCache.remove("permorgids");
    }

    public static LocalDate date2LocalDate(Date date) {
        if (date != null) {
            // Converts through the JVM's default zone, so the resulting calendar day follows
            // server time. A null date gives today's date.
            ZonedDateTime zoneDateTime = date.toInstant().atZone(ZoneId.systemDefault());
            return zoneDateTime.toLocalDate();
        } else {
            return LocalDate.now();
        }
    }

    /**
     * 没有上级构建虚拟节点
     *
     * @param pageCache 页面缓存
     * @return
     */
    public static QFilter buildVirtualNodeClickFilter(IPageCache pageCache, boolean isInCludeChild) {
        // Reads the organization list and the long-number set that the tree build leaves in the
        // page cache. If the list is absent, it returns a filter on id -1 instead of an
        // unrestricted one.
        String conditionalOrgIdStr = pageCache.get("all_conditional_org");
        if (conditionalOrgIdStr == null) {
            return new QFilter("id", "=", -1);
        }
        if (isInCludeChild) {
            // With include-child, the click matches every cached conditional organization by boid.
            List<Long> conditionalOrgIds = SerializationUtils.fromJsonString(conditionalOrgIdStr, List.class);
            return new QFilter("boid", "in", conditionalOrgIds);
        } else {
            String doNotHaveParentOrgStructLongNumberStr =
                    pageCache.get("do_not_have_parent_org_structlongnumber");
            // Without include-child, it matches by structnumber against the cached set of
            // organizations whose parent is not shown.
            Set<String> doNotHaveParentOrgStructLongNumber =
                    SerializationUtils.fromJsonString(doNotHaveParentOrgStructLongNumberStr, Set.class);
            return new QFilter("structnumber", "in", doNotHaveParentOrgStructLongNumber);
        }
    }

    public static QFilter getHisCommonQFilter(Date queryDate) {
        // Selects versions flagged iscurrentversion "0" with datastatus "1" or "2" whose
        // bsed..bsled window, both ends inclusive, contains queryDate.
        QFilter filter = new QFilter("iscurrentversion", "=", "0");
        filter.and("datastatus", "in", Arrays.asList("1",
                "2"));
        filter.and("bsed", "<=", queryDate);
        filter.and("bsled", ">=", queryDate);
        return filter;
    }

    public static QFilter getHisTimeLineQFilter(Date queryDate) {
        // Struct rows valid on queryDate: startdate on or before it and enddate on or after it,
        // both inclusive.
        QFilter filter = new QFilter("startdate", "<=", queryDate);
        filter.and("enddate", ">=", queryDate);
        return filter;
    }

    /**
     * 通过树或者下拉树搜索的值，构建出对应的根节点的struct
     *
     * @param commonParentStructLongNumber struct实体的序列编码
     * @param structEntityFields           struct实体的字段
     * @param idFilterProperty             获取main实体的字段
     * @param orgTreeModel                 组织树模型
     * @param queryDate                    查询日期
     * @return DynamicObject struct实体动态对象
     */
    public static DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber,
            String structEntityFields, String idFilterProperty, OrgTreeModel orgTreeModel, Date queryDate) {
        // Delegates with no extra struct filter, so only the id link, timeline and org-type
        // filters apply.
        return getRootDynamicObjectByCommonParentSLN(commonParentStructLongNumber, structEntityFields, idFilterProperty,
                orgTreeModel, queryDate, null);
    }

    public static DynamicObject getRootDynamicObjectByCommonParentSLN(String commonParentStructLongNumber,
            String structEntityFields, String idFilterProperty, OrgTreeModel orgTreeModel, Date queryDate,
            QFilter structProjectQFilter) {
        QFilter structNumberFilter;
        // A long number longer than TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH has several
        // segments, and only the last one identifies the node. For example, "A!B!C" gives
        // structnumber "C". Shorter values are used whole.
        if (commonParentStructLongNumber.length() > TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH.intValue()) {
            String[] split = commonParentStructLongNumber.split("!");
            structNumberFilter = new QFilter("structnumber", "=", split[split.length - 1]);
        } else {
            structNumberFilter = new QFilter("structnumber", "=", commonParentStructLongNumber);
        }
        // The main entity is found by structnumber, version filter and org type. Its boid then
        // links to the struct entity through idFilterProperty.
        QFilter hisFilter = getHisCommonQFilter(queryDate);

        DynamicObject mainEntityInfo =
                HRBaseDaoFactory.getInstance(orgTreeModel.getMainEntityName()).queryOriginalOne("id,name,boid",
                        new QFilter[]{structNumberFilter, hisFilter,orgTreeModel.getOrgTypeQFilter()});
        if (mainEntityInfo == null) {
            return null;
        }
        QFilter structFilter = new QFilter(idFilterProperty, "=", mainEntityInfo.getLong("boid"));
        if (structProjectQFilter != null) {
            structFilter.and(structProjectQFilter);
        }
        // The struct side uses the start and end date timeline instead of the main entity's
        // version filter, since the two entities carry different validity fields.
        hisFilter = getHisTimeLineQFilter(queryDate);
        DynamicObject structEntityInfo = HRBaseDaoFactory.getInstance(orgTreeModel.getEntityName())
                .queryOriginalOne(structEntityFields, new QFilter[]{structFilter, hisFilter,orgTreeModel.getOrgTypeQFilter()});
        if (structEntityInfo == null) {
            return null;
        }
        // The struct row takes the main row's id and name, the same way getHisTreeRootDynInPerm
        // does, so either root lookup gives the caller the same shape.
        structEntityInfo.set("id", mainEntityInfo.get("id"));
        structEntityInfo.set("name", mainEntityInfo.get("name"));
        return structEntityInfo;
    }

    public static HasPermOrgResult getHRPermOrg(long userId, String orgViewType, String appId, String entityNumber,
            String permId) {
        // Passes the caller's arguments straight to PermissionServiceHelper.getAllPermOrgs, with
        // its final flag fixed to false.
        return PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNumber, permId, false);
    }


    public static void getHisPermStructLongNumberLikeAndOutSub(AuthorizedOrgResultWithSub permOrgResultWithSub,
                                                                    List<Long> orgIdWithOutSub, List<String> structLongNumberList) {
        // Splits grants the same way as getPermStructLongNumberLikeAndOutSub, but produces raw
        // LIKE patterns as strings, for example "A!B" becomes "A!B%". Both lists are filled as
        // output parameters.
        List<OrgSubInfo> permOrgWithSub = permOrgResultWithSub.getHasPermOrgsWithSub();
        for (OrgSubInfo subInfo : permOrgWithSub) {
            String longStructNumber = subInfo.getLongStructNumber();
            if (subInfo.isContainsSub()) {
                structLongNumberList.add(longStructNumber + "%");
            } else {
                orgIdWithOutSub.add(subInfo.getOrgId());
            }
        }
    }
}
