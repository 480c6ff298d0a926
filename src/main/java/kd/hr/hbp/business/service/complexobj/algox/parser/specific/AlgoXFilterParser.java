/*
 * Splits the query filters of a complex object into filters for the main entity and for each
 * joined relation entity. It records the field info those filters use and turns the full filter
 * list into an expression string with named parameters for the algorithm engine. It can also
 * narrow filters by reading real join values across relations. The constructor runs init, which
 * classifies each filter into a normal list or a QEmptyValue list per entity; it also rewrites
 * base data property names to their id form, both in its own copies and in the context's filter
 * list. getRelEntityWhereFilterStrParam walks the context filters through filterToExp,
 * filterToExpBuilder and getFilterValue, and every parameter key comes from the shared paramIndex
 * counter. initOptimizeFilterData must run after init: its left pass fills relQFilterByMainData
 * from main data, its right pass fills mailQFilterByRelData from relation data, and the getters
 * merge these derived filters with the original ones.
 */
package kd.hr.hbp.business.service.complexobj.algox.parser.specific;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.complexobj.algox.model.AlgoXFieldInfo;
import kd.hr.hbp.business.service.complexobj.algox.optimization.RuleChecker;
import kd.hr.hbp.business.service.complexobj.algox.optimization.RuleExecuteClient;
import kd.hr.hbp.business.service.complexobj.algox.optimization.rules.AlgoXFilterRuleParam;
import kd.hr.hbp.business.service.complexobj.algox.optimization.rules.DataCountRule;
import kd.hr.hbp.business.service.complexobj.algox.optimization.rules.DimCountRule;
import kd.hr.hbp.business.service.complexobj.algox.parser.AlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.parser.IAlgoXParser;
import kd.hr.hbp.business.service.complexobj.algox.utils.FilterUtils;
import kd.hr.hbp.business.service.complexobj.model.Tuple2;
import kd.hr.hbp.business.service.complexobj.util.ComplexObjQFilterUtils;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.complexobj.HRComplexObjContext;
import kd.hr.hbp.common.model.complexobj.HRComplexObjJoinRelation;
import kd.hr.hbp.common.model.report.DateTransUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 复杂对象过滤器解析
 */
public class AlgoXFilterParser implements IAlgoXParser, RuleExecuteClient<String> {
    /**
     * Used only to report an optimization that stopped because a read returned more than
     * OPTIMIZE_DATA_COUNT distinct values.
     */
    private static final Log LOGGER = LogFactory.getLog(AlgoXFilterParser.class);

    private static final long serialVersionUID = 4150472841524338118L;

    /**
     * Prefix of every parameter key that buildParamKey hands out, such as algox_param_0,
     * algox_param_1 and so on.
     */
    private static final String ALGOX_PARAM_PREFIX = "algox_param_";

    private static final char SPACE_CHAR = ' ';

    // 过滤优化允许的最大数据量
    private static final long OPTIMIZE_DATA_COUNT = 10000L;

    // 参数计数
    private int paramIndex = 0;

    // 主集合QFilter
    private final List<QFilter> mainEntityFilterList = new ArrayList<>();

    // 关联集合QFilter
    private final Map<String, List<QFilter>> relEntityFilterMap = new LinkedHashMap<>();

    // 主集合QEmptyValue的QFilter
    private final List<QFilter> mainEntityQueryEmptyFilterList = new ArrayList<>();

    // 关联集合QEmptyValue的QFilter
    private final Map<String, List<QFilter>> relEntityQueryEmptyFilterMap = new LinkedHashMap<>();

    // 主集合字段
    private final Map<String, AlgoXFieldInfo> mainEntityAlgoxFieldInfoMap = new LinkedHashMap<>();
    // 过滤使用关联字段信息 map<关联配置别名,map<指标别名,AlgoXFieldInfo>>
    private final Map<String, Map<String, AlgoXFieldInfo>> relEntityAliasFieldInfoMap = new HashMap<>();
    // 关联计算QFilter
    private final Map<String, List<QFilter>> relQFilterByMainData = Maps.newHashMapWithExpectedSize(16);
    // 主计算QFilter
    private final List<QFilter> mailQFilterByRelData = new ArrayList<>();

    /**
     * Resolved once in init from the main entity number. analyzeFilter uses it for property
     * lookups, and the two property helpers fall back to it when a prefix is not a relation alias.
     */
    private MainEntityType dataEntityType;
    /**
     * Its join relation list and filter list are read during construction, and analyzeFilter
     * renames properties inside that filter list in place.
     */
    private final HRComplexObjContext context;
    private final AlgoXParser algoxParser;
    /**
     * Starts true and can only be cleared, never set back. analyzeQFilterDataToRelFromRight clears
     * it whenever a relation's filters could not all be carried over to the main entity.
     */
    private boolean isAllOptimizeMainQFilter = true;
    /**
     * Calls init at once, so the context must already hold its join relations, entity number and
     * filters when the parser is built.
     */
    public AlgoXFilterParser(HRComplexObjContext context, AlgoXParser algoxParser) {
        this.context = context;
        this.algoxParser = algoxParser;
        init();
    }

    /**
     * Order matters: each relation alias gets its map entries before any filter is classified,
     * because the put helpers call get(alias).add and initRelEntityQFilter loops over
     * relEntityAliasFieldInfoMap keys. dataEntityType must be set before addInitFilter, since
     * analyzeFilter reads it.
     */
    @Override
    public final void init() {
        // 初始化关联实体的Filter
        List<HRComplexObjJoinRelation> joinRelationList = context.getJoinRelationList();
        // With no joins the relation maps stay empty, and only main entity filters are collected.
        if (!CollectionUtils.isEmpty(joinRelationList)) {
            // Every alias gets an empty list in both filter maps and an empty field info map, so
            // lookups by a known alias never return null.
            joinRelationList.forEach(joinRelation -> {
                String relEntityAlias = joinRelation.getRelEntityAlias();
                relEntityFilterMap.put(relEntityAlias, new ArrayList<>());
                relEntityQueryEmptyFilterMap.put(relEntityAlias, new ArrayList<>());
                relEntityAliasFieldInfoMap.put(relEntityAlias, new LinkedHashMap<>());
            });
        }

        // 初始化主实体数据
        dataEntityType = algoxParser.getEntityTypeByAlias(context.getEntityNumber());
        // 初始化Qfilter
        addInitFilter(context.getQfilterList());
    }

    /**
     * Appends to the lists that already exist, so each call adds filters without clearing earlier
     * ones. Null entries in qFilterList are skipped in both loops.
     */
    public void addInitFilter(Collection<QFilter> qFilterList) {
        // Collects every entity touched by a filter chain that contains an or. More than one
        // entity means an or crosses entities, and then neither init method stores any filter.
        Set<String> entityNumberHasOrNestSet = Sets.newHashSet();
        // 判断是否存在or嵌套
        for (QFilter filter : qFilterList) {
            if (filter != null) {
                analyzeFilterHasOrNest(filter, entityNumberHasOrNestSet);
            }
        }
        // Example: for a = 1 or rel1.b = 2 the set is {main, rel1}, size 2, so isHasOr is true.
        // For a = 1 or c = 2 the set is {main}, so isHasOr stays false.
        boolean isHasOr = entityNumberHasOrNestSet.size() > 1;
        // 初始化主实体Filter
        String mainEntityNumber = context.getEntityNumber();
        List<QFilter> filters = Lists.newArrayList();
        for (QFilter filter : qFilterList) {
            if (filter != null) {
                // 判断是否需要转换FtLike
                QFilter newFilter = transFtLike(filter);
                if (newFilter != null) {
                    filters.add(newFilter);
                }
            }
        }
        // The main entity pass runs first, and the relation pass then sees any property names that
        // the main pass already rewrote in the shared filters.
        initMainEntityQFilter(isHasOr, mainEntityNumber, filters);

        // 初始化关联实体Filter
        initRelEntityQFilter(isHasOr, filters);
    }

