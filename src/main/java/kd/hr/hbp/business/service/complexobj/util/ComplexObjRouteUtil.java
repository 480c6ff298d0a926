/*
 * Decides whether a complex-object query or statistic runs through AlgoX or stays a single KSQL
 * statement, judging only from the HRComplexObjContext. useAlgoXQuery is the main entry: scheme
 * "2" forces AlgoX, and scheme "0" on a non-virtual, non-ES context ORs together a chain of
 * private checks. Each check returns true when something in the query (cross-database joins,
 * calculated or plugin fields, field-to-field filters, missing sort tables, encrypted fields, time
 * zones, group sorting) can't be served by one SQL. Most checks first resolve aliases such as
 * "relAlias.field.subfield" against the join relations to find the owning entity. They then walk
 * entity metadata and compare DB route keys and sharing ids. MainEntityTypeUtil and DBConfigUtil
 * instances are created per call and passed down, and the class keeps no mutable state.
 */
package kd.hr.hbp.business.service.complexobj.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.JoinType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.hr.hbp.business.service.complexobj.ExtendSortService;
import kd.hr.hbp.business.service.complexobj.enums.ReportSortTypeEnum;
import kd.hr.hbp.common.model.complexobj.HRComplexObjConditionRow;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjFieldInfo;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.complexobj.SortFieldInfo;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 接收查询方案、查询上下文
 * 给出选用哪个引擎的判断
 */
public class ComplexObjRouteUtil {

    private static final Log LOGGER = LogFactory.getLog(ComplexObjRouteUtil.class);

    /**
     * sortFieldNeedSync throws this code and sortFieldByKSqlEnable recognises it by comparing
     * error codes, so both sides must keep using this same constant.
     */
    private static final ErrorCode notSupportError = new ErrorCode("not_support", "not_support");

    /**
     * 跨库的左连接
     */
    public static boolean isCrossDbAllLeftJoin(HRComplexObjContext context) {
        // 1.虚拟实体不参与判断
        if (context.getVirtualEntity()) {
            return false;
        }

        // 没有除主实体以外的实体 则 不需要走AlgoX
        if (CollectionUtils.isEmpty(context.getJoinRelationList())) {
            return false;
        }
        // 2.是否都是左连接
        boolean allLeftJoin = context.getJoinRelationList().stream().allMatch(r -> JoinType.LEFT.getName().equals(r.getJoinType()));
        // Only a join list made entirely of LEFT joins qualifies; for example, one INNER relation
        // among three ends the check here with false.
        if (!allLeftJoin) {
            return false;
        }

        //判断关联关系是否都在一个数据库
        MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

        // joinConditionDiffDb repeats the virtual and empty checks, so the result is true only
        // when every join is a left join and at least one field-to-field join condition crosses a
        // logical database.
        DBConfigUtil dbConfigUtil = new DBConfigUtil();
        // 关联条件是否存在跨库的情况
        return joinConditionDiffDb(context, mainEntityTypeUtil,dbConfigUtil);
    }

    /**
     * 判断查询、统计是否走AlgoX查询
     */
    public static boolean useAlgoXQuery(String queryScheme, HRComplexObjContext context) {
        // Starts false, so a scheme other than "2" or "0", or scheme "0" on a virtual entity or an
        // ES query, keeps the KSQL path.
        boolean useAlgoX = false;
        // 2.强制使用AlgoX查询
        if ("2".equals(queryScheme)) {
            useAlgoX = true;
        } else if (!context.getVirtualEntity() && "0".equals(queryScheme) && !context.isEsQuery()) {
            // 3.自动选取查询方式
            MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

            DBConfigUtil dbConfigUtil = new DBConfigUtil();

            // The checks are ORed left to right and short-circuit: the first true decides AlgoX,
            // and later checks, some of which load metadata or look up sort tables, are skipped.
            // The two sort-table checks are negated because they report whether KSQL can sort, not
            // whether AlgoX is needed.
            useAlgoX = isDiffDbRoute(context, mainEntityTypeUtil,dbConfigUtil) || groupByFieldExistsThirdBd(context) ||
                    // 3.1 qfilter存在计算字段
                    hasCalFieldQFilter(context) ||
                    //3.2 存在插件字段则使用algox
                    hasPluginField(context) ||
                    // 3.3 qfilter存在字段之间的比较
                    hasFieldEqualsFieldQFilter(context) ||
                    // 3.4 排序字段没有数据库表对应的排序表
                    !sortFieldByKSqlEnable(context, mainEntityTypeUtil) ||
                    // 4.主子实体之间的关联条件，包含分录分割，走AlgoX
                    joinRelationExistsEntry(context) ||
                    // 4.1 连接条件存在跨数据库的连接
                    joinConditionDiffDb(context, mainEntityTypeUtil,dbConfigUtil) ||
                    // 5.高级排序没有可用的排序表
                    !supportCustomSort(context, mainEntityTypeUtil) ||

                    // 6.分类或排序字段存在密文字段
                    existsPrivacyField(context, mainEntityTypeUtil) ||

                    // 7.日期分割字段设置了用户时区且与系统时区不同
                    hasDateSplitAndUserTimeZoneField(context) ||

                    // 8.按分类中，不支持对分类字段排序，走AlgoX
                    hasGroupFieldSort(context);
        }
        return useAlgoX;
    }

