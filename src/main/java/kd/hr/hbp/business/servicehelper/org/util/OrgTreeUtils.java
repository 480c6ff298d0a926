/*
 * Works on organisation structure long numbers, which are segments joined by "!", and on the tree
 * nodes and SQL fragments built from them. The long-number helpers find a common ancestor prefix
 * or collect the descendant segment numbers under one long number, either one level deep, a set
 * number of levels deep, or all levels deep. The history variant first queries the permitted
 * organisations and their long numbers, then runs the same layer logic on them. The tree helpers
 * link a flat node list into parents and children, find nodes, and expand a node's ancestors. The
 * rest builds and rewrites sort strings, sorts query results in memory, and appends placeholder
 * and enable-flag clauses to SQL that the caller binds itself.
 */
package kd.hr.hbp.business.servicehelper.org.util;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.org.TreeTemplateHelper;
import kd.hr.hbp.common.constants.org.OrgTreeSearchParam;
import kd.hr.hbp.common.constants.org.TreeTemplateConstants;
import kd.hr.hbp.common.model.AuthorizedOrgResultWithSub;

import org.apache.commons.compress.utils.Lists;

/**
 * Description: 组织查询工具类
 */
public class OrgTreeUtils {

    private static final Log LOGGER = LogFactory.getLog(OrgTreeUtils.class);

    /**
     * 获取共同的前缀结构长编码
     * @param structLongNumbers
     * @return
     */
    public static String getCommonPrefixStructLongNumber(List<String> structLongNumbers) {
        // A null or empty list has no common prefix, so null is returned rather than an empty
        // string.
        if (CollectionUtils.isEmpty(structLongNumbers)) {
            return null;
        }

        String prefix = "";
        // Starting from the lexicographically smallest entry, the prefix can only shrink. For
        // example, "a!b!c" and "a!b!d" start from "a!b!c", and the second entry cuts it back to
        // "a!b".
        Optional<String> min = structLongNumbers.stream().min(String::compareTo);
        if (min.isPresent()) {
            prefix = min.get();
        }

        for (String str : structLongNumbers) {
            // The prefix is cut back one "!" segment at a time until this entry starts with it.
            // The test is plain String.startsWith, so it does not require the match to end at a
            // segment boundary.
            while (!str.startsWith(prefix)) {
                int idx = prefix.lastIndexOf("!");
                // With no "!" left, the entries share no whole leading segment, and the method
                // returns null instead of an empty prefix.
                if (idx == -1) {
                    return null;
                }
                prefix = prefix.substring(0, idx);
            }
        }

        return prefix;
    }

    /**
     * 获取子结构结构编编码
     * @param currentStructLongNumber 当前结构长编号
     * @param structLongNumbers 结构编号列表
     * @param includeOwn 是否包含自己本身，true=包含
     * @return
     */
    public static List<String> getSubStructNumbers(String currentStructLongNumber, List<String> structLongNumbers
            , boolean includeOwn) {
        // A blank current number or an empty list gives a new empty list. The multi-layer path is
        // never called with them.
        if(StringUtils.isBlank(currentStructLongNumber) || CollectionUtils.isEmpty(structLongNumbers)) {
            return Lists.newArrayList();
        }

        // Layer count 1 limits the result to the direct child segments just below the current
        // number.
        return getMultiLayerSubStructNumber(currentStructLongNumber, structLongNumbers, includeOwn, 1);
    }

    /**
     * 获取多层子结构结构编编码
     * @param currentStructLongNumber 当前结构长编号
     * @param structLongNumbers 结构编号列表
     * @param includeOwn 是否包含自己本身，true=包含
     * @param layerCount 展开的层数 由0-N，0和负数都识别为1
     * @return
     */
    public static List<String> getMultiLayerSubStructNumber(String currentStructLongNumber, List<String> structLongNumbers
            , boolean includeOwn, Integer layerCount) {
        LOGGER.info("getMultiLayerSubStructNumber,currentStructLongNumber={},structLongNumbers.size={},layerCount={}"
                ,currentStructLongNumber, structLongNumbers.size(), layerCount);
        Set<String> subStructNumberSet = getSubStructNumberSetByPermAndLayer(currentStructLongNumber, includeOwn
                , layerCount, structLongNumbers);
        LOGGER.info("getMultiLayerSubStructNumber,subStructNumberSet.size={}",subStructNumberSet == null ? 0 : subStructNumberSet.size());

        // Results come from a HashSet, so duplicates are merged and the list order is not tied to
        // the input order.
        return new ArrayList<>(subStructNumberSet);
    }

