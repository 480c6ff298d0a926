/*
 * Builds and runs KSQL statements for a multi-entity list query, turning filters, fuzzy filters
 * and order-by items into SQL and reading rows into maps that become a DynamicObjectCollection.
 * getData resets the join config and calls queryCollection, which calls
 * queryDynamicObjectCollection. Counts go through countByRoute and count4SqlQuery. In PKSQL mode a
 * page of primary keys is fetched first by queryAllPk, and the rows are then reloaded with an id
 * IN filter. Each query sets instance state (queryEntityType, customExpressFilterString,
 * unionFiltersMap, isUnionSQL) that the helpers read. Temporary tables collected in
 * tmpTableSQLOfSyncMap are closed in finally blocks.
 */
package kd.hr.hbp.business.service.query.ksql;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.pktemptable.PKTempTable;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.ksql.KSqlUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.QueryBuilderFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.query.util.BDFilterTransJoinUtil;
import kd.hr.hbp.business.service.query.util.ListProviderDynamicObjCollectionUtil;
import kd.hr.hbp.business.service.query.util.OrderByTransHelper;
import kd.hr.hbp.business.service.query.util.QFilterKSQLTransFunction;
import kd.hr.hbp.business.service.query.util.QFilterUtilHR;
import kd.hr.hbp.business.service.query.util.QueryEntityInfoCheckUtil;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.QueryEntityTypeUtil;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @description 列表数据源
 */
public class KsqlListDataProvider extends ListDataProvider {
    /**
     * Default value of querySQLType. With it, counting skips KSqlUtil.optimize, and data queries
     * run the filters directly instead of first collecting a page of primary keys.
     */
    public static final String FULL_SQL = "FULLSQL";
    /**
     * Value of querySQLType, compared ignoring case, that switches on the two-step mode. Counting
     * runs the SQL through KSqlUtil.optimize, and queryDynamicObjectCollection first calls
     * queryAllPk when the filters are not all pure id filters.
     */
    public static final String PKSQL = "PKSQL";
    private static final Log LOGGER = LogFactory.getLog(KsqlListDataProvider.class);
    /**
     * Looked up from HRAppCache with the appId in the service constructor and with the page id in
     * the form constructors.
     */
    IHRAppCache appCache;

    /**
     * Filled by QFilterUtilHR.rebuidFlikeQFilterEx, which receives this map. rebuildUnionFilters
     * reads it afterwards and turns every filter of a single entry into its own UNION branch.
     */
    Map<Integer, List<QFilter>> unionFiltersMap = new HashMap<>();
    /**
     * 查询过程中生成的临时表，查询结束后释放
     */
    Map<String,PKTempTable> tmpTableSQLOfSyncMap  = new HashMap<>();

    /**
     * Set at the start of every public query path, because transforOrderBy, qFilterToString,
     * transQFilter, parseExpressFilterString and countByKsql all read its name. Calling those
     * helpers before it is set fails on null.
     */
    private QueryEntityType queryEntityType;

    /**
     * Chooses between FULL_SQL and PKSQL handling. The second form constructor leaves it at
     * FULL_SQL.
     */
    private String querySQLType = FULL_SQL;

    /**
     * 是否使用union联合查询
     */
    private Boolean isUnionSQL = true;

    /**
     * Passed unchanged to QFilterUtilHR.rebuidFlikeQFilterEx when fuzzy filters are rebuilt.
     */
    private Boolean isFullUnion = false;

    /**
     * 系统参数值 临时表的阈值
     */
    private int tmpTableThresh;

    /**
     * 临时表的阈值 默认值
     */
    private final int tmpTableThreshDefVal = 10000;

    /**
     * 系统参数值 模糊执行方式
     */
    private String searchType = "1";

    /**
     * 模糊执行方式 默认值
     */
    private final String searchTypeDefVal = "1";

    /**
     * Holds the per-entity query metadata, table alias maps, join config and DB routes. Nearly
     * every SQL-building step reads it, and several steps also change it (join relations,
     * un-ignored tables, cleared join config).
     */
    private final IKsqlConfig ksqlConfig;

    /**
     * Page id for the form constructors and a caller-supplied key for the service constructor.
     */
    private final String cacheKey;

    /**
     * 根据关联实体数量判断是否需要分拆sql
     */
    private final int separateThreshold = 7;

    /**
     * 分拆sql时排序用到的关联实体数量上限(不含)
     */
    private final int separateNum = 5;

    /**
     * 单条SQL执行内联接最大实体数量
     */
    private final int maxJoinEntitySplitNum = 4;

    /**
     * Quoted literal that stands in for the #{flocalid} placeholder while KSqlUtil.optimize runs.
     * The placeholder is restored to #{flocalid} after optimizing.
     */
    private final String OPTIMIZE_LOCAL_RP_VAL = "'_XXXflocalidXXX_'";

    /**
     * Regex for the literal text #{flocalid}. The brace is escaped so that replaceAll does not
     * read it as a quantifier.
     */
    private final String OPTIMIZE_LOCAL_REG_STR = "#\\{flocalid}";

    /**
     * Shared by findProperty callers, BDFilterTransJoinUtil, OrderByTransHelper,
     * QueryEntityInfoCheckUtil and the result converter to resolve entity numbers to
     * MainEntityType.
     */
    private final MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();

    /**
     * 最终自定义字段条件字符串，自定义字段转换Key
     */
    String customExpressFilterString = null;

    /**
     * 构造 for 服务查询
     */
    public KsqlListDataProvider(KsqlConfig ksqlConfig, String appId, String cacheKey, String queryType, Boolean isUnionSQL) {
        // Service entry: the caller fixes the query type and the union switch, and isFullUnion
        // stays false. initTmpTableThresh must run last so that the threshold and the search type
        // are set before any query.
        this.cacheKey = cacheKey;
        this.appCache = HRAppCache.get(appId);
        this.ksqlConfig = ksqlConfig;
        this.querySQLType = queryType;
        this.isUnionSQL = isUnionSQL;
        // 取 系统参数配置值
        initTmpTableThresh();
    }

    /**
     * 构造 for 表单列表
     */
    public KsqlListDataProvider(IFormView formView, IKsqlConfig ksqlConfig) {
        // Form-list entry that keeps the defaults: FULL_SQL, union on, full union off.
        this.cacheKey = formView.getPageId();
        this.appCache = HRAppCache.get(cacheKey);
        this.ksqlConfig = ksqlConfig;
        // 取 系统参数配置值
        initTmpTableThresh();
    }