    /**
     * Only query mode "2" is examined. Any group field whose type isn't "1" forces AlgoX, as does
     * a group path more than two levels below its entity. Example: "emp.dept.org" on the main
     * entity splits into 3 parts (>2) and returns true; "rel.emp.dept.org" with rel a join alias
     * has 4 parts (>3) and also returns true, while "rel.emp.dept" passes.
     */
    private static boolean groupByFieldExistsThirdBd(HRComplexObjContext context) {
        if ("2".equals(context.getQueryMode())) {
            List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
            Set<String> joinEntityAliasSet = context.getJoinRelationList().stream().map(HRComplexObjJoinRelation::getRelEntityAlias).collect(Collectors.toSet());
            for (HRComplexObjFieldInfo fieldInfo : groupFieldList) {
                if (!"1".equals(fieldInfo.getFieldType())) {
                    LOGGER.debug("complexobj query route: exists calculate group field");
                    return true;
                }
                String[] split = fieldInfo.getFullPath().split("\\.");
                // The first segment counts as a join alias only when it equals some relation's
                // relEntityAlias; otherwise the path belongs to the main entity and one fewer
                // segment is allowed.
                boolean isJoinEntityField = joinEntityAliasSet.contains(split[0]);
                if ((isJoinEntityField && split.length > 3) ||
                        (!isJoinEntityField && split.length > 2)) {
                    LOGGER.debug("complexobj query route: exists 3 layer basedata group field >> " + fieldInfo.getFullPath());
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns true when sorting can stay in KSQL: either no sort field needs synced sort data, or
     * the main entity's application has a common sort table for its DB route key that
     * checkSortTable accepts. A notSupportError from sortDataNeedSync, raised for multi-layer
     * cross-database basedata, returns false.
     */
    private static boolean sortFieldByKSqlEnable(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        boolean needSync = false;
        try {
            needSync = sortDataNeedSync(context, mainEntityTypeUtil);
        } catch (KDBizException kdExc) {
            if (notSupportError.equals(kdExc.getErrorCode())) {
                LOGGER.info("not support multilayer basedata sort");
                return false;
            }
        }
        if (!needSync) {
            return true;
        }
        String mainEntityNumber = context.getEntityNumber();
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityNumber);
        String dbRouteKey = dataEntityType.getDBRouteKey();
        ExtendSortService extendSortService = new ExtendSortService();
        String sortTable = extendSortService.getBizSortTableByDbRouteKey(dataEntityType.getBizAppNumber(), dbRouteKey, ReportSortTypeEnum.COMMON_SORT.getSortType());
        LOGGER.info("complexobj query route: dbRouteKey:{}, sortTable:{}", dbRouteKey, sortTable);
        // An empty table name short-circuits before checkSortTable is called.
        return HRStringUtils.isNotEmpty(sortTable) && extendSortService.checkSortTable(dbRouteKey, sortTable);
    }


    /**
     * Sort fields flagged isSqlSort are skipped. The first remaining (advanced) sort field decides
     * the whole result, because the self-sort table lookup depends only on the main entity's
     * application and route key, not on the field. With no such field, or an empty list, the
     * result is true.
     */
    private static boolean supportCustomSort(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            if (sortFieldInfo.isSqlSort()) {
                continue;
            }
            // 高级排序需要可用的自定义排序表
            String mainEntityNumber = context.getEntityNumber();
            MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(mainEntityNumber);
            String dbRouteKey = dataEntityType.getDBRouteKey();
            ExtendSortService extendSortService = new ExtendSortService();
            String sortTable = extendSortService.getBizSortTableByDbRouteKey(dataEntityType.getBizAppNumber(), dbRouteKey, ReportSortTypeEnum.SELF_SORT.getSortType());
            return HRStringUtils.isNotEmpty(sortTable) && extendSortService.checkSortTable(dbRouteKey, sortTable);
        }
        return true;
    }


    /**
     * Merges row and column sort fields, skips custom sorts, strips a leading join alias and asks
     * sortFieldNeedSync for each field; the first true wins. Example: "rel.dept.name" with rel
     * mapped to entity X is checked as "dept.name" against X's type.
     */
    private static boolean sortDataNeedSync(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        List<SortFieldInfo> sortFieldInfoList = new ArrayList<>(10);
        sortFieldInfoList.addAll(context.getSortFieldInfoList());
        sortFieldInfoList.addAll(context.getColumnSortFieldInfoList());

        // Collectors.toMap without a merge function throws IllegalStateException when two
        // relations share an alias, so relation aliases must be unique here and in the other map
        // builds below.
        Map<String, String> relEntityMap = context.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            if (sortFieldInfo.isCustomSort()) {
                continue;
            }
            String fieldAlias = sortFieldInfo.getFieldAlias();
            String fieldEntityAlias = FieldFullPathParseUtil.getFieldEntityAlias(relEntityMap, fieldAlias);
            String entityNumber;
            // A null entity alias means the field lives on the main entity, and the alias is used
            // unchanged.
            if (fieldEntityAlias == null) {
                entityNumber = context.getEntityNumber();
            } else {
                entityNumber = relEntityMap.get(fieldEntityAlias);
                fieldAlias = fieldAlias.replaceFirst(fieldEntityAlias + "\\.", "");
            }
            MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
            if (sortFieldNeedSync(dataEntityType, fieldAlias)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断排序字段是否需要同步排序数据（跨库基础资料或下拉字段）
     */
    public static boolean sortFieldNeedSync(DynamicObjectType dataEntityType, String fieldAlias) throws KDBizException {
        // The first segment picks the property on the given type; the rest of the path is consumed
        // only by the entry recursion and the basedata check below.
        String[] split = fieldAlias.split("\\.");
        DynamicProperty property = dataEntityType.getProperty(split[0]);
        String entityDBRouteKey = dataEntityType.getDBRouteKey();
        // For an entry, drop the entry key, and also a sub-entry key when the second segment is a
        // SubEntryProp, then recurse on the row type. So "entry.subentry.basedata.name" is checked
        // as "basedata.name" on the sub-entry row type.
        if (property instanceof EntryProp) {
            fieldAlias = fieldAlias.replaceFirst(split[0] + "\\.", "");
            DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
            if (split.length >= 3) {
                DynamicProperty tempProp = entryProp.getProperty(split[1]);
                if (tempProp instanceof SubEntryProp) {
                    entryProp = ((SubEntryProp) tempProp).getDynamicCollectionItemPropertyType();
                    fieldAlias = fieldAlias.replaceFirst(split[1] + "\\.", "");
                }
            }
            // 递归调用，看下层字段是否存在基础资料
            return sortFieldNeedSync(entryProp, fieldAlias);
        } else if (property instanceof BasedataProp) {
            // A basedata whose type routes to another database needs synced sort data, unless its
            // next segment is itself a basedata, which would need a second cross-database hop and
            // is rejected with notSupportError. When the first basedata shares the route, a
            // second-level basedata on another route is rejected too; otherwise KSQL can sort.
            BasedataProp basedataProp = (BasedataProp) property;
            DynamicObjectType complexPropertyType = basedataProp.getDynamicComplexPropertyType();
            // getBaseDataDBRoute gives null for non-basedata properties, and the null guard means
            // null never counts as a different route.
            String dbRouteKey = getBaseDataDBRoute(property);
            DynamicProperty secondProp = complexPropertyType.getProperty(split[1]);
            if (dbRouteKey != null && !entityDBRouteKey.equals(dbRouteKey)) {
                if (secondProp instanceof BasedataProp) {
                    throw new KDBizException(notSupportError);
                }
                LOGGER.info("complexobj query route: entity sort basedata dbRoute difference");
                return true;
            }
            dbRouteKey = getBaseDataDBRoute(secondProp);
            if (dbRouteKey != null && !entityDBRouteKey.equals(dbRouteKey)) {
                throw new KDBizException(notSupportError);
            }
            return false;
        } else if (property instanceof ComboProp) {
            // Combo fields report true whatever their route.
            return true;
        }
        // 其他类型字段可使用KSQL
        return false;
    }


    /**
     * Null for anything but a BasedataProp, including a null property; callers read null as no
     * route to compare.
     */
    private static String getBaseDataDBRoute(DynamicProperty property) {
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            DynamicObjectType complexPropertyType = basedataProp.getDynamicComplexPropertyType();
            return complexPropertyType.getDBRouteKey();
        }
        return null;
    }


    /**
     * Checks the group fields first, or, when there are none and isRouteByPrivacy is set, every
     * selected field that isn't a number field; then every sort field. Any one encrypted simple
     * property returns true.
     */
    private static boolean existsPrivacyField(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil) {
        // 分类字段为密文字段时走AlgoX
        List<HRComplexObjFieldInfo> groupFieldList = context.getGroupFieldList();
        Map<String, String> relEntityMap = context.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));

        // isRouteByPrivacy 表示是否需要检查查询字段中的密文字段
        if (groupFieldList.isEmpty() && context.isRouteByPrivacy()) {
            groupFieldList = context.getComplexObjFieldInfoList().stream().filter(field -> !field.isNumber()).collect(Collectors.toList());
        }

        for (HRComplexObjFieldInfo fieldInfo : groupFieldList) {
            String alias = fieldInfo.getAlias();
            if (fieldIsPrivacy(context, mainEntityTypeUtil, relEntityMap, alias)) return true;
        }

        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            String alias = sortFieldInfo.getFieldAlias();
            if (fieldIsPrivacy(context, mainEntityTypeUtil, relEntityMap, alias)) return true;
        }
        return false;
    }