    /**
     * Keeps, for each filter, only the part analyzeFilter finds for the main entity. If
     * isOrNestQFilterCheck reports false, the root and each nested filter are checked and stored
     * as separate entries. Otherwise a null check filter goes whole into the QEmptyValue list, and
     * any other filter goes whole into the normal list. A filter is stored only when checkAdd
     * passes and no part of it names a relation alias.
     */
    @ExcludeFromJacocoGeneratedReport
    private void initMainEntityQFilter(boolean isHasOr, String mainEntityNumber, List<QFilter> filters) {
        for (QFilter filter : filters) {
            QFilter qFilter = analyzeFilter(mainEntityNumber, filter, true);
            // 处理or类型嵌套的情况
            if (qFilter != null && !isHasOr) {
                // 不是or and混合嵌套
                if (!ComplexObjQFilterUtils.isOrNestQFilterCheck(qFilter)) {
                    // The copy made with __copy(false) is checked and stored on its own, and the
                    // nested filters are handled one by one in the loop below.
                    QFilter copy = qFilter.__copy(false);
                    if (checkAdd(copy) && isAllMainEntityFilter(copy)) {
                        // Filters whose value is QEmptyValue are kept apart. Callers then choose
                        // between getMainEntityFilterList and
                        // getMainEntityFilterListWithQueryEmpty.
                        if (copy.getValue() instanceof QEmptyValue) {
                            mainEntityQueryEmptyFilterList.add(copy);
                        } else {
                            mainEntityFilterList.add(copy);
                        }
                    }
                    // getNests(true) supplies the nested filters that are each stored as a
                    // separate list entry, so the stored entries are ANDed by whoever consumes the
                    // list.
                    List<kd.bos.orm.query.QFilter.QFilterNest> nests = qFilter.getNests(true);
                    for (QFilter.QFilterNest nest : nests) {
                        QFilter nestFilter = nest.getFilter();
                        if (checkAdd(nestFilter) && isAllMainEntityFilter(nestFilter)) {
                            if (nestFilter.getValue() instanceof QEmptyValue) {
                                mainEntityQueryEmptyFilterList.add(nestFilter);
                            } else {
                                mainEntityFilterList.add(nestFilter);
                            }
                        }
                    }
                    // Skips the whole-filter handling below, because this filter has already been
                    // split into entries.
                    continue;
                }
                // 判断是否为空值查询的filter
                if (ComplexObjQFilterUtils.isNullQFilterCheck(qFilter)) {
                    if (checkAdd(qFilter) && isAllMainEntityFilter(qFilter)) {
                        mainEntityQueryEmptyFilterList.add(qFilter);
                    }
                    continue;
                }
                if (checkAdd(qFilter) && isAllMainEntityFilter(qFilter)) {
                    mainEntityFilterList.add(qFilter);
                }
            }
        }
    }

    /**
     * Runs once per relation alias, analyzing every filter again with isMainEntity false. The same
     * filter objects are shared across aliases, and analyzeFilter may rename their properties on
     * each pass.
     */
    @ExcludeFromJacocoGeneratedReport
    private void initRelEntityQFilter(boolean isHasOr, List<QFilter> filters) {
        for (String relEntityNumber : relEntityAliasFieldInfoMap.keySet()) {
            for (QFilter filter : filters) {
                QFilter qFilter = analyzeFilter(relEntityNumber, filter, false);
                // 处理or类型嵌套的情况
                if (qFilter != null && !isHasOr) {
                    // 不是or and混合嵌套
                    if (!ComplexObjQFilterUtils.isOrNestQFilterCheck(qFilter)) {
                        // This branch mirrors the split path of the main pass: the root and each
                        // nest are stored as separate entries for this relation.
                        buildAndRelEntityQFilterMap(relEntityNumber, qFilter);
                    // 判断是否为空值查询的filter
                    } else if (ComplexObjQFilterUtils.isNullQFilterCheck(qFilter)) {
                        if (checkAdd(qFilter) && isAllRelEntityFilter(relEntityNumber, qFilter)) {
                            putRelEntityQueryEmptyFilterMap(relEntityNumber, qFilter);
                        }
                    } else if (checkAdd(qFilter) && isAllRelEntityFilter(relEntityNumber, qFilter)) {
                        putRelEntityFilterMap(relEntityNumber, qFilter);
                    }
                }
            }
        }
    }

    /**
     * Stores the root copy and each filter from getNests(true) as separate entries for the
     * relation. Each one must pass checkAdd, and every property in it must carry exactly this
     * relation alias. QEmptyValue filters go to the separate map.
     */
    @ExcludeFromJacocoGeneratedReport
    private void buildAndRelEntityQFilterMap(String relEntityNumber, QFilter qFilter) {
        QFilter copy = qFilter.__copy(false);
        if (checkAdd(copy) && isAllRelEntityFilter(relEntityNumber, copy)) {
            if (copy.getValue() instanceof QEmptyValue) {
                putRelEntityQueryEmptyFilterMap(relEntityNumber, copy);
            } else {
                putRelEntityFilterMap(relEntityNumber, copy);
            }
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (checkAdd(nestFilter) && isAllRelEntityFilter(relEntityNumber, nestFilter)) {
                if (nestFilter.getValue() instanceof QEmptyValue) {
                    putRelEntityQueryEmptyFilterMap(relEntityNumber, nestFilter);
                } else {
                    putRelEntityFilterMap(relEntityNumber, nestFilter);
                }
            }
        }
    }