    /**
     * 获取历史组织子结构编号
     * 按照权限和层级展开来获取子节点
     * @param currentStructLongNumber 当前结构长编号
     * @param permissionModel 权限组织
     * @param includeOwn 是否包含自己本身，true=包含
     * @param layerCount 展开的层数 由0-N，0和负数都识别为1
     * @param entityName 查询的实体
     * @param orgTreeFilter 组织树过滤条件
     * @return
     */
    public static List<String> getMultiLayerSubStructNumberForHis(String currentStructLongNumber
            , AuthorizedOrgResultWithSub permissionModel, boolean includeOwn, Integer layerCount, String entityName, QFilter orgTreeFilter) {
        LOGGER.info(String.format("OrgTreeUtils.getMultiLayerSubStructNumberForHis currentStructLongNumber=%s", currentStructLongNumber));

        // First query: the adminorg.boid values that the permission model allows, including
        // sub-organisations per the filter the helper builds.
        QFilter structLongNumberAndSubFilter = TreeTemplateHelper.getOrgAndSubInPermFilter(permissionModel, "adminorg.boid");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityName);
        DynamicObjectCollection dynObjColl = serviceHelper
                .queryOriginalCollection("adminorg.boid", new QFilter[]{structLongNumberAndSubFilter});

        Set<Long> adminOrgBoIdSet = dynObjColl.stream().map(dynObj -> dynObj.getLong("adminorg.boid"))
                .collect(Collectors.toSet());
        // Second query: the long numbers of those organisations, further limited by the caller's
        // orgTreeFilter. Both filters must match.
        DynamicObjectCollection structLongNumberDynObjColl = serviceHelper.queryOriginalCollection("structlongnumber",
                new QFilter[]{orgTreeFilter, new QFilter("adminorg.boid", "in",adminOrgBoIdSet)});

        List<String> structLongNumbers = structLongNumberDynObjColl.stream().map(dyn -> dyn.getString("structlongnumber"))
                .collect(Collectors.toList());

        // The long numbers are handed to the shared layer logic, so this method differs from
        // getMultiLayerSubStructNumber only in where the list comes from.
        Set<String> subStructNumberSet = getSubStructNumberSetByPermAndLayer(currentStructLongNumber, includeOwn
                , layerCount, structLongNumbers);