    /**
     * Example: "rel.name!year" is cut at "!" to "rel.name"; with rel joined to entity X it becomes
     * "name" resolved on X's main type. Without a matching alias the path is resolved on the main
     * entity.
     */
    private static boolean fieldIsPrivacy(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil, Map<String, String> relEntityMap, String alias) {
        // 处理分类字段中的query type数据
        if(alias.contains("!")){
            String[] propAliaSplit = alias.split("!");
            alias = propAliaSplit[0];
        }
        String[] fieldAliasArr = alias.split("\\.");
        String firstField = fieldAliasArr[0];
        String entityNumber = context.getEntityNumber();
        if (relEntityMap.get(firstField) != null) {
            entityNumber = relEntityMap.get(firstField);
            alias = alias.replace(firstField + ".", "");
        }
        MainEntityType dataEntityType = mainEntityTypeUtil.getMainEntityType(entityNumber);
        // getFieldRealProperty returns null for paths longer than five segments, and null fails
        // the instanceof check, so such a field counts as not encrypted.
        IDataEntityProperty property = getFieldRealProperty(dataEntityType, alias, mainEntityTypeUtil);
        if (property instanceof ISimpleProperty) {
            if (PrivacyCenterServiceHelper.isEncryptField(property)) {
                LOGGER.info("complexobj query route: entity field is privacy field");
                return true;
            }
        }
        return false;
    }