    /**
     * 构造 for 表单列表 列表数据源使用
     */
    public KsqlListDataProvider(IFormView formView, IKsqlConfig ksqlConfig, String queryType, Boolean isUnionSQL, Boolean isFullUnion) {
        // Form-list entry that also fixes the query type and both union switches.
        this.cacheKey = formView.getPageId();
        this.appCache = HRAppCache.get(cacheKey);
        this.querySQLType = queryType;
        this.isUnionSQL = isUnionSQL;
        this.isFullUnion = isFullUnion;
        this.ksqlConfig = ksqlConfig;
        // 取 系统参数配置值
        initTmpTableThresh();
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The builder is used only for its entity type, filters, order-bys and limit. The SQL
        // itself is produced by queryCollection.
        QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, start, limit, false);
        long startTime = System.currentTimeMillis();
        // Clears join config left by an earlier query on this instance, so that its joins do not
        // leak into the new SQL.
        ksqlConfig.clearJoinConfig();
        DynamicObjectCollection result = queryCollection(thisQueryBuilder, start);
        optEndLog("queryCollection", startTime);
        return result;
    }    

    /**
     * 用于统计 查询各个环节耗时
     *
     * @param opt       操作
     * @param startTime 开始时间
     */
    protected void optEndLog(String opt, long startTime) {
        long ms = System.currentTimeMillis() - startTime;
        String msg = "----optEndLog----" + opt + "------" + ms + "ms----" + "\r\n";
        LOGGER.info(msg);
    }

    /**
     * 从实体中获取属性
     * @param relationEntityType 实体类型
     * @param propertyName 属性名，可为以"."分隔的嵌套名
     * @return 找到的第一个属性，未找到返回null
     */
    private IDataEntityProperty findProperty(MainEntityType relationEntityType,String propertyName){
        // Tries each dot-separated segment in turn against the same entity and returns the
        // property for the first segment the entity resolves. For "a.name", "a" is tried first and
        // then "name". It returns null only when no segment matches.
        IDataEntityProperty dataEntityProperty = null;
        String[] nameKeys = propertyName.split("\\.");
        for (String nameKey : nameKeys) {
            dataEntityProperty = relationEntityType.findProperty(nameKey);
            if (null != dataEntityProperty) {
                break;
            }
        }
        return dataEntityProperty;
    }

    /**
     * @exclude
     */
    @ExcludeFromJacocoGeneratedReport
    public int getBillDataCount() {
        // Same count as getRealCount. Both delegate to countByRoute and log the elapsed
        // milliseconds.
        long startTime = System.currentTimeMillis();
        int billDataCount = countByRoute();
        long ms = System.currentTimeMillis() - startTime;
        LOGGER.info("----optEndLog----getBillDataCount:{}------{} ms----", billDataCount, ms);
        return billDataCount;
    }

    /**
     * 返回当前数据缓存中的总条数
     * @exclude
     */
    @ExcludeFromJacocoGeneratedReport
    public int getRealCount() {
        long startTime = System.currentTimeMillis();
        int realDataCount = countByRoute();
        long ms = System.currentTimeMillis() - startTime;
        LOGGER.info("----optEndLog----getRealCount:{}------{} ms----", realDataCount, ms);
        return realDataCount;
    }

    /**
     * 返回当前数据缓存中的总条数
     * @exclude
     */
    @ExcludeFromJacocoGeneratedReport
    private int queryDataCount() {
        long startTime = System.currentTimeMillis();
        int realDataCount = countByRoute();
        long ms = System.currentTimeMillis() - startTime;
        LOGGER.info("----optEndLog----queryDataCount:{}------{} ms----", realDataCount, ms);
        return realDataCount;
    }

    /**
     * 返回当前数据缓存中的总条数
     */
    private int countByRoute() {
        // PKSQL counting runs the count SQL through KSqlUtil.optimize, and FULL_SQL counting runs
        // it unchanged.
        if(PKSQL.equalsIgnoreCase(querySQLType)){
            return count4SqlQuery(true);
        }
        else{
            return count4SqlQuery(false);
        }
    }

    private int count4SqlQuery(boolean optimize) {

        // A builder with start 0 and limit 10 is created only to read the entity type and filters.
        // The count SQL itself has no paging.
        QueryBuilder thisQueryBuilder = QueryBuilderFactory.createQueryBuilder(this, 0, 10, false);
        queryEntityType = (QueryEntityType) thisQueryBuilder.getEntityType();
        QFilter[] filters = thisQueryBuilder.getFilters();
        //根据配置值，对QFilter进行相应的调整
        this.customExpressFilterString = null;
        filters = adaptiveQFilter(filters);
        // 自定义查询条件转换（转换为Join）
        QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityType.getName());
        filters = BDFilterTransJoinUtil.trans(queryEntityInfo,filters,this.entityTypeUtil);
        //检查是否有表达式文件，存在预先加载,对文件和表头设置处理
        preLoadExpressFileAndTable(this.ksqlConfig,queryEntityInfo);
        // 模糊转内联接 拷贝的filter特别注意，下面filter只能保留file.filter和filter.getNests，其余任何对filter的值变更到原值qFilters都不能有改动
        // 把过长，和数字转换的likeqFilter转化为filter
        // 在这个地方执行模糊查询转换
        QFilter[] qFiltersCopy = copyQFilters(filters);
        // The fuzzy filters come first and the copies follow. Null entries, which copyQFilters
        // keeps in their positions, are dropped before translation.
        QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy,isFullUnion,queryEntityInfo,searchType);
        QFilter[] newOriginFilters = Arrays.stream(ArrayUtils.addAll(flikeQFilters, qFiltersCopy)).filter(Objects::nonNull).toArray(QFilter[]::new);
            // Any failure while building or running the count is logged, and the method then
            // returns 0 rather than throwing.
            try {
            QFilter[] transQFilters = this.transQFilter(newOriginFilters);
            // 生成当前sql实例[非分页]
            String countSql = this.genCountSql(ksqlConfig.getJoinOnRelationMap());
            // Built without the temp-table flag. countByKsql turns temp tables on and supplies a
            // fresh map before rendering the WHERE text.
            CriteriaBuilder criteriaBuilder =
                    new CriteriaBuilder(transQFilters, ksqlConfig.getDBRoute(queryEntityType.getName()));
            criteriaBuilder.setTmpTableThresh(tmpTableThresh);
            return countByKsql(criteriaBuilder,countSql,optimize);
        }  catch (Exception e) {
            LOGGER.error("queryDataCount error ", e);
        }
        return 0;
    }

    /**
     * 生成 sql
     *
     * @param relationMap 关联对象列表
     * @throws IllegalAccessException    抛出异常
     * @throws InvocationTargetException 抛出异常
     */
    private String genCountSql(Map<String, List<QFilter>> relationMap) throws IllegalAccessException, InvocationTargetException {
        // 浅copy
        IKsqlConfig ksqlConfigCopy = new KsqlConfig();
        // BeanUtils copies properties by reference, so the copy shares the nested objects of
        // ksqlConfig. The un-ignored tables are added again explicitly so that the count SQL keeps
        // the joins recorded so far.
        BeanUtils.copyProperties(ksqlConfigCopy, ksqlConfig);
        Set<String> unIgnoreTableSet = ksqlConfig.getUnIgnoreTable();
        for (String unIgnoreTable : unIgnoreTableSet) {
            ksqlConfigCopy.addUnIgnoreTable(unIgnoreTable);
        }
        QueryEntityInfo queryEntityInfo = ksqlConfigCopy.getQueryEntityInfo(queryEntityType.getName());
        // Rebuilds the relation list one join entity at a time, so that relation-map filters are
        // attached as conditions before getSqlCount renders the joins.
        List<JoinEntity> joinEntities = new ArrayList<>(queryEntityInfo.getQueryJoinEntitys());
        List<QuerySourceJoinRelation> joinRelations = new ArrayList<>(10);
        for (JoinEntity joinEntity : joinEntities) {
            handleJoinRelations(queryEntityInfo.getQueryJoinRelations(), joinEntity, joinRelations, relationMap);
        }
        queryEntityInfo.setJoinRelations(joinRelations);
        return ksqlConfigCopy.getSqlCount(queryEntityType.getName());
    }

    /**
     * 对一条sql进行查询
     *
     * @param criteriaBuilder 条件
     * @param countByPkSql    查询sql
     * @param optimize        是否优化
     */
    private int countByKsql(CriteriaBuilder criteriaBuilder, String countByPkSql, boolean optimize) {
        DataSet dataSet = null;
        Map<String, PKTempTable> tmpTableMap = null;
        try {
            // Lets CriteriaBuilder move large value lists into PK temp tables. They are recorded
            // in the new map, and the finally block closes them whatever the outcome.
            criteriaBuilder.setbTmpTable(true);
            criteriaBuilder.setTmpTableMap(new HashMap<>(16));
            String whereSql = criteriaBuilder.qFilterToString();
            tmpTableMap = criteriaBuilder.getTmpTableMap();
            // The "1 = 1" term lets the rendered WHERE text, and the custom expression below, each
            // be appended as a leading " and ..." clause.
            String orignSql = countByPkSql + " where 1 = 1 " + whereSql;
            //处理自定义表达式 表达式不为空则连接自定义表达式语句
            String filterConditionStr = parseExpressFilterString(this.ksqlConfig);
            if (!HRStringUtils.isEmpty(filterConditionStr)) {
                orignSql = orignSql + " and " + filterConditionStr;
            }
            // The placeholder is swapped for a quoted literal around KSqlUtil.optimize and then
            // put back, so that getSQLParams can still find #{flocalid}.
            if (optimize) {
                orignSql = orignSql.replaceAll(OPTIMIZE_LOCAL_REG_STR, OPTIMIZE_LOCAL_RP_VAL);
                String optimizeSql = KSqlUtil.optimize(orignSql);
                orignSql = optimizeSql.replaceAll(OPTIMIZE_LOCAL_RP_VAL, "#\\{flocalid}");
            }

            // Parameters are collected before localTransPlaceholder rewrites the placeholders, so
            // their order matches the rewritten SQL.
            Object[] params = KsqlMultiLangUtil.getSQLParams(orignSql);
            orignSql = KsqlMultiLangUtil.localTransPlaceholder(orignSql);
            DBRoute dbRoute = ksqlConfig.getDBRoute(queryEntityType.getName());
            dataSet = DB.queryDataSet(this.getClass().getName(), dbRoute, orignSql, params);
            // An empty data set means no count row, which counts as 0. Otherwise the first column
            // of the first row is the count.
            if (dataSet.isEmpty()) {
                return 0;
            }
            return dataSet.iterator().next().getInteger(0);
        } catch (Exception e) {
            LOGGER.error("countByKsql Exception: ", e);
        } finally {
            closePKTempTable(tmpTableMap);
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return 0;
    }

    /**
     * 转换排序字段
     *
     * @param orderByQuery orderByQuery
     * @param orderBys     orderBys
     * @param bUnion       isUnion
     */
    private void transforOrderBy(String orderByQuery, StringBuilder orderBys, Boolean bUnion) {
        // Overload for callers that only need the order-by text. Passing null for the entity list
        // means no sort entities are collected.
        transforOrderBy(orderByQuery, orderBys, bUnion, null);
    }

    /**
     * 转换排序字段
     *
     * @param orderByQuery 查询排序
     * @param orderBys     排序
     * @param bUnion       是否使用联合
     */
    private void transforOrderBy(String orderByQuery, StringBuilder orderBys, Boolean bUnion,
                                 List<JoinEntity> sortJoinEntities) {
        // 排序字段为空则不进入遍历
        if (StringUtils.isBlank(orderByQuery)) {
            return;
        }
        // Each comma-separated item is split on spaces into a property key and an optional
        // direction. For example, "a.name desc,number" gives ["a.name","desc"] and ["number"].
        String[] orderByArr = orderByQuery.split(",");
        String queryEntityNumber = queryEntityType.getName();
        for (int i = 0; i < orderByArr.length; i++) {
            String[] orderByArrSub = orderByArr[i].split(" ");
            // 实体排序字段 XXX.fdemployeeid
            String orderByKey = orderByArrSub[0];
            // 记录该排序字段是否为字段嵌套查询的排序字段false否 true是
            boolean nestProperty = Boolean.FALSE;
            // 遍历查询实体引入的其他实体别名
            QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityNumber);
            // Uses the configured QueryEntityInfo when present, and falls back to copies of the
            // entity type's own join lists otherwise.
            List<JoinEntity> joinEntities = null != queryEntityInfo ? queryEntityInfo.getQueryJoinEntitys() : new ArrayList<>(queryEntityType.getJoinEntitys());
            List<QuerySourceJoinRelation> querySourceJoinRelations = null != queryEntityInfo ? queryEntityInfo.getQueryJoinRelations() : new ArrayList<>(queryEntityType.getJoinRelations());
            for (JoinEntity joinEntity : joinEntities) {
                // 实体别名
                String joinEntityAlias = joinEntity.getAlias();
                // 实体其他字段排序 fbasedataid.bizappid
                if (!orderByKey.contains(joinEntityAlias + ".")) {
                    continue;
                }
                // Collects the joins on the path to this alias, and under it, so that a split
                // query keeps the whole sort path in one segment.
                addJoinLeftSortEntity(sortJoinEntities, joinEntityAlias, querySourceJoinRelations, joinEntities);
                if (null != sortJoinEntities && !sortJoinEntities.contains(joinEntity)) {
                    sortJoinEntities.add(joinEntity);
                }
                MainEntityType relationEntityType = this.entityTypeUtil.getMainEntityType(joinEntity.getEntityName());
                // 查询实体嵌套字段获取特别说明：实例查询实体：pdm_synctaskconfig  某一排序字段：fsubdimension.field3
                // 而且该排序来自于控制集
                // 获取不到实体属性说明是嵌套字段，例如
                IDataEntityProperty relationDataEntityProperty = this.findProperty(relationEntityType, orderByKey);
                // A property that the join entity cannot resolve marks the item as handled, which
                // keeps the main-entity fallback below from running. Later join entities are still
                // tried.
                if (null == relationDataEntityProperty) {
                    nestProperty = Boolean.TRUE;
                    continue;
                }
                int orderByLength = orderBys.length();
                buildOrderByProperty(relationEntityType, relationDataEntityProperty, orderByArrSub, orderBys, bUnion, joinEntityAlias);
                // 字段排序，往后追加
                if (orderByLength > 0 && orderBys.length() > orderByLength) {
                    orderBys.insert(orderByLength, ',');
                }
                nestProperty = Boolean.TRUE;
                break;
            }
            // Reached only when no join alias matched the key. The key is then resolved against
            // the edit entity under the edit-entity alias name.
            if (!nestProperty) {
                String editEntityNumber = queryEntityType.getEntityName();
                MainEntityType mainEntityType = this.entityTypeUtil.getMainEntityType(editEntityNumber);
                IDataEntityProperty mainDataEntityProperty = this.findProperty(mainEntityType, orderByKey);
                if (null != mainDataEntityProperty) {
                    int orderByLength = orderBys.length();
                    buildOrderByProperty(mainEntityType, mainDataEntityProperty, orderByArrSub, orderBys, bUnion, queryEntityType.getEditEntityAliasName());
                    if (orderByLength > 0 && orderBys.length() > orderByLength) {
                        // 字段排序，往后追加
                        orderBys.insert(orderByLength, ',');
                    }
                }
            }
        }
    }

    /**
     * 排序 获取排序左连接表实体
     *
     * @param sortJoinEntities      排序的实体集合
     * @param joinEntityAlias       实体别名
     * @param querySourceJoinRelations 实体关系
     * @param joinEntities          关联实体
     */
    private void addJoinLeftSortEntity(List<JoinEntity> sortJoinEntities, String joinEntityAlias, List<QuerySourceJoinRelation> querySourceJoinRelations, List<JoinEntity> joinEntities) {
        // First walks up from the alias to the entity on the left of its join, unless that is the
        // edit entity, and recurses. Example: with relations edit→A and A→B, sorting on B adds A,
        // and the walk stops at edit.
        querySourceJoinRelations.stream().filter(rel -> rel.getRelEntityNumber().equals(joinEntityAlias)).findFirst()
                .ifPresent(rel -> {
                    String entityNumber = rel.getEntityNumber();
                    if(!entityNumber.equals(queryEntityType.getEditEntityName())){
                        JoinEntity leftJoinEntity = joinEntities.stream()
                                .filter(je -> je.getAlias().equals(entityNumber))
                                .findFirst()
                                .orElse(null);
                        if (leftJoinEntity != null && null != sortJoinEntities && !sortJoinEntities.contains(leftJoinEntity)) {
                            sortJoinEntities.add(leftJoinEntity);
                            addJoinLeftSortEntity(sortJoinEntities, entityNumber, querySourceJoinRelations, joinEntities);
                        }

                    }
                });
        // Then walks down to every entity joined on the right of the alias. The contains check
        // keeps each entity in the list once and stops the recursion on cycles. In the edit→A→B
        // example, B itself is added here while walking down from A.
        querySourceJoinRelations.stream().filter(rel -> rel.getEntityNumber().equals(joinEntityAlias))
                .forEach(rel -> {
                    String relEntityNumber = rel.getRelEntityNumber();
                    JoinEntity childEntity = joinEntities.stream()
                            .filter(je -> je.getAlias().equals(relEntityNumber))
                            .findFirst()
                            .orElse(null);
                    if (childEntity != null && null != sortJoinEntities && !sortJoinEntities.contains(childEntity)) {
                        sortJoinEntities.add(childEntity);
                        addJoinLeftSortEntity(sortJoinEntities, relEntityNumber, querySourceJoinRelations, joinEntities);
                    }
                });
    }

    /**
     * 生成单个排序字段
     *
     * @param mainEntityType    实体信息
     * @param dataEntityProperty 属性对象
     * @param orderByArrSub      排序声明 fdesc
     * @param orderBys           排序sql
     * @param isUnion            是否使用union
     * @param entityAlias        实体别名
     * @return 实体表别名为空时返回false
     */
    private boolean buildOrderByProperty(MainEntityType mainEntityType, IDataEntityProperty dataEntityProperty,
                                         String[] orderByArrSub, StringBuilder orderBys, Boolean isUnion, String entityAlias) {

        //实体表别名为空是直接跳过
        if (StringUtils.isBlank(ksqlConfig.getTableAliasMap(queryEntityType.getName()).get(entityAlias)
                .get(mainEntityType.getAlias()))) {
            return Boolean.FALSE;
        }
        boolean bLocaleStr = false;
        if (dataEntityProperty instanceof ILocaleProperty) {
            bLocaleStr = true;
        }
        //实体表别名
        String tableName = mainEntityType.getAlias();
        //多语字段在语言关联的表取值
        if (bLocaleStr) {
            // Multilingual values live in the language table, which is the table alias plus "_L".
            // Other properties use the table of their table group, when they have one.
            tableName = tableName + "_L";
        } else {
            String tableGroup = dataEntityProperty.getTableGroup();
            if (HRStringUtils.isNotEmpty(tableGroup)) {
                tableName = tableName + "_" + tableGroup;
            }
        }
        String aliasName = ksqlConfig.getTableAliasMap(queryEntityType.getName()).get(entityAlias).get(tableName);
        // Marks the table as needed so that the generated SQL keeps its join even when no selected
        // field uses it.
        ksqlConfig.addUnIgnoreTable(tableName);

        // 基础资料特殊处理
        if (dataEntityProperty instanceof IComplexProperty) {
            // In a UNION, the outer query can only name the select aliases, which are dotted paths
            // written with "$". A base-data key "aa.bb.cc.name desc" becomes "aa$bb$cc$id$ desc",
            // so the sort uses the referenced id.
            if (isUnion) {
                // aa.bb.cc.DDD desc
                // aa.bb.cc_id$  desc
                // aa.bb.DD.ee.name
                String fullPropertyName = orderByArrSub[0];
                String firstProp = fullPropertyName.substring(0, fullPropertyName.lastIndexOf('.'));
                StringBuilder b1 = new StringBuilder();
                b1.append(firstProp);
                b1.append(".id");

                orderBys.append(b1.toString().replace(".", "$"));
                orderBys.append("$");
            } else {
                // Outside a UNION, the column is written as tableAlias.columnAlias and can be
                // referred to directly.
                orderBys.append(aliasName).append(".");
                orderBys.append(dataEntityProperty.getAlias());
            }
            // The direction is copied only when the item had exactly two space-separated parts.
            if (orderByArrSub.length == 2) {
                orderBys.append(" ");
                orderBys.append(orderByArrSub[1]);
            }
            return Boolean.TRUE;
        }
        // Entry collection properties produce no sort text but still report success.
        if (dataEntityProperty instanceof ICollectionProperty) {
            // 分录字段不加排序
            return Boolean.TRUE;
        }
        // union 字段处理
        if (isUnion) {
            // aa.bb.cc.DDD
            // aa.bb.DD
            // aa$
            String fullPropertyName = orderByArrSub[0];
            // A plain key "aa.bb" becomes "aa$bb$", the same alias form queryDB uses to read
            // columns.
            orderBys.append(fullPropertyName.replace(".", "$"));
            orderBys.append("$");
        } else {
            orderBys.append(aliasName).append(".");
            orderBys.append(dataEntityProperty.getAlias());
        }
        if (orderByArrSub.length == 2) {
            orderBys.append(" ");
            orderBys.append(orderByArrSub[1]);
        }
        return Boolean.TRUE;
    }

    /**
     * 判断当前的filter是在模糊转临时表白名单之内
     * 默认值false
     *
     * @param flikeQFilters  QFilter[] 模糊转内联接的filter
     * @param qFiltersCopy   QFilter[] 非模糊内联接的filter
     * @return Boolean 是否命中白名单
     */
    Boolean isWhiteSQLFilter(QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
        // 判断当前的filter是在模糊转临时表白名单之内
        boolean isHitWhite = false;
        // 只在没有模糊转内联接的filter时判断
        if (flikeQFilters.length == 0) {
            Set<String> filterPropertyes = new HashSet<>();
            for (QFilter qFilter : qFiltersCopy) {
                // 防止NPE
                if (qFilter != null) {
                    filterPropertyes.add(qFilter.getProperty());
                }
            }
            Set whiteFilterKeySet = null;
            if (ksqlConfig.getWhiteSQLFilter(queryEntityType.getName()) != null) {
                whiteFilterKeySet = ksqlConfig.getWhiteSQLFilter(queryEntityType.getName()).keySet();
            }
            // A hit needs the filtered property names to equal the whitelist keys exactly.
            // Example: whitelist {a,b} with filters on a and b is a hit; filters on a alone, or on
            // a, b and c, are not. Duplicate properties count once.
            if (null != whiteFilterKeySet && whiteFilterKeySet.size() > 0) {
                Set<String> whiteFilterSet = Sets.newHashSetWithExpectedSize(16);
                for (Object o : whiteFilterKeySet) {
                    whiteFilterSet.add((String) o);
                }
                // whiteFilterKeySet元素!=0说明初始化了有filter的表达式
                isHitWhite = true;
                if (whiteFilterSet.size() == filterPropertyes.size()) {
                    for (String filterPropertye : filterPropertyes) {
                        if (!whiteFilterSet.contains(filterPropertye)) {
                            isHitWhite = false;
                            break;
                        }
                    }
                } else {
                    isHitWhite = false;
                }
            }
        }
        return isHitWhite;
    }

    /**
     * 构建SQL语句
     *
     * @param selectSQL     查询sql
     * @param flikeQFilters 模糊查询 参数 类QFilter[]
     * @param qFiltersCopy  非模糊查询 参数
     * @param orderByStr    排序字段
     * @return sql String
     */
    private StringBuilder buildSQL(String selectSQL, QFilter[] flikeQFilters, QFilter[] qFiltersCopy, String orderByStr) {
        // 判断当前的filter是在模糊转临时表白名单之内
        Boolean isHitWhite = isWhiteSQLFilter(flikeQFilters, qFiltersCopy);
        // 浅copy 对参数进行引用
        QFilter[] newFilters = ArrayUtils.addAll(flikeQFilters, qFiltersCopy);
        // 根据联合因子构造各段sql的filter
        List<QFilter[]> unionFiltersArray = new ArrayList<>();
        // One filter group means a single statement. Several groups mean one UNION branch per
        // group.
        rebuildUnionFilters(unionFiltersArray, flikeQFilters, qFiltersCopy);
        StringBuilder orderBy = new StringBuilder();
        // Sort items are written in alias form when a UNION will be built, because the outer query
        // sees only the select aliases.
        transforOrderBy(orderByStr, orderBy, unionFiltersArray.size() > 1 && isUnionSQL);
        // Splits selectSQL at the position that QFilterUtilHR.getCharacterPosition gives for 3.
        // The part before it is treated as the select and TOP prefix, and the part after it as the
        // field list onward.
        int characterPos = QFilterUtilHR.getCharacterPosition(selectSQL, 3);
        String basicSQL = selectSQL.substring(characterPos);

        StringBuilder sql = new StringBuilder();
        if (unionFiltersArray.size() > 1 && isUnionSQL) {
            StringBuilder subSqlBuilder = new StringBuilder();
            // The branches drop the TOP prefix, so that each branch returns every match. Paging
            // and sorting are applied once to the UNION result.
            String sqlWithOutTop = "select " + basicSQL;
            for (int i = 0; i < unionFiltersArray.size(); i++) {
                QFilter[] filterArray = unionFiltersArray.get(i);
                subSqlBuilder.append("( ").append(constructSqlQuery(filterArray, sqlWithOutTop, null)).append(") ");
                if (i < unionFiltersArray.size() - 1) {
                    subSqlBuilder.append(" union ");
                }
            }

            // 联合查询 要用select的列别名代替列名
            String selectAliasesSql = this.buildSelectAliasesSql(basicSQL);
            LOGGER.info("buildSelectAliasesSql:{}", selectAliasesSql);

            // select 及 TOP 部分
            String selectTopSql = selectSQL.substring(0, characterPos);

            // Produces "<select/top> <aliases> from ((branch1) union (branch2)) as uniTbAlias".
            // UNION also removes rows that occur in more than one branch.
            sql.append(selectTopSql).append(' ').append(selectAliasesSql).append(" from (").append(subSqlBuilder).append(") " + "as uniTbAlias ");
            // 排序优化
            if (orderBy.toString().length() > 0) {
                sql.append(" order by ").append(orderBy);
            }

        } else {
            // In this case the list holds exactly one group, built by rebuildUnionFilters.
            QFilter[] filterArray = unionFiltersArray.get(unionFiltersArray.size() - 1);
            sql.append(constructSqlQuery(filterArray, selectSQL, orderBy));
        }


        // A whitelist hit replaces everything built above with a statement whose "1 != 1"
        // condition returns no rows.
        if (isHitWhite) {
            StringBuilder sql2 = new StringBuilder();
            sql2.append(selectSQL).append(" where 1 != 1 ");
            return sql2;
        }

        return sql;
    }

    /**
     * 构建select 后直到from子句的列名-》列别名sql
     *
     * select to_char(fxxx,'yyyy-mm-dd') as aaa from tb
     * select | aaa | from tb
     * @param basicSQL 去掉select的查询sql
     * @return 以逗号分隔的列别名
     */
    private String buildSelectAliasesSql(String basicSQL) {
        //用空格 from 分割就可以了
        String lowerCase = basicSQL.toLowerCase(Locale.ROOT);
        String[] selectListFrom = lowerCase.split(" from ");

        // Commas inside parentheses belong to a function call and do not separate fields.
        String[] allField = selectListFrom[0].split(",(?![^(]*\\))");

        StringBuilder aliasSqlBuilder = new StringBuilder();

        for(int i = 0; i < allField.length; i++){
            String field = allField[i];
            String[] split = field.split(" as ");
            if(split.length == 2){
                aliasSqlBuilder.append(split[1]);
            }
            else{
                aliasSqlBuilder.append(field);
            }
            if(i < allField.length -1){
                aliasSqlBuilder.append(",");
            }
        }

        return aliasSqlBuilder.toString();
    }


    /**
     * 构造sql 需要根据一个filter数组去构造，可能是原始filter和临时表两种
     *
     * @param filterArray QFilter[]
     * @param selectSQL   查询sql
     * @param orderBy     排序字段
     * @return sql String
     */
    private String constructSqlQuery(QFilter[] filterArray, String selectSQL, StringBuilder orderBy) {
        StringBuilder sql = new StringBuilder();
        // Works on copies so that the translation inside transferQFilter does not change the
        // filter group shared with the other branches.
        QFilter[] filterArrayCopy = copyQFilters(filterArray);

        // Temp tables created for this branch go into tmpTableSQLOfSyncMap. They stay open until
        // the public query method closes them in its finally block.
        String whereSql = transferQFilter(filterArrayCopy, true, tmpTableSQLOfSyncMap);
        sql.append(selectSQL).append(" where 1 = 1 ").append(whereSql);
        //处理自定义表达式 表达式不为空则连接自定义表达式语句
        String filterConditionStr = parseExpressFilterString(this.ksqlConfig);
        if (!HRStringUtils.isEmpty(filterConditionStr)) {
            sql.append(" and ").append(filterConditionStr);
        }
        if (orderBy != null && orderBy.toString().length() > 0) {
            sql.append(" order by ").append(orderBy);
        }
        return sql.toString();
    }

    /**
     * 安全的copy一个qfilter数组，每个对象都利用qfilter的copy
     *
     * @param filterArray 要copy的filter数组
     * @return 安全copy的filter数组
     */
    private QFilter[] copyQFilters(QFilter[] filterArray) {
        // Keeps the same length and leaves null positions null. Each non-null filter is replaced
        // by its own copy, so that later changes do not reach the caller's array.
        QFilter[] filterArrayCopy = new QFilter[filterArray.length];
        for (int j = 0; j < filterArray.length; j++) {
            if (filterArray[j] != null) {
                filterArrayCopy[j] = filterArray[j].copy();
            }
        }
        return filterArrayCopy;
    }

    /**
     * 根据联合因子，构造外层sql的filter，即条件
     *
     * @param unionFiltersArray list
     * @param flikeQFilters     list
     * @param qFiltersCopy      list
     */
    private void rebuildUnionFilters(List<QFilter[]> unionFiltersArray, QFilter[] flikeQFilters, QFilter[] qFiltersCopy) {
        // UNION splitting happens only when the fuzzy rebuild produced exactly one map entry. With
        // zero or two or more entries, all filters form one group.
        if (this.unionFiltersMap.size() == 1) {
            boolean bMatchLenShort = false;
            for (List<QFilter> unionFilterList : this.unionFiltersMap.values()) {
                for (QFilter qfilter : unionFilterList) {
                    Object value = qfilter.getValue();
                    // A string value of three characters or fewer turns splitting off. Example:
                    // values "ab" and "abcd" give one group; "abcd" and "efgh" give two.
                    if (value instanceof String && value.toString().length() <= 3) {
                        bMatchLenShort = true;
                        break;
                    }
                }

                if (bMatchLenShort) {
                    break;
                }
            }
            // Turning isUnionSQL off here lasts for the rest of this instance's life, so later
            // queries through the same provider also build single statements.
            if (bMatchLenShort || !isUnionSQL) {
                unionFiltersArray.add(ArrayUtils.addAll(flikeQFilters, qFiltersCopy));
                this.isUnionSQL = false;
            } else {
                // Every fuzzy filter of the entry becomes a branch of its own, combined with all
                // non-fuzzy filters. Two filters f1 and f2 with copies q give [f1,q...] and
                // [f2,q...].
                for (List<QFilter> unionFilterList : this.unionFiltersMap.values()) {
                    for (QFilter qfilter : unionFilterList) {
                        QFilter[] temp = new QFilter[1];
                        temp[0] = qfilter;
                        unionFiltersArray.add(ArrayUtils.addAll(temp, qFiltersCopy));
                    }
                }
            }
        } else {
            unionFiltersArray.add(ArrayUtils.addAll(flikeQFilters, qFiltersCopy));
            this.isUnionSQL = false;
        }
    }

    /**
     * 处理实体之间关联关系
     *
     * @param queryJoinRelations 关联关系集合
     * @param joinEntity           实体and
     * @param joinRelations        主实体与关联实体关联关系
     * @param relationMap          关联实体需要的过滤条件
     */
    private void handleJoinRelations(List<QuerySourceJoinRelation> queryJoinRelations, JoinEntity joinEntity,
                                     List<QuerySourceJoinRelation> joinRelations,
                                     Map<String, List<QFilter>> relationMap) {
        // Picks the relations whose right side is this join entity. When the relation map has
        // filters for the alias, a copy of the relation gets them as extra AND conditions, so the
        // shared relation object is not changed.
        queryJoinRelations.forEach(joinRelation -> {
            if (joinEntity.getAlias().equals(joinRelation.getRelEntityNumber())) {
                if (null != relationMap && relationMap.containsKey(joinEntity.getAlias())) {
                    QuerySourceJoinRelation relation = copyJoinRelation(joinRelation);
                    List<QFilter> qFilterList = relationMap.get(joinEntity.getAlias());
                    // ship过滤条件转换为querysourcejoinrelation关联条件
                    qFilter2QSConditionRow(qFilterList).forEach(relation::addCondition);
                    joinRelations.add(relation);
                } else {
                    joinRelations.add(joinRelation);
                }
            }
        });
    }

    /**
     * 获取所有的PK
     *
     * @param queryEntityType  查询实体
     * @param qFilters 过滤条件
     * @param orderBys  排序字段
     * @param start    起始页
     * @param limit    页大小
     * @param relationMap 关联实体
     * @return 主键id
     */
    public List<Object> queryAllPk(QueryEntityType queryEntityType,
                            QFilter[] qFilters, String orderBys, int start, int limit,Map<String, List<QFilter>> relationMap) {
        // Set first because genQueryAllPkSql and its helpers read the entity name from this field.
        this.queryEntityType = queryEntityType;
        String optimizeSql = null;
        try {
            optimizeSql = genQueryAllPkSql(queryEntityType,qFilters,orderBys,start,limit,relationMap);
            Object[] params = KsqlMultiLangUtil.getSQLParams(optimizeSql);
            optimizeSql = KsqlMultiLangUtil.localTransPlaceholder(optimizeSql);
            LOGGER.info("KSQL queryAllPk, exec sql:{}, param:{}",optimizeSql,params);

            // A linked set keeps the SQL's row order and drops the repeated ids that joins or
            // UNION branches can produce.
            Set<Object> allPkSet = Sets.newLinkedHashSetWithExpectedSize(16);
            // The id$ column is read as text for string primary keys and as long for all others.
            boolean isVarchar = queryEntityType.getPrimaryKey().getPropertyType() == String.class;

            HRDBUtil.query(ksqlConfig.getDBRoute(queryEntityType.getName()), optimizeSql, params, rs -> {
                while (rs.next()) {
                    if(isVarchar){
                        allPkSet.add(rs.getString("id$"));
                    }
                    else{
                        allPkSet.add(rs.getLong("id$"));
                    }
                }
                return null;
            });
            return new ArrayList<>(allPkSet);
        } catch (Exception exception) {
            LOGGER.error("KSQL queryAllPk error ", exception);
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            throw new KDBizException(exception.getMessage());
        } finally {
            // Closes temp tables created while rendering UNION branches, whether the query
            // succeeded or not.
            closePKTempTable(tmpTableSQLOfSyncMap);
        }
    }

    public String genQueryAllPkSql(QueryEntityType queryEntityType,QFilter[] qFilters, String orderBys, int start, int limit,Map<String, List<QFilter>> relationMap) throws SqlTranslateException {
        String selectSQL;
        // 查询字段拼装
        QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityType.getName());
        List<JoinEntity> joinEntities = new ArrayList<>(queryEntityInfo.getQueryJoinEntitys());
        List<QuerySourceJoinRelation> joinRelations = new ArrayList<>(10);
        // Attaches the relation-map filters to the join relations before any SQL is generated for
        // the primary-key query.
        for (JoinEntity joinEntity : joinEntities) {
            handleJoinRelations(queryEntityInfo.getQueryJoinRelations(), joinEntity, joinRelations, relationMap);
        }
        queryEntityInfo.setJoinRelations(joinRelations);
        //根据配置值，对QFilter进行相应的调整
        qFilters = adaptiveQFilter(qFilters);
        // 自定义查询条件转换（转换为Join）
        qFilters = BDFilterTransJoinUtil.trans(queryEntityInfo,qFilters,this.entityTypeUtil);
        OrderByTransHelper orderByTransHelper = new OrderByTransHelper(queryEntityInfo,this.entityTypeUtil);
        // Rewrites the order-by string before transforOrderBy reads it. OrderByTransHelper
        // receives the same QueryEntityInfo that BDFilterTransJoinUtil has just changed.
        orderBys = orderByTransHelper.trans(orderBys);
        //检查是否有表达式文件，存在预先加载,对文件和表头设置处理
        preLoadExpressFileAndTable(this.ksqlConfig,queryEntityInfo);
        // 模糊转内联接 拷贝的filter特别注意，下面filter只能保留file.filter和filter.getNests，其余任何对filter的值变更到原值qFilters都不能有改动
        // 把过长，和数字转换的likeqFilter转化为filter
        QFilter[] qFiltersCopy = copyQFilters(qFilters);
        // Fills unionFiltersMap for this query and returns the fuzzy filters turned into joins.
        // qFiltersCopy is handed over so that the caller's filters stay unchanged.
        QFilter[] flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy,isFullUnion,queryEntityInfo,searchType);
        QFilter[] newOriginFilters = ArrayUtils.addAll(flikeQFilters, qFiltersCopy);
        newOriginFilters = Arrays.stream(newOriginFilters).filter(Objects::nonNull).toArray(QFilter[]::new);
        StringBuilder orderBy = new StringBuilder();
        // The order text built here is not used further. The call matters because
        // buildOrderByProperty marks the sort tables as un-ignored before getOnlyMainPKSqlStr is
        // read.
        this.transforOrderBy(orderBys, orderBy, isUnionSQL);

        // 当前查询实体
        String queryEntityName = queryEntityType.getName();
        // filter是影响getSqlStr的及时性 这里需要用originFilters添加ignoreTable QFilter[] newOriginFilters 已经算copy 当前查询的属性 从QFilter去取
        QFilter[] ignoreTableFilter = copyQFilters(newOriginFilters);
        // Only the effect on ksqlConfig is wanted. Per the note above, the tables the filters use
        // must be registered before the primary-key SQL string is read.
        this.transferQFilter(ignoreTableFilter, false, null);
        // 获取当前sql并为拼装后在进行替换map做准备  select t1.id$ from tb1 as t1 join tb2 as t2 on t1.id$=2.id$ left join... as... on
        selectSQL = ksqlConfig.getOnlyMainPKSqlStr(queryEntityName);
        // The raw order-by string is passed on, and buildSQL translates it again in whichever
        // form, UNION or not, it ends up using.
        StringBuilder sql = this.buildSQL(selectSQL, flikeQFilters, qFiltersCopy, orderBys);

        // 以下 表达式为ksql sql表达式转换 定义值为ksql表达式函数
        String orignSql = sql.toString();
        // 动态参数 ksql优化下判断相等
        //#ID#用映射的方式，简化占位符 暂为'_XXXflocalidXXX_'
        orignSql = orignSql.replaceAll(OPTIMIZE_LOCAL_REG_STR, OPTIMIZE_LOCAL_RP_VAL);
        LOGGER.info("KSQL queryAllPk, orignSql:{}",orignSql);
        String optimizeSql = KSqlUtil.optimize(orignSql);
        //现在先进行分页
        if (start >= 0 && limit > 0) {
            // 将首个 select 替换为 SELECT TOP limit,start
            String regex = "(?i)select";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(optimizeSql);
            optimizeSql = matcher.replaceFirst("SELECT TOP " + limit +',' + start + ' ');
        }

        optimizeSql = optimizeSql.replaceAll(OPTIMIZE_LOCAL_RP_VAL, "#\\{flocalid}");
        LOGGER.info("KSQL queryAllPk, optimizeSql:{}",optimizeSql);
        return optimizeSql;
    }

    /**
     * 指定返回DynamicObject数据类型
     *
     * @param queryEntityType  查询实体
     * @param returnEntityType 返回所有的实体类
     * @param queryFields      列出所有的查询字段
     * @param qFilters         过滤条件
     * @param orderBys         排序字段
     * @param isLimitCount     是否分页
     * @param start            起始页
     * @param limit            页大小
     * @return 返回DynamicObject数据类型
     */
    public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryEntityType,
                                                                DynamicObjectType returnEntityType, String queryFields, QFilter[] qFilters,
                                                                String orderBys, boolean isLimitCount, int start, int limit) {
        // Uses the join-on relation map held by ksqlConfig as the extra join conditions.
        return queryDynamicObjectCollection(queryEntityType, returnEntityType, queryFields, qFilters, orderBys, isLimitCount, start, limit,
                ksqlConfig.getJoinOnRelationMap());
    }

    /**
     * 对关联的实体排序
     *
     * @param temp 原关联实体排序集合
     * @param sortJoinEntities 使用到的关联实体排序集合
     * @param queryJoinRelations 关联关系
     */
    private void sortJoinEntity( List<JoinEntity> temp ,List<JoinEntity> sortJoinEntities ,List<QuerySourceJoinRelation> queryJoinRelations ) {
        // The entities used by the sort are moved to the front in dependency order, and the rest
        // follow in their own dependency order. getSplitResult therefore puts the sort entities
        // into the first segment.
        temp.removeAll(sortJoinEntities);
        // 对需要使用到的关联实体进行优先排序
        sortByJoinDependency(sortJoinEntities, queryJoinRelations);
        sortByJoinDependency(temp, queryJoinRelations);
        temp.addAll(0, sortJoinEntities);
    }

    /**
     * 对关联实体排序
     *
     * @param entities           关联实体集合
     * @param queryJoinRelations 实体关联关系集合
     */
    private void sortByJoinDependency( List<JoinEntity> entities ,List<QuerySourceJoinRelation> queryJoinRelations ) {
        if(entities == null || entities.size() <= 1 || queryJoinRelations == null) {
            return;
        }
        String editEntityName = queryEntityType.getEditEntityName();
        // 建立依赖关系映射：key为右侧关联实体别名, value为其依赖的左侧实体别名(主实体除外)
        Map<String, String> dependsOnMap = new HashMap<>();
        for (QuerySourceJoinRelation relation : queryJoinRelations) {
            String leftEntity = relation.getEntityNumber();
            String rightEntity = relation.getRelEntityNumber();
            if (!leftEntity.equals(editEntityName)) {
                dependsOnMap.put(rightEntity, leftEntity);
            }
        }
        // 层级映射：存储每个关联实体的依赖层级
        Map<String, Integer> levelMap = new HashMap<>(16);
        // 计算每个表的依赖层级
        for(JoinEntity entity : entities) {
            levelMap.put(entity.getAlias(), getJoinLevel(entity.getAlias(), dependsOnMap));
        }
        // 排序规则：按层级排序，相同层级根据末端节点排序
        entities.sort(Comparator.comparingInt((JoinEntity je) -> levelMap.getOrDefault(je.getAlias(), 0))
                .thenComparing(je-> getJoinRoot(je.getAlias(), dependsOnMap)));
    }

    /**
     * 获取关联实体的层级深度(最多3层)
     *
     * @param entityAlias 关联实体别名
     * @param dependsOnMap 依赖关系映射 key:关联实体 value:其依赖的实体
     * @return 关联实体对应的层级深度
     */
    private int getJoinLevel( String entityAlias ,Map<String, String> dependsOnMap ) {
        int level = 0;
        String current = entityAlias;
        // Follows at most three links, so a cycle in the relations cannot loop forever. Example:
        // C→B→A gives level 2.
        while (dependsOnMap.containsKey(current) && level < 3) {
            level++;
            current = dependsOnMap.get(current);
        }
        return level;
    }

    /**
     * 获取关联上最底一层的实体
     *
     * @param entityAlias 关联实体别名
     * @param dependsOnMap 依赖关系映射 key:关联实体 value:其依赖的实体
     * @return 最底一层的关联实体
     */
    private String getJoinRoot(String entityAlias, Map<String,String> dependsOnMap ) {
        String current = entityAlias;
        String root = entityAlias;
        int depth = 0;
        // Returns the alias reached after following up to three links. For C→B→A that is A. An
        // alias with no entry is its own root.
        while (dependsOnMap.containsKey(current) && depth < 3) {
            root = current;
            current = dependsOnMap.get(current);
            depth++;
        }
        return depth > 0 ? current : root;
    }

    /**
     * 分页获取数据
     *
     * @param queryEntityInfo 查询实体信息
     * @param sortJoinEntities 排序的关联实体集合
     * @param relationMap 关联实体
     * @param orderBys 排序字段
     * @param isLimitCount 是否分页
     * @param start 起始页
     * @param tmpLimit 页大小
     * @param queryEntityName 查询实体
     * @param newOriginFilters 过滤条件
     * @param flikeQFilters 过滤条件
     * @param qFiltersCopy 过滤条件
     * @return 查询到要展示的数据
     */
    private List<List<Map<String, Object>>> getSplitResult(QueryEntityInfo queryEntityInfo,
                                                           List<JoinEntity> sortJoinEntities,
                                                           Map<String, List<QFilter>> relationMap, String orderBys,
                                                           boolean isLimitCount, int start, int tmpLimit, String queryEntityName,
                                                           QFilter[] newOriginFilters, QFilter[] flikeQFilters,
                                                           QFilter[] qFiltersCopy) {
        // 原始属性规整
        List<QuerySelectField> querySelectFields = queryEntityInfo.getQuerySelectFields();
        List<JoinEntity> queryJoinEntitys = queryEntityInfo.getQueryJoinEntitys();
        List<EntitySelectField> joinEntitySelectField = queryEntityInfo.getJoinEntitySelectField();
        List<QuerySourceJoinRelation> queryJoinRelations = queryEntityInfo.getQueryJoinRelations();
        EntitySelectField editEntitySelectField = queryEntityInfo.getEditEntitySelectField();
        // 分录实体拆分
        int joinEntitySplitNumber = getJoinEntitySplitNumber(queryJoinEntitys.size());
        int startIdx = -1;
        List<String> editEntitySelectFieldAlias = editEntitySelectField.getQueryFields().stream().map(QueryField::getAlias).collect(Collectors.toList());
        List<QuerySelectField> mainEntitySelectField = querySelectFields.stream().filter(selectField ->
                editEntitySelectFieldAlias.contains(selectField.getAlias())).collect(Collectors.toList());
        List<List<Map<String, Object>>> resultList = new ArrayList<>(8);
        List<JoinEntity> temp = new ArrayList(queryJoinEntitys);
        // 对排序的实体优先内联接查主表
        sortJoinEntity(temp, sortJoinEntities, queryJoinRelations);
        // 排序用到的关联实体须在同一段sql中
        if(CollectionUtils.isNotEmpty(sortJoinEntities) && joinEntitySplitNumber < sortJoinEntities.size()){
            joinEntitySplitNumber = sortJoinEntities.size();
        }
        for (int i = 0, joinEntitySize = temp.size(); i < joinEntitySize; i++) {
            // Closes a segment every splitNumber entities and at the last one. Example: 10
            // entities with size 4 give 0-3, 4-7 and 8-9.
            if ((i + 1) % joinEntitySplitNumber == 0 || i == joinEntitySize - 1) {
                List<JoinEntity> joinEntitys = new ArrayList<>(temp.subList(startIdx + 1, i + 1));
                List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
                List<QuerySelectField> selectFields = new ArrayList<>();
                // True only for the first full segment, which carries the main-entity fields and
                // the caller's order-by. Every later segment runs with an empty order-by and
                // without paging, so that it returns every row the merge by id may need.
                if (i + 1 == joinEntitySplitNumber) {
                    // 第一段查询带上主实体字段，并按原始orderBy排序
                    selectFields.addAll(mainEntitySelectField);
                } else {
                    // 其余分段不排序
                    orderBys = "";
                }
                for (JoinEntity joinEntity : joinEntitys) {
                    // 设置关联关系
                    handleJoinRelations(queryJoinRelations, joinEntity, joinRelations, relationMap);
                    boolean hasSelectFields = false;
                    // 设置关联实体的查询字段
                    for (QuerySelectField selectField : querySelectFields) {
                        if (selectField.getAlias().startsWith(joinEntity.getAlias() + ".")) {
                            selectFields.add(selectField);
                            hasSelectFields = true;
                        }
                    }
                    // 没有查询字段时查询关联实体的id
                    if(!hasSelectFields){
                        QuerySelectField selectField = new QuerySelectField();
                        selectField.setAlias(joinEntity.getAlias() + ".id");
                        selectField.setDisplayName(joinEntity.getDisplayName());
                        selectFields.add(selectField);
                    }
                }
                // QueryEntityInfo is temporarily narrowed to this segment's joins, relations and
                // fields, and is restored after the loop.
                queryEntityInfo.setJoinEntitys(joinEntitys);
                queryEntityInfo.setJoinRelations(joinRelations);
                queryEntityInfo.setSelectFields(selectFields);
                // 验证查询实体信息
                QueryEntityInfoCheckUtil.checkQueryEntityInfo(queryEntityInfo, entityTypeUtil, orderBys);
                // 查询分页数据
                resultList.add(getResult(orderBys, isLimitCount && i + 1 == joinEntitySplitNumber, start, tmpLimit, queryEntityName,
                        newOriginFilters, flikeQFilters, qFiltersCopy));
                // 重置对象
                queryEntityInfo.getJoinEntitys().clear();
                queryEntityInfo.getJoinRelations().clear();
                queryEntityInfo.getSelectFields().clear();
                queryEntityInfo.setJoinEntitySelectField(null);
                queryEntityInfo.setEditEntitySelectField(null);
                // Clears the segment's joins and config so that the next segment starts from an
                // empty join set.
                ksqlConfig.clearJoinConfig();
                startIdx = i;
            }
        }

        // 数据汇总：按id将其余分段结果合并到第一段结果
        int resultSize = resultList.get(0).size();
        Map<Integer, Map<String, Map<String, Object>>> allMap = new HashMap<>();
        for (int i = 0; i < resultSize; i++) {
            Map<String, Object> tempMap = resultList.get(0).get(i);
            for (int j = 1; j < resultList.size(); j++) {
                Map<String, Map<String, Object>> resultMap;
                if (allMap.containsKey(j)) {
                    resultMap = allMap.get(j);
                } else {
                    // Each later segment is indexed once by String.valueOf(id). When an id
                    // repeats, the first row wins, and rows whose id is missing from the first
                    // segment are ignored.
                    resultMap = resultList.get(j).stream().collect(Collectors.toMap(map -> String.valueOf(map.get("id")),
                            map -> map, (x, y) -> x));
                    allMap.put(j, resultMap);
                }
                if (resultMap.containsKey(String.valueOf(tempMap.get("id")))) {
                    tempMap.putAll(resultMap.get(String.valueOf(tempMap.get("id"))));
                }
            }
        }
        // Puts back the original lists that the loop swapped out, so that the shared
        // QueryEntityInfo is whole again for the result converter.
        queryEntityInfo.setJoinEntitys(queryJoinEntitys);
        queryEntityInfo.setSelectFields(querySelectFields);
        queryEntityInfo.setJoinEntitySelectField(joinEntitySelectField);
        queryEntityInfo.setJoinRelations(queryJoinRelations);
        queryEntityInfo.setEditEntitySelectField(editEntitySelectField);

        return resultList;
    }

    /**
     * 根据配置值，对QFilter进行相应的调整
     * 自定义字段特殊处理 为解析字段作准备：主要指的是自定义字段
     *
     * @param qFilters QFilter[]
     * @return 转换后的QFilter[]
     */
    private QFilter[] adaptiveQFilter(QFilter[] qFilters) {
        // 处理为null
        if(qFilters == null){
            // A null filter array is treated as no filters.
            return new QFilter[0];
        }
        List<QFilter> qFilterList = new ArrayList<>(qFilters.length);
        for (QFilter qFilter : qFilters) {
            if (qFilter != null) {
                // The custom-expression filter is removed from the list. Its value is kept for SQL
                // generation, and the last such filter wins.
                if ("MultiEntityQueryTransformExpressCode".equals(qFilter.getProperty())) {
                    this.customExpressFilterString = (String) qFilter.getValue();
                } else {
                    qFilterList.add(qFilter);
                }
            }
        }
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * 删除排序未用到的 QFBDJoinAlias 相关的关联实体、关联关系和查询字段
     */
    private void remoBDFilterJoin(QueryEntityInfo queryEntityInfo, String orderByStr) {
        // 实体
        List<JoinEntity> queryJoinEntitys = new ArrayList<>(queryEntityInfo.getQueryJoinEntitys());
        int size = queryJoinEntitys.size();
        queryJoinEntitys.removeIf(joinEntity -> {
            // 排序字段用到时保留关联表
            if (!HRStringUtils.isNotEmpty(orderByStr) || !orderByStr.contains(joinEntity.getAlias())) {
                return joinEntity.getAlias().startsWith("QFBDJoinAlias_");
            }
            return false;
        });
        if (size > queryJoinEntitys.size()) {
            LOGGER.info("HRQUERY_KSQL_remoBDFilterJoin joinEntitys: {}", SerializationUtils.toJsonString(queryJoinEntitys));
        }
        queryEntityInfo.setJoinEntitys(queryJoinEntitys);
        // 实体关系
        List<QuerySourceJoinRelation> joinRelationList = new ArrayList<>(queryEntityInfo.getQueryJoinRelations());
        size = joinRelationList.size();
        // A relation is kept when the order string mentions either of its sides. Otherwise it is
        // removed when either side starts with the prefix.
        joinRelationList.removeIf(joinRelation -> {
            // 排序字段用到时保留关联表
            if (HRStringUtils.isNotEmpty(orderByStr) && (orderByStr.contains(joinRelation.getRelEntityNumber()) || orderByStr.contains(joinRelation.getEntityNumber()))) {
                return false;
            }
            return joinRelation.getRelEntityNumber().startsWith("QFBDJoinAlias_") ||
                    joinRelation.getEntityNumber().startsWith("QFBDJoinAlias_");
        });
        if (size > joinRelationList.size()) {
            LOGGER.info("HRQUERY_KSQL_remoBDFilterJoin joinRelationList: {}", SerializationUtils.toJsonString(joinRelationList));
        }
        queryEntityInfo.setJoinRelations(joinRelationList);
        // 查询字段
        List<QuerySelectField> querySelectFieldList = new ArrayList<>(queryEntityInfo.getQuerySelectFields());
        size = querySelectFieldList.size();
        querySelectFieldList.removeIf(selectField -> {
            String fieldAlias = selectField.getAlias();
            // 字段别名 QFBDJoinAlias_0.curent.Id
            String firstPropStr = fieldAlias.split("\\.")[0];
            // 排序字段用到时保留关联表
            if (HRStringUtils.isNotEmpty(orderByStr) && orderByStr.contains(firstPropStr)) {
                return false;
            }
            return firstPropStr.startsWith("QFBDJoinAlias_");
        });
        if (size > querySelectFieldList.size()) {
            LOGGER.info("HRQUERY_KSQL_remoBDFilterJoin querySelectFieldList: {}", SerializationUtils.toJsonString(querySelectFieldList));
        }
        queryEntityInfo.setSelectFields(querySelectFieldList);
    }

    /**
     * 指定返回DynamicObject数据类型
     *
     * @param queryEntityType  查询实体
     * @param returnEntityType 返回所有的实体类
     * @param queryFields      列出所有的查询字段
     * @param qFilters         过滤条件
     * @param orderBys         排序字段
     * @param isLimitCount     是否分页
     * @param start            起始页
     * @param limit            页大小
     * @param relationMap      关联对象列表
     * @return 返回DynamicObject数据类型
     */
    public DynamicObjectCollection queryDynamicObjectCollection(QueryEntityType queryEntityType,
                                                                DynamicObjectType returnEntityType, String queryFields, QFilter[] qFilters,
                                                                String orderBys, boolean isLimitCount, int start, int limit,
                                                                Map<String, List<QFilter>> relationMap) {

        this.queryEntityType = queryEntityType;
        //根据配置值，对QFilter进行相应的调整
        this.customExpressFilterString = null;
        QFilter[] queryQFilterArr = adaptiveQFilter(qFilters);
        // 自定义查询条件转换（转换为Join）-- entityNumber为当前查询实体
        String queryEntityName = queryEntityType.getName();
        QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityName);
        queryQFilterArr = BDFilterTransJoinUtil.trans(queryEntityInfo, queryQFilterArr,this.entityTypeUtil);
        OrderByTransHelper orderByTransHelper = new OrderByTransHelper(queryEntityInfo,this.entityTypeUtil);
        orderBys = orderByTransHelper.trans(orderBys);
        // 检查是否有表达式文件 预先加载
        preLoadExpressFileAndTable(this.ksqlConfig,queryEntityInfo);
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection(returnEntityType, null);
        // 非只有ID过滤时，PK方式先查出分页的主键
        try {
            // 数据获取
            List<Map<String, Object>> result;
            QFilter[] newOriginFilters;
            QFilter[] flikeQFilters;
            // 为分页做的 临时处理 记录是否转换完整
            boolean transSqlQuery = false;
            if(querySQLType.equalsIgnoreCase(PKSQL)){
                // The primary-key step runs when there are no filters, or when at least one filter
                // is not a pure id filter. Example: [id in (1,2)] skips it, while [id in (1,2),
                // name = 'x'] uses it.
                boolean onlyMainPK = queryQFilterArr.length == 0 || !Arrays.stream(queryQFilterArr).allMatch(this::qFilterOnlyID);
                if(onlyMainPK){
                    // 1、获取所有Pk
                    QueryEntityInfoCheckUtil.checkQueryEntityInfo(queryEntityInfo, entityTypeUtil, orderBys);
                    List<Object> pkIds = queryAllPk(queryEntityType, queryQFilterArr, orderBys, start, limit, relationMap);
                    // 防止空指针异常
                    if(CollectionUtils.isEmpty(pkIds)){
                        // No primary keys yields a "1!=1" filter, so the SQL is still built but
                        // returns no rows.
                        queryQFilterArr = new QFilter[]{QFilter.of("1!=1", new Object[0])};
                    }
                    else{
                        queryQFilterArr =  new QFilter[]{new QFilter(queryEntityType.getPrimaryKey().getName(),"in", pkIds)};
                    }
                    transSqlQuery = true;
                    // 2、此时的SQL只有主键条件，删除没有存活关联实体的关联
                    this.remoBDFilterJoin(queryEntityInfo, orderBys);
                }
            }
            // 模糊转内联接 拷贝的filter特别注意，下面filter只能保留file.filter和filter.getNests，其余任何对filter的值变更到原值qFilters都不能有改动
            // 把过长，和数字转换的likeqFilter转化为filter
            QFilter[] qFiltersCopy = copyQFilters(queryQFilterArr);
            flikeQFilters = QFilterUtilHR.rebuidFlikeQFilterEx(unionFiltersMap, qFiltersCopy,isFullUnion,queryEntityInfo,searchType);
            newOriginFilters = Arrays.stream(ArrayUtils.addAll(flikeQFilters, qFiltersCopy)).filter(Objects::nonNull).toArray(QFilter[]::new);

            // 获取排序中是否含明细实体
            List<JoinEntity> sortJoinEntities = new ArrayList<>(5);
            // The order text is thrown away. This pass collects the join entities used by the
            // sort, which needSeparate and getSplitResult need.
            transforOrderBy(orderBys, new StringBuilder(), isUnionSQL, sortJoinEntities);
            int queryStart = start;
            int queryLimit = limit;
            // The primary-key query has already applied start and limit, so the row query starts
            // at 0 with limit+1 rows.
            if(transSqlQuery){
                queryStart = 0;
                queryLimit = limit + 1;
            }
            // Splitting is used only for id-only filters on entities with many joins, where each
            // segment returns the same set of rows.
            if (needSeparate(queryEntityType, qFiltersCopy, sortJoinEntities)) {
                List<List<Map<String, Object>>> resultList = getSplitResult(queryEntityInfo,sortJoinEntities, relationMap, orderBys, isLimitCount,
                        queryStart, queryLimit, queryEntityName, newOriginFilters, flikeQFilters, qFiltersCopy);
                // After merging, the first segment's list holds the columns of all segments.
                result = resultList.get(0);
            } else {
                List<QuerySourceJoinRelation> joinRelations = new ArrayList<>();
                List<JoinEntity> joinEntityList = queryEntityInfo.getQueryJoinEntitys();
                for (JoinEntity joinEntity : joinEntityList) {
                    handleJoinRelations(queryEntityInfo.getQueryJoinRelations(), joinEntity, joinRelations, relationMap);
                }
                queryEntityInfo.setJoinRelations(joinRelations);
                // 验证查询实体信息
                QueryEntityInfoCheckUtil.checkQueryEntityInfo(queryEntityInfo, entityTypeUtil, orderBys);
                // 查询分页数据
                result = getResult(orderBys, isLimitCount, queryStart, queryLimit, queryEntityName,
                        newOriginFilters, flikeQFilters, qFiltersCopy);
            }
            ListProviderDynamicObjCollectionUtil collectionUtil = new ListProviderDynamicObjCollectionUtil(queryFields,
                    queryEntityInfo, entityTypeUtil);
            collectionUtil.setReloadMultiLangField(true);
            // The original start is passed on even when the query itself started at 0.
            return collectionUtil.createDynamicObjectCollection(result,start, dynamicObjectCollection, returnEntityType);
        } catch (Exception exception) {
            LOGGER.error("KSQL queryDynamicObjectCollection error ", exception);
            // A NullPointerException is reported with a generic localized message. Business
            // exceptions pass through unchanged, and any other exception is wrapped with its
            // message.
            if (exception instanceof NullPointerException) {
                throw new KDBizException(ResManager.loadKDString("查询失败，请联系管理员。", "KsqlListDataProvider_0",
                        "hrmp-hbp-business", new Object[]{}));
            }
            if (exception instanceof KDBizException) {
                throw exception;
            } else {
                // 异常字段处理
                throw new KDBizException(exception.getMessage());
            }
        } finally {
            // Closes every temp table created during this query, whatever happened above.
            closePKTempTable(tmpTableSQLOfSyncMap);
        }
    }

    private QuerySourceJoinRelation copyJoinRelation(QuerySourceJoinRelation joinRelation) {
        // 获取当前关联关系的条件再加上筛选的过滤条件
        QuerySourceJoinRelation relation = new QuerySourceJoinRelation();
        relation.setId(joinRelation.getId());
        relation.setJoinType(joinRelation.getJoinType());
        relation.setEntityNumber(joinRelation.getEntityNumber());
        relation.setRelEntityNumber(joinRelation.getRelEntityNumber());
        // Conditions are added one by one to a new relation object, so that later filter
        // conditions stay on the copy only.
        joinRelation.getCondition().forEach(relation::addCondition);
        return relation;
    }

    /**
     * 将QFilter转换为QSConditionRow
     *
     * @param qFilterList List
     * @return List
     */
    private List<QSConditionRow> qFilter2QSConditionRow(List<QFilter> qFilterList) {
        List<QSConditionRow> rowList = new ArrayList<>(qFilterList.size());
        for (QFilter qFilter : qFilterList) {
            QSConditionRow row = new QSConditionRow();
            QSIdentifierExpr left = new QSIdentifierExpr();
            left.setExpr(qFilter.getProperty());
            row.setLeftItem(left);
            row.setCompareOp(qFilter.getCP());
            QSIdentifierExpr right = new QSIdentifierExpr();
            // The filter value is written as the right-hand expression through
            // QFilterUtilHR.parametertoString.
            right.setExpr(QFilterUtilHR.parametertoString(qFilter.getValue()));
            row.setRightItem(right);
            row.setLogicOp("AND");
            rowList.add(row);
            final List<QFilter.QFilterNest> nests = qFilter.getNests(false);
            if (CollectionUtils.isNotEmpty(nests)) {
                // Nested filters are flattened recursively into further AND rows after their
                // parent. Example: a filter with one nested filter gives two rows.
                for (QFilter.QFilterNest filterNest : nests) {
                    rowList.addAll(qFilter2QSConditionRow(Collections.singletonList(filterNest.getFilter())));
                }

            }
        }
        return rowList;
    }

    /**
     * 根据关联实体数量获取拆分关联实体的维度
     *
     * @param size 实体数量
     * @return 拆分实体维度
     */
    private int getJoinEntitySplitNumber(int size) {
        // Four or fewer joins form one segment.
        if (size <= maxJoinEntitySplitNum) {
            return size;
        } else if (size <= 8) {
            // Five to eight joins are split into two halves, rounded up. Example: 7 gives 4, so
            // segments of 4 and 3.
            return ceil(size, 2);
        } else {
            // Above eight joins, the segment size is 3 when splitting into threes and into fours
            // gives the same number of segments, and 4 otherwise. Example: 9 gives 3 (three
            // segments), and 12 gives 4 (three segments).
            return ceil(size, 4) == ceil(size, 3) ? 3 : 4;
        }
    }

    /**
     * 计算两个整数相除并向上取整的结果
     * @param a 被除数
     * @param b 除数
     * @return 向上取整的结果
     */
    private int ceil(int a, int b) {
        // Converts to double before dividing so the fraction is kept. Example: 7 and 2 give 3.5,
        // which rounds up to 4. The callers only pass divisors 2, 3 or 4.
        return (int) Math.ceil(a * 1.0 / b);
    }

    /**
     * 获取当前查询的结果
     *
     * @param orderBys 排序语句字符串
     * @param isLimitCount 是否分页
     * @param start 分页起始位置
     * @param tmpLimit 分页大小
     * @param queryEntityName 查询实体名称
     * @param newOriginFilters 原始过滤条件
     * @param flikeQFilters 模糊转内联接过滤条件
     * @param qFiltersCopy 非模糊转内联接过滤条件
     * @return 查询结果
     */
    private List<Map<String, Object>> getResult(String orderBys, boolean isLimitCount, int start, int tmpLimit,
                                                String queryEntityName, QFilter[] newOriginFilters, QFilter[] flikeQFilters,
                                                QFilter[] qFiltersCopy) {
        // Only the effect on ksqlConfig is wanted, so that the tables the filters use are
        // registered before getSqlStr is read.
        this.transferQFilter(newOriginFilters, false, null);
        // With paging, getSqlStr receives the start and limit, which fix the TOP prefix that
        // buildSQL later keeps outside any UNION.
        String selectSQL = isLimitCount ? ksqlConfig.getSqlStr(start, tmpLimit) : ksqlConfig.getSqlStr();
        StringBuilder sql = this.buildSQL(selectSQL, flikeQFilters, qFiltersCopy, orderBys);
        // Parameters are taken from the SQL before localTransPlaceholder rewrites it, so they
        // match the placeholders in order.
        Object[] params = KsqlMultiLangUtil.getSQLParams(sql.toString());
        sql = new StringBuilder(KsqlMultiLangUtil.localTransPlaceholder(sql.toString()));
        return queryDB(queryEntityName, sql, params);
    }

    /**
     * 处理查询结果
     *
     * @param queryBuilder 查询实体类
     * @param start 起始位置
     * @return 查询到要展示的数据
     */
    private DynamicObjectCollection queryCollection(QueryBuilder queryBuilder, int start) {

        this.queryEntityType = (QueryEntityType) queryBuilder.getEntityType();
        QFilter[] qFilters = queryBuilder.getFilters();
        String listSelectFields = getListSelectFields();
        DynamicObjectType returnEntityType = queryBuilder.getReturnEntityType();
        // Keeps only the configured custom fields that the list does not already select. Example:
        // list "a,b" and custom "b,c" give "c".
        String customSelectedFields  = getSubCustomFieldsString(listSelectFields,ksqlConfig.getCustomSelectedFields());
        listSelectFields = appendCustomSelectedFields(listSelectFields, customSelectedFields);
        // 定位查询实体，验证查询字段
        QueryEntityTypeUtil queryEntityUtil = new QueryEntityTypeUtil(this.queryEntityType, listSelectFields);
        // 注册id
        queryEntityUtil.tryRegisterJoinPk(returnEntityType);
        //调整查询字段
        registerCustomSelectedProperty(returnEntityType,queryEntityUtil, customSelectedFields);
        DynamicObjectCollection collection = this.queryDynamicObjectCollection(this.queryEntityType,
                returnEntityType, listSelectFields, qFilters, queryBuilder.getOrderBys(), true, start,
                queryBuilder.getLimit());
        // The collection is also stored on the query result, where ListDataProvider callers read
        // it.
        this.getQueryResult().setCollection(collection);
        return collection;
    }

    /**
     * 获取表单字段显示的查询字段
     * @return String
     */
    private String getListSelectFields() {
        List<ListField> listFields = getListFields();

        // Produces a comma-joined field list in the order of the list's columns.
        return listFields.stream().map(ListField::getFieldName).collect(Collectors.joining(","));
    }

    /**
     * 释放临时表
     *
     * @param tmpTableMap 临时表Map
     */
    private void closePKTempTable(Map<String, PKTempTable> tmpTableMap) {
        if (tmpTableMap != null) {
            for (Map.Entry<String, PKTempTable> entry : tmpTableMap.entrySet()) {
                LOGGER.debug("HR queryentity query close tmptable:{}", entry.getKey());
                // Closes each table and then clears the map. The shared tmpTableSQLOfSyncMap is
                // therefore empty for the next query on this instance.
                entry.getValue().close();
            }
            tmpTableMap.clear();
        }
    }

    /**
     * 执行sql 返回查询结果
     *
     * @param entityName      实体
     * @param sql             sql
     * @param params params
     * @return queryDB
     */
    private List<Map<String, Object>> queryDB(String entityName, final StringBuilder sql, Object[] params) {
        List<Map<String, Object>> listDB = Lists.newArrayListWithCapacity(16);
        HRDBUtil.query(ksqlConfig.getDBRoute(entityName), sql.toString(), params, new ResultSetHandler<Void>() {

            /**
             * 执行查询结果
             *
             * @param rs rs
             * @return null
             * @throws Exception 异常
             */
            @Override
            public Void handle(ResultSet rs) throws Exception {
                Map<String, Integer> columnDataTypeMap = new HashMap<>(16);
                // 列标签(小写) => 列数据类型
                int columnCount = rs.getMetaData().getColumnCount();
                // Maps each lower-cased column label to its JDBC type, so that rows can be read by
                // label below.
                for (int i = 1; i <= columnCount; i++) {
                    int columnType = rs.getMetaData().getColumnType(i);
                    String columnName = rs.getMetaData().getColumnLabel(i);
                    if (!HRStringUtils.equals(rs.getMetaData().getColumnLabel(i), rs.getMetaData().getColumnName(i))) {
                    }
                    columnDataTypeMap.put(columnName.toLowerCase(), columnType);
                }
                StringBuilder stringBuilder =  new StringBuilder(System.lineSeparator());
                for (Map.Entry<String,Integer> entry : columnDataTypeMap.entrySet()) {
                    stringBuilder.append("key = ").append(entry.getKey() == null ? "'null'":entry.getKey())
                            .append(", value = ").append(entry.getValue() == null ? "'null'":entry.getValue().toString())
                            .append(System.lineSeparator());
                }
                Map<String, String> columnNameMappingMap = new HashMap<>(16);
                for (Map.Entry<String, Object> baseMap : ksqlConfig.getPropMap(entityName).entrySet()) {
                    // Each property-map entry "a.name" is read from the column "a$name$", the same
                    // alias form used in UNION order-bys. The row map key is the property map's
                    // value.
                    columnNameMappingMap.put((String) baseMap.getValue(), baseMap.getKey().replace('.', '$') + "$");
                }
                stringBuilder =  new StringBuilder(System.lineSeparator());
                for (Map.Entry<String,String> entry : columnNameMappingMap.entrySet()) {
                    stringBuilder.append("key = ").append(entry.getKey() == null ? "'null'":entry.getKey())
                            .append(", value = ").append(entry.getValue() == null ? "'null'":entry.getValue())
                            .append(System.lineSeparator());
                }
                while (rs.next()) {
                    Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(16);
                    for (Map.Entry<String, String> baseMap : columnNameMappingMap.entrySet()) {
                        String columnName = baseMap.getValue().toLowerCase();
                        if (columnDataTypeMap.get(columnName) != null) {
                            // Timestamp columns are read as Timestamp. Every other column, numbers
                            // included, is read as a string.
                            if (columnDataTypeMap.get(columnName) == Types.TIMESTAMP) {
                                tempMap.put(baseMap.getKey(), rs.getTimestamp(columnName));
                            } else {
                                tempMap.put(baseMap.getKey(), rs.getString(columnName));
                            }
                        } else {
                            tempMap.put(baseMap.getKey(), rs.getString(columnName));
                        }
                    }
                    listDB.add(tempMap);
                }
                return null;
            }
        });
        return listDB;
    }

    /**
     * 动态表单转换filter
     *
     * @param oriFilters   QFilter[]
     * @param bTmpTable    boolean
     * @param tmpTableMap  临时表
     * @return where sql
     */
    protected String transferQFilter(QFilter[] oriFilters, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap) {
        // Translates copies of the filters and then renders them. A null map with the temp flag
        // off renders value lists inline.
        QFilter[] filters = transQFilter(oriFilters);
        return qFilterToString(filters, bTmpTable, tmpTableMap);
    }

    /**
     * 转换filter
     *
     * @param filters      QFilter[] filters
     * @param bTmpTable    boolean
     * @param tmpTableMap  map
     * @return where sql
     */
    private String qFilterToString(QFilter[] filters, boolean bTmpTable, Map<String, PKTempTable> tmpTableMap) {
        CriteriaBuilder criteriaBuilder =
                new CriteriaBuilder(filters, ksqlConfig.getDBRoute(queryEntityType.getName()), bTmpTable, tmpTableMap);
        // 设置临时表的阈值
        criteriaBuilder.setTmpTableThresh(tmpTableThresh);
        return criteriaBuilder.qFilterToString();
    }

    /**
     * 转换filter
     *
     * @param oriFilters QFilter[]
     * @return filters
     */
    private QFilter[] transQFilter(QFilter[] oriFilters) {
        // 必须设置切换开始查询之后的字段，所以在相应的查询函数中设置，不能在构造函数中设置
        QFilter[] filters = copyQFilters(oriFilters);
        QFilterKSQLTransFunction sqltf = new QFilterKSQLTransFunction(ksqlConfig.getQueryEntityInfo(queryEntityType.getName()), ksqlConfig);
        int n = filters.length;
        for (int i = 0; i < n; i++) {
            if (filters[i] != null) {
                filters[i] = filters[i].trans(sqltf);
            }
        }
        return filters;
    }

    /**
     * 判断过滤条件是否只有id条件
     *
     * @param qFilter QFilter
     * @return boolean
     */
    private boolean qFilterOnlyID(QFilter qFilter) {

        if (qFilter == null || HRStringUtils.isEmpty(qFilter.toString())) {
            LOGGER.info("query exists null");
            return false;
        }

        // A "1 = 1" root is id-only only when it has nested filters and all of them are id-only.
        if (qFilter.toString().equals("1 = 1")) {
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if (CollectionUtils.isEmpty(nests)) {
                LOGGER.info("query separate qFilterOnlyID false only 1 = 1");
                return false;
            } else {
                return nests.stream().allMatch(nest -> qFilterOnlyID(nest.getFilter()));
            }
        }

        if (qFilter.getProperty().equalsIgnoreCase("id")) {
            Object qFilterValue = qFilter.getValue();
            if (qFilterValue instanceof Collection) {
                final Collection qFilterColl = (Collection) qFilterValue;
                // A very large id list does not count as id-only. With the default threshold of
                // 10000, a list of 50000 or more ids returns false.
                if (qFilterColl.size() >= this.tmpTableThresh * 5) {
                    LOGGER.info("query separate qFilterOnlyID false id too big");
                    return false;
                }
            }
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            if (CollectionUtils.isEmpty(nests)) {
                return true;
            } else {
                return nests.stream().allMatch(nest -> qFilterOnlyID(nest.getFilter()));
            }
        } else {
            LOGGER.info("query separate qFilterOnlyID false");
            return false;
        }

    }

    /**
     * 检测是否需要进行sql分词
     * 1.若存在自定义字段条件情况,不进行分词
     * 2.关联实体达到7个,进行分词
     *
     * @param queryEntityType    查询实体
     * @param qFilters           qFilters
     * @param sortJoinEntities 排序分录实体
     * @return 是否需要分词
     */
    private boolean needSeparate(QueryEntityType queryEntityType, QFilter[] qFilters,
                        List<JoinEntity> sortJoinEntities) {
        // 自定义过滤条件
        if (!HRStringUtils.isEmpty(this.customExpressFilterString)) {
            return false;
        }
        // The join count is taken from the entity type. Seven or more joins, a non-empty and
        // all-id filter set, and fewer than five sort entities are all required.
        boolean separate = queryEntityType.getJoinEntitys().size() >= separateThreshold;
        return separate && qFilters.length > 0 && Arrays.stream(qFilters).allMatch(this::qFilterOnlyID)
                && sortJoinEntities.size() < this.separateNum;
    }

    /**
     * 特殊处理,添加自定义字段的查询值到listSelectFields中
     *
     * @param listSelectFields  包含系统默认值的查询字段串
     * @param customSelectedFields   自定义的查询字段串
     * @return 添加特殊值后的查询字段串
     */
    private String appendCustomSelectedFields(String listSelectFields, String customSelectedFields) {
        if (!HRStringUtils.isEmpty(customSelectedFields)) {
            // The custom fields are appended after the list fields. An empty string adds nothing.
            listSelectFields = listSelectFields + "," + customSelectedFields;
        }
        return listSelectFields;
    }

    /**
     * 获取需要添加的字段
     * 需求查看字段的超集
     * @param listSelectFields  包含系统默认值的查询字段串
     * @param customSelectedFields   自定义的查询字段串
     * @return 自定义查询字段串
     */
    @ExcludeFromJacocoGeneratedReport
    private String getSubCustomFieldsString(String listSelectFields, String customSelectedFields) {
        // Returns null when no custom fields are configured, and an empty string when all of them
        // are already selected.
        if(HRStringUtils.isEmpty(customSelectedFields)){
            return null;
        }
        Set<String> fieldSet = new HashSet<>(16);
        List<String> queryFieldList = Arrays.asList(listSelectFields.split(","));
        fieldSet.addAll(queryFieldList);
        List<String> customFieldList  = Arrays.stream(customSelectedFields.split(",")).filter(field ->
                !fieldSet.contains(field)).collect(Collectors.toList());
        return String.join(",", customFieldList);
    }

    /**
     * 特殊处理,添加自定义字段的属性值到动态对象中
     * 字段字符串转换成字段动态对象
     * @param dynamicOjbType 动态对象
     * @param queryEntityUtil 查询实体工具
     * @param customSelectedFields   自定义的查询字段串
     */
    @ExcludeFromJacocoGeneratedReport
    private void registerCustomSelectedProperty(DynamicObjectType dynamicOjbType, QueryEntityTypeUtil queryEntityUtil, String customSelectedFields) {
        // Blank input registers nothing. Otherwise each comma-separated field is registered on the
        // dynamic object type.
        if(customSelectedFields != null && customSelectedFields.trim().length() > 0){
            String[] fields = customSelectedFields.split(",");
            for(String field:fields){
                queryEntityUtil.registerProperty(dynamicOjbType, field);
            }
        }
    }

    /**
     * 取系统参数配置值
     */
    private void initTmpTableThresh() {
        try {
            long orgId = RequestContext.get().getOrgId();
            Map<String, Object> sysConfigMap = null;
            // Parameters are read for the current organisation when one is set. When that yields
            // nothing, they are read for the HR root organisation, unless the current organisation
            // already is the root.
            if (orgId > 0) {
                LOGGER.info("loadAppParameterFromCache from org:{}",orgId);
                AppParam appParam = new AppParam("15NPDX/GJFOO", orgId);
                sysConfigMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            }
            // 当前组织取不到时取根组织的参数
            if((sysConfigMap == null || sysConfigMap.isEmpty()) && orgId != OrgServiceUtil.getHRRootOrgId()){
                LOGGER.info("loadAppParameterFromCache from root org");
                AppParam appParam = new AppParam("15NPDX/GJFOO", OrgServiceUtil.getHRRootOrgId());
                sysConfigMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            }
            if(sysConfigMap == null || sysConfigMap.isEmpty()){
                // Missing parameters, or a value of the wrong type in the casts below, end in the
                // catch block, which sets both defaults.
                throw new KDBizException("sysConfig is Empty");
            }

            Object tmpTbThreshObj = sysConfigMap.get("tmptablethresh");
            if(Objects.isNull(tmpTbThreshObj)){
                this.tmpTableThresh = tmpTableThreshDefVal;
            }
            else{
                this.tmpTableThresh = (int) tmpTbThreshObj;
            }

            Object searchTypeObj = sysConfigMap.get("searchtype");
            if(Objects.isNull(searchTypeObj)){
                this.searchType = searchTypeDefVal;
            }
            else{
                this.searchType = (String) searchTypeObj;
            }

            LOGGER.info("initTmpTableThresh: tmpTableThresh:{}, searchType:{}", this.tmpTableThresh, this.searchType);

            // A stored threshold of 0 is replaced by the default 10000, so that the id-list limit
            // in qFilterOnlyID never becomes 0.
            if(this.tmpTableThresh == 0){
                this.tmpTableThresh = tmpTableThreshDefVal;
            }
            if (HRStringUtils.isEmpty(searchType)){
                this.searchType = searchTypeDefVal;
            }
        } catch (Exception exception) {
            // 默认值
            this.tmpTableThresh = tmpTableThreshDefVal;
            this.searchType = searchTypeDefVal;
            LOGGER.info("initTmpTableThresh: tmpTableThresh:{}, searchType:{}", this.tmpTableThresh, this.searchType);

            LOGGER.warn("loadAppParameterFromCache exception:", exception);
        }
    }

    private String parseExpressFilterString(IKsqlConfig ksqlConfig) {
        // Returns null when no custom expression was found by adaptiveQFilter. Otherwise
        // CustomConditionFilterBuilder turns it into a SQL condition for the current entity.
        if (HRStringUtils.isEmpty(this.customExpressFilterString)) {
            return null;
        }
        CustomConditionFilterBuilder queryConditionFilterBuilder = new CustomConditionFilterBuilder();
        QueryEntityInfo queryEntityInfo = ksqlConfig.getQueryEntityInfo(queryEntityType.getName());
        return queryConditionFilterBuilder.parseFilterString(queryEntityInfo, ksqlConfig, this.customExpressFilterString);
    }

    private void preLoadExpressFileAndTable(IKsqlConfig ksqlConfig ,QueryEntityInfo queryEntityInfo){
        // Does nothing without a custom expression. Otherwise the expression's files and tables
        // are loaded into ksqlConfig before the select SQL is generated.
        if (HRStringUtils.isEmpty(this.customExpressFilterString)) {
            return;
        }
        CustomConditionFilterBuilder queryConditionFilterBuilder = new CustomConditionFilterBuilder();
        queryConditionFilterBuilder.preLoadExpressFileAndTable(queryEntityInfo,ksqlConfig, this.customExpressFilterString);
    }
}