        return new ArrayList<>(subStructNumberSet);
    }

    /**
     * 根据权限和层级展开来获取子节点
     * @param currentStructLongNumber
     * @param includeOwn
     * @param layerCount
     * @param structLongNumbers
     * @return
     */
    private static Set<String> getSubStructNumberSetByPermAndLayer(String currentStructLongNumber, boolean includeOwn, Integer layerCount, List<String> structLongNumbers) {
        LOGGER.info("getSubStructNumberSetByPermAndLayer,currentStructLongNumber={},structLongNumbers.size={},layerCount={}"
                ,currentStructLongNumber, structLongNumbers.size(), layerCount);
        Set<String> subStructNumberSet = new HashSet<>(structLongNumbers.size());
        // Null, zero or negative layer counts are all treated as one layer.
        if (layerCount == null || layerCount <= 0) {
            layerCount = 1;
        }

        for (String structLongNumber : structLongNumbers) {
            // Only strict descendants count. The current number itself and unrelated numbers are
            // skipped. The test is a string prefix, so the current number is not followed by a "!"
            // check here.
            if (!structLongNumber.startsWith(currentStructLongNumber) || structLongNumber.equals(currentStructLongNumber)) {
                continue;
            }

            //这里subStructNumber应该为长编码后面的部分
            int length = currentStructLongNumber.length();
            if (structLongNumber.length() <= length) {
                continue;
            }

            //排除以分隔符结尾的长编码
            int lastIndexOf = structLongNumber.lastIndexOf("!");
            // An entry ending in "!" has an empty last segment and is skipped entirely.
            if(structLongNumber.length() == lastIndexOf + 1) {
                continue;
            }

            //到下一层级长编码的长度
            int layerLength = length + TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH * layerCount;
            //小于这个长度采用分割
            if (structLongNumber.length() < layerLength) {
                // An entry shorter than the layer depth is fully within range. Offset length + 1
                // skips the "!" after the current number. If the remainder spans more than one
                // segment it is split, otherwise it is added whole.
                String allSubStructNumber = structLongNumber.substring(length + 1);
                if (allSubStructNumber.length() >= TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH) {
                    subStructNumberSet.addAll(Arrays.asList(allSubStructNumber.split("!")));
                } else {
                    subStructNumberSet.add(structLongNumber.substring(length + 1));
                }
            } else {
                if (layerCount > 1) {
                    // For more than one layer, only the text up to layerLength is split into
                    // segments. Deeper segments are dropped.
                    String substring = structLongNumber.substring(length + 1, layerLength);
                    subStructNumberSet.addAll(Arrays.asList(substring.split("!")));
                } else {
                    // For one layer, exactly one segment is taken: it starts after the separator
                    // and ends one separator-width short of length + LONG_NUMBER_AND_SPLIT_LENGTH.
                    subStructNumberSet.add(structLongNumber.substring(length + 1, length + TreeTemplateConstants.LONG_NUMBER_AND_SPLIT_LENGTH));
                }
            }
        }

        //包含本节点
        if(includeOwn){
            // The current node's own number is its last segment, or the whole string when it has
            // no "!".
            String structNumber = currentStructLongNumber.contains("!") ?
                    currentStructLongNumber.substring(currentStructLongNumber.lastIndexOf("!") + 1)
                    : currentStructLongNumber;
            subStructNumberSet.add(structNumber);
        }
        LOGGER.info("getSubStructNumberSetByPermAndLayer,subStructNumberSet.size={}", subStructNumberSet.size());
        return subStructNumberSet;
    }

    /**
     * 获取子结构结构编编码
     * @param currentStructLongNumber 当前结构长编号
     * @param structLongNumbers 结构编号列表
     * @param includeOwn 是否包含自己本身，true=包含
     * @return
     */
    public static List<String> getAllSubStructNumbers(String currentStructLongNumber, List<String> structLongNumbers
            , boolean includeOwn) {
        // Same empty-input rule as getSubStructNumbers, but here every level below is collected.
        if(StringUtils.isBlank(currentStructLongNumber) || CollectionUtils.isEmpty(structLongNumbers)) {
            return Lists.newArrayList();
        }


        // A list, not a set, so a segment shared by several descendants appears once per
        // descendant. Callers that need unique values must remove duplicates themselves.
        List<String> subStructNumbers = Lists.newArrayList();
        structLongNumbers.forEach(structLongNumber -> {
            if (!structLongNumber.startsWith(currentStructLongNumber)
                    || structLongNumber.equals(currentStructLongNumber)) {
                return;
            }
            // Only the leading current + "!" is dropped. With current "a", "a!b!c"
            // becomes "b!c", which splits to "b" and "c".
            structLongNumber = structLongNumber.startsWith(currentStructLongNumber + "!")
                    ? structLongNumber.substring(currentStructLongNumber.length() + 1) : structLongNumber;
            String[] subStructLongNumbers = structLongNumber.split("!");
            Collections.addAll(subStructNumbers, subStructLongNumbers);
        });

        //包含本节点
        if(includeOwn){
            String structNumber = currentStructLongNumber.contains("!") ?
                    currentStructLongNumber.substring(currentStructLongNumber.lastIndexOf("!") + 1)
                    : currentStructLongNumber;
            subStructNumbers.add(structNumber);
        }

        return subStructNumbers;
    }

    /**
     * 构建加载组织树根节点数据
     *
     * @param childNodes 节点集合
     * @return
     */
    public static List<TreeNode> buildTreeNodes(List<TreeNode> childNodes) {
        // Collects the nodes whose parent id matches no node in the input. These become the
        // returned roots.
        List<TreeNode> list = Lists.newArrayList();

        Map<String, TreeNode> dctItems = Maps.newHashMap();
        // All nodes are indexed by id before any linking, so a child can appear in the list before
        // its parent. A later node with a duplicate id replaces the earlier one in the map.
        childNodes.forEach(childNode -> {
            TreeNode node = dctItems.put(childNode.getId(), childNode);
        });

        childNodes.forEach(childNode -> {
            // The nodes passed in are changed in place. Each one is appended to its parent's
            // children, so calling this twice on the same nodes adds the children twice.
            TreeNode parentNode = dctItems.get(childNode.getParentid());
            if (null != parentNode) {
                // A parent with no child list gets one through addChildren before this child is
                // appended.
                if (parentNode.getChildren() == null) {
                    parentNode.addChildren(Lists.newArrayList());
                }
                parentNode.getChildren().add(childNode);
            } else {
                list.add(childNode);
            }
        });
        return list;
    }

    /**
     * 判断节点是否是子节点
     *
     * @param parentNode
     * @param node
     * @return
     */
    public static boolean isChildNode(TreeNode parentNode, TreeNode node) {
        // Only direct children are checked, and they are matched by id rather than by object
        // identity.
        if (parentNode == null || CollectionUtils.isEmpty(parentNode.getChildren())) {
            return false;
        }
        for (TreeNode child : parentNode.getChildren()) {
            if (node.getId().equals(child.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 层级展开父节点结构
     * @param searchParam 树节点model
     * @param nodeId 需要展开的节点id
     * @param loopController 死循环限制，第一次传一个空的HashSet
     * @param expendIds 需要展开的节点列表，如果不需要界面展开此处可以传空
     * @param recursionCount 树级别数量
     */
    public static void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, Set<String> loopController, List<String> expendIds, int recursionCount) {
        // Stops the walk once the count passes 20. This method passes the count on unchanged.
        if(recursionCount > 20) {
            return;
        }
        if (searchParam == null || StringUtils.isBlank(nodeId) || loopController == null) {
            return;
        }
        TreeNode rootNode = searchParam.getRootNode();
        if (rootNode == null) {
            return;
        }
        // Each visited id is recorded in the caller's set, which the caller supplies and owns.
        loopController.add(nodeId);
        TreeNode treeNode = getNode(rootNode, nodeId);
        // The walk stops at the first node that is missing or already expanded. Each node is
        // marked expanded before the recursion, so a loop in the parent ids also ends the walk.
        if (treeNode == null || treeNode.isExpend()) {
            return;
        } else {
            // With no id list, the tree view is expanded right away. Otherwise the ids are only
            // collected, child first, for the caller to apply.
            if(expendIds == null) {
                searchParam.getTreeView().expand(nodeId);
            }else {
                expendIds.add(nodeId);
            }
            treeNode.setExpend(true);
        }
        // Climbs to the parent. The walk ends when a parent id is blank or not found under the
        // root.
        expandParentNode(searchParam, treeNode.getParentid(), loopController, expendIds, recursionCount);
    }

    /**
     * 获取节点
     *
     * @param rootNode
     * @param nodeId
     * @return
     */
    public static TreeNode getNode(TreeNode rootNode, Object nodeId) {
        if (rootNode == null || StringUtils.isBlank(nodeId)) {
            return null;
        }
        // The lookup below the root is limited to a depth of 20.
        return rootNode.getTreeNode(nodeId.toString(), 20);
    }

    /**
     * 按照orderBy排序结果集
     * @param dynCol
     * @param order 传入的排序规则
     */
    public static void sortDynColsOrderBys(DynamicObjectCollection dynCol, String order) {
        LOGGER.info("OrgTreeUtils.sortDynColsOrderBys, order={}", order);

        if (StringUtils.isEmpty(order)) {
            return;
        }

        // Each comma-separated part becomes one sort key, in the given order. Field names are
        // lowercased and lose any "adminorg." prefix, so "adminorg.level desc, number" gives level
        // descending, then number ascending.
        String[] orderParts = order.split(",");
        List<SortField> sortFields = new ArrayList<>();

        for (String part : orderParts) {
            String trimmedPart = part.trim();
            // A part that ends with " desc" is treated as descending, and that trailing "desc" is
            // removed from the part.
            if (trimmedPart.toLowerCase().endsWith(" desc")) {
                String lowerPart = trimmedPart.toLowerCase();
                String fieldName = lowerPart.substring(0, lowerPart.length() - 5).replace("adminorg.", "").trim();
                sortFields.add(new SortField(fieldName, false));
            } else {
                String fieldName = trimmedPart.toLowerCase().replaceAll("\\s+asc$", "").replace("adminorg.", "").trim();
                sortFields.add(new SortField(fieldName, true));
            }
        }

        Comparator<DynamicObject> comparator = null;
        for (SortField sortField : sortFields) {
            Comparator<DynamicObject> fieldComparator;
            if (sortField.ascending) {
                // Values are compared as strings, so numeric fields sort by text. For example,
                // "10" comes before "9".
                fieldComparator = Comparator.comparing(o -> o.getString(sortField.fieldName));
            } else {
                fieldComparator = Comparator.comparing((DynamicObject o) -> o.getString(sortField.fieldName)).reversed();
            }

            if (comparator == null) {
                comparator = fieldComparator;
            } else {
                // Later keys only break ties left by the earlier keys.
                comparator = comparator.thenComparing(fieldComparator);
            }
        }

        if (comparator != null) {
            // Sorts the caller's collection in place. Nothing is returned.
            dynCol.sort(comparator);
        }

        LOGGER.info("OrgTreeUtils.sortDynColsOrderBys end");
    }

    /**
     * Holds one parsed sort key: a lowercased field name without the "adminorg." prefix, plus its
     * direction.
     */
    static class SortField {
        String fieldName;
        boolean ascending;

        SortField(String fieldName, boolean ascending) {
            this.fieldName = fieldName;
            this.ascending = ascending;
        }
    }

    /**
     * getOrgSortColumn
     * 获取排序字段
     *
     * @param isAdminorg 是否为行政组织，true时字段不加adminorg.前缀
     * @return
     */
    public static String getOrgSortColumn(boolean isAdminorg) {
        HRBaseServiceHelper sortconfigHelper =new HRBaseServiceHelper("haos_orgsortconfig");
        // Reads the sort configuration entries from the haos_orgsortconfig record with id 1010.
        DynamicObject dynamicObject = sortconfigHelper.loadOne(1010L);
        DynamicObjectCollection cooprelCol = dynamicObject.getDynamicObjectCollection("entryentity");
        List<DynamicObject> sortedEntries = new ArrayList<>(cooprelCol.size());
        for (int i = 0; i < cooprelCol.size(); i++) {
            sortedEntries.add(cooprelCol.get(i));
        }
        // Entries are ordered by ascending level, so the level decides which key sorts first.
        sortedEntries.sort((entry1, entry2) -> {
            Integer level1 = (Integer) entry1.get("level");
            Integer level2 = (Integer) entry2.get("level");
            return Integer.compare(level1, level2);
        });
        StringBuilder sortFields = new StringBuilder();
        for (DynamicObject entryentityDyn : sortedEntries) {
            // An order value of "1" means ascending, and any other value means descending.
            String order = entryentityDyn.get("order").equals("1") ? "asc" : "desc";
            if (isAdminorg) {
                sortFields.append(",").append(entryentityDyn.getString("sortfieldkey")).append(" ").append(order);
            } else {
                // sortcode and index are never prefixed. For non-administrative queries, every
                // other key gets "adminorg.". For example, level 1 sortcode order "1" and level 2
                // name order "0" give "sortcode asc,adminorg.name desc".
                if (entryentityDyn.getString("sortfieldkey").equals("sortcode") || entryentityDyn.getString("sortfieldkey").equals("index")) {
                    sortFields.append(",").append(entryentityDyn.getString("sortfieldkey")).append(" ").append(order);
                } else {
                    sortFields.append(",adminorg.").append(entryentityDyn.getString("sortfieldkey")).append(" ").append(order);
                }
            }
        }

        // Each entry was added with a leading comma, so the first character is dropped.
        return sortFields.toString().substring(1);
    }

    /**
     * processOrderBys
     * 设置orderbys
     * @param orderBys
     */
    public static String processOrderBys(String orderBys) {
        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(orderBys)) {
            return orderBys;
        }

        String[] fields = orderBys.split(",");
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                result.append(",");
            }
            String field = fields[i].trim();
            String actualField = field;
            String direction = "";

            // The direction is matched without regard to case but written out in lowercase. For
            // example, "number DESC, sortcode" becomes "adminorg.number desc,sortcode".
            if (field.toLowerCase().endsWith(" asc")) {
                actualField = field.substring(0, field.toLowerCase().lastIndexOf(" asc")).trim();
                direction = " asc";
            } else if (field.toLowerCase().endsWith(" desc")) {
                actualField = field.substring(0, field.toLowerCase().lastIndexOf(" desc")).trim();
                direction = " desc";
            }
            // Fields that already contain a dot, and sortcode and index, are left as they are.
            // Every other field is given the "adminorg." prefix.
            if (!"sortcode".equalsIgnoreCase(actualField) && !"index".equalsIgnoreCase(actualField) && !actualField.contains(".")) {
                actualField = "adminorg."+actualField;
            }
            result.append(actualField).append(direction);
        }
        return result.toString();
    }

    /**
     * 设置查询日期
     * @param queryDate 查询时间
     * @param paramList 参数列表
     * @param dateNum   日期需要设置的数量
     */
    public static void setParamQueryDate(Date queryDate, List<Object> paramList, int dateNum) {
        if (paramList == null) {
            return;
        }
        // The date is added once per placeholder that needs it, so the list must be filled in the
        // same order as the "?" marks in the SQL.
        if (dateNum == 0) {
            return;
        }
        for (int i = 0; i < dateNum; i++) {
            paramList.add(queryDate);
        }
    }

    /**
     * 组织历史版本Sql辅助
     * @param sqlStr
     * @param andPropertyInList
     * @param forSize
     */
    public static void assemblyStructNumberSql(StringBuilder sqlStr, String andPropertyInList, int forSize) {
        if (forSize == 0) {
            return;
        }
        // Appends " AND prop in (?,?,?)" for a size of 3. The caller must bind exactly forSize
        // values in order, and a size of 0 adds no clause.
        sqlStr.append(" AND ").append(andPropertyInList).append(" in (");
        List<String> placeholderList = new ArrayList<>(forSize);
        for (int i = 0; i < forSize; i++) {
            placeholderList.add("?");
        }
        String join = String.join(",", placeholderList);
        sqlStr.append(join).append(")");
    }

    //OR条件的in语句sql辅助
    public static void assemblyOrSql(StringBuilder sqlStr,String andPropertyInList, int forSize) {
        if (forSize == 0) {
            return;
        }
        // Same as assemblyStructNumberSql but joined with OR. Whether it groups correctly depends
        // on the parentheses around the SQL the caller has already built.
        sqlStr.append(" OR ").append(andPropertyInList).append(" in (");
        List<String> placeholderList = new ArrayList<>(forSize);
        for (int i = 0; i < forSize; i++) {
            placeholderList.add("?");
        }
        String join = String.join(",", placeholderList);
        sqlStr.append(join).append(")");
    }

    /**
     * 组织可用数据过滤sql辅助
     * @param sqlStr
     * @param showDisable
     */
    public static void assemblyEnableSql(StringBuilder sqlStr, boolean showDisable) {
        // Showing disabled organisations accepts flags '1' and '0' on both A and A1. Otherwise
        // both must be '1'. Each fragment starts with a space so it can follow the existing SQL
        // directly.
        if(showDisable) {
            //A,A1为左连结查询的别名处理
            sqlStr.append(" AND (A.FENABLE = '1' OR A.FENABLE = '0') AND (A1.FENABLE = '1' OR A1.FENABLE = '0')");
        }else {
            sqlStr.append(" AND A.FENABLE = '1' AND A1.FENABLE = '1' ");
        }
    }

    /**
     * 包装搜索内容为树节点
     * @param retDynCol
     * @param parentProperty
     * @return
     */
    public static List<TreeNode> buildSearchTreeNodeList(DynamicObjectCollection retDynCol, String parentProperty){
        List<TreeNode> treeNodes = new ArrayList<>(16);
        if (retDynCol == null) {
            return treeNodes;
        }
        for (DynamicObject dyn : retDynCol) {
            // The parent id comes from the caller's column, and id and name come from fixed
            // columns. Every node starts expanded and carries its structure long number.
            TreeNode treeNode = new TreeNode(dyn.getString(parentProperty), dyn.getString("id"), dyn.getString("name"));
            treeNode.setLongNumber(dyn.getString("structlongnumber"));
            treeNode.setLabelShowType(1);
            treeNode.setExpend(true);
            treeNodes.add(treeNode);
        }
        return treeNodes;
    }

}