    /**
     * 判断连接条件中是否有非同一数据库的字段
     */
    private static boolean joinConditionDiffDb(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil,DBConfigUtil dbConfigUtil) {
        // 1.虚拟实体不参与判断
        if (context.getVirtualEntity()) {
            return false;
        }

        // 没有除主实体以外的实体 则 不需要走AlgoX
        if (CollectionUtils.isEmpty(context.getJoinRelationList())) {
            return false;
        }

        // Only condition rows whose right side is a field are examined. Each side is resolved to
        // its own entity and must stay in that entity's logical database at every reference hop
        // along its path; the first row that fails returns true.
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            List<HRComplexObjConditionRow> conditionRowList = joinRelation.getCondition();
            for (HRComplexObjConditionRow conditionRow : conditionRowList) {
                // 1.定位到每个字段对字段的关联条件
                if (!conditionRow.isRightFieldItem()) {
                    continue;
                }
                String leftItem = conditionRow.getLeftItem();

                String rightItem = conditionRow.getRightItem();
                // 左字段和右字段都需与所属实体在同一逻辑库
                if (!fieldAndEntityInOneLDB(leftItem, context, mainEntityTypeUtil,dbConfigUtil) || !fieldAndEntityInOneLDB(rightItem, context, mainEntityTypeUtil,dbConfigUtil)) {
                    LOGGER.debug("complexobj query route: entity join cross db ");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resolves the field's entity from its join-alias prefix, or the main entity when there is
     * none, strips the prefix and checks the remaining path with entityFieldInOneLDB.
     */
    private static boolean fieldAndEntityInOneLDB(String fieldAlias, HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil,DBConfigUtil dbConfigUtil) {
        String mainEntityNumber = context.getEntityNumber();
        Map<String, String> relEntityMap = context.getJoinRelationList().stream().collect(Collectors.toMap(HRComplexObjJoinRelation::getRelEntityAlias, HRComplexObjJoinRelation::getRelEntityNumber));
        String relEntityNumber = FieldFullPathParseUtil.getFieldEntityNumber(relEntityMap, fieldAlias);
        String curEntityNumber;
        if (HRStringUtils.isEmpty(relEntityNumber)) {
            curEntityNumber = mainEntityNumber;
        } else {
            curEntityNumber = relEntityNumber;
            String[] fieldAliasArr = fieldAlias.split("\\.");
            String relEntityAlias = fieldAliasArr[0];
            fieldAlias = fieldAlias.replaceFirst(relEntityAlias + "\\.", "");
        }
        MainEntityType entityType = mainEntityTypeUtil.getMainEntityType(curEntityNumber);
        return entityFieldInOneLDB(entityType, fieldAlias,dbConfigUtil);
    }

    /**
     * 当字段和实体都在同一个数据库中时，返回true
     */
    private static boolean entityFieldInOneLDB(DynamicObjectType dynamicObjectType, String fieldName,DBConfigUtil dbConfigUtil) {
        // An empty remaining path ends the recursion as "one database". For example,
        // "dept.org.name" recurses through dept and org and ends on name, which isn't complex and
        // returns true.
        if (HRStringUtils.isEmpty(fieldName)) {
            return true;
        }
        String[] fieldAliasArr = fieldName.split("\\.");
        DynamicProperty property = dynamicObjectType.getProperty(fieldAliasArr[0]);
        // At each complex (reference) hop a different route key still counts as one database when
        // both keys map to the same sharing id; only differing sharing ids return false.
        if (property instanceof DynamicComplexProperty) {
            DynamicObjectType complexPropertyType = ((DynamicComplexProperty) property).getDynamicComplexPropertyType();
            String dbRouteKey = complexPropertyType.getDBRouteKey();
            String mainDbRouteKey = dynamicObjectType.getDBRouteKey();
            if (!mainDbRouteKey.equals(dbRouteKey)) {
                // 获取库别配置的key
                if(!dbConfigUtil.getDBConfigSharingId(mainDbRouteKey).equals(dbConfigUtil.getDBConfigSharingId(dbRouteKey))){
                    return false;
                }
            }
            // 递归获取关联字段
            fieldName = fieldName.replaceFirst(fieldAliasArr[0] + "\\.", "");
            return entityFieldInOneLDB(complexPropertyType, fieldName,dbConfigUtil);
        }
        // A first segment that isn't a complex property, or isn't found, needs no database
        // comparison and returns true.
        return true;
    }


    /**
     * A实体和B实体在一个数据库里
     */
    public static boolean inOneLDB(String entityNumberA, String entityNumberB, MainEntityTypeUtil mainEntityTypeUtil, DBConfigUtil dbConfigUtil) {
        // Checks from cheapest to costliest: same entity number, same route key, then same sharing
        // id. Example: entities on route keys A and B count as one database when
        // getDBConfigSharingId returns the same id for A and B.
        if (entityNumberA.equals(entityNumberB)) {
            return true;
        }
        String dbRouteKeyA = mainEntityTypeUtil.getMainEntityType(entityNumberA).getDBRouteKey();
        String dbRouteKeyB = mainEntityTypeUtil.getMainEntityType(entityNumberB).getDBRouteKey();
        if (dbRouteKeyA.equals(dbRouteKeyB)) {
            return true;
        }
        String dbSchemaA = dbConfigUtil.getDBConfigSharingId(dbRouteKeyA);
        String dbSchemaB = dbConfigUtil.getDBConfigSharingId(dbRouteKeyB);
        return dbSchemaA.equals(dbSchemaB);
    }

    /**
     * 跨逻辑库判断
     */
    private static boolean isDiffDbRoute(HRComplexObjContext context, MainEntityTypeUtil mainEntityTypeUtil, DBConfigUtil dbConfigUtil) {
        // 1.虚拟实体不参与判断
        if (context.getVirtualEntity()) {
            return false;
        }

        // 没有除主实体以外的实体 则 不需要走AlgoX
        if (CollectionUtils.isEmpty(context.getJoinRelationList())) {
            return false;
        }
        // Each joined entity is compared with the main entity only, not with the other joined
        // entities; the first relation in another logical database returns true.
        String mainEntityNumber = context.getEntityNumber();
        // 2.给主实体，找到逻辑库配置，与辅助实体对比，
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            String relEntityNumber = joinRelation.getRelEntityNumber();
            //从实体元数据中找到DBRouteKey进行判断
            boolean inOneLDB = inOneLDB(mainEntityNumber, relEntityNumber, mainEntityTypeUtil, dbConfigUtil);
            if (!inOneLDB) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when JoinExprUtil.conditionContainEntrySplit reports an entry split in any relation's
     * condition; the first such relation ends the loop.
     */
    private static boolean joinRelationExistsEntry(HRComplexObjContext context) {
        for (HRComplexObjJoinRelation joinRelation : context.getJoinRelationList()) {
            if (JoinExprUtil.conditionContainEntrySplit(joinRelation)) {
                LOGGER.debug("complexobj query route: join condition exists entry");
                return true;
            }
        }

        return false;
    }


    /**
     * Walks a dot path of one to five segments to its leaf property. Entries, and a sub-entry
     * directly after them, descend into row types. Basedata switches to the referenced entity's
     * main type through getBaseEntityId. Any other property is returned as is, even when segments
     * remain. Longer paths give null.
     */
    private static IDataEntityProperty getFieldRealProperty(DynamicObjectType entityType, String originField, MainEntityTypeUtil mainEntityTypeUtil) {
        String[] split = originField.split("\\.");
        if (1 <= split.length && split.length <= 5) {
            if (split.length == 1) {
                return entityType.getProperty(split[0]);
            } else {
                DynamicProperty property = entityType.getProperty(split[0]);
                if (property instanceof EntryProp) {
                    DynamicObjectType entryProp = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                    originField = originField.replaceFirst(split[0] + "\\.", "");
                    if (split.length >= 3) {
                        DynamicProperty tempProp = entryProp.getProperty(split[1]);
                        if (tempProp instanceof SubEntryProp) {
                            entryProp = ((SubEntryProp) tempProp).getDynamicCollectionItemPropertyType();
                            originField = originField.replaceFirst(split[1] + "\\.", "");
                        }
                    }
                    return getFieldRealProperty(entryProp, originField, mainEntityTypeUtil);
                } else if (property instanceof BasedataProp) {
                    // 基础资料字段, 切换到基础资料的实体再找属性
                    BasedataProp basedataProp = (BasedataProp) property;
                    // Unlike sortFieldNeedSync, basedata is followed through the referenced
                    // entity's full metadata, so multi-hop paths such as "dept.org.name" reach the
                    // leaf property.
                    String newProp = originField.replaceFirst(split[0] + "\\.", "");
                    return getFieldRealProperty(mainEntityTypeUtil.getMainEntityType(basedataProp.getBaseEntityId()), newProp, mainEntityTypeUtil);
                } else {
                    return property;
                }
            }
        }
        return null;
    }

    // 判断是否有计算字段
    private static boolean hasCalFieldQFilter(HRComplexObjContext context) {
        // Selected fields of type "2" or "3" are keyed by alias; on duplicate aliases the later
        // field is kept, so the map build never throws.
        Map<String, HRComplexObjFieldInfo> calFieldInfoMap = context.getComplexObjFieldInfoList().stream().filter(field -> "2".equals(field.getFieldType())
                        || "3".equals(field.getFieldType()))
                .collect(Collectors.toMap(HRComplexObjFieldInfo::getAlias, Function.identity(), (x, y) -> y));
        // 看qfilter属性值是否存在，计算属性字段
        List<QFilter> qFilterList = context.getQfilterList();
        // A filter matches when its own property, or the property of any filter returned by
        // getNests(true), is one of those aliases; the first match returns true.
        for (QFilter filter : qFilterList) {
            String property = filter.getProperty();
            HRComplexObjFieldInfo fieldInfo = calFieldInfoMap.get(property);
            if (fieldInfo != null) {
                return true;
            }
            // 嵌套的qfilter，也可能包含计算字段
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (!nests.isEmpty()) {
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    if (calFieldInfoMap.get(nestFilter.getProperty()) != null) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    // 查询字段存在插件字段
    private static boolean hasPluginField(HRComplexObjContext context) {
        // Any selected field of type "4" or "5" forces AlgoX; an empty field list gives false.
        return context.getComplexObjFieldInfoList().stream().anyMatch(field -> "4".equals(field.getFieldType())
                        || "5".equals(field.getFieldType()));
    }

    // qfilter存在字段之间的比较
    private static boolean hasFieldEqualsFieldQFilter(HRComplexObjContext context) {
        // Each top-level filter is passed to ComplexObjQFilterUtils.fieldEqualsQFilterCheck, and
        // the first match returns true.
        List<QFilter> qFilterList = context.getQfilterList();
        for (QFilter filter : qFilterList) {
            if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(filter)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasDateSplitAndUserTimeZoneField(HRComplexObjContext context) {
        List<HRComplexObjFieldInfo> fieldInfoList = context.getComplexObjFieldInfoList();
        // An alias containing "!" marks a date-split field, the same marker fieldIsPrivacy strips.
        List<HRComplexObjFieldInfo> dateSpFieldList = fieldInfoList.stream()
                .filter(fieldInfo -> (fieldInfo.getAlias().contains("!")))
                .collect(Collectors.toList());
        // Time zones are compared by ID string. Example: a field with trans type 1 and zone
        // "Asia/Tokyo" on a server whose zone ID is "Asia/Shanghai" returns true, while equal IDs,
        // another trans type or no time-zone info keep that field on KSQL.
        TimeZone sysTimeZone = KDDateUtils.getTimeZone();
        for (HRComplexObjFieldInfo fieldInfo : dateSpFieldList) {
            // 日期分割字段按用户时区转换 且 用户时区与系统时区不同时，返回true,走AlgoX
            if (fieldInfo.getTimeZoneInfo() != null
                    && fieldInfo.getTimeZoneInfo().getTimeZoneTransType().intValue() == 1
                    && !HRStringUtils.equals(sysTimeZone.getID(), fieldInfo.getTimeZoneInfo().getTimeZone())) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasGroupFieldSort(HRComplexObjContext context) {
        List<SortFieldInfo> sortFieldInfoList = context.getSortFieldInfoList();
        for (SortFieldInfo sortFieldInfo : sortFieldInfoList) {
            // Only sort fields that are group fields and have a non-null sort order count; a group
            // field with no sortord is ignored.
            if (sortFieldInfo.getGroupField() && sortFieldInfo.getSortord() != null) {
                LOGGER.debug("complexobj query route: exists group field sort");
                return true;
            }
        }
        return false;
    }


}