    /**
     * Acts only when at least one direct nest is joined by or, and then walks every nest,
     * including the and-joined ones. Each step records the entity of the previous filter and of
     * the current one. Example: a = 1 and rel1.b = 2 or c = 3 records main, rel1, rel1, main,
     * which gives {main, rel1}.
     */
    @ExcludeFromJacocoGeneratedReport
    private void analyzeFilterHasOrNest(QFilter filter, Set<String> entityNumberSet) {
        QFilter tempFilter = filter;
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        boolean hasOr = nests.stream().anyMatch(qFilterNest -> !qFilterNest.isAnd());
        if (hasOr) {
            for (QFilter.QFilterNest nest : nests) {
                QFilter nestFilter = nest.getFilter();
                addOrEntityNumberSet(entityNumberSet, tempFilter.getProperty());
                addOrEntityNumberSet(entityNumberSet, nestFilter.getProperty());
                tempFilter = nestFilter;
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void addOrEntityNumberSet(Set<String> entityNumberSet, String propertyName) {
        // A property counts toward a relation only when its prefix is a known relation alias; any
        // other prefix counts as the main entity.
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(propertyName);
        final String entityNumber = algoxParser.containsRelEntity(prefixAlias) ? prefixAlias : context.getEntityNumber();
        entityNumberSet.add(entityNumber);
    }

    /**
     * Returns the part of sourceQFilter that belongs to entityNumber, or null when nothing
     * belongs. Nested filters are analyzed recursively through analyzeFilterAndNests. For main
     * mode the prefix must be a main entity property; for relation mode it must equal the relation
     * alias. The always-true property "1" and filters that are not entity fields are kept in both
     * modes.
     */
    @ExcludeFromJacocoGeneratedReport
    private QFilter analyzeFilter(String entityNumber, QFilter sourceQFilter, boolean isMainEntity) {
        if (sourceQFilter == null) {
            return null;
        }
        final String propertyName = sourceQFilter.getProperty();

        // 主从实体的解析
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(propertyName);
        // 针对日期类型参数，取真实propertyName
        if (prefixAlias.contains("!")) {
            prefixAlias = prefixAlias.split("!")[0];
        }

        // 主实体过滤条件
        if (isMainEntity) {
            DynamicProperty property = dataEntityType.getProperty(prefixAlias);
            // A non-null property, the property "1", or a property that is not an entity field all
            // keep the root; only an entity field from elsewhere drops it.
            if (property == null && !HRStringUtils.equals(propertyName, "1")
                    && !checkPropertyIsNotEntityField(sourceQFilter)) {
                // 不属于主实体的字段，只解析嵌套条件
                return analyzeFilterAndNests(entityNumber, sourceQFilter, true, null);
            } else {
                if (property == null && checkPropertyIsNotEntityField(sourceQFilter)) {
                    // 子查询、字段对比不对propertyName进行处理
                } else {
                    // Base data fields get a .id suffix, and the rename is applied both to
                    // sourceQFilter and to every context filter with the old name.
                    String idPropertyName = getBaseDataIdPropertyName(propertyName);
                    updateCurrentAndOriginalQFilterPropertyName(sourceQFilter, propertyName, idPropertyName);
                    if (property != null) {
                        // Field info is recorded only when the property resolves on the main
                        // entity type. The new root is then built from property, compare sign and
                        // converted value, and its nests are added back only after analysis.
                        filterAddEntityFieldInfo(sourceQFilter, idPropertyName);
                    }
                }
                // 按照filterPropertyName保存第一个filter作为基础Qfilter
                return analyzeFilterAndNests(entityNumber, sourceQFilter, true,
                        new QFilter(sourceQFilter.getProperty(), sourceQFilter.getCP(), analyzeFilterValue(sourceQFilter)));
            }
        } else {
            // 关联实体过滤条件
            if (HRStringUtils.equals(entityNumber, prefixAlias) || HRStringUtils.equals(propertyName, "1")
                    || checkPropertyIsNotEntityField(sourceQFilter)) {
                // Only fields that carry this relation's prefix are renamed. The filters for "1"
                // and the non-entity-field filters keep their names as they are.
                if (HRStringUtils.equals(entityNumber, prefixAlias)) {
                    DynamicProperty property = getDynamicPropertyByPropertyName(propertyName);
                    if (checkPropertyIsNotEntityField(sourceQFilter) && property == null) {
                        // 子查询、字段对比不对propertyName进行处理
                    } else {
                        String idPropertyName = getBaseDataIdPropertyName(propertyName);
                        updateCurrentAndOriginalQFilterPropertyName(sourceQFilter, propertyName, idPropertyName);
                        if (property != null) {
                            filterAddEntityFieldInfo(sourceQFilter, idPropertyName);
                        }
                    }
                }
                // The rebuilt root holds the analyzed value, and only those nests that
                // analyzeFilter returns for this relation are joined back onto it.
                return analyzeFilterAndNests(entityNumber, sourceQFilter, false,
                        new QFilter(sourceQFilter.getProperty(), sourceQFilter.getCP(), analyzeFilterValue(sourceQFilter)));
            }
            // 不属于当前关联实体的字段，只解析嵌套条件
            return analyzeFilterAndNests(entityNumber, sourceQFilter, false, null);
        }
    }

    /**
     * 处理boolean类型的办法
     *
     * @param sourceQFilter 源Qfilter
     * @return Object
     */
    @ExcludeFromJacocoGeneratedReport
    private Object analyzeFilterValue(QFilter sourceQFilter) {
        // Only boolean fields change: a value whose text is true becomes "1", and false becomes
        // "0". A field with an unknown data type, or with any other type or value, keeps its value
        // unchanged.
        String propertyName = sourceQFilter.getProperty();
        DataType datatype = algoxParser.getFieldDataType(propertyName);
        if (datatype == null) {
            return sourceQFilter.getValue();
        }
        Object filterValue = sourceQFilter.getValue();
        if (datatype.equals(DataType.BooleanType)) {
            // boolean类型的值从true/false转换为1/0
            if ("true".equals(String.valueOf(filterValue))) {
                filterValue = "1";
            } else if ("false".equals(String.valueOf(filterValue))) {
                filterValue = "0";
            }
        }
        return filterValue;
    }

    /**
     * 解析Filter嵌套
     *
     * @param entityNumber 实体标识
     * @param sourceQFilter 源QFilter
     * @param isMainEntity 是否主实体
     * @param newQFilter 解析出来的QFilter
     * @return QFilter
     */
    @ExcludeFromJacocoGeneratedReport
    private QFilter analyzeFilterAndNests(String entityNumber, QFilter sourceQFilter, boolean isMainEntity, QFilter newQFilter) {
        // Analyzes each direct nest and joins the kept ones with that nest's own and/or. When
        // newQFilter starts as null, the first kept nest becomes the root and its connector is
        // dropped. Example, main mode: rel1.x = 1 and a = 2 or b = 3 drops the root, so a = 2
        // becomes the root and the result is a = 2 or b = 3.
        for (kd.bos.orm.query.QFilter.QFilterNest qFilterNest : sourceQFilter.getNests(false)) {
            QFilter tempQFilter = analyzeFilter(entityNumber, qFilterNest.getFilter(), isMainEntity);
            if (tempQFilter != null) {
                // 处理metaProperty为1且将nest合并为同一个QFilter
                if (newQFilter == null) {
                    newQFilter = tempQFilter;
                } else {
                    if (qFilterNest.isAnd()) {
                        newQFilter.and(tempQFilter);
                    } else {
                        newQFilter.or(tempQFilter);
                    }
                }
            }
        }
        return newQFilter;
    }

    /**
     * Registers the field through algoxParser in the two field info maps. It also registers any
     * field that sits in the value, whether from a field-equals compare or an expression.
     */
    @ExcludeFromJacocoGeneratedReport
    private void filterAddEntityFieldInfo(QFilter filter, String propertyName) {
        // 补充字段信息
        algoxParser.addEntityFieldInfo(propertyName, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
        // 如果是fieldEquals符号，则同样需要处理对应值
        if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(filter.__copy(false))) {
            // The value holds a tagged field alias. For example,
            // KEY_FILTER_FIELD_EQUALS_TAG_rel1.name becomes rel1.name, and then gets .id if it is
            // base data.
            String valueFiledAlias = String.valueOf(filter.getValue()).replaceFirst("KEY_FILTER_FIELD_EQUALS_TAG_", "");
            // 兼容基础资料类型的字段
            valueFiledAlias = getBaseDataIdPropertyName(valueFiledAlias);
            algoxParser.addEntityFieldInfo(valueFiledAlias, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
        }
        // 表达式的话，同样要加别名转化
        if (filter.isExpressValue()) {
            // The expression value is rewritten to its .id form and registered only when its
            // prefix is a relation alias; main entity expressions stay as they are.
            String expValue = String.valueOf(filter.getOriginValue());
            String expPrefixAlias = algoxParser.parseAliasReturnRelEntityAlias(expValue);
            if (algoxParser.containsRelEntity(expPrefixAlias)) {
                expValue = getBaseDataIdPropertyName(expValue);
                filter.__setValue(expValue);
                algoxParser.addEntityFieldInfo(expValue, relEntityAliasFieldInfoMap, mainEntityAlgoxFieldInfoMap);
            }
        }
    }

    @ExcludeFromJacocoGeneratedReport
    private void putRelEntityFilterMap(String relEntityAlias, QFilter filter) {
        // The alias must be one that init registered, because the map has no list for any other
        // key.
        relEntityFilterMap.get(relEntityAlias).add(filter);
    }

    @ExcludeFromJacocoGeneratedReport
    private void putRelEntityQueryEmptyFilterMap(String relEntityAlias, QFilter filter) {
        relEntityQueryEmptyFilterMap.get(relEntityAlias).add(filter);
    }

    /**
     * A null input gives null. The rebuild works on copy(), so the caller's filter is never
     * changed here.
     */
    private QFilter transFtLike(QFilter originFilter) {
        if (originFilter == null) {
            return null;
        }
        QFilter transferred = originFilter.copy();
        if (transferred != null) {
            transferred = doTransFtLike(transferred);
        }
        return transferred;
    }

    /**
     * Rebuilds the filter tree recursively. It expands ftlike, adds an is not null check for
     * BigDecimal values, and copies any other compare as it is.
     */
    @ExcludeFromJacocoGeneratedReport
    private QFilter doTransFtLike(QFilter filter) {
        QFilter newQFilter = null;
        // 如果是全文搜索方式，则解析成多个like条件的or组合，否则直接转换
        if ("ftlike".equals(filter.getCP())) {
            String filterValue = String.valueOf(filter.getValue());
            String[] properties = filter.getProperties();
            String[] values;
            // 匹配槽位时取#之后的值
            if (QMatches._isMatchSolt(filter.getProperty())) {
                int splitIndex = filterValue.indexOf('#');
                values = filterValue.substring(splitIndex + 1).split("\b");
            } else {
                values = new String[]{filterValue};
            }
            for (String property : properties) {
                for (String value : values) {
                    if (newQFilter == null) {
                        newQFilter = QFilter.like(property, value);
                    } else {
                        newQFilter.or(QFilter.like(property, value));
                    }
                }
            }
        } else if (filter.getValue() instanceof BigDecimal) {
            // BigDecimal类型的值需要加一个not null过滤条件
            newQFilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue())
                    .and(new QFilter(filter.getProperty(), "is not null", null));
        } else {
            // Any other compare sign and value are copied as they are, without the source's nests;
            // those are rebuilt below.
            newQFilter = new QFilter(filter.getProperty(), filter.getCP(), filter.getValue());
        }
        // 嵌套的条件同样需要转换
        if (newQFilter != null) {
            // Direct nests are converted recursively and joined with their original connector, and
            // a nest that converts to null is dropped.
            List<QFilter.QFilterNest> nestList = filter.getNests(false);
            for (QFilter.QFilterNest nest : nestList) {
                QFilter transfer = doTransFtLike(nest.getFilter());
                if (transfer != null) {
                    if (nest.isAnd()) {
                        newQFilter.and(transfer);
                    } else {
                        newQFilter.or(transfer);
                    }
                }
            }
        }
        return newQFilter;
    }

    /**
     * 转换成语句
     *
     * @return 表达式及参数
     */
    public Tuple2<String, Map<String, Object>> getRelEntityWhereFilterStrParam() {
        // Builds the expression from the whole context filter list, not from the per-entity lists.
        // Each top filter becomes one parenthesized part, and the parts are joined with and.
        // Example: two filters give (X) and (Y), with their values held in params under
        // algox_param_ keys.
        List<QFilter> filters = Lists.newArrayList();
        for (QFilter filter : context.getQfilterList()) {
            if (filter != null) {
                // 判断是否需要转换FtLike
                QFilter newFilter = transFtLike(filter);
                if (newFilter != null) {
                    filters.add(newFilter);
                }
            }
        }
        List<String> exprList = Lists.newArrayList();
        // Keys come from buildParamKey, whose counter is never reset, so a second call produces
        // new key numbers.
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
        for (QFilter qFilter : filters) {
            String filterExpStr = filterToExp(qFilter, params);
            // A filter that yields no text, such as one whose properties are all "1", adds nothing
            // and no empty parentheses.
            if (HRStringUtils.isNotEmpty(filterExpStr)) {
                filterExpStr = "(" + filterExpStr + ")";
                exprList.add(filterExpStr);
            }
        }
        // 多个filter之间用and连接
        String expr = String.join(" and ", exprList);

        return new Tuple2<>(expr, params);
    }

    /**
     * 转换为表达式
     *
     * @param filter 查询条件
     * @param params 参数列表
     * @return 表达式字符串
     */
    @ExcludeFromJacocoGeneratedReport
    public String filterToExp(QFilter filter, Map<String, Object> params) {
        // Each nest wraps everything built so far: '(' goes in front, then the connector, the nest
        // and ')' are appended. This gives left-nested grouping. Example: A and B or C becomes ((A
        // and B) or C). After a "1" filter the connector is left out, because "1" writes no text;
        // property tracks the previous filter for this reason.
        StringBuilder builder = new StringBuilder();
        // 把not exists变成同样语义的 = empty()进行处理
        if (filter.getCP().equalsIgnoreCase("not exists")) {
            // not exists is rewritten as = QEmptyValue, so it follows the empty-value path in
            // filterToExpBuilder.
            QFilter qFilter = new QFilter(filter.getProperty(), "=", QEmptyValue.value);
            filterToExpBuilder(qFilter, params, builder);
        } else {
            filterToExpBuilder(filter, params, builder);
        }

        String property = filter.getProperty();
        List<QFilter.QFilterNest> nests = filter.getNests(false);
        // 转换嵌套
        for (QFilter.QFilterNest nest : nests) {
            builder.insert(0, '(');
            // 针对metaProperty, 直接把nest的条件去掉，不会影响结果, 因此可以跳过嵌套的自定义符号
            if (!HRStringUtils.equals(property, "1")) {
                if (nest.isAnd()) {
                    builder.append(" and");
                } else {
                    builder.append(" or");
                }
            }
            QFilter nestQFilter = nest.getFilter();
            // A nest that has nests of its own is expanded by a recursive filterToExp call, which
            // keeps its grouping intact.
            if (!nestQFilter.getNests(false).isEmpty()) {
                builder.append(SPACE_CHAR).append(filterToExp(nestQFilter, params));
            } else {
                builder.append(SPACE_CHAR);
                filterToExpBuilder(nestQFilter, params, builder);
            }
            builder.append(')');
            property = nestQFilter.getProperty();
        }
        return builder.toString();
    }

    /**
     * Appends one comparison to builder and records its values in params. Like values are escaped
     * and put inline in double quotes. in and other compares use parameter keys. Expressions and
     * field-equals values are written as engine aliases.
     */
    @ExcludeFromJacocoGeneratedReport
    private void filterToExpBuilder(QFilter filter, Map<String, Object> params, StringBuilder builder) {
        // 跳过属性为1的恒成立条件，拼接表达式会报错
        if (HRStringUtils.equals(filter.getProperty(), "1")) {
            return;
        }

        // getFilterValue must run before the data type and alias are read, because for a Date
        // value on a name!type property it strips the suffix from the filter's property.
        Object filterValue = getFilterValue(filter);
        DataType datatype = algoxParser.getFieldDataType(filter.getProperty());
        String propertyAlias = algoxParser.getAlgoXAliasByAlias(filter.getProperty());
        String cp = filter.getCP();
        // 单独处理需要全表达的情况
        if (filter.isExpressValue()) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            // In an expression compare the value is itself an alias, so it is mapped to the engine
            // alias rather than passed as a parameter.
            builder.append(algoxParser.getAlgoXAliasByAlias(String.valueOf(filterValue)));
        } else if (cp.equalsIgnoreCase("is null") || cp.equalsIgnoreCase("is not null")) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp);
        } else if (cp.equalsIgnoreCase("like") || cp.equalsIgnoreCase("not like")) {
            builder.append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            builder.append('\"').append(handleSpecilaChar(String.valueOf(filterValue))).append('\"');
        } else if (cp.equalsIgnoreCase("in") || cp.equalsIgnoreCase("not in")) {
            builder.append('(').append(propertyAlias);
            builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
            String paramKey = buildParamKey();
            builder.append(paramKey).append(')');
            params.put(paramKey, filterValue);
        } else {
            builder.append('(');
            // 处理value为empty()且转换后为null的情况
            if (filter.getValue() == QEmptyValue.value && filterValue == null) {
                builder.append(propertyAlias).append(" is null ");
            } else if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(filter.__copy(false))) {
                // 处理fieldEquals等用法
                builder.append(propertyAlias);
                builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
                builder.append(filterValue);
            } else {
                builder.append(propertyAlias);
                builder.append(SPACE_CHAR).append(cp).append(SPACE_CHAR);
                String paramKey = buildParamKey();
                builder.append(paramKey);
                params.put(paramKey, filterValue);
                // QEmptyValue类型查询，多一个判断值为null
                if (filter.getValue() == QEmptyValue.value) {
                    builder.append(" or ").append(propertyAlias).append(" is null ");
                    // 字符型还需匹配空字符串
                    if (datatype.equals(DataType.StringType)) {
                        paramKey = buildParamKey();
                        builder.append(" or ").append(propertyAlias).append(" = ").append(paramKey);
                        params.put(paramKey, "");
                    }
                }
            }
            builder.append(')');
        }
    }

    /**
     * 主要是处理QEmptyValue转换的
     *
     * @param filter 过滤变量
     * @return 过滤后的数据
     */
    @ExcludeFromJacocoGeneratedReport
    private Object getFilterValue(QFilter filter) {
        // Starts from the original value. It maps QEmptyValue to a typed default, turns boolean
        // text into Boolean, converts date keys for name!type properties, and replaces
        // field-equals tags with engine aliases.
        Object filterValue = filter.getOriginValue();
        DataType datatype = algoxParser.getFieldDataType(filter.getProperty());
        // Integer maps to 0, long to 0L, string to one space, and every other type to null.
        if (filterValue == QEmptyValue.value) {
            // 如果是整型，null处理默认为0
            if (datatype.equals(DataType.IntegerType)) {
                filterValue = 0;
                // 如果是长整型，null处理默认为0L
            } else if (datatype.equals(DataType.LongType)) {
                filterValue = 0L;
                // 如果是字符型，null处理默认为空格
            } else if (datatype.equals(DataType.StringType)) {
                filterValue = " ";
                // 其他未处理，默认为null
            } else {
                filterValue = null;
            }
        }
        // 算法引擎的boolean类型处理，1/0及true/false转换为Boolean
        if (datatype.equals(DataType.BooleanType)) {
            // 列表中的值逐个转换
            if (filterValue instanceof List) {
                List<Object> tempFilterValue = new ArrayList<>(4);
                for (Object obj : (List<?>) filterValue) {
                    if ("1".equals(String.valueOf(obj))) {
                        tempFilterValue.add(Boolean.TRUE);
                    } else if ("0".equals(String.valueOf(obj))) {
                        tempFilterValue.add(Boolean.FALSE);
                    } else {
                        tempFilterValue.add(obj);
                    }
                }
                filterValue = tempFilterValue;
            } else {
                if ("1".equals(String.valueOf(filterValue)) || "true".equals(String.valueOf(filterValue))) {
                    filterValue = Boolean.TRUE;
                } else if ("0".equals(String.valueOf(filterValue)) || "false".equals(String.valueOf(filterValue))) {
                    filterValue = Boolean.FALSE;
                }
            }
        }

        // 处理日期加减的函数逻辑传输的时间对象
        String property = filter.getProperty();
        // For a property like f!t, t is the transfer type handed to DateTransUtils.transferKey for
        // each String value or list item. A Date value is kept as it is, but the filter's property
        // is renamed to f.
        if (property.contains("!")) {
            String[] keys = property.split("!");
            String transType = keys[1];
            if (filterValue instanceof List) {
                List<Object> tempFilterValue = Lists.newArrayListWithExpectedSize(((List<?>) filterValue).size());
                for (Object obj : (List<?>) filterValue) {
                    tempFilterValue.add(DateTransUtils.transferKey(String.valueOf(obj), transType));
                }
                filterValue = tempFilterValue;
            } else if (filterValue instanceof Date) {
                filter.__setProperty(keys[0]);
            } else if (filterValue instanceof String) {
                filterValue = DateTransUtils.transferKey((String) filterValue, transType);
            }
        }

        // 如果是fieldEquals符号，去掉标识即可
        if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(filter.__copy(false))) {
            // 替换为算法引擎的别名
            filterValue = AlgoXFieldInfo.replaceAlgoxAlias(String.valueOf(filter.getValue()).replaceFirst("KEY_FILTER_FIELD_EQUALS_TAG_", ""));
        }

        return filterValue;
    }

    @ExcludeFromJacocoGeneratedReport
    private String handleSpecilaChar(String value) {
        // Backslashes are doubled first, so the backslash added before each quote is not doubled
        // again. Example: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String buildParamKey() {
        // Uses post-increment, so the first key is algox_param_0, and every call on this instance
        // moves the shared counter on by one.
        return ALGOX_PARAM_PREFIX + (paramIndex++);
    }

    /**
     * Returns copies of the original main filters followed by copies of the filters derived from
     * relation data, so callers can change the result without touching stored state.
     */
    public List<QFilter> getMainEntityFilterList() {
        List<QFilter> allMainFilter = Lists.newArrayListWithExpectedSize(mainEntityFilterList.size() + mailQFilterByRelData.size());
        allMainFilter.addAll(mainEntityFilterList.stream().map(QFilter::copy).collect(Collectors.toList()));
        allMainFilter.addAll(mailQFilterByRelData.stream().map(QFilter::copy).collect(Collectors.toList()));
        return allMainFilter;
    }

    public List<QFilter> getMainEntityFilterListWithQueryEmpty() {
        List<QFilter> allMainFilter = Lists.newArrayListWithExpectedSize(mainEntityFilterList.size() + mailQFilterByRelData.size() + mainEntityQueryEmptyFilterList.size());
        allMainFilter.addAll(mainEntityFilterList.stream().map(QFilter::copy).collect(Collectors.toList()));
        allMainFilter.addAll(mailQFilterByRelData.stream().map(QFilter::copy).collect(Collectors.toList()));
        // The QEmptyValue filters are added as the stored instances themselves, without copy().
        allMainFilter.addAll(mainEntityQueryEmptyFilterList);
        return allMainFilter;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getMainEntityFilterListByRelData() {
        List<QFilter> allMainFilter = Lists.newArrayListWithExpectedSize(mailQFilterByRelData.size());
        allMainFilter.addAll(mailQFilterByRelData.stream().map(QFilter::copy).collect(Collectors.toList()));
        return allMainFilter;
    }


    /**
     * Merges the relation's original filters with the filters derived from main data, all copied.
     * An unknown alias gives an empty list.
     */
    public List<QFilter> getRelEntityFilterList(String relEntityAlias) {
        List<QFilter> relOriginalQFilters = relEntityFilterMap.get(relEntityAlias);
        int filterNum = 0;
        if (relOriginalQFilters != null) {
            filterNum += relOriginalQFilters.size();
        }

        List<QFilter> relByMainDataQFilters = relQFilterByMainData.get(relEntityAlias);
        if (relByMainDataQFilters != null) {
            filterNum += relByMainDataQFilters.size();
        }

        List<QFilter> allRelQFilter = Lists.newArrayListWithExpectedSize(filterNum);
        if (relOriginalQFilters != null) {
            allRelQFilter.addAll(relOriginalQFilters.stream().map(QFilter::copy).collect(Collectors.toList()));
        }
        if (relByMainDataQFilters != null) {
            allRelQFilter.addAll(relByMainDataQFilters.stream().map(QFilter::copy).collect(Collectors.toList()));
        }
        return allRelQFilter;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelEntityFilterListWithQueryEmpty(String relEntityAlias) {
        // The QEmptyValue filters are appended as the stored instances, after the copied filters.
        List<QFilter> relEntityFilterList = getRelEntityFilterList(relEntityAlias);
        List<QFilter> relQueryEmptyQFilterList = relEntityQueryEmptyFilterMap.get(relEntityAlias);
        if (relQueryEmptyQFilterList != null) {
            relEntityFilterList.addAll(relQueryEmptyQFilterList);
        }
        return relEntityFilterList;
    }

    @ExcludeFromJacocoGeneratedReport
    public List<QFilter> getRelEntityFilterListByMainData(String relEntityAlias) {
        // An alias with no derived filters gives an empty list, not null.
        List<QFilter> relByMainDataQFilters = relQFilterByMainData.get(relEntityAlias);
        if (relByMainDataQFilters != null) {
            return relByMainDataQFilters.stream().map(QFilter::copy).collect(Collectors.toList());
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    public Collection<AlgoXFieldInfo> getMainEntityAlgoxFieldInfoCollection() {
        // Returns the map's live values view, so fields registered later show up in it.
        return mainEntityAlgoxFieldInfoMap.values();
    }

    @ExcludeFromJacocoGeneratedReport
    public Map<String, AlgoXFieldInfo> getRelEntityFieldInfoMap(String relEntityAlias) {
        return relEntityAliasFieldInfoMap.get(relEntityAlias);
    }

    public Collection<AlgoXFieldInfo> getRelEntityFieldInfoCollection(String relEntityAlias) {
        // The alias must be one that init registered; there is no entry for any other alias.
        return relEntityAliasFieldInfoMap.get(relEntityAlias).values();
    }

    /**
     * Works on copy() of each filter, so the given list and its filters keep their alias names.
     */
    public List<QFilter> replaceAliasToRealFileNameWithRelQFilterList(List<QFilter> relQFilterList) {
        List<QFilter> resultList = new ArrayList<>(relQFilterList.size());
        for (QFilter qFilter: relQFilterList) {
            QFilter filter = qFilter.copy();
            replaceAliasToRealFileNameWithRelQFilter(filter);
            resultList.add(filter);
        }
        return resultList;
    }

    /**
     * 把别名替换为真实字段名，因为查询关联实体的QFilter会用到
     *
     * @param qFilter qFilter
     */
    @ExcludeFromJacocoGeneratedReport
    private void replaceAliasToRealFileNameWithRelQFilter(QFilter qFilter) {
        // Rewrites the root and all nested properties recursively through algoxParser. The
        // always-true "1" is left as it is.
        String property = qFilter.getProperty();
        // 跳过属性为1的恒成立条件
        if (!HRStringUtils.equals(property, "1")) {
            qFilter.__setProperty(algoxParser.getRealFileNameByAlias(property));
        }
        for (QFilter.QFilterNest qFilterNest: qFilter.getNests(false)) {
            QFilter subFilter = qFilterNest.getFilter();
            replaceAliasToRealFileNameWithRelQFilter(subFilter);
        }
    }

    private boolean checkIfOptimize(RuleChecker<String> ruleChecker, String entityAlias) {
        return ruleChecker.executeRules(entityAlias);
    }

    // 初始化过滤优化
    public final void initOptimizeFilterData() {
        // Must run after init. Rules are built from the main filters and from each relation's
        // filters in real field names. A left pass then pushes main values into relation filters,
        // and a right pass pushes relation values back toward the main entity. If the main filters
        // changed, the left pass runs again. A null join list does nothing.
        List<HRComplexObjJoinRelation> relEntityAliasList = context.getJoinRelationList();
        if (relEntityAliasList == null) {
            return;
        }
        boolean isOptimizeMainQFilter = false;
        // 主从过滤优化
        List<AlgoXFilterRuleParam> params = Lists.newArrayListWithExpectedSize(context.getJoinRelationList().size() + 1);
        // The main entity's rule parameter is added only when joins exist. With an empty list the
        // right pass returns false at once.
        if (!relEntityAliasList.isEmpty()) {
            params.add(new AlgoXFilterRuleParam(context.getEntityNumber(), context.getEntityNumber(), relEntityAliasList, mainEntityFilterList));
        }

        Map<String, List<QFilter>> relJoinEntityAliasToFilter = Maps.newHashMapWithExpectedSize(relEntityAliasList.size());
        for (HRComplexObjJoinRelation joinRelation: relEntityAliasList) {
            // Relation filters are converted to real field names here. The same lists later decide
            // in the right pass whether a skipped relation actually had filters.
            List<QFilter> qFilterList = replaceAliasToRealFileNameWithRelQFilterList(relEntityFilterMap.get(joinRelation.getRelEntityAlias()));
            params.add(new AlgoXFilterRuleParam(joinRelation.getRelEntityAlias(), joinRelation.getRelEntityNumber(), joinRelation, qFilterList));
            relJoinEntityAliasToFilter.put(joinRelation.getRelEntityAlias(), qFilterList);
        }

        // Both rules are registered on one checker, and executeRules(alias) is asked per entity
        // whether its data should be read for optimization.
        RuleChecker<String> ruleChecker = new RuleChecker<>();
        // 1、规则列表
        addRule(ruleChecker, new DataCountRule(context, params));
        // Rule order follows registration order: DataCountRule is added before DimCountRule.
        addRule(ruleChecker, new DimCountRule(context, params));
        // 2、规则优化-处理主实体->关联实体过滤优化
        analyzeQFilterDataToRelFromLeft(ruleChecker, context.getEntityNumber(), context.getEntityNumber(), context.getJoinRelationList());
        // 3、规则优化-处理关联实体->主实体过滤优化
        isOptimizeMainQFilter = analyzeQFilterDataToRelFromRight(ruleChecker, context.getJoinRelationList(), relJoinEntityAliasToFilter, false);

        // 4、如果主实体的查询条件变了，则递归重新把关联实体的条件拿主实体更新
        if (isOptimizeMainQFilter) {
            // The second left pass reads the main entity again with the newly derived main
            // filters. Its results are merged into relQFilterByMainData, so they add to the
            // filters from the first pass rather than replace them.
            analyzeQFilterDataToRelFromLeft(ruleChecker, context.getEntityNumber(), context.getEntityNumber(), context.getJoinRelationList());
        }
    }

    /**
     * Walks the join chain from entityAlias. If the rules reject the entity, relations whose left
     * side is this alias are removed, and the walk recurses into the first other relation and
     * returns. If the rules accept, it reads this entity's join values under its current filters
     * and adds an in filter to each directly joined relation. It then recurses into the first
     * relation starting from another entity and returns.
     */
    @ExcludeFromJacocoGeneratedReport
    private void analyzeQFilterDataToRelFromLeft(RuleChecker<String> ruleChecker, String entityNumber, String entityAlias, List<HRComplexObjJoinRelation> joinRelationList) {
        // The main entity is recognized by its alias equalling the context entity number. Relation
        // filters are converted to real field names before querying.
        boolean isMain = context.getEntityNumber().equals(entityAlias);
        // 关联实体优化条件
        List<QFilter> queryQFilters = isMain ? getMainEntityFilterList() : getRelEntityFilterList(entityAlias);
        if (!isMain) {
            queryQFilters = replaceAliasToRealFileNameWithRelQFilterList(queryQFilters);
        }
        // Works on a copy, because matching relations are removed while the list is being walked.
        List<HRComplexObjJoinRelation> copyRelations = Lists.newArrayList(joinRelationList);
        if (!checkIfOptimize(ruleChecker, entityAlias)) {
            Iterator<HRComplexObjJoinRelation> iterator = copyRelations.iterator();
            while (iterator.hasNext()) {
                HRComplexObjJoinRelation joinRelation = iterator.next();
                if (joinRelation.getEntityAlias().equals(entityAlias)) {
                    iterator.remove();
                } else {
                    analyzeQFilterDataToRelFromLeft(ruleChecker, joinRelation.getEntityNumber(), joinRelation.getEntityAlias(), copyRelations);
                    // 如果进入下一递归的话说明下面的不做过滤条件处理了，直接返回
                    return;
                }
            }
        } else {
            List<AlgoXFieldInfo> selectFieldInfo = Lists.newArrayListWithExpectedSize(16);
            // 获取选择字段的内容
            for (HRComplexObjJoinRelation joinRelation: copyRelations) {
                if (joinRelation.getEntityAlias().equals(entityAlias)) {
                    // 获取关联实体的过滤字段信息
                    algoxParser.addTempSelectFieldInfo(joinRelation.getRelEntityAlias(), selectFieldInfo, true);
                }
            }

            if (!selectFieldInfo.isEmpty()) {
                // 读取数据库数据
                Map<String, Set<Object>> filterData = FilterUtils.getFilterData(selectFieldInfo, entityNumber, queryQFilters);
                // 如果大于限定条件的话不处理优化
                long dataMax = filterData.values().stream().map(Set::size).collect(Collectors.summarizingInt(value -> value)).getMax();
                if (dataMax > OPTIMIZE_DATA_COUNT) {
                    LOGGER.info("analyzeQFilterDataToRel_filterData_is_more_than_max_count_{}", dataMax);
                    return;
                }

                if (!filterData.isEmpty()) {
                    Iterator<HRComplexObjJoinRelation> iterator = copyRelations.iterator();
                    while (iterator.hasNext()) {
                        HRComplexObjJoinRelation joinRelation = iterator.next();
                        if (joinRelation.getEntityAlias().equals(entityAlias)) {
                            // 优化关联实体过滤条件
                            String relEntityAlias = joinRelation.getRelEntityAlias();
                            Set<Tuple2<String, String>> tuple2Set = algoxParser.relEntityAliasOnRealFileNameSetExcludeDatetime(relEntityAlias);
                            for (Tuple2<String, String> tuple2: tuple2Set) {
                                Set<Object> filterValues = filterData.get(tuple2.t1);
                                // A join field whose read values include null yields no in filter
                                // for that field.
                                if (filterValues.contains(null)) {
                                    continue;
                                }
                                // Example: if tuple2.t2 is x and the read values are {1, 2}, the
                                // relation gets x in (1, 2).
                                QFilter qFilter = new QFilter(tuple2.t2, "in", filterValues);
                                // 构造QFilter
                                List<QFilter> qFilterList = relQFilterByMainData.get(relEntityAlias);
                                // addFilterAndMerge receives null on the first addition for an
                                // alias, and whatever list it returns is stored.
                                relQFilterByMainData.put(relEntityAlias, FilterUtils.addFilterAndMerge(qFilterList, qFilter));
                            }
                            // Removing the handled relation leaves only the unhandled ones for the
                            // recursive call that comes next.
                            iterator.remove();
                        } else {
                            // 进入下一递归处理
                            analyzeQFilterDataToRelFromLeft(ruleChecker, joinRelation.getEntityNumber(), joinRelation.getEntityAlias(), Lists.newArrayList(copyRelations));
                            // 如果进入下一递归的话说明下面的不做过滤条件处理了，直接返回
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the relations from last to first. Each step reads the right entity under its current
     * filters and turns the join values into in filters on the left side. These go into
     * mailQFilterByRelData when the left side is main, and into relQFilterByMainData otherwise.
     * Returns true if any step added a main entity filter.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean analyzeQFilterDataToRelFromRight(RuleChecker<String> ruleChecker, List<HRComplexObjJoinRelation> joinRelationList,
                                                     Map<String, List<QFilter>> relJoinEntityAliasToFilter, boolean lastOptimizeSuccess) {
        // 1、判断是否需要优化，如果不需要优化，则前一个执行成功，则尝试优化，前一个失败的话关联实体递归不进行优化
        boolean isOptimizeMainQFilter = false;
        if (joinRelationList.isEmpty()) {
            return false;
        }
        LinkedList<HRComplexObjJoinRelation> copyRelations = Lists.newLinkedList(joinRelationList);
        // removeLast makes each recursion handle the relation before the one just processed.
        HRComplexObjJoinRelation joinRelation = copyRelations.removeLast();
        String relEntityAlias = joinRelation.getRelEntityAlias();
        List<QFilter> queryQFilters = getRelEntityFilterList(relEntityAlias);
        boolean isMain = context.getEntityNumber().equals(joinRelation.getEntityAlias());
        // Names are converted to real field names unless the relation alias equals the main entity
        // number.
        if (!context.getEntityNumber().equals(relEntityAlias)) {
            queryQFilters = replaceAliasToRealFileNameWithRelQFilterList(queryQFilters);
        }

        List<QFilter> originalQFilters = relJoinEntityAliasToFilter.get(relEntityAlias);
        // A rule rejection is skipped only if the later step did not just add filters to this
        // relation. When such a relation had its own filters, the main filter set can no longer be
        // complete.
        if (!checkIfOptimize(ruleChecker, relEntityAlias) && !lastOptimizeSuccess) {
            // 过滤条件为空代表没有过滤条件
            if (!FilterUtils.checkQFilterIsEmpty(originalQFilters)) {
                isAllOptimizeMainQFilter = false;
            }
        } else {
            List<AlgoXFieldInfo> selectFieldInfo = Lists.newArrayListWithExpectedSize(16);
            // 获取选择字段的内容
            algoxParser.addTempSelectFieldInfo(relEntityAlias, selectFieldInfo, false);
            if (!selectFieldInfo.isEmpty()) {
                // 读取数据库数据
                Map<String, Set<Object>> filterData = FilterUtils.getFilterData(selectFieldInfo, joinRelation.getRelEntityNumber(), queryQFilters);
                // 如果大于限定条件的话不处理优化
                long dataMax = filterData.values().stream().map(Set::size).collect(Collectors.summarizingInt(value -> value)).getMax();
                // Too many distinct values stops the whole remaining chain and marks the main
                // filters as incomplete.
                if (dataMax > OPTIMIZE_DATA_COUNT) {
                    LOGGER.info("analyzeQFilterDataToRel_filterData_is_more_than_max_count_{}", dataMax);
                    isAllOptimizeMainQFilter = false;
                    return false;
                }

                if (!filterData.isEmpty()) {
                    // 优化关联实体过滤条件
                    Set<Tuple2<String, String>> tuple2Set = algoxParser.relEntityAliasOnRealFileNameSetExcludeDatetime(relEntityAlias);
                    for (Tuple2<String, String> tuple2: tuple2Set) {
                        // Keys are reversed compared with the left pass: data is read by t2, and
                        // the filter is placed on t1.
                        Set<Object> filterValues = filterData.get(tuple2.t2);
                        if (filterValues.contains(null)) {
                            isAllOptimizeMainQFilter = false;
                            continue;
                        }
                        QFilter qFilter = new QFilter(tuple2.t1, "in", filterValues);
                        // 构造QFilter
                        if (isMain) {
                            FilterUtils.addFilterAndMerge(mailQFilterByRelData, qFilter);
                            isOptimizeMainQFilter = true;
                            lastOptimizeSuccess = false;
                        } else {
                            List<QFilter> qFilterList = relQFilterByMainData.get(joinRelation.getEntityAlias());
                            relQFilterByMainData.put(joinRelation.getEntityAlias(), FilterUtils.addFilterAndMerge(qFilterList, qFilter));
                            isAllOptimizeMainQFilter = false;
                            lastOptimizeSuccess = true;
                        }
                    }
                }
            }
        }

        // Always recurses into the remaining relations, and this step's own main entity success
        // takes precedence over the deeper result.
        boolean optimizeResult = analyzeQFilterDataToRelFromRight(ruleChecker, copyRelations, relJoinEntityAliasToFilter, lastOptimizeSuccess);
        if (!isOptimizeMainQFilter) {
            return optimizeResult;
        } else {
            return true;
        }
    }

    /**
     * 同步修改当前QFilter及上下文原始QFilter(含嵌套)的属性名
     */
    @ExcludeFromJacocoGeneratedReport
    private void updateCurrentAndOriginalQFilterPropertyName(QFilter newQFilter, String originalPropertyName, String newPropertyName) {
        // Does nothing when the names match. Otherwise it renames newQFilter and every context
        // filter, or filter from getNests(true), whose property equals the old name. Example:
        // rel1.dept becomes rel1.dept.id.
        if (originalPropertyName.equals(newPropertyName)) {
            return;
        }
        newQFilter.__setProperty(newPropertyName);
        List<QFilter> qFilterList = context.getQfilterList();
        for (QFilter qFilter : qFilterList) {
            if (qFilter == null) {
                continue;
            }
            if (qFilter.getProperty().equals(originalPropertyName)) {
                qFilter.__setProperty(newPropertyName);
            }
            // 嵌套也要处理，否则可能取不到
            List<QFilter.QFilterNest> nests = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nests) {
                QFilter filter = nest.getFilter();
                if (filter.getProperty().equals(originalPropertyName)) {
                    filter.__setProperty(newPropertyName);
                }
            }
        }
    }

    /**
     * Resolves the owning entity type from the prefix, maps the alias to a full path and then to a
     * real field name, and looks the field up. Example: rel1.dept whose field is a BasedataProp
     * becomes rel1.dept.id; any other field is returned as it is.
     */
    private String getBaseDataIdPropertyName(String propertyName) {
        // 主从实体的解析
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(propertyName);
        MainEntityType mainEntityType;
        if (algoxParser.containsRelEntity(prefixAlias)) {
            mainEntityType = algoxParser.getEntityTypeByAlias(prefixAlias);
        } else {
            mainEntityType = dataEntityType;
        }
        String fullPath = algoxParser.parseAliasReturnFullPath(prefixAlias, propertyName);
        String realFieldName = AlgoXFieldInfo.replaceRealFieldName(fullPath);
        IDataEntityProperty property = mainEntityType.findProperty(realFieldName);
        if (property instanceof BasedataProp) {
            return propertyName + ".id";
        }
        return propertyName;
    }

    /**
     * Resolves the owning entity type in the same way as getBaseDataIdPropertyName, but returns
     * the DynamicProperty itself.
     */
    @ExcludeFromJacocoGeneratedReport
    private DynamicProperty getDynamicPropertyByPropertyName(String propertyName) {
        // 主从实体的解析
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(propertyName);
        MainEntityType mainEntityType;
        if (algoxParser.containsRelEntity(prefixAlias)) {
            mainEntityType = algoxParser.getEntityTypeByAlias(prefixAlias);
        } else {
            mainEntityType = dataEntityType;
        }

        String fullPath = algoxParser.parseAliasReturnFullPath(prefixAlias, propertyName);
        String realFieldName = AlgoXFieldInfo.replaceRealFieldName(fullPath);
        // Up to two trailing dot segments are removed before the lookup. Example: a.b.c becomes
        // a.b and then a, while a.b becomes a and a stays a.
        if (realFieldName.contains(".")) {
            realFieldName = realFieldName.substring(0, realFieldName.lastIndexOf("."));
        }
        if (realFieldName.contains(".")) {
            realFieldName = realFieldName.substring(0, realFieldName.lastIndexOf("."));
        }
        return mainEntityType.getProperty(realFieldName);
    }

    /**
     * Meaningful only after initOptimizeFilterData; before that it still holds its starting value
     * true.
     */
    public boolean isAllOptimizeMainQFilter() {
        return isAllOptimizeMainQFilter;
    }

    /**
     * Rejects a filter if its root or any filter from getNests(true) matches
     * dataSpiltQFilterCheckAndChangeProperty, is not an entity field, or is a field-equals
     * compare. Only filters that pass are stored in the per-entity lists.
     */
    @ExcludeFromJacocoGeneratedReport
    private boolean checkAdd(QFilter qFilter) {
        if (ComplexObjQFilterUtils.dataSpiltQFilterCheckAndChangeProperty(qFilter)) {
            return false;
        }
        if (checkPropertyIsNotEntityField(qFilter)) {
            return false;
        }
        if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(qFilter)) {
            return false;
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest: nests) {
            QFilter nestFilter = nest.getFilter();
            if (ComplexObjQFilterUtils.dataSpiltQFilterCheckAndChangeProperty(nestFilter)) {
                return false;
            }
            if (checkPropertyIsNotEntityField(nestFilter)) {
                return false;
            }
            if (ComplexObjQFilterUtils.fieldEqualsQFilterCheck(nestFilter)) {
                return false;
            }
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean hasNotEntityFieldQFilter(QFilter qFilter) {
        // True if the root or any filter from getNests(true) is not an entity field.
        if (checkPropertyIsNotEntityField(qFilter)) {
            return true;
        }

        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        for (QFilter.QFilterNest nest: nests) {
            if (checkPropertyIsNotEntityField(nest.getFilter())) {
                return true;
            }
        }
        return false;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean checkPropertyIsNotEntityField(QFilter qFilter) {
        // A property counts as a non-entity field whenever algoxParser has no normal field info
        // for it.
        return algoxParser.getNormalAlgoXFieldInfo(qFilter.getProperty()) == null;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean isAllMainEntityFilter(QFilter filter) {
        // False as soon as the root or any filter from getNests(true) has a prefix that is a
        // relation alias.
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(filter.getProperty());
        if (algoxParser.containsRelEntity(prefixAlias)) {
            return false;
        }
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            String nestPrefixAlias = algoxParser.parseAliasReturnRelEntityAlias(nestFilter.getProperty());
            if (algoxParser.containsRelEntity(nestPrefixAlias)) {
                return false;
            }
        }
        return true;
    }

    @ExcludeFromJacocoGeneratedReport
    private boolean isAllRelEntityFilter(String relEntityAlias, QFilter filter) {
        // Every property, including the root and each filter from getNests(true), must have a
        // prefix that is a relation alias equal to relEntityAlias.
        String prefixAlias = algoxParser.parseAliasReturnRelEntityAlias(filter.getProperty());
        if (!algoxParser.containsRelEntity(prefixAlias) || !relEntityAlias.equals(prefixAlias)) {
            return false;
        }
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            String nestPrefixAlias = algoxParser.parseAliasReturnRelEntityAlias(nestFilter.getProperty());
            if (!algoxParser.containsRelEntity(nestPrefixAlias) || !relEntityAlias.equals(nestPrefixAlias)) {
                return false;
            }
        }
        return true;
    }
}
